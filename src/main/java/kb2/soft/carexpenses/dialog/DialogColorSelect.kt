/*
 * Shows a grid of colour swatches from AppConst.colorList with no title bar, passes the tapped
 * position to a SelectionListener and then closes. The listener is held only in a field set by
 * newInstance, not in the arguments Bundle, so it must be supplied through newInstance before the
 * dialog is shown.
 */
package kb2.soft.carexpenses.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.GridView
import androidx.fragment.app.DialogFragment
import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.common.AppConst
import kb2.soft.carexpenses.custom.CustomColorAdapter
import kb2.soft.carexpenses.interfaces.SelectionListener

class DialogColorSelect : DialogFragment() {
    var listener: SelectionListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The system rebuilds a shown dialog without its listener (after a rotation), so that copy
        // closes.
        if (listener == null) dismiss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The no-title feature has to be requested before the dialog's content view is set, and
        // DialogFragment sets that content only after onCreateView returns.
        dialog!!.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        val inflatedView = inflater.inflate(R.layout.fragment_gridview_color, null)
        val gridview = inflatedView.findViewById<GridView>(R.id.gridview)
        gridview.adapter = CustomColorAdapter(requireActivity(), AppConst.colorList)
        // The grid position is passed on unchanged, so it doubles as an index into
        // AppConst.colorList for the listener.
        gridview.setOnItemClickListener { _: AdapterView<*>?, _: View?, position: Int, _: Long ->
            listener!!.selectItem(position)
            this@DialogColorSelect.dismiss()
        }
        return inflatedView
    }

    companion object {
        fun newInstance(listener: SelectionListener?): DialogColorSelect {
            val dialogColorSelect = DialogColorSelect()
            dialogColorSelect.listener = listener
            return dialogColorSelect
        }
    }
}
