/*
 * Shows the top-level settings list loaded from R.xml.settings, where four category entries hand
 * off to the host activity through Callback with a number from 1 to 4. onAttach requires the host
 * to implement Callback, onCreate hooks the entries to onPreferenceClick and adds the version to
 * the about title, and onResume reapplies the theme chosen in AppSett.
 */
package kb2.soft.carexpenses;

import android.app.Activity;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import kb2.soft.carexpenses.common.AppConst;
import kb2.soft.carexpenses.common.AppSett;

public class FragmentSettings extends PreferenceFragment
        implements Preference.OnPreferenceClickListener {

    // Категории настройек
    private static final String KEY_1 = "NESTED_KEY_INTERFACE";
    private static final String KEY_2 = "NESTED_KEY_FUNCTIONALITY";
    private static final String KEY_3 = "NESTED_KEY_FORMAT";
    private static final String KEY_4 = "NESTED_KEY_ADDITIONAL";

    private Callback mCallback;

    private int dev_count = 7;

    /**
     * We need a way to communicate with host fragment or activity so they can switch to the supplied
     * nested PreferenceScreen when a Preference having that screen is selected
     */
    public interface Callback {
        void onNestedPreferenceSelected(int key);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host without Callback fails at attach time rather than on the first category click.
        if (activity instanceof Callback) {
            mCallback = (Callback) activity;
        } else {
            throw new IllegalStateException("Owner must implement Callback interface");
        }
    }

    /**
     *  Если нажата одна из категорий
     * */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Each key maps to a fixed number, so NESTED_KEY_FORMAT sends 3; returning false lets the
        // preference's default click handling still run.
        if (preference.getKey().equals(KEY_1))
            mCallback.onNestedPreferenceSelected(1);
        if (preference.getKey().equals(KEY_2))
            mCallback.onNestedPreferenceSelected(2);
        if (preference.getKey().equals(KEY_3))
            mCallback.onNestedPreferenceSelected(3);
        if (preference.getKey().equals(KEY_4))
            mCallback.onNestedPreferenceSelected(4);
        return false;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        addPreferencesFromResource(R.xml.settings);
        // findPreference returns null for a key missing from the settings XML, so all four keys
        // and the about title key must exist there or onCreate throws.
        Preference p1 = findPreference(KEY_1);
        p1.setOnPreferenceClickListener(this);
        Preference p2 = findPreference(KEY_2);
        p2.setOnPreferenceClickListener(this);
        Preference p3 = findPreference(KEY_3);
        p3.setOnPreferenceClickListener(this);
        Preference p4 = findPreference(KEY_4);
        p4.setOnPreferenceClickListener(this);

        // заголовок раздела «О программе» с номером версии
        Preference customPref = findPreference("sett_category_about_title");
        customPref.setTitle(getResources().getString(R.string.sett_category_about_title) + " " + AppSett.current_version + (AppConfig.pro ? " Pro" : ""));
    }

    @Override
    public void onResume() {
        // AppSett.theme is used as an index into AppConst.theme_id, so it must lie within that
        // array.
        getActivity().setTheme(AppConst.theme_id[AppSett.theme]);
        super.onResume();
    }

}
