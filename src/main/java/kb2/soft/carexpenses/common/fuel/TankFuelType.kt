/*
 * Codes the tanks as 1 and 2, not from 0 like TankCountType, and lookups by number or text return
 * FIRST for anything else.
 */
package kb2.soft.carexpenses.common.fuel

enum class TankFuelType(val value: Int) {
    FIRST(1),
    SECOND(2);

    fun forValue(value: Int): TankFuelType {
        return when(value){
            1 -> FIRST
            2 -> SECOND
            else -> FIRST
        }
    }

    fun forValue(value: String): TankFuelType {
        return when(value){
            "1" -> FIRST
            "2" -> SECOND
            else -> FIRST
        }
    }
}
