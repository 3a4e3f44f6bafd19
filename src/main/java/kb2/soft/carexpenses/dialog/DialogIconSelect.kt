/*
 * Shows a grid of icons from a CustomImageAdapter supplied by the caller, with no title bar. On a
 * tap it reports the position to a SelectionListener twice, first on its own and then together
 * with modulator, and then closes. The adapter, listener and modulator live only in fields set by
 * newInstance, so what the grid shows depends entirely on what the caller passed.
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
import kb2.soft.carexpenses.custom.CustomImageAdapter
import kb2.soft.carexpenses.interfaces.SelectionListener

class DialogIconSelect : DialogFragment() {
    private var listener: SelectionListener? = null
    private var imageAdapter: CustomImageAdapter? = null
    /**
     * An integer from the caller that is handed back unchanged with each selection; this dialog
     * does nothing else with it.
     */
    private var modulator = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The system rebuilds a shown dialog without its listener and icons (after a rotation), so
        // that copy closes.
        if (listener == null) dismiss()
    }

    @Throws(IllegalStateException::class)
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        dialog!!.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        val inflatedView = inflater.inflate(R.layout.fragment_icon_select, null)
        val gridview = inflatedView.findViewById<GridView>(R.id.gridview)
        gridview.adapter = imageAdapter
        gridview.setOnItemClickListener { _: AdapterView<*>?, _: View?, position: Int, _: Long ->
            listener!!.selectItem(position)
            listener!!.selectItemWithModulator(position, modulator)
            this@DialogIconSelect.dismiss()
        }
        return inflatedView
    }

    companion object {
        fun newInstance(listener: SelectionListener?, imageAdapter: CustomImageAdapter?, modulator: Int): DialogIconSelect {
            val dialogIconSelect = DialogIconSelect()
            dialogIconSelect.listener = listener
            dialogIconSelect.imageAdapter = imageAdapter
            dialogIconSelect.modulator = modulator
            return dialogIconSelect
        }
    }
}
