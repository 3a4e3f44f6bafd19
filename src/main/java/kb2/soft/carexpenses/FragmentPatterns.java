/*
 * Shows patterns as a scrolling list whose rows come either from the filter in AppSett.FILTER[0]
 * or from the category held in AddData.CAT, chosen by the sourceData value given to newInstance.
 * Only the unrestricted source (0) gets the filter and sort menu items. onCreateView builds the
 * views and calls refresh, which clears the update markers, lets prepareData pick the sort order
 * and run the matching query between AddData.openDB and AddData.closeDB, then shows either the
 * list or the error text. onResume reloads only when AddData.NEED_UPD_F_PAT or the filter asks for
 * it, and a tap passes the pattern's row to AddData.Do through AddData.c.
 */
package kb2.soft.carexpenses;

import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

import kb2.soft.carexpenses.binder.RecyclerViewAdapterPatterns;
import kb2.soft.carexpenses.common.AddData;
import kb2.soft.carexpenses.common.AppSett;
import kb2.soft.carexpenses.custom.RecyclerItemClickListener;
import kb2.soft.carexpenses.dialog.DialogFilterExp;
import kb2.soft.carexpenses.dialog.DialogSort;
import kb2.soft.carexpenses.obj.ItemPat;

public class FragmentPatterns extends Fragment {
    private TextView tvError;
    private RecyclerView rvItems;
    private Tracker mTracker;
    private FloatingActionButton fab_add;
    private boolean fab_menu_opened = false;
    /**
     * Stays false until onCreateView has assigned fab_add, guarding setUserVisibleHint calls that
     * arrive before the view exists.
     */
    private boolean isViewInited = false;
    /**
     * 0 lists patterns through FILTER[0], 1 lists only those of AddData.CAT; prepareData leaves
     * the list empty for any other value, which shows the error text.
     */
    private int sourceData = 0;
    /**
     * First fully visible row, saved on each tap and restored by the next refresh.
     */
    private int selected_position_list = 0;

    /**
     * Rebuilt by each prepareData; tap positions index it directly because the adapter is built
     * from this same list.
     */
    private ArrayList<ItemPat> PATTERNS;

