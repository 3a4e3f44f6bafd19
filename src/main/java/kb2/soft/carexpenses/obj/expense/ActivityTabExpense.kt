/*
 * Runs the editing screen for a single expense as a tabbed activity. Each query from the base
 * ActivityTab (name, changed, correct, deletable, add-without-edit) is answered from the expense
 * that FactoryExpense.getItem returns for this activity. The pager is the only content: the inner
 * adapter takes its tab count and titles from a string array and builds every page through
 * FragmentSingle.
 */
package kb2.soft.carexpenses.obj.expense

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.common.AddData
import kb2.soft.carexpenses.fragments_tab.FragmentSingle
import kb2.soft.carexpenses.obj.menu.Place

class ActivityTabExpense : kb2.soft.carexpenses.fragments_tab.ActivityTab() {

    override val activityName = "ActivityTabExpense"

    override val singleFragment: Fragment? = null
    override fun getItemName(): String {
        return FactoryExpense.getItem(this).name
    }
    override fun getFragmentPagerAdapter(fm: FragmentManager): FragmentPagerAdapter? {
        return TabFragmentAdapter(fm)
    }

    /**
     * The current expense id is handed to FactoryExpense before AddData runs the action, so it is
     * already registered when the action starts.
     */
    override fun duplicate() {
        FactoryExpense.setDuplicatingTask(FactoryExpense.getItem(this).id)
        AddData.doAction(this, 8, 3)
    }

    override fun delete() {
        AddData.doAction(this, 12, 3)
    }

    /**
     * restoreCurrentAction runs on the expense looked up through baseContext, and only after that
     * does the base class save.
     */
    override fun save() {
        FactoryExpense.getItem(baseContext).restoreCurrentAction()
        super.save()
    }

    override fun itemIsChanged(): Boolean {
        return FactoryExpense.getItem(this).isChanged
    }
    override fun itemIsCorrected(): Boolean {
        return FactoryExpense.getItem(this).isCorrect
    }

    override fun onlyPagerFragment(): Boolean {
        return true
    }
    override fun itemCheckDelete(): Int {
        return FactoryExpense.getItem(this).checkDelete()
    }
    override fun itemIsAddNoEdit(): Boolean {
        return FactoryExpense.getItem(this).addNoEdit
    }
    override fun itemIsDuplicatable(): Boolean {
        return true
    }

    /**
     * Every position other than 0 gets the F_EDIT_EXPENSE_1 page. With a three-entry title array,
     * for example, the second and third tabs would show the same place.
     */
    private inner class TabFragmentAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
        /**
         * Read once, when the adapter is built, and used for both the page count and the page
         * titles.
         */
        private val TabsContent: Array<String> = resources.getStringArray(R.array.exp_tab_array)
        override fun getItem(position: Int): Fragment {
            return if (position == 0) FragmentSingle.getInstance(
                Place.F_EDIT_EXPENSE_0, this@ActivityTabExpense
            ) else FragmentSingle.getInstance(
                Place.F_EDIT_EXPENSE_1, this@ActivityTabExpense
            )
        }

        override fun getCount(): Int {
            return TabsContent.size
        }

        override fun getPageTitle(position: Int): CharSequence {
            return TabsContent[position]
        }
    }
}
