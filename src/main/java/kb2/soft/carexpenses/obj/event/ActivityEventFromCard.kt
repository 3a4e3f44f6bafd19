/*
 * Shows the events list for the card held in AddData.cardEvents, titling the toolbar with that
 * card's caption. On first creation it adds a FragmentEvents built from the card's param and
 * startDate. The analytics tracker is fetched in onCreate and used in onResume to log a screen
 * view, so it relies on onCreate running first. AddData.cardEvents must be set before this
 * activity starts, otherwise the !! calls throw.
 */
package kb2.soft.carexpenses.obj.event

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
import kb2.soft.carexpenses.fragments.FragmentEvents
import kb2.soft.carexpenses.obj.menu.Place

class ActivityEventFromCard : ActivityBase() {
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
                actionBar.title = AddData.cardEvents!!.getCaption(this)
                actionBar.setHomeButtonEnabled(true)
                actionBar.setDisplayHomeAsUpEnabled(true)
                actionBar.setHomeAsUpIndicator(R.drawable.ic_toolbar_revers)
            }
        }

        // Only on a fresh start; after recreation the fragment manager restores the existing
        // fragment, so adding here again would stack a second copy.
        if (savedInstanceState == null) {
            val fm = supportFragmentManager
            val fragmentTransaction = fm.beginTransaction()
            val args = Bundle()
            args.putBoolean("shouldYouCreateAChildFragment", true)
            args.putInt("place", Place.F_SUB_EVENTS_AT_HOME.value)
            args.putBoolean("withCard", true)
            args.putInt("cardParam", AddData.cardEvents!!.param)
            // The card's startDate is passed under the key "cardDayCount", which is the name
            // FragmentEvents reads.
            args.putInt("cardDayCount", AddData.cardEvents!!.startDate)

            fragmentTransaction.add(R.id.frame_container, FragmentEvents.newInstance(args))
            fragmentTransaction.commit()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Home only closes the screen; other items return false so the system or fragments can
            // handle them.
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return false
    }

    public override fun onResume() {
        // Screen name is set before building the hit so the view is recorded under this activity.
        mTracker!!.setScreenName("ActivityEventFromCard")
        mTracker!!.send(HitBuilders.ScreenViewBuilder().build())
        super.onResume()
    }
}
