/*
 * Dropbox sync settings screen: it links or unlinks a Dropbox account through DbxAccountManager,
 * stores the auto, confirm and exit flags in AppSett, and moves the car-expenses database between
 * the device and Dropbox. Cloud work runs in three inner AsyncTasks. They share the activity's one
 * spinner dialog and the account manager, and they read the static timestamps
 * CloudExportImport.time_db_mili and time_dbx_mili to fill the two time labels. onCreate must
 * assign mAccountManager before its first updateDbxFileState call. onResume checks the link state
 * again each time the screen is shown, including after the Dropbox link flow returns.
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.sync.android.DbxAccountManager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import kb2.soft.carexpenses.cloud.CloudExportImport;
import kb2.soft.carexpenses.common.AppConst;
import kb2.soft.carexpenses.common.AppSett;
import kb2.soft.carexpenses.permissions.PermissionUtil;

public class ActivitySettDropbox extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

	String TAG = "DropboxSett";
	/**
	 * One spinner dialog serves all three tasks. Each task shows it in onPreExecute and hides it
	 * in onPostExecute, and onPause also hides it so it is not left attached to a window that is
	 * going away.
	 */
	private ProgressDialog dialogWait;
	private Button btnLink, btnUnlink, btnImportCloud, btnImportLocal, btnExportCloud, btnExportLocal, btnUpdate;
	private CheckBox chbAuto, chbConfirm, chbExit;
	private CardView cvTime, cvSettings;
	private TextView tvTimeLocal, tvTimeCloud;
	private Tracker mTracker;
	private DbxAccountManager mAccountManager;
	/**
	 * Request code that onRequestPermissionsResult matches. Results for any other code are passed
	 * to the superclass.
	 */
	private static final int REQUEST_STORAGE = 1;
	/**
	 * Read and write storage are requested together, and linking goes ahead only if
	 * verifyPermissions accepts all the grant results.
	 */
	private static String[] PERMISSIONS_STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		if (requestCode == REQUEST_STORAGE) {
			if (PermissionUtil.verifyPermissions(grantResults)) {
				Toast.makeText(this, getResources().getString(R.string.permission_allow), Toast.LENGTH_SHORT).show();
				// The link result is not handled in this class. The screen updates because
				// onResume runs when the link flow returns and finds hasLinkedAccount true.
				mAccountManager.startLink(this, 0);
			} else {
				Toast.makeText(this, getResources().getString(R.string.permission_deny), Toast.LENGTH_SHORT).show();
			}
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate so the inflated views use it. AppSett.theme
		// is an index into AppConst.theme_id.
		setTheme(AppConst.theme_id[AppSett.theme]);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cloud);

		// The cast requires the manifest's application class to be ApplicationAnalytics, or it
		// throws ClassCastException.
		ApplicationAnalytics application = (ApplicationAnalytics) getApplication();
		mTracker = application.getDefaultTracker();

		Toolbar toolBar = (Toolbar) findViewById(R.id.toolbar);
		if (toolBar != null) {
			setSupportActionBar(toolBar);
			if (getSupportActionBar() != null) {
				getSupportActionBar().setTitle(R.string.sett_cloud_dbx);
				getSupportActionBar().setHomeButtonEnabled(true);
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
				getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_toolbar_revers);
			}
		}

		dialogWait = new ProgressDialog(this);
		dialogWait.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialogWait.setMessage(getResources().getString(R.string.wait));
		dialogWait.setIndeterminate(true);
		dialogWait.setCanceledOnTouchOutside(false);

		btnLink = (Button) findViewById(R.id.btnLink);
		btnUnlink = (Button) findViewById(R.id.btnUnlink);
		btnImportCloud = (Button) findViewById(R.id.btnImportCloud);
		btnExportCloud = (Button) findViewById(R.id.btnExportCloud);
		btnImportLocal = (Button) findViewById(R.id.btnImportLocal);
		btnExportLocal = (Button) findViewById(R.id.btnExportLocal);
		btnUpdate = (Button) findViewById(R.id.btnUpdate);

		cvTime = (CardView) findViewById(R.id.cvTime);
		cvSettings = (CardView) findViewById(R.id.cvSettings);
		tvTimeLocal = (TextView) findViewById(R.id.tvTimeLocal);
		tvTimeCloud = (TextView) findViewById(R.id.tvTimeCloud);

		chbAuto = (CheckBox) findViewById(R.id.chbAuto);
		chbConfirm = (CheckBox) findViewById(R.id.chbConfirm);
		chbExit = (CheckBox) findViewById(R.id.chbExit);

		// These initial setChecked calls happen before any listener is attached, so they do not
		// write preferences.
		chbAuto.setChecked(AppSett.dbx_auto);
		chbConfirm.setChecked(AppSett.dbx_auto && AppSett.dbx_confirm);
		chbConfirm.setEnabled(AppSett.dbx_auto);
		chbExit.setChecked(AppSett.dbx_exit);
		// Unchecking auto calls chbConfirm.setChecked(false), which fires chbConfirm's listener
		// and sets AppSett.dbx_confirm to false. For example, with auto and confirm both on,
		// unchecking auto clears confirm. Checking auto again gives true && false, so confirm
		// stays off until the user checks it again.
		chbAuto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				AppSett.dbx_auto = chbAuto.isChecked();
				chbConfirm.setChecked(AppSett.dbx_auto && AppSett.dbx_confirm);
				chbConfirm.setEnabled(AppSett.dbx_auto);
				ActivitySettings.writePreferenceFlags(getBaseContext());
			}
		});
		chbConfirm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				AppSett.dbx_confirm = chbConfirm.isChecked();
				ActivitySettings.writePreferenceFlags(getBaseContext());
			}
		});
		chbExit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				AppSett.dbx_exit = chbExit.isChecked();
				ActivitySettings.writePreferenceFlags(getBaseContext());
			}
		});

		btnLink.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Linking is offered only in pro builds. Other builds record an upgrade event and
				// open ActivityPro.
				if (AppConfig.pro) {
					int permissionCheckRead = ActivityCompat.checkSelfPermission(ActivitySettDropbox.this,Manifest.permission.READ_EXTERNAL_STORAGE);
					int permissionCheckWrite = ActivityCompat.checkSelfPermission(ActivitySettDropbox.this,Manifest.permission.WRITE_EXTERNAL_STORAGE);
					// && binds tighter than ||, so this reads (read granted and write granted) or
					// API below 23, where no runtime permission check exists.
					if(permissionCheckRead == PackageManager.PERMISSION_GRANTED && permissionCheckWrite == PackageManager.PERMISSION_GRANTED || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
						mAccountManager.startLink(ActivitySettDropbox.this, 0);
					}else{
						ActivityCompat.requestPermissions(ActivitySettDropbox.this, PERMISSIONS_STORAGE, REQUEST_STORAGE);
					}
				} else {
					mTracker.send(new HitBuilders.EventBuilder().setCategory("r_GoPro").setAction("CLOUD_WantDropbox").setValue(25).build());
					Intent intent = new Intent(getBaseContext(), ActivityPro.class);
					startActivity(intent);
				}
			}
		});
		// Unlinking switches the view right away and starts no task.
		btnUnlink.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mAccountManager.unlink();
				showUnlinkedView();
			}
		});
		btnUpdate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// This guard is needed because updateDbxFileState unlinks and hides the cloud
				// controls when no account is linked.
				if (mAccountManager.hasLinkedAccount()) {
					updateDbxFileState();
				}
			}
		});
		btnImportCloud.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Asks for confirmation because a cloud import ends with the app restarting from
				// SynchronizationApproveTask.onPostExecute.
				AlertDialog.Builder lad = new AlertDialog.Builder(ActivitySettDropbox.this);
				lad.setTitle(R.string.sett_cloud_import_title);
				lad.setMessage(R.string.sett_cloud_import_message);
				lad.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						SynchronizationApproveTask st = new SynchronizationApproveTask();
						st.execute();
					}
				});
				lad.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
					}
				});
				lad.create().show();
			}
		});
		btnExportCloud.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Cloud export starts without a confirmation dialog.
				SynchronizationExportTask st = new SynchronizationExportTask();
				st.execute();
			}
		});
		btnImportLocal.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AlertDialog.Builder lad = new AlertDialog.Builder(ActivitySettDropbox.this);
				lad.setTitle(R.string.sett_cloud_import_title);
				lad.setMessage(R.string.sett_cloud_import_message);
				lad.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						// The local import runs on the UI thread, not in a task, and the app
						// restarts right after it.
						CloudExportImport.importDB(getBaseContext());
						CloudExportImport.reStartApp(getBaseContext());
					}
				});
				lad.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
					}
				});
				lad.create().show();
			}
		});
		btnExportLocal.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				CloudExportImport.exportDB(getBaseContext(), false);
			}
		});
		// The listeners above use mAccountManager only when clicked, after onCreate returns, but
		// the updateDbxFileState call below needs it set already.
		mAccountManager = ActivityMain.getAccountManager(this);
		updateDbxFileState();

	}
	@Override
	protected void onResume() {
		// The screen view is recorded on every resume, not just on creation.
		mTracker.setScreenName("ActivitySettDropbox");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		if (mAccountManager.hasLinkedAccount()) {
			showLinkedView();
			updateDbxFileState();
		} else {
			showUnlinkedView();
		}
		super.onResume();
	}
	@Override
	protected void onPause() {
		// Hides a spinner that a task may have left showing when the activity leaves the
		// foreground.
		if(dialogWait != null) dialogWait.dismiss();
		super.onPause();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
			// The toolbar's up arrow closes this screen instead of navigating to a parent.
			case android.R.id.home:
				finish();
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	// ------------------------------------------------------
	// UI state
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
	 * When no account is linked, it still calls unlink to clear the manager's state, then shows
	 * the unlinked view. Otherwise it shows the linked view and starts an import task that
	 * refreshes the time labels.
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
	}

	// ------------------------------------------------------
	class SynchronizationApproveTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Runs on the UI thread before the background work, so the spinner blocks input during the
		 * download.
		 */
		protected void onPreExecute() {
			super.onPreExecute();
			if(dialogWait != null) dialogWait.show();
		}

		protected Void doInBackground(Void... params) {
			// If the account was unlinked in the meantime, the download is skipped, but
			// onPostExecute still applies the update and restarts the app.
			if (mAccountManager.hasLinkedAccount()) {
				CloudExportImport.importFromDropbox(getBaseContext(), mAccountManager);
			}
			return null;
		}
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if(dialogWait != null) dialogWait.dismiss();
			// The database update runs on the UI thread after the download, and the restart that
			// follows means the labels on this screen need no refresh.
			CloudExportImport.updateDBFromDropbox(getBaseContext());
			CloudExportImport.reStartApp(getBaseContext());
		}
	}

	// ------------------------------------------------------
	class SynchronizationExportTask extends AsyncTask<Void, Void, Void> {

		protected void onPreExecute() {
			super.onPreExecute();
			if(dialogWait != null) dialogWait.show();
		}

		protected Void doInBackground(Void... params) {
			// Runs the same local export that btnExportLocal triggers, then the upload, in that
			// order.
			if (mAccountManager.hasLinkedAccount()) {
				CloudExportImport.exportDB(getBaseContext(),false);
				CloudExportImport.exportToDropbox(getBaseContext(), mAccountManager);
			}
			return null;
		}
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if(dialogWait != null) dialogWait.dismiss();
			// Formats both timestamps as yyyy-MM-dd HH:mm:ss in the device's default zone. For
			// example, a value of 0 in a UTC zone shows 1970-01-01 00:00:00.
			Calendar c = Calendar.getInstance();
			TimeZone z = c.getTimeZone();
			Date dbdate = new Date();
			Date dbxdate = new Date();
			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			dateFormat.setTimeZone(z);
			dbdate.setTime(CloudExportImport.time_db_mili);
			dbxdate.setTime(CloudExportImport.time_dbx_mili);
			tvTimeLocal.setText(dateFormat.format(dbdate));
			tvTimeCloud.setText(dateFormat.format(dbxdate));
		}
	}

	// ------------------------------------------------------
	class SynchronizationImportTask extends AsyncTask<Void, Void, Void> {
		boolean dbx_fresher;
		protected void onPreExecute() {
			super.onPreExecute();
			if(dialogWait != null) dialogWait.show();
		}

		protected Void doInBackground(Void... params) {
			// The download and the checkTime call run off the UI thread. The labels then read
			// time_db_mili and time_dbx_mili in onPostExecute.
			if (mAccountManager.hasLinkedAccount()) {
				CloudExportImport.importFromDropbox(getBaseContext(), mAccountManager);
				CloudExportImport.checkTime(getBaseContext());
			}
			return null;
		}
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if(dialogWait != null) dialogWait.dismiss();
			// The cloud copy counts as fresher only when its milliseconds are strictly greater.
			// For example, 5000 against 5000 gives false.
			dbx_fresher = CloudExportImport.time_dbx_mili > CloudExportImport.time_db_mili;
			Calendar c = Calendar.getInstance();
			TimeZone z = c.getTimeZone();
			Date dbdate = new Date();
			Date dbxdate = new Date();
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			dateFormat.setTimeZone(z);

			dbdate.setTime(CloudExportImport.time_db_mili);
			dbxdate.setTime(CloudExportImport.time_dbx_mili);
			tvTimeLocal.setText(dateFormat.format(dbdate));
			tvTimeCloud.setText(dateFormat.format(dbxdate));
		}
	}
}
