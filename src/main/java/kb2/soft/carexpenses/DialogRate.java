/*
 * Shows a star-rating dialog whose title carries an update notice and the current app version.
 * Tapping one of five stars stores a rating of 1 to 5 and redraws the stars through initRate. A
 * rating of 1 to 3 reveals a button that exports a CSV and mails it as feedback, while 4 or 5
 * reveals a button that opens the market page. Other buttons open the upgrade screen, another
 * market page or the news screen, or close the dialog. The analytics tracker and the button and
 * star views are captured in onCreateView, so onClick and initRate depend on that having run
 * first.
 */
package kb2.soft.carexpenses;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;

import kb2.soft.carexpenses.common.AppConst;
import kb2.soft.carexpenses.common.AppSett;
import kb2.soft.carexpenses.obj.Export;

public class DialogRate extends DialogFragment implements View.OnClickListener {
	private Button btnRate, btnSendMessage;
	private ImageView ivRate1, ivRate2, ivRate3, ivRate4, ivRate5;
	/**
	 * Stays 0 until a star is tapped, then holds 1 to 5; the feedback mail subject shows it in
	 * parentheses.
	 */
	private int rate_index = 0;
	/**
	 * True for ratings 1 to 3; initRate uses it to show exactly one of the send-message and rate
	 * buttons.
	 */
	private boolean bad_rate_index = false;
	private Tracker mTracker;
	
	@Override
	@SuppressLint("InflateParams")
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The host application must be an ApplicationAnalytics, otherwise this cast throws
		// ClassCastException.
		ApplicationAnalytics application = (ApplicationAnalytics) getActivity().getApplication();
		mTracker = application.getDefaultTracker();
		
		// Window features can only be requested before the dialog's content is added, which is why
		// this runs here, before the inflated view is returned.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		View v = inflater.inflate(R.layout.popup_rate, null);
		
		v.findViewById(R.id.btnPro).setOnClickListener(this);
		v.findViewById(R.id.btnPro).setVisibility(AppConfig.pro ? View.GONE : View.VISIBLE);
		
		v.findViewById(R.id.tvRateCE).setVisibility(View.VISIBLE);
		
		((TextView) v.findViewById(R.id.tvRateTitle)).setText(getResources().getText(R.string.app_updated)+"\r\nv."+AppSett.current_version);

		((TextView) v.findViewById(R.id.tvRate)).setText(getResources().getText(R.string.rate)
				+" "+getResources().getText(R.string.app_name)+ (AppConfig.pro ? getResources().getText(R.string.rate_step_2_pro) : getResources().getText(R.string.rate_step_2_lite)));

		
		v.findViewById(R.id.btnDlgCE).setOnClickListener(this);
		v.findViewById(R.id.btnDlgCE).setVisibility(View.VISIBLE);
		
		v.findViewById(R.id.btnShowVersions).setOnClickListener(this);
		v.findViewById(R.id.btnClose).setOnClickListener(this);
		
		btnRate = (Button) v.findViewById(R.id.btnRate);
		btnRate.setOnClickListener(this);
		btnRate.setText(getResources().getText(R.string.rate)+" "+getResources().getText(R.string.app_name));
		
		btnSendMessage = (Button) v.findViewById(R.id.btnSendMessage);
		btnSendMessage.setOnClickListener(this);		
		ivRate1 = (ImageView) v.findViewById(R.id.ivRate1);
		ivRate2 = (ImageView) v.findViewById(R.id.ivRate2);
		ivRate3 = (ImageView) v.findViewById(R.id.ivRate3);
		ivRate4 = (ImageView) v.findViewById(R.id.ivRate4);
		ivRate5 = (ImageView) v.findViewById(R.id.ivRate5);	
		// Both action buttons start hidden, and one of them appears only after a star tap calls
		// initRate.
		btnSendMessage.setVisibility(View.GONE);		
		btnRate.setVisibility(View.GONE);

  		ivRate1.setOnClickListener(this);
  		ivRate2.setOnClickListener(this);
  		ivRate3.setOnClickListener(this);
  		ivRate4.setOnClickListener(this);
  		ivRate5.setOnClickListener(this);
		
