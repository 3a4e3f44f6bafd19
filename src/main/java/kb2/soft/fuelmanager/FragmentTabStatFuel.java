/*
 * Shows fuel statistics as two swipeable pages, a summary page and a full page, under a title
 * indicator, and adds a statistics options menu. onViewCreated builds the pager adapter on the
 * child fragment manager, attaches the indicator and jumps to the page index kept in
 * AppSett.selected_stat_fuel. The menu recalculates fuel data and refreshes both statistics pages,
 * opens the add-entry flow, or replaces the content frame with the fuel list.
 */
package kb2.soft.fuelmanager;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.viewpagerindicator.IconPagerAdapter;
import com.viewpagerindicator.TitlePageIndicator;

public class FragmentTabStatFuel extends SherlockFragment {

	TitlePageIndicator mIndicator;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps this fragment object across configuration changes, but its
		// view is still recreated, so the pager and indicator are rebuilt in onViewCreated each
		// time.
		setRetainInstance(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_pager, container, false);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// The child fragment manager is used because the pages are fragments nested inside this
		// fragment.
		FragmentPagerAdapter mAdapter = new TestFragmentAdapter(getChildFragmentManager());
		ViewPager mPager = (ViewPager)view.findViewById(R.id.pager);
        mPager.setAdapter(mAdapter);
        mIndicator = (TitlePageIndicator)view.findViewById(R.id.indicator);
        mIndicator.setViewPager(mPager);
        mIndicator.setCurrentItem(AppSett.selected_stat_fuel);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.fragment_stat_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		
		int itemId = item.getItemId();
		// reCalcFuel is called before the two static updateView calls so the pages can show its
		// result; the progress action view set here is removed 500 ms later by the posted
		// runnable, which also shows a confirmation toast.
		if (itemId == R.id.fragment_stat_menu_update) {
			item.setActionView(R.layout.progress_recalc);
			item.expandActionView();
			
			ActivityMain.reCalcFuel(true);
			FragmentStatFuelMain.updateView();
			FragmentStatFuelFull.updateView();
			
			final Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override public void run() {
			         item.setActionView(null);
			         item.expandActionView();

					Toast.makeText(ActivityMain.getAppContext(), ActivityMain.getAppContext().getResources().getText(R.string.recalc_toast), Toast.LENGTH_SHORT).show();
			    }
			}, 500);
		} else if (itemId == R.id.fragment_stat_menu_add) {
			AddData.ClearAction();
			AddData.Do(getActivity(), 1, 1);
		} else if (itemId == R.id.fragment_stat_menu_list) {
            AppSett.selected_page = 2;
            // The back stack entry lets the back button return to this statistics screen after the
            // fuel list replaces it.
            ActivityMain.getAppFragmentTransaction().beginTransaction().setCustomAnimations(R.anim.slide_in_top,R.anim.slide_out_bottom).replace(R.id.content_frame, new FragmentFuels()).addToBackStack(null).commit();
		}
		return super.onOptionsItemSelected(item);
	}
	
	class TestFragmentAdapter extends FragmentPagerAdapter  implements IconPagerAdapter {
    	/**
    	 * Page titles come from this string array and getCount uses its length, so it must have as
    	 * many entries as fragments, or getItem indexes past that array.
    	 */
    	private final String[] CONTENT = ActivityMain.getAppContext().getResources().getStringArray(R.array.stat_header_array);

		private SherlockFragment[] fragments = new SherlockFragment[] { new FragmentStatFuelMain(), new FragmentStatFuelFull()  };
		
		public TestFragmentAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			AppSett.selected_stat_fuel = position - 1;
			return fragments[position];
		}

		@Override
		public int getCount() {
			return CONTENT.length;
		}
		
		@Override
		public CharSequence getPageTitle(int position){
			  return CONTENT[position];
		}
		
		public int getIconResId(int index) {
			return 0;
		}
	}
}
