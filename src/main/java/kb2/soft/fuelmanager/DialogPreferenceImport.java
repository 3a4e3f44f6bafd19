/*
 * Runs a preference dialog that imports a tab-separated .csv file from external storage into the
 * app's vehicle database. The user picks a source kind, a file, a receiver (new or existing
 * vehicle) and which data to bring in. updateSource, updateReceiver and updateData keep those
 * widgets consistent and set three error flags. On a confirmed close, importCSV reads the file,
 * detects its layout from the first line's length, and writes vehicle settings, fuel records,
 * patterns and expenses. Parsed values travel through shared veh_* and rec_* fields, so each
 * parser must run just before its matching Add method.
 */
package kb2.soft.fuelmanager;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Environment;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * All dialog state lives in instance fields across calls: onBindDialogView fills the widgets and
 * vehicle arrays, the update methods adjust them, and onDialogClosed and importCSV read them when
 * the import runs.
 */
public class DialogPreferenceImport extends DialogPreference {
    /**
     * importCSV's switch matches these four codes; correctVersionByHeaderLength returns one of
     * them or 777, which matches no case.
     */
    public static final int CSV_VERSION_LITE = 0;
    public static final int CSV_VERSION_PRO = 1;
    public static final int CSV_VERSION_UNI = 2;
    public static final int CSV_VERSION_CE = 3;
    /**
     * Static, so every instance shares it. It holds a path relative to external storage that
     * starts with "/" (or is just "/"). reLoadFileList sets it, and onDialogClosed and importCSV
     * read it later.
     */
    private static String ImportFolder = "";
    /**
     * The two colors are loaded in onBindDialogView and set on the section titles to mark a
     * section invalid or valid.
     */
    int color_error, color_normal, digit_round;
    String digit_separator;
    /**
     * vehicles and veh_id are parallel arrays filled from the same cursor rows, so one spinner
     * position gives both the name and the id of a vehicle.
     */
    String[] file_names, vehicles;
    int[] veh_id;
    Context pref_context;
    /**
     * Target vehicle id. The receiver spinner sets it, and importCSV replaces it with AddVehicle's
     * result when a new vehicle is created. AddFuel, AddExp, UpdateVehicleSettings and the delete
     * calls read it.
     */
    protected long sel_veh_id;
    protected String sel_veh_name;
    private Spinner spReceiver, spSource;
    /**
     * The file last picked in the source spinner; onDialogClosed copies it into selected_file_path
     * before importing.
     */
    private File selected_data_path;
    private RadioButton rbSourceCE, rbSourceFM, rbSourceFMOLD, rbReceiverNew, rbReceiverExist;
    private CheckBox chbDataSettings, chbDataFuel, chbDataExp, chbAdditionalDeleteFuel, chbAdditionalDeleteExp;
    /**
     * Staging area for one vehicle's settings. defaultVehSettings or readVehicleSettings fills it,
     * and AddVehicle or UpdateVehicleSettings consumes it.
     */
    private int veh_vol_unit, veh_mil_unit, veh_volmil_unit, veh_currency_order, veh_tank_volume,
            veh_tank_volume_rest, veh_calc_method, veh_avatar, veh_miladd_method;
    private String veh_name, veh_comment, veh_currency_unit;
    /**
     * Holds one parsed row. Each parser overwrites only the fields it reads, so fields it skips
     * keep values from earlier rows.
     */
    private int rec_date, rec_mark, rec_mileage, rec_id;
    private float rec_volume, rec_volumecost, rec_cost, rec_costpart, rec_costwork;
    private String rec_note, rec_name;
    private int rec_avatar, rec_id_category, rec_period_type, rec_period_mileage, rec_period_month, rec_period_last_mileage, rec_period_last_date, rec_period_future_mileage, rec_period_future_date, rec_pattern_id;
    Cursor cursor;
    int count;
    File selected_file_path;
    /**
     * Set from the source radio buttons before importCSV, where it only chooses the folder to
     * check; importCSV then overwrites it from the header length.
     */
    int version;
    TextView tv_import_source_title, tv_import_receiver_title, tv_import_data_title;
    /**
     * Each flag is true while its section of the dialog is invalid; onDialogClosed refuses to
     * import if any is set.
     */
    boolean error_source_input = false, error_receiver_input = false, error_data_input = false;
    /**
     * Counts rows handed to the parsers during one import; -777 marks a failed import.
     */
    private int import_record_counter = 0;
    /**
     * The .csv list from the latest scan; the source spinner listener indexes it by position, so
     * it must match the array given to the adapter.
     */
    List<File> files;
    String selected_file_name;
    int selected_vehicle_id;
    String selected_vehicle_name;

    final String LOG_TAG = "CSV";

    /**
     * setPersistent(false) keeps the dialog from storing a value in shared preferences; the layout
     * is inflated by DialogPreference when the dialog opens.
     */
    public DialogPreferenceImport(Context context, AttributeSet attrs) {
        super(context, attrs);

        pref_context = context;
        setPersistent(false);
        setDialogLayoutResource(R.layout.dialog_import);

    }


