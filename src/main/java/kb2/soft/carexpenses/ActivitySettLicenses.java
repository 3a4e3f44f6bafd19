/*
 * Shows the licenses screen in the user's chosen theme, with a toolbar whose home arrow closes it.
 * It logs a screen view to the analytics tracker on each resume, using the tracker obtained in
 * onCreate.
 */
package kb2.soft.carexpenses;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import kb2.soft.carexpenses.common.AppConst;
import kb2.soft.carexpenses.common.AppSett;

public class ActivitySettLicenses extends AppCompatActivity {
	private Tracker mTracker;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme has to be set before super.onCreate and setContentView, or the inflated views
		// would not use it.
		setTheme(AppConst.theme_id[AppSett.theme]);
		super.onCreate(savedInstanceState);

		ApplicationAnalytics application = (ApplicationAnalytics) getApplication();
		mTracker = application.getDefaultTracker();
		
		this.setContentView(R.layout.activity_licenses);
		Toolbar toolBar = (Toolbar) findViewById(R.id.toolbar);
		if (toolBar != null) {
			setSupportActionBar(toolBar);
			if (getSupportActionBar() != null) {
				getSupportActionBar().setTitle(getResources().getText(R.string.lic_header));
				getSupportActionBar().setHomeButtonEnabled(true);
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
				getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_toolbar_revers);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
        switch (id) {
        case android.R.id.home:
    		finish();
    		return true;
        default:
    		// Any other menu item is reported as unhandled without passing it to the superclass.
    		return false;
        }
	}

	@Override
	public void onResume() {
		// Runs on every return to the screen, not only the first, so each visit counts as a view.
		mTracker.setScreenName("ActivitySettLicenses");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	    super.onResume();
	}
	
}
