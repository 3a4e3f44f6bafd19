/*
 * Names the time step of a chart axis, such as day, month or year, plus an expense kind. forValue
 * maps stored ints back to a kind, with unknown ints becoming EXP. next cycles through the three
 * fuel kinds.
 */
package kb2.soft.carexpenses.chart

enum class ChartKind(val value: Int) {
    FUEL_DAY(0),
    FUEL_MONTH(1),
    FUEL_YEAR(2),
    EXP(3);

    companion object {
        const val count: Int = 4
    }

    /**
     * This is a member, so it needs an existing instance to be called.
     */
    fun forValue(value: Int): ChartKind = when (value) {
        0 -> FUEL_DAY
        1 -> FUEL_MONTH
        2 -> FUEL_YEAR
        else -> EXP
    }

    fun next() = when (this) {
        FUEL_DAY -> FUEL_MONTH
        FUEL_MONTH -> FUEL_YEAR
        FUEL_YEAR -> FUEL_DAY
        EXP -> FUEL_DAY
    }
}
