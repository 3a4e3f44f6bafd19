/*
 * Lists the kinds of fuel chart, with the int stored for each.
 */
package kb2.soft.carexpenses.chart

enum class ChartTypeFuel(val value: Int) {
    CONSUMPTION(0),
    VOLUME(1),
    VOLUME_REST(2),
    VOLUME_FUELED(3),
    PRICE(4),
    COST(5),
    COST_AVERAGE(6),
    TRIP_COST(7),
    COST_TOTAL(8),
    MILEAGE_ADD(9),
    MILEAGE_TOTAL(10),
    MILEAGE_FUELED(11);

    companion object{
        const val count: Int = 12
    }

    /**
     * This is an instance member, so it needs some entry to call it. 0 to 10 map directly; any
     * other int, including negatives or 12 and above, gives MILEAGE_FUELED.
     */
    fun forValue(value: Int): ChartTypeFuel = when (value) {
        0 -> CONSUMPTION
        1 -> VOLUME
        2 -> VOLUME_REST
        3 -> VOLUME_FUELED
        4 -> PRICE
        5 -> COST
        6 -> COST_AVERAGE
        7 -> TRIP_COST
        8 -> COST_TOTAL
        9 -> MILEAGE_ADD
        10 -> MILEAGE_TOTAL
        else -> MILEAGE_FUELED
    }
}
