/*
 * Lists notes from the database, filtered by vehicle through AppSett.FILTER[4] and sorted by the
 * note column. A tap opens the edit screen for that note, and the floating button opens the add
 * screen. The menu shows a DialogFilterExp created with 4, with this fragment as its target.
 * refresh runs when the view is created, and on resume when AddData.NEED_UPD_F_NOTE is set or the
 * filter reports needUpdateFilter. Unlike the money type list, the add button is not hidden when
 * the view is built.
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

import kb2.soft.carexpenses.binder.RecyclerViewAdapterNotes;
import kb2.soft.carexpenses.common.AddData;
import kb2.soft.carexpenses.common.AppSett;
import kb2.soft.carexpenses.custom.RecyclerItemClickListener;
import kb2.soft.carexpenses.dialog.DialogFilterExp;
import kb2.soft.carexpenses.obj.ItemNote;

public class FragmentNotes extends Fragment {

    /**
     * Replaced on every refresh; tap positions index into it.
     */
    private ArrayList<ItemNote> NOTES;
    private boolean isViewInited = false;
    private TextView tvError;
    private RecyclerView rvItems;
    private FloatingActionButton fab_add;
    private Tracker mTracker;

    /**
     * The first completely visible row at the moment of a tap; refresh scrolls back to it.
     */
    private int selected_position_list = 0;

    public FragmentNotes() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Needed so that the framework calls the menu methods for this fragment.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_note_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.fragment_note_menu_view:
                // The dialog targets this fragment with request code 0 and is shown through the
                // activity's support fragment manager.
                DialogFilterExp dialog = DialogFilterExp.newInstance(4);
                dialog.setTargetFragment(this, 0);
                dialog.show(getActivity().getSupportFragmentManager(), "dlgNotePopupFilter");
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
        rvItems.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Remembered before leaving, so that the list reopens near the same place.
                selected_position_list = ((LinearLayoutManager) rvItems.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
                AddData.openDB();
                // Looks the note up again by the tapped item's ID. The cursor is placed on its
                // first row and put in AddData.c for the AddData.Do call with 43 and 9, then
                // closed once that call returns.
                Cursor tmpCur = AddData.db.getNote(NOTES.get(position).ID);
                if (tmpCur != null) {
                    tmpCur.moveToFirst();
                    AddData.RESULT_LIST_FROM_FIRST = false;
                    AddData.c = tmpCur;

                    AddData.Do(getActivity(), 43, 9);
                    tmpCur.close();
                }
                AddData.closeDB();
            }
        }));

        // Not hidden here, so the button shows until setUserVisibleHint reports the page as not
        // visible.
        fab_add = (FloatingActionButton) view.findViewById(R.id.fab_add);
        fab_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddData.Do(getActivity(), 42, 9);
            }
        });

        isViewInited = true;

        refresh();
        return view;
    }

    @Override
    public void onResume() {
        mTracker.setScreenName("FragmentNotes");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // Reloads either when another screen marked the notes as changed or when filter 4 reports
        // that it needs an update.
        if (AddData.NEED_UPD_F_NOTE || AppSett.FILTER[4].needUpdateFilter()) {
            refresh();
        }

        super.onResume();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Does nothing before onCreateView has found fab_add.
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
        // Clears the change flag and marks the filter as just updated before the query runs, so
        // the next resume only reloads after a new change.
        AddData.NEED_UPD_F_NOTE = false;
        AppSett.FILTER[4].setJustUpdated();
        NOTES = new ArrayList<>();

        String SortOption = "note";
        // Two inclusive vehicle ranges joined by OR: a note is listed if its vehicle falls in
        // either range. Example: ranges 1–1 and 3–5 keep vehicles 1, 3, 4 and 5. The four values
        // below bind to the placeholders in this order.
        String SelectionOption = "( vehicle >= ? AND vehicle <= ? ) OR ( vehicle >= ? AND vehicle <= ? )";
        String[] ConditionOption = {String.valueOf(AppSett.FILTER[4].FILTER_VEHICLE_MIN_0),
                String.valueOf(AppSett.FILTER[4].FILTER_VEHICLE_MAX_0),
                String.valueOf(AppSett.FILTER[4].FILTER_VEHICLE_MIN_1),
                String.valueOf(AppSett.FILTER[4].FILTER_VEHICLE_MAX_1)};

        ItemNote NOTE;

        AddData.openDB();

        // With a null cursor or no rows, NOTES stays empty and tvError is shown.
        Cursor CC = AddData.db.getNoteFilteredSorted(SortOption, SelectionOption, ConditionOption);

        if (CC != null) {
            int count = CC.getCount();
            if (count > 0) {
                CC.moveToFirst();
                for (int i = 0; i < count; i++) {
                    NOTE = new ItemNote();
                    NOTE.read(CC);
                    NOTES.add(NOTE);
                    CC.moveToNext();
                }
            }
            CC.close();
        }

        AddData.closeDB();

        if (NOTES.size() > 0) {
            tvError.setVisibility(View.GONE);
            rvItems.setVisibility(View.VISIBLE);

            RecyclerViewAdapterNotes adapter = new RecyclerViewAdapterNotes(getActivity(), NOTES);
            rvItems.setAdapter(adapter);
            // A new adapter would start at the top; this brings back the row saved at the last
            // tap.
            rvItems.getLayoutManager().scrollToPosition(selected_position_list);
        } else {
            tvError.setVisibility(View.VISIBLE);
            rvItems.setVisibility(View.GONE);
        }
    }

}
