/*
 * Receives a context-menu dialog's result: an action with either a number or text.
 */
package kb2.soft.carexpenses.dialog

import kb2.soft.carexpenses.common.MenuContext

interface InterfaceDialogContextMenu {
    fun onActionChosen(action: MenuContext, value: Int)
    fun onTextEntered(action: MenuContext, text: String)
}
