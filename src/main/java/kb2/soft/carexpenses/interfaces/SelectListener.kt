/*
 * Callback for ordinary and long selection of a list position.
 */
package kb2.soft.carexpenses.interfaces

interface SelectListener {
    fun selectItem(position: Int)
    fun selectLongItem(position: Int)
}
