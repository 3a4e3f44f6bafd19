/*
 * Exports the app's expense data to a CSV file, either for every vehicle or for one vehicle picked
 * in a spinner. onCreate builds the wait dialog, fills the spinner from the vehicle table and
 * links the "all" checkbox to the spinner's enabled state. The floating button calls doExport,
 * which checks storage permissions; if they are missing, it asks for them and continues in
 * onRequestPermissionsResult. Export starts an ExportTask, which writes the file in the background
 * and then shows the result and closes the screen. The task reads export_all, sel_veh_id and
 * sel_veh_name, and it writes export and export_result for onPostExecute to read on the UI thread.
 */
package kb2.soft.carexpenses;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import kb2.soft.carexpenses.common.AddData;
import kb2.soft.carexpenses.common.AppConst;
import kb2.soft.carexpenses.common.AppSett;
import kb2.soft.carexpenses.custom.CustomSpinnerAdapter;
import kb2.soft.carexpenses.obj.Export;
import kb2.soft.carexpenses.permissions.PermissionUtil;

public class ActivityExport extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    private static final int REQUEST_STORAGE = 1;
    private static String[] PERMISSIONS_STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Holds an unstarted task from onCreate on, so Export can check its status without a null
     * check.
     */
    private ExportTask exportTask;
    private Tracker mTracker;
    /**
     * Set by the spinner listener; used only when export_all is false.
     */
    private String sel_veh_name;
    private int sel_veh_id;
    /**
     * Parallel to veh_id: index i of both arrays is spinner position i.
     */
    private String[] vehicles;
    private int[] veh_id;
    private CheckBox chbDialogExportAll;
    /**
     * Starts true, so the checkbox starts checked and the spinner disabled.
     */
    private boolean export_all = true;
    private Spinner spVehicles;
    private ProgressDialog dialogWait;
    /**
     * Written in doInBackground and read in onPostExecute, so it carries the save result across
     * threads.
     */
    private boolean export_result = false;
    Export export;

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_STORAGE) {
            if (PermissionUtil.verifyPermissions(grantResults)) {
                Toast.makeText(this, getResources().getString(R.string.permission_allow), Toast.LENGTH_SHORT).show();
                // Export only starts the task, so finish() right after it does not wait for
                // onPostExecute.
                Export();
                finish();
            } else {
                Toast.makeText(this, getResources().getString(R.string.permission_deny), Toast.LENGTH_SHORT).show();
                finish();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme has to be applied before super.onCreate and before any views are inflated.
        setTheme(AppConst.theme_id[AppSett.theme]);
        super.onCreate(savedInstanceState);
        ApplicationAnalytics application = (ApplicationAnalytics) getApplication();
        mTracker = application.getDefaultTracker();

        setContentView(R.layout.activity_export);
        Toolbar toolBar = (Toolbar) findViewById(R.id.toolbar);
        if (toolBar != null) {
            setSupportActionBar(toolBar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(getResources().getText(R.string.sett_export_header));
                getSupportActionBar().setHomeButtonEnabled(true);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_toolbar_revers);
            }
        }
        exportTask = new ExportTask();

        dialogWait = new ProgressDialog(this);
        dialogWait.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialogWait.setMessage(getResources().getString(R.string.wait));
        dialogWait.setIndeterminate(true);
        dialogWait.setCanceledOnTouchOutside(false);

        FloatingActionButton fab_export = (FloatingActionButton) findViewById(R.id.fab_export);
        fab_export.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doExport();
            }
        });

        spVehicles = (Spinner) findViewById(R.id.spDialogExportVehicle);
        // The database is open only while the vehicle list is read; it is closed again at the end
        // of this block.
        AddData.openDB();

        Cursor cursor_veh = AddData.db.getVehAll();
        if (cursor_veh != null) {
            cursor_veh.moveToFirst();
            // Both arrays get one slot per row, or are empty when there are no vehicles.
            vehicles = cursor_veh.getCount() > 0 ? new String[cursor_veh.getCount()] : new String[0];
            veh_id = cursor_veh.getCount() > 0 ? new int[cursor_veh.getCount()] : new int[0];
            int selected_int = 0;
            for (int i = 0; i < cursor_veh.getCount(); i++) {
                // Column 0 holds the vehicle id as text. Column 1 holds the name.
                veh_id[i] = Integer.valueOf(cursor_veh.getString(0));
                // The current vehicle's row becomes the preselected one; if none matches, row 0 is
                // kept.
                if (veh_id[i] == AddData.CURRENT_VEH.ID)
                    selected_int = i;

                String name = cursor_veh.getString(1);
                // A blank or whitespace-only name is shown as the restored-vehicle title, so no
                // spinner row is empty.
                if (name.trim().length() == 0)
                    name = getResources().getString(R.string.veh_restored_title);

                vehicles[i] = name;
                cursor_veh.moveToNext();
            }

            CustomSpinnerAdapter ar_adapter = new CustomSpinnerAdapter(this, vehicles);
            spVehicles.setAdapter(ar_adapter);
            spVehicles.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
                    sel_veh_id = veh_id[position];
                    sel_veh_name = vehicles[position];
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });

            // Selecting the row lets the listener record its id and name, so single-vehicle export
            // has a target without any user choice.
            spVehicles.setSelection(selected_int);
            cursor_veh.close();
        }
        AddData.closeDB();

        chbDialogExportAll = (CheckBox) findViewById(R.id.chbDialogExportAll);
        chbDialogExportAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                export_all = chbDialogExportAll.isChecked();
                spVehicles.setEnabled(!export_all);
            }
        });
        // setChecked does not fire the click listener, so the next line sets the spinner's state
        // by hand.
        chbDialogExportAll.setChecked(export_all);
        spVehicles.setEnabled(!export_all);
    }

    private void doExport() {
        // Before Android M, permissions are granted at install time, so older systems skip the
        // runtime check.
        if (
                (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        &&
                        ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                        ||
                        (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M)
        ) {
            Export();
        } else {
            // The user's answer comes back in onRequestPermissionsResult with REQUEST_STORAGE.
            ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE, REQUEST_STORAGE);
        }
    }

    private void Export() {
        // An AsyncTask runs only once, so each export needs a new one. The first tap finds the
        // placeholder PENDING and starts a task. A tap during a run finds RUNNING and does
        // nothing. A tap after it finds FINISHED and starts another.
        if (exportTask.getStatus() != AsyncTask.Status.RUNNING) {
            exportTask = new ExportTask();
            exportTask.execute();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rootItemSelected = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The dialog is hidden before the screen closes, because it may be showing during
                // an export.
                if (dialogWait != null) {
                    dialogWait.hide();
                }
                finish();
                rootItemSelected = true;
                break;
        }
        return rootItemSelected || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The dialog is released here and set to null, which is why the task's callbacks check for
        // null before using it.
        if (dialogWait != null) {
            dialogWait.dismiss();
            dialogWait = null;
        }
    }

    private class ExportTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (dialogWait != null) {
                dialogWait.show();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // A new Export object is built for each run and kept in the field, so onPostExecute
            // can ask it for the file name.
            export = new Export();
            export.loadPrefs(AppSett.digit_separator, AppSett.digit_round);
            export.loadVehicleAttributes(false, export_all, sel_veh_id);
            // The file name base is the app name for a full export, or the chosen vehicle's name
            // otherwise. The same choice is repeated in onPostExecute to build the shown path.
            export_result = export.saveCSV(ActivityExport.this, (String) getResources().getText(R.string.folder_name), export_all ? (String) getResources().getText(R.string.app_name) : sel_veh_name);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (dialogWait != null) {
                dialogWait.dismiss();
            }
            // Only a successful save shows a toast. Its text is the success message, then "/", the
            // folder name, "/" and the name Export gives for the same base.
            if (export_result)
                Toast.makeText(ActivityExport.this, getResources().getText(R.string.data_success_export) + "/" + getResources().getText(R.string.folder_name) + "/" + export.getName(export_all ? (String) getResources().getText(R.string.app_name) : sel_veh_name), Toast.LENGTH_LONG).show();

            // The screen closes whether the export worked or not.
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
        // Each time the screen comes to the front, it is reported as a screen view under this
        // fixed name.
        mTracker.setScreenName("ActivityExport");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        super.onResume();
    }

}
