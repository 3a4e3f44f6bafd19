/*
 * Search results screen. onCreate first takes the query from a search intent into
 * AddData.stringSearch, then shows that text as the toolbar subtitle and adds the expense list for
 * the search place. The list and the subtitle are set up after the query is stored, so both see
 * the new text. onResume sends one analytics screen view each time the screen comes to the front.
 */
package kb2.soft.carexpenses.obj.expense

import android.app.SearchManager
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View

import androidx.appcompat.widget.Toolbar

import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker

import kb2.soft.carexpenses.ActivityBase
import kb2.soft.carexpenses.ApplicationAnalytics
import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.common.AddData
import kb2.soft.carexpenses.fragments.FragmentItems
import kb2.soft.carexpenses.obj.menu.Place

/**
 * Shows the expenses that match AddData.stringSearch. A search intent that carries its own query
 * replaces that text first.
 */
class ActivityExpFromSearch : ActivityBase() {
    private var mTracker: Tracker? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mTracker = (application as ApplicationAnalytics).defaultTracker

        // A search intent without a QUERY extra, or any other intent, leaves the earlier
        // AddData.stringSearch in place, so the screen shows the previous search again.
        if (Intent.ACTION_SEARCH == intent.action) {
            intent.getStringExtra(SearchManager.QUERY)?.let { AddData.stringSearch = it }
        }

        setContentView(R.layout.fragment_toolbar_parent)
        val toolBar = findViewById<View>(R.id.toolbar) as Toolbar?
        if (toolBar != null) {
            setSupportActionBar(toolBar)
            val actionBar = supportActionBar
            if (actionBar != null) {
                actionBar.setTitle(R.string.search_results)
                actionBar.subtitle = AddData.stringSearch
                actionBar.setHomeButtonEnabled(true)
                actionBar.setDisplayHomeAsUpEnabled(true)
                actionBar.setHomeAsUpIndicator(R.drawable.ic_toolbar_revers)
            }
        }

        // After recreation the fragment manager restores the list by itself. Adding it again would
        // put a second copy into frame_container.
        if (savedInstanceState == null) {
            val fragmentTransaction = supportFragmentManager.beginTransaction()
            fragmentTransaction.add(R.id.frame_container, FragmentItems.getInstance(Place.F_SUB_EXPENSES_AT_SEARCH))
            fragmentTransaction.commit()
        }
    }

    /**
     * Only the toolbar's home arrow is handled: it closes the screen. Other items return false.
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
     * This relies on mTracker having been set in onCreate.
     */
    public override fun onResume() {
        mTracker!!.setScreenName("ActivityExpFromSearch")
        mTracker!!.send(HitBuilders.ScreenViewBuilder().build())
        super.onResume()
    }
}
