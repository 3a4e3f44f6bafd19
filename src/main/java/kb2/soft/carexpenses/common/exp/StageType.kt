/*
 * Gives eight period stages fixed integer codes and maps a stored code back to its stage, with
 * AVERAGE_YEAR returned for any unknown code.
 */
package kb2.soft.carexpenses.common.exp

enum class StageType(val value: Int) {
    ALL(0),
    PREVIOUS_YEAR(1),
    THIS_YEAR(2),
    PREVIOUS_MONTH(3),
    THIS_MONTH(4),
    AVERAGE_MONTH(5),
    CUSTOM_PERIOD(6),
    AVERAGE_YEAR(7);

    /**
     * The receiver constant does not affect the result.
     */
    fun forValue(value: Int): StageType {
        return when(value){
            0 -> ALL
            1 -> PREVIOUS_YEAR
            2 -> THIS_YEAR
            3 -> PREVIOUS_MONTH
            4 -> THIS_MONTH
            5 -> AVERAGE_MONTH
            6 -> CUSTOM_PERIOD
            7 -> AVERAGE_YEAR
            else -> AVERAGE_YEAR
        }
    }

    companion object {
        const val count = 8
        /**
         * Five of the eight stages in this fixed order, leaving out both averages and the custom
         * period.
         */
        val DEFAULT_PERIOD = arrayOf(ALL, THIS_MONTH, PREVIOUS_MONTH, THIS_YEAR, PREVIOUS_YEAR)
    }
}
