/*
 * Lists the current vehicle's fuel records and reloads them through refresh() when the tank choice
 * changes, when AddData.NEED_UPD_F_FUEL is raised, when the fuel filter reports a change, or when
 * a matching broadcast arrives. refresh() queries the database newest first, builds ItemFuel
 * objects with summed consumption, bar weights and avatar icons, and keeps those the mark filter
 * accepts before installing a fresh adapter. Taps and long presses load the chosen row into
 * AddData.c and pass control to AddData.Do; the add button does the same without a cursor.
 * tank_number is static, so the tank choice is shared by every instance of this fragment.
 */
package kb2.soft.carexpenses;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

import kb2.soft.carexpenses.binder.RecyclerViewAdapterFuels;
import kb2.soft.carexpenses.common.AddData;
import kb2.soft.carexpenses.common.AppSett;
import kb2.soft.carexpenses.custom.RecyclerItemClickNLongListener;
import kb2.soft.carexpenses.dialog.DialogFilterFuel;
import kb2.soft.carexpenses.obj.ItemFuel;
import kb2.soft.carexpenses.tool.UtilString;

public class FragmentFuels extends Fragment implements View.OnCreateContextMenuListener {

	private TextView tvError;
	private RecyclerView rvItems;
	private FloatingActionButton fab_add;

	private ArrayList<ItemFuel> FUELS;
	private BroadcastReceiver br;
	/**
	 * Values 0 and 1 pick one tank and 2 shows all; the menu cycles 0, 1, 2 and back to 0.
	 */
	private static int tank_number = 2; // 0-1-2-all
	private boolean isViewInited = false;
	private Tracker mTracker;
	
