/*
 * Lets the user set up a home screen widget that adds a fuel entry. The user picks the vehicle and
 * two icons and, when AppSett.pro is set, preset odometer, counter, volume, cost, note and flags.
 * onCreate reads the widget id from the launch intent, sets a cancelled result in advance, loads
 * the vehicle list from the database into a spinner, and enables the preset fields only in pro
 * mode. Pressing the add button parses the fields, stores every setting in the widget_pref
 * SharedPreferences under keys suffixed with the widget id, asks WidgetAdd to draw the widget and
 * returns RESULT_OK. The two icon indexes and image views are static, so they are not tied to a
 * single instance.
 */
package kb2.soft.fuelmanager;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.analytics.tracking.android.EasyTracker;

public class ActivityWidgetConfig extends SherlockFragmentActivity implements View.OnClickListener {

    /**
     * Stays INVALID_APPWIDGET_ID unless the launch intent carries a widget id.
     */
    int widgetID = AppWidgetManager.INVALID_APPWIDGET_ID;

    /**
     * Result intent carrying the widget id; it is returned as cancelled until the add button
     * succeeds.
     */
    Intent resultValue;

    SharedPreferences sp;

    private Spinner spVehicles;

    /**
     * vehicles and veh_id are parallel arrays indexed by spinner position, holding the vehicle
     * names and database ids.
     */
    private String[] vehicles;

    private int[] veh_id;

    protected String sel_veh_name;

    protected long sel_veh_id;

    protected int sel_veh_pos;

    /**
     * SharedPreferences file name and key prefixes. Each key is a prefix plus the widget id, so
     * widget 42 stores its vehicle under widget_vehicle_42.
     */
    public static final String WIDGET_PREF = "widget_pref";
    public static final String WIDGET_ID = "widget_id_";
    public static final String WIDGET_MAIN_ICON = "widget_main_icon_";
    public static final String WIDGET_TOP_ICON = "widget_top_icon_";
    public static final String WIDGET_VEHICLE = "widget_vehicle_";
    public static final String WIDGET_ODOMETER = "widget_odometer_";
    public static final String WIDGET_COUNTER = "widget_counter_";
    public static final String WIDGET_VOLUME = "widget_volume_";
    public static final String WIDGET_COST = "widget_cost_";
    public static final String WIDGET_NOTE = "widget_note_";
    public static final String WIDGET_FULL = "widget_full_";
    public static final String WIDGET_MARK = "widget_mark_";

    /**
     * Static, so they outlive an instance. onDestroy nulls the views so they do not keep the
     * destroyed layout, while the icon counts keep their last value for the next configuration.
     */
    static ImageView ivWidgetMainIcon;
    static ImageView ivWidgetTopIcon;
    static int main_icon_count = 0;
    static int top_icon_count = 0;

    EditText etWidgetNote;
    EditText etWidgetOdometer;
    EditText etWidgetCounter;
    EditText etWidgetVolume;
    EditText etWidgetCost;
    CheckBox chbWidgetFull;
    CheckBox chbWidgetMark;
    Button btnWidgetPro;
    TextView tvHeaderPreload;
    DialogFragmentIconSelect dlg_main_icon_select;
    DialogFragmentIconSelect dlg_top_icon_select;

    final String LOG_TAG = "myLogs";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onCreate");
        super.onCreate(savedInstanceState);
        Log.d(LOG_TAG, "onCreate config");
        EasyTracker.getInstance(this).activityStart(this);

        dlg_main_icon_select = DialogFragmentIconSelect.newInstance(2, this);
        dlg_top_icon_select = DialogFragmentIconSelect.newInstance(3, this);

        // Called before any AppSett value is read below.
        ActivitySettings.readPreference(getBaseContext());

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            widgetID = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // Without a valid widget id there is nothing to configure, so the activity is finished.
        if (widgetID == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }

        resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
        // Set early, so leaving the screen with back reports RESULT_CANCELED and the widget host
        // drops the widget.
        setResult(RESULT_CANCELED, resultValue);

        setContentView(R.layout.widget_config);