    /**
     * Runs when the dialog view is bound. It looks up the widgets, wires listeners, loads the
     * vehicle list from the database, and then sets the defaults: FM source, a receiver choice,
     * and checked data boxes. super is called last, after the widgets are configured.
     */
    @Override
    protected void onBindDialogView(View view) {

        spSource = (Spinner) view.findViewById(R.id.spSource);
        spReceiver = (Spinner) view.findViewById(R.id.spReceiver);
        // The receiver spinner is usable only in pro at first; updateReceiver later enables it
        // only when an existing vehicle is the receiver.
        spReceiver.setEnabled(AppSett.pro);

        rbSourceCE = (RadioButton) view.findViewById(R.id.rbSourceCE);
        rbSourceFM = (RadioButton) view.findViewById(R.id.rbSourceFM);
        rbSourceFMOLD = (RadioButton) view.findViewById(R.id.rbSourceFMOLD);
        rbReceiverNew = (RadioButton) view.findViewById(R.id.rbReceiverNew);
        rbReceiverExist = (RadioButton) view.findViewById(R.id.rbReceiverExist);

        chbDataSettings = (CheckBox) view.findViewById(R.id.chbDataSettings);
        chbDataFuel = (CheckBox) view.findViewById(R.id.chbDataFuel);
        chbDataExp = (CheckBox) view.findViewById(R.id.chbDataExp);
        chbAdditionalDeleteFuel = (CheckBox) view.findViewById(R.id.chbAdditionalDeleteFuel);
        chbAdditionalDeleteExp = (CheckBox) view.findViewById(R.id.chbAdditionalDeleteExp);

        tv_import_source_title = (TextView) view.findViewById(R.id.tv_import_source_title);
        tv_import_receiver_title = (TextView) view.findViewById(R.id.tv_import_receiver_title);
        tv_import_data_title = (TextView) view.findViewById(R.id.tv_import_data_title);

        color_error = ActivityMain.getAppContext().getResources().getColor(R.color.red_error);
        color_normal = ActivityMain.getAppContext().getResources().getColor(R.color.blue_middle);


        // Each source radio reruns updateSource, which rescans that source's folder and resets the
        // data checkboxes.
        rbSourceCE.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {updateSource();}
        });
        rbSourceFM.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {updateSource();}
        });
        rbSourceFMOLD.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {updateSource();}
        });
        rbReceiverNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {updateReceiver();}
        });
        rbReceiverExist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {updateReceiver();}
        });


        // Android fires these listeners only when the checked state actually changes, so
        // setChecked calls in updateSource and updateReceiver also re-run updateData whenever they
        // flip a box.
        chbDataSettings.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {updateData();}
        });
        chbDataFuel.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {updateData();}
        });
        chbDataExp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {updateData();}
        });

        //------- Spinner vehicles---------------
        ActivityMain.openDB();
        // Column 0 holds the vehicle id, read as a string and parsed to int; column 1 holds the
        // name.
        Cursor cursor = ActivityMain.db.getAllVehData();
        if (cursor != null) {
            cursor.moveToFirst();

            // With no vehicles both arrays are empty rather than null, so the later length checks
            // see 0.
            vehicles = (cursor.getCount() > 0) ? new String[cursor.getCount()] : new String[] {};
            veh_id = (cursor.getCount() > 0) ? new int[cursor.getCount()] : new int[] {};

            for (int i = 0; i < cursor.getCount(); i++) {
                veh_id[i] = Integer.valueOf(cursor.getString(0));
                vehicles[i] = cursor.getString(1);
                cursor.moveToNext();
            }
            cursor.close();

            CustomSpinnerAdapter mSpinnerAdapter = new CustomSpinnerAdapter(ActivityMain.getAppContext(),
                    android.R.layout.simple_spinner_dropdown_item, vehicles, ActivityMain.getAppContext().getResources().getText(R.string.sett_import_receiver_file).toString());
            spReceiver.setAdapter(mSpinnerAdapter);

            spReceiver.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The position indexes the same arrays given to the adapter, so the name and
                    // id always belong to one vehicle.
                    sel_veh_id = veh_id[position];
                    sel_veh_name = vehicles[position];
                    Log.d(LOG_TAG, ">>>receiver_id = " + sel_veh_name + " = " + String.valueOf(sel_veh_id));
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });

            // Pro selects the first vehicle, other builds the last; with three vehicles a non-pro
            // build selects index 2.
            spReceiver.setSelection(AppSett.pro ? 0 : veh_id.length - 1);
        }
        ActivityMain.closeDB();

        // FM is the default source; updateSource then scans the FM folder and presets the data
        // checkboxes.
        rbSourceFM.setChecked(true);
        updateSource();


        // Exist needs at least one vehicle, and New needs pro or an empty vehicle list, so at
        // least one receiver option is always enabled.
        rbReceiverExist.setEnabled(vehicles.length > 0);
        rbReceiverNew.setEnabled(AppSett.pro);
        if (vehicles.length == 0) rbReceiverNew.setEnabled(true);

        // New is preferred whenever it is enabled, and Exist is checked only otherwise; for
        // example, pro with two vehicles starts on New.
        rbReceiverNew.setChecked(rbReceiverNew.isEnabled());
        rbReceiverExist.setChecked(!rbReceiverNew.isChecked() && rbReceiverExist.isEnabled());

        // Both run after the radios are set so the error flags and title colors match the initial
        // state.
        updateReceiver();
        updateData();
        super.onBindDialogView(view);
    }

    /**
     * Reads the three source radios. If none is checked it flags an error and clears the file
     * spinner. A checked radio rescans its folder: the CE folder, the FM folder, or the storage
     * root for old FM files. It then presets the data checkboxes and ends with updateReceiver,
     * which may override the settings checkbox.
     */
    private void updateSource() {
        boolean CE = rbSourceCE.isChecked();
        boolean FM = rbSourceFM.isChecked();
        boolean FMOLD = rbSourceFMOLD.isChecked();

        if (!CE && !FM && !FMOLD) {
            error_source_input = true;
            spSource.setAdapter(null);
            tv_import_source_title.setTextColor(color_error);
        } else {
            error_source_input = false;
            tv_import_source_title.setTextColor(color_normal);
        }

        // Only one radio of a group is normally checked, so only one folder is scanned and stored
        // in ImportFolder.
        if (CE) reLoadFileList("/" + ActivityMain.getAppContext().getResources().getText(R.string.folder_name_ce));
        if (FM) reLoadFileList("/" + ActivityMain.getAppContext().getResources().getText(R.string.folder_name_fm));
        if (FMOLD) reLoadFileList("/");

        // Settings come from CE and FM files, fuel from any source, and expenses only from CE when
        // AppSett.exp is on.
        chbDataSettings.setEnabled(CE || FM);
        chbDataSettings.setChecked(CE || FM);
        chbDataFuel.setEnabled(true);
        chbDataFuel.setChecked(CE || FM || FMOLD);
        chbDataExp.setEnabled(CE && AppSett.exp);
        chbDataExp.setChecked(CE && AppSett.exp);


        // Called last because choosing a new receiver forces settings on and disables that box,
        // overriding what was set just above.
        updateReceiver();
    }

    /**
     * Applies the receiver choice. A new vehicle gets no delete options and always takes settings.
     * An existing vehicle has delete-fuel on by default, and delete-expenses follows AppSett.exp.
     */
    private void updateReceiver() {
        boolean nw = rbReceiverNew.isChecked();
        boolean add = rbReceiverExist.isChecked();

        if (nw) {
            chbAdditionalDeleteFuel.setEnabled(false);
            chbAdditionalDeleteFuel.setChecked(false);
            chbAdditionalDeleteExp.setEnabled(false);
            chbAdditionalDeleteExp.setChecked(false);
            chbDataSettings.setChecked(true);
        }
        if (add) {
            chbAdditionalDeleteFuel.setEnabled(true);
            chbAdditionalDeleteFuel.setChecked(true);
            chbAdditionalDeleteExp.setEnabled(AppSett.exp);
            chbAdditionalDeleteExp.setChecked(AppSett.exp);
        }

        // The vehicle spinner matters only when importing into an existing vehicle.
        spReceiver.setEnabled(add);

        // With neither radio checked the receiver section is invalid and its spinner is cleared.
        if (!nw && !add) {
            error_receiver_input = true;
            spReceiver.setAdapter(null);
            tv_import_receiver_title.setTextColor(color_error);
        } else {
            error_receiver_input = false;
            tv_import_receiver_title.setTextColor(color_normal);
        }

        // For a new receiver the settings box stays checked but locked, so the created vehicle
        // always takes settings from the file when present.
        chbDataSettings.setEnabled(!nw);

    }

    /**
     * Only isChecked is read, so a disabled box that is still checked counts as selected data; the
     * error is set only when all three are unchecked.
     */
    private void updateData() {
        boolean sett = chbDataSettings.isChecked();
        boolean fuel = chbDataFuel.isChecked();
        boolean exp = chbDataExp.isChecked();

        if (!sett && !fuel && !exp) {
            tv_import_data_title.setTextColor(color_error);
            error_data_input = true;
        } else {
            tv_import_data_title.setTextColor(color_normal);
            error_data_input = false;
        }
    }

    /**
     * Stores the folder in ImportFolder before checking it, so an unusable folder still becomes
     * the import folder. If the path is not an existing writable directory, it returns and leaves
     * the spinner, files and error flags as they were.
     */
    private void reLoadFileList(String prjFolder) {
        ImportFolder = prjFolder;

        File extDir = new File(Environment.getExternalStorageDirectory() + prjFolder);
        Log.d(LOG_TAG, "extDir:" + extDir.getAbsolutePath());

        if (!extDir.isDirectory() || !extDir.canWrite() || !extDir.exists()) return;

        files = getListFiles(extDir);

        // file_names stays parallel to files, so a spinner position maps straight back to a File.
        file_names = new String[files.size()];
        for (int i = 0; i < files.size(); i++) {
            file_names[i] = files.get(i).getName();
        }

        if (!files.isEmpty()) {
            CustomSpinnerAdapter mSpinnerAdapter = new CustomSpinnerAdapter(ActivityMain.getAppContext(),
                    android.R.layout.simple_spinner_dropdown_item, file_names, ActivityMain.getAppContext().getResources().getText(R.string.sett_import_source_file).toString());
            spSource.setAdapter(mSpinnerAdapter);

            spSource.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Selecting a file only records it; nothing is read until the dialog is
                    // confirmed.
                    selected_data_path = files.get(position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });

            // Selecting position 0 makes the spinner report a selection, which is how
            // selected_data_path gets a value when the user never opens the list.
            spSource.setSelection(0);
        } else {
            // An existing folder with no .csv files shows a failure toast and marks the source
            // section invalid.
            Toast.makeText(getContext(), getContext().getResources().getText(R.string.data_fail_import), Toast.LENGTH_LONG).show();
            spSource.setAdapter(null);
            tv_import_source_title.setTextColor(color_error);
            error_source_input = true;
        }


    }

    /**
     * Lists only the direct children of the folder, not subfolders. The ".csv" test is
     * case-sensitive, so a file named DATA.CSV is skipped. When listFiles returns null or nothing,
     * the result is an empty list.
     */
    private List<File> getListFiles(File parentDir) {
        ArrayList<File> inFiles = new ArrayList<File>();
        File[] files = parentDir.listFiles();
        if (files != null && files.length > 0) {
            for (File file : files) {
                if (!file.isDirectory()) {
                    if (file.getName().endsWith(".csv")) {
                        inFiles.add(file);
                    }
                }
            }
            return inFiles;
        } else {
            return inFiles;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    /**
     * The error flags are checked before positiveResult, so cancelling with invalid input also
     * shows the empty-fields toast.
     */
    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        // Because the preference is not persistent, persistBoolean stores nothing.
        persistBoolean(positiveResult);

        if (error_source_input || error_receiver_input || error_data_input) {
            Toast.makeText(getContext(), getContext().getResources().getText(R.string.sett_import_void_fields), Toast.LENGTH_LONG).show();
        } else {
            if (positiveResult) {
                File extDir = new File(Environment.getExternalStorageDirectory() + ImportFolder);

                files = getListFiles(extDir);
                // The file chosen in the spinner becomes the one importCSV opens.
                selected_file_path = selected_data_path;

                // These checks run in order and the last match wins. The value only picks the
                // folder importCSV checks; the header line decides the real format.
                if (rbSourceFMOLD.isChecked()) version = CSV_VERSION_LITE;
                if (rbSourceFM.isChecked()) version = CSV_VERSION_PRO;
                if (rbSourceCE.isChecked()) version = CSV_VERSION_CE;

                Log.d(LOG_TAG, "====== Import ======= " + selected_file_path.getName() + " to " + String.valueOf(selected_vehicle_id));
                // Reset here because importCSV only increments the counter or sets it to -777.
                import_record_counter = 0;
                Log.d(LOG_TAG, "XXXXX> importe result " + String.valueOf(importCSV()));
                // The toast shows the counter whatever the outcome, so a failed import reports
                // -777 and an unrecognised header reports 0.
                Toast.makeText(getContext(), getContext().getResources().getText(R.string.data_success_import) + " (" + String.valueOf(import_record_counter) + " " + getContext().getResources().getText(R.string.pcs_unit_header) + ")", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Maps the header length to a format: under 20 gives UNI, 21-49 CE, 151-169 LITE, and 201-259
     * PRO. Any other length, including exactly 20, 50-150, 170-200 and 260 or more, gives 777. For
     * example, 35 characters gives CE, and an empty file (length 0) gives UNI.
     */
    private int correctVersionByHeaderLength(int length) {
        int correct_version;

        if (length < 20) {
            correct_version = CSV_VERSION_UNI;
            Log.d(LOG_TAG, ">>>correctVersionByHeaderLength CSV_VERSION_UNI");
        } else if (length > 20 && length < 50) {
            correct_version = CSV_VERSION_CE;
            Log.d(LOG_TAG, ">>>correctVersionByHeaderLength CSV_VERSION_CE");
        } else if (length > 150 && length < 170) {
            correct_version = CSV_VERSION_LITE;
            Log.d(LOG_TAG, ">>>correctVersionByHeaderLength CSV_VERSION_LITE");
        } else if (length > 200 && length < 260) {
            correct_version = CSV_VERSION_PRO;
            Log.d(LOG_TAG, ">>>correctVersionByHeaderLength CSV_VERSION_PRO");
        } else {
            correct_version = 777;
            Log.d(LOG_TAG, ">>>correctVersionByHeaderLength CSV_VERSION_UNKNOWN (length=" + String.valueOf(length) + ")");
        }

        return correct_version;
    }


    /**
     * Fallback settings for a vehicle created from LITE or PRO files, which carry no settings row.
     * UNI and CE overwrite them with readVehicleSettings whenever settings are used.
     */
    private void defaultVehSettings() {

        veh_name = (String) ActivityMain.getAppContext().getResources().getText(R.string.veh_restored_title);
        veh_comment = (String) ActivityMain.getAppContext().getResources().getText(R.string.veh_restored_subtitle);
        veh_avatar = 2;
        veh_mil_unit = 0;
        veh_vol_unit = 0;
        veh_volmil_unit = 0;
        veh_currency_unit =(String) ActivityMain.getAppContext().getResources().getText(R.string.veh_currency_def);
        veh_currency_order = 1;
        veh_tank_volume = 50;
        veh_calc_method = 0;
        veh_tank_volume_rest = 100;
        veh_miladd_method = 0;

        Log.d(LOG_TAG, ">>>defaultVehSettings SUCCESS");
    }

    /**
     * Expects at least 12 tab-separated fields in a fixed order, from name and comment through the
     * mileage-add method. Numeric fields go through Integer.parseInt, so a value such as "50.0"
     * throws NumberFormatException, which importCSV catches.
     */
    private void readVehicleSettings(String input)
    {
        String[] RowData = input.split("\t");

        veh_name = RowData[0].trim();
        veh_comment = RowData[1].trim();
        veh_avatar = Integer.parseInt(RowData[2].trim());
        veh_mil_unit = Integer.parseInt(RowData[3].trim());
        veh_vol_unit = Integer.parseInt(RowData[4].trim());
        veh_volmil_unit = Integer.parseInt(RowData[5].trim());
        veh_currency_unit = RowData[6].trim();
        veh_currency_order = Integer.parseInt(RowData[7].trim());
        veh_tank_volume = Integer.parseInt(RowData[8].trim());
        veh_calc_method = Integer.parseInt(RowData[9].trim());
        veh_tank_volume_rest = Integer.parseInt(RowData[10].trim());
        veh_miladd_method = Integer.parseInt(RowData[11].trim());


        Log.d(LOG_TAG, ">>> read Vehicle Settings SUCCESS");
    }

    /**
     * Writes the staged settings over the vehicle sel_veh_id. The argument order puts
     * miladd_method before tank_volume_rest and passes two trailing zeros, the same as AddVehicle.
     */
    private void UpdateVehicleSettings() {
        //------------------Записываем в базу-------------------------------------
        ActivityMain.openDB();
        ActivityMain.db.updateVehData(sel_veh_id,
                veh_name, veh_comment, veh_avatar,
                veh_mil_unit, veh_vol_unit, veh_volmil_unit,
                veh_currency_unit, veh_currency_order, veh_tank_volume, veh_calc_method, veh_miladd_method,
                veh_tank_volume_rest, 0, 0);
        ActivityMain.closeDB();
        Log.d(LOG_TAG, ">>>Update Vehicle Settings SUCCESS for " + String.valueOf(sel_veh_id));
    }

    /**
     * The selection "vehicle=?" with the id as its argument removes every record row belonging to
     * that vehicle.
     */
    private void DeleteAllFuel(long receiverId) {
        //------------------Удаляем все старые записи---------------------
        String FieldOption = "vehicle=?";
        String ConditionOption = String.valueOf(receiverId);
        ActivityMain.openDB();
        ActivityMain.db.delAllRecData(FieldOption, ConditionOption);
        ActivityMain.closeDB();
        Log.d(LOG_TAG, ">>>Delete All Records SUCCESS");
    }

    private void DeleteAllExp(long receiverId) {

        Log.d(LOG_TAG, ">>>Delete All Records SUCCESS");

    }

    /**
     * Inserts the staged vehicle, then finds its id by sorting vehicles by _id and taking the last
     * row. That row is the inserted one only if the new vehicle received the highest id.
     */
    private long AddVehicle() {
        //------------------Записываем в базу-------------------------------------
        ActivityMain.openDB();
        ActivityMain.db.addVehData(veh_name, veh_comment, veh_avatar, veh_mil_unit, veh_vol_unit, veh_volmil_unit, veh_currency_unit, veh_currency_order, veh_tank_volume, veh_calc_method, veh_miladd_method, veh_tank_volume_rest, 0, 0);
        //----------------- Считываем созданное в базу транспорное средство для запоминания его-----
        Cursor veh_c = ActivityMain.db.getSortVehData("_id");
        veh_c.moveToLast();
        long new_receiver_id = Long.parseLong(veh_c.getString(0));
        veh_c.close();
        ActivityMain.closeDB();

        Log.d(LOG_TAG, ">>>proAddVehicle " + new_receiver_id + " [" + veh_name + "]");
        return new_receiver_id;
    }


    /**
     * Passes one fuel record through static AddData fields and then calls AddData.Do with 3. Every
     * field must be set before Do, because Do reads this shared static state.
     */
    private void AddFuel() {

        AddData.RESULT_SUCCESS = true;
        AddData.RESULT_ID_VEHICLE = sel_veh_id;
        AddData.RESULT_DATE = rec_date;
        AddData.RESULT_MILEAGE = rec_mileage;
        AddData.RESULT_VOLUME = rec_volume;
        AddData.RESULT_VOLCOST = rec_volumecost;
        AddData.RESULT_COST = rec_cost;
        AddData.RESULT_MARK = rec_mark;
        AddData.RESULT_NOTE = rec_note;
        AddData.Do((Activity) pref_context, 3, 0);

        Log.d(LOG_TAG, ">>>AddFuels SUCCESS");
    }

    /**
     * Same static-field hand-off as AddFuel, with argument 9. rec_pattern_id must already be
     * remapped to the database's pattern id.
     */
    private void AddExp() {
        AddData.RESULT_SUCCESS = true;
        AddData.RESULT_ID_VEHICLE = sel_veh_id;
        AddData.RESULT_ID_PATTERN = rec_pattern_id;
        AddData.RESULT_DATE = rec_date;
        AddData.RESULT_AVATAR = rec_avatar;
        AddData.RESULT_MILEAGE = rec_mileage;
        AddData.RESULT_NAME = rec_name;
        AddData.RESULT_NOTE = rec_note;
        AddData.RESULT_COSTPART = rec_costpart;
        AddData.RESULT_COSTWORK = rec_costwork;
        AddData.Do((Activity) pref_context, 9, 0);

        Log.d(LOG_TAG, ">>>AddExpenses SUCCESS");
    }

    /**
     * Same hand-off with argument 16. Afterwards importCSV reads AddData.IMPORTED_PATTERN_ID to
     * learn the new pattern's id.
     */
    private void AddPat() {

        AddData.RESULT_SUCCESS = true;
        AddData.RESULT_NAME = rec_name;
        AddData.RESULT_AVATAR = rec_avatar;
        AddData.RESULT_ID_CATEGORY = rec_id_category;
        AddData.RESULT_PERIOD_TYPE = rec_period_type;
        AddData.RESULT_PERIOD_MILEAGE = rec_period_mileage;
        AddData.RESULT_PERIOD_MONTH = rec_period_month;
        AddData.RESULT_PERIOD_LAST_MILEAGE = rec_period_last_mileage;
        AddData.RESULT_PERIOD_LAST_DATE = rec_period_last_date;
        AddData.RESULT_PERIOD_FUTURE_MILEAGE = rec_period_future_mileage;
        AddData.RESULT_PERIOD_FUTURE_DATE = rec_period_future_date;
        AddData.Do((Activity) pref_context, 16, 0);

        Log.d(LOG_TAG, ">>>AddPattern SUCCESS");
    }

    /**
     * Commas become periods, then the row is split on tabs with limit -1, which keeps trailing
     * empty fields; without it, an 11-field row with an empty last field would yield only 10
     * elements and index 10 would fail. The mark is always 0 for this format.
     */
    private void liteFuelParser(String input) {
        String[] RowData;
        // Normalises decimal separators to "." before parsing. With separator ",", "40,5" becomes
        // "40.5" through replaceAll, and the second replace changes nothing.
        if (AppSett.digit_separator.equals(".")) {
            RowData = input.replaceAll(",", ".").split("\t", -1); //<<<<<---------SPLIT HERE -----------
        } else {
            RowData = input.replaceAll(",", ".").replace(AppSett.digit_separator, ".").split("\t", -1);
        }

        rec_date = Integer.parseInt(RowData[0].trim());
        rec_mileage = Integer.parseInt(RowData[1].trim());
        rec_volume = Float.parseFloat(RowData[2].trim());
        rec_volumecost = Float.parseFloat(RowData[3].trim());
        rec_cost = Float.parseFloat(RowData[4].trim());
        rec_note = RowData[10].trim();
        rec_mark = 0;

        Log.d(LOG_TAG, ">>>liteParser SUCCESS");
    }

    /**
     * Splits without a limit, so trailing empty fields are dropped and the mark at index 8 must be
     * present. Mileage is parsed as a float and truncated, so "12345.9" becomes 12345.
     */
    private void proFuelParser(String input) {
        String[] RowData;
        if (AppSett.digit_separator.equals(".")) {
            RowData = input.replaceAll(",", ".").split("\t"); //<<<<<---------SPLIT HERE -----------
        } else {
            RowData = input.replaceAll(",", ".").replace(AppSett.digit_separator, ".").split("\t");
        }
        rec_date = Integer.parseInt(RowData[0].trim());
        rec_note = RowData[1].trim();
        rec_mileage = (int) Float.parseFloat(RowData[2].trim());
        rec_volume = Float.parseFloat(RowData[3].trim());
        rec_volumecost = Float.parseFloat(RowData[4].trim());
        rec_cost = Float.parseFloat(RowData[5].trim());
        rec_mark = Integer.parseInt(RowData[8].trim());

        Log.d(LOG_TAG, ">>>proParser SUCCESS");
    }

    /**
     * Blank fields parse as "0" instead of throwing; a row "\t\t\t…" yields date 0 and mileage 0.
     * The note is at index 1, and indexes 6 and 7 are skipped.
     */
    private void uniFuelParser(String input) {
        String[] RowData;
        if (AppSett.digit_separator.equals(".")) {
            RowData = input.replaceAll(",", ".").split("\t", -1);

        } else {
            RowData = input.replaceAll(",", ".").replace(AppSett.digit_separator, ".").split("\t", -1);
        }
        rec_date = Integer.parseInt((RowData[0].trim().length() > 0) ? RowData[0].trim() : "0");
        rec_note = RowData[1].trim();
        rec_mileage = (int) Float.parseFloat((RowData[2].trim().length() > 0) ? RowData[2].trim() : "0");
        rec_volume = Float.parseFloat((RowData[3].trim().length() > 0) ? RowData[3].trim() : "0");
        rec_volumecost = Float.parseFloat((RowData[4].trim().length() > 0) ? RowData[4].trim() : "0");
        rec_cost = Float.parseFloat((RowData[5].trim().length() > 0) ? RowData[5].trim() : "0");
        rec_mark = Integer.parseInt((RowData[8].trim().length() > 0) ? RowData[8].trim() : "0");

        Log.d(LOG_TAG, ">>>uniFuelParser SUCCESS");
    }


    /**
     * The pattern id at index 0 is the file's own id; importCSV remaps it to the imported
     * pattern's id before AddExp.
     */
    private void uniExpParser(String input) {
        String[] RowData;
        if (AppSett.digit_separator.equals(".")) {
            RowData = input.replaceAll(",", ".").split("\t", -1);
        } else {
            RowData = input.replaceAll(",", ".").replace(AppSett.digit_separator, ".").split("\t", -1);
        }

        rec_pattern_id = Integer.parseInt((RowData[0].trim().length() > 0) ? RowData[0].trim() : "0");
        rec_avatar = Integer.parseInt((RowData[1].trim().length() > 0) ? RowData[1].trim() : "0");
        rec_date = Integer.parseInt((RowData[2].trim().length() > 0) ? RowData[2].trim() : "0");
        rec_mileage = (int) Float.parseFloat((RowData[3].trim().length() > 0) ? RowData[3].trim() : "0");
        rec_name = RowData[4].trim();
        rec_note = RowData[5].trim();
        rec_costpart = Float.parseFloat((RowData[6].trim().length() > 0) ? RowData[6].trim() : "0");
        rec_costwork = Float.parseFloat((RowData[7].trim().length() > 0) ? RowData[7].trim() : "0");

        Log.d(LOG_TAG, ">>>uniExpParser SUCCESS");
    }

    /**
     * rec_id is the pattern's id in the file; importCSV uses it as an index into pat_equal to
     * remember the new id.
     */
    private void uniPatParser(String input) {
        String[] RowData;
        if (AppSett.digit_separator.equals(".")) {
            RowData = input.replaceAll(",", ".").split("\t", -1);
        } else {
            RowData = input.replaceAll(",", ".").replace(AppSett.digit_separator, ".").split("\t", -1);
        }

        rec_id = Integer.parseInt((RowData[0].trim().length() > 0) ? RowData[0].trim() : "0");
        rec_name = RowData[1].trim();
        rec_avatar = Integer.parseInt((RowData[2].trim().length() > 0) ? RowData[2].trim() : "0");
        rec_id_category = Integer.parseInt((RowData[3].trim().length() > 0) ? RowData[3].trim() : "0");
        rec_period_type = Integer.parseInt((RowData[4].trim().length() > 0) ? RowData[4].trim() : "0");
        rec_period_mileage = Integer.parseInt((RowData[5].trim().length() > 0) ? RowData[5].trim() : "0");
        rec_period_month = Integer.parseInt((RowData[6].trim().length() > 0) ? RowData[6].trim() : "0");
        rec_period_last_mileage = Integer.parseInt((RowData[7].trim().length() > 0) ? RowData[7].trim() : "0");
        rec_period_last_date = Integer.parseInt((RowData[8].trim().length() > 0) ? RowData[8].trim() : "0");
        rec_period_future_mileage = Integer.parseInt((RowData[9].trim().length() > 0) ? RowData[9].trim() : "0");
        rec_period_future_date = Integer.parseInt((RowData[10].trim().length() > 0) ? RowData[10].trim() : "0");

        Log.d(LOG_TAG, ">>>uniPatParser SUCCESS");
    }


    /**
     * Reads selected_file_path line by line. The first line's length picks the layout, and the
     * switch then creates or prepares the receiver and writes each section. It returns the number
     * of rows handled, or -777 on a read error, parse error or unreadable folder.
     */
    public int importCSV() {
        File extDir;
        // PRO checks ImportFolder; every other value checks the storage root. The folder only
        // gates the import; the file read is always selected_file_path.
        if (version == CSV_VERSION_PRO)
            extDir = new File(Environment.getExternalStorageDirectory() + "/" + ImportFolder);
        else
            extDir = new File(Environment.getExternalStorageDirectory() + "/");

        Log.d(LOG_TAG, "|||extDir:" + extDir.getAbsolutePath());

        if (extDir.isDirectory() && extDir.canRead()) {
            File fileData = selected_file_path;
            // A missing file skips everything and returns the counter unchanged, which is 0 after
            // onDialogClosed's reset.
            if (fileData.exists()) {
                Log.d(LOG_TAG, "|||want to read file: " + fileData.toString());
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(fileData);
                } catch (FileNotFoundException e1) {
                    e1.printStackTrace();
                    import_record_counter = -777;
                    return import_record_counter;
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
                String rowLine;

                try {

                    // The header line is consumed here, so each case starts reading at the second
                    // line. An empty file gives null, length 0, and the UNI layout.
                    String first_line = reader.readLine();
                    int header_length = (first_line != null) ? first_line.length() : 0;
                    version = correctVersionByHeaderLength(header_length);

                    // Defaults come first, so LITE and PRO vehicles created below get them; UNI
                    // and CE replace them when they read a settings row.
                    defaultVehSettings();

                    // A 777 result matches no case, so nothing is written and the counter stays 0.
                    switch (version) {


                        // ************ import from lite
                        case CSV_VERSION_LITE:

                            // A new receiver is created before any rows, so every fuel row below
                            // goes to the new id.
                            if (rbReceiverNew.isChecked()) {
                                sel_veh_id = AddVehicle();
                            }else{
                                if (chbAdditionalDeleteFuel.isChecked()) DeleteAllFuel(sel_veh_id);
                                if (chbAdditionalDeleteExp.isChecked()) DeleteAllExp(sel_veh_id);
                            }

                            // Skips two more header lines; after that every line is a fuel row.
                            reader.readLine();
                            reader.readLine();

                            // The checkbox is tested first, so when fuel is unchecked no data
                            // lines are read at all.
                            while (chbDataFuel.isChecked() && (rowLine = reader.readLine()) != null) {
                                // LITE rows are comma-separated; turning commas into tabs lets
                                // liteFuelParser split them on tabs.
                                rowLine = rowLine.replace(",", "\t"); //<<<<<---------SPLIT HERE -----------
                                liteFuelParser(rowLine);
                                import_record_counter++;
                                AddFuel();
                            }

                            break;



                        // ************ import from pro vehicles and fuel

                        case CSV_VERSION_PRO:

                            // Same receiver handling as LITE, with vehicle defaults because PRO
                            // files carry no settings row.
                            if (rbReceiverNew.isChecked()) {
                                sel_veh_id = AddVehicle();
                            }else{
                                if (chbAdditionalDeleteFuel.isChecked()) DeleteAllFuel(sel_veh_id);
                                if (chbAdditionalDeleteExp.isChecked()) DeleteAllExp(sel_veh_id);
                            }

                            reader.readLine();
                            reader.readLine();

                            // PRO rows are already tab-separated, so they go straight to
                            // proFuelParser.
                            while (chbDataFuel.isChecked() && (rowLine = reader.readLine()) != null) {
                                proFuelParser(rowLine);
                                import_record_counter++;
                                AddFuel();
                            }

                            break;

                        // ************ import from uni vehicles and fuel
                        case CSV_VERSION_UNI:

                            // UNI layout after the header: two lines, one settings row, two more
                            // lines, then fuel rows until end of file.
                            reader.readLine();
                            reader.readLine();

                            // The settings row is always read to keep the position in the file,
                            // even when its values are not used.
                            rowLine = reader.readLine();
                            if (rbReceiverNew.isChecked()) {
                                readVehicleSettings(rowLine);
                                sel_veh_id = AddVehicle();
                            }else{
                                if (chbDataSettings.isChecked()) {
                                    readVehicleSettings(rowLine);
                                    UpdateVehicleSettings();
                                }
                                if (chbAdditionalDeleteFuel.isChecked()) DeleteAllFuel(sel_veh_id);
                                if (chbAdditionalDeleteExp.isChecked()) DeleteAllExp(sel_veh_id);
                            }

                            reader.readLine();
                            reader.readLine();

                            // The counter is incremented before parsing here, so a row that throws
                            // is still counted before the counter becomes -777.
                            while (chbDataFuel.isChecked() && (rowLine = reader.readLine()) != null) {
                                import_record_counter++;
                                uniFuelParser(rowLine);
                                AddFuel();
                            }

                            break;

                        // ************ import from CE vehicles settings, fuel, expenses and patterns
                        case CSV_VERSION_CE:

                            // CE layout after the header: two lines, a settings row, two lines,
                            // then patterns up to a "records info" line, one line, fuel up to an
                            // "expenses info" line, one line, and expenses to end of file.
                            reader.readLine();
                            reader.readLine();

                            rowLine = reader.readLine();
                            if (rbReceiverNew.isChecked()) {
                                readVehicleSettings(rowLine);
                                sel_veh_id = AddVehicle();
                            }else{
                                if (chbDataSettings.isChecked()) {
                                    readVehicleSettings(rowLine);
                                    UpdateVehicleSettings();
                                }
                                if (chbAdditionalDeleteFuel.isChecked()) DeleteAllFuel(sel_veh_id);
                                if (chbAdditionalDeleteExp.isChecked()) DeleteAllExp(sel_veh_id);
                            }

                            reader.readLine();
                            reader.readLine();

                            // maps pattern ids from the file to the ids of the imported patterns
                            long[] pat_equal = new long[1000];

                            // The loop reads to the marker even when expenses are unchecked, so
                            // the fuel section is still found.
                            while ((rowLine = reader.readLine()) != null) {
                                if (rowLine.toString().contains("records info")) break;
                                if (chbDataExp.isChecked()) {
                                    import_record_counter++;
                                    uniPatParser(rowLine);
                                    AddPat();
                                    // Only ids 0-999 are recorded; patterns outside that range are
                                    // imported but cannot be linked to expenses.
                                    if (rec_id >= 0 && rec_id < pat_equal.length) {
                                        pat_equal[rec_id] = AddData.IMPORTED_PATTERN_ID;
                                    }
                                }
                            }

                            // Skips the line after the "records info" marker.
                            reader.readLine();

                            // Fuel rows run up to the "expenses info" marker, and are read even
                            // when fuel is unchecked so the expense section is reached.
                            while ((rowLine = reader.readLine()) != null) {
                                if (rowLine.toString().contains("expenses info")) break;
                                if (chbDataFuel.isChecked()) {
                                    import_record_counter++;
                                    uniFuelParser(rowLine);
                                    AddFuel();
                                }
                            }

                            reader.readLine();

                            // The expense section has no end marker and runs to end of file.
                            while ((rowLine = reader.readLine()) != null) {
                                if (chbDataExp.isChecked()) {
                                    import_record_counter++;
                                    Log.d(LOG_TAG, "uniExpParser = [" + rowLine + "]");
                                    uniExpParser(rowLine);
                                    // Remaps to the imported pattern's id; out-of-range or
                                    // unmapped ids become 0.
                                    rec_pattern_id = (rec_pattern_id >= 0 && rec_pattern_id < pat_equal.length) ? (int) pat_equal[rec_pattern_id] : 0;
                                    AddExp();
                                }
                            }

                            break;

                    }

                } catch (IOException e) {
                    // Rows written before the error stay in the database; only the returned
                    // counter shows the failure.
                    Log.e(LOG_TAG, "import read error", e);
                    import_record_counter = -777;
                } catch (NumberFormatException e) {
                    // malformed field, the remaining lines are not read
                    Log.e(LOG_TAG, "import parse error", e);
                    import_record_counter = -777;
                } finally {
                    // Closing the file stream also closes the source under the reader.
                    if (fis != null) {
                        try {
                            fis.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }

        } else {
            // A folder that is not a readable directory fails the whole import without opening the
            // file.
            import_record_counter = -777;
        }
        return import_record_counter;
    }

}
