/*
 * Assigns twenty consumption units the codes 0 to 19 and parses a code, given as a number or as
 * decimal text, back to its unit.
 */
package kb2.soft.carexpenses.common.fuel

enum class UnitConsumption(val value: Int) {
    /**
     * Each code matches its ordinal here, but lookups use the explicit value, so reordering
     * constants keeps stored codes only if each value is kept.
     */
    L100KM(0),
    KML(1),
    MPG_USA(2),
    MPG_UK(3),
    ML(4),
    KWH100KM(5),
    KWH100MI(6),
    KMKWH(7),
    MPKWH(8),
    MPGE(9),
    KG100KM(10),
    KG100MI(11),
    M3100KM(12),
    M3100MI(13),
    KMKG(14),
    MPKG(15),
    KMM3(16),
    MPM3(17),
    KPG_USA(18),
    KPG_UK(19);

    /**
     * Codes outside 0 to 19 return KPG_UK, the highest code, not the first constant, so an unknown
     * stored value reads as that unit.
     */
    fun forValue(value: Int): UnitConsumption {
        return when(value){
            0 -> L100KM
            1 -> KML
            2 -> MPG_USA
            3 -> MPG_UK
            4 -> ML
            5 -> KWH100KM
            6 -> KWH100MI
            7 -> KMKWH
            8 -> MPKWH
            9 -> MPGE
            10 -> KG100KM
            11 -> KG100MI
            12 -> M3100KM
            13 -> M3100MI
            14 -> KMKG
            15 -> MPKG
            16 -> KMM3
            17 -> MPM3
            18 -> KPG_USA
            19 -> KPG_UK
            else -> KPG_UK
        }
    }

    /**
     * The text must equal the decimal code exactly, and any other string also gives KPG_UK, so
     * this and the Int lookup need a branch each for a new unit.
     */
    fun forValue(value: String): UnitConsumption {
        return when(value){
            "0" -> L100KM
            "1" -> KML
            "2" -> MPG_USA
            "3" -> MPG_UK
            "4" -> ML
            "5" -> KWH100KM
            "6" -> KWH100MI
            "7" -> KMKWH
            "8" -> MPKWH
            "9" -> MPGE
            "10" -> KG100KM
            "11" -> KG100MI
            "12" -> M3100KM
            "13" -> M3100MI
            "14" -> KMKG
            "15" -> MPKG
            "16" -> KMM3
            "17" -> MPM3
            "18" -> KPG_USA
            "19" -> KPG_UK
            else -> KPG_UK
        }
    }
}
