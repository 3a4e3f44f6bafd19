/*
 * Shows a staggered grid of summary cards for one place (home expense, home fuel, statistics
 * expense or statistics fuel) and keeps it current. rearrangeCard copies the place's cards from
 * AppSett into CARDS, resets their isUpdated flags and builds a fresh adapter. It runs when the
 * view is created, on resume when AddData.NEED_UPD_F_HOME is set, and when the tank menu item
 * cycles. onResume wires the floating buttons and registers a broadcast receiver whose actions
 * depend on place, and onPause unregisters it. On each broadcast, updateView asks the adapter to
 * redraw the cards that say they can update now.
 */
package kb2.soft.carexpenses;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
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

import kb2.soft.carexpenses.cardview.RecyclerViewCards;
import kb2.soft.carexpenses.common.AddData;
import kb2.soft.carexpenses.common.AppSett;
import kb2.soft.carexpenses.dialog.DialogWaypointAdd;
import kb2.soft.carexpenses.obj.ItemCard;
import kb2.soft.carexpenses.obj.ItemExp;
import kb2.soft.carexpenses.tool.UtilView;

public class FragmentHomeLL extends Fragment {
/*
    0 - Home Expense
    1 - Home Fuel

    2 - Statistics Expense
    3 - Statistics Fuel
 */

    int place = 0;

    /**
     * Index into AppSett.StatExpCards or AppSett.StatFuelCards when place is 2 or 3. For the home
     * places it is only passed on to the adapter and to the tune settings.
     */
    int page = 0;

    private FloatingActionButton fab_add, fab_exp, fab_fuel, fab_mileage;
    private DialogWaypointAdd dlgAddWaypoint;

    private TextView tvError;
    private RecyclerView rvItems;

    /**
     * Holds the same ItemCard objects as the AppSett lists, not copies, so the flags changed here
     * are seen through AppSett as well.
     */
    private ArrayList<ItemCard> CARDS = new ArrayList<>();

    private Tracker mTracker;

    /**
     * Flipped by the add button's toggle listener; setUserVisibleHint reads it to show the fuel
     * and mileage buttons again.
     */
    private boolean fab_menu_opened = false;
    /**
     * Set only once onCreateView has found the buttons, because setUserVisibleHint can be called
     * before the view exists and would otherwise touch null buttons.
     */
    private boolean initiated = false;

    /**
     * When false, the tank menu item can appear and the statistics fuel cards get a tank period;
     * the value is also handed to the tune screen as setted_show_param_value.
     */
    private boolean uniq_param = true;
    private boolean show_tank_icon = true;
    /**
     * Cycles 2 → 0 → 1 → 2. The value 2 shows the all-tanks icon, 1 the second-tank icon and 0 the
     * first-tank icon.
     */
    private int tank_number = 2;

    /**
     * Values go into plain fields, not into an arguments Bundle, so a copy that the framework
     * creates again with the empty constructor starts from the field defaults.
     */
    public static FragmentHomeLL newInstance(int input_place, int input_page, boolean input_uniq_param) {
        FragmentHomeLL f = new FragmentHomeLL();
        f.place = input_place;
        f.page = input_page;
        f.uniq_param = input_uniq_param;
        return f;
    }

