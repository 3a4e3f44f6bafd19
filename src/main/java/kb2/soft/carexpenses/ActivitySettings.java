/*
 * Moves app-wide settings between the default SharedPreferences and the static fields of AppSett,
 * AppConfig and AddData, and hosts the settings screen. Each static reader or writer clears its
 * matching AddData NEED_SETT_* flag as it runs. read_vehicle_preferences opens the database, loads
 * the selected vehicle into AddData.CURRENT_VEH and sets unit labels. InitUnits builds the
 * trip-cost factor and composite units from CURRENT_VEH; both read_vehicle_preferences and
 * readPreference call it, so a vehicle must already sit in CURRENT_VEH. The activity shows
 * FragmentSettings, stacks nested preference fragments, re-reads settings on stop and on leaving,
 * and sends screen views to an analytics tracker.
 */
package kb2.soft.carexpenses;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import kb2.soft.carexpenses.common.AddData;
import kb2.soft.carexpenses.common.AppConst;
import kb2.soft.carexpenses.common.AppSett;
import kb2.soft.carexpenses.obj.ItemVeh;

/**
 * Receives nested-screen requests from FragmentSettings through the Callback interface and shows
 * them in the same container as the root fragment.
 */
public class ActivitySettings extends AppCompatActivity implements FragmentSettings.Callback

{

    /**
     * Used both as the fragment tag and as the back-stack name for nested preference screens, so
     * back and up can pop them.
     */
    private static final String TAG_NESTED =  "TAG_NESTED";
    /**
     * Set in onCreate from the application's default tracker and used in onResume, so onResume
     * relies on onCreate having run first.
     */
    private Tracker mTracker;

    /**
     * The vehicle id is stored as a string (default "0") and parsed with Integer.parseInt, so a
     * non-numeric stored value throws NumberFormatException. If no row matches the id, CURRENT_VEH
     * and every unit field keep their earlier values.
     */
    public static void read_vehicle_preferences(Context context) {
        AddData.NEED_SETT_VEH_READ = false;
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        AppSett.selected_vehicle_id = Integer.parseInt(sharedPrefs.getString(context.getString(R.string.pref_selected_vehicle), "0"));
        AppSett.true_tank = sharedPrefs.getBoolean(context.getString(R.string.pref_true_tank), false);
        // Runs AddData.CorrectTankNumber only while the stored true_tank flag is false, then
        // stores true so later calls skip it.
        if (!AppSett.true_tank) {
            AddData.CorrectTankNumber();
            AppSett.true_tank = true;
            SharedPreferences.Editor ed = sharedPrefs.edit();
            ed.putBoolean(context.getString(R.string.pref_true_tank), AppSett.true_tank);
            ed.apply();
        }

        // The database stays open only for this lookup; the cursor is closed on both the found and
        // the empty branch before closeDB.
        AddData.openDB();
        Cursor vehCursor = AddData.db.getVeh(AppSett.selected_vehicle_id);
        if ((vehCursor != null) && (vehCursor.getCount() > 0)) {
            vehCursor.moveToFirst();
            AddData.CURRENT_VEH = new ItemVeh();
            AddData.CURRENT_VEH.clear(context);
            AddData.CURRENT_VEH.read (vehCursor);
            // Each unit code from the vehicle indexes a resource array, e.g. MIL_UNIT 1 picks the
            // second mileage entry; a code past the array's end throws
            // ArrayIndexOutOfBoundsException.
            AppSett.unit_mileage = context.getResources().getStringArray(R.array.veh_mileage_array_value)[AddData.CURRENT_VEH.MIL_UNIT];
            AppSett.unit_volume = context.getResources().getStringArray(R.array.veh_volume_array_value)[AddData.CURRENT_VEH.VOL_UNIT];
            AppSett.unit_consumption = context.getResources().getStringArray(R.array.veh_volmil_array_value)[AddData.CURRENT_VEH.VOLMIL_UNIT];
            // Currency comes straight from column 7 of the vehicle row; String.valueOf turns a
            // null column into the text "null".
            AppSett.unit_currency = String.valueOf(vehCursor.getString(7));
            // Called only after unit_currency, unit_volume and unit_mileage are set, because
            // InitUnits joins them into composite labels.
            InitUnits (context);
            vehCursor.close();
        } else if (vehCursor != null) {
            vehCursor.close();
        }
        AddData.closeDB();
    }

