/*
 * Shows a two-page pager of FragmentHomeLL pages. The selected page is kept in the shared
 * AppSett.selected_stat_fuel. That value is written on pause and before a configuration rebuild,
 * and read back by reDraw and onCreate. reDraw builds a fresh adapter and rebinds the title
 * indicator. It runs at view creation, after configuration changes, and on resume when
 * AddData.NEED_UPD_F_STAT_FUEL is set, which it clears.
 */
package kb2.soft.carexpenses;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.viewpagerindicator.TitlePageIndicator;

import kb2.soft.carexpenses.common.AddData;
import kb2.soft.carexpenses.common.AppSett;

public class FragmentTabStatFuel extends Fragment {
	/**
	 * Static, so onCreate sees the pager from an earlier instance whose view still exists before
	 * this one's view is created.
	 */
	static ViewPager mPager;
	private TitlePageIndicator mIndicator;
	private Tracker mTracker;
	
	public void onCreate(Bundle savedInstanceState){
		// On recreation, a pager left by an earlier instance is moved to the saved page before the
		// new view exists.
		if (mPager!=null){
			mPager.setCurrentItem(AppSett.selected_stat_fuel, true);
		}
		super.onCreate(savedInstanceState);
		// retain this fragment
		setRetainInstance(true);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.pager_graph, container, false);		
	}

	public void onConfigurationChanged(Configuration newConfig) {
		// Saved before reDraw, because replacing the adapter would reset the position.
		AppSett.selected_stat_fuel=mPager.getCurrentItem();
		reDraw();
		super.onConfigurationChanged(newConfig);
	}
	
	public void onViewCreated(View view, Bundle savedInstanceState){
		super.onViewCreated(view, savedInstanceState);

		ApplicationAnalytics application = (ApplicationAnalytics) getActivity().getApplication();
		mTracker = application.getDefaultTracker();
		
		mPager = (ViewPager)view.findViewById(R.id.pager);
		mIndicator = (TitlePageIndicator)view.findViewById(R.id.indicator);

		AddData.buffer_card_exist=false;
		
		reDraw();
	}

	@Override
	public void onResume() {
		mTracker.setScreenName("FragmentTabStatFuel");
    	mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		// Other code sets this flag to request a rebuild of the pages.
		if (AddData.NEED_UPD_F_STAT_FUEL==true){ reDraw();}
		super.onResume();
	}

	/**
	 * Page count and titles come from CONTENT_FUEL, giving two pages. Each page is a
	 * FragmentHomeLL built with its position.
	 */
	class TestFragmentAdapter extends FragmentStatePagerAdapter {
		private final String[] CONTENT_EXP = { getActivity().getResources().getString(R.string.calculator), getActivity().getResources().getString(R.string.summary), getActivity().getResources().getString(R.string.detail)};
		private final String[] CONTENT_FUEL = { getActivity().getResources().getString(R.string.overview), getActivity().getResources().getString(R.string.detail)};
		public TestFragmentAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return FragmentHomeLL.newInstance(3, position, false);
		}

		@Override
		public int getCount() {
			return CONTENT_FUEL.length;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return CONTENT_FUEL[position];
		}
	}
		
	private void reDraw() {
		// The flag is cleared first, so a request made during the rebuild is not lost.
		AddData.NEED_UPD_F_STAT_FUEL=false;
		FragmentStatePagerAdapter mAdapter = new TestFragmentAdapter(getChildFragmentManager());
		mPager.setAdapter(mAdapter);
		mIndicator.setViewPager(mPager);
		mPager.setCurrentItem(AppSett.selected_stat_fuel, true);
		mIndicator.setViewPager(mPager);
	}
	
	public void onPause() {
		// Persisted in shared settings so a later instance or rebuild reopens the same page.
		AppSett.selected_stat_fuel=mPager.getCurrentItem();
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		View view = getView();
		// The static field is cleared only while it still points at this view's pager, so a newer
		// instance's pager is not dropped.
		if (view != null && mPager == view.findViewById(R.id.pager)) {
			mPager = null;
		}
		super.onDestroyView();
	}
	

}
