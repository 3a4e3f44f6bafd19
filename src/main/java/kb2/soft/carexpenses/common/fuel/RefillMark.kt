/*
 * Gives each refill mark a fixed integer code, with gaps at 3, 5, 9 and 11, and maps a code in
 * number or text form back to its mark.
 */
package kb2.soft.carexpenses.common.fuel

enum class RefillMark(val value: Int) {
    NONE(0),
    WAYPOINT_DM(1),
    REFILL_DV(2),
    REFILL_DMV(4),
    CHECKPOINT_DM(6),
    VOLUME_REST(7),
    CHECKPOINT_DMV(8),
    FULL_DMV(10),
    FULL_CHECKPOINT_DMV(12) ;

    /**
     * Any code without a constant, including the gaps and negatives, yields NONE, whatever
     * constant this is called on.
     */
    fun forValue(value: Int): RefillMark {
        return when (value){
            0 -> NONE
            1 -> WAYPOINT_DM
            2 -> REFILL_DV
            4 -> REFILL_DMV
            10 -> FULL_DMV
            12 -> FULL_CHECKPOINT_DMV
            6 -> CHECKPOINT_DM
            7 -> VOLUME_REST
            8 -> CHECKPOINT_DMV
            else -> NONE
        }
    }

    /**
     * Only the exact decimal text matches, so text with spaces or leading zeros also yields NONE.
     */
    fun forValue(value: String): RefillMark {
        return when (value){
            "0" -> NONE
            "1" -> WAYPOINT_DM
            "2" -> REFILL_DV
            "4" -> REFILL_DMV
            "10" -> FULL_DMV
            "12" -> FULL_CHECKPOINT_DMV
            "6" -> CHECKPOINT_DM
            "7" -> VOLUME_REST
            "8" -> CHECKPOINT_DMV
            else -> NONE
        }
    }

}
