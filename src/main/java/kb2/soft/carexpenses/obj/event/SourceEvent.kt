/*
 * Turns a stored code, given as an Int or a String, into a source kind: code 1 gives NOTE, code 2
 * gives PART, and every other value gives PATTERN.
 */
package kb2.soft.carexpenses.obj.event

enum class SourceEvent(val value: Int) {
    PATTERN(0),
    NOTE(1),
    PART(2);

    /**
     * Both lookups are members of each constant, so a caller must go through some constant, and
     * the one it uses does not change the result.
     */
    fun forValue(value: Int): kb2.soft.carexpenses.obj.event.SourceEvent {
        return when (value) {
            1 -> {
                kb2.soft.carexpenses.obj.event.SourceEvent.NOTE
            }
            2 -> {
                kb2.soft.carexpenses.obj.event.SourceEvent.PART
            }
            else -> {
                kb2.soft.carexpenses.obj.event.SourceEvent.PATTERN
            }
        }
    }

    /**
     * Compares the exact text, so "01" or " 1" fall back to PATTERN.
     */
    fun forValue(value: String): kb2.soft.carexpenses.obj.event.SourceEvent {
        return if (value == "1") {
            kb2.soft.carexpenses.obj.event.SourceEvent.NOTE
        } else if (value == "2") {
            kb2.soft.carexpenses.obj.event.SourceEvent.PART
        } else {
            kb2.soft.carexpenses.obj.event.SourceEvent.PATTERN
        }
    }
}
