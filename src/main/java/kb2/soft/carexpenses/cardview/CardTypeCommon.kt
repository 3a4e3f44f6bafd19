/*
 * Lists all thirteen card types across the expense, fuel and event families as one numbered range,
 * and maps a stored Int back to a constant.
 */
package kb2.soft.carexpenses.cardview

enum class CardTypeCommon(val value: Int) {
    EXP_BARS(0),
    EXP_CHART(1),
    EXP_OVERALL(2),
    FUEL_BUBBLES(3),
    FUEL_CHART(4),
    FUEL_LAST_BAR(5),
    FUEL_LAST_REFUEL(6),
    FUEL_TEXT(7),
    FUEL_VOLUME_REST(8),
    EVENT_FULL(9),
    EVENT_SHORT(10),
    EVENT_ICONS(11),
    EVENT_OVERALL(12);

    companion object {
        const val count = 13
    }
    
    /**
     * Values 0 to 11 map to their constant; anything else, including negatives and 12, gives
     * EVENT_OVERALL.
     */
    fun forValue(value: Int): CardTypeCommon {
        return when (value) {
            0 -> EXP_BARS
            1 -> EXP_CHART
            2 -> EXP_OVERALL
            3 -> FUEL_BUBBLES
            4 -> FUEL_CHART
            5 -> FUEL_LAST_BAR
            6 -> FUEL_LAST_REFUEL
            7 -> FUEL_TEXT
            8 -> FUEL_VOLUME_REST
            9 -> EVENT_FULL
            10 -> EVENT_SHORT
            11 -> EVENT_ICONS
            else -> EVENT_OVERALL
        }
    }
}
