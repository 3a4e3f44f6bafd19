/*
 * Shows the licenses layout in a screen whose action-bar home button closes it and which reports
 * its start and stop to EasyTracker.
 */
package kb2.soft.fuelmanager;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;

public class ActivityLicenses extends SherlockActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       
        // Paired with activityStop in onDestroy, so every visit is reported as started and
        // stopped.
        EasyTracker.getInstance(this).activityStart(this);
        
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        
        setContentView(R.layout.activity_licenses);
		
     
      
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only home is handled; false leaves other items to default handling.
        switch (item.getItemId()) {
            case android.R.id.home:
            	finish();
            	return true;
            default:
                return false;
        }
    }
    
    @Override
	protected void onDestroy() {
	 	EasyTracker.getInstance(this).activityStop(this);
	    super.onDestroy();
	}
}
