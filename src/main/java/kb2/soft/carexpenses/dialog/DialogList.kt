/*
 * Builds a column of buttons with no title bar, one for each (id, label) pair in mItemArray, and
 * sends the id of the tapped button, together with action, to
 * InterfaceDialogContextMenu.onActionChosen. One newInstance takes explicit pairs. The other
 * numbers a plain array of titles 0, 1, 2 and so on, so the id returned is the title's index. The
 * items and the callback are kept only in fields, not in arguments.
 */
package kb2.soft.carexpenses.dialog

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.LinearLayout
import androidx.core.util.Pair
import androidx.fragment.app.DialogFragment
import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.common.AddData
import kb2.soft.carexpenses.common.MenuContext

// This Fragment opens a small window with buttons
// InterfaceDialogContextMenu interface return result of user choice
class DialogList : DialogFragment() {
    lateinit var interfaceDialogContextMenu: InterfaceDialogContextMenu
    var action = MenuContext.NONE
    /**
     * In each pair, first is the id returned to the callback and second is the button label; ids
     * do not have to match list positions.
     */
    lateinit var mItemArray: ArrayList<Pair<Int, String>>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The system rebuilds a shown list without its items and callback (after a rotation), so
        // that copy closes.
        if (!::mItemArray.isInitialized) dismiss()
    }

    @SuppressLint("SetTextI18n", "InflateParams")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        dialog!!.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        val inflatedView: View = inflater.inflate(R.layout.popup_list, null)
        val llContainer = inflatedView.findViewById<LinearLayout>(R.id.llContainer)
        // The container is emptied so that it holds only the buttons generated below.
        llContainer.removeAllViews()
        val length = mItemArray.size
        val btn = arrayOfNulls<View>(length)
        for (i in 0 until length) {
            btn[i] =
                LayoutInflater.from(context).inflate(R.layout.popup_list_button, null)
            val btnOption = btn[i]!!.findViewById<Button>(R.id.btnOption)
            btnOption.text = mItemArray[i].second
            // Each button stores its row index as a tag keyed by its own view id, and the click
            // handler reads the tag back with the same key. This lets every inflated button, all
            // sharing one id, still know which row it belongs to.
            btnOption.setTag(btnOption.id, i)
            btnOption.setOnClickListener {
                // This runs before the callback on every tap, so anything the callback sets
                // through AddData is not undone by this handler.
                AddData.clearAction()
                val index = (it.getTag(it.id) as Int)
                interfaceDialogContextMenu.onActionChosen(action, mItemArray[index].first!!)
                dismiss()
            }
            llContainer.addView(btn[i])
        }
        return inflatedView
    }

    companion object {
        fun newInstance(
            interfaceDialogContextMenu: InterfaceDialogContextMenu,
            action: MenuContext,
            mItemArray: ArrayList<Pair<Int, String>>
        ): DialogList {
            val dialogList = DialogList()
            dialogList.interfaceDialogContextMenu = interfaceDialogContextMenu
            dialogList.mItemArray = mItemArray
            dialogList.action = action
            return dialogList
        }

        fun newInstance(
            interfaceDialogContextMenu: InterfaceDialogContextMenu,
            titles: Array<String>
        ): DialogList {
            val dialogList =
                DialogList()
            dialogList.interfaceDialogContextMenu = interfaceDialogContextMenu
            val actionList = ArrayList<Pair<Int, String>>()
            // For example, titles ["Edit", "Delete"] become (0, Edit) and (1, Delete), and action
            // stays NONE for this overload.
            var i = 0
            for (title in titles) {
                actionList.add(Pair(i, title))
                i++
            }
            dialogList.mItemArray = actionList
            return dialogList
        }
    }
}
