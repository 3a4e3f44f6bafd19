/*
 * Holds the same three choices as TankNumber, but BOTH is code 0 and single tanks are 1 and 2, and
 * unknown codes in either form give BOTH.
 */
package kb2.soft.carexpenses.common.fuel

enum class TankUsed(val value: Int) {
    BOTH(0),
    FIRST(1),
    SECOND(2);

    fun forValue(value: Int): TankUsed {
        return when(value){
            0 -> BOTH
            1 -> FIRST
            2 -> SECOND
            else -> BOTH
        }
    }

    fun forValue(value: String): TankUsed {
        return when(value){
            "0" -> BOTH
            "1" -> FIRST
            "2" -> SECOND
            else -> BOTH
        }
    }
}
