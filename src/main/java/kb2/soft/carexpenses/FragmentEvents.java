/*
 * Shows a list of events in a RecyclerView, where each event comes either from a pattern or from a
 * note. In card mode the list comes from the card's calculated events; otherwise it is read from
 * the database and filtered by filter slot 5. onResume registers a broadcast receiver and rebuilds
 * the list, and onPause unregisters it. Tapping a row loads the matching pattern or note into the
 * shared AddData cursor before opening it. The main floating button toggles two smaller buttons
 * that start creating a pattern or a note.
 */
package kb2.soft.carexpenses;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

import kb2.soft.carexpenses.binder.RecyclerViewAdapterEvents;
import kb2.soft.carexpenses.common.AddData;
import kb2.soft.carexpenses.common.AppSett;
import kb2.soft.carexpenses.custom.RecyclerItemClickListener;
import kb2.soft.carexpenses.dialog.DialogFilterExp;
import kb2.soft.carexpenses.obj.ItemCard;
import kb2.soft.carexpenses.obj.ItemEvent;

public class FragmentEvents extends Fragment {
    // google analytics
    private Tracker mTracker;

    private FloatingActionButton fab_add, fab_pattern, fab_note;
    private TextView tvError;
    private RecyclerView rvItems;
    private BroadcastReceiver br;
    private ArrayList<ItemEvent> EVENTS;
    private ItemCard cardInstance;
    /**
     * isViewInited guards setUserVisibleHint, which can run before onCreateView has assigned the
     * buttons.
     */
    private boolean fab_menu_opened = false, isViewInited = false;
    /**
     * Records the first fully visible row when a row is tapped, so the rebuilt list scrolls back
     * to it.
     */
    private int selected_position_list = 0;
    /**
     * Pairs registerReceiver in onResume with unregisterReceiver in onPause, so the receiver is
     * never registered or unregistered twice.
     */
    private boolean br_registered = false;
    /**
     * When true, the list comes from cardInstance and the vehicle and category filter is not
     * applied.
     */
    private boolean sourceDataIsCard = false;

    public FragmentEvents() {
    }

