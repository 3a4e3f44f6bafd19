/*
 * Runs the fuel manager's settings screen and moves settings between the default
 * SharedPreferences, the vehicle rows in ActivityMain.db and the static fields of AppSett. On
 * screen, onCreate loads the preference layout, copies the stored values into AppSett and builds
 * each entry's summary from those fields. onResume registers the screen as a change listener, and
 * each change re-reads everything before it refreshes the summary for the changed key. The static
 * methods load global settings, load or save the selected vehicle's units, handle first-run flags,
 * move settings from older single-vehicle keys onto vehicle 0, and apply the chosen interface
 * language.
 */
package kb2.soft.fuelmanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.Log;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.Locale;

/**
 * Implements the preference change listener so that onResume can register this instance and get a
 * callback for every key the screen edits.
 */
public class ActivitySettings extends SherlockPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	static final String LOG_TAG = "track";
	@Override
	protected void onStop() {
		// Copies the stored settings back into AppSett as the screen is left, so that the rest of
		// the app sees what the user just changed.
		readPreference();
		super.onStop();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Starts analytics tracking for this activity; it is stopped again in onDestroy.
        EasyTracker.getInstance(this).activityStart(this);  
        	addPreferencesFromResource(R.layout.activity_settings);
        	Preference customPref = (Preference) findPreference("sett_category_about_title");
        	// Appends the current version to the title of the about entry, giving the resource
        	// title, then a space, then AppSett.current_version.
        	customPref.setTitle(ActivityMain.getAppContext().getResources().getString(R.string.sett_category_about_title)+" "+AppSett.current_version);
			// Must run before the summary updates below, because updatepreferences builds each
			// summary from AppSett fields rather than from the Preference's own value.
			readPreference();
        	// Each call sets at most one summary; a key that matches no branch, or whose
        	// preference is missing or of another type, leaves the screen unchanged.
        	updatepreferences("sett_calc_costmil");
        	updatepreferences("sett_calc_costmil");
        	updatepreferences("sett_date");
        	updatepreferences("sett_date_separator");
        	updatepreferences("sett_money_round");
        	updatepreferences("sett_digit");
        	updatepreferences("sett_digit_thou");
        	updatepreferences("sett_digit_separator");
        	updatepreferences("sett_digit_thou");
        	// Shows the action bar home icon as an up button; its click is handled in
        	// onOptionsItemSelected.
        	getSupportActionBar().setHomeButtonEnabled(true);
    		getSupportActionBar().setDisplayHomeAsUpEnabled(true);        
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// handle home action item click here
		boolean result;
		// Home closes this screen with finish() and reports the event as handled; every other item
		// goes to the superclass.
		if (item.getItemId() == android.R.id.home) {
	        finish();
	        result = true;
	    }
	    else {
	    	result = super.onOptionsItemSelected(item);
	    }
	
	    return result;
	}
	/**
	 * Loads the selected vehicle's row and fills the AppSett unit fields from it. The database is
	 * opened and closed here, so ActivityMain.db is only used between those two calls. Columns 4
	 * to 12 are read as strings and parsed, so a non-numeric value throws NumberFormatException.
	 */
	public static void read_vehicle_preferences() {
		Log.d(LOG_TAG, "read_vehicle_preferences");
		ActivityMain.openDB();
		Cursor c = ActivityMain.db.getVehData(AppSett.selected_vehicle);
		// If no row exists for the selected vehicle, AppSett keeps its previous unit values, but
		// the cursor and database are still closed below.
		if (c != null && c.getCount() >= 1) {
			c.moveToFirst();
			AppSett.choosen_unit_mileage = Integer.parseInt(c.getString(4));
			AppSett.choosen_unit_volume = Integer.parseInt(c.getString(5));
			AppSett.choosen_unit_consumption = Integer.parseInt(c.getString(6));
			// The stored unit codes are used as indexes into the resource arrays, so each code
			// must be within the bounds of its array.
			AppSett.unit_mileage = ActivityMain.getAppContext().getResources().getStringArray(R.array.veh_mileage_array_value)[AppSett.choosen_unit_mileage];
			AppSett.unit_volume = ActivityMain
					.getAppContext().getResources()
					.getStringArray(R.array.veh_volume_array_value)[AppSett.choosen_unit_volume];
			AppSett.unit_consumption = ActivityMain
					.getAppContext().getResources()
					.getStringArray(R.array.veh_volmil_array_value)[AppSett.choosen_unit_consumption];
			AppSett.unit_currency = c.getString(7);
			AppSett.choosen_currency_order = Integer.parseInt(c.getString(8));
			AppSett.tank_volume = Integer.parseInt(c.getString(9));
			AppSett.calc_method = Integer.parseInt(c.getString(10));
			AppSett.miladd_method = Integer.parseInt(c.getString(11));
			AppSett.tank_volume_rest = Integer.parseInt(c.getString(12));
			// Uses calc_costmil as already loaded into AppSett, so readPreference needs to run
			// first. With currency "$", calc_costmil 100 and mileage "km" the result is "$/100km";
			// with 1 or less it is "$/km".
			if (AppSett.calc_costmil>1){AppSett.unit_costmil = AppSett.unit_currency+"/"+String.valueOf(AppSett.calc_costmil)+AppSett.unit_mileage;}
			else {AppSett.unit_costmil = AppSett.unit_currency+"/"+AppSett.unit_mileage;}
			AppSett.unit_volcost = AppSett.unit_currency+"/"+AppSett.unit_volume;
			// Per-day units combine a unit with the day header, for example the volume unit, a
			// slash and the day string.
			AppSett.unit_volday = AppSett.unit_volume+"/"+ActivityMain.getAppContext().getResources().getString(R.string.day_unit_header);
			AppSett.unit_milday = AppSett.unit_mileage+"/"+ActivityMain.getAppContext().getResources().getString(R.string.day_unit_header);

		}
		// The cursor is closed before the database so that no open cursor is left on it.
		if (c != null) c.close();
		ActivityMain.closeDB();
	}


	/**
	 * Loads the global display settings and the cached units of the selected vehicle into AppSett.
	 * Numeric settings are stored as strings and parsed with Integer.parseInt, so a non-numeric
	 * stored value or default throws. Both the keys and the defaults come from string resources.
	 */
	public static void readPreference() {
		Log.d(LOG_TAG, "readPreference");

		Context ctxt = ActivityMain.getAppContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctxt);

		AppSett.calc_rest_period = Integer.parseInt(prefs.getString(
				ctxt.getString(R.string.sett_calc_rest_period),
				ctxt.getString(R.string.sett_calc_rest_period_def)));
		AppSett.calc_costmil = Integer.parseInt(prefs.getString(
				ctxt.getString(R.string.sett_calc_costmil),
				ctxt.getString(R.string.sett_calc_costmil_def)));
		AppSett.date_format = Integer.parseInt(prefs.getString(
				ctxt.getString(R.string.sett_date_format),
				ctxt.getString(R.string.sett_date_format_def)));
		AppSett.date_separator = prefs.getString(
				ctxt.getString(R.string.sett_date_separator),
				ctxt.getString(R.string.sett_date_separator_def));
		AppSett.money_round = Integer.parseInt(prefs.getString(
				ctxt.getString(R.string.sett_money_round),
				ctxt.getString(R.string.sett_money_round_def)));
		// Mileage rounding is not read from preferences; it is always reset to 0.
		AppSett.mileage_round = 0;
		AppSett.digit_round = Integer.parseInt(prefs.getString(
				ctxt.getString(R.string.sett_digit_round),
				ctxt.getString(R.string.sett_digit_round_def)));
		AppSett.digit_separator = prefs.getString(
				ctxt.getString(R.string.sett_digit_separator),
				ctxt.getString(R.string.sett_digit_separator_def));
		AppSett.digit_thou = prefs.getString(
				ctxt.getString(R.string.sett_digit_thou),
				ctxt.getString(R.string.sett_digit_thou_def));
		AppSett.last_version = prefs.getString(
				ctxt.getString(R.string.sett_last_version),
				ctxt.getString(R.string.sett_last_version_def));
		AppSett.show_dlg_type_add = prefs.getBoolean(
				ctxt.getString(R.string.sett_dialog_add),
				Boolean.parseBoolean(ctxt.getString(R.string.sett_dialog_add_def)));
		// The stored flag is inverted: true in preferences gives show_dlg_exit_app false, and
		// false gives true.
		AppSett.show_dlg_exit_app = (prefs.getBoolean(
				ctxt.getString(R.string.sett_exit_dlg),
				Boolean.parseBoolean(ctxt.getString(R.string.sett_exit_dlg_def))) ? false
						: true);
		// The selected vehicle and its list position fall back to "0" when they have never been
		// saved.
		AppSett.selected_vehicle = Integer
				.parseInt(prefs.getString(
						ctxt.getString(R.string.pref_selected_vehicle), "0"));
		
		AppSett.selected_vehicle_position = Integer.parseInt(prefs.getString(ctxt.getString(R.string.pref_selected_position), "0"));
		// These unit strings are the ones writePreference saves, so the selected vehicle's units
		// are available without a database query; when absent they fall back to the resource
		// defaults.
		AppSett.unit_mileage = prefs.getString(ctxt.getString(R.string.pref_mil_unit),
											ctxt.getString(R.string.veh_mileage_def));
		AppSett.unit_volume = prefs.getString(ctxt.getString(R.string.pref_vol_unit),
				ctxt.getString(R.string.veh_volume_def));
		AppSett.unit_consumption = prefs.getString(ctxt.getString(R.string.pref_volmil_unit),
				ctxt.getString(R.string.veh_volmil_def));
		AppSett.unit_currency = prefs.getString(ctxt.getString(R.string.pref_currency),
				ctxt.getString(R.string.veh_currency_def));
		AppSett.choosen_currency_order = Integer.parseInt(prefs.getString(ctxt.getString(R.string.pref_currency_order),
				ctxt.getString(R.string.veh_currency_order_def)));
		AppSett.tank_volume = Integer.parseInt(prefs.getString(ctxt.getString(R.string.pref_tank_volume),
				ctxt.getString(R.string.veh_tank_volume_def)));
		AppSett.miladd_method = Integer.parseInt(prefs.getString(ctxt.getString(R.string.pref_miladd_method),
				ctxt.getString(R.string.veh_miladd_method_def)));
		AppSett.tank_volume_rest = Integer.parseInt(prefs.getString(ctxt.getString(R.string.pref_tank_volume_rest),
				ctxt.getString(R.string.veh_tank_volume_rest_def)));
		// The fallback for cost per distance is currency default, a slash, then mileage default,
		// with no calc_costmil factor in it.
		AppSett.unit_costmil = prefs.getString(ctxt.getString(R.string.pref_costmil_unit),
				ctxt.getString(R.string.veh_currency_def)+"/"+ ctxt.getString(R.string.veh_mileage_def));
		AppSett.unit_volcost = prefs.getString(ctxt.getString(R.string.pref_volcost_unit),
				ctxt.getString(R.string.veh_currency_def)+"/"+ ctxt.getString(R.string.veh_volume_def));
		AppSett.unit_volday = prefs.getString(ctxt.getString(R.string.pref_volday_unit),
				ctxt.getString(R.string.veh_volume_def)+"/"+ ctxt.getResources().getString(R.string.day_unit_header));
		AppSett.unit_milday = prefs.getString(ctxt.getString(R.string.pref_milday_unit),
				ctxt.getString(R.string.veh_mileage_def)+"/"+ ctxt.getResources().getString(R.string.day_unit_header));
	}

	/**
	 * Does the same reads and AppSett writes as readPreference(), but takes its context from the
	 * caller instead of ActivityMain.getAppContext(); when a setting is added, both bodies need
	 * the same change.
	 */
	public static void readPreference(Context ctxt) {
		Log.d(LOG_TAG, "readPreference ctx");
	
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctxt);

		AppSett.calc_rest_period = Integer.parseInt(prefs.getString(
				ctxt.getString(R.string.sett_calc_rest_period),
				ctxt.getString(R.string.sett_calc_rest_period_def)));
		AppSett.calc_costmil = Integer.parseInt(prefs.getString(
				ctxt.getString(R.string.sett_calc_costmil),
				ctxt.getString(R.string.sett_calc_costmil_def)));
		AppSett.date_format = Integer.parseInt(prefs.getString(
				ctxt.getString(R.string.sett_date_format),
				ctxt.getString(R.string.sett_date_format_def)));
		AppSett.date_separator = prefs.getString(
				ctxt.getString(R.string.sett_date_separator),
				ctxt.getString(R.string.sett_date_separator_def));
		AppSett.money_round = Integer.parseInt(prefs.getString(
				ctxt.getString(R.string.sett_money_round),
				ctxt.getString(R.string.sett_money_round_def)));
		AppSett.mileage_round = 0;
		AppSett.digit_round = Integer.parseInt(prefs.getString(
				ctxt.getString(R.string.sett_digit_round),
				ctxt.getString(R.string.sett_digit_round_def)));
		AppSett.digit_separator = prefs.getString(
				ctxt.getString(R.string.sett_digit_separator),
				ctxt.getString(R.string.sett_digit_separator_def));
		AppSett.digit_thou = prefs.getString(
				ctxt.getString(R.string.sett_digit_thou),
				ctxt.getString(R.string.sett_digit_thou_def));
		AppSett.last_version = prefs.getString(
				ctxt.getString(R.string.sett_last_version),
				ctxt.getString(R.string.sett_last_version_def));
		AppSett.show_dlg_type_add = prefs.getBoolean(
				ctxt.getString(R.string.sett_dialog_add),
				Boolean.parseBoolean(ctxt.getString(R.string.sett_dialog_add_def)));
		// Inverted as in readPreference(): a stored true disables the exit dialog flag.
		AppSett.show_dlg_exit_app = (prefs.getBoolean(
				ctxt.getString(R.string.sett_exit_dlg),
				Boolean.parseBoolean(ctxt.getString(R.string.sett_exit_dlg_def))) ? false
						: true);
		AppSett.selected_vehicle = Integer
				.parseInt(prefs.getString(
						ctxt.getString(R.string.pref_selected_vehicle), "0"));
		
		AppSett.selected_vehicle_position = Integer.parseInt(prefs.getString(ctxt.getString(R.string.pref_selected_position), "0"));
		AppSett.unit_mileage = prefs.getString(ctxt.getString(R.string.pref_mil_unit),
											ctxt.getString(R.string.veh_mileage_def));
		AppSett.unit_volume = prefs.getString(ctxt.getString(R.string.pref_vol_unit),
				ctxt.getString(R.string.veh_volume_def));
		AppSett.unit_consumption = prefs.getString(ctxt.getString(R.string.pref_volmil_unit),
				ctxt.getString(R.string.veh_volmil_def));
		AppSett.unit_currency = prefs.getString(ctxt.getString(R.string.pref_currency),
				ctxt.getString(R.string.veh_currency_def));
		AppSett.choosen_currency_order = Integer.parseInt(prefs.getString(ctxt.getString(R.string.pref_currency_order),
				ctxt.getString(R.string.veh_currency_order_def)));
		AppSett.tank_volume = Integer.parseInt(prefs.getString(ctxt.getString(R.string.pref_tank_volume),
				ctxt.getString(R.string.veh_tank_volume_def)));
		AppSett.miladd_method = Integer.parseInt(prefs.getString(ctxt.getString(R.string.pref_miladd_method),
				ctxt.getString(R.string.veh_miladd_method_def)));
		AppSett.tank_volume_rest = Integer.parseInt(prefs.getString(ctxt.getString(R.string.pref_tank_volume_rest),
				ctxt.getString(R.string.veh_tank_volume_rest_def)));
		AppSett.unit_costmil = prefs.getString(ctxt.getString(R.string.pref_costmil_unit),
				ctxt.getString(R.string.veh_currency_def)+"/"+ ctxt.getString(R.string.veh_mileage_def));
		AppSett.unit_volcost = prefs.getString(ctxt.getString(R.string.pref_volcost_unit),
				ctxt.getString(R.string.veh_currency_def)+"/"+ ctxt.getString(R.string.veh_volume_def));
		AppSett.unit_volday = prefs.getString(ctxt.getString(R.string.pref_volday_unit),
				ctxt.getString(R.string.veh_volume_def)+"/"+ ctxt.getResources().getString(R.string.day_unit_header));
		AppSett.unit_milday = prefs.getString(ctxt.getString(R.string.pref_milday_unit),
				ctxt.getString(R.string.veh_mileage_def)+"/"+ ctxt.getResources().getString(R.string.day_unit_header));

	}

	
	/**
	 * Saves the selected vehicle and its unit and calculation fields from AppSett. Numbers are
	 * written as strings so that readPreference can parse them back, for example tank_volume 50 is
	 * stored as "50".
	 */
	public static void writePreference() {
		Log.d(LOG_TAG, "writePreference");

		Context ctxt = ActivityMain.getAppContext();
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(ctxt);
		prefs.edit();
		SharedPreferences.Editor ed = prefs.edit();
		// Each put is followed by its own commit, which writes synchronously.
		ed.putString(ctxt.getString(R.string.pref_selected_vehicle), String.valueOf(AppSett.selected_vehicle)).commit();
		ed.putString(ctxt.getString(R.string.pref_selected_position), String.valueOf(AppSett.selected_vehicle_position)).commit();
		ed.putString(ctxt.getString(R.string.pref_mil_unit), AppSett.unit_mileage).commit();
		ed.putString(ctxt.getString(R.string.pref_vol_unit), AppSett.unit_volume).commit();
		ed.putString(ctxt.getString(R.string.pref_volmil_unit), AppSett.unit_consumption).commit();
		ed.putString(ctxt.getString(R.string.pref_currency), AppSett.unit_currency).commit();
		ed.putString(ctxt.getString(R.string.pref_currency_order), String.valueOf(AppSett.choosen_currency_order)).commit();
		ed.putString(ctxt.getString(R.string.pref_tank_volume), String.valueOf(AppSett.tank_volume)).commit();
		ed.putString(ctxt.getString(R.string.pref_calc_method), String.valueOf(AppSett.calc_method)).commit();
		ed.putString(ctxt.getString(R.string.pref_miladd_method), String.valueOf(AppSett.miladd_method)).commit();
		ed.putString(ctxt.getString(R.string.pref_tank_volume_rest), String.valueOf(AppSett.tank_volume_rest)).commit();

		// The composed unit strings are saved as they are, so readPreference restores them exactly
		// and does not rebuild them.
		ed.putString(ctxt.getString(R.string.pref_costmil_unit), AppSett.unit_costmil).commit();
		ed.putString(ctxt.getString(R.string.pref_volcost_unit), AppSett.unit_volcost).commit();
		ed.putString(ctxt.getString(R.string.pref_volday_unit), AppSett.unit_volday).commit();
		ed.putString(ctxt.getString(R.string.pref_milday_unit), AppSett.unit_milday).commit();

	}
	/**
	 * Saves the current version as the last version, reads the first-run flags and the language,
	 * then sets both flags to "false". Because the flags are read before they are reset, the
	 * caller gets the values from before this call, and every later call sees "false".
	 */
	public static void readFirstRunPreference() {
		Log.d(LOG_TAG, "readFirstRunPreference");

		Context ctxt = ActivityMain.getAppContext();
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(ctxt);
		SharedPreferences.Editor ed = prefs.edit();
		// Once this is committed, any later readPreference puts the current version into
		// AppSett.last_version.
		ed.putString(ctxt.getString(R.string.sett_last_version), AppSett.current_version);
		ed.commit();

		// The first-run flags are kept as strings, not booleans, and are compared as such
		// elsewhere.
		AppSett.first_run = prefs.getString(
				ctxt.getString(R.string.sett_first_run),
				ctxt.getString(R.string.sett_first_run_def));
		AppSett.read_old_data = prefs.getString(
				ctxt.getString(R.string.sett_read_old_data),
				ctxt.getString(R.string.sett_read_old_data_def));
		// The language index is parsed from a string; updateLanguage maps it to a locale.
		AppSett.lang = Integer.parseInt(prefs.getString(
				ctxt.getString(R.string.sett_lang),
				ctxt.getString(R.string.sett_lang_def)));
	
		// reset first run
		ed = prefs.edit();
		ed.putString(ctxt.getString(R.string.sett_first_run), "false");
		ed.commit();
		ed = prefs.edit();
		ed.putString(ctxt.getString(R.string.sett_read_old_data), "false");
		ed.commit();


	}
	/**
	 * Moves settings stored under the older single-vehicle keys onto vehicle 0. Each stored unit
	 * name is mapped back to its index by searching the matching resource array, and the indexes
	 * and other settings are then written to that vehicle's row.
	 */
	public static void readOldPreference() {
		Log.d(LOG_TAG, "readOldPreference");

		int selected_mil_unit = 0;
		int selected_vol_unit = 0;
		int selected_volmil_unit = 0;
		Context ctxt = ActivityMain.getAppContext();
		// The migrated settings always go to vehicle 0, which is also used as the row id in
		// updateVehData below.
		AppSett.selected_vehicle = 0;
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(ActivityMain.getAppContext());
		AppSett.unit_volume = prefs
				.getString(ctxt.getString(R.string.sett_volume),
						ctxt.getString(R.string.veh_volume_def));
		AppSett.unit_mileage = prefs.getString(
				ctxt.getString(R.string.sett_mileage),
				ctxt.getString(R.string.veh_mileage_def));
		AppSett.unit_consumption = prefs
				.getString(ctxt.getString(R.string.sett_volmil),
						ctxt.getString(R.string.veh_volmil_def));
		AppSett.unit_currency = prefs.getString(
				ctxt.getString(R.string.sett_cost),
				ctxt.getString(R.string.veh_currency_def));
		String[] tempSA;
		tempSA = ActivityMain.getAppContext().getResources().getStringArray(R.array.veh_mileage_array_value);
		// The search starts at index 1, and 0 is also the starting value, so a name that matches
		// nothing ends as index 0. If a name appears more than once, the last match wins.
		for (int i=1; i<tempSA.length ; i++){
			if (tempSA[i].equals(AppSett.unit_mileage))
				selected_mil_unit = i;
		}
		// The volume name is found in sett_volume_array_value and then replaced by the entry at
		// the same index in veh_volume_array_value, so the two arrays must line up. A match at
		// index 2, for example, gives veh_volume_array_value[2].
		tempSA = ActivityMain.getAppContext().getResources().getStringArray(R.array.sett_volume_array_value);
		for (int i=1; i<tempSA.length ; i++){
			if (tempSA[i].equals(AppSett.unit_volume))
				selected_vol_unit = i;
		}
		AppSett.unit_volume = ActivityMain
				.getAppContext().getResources()
				.getStringArray(R.array.veh_volume_array_value)[selected_vol_unit];

		tempSA = ActivityMain.getAppContext().getResources().getStringArray(R.array.veh_volmil_array_value);
		for (int i=1; i<tempSA.length ; i++){
			if (tempSA[i].equals(AppSett.unit_consumption))
				selected_volmil_unit = i;
		}
		// Built the same way as in read_vehicle_preferences, with calc_costmil taken from whatever
		// AppSett already holds.
		if (AppSett.calc_costmil>1){AppSett.unit_costmil = AppSett.unit_currency+"/"+String.valueOf(AppSett.calc_costmil)+AppSett.unit_mileage;}
		else {AppSett.unit_costmil = AppSett.unit_currency+"/"+AppSett.unit_mileage;}
		AppSett.unit_volcost = AppSett.unit_currency+"/"+AppSett.unit_volume;

		// Old calculation settings fall back to their resource defaults; calc_method falls back to
		// "0".
		AppSett.miladd_method = Integer.parseInt(prefs.getString(ctxt.getString(R.string.sett_mil_calc),
									ctxt.getString(R.string.veh_miladd_method_def)));
		AppSett.calc_method = Integer.parseInt(prefs.getString(ctxt.getString(R.string.sett_full_calc),
									"0"));
		AppSett.choosen_currency_order = Integer.parseInt(prefs.getString(ctxt.getString(R.string.sett_currency_unit_order),
									ctxt.getString(R.string.veh_currency_order_after_val)));

		// The rest value depends on the calculation method: 10 when calc_method is above 0,
		// otherwise 100.
		AppSett.tank_volume_rest = (AppSett.calc_method > 0 ? 10 : 100);
		//fixing vehicle with restored name
		ActivityMain.openDB();
		// Overwrites vehicle 0 with the restored title and subtitle, the three unit indexes found
		// above and the migrated currency and calculation settings; the other literal arguments
		// are passed as fixed values.
		ActivityMain.db.updateVehData(
				AppSett.selected_vehicle,
				ActivityMain.getAppContext().getResources().getString(R.string.veh_restored_title),
				ActivityMain.getAppContext().getResources().getString(R.string.veh_restored_subtitle),
				1,
				selected_mil_unit,
				selected_vol_unit,
				selected_volmil_unit,
				AppSett.unit_currency,
				AppSett.choosen_currency_order,
				50,
				AppSett.calc_method,
				AppSett.miladd_method,
				AppSett.tank_volume_rest,
				0,
				0);
		ActivityMain.closeDB();		
	}
	/**
	 * Maps AppSett.lang to a language code: 1 gives "en", 2 "ru" and 3 "uk", and any other
	 * non-zero value keeps "en". For 0 the system language is read, but the resources
	 * configuration is left as it is.
	 */
	static void updateLanguage() {
		Locale locale;
		String language= "en";
		if (AppSett.lang == 0) {
			language = Locale.getDefault().getLanguage();
		} else {
			if (AppSett.lang == 1) {
				language = "en";
			} else if (AppSett.lang == 2) {
				language = "ru";
			}else if (AppSett.lang == 3) {
				language = "uk";
			}
			locale = new Locale(language);
			// A new Configuration with only the locale set is passed to updateConfiguration on the
			// application context's resources, with null display metrics.
			Configuration config = new Configuration();
			config.locale = locale;
			ActivityMain.getAppContext().getResources().updateConfiguration(config,
					null);
		}
	}
	@Override
	protected void onDestroy() {
	    // Ends the analytics tracking that onCreate started.
	    EasyTracker.getInstance(this).activityStop(this);    
        super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Registers this activity on the screen's SharedPreferences, so every edit calls
		// onSharedPreferenceChanged.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// All settings are reloaded first because updatepreferences reads AppSett, not the changed
		// value; only the summary for the changed key is refreshed.
		readPreference();
		updatepreferences(key);
	}

	/**
	 * Sets the summary of the preference named by key from the matching AppSett field. The key is
	 * compared case-insensitively, and each branch checks the preference type first, so a missing
	 * preference (instanceof fails on null) or one of another type is skipped.
	 */
	public void updatepreferences(String key){
		ListPreference customListPref; 
		EditTextPreference customEditTextPref; 
		Preference pref = findPreference(key);
		Log.d(LOG_TAG, "update preferences");
		if (key.equalsIgnoreCase("sett_calc_costmil")){
			if (pref instanceof ListPreference) {
				customListPref = (ListPreference) (pref);
	            // The summary reads as "<summary> — 100 km".
	            customListPref.setSummary(ActivityMain.getAppContext().getResources().getString(R.string.sett_calc_costmil_summary)+" — "+String.valueOf(AppSett.calc_costmil)+" "+AppSett.unit_mileage);
			}
		}
		else if (key.equalsIgnoreCase("sett_date")){
			if (pref instanceof ListPreference) {
				customListPref = (ListPreference) findPreference( "sett_date");
	            // The summary is the resource text, " — ", then the entry of
	            // sett_date_format_array at AppSett.date_format; an index outside that array
	            // throws ArrayIndexOutOfBoundsException.
	            customListPref.setSummary(ActivityMain.getAppContext().getResources().getString(R.string.sett_date_format_summary)+" — "+ActivityMain.getAppContext().getResources().getStringArray(R.array.sett_date_format_array)[AppSett.date_format]);
			}
		}
		else if (key.equalsIgnoreCase("sett_date_separator")){
			if (pref instanceof EditTextPreference) {
				customEditTextPref = (EditTextPreference) findPreference( "sett_date_separator");
	            // Text preferences show their value in parentheses, for example the summary
	            // followed by " (.)" when the separator is a dot.
	            customEditTextPref.setSummary(ActivityMain.getAppContext().getResources().getString(R.string.sett_date_separator_summary)+" ("+AppSett.date_separator+")");
			}
		}
		else if (key.equalsIgnoreCase("sett_money_round")){
			if (pref instanceof ListPreference) {
				customListPref = (ListPreference) findPreference( "sett_money_round");
	            // List preferences show the number after a dash, for example the summary followed
	            // by " — 2" when money_round is 2.
	            customListPref.setSummary(ActivityMain.getAppContext().getResources().getString(R.string.sett_money_round_summary)+" — "+String.valueOf(AppSett.money_round));
			}
		}
		else if (key.equalsIgnoreCase("sett_digit")){
			if (pref instanceof ListPreference) {
				customListPref = (ListPreference) findPreference( "sett_digit");
	            customListPref.setSummary(ActivityMain.getAppContext().getResources().getString(R.string.sett_digit_round_summary)+" — "+String.valueOf(AppSett.digit_round));
			}
		}
		else if (key.equalsIgnoreCase("sett_digit_thou")){
			if (pref instanceof EditTextPreference) {
				customEditTextPref = (EditTextPreference) findPreference( "sett_digit_thou");
	            // The thousands separator is shown in parentheses as stored, so a space separator
	            // appears as " ( )".
	            customEditTextPref.setSummary(ActivityMain.getAppContext().getResources().getString(R.string.sett_digit_thou_summary)+" ("+AppSett.digit_thou+")");
			}
		}
		else if (key.equalsIgnoreCase("sett_digit_separator")){
			if (pref instanceof EditTextPreference) {
				customEditTextPref = (EditTextPreference) findPreference( "sett_digit_separator");
	            customEditTextPref.setSummary(ActivityMain.getAppContext().getResources().getString(R.string.sett_digit_separator_summary)+" ("+AppSett.digit_separator+")");
			}
		}
		
	}
	
}
