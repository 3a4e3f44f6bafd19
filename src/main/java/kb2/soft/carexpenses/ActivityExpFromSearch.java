/*
 * Shows expense search results in a FragmentExpenses created with the arguments 7, true, 2, true,
 * under a toolbar with a search-results title and AddData.EXP_SEARCH as subtitle. The fragment is
 * created and added only on first creation. When the activity is recreated, onCreate returns early
 * and the fragment manager brings back the restored fragment. The home arrow finishes the
 * activity, and each resume logs a screen view.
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

public class ActivityExpFromSearch extends AppCompatActivity {

	private Tracker mTracker;
	String query = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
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
				getSupportActionBar().setTitle(R.string.search_results);
				// The subtitle is read from shared AddData state when the screen is built, so it
				// shows the search text that was set before this activity started.
				getSupportActionBar().setSubtitle(AddData.EXP_SEARCH);
				getSupportActionBar().setHomeButtonEnabled(true);
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
				getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_toolbar_revers);
			}
		}

		// Adds the expenses fragment into frame_container on first creation; a recreated screen keeps its restored fragment.
		if (savedInstanceState != null) {
			return;
		}
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction fragTransaction = fm.beginTransaction();

		Bundle arguments = new Bundle();
		arguments.putBoolean("shouldYouCreateAChildFragment", true);
		// Reached only without saved state, so a single fragment is added to frame_container.
		Fragment fragment = FragmentExpenses.newInstance(7, true, 2, true);
		// Added to the arguments newInstance set, so a recreated fragment keeps its source and filter.
		fragment.getArguments().putAll(arguments);

		fragTransaction.add(R.id.frame_container, fragment);
		fragTransaction.commit();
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
		mTracker.setScreenName("ActivityExpFromSearch");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		super.onResume();
	}

}
