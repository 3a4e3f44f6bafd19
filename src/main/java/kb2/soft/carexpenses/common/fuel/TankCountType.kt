/*
 * Codes one or two tanks as 0 or 1, and both lookups, by number or decimal text, return ONE for
 * anything else.
 */
package kb2.soft.carexpenses.common.fuel

enum class TankCountType(val value: Int) {
    ONE(0),
    TWO(1);

    fun forValue(value: Int): TankCountType {
        return when(value){
            0 -> ONE
            1 -> TWO
            else -> ONE
        }
    }

    fun forValue(value: String): TankCountType {
        return when(value){
            "0" -> ONE
            "1" -> TWO
            else -> ONE
        }
    }
}