    public static FragmentPatterns newInstance(int sorce_data){
        FragmentPatterns fragment = new FragmentPatterns();
        fragment.sourceData = sorce_data;
        // Also kept in the arguments, so an instance the system recreates keeps its source.
        Bundle args = new Bundle();
        args.putInt("source", sorce_data);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Takes the value from the arguments when present, falling back to the field set by
        // newInstance, so a recreated instance, whose fields start at their defaults, still gets
        // its source.
        if (getArguments() != null) sourceData = getArguments().getInt("source", sourceData);
        setHasOptionsMenu(sourceData == 0); //if this is not "All patterns" item, let it hides options menu items
        super.onCreate(savedInstanceState);
    }
	
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
		inflater.inflate(R.menu.fragment_pattern_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
    }
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        int itemId = item.getItemId();
        if (itemId == R.id.fragment_pattern_menu_view) {
            DialogFilterExp dialog = DialogFilterExp.newInstance(0);
            dialog.setTargetFragment(this, 0);
            dialog.show(getActivity().getSupportFragmentManager(), "dlgPatPopupFilter");
        } else if (itemId == R.id.fragment_pattern_menu_sort) {
            // Labels are in the same order as the SORT_MODULATOR cases in prepareData: name first,
            // then category.
            String[] sort_values = new String[]{getResources().getString(R.string.dialog_sort_name), getResources().getString(R.string.dialog_sort_category)};
            DialogSort dlgPopupPatSort = DialogSort.newInstance(0, sort_values);
            dlgPopupPatSort.setTargetFragment(this, 0);
            dlgPopupPatSort.show(getActivity().getSupportFragmentManager(), "dlgPopupPatSort");
        }
        return super.onOptionsItemSelected(item);
    }
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recyclerview_fab, container, false);

        ApplicationAnalytics application = (ApplicationAnalytics) getActivity().getApplication();
        mTracker = application.getDefaultTracker();

        tvError = (TextView) view.findViewById(R.id.tvError);
        rvItems = (RecyclerView) view.findViewById(R.id.rvItems);
        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        rvItems.setLayoutManager(llm);
        rvItems.addOnItemTouchListener(
                new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
                    @Override public void onItemClick(View view, int position) {
                        // Saved so the list returns to this row after the next refresh.
                        selected_position_list = ((LinearLayoutManager)rvItems.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
                        AddData.openDB();
                        // The cursor is published in AddData.c and closed as soon as AddData.Do
                        // returns, so Do must read it before returning.
                        Cursor cursor = AddData.db.getPat(PATTERNS.get(position).ID);
                        if (cursor != null) {
                            cursor.moveToFirst();
                            AddData.RESULT_LIST_FROM_FIRST = false;
                            AddData.c = cursor;
                            AddData.Do(getActivity(), 19, 6);
                            cursor.close();
                        }
                        AddData.closeDB();
                    }
                })
        );

        fab_add = (FloatingActionButton) view.findViewById(R.id.fab_add);
        // Hidden unless the page is already reported visible.
        if (!getUserVisibleHint()) {
            fab_add.hide();
        }
        fab_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddData.Do(getActivity(), 16, 6);
                fab_menu_opened = !fab_menu_opened;
            }
        });

        isViewInited = true;
        refresh();
        return view;
    }

    @Override
    public void onResume() {
        mTracker.setScreenName("FragmentPatterns");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        // Skips the reload when neither the shared pattern flag nor FILTER[0] asks for one;
        // refresh clears both markers.
        if (AddData.NEED_UPD_F_PAT || AppSett.FILTER[0].needUpdateFilter()){
            refresh();
        }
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

//utilities
    private void prepareData() {
        String SortOption = "name";
        // The chosen string is passed as the sort argument of both queries; for example
        // SORT_MODULATOR 1 gives " p.id_category, p.name", category first and then name. Any other
        // value keeps the unprefixed default "name".
        switch (AppSett.FILTER[0].SORT_MODULATOR) {
            case 0: SortOption = " p.name"; break;
            case 1: SortOption = " p.id_category, p.name"; break;
        }

        PATTERNS = new ArrayList<>();
        // Each case opens and closes the database itself; with no matching case PATTERNS stays the
        // empty list created above.
        switch (sourceData) {
            case 0:
                AddData.openDB();
                Cursor cursor = AddData.db.getPatItemFiltered(SortOption, AppSett.FILTER[0].getCondition(), AppSett.FILTER[0].getConditionParams());
                if (cursor != null){
                    int count = cursor.getCount();
                    if(count > 0) {
                        cursor.moveToFirst();
                        for (int i = 0; i < count; i++) {
                            ItemPat PATTERN = new ItemPat();
                            PATTERN.read(cursor);
                            PATTERN.updateCatInfo();
                            PATTERNS.add(PATTERN);
                            cursor.moveToNext();
                        }
                    }
                    cursor.close();
                }
                AddData.closeDB();
                break;
            case 1:
                // Selection with one placeholder, filled from the category ID converted to a
                // string.
                String FieldOption = "id_category =? ";
                // AddData.CAT must be set before a category-sourced list refreshes, since its ID
                // is read here on every load rather than stored at creation.
                String ConditionOption = String.valueOf(AddData.CAT.ID);
                AddData.openDB();
                Cursor cursor0 = AddData.db.getPatCatFilteredSorted(SortOption, FieldOption, ConditionOption);
                if (cursor0 != null){
                    int count = cursor0.getCount();
                    if(count > 0) {
                        cursor0.moveToFirst();
                        for (int i = 0; i < count; i++) {
                            ItemPat PATTERN = new ItemPat();
                            PATTERN.read(cursor0);
                            PATTERN.updateCatInfo();
                            PATTERNS.add(PATTERN);
                            cursor0.moveToNext();
                        }
                    }
                    cursor0.close();
                }
                AddData.closeDB();
                break;
        }
    }

    private void refresh(){
        // Cleared before loading, so onResume won't reload again until something sets them anew.
        AddData.NEED_UPD_F_PAT = false;
        AppSett.FILTER[0].setJustUpdated();

        prepareData();
        if(PATTERNS.size() > 0){
            tvError.setVisibility(View.GONE);
            rvItems.setVisibility(View.VISIBLE);
            // Drops the old row views before the new adapter is attached.
            rvItems.removeAllViews();
            RecyclerViewAdapterPatterns adapter = new RecyclerViewAdapterPatterns(getActivity(), PATTERNS);
            rvItems.setAdapter(adapter);
            // Restores the row saved by the last tap; it is 0 until one happens, so the first load
            // starts at the top.
            rvItems.getLayoutManager().scrollToPosition(selected_position_list);
        }else{
            // An adapter from an earlier load stays attached but hidden behind the error text.
            tvError.setVisibility(View.VISIBLE);
            rvItems.setVisibility(View.GONE);
        }
    }
}
