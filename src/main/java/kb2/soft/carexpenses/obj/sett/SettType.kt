/*
 * Maps stored integer or string codes to setting kinds: code 1 means FILTER, and any other value
 * falls back to CARDS.
 */
package kb2.soft.carexpenses.obj.sett

enum class SettType private constructor(val value: Int) {
    FILTER(1),
    CARDS(2);

    fun forValue(value: Int): SettType {
        return when (value) {
            1 -> FILTER
            else -> CARDS
        }
    }

    fun forValue(value: String): SettType {
        return when (value) {
            "1" -> FILTER
            else -> CARDS
        }
    }
}
