/*
 * Lets the user pick one sort order for a list place and saves it to that place's filter.
 * newInstance stores the place and the sort labels both in fields and in the arguments, and
 * onCreateView reads them back, builds one radio button per label and checks the saved choice.
 * Approving writes the chosen index to the filter, updates it, then calls onResume and
 * onActivityResult on the target fragment before dismissing.
 */
package kb2.soft.carexpenses.dialog

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.fragment.app.DialogFragment
import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.obj.menu.Place
import kb2.soft.carexpenses.obj.sett.FactorySett
import kb2.soft.carexpenses.obj.sett.ItemSettFilter
import kb2.soft.carexpenses.obj.vehicle.FactoryVehicle

class DialogSort : DialogFragment(), View.OnClickListener {
    
    private var place = Place.NONE
    private lateinit var sort_values: Array<String>
    private lateinit var filter: ItemSettFilter
    /**
     * Sized one larger than sort_values, with the last slot left null. It stays uninitialized when
     * there is at most one label.
     */
    private lateinit var rbSort: Array<RadioButton?>

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        arguments?.let {
            place = it.getSerializable("place") as Place
            sort_values = it.getStringArray("sort_values")!!
        }
        val dialog = this.dialog!!
        if (dialog.window != null) {
            dialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        }
        val v: View = inflater.inflate(R.layout.popup_sort, null)
        v.findViewById<View>(R.id.btnSortApprove).setOnClickListener(this)

        // The filter is looked up by this place and the current vehicle's id.
        filter = FactorySett.getSettFilterForPlace(
            requireActivity(), place,
            FactoryVehicle.getCurrentVeh(requireActivity()).id)
        val llSort: LinearLayout = v.findViewById(R.id.llSort)
        val rgSort = RadioGroup(requireContext())
        rgSort.orientation = RadioGroup.VERTICAL
        if (sort_values.size > 1) {
            rbSort = arrayOfNulls(sort_values.size + 1)
            for (i in sort_values.indices) {
                rbSort[i] = RadioButton(requireContext())
                rbSort[i]!!.text = sort_values[i]
                // Each button's id equals its index, so check(filter.sortFilter) selects the saved
                // order. With three labels and sortFilter 1, the second button is checked.
                rbSort[i]!!.id = i
                rgSort.addView(rbSort[i])
            }
        }
        rgSort.check(filter.sortFilter)
        llSort.addView(rgSort)
        return v
    }


    override fun onClick(v: View) {
        val vId = v.id
        if (vId == R.id.btnSortApprove) {
            var sort_index = 0
            for (i in sort_values.indices) {
                // The isInitialized check keeps sort_index at 0 when no buttons were built.
                // Otherwise the checked button's index is used, for example 2 for the third label.
                if (::rbSort.isInitialized && rbSort[i]!!.isChecked) {
                    sort_index = i
                }
            }
            filter.setSortFilter(sort_index)
            filter.setNeedUpdated()
            filter.update()
            // Throws if no target fragment was set on this dialog.
            this.targetFragment!!.onResume()
            this.targetFragment!!.onActivityResult(0, 0, null)
            this.dismiss()
            return
        }
    }

    companion object {
        /**
         * place and sort_values are set only here (and kept in the arguments for recreation), so
         * the dialog must be created through this method.
         */
        fun newInstance(place: Place, sort_values: Array<String>): DialogSort {
            val frag = DialogSort()
            frag.place = place
            frag.sort_values = sort_values
            val args = Bundle()
            args.putSerializable("place", place)
            args.putStringArray("sort_values", sort_values)
            frag.arguments = args
            return frag
        }
    }
}
