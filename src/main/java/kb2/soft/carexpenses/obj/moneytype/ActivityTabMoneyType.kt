/*
 * The screen for editing one money type, shown as a single edit fragment with no tabs. Its title
 * and state flags come from whatever item FactoryMoneyType currently holds, so the factory's task
 * must be set before this screen asks for them.
 */
package kb2.soft.carexpenses.obj.moneytype

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import kb2.soft.carexpenses.common.AddData
import kb2.soft.carexpenses.fragments_tab.ActivityTab
import kb2.soft.carexpenses.fragments_tab.FragmentSingle
import kb2.soft.carexpenses.fragments_tab.InterfaceItemEdit
import kb2.soft.carexpenses.obj.menu.Place

class ActivityTabMoneyType : ActivityTab() {
    override val activityName = "ActivityTabMoneyType"
    /**
     * The fragment is built when the activity object is constructed, with this activity passed in
     * as its edit callback.
     */
    override val singleFragment: Fragment = FragmentSingle.getInstance(Place.F_EDIT_MONEY_TYPE, this as InterfaceItemEdit) as Fragment

    override fun getItemName() = FactoryMoneyType.getItem(this).title

    /**
     * There is no pager adapter, which matches onlySingleFragment returning true.
     */
    override fun getFragmentPagerAdapter(fm: FragmentManager): FragmentPagerAdapter? = null
    override fun onlySingleFragment() = true

    override fun itemIsDuplicatable() = true
    override fun duplicate() {
        // This switches the factory to duplicating the current item's id and drops any earlier
        // copy, so the next getItem call loads a fresh copy from the database.
        FactoryMoneyType.setDuplicatingTask(FactoryMoneyType.getItem(this).id)
        AddData.doAction(this, 54, 13)
    }

    override fun delete() {
        AddData.doAction(this, 35, 13)
    }

    override fun itemIsChanged() = FactoryMoneyType.getItem(this).isChanged
    override fun itemIsCorrected() = FactoryMoneyType.getItem(this).isCorrect
    override fun itemCheckDelete() = FactoryMoneyType.getItem(this).checkDelete()
    override fun itemIsAddNoEdit() = FactoryMoneyType.getItem(this).addNoEdit
}
