/*
 * Adds a preference whose dialog, when confirmed, exports the vehicle data to CSV and opens a
 * chooser to email it, with the file attached, to a fixed feedback address. The subject carries
 * the app version, the edition and device details. Whether or not the user confirmed, the outcome
 * is saved as the preference's boolean value.
 */
package kb2.soft.carexpenses;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.widget.Toast;

import java.io.File;

import kb2.soft.carexpenses.common.AppSett;
import kb2.soft.carexpenses.obj.Export;

public class DialogSend extends DialogPreference {
	/**
	 * The constructor's context is used for resources and the toast, while getContext() is used to
	 * start the chooser.
	 */
	private Context context;
	
	public DialogSend(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	} 
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
	    super.onDialogClosed(positiveResult);
	    // The outcome is saved before any export, so a cancel also stores false.
	    persistBoolean(positiveResult);
		if (positiveResult) {
			Export export = new Export();
			export.loadPrefs(AppSett.digit_separator, AppSett.digit_round);
			export.loadVehicleAttributes(true, true, 0);
			// The attachment path below is rebuilt from the same folder_name and app_name strings,
			// so it relies on this export having written the file there.
			export.saveCSV(getContext(),
					(String) context.getResources().getText(R.string.folder_name),
					(String) context.getResources().getText(R.string.app_name));

			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("text/html");
			String[] recipients = { "feedback@mail.example", "" };
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, recipients);
			// Like the rating dialog's subject but without a rating, e.g. "AppName v.3.2 Pro
			// [device: Maker Model api: v23]".
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, ""
					+ context.getResources().getText(R.string.app_name) + " v."
					+ AppSett.current_version + (AppConfig.pro ? " Pro" : " Lite")
					+ " [device: " + android.os.Build.MANUFACTURER + " "
					+ android.os.Build.MODEL + " api: v"
					+ String.valueOf(android.os.Build.VERSION.SDK_INT) + "]");

			emailIntent.putExtra(
				Intent.EXTRA_STREAM,
				Uri.fromFile(new File(Environment.getExternalStorageDirectory()
						+ "/"
						+ context.getResources().getText(R.string.folder_name),
							context.getResources().getText(R.string.app_name)
							+ "_autobackup.csv")));

			// Needed because a preference's context may not be an activity, and starting an
			// activity from a non-activity context requires a new task.
			emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				getContext().startActivity(Intent.createChooser(emailIntent, getContext()
					.getResources().getText(R.string.rate_sending)));
			} catch (android.content.ActivityNotFoundException ex) {
				Toast.makeText(context, getContext().getResources().getText(R.string.no_matching_apps),
					Toast.LENGTH_SHORT).show();
			}
			}
		}
}
