/*
 * Tab screen for one category on top of ActivityTab. Every question the base class asks about the
 * item, such as its title and whether it changed, is correct or may be deleted, is answered from
 * FactoryCategory.getItem for this activity. Duplication is turned off.
 */
package kb2.soft.carexpenses.obj.category

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.common.AddData
import kb2.soft.carexpenses.fragments.FragmentItems
import kb2.soft.carexpenses.fragments_tab.ActivityTab
import kb2.soft.carexpenses.fragments_tab.FragmentSingle
import kb2.soft.carexpenses.obj.menu.Place

class ActivityTabCategory: ActivityTab() {

    override val activityName: String = "ActivityTabCategory"

    override val singleFragment: Fragment? = FragmentSingle.getInstance(Place.F_EDIT_CATEGORY, this)

    override fun getItemName(): String {
        return FactoryCategory.getItem(this).title
    }

    override fun getFragmentPagerAdapter(fragmentManager: FragmentManager): FragmentPagerAdapter {
        return TabFragmentAdapter(fragmentManager)
    }

    override fun itemIsChanged(): Boolean {
        return FactoryCategory.getItem(this).isChanged
    }

    override fun itemIsCorrected(): Boolean {
        return FactoryCategory.getItem(this).isCorrect
    }

    override fun itemCheckDelete(): Int {
        return FactoryCategory.getItem(this).checkDelete()
    }

    override fun itemIsAddNoEdit(): Boolean {
        return FactoryCategory.getItem(this).addNoEdit
    }

    override fun itemIsDuplicatable(): Boolean {
        return false
    }

    override fun delete() {
        AddData.doAction(this, 38, 5)
    }

    /**
     * Throws if the base class passes a null manager.
     */
    private inner class TabFragmentAdapter(fragmentManager: FragmentManager?) : FragmentPagerAdapter(fragmentManager!!) {

        private val tabsContent: Array<String>

        init {
            // The tab count is the length of this string array. Position 0 is the edit fragment,
            // and every other position gets a new pattern list fragment on each getItem call.
            tabsContent = resources.getStringArray(R.array.category_tab_array)
        }

        override fun getItem(position: Int): Fragment {
            return if (position == 0) {
                // Throws if singleFragment, set when the activity object is constructed, is null.
                singleFragment!!
            } else FragmentItems.getInstance(Place.F_SUB_PATTERNS_AT_CATEGORY)
        }

        override fun getCount(): Int {
            return tabsContent.size
        }

        override fun getPageTitle(position: Int): String {
            return tabsContent[position]
        }
    }
}
