/*
 * Drives the tabbed edit screen for one part, built on ActivityTab. The pager shows one tab per
 * entry in the tab title array: the first tab is the shared edit form, and every other tab lists
 * the part's sub-expenses. The item checks and the duplicate and delete actions all read the
 * current part through FactoryPart.getItem(this).
 */
package kb2.soft.carexpenses.obj.part

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.common.AddData
import kb2.soft.carexpenses.fragments.FragmentItems
import kb2.soft.carexpenses.fragments_tab.ActivityTab
import kb2.soft.carexpenses.fragments_tab.FragmentSingle
import kb2.soft.carexpenses.fragments_tab.InterfaceItemEdit
import kb2.soft.carexpenses.obj.menu.Place

class ActivityTabPart : ActivityTab() {

    override val activityName: String = "ActivityTabPart"
    /**
     * Built once when the activity is created, and the same instance is returned for tab 0 each
     * time; the cast requires this activity to be an InterfaceItemEdit.
     */
    override val singleFragment: Fragment = FragmentSingle.getInstance(Place.F_EDIT_PART, this as InterfaceItemEdit)

    override fun getFragmentPagerAdapter(fragmentManager: FragmentManager): FragmentPagerAdapter {
        return TabFragmentAdapter(fragmentManager)
    }

    private inner class TabFragmentAdapter(fragmentManager: FragmentManager?) : FragmentPagerAdapter(fragmentManager!!) {

        /**
         * Both the tab count and the tab titles come from this array, so adding an entry to it
         * adds a tab.
         */
        private val contentOfTabs = resources.getStringArray(R.array.pattern_tab_array)

        /**
         * Position 0 reuses the edit form, and any other position gets a fresh sub-expenses list.
         */
        override fun getItem(position: Int): Fragment = when (position) {
            0 -> singleFragment
            else -> FragmentItems.getInstance(Place.F_SUB_EXPENSES_AT_PART)
        }

        override fun getCount(): Int {
            return contentOfTabs.size
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return contentOfTabs[position]
        }
    }

    override fun getItemName(): String = FactoryPart.getItem(this).title

    override fun duplicate() {
        // The id is stored before the action is dispatched, so the duplicating task knows which
        // part to copy.
        FactoryPart.setDuplicatingTask(FactoryPart.getItem(this).id)
        AddData.doAction(this, 51, 8)
    }

    override fun delete() {
        AddData.doAction(this, 41, 8)
    }

    override fun itemIsChanged(): Boolean {
        return FactoryPart.getItem(this).isChanged
    }

    override fun itemIsCorrected(): Boolean {
        return FactoryPart.getItem(this).isCorrect
    }

    override fun itemCheckDelete(): Int {
        return FactoryPart.getItem(this).checkDelete()
    }

    override fun itemIsAddNoEdit(): Boolean {
        return FactoryPart.getItem(this).addNoEdit
    }

    /**
     * Parts can always be duplicated, whatever their state.
     */
    override fun itemIsDuplicatable(): Boolean {
        return true
    }
}