    /**
     * A non-null card selects card mode; with null, the fragment lists filtered database events.
     */
    public static FragmentEvents newInstance(ItemCard input_card, boolean updatable) {
        FragmentEvents frag = new FragmentEvents();
        frag.sourceDataIsCard = input_card != null;
        frag.cardInstance = input_card;
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Without this call, onCreateOptionsMenu is never invoked for this fragment.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_event_menu, menu);
        // The filter action is hidden in card mode because refresh ignores FILTER[5] there.
        menu.findItem(R.id.fragment_event_menu_view).setVisible(!sourceDataIsCard);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.fragment_event_menu_view) {
            // Uses index 5, the same filter slot that refresh reads; the target fragment lets the
            // dialog report back to this fragment.
            DialogFilterExp dialog = DialogFilterExp.newInstance(5);
            dialog.setTargetFragment(FragmentEvents.this, 0);
            dialog.show(getActivity().getSupportFragmentManager(), "dlgEventPopupFilter");
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recyclerview_fab_3_events,
                container, false);

        // google analytics
        ApplicationAnalytics application = (ApplicationAnalytics) getActivity().getApplication();
        mTracker = application.getDefaultTracker();

        tvError = (TextView) view.findViewById(R.id.tvError);
        rvItems = (RecyclerView) view.findViewById(R.id.rvItems);
        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        rvItems.setLayoutManager(llm);

        rvItems.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Cursor c;
                // Captured before opening the item, so the refresh that follows restores this
                // scroll position.
                selected_position_list = ((LinearLayoutManager) rvItems.getLayoutManager()).findFirstCompletelyVisibleItemPosition();

                AddData.openDB();
                // EVENT_SRC 0 marks a pattern-based event, and any other value is treated as a
                // note.
                if (EVENTS.get(position).EVENT_SRC == 0) {
                    c = AddData.db.getPat(EVENTS.get(position).ID_PATTERN);
                    if (c != null) {
                        c.moveToFirst();
                        // The cursor is passed through static AddData state and closed as soon as
                        // Do returns, so Do must read what it needs before returning.
                        AddData.RESULT_LIST_FROM_FIRST = false;
                        AddData.c = c;
                        AddData.Do(getActivity(), 19, 6);
                        c.close();
                    }
                } else {
                    c = AddData.db.getNote(EVENTS.get(position).ID_NOTE);
                    if (c != null) {
                        c.moveToFirst();
                        AddData.RESULT_LIST_FROM_FIRST = false;
                        AddData.c = c;
                        AddData.Do(getActivity(), 43, 9);
                        c.close();
                    }
                }
                // Closed in every case, including when the lookup returned null.
                AddData.closeDB();
            }
        }));

        fab_add = (FloatingActionButton) view.findViewById(R.id.fab_add);
        // The starting state shows only the main button, with the secondary buttons collapsed,
        // matching fab_menu_opened = false.
        fab_add.show();
        fab_pattern = (FloatingActionButton) view.findViewById(R.id.fab_pattern);
        fab_pattern.hide();
        fab_note = (FloatingActionButton) view.findViewById(R.id.fab_note);
        fab_note.hide();

        fab_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips the state, and the rotation animation is chosen from the new
                // state: right when opening, left when closing.
                fab_menu_opened = !fab_menu_opened;

                if (fab_menu_opened) {
                    fab_add.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.rotate_right));
                    fab_pattern.show();
                    fab_note.show();
                } else {
                    fab_add.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.rotate_left));
                    fab_pattern.hide();
                    fab_note.hide();
                }

            }
        });

        fab_pattern.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The secondary buttons are only visible while the menu is open, so this click
                // collapses the menu before starting the creation flow.
                fab_add.callOnClick();
                AddData.Do(getActivity(), 16, 6);
            }
        });

        fab_note.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fab_add.callOnClick();
                AddData.Do(getActivity(), 42, 9);
            }
        });

        isViewInited = true;

        return view;
    }

    @Override
    public void onPause() {
        if (br_registered) {
            getActivity().unregisterReceiver(br);
            br_registered = false;
        }
        super.onPause();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // When the page is hidden, all three buttons are hidden; when it becomes visible again,
        // only the main button returns, so the menu looks collapsed.
        if (isViewInited) {
            if (isVisibleToUser) {
                fab_add.show();
            } else {
                fab_add.hide();
                fab_pattern.hide();
                fab_note.hide();
            }
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onResume() {
        super.onResume();

        // google analytics
        mTracker.setScreenName("FragmentEvents");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        if (AddData.NEED_UPD_F_EVENT || AppSett.FILTER[5].needUpdateFilter()) refresh();

        if (!br_registered) {
            // A new receiver is created on each resume because onPause unregisters the old one;
            // each broadcast with this action rebuilds the list.
            br = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    refresh();
                }
            };
            IntentFilter intFilt = new IntentFilter("kb2.soft.carexpenses.service_back_broadcast_event");
            getActivity().registerReceiver(br, intFilt);
            br_registered = true;
        }
        // Runs on every resume, even when the update flags checked above are false.
        refresh();
    }

    private void refresh() {
        // While NEED_RECALC_EVENT is set, nothing is rebuilt and the previous list and visibility
        // stay as they were.
        if (!AddData.NEED_RECALC_EVENT) {
            AddData.NEED_UPD_F_EVENT = false;

            if (sourceDataIsCard) {
                // Card mode asks the calculator for events by the card's param and does not open
                // the database here.
                EVENTS = AddData.calcEvent.getEvents(cardInstance.param, false);
            } else {
                AppSett.FILTER[5].setJustUpdated();

                String SortOption = " e._id";
                // A vehicle passes if it falls in either inclusive range; for example, with ranges
                // 1..3 and 7..7, vehicles 2 and 7 pass but 5 does not.
                String SelectionOption = "( e.vehicle >= ? AND e.vehicle <= ? )" +
                        " OR ( e.vehicle >= ? AND e.vehicle <= ? )";
                // The argument order must match the four placeholders: first the min and max of
                // range 0, then those of range 1.
                String[] ConditionOption = new String[]{
                        String.valueOf(AppSett.FILTER[5].FILTER_VEHICLE_MIN_0),
                        String.valueOf(AppSett.FILTER[5].FILTER_VEHICLE_MAX_0),
                        String.valueOf(AppSett.FILTER[5].FILTER_VEHICLE_MIN_1),
                        String.valueOf(AppSett.FILTER[5].FILTER_VEHICLE_MAX_1)};

                // A fresh list is built on each refresh, so events removed from the database drop
                // out.
                EVENTS = new ArrayList<>();

                AddData.openDB();

                Cursor c = AddData.db.getEventFiltered(SortOption, SelectionOption, ConditionOption);
                if (c != null) {
                    int count = c.getCount();
                    if (count > 0) {
                        c.moveToFirst();
                        for (int i = 0; i < count; i++) {
                            ItemEvent EVENT = new ItemEvent();
                            EVENT.read(c);
                            // The note, pattern and category details are loaded before filtering,
                            // because the filter test reads EVENT.PAT.CAT.ID.
                            EVENT.updateNoteInfo();
                            EVENT.updatePatInfo();
                            EVENT.PAT.updateCatInfo();
                            EVENT.loadFields();

                            // Pattern events pass when their category is included; note events
                            // pass when category 0 is included. For example, if only category 0 is
                            // included, the list shows notes but no pattern events.
                            if ((AppSett.FILTER[5].checkExpIncluding(EVENT.PAT.CAT.ID) && EVENT.EVENT_SRC == 0) ||
                                    (AppSett.FILTER[5].checkExpIncluding(0) && EVENT.EVENT_SRC == 1)) {
                                EVENTS.add(EVENT);
                            }
                            // The cursor advances once per row, so it visits exactly count rows.
                            c.moveToNext();
                        }
                    }
                    c.close();
                }
                AddData.closeDB();
            }

            // An empty result shows tvError in place of the list.
            if (EVENTS.size() > 0) {
                // show objects data
                tvError.setVisibility(View.GONE);
                rvItems.setVisibility(View.VISIBLE);

                // A new adapter is set on each refresh, which resets scrolling, so the saved
                // position is applied right after.
                RecyclerViewAdapterEvents adapter = new RecyclerViewAdapterEvents(getActivity(), EVENTS);
                rvItems.setAdapter(adapter);
                rvItems.getLayoutManager().scrollToPosition(selected_position_list);
            } else {
                // show error
                tvError.setVisibility(View.VISIBLE);
                rvItems.setVisibility(View.GONE);
            }
        }
    }
}