    /**
     * Derives calc_trip_cost_coef and the trip-cost label from AppSett.calc_trip_cost and
     * CURRENT_VEH.MIL_UNIT. Cases 0–3 give 1, 10, 100, 1000 when MIL_UNIT is 0 and about 0.6215
     * times that otherwise; cases 4–7 give 1, 10, 100, 1000 when MIL_UNIT is 1 and 1.609 times
     * that otherwise. Example: calc_trip_cost 2 with MIL_UNIT 1 gives 62.150406.
     */
    private static void InitUnits (Context context) {
        String[] arr_calc_trip_cost = context.getResources().getStringArray(R.array.sett_calc_trip_cost_array);
        // The default label takes its suffix from the array entry at calc_trip_cost; an index past
        // the array's end throws here, before the switch.
        AppSett.unit_trip_cost = AppSett.unit_currency + "/" + arr_calc_trip_cost[AppSett.calc_trip_cost];
        // A value outside 0–7 matches no case and leaves calc_trip_cost_coef at whatever it held
        // before.
        switch (AppSett.calc_trip_cost) {
            case 0:
                // Cases 0 and 4 replace the array label with the kilometre or mile value string,
                // so the label names the distance unit itself.
                AppSett.calc_trip_cost_coef = (AddData.CURRENT_VEH.MIL_UNIT == 0) ? 1.0f : 0.62150407f;
                AppSett.unit_trip_cost = AppSett.unit_currency + "/" + context.getResources().getString(R.string.veh_mileage_kilometr_value);
                break;
            case 1:
                AppSett.calc_trip_cost_coef = (AddData.CURRENT_VEH.MIL_UNIT == 0) ? 10.0f : 6.21504f;
                break;
            case 2:
                AppSett.calc_trip_cost_coef = (AddData.CURRENT_VEH.MIL_UNIT == 0) ? 100.0f : 62.150406f;
                break;
            case 3:
                AppSett.calc_trip_cost_coef = (AddData.CURRENT_VEH.MIL_UNIT == 0) ? 1000.0f : 621.504f;
                break;
            case 4:
                AppSett.calc_trip_cost_coef = (AddData.CURRENT_VEH.MIL_UNIT == 1) ? 1.0f : 1.609f;
                AppSett.unit_trip_cost = AppSett.unit_currency + "/" + context.getResources().getString(R.string.veh_mileage_mile_value);
                break;
            case 5:
                AppSett.calc_trip_cost_coef = (AddData.CURRENT_VEH.MIL_UNIT == 1) ? 10.0f : 16.09f;
                break;
            case 6:
                AppSett.calc_trip_cost_coef = (AddData.CURRENT_VEH.MIL_UNIT == 1) ? 100.0f : 160.9f;
                break;
            case 7:
                AppSett.calc_trip_cost_coef = (AddData.CURRENT_VEH.MIL_UNIT == 1) ? 1000.0f : 1609.0f;
                break;
        }
        // These labels use unit_volume and unit_mileage as they stand, so they are only current
        // after the vehicle's units have been read.
        AppSett.unit_volcost = AppSett.unit_currency + "/" + AppSett.unit_volume;
        // The cost-per-day label uses the lower-cased "day" string, while the volume and mileage
        // rates below use the separate unit_day string.
        AppSett.unit_costday = AppSett.unit_currency + "/" + context.getString(R.string.day).toLowerCase();
        AppSett.unit_volday = AppSett.unit_volume + "/" + context.getResources().getString(R.string.unit_day);
        AppSett.unit_milday = AppSett.unit_mileage + "/" + context.getResources().getString(R.string.unit_day);
    }

    /**
     * Stores CURRENT_VEH.ID as a string so read_vehicle_preferences can parse it back; CURRENT_VEH
     * must not be null here.
     */
    public static void write_vehicle_preferences(Context context) {
        AddData.NEED_SETT_VEH_WRITE = false;
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = sharedPrefs.edit();
        ed.putString(context.getString(R.string.pref_selected_vehicle), String.valueOf(AddData.CURRENT_VEH.ID));
        ed.apply();
    }

