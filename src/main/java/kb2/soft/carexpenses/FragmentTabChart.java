/*
 * Shows fuel or expense charts in a swipeable pager, with fuel charts grouped by day, month or
 * year. The fields hold the mode, the period and the last page seen in each mode, and
 * setRetainInstance keeps them when the activity is recreated. onViewCreated and reDraw both build
 * an adapter from those fields, attach it to mPager and move to the saved page. Each menu handler
 * saves the current page first, then changes the mode or period, then calls reDraw. Each inner
 * adapter takes its page count and titles from a string array and maps page positions to chart
 * fragments.
 */
package kb2.soft.carexpenses;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.viewpagerindicator.TitlePageIndicator;

import kb2.soft.carexpenses.chart.FragmentChartBar;
import kb2.soft.carexpenses.chart.FragmentChartLine;
import kb2.soft.carexpenses.chart.FragmentChartPie;
import kb2.soft.carexpenses.common.AddData;

public class FragmentTabChart extends Fragment {

	/**
	 * Last fuel-mode page; it is restored when the mode toggles back to fuel or the period
	 * changes.
	 */
	private int selected_graph_fuel_item=0;
	private int selected_graph_exp_item=0;
	/**
	 * false shows fuel charts and true shows expense charts; the mode menu item flips it.
	 */
	private boolean selected_graph_exp=false;
	/**
	 * Each tap of the period item moves it 1 to 2 to 0 to 1, wrapping after 2.
	 */
	private int selected_graph_fuel_type=1; // 0-day; 1-month; 2-year
	/**
	 * Kept so the mode toggle can hide the period item while expense charts are shown.
	 */
	private MenuItem fuel_type_menu_item;
	/**
	 * Assigned in onViewCreated; the menu handlers and reDraw read it without a null check.
	 */
	private ViewPager mPager;
	
