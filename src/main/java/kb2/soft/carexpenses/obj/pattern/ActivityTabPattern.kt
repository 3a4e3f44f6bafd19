/*
 * Hosts a tabbed screen for one pattern item: tab 0 is an edit fragment for the place
 * F_EDIT_PATTERN, and every later tab lists sub-expenses. Each ActivityTab override reads the
 * current item again from FactoryPattern.getItem, so its answer reflects whatever item that call
 * returns at the moment of asking. Duplicating records the item's id with
 * FactoryPattern.setDuplicatingTask before AddData.doAction is called.
 */
package kb2.soft.carexpenses.obj.pattern

import android.content.Context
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

class ActivityTabPattern : ActivityTab() {

    override val activityName: String = "ActivityTabPattern"
    /**
     * Built once during construction and returned by the pager for tab 0, so paging back to the
     * first tab gives the same fragment instance.
     */
    override val singleFragment: Fragment = FragmentSingle.getInstance(Place.F_EDIT_PATTERN, this as InterfaceItemEdit)

    override fun getItemName(): String {
        return FactoryPattern.getItem(this as Context).title
    }

    override fun getFragmentPagerAdapter(fragmentManager: FragmentManager): FragmentPagerAdapter {
        return TabFragmentAdapter(fragmentManager)
    }

    /**
     * Page count and titles both come from the string array pattern_tab_array, so adding or
     * removing an entry there changes the number of pages.
     */
    private inner class TabFragmentAdapter(fragmentManager: FragmentManager) : FragmentPagerAdapter(fragmentManager) {

        private val tabsContent: Array<String>

        init {
            tabsContent = resources.getStringArray(R.array.pattern_tab_array)
        }

        /**
         * Positions above 0 all map to the same kind of list; with three titles, positions 1 and 2
         * would both show sub-expenses as a new FragmentItems instance.
         */
        override fun getItem(position: Int): Fragment {
            if (position == 0) {
                return singleFragment
            }
            // The refill pattern shows fuel sub-expenses, every other pattern its own sub-expenses
            return if (FactoryPattern.getItem(baseContext).id == FactoryPattern.getPatternRefillId(baseContext)
            ) FragmentItems.getInstance(Place.F_SUB_EXPENSES_AT_FUEL_PATTERN) else FragmentItems.getInstance(Place.F_SUB_EXPENSES_AT_PAT)
        }

        override fun getCount(): Int {
            return tabsContent.size
        }

        override fun getPageTitle(position: Int): String {
            return tabsContent[position]
        }

    }

    public override fun duplicate() {
        // The duplicating task is set first, so the id is already recorded when AddData.doAction
        // runs.
        FactoryPattern.setDuplicatingTask(FactoryPattern.getItem(this).id)
        AddData.doAction(this, 50, 6)
    }

    override fun delete() {
        AddData.doAction(this, 20, 6)
    }

    override fun itemIsChanged(): Boolean {
        return FactoryPattern.getItem(this).isChanged
    }

    override fun itemIsCorrected(): Boolean {
        return FactoryPattern.getItem(this).isCorrect
    }

    override fun itemCheckDelete(): Int {
        return FactoryPattern.getItem(this).checkDelete()
    }

    override fun itemIsAddNoEdit(): Boolean {
        return FactoryPattern.getItem(this).addNoEdit
    }

    /**
     * Always true, whatever the item's state.
     */
    override fun itemIsDuplicatable(): Boolean {
        return true
    }

}