    /**
     * Most list-type values are stored as strings and parsed with Integer.parseInt, with defaults
     * from string resources; a non-numeric stored value throws NumberFormatException.
     */
    public static void readPreference(Context context) {
        AddData.NEED_SETT_READ = false;
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        AppSett.theme = Integer.parseInt(sharedPrefs.getString(context.getString(R.string.pref_theme), context.getString(R.string.pref_theme_def)));
        AppSett.color = Integer.parseInt(sharedPrefs.getString(context.getString(R.string.pref_color), context.getString(R.string.pref_color_def)));
        AppSett.card_column_ccunt_landscape = Integer.parseInt(sharedPrefs.getString(context.getString(R.string.sett_card_column_count_landscape_key), context.getString(R.string.sett_card_column_count_def)));
        AppSett.card_column_ccunt_portrait = Integer.parseInt(sharedPrefs.getString(context.getString(R.string.sett_card_column_count_portrait_key), context.getString(R.string.sett_card_column_count_def)));
        AppSett.event_prediction_field = sharedPrefs.getBoolean(context.getString(R.string.sett_event_prediction_field), Boolean.parseBoolean(context.getString(R.string.sett_event_prediction_field_def)));
        int interface_add_button = Integer.parseInt(sharedPrefs.getString(context.getString(R.string.sett_interface_add_button_key), context.getString(R.string.sett_interface_add_button_def)));
        int pref_entry_point = Integer.parseInt(sharedPrefs.getString(context.getString(R.string.pref_entry_point_key), context.getString(R.string.pref_entry_point_def)));
        // Entry point 1 sets only selected_home_fuel to 0, and 2 sets only the stat-fuel
        // selection. Any other value clears both need_select flags and sets selected_home_fuel to
        // 1. Cases 1 and 2 leave the other fields as they were.
        switch (pref_entry_point) {
            case 1:
                AppSett.selected_home_fuel = 0;
                break;
            case 2:
                AppSett.need_select_stat_fuel = true; AppSett.selected_stat_fuel = 0;
                break;
            default:
                AppSett.need_select_stat_exp = false;
                AppSett.need_select_stat_fuel = false;
                AppSett.selected_home_fuel = 1;
                break;
        }
        // Button mode 0 shows only the floating button, 1 only the bar button, 2 both, and any
        // other value neither.
        AppSett.show_fab_add = ((interface_add_button == 0) || (interface_add_button == 2));
        AppSett.show_bar_add = ((interface_add_button == 1) || (interface_add_button == 2));
        AppSett.refuels_trip_cost_show = sharedPrefs.getBoolean(context.getString(R.string.pref_refuels_trip_cost_show), true);
        AppSett.refuels_bar_show = sharedPrefs.getBoolean(context.getString(R.string.pref_refuels_bar_show), true);
        AppSett.animation_enabled = sharedPrefs.getBoolean(context.getString(R.string.pref_animation), false);

        AppSett.calc_rest_period = Integer.parseInt(sharedPrefs.getString(context.getString(R.string.sett_calc_rest_period), context.getString(R.string.sett_calc_rest_period_def)));
        AppSett.calc_trip_cost = Integer.parseInt(sharedPrefs.getString(context.getString(R.string.sett_calc_trip_cost), context.getString(R.string.sett_calc_trip_cost_def)));
        AppSett.sett_mileage_prediction = Integer.parseInt(sharedPrefs.getString(context.getString(R.string.sett_mileage_prediction), context.getString(R.string.sett_mileage_prediction_def)));

        AppSett.date_format = Integer.parseInt(sharedPrefs.getString(context.getString(R.string.sett_date_format), context.getString(R.string.sett_date_format_def)));
        AppSett.date_separator = sharedPrefs.getString(context.getString(R.string.sett_date_separator), context.getString(R.string.sett_date_separator_def));
        AppSett.money_round = Integer.parseInt(sharedPrefs.getString(context.getString(R.string.sett_money_round), context.getString(R.string.sett_money_round_def)));
        // Mileage rounding is fixed at zero decimals and is never read from preferences.
        AppSett.mileage_round = 0;
        AppSett.digit_round = Integer.parseInt(sharedPrefs.getString(context.getString(R.string.sett_digit_round), context.getString(R.string.sett_digit_round_def)));
        AppSett.digit_separator = sharedPrefs.getString(context.getString(R.string.sett_digit_separator), context.getString(R.string.sett_digit_separator_def));
        AppSett.digit_thou = sharedPrefs.getString(context.getString(R.string.sett_digit_thou), context.getString(R.string.sett_digit_thou_def));
        // The stored flag is inverted: the exit dialog is shown when the preference is false.
        AppSett.show_dlg_exit_app = !sharedPrefs.getBoolean(context.getString(R.string.sett_exit_dlg), Boolean.parseBoolean(context.getString(R.string.sett_exit_dlg_def)));
        AppSett.show_consumption_true = sharedPrefs.getBoolean(context.getString(R.string.sett_show_consumption_true), Boolean.parseBoolean(context.getString(R.string.sett_show_consumption_true_def)));
        AppSett.record_autosubstitution = sharedPrefs.getBoolean(context.getString(R.string.sett_autosubstitution), Boolean.parseBoolean(context.getString(R.string.sett_autosubstitution_def)));
        // The card layouts are stored as serialized strings and absent keys give an empty string;
        // card objects that are null are skipped rather than parsed.
        String settStringHomeFuel ="";
        settStringHomeFuel = sharedPrefs.getString(context.getString(R.string.sett_home_fuel_card), settStringHomeFuel);
        if (AppSett.HomeFuelCards != null) AppSett.HomeFuelCards.parseSettHomeString(settStringHomeFuel, 1);
        for (int i = 0; i < AppSett.StatFuelCards.length; i++)
        {
            String settStringStatFuel="";
            // Each stat card has its own key made of the base key, an underscore and its index,
            // e.g. "_0", "_1"; writePreference writes the same keys.
            settStringStatFuel = sharedPrefs.getString(context.getString(R.string.sett_stat_fuel_card)+"_"+String.valueOf(i), settStringStatFuel);
            if (AppSett.StatFuelCards[i] != null)
                AppSett.StatFuelCards[i].parseSettStatString(settStringStatFuel, 3, i);
        }

        String settStringFilterFuel ="";
        settStringFilterFuel = sharedPrefs.getString(context.getString(R.string.sett_filter_fuel), settStringFilterFuel);
        if (AppSett.FILTER_FUEL != null) AppSett.FILTER_FUEL.parseSettString(settStringFilterFuel);

        // InitUnits runs after calc_trip_cost has been read above, so the coefficient matches the
        // new setting. checkBugSettings runs last so its animation override wins over the stored
        // value.
        InitUnits (context);
        checkBugSettings(context);
    }

