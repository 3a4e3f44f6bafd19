/*
 * Shows the fuel types stored in the database, sorted by _id, in a RecyclerView. Tapping a row
 * loads it into AddData.c and passes it to AddData.Do, and the add button calls AddData.Do with a
 * different code. refresh rebuilds the list and adapter when the view is created, and again on
 * resume when AddData.NEED_UPD_F_FUELTYPE is set. The add button is shown only while the page is
 * reported visible.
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

import kb2.soft.carexpenses.binder.RecyclerViewAdapterFuelTypes;
import kb2.soft.carexpenses.common.AddData;
import kb2.soft.carexpenses.custom.RecyclerItemClickListener;
import kb2.soft.carexpenses.obj.ItemFuelType;

public class FragmentFuelTypes extends Fragment {

    private RecyclerView rvItems;
    private TextView tvError;
    private FloatingActionButton fab_add;
    /**
     * Set once the views exist, so setUserVisibleHint does not touch fab_add while it is still
     * null.
     */
    private boolean isViewInited = false;
    /**
     * First fully visible row before a type is opened; refresh scrolls back to it.
     */
    private int selected_position_list = 0;
    private Tracker mTracker;

    /**
     * Replaced as a whole on each refresh; taps index into it, so positions match the adapter
     * built from it.
     */
    private ArrayList<ItemFuelType> FUELTYPES;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_recyclerview_fab,
                container, false);
        ApplicationAnalytics application = (ApplicationAnalytics) getActivity().getApplication();
        mTracker = application.getDefaultTracker();
        tvError = (TextView) view.findViewById(R.id.tvError);
        rvItems = (RecyclerView) view.findViewById(R.id.rvItems);
        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        rvItems.setLayoutManager(llm);
        rvItems.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // save current position
                selected_position_list = ((LinearLayoutManager)rvItems.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
                AddData.openDB();
                // The cursor goes to AddData.Do through AddData.c and is closed right after that
                // call returns.
                Cursor cursor = AddData.db.getFuelType(FUELTYPES.get(position).ID);
                if (cursor != null) {
                    cursor.moveToFirst();
                    AddData.RESULT_LIST_FROM_FIRST = false;
                    AddData.c = cursor;
                    AddData.Do(getActivity(), 30, 12);
                    cursor.close();
                }
                AddData.closeDB();
            }
        }));
        fab_add = (FloatingActionButton) view.findViewById(R.id.fab_add);
        // Stays hidden unless the page is already reported visible.
        if (!getUserVisibleHint()) {
            fab_add.hide();
        }
        fab_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddData.Do(getActivity(), 28, 12);
            }
        });
        isViewInited = true;
        // Runs after isViewInited is set, so the list is filled as soon as the view is created.
        refresh();
        return view;
    }

    @Override
    public void onResume(){
        mTracker.setScreenName("FragmentFuelTypes");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        // A resume reloads only when the flag asks for it; otherwise the list from the last
        // refresh stays.
        if (AddData.NEED_UPD_F_FUELTYPE){
            refresh();
        }
        super.onResume();
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        // Calls made before onCreateView only reach the superclass.
        if (isViewInited) {
            if (visible) {
                fab_add.show();
            } else {
                fab_add.hide();
            }
        }
        super.setUserVisibleHint(visible);
    }

    private void refresh() {
        // The flag is cleared before reading, so the next resume does not reload again unless it
        // is set anew.
        AddData.NEED_UPD_F_FUELTYPE = false;
        FUELTYPES = new ArrayList<ItemFuelType>();

        AddData.openDB();
        String SortOption = "_id";
        Cursor cursor = AddData.db.getFuelTypeSorted(SortOption);
        if (cursor != null) {
            // Walks exactly count rows; read fills each item from the cursor's current row before
            // moveToNext advances it.
            int count = cursor.getCount();
            if (count > 0) {
                cursor.moveToFirst();
                for (int i = 0; i < count; i++) {
                    ItemFuelType FUELTYPE = new ItemFuelType();
                    FUELTYPE.read(cursor);
                    FUELTYPES.add(FUELTYPE);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        AddData.closeDB();

        // An empty result shows tvError in place of the list.
        if (FUELTYPES.size() > 0) {
            tvError.setVisibility(View.GONE);
            rvItems.setVisibility(View.VISIBLE);
            RecyclerViewAdapterFuelTypes adapter = new RecyclerViewAdapterFuelTypes(getActivity(), FUELTYPES);
            rvItems.setAdapter(adapter);
            // Brings the row saved before the last tap back into view after the rebind.
            rvItems.getLayoutManager().scrollToPosition(selected_position_list);
        } else {
            tvError.setVisibility(View.VISIBLE);
            rvItems.setVisibility(View.GONE);
        }
    }
}
