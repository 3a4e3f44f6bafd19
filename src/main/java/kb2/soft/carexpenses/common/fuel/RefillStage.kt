/*
 * Orders three refill stages by codes 0 to 2, and any other code maps back to BEFORE.
 */
package kb2.soft.carexpenses.common.fuel

enum class RefillStage(val value: Int) {
    BEFORE(0),
    MIDDLE(1),
    AFTER(2);

    fun forValue(value: Int): RefillStage {
        return when(value) {
            0 -> BEFORE
            1 -> MIDDLE
            2 -> AFTER
            else -> BEFORE
        }
    }
}
