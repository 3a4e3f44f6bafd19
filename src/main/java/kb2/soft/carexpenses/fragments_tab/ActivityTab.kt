/*
 * Hosts the edit screen for one item and picks, in onCreate, either a single fragment in
 * R.layout.fragment_toolbar or a ViewPager whose fragments come from getFragmentPagerAdapter, and
 * it stores that choice in singleFragmentNotPager. Each onResume sends a screen view to the
 * tracker, calls setView, which builds the pager only once, and titles the toolbar as adding or
 * editing. Back, the Up arrow and save all end in finish, which first hides the keyboard through
 * the toolbar's window token. save checks the item through the InterfaceItemEdit methods and
 * reports success through AddData before closing.
 */
package kb2.soft.carexpenses.fragments_tab

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.KeyEvent
import android.view.MenuItem
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.PagerTabStrip
import androidx.viewpager.widget.ViewPager

import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker

import kb2.soft.carexpenses.ActivityBase
import kb2.soft.carexpenses.ApplicationAnalytics
import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.common.AddData
import kb2.soft.carexpenses.common.AppConst
import kb2.soft.carexpenses.common.AppSett

abstract class ActivityTab : ActivityBase(), InterfaceItemEdit {
    private var mAdapter: FragmentPagerAdapter? = null
    /**
     * Assigned only in setView when the pager layout is in use, so setPagerPosition relies on
     * setView having run in pager mode.
     */
    private lateinit var mPager: ViewPager
    private var toolBar: Toolbar? = null

    /**
     * Decided once in onCreate; setView reads it so that the pager is only set up when this is
     * false.
     */
    private var singleFragmentNotPager = true
    override lateinit var tracker: Tracker

    open fun getPagerLayoutResource(): Int {
        return R.layout.pager_toolbar
    }

    override fun setPagerPosition(position: Int) {
        mPager.setCurrentItem(position, true)
    }

    override fun duplicate() {

    }

    /**
     * Back is consumed here so that pending changes can be confirmed instead of the activity
     * closing straight away.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack()
            return true
        }
        return super.onKeyUp(keyCode, event)
    }

    private fun goBack() {
        // With pending changes the dialog offers save, which closes only if itemIsCorrected
        // passes, cancel to stay, or close to discard the changes; with nothing changed the
        // activity finishes at once.
        if (itemIsChanged()) {
            val ab = AlertDialog.Builder(this)
            ab.setMessage(R.string.changes_not_saved)
                .setPositiveButton(R.string.save) { dialogInterface: DialogInterface, i: Int -> save() }
                .setNegativeButton(R.string.cancel) { dialogInterface, i -> }
                .setNeutralButton(R.string.close)
                { dialogInterface, i -> finish() }
                .create().show()
        } else
            finish()
    }

    open fun onlyPagerFragment(): Boolean {
        return false
    }

    open fun onlySingleFragment(): Boolean {
        return false
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The Up arrow closes without the unsaved-changes check that Back performs; other items
        // return false so the fragment's own handler can take them.
        return if (item.itemId == android.R.id.home) {
            finish()
            true
        } else false
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tracker = (application as ApplicationAnalytics).getDefaultTracker()
        // onlyPagerFragment takes priority: when it is true the pager is used even for a new item.
        // Otherwise a new item or onlySingleFragment selects one fragment, e.g. onlyPager false,
        // onlySingle false, addNoEdit true gives single mode.
        singleFragmentNotPager = !onlyPagerFragment() && (onlySingleFragment() || itemIsAddNoEdit())
        if (singleFragmentNotPager) {
            setContentView(R.layout.fragment_toolbar)
            val fm = supportFragmentManager
            val currentFragment = fm.findFragmentById(R.id.fragment_container)
            // After recreation the fragment manager restores the earlier fragment into the
            // container, so a new one is added only when the container is empty; this keeps two
            // copies from stacking.
            if (currentFragment == null) {
                // singleFragment must be non-null in single mode, since the add below asserts it
                // with !!.
                val fragment = singleFragment
                fm.beginTransaction()
                    .add(R.id.fragment_container, fragment!!)
                    .commit()
            }
        } else
            setContentView(getPagerLayoutResource())
    }

    override fun onResume() {
        super.onResume()
        tracker.setScreenName(activityName)
        tracker.send(HitBuilders.ScreenViewBuilder().build())

        // setView runs on every resume, and its mAdapter check keeps the pager from being rebuilt
        // each time.
        setView()

        toolBar = findViewById(R.id.toolbar)
        // Layouts without R.id.toolbar skip the action bar setup, and finish then also skips
        // hiding the keyboard.
        if (toolBar != null) {
            setSupportActionBar(toolBar)
            if (supportActionBar != null) {
                if (!itemIsAddNoEdit()) {
                    supportActionBar!!.setTitle(resources.getText(R.string.editing))
                    supportActionBar!!.subtitle = getItemName()
                } else
                    supportActionBar!!.setTitle(resources.getText(R.string.adding))

                supportActionBar!!.setHomeButtonEnabled(true)
                supportActionBar!!.setDisplayHomeAsUpEnabled(true)
                supportActionBar!!.setHomeAsUpIndicator(R.drawable.ic_toolbar_revers)
            }
        }
    }

    open fun setView() {
        AppSett.readPreference(this)
        // mAdapter stays null in single-fragment mode, so this block is skipped there; in pager
        // mode it runs only on the first resume.
        if (!singleFragmentNotPager && mAdapter == null) {
            mAdapter = getFragmentPagerAdapter(supportFragmentManager)
            mPager = findViewById(R.id.pager)
            mPager.setAdapter(mAdapter)
            val mPagerTabStrip: PagerTabStrip = findViewById(R.id.indicator)
            mPagerTabStrip.setTabIndicatorColor(AppConst.colorAccent)
            mPagerTabStrip.setDrawFullUnderline(true)
            mPager.setCurrentItem(0, true)
        }
    }

    override fun finish() {
        if (toolBar != null) {
            val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(toolBar!!.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        }

        super.finish()
    }

    override fun save() {
        // Invalid data keeps the screen open with a hint. Valid data that is new or changed shows
        // added or edited and reports success through AddData, while valid unchanged data simply
        // closes.
        if (itemIsCorrected()) {
            if (itemIsAddNoEdit() || itemIsChanged()) {
                if (itemIsAddNoEdit()) Toast.makeText(
                    this, resources.getText(R.string.added), Toast.LENGTH_LONG).show()
                else Toast.makeText(this, resources.getText(R.string.edited), Toast.LENGTH_LONG).show()
                AddData.resultSuccessful = true

                AddData.result(this)
            }

            finish()
        } else {
            Toast.makeText(this, resources.getText(R.string.data_check), Toast.LENGTH_LONG)
                .show()
        }
    }
}
