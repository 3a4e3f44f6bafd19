/*
 * Edits one expense pattern held in the shared AddData.PAT: its name, category, vehicle binding,
 * expense type, when-statistic slot, periodicity rules (repeat by mileage or months, once at a
 * mileage or a date), three event switches and a strip of attached images. onCreateView loads the
 * category and vehicle lists from AddData.db, attaches a listener to each widget, then fills the
 * widgets from PAT while manual is false, so this filling changes no PAT field and sets no change
 * mark. UpdateTypePattern and analizeFields turn the four period checkboxes into PAT.PERIOD_TYPE
 * and the validity flag set through setCorrect. Saving hands off to AddData.Result only when PAT
 * is correct and changed. Deleting goes through PAT.checkDelete. Images arrive from camera or
 * gallery results and are opened for viewing after a storage permission check.
 */
package kb2.soft.carexpenses;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.Calendar;

import kb2.soft.carexpenses.common.AddData;
import kb2.soft.carexpenses.common.AppConst;
import kb2.soft.carexpenses.common.AppSett;
import kb2.soft.carexpenses.custom.CustomImageAdapter;
import kb2.soft.carexpenses.custom.CustomSpinnerAdapter;
import kb2.soft.carexpenses.dialog.DatePickerFragment;
import kb2.soft.carexpenses.dialog.DialogIconSelect;
import kb2.soft.carexpenses.obj.ItemImage;
import kb2.soft.carexpenses.permissions.PermissionUtil;
import kb2.soft.carexpenses.tool.UtilCalendar;
import kb2.soft.carexpenses.tool.UtilImage;
import kb2.soft.carexpenses.tool.UtilString;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;

/**
 * Implements OnRequestPermissionsResultCallback so the storage permission request made in
 * wantShowImage is answered in onRequestPermissionsResult.
 */
public class FragmentAddPattern0 extends Fragment implements ActivityCompat.OnRequestPermissionsResultCallback {

    private EditText etPatName, etPatPeriodMileage, etPatPeriodOnceMileage, etPatPeriodMonth, etPatPeriodOnceDate;
    /**
     * chbPatPeriodBoth is never set by a listener of its own: UpdateTypePattern checks it whenever
     * two or more of the other four period boxes are checked, and analizeFields reads it to choose
     * PERIOD_TYPE 3.
     */
    private CheckBox chbPatPeriodMileage, chbPatPeriodMonth, chbPatPeriodOnceMileage, chbPatPeriodOnceDate, chbPatPeriodBoth;
    private Switch swPatEventShow, swPatPeriodFromFirst, swPatPeriodDone, swPatOnlyVehicle;
    private Spinner spPatVehicle;
    private ImageView ivPatAvatar;
    private LinearLayout llCatColor;
    /**
     * Recreated on each tap of the once-date row so the picker opens at the current
     * PAT.DATE_ONCE_CALENDAR.
     */
    private DialogFragment DialogDatePicker;

    /**
     * A spinner position into category_id and category_color, not a category id; it stays 0 when
     * PAT.ID_CATEGORY matches no loaded row.
     */
    private int selected_category = 0;
    /**
     * Parallel arrays filled from the category cursor in onCreateView: spinner position i maps to
     * category_id[i] and to the palette index category_color[i].
     */
    private int[] category_id;
    private int[] category_color;
    /**
     * Spinner position of the vehicle, kept up to date even while the only-vehicle switch is off,
     * so turning the switch on can take vehicle_id[selected_vehicle].
     */
    private int selected_vehicle = 0;
    private int[] vehicle_id;
    /**
     * Mirrors the once-date checkbox as set in UpdateTypePattern; the once-date row opens the
     * picker only while this is true.
     */
    private boolean date_once_enabled = false;

    private DialogIconSelect dlg_icon_select;
    private LinearLayout llPatImages;
    private AlertDialog dialogImageSelect;
    /**
     * Image last tapped in the strip, kept in a field so showImage can still reach it after the
     * permission request round trip.
     */
    private ItemImage IMAGE;