    /**
     * Same as the three-argument form, but also sets show_tank_icon.
     */
    public static FragmentHomeLL newInstance(int input_place, int input_page, boolean input_uniq_param, boolean input_show_tank_icon) {
        FragmentHomeLL f = new FragmentHomeLL();
        f.place = input_place;
        f.page = input_page;
        f.uniq_param = input_uniq_param;
        f.show_tank_icon = input_show_tank_icon;
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Without this call the framework would not call onCreateOptionsMenu or
        // onOptionsItemSelected for this fragment.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Builds a new manager so the column count from UtilView follows the new orientation.
        // rvItems can still be null if the configuration changes before onCreateView.
        StaggeredGridLayoutManager llm = new StaggeredGridLayoutManager(UtilView.getDisplayColumns(getActivity()), StaggeredGridLayoutManager.VERTICAL);

        if (rvItems != null) {
            rvItems.setLayoutManager(llm);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_home_menu, menu);

        // The tank item shows only when uniq_param is false and the current vehicle has at least
        // one tank; its icon uses the same tank_number mapping as the click handler.
        if (!uniq_param && AddData.CURRENT_VEH.TANK_COUNT > 0) {
            menu.findItem(R.id.fragment_stat_fuel_menu_tank).setVisible(true);
            menu.findItem(R.id.fragment_stat_fuel_menu_tank).setIcon(tank_number == 2 ? R.drawable.ic_action_tank_all : tank_number == 1 ? R.drawable.ic_action_tank_second : R.drawable.ic_action_tank_first);
        } else {
            menu.findItem(R.id.fragment_stat_fuel_menu_tank).setVisible(false);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.fragment_home_menu_tune:
                // Puts this card set's place, page, zeroed dates and uniq_param into AddData's
                // shared fields before calling AddData.Do with 45 and 19.
                AddData.setted_card_place = place;
                AddData.setted_card_order = page;
                AddData.setted_card_start_date = 0;
                AddData.setted_card_final_date = 0;
                AddData.setted_show_param_value = uniq_param;
                AddData.Do(getActivity(), 45, 19);
                break;
            case R.id.fragment_stat_fuel_menu_tank:
                // Example: from 2 the value becomes 3, which wraps to 0; the next taps give 1 and
                // then 2 again.
                tank_number++;
                if (tank_number > 2) {
                    tank_number = 0;
                }
                item.setIcon(tank_number == 2 ? R.drawable.ic_action_tank_all : tank_number == 1 ? R.drawable.ic_action_tank_second : R.drawable.ic_action_tank_first);
                // Rebuilds the grid so that, for place 3, the new tank_number reaches set_period.
                rearrangeCard();
                break;
        }
        // Returns the superclass result, so this method does not report the item as handled
        // itself.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home_rv, container, false);

        // The cast requires the application object to be an ApplicationAnalytics.
        ApplicationAnalytics application = (ApplicationAnalytics) getActivity().getApplication();
        mTracker = application.getDefaultTracker();

        rvItems = (RecyclerView) view.findViewById(R.id.rvItems);

        tvError = (TextView) view.findViewById(R.id.tvError);
        tvError.setVisibility(View.GONE);
        // tvError is shown only when there are no cards; tapping it sets place and a zero param,
        // then makes the same AddData.Do call as the tune item.
        tvError.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddData.setted_card_place = place;
                AddData.setted_card_param = 0;
                AddData.Do(getActivity(), 45, 19);
            }
        });

        fab_add = (FloatingActionButton) view.findViewById(R.id.fab_add);
        fab_exp = (FloatingActionButton) view.findViewById(R.id.fab_exp);
        fab_fuel = (FloatingActionButton) view.findViewById(R.id.fab_fuel);
        fab_mileage = (FloatingActionButton) view.findViewById(R.id.fab_mileage);

        // All four buttons start hidden; onResume and setUserVisibleHint decide whether the add
        // button appears.
        fab_add.hide();
        fab_exp.hide();
        fab_fuel.hide();
        fab_mileage.hide();

        initiated = true;

        // Must run after rvItems and tvError are assigned, because rearrangeCard uses both.
        rearrangeCard();

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The flag keeps the receiver registered only between onResume and onPause, and prevents
        // unregistering it twice.
        if (br_registered) {
            getActivity().unregisterReceiver(br);
            br_registered = false;
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        if (initiated) {
            // Only shows buttons, never hides them. On places other than 2 the add button
            // reappears, and fuel and mileage reappear as well if the menu was left open.
            if (isVisibleToUser && place != 2) {
                fab_add.show();
                if (fab_menu_opened) {
                    fab_fuel.show();
                    fab_mileage.show();
                }
            }
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Sends one screen-view hit on every resume.
        mTracker.setScreenName("FragmentHomeCards");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // Another screen can set the flag while this one is paused; clearing it is left to
        // rearrangeCard.
        if (AddData.NEED_UPD_F_HOME) {
            rearrangeCard();
        }

        // onPause clears br_registered, so every resume after a pause creates new listeners, a new
        // dialog and a new receiver.
        if (!br_registered) {

            View.OnClickListener doubleOnClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Opening shows the expense, fuel and mileage buttons. Closing hides all three
                    // secondary buttons. The rotation animation follows the direction of the
                    // toggle.
                    fab_menu_opened = !fab_menu_opened;

                    if (fab_menu_opened) {
                        fab_add.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.rotate_right));
                        fab_exp.show();
                        fab_fuel.show();
                        fab_mileage.show();
                    } else {
                        fab_add.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.rotate_left));
                        fab_exp.hide();
                        fab_fuel.hide();
                        fab_mileage.hide();
                    }

                }
            };

            View.OnClickListener addExpOnClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // callOnClick runs the toggle listener, which closes the open menu before the
                    // add screen starts.
                    fab_add.callOnClick();
                    // Puts a fresh expense with default pattern values into AddData.EXP before
                    // AddData.Do is called with 7 and 3.
                    AddData.EXP = new ItemExp();
                    AddData.EXP.initDefaultPat();
                    AddData.Do(getActivity(), 7, 3);
                }
            };
            View.OnClickListener addFuelOnClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fab_add.callOnClick();
                    AddData.Do(getActivity(), 1, 4);
                }
            };

            // The dialog is created again on each registration and has no target fragment.
            dlgAddWaypoint = new DialogWaypointAdd();
            dlgAddWaypoint.setTargetFragment(null, 0);
            View.OnClickListener addWaypointOnClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fab_add.callOnClick();
                    dlgAddWaypoint.show(getFragmentManager(), "dlgAddWaypoint");
                }
            };

            // Every matching broadcast leads to updateView.
            br = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    updateView();
                }
            };
            // Every place listens for the two fuel actions. Place 0 adds the expense, event and
            // expense-chart actions, place 2 adds expense and expense-chart, and places 1 and 3
            // add none.
            IntentFilter intentFilter = new IntentFilter("kb2.soft.carexpenses.service_back_broadcast_fuel");
            intentFilter.addAction("kb2.soft.carexpenses.service_back_broadcast_fuel_charts");

            // Places 0, 1 and 3 get the same button wiring; place 2 keeps the add button hidden.
            switch (place) {
                case 0:
                    fab_add.setOnClickListener(doubleOnClick);
                    fab_exp.setOnClickListener(addExpOnClick);
                    fab_fuel.setOnClickListener(addFuelOnClick);
                    fab_mileage.setOnClickListener(addWaypointOnClick);

                    intentFilter.addAction("kb2.soft.carexpenses.service_back_broadcast_exp");
                    intentFilter.addAction("kb2.soft.carexpenses.service_back_broadcast_event");
                    intentFilter.addAction("kb2.soft.carexpenses.service_back_broadcast_exp_charts");

                    fab_add.show();
                    break;
                case 1:
                case 3:
                    fab_add.setOnClickListener(doubleOnClick);
                    fab_exp.setOnClickListener(addExpOnClick);
                    fab_fuel.setOnClickListener(addFuelOnClick);
                    fab_mileage.setOnClickListener(addWaypointOnClick);

                    fab_add.show();
                    break;
                case 2:
                    fab_add.hide();

                    intentFilter.addAction("kb2.soft.carexpenses.service_back_broadcast_exp");
                    intentFilter.addAction("kb2.soft.carexpenses.service_back_broadcast_exp_charts");
                    break;

            }

            // Registered on the activity, so it must be unregistered in onPause with that same
            // activity.
            getActivity().registerReceiver(br, intentFilter);
            br_registered = true;
        }
    }

    private boolean br_registered = false;
    private BroadcastReceiver br;

    /**
     * Rebuilds the whole grid from AppSett for the current place. rvItems must already be set, and
     * for places 2 and 3 page must be a valid index of the statistics array.
     */
    private void rearrangeCard() {

        // Cleared first, so onResume and updateView do not rebuild again until another screen sets
        // the flag.
        AddData.NEED_UPD_F_HOME = false;

        CARDS.clear();

        // Removes the old views, adapter and layout manager, so that the rebuild starts from an
        // empty RecyclerView.
        rvItems.removeAllViews();
        rvItems.setAdapter(null);
        rvItems.setLayoutManager(null);

        switch (place) {
            case 0:
                for (ItemCard tmpCard : AppSett.HomeExpCards.CARDS) {
                    CARDS.add(tmpCard);
                }
                break;
            case 1:
                for (ItemCard tmpCard : AppSett.HomeFuelCards.CARDS) {
                    CARDS.add(tmpCard);
                }
                break;
            case 2:
                for (ItemCard tmpCard : AppSett.StatExpCards[page].CARDS) {
                    CARDS.add(tmpCard);
                }
                break;
            case 3:
                if (!uniq_param) {
                    // The vehicle's tank count decides the period. Example: with TANK_COUNT 0 the
                    // period is 0 whatever tank_number is; with tanks and tank_number 1 it is 1.
                    AppSett.StatFuelCards[page].set_period(AddData.CURRENT_VEH.TANK_COUNT > 0 ? tank_number : 0);
                }
                for (ItemCard tmpCard : AppSett.StatFuelCards[page].CARDS) {
                    CARDS.add(tmpCard);
                }
                break;
        }

        // CARDS is never null here, so only the size matters: the grid is shown when there are
        // cards, otherwise tvError.
        if (CARDS != null && CARDS.size() > 0) {
            rvItems.setVisibility(View.VISIBLE);
            tvError.setVisibility(View.GONE);

            // Resets the flag on the shared AppSett cards, so updateView will treat each card as
            // not yet updated.
            for (int i = 0; i < CARDS.size(); i++) {
                CARDS.get(i).isUpdated = false;
            }

            StaggeredGridLayoutManager llm = new StaggeredGridLayoutManager(UtilView.getDisplayColumns(getActivity()), StaggeredGridLayoutManager.VERTICAL);
            rvItems.setLayoutManager(llm);
            RecyclerViewCards adapter = new RecyclerViewCards(rvItems, getActivity(), CARDS, true, place, page);
            rvItems.setAdapter(adapter);
        } else {
            tvError.setVisibility(View.VISIBLE);
            rvItems.setVisibility(View.GONE);
        }
    }

    /**
     * Called for each broadcast. It rebuilds first if a rebuild is pending, then refreshes single
     * cards.
     */
    private void updateView() {

        if (AddData.NEED_UPD_F_HOME) {
            rearrangeCard();
        }

        // Adapter positions match CARDS indexes because the adapter was built from this list. Only
        // cards that are not yet updated and report canUpdatedNow get notifyItemChanged.
        if (rvItems.getAdapter() != null && CARDS != null && CARDS.size() > 0) {
            for (int i = 0; i < CARDS.size(); i++) {
                if (!CARDS.get(i).isUpdated && CARDS.get(i).canUpdatedNow()) {
                    rvItems.getAdapter().notifyItemChanged(i);
                }
            }
        }

        // Shows the add button again after a data change, except on place 2.
        if (place != 2) {
            fab_add.show();
        }
    }
}