		return v;
	}

	/**
	 * Called only after a star tap, so rate_index is at least 1 and star 1 is always full. Star k
	 * is full when rate_index >= k; with rate_index 3, stars 1 to 3 are full and stars 4 and 5 are
	 * empty.
	 */
	private void initRate(){
		ivRate1.setImageDrawable(getResources().getDrawable(AppConst.ic_star_full));
		ivRate2.setImageDrawable(getResources().getDrawable(rate_index > 1 ? AppConst.ic_star_full : AppConst.ic_star_void));
		ivRate3.setImageDrawable(getResources().getDrawable(rate_index > 2 ? AppConst.ic_star_full : AppConst.ic_star_void));
		ivRate4.setImageDrawable(getResources().getDrawable(rate_index > 3 ? AppConst.ic_star_full : AppConst.ic_star_void));
		ivRate5.setImageDrawable(getResources().getDrawable(rate_index > 4 ? AppConst.ic_star_full : AppConst.ic_star_void));
		btnSendMessage.setVisibility(bad_rate_index ? View.VISIBLE : View.GONE);
		btnRate.setVisibility(bad_rate_index ? View.GONE : View.VISIBLE);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Ratings of 1 to 3 go to the feedback-mail path.
		case R.id.ivRate1:
			rate_index = 1;
			bad_rate_index = true;
			initRate();
			break;
		case R.id.ivRate2:
			rate_index = 2;
			bad_rate_index = true;
			initRate();
			break;
		case R.id.ivRate3:
			rate_index = 3;
			bad_rate_index = true;
			initRate();
			break;
		// Ratings of 4 and 5 go to the market rating path.
		case R.id.ivRate4:
			rate_index = 4;
			bad_rate_index = false;
			initRate();
			break;
			
		case R.id.ivRate5:
			rate_index = 5;
			bad_rate_index = false;
			initRate();
			break;
			
		case R.id.btnPro:
			if(AppConfig.pro){
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse((String) getResources().getText(R.string.market_page_pro))));
			}else{
				// Logs an analytics event with value 25 before opening the upgrade screen.
				mTracker.send(new HitBuilders.EventBuilder().setCategory("GoPro").setAction("Rate upgrade").setValue(25L).build());
				Intent intent = new Intent(getActivity(), ActivityPro.class);
				startActivity(intent);
			}
			this.dismiss();
			break;
			
		case R.id.btnRate:
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse((String)getResources().getText(R.string.market_page))));
			this.dismiss();
			break;
			
		// Unlike the rate and upgrade buttons, this one and btnShowVersions leave the dialog open.
		case R.id.btnDlgCE:
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse((String)getResources().getText(R.string.market_page_ce))));
			break;
			
		case R.id.btnShowVersions:
			Intent intent = new Intent(getActivity(), ActivityNews.class);
			startActivity(intent);
			break;

		case R.id.btnClose:
			this.dismiss();
			break;
			
		case R.id.btnSendMessage:
			// The attachment below is found by rebuilding a path from the same folder_name and
			// app_name strings, so it relies on saveCSV having written the file there first.
			Export export = new Export();
			export.loadPrefs(AppSett.digit_separator, AppSett.digit_round);
			export.loadVehicleAttributes(true, true, 0);
			export.saveCSV(getContext(), (String)getActivity().getResources().getText(R.string.folder_name),
					(String)getActivity().getResources().getText(R.string.app_name));
			
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("text/html");
			String[] recipients = {"feedback@mail.example",""};
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, recipients);
			// The subject looks like "AppName v.3.2 (2) Lite [device: Maker Model api: v23]".
			// Because this button is shown only for low ratings, the number in parentheses is 1, 2
			// or 3.
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, ""
				+getResources().getText(R.string.app_name)+" v."+AppSett.current_version
				+" ("+rate_index+")"+(AppConfig.pro ? " Pro" : " Lite")
				+" [device: "+android.os.Build.MANUFACTURER+" "+android.os.Build.MODEL+" api: v"+String.valueOf(android.os.Build.VERSION.SDK_INT)+"]");
			
			emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/" 
					+ getActivity().getResources().getText(R.string.folder_name),
    				getActivity().getResources().getText(R.string.app_name) + "_autobackup.csv")));
    		
			emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// If no app can handle the send intent, a toast reports it; the dialog is dismissed in
			// either case.
			try {
			    startActivity(Intent.createChooser(emailIntent, getText(R.string.rate_sending)));
			} catch (ActivityNotFoundException ex) {
			    Toast.makeText(getActivity(), getText(R.string.no_matching_apps), Toast.LENGTH_SHORT).show();
			}
			this.dismiss();
			break;
		}
	}
}
