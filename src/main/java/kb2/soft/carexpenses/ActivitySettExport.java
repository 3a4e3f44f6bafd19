/*
 * Exports expense data to a CSV file, for all vehicles or for one picked from a spinner filled
 * from the database, with images optional. The floating button calls doExport, which checks
 * storage permissions and then either calls Export at once or asks for them; the answer comes back
 * in onRequestPermissionsResult. Export starts an ExportTask, which shows the wait dialog and
 * builds the file off the UI thread. It reads export_all, sel_veh_id, sel_veh_name and
 * export_images, which the widgets set, then closes the activity. onStop drops the dialog and
 * onResume rebuilds it, so every use of dialogWait checks for null.
 */
package kb2.soft.carexpenses;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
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

public class ActivitySettExport extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback{
	private Tracker mTracker;
	Export export;
	private ProgressDialog dialogWait;
	private Spinner spVehicles;

	private CheckBox chbDialogExportAll;
	private CheckBox chbDialogExportImages;
	/**
	 * Parallel to veh_id: index i of both arrays is spinner position i, holding the display name
	 * and database id of the same vehicle.
	 */
	private String[] vehicles;
	private int[] veh_id; 
	private String sel_veh_name;
	private int sel_veh_id;
	/**
	 * Starts true, so the spinner is disabled until the user unchecks "export all".
	 */
	private boolean export_all = true;
	private boolean export_images = true;
	/**
	 * Written by the background thread in doInBackground and read on the UI thread in
	 * onPostExecute.
	 */
	private boolean export_result = false;
	private ExportTask exportTask;

