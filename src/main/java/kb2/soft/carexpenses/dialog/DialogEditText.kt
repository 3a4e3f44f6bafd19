/*
 * Shows a single text field with no title bar, filled in with text, and returns the outcome
 * through InterfaceDialogContextMenu.onTextEntered, tagged with the action that opened it. Save
 * trims the input and falls back to the R.string.section string when nothing is left. Cancel
 * reports an empty string, so the callback can tell the two apart by emptiness. Callback, action
 * and text are set only by newInstance and are not kept in arguments.
 */
package kb2.soft.carexpenses.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.common.MenuContext

class DialogEditText : DialogFragment() {
    var interfaceDialogContextMenu: InterfaceDialogContextMenu? = null
    var action = MenuContext.NONE
    var text = ""
    private lateinit var etValue: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The system rebuilds a shown dialog without its callback (after a rotation), so that copy
        // closes.
        if (interfaceDialogContextMenu == null) dismiss()
    }

    @Throws(IllegalStateException::class)
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        dialog!!.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        val inflatedView: View = inflater.inflate(R.layout.popup_edittext, null)
        etValue = inflatedView.findViewById<View>(R.id.etValue) as EditText
        etValue.setText(text)
        inflatedView.findViewById<View>(R.id.btnSave).setOnClickListener {
            // Trimming on it <= ' ' strips leading and trailing spaces and control characters, so
            // "  Oil\n" becomes "Oil".
            val t = etValue.text.toString().trim { it <= ' ' }
            text = t
            // Because of this fallback, Save never reports an empty string, which leaves an empty
            // result meaning Cancel only.
            if (text.isEmpty()) text = resources.getString(R.string.section)
            interfaceDialogContextMenu!!.onTextEntered(action, text)
            dismiss()
        }
        inflatedView.findViewById<View>(R.id.btnCancel).setOnClickListener {
            interfaceDialogContextMenu!!.onTextEntered(action, "")
            dismiss()
        }
        return inflatedView
    }

    companion object {
        fun newInstance(interfaceDialogContextMenu: InterfaceDialogContextMenu?, action: MenuContext, text: String = ""): DialogEditText {
            val dialogEditText = DialogEditText()
            dialogEditText.interfaceDialogContextMenu = interfaceDialogContextMenu
            dialogEditText.text = text
            dialogEditText.action = action
            return dialogEditText
        }
    }
}
