/*
 * Lists the kinds of expense chart, each with a stored int value.
 */
package kb2.soft.carexpenses.chart

enum class ChartTypeExp(val value: Int) {
    BAR_BY_MONTH(0),
    PIE_COMPARISION(1),
    PIE_LAST_MONTH(2),
    PIE_THIS_MONTH(3),
    ALL_BY_KIND(4),
    ALL_BY_CATEGORY_BY_DAY(5),
    ALL_BY_CATEGORY_BY_MONTH(6);

    companion object{
        const val count: Int = 7
    }

    /**
     * This is an instance member. Ints from 0 to 5 map to their entries; any other int, including
     * negatives, gives ALL_BY_CATEGORY_BY_MONTH.
     */
    fun forValue(value: Int): ChartTypeExp = when (value) {
        0 -> BAR_BY_MONTH
        1 -> PIE_COMPARISION
        2 -> PIE_LAST_MONTH
        3 -> PIE_THIS_MONTH
        4 -> ALL_BY_KIND
        5 -> ALL_BY_CATEGORY_BY_DAY
        else -> ALL_BY_CATEGORY_BY_MONTH
    }
}