	/**
	 * First fully visible row, saved before a record is opened and restored by refresh() so the
	 * list does not jump back to the top.
	 */
	private int selected_position_list = 0;
	/**
	 * Keeps onResume from registering the receiver twice and onPause from unregistering one that
	 * is not registered.
	 */
	private boolean br_registered = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		this.setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.fragment_fuel_menu, menu);
		// The tank switch is shown only when the vehicle has a tank count above zero, and its icon
		// mirrors tank_number.
		if (AddData.CURRENT_VEH.TANK_COUNT > 0) {
			menu.findItem(R.id.fragment_fuel_menu_tank).setVisible(true);
			menu.findItem(R.id.fragment_fuel_menu_tank).setIcon(
					tank_number == 2 ? R.drawable.ic_action_tank_all
							: tank_number == 1 ? R.drawable.ic_action_tank_second
									: R.drawable.ic_action_tank_first);
		} else {
			menu.findItem(R.id.fragment_fuel_menu_tank).setVisible(false);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.fragment_fuel_menu_tank:
			// Example: from 2 the value becomes 3 and wraps to 0, the first tank.
			tank_number++;
			if (tank_number > 2)
				tank_number = 0;
			item.setIcon(tank_number == 2 ? R.drawable.ic_action_tank_all
					: tank_number == 1 ? R.drawable.ic_action_tank_second
							: R.drawable.ic_action_tank_first);
			refresh();
			break;
		case R.id.fragment_fuel_menu_info:
			// Totals come from AddData.calcFuel indexed by tank_number, so that array needs
			// entries 0 to 2; the count shown is FUELS.size(), the rows left after the mark
			// filter.
			float total_cost = AddData.calcFuel[tank_number].stat_cost_sym; 
			float total_volume = AddData.calcFuel[tank_number].stat_volume_sym;
			float total_mileage = AddData.calcFuel[tank_number].stat_mileage_sym; 
			String message = getResources().getString(R.string.count_refuel)+" - "+String.valueOf(FUELS.size())+" "+getResources().getString(R.string.unit_pcs);
			// Each total is appended only when non-zero; ORDER_CURRENCY 0 puts the currency unit
			// before the amount, any other value puts it after.
			if(total_cost!=0)									
				message+="\r\n\r\n"+getResources().getString(R.string.cost_total)+"\r\n"+
                    (AddData.CURRENT_VEH.ORDER_CURRENCY ==0 ?
						AppSett.unit_currency+" "+UtilString.FloatFormatString(total_cost, AppSett.money_round, AppSett.digit_separator, AppSett.digit_thou) :
                    		UtilString.FloatFormatString(total_cost, AppSett.money_round, AppSett.digit_separator, AppSett.digit_thou)+" "+AppSett.unit_currency);
			if(total_volume!=0)
				message+="\r\n\r\n"+getResources().getString(R.string.volume_total)+"\r\n"+
						UtilString.FloatFormatString(total_volume, AppSett.money_round, AppSett.digit_separator, AppSett.digit_thou)+" "+AppSett.unit_volume;
			if(total_mileage!=0)
				message+="\r\n\r\n"+getResources().getString(R.string.mileage_total)+"\r\n"+
						UtilString.FloatFormatString(total_mileage, AppSett.money_round, AppSett.digit_separator, AppSett.digit_thou)+" "+AppSett.unit_mileage;

			AlertDialog dialog = new AlertDialog.Builder(getActivity())
					.setMessage(message)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
													int which) {
								}
							}).show();
			
			// Runs after show() and starts from the window's current attributes, overriding only
			// the width and height so the dialog spans the screen.
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
			Window window = dialog.getWindow();
			lp.copyFrom(window.getAttributes());
			lp.width = WindowManager.LayoutParams.MATCH_PARENT;
			lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
			window.setAttributes(lp);
			break;
		case R.id.fragment_fuel_menu_view:
			DialogFilterFuel dialogFilter = DialogFilterFuel.newInstance();
			dialogFilter.setTargetFragment(this, 0);
			dialogFilter.show(getActivity().getSupportFragmentManager(), "dlgFuelPopupFilter");
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	// Create UI
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_recyclerview_fab, container, false);

		ApplicationAnalytics application = (ApplicationAnalytics) getActivity().getApplication();
		mTracker = application.getDefaultTracker();

		tvError = (TextView) view.findViewById(R.id.tvError);

		rvItems = (RecyclerView) view.findViewById(R.id.rvItems);
		LinearLayoutManager llm = new LinearLayoutManager(getContext());
		rvItems.setLayoutManager(llm);

		rvItems.addOnItemTouchListener(new RecyclerItemClickNLongListener(getActivity(),new RecyclerItemClickNLongListener.OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				// Position indexes FUELS, the same list the adapter was built from in refresh(),
				// so the row and the record match.
				selected_position_list = ((LinearLayoutManager) rvItems.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
				AddData.openDB();
				Cursor c = AddData.db.getFuel(FUELS.get(position).ID);
				if (c != null) {
					c.moveToFirst();
					AddData.RESULT_LIST_FROM_FIRST = false;
					AddData.c=c;
					// The cursor is closed as soon as Do returns, so anything Do needs from
					// AddData.c must be read during that call.
					AddData.Do(getActivity(), 4, 4);
					c.close();
				}
				AddData.closeDB();
			}
		@Override
		public void onItemLongPress(View childView, int position) {
			// Lets the activity build the context menu for this row; the rest matches a tap except
			// for the first argument to Do.
			childView.setOnCreateContextMenuListener(getActivity());
			selected_position_list = ((LinearLayoutManager) rvItems.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
			AddData.openDB();
			Cursor c = AddData.db.getFuel(FUELS.get(position).ID);
			if (c != null) {
				c.moveToFirst();
				AddData.RESULT_LIST_FROM_FIRST = false;
				AddData.c=c;
				AddData.Do(getActivity(), 3, 4);
				c.close();
			}
			AddData.closeDB();
		}
		}));

		registerForContextMenu(rvItems);

		fab_add = (FloatingActionButton) view.findViewById(R.id.fab_add);
		// The add button stays visible only when AppSett.selected_home_fuel is 0.
		boolean enter_dot = (AppSett.selected_home_fuel==0);
		if(!enter_dot) fab_add.hide();
		
		fab_add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AddData.Do(getActivity(), 1, 4);
			}
		});

		// Set before refresh() so setUserVisibleHint may from now on touch fab_add, which is null
		// until this method runs.
		isViewInited = true;
		refresh();
		return view;
	}

	// broadcast receiver actions
	@Override
	public void onPause() {
		if(br_registered) getActivity().unregisterReceiver(br);
		br_registered = false;
		super.onPause();
	}

	// Default fab hide/show on slide
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		// Visibility hints can arrive before onCreateView, when fab_add is still null; the flag
		// skips the button then.
		if (isViewInited) {
            if (isVisibleToUser) {
            	fab_add.show(); 
            } else {
            	fab_add.hide();
            }
        }
		super.setUserVisibleHint(isVisibleToUser);
	}

	// Update listview
	@Override
	public void onResume() {
		super.onResume();
		mTracker.setScreenName("FragmentFuels");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());

		// Reloads only when another screen flagged a change or the filter changed, which avoids a
		// database query on every resume.
		if(AddData.NEED_UPD_F_FUEL || AppSett.FILTER_FUEL.needUpdateFilter()) refresh();
		
		if(!br_registered){
			// The receiver is registered here and removed in onPause, so broadcasts trigger
			// refresh() only while the fragment is resumed.
			br = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					refresh();
				}
			};
			IntentFilter intFilt = new IntentFilter("kb2.soft.carexpenses.service_back_broadcast_fuel");
			getActivity().registerReceiver(br, intFilt);
			br_registered = true;
		}
	}

	// Update data on activity result
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request and result codes are ignored; the shared flag alone decides whether to reload.
		if(AddData.NEED_UPD_F_FUEL) refresh();
	}

	private void refresh() {
		// The flag is cleared first, and FUELS is replaced rather than cleared, so the list held
		// by the old adapter is left unchanged.
		AddData.NEED_UPD_F_FUEL = false;
		FUELS = new ArrayList<ItemFuel>();
		int volmil_max = 0;
		
		AddData.openDB();
		Cursor c;
		// A single-tank view also includes records whose current_tank is 2; for example,
		// tank_number 0 matches current_tank 0 or 2.
		if (tank_number < 2) {
			String SortOption = "-date,-mileage";
			String FieldOptions = "vehicle=? AND ( current_tank =? OR current_tank =? ) ";
			String[] ConditionOptions = {
					String.valueOf(AddData.CURRENT_VEH.ID),
					String.valueOf(tank_number), String.valueOf(2) };
			c = AddData.db.getFuelFilteredSorted(SortOption, FieldOptions, ConditionOptions);
		} else {
			String SortOption = "-date,-mileage";
			String FieldOption = "vehicle=?";
			String ConditionOption = String.valueOf(AddData.CURRENT_VEH.ID);
			c = AddData.db.getFuelFilteredSorted(SortOption, FieldOption,ConditionOption);
		}

		if (c != null) {
			int Count = c.getCount();
			int CountCurrent = 0;
			
			// consumption bar weights per shown record, scaled by 10
			int[] volmil_0 = new int[Count + 1];
			int[] volmil_1 = new int[Count + 1];
			
			if (Count > 0) {
				c.moveToFirst();
				for (int cnt = 0; cnt < Count; cnt++) {
					ItemFuel FUEL = new ItemFuel();
					FUEL.read(c);

					// Marks of 6 and above are flagged as final records.
					FUEL.INFO_FINAL_RECORD = (FUEL.MARK >= 6);
					// In a single-tank view the other tank's consumption and trip cost are zeroed,
					// so the sums below cover only the chosen tank.
					if (tank_number == 1) {
						FUEL.CONSUMPTION[0] = 0;
						FUEL.TRIP_COST[0] = 0;
					}
					if (tank_number == 0) {
						FUEL.CONSUMPTION[1] = 0;
						FUEL.TRIP_COST[1] = 0;
					}
					int ArrayType_cnt=0;
					// The type id is parsed only from a string of one or two characters; for
					// example "12" gives 12 and an empty string leaves 0.
					if(  FUEL.ID_TYPE_PARSED.length()>0 &&
							 FUEL.ID_TYPE_PARSED.length()<3 )
					ArrayType_cnt= Integer.parseInt( FUEL.ID_TYPE_PARSED );
					FUEL.INFO_FUELTYPE_NAME = AddData.db.getFuelTypeName(ArrayType_cnt);
					if(FUEL.MARK==1) FUEL.INFO_FUELTYPE_NAME="";
					
					// Index 2 holds the sum of both tanks and is computed after the zeroing above.
					FUEL.CONSUMPTION[2] = FUEL.CONSUMPTION[0] + FUEL.CONSUMPTION[1];
					FUEL.TRIP_COST[2] = FUEL.TRIP_COST[0] + FUEL.TRIP_COST[1];
					
					// Weights are consumption times ten, truncated; for example 7.56 gives 75.
					volmil_0[CountCurrent] = (int) (FUEL.CONSUMPTION[0] * 10);
					volmil_1[CountCurrent] = (int) (FUEL.CONSUMPTION[1] * 10);
					
					int volmil = volmil_0[CountCurrent] + volmil_1[CountCurrent];

					// The maximum is updated before the filter check, so a row that is later
					// filtered out can still set the bar scale.
					if (volmil > volmil_max) {
						volmil_max = volmil;
					}
					
					// In a single-tank view the colour follows the chosen tank, otherwise the
					// record's own tank.
					FUEL.INFO_FUELTYPE_COLOR = (tank_number == 1) ? 1 : ((tank_number == 0) ? 0 : FUEL.CURRENT_TANK);

					// The helper supplies the default icon, and the switch replaces it for the
					// listed marks; any other mark keeps the helper's result.
					FUEL.INFO_MARK_AVATAR = ItemFuel.getFuelAvatarSrc(FUEL.MARK,FUEL.VOLUME);
					switch (FUEL.MARK) {
					case 0:
						FUEL.INFO_MARK_AVATAR = R.drawable.ic_waypoint;
						break;
					case 1:
						FUEL.INFO_MARK_AVATAR = R.drawable.ic_waypoint;
						break;
					case 2:
						FUEL.INFO_MARK_AVATAR = R.drawable.ic_tank_add;
						break;
					case 4:
						FUEL.INFO_MARK_AVATAR = R.drawable.ic_tank_add;
						break;
					case 6:
						FUEL.INFO_MARK_AVATAR = R.drawable.ic_checkpoint;
						break;
					case 7:
						FUEL.INFO_MARK_AVATAR = (FUEL.VOLUME > 0) ? R.drawable.ic_tank_rest_add
								: R.drawable.ic_tank_rest;
						break;
					case 8:
						FUEL.INFO_MARK_AVATAR = R.drawable.ic_checkpoint_add;
						break;
					case 10:
						FUEL.INFO_MARK_AVATAR = R.drawable.ic_tank_full;
						break;
					case 12:
						FUEL.INFO_MARK_AVATAR = R.drawable.ic_checkpoint_full;
						break;
					}

					if(AppSett.FILTER_FUEL.checkMarkIncluding(FUEL.MARK)) {
						FUELS.add(FUEL);
						CountCurrent++;
					}

					c.moveToNext();
				}
			}
			c.close();
			// The three weights of each row add up to volmil_max; for example, with max 90, w0 60
			// and w1 0 the void weight is 30, so the bars share one scale.
			for (int cnt = 0; cnt < FUELS.size(); cnt++) {
				FUELS.get(cnt).INFO_WEIGHT_0 = volmil_0[cnt];
				FUELS.get(cnt).INFO_WEIGHT_1 = volmil_1[cnt];
				FUELS.get(cnt).INFO_WEIGHT_VOID = volmil_max
						- FUELS.get(cnt).INFO_WEIGHT_0
						- FUELS.get(cnt).INFO_WEIGHT_1;
			}
		}
		AddData.closeDB();
		
		// A new adapter is built on each refresh, and the list then scrolls to the row saved
		// before the last record was opened.
		if (FUELS.size() > 0) {
			tvError.setVisibility(View.GONE);
			rvItems.setVisibility(View.VISIBLE);
			RecyclerViewAdapterFuels adapter = new RecyclerViewAdapterFuels(getActivity(), FUELS);
            rvItems.setAdapter(adapter);
			rvItems.getLayoutManager().scrollToPosition(selected_position_list);
		} else {
			// With no matching records, the error text replaces the list.
			tvError.setVisibility(View.VISIBLE);
			rvItems.setVisibility(View.GONE);
		}
	}
}
