/*
 * Hosts the graph tab: a non-swipeable pager with one FragmentGraphFuel page per entry of
 * graph_header_array, and a title indicator above it. onCreate retains the instance, and
 * onViewCreated builds the adapter on the child fragment manager, links the indicator and selects
 * the page AppSett.selected_graph - 1. The adapter writes AppSett.selected_graph each time it
 * creates a page.
 */
package kb2.soft.fuelmanager;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.viewpagerindicator.IconPagerAdapter;
import com.viewpagerindicator.TitlePageIndicator;

public class FragmentTabGraph extends SherlockFragment {
	/**
	 * Static references, replaced each time onViewCreated runs.
	 */
	static TitlePageIndicator mIndicator;
	static CustomNonSwipeableViewPager mPager;
	/**
	 * Resolved once when the class is initialised, so ActivityMain's application context must
	 * already be available when this class is first loaded.
	 */
	final static int color_0 = ActivityMain.getAppContext().getResources().getColor(R.color.green);
	final static int color_1 = ActivityMain.getAppContext().getResources().getColor(R.color.deep_orange);
	final static int color_2 = ActivityMain.getAppContext().getResources().getColor(R.color.amber);
	final static int color_3 = ActivityMain.getAppContext().getResources().getColor(R.color.cyan);
	final static int color_4 = ActivityMain.getAppContext().getResources().getColor(R.color.lime);
	final static int color_5 = ActivityMain.getAppContext().getResources().getColor(R.color.red);
	final static int color_6 = ActivityMain.getAppContext().getResources().getColor(R.color.purple);
	final static int color_7 = ActivityMain.getAppContext().getResources().getColor(R.color.blue_grey);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
		// The retained instance survives a configuration change, but its view is still rebuilt, so
		// onViewCreated creates a new adapter each time.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_pager_graph, container, false);
	}

	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The pages are fragments nested inside this fragment, so they are managed by the child
		// fragment manager.
		FragmentPagerAdapter mAdapter = new GraphFuelFragmentAdapter(getChildFragmentManager());
		mPager = (CustomNonSwipeableViewPager) view.findViewById(R.id.pager);
		mPager.setAdapter(mAdapter);
		mPager.setPagingEnabled(false);
		mIndicator = (TitlePageIndicator) view.findViewById(R.id.indicator);
		mIndicator.setViewPager(mPager);
		// For example, a selected_graph of 3 opens page index 2.
		mIndicator.setCurrentItem(AppSett.selected_graph-1);
		Toast toast = Toast.makeText(ActivityMain.getAppContext(), ActivityMain.getAppContext().getResources().getText(R.string.graph_swype), Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	class GraphFuelFragmentAdapter extends FragmentPagerAdapter implements IconPagerAdapter {
		private final String[] CONTENT = ActivityMain.getAppContext().getResources().getStringArray(R.array.graph_header_array);

		public GraphFuelFragmentAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// FragmentPagerAdapter calls getItem only when it creates a page fragment, including
			// neighbours it loads ahead, so the value stored is the position of the last page
			// created.
			AppSett.selected_graph = position;
			return FragmentGraphFuel.newInstance(position);
		}

		@Override
		public int getCount() {
			// Pages and titles share one index, so the header array sets both the page count and
			// each page title.
			return CONTENT.length;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return CONTENT[position];
		}

		@Override
		public int getIconResId(int index) {
			return 0;
		}
	}
}