    /**
     * Receives the month zero-based, as DatePicker reports it. It writes only when the chosen day
     * differs in milliseconds from PAT.DATE_ONCE_CALENDAR, and it does not consult manual because
     * it only runs from a pick in the dialog. Any new date also sets PERIOD_DATE_ONCE_EXIST and
     * refreshes the field text in the app's date format.
     */
    private DatePickerDialog.OnDateSetListener DateOnceCallBack = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            Calendar DATE_ONCE_CALENDAR = UtilCalendar.setDate(dayOfMonth, monthOfYear, year);
            if (AddData.PAT.DATE_ONCE_CALENDAR.getTimeInMillis() != DATE_ONCE_CALENDAR.getTimeInMillis()) {
                AddData.PAT.setChangedWithCalc();
                AddData.PAT.DATE_ONCE_CALENDAR = DATE_ONCE_CALENDAR;
                AddData.PAT.PERIOD_DATE_ONCE_EXIST = true;
                etPatPeriodOnceDate.setText(UtilString.DateFormat(AddData.PAT.DATE_ONCE_CALENDAR, AppSett.date_format, AppSett.date_separator));
            }
        }};

    /**
     * False while onCreateView fills widgets from PAT, true afterwards. Listeners compare the
     * widget value against PAT and write it and mark PAT changed only when it differs and manual
     * is true, so the initial setText and setChecked calls leave PAT untouched and unmarked.
     */
    private boolean manual = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Needed for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.pat_edit_menu, menu);
        MenuItem item_delete = menu.findItem(R.id.pat_menu_delete);
        // Delete is offered only when editing an existing pattern and only for non-fuel patterns;
        // the same FUEL_INCLUDES value also disables the category spinner and hides the period and
        // settings cards.
        item_delete.setVisible(!AddData.PAT.ADD_NO_EDIT && AddData.PAT.FUEL_INCLUDES==0);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = true;
        if (item.getItemId() == android.R.id.home) {
            getActivity().finish();
        } else if (item.getItemId() == R.id.pat_menu_delete) {
            // Code 0 leads to a confirmation dialog before anything is removed; 2 and 4 show the
            // matching refusal message; any other code does nothing.
            switch (AddData.PAT.checkDelete()) {
                case 0:
                    new android.app.AlertDialog.Builder(getActivity())
                            .setMessage(R.string.delete_confirm)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Toast.makeText(getActivity(), getActivity().getResources().getText(R.string.deleted), Toast.LENGTH_LONG).show();
                                    AddData.RESULT_LIST_FROM_FIRST = false;
                                    AddData.Do(getActivity(), 20, 6);
                                    getActivity().finish();
                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                // Cancel only closes the dialog; PAT and the screen stay as they
                                // were.
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .create()
                            .show();
                    break;
                case 2:
                    Toast.makeText(getActivity(), getActivity().getText(R.string.pat_not_delete_exp), Toast.LENGTH_LONG).show();
                    break;
                case 4:
                    Toast.makeText(getActivity(), getActivity().getText(R.string.pat_not_delete_fuel), Toast.LENGTH_LONG).show();
                    break;
                default:
                    break;
            }
        } else if (item.getItemId() == R.id.pat_menu_save) {
            successAdd();
        } else {
            res = false;
        }
        return res;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_pattern, container, false);

        llCatColor = (LinearLayout) view.findViewById(R.id.llCatColor);
        ivPatAvatar = (ImageView) view.findViewById(R.id.ivPatAvatar);
        etPatName = (EditText) view.findViewById(R.id.etPatName);
        Spinner spPatCategory = (Spinner) view.findViewById(R.id.spPatCategory);
        etPatPeriodMileage = (EditText) view.findViewById(R.id.etPatPeriodMileage);
        etPatPeriodOnceMileage = (EditText) view.findViewById(R.id.etPatPeriodOnceMileage);
        etPatPeriodOnceDate = (EditText) view.findViewById(R.id.etPatPeriodOnceDate);
        etPatPeriodMonth = (EditText) view.findViewById(R.id.etPatPeriodMonth);
        chbPatPeriodMileage = (CheckBox) view.findViewById(R.id.chbPatPeriodMileage);
        chbPatPeriodMonth = (CheckBox) view.findViewById(R.id.chbPatPeriodMonth);
        chbPatPeriodBoth = (CheckBox) view.findViewById(R.id.chbPatPeriodBoth);
        chbPatPeriodOnceMileage = (CheckBox) view.findViewById(R.id.chbPatPeriodOnceMileage);
        chbPatPeriodOnceDate = (CheckBox) view.findViewById(R.id.chbPatPeriodOnceDate);
        swPatEventShow = (Switch)view.findViewById(R.id.swPatEventShow);
        swPatPeriodFromFirst = (Switch)view.findViewById(R.id.swPatPeriodFromFirst);
        swPatPeriodDone = (Switch)view.findViewById(R.id.swPatPeriodDone);
        swPatOnlyVehicle= (Switch)view.findViewById(R.id.swPatOnlyVehicle);
        RadioButton rbExpenseType0 = (RadioButton) view.findViewById(R.id.rbExpenseType0);
        RadioButton rbExpenseType1 = (RadioButton) view.findViewById(R.id.rbExpenseType1);
        CheckBox chbPatFuelIncludes = (CheckBox) view.findViewById(R.id.chbPatFuelIncludes);
        CardView cvPatPeriodicy = (CardView) view.findViewById(R.id.cvPatPeriodicy);
        CardView cvPatSettings = (CardView) view.findViewById(R.id.cvPatSettings);
        TextView tvPatWhen = (TextView) view.findViewById(R.id.tvPatWhen);
        spPatVehicle = (Spinner) view.findViewById(R.id.spPatVehicle);
        Spinner spPatWhen = (Spinner) view.findViewById(R.id.spPatWhen);
        llPatImages = (LinearLayout) view.findViewById(R.id.llPatImages);

        View ibtnPatAddImage = view.findViewById(R.id.ibtnPatAddImage);

        // dialogImageSelect is built by setImageDialog later in onCreateView, so it exists before
        // any tap can reach this listener.
        ibtnPatAddImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogImageSelect.show();
            }
        });

        // Built with ic_cat_00 as its base drawable id, the same base that UpdateAvatarView adds
        // PAT.AVATAR to; this fragment is set as its target with request code 0.
        dlg_icon_select = DialogIconSelect.newInstance(new CustomImageAdapter(getActivity(), getResources().getIdentifier("ic_cat_00", "drawable", getActivity().getPackageName()), 92), 1);
        dlg_icon_select.setTargetFragment(this, 0);

        // Each query is bracketed by openDB and closeDB, and its cursor is read fully and closed
        // before the database is closed.
        AddData.openDB();
        Cursor catCursor = AddData.db.getCatSorted("_id");
        String[] category_name = new String[catCursor.getCount()];
        category_color = new int[catCursor.getCount()];
        category_id = new int[catCursor.getCount()];
        if (catCursor.getCount()>0) {
            catCursor.moveToFirst();
            for (int i=0; i<catCursor.getCount(); i++) {
                // Columns are read by position: 0 is the id, 1 the name and 4 the colour index; id
                // and colour are parsed from their string form, so a non-numeric value throws
                // NumberFormatException.
                category_id[i] = Integer.valueOf(catCursor.getString(0));
                category_name[i] = catCursor.getString(1);
                category_color[i] = Integer.valueOf(catCursor.getString(4));
                // Remembers the row of PAT's current category so the spinner can open on it.
                if (AddData.PAT.ID_CATEGORY == category_id[i])
                    selected_category = i;
                catCursor.moveToNext();
            }
        }
        catCursor.close();
        AddData.closeDB();
        CustomSpinnerAdapter catAdapter = new CustomSpinnerAdapter(getActivity(), category_name);
        spPatCategory.setAdapter(catAdapter);

        // Fuel patterns keep their category, so the spinner is disabled for them.
        spPatCategory.setEnabled(AddData.PAT.FUEL_INCLUDES==0);

        spPatCategory.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    // The spinner also reports its initial selection here, which is PAT's own
                    // category, so the id check finds no change. Only a real switch made with
                    // manual on writes ID_CATEGORY and reloads category data through
                    // updateCatInfo; the colour preview is refreshed in every case.
                    public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId) {
                        selected_category=selectedItemPosition;
                        int ID_CATEGORY=category_id[selected_category];
                        if (AddData.PAT.ID_CATEGORY != ID_CATEGORY) {
                            if (manual) {
                                AddData.PAT.setChangedWithCalc();
                                AddData.PAT.ID_CATEGORY = ID_CATEGORY;
                                AddData.PAT.updateCatInfo();
                            }
                        }
                        // AddData.CAT.COLOR is the palette index that UpdateCatView reads.
                        AddData.CAT.COLOR = category_color[selected_category];
                        UpdateCatView();
                    }
                    public void onNothingSelected(AdapterView<?> adapterView) {
                        return;
                    }
                }
        );

        AddData.openDB();
        Cursor vehicleCursor = AddData.db.getVehAll();
        String[] vehicle_name = new String[vehicleCursor.getCount()];
        vehicle_id = new int[vehicleCursor.getCount()];
        if (vehicleCursor.getCount()>0) {
            vehicleCursor.moveToFirst();
            for (int i=0; i<vehicleCursor.getCount(); i++) {
                // Same positional reading as for categories: column 0 is the id, column 1 the
                // name.
                vehicle_id[i] = Integer.valueOf(vehicleCursor.getString(0));
                vehicle_name[i] = vehicleCursor.getString(1);
                if (AddData.PAT.ID_VEHICLE == vehicle_id[i])
                    selected_vehicle = i;
                vehicleCursor.moveToNext();
            }
        }
        vehicleCursor.close();

        AddData.closeDB();
        CustomSpinnerAdapter vehicleAdapter = new CustomSpinnerAdapter(getActivity(), vehicle_name);
        spPatVehicle.setAdapter(vehicleAdapter);
        spPatVehicle.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    // Writes PAT.ID_VEHICLE only while the only-vehicle switch is on; with it off
                    // the position is just remembered for when the switch is turned on.
                    public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId) {
                        selected_vehicle=selectedItemPosition;
                        if (swPatOnlyVehicle.isChecked()) {
                            int ID_VEHICLE=vehicle_id[selected_vehicle];
                            if (AddData.PAT.ID_VEHICLE != ID_VEHICLE) {
                                if (manual) {
                                    AddData.PAT.setChangedWithCalc();
                                    AddData.PAT.ID_VEHICLE = ID_VEHICLE;
                                }
                            }
                        }
                    }
                    public void onNothingSelected(AdapterView<?> adapterView) {
                        return;
                    }
                }
        );

        // Positions in this string array are stored directly as PAT.EXPENSE_WHEN, so reordering
        // the array changes the meaning of stored values.
        String[] pat_when_stat_array = getResources().getStringArray(R.array.pat_when_stat_array);
        CustomSpinnerAdapter whenAdapter = new CustomSpinnerAdapter(getActivity(), pat_when_stat_array);
        spPatWhen.setAdapter(whenAdapter);
        spPatWhen.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId) {
                        if (AddData.PAT.EXPENSE_WHEN != selectedItemPosition) {
                            if (manual) {
                                AddData.PAT.setChangedWithCalc();
                                AddData.PAT.EXPENSE_WHEN = selectedItemPosition;
                            }
                        }
                    }
                    public void onNothingSelected(AdapterView<?> adapterView) {
                        return;
                    }
                }
        );

        view.findViewById(R.id.llPatPeriodOnceDate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored unless the once-date checkbox is on.
                if (date_once_enabled) {
                    DialogDatePicker = DatePickerFragment.newInstance(AddData.PAT.DATE_ONCE_CALENDAR, DateOnceCallBack);
                    DialogDatePicker.show(getActivity().getSupportFragmentManager(), "datePicker");
                }
            }
        });

        etPatName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                String NAME = UtilString.ParseString(etPatName.getText().toString(), getResources().getString(R.string.pattern_name_0_item_0));
                // Case-only edits of the name are recorded too. setChanged is used instead of
                // setChangedWithCalc, since the name takes no part in the period calculation.
                if (!AddData.PAT.NAME.equals(NAME)) {
                    if (manual) {
                        AddData.PAT.setChanged();
                        AddData.PAT.NAME = NAME;
                    }
                }
            }
        });

        llCatColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg_icon_select.show(getActivity().getSupportFragmentManager(), "dlg_icon");
            }
        });

        // These three boxes only feed UpdateTypePattern, which, once manual is on, recomputes
        // PERIOD_TYPE and clears the values behind unchecked boxes.
        chbPatPeriodMileage.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                UpdateTypePattern();
            }
        });

        chbPatPeriodMonth.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                UpdateTypePattern();
            }
        });

        chbPatPeriodOnceMileage.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                UpdateTypePattern();
            }
        });

        swPatEventShow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Switches are stored as 1 for on and 0 for off in PAT's int fields.
                int val = isChecked?1:0;
                if (AddData.PAT.EVENT_SHOW != val) {
                    if (manual) {
                        AddData.PAT.setChangedWithCalc();
                        AddData.PAT.EVENT_SHOW = val;
                    }
                }
            }
        });

        swPatPeriodFromFirst.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int val = isChecked?1:0;
                if (AddData.PAT.PERIOD_FROM_FIRST != val) {
                    if (manual) {
                        AddData.PAT.setChangedWithCalc();
                        AddData.PAT.PERIOD_FROM_FIRST = val;
                    }
                }
            }
        });

        swPatPeriodDone.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int val = isChecked?1:0;
                if (AddData.PAT.PERIOD_DONE_AT_PURCHASE != val) {
                    if (manual) {
                        AddData.PAT.setChangedWithCalc();
                        AddData.PAT.PERIOD_DONE_AT_PURCHASE = val;
                    }
                }
            }
        });

        swPatOnlyVehicle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning the switch on binds PAT to the vehicle currently shown in the spinner;
                // turning it off stores 0, which onCreateView reads back as no vehicle binding.
                int ID_VEHICLE = isChecked?vehicle_id[selected_vehicle]:0;
                if (AddData.PAT.ID_VEHICLE != ID_VEHICLE) {
                    if (manual) {
                        AddData.PAT.setChangedWithCalc();
                        AddData.PAT.ID_VEHICLE = ID_VEHICLE;
                    }
                }
                spPatVehicle.setEnabled(isChecked);
            }
        });

        rbExpenseType0.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Both radio buttons fire on each change, one checked and one unchecked. This one
                // maps checked to 0 and unchecked to 1, so both listeners agree: picking type 1
                // yields 1 from here and 1 from rbExpenseType1.
                int val = isChecked?0:1;
                if (AddData.PAT.EXPENSE_TYPE != val) {
                    if (manual) {
                        AddData.PAT.setChangedWithCalc();
                        AddData.PAT.EXPENSE_TYPE = val;
                    }
                }
            }
        });

        rbExpenseType1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int val = isChecked?1:0;
                if (AddData.PAT.EXPENSE_TYPE != val) {
                    if (manual) {
                        AddData.PAT.setChangedWithCalc();
                        AddData.PAT.EXPENSE_TYPE = val;
                    }
                }
            }
        });

        chbPatPeriodOnceDate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unlike the other three period boxes, the once-date box writes its own existence
                // flag before UpdateTypePattern runs.
                if (AddData.PAT.PERIOD_DATE_ONCE_EXIST != isChecked) {
                    if (manual) {
                        AddData.PAT.setChangedWithCalc();
                        AddData.PAT.PERIOD_DATE_ONCE_EXIST = isChecked;
                    }
                }
                UpdateTypePattern();
            }
        });

        etPatPeriodMileage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                // The new number is stored before UpdateTypePattern runs, so its zero check sees
                // it: with the mileage box checked, a value of 0 marks PAT incorrect.
                int PERIOD_MILEAGE = UtilString.ParseInt(etPatPeriodMileage.getText().toString());
                if (AddData.PAT.PERIOD_MILEAGE != PERIOD_MILEAGE) {
                    if (manual) {
                        AddData.PAT.setChangedWithCalc();
                        AddData.PAT.PERIOD_MILEAGE = PERIOD_MILEAGE;
                    }
                }
                UpdateTypePattern();
            }
        });

        etPatPeriodOnceMileage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                // Same order as the mileage field: store the once-mileage value first, then
                // revalidate.
                int PERIOD_MILEAGE_ONCE = UtilString.ParseInt(etPatPeriodOnceMileage.getText().toString());
                if (AddData.PAT.PERIOD_MILEAGE_ONCE != PERIOD_MILEAGE_ONCE) {
                    if (manual) {
                        AddData.PAT.setChangedWithCalc();
                        AddData.PAT.PERIOD_MILEAGE_ONCE = PERIOD_MILEAGE_ONCE;
                    }
                }
                UpdateTypePattern();
            }
        });

        etPatPeriodMonth.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                int PERIOD_MONTH = UtilString.ParseInt(etPatPeriodMonth.getText().toString());
                if (AddData.PAT.PERIOD_MONTH != PERIOD_MONTH) {
                    if (manual) {
                        AddData.PAT.setChangedWithCalc();
                        AddData.PAT.PERIOD_MONTH = PERIOD_MONTH;
                    }
                }
                UpdateTypePattern();
            }
        });

        /* Заполняем поля из добавляемой или редактируемой записи */
        etPatName.setText(AddData.PAT.NAME);
        // A box is checked when PERIOD_TYPE is its single type (1 mileage, 2 months, 4
        // once-mileage, 5 once-date) or when it is 3 and that box's value is above 0. Type 3 with
        // mileage 10000, month 12 and once-mileage 0 checks the mileage and months boxes only.
        // These calls run the listeners while manual is false, so only widget states and the
        // validity flag change.
        if ((AddData.PAT.PERIOD_TYPE==1) || ((AddData.PAT.PERIOD_TYPE==3)&&(AddData.PAT.PERIOD_MILEAGE>0))) {
            chbPatPeriodMileage.setChecked(true);
            etPatPeriodMileage.setText(String.valueOf(AddData.PAT.PERIOD_MILEAGE));
        } else chbPatPeriodMileage.setChecked(false);
        if ((AddData.PAT.PERIOD_TYPE==2) || ((AddData.PAT.PERIOD_TYPE==3)&&(AddData.PAT.PERIOD_MONTH>0))) {
            chbPatPeriodMonth.setChecked(true);
            etPatPeriodMonth.setText(String.valueOf(AddData.PAT.PERIOD_MONTH));
        } else chbPatPeriodMonth.setChecked(false);
        if ((AddData.PAT.PERIOD_TYPE==4) || ((AddData.PAT.PERIOD_TYPE==3)&&(AddData.PAT.PERIOD_MILEAGE_ONCE>0))) {
            chbPatPeriodOnceMileage.setChecked(true);
            etPatPeriodOnceMileage.setText(String.valueOf(AddData.PAT.PERIOD_MILEAGE_ONCE));
        }
        else chbPatPeriodOnceMileage.setChecked(false);
        // The once-date box is restored from PERIOD_DATE_ONCE, while its listener and the date
        // callback maintain PERIOD_DATE_ONCE_EXIST.
        if ((AddData.PAT.PERIOD_TYPE==5) || ((AddData.PAT.PERIOD_TYPE==3)&&(AddData.PAT.PERIOD_DATE_ONCE>0))) {
            chbPatPeriodOnceDate.setChecked(true);
            etPatPeriodOnceDate.setText(UtilString.DateFormat(AddData.PAT.DATE_ONCE_CALENDAR, AppSett.date_format, AppSett.date_separator));
        } else chbPatPeriodOnceDate.setChecked(false);

        // The category listener fires for this selection; with PAT's own category selected it only
        // refreshes the colour.
        spPatCategory.setSelection(selected_category);
        chbPatFuelIncludes.setChecked(AddData.PAT.FUEL_INCLUDES==1);
        chbPatFuelIncludes.setVisibility(AddData.PAT.FUEL_INCLUDES==1?View.VISIBLE:View.GONE);
        cvPatPeriodicy.setVisibility(AddData.PAT.FUEL_INCLUDES==0?View.VISIBLE:View.GONE);
        cvPatSettings.setVisibility(AddData.PAT.FUEL_INCLUDES==0?View.VISIBLE:View.GONE);
        // These enabled states are provisional: UpdateTypePattern at the end of onCreateView
        // resets them from the period checkboxes alone and unchecks any switch it disables.
        swPatEventShow.setEnabled(AddData.PAT.FUEL_INCLUDES==0 && (AddData.PAT.PERIOD_TYPE>0));
        swPatEventShow.setChecked(AddData.PAT.EVENT_SHOW>0);
        swPatPeriodFromFirst.setEnabled(AddData.PAT.FUEL_INCLUDES==0 && (AddData.PAT.PERIOD_TYPE>0));
        swPatPeriodFromFirst.setChecked(AddData.PAT.PERIOD_FROM_FIRST>0);
        swPatPeriodDone.setEnabled(AddData.PAT.FUEL_INCLUDES==0 && (AddData.PAT.PERIOD_TYPE>0));
        swPatPeriodDone.setChecked(AddData.PAT.PERIOD_DONE_AT_PURCHASE>0);
        rbExpenseType0.setChecked(AddData.PAT.EXPENSE_TYPE==0);
        rbExpenseType1.setChecked(AddData.PAT.EXPENSE_TYPE>0);
        swPatOnlyVehicle.setChecked(AddData.PAT.ID_VEHICLE>0);
        spPatVehicle.setEnabled(swPatOnlyVehicle.isChecked());
        // Without a vehicle binding the spinner stays at position 0, so turning the switch on
        // later binds the first vehicle unless another is picked.
        if (AddData.PAT.ID_VEHICLE > 0) spPatVehicle.setSelection(selected_vehicle);
        // The when label and spinner appear only for non-fuel patterns whose category has
        // STAT_INCLUDED equal to 1.
        tvPatWhen.setVisibility((AddData.PAT.CAT.STAT_INCLUDED==1 && AddData.PAT.FUEL_INCLUDES==0)?View.VISIBLE:View.GONE);
        spPatWhen.setVisibility((AddData.PAT.CAT.STAT_INCLUDED==1 && AddData.PAT.FUEL_INCLUDES==0)?View.VISIBLE:View.GONE);
        spPatWhen.setSelection(AddData.PAT.EXPENSE_WHEN);

        TextView tvPatPeriodMileageUnit = (TextView) view.findViewById(R.id.tvPatPeriodMileageUnit);
        TextView tvPatPeriodOnceMileageUnit = (TextView) view.findViewById(R.id.tvPatPeriodOnceMileageUnit);
        tvPatPeriodMileageUnit.setText(AppSett.unit_mileage);
        tvPatPeriodOnceMileageUnit.setText(AppSett.unit_mileage);

        // These run before manual is set, so UpdateTypePattern sets widget states and validity
        // without marking PAT changed or rewriting PERIOD_TYPE.
        UpdateCatView();
        UpdateAvatarView();
        UpdateTypePattern();
        setImageDialog();
        updateImages();
        // From here on, listener callbacks count as user edits.
        manual = true;
        return view;
    }

    /**
     * Tints the round background with the palette colour at index AddData.CAT.COLOR, which must be
     * a valid index into AppConst.color_list; SRC_ATOP keeps the drawable's shape and replaces its
     * colour.
     */
    private void UpdateCatView () {
        Drawable dr = getResources().getDrawable(R.drawable.round_layout);
        if (dr != null) dr.setColorFilter(AppConst.color_list[AddData.CAT.COLOR], PorterDuff.Mode.SRC_ATOP);
        llCatColor.setBackground(dr);
    }

    /**
     * PAT.AVATAR is used as an offset from the resource id of ic_cat_00: avatar 3 shows the
     * drawable whose id is three above that base.
     */
    private void UpdateAvatarView () {
        int resId = getResources().getIdentifier("ic_cat_00", "drawable", getActivity().getPackageName());
        ivPatAvatar.setImageResource(AddData.PAT.AVATAR + resId);
    }

    /**
     * Runs after each period checkbox or value change and once at the end of onCreateView. It
     * starts from correct, then marks PAT incorrect for each checked mileage, months or
     * once-mileage box whose value is 0; the once-date box has no such check. It enables each
     * period field only with its box and sets chbPatPeriodBoth when two or more boxes are checked.
     */
    private void UpdateTypePattern() {
        AddData.PAT.setCorrect(true);

        boolean mile = chbPatPeriodMileage.isChecked();
        boolean mile_once = chbPatPeriodOnceMileage.isChecked();
        boolean date = chbPatPeriodMonth.isChecked();
        boolean date_once = chbPatPeriodOnceDate.isChecked();
        int checked_cnt = 0;
        if (mile) checked_cnt++;
        if (mile_once) checked_cnt++;
        if (date) checked_cnt++;
        if (date_once) checked_cnt++;
        chbPatPeriodBoth.setChecked(checked_cnt>1);
        etPatPeriodMileage.setEnabled(mile);
        etPatPeriodMonth.setEnabled(date);
        etPatPeriodOnceMileage.setEnabled(mile_once);
        etPatPeriodOnceDate.setEnabled(date_once);
        date_once_enabled=date_once;

        if ((chbPatPeriodMileage.isChecked() && (AddData.PAT.PERIOD_MILEAGE == 0))) {
            AddData.PAT.setCorrect(false);
        }

        if ((chbPatPeriodMonth.isChecked() && (AddData.PAT.PERIOD_MONTH == 0))) {
            AddData.PAT.setCorrect(false);
        }

        if ((chbPatPeriodOnceMileage.isChecked() && (AddData.PAT.PERIOD_MILEAGE_ONCE == 0))) {
            AddData.PAT.setCorrect(false);
        }

        // Event display needs any period; counting from the first and done-at-purchase need a
        // repeating mileage or months period, so a once-only pattern leaves them off.
        swPatEventShow.setEnabled(checked_cnt>0);
        swPatPeriodFromFirst.setEnabled(checked_cnt>0 && (chbPatPeriodMileage.isChecked() || chbPatPeriodMonth.isChecked()));
        swPatPeriodDone.setEnabled(checked_cnt>0 && (chbPatPeriodMileage.isChecked() || chbPatPeriodMonth.isChecked()));

        // Unchecking a disabled switch runs its listener, which clears the matching PAT field when
        // manual is on.
        if (!swPatEventShow.isEnabled()) swPatEventShow.setChecked(false);
        if (!swPatPeriodFromFirst.isEnabled()) swPatPeriodFromFirst.setChecked(false);
        if (!swPatPeriodDone.isEnabled()) swPatPeriodDone.setChecked(false);

        // With manual on, PAT is marked changed on every call, even one that changed nothing, and
        // analizeFields then brings PERIOD_TYPE and the stored values in line with the boxes.
        if (manual) {
            AddData.PAT.setChangedWithCalc();
            analizeFields();
        }
    }

    /**
     * PERIOD_TYPE is 3 when chbPatPeriodBoth is checked; otherwise the last checked box in the
     * order mileage 1, months 2, once-mileage 4, once-date 5 wins, and with none checked it is 0.
     * Only the months box checked gives 2. Values behind unchecked boxes are then zeroed so a
     * cleared box leaves no period in PAT; DATE_ONCE_CALENDAR itself is not reset.
     */
    private void analizeFields () {
        int PERIOD_TYPE=0;
        if (chbPatPeriodBoth.isChecked()) PERIOD_TYPE=3;
        else {
            if (chbPatPeriodMileage.isChecked()) PERIOD_TYPE=1;
            if (chbPatPeriodMonth.isChecked()) PERIOD_TYPE=2;
            if (chbPatPeriodOnceMileage.isChecked()) PERIOD_TYPE=4;
            if (chbPatPeriodOnceDate.isChecked()) PERIOD_TYPE=5;
        }
        if (AddData.PAT.PERIOD_TYPE != PERIOD_TYPE) {
            if (manual) {
                AddData.PAT.setChangedWithCalc();
                AddData.PAT.PERIOD_TYPE = PERIOD_TYPE;
            }
        }
        if (!chbPatPeriodMileage.isChecked()) {
            AddData.PAT.PERIOD_MILEAGE=0;
        }
        if (!chbPatPeriodMonth.isChecked()) {
            AddData.PAT.PERIOD_MONTH=0;
        }
        if (!chbPatPeriodOnceMileage.isChecked()) {
            AddData.PAT.PERIOD_MILEAGE_ONCE=0;
        }
        if (!chbPatPeriodOnceDate.isChecked()) {
            AddData.PAT.PERIOD_DATE_ONCE=0;
        }
    }

    @Override
    public void onResume() {
        // Refreshes the views that depend on AddData state, which may have changed while the
        // fragment was not in front; the once-date text is emptied while its box is off.
        etPatPeriodOnceDate.setText(chbPatPeriodOnceDate.isChecked()?UtilString.DateFormat(AddData.PAT.DATE_ONCE_CALENDAR, AppSett.date_format, AppSett.date_separator):"");
        UpdateCatView();
        UpdateAvatarView();
        super.onResume();
    }

    /**
     * RESULT_SUCCESS is set even when validation fails. A correct but unchanged pattern closes
     * without calling AddData.Result; an incorrect one stays open and shows the data_check
     * message.
     */
    private void successAdd() {
        AddData.RESULT_SUCCESS = true;
        if (AddData.PAT.isCorrect()) {
            if (AddData.PAT.isChanged()) AddData.Result();
            getActivity().finish();
        } else {
            Toast.makeText(getActivity(), getResources().getText(R.string.data_check), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Camera and gallery both use request code 3. onActivityResult takes the image from the
     * returned data URI, or from the returned thumbnail bitmap when there is no URI.
     */
    private void setImageDialog() {
        // The positive button is the camera and the negative the gallery; the gallery intent is
        // wrapped in a chooser titled with the same image_select text.
        dialogImageSelect = new AlertDialog.Builder(getActivity())
                .setMessage(R.string.image_select)
                .setPositiveButton(R.string.image_from_camera, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        startActivityForResult(intent, 3);
                    }
                })
                .setNegativeButton(R.string.image_from_gallery, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        intent.setType("image/*");
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.image_select)), 3);
                    }
                })
                .create();
    }

    /**
     * Rebuilds the strip from scratch on each call and shows at most the first 20 images; later
     * entries stay in PAT.IMAGES but get no view.
     */
    private void updateImages() {
        llPatImages.removeAllViews();
        int max_count=20;
        if (AddData.PAT.IMAGES.size()>0) {
            View image_layouts[] = new View[AddData.PAT.IMAGES.size()];
            for (int i = 0; i < AddData.PAT.IMAGES.size(); i++) {
                if (i<max_count) {
                    image_layouts[i] = LayoutInflater.from(getActivity()).inflate(R.layout.item_image, null);
                    // Each view carries its list index as a tag keyed by its own id; the click
                    // handlers read the index back from the tapped view.
                    image_layouts[i].setTag(image_layouts[i].getId(), i);
                    ImageView img = (ImageView) image_layouts[i].findViewById(R.id.ivImage);
                    img.setImageBitmap(AddData.PAT.IMAGES.get(i).BMP);
                    img.setTag(img.getId(), i);
                    View.OnClickListener viewListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            IMAGE = AddData.PAT.IMAGES.get((int)v.getTag(v.getId()));
                            wantShowImage();
                        }
                    };
                    img.setOnClickListener(viewListener);
                    ImageView imgClear = (ImageView) image_layouts[i].findViewById(R.id.ivClear);
                    imgClear.setTag(imgClear.getId(), i);
                    View.OnClickListener clickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The index is unboxed to int so remove takes the index overload
                            // rather than remove(Object). Removal shifts later images down one
                            // place, so the strip is rebuilt to refresh every stored index.
                            AddData.PAT.IMAGES.get((int)v.getTag(v.getId())).delete();
                            AddData.PAT.IMAGES.remove((int)v.getTag(v.getId()));
                            AddData.PAT.setChanged();
                            updateImages();
                        }
                    };
                    imgClear.setOnClickListener(clickListener);
                    llPatImages.addView(image_layouts[i]);
                }
            }
        }
    }

    /**
     * Read as (read granted and write granted) or an API level below 23, where runtime permissions
     * are not requested. Otherwise it asks for AppConst.PERMISSIONS_STORAGE with request code 1,
     * and onRequestPermissionsResult opens the image once the grants are verified.
     */
    private void wantShowImage() {
        if (((ActivityCompat.checkSelfPermission(getActivity(),Manifest.permission.READ_EXTERNAL_STORAGE) == PERMISSION_GRANTED))
                && (ActivityCompat.checkSelfPermission(getActivity(),Manifest.permission.WRITE_EXTERNAL_STORAGE) == PERMISSION_GRANTED)
                || (Build.VERSION.SDK_INT < Build.VERSION_CODES.M))
            showImage();
        else
            requestPermissions(AppConst.PERMISSIONS_STORAGE, 1);
    }

    private void showImage() {
        // Opens only images that getStoredImage finds; the viewer receives a file URI built from
        // the path in IMAGE.NOTE.
        if (IMAGE.getStoredImage(getContext())!=null) {
            Intent intent = new Intent();
            intent.setAction(android.content.Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse("file://" + IMAGE.NOTE), "image/*");
            startActivity(intent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 1 is the storage request from wantShowImage; the IMAGE field still holds
        // the tapped image.
        if (requestCode == 1) {
            if (PermissionUtil.verifyPermissions(grantResults)) {
                Toast.makeText(getActivity(), getResources().getString(R.string.permission_allow), Toast.LENGTH_SHORT).show();
                showImage();
            } else {
                Toast.makeText(getActivity(), getResources().getString(R.string.permission_deny), Toast.LENGTH_SHORT).show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 3 covers both camera and gallery; a cancelled pick arrives with a code
        // other than RESULT_OK and changes nothing.
        if ((requestCode == 3) && (resultCode == Activity.RESULT_OK)) {
            // A result with neither a data URI nor a thumbnail bitmap adds nothing.
            if (data != null)
                if (data.getData() != null) {
                    Uri uri = data.getData();
                    try {
                        // Gallery picks arrive as a content URI; the full bitmap is loaded and
                        // scaled down before it is kept. An IOException is only logged, and no
                        // image is added.
                        Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), uri);
                        // This local IMAGE shadows the field, so the image last tapped for viewing
                        // is not replaced.
                        ItemImage IMAGE = new ItemImage();
                        IMAGE.BMP = UtilImage.scaleDown(bitmap, UtilImage.getTargetImageSize(5), false);
                        IMAGE.EXIST = true;
                        AddData.PAT.IMAGES.add(IMAGE);
                        AddData.PAT.setChanged();
                        updateImages();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else if (data.getExtras() != null && data.getExtras().get("data") instanceof Bitmap) {
                    ItemImage IMAGE = new ItemImage();
                    IMAGE.BMP = UtilImage.scaleDown((Bitmap) data.getExtras().get("data"), UtilImage.getTargetImageSize(5), false);
                    IMAGE.EXIST = true;
                    AddData.PAT.IMAGES.add(IMAGE);
                    AddData.PAT.setChanged();
                    updateImages();
                }
        }
    }

}