    /**
     * Clears the same NEED_SETT_READ flag as readPreference, though it reads a different set of
     * keys.
     */
    public static void readPreferenceFlags(Context context) {
        AddData.NEED_SETT_READ = false;
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        AppConfig.pro = sharedPrefs.getBoolean(context.getString(R.string.pref_pro), false);
        AppConfig.dev = sharedPrefs.getBoolean(context.getString(R.string.pref_dev), false);
        // The pro flag is forced true whenever the app name equals the pro app name (ignoring
        // case), whatever was stored.
        if (context.getString(R.string.app_name).equalsIgnoreCase(context.getString(R.string.app_pro_name))) {
            AppConfig.pro = true;
        }
        AppSett.true_tank  = sharedPrefs.getBoolean(context.getString(R.string.pref_true_tank), false);
        AppSett.selected_show_pat = Integer.parseInt(sharedPrefs.getString(context.getString(R.string.pref_selected_show_pat), "0"));
        AppSett.correct_double_exp = sharedPrefs.getBoolean(context.getString(R.string.pref_correct_double_exp), true);
        AppSett.correct_pat_expense_type = sharedPrefs.getBoolean(context.getString(R.string.pref_correct_pat_expense_type), false);
        // The dbx flags are stored as the strings "true" or "false"; Boolean.parseBoolean reads
        // any other text as false.
        AppSett.dbx_auto = Boolean.parseBoolean(sharedPrefs.getString(context.getString(R.string.sett_dbx_auto), "false"));
        AppSett.dbx_confirm = Boolean.parseBoolean(sharedPrefs.getString(context.getString(R.string.sett_dbx_confirm), "false"));
        AppSett.dbx_exit = Boolean.parseBoolean(sharedPrefs.getString(context.getString(R.string.sett_dbx_exit), "true"));
    }

