/*
 * Names a tank choice of first, second or both with codes 0 to 2, parses codes with BOTH as the
 * fallback, and converts from TankFuelType and steps between choices.
 */
package kb2.soft.carexpenses.common.fuel

enum class TankNumber(val value: Int) {
    FIRST(0),
    SECOND(1),
    BOTH(2);

    fun forValue(value: Int): TankNumber {
        return when(value){
            0 -> FIRST
            1 -> SECOND
            2 -> BOTH
            else -> BOTH
        }
    }

    fun forValue(value: String): TankNumber {
        return when(value){
            "0" -> FIRST
            "1" -> SECOND
            "2" -> BOTH
            else -> BOTH
        }
    }

    /**
     * A fixed count of the constants, so it must change if one is added.
     */
    fun size(): Int {
        return 3
    }

    /**
     * TankFuelType FIRST (1) becomes FIRST (0) and SECOND (2) becomes SECOND (1).
     */
    fun forFuelTypeTank(fuelTypeTank: TankFuelType): TankNumber {
        return when(fuelTypeTank){
            TankFuelType.FIRST -> FIRST
            TankFuelType.SECOND -> SECOND
        }
    }

    /**
     * Cycles FIRST, SECOND, BOTH, then back to FIRST.
     */
    fun next(): TankNumber {
        return when(this) {
            FIRST -> SECOND
            SECOND -> BOTH
            BOTH -> FIRST
        }
    }
}
