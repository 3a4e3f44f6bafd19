/*
 * Provides the screen for adding or editing one fuel refill record, which lives in the shared
 * static AddData.FUEL. onCreate binds the views and loads fuel types and currencies between
 * AddData.openDB and AddData.closeDB. It then attaches listeners that parse each field back into
 * AddData.FUEL and call setChangedWithCalc whenever a stored value differs. Volume, price per unit
 * and total cost are linked: checkEdits derives the third value from the two fields typed most
 * recently, and updateCostValues stores all three in the base currency. Every save path (floating
 * button, menu item, keyboard Done, back-key dialog) runs through successFuel, which validates
 * with checkFields and then calls AddData.Result.
 */
package kb2.soft.carexpenses;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import kb2.soft.carexpenses.common.AddData;
import kb2.soft.carexpenses.common.AppConst;
import kb2.soft.carexpenses.common.AppSett;
import kb2.soft.carexpenses.custom.CustomAutoCompleteTextView;
import kb2.soft.carexpenses.custom.CustomSpinnerAdapter;
import kb2.soft.carexpenses.dialog.DatePickerFragment;
import kb2.soft.carexpenses.dialog.DialogTireCalc;
import kb2.soft.carexpenses.obj.ItemFuelType;
import kb2.soft.carexpenses.tool.UtilCalendar;
import kb2.soft.carexpenses.tool.UtilString;

public class ActivityAddFuel extends AppCompatActivity {

    // tool bar
    private Toolbar toolBar;

    private EditText etFuelDate;
    private EditText etFuelMileage;
    private EditText etFuelVolume;
    private EditText etFuelVolumerest;
    private EditText etFuelVolumeCost;
    private EditText etFuelCost;
    private EditText etFuelNote;
    private TextInputLayout tilFuelMileage;
    private TextInputLayout tilFuelVolume;
    private TextInputLayout tilFuelVolumerest;
    private TextInputLayout tilFuelVolumeCost;
    private TextInputLayout tilFuelCost;
    private CheckBox chbFuelFull;
    private CheckBox chbFuelControlPoint;
    private CheckBox chbFuelVolumerest;
    private CheckBox chbFuelMissed;

    private LinearLayout llFuelVolumerest;
    private ImageView ivFuelVolume;
    private ImageView ivFuelVolumeFirst;
    private ImageView ivFuelVolumeSecond;
    private ImageView ivFuelOdometer;
    private ImageView ivFuelCounter;
    private ImageView ivFuelTireCalc;
    private TextView tvFuelCostUnit;

    /**
     * Codes for the three linked money fields, kept in the changedPrevPrev/changedPrev/changedLast
     * history. EDIT_NONE (5) matches the starting value of those fields, so an empty history reads
     * as "nothing typed yet".
     */
    private final int EDIT_VOLUME = 0;
    private final int EDIT_VOLUMECOST = 1;
    private final int EDIT_COST = 2;
    private final int EDIT_NONE = 5;

    /**
     * Parallel arrays indexed by currency spinner position. Slot 0 is the base currency, with both
     * factors set to 1. Slots from 1 come from database columns 4 and 5. A base amount is shown as
     * equal * base / equal_orig and turned back into base as equal_orig * shown / equal. For
     * example, equal 2 and equal_orig 1 show a base price of 10 as 20.
     */
    private String[] money_type;
    private float[] equal;
    private float[] equal_orig;

    private AlertDialog alert_dlg_MileageInputType;
    private AlertDialog alert_dlg_TireCalc;
    private DialogFragment DialogDatePicker;

    private String mileage_hint_base = "";
    private String mileage_hint_digit = "";

    /**
     * Three-step history of the money fields the user typed most recently, oldest first.
     * updateLastEnteredField shifts it and checkEdits uses it to choose which field to derive.
     */
    private int changedPrevPrev = 5;
    private int changedPrev = 5;
    private int changedLast = 5;
    /**
     * Parallel to the fuel type spinner positions: the last known price (column 4), the type id
     * (column 0) and the tank number (column 3) of each type.
     */
    private float[] fuel_last_price;
    private int[] fuel_type_id;
    private int[] fuel_tank;
    /**
     * Receives the date picker result. Only a date whose millisecond value differs from the stored
     * calendar marks the record changed and rewrites the date field, so confirming the same day
     * leaves the change flags alone.
     */
    private DatePickerDialog.OnDateSetListener myCallBack = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

            Calendar DATE_CALENDAR = UtilCalendar.setDate(dayOfMonth, monthOfYear, year);

