/*
 * Enumerates the fuel card kinds with integer codes 0 to 22 and turns each into a localized title.
 * A stored code is turned back into an entry by forValue, getTitle builds the text from string
 * resources, and getTitles chains both over every code so position i in the result matches code i.
 * The entries are grouped as consumption, trip cost, then single-metric text and chart cards.
 */
package kb2.soft.carexpenses.cardview

import android.content.Context
import kb2.soft.carexpenses.R

enum class CardTypeFuel(val value: Int) {
    CONSUMPTION_BUBBLES(0),
    CONSUMPTION_CHART(1),
    CONSUMPTION_TEXT(2),
    CONSUMPTION_LAST(3),

    TRIP_COST_BUBBLES(4),
    TRIP_COST_CHART(5),
    TRIP_COST_TEXT(6),
    TRIP_COST_LAST(7),

    REST_BARS(8),
    REST_CHART(9),
    LAST_RECORD_TEXT(10),
    MILEAGE_TEXT(11),
    MILEAGE_ADD_DAY_CHART(12),
    VOLUME_TEXT(13),
    VOLUME_CHART(14),
    VOLUME_PRICE_TEXT(15),
    VOLUME_PRICE_CHART(16),
    COST_TEXT(17),
    COST_CHART(18),
    MILEAGE_DAY_TEXT(19),
    VOLUME_DAY_TEXT(20),
    COUNT_TEXT(21),
    MILEAGE_TOTAL_MONTH_CHART(22);

    /**
     * Works from any receiver, which it ignores; codes 0 to 21 map one-to-one and anything else,
     * including negative values or 23 and up, becomes MILEAGE_TOTAL_MONTH_CHART, so a bad stored
     * code never throws here.
     */
    fun forValue(value: Int): CardTypeFuel {
        return when (value) {
            0 -> CONSUMPTION_BUBBLES
            1 -> CONSUMPTION_CHART
            2 -> CONSUMPTION_TEXT
            3 -> CONSUMPTION_LAST

            4 -> TRIP_COST_BUBBLES
            5 -> TRIP_COST_CHART
            6 -> TRIP_COST_TEXT
            7 -> TRIP_COST_LAST

            8 -> REST_BARS
            9 -> REST_CHART
            10 -> LAST_RECORD_TEXT
            11 -> MILEAGE_TEXT
            12 -> MILEAGE_ADD_DAY_CHART
            13 -> VOLUME_TEXT
            14 -> VOLUME_CHART
            15 -> VOLUME_PRICE_TEXT
            16 -> VOLUME_PRICE_CHART
            17 -> COST_TEXT
            18 -> COST_CHART
            19 -> MILEAGE_DAY_TEXT
            20 -> VOLUME_DAY_TEXT
            21 -> COUNT_TEXT
            else -> MILEAGE_TOTAL_MONTH_CHART
        }
    }

