package kb2.soft.carexpenses.settings

import android.os.Bundle
import android.view.MenuItem

import androidx.appcompat.widget.Toolbar

import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker

import kb2.soft.carexpenses.ActivityBase
import kb2.soft.carexpenses.ApplicationAnalytics
import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.common.AddData
import kb2.soft.carexpenses.common.AppSett

/**
 * Hosts the settings list and opens each nested settings screen over it. Leaving the screen
 * re-reads the preferences and hands the collected changes to AddData.
 */
@Suppress("DEPRECATION")
class ActivitySettings : ActivityBase(), FragmentSettings.Callback {

    private lateinit var tracker: Tracker

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tracker = (application as ApplicationAnalytics).defaultTracker

        AppSett.readPreference(this)

        setContentView(R.layout.activity_settings)
        findViewById<Toolbar>(R.id.toolbar)?.let {
            setSupportActionBar(it)
            supportActionBar?.let { actionBar ->
                actionBar.setTitle(R.string.settings_app)
                actionBar.setHomeButtonEnabled(true)
                actionBar.setDisplayHomeAsUpEnabled(true)
                actionBar.setHomeAsUpIndicator(R.drawable.ic_toolbar_revers)
            }
        }
        // On recreation the fragment manager restores the list itself, so adding it again here
        // would show it twice.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction().add(R.id.llSettingsParent, FragmentSettings()).commit()
        }
    }

    /**
     * Adds the nested screen to the back stack, so back or home returns to the main list.
     */
    override fun onNestedPreferenceSelected(key: Int) {
        fragmentManager.beginTransaction()
            .replace(R.id.llSettingsParent, FragmentSettingsNested.newInstance(key), TAG_NESTED)
            .addToBackStack(TAG_NESTED)
            .commit()
    }

    override fun onBackPressed() {
        // A non-empty back stack means a nested screen is open.
        if (fragmentManager.backStackEntryCount > 0) {
            fragmentManager.popBackStack()
        } else {
            checkSettingsStatus()
            super.onBackPressed()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // Home mirrors back: it pops a nested screen first, otherwise it leaves.
                if (fragmentManager.backStackEntryCount > 0) {
                    fragmentManager.popBackStack()
                } else {
                    checkSettingsStatus()
                    finish()
                }
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Re-reads the preferences and applies the changes flagged by the settings screens.
     */
    private fun checkSettingsStatus() {
        AppSett.readPreference(this)
        AddData.doAction(this, 0, 18)
    }

    override fun onStop() {
        // Changes made in the fragments reach AppSett before the screen is left.
        AppSett.readPreference(this)
        super.onStop()
    }

    override fun onResume() {
        tracker.setScreenName("ActivitySettings")
        tracker.send(HitBuilders.ScreenViewBuilder().build())
        super.onResume()
    }

    companion object {
        private const val TAG_NESTED = "TAG_NESTED"
    }
}
