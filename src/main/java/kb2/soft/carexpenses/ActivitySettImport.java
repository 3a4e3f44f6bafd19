/*
 * Drives a step-by-step CSV import screen: the user picks a source app, which selects a folder on
 * external storage, then one of that folder's .csv files, runs an analysis that parses the file
 * into an Import object, and finally chooses between a full rewrite and a custom selection of data
 * groups and receiver vehicle. Progress is kept as an ordered state number passed to updateState,
 * which refills the widgets for that step and then shows each later card once the number reaches
 * its threshold. The checkboxes and radio buttons feed an ImportFields object: updateFlags derives
 * which groups may be deleted or added from the parsed data, and readFlagsWithCheck keeps only the
 * allowed choices and flags an empty selection. Parsing and importing each run in an AsyncTask
 * behind a wait dialog, and the activity closes when the import task completes. Storage
 * permissions are requested at runtime on Android 6.0 and later before a file list is read.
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
import java.util.Arrays;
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
 * Implements the permission result callback so the storage request made in wantReLoadFileList
 * comes back to onRequestPermissionsResult in this activity.
 */
public class ActivitySettImport extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    private Tracker mTracker;
    /**
     * Request code sent with the storage permission request and matched in
     * onRequestPermissionsResult; any other code is passed to the superclass.
     */
    private static final int REQUEST_STORAGE = 1;
    /**
     * Read and write access are requested together, and wantReLoadFileList asks again if either
     * one is missing.
     */
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * Title colours: color_error marks the source or data section whose input is invalid, and
     * color_normal restores it once the input is valid again.
     */
    private int color_error, color_normal;
    private Spinner spFile, spSource, spReceiver;
    private Button btnAnalyze;
    private TextView tvFile, tv_import_source_title, tv_import_data_title;
    private RadioButton rbFieldsRewrite, rbReceiverNew, rbReceiverExist;
    /**
     * The CSV file picked in spFile, set by the spFile listener and read by analyzeCSVFile on the
     * background thread.
     */
    private File selected_data_path;
    /**
     * An AsyncTask instance can execute only once, so the Analyze button builds a fresh
     * ReadFileTask for each run; the instance made in onCreate exists only so getStatus can be
     * checked before the first run.
     */
    private ReadFileTask readFileTask;
    /**
     * Replaced by a new instance for each import in doImport, for the same reason as readFileTask.
     */
    private ImportTask importTask;
    /**
     * Starts as an empty Import so updateFlags and the state handlers can read collection sizes
     * before any file is analysed; analyzeCSVFile replaces it with the parsed ImportCSV.
     */
    private Import mydata = new Import();
    /**
     * Holds both the access_* switches derived in updateFlags and the chosen delete/import flags,
     * and is handed to importData as the whole description of what to import.
     */
    private ImportFields fields;
    private CardView cvHow, cvReceiver, cvFlags;
    private CheckBox chbDataApp, chbDataVeh;
    private TextView tvDataApp, tvDataVeh;
    private LinearLayout llDataCat, llDataPat, llDataPart, llDataNote, llDataNotify, llDataFuelType, llDataMoneyType, llDataImage;
    private LinearLayout llDataPatVeh, llDataPartVeh, llDataNoteVeh, llDataNotifyVeh, llDataFuel, llDataExp;
    private CheckBox chbDataCatDelete, chbDataCatAdd, chbDataPatDelete, chbDataPatAdd, chbDataPartDelete, chbDataPartAdd,
            chbDataNoteDelete, chbDataNoteAdd, chbDataNotifyDelete, chbDataNotifyAdd, chbDataFuelTypeDelete, chbDataFuelTypeAdd,
            chbDataMoneyTypeDelete, chbDataMoneyTypeAdd, chbDataImageDelete, chbDataImageAdd;
    private CheckBox chbDataPatVehDelete, chbDataPatVehAdd, chbDataPartVehDelete, chbDataPartVehAdd,
            chbDataNoteVehDelete, chbDataNoteVehAdd, chbDataNotifyVehDelete, chbDataNotifyVehAdd, chbDataFuelDelete, chbDataFuelAdd,
            chbDataExpDelete, chbDataExpAdd;
    private TextView tvDataCat, tvDataPat, tvDataPart, tvDataNote, tvDataNotify, tvDataFuelType, tvDataMoneyType, tvDataImage;
    private TextView tvDataPatVeh, tvDataPartVeh, tvDataNoteVeh, tvDataNotifyVeh, tvDataFuel, tvDataExp;
    private TextView tvReceiver;
    private FloatingActionButton fab;
    private ProgressDialog dialogWait;
    /**
     * Backing list for spFile, so a spinner position maps straight to a File.
     */
    private List<File> files;
    /**
     * sel_app_id is the position chosen in the source app spinner; selected_vehicle is a position
     * in mydata.VEHS, the vehicle taken from the file.
     */
    private int sel_app_id, selected_vehicle;
    /**
     * vehicles and veh_id are parallel arrays loaded from the database in onCreate: index i holds
     * the name and the id of the same stored vehicle.
     */
    private String[] vehicles;
    private int[] veh_id;
    /**
     * Database id of the receiver vehicle, taken from veh_id at the spReceiver position and passed
     * to checkExistCount and to the import.
     */
    private int sel_veh_id;

    /**
     * Keeps the folder to list while a permission request is pending, so
     * onRequestPermissionsResult can load the same folder once access is granted.
     */
    private String storedPrjFolder;

    /**
     * The state values are ordered steps; updateState compares them with >=, so a step's widgets
     * stay visible for every later state and changing the numbers changes what is shown.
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

    /**
     * error_data_input is set by readFlagsWithCheck when no data group ends up selected;
     * error_source_input is set by reLoadFileList when no usable file list was found. Both block
     * doImport.
     */
    private boolean error_data_input = false;
    private boolean error_source_input = false;
    /**
     * Mirrors the rewrite radio button; while true the receiver and flags cards stay hidden
     * whatever the state.
     */
    private boolean rewrite_all = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before the layout is inflated, otherwise the views would be
        // created with the manifest theme instead of the one chosen in settings.
        setTheme(AppConst.theme_id[AppSett.theme]);
        super.onCreate(savedInstanceState);
        // Obtain the shared Tracker instance.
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
        // Placeholder tasks so the first getStatus checks in the button handlers have an object to
        // query.
        readFileTask = new ReadFileTask();
        importTask = new ImportTask();

        // One shared indeterminate wait dialog, shown by both tasks; touching outside it does not
        // close it, so the user cannot interact with the form while parsing or importing.
        dialogWait = new ProgressDialog(this);
        dialogWait.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialogWait.setMessage(getResources().getString(R.string.wait));
        dialogWait.setIndeterminate(true);
        dialogWait.setCanceledOnTouchOutside(false);

        fields = new ImportFields();
        fab = (FloatingActionButton) findViewById(R.id.fab);
        // The import button stays hidden until a state_flags or state_import update decides the
        // current selection may be imported.
        fab.hide();
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doImport();
            }
        });

        color_error = this.getResources().getColor(R.color.color_error);
        // The normal title colour comes from the app constants rather than the resources, so
        // resetting an error colour restores the theme's section colour.
        color_normal = AppConst.color_text_section;

        Spinner spApp = (Spinner) findViewById(R.id.spApp);
        tv_import_source_title = (TextView) findViewById(R.id.tv_import_source_title);
        tv_import_data_title = (TextView) findViewById(R.id.tv_import_data_title);

        tvFile = (TextView) findViewById(R.id.tvFile);
        spFile = (Spinner) findViewById(R.id.spFile);
        btnAnalyze = (Button) findViewById(R.id.btnAnalyze);
        cvHow = (CardView) findViewById(R.id.cvHow);
        rbFieldsRewrite = (RadioButton) findViewById(R.id.rbFieldsRewrite);
        RadioButton rbFieldsCustom = (RadioButton) findViewById(R.id.rbFieldsCustom);
        cvReceiver = (CardView) findViewById(R.id.cvReceiver);
        rbReceiverNew = (RadioButton) findViewById(R.id.rbReceiverNew);
        rbReceiverExist = (RadioButton) findViewById(R.id.rbReceiverExist);
        spReceiver = (Spinner) findViewById(R.id.spReceiver);
        tvReceiver = (TextView) findViewById(R.id.tvReceiver);
        cvFlags = (CardView) findViewById(R.id.cvFlags);
        spSource = (Spinner) findViewById(R.id.spSource);

        tvDataApp = (TextView) findViewById(R.id.tvDataApp);
        tvDataVeh = (TextView) findViewById(R.id.tvDataVeh);
        chbDataApp = (CheckBox) findViewById(R.id.chbDataApp);
        chbDataVeh = (CheckBox) findViewById(R.id.chbDataVeh);

        tvDataCat = (TextView) findViewById(R.id.tvDataCat);
        tvDataPat = (TextView) findViewById(R.id.tvDataPat);
        tvDataPart = (TextView) findViewById(R.id.tvDataPart);
        tvDataNote = (TextView) findViewById(R.id.tvDataNote);
        tvDataNotify = (TextView) findViewById(R.id.tvDataNotify);
        tvDataFuelType = (TextView) findViewById(R.id.tvDataFuelType);
        tvDataMoneyType = (TextView) findViewById(R.id.tvDataMoneyType);
        tvDataImage = (TextView) findViewById(R.id.tvDataImage);

        llDataCat = (LinearLayout) findViewById(R.id.llDataCat);
        llDataPat = (LinearLayout) findViewById(R.id.llDataPat);
        llDataPart = (LinearLayout) findViewById(R.id.llDataPart);
        llDataNote = (LinearLayout) findViewById(R.id.llDataNote);
        llDataNotify = (LinearLayout) findViewById(R.id.llDataNotify);
        llDataFuelType = (LinearLayout) findViewById(R.id.llDataFuelType);
        llDataMoneyType = (LinearLayout) findViewById(R.id.llDataMoneyType);
        llDataImage = (LinearLayout) findViewById(R.id.llDataImage);

        chbDataCatDelete = (CheckBox) findViewById(R.id.chbDataCatDelete);
        chbDataPatDelete = (CheckBox) findViewById(R.id.chbDataPatDelete);
        chbDataPartDelete = (CheckBox) findViewById(R.id.chbDataPartDelete);
        chbDataNoteDelete = (CheckBox) findViewById(R.id.chbDataNoteDelete);
        chbDataNotifyDelete = (CheckBox) findViewById(R.id.chbDataNotifyDelete);
        chbDataFuelTypeDelete = (CheckBox) findViewById(R.id.chbDataFuelTypeDelete);
        chbDataMoneyTypeDelete = (CheckBox) findViewById(R.id.chbDataMoneyTypeDelete);
        chbDataImageDelete = (CheckBox) findViewById(R.id.chbDataImageDelete);

        chbDataCatAdd = (CheckBox) findViewById(R.id.chbDataCatAdd);
        chbDataPatAdd = (CheckBox) findViewById(R.id.chbDataPatAdd);
        chbDataPartAdd = (CheckBox) findViewById(R.id.chbDataPartAdd);
        chbDataNoteAdd = (CheckBox) findViewById(R.id.chbDataNoteAdd);
        chbDataNotifyAdd = (CheckBox) findViewById(R.id.chbDataNotifyAdd);
        chbDataFuelTypeAdd = (CheckBox) findViewById(R.id.chbDataFuelTypeAdd);
        chbDataMoneyTypeAdd = (CheckBox) findViewById(R.id.chbDataMoneyTypeAdd);
        chbDataImageAdd = (CheckBox) findViewById(R.id.chbDataImageAdd);

        tvDataPatVeh = (TextView) findViewById(R.id.tvDataPatVeh);
        tvDataPartVeh = (TextView) findViewById(R.id.tvDataPartVeh);
        tvDataNoteVeh = (TextView) findViewById(R.id.tvDataNoteVeh);
        tvDataNotifyVeh = (TextView) findViewById(R.id.tvDataNotifyVeh);
        tvDataFuel = (TextView) findViewById(R.id.tvDataFuel);
        tvDataExp = (TextView) findViewById(R.id.tvDataExp);

        llDataPatVeh = (LinearLayout) findViewById(R.id.llDataPatVeh);
        llDataPartVeh = (LinearLayout) findViewById(R.id.llDataPartVeh);
        llDataNoteVeh = (LinearLayout) findViewById(R.id.llDataNoteVeh);
        llDataNotifyVeh = (LinearLayout) findViewById(R.id.llDataNotifyVeh);
        llDataFuel = (LinearLayout) findViewById(R.id.llDataFuel);
        llDataExp = (LinearLayout) findViewById(R.id.llDataExp);

        chbDataPatVehDelete = (CheckBox) findViewById(R.id.chbDataPatVehDelete);
        chbDataPartVehDelete = (CheckBox) findViewById(R.id.chbDataPartVehDelete);
        chbDataNoteVehDelete = (CheckBox) findViewById(R.id.chbDataNoteVehDelete);
        chbDataNotifyVehDelete = (CheckBox) findViewById(R.id.chbDataNotifyVehDelete);
        chbDataFuelDelete = (CheckBox) findViewById(R.id.chbDataFuelDelete);
        chbDataExpDelete = (CheckBox) findViewById(R.id.chbDataExpDelete);

        chbDataPatVehAdd = (CheckBox) findViewById(R.id.chbDataPatVehAdd);
        chbDataPartVehAdd = (CheckBox) findViewById(R.id.chbDataPartVehAdd);
        chbDataNoteVehAdd = (CheckBox) findViewById(R.id.chbDataNoteVehAdd);
        chbDataNotifyVehAdd = (CheckBox) findViewById(R.id.chbDataNotifyVehAdd);
        chbDataFuelAdd = (CheckBox) findViewById(R.id.chbDataFuelAdd);
        chbDataExpAdd = (CheckBox) findViewById(R.id.chbDataExpAdd);

        //SOURCE APP
        String[] apps = {
                getResources().getString(R.string.sett_import_source_ce),
                getResources().getString(R.string.sett_import_source_fm)};
        CustomSpinnerAdapter ar_adapter = new CustomSpinnerAdapter(this, apps);
        spApp.setAdapter(ar_adapter);
        // Position 0 lists the first app's folder and position 1 the second's; the folder is
        // passed with a leading slash because reLoadFileList appends it directly to the external
        // storage path. Each selection then moves the screen back to state_app, hiding the
        // analysis steps until a file is picked again.
        spApp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                sel_app_id = position;
                boolean CE = false;
                boolean FM = false;
                boolean KBMAN = false;
                if (sel_app_id == 0) {
                    CE = true;
                }
                if (sel_app_id == 1) {
                    FM = true;
                }
                if (sel_app_id == 2) {
                    KBMAN = true;
                }
                if (CE) wantReLoadFileList("/" + getResources().getText(R.string.folder_name_ce));
                if (FM) wantReLoadFileList("/" + getResources().getText(R.string.folder_name_fm));
                if (KBMAN) wantReLoadFileList("/");
                updateState(state_app);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        // Starts on the second source app, so its folder is listed through the listener above
        // without the user touching the spinner.
        spApp.setSelection(1);

        btnAnalyze.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A second tap while an analysis is running is ignored instead of parsing the file
                // twice at once.
                if (readFileTask.getStatus() != AsyncTask.Status.RUNNING) {
                    readFileTask = new ReadFileTask();
                    readFileTask.execute();
                }
            }
        });

        // Checking rewrite marks every field in ImportFields for rewriting and jumps to
        // state_import, which shows the import button because rewrite mode ignores the
        // data-selection error.
        rbFieldsRewrite.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                rewrite_all = b;
                if (b) {
                    fields.setAllRewite();
                    updateState(state_import);
                }
            }
        });
        // Both radio listeners write rewrite_all consistently (rewrite checked means true, custom
        // checked means false), so the result does not depend on which listener fires first.
        // Checking custom moves to state_how, which refreshes the receiver choice and the flag
        // rows and makes the two custom cards visible.
        rbFieldsCustom.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                rewrite_all = !b;
                if (b) {
                    fields.setAllCustom();
                    updateState(state_how);
                }
            }
        });

        // Both receiver buttons route to state_receiver, which refills the source vehicle list and
        // re-derives the flags; the setChecked calls in updateReceiver also land here when they
        // change a button, so state_receiver can run nested inside state_how.
        rbReceiverNew.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                updateState(state_receiver);
            }
        });
        rbReceiverExist.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                updateState(state_receiver);
            }
        });

        //RECEIVER VEHICLE
        AddData.openDB();
        // Each row gives the vehicle id in column 0, stored as text and parsed to an int, and the
        // name in column 1; the cursor is walked once from the first row to fill the two parallel
        // arrays.
        Cursor cursor = AddData.db.getVehAll();
        if (cursor != null) {
            cursor.moveToFirst();
            vehicles = cursor.getCount() > 0 ? new String[cursor.getCount()] : new String[0];
            veh_id = cursor.getCount() > 0 ? new int[cursor.getCount()] : new int[0];
            for (int i = 0; i < cursor.getCount(); i++) {
                veh_id[i] = Integer.valueOf(cursor.getString(0));
                vehicles[i] = cursor.getString(1);
                cursor.moveToNext();
            }
            CustomSpinnerAdapter ar_adapter1 = new CustomSpinnerAdapter(this, vehicles);
            spReceiver.setAdapter(ar_adapter1);
            // Only pro users may choose the receiver; updateState later sets the enabled state
            // again from the receiver choice, and its first run at the end of onCreate replaces
            // this value.
            spReceiver.setEnabled(AppConfig.pro);
            spReceiver.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The spinner position indexes veh_id because the adapter was built from the
                    // parallel vehicles array.
                    sel_veh_id = veh_id[position];
                    updateReceiver();
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });
            // Pro users start on the first stored vehicle; other users start on the last one in
            // the cursor order.
            spReceiver.setSelection(AppConfig.pro ? 0 : veh_id.length - 1);
            cursor.close();
        }
        // The database is opened only for this one query, so the receiver list is fixed for the
        // life of the activity.
        AddData.closeDB();

        //SOURCE VEHICLE
        spSource.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selected_vehicle = position;
                updateState(state_source);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        //FLAGS
        CompoundButton.OnCheckedChangeListener onCheck = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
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
        chbDataNotifyDelete.setOnCheckedChangeListener(onCheck);
        chbDataFuelTypeDelete.setOnCheckedChangeListener(onCheck);
        chbDataMoneyTypeDelete.setOnCheckedChangeListener(onCheck);
        chbDataImageDelete.setOnCheckedChangeListener(onCheck);
        chbDataCatAdd.setOnCheckedChangeListener(onCheck);
        chbDataPatAdd.setOnCheckedChangeListener(onCheck);
        chbDataPartAdd.setOnCheckedChangeListener(onCheck);
        chbDataNoteAdd.setOnCheckedChangeListener(onCheck);
        chbDataNotifyAdd.setOnCheckedChangeListener(onCheck);
        chbDataFuelTypeAdd.setOnCheckedChangeListener(onCheck);
        chbDataMoneyTypeAdd.setOnCheckedChangeListener(onCheck);
        chbDataImageAdd.setOnCheckedChangeListener(onCheck);

        chbDataPatVehDelete.setOnCheckedChangeListener(onCheck);
        chbDataPartVehDelete.setOnCheckedChangeListener(onCheck);
        chbDataNoteVehDelete.setOnCheckedChangeListener(onCheck);
        chbDataNotifyVehDelete.setOnCheckedChangeListener(onCheck);
        chbDataFuelDelete.setOnCheckedChangeListener(onCheck);
        chbDataExpDelete.setOnCheckedChangeListener(onCheck);
        chbDataPatVehAdd.setOnCheckedChangeListener(onCheck);
        chbDataPartVehAdd.setOnCheckedChangeListener(onCheck);
        chbDataNoteVehAdd.setOnCheckedChangeListener(onCheck);
        chbDataNotifyVehAdd.setOnCheckedChangeListener(onCheck);
        chbDataFuelAdd.setOnCheckedChangeListener(onCheck);
        chbDataExpAdd.setOnCheckedChangeListener(onCheck);

        // Starting state: only the app picker is visible until a file list or selection moves the
        // screen forward.
        updateState(state_no);
    }

    /**
     * Two phases: the switch refreshes data and widgets for the step that was entered, and the
     * shared tail sets visibility from the state number. States without a case (state_no,
     * state_file, state_analyzed) only change visibility.
     */
    private void updateState(int state) {
        switch (state) {
            case state_app:
                break;
            case state_how:
                updateReceiver();
                updateFlags();
                break;
            case state_receiver:
                // Rebuilds the source vehicle list from the analysed file, so it has to run after
                // analysis; selecting index 0 lets the spSource listener continue to state_source
                // with fresh labels.
                String[] vehs = new String[mydata.VEHS.size()];
                for (int i = 0; i < mydata.VEHS.size(); i++) {
                    vehs[i] = mydata.VEHS.get(i).NAME;
                }
                CustomSpinnerAdapter ar_adapter = new CustomSpinnerAdapter(this, vehs);
                spSource.setAdapter(ar_adapter);
                spSource.setSelection(0);
                updateFlags();
                readFlagsWithCheck();
                break;
            case state_source:
                // Refreshes the exist_cnt_* counts for the receiver vehicle id; these label the
                // delete boxes below and feed the delete access rules in updateFlags.
                mydata.checkExistCount(sel_veh_id);

                // Each add box shows how many records of its kind the file holds; with 5 items in
                // mydata.CATS the box reads the add text followed by " (5)".
                chbDataCatAdd.setText(getResources().getString(R.string.sett_import_fields_add) + " (" + String.valueOf(mydata.CATS.size()) + ")");
                chbDataPatAdd.setText(getResources().getString(R.string.sett_import_fields_add) + " (" + String.valueOf(mydata.PATS.size()) + ")");
                chbDataPartAdd.setText(getResources().getString(R.string.sett_import_fields_add) + " (" + String.valueOf(mydata.PARTS.size()) + ")");
                chbDataNoteAdd.setText(getResources().getString(R.string.sett_import_fields_add) + " (" + String.valueOf(mydata.NOTES.size()) + ")");
                chbDataNotifyAdd.setText(getResources().getString(R.string.sett_import_fields_add) + " (" + String.valueOf(mydata.NOTIFIES.size()) + ")");
                chbDataFuelTypeAdd.setText(getResources().getString(R.string.sett_import_fields_add) + " (" + String.valueOf(mydata.FUELTYPES.size()) + ")");
                chbDataMoneyTypeAdd.setText(getResources().getString(R.string.sett_import_fields_add) + " (" + String.valueOf(mydata.MONEYTYPES.size()) + ")");
                chbDataImageAdd.setText(getResources().getString(R.string.sett_import_fields_add) + " (" + String.valueOf(mydata.IMAGES.size()) + ")");

                // Per-vehicle add counts come from the file vehicle at selected_vehicle, so these
                // labels change when another source vehicle is picked.
                chbDataPatVehAdd.setText(getResources().getString(R.string.sett_import_fields_add) + " (" + String.valueOf(mydata.VEHS.get(selected_vehicle).IMPORT_PAT_CNT) + ")");
                chbDataPartVehAdd.setText(getResources().getString(R.string.sett_import_fields_add) + " (" + String.valueOf(mydata.VEHS.get(selected_vehicle).IMPORT_PART_CNT) + ")");
                chbDataNoteVehAdd.setText(getResources().getString(R.string.sett_import_fields_add) + " (" + String.valueOf(mydata.VEHS.get(selected_vehicle).IMPORT_NOTE_CNT) + ")");
                chbDataNotifyVehAdd.setText(getResources().getString(R.string.sett_import_fields_add) + " (" + String.valueOf(mydata.VEHS.get(selected_vehicle).IMPORT_NOTIFY_CNT) + ")");
                chbDataFuelAdd.setText(getResources().getString(R.string.sett_import_fields_add) + " (" + String.valueOf(mydata.VEHS.get(selected_vehicle).IMPORT_FUEL_CNT) + ")");
                chbDataExpAdd.setText(getResources().getString(R.string.sett_import_fields_add) + " (" + String.valueOf(mydata.VEHS.get(selected_vehicle).IMPORT_EXP_CNT) + ")");

                // Delete labels show the existing record counts from checkExistCount, so the user
                // sees how much the delete option would remove.
                chbDataCatDelete.setText(getResources().getString(R.string.sett_import_fields_delete) + " (" + String.valueOf(mydata.exist_cnt_cat) + ")");
                chbDataPatDelete.setText(getResources().getString(R.string.sett_import_fields_delete) + " (" + String.valueOf(mydata.exist_cnt_pat) + ")");
                chbDataPartDelete.setText(getResources().getString(R.string.sett_import_fields_delete) + " (" + String.valueOf(mydata.exist_cnt_part) + ")");
                chbDataNoteDelete.setText(getResources().getString(R.string.sett_import_fields_delete) + " (" + String.valueOf(mydata.exist_cnt_note) + ")");
                chbDataNotifyDelete.setText(getResources().getString(R.string.sett_import_fields_delete) + " (" + String.valueOf(mydata.exist_cnt_notify) + ")");
                chbDataFuelTypeDelete.setText(getResources().getString(R.string.sett_import_fields_delete) + " (" + String.valueOf(mydata.exist_cnt_fueltype) + ")");
                chbDataMoneyTypeDelete.setText(getResources().getString(R.string.sett_import_fields_delete) + " (" + String.valueOf(mydata.exist_cnt_moneytype) + ")");
                chbDataImageDelete.setText(getResources().getString(R.string.sett_import_fields_delete) + " (" + String.valueOf(mydata.exist_cnt_image) + ")");

                chbDataPatVehDelete.setText(getResources().getString(R.string.sett_import_fields_delete) + " (" + String.valueOf(mydata.exist_cnt_pat_veh) + ")");
                chbDataPartVehDelete.setText(getResources().getString(R.string.sett_import_fields_delete) + " (" + String.valueOf(mydata.exist_cnt_part_veh) + ")");
                chbDataNoteVehDelete.setText(getResources().getString(R.string.sett_import_fields_delete) + " (" + String.valueOf(mydata.exist_cnt_note_veh) + ")");
                chbDataNotifyVehDelete.setText(getResources().getString(R.string.sett_import_fields_delete) + " (" + String.valueOf(mydata.exist_cnt_notify_veh) + ")");
                chbDataFuelDelete.setText(getResources().getString(R.string.sett_import_fields_delete) + " (" + String.valueOf(mydata.exist_cnt_fuel) + ")");
                chbDataExpDelete.setText(getResources().getString(R.string.sett_import_fields_delete) + " (" + String.valueOf(mydata.exist_cnt_exp) + ")");

                // Per-vehicle row titles name the source vehicle from the file, not the receiver.
                tvDataPatVeh.setText(getResources().getString(R.string.show_this_vehicle) + " " + mydata.VEHS.get(selected_vehicle).NAME);
                tvDataPartVeh.setText(getResources().getString(R.string.show_this_vehicle) + " " + mydata.VEHS.get(selected_vehicle).NAME);
                tvDataNoteVeh.setText(getResources().getString(R.string.show_this_vehicle) + " " + mydata.VEHS.get(selected_vehicle).NAME);
                tvDataNotifyVeh.setText(getResources().getString(R.string.show_this_vehicle) + " " + mydata.VEHS.get(selected_vehicle).NAME);

                tvDataFuel.setText(getResources().getString(R.string.refills) + " (" + mydata.VEHS.get(selected_vehicle).NAME + ")");
                tvDataExp.setText(getResources().getString(R.string.expenses) + " (" + mydata.VEHS.get(selected_vehicle).NAME + ")");

                // Labels change first, then the access rules and filtered flags are recomputed
                // from the new counts.
                updateFlags();
                readFlagsWithCheck();
                break;
            case state_flags:
                updateFlags();
                readFlagsWithCheck();
                // In custom mode the import button is hidden while nothing importable is selected;
                // in rewrite mode it is always shown.
                if (error_data_input && !rbFieldsRewrite.isChecked()) {
                    fab.hide();
                } else {
                    fab.show();
                }
                break;
            case state_import:
                if (error_data_input && !rbFieldsRewrite.isChecked()) {
                    fab.hide();
                } else {
                    fab.show();
                }
                break;
        }
        // Example: state_file (2) shows the file label, the file spinner and the Analyze button
        // but hides cvHow, which needs state_analyzed (3); picking a new file therefore collapses
        // the later steps until the new file is analysed.
        tvFile.setVisibility(state >= state_app ? View.VISIBLE : View.GONE);
        spFile.setVisibility(state >= state_app ? View.VISIBLE : View.GONE);
        btnAnalyze.setVisibility(state >= state_file ? View.VISIBLE : View.GONE);
        cvHow.setVisibility(state >= state_analyzed ? View.VISIBLE : View.GONE);
        // The custom cards need both custom mode and at least state_how; state_import comes from
        // the rewrite listener, where rewrite_all is true, so it never shows them.
        cvReceiver.setVisibility(!rewrite_all && state >= state_how ? View.VISIBLE : View.GONE);
        cvFlags.setVisibility(!rewrite_all && state >= state_how ? View.VISIBLE : View.GONE);

        // The receiver vehicle spinner and its label only matter when importing into an existing
        // vehicle.
        boolean add = rbReceiverExist.isChecked();
        spReceiver.setVisibility(add ? View.VISIBLE : View.GONE);
        tvReceiver.setVisibility(add ? View.VISIBLE : View.GONE);

        spReceiver.setEnabled(add);
    }

    /**
     * rbReceiverNew is allowed for pro users or when no vehicle is stored; rbReceiverExist needs
     * at least one stored vehicle. The second setChecked reads the result of the first, so the
     * order matters: a non-pro user with 2 vehicles and nothing checked gets new false, then exist
     * true; a pro user with nothing checked gets new true, then exist false.
     */
    private void updateReceiver() {
        rbReceiverNew.setEnabled(AppConfig.pro || vehicles.length == 0);
        rbReceiverExist.setEnabled(vehicles.length > 0);

        rbReceiverNew.setChecked(!rbReceiverExist.isChecked() && rbReceiverNew.isEnabled());
        rbReceiverExist.setChecked(!rbReceiverNew.isChecked() && rbReceiverExist.isEnabled());
    }

    /**
     * Derives from the analysed data and the receiver choice which delete and add options are
     * offered, then syncs every row of checkboxes to those rules.
     */
    private void updateFlags() {
        boolean rewrite = rbFieldsRewrite.isChecked();
        boolean receiver_new = rbReceiverNew.isChecked();
        boolean receiver_exist = !(AppConfig.pro && vehicles.length != 1);

        // The vehicle delete right follows the new-receiver choice, and vehicles can be imported
        // whenever the file contains any.
        fields.access_delete_veh = receiver_new;
        fields.access_import_veh = mydata.VEHS.size() > 0;

        // Groups given false for both rights here are hidden below and can never be selected,
        // since readFlagsWithCheck ANDs each flag with its access value.
        fields.access_delete_exp = false;
        fields.access_import_exp = false;

        // Stored refills can be removed only when importing into an existing vehicle that already
        // has some; with a new receiver there is nothing to remove.
        fields.access_delete_fuel = !receiver_new && mydata.exist_cnt_fuel > 0;
        fields.access_import_fuel = mydata.FUELS.size() > 0;

        fields.access_delete_note_veh = false;
        fields.access_import_note_veh = false;

        fields.access_delete_notify_veh = false;
        fields.access_import_notify_veh = false;

        fields.access_delete_part_veh = false;
        fields.access_import_part_veh = false;

        fields.access_delete_pat_veh = false;
        fields.access_import_pat_veh = false;

        // The app settings row appears only when the analysed file carried a settings section.
        fields.access_import_app = mydata.pref.exist;

        fields.access_delete_part = false;
        fields.access_import_part = false;

        fields.access_delete_pat = false;
        fields.access_import_pat = false;

        fields.access_delete_cat = false;
        fields.access_import_cat = false;

        fields.access_delete_note = false;
        fields.access_import_note = false;

        fields.access_delete_notify = false;
        fields.access_import_notify = false;

        // These three groups may be deleted when the database already holds records of that kind
        // and added when the file holds some.
        fields.access_delete_moneytype = (mydata.exist_cnt_moneytype > 0);
        fields.access_import_moneytype = (mydata.MONEYTYPES.size() > 0);

        fields.access_delete_fueltype = (mydata.exist_cnt_fueltype > 0);
        fields.access_import_fueltype = (mydata.FUELTYPES.size() > 0);

        fields.access_delete_image = (mydata.exist_cnt_image > 0);
        fields.access_import_image = (mydata.IMAGES.size() > 0);

        // Without access the box is forced off; with access it is restored from the stored flag,
        // which readFlags has just taken from the box, so the user's choice survives the refresh.
        tvDataApp.setVisibility(fields.access_import_app ? View.VISIBLE : View.GONE);
        chbDataApp.setVisibility(fields.access_import_app ? View.VISIBLE : View.GONE);
        chbDataApp.setEnabled(fields.access_import_app);
        if (!fields.access_import_app)
            chbDataApp.setChecked(fields.access_import_app);
        else
            chbDataApp.setChecked(fields.import_app);

        tvDataVeh.setVisibility(fields.access_import_veh ? View.VISIBLE : View.GONE);
        chbDataVeh.setVisibility(fields.access_import_veh ? View.VISIBLE : View.GONE);
        chbDataVeh.setEnabled(fields.access_import_veh);
        if (!fields.access_import_veh)
            chbDataVeh.setChecked(fields.access_import_veh);
        else
            chbDataVeh.setChecked(fields.import_veh);

        // Same pattern for each data group: the title and row show while either right exists, each
        // box is enabled by its own right, a box without its right is forced unchecked, and a
        // disabled box is hidden. Delete boxes with access keep their current state; add boxes are
        // restored from the import_* flag.
        tvDataCat.setVisibility((fields.access_import_cat || fields.access_delete_cat) ? View.VISIBLE : View.GONE);
        llDataCat.setVisibility((fields.access_import_cat || fields.access_delete_cat) ? View.VISIBLE : View.GONE);
        chbDataCatDelete.setEnabled(fields.access_delete_cat);
        if (!fields.access_delete_cat) chbDataCatDelete.setChecked(fields.access_delete_cat);
        chbDataCatAdd.setEnabled(fields.access_import_cat);
        if (!fields.access_import_cat)
            chbDataCatAdd.setChecked(fields.access_import_cat);
        else
            chbDataCatAdd.setChecked(fields.import_cat);
        chbDataCatDelete.setVisibility(chbDataCatDelete.isEnabled() ? View.VISIBLE : View.GONE);
        chbDataCatAdd.setVisibility(chbDataCatAdd.isEnabled() ? View.VISIBLE : View.GONE);

        tvDataPat.setVisibility((fields.access_import_pat || fields.access_delete_pat) ? View.VISIBLE : View.GONE);
        llDataPat.setVisibility((fields.access_import_pat || fields.access_delete_pat) ? View.VISIBLE : View.GONE);
        chbDataPatDelete.setEnabled(fields.access_delete_pat);
        if (!fields.access_delete_pat) chbDataPatDelete.setChecked(fields.access_delete_pat);
        chbDataPatAdd.setEnabled(fields.access_import_pat);
        if (!fields.access_import_pat)
            chbDataPatAdd.setChecked(fields.access_import_pat);
        else
            chbDataPatAdd.setChecked(fields.import_pat);
        chbDataPatDelete.setVisibility(chbDataPatDelete.isEnabled() ? View.VISIBLE : View.GONE);
        chbDataPatAdd.setVisibility(chbDataPatAdd.isEnabled() ? View.VISIBLE : View.GONE);

        tvDataPart.setVisibility((fields.access_import_part || fields.access_delete_part) ? View.VISIBLE : View.GONE);
        llDataPart.setVisibility((fields.access_import_part || fields.access_delete_part) ? View.VISIBLE : View.GONE);
        chbDataPartDelete.setEnabled(fields.access_delete_part);
        if (!fields.access_delete_part) chbDataPartDelete.setChecked(fields.access_delete_part);
        chbDataPartAdd.setEnabled(fields.access_import_part);
        if (!fields.access_import_part)
            chbDataPartAdd.setChecked(fields.access_import_part);
        else
            chbDataPartAdd.setChecked(fields.import_part);
        chbDataPartDelete.setVisibility(chbDataPartDelete.isEnabled() ? View.VISIBLE : View.GONE);
        chbDataPartAdd.setVisibility(chbDataPartAdd.isEnabled() ? View.VISIBLE : View.GONE);

        tvDataNote.setVisibility((fields.access_import_note || fields.access_delete_note) ? View.VISIBLE : View.GONE);
        llDataNote.setVisibility((fields.access_import_note || fields.access_delete_note) ? View.VISIBLE : View.GONE);
        chbDataNoteDelete.setEnabled(fields.access_delete_note);
        if (!fields.access_delete_note) chbDataNoteDelete.setChecked(fields.access_delete_note);
        chbDataNoteAdd.setEnabled(fields.access_import_note);
        if (!fields.access_import_note)
            chbDataNoteAdd.setChecked(fields.access_import_note);
        else
            chbDataNoteAdd.setChecked(fields.import_note);
        chbDataNoteDelete.setVisibility(chbDataNoteDelete.isEnabled() ? View.VISIBLE : View.GONE);
        chbDataNoteAdd.setVisibility(chbDataNoteAdd.isEnabled() ? View.VISIBLE : View.GONE);

        tvDataNotify.setVisibility((fields.access_import_notify || fields.access_delete_notify) ? View.VISIBLE : View.GONE);
        llDataNotify.setVisibility((fields.access_import_notify || fields.access_delete_notify) ? View.VISIBLE : View.GONE);
        chbDataNotifyDelete.setEnabled(fields.access_delete_notify);
        if (!fields.access_delete_notify) chbDataNotifyDelete.setChecked(fields.access_delete_notify);
        chbDataNotifyAdd.setEnabled(fields.access_import_notify);
        if (!fields.access_import_notify)
            chbDataNotifyAdd.setChecked(fields.access_import_notify);
        else
            chbDataNotifyAdd.setChecked(fields.import_notify);
        chbDataNotifyDelete.setVisibility(chbDataNotifyDelete.isEnabled() ? View.VISIBLE : View.GONE);
        chbDataNotifyAdd.setVisibility(chbDataNotifyAdd.isEnabled() ? View.VISIBLE : View.GONE);

        tvDataFuelType.setVisibility((fields.access_import_fueltype || fields.access_delete_fueltype) ? View.VISIBLE : View.GONE);
        llDataFuelType.setVisibility((fields.access_import_fueltype || fields.access_delete_fueltype) ? View.VISIBLE : View.GONE);
        chbDataFuelTypeDelete.setEnabled(fields.access_delete_fueltype);
        if (!fields.access_delete_fueltype)
            chbDataFuelTypeDelete.setChecked(fields.access_delete_fueltype);
        chbDataFuelTypeAdd.setEnabled(fields.access_import_fueltype);
        if (!fields.access_import_fueltype)
            chbDataFuelTypeAdd.setChecked(fields.access_import_fueltype);
        else
            chbDataFuelTypeAdd.setChecked(fields.import_fueltype);
        chbDataFuelTypeDelete.setVisibility(chbDataFuelTypeDelete.isEnabled() ? View.VISIBLE : View.GONE);
        chbDataFuelTypeAdd.setVisibility(chbDataFuelTypeAdd.isEnabled() ? View.VISIBLE : View.GONE);

        tvDataMoneyType.setVisibility((fields.access_import_moneytype || fields.access_delete_moneytype) ? View.VISIBLE : View.GONE);
        llDataMoneyType.setVisibility((fields.access_import_moneytype || fields.access_delete_moneytype) ? View.VISIBLE : View.GONE);
        chbDataMoneyTypeDelete.setEnabled(fields.access_delete_moneytype);
        if (!fields.access_delete_moneytype)
            chbDataMoneyTypeDelete.setChecked(fields.access_delete_moneytype);
        chbDataMoneyTypeAdd.setEnabled(fields.access_import_moneytype);
        if (!fields.access_import_moneytype)
            chbDataMoneyTypeAdd.setChecked(fields.access_import_moneytype);
        else
            chbDataMoneyTypeAdd.setChecked(fields.import_moneytype);
        chbDataMoneyTypeDelete.setVisibility(chbDataMoneyTypeDelete.isEnabled() ? View.VISIBLE : View.GONE);
        chbDataMoneyTypeAdd.setVisibility(chbDataMoneyTypeAdd.isEnabled() ? View.VISIBLE : View.GONE);

        tvDataImage.setVisibility((fields.access_import_image || fields.access_delete_image) ? View.VISIBLE : View.GONE);
        llDataImage.setVisibility((fields.access_import_image || fields.access_delete_image) ? View.VISIBLE : View.GONE);
        chbDataImageDelete.setEnabled(fields.access_delete_image);
        if (!fields.access_delete_image) chbDataImageDelete.setChecked(fields.access_delete_image);
        chbDataImageAdd.setEnabled(fields.access_import_image);
        if (!fields.access_import_image)
            chbDataImageAdd.setChecked(fields.access_import_image);
        else
            chbDataImageAdd.setChecked(fields.import_image);
        chbDataImageDelete.setVisibility(chbDataImageDelete.isEnabled() ? View.VISIBLE : View.GONE);
        chbDataImageAdd.setVisibility(chbDataImageAdd.isEnabled() ? View.VISIBLE : View.GONE);

        tvDataPatVeh.setVisibility((fields.access_import_pat_veh || fields.access_delete_pat_veh) ? View.VISIBLE : View.GONE);
        llDataPatVeh.setVisibility((fields.access_import_pat_veh || fields.access_delete_pat_veh) ? View.VISIBLE : View.GONE);
        chbDataPatVehDelete.setEnabled(fields.access_delete_pat_veh);
        if (!fields.access_delete_pat_veh)
            chbDataPatVehDelete.setChecked(fields.access_delete_pat_veh);
        chbDataPatVehAdd.setEnabled(fields.access_import_pat_veh);
        if (!fields.access_import_pat_veh)
            chbDataPatVehAdd.setChecked(fields.access_import_pat_veh);
        else
            chbDataPatVehAdd.setChecked(fields.import_pat_veh);
        chbDataPatVehDelete.setVisibility(chbDataPatVehDelete.isEnabled() ? View.VISIBLE : View.GONE);
        chbDataPatVehAdd.setVisibility(chbDataPatVehAdd.isEnabled() ? View.VISIBLE : View.GONE);

        tvDataPartVeh.setVisibility((fields.access_import_part_veh || fields.access_delete_part_veh) ? View.VISIBLE : View.GONE);
        llDataPartVeh.setVisibility((fields.access_import_part_veh || fields.access_delete_part_veh) ? View.VISIBLE : View.GONE);
        chbDataPartVehDelete.setEnabled(fields.access_delete_part_veh);
        if (!fields.access_delete_part_veh)
            chbDataPartVehDelete.setChecked(fields.access_delete_part_veh);
        chbDataPartVehAdd.setEnabled(fields.access_import_part_veh);
        if (!fields.access_import_part_veh)
            chbDataPartVehAdd.setChecked(fields.access_import_part_veh);
        else
            chbDataPartVehAdd.setChecked(fields.import_part_veh);
        chbDataPartVehDelete.setVisibility(chbDataPartVehDelete.isEnabled() ? View.VISIBLE : View.GONE);
        chbDataPartVehAdd.setVisibility(chbDataPartVehAdd.isEnabled() ? View.VISIBLE : View.GONE);

        tvDataNoteVeh.setVisibility((fields.access_import_note_veh || fields.access_delete_note_veh) ? View.VISIBLE : View.GONE);
        llDataNoteVeh.setVisibility((fields.access_import_note_veh || fields.access_delete_note_veh) ? View.VISIBLE : View.GONE);
        chbDataNoteVehDelete.setEnabled(fields.access_delete_note_veh);
        if (!fields.access_delete_note_veh)
            chbDataNoteVehDelete.setChecked(fields.access_delete_note_veh);
        chbDataNoteVehAdd.setEnabled(fields.access_import_note_veh);
        if (!fields.access_import_note_veh)
            chbDataNoteVehAdd.setChecked(fields.access_import_note_veh);
        else
            chbDataNoteVehAdd.setChecked(fields.import_note_veh);
        chbDataNoteVehDelete.setVisibility(chbDataNoteVehDelete.isEnabled() ? View.VISIBLE : View.GONE);
        chbDataNoteVehAdd.setVisibility(chbDataNoteVehAdd.isEnabled() ? View.VISIBLE : View.GONE);

        tvDataNotifyVeh.setVisibility((fields.access_import_notify_veh || fields.access_delete_notify_veh) ? View.VISIBLE : View.GONE);
        llDataNotifyVeh.setVisibility((fields.access_import_notify_veh || fields.access_delete_notify_veh) ? View.VISIBLE : View.GONE);
        chbDataNotifyVehDelete.setEnabled(fields.access_delete_notify_veh);
        if (!fields.access_delete_notify_veh)
            chbDataNotifyVehDelete.setChecked(fields.access_delete_notify_veh);
        chbDataNotifyVehAdd.setEnabled(fields.access_import_notify_veh);
        if (!fields.access_import_notify_veh)
            chbDataNotifyVehAdd.setChecked(fields.access_import_notify_veh);
        else
            chbDataNotifyVehAdd.setChecked(fields.import_notify_veh);
        chbDataNotifyVehDelete.setVisibility(chbDataNotifyVehDelete.isEnabled() ? View.VISIBLE : View.GONE);
        chbDataNotifyVehAdd.setVisibility(chbDataNotifyVehAdd.isEnabled() ? View.VISIBLE : View.GONE);

        // Refill delete depends on an existing receiver with stored refills, so this row can show
        // only the add box when a new vehicle receives the data.
        tvDataFuel.setVisibility((fields.access_import_fuel || fields.access_delete_fuel) ? View.VISIBLE : View.GONE);
        llDataFuel.setVisibility((fields.access_import_fuel || fields.access_delete_fuel) ? View.VISIBLE : View.GONE);
        chbDataFuelDelete.setEnabled(fields.access_delete_fuel);
        if (!fields.access_delete_fuel)
            chbDataFuelDelete.setChecked(fields.access_delete_fuel);
        chbDataFuelAdd.setEnabled(fields.access_import_fuel);
        if (!fields.access_import_fuel)
            chbDataFuelAdd.setChecked(fields.access_import_fuel);
        else
            chbDataFuelAdd.setChecked(fields.import_fuel);
        chbDataFuelDelete.setVisibility(chbDataFuelDelete.isEnabled() ? View.VISIBLE : View.GONE);
        chbDataFuelAdd.setVisibility(chbDataFuelAdd.isEnabled() ? View.VISIBLE : View.GONE);

        tvDataExp.setVisibility((fields.access_import_exp || fields.access_delete_exp) ? View.VISIBLE : View.GONE);
        llDataExp.setVisibility((fields.access_import_exp || fields.access_delete_exp) ? View.VISIBLE : View.GONE);
        chbDataExpDelete.setEnabled(fields.access_delete_exp);
        if (!fields.access_delete_exp) chbDataExpDelete.setChecked(fields.access_delete_exp);
        chbDataExpAdd.setEnabled(fields.access_import_exp);
        if (!fields.access_import_exp)
            chbDataExpAdd.setChecked(fields.access_import_exp);
        else
            chbDataExpAdd.setChecked(fields.import_exp);
        chbDataExpDelete.setVisibility(chbDataExpDelete.isEnabled() ? View.VISIBLE : View.GONE);
        chbDataExpAdd.setVisibility(chbDataExpAdd.isEnabled() ? View.VISIBLE : View.GONE);
    }

    /**
     * Copies every box into fields as it stands, without checking access; used right after a click
     * so updateFlags can restore the box from the new value. delete_veh follows the
     * existing-receiver radio button.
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
        fields.delete_notify = chbDataNotifyDelete.isChecked();
        fields.import_notify = chbDataNotifyAdd.isChecked();
        fields.delete_moneytype = chbDataMoneyTypeDelete.isChecked();
        fields.import_moneytype = chbDataMoneyTypeAdd.isChecked();
        fields.delete_image = chbDataImageDelete.isChecked();
        fields.import_image = chbDataImageAdd.isChecked();
        fields.delete_fueltype = chbDataFuelTypeDelete.isChecked();
        fields.import_fueltype = chbDataFuelTypeAdd.isChecked();
        fields.delete_pat_veh = chbDataPatVehDelete.isChecked();
        fields.import_pat_veh = chbDataPatVehAdd.isChecked();
        fields.delete_part_veh = chbDataPartVehDelete.isChecked();
        fields.import_part_veh = chbDataPartVehAdd.isChecked();
        fields.delete_note_veh = chbDataNoteVehDelete.isChecked();
        fields.import_note_veh = chbDataNoteVehAdd.isChecked();
        fields.delete_notify_veh = chbDataNotifyVehDelete.isChecked();
        fields.import_notify_veh = chbDataNotifyVehAdd.isChecked();
        fields.delete_exp = chbDataExpDelete.isChecked();
        fields.import_exp = chbDataExpAdd.isChecked();
        fields.delete_fuel = chbDataFuelDelete.isChecked();
        fields.import_fuel = chbDataFuelAdd.isChecked();
    }

    /**
     * Keeps a choice only when its access flag allows it, so a box that is still checked but
     * belongs to a group without access counts as unselected.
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
        fields.delete_notify = fields.access_delete_notify && chbDataNotifyDelete.isChecked();
        fields.import_notify = fields.access_import_notify && chbDataNotifyAdd.isChecked();
        fields.delete_moneytype = fields.access_delete_moneytype && chbDataMoneyTypeDelete.isChecked();
        fields.import_moneytype = fields.access_import_moneytype && chbDataMoneyTypeAdd.isChecked();
        fields.delete_image = fields.access_delete_image && chbDataImageDelete.isChecked();
        fields.import_image = fields.access_import_image && chbDataImageAdd.isChecked();
        fields.delete_fueltype = fields.access_delete_fueltype && chbDataFuelTypeDelete.isChecked();
        fields.import_fueltype = fields.access_import_fueltype && chbDataFuelTypeAdd.isChecked();
        fields.delete_pat_veh = fields.access_delete_pat_veh && chbDataPatVehDelete.isChecked();
        fields.import_pat_veh = fields.access_import_pat_veh && chbDataPatVehAdd.isChecked();
        fields.delete_part_veh = fields.access_delete_part_veh && chbDataPartVehDelete.isChecked();
        fields.import_part_veh = fields.access_import_part_veh && chbDataPartVehAdd.isChecked();
        fields.delete_note_veh = fields.access_delete_note_veh && chbDataNoteVehDelete.isChecked();
        fields.import_note_veh = fields.access_import_note_veh && chbDataNoteVehAdd.isChecked();
        fields.delete_notify_veh = fields.access_delete_notify_veh && chbDataNotifyVehDelete.isChecked();
        fields.import_notify_veh = fields.access_import_notify_veh && chbDataNotifyVehAdd.isChecked();
        fields.delete_exp = fields.access_delete_exp && chbDataExpDelete.isChecked();
        fields.import_exp = fields.access_import_exp && chbDataExpAdd.isChecked();
        fields.delete_fuel = fields.access_delete_fuel && chbDataFuelDelete.isChecked();
        fields.import_fuel = fields.access_import_fuel && chbDataFuelAdd.isChecked();

        // If every flag is false, nothing would be imported: the data title turns red and
        // error_data_input blocks the import in custom mode. Example: only the money type add box
        // checked while the file has no money types gives import_moneytype false and so an error.
        if (!fields.import_app &&
                !fields.delete_cat && !fields.import_cat &&
                !fields.delete_pat && !fields.import_pat &&
                !fields.delete_part && !fields.import_part &&
                !fields.delete_note && !fields.import_note &&
                !fields.delete_notify && !fields.import_notify &&
                !fields.delete_veh && !fields.import_veh &&
                !fields.delete_moneytype && !fields.import_moneytype &&
                !fields.delete_image && !fields.import_image &&
                !fields.delete_fueltype && !fields.import_fueltype &&
                !fields.delete_pat_veh && !fields.import_pat_veh &&
                !fields.delete_part_veh && !fields.import_part_veh &&
                !fields.delete_note_veh && !fields.import_note_veh &&
                !fields.delete_notify_veh && !fields.import_notify_veh &&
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
     * Below Android 6.0 storage permissions are granted at install, so the list loads at once; on
     * newer systems a missing read or write permission starts a request, and the list loads from
     * the permission callback using storedPrjFolder.
     */
    private void wantReLoadFileList(String prjFolder) {
        storedPrjFolder = prjFolder;
        if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE, REQUEST_STORAGE);
        } else {
            reLoadFileList(storedPrjFolder);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_STORAGE) {
            // PermissionUtil decides from the grant results whether access was given; on refusal
            // the file list is not loaded and spFile keeps its previous contents.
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

    private void reLoadFileList(String prjFolder) {
        // The folder path is the external storage root with the leading-slash folder appended as
        // text. It must exist, be a directory and be writable, otherwise the source is marked
        // invalid.
        File extDir = new File(Environment.getExternalStorageDirectory() + prjFolder);
        // Cleared first so an earlier failure does not block a folder that now lists correctly.
        error_source_input = false;
        if (extDir.isDirectory() && extDir.canWrite() && extDir.exists()) {
            files = getListFiles(extDir);
            String[] file_names = new String[files.size()];
            for (int i = 0; i < files.size(); i++) {
                file_names[i] = files.get(i).getName();
            }
            if (!files.isEmpty()) {
                CustomSpinnerAdapter ar_adapter = new CustomSpinnerAdapter(this, file_names);
                spFile.setAdapter(ar_adapter);
                // The listener is installed with each reload because files is replaced; selecting
                // a file moves back to state_file, which hides the analysis steps until Analyze
                // runs again.
                spFile.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        selected_data_path = files.get(position);
                        updateState(state_file);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                    }
                });
                if (files.isEmpty()) error_source_input = true;
                // Picking the first file makes it the selected source without a user tap.
                spFile.setSelection(0);
            } else {
                error_source_input = true;
            }
        } else {
            error_source_input = true;
        }
        // On failure the spinner is emptied and the source title turns red; error_source_input
        // makes doImport refuse to run.
        if (error_source_input) {
            Toast.makeText(this, getResources().getText(R.string.data_fail_import), Toast.LENGTH_LONG).show();
            spFile.setAdapter(null);
            tv_import_source_title.setTextColor(color_error);
            error_source_input = true;
        } else {
            tv_import_source_title.setTextColor(color_normal);
        }
    }

    /**
     * listFiles can return null for something that is not a readable directory; reLoadFileList
     * checks isDirectory before calling this.
     */
    private List<File> getListFiles(File parentDir) {
        ArrayList<File> inFiles = new ArrayList<>();
        File[] files = parentDir.listFiles();
        // File compares by path name, so the spinner lists files in path order.
        Arrays.sort(files);
        if (files.length > 0) {
            for (File file : files) {
                // The suffix check is case sensitive: "data.csv" is listed, "DATA.CSV" and
                // subfolders are not.
                if (!file.isDirectory() && file.getName().endsWith(".csv")) {
                    inFiles.add(file);
                }
            }
        }
        return inFiles;
    }

    /**
     * Runs on the ReadFileTask background thread. mydata is replaced only after create has parsed
     * the file; if the file no longer exists, the previous data stays in place.
     */
    private void analyzeCSVFile() {
        ImportCSV mycsv = new ImportCSV();
        File fileData = selected_data_path;
        if (fileData.exists()) {
            mycsv.create(this, fileData);
            mydata = mycsv;
        }
    }

    /**
     * update_veh is true when importing into an existing vehicle; veh_i is the source vehicle's
     * index in the file and veh_id the receiver's database id. The fields must be filled before
     * importData, which reads them.
     */
    private void importCSV() {
        fields.update_veh = !rbReceiverNew.isChecked();
        fields.veh_i = selected_vehicle;
        fields.veh_id = sel_veh_id;
        mydata.importData(this, fields);
        // App settings are written and read back through ActivitySettings, in that order, only
        // when the settings group was selected.
        if (fields.import_app) {
            ActivitySettings.writePreference(this);
            ActivitySettings.readPreference(this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar back arrow hides the wait dialog and closes the screen.
        if (item.getItemId() == android.R.id.home) {
            if (dialogWait != null) dialogWait.hide();
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Import is refused while the source file is flagged as invalid, or in custom mode while the
     * data selection is. In rewrite mode the data flag may be left over from custom mode.
     */
    private void doImport() {
        if (error_source_input || (error_data_input && !rbFieldsRewrite.isChecked())) {
            Toast.makeText(this, getResources().getText(R.string.sett_import_void_fields), Toast.LENGTH_LONG).show();
        } else {
            // A tap while an import is running is ignored, so the data is never imported twice at
            // once.
            if (importTask.getStatus() != AsyncTask.Status.RUNNING) {
                importTask = new ImportTask();
                importTask.execute();
            }
        }
    }

    /**
     * The dialog is dismissed and dropped so it is not left attached to a window that is going
     * away; the tasks check it for null before using it.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (dialogWait != null) {
            dialogWait.dismiss();
            dialogWait = null;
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
        // A screen view is reported to analytics on each resume, not only on creation.
        mTracker.setScreenName("ActivitySettImport");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        super.onResume();
    }

    /**
     * Parses the selected file off the UI thread while the wait dialog blocks input.
     */
    private class ReadFileTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Moves to state_file before parsing, so cards built from the previous analysis are
            // hidden while the new one runs.
            updateState(state_file);
            if (dialogWait != null) dialogWait.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            analyzeCSVFile();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (dialogWait != null) dialogWait.dismiss();
            // Each analysis starts in rewrite mode; if the button was not already checked its
            // listener marks all fields for rewriting and shows the import button, and
            // state_analyzed then reveals the mode card.
            rbFieldsRewrite.setChecked(true);
            updateState(state_analyzed);
        }
    }

    /**
     * Runs the import off the UI thread behind the wait dialog, then reports the result and closes
     * the screen.
     */
    private class ImportTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (dialogWait != null) dialogWait.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // The database is held open for the whole import and closed right after, which
            // requires importCSV to return normally for the close to run.
            AddData.open_DB_permanent();
            importCSV();
            AddData.close_DB_permanent();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (dialogWait != null) dialogWait.dismiss();
            // The message shows the success text with the number of imported items, e.g. the count
            // 42 followed by the unit string in brackets.
            Toast.makeText(ActivitySettImport.this, getResources().getText(R.string.data_success_import) + " (" + String.valueOf(mydata.import_cnt) + " " + getResources().getText(R.string.unit_pcs) + ")", Toast.LENGTH_LONG).show();
            // Asks the next screens to select the most recent vehicle before this activity
            // finishes.
            AddData.NEED_SELECT_LASTVEH = true;
            AddData.Do(ActivitySettImport.this, 0, 16);
            finish();
        }
    }
}
