/*
 * Links or unlinks a Dropbox account and moves the app database between local storage and Dropbox.
 * Button handlers start one of three AsyncTasks; each shows the shared wait dialog, calls
 * ExportImportDB off the main thread, then dismisses the dialog and either restarts the app or
 * shows the local and Dropbox timestamps. The checkboxes copy the auto, confirm and exit flags
 * into AppSett and save them at once. onStop dismisses the wait dialog and clears it, and onResume
 * rebuilds it, so every task null-checks it; onResume also switches the visible controls by link
 * state.
 */
package kb2.soft.carexpenses;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.sync.android.DbxAccountManager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import kb2.soft.carexpenses.common.AppConst;
import kb2.soft.carexpenses.common.AppSett;
import kb2.soft.carexpenses.permissions.PermissionUtil;

public class ActivityDropbox extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
	
	/**
	 * Assigned near the end of onCreate, after the listeners are registered; that is early enough
	 * because clicks are only delivered after onCreate returns.
	 */
	private DbxAccountManager mAccountManager;
	private Button mLinkButton, mUnlinkButton,mExportLocalButton,mImportLocalButton,
			mExportDbxButton,mImportDbxButton,btnUpdate;
	private ProgressDialog dialogWait;
	private TextView tvDBtime, tvDBXtime;
	private CardView cvTime,cvSettings;
	private CheckBox chbDbxAuto, chbDbxConfirm, chbDbxExit;
	
	private Tracker mTracker;

    /**
     * Matched in onRequestPermissionsResult to pick out the storage request; any other request
     * code is passed to the superclass.
     */
    private static final int REQUEST_STORAGE = 1;
 
    // Storage Permissions variables
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (requestCode == REQUEST_STORAGE) {
            // On grant, the Dropbox link flow that the link button held back is started here with
            // request code 0; on denial only a toast is shown and nothing is linked.
            if (PermissionUtil.verifyPermissions(grantResults)) {
                Toast.makeText(this, getResources().getString(R.string.permission_allow), Toast.LENGTH_SHORT).show();
                mAccountManager.startLink(ActivityDropbox.this, 0);
            } else {
                Toast.makeText(this, getResources().getString(R.string.permission_deny), Toast.LENGTH_SHORT).show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
 
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate and setContentView so the layout inflates
		// with it; AppSett.theme indexes AppConst.theme_id.
		setTheme(AppConst.theme_id[AppSett.theme]);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dropbox);
		
		ApplicationAnalytics application = (ApplicationAnalytics) getApplication();
		mTracker = application.getDefaultTracker();


		Toolbar toolBar = (Toolbar) findViewById(R.id.toolbar);
		if (toolBar != null) {
			setSupportActionBar(toolBar);
			if (getSupportActionBar() != null) {
				getSupportActionBar().setTitle(R.string.sett_dbx_title);
				getSupportActionBar().setHomeButtonEnabled(true);
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
				getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_toolbar_revers);
			}
		}
		
		dialogWait = new ProgressDialog(this);
		dialogWait.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialogWait.setMessage(getResources().getString(R.string.wait));
		dialogWait.setIndeterminate(true);
		// Touches outside the spinner do not close it, so it stays up while a task runs.
		dialogWait.setCanceledOnTouchOutside(false);

        mLinkButton = (Button) findViewById(R.id.link_button);
		mUnlinkButton = (Button) findViewById(R.id.unlink_button);
		
		mImportDbxButton = (Button) findViewById(R.id.import_dbx_button);
		mExportDbxButton = (Button) findViewById(R.id.export_dbx_button);
		mImportLocalButton = (Button) findViewById(R.id.import_local_button);
		mExportLocalButton = (Button) findViewById(R.id.export_local_button);
		btnUpdate = (Button) findViewById(R.id.btnUpdate);
		cvTime = (CardView) findViewById(R.id.cvTime);
		cvSettings = (CardView) findViewById(R.id.cvSettings);
		tvDBtime = (TextView) findViewById(R.id.tvDBtime);
		tvDBXtime = (TextView) findViewById(R.id.tvDBXtime);
		
		chbDbxAuto = (CheckBox) findViewById(R.id.chbDbxAuto);
		chbDbxConfirm = (CheckBox) findViewById(R.id.chbDbxConfirm);
		chbDbxExit = (CheckBox) findViewById(R.id.chbDbxExit);
		
		// Confirm shows checked only when both flags are on and is disabled without auto, e.g.
		// auto=false, confirm=true shows it unchecked and greyed. The listeners are attached after
		// these calls, so these initial values write nothing.
		chbDbxAuto.setChecked(AppSett.dbx_auto);
		chbDbxConfirm.setChecked(AppSett.dbx_auto&&AppSett.dbx_confirm);
		chbDbxConfirm.setEnabled(AppSett.dbx_auto);
		chbDbxExit.setChecked(AppSett.dbx_exit);
		
		chbDbxAuto.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Turning auto off calls chbDbxConfirm.setChecked(false); if confirm was checked,
				// its listener fires and saves dbx_confirm=false, so turning auto back on shows
				// confirm unchecked.
				AppSett.dbx_auto=chbDbxAuto.isChecked();
				chbDbxConfirm.setChecked(AppSett.dbx_auto&&AppSett.dbx_confirm);
				chbDbxConfirm.setEnabled(AppSett.dbx_auto);
				ActivitySettings.writePreferenceFlags(getBaseContext());
			}
		});
		
		chbDbxConfirm.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				AppSett.dbx_confirm=chbDbxConfirm.isChecked();
				ActivitySettings.writePreferenceFlags(getBaseContext());
			}
		});
		
		chbDbxExit.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				AppSett.dbx_exit=chbDbxExit.isChecked();
				ActivitySettings.writePreferenceFlags(getBaseContext());
			}
		});

        mLinkButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Linking needs AppConfig.pro; other users send a GoPro analytics event
                        // and are sent to ActivityPro instead.
                        if (AppConfig.pro) {
                            // Below Android M, storage permissions are granted at install, so
                            // linking starts at once; from M on, both read and write must be
                            // granted, or a request is made and linking continues in
                            // onRequestPermissionsResult.
                            if ((ActivityCompat.checkSelfPermission(ActivityDropbox.this, Manifest.permission.READ_EXTERNAL_STORAGE)== PackageManager.PERMISSION_GRANTED &&
                                    ActivityCompat.checkSelfPermission(ActivityDropbox.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)== PackageManager.PERMISSION_GRANTED)
                                    ||(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)) {
                                mAccountManager.startLink(ActivityDropbox.this, 0);
                            }else{
                                ActivityCompat.requestPermissions(ActivityDropbox.this, PERMISSIONS_STORAGE,
                                        REQUEST_STORAGE);
                            }
                        }else{
                            mTracker.send(new HitBuilders.EventBuilder().setCategory("GoPro").setAction("WantDropbox").setValue(25).build());
                            Intent intent = new Intent(getBaseContext(),ActivityPro.class);
                            startActivity(intent);
                        }
                    } // onClick
                });
		
		mUnlinkButton.setOnClickListener(new OnClickListener() {
			    @Override
			    public void onClick(View v) {
			    	// Unlinks, then hides every control except the link button.
			    	mAccountManager.unlink();
			        showUnlinkedView();
			    }
			});
		
		btnUpdate.setOnClickListener(new OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	// Refreshes the timestamps only while an account is linked.
		    	if (mAccountManager.hasLinkedAccount()){
		    		updateDbxFileState();
		    	}
		    }
		});
		
		mImportDbxButton.setOnClickListener(new OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	// Import from Dropbox asks for confirmation first, because the approve task ends
		    	// by restarting the app.
		    	new AlertDialog.Builder(ActivityDropbox.this)
					.setTitle(R.string.sett_dbx_dlg_import_title)
					.setMessage(R.string.sett_dbx_dlg_import_message)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						 
						public void onClick(DialogInterface arg0, int arg1){
							SynchronizationApproveTask st = new SynchronizationApproveTask();
			    			st.execute();
						}
					})
					.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1){
						}
					})
					.create()
					.show();
			}
		});
		
		mExportDbxButton.setOnClickListener(new OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	// Export to Dropbox starts with no confirmation.
		    	SynchronizationExportTask st = new SynchronizationExportTask();
		    	st.execute();
			}
		});
		
		mImportLocalButton.setOnClickListener(new OnClickListener() {
		    @Override
		    public void onClick(View v) {		    	
		    	new AlertDialog.Builder(ActivityDropbox.this)
		        .setTitle(R.string.sett_dbx_dlg_import_title)
		        .setMessage(R.string.sett_dbx_dlg_import_message)
		        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
		             
		            public void onClick(DialogInterface arg0, int arg1){
		                // Local import runs on the main thread, then the app is restarted.
		                ExportImportDB.importDB(getBaseContext());
		                ExportImportDB.reStartApp(getBaseContext());
		            }
		        })
		        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface arg0, int arg1){
		            }
		        })
		        .create()
		        .show();
		    }
		});
		
		mExportLocalButton.setOnClickListener(new OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	// Local export runs on the main thread and leaves the screen as it is.
		    	ExportImportDB.exportDB(getBaseContext(),false);
		    }
		});

		mAccountManager = ActivityMain.getAccountManager(this);
		// Starts the link check at creation; onResume runs it again when linked.
		updateDbxFileState();
	} // onCreate

	
	@Override
	protected void onResume() {
		// onStop releases the wait dialog, so it is made again here.
		if (dialogWait==null){
			dialogWait = new ProgressDialog(this);
			dialogWait.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialogWait.setMessage(getResources().getString(R.string.wait));
			dialogWait.setIndeterminate(true);
			dialogWait.setCanceledOnTouchOutside(false);
		}
		// A screen view is sent on every resume, not only on creation.
		mTracker.setScreenName("ActivityDropbox");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		// The visibility is worked out again on every resume, so coming back from the link flow
		// that startLink opened shows the linked controls.
		if (mAccountManager.hasLinkedAccount()) {
	        showLinkedView();
	        updateDbxFileState();
	    } else {
	        showUnlinkedView();
	    }
		super.onResume();
	}
	
	@Override
	protected void onStop() {
		// Tasks null-check dialogWait because it is cleared here. onResume creates it again.
		if (dialogWait!=null){
			// Dismissed before clearing, so no dialog window stays open after the activity stops.
			dialogWait.dismiss();
			dialogWait=null;
		}
		super.onStop();
	}
	
	/**
	 * Runs a confirmed import: the background step fetches from Dropbox if linked, then the main
	 * thread updates the database and restarts the app. The post step runs even when no account
	 * was linked.
	 */
	class SynchronizationApproveTask extends AsyncTask<Void, Void, Void> {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (dialogWait!=null) dialogWait.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (mAccountManager.hasLinkedAccount()){
				ExportImportDB.importFromDropbox(getBaseContext(),mAccountManager);		    	
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (dialogWait!=null) dialogWait.dismiss();
			// Runs on the main thread after the dialog is gone; the database update comes before
			// the restart.
			ExportImportDB.updateDBFromDropbox(getBaseContext());
			ExportImportDB.reStartApp(getBaseContext());
		}
	} // class SynchronizationApproveTask extends AsyncTask
	
	
	/**
	 * Refresh used by updateDbxFileState: it fetches the Dropbox copy, lets checkTime fill the two
	 * millisecond times, then shows both times formatted.
	 */
	class SynchronizationImportTask extends AsyncTask<Void, Void, Void> {
		
		/**
		 * Set in onPostExecute: true only when time_dbx_mili is greater than time_db_mili; equal
		 * times give false.
		 */
		boolean dbx_fresher;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (dialogWait!=null) dialogWait.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (mAccountManager.hasLinkedAccount()){
				ExportImportDB.importFromDropbox(getBaseContext(),mAccountManager);
				ExportImportDB.checkTime(getBaseContext());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (dialogWait!=null) dialogWait.dismiss();
			
			dbx_fresher = ExportImportDB.time_dbx_mili > ExportImportDB.time_db_mili;
			// Both times are formatted in the device's default zone, e.g. 0 ms in a UTC+3 zone
			// shows as 1970-01-01 03:00:00; HH gives a 24-hour clock.
			Calendar c = Calendar.getInstance();
			TimeZone z = c.getTimeZone();
			Date dbdate = new Date();
			Date dbxdate = new Date();
	        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	        dateFormat.setTimeZone(z);
	        dbdate.setTime(ExportImportDB.time_db_mili);
	        dbxdate.setTime(ExportImportDB.time_dbx_mili);
	        tvDBtime.setText(dateFormat.format(dbdate));
	        tvDBXtime.setText(dateFormat.format(dbxdate));
		}
	} // class SynchronizationImportTask extends AsyncTask
	
	
	/**
	 * Exports the database locally, uploads it to Dropbox, then shows the times as ExportImportDB
	 * holds them after those two calls, without a checkTime call of its own.
	 */
	class SynchronizationExportTask extends AsyncTask<Void, Void, Void> {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (dialogWait!=null) dialogWait.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (mAccountManager.hasLinkedAccount()){
				// The local export runs before the upload.
				ExportImportDB.exportDB(getBaseContext(),false);
				ExportImportDB.exportToDropbox(getBaseContext(),mAccountManager);				
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (dialogWait!=null) dialogWait.dismiss();

			Calendar c = Calendar.getInstance();
			TimeZone z = c.getTimeZone();
			Date dbdate = new Date();
			Date dbxdate = new Date();
	        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	        dateFormat.setTimeZone(z);
	        dbdate.setTime(ExportImportDB.time_db_mili);
	        dbxdate.setTime(ExportImportDB.time_dbx_mili);
	        tvDBtime.setText(dateFormat.format(dbdate));
	        tvDBXtime.setText(dateFormat.format(dbxdate));
		}
	} // class SynchronizationExportTask extends AsyncTask

	
	/**
	 * Called from onCreate, onResume and the update button. When no account is linked, it still
	 * calls unlink and shows the unlinked controls; otherwise it shows the linked controls and
	 * starts the import task that refreshes the times.
	 */
	private void updateDbxFileState() {
		if (!mAccountManager.hasLinkedAccount()) {
			mAccountManager.unlink();
	        showUnlinkedView();
	    } else {
	    	showLinkedView();
			SynchronizationImportTask st = new SynchronizationImportTask();
			st.execute();
	    }
	} // updateDbxFileState
	

	/**
	 * Unlinked state: only the link button is visible.
	 */
	private void showUnlinkedView() {
		mLinkButton.setVisibility(View.VISIBLE);
		mUnlinkButton.setVisibility(View.GONE);

		mImportDbxButton.setVisibility(View.GONE);
		mExportDbxButton.setVisibility(View.GONE);
		mImportLocalButton.setVisibility(View.GONE);
		mExportLocalButton.setVisibility(View.GONE);
		cvTime.setVisibility(View.GONE);
		cvSettings.setVisibility(View.GONE);
		btnUpdate.setVisibility(View.GONE);
	}

	
	/**
	 * Linked state: everything except the link button is visible.
	 */
	private void showLinkedView() {
		mUnlinkButton.setVisibility(View.VISIBLE);

		mImportDbxButton.setVisibility(View.VISIBLE);
		mExportDbxButton.setVisibility(View.VISIBLE);
		mImportLocalButton.setVisibility(View.VISIBLE);
		mExportLocalButton.setVisibility(View.VISIBLE);
		cvTime.setVisibility(View.VISIBLE);
		cvSettings.setVisibility(View.VISIBLE);
		btnUpdate.setVisibility(View.VISIBLE);
		mLinkButton.setVisibility(View.GONE);
	} // showLinkedView

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)  {
		boolean result;
		if (item.getItemId()==android.R.id.home){
			// hide keeps the dialog object, and onStop dismisses it later when the finished
			// activity stops.
			if (dialogWait!=null) dialogWait.hide();
			finish();
			result = true;
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

} // class ActivityDropbox