            if (AddData.FUEL.DATE_CALENDAR.getTimeInMillis() != DATE_CALENDAR.getTimeInMillis()) {
                AddData.FUEL.setChangedWithCalc();
                AddData.FUEL.DATE_CALENDAR = DATE_CALENDAR;
                etFuelDate.setText(UtilString.DateFormat(AddData.FUEL.DATE_CALENDAR,
                        AppSett.date_format, AppSett.date_separator));
            }
        }
    };
    /**
     * Re-entrancy guard. Text set by checkEdits fires the watchers again, and while this is true
     * those nested calls skip the history update and the recalculation, though updateCostValues
     * still runs for them.
     */
    private boolean change = false;
    private int fuel_tank_selected = 0;
    private int fuel_type_selected = 0;
    private int fuel_type_id_selected = 0;
    private int money_type_selected = 0;
    /**
     * Set on the first fuel type spinner selection. Until then updateLastEnteredField records
     * history but never calls checkEdits, so values filled in while the screen is being built
     * derive nothing.
     */
    private boolean inited = false;
    private DialogTireCalc dlg_TireCalc;

    // analytics tracker
    private Tracker mTracker;

    /**
     * Shows the save item only when AppSett.show_bar_add is set, and the delete item only when an
     * existing record is being edited (ADD_NO_EDIT false).
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_fuel_record_edit_menu, menu);

        MenuItem item_save = menu.findItem(R.id.activity_fuel_record_menu_save);
        item_save.setVisible(AppSett.show_bar_add);

        MenuItem item_delete = menu.findItem(R.id.activity_fuel_record_menu_delete);
        item_delete.setVisible(!AddData.FUEL.ADD_NO_EDIT);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Unknown items return false so the framework can handle them. The home button closes the
        // screen directly, without the unsaved-changes prompt that the back key shows.
        boolean result = true;

        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.activity_fuel_record_menu_delete) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.delete_confirm)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            // The screen is closed first and RESULT_LIST_FROM_FIRST is cleared
                            // before AddData.Do performs the requested action. The copy item
                            // follows the same order.
                            finish();
                            AddData.RESULT_LIST_FROM_FIRST = false;
                            AddData.Do(ActivityAddFuel.this, 5, 4);
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                }
            }).create().show();
        } else if (item.getItemId() == R.id.activity_fuel_record_menu_copy) {
            AddData.RESULT_LIST_FROM_FIRST = false;
            finish();
            AddData.Do(this, 6, 4);
        } else if (item.getItemId() == R.id.activity_fuel_record_menu_save) {
            successFuel();
        } else {
            result = false;
        }

        return result;
    }

    @Override
    public boolean onKeyUp(int keyCode, @NonNull KeyEvent event) {
        boolean processed;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // When editing, the checkbox states are folded into MARK first, so a checkbox-only
            // change also counts as unsaved. The dialog then offers save, cancel (stay on the
            // screen) or close (discard the changes).
            if (!AddData.FUEL.ADD_NO_EDIT) checkMarkFields();
            if (AddData.FUEL.isChanged()) {
                new AlertDialog.Builder(this).setMessage(R.string.changes_not_saved)
                        .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface arg0, int arg1) {
                                successFuel();
                            }
                        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                    }
                }).setNeutralButton(R.string.close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        finish();
                    }
                }).create().show();
            } else {
                finish();
            }
            processed = true;
        } else {
            processed = super.onKeyUp(keyCode, event);
        }

        return processed;
    }

    @SuppressLint({"ResourceAsColor", "CutPasteId"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme must be applied before super.onCreate and setContentView, otherwise the
        // inflated views would not use it.
        setTheme(AppConst.theme_id[AppSett.theme]);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_fuel);

        // analytics
        ApplicationAnalytics application = (ApplicationAnalytics) getApplication();
        mTracker = application.getDefaultTracker();

        // TOOL BAR
        toolBar = (Toolbar) findViewById(R.id.toolbar);
        if (toolBar != null) {
            setSupportActionBar(toolBar);
            if (getSupportActionBar() != null) {
                // The title says adding or editing depending on ADD_NO_EDIT, and the subtitle
                // shows the current vehicle's name.
                getSupportActionBar().setTitle(getResources().getText(AddData.FUEL.ADD_NO_EDIT ?
                        R.string.adding : R.string.editing));
                getSupportActionBar().setSubtitle(AddData.CURRENT_VEH.NAME);
                getSupportActionBar().setHomeButtonEnabled(true);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }

        etFuelDate = (EditText) findViewById(R.id.etFuelDate);
        etFuelMileage = (EditText) findViewById(R.id.etFuelMileage);
        etFuelVolume = (EditText) findViewById(R.id.etFuelVolume);
        etFuelVolumerest = (EditText) findViewById(R.id.etFuelVolumerest);
        etFuelVolumeCost = (EditText) findViewById(R.id.etFuelVolumeCost);
        etFuelCost = (EditText) findViewById(R.id.etFuelCost);
        etFuelNote = (EditText) findViewById(R.id.etFuelNote);
        tilFuelMileage = (TextInputLayout) findViewById(R.id.tilFuelMileage);
        tilFuelVolume = (TextInputLayout) findViewById(R.id.tilFuelVolume);
        tilFuelVolumerest = (TextInputLayout) findViewById(R.id.tilFuelVolumerest);
        tilFuelVolumeCost = (TextInputLayout) findViewById(R.id.tilFuelVolumeCost);
        tilFuelCost = (TextInputLayout) findViewById(R.id.tilFuelCost);
        chbFuelFull = (CheckBox) findViewById(R.id.chbFuelFull);
        chbFuelControlPoint = (CheckBox) findViewById(R.id.chbFuelControlPoint);
        chbFuelVolumerest = (CheckBox) findViewById(R.id.chbFuelVolumerest);
        chbFuelMissed = (CheckBox) findViewById(R.id.chbFuelMissed);
        llFuelVolumerest = (LinearLayout) findViewById(R.id.llFuelVolumerest);
        ivFuelVolume = (ImageView) findViewById(R.id.ivFuelVolume);
        ivFuelVolumeFirst = (ImageView) findViewById(R.id.ivFuelVolumeFirst);
        ivFuelVolumeSecond = (ImageView) findViewById(R.id.ivFuelVolumeSecond);
        ivFuelOdometer = (ImageView) findViewById(R.id.ivFuelOdometer);
        ivFuelCounter = (ImageView) findViewById(R.id.ivFuelCounter);
        ivFuelTireCalc = (ImageView) findViewById(R.id.ivFuelTireCalc);

        // Field hints carry the volume unit, for example "Volume, l".
        final String volume_header = getResources().getString(R.string.volume) + ", " + AppSett.unit_volume;
        final String volumerest_header = getResources().getString(R.string.volume_rest) + ", " + AppSett.unit_volume;

        // FLOATING ACTION BUTTON
        final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                successFuel();
            }
        });
        if (AppSett.show_fab_add) fab.show();
        else fab.hide();

        // When editing, the stored mileage is passed through CURRENT_VEH.getMileageEntered before
        // updateMileageField writes it into the field.
        if (!AddData.FUEL.ADD_NO_EDIT) AddData.FUEL.MILEAGE =
                AddData.CURRENT_VEH.getMileageEntered(AddData.FUEL.MILEAGE);

        etFuelMileage.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Validation runs on every keystroke, so errors appear while typing. The parsed value
            // is used only when the field passes both isFieldWithError and isMileageWithLastError;
            // otherwise it counts as 0.
            public void afterTextChanged(Editable s) {
                int PARSED_MILEAGE = 0;
                if (!isFieldWithError(etFuelMileage, checkMileageNeeded(), tilFuelMileage)
                        && !isMileageWithLastError()) {
                    PARSED_MILEAGE = Math.round(getField(etFuelMileage));
                }
                int MILEAGE = 0;
                // Absolute mode stores the typed value as it is. In increment mode a new record
                // adds it to the last mileage (hint 12000 plus 350 gives 12350). An edited record
                // rebases from its clones: clone 12350, increment clone 350 and typed 400 give
                // 12400.
                if (!AddData.FUEL.MIL_ADD && AddData.FUEL.ADD_NO_EDIT) {
                    MILEAGE = PARSED_MILEAGE;
                } else if (!AddData.FUEL.MIL_ADD && !AddData.FUEL.ADD_NO_EDIT) {
                    MILEAGE = PARSED_MILEAGE;
                } else if (AddData.FUEL.MIL_ADD && AddData.FUEL.ADD_NO_EDIT) {
                    MILEAGE = PARSED_MILEAGE + AddData.calcFuel[2].stat_mileage_last_hint;
                } else if (AddData.FUEL.MIL_ADD && !AddData.FUEL.ADD_NO_EDIT) {
                    MILEAGE = AddData.FUEL.MILEAGE_CLONE + PARSED_MILEAGE - AddData.FUEL.MILEAGE_ADD_CLONE;
                }
                if (AddData.FUEL.MILEAGE != MILEAGE) {
                    AddData.FUEL.setChangedWithCalc();
                    AddData.FUEL.MILEAGE = MILEAGE;
                }
            }
        });

        // Lets the user choose between entering an absolute odometer reading and an increment.
        // Each button sets MIL_ADD and rebuilds the field and its hint through updateMileageField.
        alert_dlg_MileageInputType = new AlertDialog.Builder(this)
                .setMessage(R.string.veh_miladd_method_title)
                .setPositiveButton(R.string.mileage, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface arg0, int arg1) {
                        AddData.FUEL.MIL_ADD = false;
                        updateMileageField();
                    }
                }).setNegativeButton(R.string.mileage_add, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface arg0, int arg1) {
                AddData.FUEL.MIL_ADD = true;
                updateMileageField();
            }
        }).create();
        updateMileageField();

        // Both icons open the same mode dialog. updateMileageField shows only one of them at a
        // time, the odometer in absolute mode and the counter in increment mode.
        ivFuelOdometer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alert_dlg_MileageInputType.show();
            }
        });
        ivFuelCounter.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alert_dlg_MileageInputType.show();
            }
        });

        dlg_TireCalc = new DialogTireCalc();
        dlg_TireCalc.setTargetFragment(null, 0);

        // Text field for the mileage coefficient, built in code and placed inside the coefficient
        // dialog with side margins.
        final EditText input = new EditText(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        int margin = (int) getResources().getDimension(R.dimen.dimen_medium);
        lp.setMargins(margin, 0, margin, 0);
        input.setLayoutParams(lp);
        input.setGravity(Gravity.CENTER_HORIZONTAL);
        input.setText(String.valueOf(AddData.FUEL.MIL_COEF));
        alert_dlg_TireCalc = new AlertDialog.Builder(this)
                .setMessage(R.string.veh_mil_coef_title)
                .setView(input)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        // UtilString.ParseFloat is given 1f as its second argument. The
                        // coefficient is stored, and the record marked changed, only when the
                        // parsed value differs from the current one.
                        float MIL_COEF = UtilString.ParseFloat(input.getText().toString(), 1f);
                        if (AddData.FUEL.MIL_COEF != MIL_COEF) {
                            AddData.FUEL.setChangedWithCalc();
                            AddData.FUEL.MIL_COEF = MIL_COEF;
                        }
                    }
                }).setNegativeButton(R.string.calculator, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {

                        // With AppConfig.pro set, the calculator dialog opens. Otherwise an
                        // analytics event is sent and ActivityPro is started instead.
                        if (AppConfig.pro) {
                            dlg_TireCalc.show(ActivityAddFuel.this.getSupportFragmentManager(), "dlg_tire");
                        } else {
                            // analytics
                            mTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("r_GoPro")
                                    .setAction("Fuel Tire")
                                    .setValue(25L)
                                    .build());
                            // start activity PRO
                            Intent intent = new Intent(ActivityAddFuel.this, ActivityPro.class);
                            ActivityAddFuel.this.startActivity(intent);
                        }
                    }
                }).create();
        ivFuelTireCalc.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Refilled on every open so the dialog shows the current coefficient rather than
                // whatever text was left from an earlier visit.
                input.setText(String.valueOf(AddData.FUEL.MIL_COEF));
                alert_dlg_TireCalc.show();
            }
        });

        findViewById(R.id.llFuelDate).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A new picker fragment is created each time, seeded with the stored date. Its
                // result arrives in myCallBack.
                DialogDatePicker = DatePickerFragment.newInstance(
                        AddData.FUEL.DATE_CALENDAR,
                        myCallBack);
                DialogDatePicker.show(getSupportFragmentManager(), "datePicker");
            }
        });

        tilFuelVolume.setHint(volume_header);
        tilFuelVolumerest.setHint(volumerest_header);

        tvFuelCostUnit = (TextView) findViewById(R.id.tvFuelCostUnit);
        Spinner spFuelCostUnit = (Spinner) findViewById(R.id.spFuelCostUnit);
        Spinner spFuelVolume = (Spinner) findViewById(R.id.spFuelVolume);

        Cursor cursor;

        // FUEL TYPES
        fuel_type_id_selected = 0;
        // A defined type uses ID_FUELTYPE directly. Otherwise ID_TYPE_PARSED is converted only
        // when it is one or two characters long ("7" gives 7, "123" gives 0), and 0 is used when
        // it is absent.
        if (AddData.FUEL.TYPE_DEFINED) {
            fuel_type_id_selected = AddData.FUEL.ID_FUELTYPE;
        } else {
            fuel_type_id_selected = AddData.FUEL.ID_TYPE_PARSED != null &&
                    AddData.FUEL.ID_TYPE_PARSED.length() > 0 && AddData.FUEL.ID_TYPE_PARSED.length() < 3 ?
                    Integer.parseInt(AddData.FUEL.ID_TYPE_PARSED) : 0;
        }
        fuel_tank_selected = AddData.FUEL.CURRENT_TANK;
        String FieldOptionText;
        String[] ConditionOptionText;
        AddData.openDB();
        // With TANK_COUNT above 0, fuel types of tanks 1 and 2 are listed. Otherwise both
        // placeholders receive "1" and only tank 1 types match.
        FieldOptionText = "tank_numb =? OR tank_numb =? ";
        ConditionOptionText = new String[]{"1", "" + (AddData.CURRENT_VEH.TANK_COUNT > 0 ? "2" : "1")};
        cursor = AddData.db.getFuelTypeFiltered(FieldOptionText, ConditionOptionText);
        String[] fuel_type = new String[1];
        fuel_type_id = new int[1];
        if (cursor != null) {
            cursor.moveToFirst();
            final ItemFuelType[] ifuel_type = new ItemFuelType[cursor.getCount()];
            fuel_type = new String[cursor.getCount()];
            fuel_type_id = new int[cursor.getCount()];
            fuel_tank = new int[cursor.getCount()];
            fuel_last_price = new float[cursor.getCount()];
            // Fills the parallel arrays in cursor order. The row whose id equals the wanted type
            // gives the starting spinner position and tank number; with no match, position 0 is
            // kept.
            for (int i = 0; i < cursor.getCount(); i++) {
                fuel_type_id[i] = Integer.parseInt(cursor.getString(0));
                fuel_type[i] = cursor.getString(1);
                fuel_tank[i] = Integer.parseInt(cursor.getString(3));
                fuel_last_price[i] = Float.parseFloat(cursor.getString(4));
                if (fuel_type_id[i] == fuel_type_id_selected) {
                    fuel_type_selected = i;
                    fuel_tank_selected = fuel_tank[i];
                }
                cursor.moveToNext();
            }
            cursor.close();
        }

        // When adding, the selected id is reset to the record's ID_FUELTYPE. onItemSelected
        // overwrites it anyway from the actual spinner position.
        if (AddData.FUEL.ADD_NO_EDIT) fuel_type_id_selected = AddData.FUEL.ID_FUELTYPE;

        CustomSpinnerAdapter ar_adapter = new CustomSpinnerAdapter(this, fuel_type);
        spFuelVolume.setAdapter(ar_adapter);
        // A single fuel type leaves nothing to pick, so the spinner is disabled.
        spFuelVolume.setEnabled(fuel_type.length > 1);
        spFuelVolume.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {

                // The previous position is kept so its last price can be compared with the
                // record's price below.
                int previous_fuel_type_position = fuel_type_selected;

                fuel_type_selected = position;
                fuel_type_id_selected = fuel_type_id[fuel_type_selected];
                if (AddData.FUEL.ID_FUELTYPE != fuel_type_id_selected) {
                    AddData.FUEL.setChangedWithCalc();
                    AddData.FUEL.ID_FUELTYPE = fuel_type_id_selected;
                }
                // A price that differs from the previous type's last price is treated as typed and
                // kept. Otherwise, when adding, the new type's last price is filled in. Example:
                // with the record at 1.50 and the old type's last price 1.50, switching to a type
                // priced 1.70 fills 1.70, but a typed 1.60 stays.
                if (AddData.FUEL.VOLUMECOST > 0 &&
                        fuel_last_price[previous_fuel_type_position] != AddData.FUEL.VOLUMECOST) {
                    etFuelVolumeCost.setText(String.valueOf(AddData.FUEL.VOLUMECOST));
                } else if (fuel_last_price[fuel_type_selected] > 0 && AddData.FUEL.ADD_NO_EDIT) {
                    etFuelVolumeCost.setText(String.valueOf(fuel_last_price[fuel_type_selected]));
                }

                // Tank numbers from the database are 1-based, while CURRENT_TANK and the icon
                // choice below use 0 for the first tank.
                fuel_tank_selected = fuel_tank[fuel_type_selected] - 1;

                if (AddData.FUEL.CURRENT_TANK != fuel_tank_selected) {
                    AddData.FUEL.setChangedWithCalc();
                    AddData.FUEL.CURRENT_TANK = fuel_tank_selected;
                }

                // Without a second tank, a single generic volume icon is shown. Otherwise the
                // first-tank or second-tank icon is shown.
                if (AddData.CURRENT_VEH.TANK_COUNT == 0) {
                    ivFuelVolume.setVisibility(View.VISIBLE);
                    ivFuelVolumeFirst.setVisibility(View.GONE);
                    ivFuelVolumeSecond.setVisibility(View.GONE);
                } else {
                    ivFuelVolume.setVisibility(View.GONE);
                    if (fuel_tank_selected == 0) {
                        ivFuelVolumeFirst.setVisibility(View.VISIBLE);
                        ivFuelVolumeSecond.setVisibility(View.GONE);
                    } else {
                        ivFuelVolumeFirst.setVisibility(View.GONE);
                        ivFuelVolumeSecond.setVisibility(View.VISIBLE);
                    }
                }

                if (!inited) inited = true;

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Clamped so a stale position past the end selects the last type instead.
        spFuelVolume.setSelection(fuel_type_selected < fuel_type.length ? fuel_type_selected : fuel_type.length - 1);

        // Currency arrays get one extra leading slot for the base currency, filled after the loop.
        // The database rows fill slots 1 and up.
        int money_type_id_selected = 0;
        cursor = AddData.db.getMoneyTypeAll();
        int[] money_type_id = new int[1];
        money_type = new String[1];
        equal = new float[1];
        equal_orig = new float[1];
        if (cursor != null) {
            cursor.moveToFirst();
            money_type_id = new int[cursor.getCount() + 1];
            money_type = new String[cursor.getCount() + 1];
            equal = new float[cursor.getCount() + 1];
            equal_orig = new float[cursor.getCount() + 1];
            for (int i = 1; i < cursor.getCount() + 1; i++) {
                money_type_id[i] = Integer.parseInt(cursor.getString(0));
                money_type[i] = cursor.getString(2);
                equal[i] = Float.parseFloat(cursor.getString(4));
                equal_orig[i] = Float.parseFloat(cursor.getString(5));
                if (money_type_id[i] == money_type_id_selected) {
                    money_type_id_selected = i;
                }
                cursor.moveToNext();
            }
            cursor.close();
        }
        money_type[0] = AppSett.unit_currency;
        equal[0] = 1f;
        equal_orig[0] = 1f;

        // Closes the connection opened before the fuel type query; both queries run inside it.
        AddData.closeDB();

        LinearLayout llFuelCostUnit = (LinearLayout) findViewById(R.id.llFuelCostUnit);
        // The currency spinner is shown only when at least one extra currency exists. Otherwise a
        // plain label shows the base unit.
        if (money_type.length > 1) {
            llFuelCostUnit.setVisibility(View.VISIBLE);
            tvFuelCostUnit.setVisibility(View.GONE);
            CustomSpinnerAdapter ar_adapter1 = new CustomSpinnerAdapter(this, money_type);
            spFuelCostUnit.setAdapter(ar_adapter1);
        } else {
            llFuelCostUnit.setVisibility(View.GONE);
            tvFuelCostUnit.setVisibility(View.VISIBLE);
            tvFuelCostUnit.setText(AppSett.unit_currency);
        }
        spFuelCostUnit.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int position, long arg3) {

                // Reads the currently shown price and cost, with empty fields counting as 0, in
                // the currency that was selected before this event.
                float volumecost;
                if (etFuelVolumeCost.getText().toString().length() > 0) {
                    volumecost = getField(etFuelVolumeCost);
                } else {
                    volumecost = 0;
                }
                float cost;
                if (etFuelCost.getText().toString().length() > 0) {
                    cost = getField(etFuelCost);
                } else {
                    cost = 0;
                }

                // On a real switch the shown amounts are first turned back into base and then into
                // the new currency. Example: a base price of 50 with equal 0.02 and equal_orig 1
                // becomes 1.00, and switching back gives 1.00 * 1 / 0.02 = 50.
                if (money_type_selected != position) {
                    volumecost = equal_orig[money_type_selected] * volumecost /
                            equal[money_type_selected];
                    cost = equal_orig[money_type_selected] * cost /
                            equal[money_type_selected];
                }
                money_type_selected = position;
                volumecost = equal[money_type_selected] * volumecost /
                        equal_orig[money_type_selected];
                cost = equal[money_type_selected] * cost /
                        equal_orig[money_type_selected];
                if (position == 0) {
                    // keep the stored values if the converted ones differ by less than one percent
                    if (Math.abs(volumecost - AddData.FUEL.VOLUMECOST) * 100f
                            / (volumecost != 0 ? volumecost : 1f) < 1)
                        volumecost = AddData.FUEL.VOLUMECOST;
                    if (Math.abs(cost - AddData.FUEL.COST) * 100f
                            / (cost != 0 ? cost : 1f) < 1) cost = AddData.FUEL.COST;
                }
                // Amounts are rounded to AppSett.money_round and written with a '.' separator so
                // getField can parse them back. Setting the text fires the cost watchers.
                etFuelCost.setText(cost != 0 ?
                        UtilString.FloatFormatString(cost, AppSett.money_round, ".", "") :
                        "");
                etFuelVolumeCost.setText(volumecost != 0 ?
                        UtilString.FloatFormatString(volumecost, AppSett.money_round, ".", "") :
                        "");

                // The price hint names the currency per volume unit, for example "Price, EUR/l".
                String volumecost_header = getResources().getString(R.string.volume_cost) + ", " + money_type[position]
                        + "/" + AppSett.unit_volume;
                tilFuelVolumeCost.setHint(volumecost_header);

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }

        });
        spFuelCostUnit.setSelection(money_type_id_selected);

        // Stored values are written before each field's watcher is attached, so loading them does
        // not enter the edit history.
        if (AddData.FUEL.VOLUME > 0) etFuelVolume.setText(String.valueOf(AddData.FUEL.VOLUME));
        etFuelVolume.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Each money field first records itself in the edit history (possibly deriving another
            // field) and then stores all three values.
            public void afterTextChanged(Editable s) {
                updateLastEnteredField(EDIT_VOLUME);
                updateCostValues();
            }
        });
        tilFuelVolume.setHint(volume_header);

        // The remaining-volume value appears only when it is known, and the field is editable only
        // in that case.
        if (AddData.FUEL.TANK_REST_KNOWN) {
            etFuelVolumerest.setText(String.valueOf(AddData.FUEL.TANK_REST));
        }
        etFuelVolumerest.setEnabled(AddData.FUEL.TANK_REST_KNOWN);

        if (AddData.FUEL.VOLUMECOST > 0) etFuelVolumeCost.setText(String.valueOf(AddData.FUEL.VOLUMECOST));
        etFuelVolumeCost.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                updateLastEnteredField(EDIT_VOLUMECOST);
                updateCostValues();
            }
        });

        if (AddData.FUEL.COST > 0) etFuelCost.setText(String.valueOf(AddData.FUEL.COST));
        etFuelCost.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                updateLastEnteredField(EDIT_COST);
                updateCostValues();
            }
        });

        // Suggestions are attached before the note text is set.
        setAutoSubstitution();
        etFuelNote.setText(AddData.FUEL.NOTE);
        etFuelNote.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                String NOTE = UtilString.ParseString(etFuelNote.getText().toString());
                // Changes that differ only in letter case are stored too. This calls setChanged, not
                // setChangedWithCalc as the numeric fields do.
                if (!AddData.FUEL.NOTE.equals(NOTE)) {
                    AddData.FUEL.setChanged();
                    AddData.FUEL.NOTE = NOTE;
                }
            }
        });
        // The keyboard Done action on the note field saves the record, just like the save button.
        etFuelNote.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    successFuel();
                    handled = true;
                }
                return handled;
            }
        });

        // Checkbox clicks only update which controls are enabled and visible. The resulting MARK
        // is computed later in checkMarkFields, on back or save.
        chbFuelFull.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateMarkValues();
            }
        });

        chbFuelControlPoint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateMarkValues();
            }
        });

        chbFuelVolumerest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateMarkValues();
            }
        });

        // Uses a checked-change listener, so the programmatic setChecked below also runs it. That
        // call stores nothing new because the value already matches.
        chbFuelMissed.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                int i = b ? 1 : 0;
                if (AddData.FUEL.MISSED != i) {
                    AddData.FUEL.setChangedWithCalc();
                    AddData.FUEL.MISSED = i;
                }
            }
        });

        etFuelVolumerest.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                // An invalid or empty rest volume is stored as 0.
                float TANK_REST = !isFieldWithError(etFuelVolumerest, false, tilFuelVolumerest) ?
                        getField(etFuelVolumerest) : 0;
                if (AddData.FUEL.TANK_REST != TANK_REST) {
                    AddData.FUEL.setChangedWithCalc();
                    AddData.FUEL.TANK_REST = TANK_REST;
                }
            }
        });

        // Full tank and control point are shown unchecked whenever the remaining volume is known,
        // so they stay exclusive with the rest checkbox.
        chbFuelFull.setChecked(AddData.FUEL.FULLTANK && !AddData.FUEL.TANK_REST_KNOWN);
        chbFuelControlPoint.setChecked(AddData.FUEL.CHECKPOINT && !AddData.FUEL.TANK_REST_KNOWN);
        chbFuelVolumerest.setChecked(AddData.FUEL.TANK_REST_KNOWN);
        chbFuelMissed.setChecked(AddData.FUEL.MISSED > 0);

        // Brings the enabled states and the rest row's visibility in line with the initial
        // checkbox states.
        updateMarkValues();

        // focus the mileage field when adding a new record
        if (AddData.FUEL.ADD_NO_EDIT) etFuelMileage.requestFocus();

    }

    /**
     * Builds note suggestions from past fuel records, newest date first and then highest mileage.
     * Each distinct value of column 3 is kept once, in query order. Example: notes "A", "B", "A"
     * give the list A, B.
     */
    private void setAutoSubstitution() {

        String SortOption = "-date,-mileage";

        AddData.openDB();
        Cursor cursor = AddData.db.getFuelSorted(SortOption);

        if (cursor != null) {
            cursor.moveToFirst();

            int count = cursor.getCount();
            String[] temp = new String[count + 1];
            List<HashMap<String, String>> aList = new ArrayList<HashMap<String, String>>();
            boolean found;
            // temp[j] holds a note only where it was added; skipped duplicates leave null there,
            // which equals never matches. The duplicate check compares each row with all earlier
            // kept notes.
            for (int i = 1; i < count + 1; i++) {
                found = true;
                for (int j = 1; j < i; j++) {
                    if (cursor.getString(3).equals(temp[j])) {
                        found = false;
                        break;
                    }
                }
                if (found) {
                    HashMap<String, String> hm = new HashMap<String, String>();
                    hm.put("txt", cursor.getString(3));
                    temp[i] = cursor.getString(3);
                    aList.add(hm);
                }
                cursor.moveToNext();
            }

            String[] from = {"txt"};
            int[] to = {R.id.txt};
            SimpleAdapter adapter = new SimpleAdapter(this, aList, R.layout.autocomplete, from, to);

            CustomAutoCompleteTextView autoComplete =
                    (CustomAutoCompleteTextView) findViewById(R.id.etFuelNote);
            AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
                    HashMap<String, String> item = (HashMap<String, String>) arg0
                            .getAdapter().getItem(position);
                }
            };
            autoComplete.setOnItemClickListener(itemClickListener);
            autoComplete.setAdapter(adapter);

            cursor.close();
        }
        AddData.closeDB();
    }

    /**
     * A stale entry is dropped first. A new field is pushed only when it differs from the last
     * one, so typing repeatedly in one field keeps the history. Example: volume then price gives
     * prev VOLUME and last VOLUMECOST, which derives the cost.
     */
    private void updateLastEnteredField(int field) {
        if (!change) {
            checkLastFieldEntered();
            change = true;
            if (changedLast != field) {
                changedPrevPrev = changedPrev;
                changedPrev = changedLast;
                changedLast = field;
            }
            if (inited) checkEdits();
            change = false;
        }
    }

    /**
     * If the last field's stored value is 0 (the user cleared it), that field is removed from the
     * history so it is no longer used as a source. The stored values are those written by
     * updateCostValues after the previous keystroke.
     */
    private void checkLastFieldEntered() {
        if ((changedLast == EDIT_VOLUME && AddData.FUEL.VOLUME == 0) ||
                (changedLast == EDIT_VOLUMECOST && AddData.FUEL.VOLUMECOST == 0) ||
                (changedLast == EDIT_COST && AddData.FUEL.COST == 0)) {
            changedLast = changedPrev;
            changedPrev = changedPrevPrev;
        }
    }

    /**
     * Derives the missing money field from the current history. Invalid fields count as 0, and a
     * zero result clears the target field. Results are rounded to AppSett.digit_round with a '.'
     * separator; writing them re-enters the watchers, which the change guard keeps from recursing.
     */
    private void checkEdits() {

        float VOLUME = 0;
        if (!isFieldWithError(etFuelVolume, false, tilFuelVolume)) VOLUME = getField(etFuelVolume);
        float VOLUMECOST = 0;
        if (!isFieldWithError(etFuelVolumeCost, false, tilFuelVolumeCost)) VOLUMECOST = getField(etFuelVolumeCost);
        float COST = 0;
        if (!isFieldWithError(etFuelCost, false, tilFuelCost)) COST = getField(etFuelCost);

        // With only one typed field, the other source is used only when its text is present.
        // Typing a volume of 40 with a price already showing 1.5 writes a cost of 60.
        if (changedPrev == EDIT_NONE && changedLast == EDIT_VOLUME
                && etFuelVolumeCost.length() > 0) {

            COST = VOLUME * VOLUMECOST;
            if (COST != 0) {
                etFuelCost.setText(UtilString.FloatFormatString(
                        COST, AppSett.digit_round, ".", ""));
            } else {
                etFuelCost.setText("");
            }
        }
        if (changedPrev == EDIT_NONE && changedLast == EDIT_VOLUMECOST
                && etFuelVolume.length() > 0) {

            COST = VOLUME * VOLUMECOST;
            if (COST != 0) {
                etFuelCost.setText(UtilString.FloatFormatString(
                        COST, AppSett.digit_round, ".", ""));
            } else {
                etFuelCost.setText("");
            }
        }
        if (changedPrev == EDIT_NONE && changedLast == EDIT_COST
                && etFuelVolumeCost.length() > 0) {

            VOLUME = VOLUMECOST != 0 ? COST / VOLUMECOST : 0;
            if (VOLUME != 0) {
                etFuelVolume.setText(UtilString.FloatFormatString(
                        VOLUME, AppSett.digit_round, ".", ""));
            } else {
                etFuelVolume.setText("");
            }
        }

        // Volume 40 and price 1.5 give a cost of 60.
        if ((changedPrev == EDIT_VOLUME && changedLast == EDIT_VOLUMECOST)
                || (changedPrev == EDIT_VOLUMECOST && changedLast == EDIT_VOLUME)) {

            COST = VOLUME * VOLUMECOST;
            if (COST != 0) {
                etFuelCost.setText(UtilString.FloatFormatString(
                        COST, AppSett.digit_round, ".", ""));
            } else {
                etFuelCost.setText("");
            }
        }
        // Cost 60 and price 1.5 give a volume of 40; a zero price gives 0 and clears the volume.
        if ((changedPrev == EDIT_VOLUMECOST && changedLast == EDIT_COST)
                || (changedPrev == EDIT_COST && changedLast == EDIT_VOLUMECOST)) {

            VOLUME = VOLUMECOST != 0 ? COST / VOLUMECOST : 0;
            if (VOLUME != 0) {
                etFuelVolume.setText(UtilString.FloatFormatString(
                        VOLUME, AppSett.digit_round, ".", ""));
            } else {
                etFuelVolume.setText("");
            }
        }
        // Cost 60 over volume 40 gives a price of 1.5; a zero volume clears the price.
        if ((changedPrev == EDIT_COST && changedLast == EDIT_VOLUME)
                || (changedPrev == EDIT_VOLUME && changedLast == EDIT_COST)) {

            VOLUMECOST = VOLUME != 0 ? COST / VOLUME : 0;
            if (VOLUMECOST != 0) {
                etFuelVolumeCost.setText(UtilString.FloatFormatString(
                        VOLUMECOST, AppSett.digit_round, ".", ""));
            } else {
                etFuelVolumeCost.setText("");
            }
        }
    }

    /**
     * Fills the mileage field and hint for the four combinations of entry mode and add/edit. Text
     * is set only when nonzero, which fires the mileage watcher to recompute MILEAGE. An empty
     * field shows an example hint, such as the last mileage followed by "+", while a filled field
     * shows the label.
     */
    private void updateMileageField() {
        int new_mileage = 0;
        if (!AddData.FUEL.MIL_ADD && AddData.FUEL.ADD_NO_EDIT) {
            new_mileage = AddData.FUEL.MILEAGE;
            mileage_hint_digit = UtilString.FloatFormatString(
                    AddData.calcFuel[2].stat_mileage_last_hint,
                    AppSett.mileage_round, AppSett.digit_separator, AppSett.digit_thou)
                    + "+  " + AppSett.unit_mileage;
            mileage_hint_base = getResources().getString(R.string.mileage)
                    + ", " + AppSett.unit_mileage;
        } else if (!AddData.FUEL.MIL_ADD && !AddData.FUEL.ADD_NO_EDIT) {
            new_mileage = AddData.FUEL.MILEAGE;
            mileage_hint_digit = UtilString.FloatFormatString(
                    AddData.FUEL.MILEAGE, AppSett.mileage_round, AppSett.digit_separator, AppSett.digit_thou)
                    + "+  " + AppSett.unit_mileage;
            mileage_hint_base = getResources().getString(R.string.mileage)
                    + ", " + AppSett.unit_mileage;
        } else if (AddData.FUEL.MIL_ADD && AddData.FUEL.ADD_NO_EDIT) {
            new_mileage = AddData.FUEL.MILEAGE_ADD;
            mileage_hint_digit = "+ 000" + " " + AppSett.unit_mileage;
            mileage_hint_base = getResources().getString(R.string.mileage_add)
                    + ", " + AppSett.unit_mileage;
        } else if (AddData.FUEL.MIL_ADD && !AddData.FUEL.ADD_NO_EDIT) {
            new_mileage = AddData.FUEL.MILEAGE_ADD;
            mileage_hint_digit = "+ " + UtilString.FloatFormatString(
                    AddData.FUEL.MILEAGE_ADD, AppSett.mileage_round, AppSett.digit_separator, AppSett.digit_thou)
                    + " " + AppSett.unit_mileage;
            mileage_hint_base = getResources().getString(R.string.mileage_add)
                    + ", " + AppSett.unit_mileage;
        }
        if (new_mileage != 0) etFuelMileage.setText(String.valueOf(new_mileage));
        if (new_mileage == 0) {
            tilFuelMileage.setHint(mileage_hint_digit);
        } else {
            tilFuelMileage.setHint(mileage_hint_base);
        }
        // Exactly one mode icon is visible: the odometer for absolute entry and the counter for
        // increment entry.
        ivFuelOdometer.setVisibility(!AddData.FUEL.MIL_ADD ? View.VISIBLE : View.GONE);
        ivFuelCounter.setVisibility(!AddData.FUEL.MIL_ADD ? View.GONE : View.VISIBLE);
    }

    /**
     * Reads the three money fields, with invalid ones counting as 0, and stores them in
     * AddData.FUEL. An empty volume is derived from cost and price first, for example 60 / 1.5 =
     * 40.
     */
    private void updateCostValues() {
        float volume = 0, volumecost = 0, cost = 0;

        if (!isFieldWithError(etFuelVolume, false, tilFuelVolume)) volume = getField(etFuelVolume);
        if (!isFieldWithError(etFuelVolumeCost, false, tilFuelVolumeCost)) volumecost = getField(etFuelVolumeCost);
        if (!isFieldWithError(etFuelCost, false, tilFuelCost)) cost = getField(etFuelCost);

        if (volume == 0 && volumecost > 0 && cost > 0) {
            volume = cost / volumecost;
        }
        // In a foreign currency the shown price and cost are converted back to base before
        // storing, and no missing value is filled. In the base currency a missing price or cost is
        // filled from the other two.
        if (money_type_selected > 0) {
            volumecost = equal_orig[money_type_selected] * volumecost /
                    equal[money_type_selected];
            cost = equal_orig[money_type_selected] * cost /
                    equal[money_type_selected];
        } else {
            if (volume > 0 && volumecost == 0 && cost > 0) {
                volumecost = cost / volume;
            } else if (volume > 0 && volumecost > 0 && cost == 0) {
                cost = volume * volumecost;
            }
        }
        if (AddData.FUEL.VOLUME != volume) {
            AddData.FUEL.setChangedWithCalc();
            AddData.FUEL.VOLUME = volume;
        }
        if (AddData.FUEL.VOLUMECOST != volumecost) {
            // A price equal to the fuel type's last price is stored without marking the record
            // changed, so an automatically filled price alone does not count as an edit.
            if (volumecost != fuel_last_price[fuel_type_selected])  AddData.FUEL.setChangedWithCalc();
            AddData.FUEL.VOLUMECOST = volumecost;
        }
        if (AddData.FUEL.COST != cost) {
            AddData.FUEL.setChangedWithCalc();
            AddData.FUEL.COST = cost;
        }
    }

    /**
     * A known rest volume excludes full tank and control point: they are unchecked and disabled.
     * The rest field is enabled only while its box is checked, and the row stays visible if the
     * record already had a known rest.
     */
    private void updateMarkValues() {

        if (chbFuelVolumerest.isChecked()) {
            chbFuelFull.setChecked(false);
            chbFuelControlPoint.setChecked(false);
        }
        chbFuelFull.setEnabled(!chbFuelVolumerest.isChecked());
        chbFuelControlPoint.setEnabled(!chbFuelVolumerest.isChecked());
        etFuelVolumerest.setEnabled(chbFuelVolumerest.isChecked());
        llFuelVolumerest.setVisibility((chbFuelVolumerest.isChecked() || AddData.FUEL.TANK_REST_KNOWN) ?
                View.VISIBLE : View.GONE);
    }

    /**
     * MARK comes from the two checkboxes and from whether volume and mileage are positive. Later
     * rules override earlier ones, and a checked rest box with positive mileage wins as 7.
     * Combinations that no rule matches give 0. Example: full checked, volume 40 and mileage 12400
     * give 10.
     */
    private void checkMarkFields() {
        int MARK = 0;
        if (!chbFuelFull.isChecked() && !chbFuelControlPoint.isChecked()
                && AddData.FUEL.VOLUME == 0 && AddData.FUEL.MILEAGE > 0) MARK = 1;
        if (!chbFuelFull.isChecked() && !chbFuelControlPoint.isChecked()
                && AddData.FUEL.VOLUME > 0 && AddData.FUEL.MILEAGE == 0) MARK = 2;
        if (!chbFuelFull.isChecked() && !chbFuelControlPoint.isChecked()
                && AddData.FUEL.VOLUME > 0 && AddData.FUEL.MILEAGE > 0) MARK = 4;
        if (!chbFuelFull.isChecked() && chbFuelControlPoint.isChecked()
                && AddData.FUEL.VOLUME == 0 && AddData.FUEL.MILEAGE > 0) MARK = 6;
        if (!chbFuelFull.isChecked() && chbFuelControlPoint.isChecked()
                && AddData.FUEL.VOLUME > 0 && AddData.FUEL.MILEAGE > 0) MARK = 8;
        if (chbFuelFull.isChecked() && !chbFuelControlPoint.isChecked()
                && AddData.FUEL.VOLUME > 0 && AddData.FUEL.MILEAGE > 0) MARK = 10;
        if (chbFuelFull.isChecked() && chbFuelControlPoint.isChecked()
                && AddData.FUEL.VOLUME > 0 && AddData.FUEL.MILEAGE > 0) MARK = 12;
        if (chbFuelVolumerest.isChecked()
                && AddData.FUEL.MILEAGE > 0) MARK = 7;

        // The checkbox states are copied into the record every time, but only a MARK change marks
        // it changed.
        AddData.FUEL.FULLTANK = chbFuelFull.isChecked();
        AddData.FUEL.CHECKPOINT = chbFuelControlPoint.isChecked();
        AddData.FUEL.TANK_REST_KNOWN = chbFuelVolumerest.isChecked();

        if (AddData.FUEL.MARK != MARK) {
            AddData.FUEL.setChangedWithCalc();
            AddData.FUEL.MARK = MARK;
        }
    }

    private void checkFields() {

        // The correctness flag is reset and each check below passes its result to checkCorrect.
        // The mileage check comes before the volume check, and each failing field takes focus, so
        // the last failing one ends up focused.
        AddData.FUEL.setCorrect(false);

        checkMarkFields();

        // MILEAGE
        isFieldWithError(etFuelMileage, checkMileageNeeded(), tilFuelMileage);
        // check mileage
        isMileageWithLastError();

        isFieldWithError(etFuelVolume, checkVolumeNeeded(), tilFuelVolume);

        isFieldWithError(etFuelVolumerest, false, tilFuelVolumerest);

    }

    /**
     * The date field is refreshed from the stored calendar on every resume, in the configured
     * format.
     */
    @Override
    public void onResume() {

        // analytics
        mTracker.setScreenName("ActivityAddFuel");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        etFuelDate.setText(UtilString.DateFormat(
                AddData.FUEL.DATE_CALENDAR, AppSett.date_format, AppSett.date_separator));
        super.onResume();
    }

    /**
     * Saving proceeds only while isCorrect() stays false after checkFields; otherwise a toast asks
     * the user to check the data. An unchanged edit closes without calling AddData.Result, while a
     * new record always calls it.
     */
    private void successFuel() {

        checkFields();
        if (!AddData.FUEL.isCorrect()) {
            AddData.RESULT_SUCCESS = true;
            if (AddData.FUEL.ADD_NO_EDIT || AddData.FUEL.isChanged()) AddData.Result();
            finish();
        } else {
            Toast.makeText(this, getResources().getText(R.string.data_check),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Every close path comes through here, so the soft keyboard is hidden using the toolbar's
     * window token before the activity closes.
     */
    @Override
    public void finish() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(
                INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(toolBar.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);

        super.finish();
    }

    /**
     * Validates one numeric field. An empty required field gets need_enter, a leading '.' or ','
     * gets need_check, and a parse failure such as "1,5" is a mistake with no new message set. A
     * required value of exactly 0, such as "0", gets need_valid. A valid field clears its error,
     * and the result is also passed to checkCorrect.
     */
    private boolean isFieldWithError(EditText et, boolean need_not_zero, TextInputLayout til) {
        boolean mistake = false;
        String text = et.getText().toString().trim();
        float VALUE = -1;
        if (text.length() == 0 && need_not_zero) {
            mistake = true;
            til.setError(getResources().getString(R.string.need_enter));
        }
        if (text.length() > 0) {
            if ((text.length() > 0 && text.startsWith(".")) || text.startsWith(",")) {
                mistake = true;
                til.setError(getResources().getString(R.string.need_check));
            } else {
                VALUE = 0;
                try {
                    VALUE = Float.parseFloat(text);
                } catch (NumberFormatException n) {
                    mistake = true;
                }
            }
        }
        // VALUE stays -1 for empty text and for a leading separator, so those cases never also
        // trigger need_valid.
        if (VALUE == 0 && need_not_zero) {
            mistake = true;
            til.setError(getResources().getString(R.string.need_valid));
        }
        til.setErrorEnabled(mistake);
        if (mistake) et.requestFocus();

        AddData.FUEL.checkCorrect(mistake);

        return mistake;
    }

    /**
     * Applies only in absolute mode with a positive reading, and is skipped when the last mileage
     * hint equals MILEAGE_CLONE. It flags a reading below the last one for a date after
     * stat_date_last, or above it for a date before. Example: last 12000 and a later date with
     * 11900 entered is an error.
     */
    private boolean isMileageWithLastError() {
        float mileage = getField(etFuelMileage);
        boolean mistake = false;
        if (AddData.calcFuel[2].stat_mileage_last_hint != AddData.FUEL.MILEAGE_CLONE
                && mileage < AddData.calcFuel[2].stat_mileage_last_hint
                && UtilCalendar.CalcDayDiff(AddData.calcFuel[2].stat_date_last,
                UtilCalendar.getDate(AddData.FUEL.DATE_CALENDAR)) > 0
                && mileage > 0 && !AddData.FUEL.MIL_ADD) mistake = true;
        if (AddData.calcFuel[2].stat_mileage_last_hint != AddData.FUEL.MILEAGE_CLONE
                && mileage > AddData.calcFuel[2].stat_mileage_last_hint
                && UtilCalendar.CalcDayDiff(AddData.calcFuel[2].stat_date_last,
                UtilCalendar.getDate(AddData.FUEL.DATE_CALENDAR)) < 0
                && mileage > 0 && !AddData.FUEL.MIL_ADD) mistake = true;
        if (mistake) tilFuelMileage.setError(getResources().getString(R.string.need_check));
        tilFuelMileage.setErrorEnabled(mistake);
        if (mistake) etFuelMileage.requestFocus();

        AddData.FUEL.checkCorrect(mistake);

        return mistake;
    }

    /**
     * Lenient parse used for computing values: empty text, a leading separator or unparsable text
     * give 0 instead of an exception.
     */
    private float getField(EditText et) {
        float VALUE = 0;
        String text = et.getText().toString().trim();
        try {
            if (text.length() > 0 && !text.startsWith(".") && !text.startsWith(","))
                VALUE = Float.parseFloat(text);
        } catch (NumberFormatException n) {
        }
        return VALUE;
    }

    /**
     * Mileage is required when any of the three checkboxes is checked or when something was typed
     * into the field.
     */
    private boolean checkMileageNeeded() {
        boolean need = chbFuelFull.isChecked() || chbFuelControlPoint.isChecked()
                || chbFuelVolumerest.isChecked() || etFuelMileage.getText().length() > 0;
        return need;
    }

    /**
     * Volume is required for a full tank or when text is present.
     */
    private boolean checkVolumeNeeded() {
        boolean need = chbFuelFull.isChecked() || etFuelVolume.getText().length() > 0;
        return need;
    }

    private boolean checkVolumerestNeeded() {
        boolean need = chbFuelVolumerest.isChecked();
        return need;
    }

}
