/*
 * Shows a swipeable pager of charts with a title strip. The pager switches between an expense
 * chart set and a fuel chart set, and the fuel set has three period granularities. Three fields
 * hold the state: selected_graph_exp picks the set, selected_graph_fuel_type picks the period, and
 * one remembered page index is kept per set. onViewCreated builds the first adapter from that
 * state. The menu handler and configuration changes first save the current page, then change the
 * state, then call reDraw, which installs a fresh adapter and restores the saved page. Because the
 * instance is retained, these fields survive activity recreation.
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

public class FragmentTabGraph extends Fragment {
	/**
	 * Assigned only in onViewCreated. reDraw, onConfigurationChanged and the menu handler all
	 * dereference it, so they need the view to exist already.
	 */
	private ViewPager mPager;

	private MenuItem fuel_type_menu_item;


	/**
	 * Last page viewed in each set, so switching sets returns the user to the chart they left
	 * there.
	 */
	private int selected_graph_fuel_item = 0;
	private int selected_graph_exp_item = 0;
	/**
	 * True shows the expense adapter; false shows one of the three fuel adapters.
	 */
	private boolean selected_graph_exp = false;

	/**
	 * Cycles 0 → 1 → 2 → 0. The adapter code reads 0 as day, 1 as month and any other value as
	 * year. It starts at 1, the month adapter.
	 */
	private int selected_graph_fuel_type = 1;

	@Override
	public void onCreate(Bundle state) {
		// Without this, the framework never calls onCreateOptionsMenu for this fragment.
		setHasOptionsMenu(true);
		super.onCreate(state);
		// Keeps the selection fields when the activity is destroyed and recreated, for example on
		// rotation. Only the view and pager are rebuilt.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.pager_graph, container, false);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.fragment_graph_menu, menu);
		// The fuel-period item is shown here. The toggle branch of onOptionsItemSelected later
		// hides it while the expense set is active.
		menu.findItem(R.id.fragment_graph_menu).setVisible(false);
		// Kept so the toggle branch can change the item's visibility without looking it up again.
		fuel_type_menu_item = menu.findItem(R.id.fragment_graph_menu_fuel);
		fuel_type_menu_item.setVisible(true);

		super.onCreateOptionsMenu(menu, inflater);
	}	

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The current page must be saved before reDraw runs, because reDraw installs a new adapter
		// and then jumps to the stored index.
		if (selected_graph_exp) {
			selected_graph_exp_item = mPager.getCurrentItem();
		} else {
			selected_graph_fuel_item = mPager.getCurrentItem();
		}
		reDraw();
		super.onConfigurationChanged(newConfig);
	};	

	/**
	 * The toggle branch stores the current page in the slot of the set being left, flips the set,
	 * and swaps the icon. The period branch saves the fuel page, advances the period, and retitles
	 * the item. Both branches end in reDraw.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		final int itemId = item.getItemId();
		if (itemId == R.id.fragment_graph_menu) {
			if (selected_graph_exp) {
				selected_graph_exp_item = mPager.getCurrentItem();
			} else {
				selected_graph_fuel_item = mPager.getCurrentItem();
			}
			selected_graph_exp = !selected_graph_exp;
			fuel_type_menu_item.setVisible(!selected_graph_exp);
			item.setIcon(selected_graph_exp ? R.drawable.ic_action_fuel : R.drawable.ic_action_exp);
			reDraw();
		} else if (itemId == R.id.fragment_graph_menu_fuel) {
			selected_graph_fuel_item = mPager.getCurrentItem();
			// Example: a value of 2 becomes 3, which is above 2, so it wraps to 0 and the next
			// reDraw picks the day adapter.
			selected_graph_fuel_type = selected_graph_fuel_type + 1;
			if (selected_graph_fuel_type > 2) {
				selected_graph_fuel_type = 0;
			}
			switch (selected_graph_fuel_type) {
				case 0: {
					item.setIcon(R.drawable.ic_action_graph_month);
					item.setTitle(getString(R.string.period) + " - " + getString(R.string.day));
					break;
				}
				case 1: {
					item.setIcon(R.drawable.ic_action_graph_year);
					item.setTitle(getString(R.string.period) + " - " + getString(R.string.month));
					break;
				}
				case 2: {
					item.setIcon(R.drawable.ic_action_graph_day);
					item.setTitle(getString(R.string.period) + " - " + getString(R.string.year));
					break;
				}
			}
			reDraw();
		}
		return super.onOptionsItemSelected(item);
	}	

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		FragmentStatePagerAdapter mAdapter;
		// This selection must match the one in reDraw. If they differ, the first display and later
		// redraws would show different charts for the same state.
		if (!selected_graph_exp) {
			if (selected_graph_fuel_type == 0) {
				mAdapter = new GraphFuelDayFragmentAdapter(getChildFragmentManager());
			} else if (selected_graph_fuel_type == 1) {
				mAdapter = new GraphFuelMonthFragmentAdapter(getChildFragmentManager());
			} else {
				mAdapter = new GraphFuelYearFragmentAdapter(getChildFragmentManager());
			}
		} else {
			mAdapter = new GraphExpFragmentAdapter(getChildFragmentManager());
		}

		mPager = (ViewPager) view.findViewById(R.id.pager);
		mPager.setAdapter(mAdapter);
		// Keeps one neighbouring page on each side alive, so only about three chart fragments are
		// live at a time.
		mPager.setOffscreenPageLimit(1);
		TitlePageIndicator mIndicator = (TitlePageIndicator) view.findViewById(R.id.indicator);
		mIndicator.setViewPager(mPager);

		// On first creation both stored indices are 0, so the first page is shown. After a rebuild
		// the page of the active set is restored.
		mPager.setCurrentItem(!selected_graph_exp ? selected_graph_fuel_item : selected_graph_exp_item, true);
	}

	/**
	 * Sets the action-bar subtitle for the active set. The expense set shows the current vehicle's
	 * name and the fuel set shows the period label. The subtitle is skipped when the activity has
	 * no support action bar. The method then replaces the pager adapter.
	 */
	private void reDraw() {
		ActionBar bar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		FragmentStatePagerAdapter mAdapter;
		if (selected_graph_exp) {
			if (bar != null) {
				bar.setSubtitle(AddData.CURRENT_VEH.NAME);
			}
			mAdapter = new GraphExpFragmentAdapter(getChildFragmentManager());
			mPager.setAdapter(mAdapter);
		} else {
			switch (selected_graph_fuel_type) {
				case 0: {
					if (bar != null) {
						bar.setSubtitle(getString(R.string.period) + " - " + getString(R.string.day));
					}
					mAdapter = new GraphFuelDayFragmentAdapter(getChildFragmentManager());
					mPager.setAdapter(mAdapter);
					break;
				}
				case 1: {
					if (bar != null) {
						bar.setSubtitle(getString(R.string.period) + " - " + getString(R.string.month));
					}
					mAdapter = new GraphFuelMonthFragmentAdapter(getChildFragmentManager());
					mPager.setAdapter(mAdapter);
					break;
				}
				default: {
					if (bar != null) {
						bar.setSubtitle(getString(R.string.period) + " - " + getString(R.string.year));
					}
					mAdapter = new GraphFuelYearFragmentAdapter(getChildFragmentManager());
					mPager.setAdapter(mAdapter);
					break;
				}
			}
		}
		mPager.setAdapter(mAdapter);
		// A fresh adapter starts at page 0, so the remembered index of the active set is applied
		// afterwards.
		mPager.setCurrentItem(!selected_graph_exp ? selected_graph_fuel_item : selected_graph_exp_item, true);
	}		

	/**
	 * The page count and titles come from one string array, so the number of pages follows that
	 * array. Position 0 is a bar chart, 1 to 3 are pie charts, 4 is a line chart, and every
	 * position from 5 up gets the same line chart.
	 */
	class GraphExpFragmentAdapter extends FragmentStatePagerAdapter {
		/**
		 * The initializer calls the enclosing fragment's getResources(), so this adapter can only
		 * be built while the fragment is attached.
		 */
		private final String[] CONTENT = getResources().getStringArray(R.array.graph_exp_header_array);

		public GraphExpFragmentAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment f = null;
			switch (position) {
				case 0:
					f = FragmentChartBar.newInstance(position, true, 1, true, false);
					break;
				case 1:
					f = FragmentChartPie.newInstance(position, true);
					break;
				case 2:
					f = FragmentChartPie.newInstance(position, true);
					break;
				case 3:
					f = FragmentChartPie.newInstance(position, true);
					break;
				case 4:
					f = FragmentChartLine.newInstance(4, false, true, 1, 3);
					break;
				default:
					f = FragmentChartLine.newInstance(5, false, true, 1, 3);
					break;
			}
			return f;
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
	 * Positions 0 to 6 map to chart ids 0, 1, 4, 6, 7, 8 and 9, with a last argument of 2. Every
	 * later position gets id 10 with false as the second argument. The month and day adapters
	 * below differ only in that last argument and a few ids.
	 */
	class GraphFuelYearFragmentAdapter extends FragmentStatePagerAdapter {
		private final String[] CONTENT = getResources().getStringArray(R.array.graph_fuel_header_array);

		public GraphFuelYearFragmentAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			FragmentChartLine f;
			switch (position) {
				case 0:
					f = FragmentChartLine.newInstance(0, true, false, 0, 2);
					break;
				case 1:
					f = FragmentChartLine.newInstance(1, true, false, 0, 2);
					break;
				case 2:
					f = FragmentChartLine.newInstance(4, true, false, 0, 2);
					break;
				case 3:
					f = FragmentChartLine.newInstance(6, true, false, 0, 2);
					break;
				case 4:
					f = FragmentChartLine.newInstance(7, true, false, 0, 2);
					break;
				case 5:
					f = FragmentChartLine.newInstance(8, true, false, 0, 2);
					break;
				case 6:
					f = FragmentChartLine.newInstance(9, true, false, 0, 2);
					break;
				default:
					f = FragmentChartLine.newInstance(10, false, false, 0, 2);
					break;
			}
			return f;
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
	 * Same page-to-id mapping as the year adapter, but with 1 as the last argument.
	 */
	class GraphFuelMonthFragmentAdapter extends FragmentStatePagerAdapter {
		private final String[] CONTENT = getResources().getStringArray(R.array.graph_fuel_header_array);

		public GraphFuelMonthFragmentAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			FragmentChartLine f;
			switch (position) {
				case 0:
					f = FragmentChartLine.newInstance(0, true, false, 0, 1);
					break;
				case 1:
					f = FragmentChartLine.newInstance(1, true, false, 0, 1);
					break;
				case 2:
					f = FragmentChartLine.newInstance(4, true, false, 0, 1);
					break;
				case 3:
					f = FragmentChartLine.newInstance(6, true, false, 0, 1);
					break;
				case 4:
					f = FragmentChartLine.newInstance(7, true, false, 0, 1);
					break;
				case 5:
					f = FragmentChartLine.newInstance(8, true, false, 0, 1);
					break;
				case 6:
					f = FragmentChartLine.newInstance(9, true, false, 0, 1);
					break;
				default:
					f = FragmentChartLine.newInstance(10, false, false, 0, 1);
					break;
			}
			return f;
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
	 * Uses 0 as the last argument. Unlike the other two fuel adapters, position 3 maps to id 5
	 * rather than 6, and the default case passes true as the second argument.
	 */
	class GraphFuelDayFragmentAdapter extends FragmentStatePagerAdapter {
		private final String[] CONTENT = getResources().getStringArray(R.array.graph_fuel_header_array);

		public GraphFuelDayFragmentAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			FragmentChartLine f;
			switch (position) {
				case 0:
					f = FragmentChartLine.newInstance(0, true, false, 0, 0);
					break;
				case 1:
					f = FragmentChartLine.newInstance(1, true, false, 0, 0);
					break;
				case 2:
					f = FragmentChartLine.newInstance(4, true, false, 0, 0);
					break;
				case 3:
					f = FragmentChartLine.newInstance(5, true, false, 0, 0);
					break;
				case 4:
					f = FragmentChartLine.newInstance(7, true, false, 0, 0);
					break;
				case 5:
					f = FragmentChartLine.newInstance(8, true, false, 0, 0);
					break;
				case 6:
					f = FragmentChartLine.newInstance(9, true, false, 0, 0);
					break;
				default:
					f = FragmentChartLine.newInstance(10, true, false, 0, 0);
					break;
			}
			return f;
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
