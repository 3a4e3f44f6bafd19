/*
 * Codes six volume units from 0 to 5 and maps a code back in number or text form, with M3, the
 * last unit, returned for any unknown code.
 */
package kb2.soft.carexpenses.common.fuel

enum class UnitVolume(val value: Int) {
    L(0),
    G_USA(1),
    G_UK(2),
    KWH(3),
    KG(4),
    M3(5);

    fun forValue(value: Int): UnitVolume {
        return when(value){
            0 -> L
            1 -> G_USA
            2 -> G_UK
            3 -> KWH
            4 -> KG
            5 -> M3
            else -> M3
        }
    }

    /**
     * Mirrors the Int lookup, so a new unit needs a branch in both.
     */
    fun forValue(value: String): UnitVolume {
        return when(value){
            "0" -> L
            "1" -> G_USA
            "2" -> G_UK
            "3" -> KWH
            "4" -> KG
            "5" -> M3
            else -> M3
        }
    }
}
