/*
 * Shows one of four settings sub-screens, chosen by an integer argument. It keeps the summaries of
 * chosen preferences in step with their values and raises flags in AppSett when a preference
 * changes. newInstance stores the key in the fragment arguments, and onCreate reads it back to
 * load the matching preference XML. onResume refreshes that screen's summaries and registers the
 * fragment as a change listener; onPause unregisters it. Each handled change reloads settings
 * through ActivitySettings.readPreference, rewrites the summary, and sets refresh, recalc or
 * relaunch flags for the rest of the app.
 */
package kb2.soft.carexpenses;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.Toast;

import kb2.soft.carexpenses.common.AppSett;

public class NestedPreferencesFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
	private static final String TAG_KEY = "NESTED_KEY";
	public static final int NESTED_SCREEN_1_KEY = 1;
	public static final int NESTED_SCREEN_2_KEY = 2;
	public static final int NESTED_SCREEN_3_KEY = 3;
	public static final int NESTED_SCREEN_4_KEY = 4;	

	/**
	 * Countdown of taps on the version entry. It goes back to 7 each time debug mode is toggled.
	 */
	private int dev_count = 7;
	
	/**
	 * The key goes into the arguments bundle, so the chosen screen is still known after the
	 * framework recreates the fragment.
	 */
	public static NestedPreferencesFragment newInstance(int key) {
		NestedPreferencesFragment nestedPreferencesFragment = new NestedPreferencesFragment();
		Bundle args = new Bundle();
		args.putInt(TAG_KEY, key);
		nestedPreferencesFragment.setArguments(args);
		return nestedPreferencesFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		checkPreferenceResource();
	}

	/**
	 * Requires the fragment to come from newInstance, since getArguments() would otherwise be
	 * null. A key outside 1 to 4 loads no XML and leaves the screen empty.
	 */
	private void checkPreferenceResource() {
		int key = getArguments().getInt(TAG_KEY);
		switch (key){
			case NESTED_SCREEN_1_KEY: addPreferencesFromResource(R.xml.fragment_settings_interface); break;
			case NESTED_SCREEN_4_KEY: {
				addPreferencesFromResource(R.xml.fragment_settings_additional);
				// The "debugMode" entry must exist in the additional-settings XML, or setTitle
				// fails on a null reference.
				Preference prefDeb = (Preference) findPreference("debugMode");
				// The title is the about-title string, a space, the current version, and " Pro"
				// when AppConfig.pro is set.
				prefDeb.setTitle(new StringBuilder().append(getResources().getString(R.string.sett_category_about_title)).append(" ").append(AppSett.current_version).append(AppConfig.pro ? " Pro" : "").toString());
				// Tapping the version entry several times toggles debug mode
				prefDeb.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					
					@Override
					public boolean onPreferenceClick(Preference arg0) {
						// Example: starting at 7, the seventh tap brings the count to 0. That tap
						// flips AppConfig.dev, resets the count to 7, saves the settings and shows
						// a toast. Taps one to six only decrement the count.
						dev_count--;
						if (dev_count == 0) {
							dev_count = 7;
							AppConfig.dev = !AppConfig.dev;
							ActivitySettings.writePreference(getActivity());
							Toast.makeText(getActivity(), new StringBuilder().append("Debug mode ").append(AppConfig.dev ? "enabled" : "disabled").toString(), Toast.LENGTH_LONG).show();
						}
						return true;
					}
				});
				break;
			}
			case NESTED_SCREEN_2_KEY: addPreferencesFromResource(R.xml.fragment_settings_functionality); break;
			case NESTED_SCREEN_3_KEY: addPreferencesFromResource(R.xml.fragment_settings_format); break;
		}
	}

	@Override
	public void onResume() {
		// Screen 4 has no summaries to refresh. Every other summary is rebuilt here so it reflects
		// values changed while the fragment was paused.
		int key = getArguments().getInt(TAG_KEY);
		switch (key){
			case NESTED_SCREEN_1_KEY: 
				updatepreferences("pref_theme");
				updatepreferences("pref_color");
				updatepreferences("sett_card_column_count_portrait_key");
				updatepreferences("sett_card_column_count_landscape_key");
				break;
			case NESTED_SCREEN_2_KEY: 
				updatepreferences("sett_calc_trip_cost");
				updatepreferences("sett_mileage_prediction");
			break;
			case NESTED_SCREEN_3_KEY: 
				updatepreferences("sett_date");
				updatepreferences("sett_date_separator");
				updatepreferences("sett_money_round");
				updatepreferences("sett_digit");
				updatepreferences("sett_digit_thou");
				updatepreferences("sett_digit_separator");
				updatepreferences("sett_digit_thou");
				break;
		}
		// Registered only between onResume and onPause, so changes are handled only while this
		// screen is visible.
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		super.onResume();
	}

	@Override
	public void onPause() {
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
		// Keys not named in any branch are ignored, with no summary update and no flags. Flags are
		// only ever set to true here; nothing in this class clears them.
		if (s.equals("pref_animation") 
				|| s.equals("pref_refuels_bar_show") 
				|| s.equals("pref_refuels_trip_cost_show")
				|| s.equals("sett_card_column_count_portrait_key")
				|| s.equals("sett_card_column_count_landscape_key")
				) {
			updatepreferences(s);
			AppSett.settings_changed = true;
			AppSett.settings_changed_need_refresh = true;
		} else if (s.equals("pref_theme")	|| s.equals("pref_color"))	{
			updatepreferences(s);
			AppSett.settings_changed = true;
			AppSett.settings_changed_need_relaunch = true;			
		} else if (s.equals("sett_calc_rest_period")){
			updatepreferences(s);
			AppSett.settings_changed = true;
			AppSett.settings_changed_need_recalc = true;				
		} else if (s.equals("sett_calc_trip_cost") 
				|| s.equals("sett_show_consumption_true")
				|| s.equals("sett_mileage_prediction")
				|| s.equals("sett_event_prediction_field")
				){
			updatepreferences(s);
			AppSett.settings_changed = true;
			AppSett.settings_changed_need_refresh = true;
			AppSett.settings_changed_need_recalc = true;				
		} else if (s.equals("sett_date") 
				|| s.equals("sett_date_separator") 
				|| s.equals("sett_money_round")
				|| s.equals("sett_digit")
				|| s.equals("sett_digit_thou")
				|| s.equals("sett_digit_separator")
				|| s.equals("sett_digit_thou")
				){
			updatepreferences(s);
			AppSett.settings_changed = true;
			AppSett.settings_changed_need_refresh = true;
		}

	}

	/**
	 * readPreference runs first so the AppSett fields used below hold the newly saved values. Keys
	 * are matched case-insensitively. If the key is not on the current screen, findPreference
	 * returns null, no instanceof check passes, and nothing changes. Several list summaries use
	 * the stored value, parsed as an integer, as an array index: a value of "2" selects the third
	 * entry, and a non-numeric value throws NumberFormatException.
	 */
	private void updatepreferences(String s) {
		ActivitySettings.readPreference(getActivity());
		Preference pref = (Preference) findPreference(s);
		
		if (s.equalsIgnoreCase("pref_color")){
		    if (pref instanceof ListPreference) {
		        ListPreference customListPref = (ListPreference) pref;
		        customListPref.setSummary(getResources().getStringArray(R.array.sett_color_array)[Integer.parseInt(customListPref.getValue())]);
		    }
		} else if (s.equalsIgnoreCase("pref_theme")) {
			if (pref instanceof ListPreference) {
		    	ListPreference customListPref = (ListPreference) pref;
		    	customListPref.setSummary(getResources().getStringArray(R.array.sett_theme_array)[Integer.parseInt(customListPref.getValue())]);
		    }			
		} else if (s.equalsIgnoreCase("sett_card_column_count_portrait_key")) {
			if (pref instanceof ListPreference) {
		    	ListPreference customListPref = (ListPreference) pref;
		    	customListPref.setSummary(getResources().getString(R.string.sett_card_column_count_portrait_summary) + " — " + getResources().getStringArray(R.array.sett_card_column_count_array)[Integer.parseInt(customListPref.getValue())]);
		    }			
		} else if (s.equalsIgnoreCase("sett_card_column_count_landscape_key")) {
			if (pref instanceof ListPreference) {
		    	ListPreference customListPref = (ListPreference) pref;
		    	customListPref.setSummary(getResources().getString(R.string.sett_card_column_count_landscape_summary) + " — " + getResources().getStringArray(R.array.sett_card_column_count_array)[Integer.parseInt(customListPref.getValue())]);
		    }			
		} else if (s.equalsIgnoreCase("sett_calc_trip_cost")) {
			if (pref instanceof ListPreference) {
				String[] tripcost_calc_array = getResources().getStringArray(R.array.sett_calc_trip_cost_array);
		    	ListPreference customListPref = (ListPreference) pref;
		    	customListPref.setSummary(getResources().getString(R.string.sett_calc_trip_cost_summary) + " — " + tripcost_calc_array[Integer.parseInt(customListPref.getValue())] );
		    }			
		} else if (s.equalsIgnoreCase("sett_mileage_prediction")) {
			if (pref instanceof ListPreference) {
		    	ListPreference customListPref = (ListPreference) pref;
		    	String value;
		    	// A stored value of 0 selects the average-consumption wording; any other value
		    	// selects the last-consumption wording.
		    	if (AppSett.sett_mileage_prediction == 0) {
		    		value = new StringBuilder()
		    		.append(getResources().getString(R.string.consumption_average).toLowerCase())
		    		.append(", ")
		    		.append(getResources().getString(R.string.consumption_average_short).toLowerCase())
		    		.append(" ")
		    		.append(getResources().getString(R.string.volume_day).toLowerCase()).toString();
		    	} else {
		    		value = new StringBuilder()
		    		.append(getResources().getString(R.string.consumption_last).toLowerCase())
		    		.append(", ")
		    		.append(getResources().getString(R.string.consumption_last_short).toLowerCase())
		    		.append(" ")
		    		.append(getResources().getString(R.string.volume_day).toLowerCase()).toString();
		    	}
		    	customListPref.setSummary(getResources().getString(R.string.sett_mileage_day_summary) + " — " + value);
		    }			
		} else if (s.equalsIgnoreCase("sett_date")) {
			if (pref instanceof ListPreference) {
		    	ListPreference customListPref = (ListPreference) findPreference("sett_date");
		    	// The summary index comes from AppSett.date_format, which readPreference has just
		    	// refreshed, rather than from parsing the list value.
		    	customListPref.setSummary(getResources().getString(R.string.sett_date_format_summary) + " — " + getResources().getStringArray(R.array.sett_date_format_array)[AppSett.date_format]);
		    }
		} else if (s.equalsIgnoreCase("sett_date_separator")) {
			if (pref instanceof EditTextPreference) {
		    	EditTextPreference customEditTextPref = (EditTextPreference) findPreference("sett_date_separator");
		    	customEditTextPref.setSummary(getResources().getString(R.string.sett_date_separator_summary) + " (" + AppSett.date_separator + ")");
		    }
		} else if (s.equalsIgnoreCase("sett_money_round")) {
			if (pref instanceof ListPreference) {
		    	ListPreference customListPref = (ListPreference) findPreference("sett_money_round");
		    	// Shows the rounding setting as a plain number taken from AppSett, not as an entry
		    	// from a label array.
		    	customListPref.setSummary(getResources().getString(R.string.sett_digit_round_summary) + " — " + String.valueOf(AppSett.money_round));
		    }
		} else if (s.equalsIgnoreCase("sett_digit")) {
			if (pref instanceof ListPreference) {
		    	ListPreference customListPref = (ListPreference) findPreference("sett_digit");
		    	customListPref.setSummary(getResources().getString(R.string.sett_digit_round_summary) + " — " + String.valueOf(AppSett.digit_round));
		    }
		} else if (s.equalsIgnoreCase("sett_digit_thou")) {
			if (pref instanceof EditTextPreference) {
		    	EditTextPreference customEditTextPref = (EditTextPreference) findPreference("sett_digit_thou");
		    	// Separator summaries show the raw character from AppSett in parentheses after the
		    	// descriptive text.
		    	customEditTextPref.setSummary(getResources().getString(R.string.sett_digit_thou_summary) + " (" + AppSett.digit_thou + ")");
		    }
		} else if (s.equalsIgnoreCase("sett_digit_separator")) {
			if (pref instanceof EditTextPreference) {
		    	EditTextPreference customEditTextPref = (EditTextPreference) findPreference("sett_digit_separator");
		    	customEditTextPref.setSummary(getResources().getString(R.string.sett_digit_separator_summary) + " (" + AppSett.digit_separator + ")");
		    }
		}
		
	}

}
