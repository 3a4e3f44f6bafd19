/*
 * Shows the events of the card held in AddData.cardEvents by placing a FragmentEvents into
 * frame_container under a toolbar. The toolbar title is the card's caption, or the generic events
 * string when no card is set. The fragment is added only on first creation; after recreation the
 * fragment manager restores the one it already holds. The home arrow simply finishes the activity.
 */
package kb2.soft.carexpenses;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import kb2.soft.carexpenses.common.AddData;
import kb2.soft.carexpenses.common.AppConst;
import kb2.soft.carexpenses.common.AppSett;

public class ActivityEventFromCard extends AppCompatActivity {

	private Tracker mTracker;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so every view inflated afterwards uses it.
		setTheme(AppConst.theme_id[AppSett.theme]);
		super.onCreate(savedInstanceState);

		ApplicationAnalytics application = (ApplicationAnalytics) getApplication();

		mTracker = application.getDefaultTracker();

		setContentView(R.layout.fragment_toolbar_parent);
		
		Toolbar toolBar = (Toolbar) findViewById(R.id.toolbar);
		if (toolBar != null) {
			setSupportActionBar(toolBar);
			if (getSupportActionBar() != null) {
				if (AddData.cardEvents != null) 
					getSupportActionBar().setTitle(AddData.cardEvents.getCaption(this));
				else
					getSupportActionBar().setTitle(R.string.events);
				getSupportActionBar().setHomeButtonEnabled(true);
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
				getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_toolbar_revers);
			}
		}

		// Only without saved state; otherwise a second fragment would be added to frame_container
		// on top of the restored one.
		if (savedInstanceState == null) {
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction fragTransaction = fm.beginTransaction();

			Bundle arguments = new Bundle();
			arguments.putBoolean("shouldYouCreateAChildFragment", true);
			Fragment fragment = FragmentEvents.newInstance(AddData.cardEvents, true);
			fragment.setArguments(arguments);
			
			fragTransaction.add(R.id.frame_container, fragment);
			fragTransaction.commit();
		} 		
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {			
			finish();
			return true;
		}
		return false;
	}

	@Override
	public void onResume() {
		// Sends a screen-view hit on every resume.
		mTracker.setScreenName("ActivityExpFromStat");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		super.onResume();
	}

}
