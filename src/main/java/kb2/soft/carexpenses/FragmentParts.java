/*
 * Shows the stored parts as a scrolling list filtered by AppSett.FILTER[1], with a filter menu
 * item, an add button and a tap handler that opens the tapped part. onCreateView builds the views
 * and loads the list through refresh, and onResume reloads it only when AddData.NEED_UPD_F_PART or
 * the filter asks for it. Both loading and tapping read rows from AddData.db between
 * AddData.openDB and AddData.closeDB, and a tap hands the row's cursor to AddData.Do through the
 * shared AddData.c field. setUserVisibleHint shows or hides the add button, but only once
 * isViewInited marks the views as built.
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

import kb2.soft.carexpenses.binder.RecyclerViewAdapterParts;
import kb2.soft.carexpenses.common.AddData;
import kb2.soft.carexpenses.common.AppSett;
import kb2.soft.carexpenses.custom.RecyclerItemClickListener;
import kb2.soft.carexpenses.dialog.DialogFilterExp;
import kb2.soft.carexpenses.obj.ItemPart;

public class FragmentParts extends Fragment {
    private TextView tvError;
    private RecyclerView rvItems;
    private Tracker mTracker;
    private FloatingActionButton fab_add;
    /**
     * Stays false until onCreateView has assigned fab_add, so setUserVisibleHint, which can be
     * called before the view exists, never touches a null button.
     */
    private boolean isViewInited = false;
    /**
     * Rebuilt by each refresh; the click handler indexes it with the adapter position, which lines
     * up because the adapter is built from this same list.
     */
    private ArrayList<ItemPart> PARTS;

    /**
     * First fully visible row, saved on each tap so the next refresh scrolls back to it instead of
     * the top.
     */
    private int selected_position_list = 0;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }
	
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
		inflater.inflate(R.menu.fragment_part_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
    }
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch(item.getItemId()){
            case R.id.fragment_part_menu_view:
                // The dialog gets this fragment as its target; the list isn't reloaded here, only
                // in refresh, which onResume calls once AppSett.FILTER[1].needUpdateFilter() is
                // true.
                DialogFilterExp dialog = DialogFilterExp.newInstance(1);
                dialog.setTargetFragment(this, 0);
                dialog.show(getActivity().getSupportFragmentManager(), "dlgPartPopupFilter");
                break;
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
                    selected_position_list = ((LinearLayoutManager)rvItems.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
                    AddData.openDB();
                    // Fetches the tapped part's full row by ID. The cursor is moved to its first
                    // row and published in AddData.c before AddData.Do runs, and closed as soon as
                    // Do returns, so Do must take what it needs from AddData.c before returning.
                    Cursor cursor = AddData.db.getPart(PARTS.get(position).ID);
                    if(cursor != null){
                        cursor.moveToFirst();
                        AddData.RESULT_LIST_FROM_FIRST = false;
                        AddData.c = cursor;
                        AddData.Do(getActivity(), 40, 8);
                        cursor.close();
                    }
                    AddData.closeDB();
                }
            })
        );

        fab_add = (FloatingActionButton) view.findViewById(R.id.fab_add);
        // Hidden unless the page is already reported visible; setUserVisibleHint shows it later.
        if (!getUserVisibleHint()) {
            fab_add.hide();
        }
        fab_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddData.Do(getActivity(), 39, 8);
            }
        });

        // Set before refresh and before returning, so any later setUserVisibleHint call can toggle
        // the button.
        isViewInited = true;
        refresh();
        return view;
    }

    @Override
    public void onResume() {
        mTracker.setScreenName("FragmentParts");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        // Skips the database reload when neither the shared parts flag nor the filter asks for
        // one; refresh clears both markers.
        if (AddData.NEED_UPD_F_PART || AppSett.FILTER[1].needUpdateFilter()){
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
    private void refresh(){
        // Both markers are cleared first, so onResume won't reload again until something sets them
        // anew.
        AddData.NEED_UPD_F_PART = false;
        AppSett.FILTER[1].setJustUpdated();

        String SortOption = "name";

        AddData.openDB();
        Cursor cursor = AddData.db.getPartItemFiltered(SortOption, AppSett.FILTER[1].getCondition(), AppSett.FILTER[1].getConditionParams());
        PARTS = new ArrayList<>();
        if (cursor != null) {
            int count = cursor.getCount();
            if (count > 0) {
                cursor.moveToFirst();
                // Walks exactly getCount rows from the first; a null cursor or zero rows leaves
                // PARTS empty, which takes the else branch below.
                for (int i = 0; i < count; i++) {
                    ItemPart PART = new ItemPart();
                    PART.read(cursor,0);
                    PARTS.add(PART);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        AddData.closeDB();
        if(PARTS.size() > 0){
            AddData.info_no_vehicle = false;
            tvError.setVisibility(View.GONE);
            rvItems.setVisibility(View.VISIBLE);
            RecyclerViewAdapterParts adapter = new RecyclerViewAdapterParts(getActivity(), PARTS);
            rvItems.setAdapter(adapter);
            // Restores the row saved by the last tap; it is 0 until a tap happens, so the first
            // load starts at the top.
            rvItems.getLayoutManager().scrollToPosition(selected_position_list);
        }else{
            // An adapter from an earlier load stays attached but hidden behind the error text.
            AddData.info_no_vehicle = true;
            tvError.setVisibility(View.VISIBLE);
            rvItems.setVisibility(View.GONE);
        }
    }
}
