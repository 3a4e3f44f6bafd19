/*
 * Callback for selecting a position, optionally with an extra integer modulator.
 */
package kb2.soft.carexpenses.interfaces

interface SelectionListener {
    fun selectItem(position: Int)
    fun selectItemWithModulator(position: Int, modulator: Int)
}
