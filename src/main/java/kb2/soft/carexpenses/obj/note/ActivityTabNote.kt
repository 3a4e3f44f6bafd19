/*
 * Note screen built on ActivityTab that shows one edit fragment and answers the base class's
 * questions about the current note by reading it from FactoryNote.getItem, so every answer follows
 * whichever adding, editing or duplicating task FactoryNote holds at that moment.
 */
package kb2.soft.carexpenses.obj.note

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import kb2.soft.carexpenses.common.AddData
import kb2.soft.carexpenses.fragments_tab.ActivityTab
import kb2.soft.carexpenses.fragments_tab.FragmentSingle
import kb2.soft.carexpenses.fragments_tab.InterfaceItemEdit
import kb2.soft.carexpenses.obj.menu.Place

class ActivityTabNote : ActivityTab() {

    override val activityName: String = "ActivityTabNote"
    override val singleFragment: Fragment = FragmentSingle.getInstance(Place.F_EDIT_NOTE, this as InterfaceItemEdit)

    override fun getItemName(): String {
        return FactoryNote.getItem(this).title
    }

    override fun duplicate() {
        // The current note's id must be stored before doAction runs, because from then on getItem
        // loads a copy of this note as the adding item.
        FactoryNote.setDuplicatingTask(FactoryNote.getItem(this).id)
        AddData.doAction(this, 52, 9)
    }

    override fun delete() {
        AddData.doAction(this, 44, 9)
    }

    override fun itemIsChanged(): Boolean {
        return FactoryNote.getItem(this).isChanged
    }

    override fun itemIsCorrected(): Boolean {
        return FactoryNote.getItem(this).isCorrect
    }

    override fun itemCheckDelete(): Int {
        return FactoryNote.getItem(this).checkDelete()
    }

    override fun itemIsDuplicatable(): Boolean {
        return true
    }

    override fun itemIsAddNoEdit(): Boolean {
        return FactoryNote.getItem(this).addNoEdit
    }

    override fun onlySingleFragment(): Boolean {
        return true
    }

    /**
     * No pager is built, which matches onlySingleFragment returning true.
     */
    override fun getFragmentPagerAdapter(fragmentManager: FragmentManager): FragmentPagerAdapter? {
        return null
    }
}
