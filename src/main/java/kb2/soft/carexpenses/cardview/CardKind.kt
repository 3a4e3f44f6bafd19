/*
 * Lists the three card families with stored Int codes and maps Int or String codes back to them;
 * getTitle hands the title lookup to the family's own type enum.
 */
package kb2.soft.carexpenses.cardview

import android.content.Context

enum class CardKind(val value: Int) {
    FUEL(0),
    EXP(1),
    EVENT(2);

    companion object {
        const val count = 3
    }

    /**
     * Any code other than 0 or 1 falls back to EVENT, e.g. 7 or -1 both give EVENT.
     */
    fun forValue(value: Int): CardKind {
        when (value) {
            0 -> return FUEL
            1 -> return EXP
            2 -> return EVENT
        }
        return EVENT
    }

    /**
     * Only the exact strings "0" and "1" are recognised; "2", " 1" or "" all give EVENT.
     */
    fun forValue(value: String): CardKind {
        return when (value) {
            "0" -> FUEL
            "1" -> EXP
            else -> EVENT
        }
    }

    fun getTitle(ctx: Context, type: Int, fullName: Boolean): String {
        return when (this) {
            // Each branch calls forValue on an arbitrary constant only to reach the member
            // function; which constant is used does not affect the result.
            FUEL -> CardTypeFuel.CONSUMPTION_BUBBLES.forValue(type).getTitle(ctx, fullName)
            EXP -> CardTypeExp.COMMON_STATS.forValue(type).getTitle(ctx, fullName)
            EVENT -> CardTypeEvent.OVERALL.forValue(type).getTitle(ctx, fullName)
        }
    }
}