    /**
     * Writes the same keys and formats that readPreferenceFlags reads, including a pro flag that
     * may have been forced true. It touches no NEED_SETT_* flag.
     */
    public static void writePreferenceFlags(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = sharedPrefs.edit();
        ed.putBoolean(context.getString(R.string.pref_pro), AppConfig.pro);
        ed.putBoolean(context.getString(R.string.pref_dev), AppConfig.dev);
        ed.putString(context.getString(R.string.pref_selected_show_pat), String.valueOf(AppSett.selected_show_pat));
        ed.putBoolean(context.getString(R.string.pref_true_tank), AppSett.true_tank);
        ed.putBoolean(context.getString(R.string.pref_correct_pat_expense_type), AppSett.correct_pat_expense_type);
        ed.putBoolean(context.getString(R.string.pref_correct_double_exp), AppSett.correct_double_exp);
        ed.putString(context.getString(R.string.sett_dbx_auto), String.valueOf(AppSett.dbx_auto));
        ed.putString(context.getString(R.string.sett_dbx_confirm), String.valueOf(AppSett.dbx_confirm));
        ed.putString(context.getString(R.string.sett_dbx_exit), String.valueOf(AppSett.dbx_exit));
        ed.apply();
    }

    /**
     * FILTER_FUEL, HomeFuelCards and every StatFuelCards element are dereferenced without the null
     * checks readPreference uses, so all must be set before this runs.
     */
    public static void writePreference(Context context) {
        AddData.NEED_SETT_WRITE = false;
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = sharedPrefs.edit();

        ed.putString(context.getString(R.string.pref_selected_show_pat), String.valueOf(AppSett.selected_show_pat));
        ed.putBoolean(context.getString(R.string.pref_true_tank), AppSett.true_tank);
        ed.putBoolean(context.getString(R.string.pref_correct_pat_expense_type), AppSett.correct_pat_expense_type);
        ed.putBoolean(context.getString(R.string.pref_correct_double_exp), AppSett.correct_double_exp);

        ed.putString(context.getString(R.string.sett_filter_fuel), AppSett.FILTER_FUEL.getSettString());
        ed.putString(context.getString(R.string.sett_home_fuel_card), AppSett.HomeFuelCards.getSettHomeString());
        for (int i = 0; i < AppSett.StatFuelCards.length; i++)
        {
            ed.putString(context.getString(R.string.sett_stat_fuel_card)+"_"+String.valueOf(i), AppSett.StatFuelCards[i].getSettStatString());
        }

        ed.apply();


    }

    /**
     * last_version is parsed as a float and first_run defaults to "true" when absent. Only a few
     * display settings are read here; readPreference reads the rest.
     */
    public static void readFirstRunPreference(Context context) {
        AddData.NEED_SETT_READ_FIRST = false;
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        AppSett.last_version = Float.parseFloat(sharedPrefs.getString(context.getString(R.string.sett_last_version), context.getString(R.string.sett_last_version_def)));
        AppSett.first_run = Boolean.parseBoolean(sharedPrefs.getString(context.getString(R.string.sett_first_run), "true"));
        // read only
        AppSett.theme = Integer.parseInt(sharedPrefs.getString(context.getString(R.string.pref_theme), context.getString(R.string.pref_theme_def)));
        AppSett.color = Integer.parseInt(sharedPrefs.getString(context.getString(R.string.pref_color), context.getString(R.string.pref_color_def)));
        AppSett.card_column_ccunt_landscape = Integer.parseInt(sharedPrefs.getString(context.getString(R.string.sett_card_column_count_landscape_key), context.getString(R.string.sett_card_column_count_def)));
        AppSett.card_column_ccunt_portrait = Integer.parseInt(sharedPrefs.getString(context.getString(R.string.sett_card_column_count_portrait_key), context.getString(R.string.sett_card_column_count_def)));
        AppSett.event_prediction_field = sharedPrefs.getBoolean(context.getString(R.string.sett_event_prediction_field), Boolean.parseBoolean(context.getString(R.string.sett_event_prediction_field_def)));
        AppSett.refuels_bar_show = sharedPrefs.getBoolean(context.getString(R.string.pref_refuels_bar_show), true);
        AppSett.animation_enabled = sharedPrefs.getBoolean(context.getString(R.string.pref_animation), false);
        // write only
        SharedPreferences.Editor ed = sharedPrefs.edit();
        // Writing comes after reading, so AppSett.last_version keeps the previous version in
        // memory while storage moves to current_version and first_run becomes "false".
        ed.putString(context.getString(R.string.sett_last_version), String.valueOf(AppSett.current_version));
        ed.putString(context.getString(R.string.sett_first_run), "false");
        ed.putString(context.getString(R.string.sett_read_old_data), "false");
        ed.apply();
        // first_start is set only in memory and is never written to preferences.
        AppSett.first_start = true;

        checkBugSettings(context);
    }

