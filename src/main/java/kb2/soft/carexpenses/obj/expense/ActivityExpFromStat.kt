/*
 * Statistics drill-down screen. Nothing is read from the intent: the toolbar header comes from
 * FactoryCategory's current item, and the list fragment for the statistics place is added once.
 * This means the shared state must already be in place when onCreate runs. The home arrow finishes
 * the activity, and onResume reports a screen view each time the screen is shown.
 */
package kb2.soft.carexpenses.obj.expense

import android.os.Bundle
import android.view.MenuItem
import android.view.View

import androidx.appcompat.widget.Toolbar

import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker

import kb2.soft.carexpenses.ActivityBase
import kb2.soft.carexpenses.ApplicationAnalytics
import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.fragments.FragmentItems
import kb2.soft.carexpenses.obj.category.FactoryCategory
import kb2.soft.carexpenses.obj.menu.Place

/**
 * Shows the expenses and refills listed in AddData.indexesExpenses and AddData.indexesRefills. The
 * statistics card sets those lists, and the title and period of FactoryCategory's current item,
 * before this activity starts.
 */
class ActivityExpFromStat : ActivityBase() {
    private var mTracker: Tracker? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mTracker = (application as ApplicationAnalytics).defaultTracker

        setContentView(R.layout.fragment_toolbar_parent)
        val toolBar = findViewById<View>(R.id.toolbar) as Toolbar?
        if (toolBar != null) {
            setSupportActionBar(toolBar)
            val actionBar = supportActionBar
            if (actionBar != null) {
                // The title and subtitle are shown as they are, so they show whatever the caller
                // last stored in that category item.
                val category = FactoryCategory.getItem(this)
                actionBar.title = category.title
                actionBar.subtitle = category.subTitle
                actionBar.setHomeButtonEnabled(true)
                actionBar.setDisplayHomeAsUpEnabled(true)
                actionBar.setHomeAsUpIndicator(R.drawable.ic_toolbar_revers)
            }
        }

        // On recreation the list is not added again, because the fragment manager brings the
        // earlier one back.
        if (savedInstanceState == null) {
            val fragmentTransaction = supportFragmentManager.beginTransaction()
            fragmentTransaction.add(R.id.frame_container, FragmentItems.getInstance(Place.F_SUB_EXPENSES_AT_STAT))
            fragmentTransaction.commit()
        }
    }

    /**
     * Home only finishes the activity, returning to whichever screen started it. Any other item is
     * left unhandled with false.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return false
    }

    /**
     * The tracker from onCreate is needed here; the screen name is set before the hit is built and
     * sent.
     */
    public override fun onResume() {
        mTracker!!.setScreenName("ActivityExpFromStat")
        mTracker!!.send(HitBuilders.ScreenViewBuilder().build())
        super.onResume()
    }
}
