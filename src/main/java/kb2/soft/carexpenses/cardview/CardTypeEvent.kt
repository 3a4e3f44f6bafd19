/*
 * Lists the four event card layouts with their stored codes, maps a code back to a constant and
 * builds localized titles for one or all of them.
 */
package kb2.soft.carexpenses.cardview

import android.content.Context

import kb2.soft.carexpenses.R

enum class CardTypeEvent(val value: Int) {
    FULL(0),
    SHORT(1),
    ICONS(2),
    OVERALL(3);

    companion object {
        const val count = 4
        /**
         * Builds the titles in code order 0 to 3, so a list index equals the constant's value;
         * FULL is only a receiver for forValue.
         */
        fun getTitles(ctx: Context, fullName: Boolean): MutableList<String> {
            val titles = mutableListOf<String>()
            for (i in 0 until count) {
                titles.add(FULL.forValue(i).getTitle(ctx, fullName))
            }
            return titles
        }
    }

    /**
     * Codes outside 0 to 3 fall back to OVERALL.
     */
    fun forValue(value: Int): CardTypeEvent {
        when (value) {
            0 -> return FULL
            1 -> return SHORT
            2 -> return ICONS
            3 -> return OVERALL
        }
        return OVERALL
    }

    /**
     * Every title starts with the events string; with fullName the layout's qualifier is added in
     * parentheses, giving the pattern "events (detail)" for FULL.
     */
    fun getTitle(ctx: Context, fullName: Boolean): String {
        return when (this) {
            FULL -> ctx.resources.getString(R.string.events) + (if (fullName) " (" + ctx.resources.getString(R.string.detail) + ")" else "")
            SHORT -> ctx.resources.getString(R.string.events) + (if (fullName) " (" + ctx.resources.getString(R.string.summary) + ")" else "")
            ICONS -> ctx.resources.getString(R.string.events) + (if (fullName) " (" + ctx.resources.getString(R.string.avatar) + ")" else "")
            OVERALL -> ctx.resources.getString(R.string.events) + (if (fullName) " (" + ctx.resources.getString(R.string.overall_stats) + ")" else "")
        }
    }
}