        tvHeaderPreload = (TextView) findViewById(R.id.tvHeaderPreload);
        ivWidgetMainIcon = (ImageView) findViewById(R.id.ivWidgetMainIcon);
        // The icon is found by adding the stored index to the id of background_01, so those
        // drawables need consecutive ids; the same holds for over_01 below.
        int resId = getBaseContext().getResources().getIdentifier("background_" + "01", "drawable", getBaseContext().getPackageName());
        ivWidgetMainIcon.setImageDrawable(getResources().getDrawable(resId + main_icon_count));
        ivWidgetMainIcon.setOnClickListener(this);
        ivWidgetTopIcon = (ImageView) findViewById(R.id.ivWidgetTopIcon);
        resId = getBaseContext().getResources().getIdentifier("over_" + "01", "drawable", getBaseContext().getPackageName());
        ivWidgetTopIcon.setImageDrawable(getResources().getDrawable(resId + top_icon_count));
        ivWidgetTopIcon.setOnClickListener(this);

        spVehicles = (Spinner) findViewById(R.id.spWidgetVehicle);
        // The database is opened only to read the vehicle list, and it is closed again after the
        // spinner is filled.
        ActivityMain.setDB(getBaseContext());
        ActivityMain.openDB();
        Cursor vehData = ActivityMain.db.getAllVehData();
        if (vehData != null) {
            vehData.moveToFirst();
            // With an empty cursor both arrays have length 0 and the loop does not run.
            vehicles = vehData.getCount() > 0 ? new String[vehData.getCount()] : new String[0];
            veh_id = vehData.getCount() > 0 ? new int[vehData.getCount()] : new int[0];
            for (int i = 0; i < vehData.getCount(); i++) {
                // Column 0 holds the vehicle id as text and column 1 holds its name.
                veh_id[i] = Integer.valueOf(vehData.getString(0));
                vehicles[i] = vehData.getString(1);
                vehData.moveToNext();
            }
            vehData.close();
            CustomSpinnerAdapter mSpinnerAdapter = new CustomSpinnerAdapter(getBaseContext(), android.R.layout.simple_spinner_dropdown_item, vehicles, getBaseContext().getResources().getText(R.string.sett_import_receiver_file).toString());
            spVehicles.setAdapter(mSpinnerAdapter);
            spVehicles.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View itemSelected, int position, long id) {
                    // All three selection fields follow the spinner position; only the position is
                    // saved with the widget.
                    sel_veh_id = veh_id[position];
                    sel_veh_pos = position;
                    sel_veh_name = vehicles[position];
                    Log.d(LOG_TAG, ">>>receiver_id = " + sel_veh_name + " = " + String.valueOf(sel_veh_id));
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });
            // Pro mode starts on the first vehicle, otherwise on the last one in the list.
            spVehicles.setSelection(AppSett.pro ? 0 : veh_id.length - 1);
        }
        ActivityMain.closeDB();
        etWidgetNote = (EditText) findViewById(R.id.etWidgetNote);
        etWidgetOdometer = (EditText) findViewById(R.id.etWidgetOdometer);
        etWidgetCounter = (EditText) findViewById(R.id.etWidgetCounter);
        etWidgetVolume = (EditText) findViewById(R.id.etWidgetVolume);
        etWidgetCost = (EditText) findViewById(R.id.etWidgetCost);
        chbWidgetFull = (CheckBox) findViewById(R.id.chbWidgetFull);
        chbWidgetMark = (CheckBox) findViewById(R.id.chbWidgetMark);
        btnWidgetPro = (Button) findViewById(R.id.btnWidgetPro);
        ((TextView) findViewById(R.id.tvWidgetOdometerUnit)).setText(AppSett.unit_mileage);
        ((TextView) findViewById(R.id.tvWidgetCounterUnit)).setText(AppSett.unit_mileage);
        ((TextView) findViewById(R.id.tvWidgetVolumeUnit)).setText(AppSett.unit_volume);
        ((TextView) findViewById(R.id.tvWidgetCostUnit)).setText(AppSett.unit_currency);

        // Preset fields can be edited only in pro mode; otherwise the button leading to
        // ActivityPro is shown instead.
        etWidgetNote.setEnabled(AppSett.pro);
        etWidgetOdometer.setEnabled(AppSett.pro);
        etWidgetCounter.setEnabled(AppSett.pro);
        etWidgetVolume.setEnabled(AppSett.pro);
        etWidgetCost.setEnabled(AppSett.pro);
        chbWidgetFull.setEnabled(AppSett.pro);
        chbWidgetMark.setEnabled(AppSett.pro);
        btnWidgetPro.setVisibility(AppSett.pro ? View.GONE : View.VISIBLE);

        if (AppSett.pro) tvHeaderPreload.setText(getResources().getString(R.string.wd_preload_header_pro));
    }

    @Override
    public void onClick(View v) {
        Log.d(LOG_TAG, "onClick");

        // The two icons open their picker dialogs, the pro button opens ActivityPro, and the add
        // button saves and closes.
        switch (v.getId()) {
            case R.id.ivWidgetMainIcon:
                dlg_main_icon_select.show(getSupportFragmentManager(), "dlg_main_icon_select");
                break;
            case R.id.ivWidgetTopIcon:
                dlg_top_icon_select.show(getSupportFragmentManager(), "dlg_top_icon_select");
                break;
            case R.id.btnWidgetPro:
                Intent intent = new Intent(getBaseContext(), ActivityPro.class);
                startActivity(intent);
                break;
            case R.id.btnWidgetAdd:
                int odometer = 0;
                int counter = 0;
                float volume = 0;
                float cost = 0;
                // An empty field counts as 0. Text that is not a number keeps the screen open
                // without saving.
                try {
                    if (etWidgetOdometer.getText().toString().length() > 0) {
                        // Parsed as a double and truncated, so "12345.7" is stored as 12345; the
                        // counter field accepts whole numbers only.
                        odometer = (int) Double.parseDouble(etWidgetOdometer.getText().toString());
                    }
                    if (etWidgetCounter.getText().toString().length() > 0) {
                        counter = Integer.parseInt(etWidgetCounter.getText().toString());
                    }
                    if (etWidgetVolume.getText().toString().length() > 0) {
                        volume = Float.parseFloat(etWidgetVolume.getText().toString());
                    }
                    if (etWidgetCost.getText().toString().length() > 0) {
                        cost = Float.parseFloat(etWidgetCost.getText().toString());
                    }
                } catch (NumberFormatException e) {
                    Log.d(LOG_TAG, "invalid number " + e.getMessage());
                    break;
                }
                SharedPreferences sp = getSharedPreferences(WIDGET_PREF, MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putInt(WIDGET_ID + widgetID, widgetID);
                editor.putInt(WIDGET_MAIN_ICON + widgetID, main_icon_count);
                editor.putInt(WIDGET_TOP_ICON + widgetID, top_icon_count);
                // The spinner position, not the database id, is stored for the vehicle.
                editor.putInt(WIDGET_VEHICLE + widgetID, sel_veh_pos);
                editor.putInt(WIDGET_ODOMETER + widgetID, odometer);
                editor.putInt(WIDGET_COUNTER + widgetID, counter);
                editor.putFloat(WIDGET_VOLUME + widgetID, volume);
                editor.putFloat(WIDGET_COST + widgetID, cost);
                editor.putString(WIDGET_NOTE + widgetID, etWidgetNote.getText().toString());
                editor.putBoolean(WIDGET_FULL + widgetID, chbWidgetFull.isChecked());
                editor.putBoolean(WIDGET_MARK + widgetID, chbWidgetMark.isChecked());
                // commit writes synchronously, so the settings are stored before updateWidget
                // runs.
                editor.commit();
                WidgetAdd.updateWidget(this, AppWidgetManager.getInstance(this), widgetID);
                // Replaces the cancelled result set in onCreate, so the host keeps the widget.
                setResult(RESULT_OK, resultValue);
                Log.d(LOG_TAG, "finish config " + widgetID);
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the tracking started in onCreate.
        EasyTracker.getInstance(this).activityStop(this);
        ivWidgetMainIcon = null;
        ivWidgetTopIcon = null;
        super.onDestroy();
    }

}
