/*
 * Shows one fuel type in a tabbed screen: the first tab is an editing fragment and every later tab
 * is a list of refills, with tab titles and the tab count taken from a string array resource. The
 * item queries, the duplicate action and the delete check each read the current item from
 * FactoryFuelType at call time. Duplicating stores the item's id with the factory before handing
 * off to AddData.doAction.
 */
package kb2.soft.carexpenses.obj.fueltype

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.common.AddData
import kb2.soft.carexpenses.fragments.FragmentItems
import kb2.soft.carexpenses.fragments_tab.ActivityTab
import kb2.soft.carexpenses.fragments_tab.FragmentSingle
import kb2.soft.carexpenses.obj.menu.Place

class ActivityTabFuelType : ActivityTab() {

    override val activityName = "ActivityTabFuelType"

    /**
     * Created once when the activity is built and returned for tab 0 each time, so it is not
     * rebuilt per page request.
     */
    override val singleFragment: Fragment = FragmentSingle.getInstance(Place.F_EDIT_FUEL_TYPE, this)

    override fun getItemName(): String = FactoryFuelType.getItem(this).title

    override fun getFragmentPagerAdapter(fragmentManager: FragmentManager): FragmentPagerAdapter {
        return TabFragmentAdapter(fragmentManager)
    }

    /**
     * An inner class so it can read the activity's resources and singleFragment.
     */
    private inner class TabFragmentAdapter(fragmentManager: FragmentManager) : FragmentPagerAdapter(fragmentManager) {
        private val tabsContent: Array<String>

        init {
            tabsContent = resources.getStringArray(R.array.fueltype_tab_array)
        }

        override fun getItem(position: Int): Fragment {
            // For example, with two titles, position 0 gives the editing fragment and position 1
            // the refills list; any further title would also get a refills list.
            return if (position == 0) singleFragment else FragmentItems.getInstance(Place.F_SUB_REFILLS_AT_FUEL_TYPE)
        }

        override fun getCount(): Int {
            return tabsContent.count()
        }

        override fun getPageTitle(position: Int): CharSequence {
            return tabsContent[position]
        }
    }

    override fun itemIsDuplicatable(): Boolean {
        return true
    }

    override fun duplicate() {
        val id = FactoryFuelType.getItem(this).id
        // The id is stored first so it is already in place when AddData.doAction runs.
        FactoryFuelType.setDuplicatingTask(id)
        AddData.doAction(this, 53, 12)
    }

    override fun delete() {
        AddData.doAction(this, 31, 12)
    }

    override fun itemIsChanged(): Boolean {
        return FactoryFuelType.getItem(this).isChanged
    }

    override fun itemIsCorrected(): Boolean {
        return FactoryFuelType.getItem(this).isCorrect
    }

    override fun itemCheckDelete(): Int {
        return FactoryFuelType.getItem(this).checkDelete()
    }

    override fun itemIsAddNoEdit(): Boolean {
        return FactoryFuelType.getItem(this).addNoEdit
    }
}
