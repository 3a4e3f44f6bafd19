package kb2.soft.fuelmanager;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;

public class ActivityPro extends SherlockActivity implements View.OnClickListener {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_pro);
		
		((Button) findViewById(R.id.btnPro)).setOnClickListener(this);
		
		
		EasyTracker.getInstance(this).activityStart(this);	
		getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:
	        	finish();
	        	return true;
	        default:
	            return false;
	    }
	}
	
	@Override
	public void onClick(View v) {
		// The id comes from a string resource, so the linked package changes with resources, not
		// code.
		startActivity(new Intent(
				"android.intent.action.VIEW",
				Uri.parse("market://details?id="+getResources().getText(R.string.package_pro_name)
						)
			));
		finish();
	}

	
	@Override
	protected void onDestroy() {
	  // Matches activityStart in onCreate.
	  EasyTracker.getInstance(this).activityStop(this);
	  super.onDestroy();
	}


}
