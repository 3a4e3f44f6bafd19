/*
 * Shows a static translations screen whose content comes entirely from its layout, with a toolbar
 * title and an up arrow that closes the activity. The application's analytics tracker records a
 * screen view each time the screen resumes.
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

public class ActivitySettTranslations extends AppCompatActivity {
    private Tracker mTracker;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
        // The theme must be chosen before super.onCreate so that it applies to the layout inflated
        // below.
        setTheme(AppConst.theme_id[AppSett.theme]);
		super.onCreate(savedInstanceState);

        ApplicationAnalytics application = (ApplicationAnalytics) getApplication();
        mTracker = application.getDefaultTracker();

		setContentView(R.layout.activity_translations);
        Toolbar toolBar = (Toolbar) findViewById(R.id.toolbar);
        if (toolBar != null) {
            setSupportActionBar(toolBar);
            if (getSupportActionBar() != null) {
                // The toolbar setup is skipped when the layout has no toolbar or no action bar is
                // available.
                getSupportActionBar().setTitle(getResources().getText(R.string.tran_header));
                getSupportActionBar().setHomeButtonEnabled(true);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_toolbar_revers);
            }
        }
    }
	
	@Override	
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow only closes the screen, because nothing here needs saving; other items
		// return false for default handling.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		} 
		return false;
	}
    @Override
    public void onResume() {
        // A screen view is sent on every resume, so returning to this screen from another activity
        // counts again.
        mTracker.setScreenName("ActivitySettTranslations");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        super.onResume();
    }
}
