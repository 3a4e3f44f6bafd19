/*
 * Runs a six-page add-vehicle wizard in a ViewPager whose adapter keeps one prebuilt fragment per
 * page. The floating button moves forward through the first pages and, from page 3 on, completes
 * the wizard through successAdd. successAdd sets the shared AddData flags, shows an added or
 * edited toast and finishes. A page-change listener keeps the button icon and the tab strip in
 * step with the current page. Back presses are ignored, so within this class the button is the way
 * out.
 */
package kb2.soft.carexpenses;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import kb2.soft.carexpenses.common.AddData;
import kb2.soft.carexpenses.common.AppConst;
import kb2.soft.carexpenses.common.AppSett;
import kb2.soft.carexpenses.custom.CustomViewPagerDuration;

public class ActivityAddVehTabIntro extends AppCompatActivity {
	
	private Tracker mTracker;
	private CustomViewPagerDuration mPager;
	private PagerTabStrip mIndicator;
	private FloatingActionButton fab;

	@SuppressLint("ResourceAsColor")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate and setContentView so every inflated view
		// uses it; AppSett.theme indexes AppConst.theme_id.
		setTheme(AppConst.theme_id[AppSett.theme]);
		super.onCreate(savedInstanceState);

		ApplicationAnalytics application = (ApplicationAnalytics) getApplication();

		mTracker = application.getDefaultTracker();
		
		setContentView(R.layout.pager_add_veh_intro);

		FragmentPagerAdapter mAdapter = new AddVehFragmentAdapter(getSupportFragmentManager());

		mPager = (CustomViewPagerDuration) findViewById(R.id.pager);
		mPager.setAdapter(mAdapter);
		mPager.setScrollDurationFactor(2.0);
			
		mIndicator = (PagerTabStrip) findViewById(R.id.indicator);
		mIndicator.setTabIndicatorColor(AppConst.color_accent);
		mIndicator.setDrawFullUnderline(true);
		// Hidden at start because the pager opens on page 0, whose title is empty; onPageSelected
		// shows the strip for any later page.
		mIndicator.setVisibility(View.GONE);
		
		mPager.setCurrentItem(0, true);
		
		fab = (FloatingActionButton) findViewById(R.id.fab);
		fab.setImageResource(R.drawable.ic_action_next);
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// the vehicle pages (3 and later) finish the wizard, the intro pages move forward
				switch (mPager.getCurrentItem()) {
				case 3:
				case 4:
				case 5:
					successAdd();
					break;

				default:
					mPager.setCurrentItem(mPager.getCurrentItem() + 1, true);					
					break;
				}
			}
		});

		mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				// Uses the same threshold as the fab switch: on pages 3 to 5 a tap completes the
				// wizard, so the icon becomes OK, while pages 0 to 2 show next.
				fab.setImageResource(position >= 3 ? R.drawable.ic_action_ok : R.drawable.ic_action_next);
				mIndicator.setVisibility(position > 0 ? View.VISIBLE : View.GONE);
			}			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {				
			}			
			@Override
			public void onPageScrollStateChanged(int state) {				
			}
		});
		
	}
	
	@Override
	public void onBackPressed() {
		// back navigation is disabled in the intro
	}

	@Override
	public void finish() {
		InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the soft keyboard, which a vehicle page may have left open, using the fab's window
		// token; because successAdd ends in finish(), this also runs on completion.
		inputManager.hideSoftInputFromWindow(fab.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		super.finish();
	}
	
	@Override
	protected void onResume() {
		// Runs on every resume, so returning to the wizard from another screen logs one more
		// screen view.
		mTracker.setScreenName("ActivityAddVehTabIntro");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		super.onResume();
	}

	class AddVehFragmentAdapter extends FragmentPagerAdapter {

		/**
		 * One title per fragment below. getCount is taken from this array, so it and fragments
		 * must stay the same length (6), or getItem is asked for an index that fragments does not
		 * have.
		 */
		private final String[] CONTENT = new String[] { "", getResources().getString(R.string.app_name), getResources().getString(R.string.basic_settings), getResources().getString(R.string.fuel), getResources().getString(R.string.details),
														getResources().getString(R.string.history), };
		/**
		 * Created once with the adapter and reused; FragmentPagerAdapter calls getItem only for a
		 * page whose fragment its manager does not already hold.
		 */
		private final Fragment[] fragments = new Fragment[] { new FragmentAddVehIntro00(), new FragmentAddVehIntro01(), new FragmentAddVeh00(), new FragmentAddVeh01(), new FragmentAddVeh02(), new FragmentAddVeh03(), };

		public AddVehFragmentAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);
		}

		@Override
		public Fragment getItem(int position) {
			return fragments[position];
		}

		@Override
		public int getCount() {
			return CONTENT.length;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return CONTENT[position];
		}
	}

	private void successAdd() {
		// Both flags are written into the shared AddData state before AddData.Result() runs and
		// the screen closes.
		AddData.RESULT_SUCCESS = true;
		AddData.NEED_SELECT_LASTVEH = true;
		// ADD_NO_EDIT picks the message: true shows the added text, false the edited text.
		if (AddData.VEH.ADD_NO_EDIT)
			Toast.makeText(this, getResources().getText(R.string.added), Toast.LENGTH_LONG).show();
		else
			Toast.makeText(this, getResources().getText(R.string.edited), Toast.LENGTH_LONG).show();
		AddData.Result();
		finish();
	}
	
}