	public void onCreate(Bundle savedInstanceState){
		// Without this the fragment's options menu callbacks are not invoked.
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
		// retain this fragment
		setRetainInstance(true);
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.pager_graph, container, false);	
	}
	
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		FragmentStatePagerAdapter mAdapter;
		// Fuel mode uses the adapter for the retained period. Later rebuilds choose by period in
		// reDraw.
		if (selected_graph_exp==false){
			if (selected_graph_fuel_type==0){
				mAdapter=new GraphFuelDayFragmentAdapter(getChildFragmentManager());
			}else if (selected_graph_fuel_type==1){
				mAdapter=new GraphFuelMonthFragmentAdapter(getChildFragmentManager());
			}else{
				mAdapter=new GraphFuelYearFragmentAdapter(getChildFragmentManager());
			}
		}else{
			mAdapter=new GraphExpFragmentAdapter(getChildFragmentManager());
		}
		
		mPager = (ViewPager)view.findViewById(R.id.pager);
		mPager.setAdapter(mAdapter);
		// Keeps one page on each side of the current page alive.
		mPager.setOffscreenPageLimit(1);

		//Bind the title indicator to the adapter
		TitlePageIndicator mIndicator;
		mIndicator = (TitlePageIndicator)view.findViewById(R.id.indicator);
		// The indicator reads its titles from the adapter's getPageTitle.
		mIndicator.setViewPager(mPager);

		// Restores the page saved for the active mode, so a retained instance returns to the same
		// chart.
		mPager.setCurrentItem(selected_graph_exp==false ? selected_graph_fuel_item : selected_graph_exp_item, true);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.fragment_graph_menu, menu);
		// The mode toggle starts hidden, so only the period item appears in the bar.
		menu.findItem(R.id.fragment_graph_menu).setVisible(false);
		fuel_type_menu_item=menu.findItem(R.id.fragment_graph_menu_fuel);
		fuel_type_menu_item.setVisible(true);	
		super.onCreateOptionsMenu(menu,inflater);
	}

	/**
	 * The current page is saved under the active mode before reDraw replaces the adapter, which
	 * would otherwise drop the position.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		if (selected_graph_exp==true){
			selected_graph_exp_item=mPager.getCurrentItem();
		}else{
			selected_graph_fuel_item=mPager.getCurrentItem();
		}
		reDraw(); 
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Both cases break out and still return the superclass result.
		switch (item.getItemId()) {
		case R.id.fragment_graph_menu:
			// Save the page of the mode being left, so toggling back restores it.
			if (selected_graph_exp==true){
				selected_graph_exp_item=mPager.getCurrentItem();
			}else{
				selected_graph_fuel_item=mPager.getCurrentItem();
			}
			selected_graph_exp=!selected_graph_exp;
			// The period choice only applies to fuel charts.
			fuel_type_menu_item.setVisible(selected_graph_exp==true ? false : true);
			// The icon shows the mode the next tap switches to: while fuel charts show, it is the
			// expense icon.
			item.setIcon(selected_graph_exp==false ? R.drawable.ic_action_exp : R.drawable.ic_action_fuel);
			reDraw();
			break;
		case R.id.fragment_graph_menu_fuel:
			// All three fuel adapters use the same title array, so the same page index stays valid
			// after the period changes.
			selected_graph_fuel_item=mPager.getCurrentItem();
			selected_graph_fuel_type++;
			if (selected_graph_fuel_type>2){selected_graph_fuel_type=0;}	
			// The icon shows the period the next tap selects, while the title names the current
			// one: for example, after a tap from month the value is 2, the title says year and the
			// icon is the day icon.
			switch (selected_graph_fuel_type){
			case 0:
				item.setIcon(R.drawable.ic_action_graph_month);
				item.setTitle(getString(R.string.period) + " - " + getString(R.string.day));
				break;
			case 1:
				item.setIcon(R.drawable.ic_action_graph_year);
				item.setTitle(getString(R.string.period) + " - " + getString(R.string.month));
				break;
			case 2:
				item.setIcon(R.drawable.ic_action_graph_day);
				item.setTitle(getString(R.string.period) + " - " + getString(R.string.year));
				break;
			}
			reDraw();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Builds a new adapter for the current mode and period and sets the action bar subtitle. The
	 * subtitle is the current vehicle's name in expense mode and the period name in fuel mode.
	 * Then it restores the saved page. The bar can be null, so each subtitle call is guarded.
	 */
	private void reDraw(){
		ActionBar bar = ((AppCompatActivity)getActivity()).getSupportActionBar();

		FragmentStatePagerAdapter mAdapter;
		if (selected_graph_exp==true){
			if (bar!=null) bar.setSubtitle(AddData.CURRENT_VEH.NAME);
			mAdapter=new GraphExpFragmentAdapter(getChildFragmentManager());
			mPager.setAdapter(mAdapter);
		}else{
			switch (selected_graph_fuel_type){
			case 0:
				if (bar!=null) bar.setSubtitle(getString(R.string.period) + " - " + getString(R.string.day));
				mAdapter=new GraphFuelDayFragmentAdapter(getChildFragmentManager());
				mPager.setAdapter(mAdapter);				
				break;
			case 1:
				if (bar!=null) bar.setSubtitle(getString(R.string.period) + " - " + getString(R.string.month));
				mAdapter=new GraphFuelMonthFragmentAdapter(getChildFragmentManager());
				mPager.setAdapter(mAdapter);
				break;
			// Covers the year value 2 and any other value.
			default:
				if (bar!=null) bar.setSubtitle(getString(R.string.period) + " - " + getString(R.string.year));
				mAdapter=new GraphFuelYearFragmentAdapter(getChildFragmentManager());
				mPager.setAdapter(mAdapter);
				break;
			}
		}

		mPager.setAdapter(mAdapter);
		// Moves to the page saved for the current mode.
		mPager.setCurrentItem(selected_graph_exp==false ? selected_graph_fuel_item : selected_graph_exp_item, true);
	}
		
	
	/**
	 * Page 0 is a bar chart, pages 1 to 3 are pie charts and page 4 onward are line charts. Each
	 * chart receives its page position as the first argument.
	 */
	class GraphExpFragmentAdapter extends FragmentStatePagerAdapter {
		/**
		 * Initialised with the outer fragment's resources when the adapter is constructed, so it
		 * must be created while the fragment is attached.
		 */
		private final String[] CONTENT = getResources().getStringArray(R.array.graph_exp_header_array);
		public GraphExpFragmentAdapter(FragmentManager fm) {
			super(fm);
		}
		@Override
		public Fragment getItem(int position) {
			Fragment fragment;
			switch (position) {
			case 0:
				fragment = FragmentChartBar.newInstance(position, true, 1, true, false);
				break;
			case 1:
				fragment = FragmentChartPie.newInstance(position, true);
				break;
			case 2:
				fragment = FragmentChartPie.newInstance(position, true);
				break;
			case 3:
				fragment = FragmentChartPie.newInstance(position, true);
				break;
			case 4:
				fragment = FragmentChartLine.newInstance(position, false, true, 1, 3);
				break;
			case 5:
				fragment = FragmentChartLine.newInstance(position, false, true, 1, 3);
				break;
			default:
				fragment = FragmentChartLine.newInstance(position, false, true, 1, 3);
				break;
			}			
			return fragment;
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
	
	
	/**
	 * Pages 0 to 6 map to chart indices 0, 1, 4, 5, 7, 8 and 9, and any later page maps to 10 with
	 * the second argument false. For example, page 3 gives index 5. The last argument is 2, the
	 * same value selected_graph_fuel_type uses for year.
	 */
	class GraphFuelYearFragmentAdapter extends FragmentStatePagerAdapter {
		private final String[] CONTENT = getResources().getStringArray(R.array.graph_fuel_header_array);
		public GraphFuelYearFragmentAdapter(FragmentManager fm) {
			super(fm);
		}
		@Override
		public Fragment getItem(int position) {
			
			FragmentChartLine line;
			switch (position) {
			case 0:
				line = FragmentChartLine.newInstance(0, true, false, 0, 2);
				break;
			case 1:
				line = FragmentChartLine.newInstance(1, true, false, 0, 2);
				break;
			case 2:
				line = FragmentChartLine.newInstance(4, true, false, 0, 2);
				break;
			case 3:
				line = FragmentChartLine.newInstance(5, true, false, 0, 2);
				break;
			case 4:
				line = FragmentChartLine.newInstance(7, true, false, 0, 2);
				break;
			case 5:
				line = FragmentChartLine.newInstance(8, true, false, 0, 2);
				break;
			case 6:
				line = FragmentChartLine.newInstance(9, true, false, 0, 2);
				break;
			default:
				line = FragmentChartLine.newInstance(10, false, false, 0, 2);
				break;
			}			
			return line;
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
	
	/**
	 * Same page-to-index mapping as the year adapter, but the last argument is 1, the month value
	 * of selected_graph_fuel_type.
	 */
	class GraphFuelMonthFragmentAdapter extends FragmentStatePagerAdapter {
		private final String[] CONTENT = getResources().getStringArray(R.array.graph_fuel_header_array);
		public GraphFuelMonthFragmentAdapter(FragmentManager fm) {
			super(fm);
		}
		@Override
		public Fragment getItem(int position) {
			FragmentChartLine line;
			switch (position) {
			case 0:
				line = FragmentChartLine.newInstance(0, true, false, 0, 1);
				break;
			case 1:
				line = FragmentChartLine.newInstance(1, true, false, 0, 1);
				break;
			case 2:
				line = FragmentChartLine.newInstance(4, true, false, 0, 1);
				break;
			case 3:
				line = FragmentChartLine.newInstance(5, true, false, 0, 1);
				break;
			case 4:
				line = FragmentChartLine.newInstance(7, true, false, 0, 1);
				break;
			case 5:
				line = FragmentChartLine.newInstance(8, true, false, 0, 1);
				break;
			case 6:
				line = FragmentChartLine.newInstance(9, true, false, 0, 1);
				break;
			default:
				line = FragmentChartLine.newInstance(10, false, false, 0, 1);
				break;
			}			
			return line;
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

	/**
	 * Same page-to-index mapping with last argument 0, the day value. Here the fallback index 10
	 * passes true as the second argument.
	 */
	class GraphFuelDayFragmentAdapter extends FragmentStatePagerAdapter {
		private final String[] CONTENT = getResources().getStringArray(R.array.graph_fuel_header_array);
		public GraphFuelDayFragmentAdapter(FragmentManager fm) {
			super(fm);
		}
		@Override
		public Fragment getItem(int position) {
			FragmentChartLine line;
			switch (position) {
			case 0:
				line = FragmentChartLine.newInstance(0, true, false, 0, 0);
				break;
			case 1:
				line = FragmentChartLine.newInstance(1, true, false, 0, 0);
				break;
			case 2:
				line = FragmentChartLine.newInstance(4, true, false, 0, 0);
				break;
			case 3:
				line = FragmentChartLine.newInstance(5, true, false, 0, 0);
				break;
			case 4:
				line = FragmentChartLine.newInstance(7, true, false, 0, 0);
				break;
			case 5:
				line = FragmentChartLine.newInstance(8, true, false, 0, 0);
				break;
			case 6:
				line = FragmentChartLine.newInstance(9, true, false, 0, 0);
				break;
			default:
				line = FragmentChartLine.newInstance(10, true, false, 0, 0);
				break;
			}			
			return line;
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
}