	@Override
	public void onRequestPermissionsResult(int requestCode,@NonNull String[] permissions,@NonNull int[] grantResults) {
		// Code 1 is the request code doExport passes to requestPermissions; any other code goes to
		// the superclass.
		if(requestCode == 1){
			if (PermissionUtil.verifyPermissions(grantResults)) {
				Toast.makeText(this, getResources().getString(R.string.permission_allow), Toast.LENGTH_SHORT).show();
				// finish() runs right after the task is started, so the activity closes without
				// waiting for the export result.
				Export();
				finish();
			} else {
				Toast.makeText(this, getResources().getString(R.string.permission_deny), Toast.LENGTH_SHORT).show();
				finish();
			}
		}else{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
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

		// A task that is never executed, so Export's status check always has an object; since it
		// is PENDING, not RUNNING, Export replaces it.
		exportTask = new ExportTask();

		dialogWait = new ProgressDialog(this);
		dialogWait.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialogWait.setMessage(getResources().getString(R.string.wait));
		dialogWait.setIndeterminate(true);
		dialogWait.setCanceledOnTouchOutside(false);

		final FloatingActionButton fab_export = (FloatingActionButton) findViewById(R.id.fab_export);
		fab_export.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doExport();
			}
		});


        spVehicles = (Spinner) findViewById(R.id.spDialogExportVehicle);
        AddData.openDB();
        Cursor cursor = AddData.db.getVehAll();
        
        if (cursor != null) {
        	cursor.moveToFirst();
        	// Arrays are sized to the row count, so a table with no vehicles gives empty arrays
        	// and an empty spinner.
        	vehicles = (cursor.getCount()>0) ? new String[cursor.getCount()] : new String[0];
        	veh_id = (cursor.getCount()>0) ? new int[cursor.getCount()] : new int[0];
        	int selected_int = 0;
            for (int i = 0; i < cursor.getCount(); i++) {
            	// Column 0 holds the vehicle id as text and is parsed to an int; column 1 holds
            	// the name.
            	veh_id[i] = Integer.valueOf(cursor.getString(0));
            	// Preselects the current vehicle; if no id matches, selected_int stays 0 and the
            	// first vehicle is chosen.
            	if(veh_id[i]==AddData.CURRENT_VEH.ID){
            		selected_int = i;
            	}
            	String name = cursor.getString(1);
            	// A blank or whitespace-only name is shown as a fixed placeholder title instead of
            	// an empty item.
            	if(name.trim().length()==0){
            		name = getResources().getString(R.string.veh_restored_title);
            	}
            	vehicles[i] = name;
                cursor.moveToNext();
            }
            CustomSpinnerAdapter ar_adapter = new CustomSpinnerAdapter(ActivitySettExport.this, vehicles);
            spVehicles.setAdapter(ar_adapter);
            spVehicles.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					sel_veh_id = veh_id[position];
					sel_veh_name = vehicles[position];
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
            });
            // The selection fires onItemSelected, which sets sel_veh_id and sel_veh_name; with no
            // cursor they keep their defaults of 0 and null.
            spVehicles.setSelection(selected_int);
            cursor.close();
        }
        AddData.closeDB();

		chbDialogExportAll = (CheckBox) findViewById(R.id.chbDialogExportAll);
		chbDialogExportAll.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				export_all = chbDialogExportAll.isChecked();
				spVehicles.setEnabled(!export_all);
			}
		});
		chbDialogExportImages = (CheckBox) findViewById(R.id.chbDialogExportImages);
		chbDialogExportImages.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				export_images = chbDialogExportImages.isChecked();
			}
		});

		// Brings the widgets in line with the field defaults, because the click listeners only
		// update the fields on a user click.
		chbDialogExportAll.setChecked(export_all);
		spVehicles.setEnabled(!export_all);
		chbDialogExportImages.setChecked(true);
	}

	private void doExport() {
		// Check if we have read and write permission
		int writePermission = ActivityCompat.checkSelfPermission(ActivitySettExport.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		int readPermission = ActivityCompat.checkSelfPermission(ActivitySettExport.this, Manifest.permission.READ_EXTERNAL_STORAGE);

		// The export is blocked if either permission is missing; below Android M permissions are
		// granted at install, so it exports directly.
		if (readPermission != PackageManager.PERMISSION_GRANTED || writePermission != PackageManager.PERMISSION_GRANTED) {
			if(Build.VERSION.SDK_INT<Build.VERSION_CODES.M)
			{Export();}
				else
				{
					// We do not have permission so prompt the user
					ActivityCompat.requestPermissions(
							this,
							AppConst.PERMISSIONS_STORAGE,
							1
					);
				}
		} else {
			Export();
		}
	}

	private void Export(){
		// An AsyncTask can run only once, so each export gets a new task; while one is RUNNING,
		// repeated taps are ignored.
		if(exportTask.getStatus()!=AsyncTask.Status.RUNNING){
			exportTask = new ExportTask();
			exportTask.execute();
		}
	}

	private class ExportTask extends AsyncTask<Void, Void, Void> { 
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
	        if(dialogWait!=null){
	        	dialogWait.show();
	        }
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			export = new Export();
			export.loadPrefs(AppSett.digit_separator, AppSett.digit_round);
			export.loadVehicleAttributes(false, export_all, sel_veh_id, export_images);
			// The file is named after the app when exporting everything, otherwise after the
			// selected vehicle's display name.
			export_result = export.saveCSV(ActivitySettExport.this, (String)getResources().getText(R.string.folder_name), (export_all ? (String)getResources().getText(R.string.app_name) : sel_veh_name));
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
	        if(dialogWait!=null){
	        	dialogWait.dismiss();
	        }
			if(export_result){
				// The message shows the path as the folder string followed by the name
				// export.getName derives from the same base used in saveCSV.
				Toast.makeText(ActivitySettExport.this, getResources().getText(R.string.data_success_export) +"/"+getResources().getText(R.string.folder_name)+"/"+export.getName((export_all ? (String)getResources().getText(R.string.app_name) : sel_veh_name)), Toast.LENGTH_LONG).show();
			}
			// The activity closes whether or not the export succeeded; on failure no message is
			// shown.
			finish();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
        int id = item.getItemId();
        switch (id) {
        case android.R.id.home:
        	// Only hides the dialog; onStop then dismisses it and clears the field.
        	if (dialogWait!=null)dialogWait.hide();
            finish();
            result = true;
    		break;
        default:
        	result = super.onOptionsItemSelected(item);
		break;
        }
        return result;
	}

	@Override
	protected void onStop() {
		super.onStop();
        // Setting the field to null makes onResume build a new dialog when the activity comes
        // back.
        if(dialogWait!=null){
        	dialogWait.dismiss();
        	dialogWait=null;
        }
	}

	@Override
	public void onResume() {
		if(dialogWait==null){
			dialogWait = new ProgressDialog(this);
			dialogWait.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialogWait.setMessage(getResources().getString(R.string.wait));
			dialogWait.setIndeterminate(true);
			dialogWait.setCanceledOnTouchOutside(false);
		}
		mTracker.setScreenName("ActivitySettExport");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	    super.onResume();
	}
	
}
