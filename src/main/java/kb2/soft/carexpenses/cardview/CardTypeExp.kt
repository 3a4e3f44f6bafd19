/*
 * Lists the expense-side card kinds, each with a stored integer code, and builds their display
 * titles from string resources. getTitles walks codes 0 to count-1 through forValue and getTitle,
 * so list index i holds the title for code i.
 */
package kb2.soft.carexpenses.cardview

import android.content.Context
import kb2.soft.carexpenses.R

enum class CardTypeExp(val value: Int) {
    COSTS(0),
    MAINTENANCE(1),
    COSTS_CHART(2),
    MAINTENANCE_CHART(3),
    COMMON_STATS(4),
    MAINTENANCE_COMMON_STATS(5);

    /**
     * Works when called on any entry, since the receiver is ignored; codes 0 to 4 map directly and
     * every other value, negative or 5 and up, gives MAINTENANCE_COMMON_STATS.
     */
    fun forValue(value: Int): CardTypeExp {
        return when (value) {
            0 -> COSTS
            1 -> MAINTENANCE
            2 -> COSTS_CHART
            3 -> MAINTENANCE_CHART
            4 -> COMMON_STATS
            else -> MAINTENANCE_COMMON_STATS
        }
    }

    /**
     * Only the two chart kinds depend on fullName; e.g. COSTS_CHART yields the costs string alone
     * when false and costs + " - " + charts when true, while the stats kinds always carry their
     * suffix.
     */
    fun getTitle(ctx: Context, fullName: Boolean): String {
        return when (this) {
            COSTS -> ctx.resources.getString(R.string.costs)
            MAINTENANCE -> ctx.resources.getString(R.string.maintenance)
            COSTS_CHART ->
                ctx.resources.getString(R.string.costs) +
                        if (fullName) " - " + ctx.resources.getString(R.string.charts)
                        else ""
            MAINTENANCE_CHART ->
                ctx.resources.getString(R.string.maintenance) +
                        if (fullName) " - " + ctx.resources.getString(R.string.charts)
                        else ""
            COMMON_STATS -> ctx.resources.getString(R.string.costs) + " - " + ctx.resources.getString(R.string.overall_stats)
            MAINTENANCE_COMMON_STATS -> ctx.resources.getString(R.string.maintenance) + " - " + ctx.resources.getString(R.string.overall_stats)
        }
    }

    companion object {

        /**
         * Must equal the number of entries; a larger value would add extra
         * MAINTENANCE_COMMON_STATS titles through the fallback.
         */
        const val count: Int = 6

        fun getTitles(ctx: Context, fullName: Boolean): List<String> {
            val ll: MutableList<String> = ArrayList()
            for (i in 0 until count)
                ll.add(COSTS.forValue(i).getTitle(ctx, fullName))
            return ll
        }
    }

}