    /**
     * Each title is a base resource string plus, for most kinds, a " - " suffix added only when
     * fullName is true; the if-else is the right operand of +, so the short form is just the base.
     * Kinds without a suffix, such as REST_BARS or COUNT_TEXT, return the same text either way.
     */
    fun getTitle(ctx: Context, fullName: Boolean): String {
        return when (this) {
            CONSUMPTION_BUBBLES ->
                ctx.resources.getString(R.string.consumption) +
                        if (fullName) " - " + ctx.resources.getString(R.string.main)
                        else ""
            TRIP_COST_BUBBLES ->
                ctx.resources.getString(R.string.trip_cost) +
                        if (fullName) " - " + ctx.resources.getString(R.string.main)
                        else ""
            TRIP_COST_CHART ->
                ctx.resources.getString(R.string.trip_cost) +
                        if (fullName) " - " + ctx.resources.getString(R.string.charts)
                        else ""

            CONSUMPTION_CHART ->
                ctx.resources.getString(R.string.consumption) +
                        if (fullName) " - " + ctx.resources.getString(R.string.charts)
                        else ""

            TRIP_COST_TEXT ->
                ctx.resources.getString(R.string.trip_cost) +
                        if (fullName) " - " + ctx.resources.getString(R.string.detail)
                        else ""

            CONSUMPTION_TEXT ->
                ctx.resources.getString(R.string.consumption) +
                        if (fullName) " - " + ctx.resources.getString(R.string.detail)
                        else ""

            // The suffix here is a dedicated short label rather than charts or detail, e.g.
            // consumption + " - " + consumption_last_short when fullName is set.
            CONSUMPTION_LAST ->
                ctx.resources.getString(R.string.consumption) +
                        if (fullName) " - " + ctx.resources.getString(R.string.consumption_last_short)
                        else ""

            TRIP_COST_LAST ->
                ctx.resources.getString(R.string.trip_cost) +
                        if (fullName) " - " + ctx.resources.getString(R.string.trip_cost_last_short)
                        else ""

            // Has no suffix, so with fullName set it differs from REST_CHART only by the missing
            // charts part.
            REST_BARS -> ctx.resources.getString(R.string.volume_rest)

            REST_CHART ->
                ctx.resources.getString(R.string.volume_rest) +
                        if (fullName) " - " + ctx.resources.getString(R.string.charts)
                        else ""

            LAST_RECORD_TEXT -> ctx.resources.getString(R.string.refuel_last)

            MILEAGE_TEXT -> ctx.resources.getString(R.string.mileage_total)

            // Shares the distance base with MILEAGE_TOTAL_MONTH_CHART; only the month part tells
            // the two apart.
            MILEAGE_ADD_DAY_CHART ->
                ctx.resources.getString(R.string.distance) +
                        if (fullName) " - " + ctx.resources.getString(R.string.charts)
                        else ""

            VOLUME_TEXT -> ctx.resources.getString(R.string.volume_total)

            VOLUME_CHART ->
                ctx.resources.getString(R.string.volume_total) +
                        if (fullName) " - " + ctx.resources.getString(R.string.charts)
                        else ""

            VOLUME_PRICE_TEXT -> ctx.resources.getString(R.string.volume_cost)

            VOLUME_PRICE_CHART ->
                ctx.resources.getString(R.string.volume_cost) +
                        if (fullName) " - " + ctx.resources.getString(R.string.charts)
                        else ""

            COST_TEXT -> ctx.resources.getString(R.string.cost_refuel)

            COST_CHART ->
                ctx.resources.getString(R.string.cost_refuel) +
                        if (fullName) " - " + ctx.resources.getString(R.string.charts)
                        else ""

            MILEAGE_DAY_TEXT -> ctx.resources.getString(R.string.mileage_day)

            VOLUME_DAY_TEXT -> ctx.resources.getString(R.string.volume_day)

            COUNT_TEXT -> ctx.resources.getString(R.string.count_records)

            // The month part is always present, so the short form is distance - month and the full
            // form is distance - month - charts.
            MILEAGE_TOTAL_MONTH_CHART ->
                ctx.resources.getString(R.string.distance) + " - " + ctx.resources.getString(R.string.month) +
                        if (fullName) " - " + ctx.resources.getString(R.string.charts)
                        else ""

        }
    }

    companion object {

        /**
         * Must match the entry count; getTitles relies on it, and a larger value would append
         * repeated MILEAGE_TOTAL_MONTH_CHART titles via the fallback.
         */
        const val count: Int = 23

        /**
         * Builds a fresh list on each call, reading resources from ctx, so titles follow that
         * context's current locale.
         */
        fun getTitles(ctx: Context, fullName: Boolean): List<String> {
            val ll: MutableList<String> = ArrayList()
            for (i in 0 until count)
                ll.add(CONSUMPTION_BUBBLES.forValue(i).getTitle(ctx, fullName))
            return ll
        }
    }

}
