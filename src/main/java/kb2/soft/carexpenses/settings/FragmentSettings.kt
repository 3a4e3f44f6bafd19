/*
 * Shows the top-level settings screen from R.xml.settings and forwards taps on six nested-screen
 * entries to the host activity. Each entry maps to a number from 1 to 6 passed to
 * Callback.onNestedPreferenceSelected. The host must implement Callback, which onAttach enforces.
 * The fragment also puts the app version and a Pro suffix in the About title and applies the
 * selected theme on resume.
 */
package kb2.soft.carexpenses.settings

import android.app.Activity
import android.os.Bundle
import android.preference.Preference
import android.preference.PreferenceFragment

import kb2.soft.carexpenses.AppConfig
import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.common.AppConst
import kb2.soft.carexpenses.common.AppSett

class FragmentSettings : PreferenceFragment(), Preference.OnPreferenceClickListener {

    /**
     * Set in onAttach. Click handling dereferences it with !!, so it relies on onAttach having run
     * first.
     */
    private var mCallback: Callback? = null

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        // Attaching to a host that does not implement Callback fails at once with
        // IllegalStateException, not later on the first click.
        if (activity !is Callback) {
            throw IllegalStateException("Owner must " + "implement Callback interface")
        }
        mCallback = activity
    }

    /**
     * Keys map in order: interface 1, fuel 2, expenses 3, format 4, backup 5, additional 6.
     * Returning false lets the framework carry on with its default handling of the click.
     */
    override fun onPreferenceClick(preference: Preference): Boolean {
        if (preference.key == NESTED_KEY_INTERFACE) {
            mCallback!!.onNestedPreferenceSelected(1)
        }
        if (preference.key == NESTED_KEY_FUEL) {
            mCallback!!.onNestedPreferenceSelected(2)
        }
        if (preference.key == NESTED_KEY_EXP) {
            mCallback!!.onNestedPreferenceSelected(3)
        }
        if (preference.key == NESTED_KEY_FORMAT) {
            mCallback!!.onNestedPreferenceSelected(4)
        }
        if (preference.key == NESTED_KEY_BACKUP) {
            mCallback!!.onNestedPreferenceSelected(5)
        }
        if (preference.key == NESTED_KEY_ADDITIONAL) {
            mCallback!!.onNestedPreferenceSelected(6)
        }
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        addPreferencesFromResource(R.xml.settings)

        // Each lookup is null-checked, so a key missing from the XML is skipped instead of
        // failing.
        var preferenceScreen = findPreference(NESTED_KEY_INTERFACE)
        if (preferenceScreen != null) preferenceScreen.onPreferenceClickListener = this
        preferenceScreen = findPreference(NESTED_KEY_FUEL)
        if (preferenceScreen != null) preferenceScreen.onPreferenceClickListener = this
        preferenceScreen = findPreference(NESTED_KEY_EXP)
        if (preferenceScreen != null) preferenceScreen.onPreferenceClickListener = this
        preferenceScreen = findPreference(NESTED_KEY_FORMAT)
        if (preferenceScreen != null) preferenceScreen.onPreferenceClickListener = this
        preferenceScreen = findPreference(NESTED_KEY_BACKUP)
        if (preferenceScreen != null) preferenceScreen.onPreferenceClickListener = this
        preferenceScreen = findPreference(NESTED_KEY_ADDITIONAL)
        if (preferenceScreen != null) preferenceScreen.onPreferenceClickListener = this

        preferenceScreen = findPreference("sett_category_about_title")
        // The title becomes the About string, a space, AppSett.currentVersion, and " Pro" when
        // AppConfig.pro is set.
        if (preferenceScreen != null) preferenceScreen.title = resources.getString(R.string.sett_category_about_title) + " " + AppSett.currentVersion + if (AppConfig.pro) " Pro" else ""
        val preference = findPreference("activityPro")
        if (preference != null) preference.isEnabled = true
        if (AppConfig.pro) preference.setTitle(R.string.pro_text_6)
    }

    override fun onResume() {
        // The theme resource is taken by indexing AppConst.theme_id with AppSett.theme. It is
        // applied before super.onResume.
        activity.setTheme(AppConst.theme_id[AppSett.theme])
        super.onResume()
    }

    /**
     * Implemented by the host activity to open the nested screen for the number it receives.
     */
    interface Callback {
        fun onNestedPreferenceSelected(key: Int)
    }

    companion object {
        private val NESTED_KEY_INTERFACE = "NESTED_KEY_INTERFACE"
        private val NESTED_KEY_FUEL = "NESTED_KEY_FUEL"
        private val NESTED_KEY_EXP = "NESTED_KEY_EXP"
        private val NESTED_KEY_FORMAT = "NESTED_KEY_FORMAT"
        private val NESTED_KEY_BACKUP = "NESTED_KEY_BACKUP"
        private val NESTED_KEY_ADDITIONAL = "NESTED_KEY_ADDITIONAL"
    }
}
