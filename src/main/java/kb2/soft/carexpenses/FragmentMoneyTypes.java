/*
 * Lists the money types stored in the database, ordered by row id. A tap opens the edit screen for
 * that row, and the floating button opens the add screen. refresh reads all rows through
 * AddData.db into MONEYTYPES, sets a new adapter and scrolls back to the remembered row. It runs
 * when the view is created, and again on resume if AddData.NEED_UPD_F_MONEYTYPE is set. The click
 * handler and refresh each open the database with AddData.openDB and close it with closeDB.
 */
package kb2.soft.carexpenses;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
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

import kb2.soft.carexpenses.binder.RecyclerViewAdapterMoneyTypes;
import kb2.soft.carexpenses.common.AddData;
import kb2.soft.carexpenses.custom.RecyclerItemClickListener;
import kb2.soft.carexpenses.obj.ItemMoneyType;

public class FragmentMoneyTypes extends Fragment {

    /**
     * Replaced on every refresh; tap positions index into it.
     */
    private ArrayList<ItemMoneyType> MONEYTYPES;
    /**
     * Lets setUserVisibleHint know that fab_add has been found and can be shown or hidden.
     */
    private boolean isViewInited = false;
    private TextView tvError;
    private RecyclerView rvItems;
    private FloatingActionButton fab_add;
    private Tracker mTracker;

    /**
     * The first completely visible row at the moment of a tap; refresh scrolls back to it after
     * building a new adapter.
     */
    private int selected_position_list = 0;

    public FragmentMoneyTypes() {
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
        rvItems.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Remembered before leaving, so that the list reopens near the same place.
                selected_position_list = ((LinearLayoutManager) rvItems.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
                AddData.openDB();
                // Looks the row up again by the tapped item's ID. The cursor is placed on its
                // first row and published in AddData.c for the AddData.Do call with 34 and 13. It
                // is closed as soon as that call returns.
                Cursor tmpCur = AddData.db.getMoneyType(MONEYTYPES.get(position).ID);
                if (tmpCur != null) {
                    tmpCur.moveToFirst();
                    AddData.RESULT_LIST_FROM_FIRST = false;
                    AddData.c = tmpCur;

                    AddData.Do(getActivity(), 34, 13);
                    tmpCur.close();
                }
                // The database is closed even when no cursor came back.
                AddData.closeDB();
            }
        }));

        fab_add = (FloatingActionButton) view.findViewById(R.id.fab_add);
        // Hidden unless the page is already reported visible; setUserVisibleHint shows it later.
        if (!getUserVisibleHint()) {
            fab_add.hide();
        }
        fab_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddData.Do(getActivity(), 32, 13);
            }
        });

        // Must be set before any later setUserVisibleHint call can use fab_add.
        isViewInited = true;

        refresh();
        return view;
    }

    @Override
    public void onResume() {
        mTracker.setScreenName("FragmentMoneyTypes");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // Another screen can set this flag; refresh clears it.
        if (AddData.NEED_UPD_F_MONEYTYPE) {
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

    private void refresh() {
        // Cleared first so that a later resume does not reload again unless the flag is set anew.
        AddData.NEED_UPD_F_MONEYTYPE = false;
        MONEYTYPES = new ArrayList<>();

        String SortOption = BaseColumns._ID;

        ItemMoneyType MONEYTYPE;

        AddData.openDB();

        // With a null cursor or no rows, MONEYTYPES stays empty and tvError is shown instead of
        // the list.
        Cursor CC = AddData.db.getMoneyTypeSorted(SortOption);

        if (CC != null) {
            int count = CC.getCount();
            if (count > 0) {
                CC.moveToFirst();
                for (int i = 0; i < count; i++) {
                    MONEYTYPE = new ItemMoneyType();
                    MONEYTYPE.read(CC);
                    MONEYTYPES.add(MONEYTYPE);
                    CC.moveToNext();
                }
            }
            CC.close();
        }

        AddData.closeDB();

        if (MONEYTYPES.size() > 0) {
            tvError.setVisibility(View.GONE);
            rvItems.setVisibility(View.VISIBLE);

            RecyclerViewAdapterMoneyTypes adapter = new RecyclerViewAdapterMoneyTypes(getActivity(), MONEYTYPES);
            rvItems.setAdapter(adapter);
            // A new adapter would start at the top; this brings back the row saved at the last
            // tap, which stays 0 until a tap happens.
            rvItems.getLayoutManager().scrollToPosition(selected_position_list);
        } else {
            tvError.setVisibility(View.VISIBLE);
            rvItems.setVisibility(View.GONE);
        }
    }

}
