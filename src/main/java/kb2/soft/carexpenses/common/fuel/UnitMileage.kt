/*
 * Codes distance units as KM 0 and MI 1, and any other code, number or text, maps to MI rather
 * than KM.
 */
package kb2.soft.carexpenses.common.fuel

enum class UnitMileage(val value: Int) {
    KM(0),
    MI(1);

    fun forValue(value: Int): UnitMileage {
        return when(value){
            0 -> KM
            1 -> MI
            else -> MI
        }
    }

    fun forValue(value: String): UnitMileage {
        return when(value){
            "0" -> KM
            "1" -> MI
            else -> MI
        }
    }
}
