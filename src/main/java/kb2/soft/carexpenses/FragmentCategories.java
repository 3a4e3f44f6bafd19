/*
 * Lists categories from the database in a RecyclerView, sorted by name, with a floating button for
 * adding one. Row taps and the button hand control to AddData.Do. The list is reloaded when the
 * view is built, and again on resume when AddData.NEED_UPD_F_CAT is set. The button is shown only
 * while this is the visible page, driven by setUserVisibleHint and by the pager position checked
 * in onResume.
 */
package kb2.soft.carexpenses;

import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

import kb2.soft.carexpenses.binder.RecyclerViewAdapterCategories;
import kb2.soft.carexpenses.common.AddData;
import kb2.soft.carexpenses.custom.RecyclerItemClickListener;
import kb2.soft.carexpenses.obj.ItemCat;

public class FragmentCategories extends Fragment {
	/**
	 * Guards setUserVisibleHint, which can be called before onCreateView has created fab_add.
	 */
	private boolean isViewInited = false;
	private RecyclerView rvItems;
	private FloatingActionButton fab_add;
	private ArrayList<ItemCat> CATS;
	private Tracker mTracker;
	/**
	 * Stores the first fully visible row at the time of the last tap. refresh scrolls back to it,
	 * so the list keeps its place after returning.
	 */
	private int selected_position_list = 0;
	private TextView tvError;

	public FragmentCategories() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_recyclerview_fab,
				container, false);

		ApplicationAnalytics application = (ApplicationAnalytics) getActivity()
				.getApplication();
		mTracker = application.getDefaultTracker();

		tvError = (TextView) view.findViewById(R.id.tvError);
		rvItems = (RecyclerView) view.findViewById(R.id.rvItems);
		LinearLayoutManager llm = new LinearLayoutManager(getContext());
		rvItems.setLayoutManager(llm);
		rvItems.addOnItemTouchListener(new RecyclerItemClickListener(
				getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
					@Override
					public void onItemClick(View view, int position) {
						selected_position_list = (((LinearLayoutManager) rvItems
								.getLayoutManager()))
								.findFirstCompletelyVisibleItemPosition();
						// The cursor is published through AddData.c and closed as soon as
						// AddData.Do returns, so Do must read what it needs from it before
						// returning. A null cursor skips the call, but the database is still
						// closed.
						AddData.openDB();
						Cursor cursor = AddData.db.getCat(CATS.get(position).ID);
						if (cursor != null) {
							cursor.moveToFirst();
							AddData.RESULT_LIST_FROM_FIRST = false;
							AddData.c = cursor;
							AddData.Do(getActivity(), 37, 5);
							cursor.close();
						}
						AddData.closeDB();
					}
				}));

		fab_add = (FloatingActionButton) view.findViewById(R.id.fab_add);
		fab_add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AddData.Do(getActivity(), 36, 5);
			}
		});
		// The button stays hidden until setUserVisibleHint(true) shows it.
		fab_add.hide();

		// Set before returning, so later setUserVisibleHint calls can toggle fab_add.
		isViewInited = true;
		refresh();
		return view;
	}

	@Override
	public void onResume() {
		mTracker.setScreenName("FragmentCategories");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		// Reloads only when something has set NEED_UPD_F_CAT, and refresh clears it again. If the
		// enclosing pager is on page 0, the hint is set here so the button appears on resume.
		if (AddData.NEED_UPD_F_CAT)
			refresh();
		if (FragmentTabCatPatPart.mPager.getCurrentItem() == 0)
			setUserVisibleHint(true);
		super.onResume();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		if (isViewInited) {
			if (isVisibleToUser) {
				fab_add.show();
			} else {
				fab_add.hide();
			}
		}
		super.setUserVisibleHint(isVisibleToUser);
	}

	private void refresh() {
		// Cleared at the start, so onResume will not reload again until the flag is set anew.
		AddData.NEED_UPD_F_CAT = false;
		CATS = new ArrayList<ItemCat>();
		String SortOption = "name";
		AddData.openDB();
		Cursor cursor = AddData.db.getCatSorted(SortOption);
		if (cursor != null) {
			// Reads exactly count rows, building one ItemCat per row; an empty or null cursor
			// leaves CATS empty.
			int count = cursor.getCount();
			if (count > 0) {
				cursor.moveToFirst();
				for (int i = 0; i < count; i++) {
					ItemCat CAT = new ItemCat();
					CAT.read(cursor);
					CATS.add(CAT);
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
		AddData.closeDB();

		// A new adapter is built on each refresh. With no categories, the list is hidden and the
		// error text is shown instead.
		if (CATS.size() > 0) {
			tvError.setVisibility(View.GONE);
			rvItems.setVisibility(View.VISIBLE);
			RecyclerViewAdapterCategories adapter = new RecyclerViewAdapterCategories(
					getActivity(), CATS);
			rvItems.setAdapter(adapter);
			rvItems.getLayoutManager().scrollToPosition(
					selected_position_list);
		} else {
			tvError.setVisibility(View.VISIBLE);
			rvItems.setVisibility(View.GONE);
		}
	}
}
