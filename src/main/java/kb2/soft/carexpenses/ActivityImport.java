/*
 * Walks the user through importing data from a CSV file into the local database. First the source
 * app is picked, which fixes a folder under external storage. Then a file is picked and analyzed
 * on a background task into the Import object held in mydata. The user chooses to rewrite
 * everything or pick data groups for a receiver vehicle, and a second background task imports and
 * finishes the activity. updateState drives which sections are visible by comparing step numbers.
 * updateFlags and readFlagsWithCheck keep the shared ImportFields object, the checkboxes and
 * error_data_input in step with the analyzed data.
 */
package kb2.soft.carexpenses;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import kb2.soft.carexpenses.common.AddData;
import kb2.soft.carexpenses.common.AppConst;
import kb2.soft.carexpenses.common.AppSett;
import kb2.soft.carexpenses.custom.CustomSpinnerAdapter;
import kb2.soft.carexpenses.obj.Import;
import kb2.soft.carexpenses.obj.ImportCSV;
import kb2.soft.carexpenses.obj.ImportFields;
import kb2.soft.carexpenses.permissions.PermissionUtil;

/**
 * Implements the permission callback so the answer to the storage request made in
 * wantReLoadFileList comes back to onRequestPermissionsResult here.
 */
public class ActivityImport extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Both permissions are requested together, and wantReLoadFileList loads the list directly only
     * when both are already granted.
     */
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Matched in onRequestPermissionsResult; a result with any other request code is handed to the
     * superclass.
     */
    private static final int REQUEST_STORAGE = 1;

    /**
     * Step numbers are ordered, because updateState shows every section whose threshold is at or
     * below the current step; for example state_file (2) shows the file row and the analyze button
     * but not cvHow, which needs state_analyzed (3).
     */
    private final int state_no = 0;
    private final int state_app = 1;
    private final int state_file = 2;
    private final int state_analyzed = 3;
    private final int state_how = 4;
    private final int state_receiver = 5;
    private final int state_source = 6;
    private final int state_flags = 7;
    private final int state_import = 8;
    private final int state_error = 9;

    private CardView cvHow, cvReceiver, cvFlags;
    private TextView tvFile, tv_import_source_title, tv_import_data_title, tvReceiver;
    private Spinner spFile, spSource, spReceiver;
    private Button btnAnalyze;
    private RadioButton rbFieldsRewrite, rbReceiverNew, rbReceiverExist;
    private ProgressDialog dialogWait;
    private ReadFileTask readFileTask;
    private ImportTask importTask;
    private int color_error, color_normal;
    private FloatingActionButton fab;
    /**
     * Set by the file spinner's listener from the files list and read by analyzeCSVFile on the
     * background thread.
     */
    private File selected_data_path;
    /**
     * Position in the app spinner; the listener maps 0 and 1 to their data folders.
     */
    private int sel_app_id;
    /**
     * selected_vehicle is a position in mydata.VEHS, the vehicles found in the file; sel_veh_id is
     * the database id of the receiving vehicle, taken from veh_id.
     */
    private int selected_vehicle, sel_veh_id;
    private TextView tvDataApp, tvDataVeh, tvDataCat, tvDataPat, tvDataPart, tvDataNote, tvDataFuelType,
            tvDataMoneyType, tvDataPatVeh, tvDataPartVeh, tvDataNoteVeh, tvDataFuel, tvDataExp;
    private CheckBox chbDataApp, chbDataVeh, chbDataCatDelete, chbDataCatAdd, chbDataPatDelete, chbDataPatAdd,
            chbDataPartDelete, chbDataPartAdd, chbDataNoteDelete, chbDataNoteAdd, chbDataFuelTypeDelete,
            chbDataFuelTypeAdd, chbDataMoneyTypeDelete, chbDataMoneyTypeAdd, chbDataPatVehDelete, chbDataPatVehAdd,
            chbDataPartVehDelete, chbDataPartVehAdd, chbDataNoteVehDelete, chbDataNoteVehAdd, chbDataFuelDelete,
            chbDataFuelAdd, chbDataExpDelete, chbDataExpAdd;
    private LinearLayout llDataCat, llDataPat, llDataPart, llDataNote, llDataFuelType, llDataMoneyType,
            llDataPatVeh, llDataPartVeh, llDataNoteVeh, llDataFuel, llDataExp;
    /**
     * Holds the CSV files in the same order as the names given to spFile, so a spinner position
     * indexes this list directly.
     */
    private List<File> files;
    /**
     * vehicles and veh_id are parallel arrays filled from the same cursor rows, so index i holds
     * the name and the id of one stored vehicle.
     */
    private String[] vehicles;
    private int[] veh_id;
    /**
     * Kept so that the permission callback can load the same folder that was asked for before the
     * request.
     */
    private String storedPrjFolder;
    private Tracker mTracker;
    /**
     * Starts as an empty Import so updateFlags and the labels can read counts before any file is
     * analyzed; analyzeCSVFile replaces it with the parsed ImportCSV.
     */
    private Import mydata = new Import();
    /**
     * True when readFlagsWithCheck finds no delete or import flag set; in custom mode this hides
     * the button and blocks doImport.
     */
    private boolean error_data_input = false;
    /**
     * True when the chosen folder is missing or unwritable or holds no CSV file; doImport refuses
     * to run while it is set.
     */
    private boolean error_source_input = false;
    /**
     * Mirrors the rewrite radio button; while true the receiver and flags cards stay hidden
     * whatever the step.
     */
    private boolean rewrite_all = true;
    /**
     * Shared option set: the checkbox handlers and updateFlags write into it, and importCSV hands
     * it to importData.
     */
    private ImportFields fields;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The theme is set before super.onCreate and setContentView so that the inflated layout
        // uses it.
        setTheme(AppConst.theme_id[AppSett.theme]);

        super.onCreate(savedInstanceState);

        // The tracker is kept for onResume, which reports a screen view each time the activity
        // comes forward.
        ApplicationAnalytics application = (ApplicationAnalytics) getApplication();
        mTracker = application.getDefaultTracker();

        setContentView(R.layout.activity_import);

        Toolbar toolBar = (Toolbar) findViewById(R.id.toolbar);
        if (toolBar != null) {
            setSupportActionBar(toolBar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(getResources().getText(R.string.sett_import_header));
                getSupportActionBar().setHomeButtonEnabled(true);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_toolbar_revers);
            }
        }

        // Both tasks exist from the start so the click handlers can query getStatus; an AsyncTask
        // runs only once, so the handlers make a fresh instance for each run.
        readFileTask = new ReadFileTask();
        importTask = new ImportTask();
        // One wait dialog serves both tasks; it cannot be dismissed by touching outside, so the
        // user waits for the task to end.
        dialogWait = new ProgressDialog(this);
        dialogWait.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialogWait.setMessage(getResources().getString(R.string.wait));
        dialogWait.setIndeterminate(true);
        dialogWait.setCanceledOnTouchOutside(false);
        fields = new ImportFields();

        fab = (FloatingActionButton) findViewById(R.id.fab);
        // The button stays hidden until state_flags or state_import decides it may be shown.
        fab.hide();
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doImport();
            }
        });

        color_error = getResources().getColor(R.color.color_error);
        // The normal title color comes from the app constants and the error color from resources;
        // titles switch between them on bad input.
        color_normal = AppConst.color_text_section;

        Spinner spApp = (Spinner) findViewById(R.id.spApp);
        tv_import_source_title = (TextView) findViewById(R.id.tv_import_source_title);
        tv_import_data_title = (TextView) findViewById(R.id.tv_import_data_title);
        tvFile = (TextView) findViewById(R.id.tvFile);
        spFile = (Spinner) findViewById(R.id.spFile);
        btnAnalyze = (Button)findViewById(R.id.btnAnalyze);
        cvHow = (CardView)findViewById(R.id.cvHow);
        rbFieldsRewrite = (RadioButton) findViewById(R.id.rbFieldsRewrite);
        RadioButton rbFieldsCustom = (RadioButton) findViewById(R.id.rbFieldsCustom);
        cvReceiver = (CardView)findViewById(R.id.cvReceiver);
        rbReceiverNew = (RadioButton)findViewById(R.id.rbReceiverNew);
        rbReceiverExist = (RadioButton)findViewById(R.id.rbReceiverExist);
        spReceiver = (Spinner)findViewById(R.id.spReceiver);
        tvReceiver = (TextView) findViewById(R.id.tvReceiver);
        cvFlags = (CardView)findViewById(R.id.cvFlags);
        spSource = (Spinner) findViewById(R.id.spSource);
        tvDataApp = (TextView)findViewById(R.id.tvDataApp);
        tvDataVeh = (TextView)findViewById(R.id.tvDataVeh);
        chbDataApp = (CheckBox)findViewById(R.id.chbDataApp);
        chbDataVeh = (CheckBox)findViewById(R.id.chbDataVeh);
        tvDataCat = (TextView)findViewById(R.id.tvDataCat);
        tvDataPat = (TextView)findViewById(R.id.tvDataPat);
        tvDataPart = (TextView)findViewById(R.id.tvDataPart);
        tvDataNote = (TextView)findViewById(R.id.tvDataNote);
        tvDataFuelType = (TextView)findViewById(R.id.tvDataFuelType);
        tvDataMoneyType = (TextView)findViewById(R.id.tvDataMoneyType);
        llDataCat = (LinearLayout)findViewById(R.id.llDataCat);
        llDataPat = (LinearLayout)findViewById(R.id.llDataPat);
        llDataPart = (LinearLayout)findViewById(R.id.llDataPart);
        llDataNote = (LinearLayout)findViewById(R.id.llDataNote);
        llDataFuelType = (LinearLayout)findViewById(R.id.llDataFuelType);
        llDataMoneyType = (LinearLayout)findViewById(R.id.llDataMoneyType);
        chbDataCatDelete = (CheckBox)findViewById(R.id.chbDataCatDelete);
        chbDataPatDelete = (CheckBox)findViewById(R.id.chbDataPatDelete);
        chbDataPartDelete = (CheckBox)findViewById(R.id.chbDataPartDelete);
        chbDataNoteDelete = (CheckBox)findViewById(R.id.chbDataNoteDelete);
        chbDataFuelTypeDelete = (CheckBox)findViewById(R.id.chbDataFuelTypeDelete);
        chbDataMoneyTypeDelete = (CheckBox)findViewById(R.id.chbDataMoneyTypeDelete);
        chbDataCatAdd = (CheckBox)findViewById(R.id.chbDataCatAdd);
        chbDataPatAdd = (CheckBox)findViewById(R.id.chbDataPatAdd);
        chbDataPartAdd = (CheckBox)findViewById(R.id.chbDataPartAdd);
        chbDataNoteAdd = (CheckBox)findViewById(R.id.chbDataNoteAdd);
        chbDataFuelTypeAdd = (CheckBox)findViewById(R.id.chbDataFuelTypeAdd);
        chbDataMoneyTypeAdd = (CheckBox)findViewById(R.id.chbDataMoneyTypeAdd);
        tvDataPatVeh = (TextView)findViewById(R.id.tvDataPatVeh);
        tvDataPartVeh = (TextView)findViewById(R.id.tvDataPartVeh);
        tvDataNoteVeh = (TextView)findViewById(R.id.tvDataNoteVeh);
        tvDataFuel = (TextView)findViewById(R.id.tvDataFuel);
        tvDataExp = (TextView)findViewById(R.id.tvDataExp);
        llDataPatVeh = (LinearLayout)findViewById(R.id.llDataPatVeh);
        llDataPartVeh = (LinearLayout)findViewById(R.id.llDataPartVeh);
        llDataNoteVeh = (LinearLayout)findViewById(R.id.llDataNoteVeh);
        llDataFuel = (LinearLayout)findViewById(R.id.llDataFuel);
        llDataExp = (LinearLayout)findViewById(R.id.llDataExp);
        chbDataPatVehDelete = (CheckBox)findViewById(R.id.chbDataPatVehDelete);
        chbDataPartVehDelete = (CheckBox)findViewById(R.id.chbDataPartVehDelete);
        chbDataNoteVehDelete = (CheckBox)findViewById(R.id.chbDataNoteVehDelete);
        chbDataFuelDelete = (CheckBox)findViewById(R.id.chbDataFuelDelete);
        chbDataExpDelete = (CheckBox)findViewById(R.id.chbDataExpDelete);
        chbDataPatVehAdd = (CheckBox)findViewById(R.id.chbDataPatVehAdd);
        chbDataPartVehAdd = (CheckBox)findViewById(R.id.chbDataPartVehAdd);
        chbDataNoteVehAdd = (CheckBox)findViewById(R.id.chbDataNoteVehAdd);
        chbDataFuelAdd = (CheckBox)findViewById(R.id.chbDataFuelAdd);
        chbDataExpAdd = (CheckBox)findViewById(R.id.chbDataExpAdd);

        //SPINNER APPLICATION
        String[] apps = { getResources().getString(R.string.sett_import_source_ce),
                getResources().getString(R.string.sett_import_source_fm)};
        CustomSpinnerAdapter ar_adapter = new CustomSpinnerAdapter(this, apps);
        spApp.setAdapter(ar_adapter);
        spApp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Position 0 loads the first app's folder and position 1 the second's; the leading
                // slash is needed because reLoadFileList appends the folder to the external
                // storage path.
                sel_app_id = pos;
                boolean CE = sel_app_id == 0;
                boolean FM = sel_app_id == 1;
                boolean GE = sel_app_id == 2;

                if (CE) wantReLoadFileList("/" + getResources().getText(R.string.folder_name_ce));
                if (FM) wantReLoadFileList("/" + getResources().getText(R.string.folder_name_fm));
                if (GE) wantReLoadFileList("/");

                // Moving back to state_app hides the analyze button and every later section, so a
                // new app choice always starts over; the file spinner's own listener advances to
                // state_file when it reports a selection.
                updateState(state_app);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
        // Preselecting the second entry makes its listener run and load that folder without a user
        // action.
        spApp.setSelection(1);

        //BUTTON ANALYZE
        btnAnalyze.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A second tap while an analysis runs is ignored, so only one analysis can run at
                // a time.
                if (readFileTask.getStatus() != AsyncTask.Status.RUNNING) {
                    readFileTask = new ReadFileTask();
                    readFileTask.execute();
                }
            }
        });

        //RADIOBUTTON HOW
        rbFieldsRewrite.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Both radio listeners set rewrite_all, so it stays correct whichever button fires
                // first; choosing rewrite marks every field for rewrite and goes to state_import,
                // which shows the import button.
                rewrite_all = isChecked;
                if (isChecked) {
                    fields.setAllRewite();
                    updateState(state_import);
                }
            }
        });
        rbFieldsCustom.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Choosing custom clears the fields to the custom defaults and goes to state_how,
                // which refreshes the receiver radios and the flags and reveals both cards.
                rewrite_all = !isChecked;
                if (isChecked) {
                    fields.setAllCustom();
                    updateState(state_how);
                }
            }
        });

        //RADIOGROUP RECEIVER
        rbReceiverNew.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Either receiver radio changing rebuilds the source vehicle list and recomputes
                // which flags apply, since deleting and importing depend on a new versus an
                // existing receiver.
                updateState(state_receiver);
            }
        });
        rbReceiverExist.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateState(state_receiver);
            }
        });

        //SPINNER RECEIVER
        AddData.openDB();
        // The database is opened only to read the stored vehicles and closed again once the
        // receiver spinner is filled.
        Cursor cursor = AddData.db.getVehAll();
        if (cursor != null) {
            cursor.moveToFirst();

            // With no rows both arrays are empty, which later makes updateReceiver allow only a
            // new receiver.
            vehicles = (cursor.getCount() > 0) ? new String[cursor.getCount()] : new String[0];
            veh_id = (cursor.getCount() > 0) ? new int[cursor.getCount()] : new int[0];

            for (int i = 0; i < cursor.getCount(); i++) {
                // Column 0 holds the vehicle id as text and is parsed to an int; column 1 holds
                // the name shown in the spinner.
                veh_id[i] = Integer.valueOf(cursor.getString(0));
                vehicles[i] = cursor.getString(1);
                cursor.moveToNext();
            }
            CustomSpinnerAdapter ar_adapter1 = new CustomSpinnerAdapter(this, vehicles);
            spReceiver.setAdapter(ar_adapter1);
            // This enabled state does not last, because updateState later sets the spinner enabled
            // only while the existing receiver radio is checked.
            spReceiver.setEnabled(AppConfig.pro);
            spReceiver.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    // Turns the spinner position into a database id, then rechecks which receiver
                    // radios are allowed.
                    sel_veh_id = veh_id[pos];
                    updateReceiver();
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });
            // Pro mode preselects the first stored vehicle, and otherwise the last one.
            spReceiver.setSelection(AppConfig.pro ? 0 : (veh_id.length - 1));

            cursor.close();
        }
        AddData.closeDB();

        //SPINNER SOURCE VEH
        spSource.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // The position is used in state_source as an index into mydata.VEHS to show that
                // vehicle's counts and name.
                selected_vehicle = pos;
                updateState(state_source);
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        //CHECKBOXES CHECKED
        CompoundButton.OnCheckedChangeListener onCheck = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                readFlags();
                updateState(state_flags);
            }
        };
        chbDataApp.setOnCheckedChangeListener(onCheck);
        chbDataVeh.setOnCheckedChangeListener(onCheck);
        chbDataCatDelete.setOnCheckedChangeListener(onCheck);
        chbDataPatDelete.setOnCheckedChangeListener(onCheck);
        chbDataPartDelete.setOnCheckedChangeListener(onCheck);
        chbDataNoteDelete.setOnCheckedChangeListener(onCheck);
        chbDataFuelTypeDelete.setOnCheckedChangeListener(onCheck);
        chbDataMoneyTypeDelete.setOnCheckedChangeListener(onCheck);
        chbDataCatAdd.setOnCheckedChangeListener(onCheck);
        chbDataPatAdd.setOnCheckedChangeListener(onCheck);
        chbDataPartAdd.setOnCheckedChangeListener(onCheck);
        chbDataNoteAdd.setOnCheckedChangeListener(onCheck);
        chbDataFuelTypeAdd.setOnCheckedChangeListener(onCheck);
        chbDataMoneyTypeAdd.setOnCheckedChangeListener(onCheck);
        chbDataPatVehDelete.setOnCheckedChangeListener(onCheck);
        chbDataPartVehDelete.setOnCheckedChangeListener(onCheck);
        chbDataNoteVehDelete.setOnCheckedChangeListener(onCheck);
        chbDataFuelDelete.setOnCheckedChangeListener(onCheck);
        chbDataExpDelete.setOnCheckedChangeListener(onCheck);
        chbDataPatVehAdd.setOnCheckedChangeListener(onCheck);
        chbDataPartVehAdd.setOnCheckedChangeListener(onCheck);
        chbDataNoteVehAdd.setOnCheckedChangeListener(onCheck);
        chbDataFuelAdd.setOnCheckedChangeListener(onCheck);
        chbDataExpAdd.setOnCheckedChangeListener(onCheck);

        // Starting at the lowest step hides everything past the app choice until a file, an
        // analysis and a mode are chosen.
        updateState(state_no);
    }

    /**
     * Runs the work tied to the given step, then sets the visibility of every section by comparing
     * the step with its threshold, so a later call with a lower step hides the sections that
     * follow it again.
     */
    private void updateState(int state) {

        switch (state) {
            case state_how:
                updateReceiver();
                updateFlags();
                break;
            case state_receiver:
                // The source spinner is rebuilt from the vehicle names found in the file and reset
                // to the first, which in turn fires state_source for that vehicle.
                String[] vehs = new String[mydata.VEHS.size()];
                for (int j=0; j<mydata.VEHS.size(); j++) {
                    vehs[j] = mydata.VEHS.get(j).NAME;
                }
                CustomSpinnerAdapter ar_adapter = new CustomSpinnerAdapter(this, vehs);
                spSource.setAdapter(ar_adapter);
                spSource.setSelection(0);
                updateFlags();
                readFlagsWithCheck();
                break;
            case state_source:
                // Counts the records already stored for the receiving vehicle into the exist_cnt
                // values that the delete labels and updateFlags read.
                mydata.checkExistCount(sel_veh_id);
                // Each add label shows how many records of that group the file holds, for example
                // "Add (12)" for twelve categories.
                chbDataCatAdd.setText(getResources().getString(R.string.sett_import_fields_add) + " (" + String.valueOf(mydata.CATS.size()) + ")");
                chbDataPatAdd.setText(getResources().getString(R.string.sett_import_fields_add) + " (" + String.valueOf(mydata.PATS.size()) + ")");
                chbDataPartAdd.setText(getResources().getString(R.string.sett_import_fields_add) + " (" + String.valueOf(mydata.PARTS.size()) + ")");
                chbDataNoteAdd.setText(getResources().getString(R.string.sett_import_fields_add) + " (" + String.valueOf(mydata.NOTES.size()) + ")");
                chbDataFuelTypeAdd.setText(getResources().getString(R.string.sett_import_fields_add) + " (" + String.valueOf(mydata.FUELTYPES.size()) + ")");
                chbDataMoneyTypeAdd.setText(getResources().getString(R.string.sett_import_fields_add) + " (" + String.valueOf(mydata.MONEYTYPES.size()) + ")");
                // Per-vehicle counts come from the chosen source vehicle, so selected_vehicle must
                // be a valid index into mydata.VEHS here.
                chbDataPatVehAdd.setText(getResources().getString(R.string.sett_import_fields_add) + " (" + String.valueOf(mydata.VEHS.get(selected_vehicle).IMPORT_PAT_CNT) + ")");
                chbDataPartVehAdd.setText(getResources().getString(R.string.sett_import_fields_add) + " (" + String.valueOf(mydata.VEHS.get(selected_vehicle).IMPORT_PART_CNT) + ")");
                chbDataNoteVehAdd.setText(getResources().getString(R.string.sett_import_fields_add) + " (" + String.valueOf(mydata.VEHS.get(selected_vehicle).IMPORT_NOTE_CNT) + ")");
                chbDataFuelAdd.setText(getResources().getString(R.string.sett_import_fields_add) + " (" + String.valueOf(mydata.VEHS.get(selected_vehicle).IMPORT_FUEL_CNT) + ")");
                chbDataExpAdd.setText(getResources().getString(R.string.sett_import_fields_add) + " (" + String.valueOf(mydata.VEHS.get(selected_vehicle).IMPORT_EXP_CNT) + ")");

                // Each delete label shows how many stored records that box would remove.
                chbDataCatDelete.setText(getResources().getString(R.string.sett_import_fields_delete) + " (" + String.valueOf(mydata.exist_cnt_cat) + ")");
                chbDataPatDelete.setText(getResources().getString(R.string.sett_import_fields_delete) + " (" + String.valueOf(mydata.exist_cnt_pat) + ")");
                chbDataPartDelete.setText(getResources().getString(R.string.sett_import_fields_delete) + " (" + String.valueOf(mydata.exist_cnt_part) + ")");
                chbDataNoteDelete.setText(getResources().getString(R.string.sett_import_fields_delete) + " (" + String.valueOf(mydata.exist_cnt_note) + ")");
                chbDataFuelTypeDelete.setText(getResources().getString(R.string.sett_import_fields_delete) + " (" + String.valueOf(mydata.exist_cnt_fueltype) + ")");
                chbDataMoneyTypeDelete.setText(getResources().getString(R.string.sett_import_fields_delete) + " (" + String.valueOf(mydata.exist_cnt_moneytype) + ")");
                chbDataPatVehDelete.setText(getResources().getString(R.string.sett_import_fields_delete) + " (" + String.valueOf(mydata.exist_cnt_pat_veh) + ")");
                chbDataPartVehDelete.setText(getResources().getString(R.string.sett_import_fields_delete) + " (" + String.valueOf(mydata.exist_cnt_part_veh) + ")");
                chbDataNoteVehDelete.setText(getResources().getString(R.string.sett_import_fields_delete) + " (" + String.valueOf(mydata.exist_cnt_note_veh) + ")");
                chbDataFuelDelete.setText(getResources().getString(R.string.sett_import_fields_delete) + " (" + String.valueOf(mydata.exist_cnt_fuel) + ")");
                chbDataExpDelete.setText(getResources().getString(R.string.sett_import_fields_delete) + " (" + String.valueOf(mydata.exist_cnt_exp) + ")");

                tvDataPatVeh.setText(getResources().getString(R.string.show_this_vehicle) + " " + mydata.VEHS.get(selected_vehicle).NAME);
                tvDataPartVeh.setText(getResources().getString(R.string.show_this_vehicle) + " " + mydata.VEHS.get(selected_vehicle).NAME);
                tvDataNoteVeh.setText(getResources().getString(R.string.show_this_vehicle) + " " + mydata.VEHS.get(selected_vehicle).NAME);
                tvDataFuel.setText(getResources().getString(R.string.refills) + " (" + mydata.VEHS.get(selected_vehicle).NAME + ")");
                tvDataExp.setText(getResources().getString(R.string.expenses)  + " (" + mydata.VEHS.get(selected_vehicle).NAME + ")");

                // Access flags depend on the new counts, so they are recomputed, and the gated
                // flags re-read, after the labels change.
                updateFlags();
                readFlagsWithCheck();
                break;
            case state_flags:
                updateFlags();
                readFlagsWithCheck();
                // The button is hidden only in custom mode with nothing selected; in rewrite mode
                // it stays visible, and doImport checks the data flag only in custom mode.
                if (error_data_input && !rbFieldsRewrite.isChecked())
                    fab.hide();
                else
                    fab.show();
                break;
            case state_import:
                if (error_data_input && !rbFieldsRewrite.isChecked())
                    fab.hide();
                else
                    fab.show();
                break;
            default:
                break;
        }

        // File row from state_app, analyze button from state_file, and the how card from
        // state_analyzed.
        tvFile.setVisibility(state >= state_app ? View.VISIBLE : View.GONE);
        spFile.setVisibility(state >= state_app ? View.VISIBLE : View.GONE);
        btnAnalyze.setVisibility(state >= state_file ? View.VISIBLE : View.GONE);
        cvHow.setVisibility(state >= state_analyzed ? View.VISIBLE : View.GONE);
        // Nested choice: rewrite mode hides the receiver and flags cards at any step; otherwise
        // they appear from state_how on.
        cvReceiver.setVisibility(rewrite_all ? View.GONE : state >= state_how ? View.VISIBLE : View.GONE);
        cvFlags.setVisibility(rewrite_all ? View.GONE : state >= state_how ? View.VISIBLE : View.GONE);

        {
            // The receiver spinner and its label are shown and enabled only while an existing
            // vehicle is the receiver; this also overrides the enabled state set in onCreate.
            boolean add = rbReceiverExist.isChecked();
            spReceiver.setVisibility(add ? View.VISIBLE : View.GONE);
            tvReceiver.setVisibility(add ? View.VISIBLE : View.GONE);
            spReceiver.setEnabled(add);
        }
    }

    /**
     * The new-receiver option is allowed in pro mode or when no vehicle is stored; the existing
     * option needs at least one stored vehicle. The checks then settle on one: for example, not
     * pro with two vehicles disables new, so new ends unchecked and existing becomes checked; pro
     * with none disables existing, so new becomes checked.
     */
    private void updateReceiver() {
        rbReceiverNew.setEnabled(AppConfig.pro || vehicles.length == 0);
        rbReceiverExist.setEnabled(vehicles.length > 0);

        rbReceiverNew.setChecked(!rbReceiverExist.isChecked() && rbReceiverNew.isEnabled());
        rbReceiverExist.setChecked(!rbReceiverNew.isChecked() && rbReceiverExist.isEnabled());
    }

    /**
     * Works out from the analyzed data and the receiver choice which groups may be deleted or
     * imported, then syncs every label, row and checkbox to that. Groups with no access are hidden
     * and unchecked; add boxes with access get the stored choice back from fields, while delete
     * boxes with access keep their current state.
     */
    private void updateFlags() {

        boolean isBackup = rbFieldsRewrite.isChecked();
        boolean isNew = rbReceiverNew.isChecked();
        boolean oneVehicle = AppConfig.pro && vehicles.length == 1;

        //CHECK ACCESS TO DELETE AND IMPORT
        fields.access_delete_veh = isNew;
        fields.access_import_veh = mydata.VEHS.size() > 0;

        // These groups are set false here, so their rows stay hidden and readFlagsWithCheck always
        // leaves their flags false.
        fields.access_delete_exp = false;
        fields.access_import_exp = false;

        // Refills can be deleted only into an existing receiver that already has some, and
        // imported when the file has any.
        fields.access_delete_fuel = !isNew && mydata.exist_cnt_fuel > 0;
        fields.access_import_fuel = mydata.FUELS.size() > 0;

        fields.access_delete_note_veh = false;
        fields.access_import_note_veh = false;

        fields.access_delete_part_veh = false;
        fields.access_import_part_veh = false;

        fields.access_delete_pat_veh = false;
        fields.access_import_pat_veh = false;

        // The settings row appears only when the analyzed file carried preferences.
        fields.access_import_app = mydata.pref.exist;

        fields.access_delete_part = false;
        fields.access_import_part = false;

        fields.access_delete_pat = false;
        fields.access_import_pat = false;

        fields.access_delete_cat = false;
        fields.access_import_cat = false;

        fields.access_delete_note = false;
        fields.access_import_note = false;

        // Money and fuel types can be deleted when the database has any and imported when the file
        // has any.
        fields.access_delete_moneytype = mydata.exist_cnt_moneytype > 0;
        fields.access_import_moneytype = mydata.MONEYTYPES.size() > 0;

        fields.access_delete_fueltype = mydata.exist_cnt_fueltype > 0;
        fields.access_import_fueltype = mydata.FUELTYPES.size() > 0;


        //DISABLE NOT USED FLAGS
        tvDataApp.setVisibility(fields.access_import_app ? View.VISIBLE : View.GONE);
        chbDataApp.setVisibility(fields.access_import_app ? View.VISIBLE : View.GONE);
        chbDataApp.setEnabled(fields.access_import_app);
        if (!fields.access_import_app) {
            chbDataApp.setChecked(fields.access_import_app);
        } else {
            chbDataApp.setChecked(fields.import_app);
        }

        tvDataVeh.setVisibility(fields.access_import_veh ? View.VISIBLE : View.GONE);
        chbDataVeh.setVisibility(fields.access_import_veh ? View.VISIBLE : View.GONE);
        chbDataVeh.setEnabled(fields.access_import_veh);
        if (!fields.access_import_veh) {
            chbDataVeh.setChecked(fields.access_import_veh);
        } else {
            chbDataVeh.setChecked(fields.import_veh);
        }

        // Same pattern for every group below: the label and row show when either action is
        // allowed, a box without access is disabled and forced unchecked, and only enabled boxes
        // are visible.
        tvDataCat.setVisibility((fields.access_import_cat || fields.access_delete_cat) ? View.VISIBLE : View.GONE);
        llDataCat.setVisibility((fields.access_import_cat || fields.access_delete_cat) ? View.VISIBLE : View.GONE);
        chbDataCatDelete.setEnabled(fields.access_delete_cat);
        if (!fields.access_delete_cat) {
            chbDataCatDelete.setChecked(fields.access_delete_cat);
        }
        chbDataCatAdd.setEnabled(fields.access_import_cat);
        if (!fields.access_import_cat) {
            chbDataCatAdd.setChecked(fields.access_import_cat);
        } else {
            chbDataCatAdd.setChecked(fields.import_cat);
        }
        chbDataCatDelete.setVisibility(chbDataCatDelete.isEnabled() ? View.VISIBLE : View.GONE);
        chbDataCatAdd.setVisibility(chbDataCatAdd.isEnabled() ? View.VISIBLE : View.GONE);

        tvDataPat.setVisibility((fields.access_import_pat || fields.access_delete_pat) ? View.VISIBLE : View.GONE);
        llDataPat.setVisibility((fields.access_import_pat || fields.access_delete_pat) ? View.VISIBLE : View.GONE);
        chbDataPatDelete.setEnabled(fields.access_delete_pat);
        if (!fields.access_delete_pat) {
            chbDataPatDelete.setChecked(fields.access_delete_pat);
        }
        chbDataPatAdd.setEnabled(fields.access_import_pat);
        if (!fields.access_import_pat) {
            chbDataPatAdd.setChecked(fields.access_import_pat);
        } else {
            chbDataPatAdd.setChecked(fields.import_pat);
        }
        chbDataPatDelete.setVisibility(chbDataPatDelete.isEnabled() ? View.VISIBLE : View.GONE);
        chbDataPatAdd.setVisibility(chbDataPatAdd.isEnabled() ? View.VISIBLE : View.GONE);

        tvDataPart.setVisibility((fields.access_import_part || fields.access_delete_part) ? View.VISIBLE : View.GONE);
        llDataPart.setVisibility((fields.access_import_part || fields.access_delete_part) ? View.VISIBLE : View.GONE);
        chbDataPartDelete.setEnabled(fields.access_delete_part);
        if (!fields.access_delete_part) {
            chbDataPartDelete.setChecked(fields.access_delete_part);
        }
        chbDataPartAdd.setEnabled(fields.access_import_part);
        if (!fields.access_import_part) {
            chbDataPartAdd.setChecked(fields.access_import_part);
        } else {
            chbDataPartAdd.setChecked(fields.import_part);
        }
        chbDataPartDelete.setVisibility(chbDataPartDelete.isEnabled() ? View.VISIBLE : View.GONE);
        chbDataPartAdd.setVisibility(chbDataPartAdd.isEnabled() ? View.VISIBLE : View.GONE);

        tvDataNote.setVisibility((fields.access_import_note || fields.access_delete_note) ? View.VISIBLE : View.GONE);
        llDataNote.setVisibility((fields.access_import_note || fields.access_delete_note) ? View.VISIBLE : View.GONE);
        chbDataNoteDelete.setEnabled(fields.access_delete_note);
        if (!fields.access_delete_note) {
            chbDataNoteDelete.setChecked(fields.access_delete_note);
        }
        chbDataNoteAdd.setEnabled(fields.access_import_note);
        if (!fields.access_import_note) {
            chbDataNoteAdd.setChecked(fields.access_import_note);
        } else {
            chbDataNoteAdd.setChecked(fields.import_note);
        }
        chbDataNoteDelete.setVisibility(chbDataNoteDelete.isEnabled() ? View.VISIBLE : View.GONE);
        chbDataNoteAdd.setVisibility(chbDataNoteAdd.isEnabled() ? View.VISIBLE : View.GONE);

        tvDataFuelType.setVisibility((fields.access_import_fueltype || fields.access_delete_fueltype) ? View.VISIBLE : View.GONE);
        llDataFuelType.setVisibility((fields.access_import_fueltype || fields.access_delete_fueltype) ? View.VISIBLE : View.GONE);
        chbDataFuelTypeDelete.setEnabled(fields.access_delete_fueltype);
        if (!fields.access_delete_fueltype) {
            chbDataFuelTypeDelete.setChecked(fields.access_delete_fueltype);
        }
        chbDataFuelTypeAdd.setEnabled(fields.access_import_fueltype);
        if (!fields.access_import_fueltype) {
            chbDataFuelTypeAdd.setChecked(fields.access_import_fueltype);
        } else {
            chbDataFuelTypeAdd.setChecked(fields.import_fueltype);
        }
        chbDataFuelTypeDelete.setVisibility(chbDataFuelTypeDelete.isEnabled() ? View.VISIBLE : View.GONE);
        chbDataFuelTypeAdd.setVisibility(chbDataFuelTypeAdd.isEnabled() ? View.VISIBLE : View.GONE);

        tvDataMoneyType.setVisibility((fields.access_import_moneytype || fields.access_delete_moneytype) ? View.VISIBLE : View.GONE);
        llDataMoneyType.setVisibility((fields.access_import_moneytype || fields.access_delete_moneytype) ? View.VISIBLE : View.GONE);
        chbDataMoneyTypeDelete.setEnabled(fields.access_delete_moneytype);
        if (!fields.access_delete_moneytype) {
            chbDataMoneyTypeDelete.setChecked(fields.access_delete_moneytype);
        }
        chbDataMoneyTypeAdd.setEnabled(fields.access_import_moneytype);
        if (!fields.access_import_moneytype) {
            chbDataMoneyTypeAdd.setChecked(fields.access_import_moneytype);
        } else {
            chbDataMoneyTypeAdd.setChecked(fields.import_moneytype);
        }
        chbDataMoneyTypeDelete.setVisibility(chbDataMoneyTypeDelete.isEnabled() ? View.VISIBLE : View.GONE);
        chbDataMoneyTypeAdd.setVisibility(chbDataMoneyTypeAdd.isEnabled() ? View.VISIBLE : View.GONE);

        tvDataPatVeh.setVisibility((fields.access_import_pat_veh || fields.access_delete_pat_veh) ? View.VISIBLE : View.GONE);
        llDataPatVeh.setVisibility((fields.access_import_pat_veh || fields.access_delete_pat_veh) ? View.VISIBLE : View.GONE);
        chbDataPatVehDelete.setEnabled(fields.access_delete_pat_veh);
        if (!fields.access_delete_pat_veh) {
            chbDataPatVehDelete.setChecked(fields.access_delete_pat_veh);
        }
        chbDataPatVehAdd.setEnabled(fields.access_import_pat_veh);
        if (!fields.access_import_pat_veh) {
            chbDataPatVehAdd.setChecked(fields.access_import_pat_veh);
        } else {
            chbDataPatVehAdd.setChecked(fields.import_pat_veh);
        }
        chbDataPatVehDelete.setVisibility(chbDataPatVehDelete.isEnabled() ? View.VISIBLE : View.GONE);
        chbDataPatVehAdd.setVisibility(chbDataPatVehAdd.isEnabled() ? View.VISIBLE : View.GONE);

        tvDataPartVeh.setVisibility((fields.access_import_part_veh || fields.access_delete_part_veh) ? View.VISIBLE : View.GONE);
        llDataPartVeh.setVisibility((fields.access_import_part_veh || fields.access_delete_part_veh) ? View.VISIBLE : View.GONE);
        chbDataPartVehDelete.setEnabled(fields.access_delete_part_veh);
        if (!fields.access_delete_part_veh) {
            chbDataPartVehDelete.setChecked(fields.access_delete_part_veh);
        }
        chbDataPartVehAdd.setEnabled(fields.access_import_part_veh);
        if (!fields.access_import_part_veh) {
            chbDataPartVehAdd.setChecked(fields.access_import_part_veh);
        } else {
            chbDataPartVehAdd.setChecked(fields.import_part_veh);
        }
        chbDataPartVehDelete.setVisibility(chbDataPartVehDelete.isEnabled() ? View.VISIBLE : View.GONE);
        chbDataPartVehAdd.setVisibility(chbDataPartVehAdd.isEnabled() ? View.VISIBLE : View.GONE);

        tvDataNoteVeh.setVisibility((fields.access_import_note_veh || fields.access_delete_note_veh) ? View.VISIBLE : View.GONE);
        llDataNoteVeh.setVisibility((fields.access_import_note_veh || fields.access_delete_note_veh) ? View.VISIBLE : View.GONE);
        chbDataNoteVehDelete.setEnabled(fields.access_delete_note_veh);
        if (!fields.access_delete_note_veh) {
            chbDataNoteVehDelete.setChecked(fields.access_delete_note_veh);
        }
        chbDataNoteVehAdd.setEnabled(fields.access_import_note_veh);
        if (!fields.access_import_note_veh) {
            chbDataNoteVehAdd.setChecked(fields.access_import_note_veh);
        } else {
            chbDataNoteVehAdd.setChecked(fields.import_note_veh);
        }
        chbDataNoteVehDelete.setVisibility(chbDataNoteVehDelete.isEnabled() ? View.VISIBLE : View.GONE);
        chbDataNoteVehAdd.setVisibility(chbDataNoteVehAdd.isEnabled() ? View.VISIBLE : View.GONE);

        tvDataFuel.setVisibility((fields.access_import_fuel || fields.access_delete_fuel) ? View.VISIBLE : View.GONE);
        llDataFuel.setVisibility((fields.access_import_fuel || fields.access_delete_fuel) ? View.VISIBLE : View.GONE);
        chbDataFuelDelete.setEnabled(fields.access_delete_fuel);
        if (!fields.access_delete_fuel) {
            chbDataFuelDelete.setChecked(fields.access_delete_fuel);
        }
        chbDataFuelAdd.setEnabled(fields.access_import_fuel);
        if (!fields.access_import_fuel) {
            chbDataFuelAdd.setChecked(fields.access_import_fuel);
        } else {
            chbDataFuelAdd.setChecked(fields.import_fuel);
        }
        chbDataFuelDelete.setVisibility(chbDataFuelDelete.isEnabled() ? View.VISIBLE : View.GONE);
        chbDataFuelAdd.setVisibility(chbDataFuelAdd.isEnabled() ? View.VISIBLE : View.GONE);

        tvDataExp.setVisibility((fields.access_import_exp || fields.access_delete_exp) ? View.VISIBLE : View.GONE);
        llDataExp.setVisibility((fields.access_import_exp || fields.access_delete_exp) ? View.VISIBLE : View.GONE);
        chbDataExpDelete.setEnabled(fields.access_delete_exp);
        if (!fields.access_delete_exp) {
            chbDataExpDelete.setChecked(fields.access_delete_exp);
        }
        chbDataExpAdd.setEnabled(fields.access_import_exp);
        if (!fields.access_import_exp) {
            chbDataExpAdd.setChecked(fields.access_import_exp);
        } else {
            chbDataExpAdd.setChecked(fields.import_exp);
        }
        chbDataExpDelete.setVisibility(chbDataExpDelete.isEnabled() ? View.VISIBLE : View.GONE);
        chbDataExpAdd.setVisibility(chbDataExpAdd.isEnabled() ? View.VISIBLE : View.GONE);

    }

    /**
     * Copies every checkbox as it stands, without access checks; the vehicle delete flag follows
     * the existing-receiver radio. Called before updateFlags so the add boxes it restores keep the
     * user's latest clicks.
     */
    private void readFlags() {
        fields.import_app = chbDataApp.isChecked();
        fields.delete_veh = rbReceiverExist.isChecked();
        fields.import_veh = chbDataVeh.isChecked();
        fields.delete_cat = chbDataCatDelete.isChecked();
        fields.import_cat = chbDataCatAdd.isChecked();
        fields.delete_pat = chbDataPatDelete.isChecked();
        fields.import_pat = chbDataPatAdd.isChecked();
        fields.delete_part = chbDataPartDelete.isChecked();
        fields.import_part = chbDataPartAdd.isChecked();
        fields.delete_note = chbDataNoteDelete.isChecked();
        fields.import_note = chbDataNoteAdd.isChecked();
        fields.delete_moneytype = chbDataMoneyTypeDelete.isChecked();
        fields.import_moneytype = chbDataMoneyTypeAdd.isChecked();
        fields.delete_fueltype = chbDataFuelTypeDelete.isChecked();
        fields.import_fueltype = chbDataFuelTypeAdd.isChecked();
        fields.delete_pat_veh = chbDataPatVehDelete.isChecked();
        fields.import_pat_veh = chbDataPatVehAdd.isChecked();
        fields.delete_part_veh = chbDataPartVehDelete.isChecked();
        fields.import_part_veh = chbDataPartVehAdd.isChecked();
        fields.delete_note_veh = chbDataNoteVehDelete.isChecked();
        fields.import_note_veh = chbDataNoteVehAdd.isChecked();
        fields.delete_exp = chbDataExpDelete.isChecked();
        fields.import_exp = chbDataExpAdd.isChecked();
        fields.delete_fuel = chbDataFuelDelete.isChecked();
        fields.import_fuel = chbDataFuelAdd.isChecked();
    }

    /**
     * Same copy as readFlags but each flag is ANDed with its access flag, so a box left checked in
     * a hidden group counts as false. When nothing at all is selected the data title turns red and
     * error_data_input is set; for example, with only refills and vehicles in the file and both
     * add boxes cleared, every flag is false.
     */
    private void readFlagsWithCheck() {
        fields.import_app = fields.access_import_app && chbDataApp.isChecked();
        fields.delete_veh = fields.access_delete_veh && rbReceiverExist.isChecked();
        fields.import_veh = fields.access_import_veh && chbDataVeh.isChecked();
        fields.delete_cat = fields.access_delete_cat && chbDataCatDelete.isChecked();
        fields.import_cat = fields.access_import_cat && chbDataCatAdd.isChecked();
        fields.delete_pat = fields.access_delete_pat && chbDataPatDelete.isChecked();
        fields.import_pat = fields.access_import_pat && chbDataPatAdd.isChecked();
        fields.delete_part = fields.access_delete_part && chbDataPartDelete.isChecked();
        fields.import_part = fields.access_import_part && chbDataPartAdd.isChecked();
        fields.delete_note = fields.access_delete_note && chbDataNoteDelete.isChecked();
        fields.import_note = fields.access_import_note && chbDataNoteAdd.isChecked();
        fields.delete_moneytype = fields.access_delete_moneytype && chbDataMoneyTypeDelete.isChecked();
        fields.import_moneytype = fields.access_import_moneytype && chbDataMoneyTypeAdd.isChecked();
        fields.delete_fueltype = fields.access_delete_fueltype && chbDataFuelTypeDelete.isChecked();
        fields.import_fueltype = fields.access_import_fueltype && chbDataFuelTypeAdd.isChecked();
        fields.delete_pat_veh = fields.access_delete_pat_veh && chbDataPatVehDelete.isChecked();
        fields.import_pat_veh = fields.access_import_pat_veh && chbDataPatVehAdd.isChecked();
        fields.delete_part_veh = fields.access_delete_part_veh && chbDataPartVehDelete.isChecked();
        fields.import_part_veh = fields.access_import_part_veh && chbDataPartVehAdd.isChecked();
        fields.delete_note_veh = fields.access_delete_note_veh && chbDataNoteVehDelete.isChecked();
        fields.import_note_veh = fields.access_import_note_veh && chbDataNoteVehAdd.isChecked();
        fields.delete_exp = fields.access_delete_exp && chbDataExpDelete.isChecked();
        fields.import_exp = fields.access_import_exp && chbDataExpAdd.isChecked();
        fields.delete_fuel = fields.access_delete_fuel && chbDataFuelDelete.isChecked();
        fields.import_fuel = fields.access_import_fuel && chbDataFuelAdd.isChecked();

        if (!fields.import_app &&
            !fields.delete_cat && !fields.import_cat &&
            !fields.delete_pat && !fields.import_pat &&
            !fields.delete_part && !fields.import_part &&
            !fields.delete_note && !fields.import_note &&
            !fields.delete_veh && !fields.import_veh &&
            !fields.delete_moneytype && !fields.import_moneytype &&
            !fields.delete_fueltype && !fields.import_fueltype &&
            !fields.delete_pat_veh && !fields.import_pat_veh &&
            !fields.delete_part_veh && !fields.import_part_veh &&
            !fields.delete_note_veh && !fields.import_note_veh &&
            !fields.delete_exp && !fields.import_exp &&
            !fields.delete_fuel && !fields.import_fuel) {
            tv_import_data_title.setTextColor(color_error);
            error_data_input = true;
        } else {
            tv_import_data_title.setTextColor(color_normal);
            error_data_input = false;
        }
    }

    /**
     * The folder is stored before any request so the callback can load it. && binds tighter than
     * ||, so the check reads as both permissions granted, or a system below Android M, where
     * storage permissions need no runtime request.
     */
    private void wantReLoadFileList(String prjFolder) {
        storedPrjFolder = prjFolder;
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            reLoadFileList(storedPrjFolder);
        } else {
            ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE, REQUEST_STORAGE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // On denial only a message is shown; the file list stays as it was and the user must
        // choose an app again to retry.
        if (requestCode == REQUEST_STORAGE) {
            if (PermissionUtil.verifyPermissions(grantResults)) {
                Toast.makeText(this, getResources().getString(R.string.permission_allow), Toast.LENGTH_SHORT).show();
                reLoadFileList(storedPrjFolder);
            } else {
                Toast.makeText(this, getResources().getString(R.string.permission_deny), Toast.LENGTH_SHORT).show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Resets the source error first, so a folder that now lists files clears an earlier red title.
     * The folder must be an existing, writable directory; any failure shows a message, empties the
     * file spinner and marks the source title red.
     */
    private void reLoadFileList(String prjFolder) {
        File extDir = new File(Environment.getExternalStorageDirectory() + prjFolder);
        error_source_input = false;
        tv_import_source_title.setTextColor(color_normal);

        if ((extDir.isDirectory()) && extDir.canWrite() && extDir.exists()) {
            files = getListFiles(extDir);
            String[] file_names = new String[files.size()];
            for (int i = 0; i < files.size(); i++) {
                file_names[i] = files.get(i).getName();
            }
            if (!files.isEmpty()) {
                CustomSpinnerAdapter ar_adapter = new CustomSpinnerAdapter(this, file_names);
                spFile.setAdapter(ar_adapter);
                spFile.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                        // Positions match the files list, because file_names was built from it in
                        // the same order.
                        selected_data_path = files.get(pos);
                        updateState(state_file);
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                    }
                });
                if (files.isEmpty()) {
                    error_source_input = true;
                }
                spFile.setSelection(0);
            } else {
                error_source_input = true;
            }
        } else {
            error_source_input = true;
        }
        if (error_source_input) {
            Toast.makeText(this, getResources().getText(R.string.data_fail_import), Toast.LENGTH_LONG).show();
            spFile.setAdapter(null);
            tv_import_source_title.setTextColor(color_error);
            error_source_input = true;
        }
    }

    /**
     * Lists only the direct children of the folder, without going into subfolders, and keeps
     * regular files whose names end in ".csv"; the suffix test is case-sensitive, so ".CSV" is
     * left out.
     */
    private List<File> getListFiles(File parentDir) {
        ArrayList<File> inFiles = new ArrayList<>();
        File[] files = parentDir.listFiles();
        if (files.length > 0) {
            for(File file : files) {
                if (!file.isDirectory()) {
                    if (file.getName().endsWith(".csv")) {
                        inFiles.add(file);
                    }
                }
            }
        }
        return inFiles;
    }

    /**
     * Runs on the background thread of ReadFileTask. If the chosen file no longer exists, mydata
     * keeps whatever it held before, so the later steps work with the earlier analysis or the
     * empty start object.
     */
    private void analyzeCSVFile() {
        ImportCSV mycsv = new ImportCSV();
        File fileData = selected_data_path;
        if (fileData.exists()) {
            mycsv.create(this, fileData);
            mydata = mycsv;
        }
    }

    private void importCSV() {
        // An existing receiver means updating that vehicle; veh_i picks the source vehicle in the
        // file and veh_id the receiving database row.
        fields.update_veh = !rbReceiverNew.isChecked();
        fields.veh_i = selected_vehicle;
        fields.veh_id = sel_veh_id;
        mydata.importData(this, fields);

        // When app settings were imported they are written out and then read back, so the running
        // app picks up the imported values.
        if (fields.import_app) {
            ActivitySettings.writePreference(this);
            ActivitySettings.readPreference(this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = false;

        // The home button hides the dialog before finishing; releasing it is left to onStop.
        if (item.getItemId() == android.R.id.home) {
            // the dialog is released in onStop
            if (dialogWait != null) dialogWait.hide();
            finish();
            res = true;
        } else {
            res = super.onOptionsItemSelected(item);
        }

        return res;
    }

    private void doImport() {
        // The source must be valid, and in custom mode the data selection too; otherwise only a
        // message is shown.
        if (error_source_input || (error_data_input && !rbFieldsRewrite.isChecked())) {
            Toast.makeText(this, getResources().getText(R.string.sett_import_void_fields), Toast.LENGTH_LONG).show();
        } else {
            // A second tap while an import runs is ignored; a new task object is made because an
            // AsyncTask runs only once.
            if (importTask.getStatus() != AsyncTask.Status.RUNNING) {
                importTask = new ImportTask();
                importTask.execute();
            }
        }
    }

    @Override
    protected void onStop() {
        // The dialog is dismissed and dropped so it does not outlive the activity window; onResume
        // builds a new one, and the tasks check for null before using it.
        super.onStop();
        if (dialogWait != null) {
            dialogWait.dismiss();
            dialogWait = null;
        }
    }

    /**
     * Analyzes the chosen file off the UI thread while the wait dialog shows.
     */
    private class ReadFileTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Falling back to state_file hides the mode and flag sections, so nothing from an
            // earlier analysis stays on screen during this one.
            updateState(state_file);
            if (dialogWait != null) dialogWait.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            analyzeCSVFile();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (dialogWait != null) dialogWait.dismiss();
            // Rewrite is the default after each analysis; if it was not already checked its
            // listener runs, marking all fields for rewrite and showing the import button.
            rbFieldsRewrite.setChecked(true);
            // state_analyzed reveals the mode card; the receiver and flags cards stay hidden while
            // rewrite is chosen.
            updateState(state_analyzed);
        }
    }

    /**
     * Runs importCSV off the UI thread, with the database held open for the whole import, then
     * reports the count and closes the activity.
     */
    private class ImportTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (dialogWait != null) dialogWait.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The permanent open and close bracket the import, so every write inside importData
            // runs while the database is open.
            AddData.open_DB_permanent();
            importCSV();
            AddData.close_DB_permanent();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (dialogWait != null) dialogWait.dismiss();
            // The message adds the import count kept by the import object to the success text, for
            // example "… (42 pcs)".
            Toast.makeText(ActivityImport.this, getResources().getText(R.string.data_success_import) + " (" + String.valueOf(mydata.import_cnt) + " " + getResources().getText(R.string.unit_pcs) + ")", Toast.LENGTH_LONG).show();
            // Flags the rest of the app to select the last vehicle and calls AddData.Do before the
            // activity closes.
            AddData.NEED_SELECT_LASTVEH = true;
            AddData.Do(ActivityImport.this, 0, 16);
            finish();
        }
    }

    @Override
    public void onResume() {
        // onStop releases the wait dialog, so it is made again here.
        if (dialogWait == null) {
            dialogWait = new ProgressDialog(this);
            dialogWait.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialogWait.setMessage(getResources().getString(R.string.wait));
            dialogWait.setIndeterminate(true);
            dialogWait.setCanceledOnTouchOutside(false);
        }
        // Each time the activity comes forward it reports a screen view under this fixed name.
        mTracker.setScreenName("ActivityImport");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        super.onResume();
    }
}