    @Override
    protected void onStop() {
        // Re-reads on stop so AppSett reflects whatever the preference screens changed.
        readPreference(this);
        super.onStop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // AppSett.theme indexes AppConst.theme_id, and the theme is set before the layout is
        // inflated so that it applies to this screen.
        setTheme(AppConst.theme_id[AppSett.theme]);
        super.onCreate(savedInstanceState);
        ApplicationAnalytics application = (ApplicationAnalytics) getApplication();
        mTracker = application.getDefaultTracker();

        // Preferences are loaded before the layout so AppSett holds current values when the
        // fragments read them.
        readPreference(this);

        setContentView(R.layout.activity_settings);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(getResources().getText(R.string.settings));
                getSupportActionBar().setHomeButtonEnabled(true);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_toolbar_revers);
            }
        }
        // With saved state, the fragment manager restores the fragment itself; adding it again
        // would put a second copy in the container.
        if (null == savedInstanceState)
        {
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Bundle args = new Bundle();
            args.putBoolean("shouldYouCreateAChildFragment", true);
            Fragment childFragment = new FragmentSettings();
            childFragment.setArguments(args);
            ft.add(R.id.llSettingsParent, childFragment);
            ft.commit();
        }
    }

    @Override
    public void onBackPressed() {
        android.app.FragmentManager fragMan = getFragmentManager();
        // Any entry on the back stack means a nested screen is open, so back pops it instead of
        // leaving.
        android.app.FragmentManager.BackStackEntry backEntry = fragMan.getBackStackEntryCount() > 0 ? fragMan.getBackStackEntryAt(0) : null;
        if (null == backEntry)
        {
            // Before leaving, settings are re-read and AddData.Do runs so the rest of the app sees
            // the changes.
            checkSettingsStatus();
            super.onBackPressed();
        }
        else
            getFragmentManager().popBackStack();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        // The up button follows the same path as onBackPressed, but it ends the activity with
        // finish().
        if(item.getItemId() == android.R.id.home) {
            android.app.FragmentManager fragMan = getFragmentManager();
            android.app.FragmentManager.BackStackEntry backEntry = fragMan.getBackStackEntryCount() > 0 ? fragMan.getBackStackEntryAt(0) : null;
            if (null == backEntry)
            {
                checkSettingsStatus();
                finish();
            }
            else
                getFragmentManager().popBackStack();
            result = true;
        }

        if (!result)
            result = super.onOptionsItemSelected(item);

        return result;
    }

    /**
     * Re-reads all preferences, then calls AddData.Do with this activity and the arguments 0 and
     * 18.
     */
    private void checkSettingsStatus() {
        ActivitySettings.readPreference(this);
        AddData.Do(this, 0, 18);
    }

    @Override
    public void onNestedPreferenceSelected(int key) {
        // Replacing the root fragment and adding the step to the back stack lets back or up return
        // to the main settings list.
        getFragmentManager().beginTransaction().replace(R.id.llSettingsParent, NestedPreferencesFragment.newInstance(key), TAG_NESTED).addToBackStack(TAG_NESTED).commit();
    }

    @Override
    public void onResume() {
        // A screen-view hit is sent on every resume, not only on first creation.
        mTracker.setScreenName("ActivitySettings");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        super.onResume();
    }

    // Animations are turned off on Xiaomi "Note" devices.
    private static void checkBugSettings (Context context) {
        // The match is case-insensitive, needs both substrings in the device name, and runs after
        // animation_enabled is read so it overrides the stored choice.
        if (getDeviceName().toLowerCase().contains("xiaomi") && getDeviceName().toLowerCase().contains("note")) {
            AppSett.animation_enabled = false;
        }
    }

    /**
     * Returns the capitalized model alone when the model already starts with the manufacturer (a
     * case-sensitive test), so the name is not repeated. Otherwise it returns the capitalized
     * manufacturer, a space and the unchanged model. Example: "acme" with model "X1" gives "Acme
     * X1".
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Upper-cases the first letter at the start and after each whitespace character; null or empty
     * input comes back unchanged. Non-letters keep the flag set, so "ab 1cd" becomes "Ab 1Cd".
     */
    private static String capitalize(String s) {
        if (TextUtils.isEmpty(s)) {
            return s;
        }
        char[] arr = s.toCharArray();
        boolean capitalizeNext = true;
        String phrase = "";
        for (char c : arr) {
            if (capitalizeNext && Character.isLetter(c)) {
                phrase += Character.toUpperCase(c);
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phrase += c;
        }
        return phrase;
    }
}
