/*
 * Lets the user edit the reminder settings kept in the static AppSett fields: popup and push
 * reminders with day, week and month flags, a push time, and calendar reminders tied to one device
 * calendar. onCreate wires listeners first and then loads the stored values into the widgets, with
 * the manual flag held false so that the calendar switch and the checkbox listener do not write
 * back during that load. Turning calendar reminders on goes through wantCalendarEnable, which asks
 * for the calendar permissions and starts ServiceCalPreparing; its broadcast triggers
 * initCalendarList to fill the calendar spinner. Leaving by back or by the toolbar up arrow both
 * run saveChanges.
 */
package kb2.soft.carexpenses;

import android.Manifest;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

import kb2.soft.carexpenses.common.AddData;
import kb2.soft.carexpenses.common.AppConst;
import kb2.soft.carexpenses.common.AppSett;
import kb2.soft.carexpenses.custom.CustomSpinnerAdapter;
import kb2.soft.carexpenses.obj.ItemCal;
import kb2.soft.carexpenses.services.ServiceCalPreparing;

public class ActivitySettNotify extends AppCompatActivity
        implements ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Each switch gates its own group of checkboxes; a switch that is off keeps its checkboxes
     * disabled and unchecked.
     */
    private Switch swReminderPopup, swReminderCalendar, swReminderPush;
    private CheckBox chbReminderPopupDay, chbReminderPopupWeek, chbReminderPopupMonth,
            chbReminderPushDay, chbReminderPushWeek, chbReminderPushMonth;
    private TextView tvReminderPushTime;
    private Spinner spCalendar;
    /**
     * Calendars in the same order as the spinner titles, so a spinner position indexes straight
     * into this list.
     */
    ArrayList<ItemCal> CALS;
    private Tracker mTracker;
    /**
     * False while onCreate loads stored values, true afterwards; the calendar switch listener and
     * the shared checkbox listener act only when it is true.
     */
    private boolean manual = false;
    private BroadcastReceiver br;

    /**
     * Spinner position of the chosen calendar; initCalendarList resets it to 0 when it falls
     * outside the current list.
     */
    private int selected_cal = 0;

    /**
     * Enables calendar reminders when both calendar permissions are held, or on API levels below
     * 23 where they are granted at install; by operator precedence the test reads (READ and WRITE)
     * or old API. Otherwise it requests the permissions with code 2, and
     * onRequestPermissionsResult calls this method again on a grant.
     */
    private void wantCalendarEnable(){
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR)
                == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALENDAR)
                == PackageManager.PERMISSION_GRANTED || Build.VERSION.SDK_INT< 23) {
            // Set before setChecked, so the calendar switch listener that setChecked may fire sees
            // enabled equal to isChecked and does not call back into this method.
            AppSett.ReminderCalendar.enabled = true;
            swReminderCalendar.setChecked(AppSett.ReminderCalendar.enabled);
            if(AppSett.ReminderCalendar.enabled) {
                spCalendar.setVisibility(View.VISIBLE);
                // Task 0 asks the service to prepare the calendar list; the receiver registered in
                // onCreate runs initCalendarList when the service broadcasts back.
                startService(new Intent(this, ServiceCalPreparing.class)
                        .putExtra("calendar_task", 0));
            }
            else
                spCalendar.setVisibility(View.GONE);
        } else {
            ActivityCompat.requestPermissions(this,
                    AppConst.PERMISSIONS_CALENDAR,
                    2);
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver at the end of onCreate.
        unregisterReceiver(br);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 2) {
            // An empty result array, which comes back when the request is interrupted, counts as a
            // denial; one denied permission out of two also counts as a denial.
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) granted = false;
            }
            if (granted) {
                // The permission check now passes, so this call enables the reminder instead of
                // asking again.
                wantCalendarEnable();
            } else {
                // Turns the reminder off in both the settings and the switch, so the switch does
                // not stay on without permission.
                AppSett.ReminderCalendar.enabled = false;
                swReminderCalendar.setChecked(false);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so that it applies to the views inflated
        // below.
        setTheme(AppConst.theme_id[AppSett.theme]);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sett_notifies);

        ApplicationAnalytics application = (ApplicationAnalytics) getApplication();
        mTracker = application.getDefaultTracker();

        Toolbar toolBar = (Toolbar) findViewById(R.id.toolbar);
        if (toolBar != null) {
            setSupportActionBar(toolBar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(R.string.reminders_settings_title);
                getSupportActionBar().setHomeButtonEnabled(true);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_toolbar_revers);
            }
        }

        swReminderPopup = (Switch) findViewById(R.id.swReminderPopup);
        swReminderPush = (Switch) findViewById(R.id.swReminderPush);
        swReminderCalendar = (Switch) findViewById(R.id.swReminderCalendar);

        chbReminderPopupDay = (CheckBox) findViewById(R.id.chbReminderPopupDay);
        chbReminderPopupWeek = (CheckBox) findViewById(R.id.chbReminderPopupWeek);
        chbReminderPopupMonth = (CheckBox) findViewById(R.id.chbReminderPopupMonth);
        chbReminderPushDay = (CheckBox) findViewById(R.id.chbReminderPushDay);
        chbReminderPushWeek = (CheckBox) findViewById(R.id.chbReminderPushWeek);
        chbReminderPushMonth = (CheckBox) findViewById(R.id.chbReminderPushMonth);

        tvReminderPushTime = (TextView) findViewById(R.id.tvReminderPushTime);
        spCalendar = (Spinner) findViewById(R.id.spCalendar);
        spCalendar.setVisibility(View.GONE);

        swReminderPopup.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    // When the feature needs pro and the app is not pro, the event is logged, the
                    // pro screen opens and the switch is forced back off; isChecked is cleared so
                    // the rest of the listener behaves as if the user had switched it off.
                    if(AppSett.ReminderPopup.pro_check && !AppConfig.pro){
                        mTracker.send(new HitBuilders.EventBuilder().setCategory("r_GoPro")
                                .setAction("Enable Popup").setValue(25).build());

                        Intent intent = new Intent(getBaseContext(),
                                ActivityPro.class);
                        startActivity(intent);
                        isChecked = false;
                        swReminderPopup.setChecked(false);
                    }
                }
                if(AppSett.ReminderPopup.enabled!=isChecked){
                    AppSett.ReminderPopup.enabled = isChecked;
                }
                chbReminderPopupDay.setEnabled(isChecked);
                chbReminderPopupWeek.setEnabled(isChecked);
                chbReminderPopupMonth.setEnabled(isChecked);
                // Clearing the checkboxes fires the shared checkbox listener, which with the
                // section now disabled stores false for its flags.
                if (!isChecked) {
                    chbReminderPopupDay.setChecked(false);
                    chbReminderPopupWeek.setChecked(false);
                    chbReminderPopupMonth.setChecked(false);
                }
            }
        });
        swReminderPush.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    if(AppSett.ReminderPush.pro_check && !AppConfig.pro){
                        mTracker.send(new HitBuilders.EventBuilder().setCategory("r_GoPro")
                                .setAction("Enable Push").setValue(25).build());

                        Intent intent = new Intent(getBaseContext(),
                                ActivityPro.class);
                        startActivity(intent);
                        isChecked = false;
                        swReminderPush.setChecked(false);
                    }
                }
                if(AppSett.ReminderPush.enabled!=isChecked){
                    AppSett.ReminderPush.enabled = isChecked;
                }
                chbReminderPushDay.setEnabled(isChecked);
                chbReminderPushWeek.setEnabled(isChecked);
                chbReminderPushMonth.setEnabled(isChecked);
                // The push time label is shown only while push reminders are on.
                tvReminderPushTime.setVisibility(isChecked?View.VISIBLE:View.GONE);
                if(!isChecked){
                    chbReminderPushDay.setChecked(false);
                    chbReminderPushWeek.setChecked(false);
                    chbReminderPushMonth.setChecked(false);
                }
            }
        });
        swReminderCalendar.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (manual) {
                    if(isChecked){
                        if(AppSett.ReminderCalendar.pro_check && !AppConfig.pro){
                            mTracker.send(new HitBuilders.EventBuilder().setCategory("r_GoPro")
                                    .setAction("Enable Calendar").setValue(25).build());

                            Intent intent = new Intent(getBaseContext(),
                                    ActivityPro.class);
                            startActivity(intent);
                            isChecked = false;
                            AppSett.ReminderCalendar.enabled = false;
                            swReminderCalendar.setChecked(false);
                        }
                        // Reaches wantCalendarEnable only when the setting is off and the switch
                        // is now on, which keeps the setChecked inside wantCalendarEnable from
                        // recursing.
                        if(AppSett.ReminderCalendar.enabled!=isChecked){
                            if(isChecked) {
                                wantCalendarEnable();
                            }
                        }
                    }else{
                            // Handles both the user switching off and the forced uncheck from the
                            // pro branch above.
                            AppSett.ReminderCalendar.enabled = false;
                            swReminderCalendar.setChecked(false);
                    }
                }
            }
        });
        // Shared by all six checkboxes; on any change it recomputes every flag as its section
        // switch AND its checkbox. For example, with push off and the push Day box still ticked,
        // ReminderPush.day is stored as false.
        CompoundButton.OnCheckedChangeListener OnCheck = new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (manual) {
                    if(AppSett.ReminderPopup.day !=(AppSett.ReminderPopup.enabled && chbReminderPopupDay.isChecked()))
                        AppSett.ReminderPopup.day = AppSett.ReminderPopup.enabled && chbReminderPopupDay.isChecked();
                    if(AppSett.ReminderPopup.week !=(AppSett.ReminderPopup.enabled && chbReminderPopupWeek.isChecked()))
                        AppSett.ReminderPopup.week = AppSett.ReminderPopup.enabled && chbReminderPopupWeek.isChecked();
                    if(AppSett.ReminderPopup.month !=(AppSett.ReminderPopup.enabled && chbReminderPopupMonth.isChecked()))
                        AppSett.ReminderPopup.month = AppSett.ReminderPopup.enabled && chbReminderPopupMonth.isChecked();
                    if(AppSett.ReminderPush.day !=(AppSett.ReminderPush.enabled && chbReminderPushDay.isChecked()))
                        AppSett.ReminderPush.day = AppSett.ReminderPush.enabled && chbReminderPushDay.isChecked();
                    if(AppSett.ReminderPush.week !=(AppSett.ReminderPush.enabled && chbReminderPushWeek.isChecked()))
                        AppSett.ReminderPush.week = AppSett.ReminderPush.enabled && chbReminderPushWeek.isChecked();
                    if(AppSett.ReminderPush.month !=(AppSett.ReminderPush.enabled && chbReminderPushMonth.isChecked()))
                        AppSett.ReminderPush.month = AppSett.ReminderPush.enabled && chbReminderPushMonth.isChecked();
                }
            }
        };

        chbReminderPopupDay.setOnCheckedChangeListener(OnCheck);
        chbReminderPopupWeek.setOnCheckedChangeListener(OnCheck);
        chbReminderPopupMonth.setOnCheckedChangeListener(OnCheck);
        chbReminderPushDay.setOnCheckedChangeListener(OnCheck);
        chbReminderPushWeek.setOnCheckedChangeListener(OnCheck);
        chbReminderPushMonth.setOnCheckedChangeListener(OnCheck);

        // Listeners are already attached, so these calls run the popup and push listeners for any
        // switch whose stored value is true; CompoundButton notifies only on a change, so a stored
        // false triggers nothing.
        swReminderPopup.setChecked(AppSett.ReminderPopup.enabled);
        swReminderPush.setChecked(AppSett.ReminderPush.enabled);
        swReminderCalendar.setChecked(AppSett.ReminderCalendar.enabled);

        chbReminderPopupDay.setEnabled(AppSett.ReminderPopup.enabled);
        chbReminderPopupWeek.setEnabled(AppSett.ReminderPopup.enabled);
        chbReminderPopupMonth.setEnabled(AppSett.ReminderPopup.enabled);
        chbReminderPushDay.setEnabled(AppSett.ReminderPush.enabled);
        chbReminderPushWeek.setEnabled(AppSett.ReminderPush.enabled);
        chbReminderPushMonth.setEnabled(AppSett.ReminderPush.enabled);
        tvReminderPushTime.setVisibility(AppSett.ReminderPush.enabled?View.VISIBLE:View.GONE);

        // A checkbox is shown as ticked only when its section is enabled and the stored flag is
        // set.
        chbReminderPopupDay.setChecked(chbReminderPopupDay.isEnabled()?AppSett.ReminderPopup.day:false);
        chbReminderPopupWeek.setChecked(chbReminderPopupWeek.isEnabled()?AppSett.ReminderPopup.week:false);
        chbReminderPopupMonth.setChecked(chbReminderPopupMonth.isEnabled()?AppSett.ReminderPopup.month:false);
        chbReminderPushDay.setChecked(chbReminderPushDay.isEnabled()?AppSett.ReminderPush.day:false);
        chbReminderPushWeek.setChecked(chbReminderPushWeek.isEnabled()?AppSett.ReminderPush.week:false);
        chbReminderPushMonth.setChecked(chbReminderPushMonth.isEnabled()?AppSett.ReminderPush.month:false);

        updateTimeView();
        tvReminderPushTime.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The dialog opens at the stored push time in 24-hour mode, so myCallBack receives
                // hours from 0 to 23.
                TimePickerDialog tpd = new TimePickerDialog(ActivitySettNotify.this, myCallBack,
                        AppSett.ReminderPush.hour, AppSett.ReminderPush.minute, true);
                tpd.show();
            }
        });
        // Checks the permissions again at startup, so a permission revoked since the last visit is
        // requested again instead of being assumed.
        if (AppSett.ReminderCalendar.enabled) {
            wantCalendarEnable();
        }
        // From here on the calendar switch and checkbox changes come from the user and are written
        // back to AppSett.
        manual = true;
        // the calendar list is filled once ServiceCalPreparing reports back
        br = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                initCalendarList();
            }
        };
        IntentFilter intentFilter = new IntentFilter("kb2.soft.carexpenses.service_back_broadcast_cal_list_preparing");
        registerReceiver(br, intentFilter);
    }

    /**
     * Stores the chosen push time and refreshes the label; nothing is persisted until saveChanges
     * runs.
     */
    TimePickerDialog.OnTimeSetListener myCallBack = new TimePickerDialog.OnTimeSetListener() {
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            AppSett.ReminderPush.hour = hourOfDay;
            AppSett.ReminderPush.minute = minute;
            updateTimeView();
        }
    };

    /**
     * Builds the label as the localized caption followed by the time as zero-padded HH:MM, e.g.
     * hour 7 and minute 5 give "07:05", and hour 14 and minute 30 give "14:30".
     */
    private void updateTimeView() {
        String hour = "";
        if (AppSett.ReminderPush.hour < 10) {
            hour = "0" + Integer.toString(AppSett.ReminderPush.hour);
        }
        else {
            hour = Integer.toString(AppSett.ReminderPush.hour);
        }

        String minute = "";
        if (AppSett.ReminderPush.minute < 10) {
            minute = "0" + Integer.toString(AppSett.ReminderPush.minute);
        }
        else {
            minute = Integer.toString(AppSett.ReminderPush.minute);
        }

        String push_time = getResources().getString(R.string.reminder_push_time) + " - " + hour + ":"
                + minute;

        tvReminderPushTime.setText(push_time);
    }
    /**
     * Reads the calendars sorted by account type and then display name, and fills CALS and the
     * spinner titles in that same order so that position i in the spinner is CALS.get(i).
     */
    private void initCalendarList(){
        AddData.openDB();
        final String SortOption = "account_type, calendar_display_name";
        Cursor cursor = AddData.db.getCalSorted(SortOption);
        final int rows = cursor.getCount();
        // With no rows, the cursor is closed, the spinner is hidden and CALS keeps its previous
        // contents.
        if(rows>0) {
            cursor.moveToFirst();
            CALS = new ArrayList<>();
            ItemCal CAL;

            String[] titles = new String[rows];

            for(int i=0; i<rows; i++) {
                CAL = new ItemCal();
                CAL.read(cursor);
                CALS.add(CAL);

                // A title is shown as "account type: display name".
                titles[i] = CAL.ACCOUNT_TYPE +": "+
                        CAL.CALENDAR_DISPLAY_NAME;

                // When no calendar matches the stored id, selected_cal keeps its earlier value,
                // and the bounds check below resets it to 0 if it no longer fits the list.
                if (CAL.ID_CAL == AppSett.ReminderCalendar.id_calendar)
                    selected_cal = i;
                cursor.moveToNext();
            }
            cursor.close();
            if(selected_cal >= CALS.size()) {
                selected_cal = 0;
            }

            CustomSpinnerAdapter ar_adapter = new CustomSpinnerAdapter(this, titles, false);
            spCalendar.setAdapter(ar_adapter);
            spCalendar.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    selected_cal = position;
                    // The stored calendar id comes from the list position, so the spinner and CALS
                    // must stay in the same order.
                    AppSett.ReminderCalendar.id_calendar = CALS.get(position).ID_CAL;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            spCalendar.setVisibility(View.VISIBLE);
            // The selection is made after the listener is attached, so the listener stores the id
            // of whichever calendar ends up selected.
            spCalendar.setSelection(selected_cal);
        }else {
            cursor.close();
            spCalendar.setVisibility(View.GONE);
        }
    }

    /**
     * Only raises the AddData flags and calls AddData.Result; the AppSett fields were already
     * changed in place by the listeners.
     */
    private void saveChanges() {
        AddData.NEED_SETT_REWRITE = true;
        AddData.NEED_RECALC_NOTIFY = true;
        AddData.RESULT_SUCCESS = true;
        AddData.Result();
    }

    @Override
    public void onBackPressed() {
        // Runs saveChanges before the default back handling finishes the activity.
        saveChanges();
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar up arrow also runs saveChanges, so both ways out handle the edits the
            // same way.
            saveChanges();
            finish();
            return true;
        }
        // Other menu items are left to default handling.
        return false;
    }
}
