/*
 * Shows one refill record in a single edit fragment with no pager, and answers the base activity's
 * questions about that record by reading FactoryRefill.getItem(this) on each call. Duplicate and
 * delete both pass fixed action codes to AddData.doAction, and duplicate first stores the current
 * record's id in FactoryRefill.
 */
package kb2.soft.carexpenses.obj.refill

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import kb2.soft.carexpenses.common.AddData
import kb2.soft.carexpenses.fragments_tab.ActivityTab
import kb2.soft.carexpenses.fragments_tab.FragmentSingle
import kb2.soft.carexpenses.fragments_tab.InterfaceItemEdit
import kb2.soft.carexpenses.obj.menu.Place

class ActivityTabRefill : ActivityTab() {

    override val activityName = "ActivityTabRefill"

    /**
     * The cast runs while the activity is being constructed and throws ClassCastException if the
     * activity does not implement InterfaceItemEdit.
     */
    override val singleFragment: Fragment = FragmentSingle.getInstance(Place.F_EDIT_REFILL, this as InterfaceItemEdit)

    override fun getFragmentPagerAdapter(fragmentManager: FragmentManager): FragmentPagerAdapter? { return null }

    override fun onlySingleFragment(): Boolean { return true }

    override fun getItemName(): String { return "" }

    override fun itemIsDuplicatable(): Boolean { return true }

    override fun duplicate() {
        // Stores the id of the record now being edited, read fresh from FactoryRefill, before
        // AddData is asked to act.
        FactoryRefill.setDuplicatingTask(FactoryRefill.getItem(this).id)
        AddData.doAction(this, 3, 4)
    }

    override fun delete() {
        AddData.doAction(this, 5, 4)
    }

    override fun itemIsChanged(): Boolean {
        return FactoryRefill.getItem(this).isChanged
    }

    override fun itemCheckDelete(): Int {
        return FactoryRefill.getItem(this).checkDelete()
    }

    override fun itemIsCorrected(): Boolean {
        return FactoryRefill.getItem(this).isCorrect
    }

    override fun itemIsAddNoEdit(): Boolean {
        return FactoryRefill.getItem(this).addNoEdit
    }
}
