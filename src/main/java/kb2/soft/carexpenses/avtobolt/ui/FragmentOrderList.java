/*
 * Lists the orders held in AddData.ORDERS and opens the chosen one in ActivityOrder. refresh
 * rebuilds the list, or shows the error text when there are none, and runs on view creation, on
 * every resume and on two broadcasts. It also offers an undo snackbar whenever the current
 * AddData.ORDER is marked deleted. Tapping an order makes it the shared AddData.ORDER in edit
 * mode, logs an analytics event and starts the order screen. The add button calls AddData.Do and
 * is hidden when offline.
 */
package kb2.soft.carexpenses.avtobolt.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;

import kb2.soft.carexpenses.R;
import kb2.soft.carexpenses.avtobolt.binder.RecyclerViewAdapterOrders;
import kb2.soft.carexpenses.avtobolt.content.AddData;
import kb2.soft.carexpenses.avtobolt.content.ItemOrder;
import kb2.soft.carexpenses.custom.RecyclerItemClickListener;

public class FragmentOrderList extends Fragment {

    /**
     * First fully visible row at the time of the last tap. refresh scrolls back to it after a new
     * adapter is set.
     */
    private int selected_position_list = 0;
    private RecyclerView rvItems;
    private TextView tvError;

    BroadcastReceiver br;

    // Create
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(false);
        super.onCreate(savedInstanceState);
    }

    // Constructor
    public FragmentOrderList() {

    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_recyclerview_fab, container, false);

        tvError = (TextView) rootView.findViewById(R.id.tvError);

        rvItems = (RecyclerView) rootView.findViewById(R.id.rvItems);
        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        rvItems.setLayoutManager(llm);

        rvItems.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                LinearLayoutManager LayoutManager = (LinearLayoutManager) rvItems.getLayoutManager();
                // Saved before the screen changes, so that refresh, which runs again in onResume,
                // can restore the scroll position.
                selected_position_list = LayoutManager.findFirstCompletelyVisibleItemPosition();

                // The touch position indexes ORDERS directly, which matches the rows because
                // refresh builds the adapter from that same list.
                AddData.ORDER = AddData.ORDERS.get(position);
                ((ItemOrder)AddData.ORDER).ADD_NO_EDIT = false;

                // Example: an order ID_API of 12 and a user ID_API of 7 give the action
                // oi[12]ui[7].
                String what = AddData.ORDER.ID_API + "]ui[" + AddData.USER.ID_API;
                int how = 0;

                String prepared_eventString = "oi[" + what + "]";

                AddData.mTracker.send(new HitBuilders.EventBuilder().setCategory("r_OrderShow").setAction(prepared_eventString).setValue(how).build());

                Intent intent = new Intent(getContext(), ActivityOrder.class);
                getContext().startActivity(intent);
            }
        }));

        FloatingActionButton fab_add = (FloatingActionButton) rootView.findViewById(R.id.fab_add);
        fab_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AddData.Do(getContext(), 1, 3);
            }
        });

        // Checked once per view creation; going online later does not show the button until the
        // view is rebuilt.
        if (!AddData.isOnline()) {fab_add.hide();}

        refresh();

        // Refreshes on either action. It is registered on the activity here and removed in
        // onDestroyView, so each created view pairs with one destroyed view.
        br = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refresh();
            }
        };
        IntentFilter intentFilter = new IntentFilter("BROADCAST_ACTION_ORDER_ADDED");
        intentFilter.addAction("BROADCAST_NEED_UPDATE_USER_EVENTS");
        getActivity().registerReceiver(br, intentFilter);

        return rootView;
    }

    @Override
    public void onResume() {
        // Runs on every return to this screen, so changes made in ActivityOrder appear, including
        // a deletion that brings up the undo snackbar.
        refresh();
        super.onResume();
    }

    private void refresh() {

        if (AddData.ORDERS != null && AddData.ORDERS.size() > 0) {
            tvError.setVisibility(View.GONE);
            rvItems.setVisibility(View.VISIBLE);
            // A new adapter is set on each refresh, so the saved position is reapplied right
            // after.
            RecyclerViewAdapterOrders adapter = new RecyclerViewAdapterOrders(getActivity(), AddData.ORDERS);
            rvItems.setAdapter(adapter);
            rvItems.getLayoutManager().scrollToPosition(selected_position_list);
        } else {
            tvError.setVisibility(View.VISIBLE);
            rvItems.setVisibility(View.GONE);
        }

        // The snackbar shows while DELETED is set. The flag is cleared either by undo or by
        // onDismissed, so a later refresh does not offer undo again for the same order.
        if (AddData.ORDER.DELETED) {
            Snackbar snackbar = Snackbar.make(rvItems, R.string.order_deleted, Snackbar.LENGTH_LONG)
                    .setAction(R.string.cancel, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Clearing the flag first means onDismissed, which fires when this
                            // snackbar closes after the action, finds nothing to clean up and
                            // keeps the images.
                            AddData.ORDER.DELETED = false;
                            AddData.ORDER.add();
                            AddData.USER.update();
                            AddData.Do(getContext(), 0, 5);
                            Snackbar snackbar = Snackbar.make(rvItems, R.string.order_restored, Snackbar.LENGTH_SHORT);
                            View sbView = snackbar.getView();
                            sbView.setBackgroundColor(AddData.color_card);
                            TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                            textView.setTextColor(AddData.color_text_large);
                            snackbar.show();
                        }
                    })
                    .setCallback(new Snackbar.Callback() {

                        @Override
                        public void onDismissed(Snackbar snackbar, int event) {
                            // Images are removed only if the deletion was not undone before the
                            // snackbar closed. A snackbar replaced by a newer one leaves this to
                            // the newer one.
                            if (event != Snackbar.Callback.DISMISS_EVENT_CONSECUTIVE && AddData.ORDER.DELETED) {
                                AddData.ORDER.DELETED = false;
                                // Example: order 12 and user 7 give oi:12|ui7, a different format
                                // from the tap event's oi[12]ui[7].
                                String what = AddData.ORDER.ID_API + "|ui" + AddData.USER.ID_API;
                                int how = 0;
                                String prepared_eventString = "oi:" + what;
                                AddData.mTracker.send(new HitBuilders.EventBuilder().setCategory("r_OrderDeleted").setAction(prepared_eventString).setValue(how).build());
                                AddData.ORDER.deleteImages();
                            }
                        }
                        @Override
                        public void onShown(Snackbar snackbar) {

                        }
                    });

            View sbView = snackbar.getView();
            sbView.setBackgroundColor(AddData.color_card);
            TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
            textView.setTextColor(AddData.color_text_large);
            snackbar.show();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onCreateView. Without it the activity would keep a
        // receiver that calls refresh on destroyed views.
        getActivity().unregisterReceiver(br);
    }

}
