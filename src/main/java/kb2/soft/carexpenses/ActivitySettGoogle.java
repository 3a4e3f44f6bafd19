/*
 * Lets the user link the app to Google Drive through a GoogleApiClient and copy the expense
 * database between the device, local storage and Drive. A connection is attempted in onCreate (pro
 * only), from the Link button once storage permission is held, after a permission grant, and after
 * a resolution activity returns OK. Every connection callback ends in updateCloudFileState, which
 * either shows the linked view and starts an import task to refresh the timestamps, or disconnects
 * and shows the unlinked view. Three AsyncTasks share the client field and one ProgressDialog:
 * each shows the dialog, does Drive work off the UI thread only while connected, then dismisses it
 * on the UI thread. onPause disconnects and onResume resets to the unlinked view, so the linked
 * view comes back only through a later connection callback.
 */
package kb2.soft.carexpenses;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import kb2.soft.carexpenses.cloud.CloudExportImport;
import kb2.soft.carexpenses.cloud.GdrMethods;
import kb2.soft.carexpenses.common.AppConst;
import kb2.soft.carexpenses.common.AppSett;
import kb2.soft.carexpenses.permissions.PermissionUtil;

public class ActivitySettGoogle extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback,
	GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	/**
	 * Log tag used by the connection callbacks.
	 */
	String TAG = "GoogleSett";
	private Tracker mTracker;
	/**
	 * Matched in onRequestPermissionsResult. It has the same value as REQUEST_CODE_RESOLUTION, but
	 * the two codes arrive through different callbacks (permission result versus activity result),
	 * so they cannot be confused.
	 */
	private static final int REQUEST_STORAGE = 1;
	/**
	 * Both permissions are requested together. On API 23 and above, the Link button goes ahead
	 * only when both are granted.
	 */
	private static String[] PERMISSIONS_STORAGE = {
		Manifest.permission.READ_EXTERNAL_STORAGE,
		Manifest.permission.WRITE_EXTERNAL_STORAGE
	};
	/**
	 * One spinner dialog shared by all three tasks. It is shown in their onPreExecute and
	 * dismissed in onPostExecute and in onPause.
	 */
	private ProgressDialog dialogWait;

	private Button
		btnLink,
		btnUnlink,
		btnUpdate,
		btnImportCloud,
		btnExportCloud,
		btnImportLocal,
		btnExportLocal;

	private CardView
		cvTime,
		cvSettings;

	private TextView
		tvTimeLocal,
		tvTimeCloud;

	private CheckBox
		chbAuto,
		chbConfirm,
		chbExit;

	protected static final int NEXT_AVAILABLE_REQUEST_CODE = 2;

	protected static final int REQUEST_CODE_RESOLUTION = 1;

	/**
	 * Built lazily at several sites with the same API and scopes. Each site checks for null first,
	 * so one instance is reused and only connect() is repeated.
	 */
	private GoogleApiClient mGoogleApiClient;

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   @NonNull String[] permissions,
										   @NonNull int[] grantResults) {
		if (requestCode == REQUEST_STORAGE) {
			// On a grant the client is built if needed and connected, which continues the link
			// attempt the Link button started. On a denial only a toast is shown.
			if (PermissionUtil.verifyPermissions(grantResults)) {
				Toast.makeText(this, getResources().getString(R.string.permission_allow), Toast.LENGTH_SHORT).show();
				if (mGoogleApiClient == null) {
					mGoogleApiClient = new GoogleApiClient.Builder(this)
						.addApi(Drive.API)
						.addScope(Drive.SCOPE_FILE)
						.addScope(Drive.SCOPE_APPFOLDER)
						.addConnectionCallbacks(this)
						.addOnConnectionFailedListener(this)
						.build();
				}
				mGoogleApiClient.connect();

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
		// with it. AppSett.theme indexes AppConst.theme_id.
		setTheme(AppConst.theme_id[AppSett.theme]);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cloud);

		// Assumes the application object is an ApplicationAnalytics. Any other Application class
		// throws ClassCastException here.
		ApplicationAnalytics application = (ApplicationAnalytics) getApplication();
		mTracker = application.getDefaultTracker();
		
		Toolbar toolBar = (Toolbar) findViewById(R.id.toolbar);
		if (toolBar != null) {
			setSupportActionBar(toolBar);
			if (getSupportActionBar() != null) {
				getSupportActionBar().setTitle(R.string.sett_cloud_gdrive);
				getSupportActionBar().setHomeButtonEnabled(true);
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
				getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_toolbar_revers);
			}
		}

		dialogWait = new ProgressDialog(this);
		dialogWait.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialogWait.setMessage(getResources().getString(R.string.wait));
		dialogWait.setIndeterminate(true);
		// The spinner cannot be closed by a tap outside it, so it stays up until a task or onPause
		// dismisses it.
		dialogWait.setCanceledOnTouchOutside(false);
			
		btnLink =  (Button) findViewById(R.id.btnLink);
		btnUnlink =  (Button) findViewById(R.id.btnUnlink);
		btnImportCloud =  (Button) findViewById(R.id.btnImportCloud);
		btnExportCloud =  (Button) findViewById(R.id.btnExportCloud);
		btnImportLocal =  (Button) findViewById(R.id.btnImportLocal);
		btnExportLocal =  (Button) findViewById(R.id.btnExportLocal);
		btnUpdate =  (Button) findViewById(R.id.btnUpdate);

		cvTime =  (CardView) findViewById(R.id.cvTime);
		cvSettings  =  (CardView) findViewById(R.id.cvSettings);

		tvTimeLocal =  (TextView) findViewById(R.id.tvTimeLocal);
		tvTimeCloud =  (TextView) findViewById(R.id.tvTimeCloud);

		chbAuto =  (CheckBox) findViewById(R.id.chbAuto);
		chbConfirm =  (CheckBox) findViewById(R.id.chbConfirm);
		chbExit =  (CheckBox) findViewById(R.id.chbExit);

		chbAuto.setChecked(AppSett.gdr_auto);
		// Confirm appears checked only when auto is also on, and it is disabled while auto is off.
		// For example, stored auto=false and confirm=true shows confirm unchecked and greyed out.
		chbConfirm.setChecked(AppSett.gdr_auto && AppSett.gdr_confirm);
		chbConfirm.setEnabled(AppSett.gdr_auto);
		chbExit.setChecked(AppSett.gdr_exit);

		chbAuto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				AppSett.gdr_auto = chbAuto.isChecked();
				// setChecked here fires chbConfirm's listener whenever the state changes. Turning
				// auto off while confirm is checked therefore also stores gdr_confirm=false.
				// Turning auto back on then leaves confirm unchecked until the user ticks it
				// again.
				chbConfirm.setChecked(AppSett.gdr_auto && AppSett.gdr_confirm);
				chbConfirm.setEnabled(AppSett.gdr_auto);
				// Each checkbox change is persisted immediately, not on leaving the screen.
				ActivitySettings.writePreferenceFlags(getBaseContext());
			}
		});

		chbConfirm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				AppSett.gdr_confirm = chbConfirm.isChecked();
				ActivitySettings.writePreferenceFlags(getBaseContext());
			}
		});

		chbExit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				AppSett.gdr_exit = chbExit.isChecked();
				ActivitySettings.writePreferenceFlags(getBaseContext());
			}
		});

		btnLink.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Free users send an analytics event and are sent to ActivityPro instead of
				// linking.
				if (AppConfig.pro) {
					
					if (( ActivityCompat.checkSelfPermission(ActivitySettGoogle.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED 
						&& ActivityCompat.checkSelfPermission(ActivitySettGoogle.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED )
						|| Build.VERSION.SDK_INT < 23) {
						if (mGoogleApiClient == null) {
							mGoogleApiClient = new GoogleApiClient.Builder(ActivitySettGoogle.this)
								.addApi(Drive.API)
								.addScope(Drive.SCOPE_FILE)
								.addScope(Drive.SCOPE_APPFOLDER)
								.addConnectionCallbacks(ActivitySettGoogle.this)
								.addOnConnectionFailedListener(ActivitySettGoogle.this)
								.build();	
						}
						mGoogleApiClient.connect();		
					} else {
						// The answer comes back through onRequestPermissionsResult with
						// REQUEST_STORAGE.
						ActivityCompat.requestPermissions(ActivitySettGoogle.this, PERMISSIONS_STORAGE, REQUEST_STORAGE);
					}
					
				} else {
					mTracker.send(new HitBuilders.EventBuilder()
						.setCategory("r_GoPro")
						.setAction("CLOUD_WantGDrive")
						.setValue(25)
						.build());
					Intent intent = new Intent(getBaseContext(), ActivityPro.class);
					startActivity(intent);
				}
			}
		});
		
		
		btnUnlink.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The client is always built in onCreate, so it is non-null here. Unlinking only
				// disconnects it and switches the view.
				mGoogleApiClient.disconnect();
				showUnlinkedView();			
			}
		});
		
		
		btnUpdate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Does nothing unless the client is connected.
				if (mGoogleApiClient != null && mGoogleApiClient.isConnected()){
					updateCloudFileState();					
				}
			}
		});
		

		btnImportCloud.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				AlertDialog alertDialog = new AlertDialog.Builder(ActivitySettGoogle.this)
					.setTitle(R.string.sett_cloud_import_title)
					.setMessage(R.string.sett_cloud_import_message)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) { 
							// After confirmation, the approve task downloads the Drive copy,
							// applies it to the local database and restarts the app.
							SynchronizationApproveTask st = new SynchronizationApproveTask();
							st.execute(); 
						}
					})
					.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {  }
					}).create(); 
				alertDialog.show(); 
			}
		});
			

		btnExportCloud.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Export starts immediately without a confirmation dialog.
				SynchronizationExportTask st = new SynchronizationExportTask();
				st.execute(); 
			}
		});
		

		btnImportLocal.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AlertDialog alertDialog = new AlertDialog.Builder(ActivitySettGoogle.this)
				.setTitle(R.string.sett_cloud_import_title)
				.setMessage(R.string.sett_cloud_import_message)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) { 					
						// Local import and the restart run synchronously on the UI thread, with no
						// wait dialog.
						CloudExportImport.importDB(getBaseContext());
						CloudExportImport.reStartApp(getBaseContext());
					}
				})
				.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				}).create(); 
				alertDialog.show(); 

			}
		});


		btnExportLocal.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Runs on the UI thread and passes the same false flag that the Drive export task
				// uses.
				CloudExportImport.exportDB(getBaseContext(), false);
			}
		});


		// After this, mGoogleApiClient is non-null for the activity's whole life.
		if (mGoogleApiClient == null) {
			mGoogleApiClient = new GoogleApiClient.Builder(this)
				.addApi(Drive.API)
				.addScope(Drive.SCOPE_FILE)
				.addScope(Drive.SCOPE_APPFOLDER)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.build();
		}
		
		// Free builds create the client but never connect it, so no connection callback fires for
		// them from here.
		if (AppConfig.pro) {
			mGoogleApiClient.connect();			
		}
	}

	
	@Override
	protected void onResume() {
		mTracker.setScreenName("ActivitySettGoogle");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		// Every resume resets the screen to the unlinked state. Because onPause disconnects and
		// nothing here reconnects, the user must press Link again after leaving and returning.
		showUnlinkedView();
		super.onResume();
	}

	/**
	 * Called when an activity you launched exits, giving you the requestCode
	 * you started it with, the resultCode it returned, and any additional data
	 * from it. The <code>resultCode</code> will be
	 * {@link #RESULT_CANCELED} if the activity explicitly returned that, didn't
	 * return any result, or crashed during its operation.
	 * <p/>
	 * <p>You will receive this call immediately before onResume() when your
	 * activity is re-starting.
	 *
	 * @param requestCode The integer request code originally supplied to
	 *                    startActivityForResult(), allowing you to identify who this
	 *                    result came from.
	 * @param resultCode  The integer result code returned by the child activity
	 *                    through its setResult().
	 * @param data        An Intent, which can return result data to the caller
	 *                    (various data can be attached to Intent "extras").
	 * @see #startActivityForResult
	 * @see #createPendingResult
	 * @see #setResult(int)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the resolution request is handled. RESULT_OK means the user resolved the problem
		// (for example, chose an account), so the connection is retried. Any other result leaves
		// the screen unlinked.
		switch (requestCode) {
			case REQUEST_CODE_RESOLUTION:
				if (resultCode == RESULT_OK) {
					if (mGoogleApiClient == null) {
						mGoogleApiClient = new GoogleApiClient.Builder(this)
							.addApi(Drive.API)
							.addScope(Drive.SCOPE_FILE)
							.addScope(Drive.SCOPE_APPFOLDER)
							.addConnectionCallbacks(this)
							.addOnConnectionFailedListener(this)
							.build();
					}
					mGoogleApiClient.connect();
				}
				break;
		}
	}
	

	@Override
	protected void onPause() {
		// Dismissed so the dialog's window does not outlive the paused activity.
		if (dialogWait != null) {
			dialogWait.dismiss();			
		}
		// Disconnects on every pause, including while a task may still be running in the
		// background.
		if (mGoogleApiClient != null) {
			mGoogleApiClient.disconnect();			
		}
		super.onPause();
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retval;
		
		// The toolbar home arrow closes this screen.
		if (item.getItemId() == android.R.id.home) {
			finish();
			retval = true;
		} else {
			retval = super.onOptionsItemSelected(item);			
		}
		
		return retval;
	}

	
	/**
	 * The local import and export buttons are not touched here or in showLinkedView, so they keep
	 * their layout visibility in both states.
	 */
	private void showUnlinkedView() {			
			btnLink.setVisibility(View.VISIBLE);
			btnUnlink.setVisibility(View.GONE);
			btnImportCloud.setVisibility(View.GONE);
			btnExportCloud.setVisibility(View.GONE);
			cvTime.setVisibility(View.GONE);
			cvSettings.setVisibility(View.GONE);
			btnUpdate.setVisibility(View.GONE);
	}
	
	
	private void showLinkedView() {
		btnUnlink.setVisibility(View.VISIBLE);
		btnImportCloud.setVisibility(View.VISIBLE);
		btnExportCloud.setVisibility(View.VISIBLE);
		cvTime.setVisibility(View.VISIBLE);
		cvSettings.setVisibility(View.VISIBLE);
		btnUpdate.setVisibility(View.VISIBLE);
		btnLink.setVisibility(View.GONE);
	}
	
	
	/**
	 * Target of every connection callback. When connected it shows the linked view and refreshes
	 * cloud state in the background. Otherwise it makes sure the client is disconnected and shows
	 * the unlinked view.
	 */
	private void updateCloudFileState() {
		
		if (mGoogleApiClient != null  &&  mGoogleApiClient.isConnected()) {
			
			showLinkedView();
			SynchronizationImportTask st = new SynchronizationImportTask();
			st.execute();

		} else {
			
			if (mGoogleApiClient != null) {
				mGoogleApiClient.disconnect();
			} 
			showUnlinkedView();
		}
	}
	
	
	@Override
	public void onConnected(Bundle connectionHint) {
		Log.i(TAG, "GoogleApiClient connected");
		// Reaches the connected branch of updateCloudFileState.
		updateCloudFileState();
	}

	@Override
	public void onConnectionSuspended(int cause) {
		Log.i(TAG, "GoogleApiClient connection suspended");
		// If the client no longer reports connected, this falls into the disconnect branch and
		// shows the unlinked view.
		updateCloudFileState();
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		Log.i(TAG, "GoogleApiClient connection failed: " + result.toString());
		// Without a resolution, the error dialog uses request code 0, which onActivityResult
		// ignores, and the view is reset. With a resolution, the resolution activity's result
		// returns under REQUEST_CODE_RESOLUTION.
		if (!result.hasResolution()) {
			// show the localized error dialog.
			GoogleApiAvailability.getInstance().getErrorDialog(this, result.getErrorCode(), 0).show();
			updateCloudFileState();
			return;
		} else {
		// The failure has a resolution. Resolve it.
			try {
				result.startResolutionForResult(this, REQUEST_CODE_RESOLUTION);
			} catch (IntentSender.SendIntentException e) {
				// If the resolution activity cannot start, the failure is only logged and the view
				// is left as it was.
				Log.e(TAG, "Exception while starting resolution activity", e);
			}		
		}
	}

	
	/**
	 * Returns the shared client, which may be disconnected.
	 */
	public GoogleApiClient getGoogleApiClient() {
		return mGoogleApiClient;
	}
	
    /**
     * Download runs off the UI thread. The database update and app restart run in onPostExecute on
     * the UI thread.
     */
    class SynchronizationApproveTask extends AsyncTask<Void, Void, Void> {

    	@Override
    	protected void onPreExecute() {
    		super.onPreExecute();
    		if (dialogWait != null) {
    			dialogWait.show();    			
    		}

    	}
    	
    	@Override
    	protected Void doInBackground(Void... params) {
			// Rechecked because the client may have disconnected, for example in onPause, between
			// the click and this background run.
			if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
				GdrMethods.importFromDrive(getBaseContext(), mGoogleApiClient);
			}
    		return null;
    	}

    	@Override
    	protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (dialogWait != null) {
				dialogWait.dismiss();
			}
			// Runs even when the download step above was skipped because the client was not
			// connected.
			CloudExportImport.updateDBFromDrive(getBaseContext());
			CloudExportImport.reStartApp(getBaseContext());
		}

    }

    
    /**
     * Writes a local database export first, then uploads it to Drive. Afterwards the stored local
     * and cloud times are displayed.
     */
    class SynchronizationExportTask extends AsyncTask<Void, Void, Void> {

    	@Override
    	protected void onPreExecute() {
    		super.onPreExecute();
    		if (dialogWait != null) {
    			dialogWait.show();    			
    		}
    	}
    	
    	@Override
    	protected Void doInBackground(Void... params) {
			if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
				CloudExportImport.exportDB(getBaseContext(), false);
				GdrMethods.exportToDrive(getBaseContext(), mGoogleApiClient);
			}
    		return null;
    	}

    	@Override
    	protected void onPostExecute(Void result) {
    		super.onPostExecute(result);
    		if (dialogWait != null) {
    			dialogWait.dismiss();
    		}
            Calendar c = Calendar.getInstance();
            TimeZone z = c.getTimeZone();
			Date dbdate = new Date();
			Date clouddate = new Date();
			SimpleDateFormat dateFormat;

			// Times are epoch milliseconds shown in 24-hour form in the device's time zone. For
			// example, 86400000 in a UTC zone shows as 1970-01-02 00:00:00.
			dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			dateFormat.setTimeZone(z);

			dbdate.setTime(CloudExportImport.time_db_mili);
			clouddate.setTime(CloudExportImport.time_gdr_mili);

			tvTimeLocal.setText(dateFormat.format(dbdate));
			tvTimeCloud.setText(dateFormat.format(clouddate));
    	}

    }

    
    /**
     * Downloads the Drive copy and calls checkTime in the background, then shows both stored
     * times. This task runs every time the connection succeeds.
     */
    class SynchronizationImportTask extends AsyncTask<Void, Void, Void> {
    	
    	/**
    	 * Set in onPostExecute to whether the cloud time is strictly later than the local one.
    	 * Equal times give false.
    	 */
    	boolean dbx_fresher;
    	
    	@Override
    	protected void onPreExecute() {
    		super.onPreExecute();
    		if (dialogWait != null) {
    			dialogWait.show();    			
    		}
    	}
    	
    	@Override
    	protected Void doInBackground(Void... params) {
			if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
				GdrMethods.importFromDrive(getBaseContext(), mGoogleApiClient);
				CloudExportImport.checkTime(getBaseContext());
			}
    		return null;
    	}
    	
    	@Override
    	protected void onPostExecute(Void result) {
    		super.onPostExecute(result);
    		if (dialogWait != null) {
    			dialogWait.dismiss();
    		}
    		// For example, a cloud time of 2000 and a local time of 1000 give true, while 1000 and
    		// 1000 give false.
    		dbx_fresher = CloudExportImport.time_gdr_mili > CloudExportImport.time_db_mili;
            Calendar c = Calendar.getInstance();
            TimeZone z = c.getTimeZone();
			Date dbdate = new Date();
			Date clouddate = new Date();
			SimpleDateFormat dateFormat;

			dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			dateFormat.setTimeZone(z);

			dbdate.setTime(CloudExportImport.time_db_mili);
			clouddate.setTime(CloudExportImport.time_gdr_mili);

			tvTimeLocal.setText(dateFormat.format(dbdate));
			tvTimeCloud.setText(dateFormat.format(clouddate));
    	}

    }

}
