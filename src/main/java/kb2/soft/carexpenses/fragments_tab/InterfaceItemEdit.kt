package kb2.soft.carexpenses.fragments_tab

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.google.android.gms.analytics.Tracker

/**
 * Contract between ActivityTab and its FragmentSingle pages. The pages call save, delete,
 * duplicate and the check methods.
 */
interface InterfaceItemEdit {
    fun itemIsCorrected(): Boolean
    fun itemIsChanged(): Boolean
    fun itemIsDuplicatable(): Boolean

    /**Check on delete item
     * @return 0 if all ok else: 1 - category not deleted (used in pattern)
     * 2 - pattern not deleted (used in expense)
     * 3 - category not deleted (used with fuel)
     * 4 - pattern not deleted (used with fuel)
     * 5 - fuel type not deleted (used in refills)
     */
    fun itemCheckDelete(): Int
    /**
     * True when creating a new item. It selects single-fragment mode and the adding title, and it
     * hides delete and copy.
     */
    fun itemIsAddNoEdit(): Boolean
    val activityName: String

    /** @return structure for ActivityTab with fragments and title  */
    fun getFragmentPagerAdapter(fm: FragmentManager): FragmentPagerAdapter?
    /**
     * Must not be null when single-fragment mode is used.
     */
    val singleFragment: Fragment?
    fun getItemName(): String
    fun save()
    fun delete()
    fun setPagerPosition(position: Int)
    fun duplicate()
    var tracker: Tracker
}
