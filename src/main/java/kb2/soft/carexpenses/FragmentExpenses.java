/*
 * Shows a filtered list of expense and fuel records in a RecyclerView, built from the shared list
 * AddData.EXPS that ServiceExpPreparing fills in the background. onResume calls
 * prepareExpListStart, which either binds the list already held, when the shared source, filter
 * and update flags still match this fragment, or clears the view, shows the progress bar and
 * starts the service. A receiver registered in onResume then calls onPrepareExpListFinished to
 * bind the adapter, and a second receiver restarts preparation on a reset broadcast. Taps and long
 * presses load the tapped record into AddData.c and pass it to AddData.Do, and the add button
 * expands into fuel and mileage buttons.
 */
package kb2.soft.carexpenses;

import android.app.SearchManager;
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
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import kb2.soft.carexpenses.binder.RecyclerViewAdapterExpenses;
import kb2.soft.carexpenses.common.AddData;
import kb2.soft.carexpenses.common.AppSett;
import kb2.soft.carexpenses.custom.RecyclerItemClickNLongListener;
import kb2.soft.carexpenses.dialog.DialogFilterExp;
import kb2.soft.carexpenses.dialog.DialogWaypointAdd;
import kb2.soft.carexpenses.obj.ItemExp;
import kb2.soft.carexpenses.services.ServiceExpPreparing;
import kb2.soft.carexpenses.tool.UtilString;

public class FragmentExpenses extends Fragment{
	
	private RecyclerView rvItems;
    private TextView tvError;
    private ProgressBar pbExpList;
	private BroadcastReceiver br;
	private BroadcastReceiver br_reset;
	/**
	 * Lets onPause unregister only receivers that onResume registered, since unregistering an
	 * unregistered receiver throws IllegalArgumentException.
	 */
	private boolean br_registered = false;
	/**
	 * Set at the end of onCreateView; setUserVisibleHint can be called before the views exist, so
	 * it touches the buttons only once this is true.
	 */
	private boolean initiated = false;
	/**
	 * Passed to the service as exp_source; only value 1 shows the filter and search menu items,
	 * and the fab_exp switch handles values 1 to 5.
	 */
	private int sourceData = 1;
	private boolean fab_menu_opened = false;
	private FloatingActionButton fab_add, fab_exp, fab_fuel, fab_mileage;
	/**
	 * When false, the add button stays hidden and onCreateView forces filter_number to 3.
	 */
	private boolean isExpensesMenu = true;
	private DialogWaypointAdd dlgAddWaypoint;
	/**
	 * First fully visible row, saved before a record is opened and scrolled back to when the list
	 * is rebound.
	 */
	private int selected_position_list = 0;
	/**
	 * Index into AppSett.FILTER; also stored in AddData.EXP_FILTER to tell whether the shared list
	 * was built with this filter.
	 */
	private int filter_number;
    private Tracker mTracker;
    /**
     * When true, prepareExpListStart never takes the shortcut of reusing the list already held.
     */
    boolean need_update_always = true;

	/**
	 * Values are stored into the fields and into fragment arguments, which onCreate reads back,
	 * so an instance the system recreates with the empty constructor keeps them. A caller that
	 * replaces the arguments keeps the fields for the first creation.
	 */
	public static FragmentExpenses newInstance(int source, boolean isExpensesMenu, int filter_number, boolean need_update_always){
    	FragmentExpenses fragment = new FragmentExpenses();
        fragment.filter_number = filter_number;
        fragment.sourceData = source;
        fragment.isExpensesMenu = isExpensesMenu;
        fragment.need_update_always = need_update_always;
        Bundle args = new Bundle();
        args.putInt("filter_number", filter_number);
        args.putInt("source", source);
        args.putBoolean("isExpensesMenu", isExpensesMenu);
        args.putBoolean("need_update_always", need_update_always);
        fragment.setArguments(args);
        return fragment;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {    	
        Bundle args = getArguments();
        if (args != null) {
            // Each key falls back to the field's current value, so a bundle without that key
            // leaves the field as newInstance set it.
            filter_number = args.getInt("filter_number", filter_number);
            sourceData = args.getInt("source", sourceData);
            isExpensesMenu = args.getBoolean("isExpensesMenu", isExpensesMenu);
            need_update_always = args.getBoolean("need_update_always", need_update_always);
        }
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_expenses_menu, menu);
		// Filtering and searching are offered only for source 1.
		menu.findItem(R.id.fragment_expenses_menu_view).setVisible(sourceData == 1);
		menu.findItem(R.id.fragment_expenses_menu_search).setVisible(sourceData == 1);

		SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
		SearchView searchView = (SearchView) menu.findItem(R.id.fragment_expenses_menu_search).getActionView();
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			public boolean onQueryTextSubmit(String query) {
                // The query reaches ActivityExpFromSearch through the static AddData.EXP_SEARCH,
                // not through the intent.
                AddData.EXP_SEARCH = query;
                Intent intent = new Intent(FragmentExpenses.this.getContext(), ActivityExpFromSearch.class);
                intent.setAction(Intent.ACTION_SEARCH);
                FragmentExpenses.this.getContext().startActivity(intent);
                return true;
			}
			public boolean onQueryTextChange(String newText) {
				// Returning false leaves typing to the default handling, so only a submit starts a
				// search.
				return false;
			}
		});
        super.onCreateOptionsMenu(menu, inflater);
    }
	
	@Override
	public void onPause()
    {
		if (br_registered) {
			getActivity().unregisterReceiver(br);
			getActivity().unregisterReceiver(br_reset);
			br_registered = false;
		}
		super.onPause();
    }

	@Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
    	final View view = inflater.inflate(R.layout.fragment_recyclerview_fab_3_expenses, 
    			container, false);
        ApplicationAnalytics application = (ApplicationAnalytics) getActivity().getApplication();
        mTracker = application.getDefaultTracker();
		tvError = (TextView) view.findViewById(R.id.tvError);
		Log.i("FragmentExpenses", "onCreateView"); 
		// Outside the expenses menu the filter number from the arguments is overridden with 3.
		if (!isExpensesMenu) {
			filter_number = 3;
		}
		pbExpList = (ProgressBar) view.findViewById(R.id.pbExpList);
        rvItems = (RecyclerView) view.findViewById(R.id.rvItems);
		LinearLayoutManager llm = new LinearLayoutManager(getContext());
		rvItems.setLayoutManager(llm);
        rvItems.addOnItemTouchListener(new RecyclerItemClickNLongListener(getContext(), new RecyclerItemClickNLongListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
				// save current position
				selected_position_list = ((LinearLayoutManager)rvItems.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
				// The position indexes AddData.EXPS, the same list the adapter was built from.
				// IS_FUEL 0 reads the row with getExp and anything else with getFuel. The cursor
				// is handed over in AddData.c and closed as soon as AddData.Do returns, and the
				// database is closed after both branches.
				AddData.openDB();
				if (AddData.EXPS.get(position).IS_FUEL == 0){
					Cursor cursor = AddData.db.getExp(AddData.EXPS.get(position).ID);
					if (cursor != null) {
						cursor.moveToFirst();
						AddData.RESULT_LIST_FROM_FIRST = false;
						AddData.c = cursor;
						AddData.Do(getActivity(), 10, 3);
						cursor.close();
					}
				} else {
					Cursor cursor = AddData.db.getFuel(AddData.EXPS.get(position).ID);
					if (cursor != null) {
						cursor.moveToFirst();
						AddData.RESULT_LIST_FROM_FIRST = false;
						AddData.c = cursor;
						AddData.Do(getActivity(), 4, 4);
						cursor.close();
					}
				}
				AddData.closeDB();
            }

            @Override
            public void onItemLongPress(View childView, int position) {
            	// save current position
				selected_position_list = ((LinearLayoutManager)rvItems.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
				// Same lookup as a tap, but with different codes passed to AddData.Do.
				AddData.openDB();
				if (AddData.EXPS.get(position).IS_FUEL == 0){
					Cursor cursor = AddData.db.getExp(AddData.EXPS.get(position).ID);
					if (cursor != null) {
						cursor.moveToFirst();
						AddData.RESULT_LIST_FROM_FIRST = false;
						AddData.c = cursor;
						AddData.Do(getActivity(), 8, 3);
						cursor.close();
					}
				} else {
					Cursor cursor = AddData.db.getFuel(AddData.EXPS.get(position).ID);
					if (cursor != null) {
						cursor.moveToFirst();
						AddData.RESULT_LIST_FROM_FIRST = false;
						AddData.c = cursor;
						AddData.Do(getActivity(), 3, 4);
						cursor.close();
					}
				}
				AddData.closeDB();
            }
        }));
		fab_add = (FloatingActionButton) view.findViewById(R.id.fab_add);
		if (isExpensesMenu) {
			fab_add.show();
		} else {
			fab_add.hide();
		}
		fab_exp = (FloatingActionButton) view.findViewById(R.id.fab_exp);
		// The three secondary buttons start hidden; only the fab_add toggle shows them.
		fab_exp.hide();
		fab_fuel = (FloatingActionButton) view.findViewById(R.id.fab_fuel);
		fab_fuel.hide();
		fab_mileage = (FloatingActionButton) view.findViewById(R.id.fab_mileage);
		fab_mileage.hide();
		fab_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				// Opening shows fuel and mileage and rotates the button right. Closing hides all
				// three secondary buttons and rotates it left. fab_exp is hidden here but never
				// shown by this toggle.
				fab_menu_opened = !fab_menu_opened;
				if (fab_menu_opened) {
					fab_add.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.rotate_right));
					fab_fuel.show();
					fab_mileage.show();
				} else {
					fab_add.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.rotate_left));
					fab_exp.hide();
					fab_fuel.hide();
					fab_mileage.hide();
				}
			}
        });
		fab_exp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				// The menu is open whenever this button is visible, so this click on fab_add
				// collapses it before the action runs.
				fab_add.callOnClick();

				// The previous AddData.EXP restores its current action before being replaced. The
				// new item is set up by source: 1 and 4 use the default pattern, 2 and 5 use
				// AddData.PAT.ID, and 3 uses AddData.PAT.ID_CATEGORY. Any other value leaves it as
				// constructed.
				AddData.EXP.restoreCurrentAction();
				AddData.EXP = new ItemExp();
				switch (sourceData){
					case 1:
						AddData.EXP.initDefaultPat();
						break;
					case 2:
						AddData.EXP.initPat(AddData.PAT.ID);
						break;
					case 3:
						AddData.EXP.initCat(AddData.PAT.ID_CATEGORY);
						break;
					case 4:
						AddData.EXP.initDefaultPat();
						break;
					case 5:
						AddData.EXP.initPat(AddData.PAT.ID);
						break;
				}

				AddData.Do(getActivity(), 7, 3);
			}
        });
        fab_fuel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				fab_add.callOnClick();
				
				AddData.Do(getActivity(), 1, 4);
			}
        });
		// Created once per view and shown again on each mileage click.
		dlgAddWaypoint = new DialogWaypointAdd();
		dlgAddWaypoint.setTargetFragment(null, 0); 
		fab_mileage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				fab_add.callOnClick();
				dlgAddWaypoint.show(getFragmentManager(), "dlgAddWaypoint");                
			}
        });
        // From here on setUserVisibleHint may show and hide the buttons.
        initiated = true;
		return view;
    }

	@Override 
    public void onResume()
    {
        super.onResume();
        mTracker.setScreenName("FragmentExpenses");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		// Runs on every resume, so returning to the screen either rebinds the cached list or
		// starts a new preparation.
		prepareExpListStart();
		if (isExpensesMenu) {
			// The expenses-menu instance reports itself visible so its add button is shown.
			setUserVisibleHint(true);
		}
		if (!br_registered){
			// New receivers are created each time they are registered. The preparing broadcast
			// binds the finished list, and the reset broadcast calls doExpListStart directly,
			// skipping the cache check in prepareExpListStart.
			br = new BroadcastReceiver() {
			    public void onReceive(Context context, Intent intent) {
			    	onPrepareExpListFinished();
			    }
			};        
			IntentFilter intentFilter = new IntentFilter("kb2.soft.carexpenses.service_back_broadcast_exp_list_preparing");
			getActivity().registerReceiver(br, intentFilter);
            br_reset = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    doExpListStart();
                }
            };
            IntentFilter intentFilter1 = new IntentFilter("kb2.soft.carexpenses.service_back_broadcast_exp_list_reset");
            getActivity().registerReceiver(br_reset, intentFilter1);
			br_registered = true;
		}
    }

	@Override
    public void setUserVisibleHint(boolean visible)
    {
        // Before onCreateView the buttons are null, so only the superclass is told.
        if (initiated) {
			if (visible) {
				fab_add.show();
				// Restores the expanded state of the menu when the page becomes visible again.
				if (fab_menu_opened) {
					fab_fuel.show();
					fab_mileage.show();
				}
			} else {
				fab_add.hide();
				fab_exp.hide();
				fab_fuel.hide();
				fab_mileage.hide();
			}
		}
		super.setUserVisibleHint(visible);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	if (item.getItemId() == R.id.fragment_expenses_menu_view) {
    		DialogFilterExp dialog = DialogFilterExp.newInstance(filter_number);
    		// The target is this fragment so that the dialog can report back to onActivityResult.
    		dialog.setTargetFragment(this, 0);
    		dialog.show(getActivity().getSupportFragmentManager(), "dlgExpPopupFilter");
    	}  
    	else if (item.getItemId() == R.id.fragment_expenses_menu_info) {
		    // Sums part and work costs over all records in AddData.EXPS, each multiplied by
		    // AppSett.profit_is_positive. For example, with parts 10 and 5, work 20 and 0, and a
		    // factor of 1, this gives total_costpart 15, total_costwork 20 and cost_total 35. A
		    // zero total omits its line.
		    float cost_total = 0;
            float total_costpart = 0;
            float total_costwork = 0;
		    for (int i = 0; i < AddData.EXPS.size(); i++) {
				total_costpart =  	total_costpart + (AppSett.profit_is_positive * AddData.EXPS.get(i).TOTAL_COSTPART);
				total_costwork =  	total_costwork + (AppSett.profit_is_positive * AddData.EXPS.get(i).TOTAL_COSTWORK);
            }
            cost_total = total_costpart + total_costwork;
			String total_msg = getResources().getString(R.string.count_records_total) + " - " + String.valueOf(AddData.EXPS.size()) + " " + getResources().getString(R.string.unit_pcs);
            if (cost_total != 0){
				total_msg += "\r\n\r\n";

				total_msg += getResources().getString(R.string.cost_total)+"\r\n" ;

				// ORDER_CURRENCY 0 puts the currency unit before the amount; any other value puts
				// it after.
				if (AddData.CURRENT_VEH.ORDER_CURRENCY == 0) {
					total_msg += AppSett.unit_currency+" "+ UtilString.FloatFormatString(cost_total, AppSett.money_round, AppSett.digit_separator, AppSett.digit_thou);
				} else {
					total_msg += UtilString.FloatFormatString(cost_total, AppSett.money_round, AppSett.digit_separator, AppSett.digit_thou)+" "+AppSett.unit_currency;
				}
			}
			if (total_costpart != 0){
				total_msg += "\r\n\r\n";

				total_msg += getResources().getString(R.string.exp_part_costpart)+"\r\n" ;

				if (AddData.CURRENT_VEH.ORDER_CURRENCY == 0) {
					total_msg += AppSett.unit_currency+" "+ UtilString.FloatFormatString(total_costpart, AppSett.money_round, AppSett.digit_separator, AppSett.digit_thou);
				} else {
					total_msg += UtilString.FloatFormatString(total_costpart, AppSett.money_round, AppSett.digit_separator, AppSett.digit_thou)+" "+AppSett.unit_currency;
				}
			}

			if (total_costwork != 0){
				total_msg += "\r\n\r\n";

				total_msg += getResources().getString(R.string.exp_part_costwork)+"\r\n" ;

				if (AddData.CURRENT_VEH.ORDER_CURRENCY == 0) {
					total_msg += AppSett.unit_currency+" "+ UtilString.FloatFormatString(total_costwork, AppSett.money_round, AppSett.digit_separator, AppSett.digit_thou);
				} else {
					total_msg += UtilString.FloatFormatString(total_costwork, AppSett.money_round, AppSett.digit_separator, AppSett.digit_thou)+" "+AppSett.unit_currency;
				}
			}

			final AlertDialog dialog = new AlertDialog.Builder(getActivity())
				   .setMessage(total_msg)
				   .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {public void onClick(DialogInterface arg0, int arg1){}})
				   .show();
			// The dialog window is widened to full width after show(), once the window and its
			// attributes exist.
			android.view.WindowManager.LayoutParams lp = new android.view.WindowManager.LayoutParams();
			Window window = dialog.getWindow();
			lp.copyFrom(window.getAttributes());
			lp.width = WindowManager.LayoutParams.MATCH_PARENT;
			lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
			window.setAttributes(lp);
    	} 
    		
    	return super.onOptionsItemSelected(item);
    }

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The list is rebuilt only if a pending update flag or a changed filter requires it.
		// Setting EXP_PLACE to 0 makes the cache check in prepareExpListStart fail unless
		// sourceData is 0.
		if (AddData.NEED_UPD_F_EXP || AppSett.FILTER[filter_number].needUpdateFilter())
		{
			AddData.EXP_PLACE = 0;
			prepareExpListStart();
		}
	}
		
	private void prepareExpListStart(){
		// The held list is reused only if no update is pending, it was built for this source and
		// filter, the filter has not changed, and a rebuild is not forced. Otherwise a new
		// preparation starts only while AddData.NEED_PREPARE_EXP_LIST is false; when it is true,
		// nothing is started here.
		if (!AddData.NEED_UPD_F_EXP && AddData.EXP_PLACE == sourceData &&
				AddData.EXP_FILTER == filter_number &&
				!AppSett.FILTER[filter_number].needUpdateFilter() &&
				!need_update_always)
		{
			onPrepareExpListFinished();
		}else {
			if (!AddData.NEED_PREPARE_EXP_LIST) {
				doExpListStart();
			}
		}
	}

	private void doExpListStart(){
		// Preferences are re-read before each preparation, so AppSett values are current.
		AppSett.readPreference(getActivity());

		// Shows the progress bar and hides the list until the finished broadcast arrives.
		clearExpListView();
		getActivity().startService(
				new Intent(getActivity(), ServiceExpPreparing.class)
						.putExtra("exp_source", sourceData)
						.putExtra("filter_number", filter_number));

		// Records which source and filter the shared list is being built for, for the next cache
		// check.
		AddData.EXP_PLACE = sourceData;
		AddData.EXP_FILTER = filter_number;
	}
	
	private void onPrepareExpListFinished(){
		// Clearing the flags marks the list as current, so the next prepareExpListStart with the
		// same source and filter can reuse it unless need_update_always is set.
		AddData.NEED_UPD_F_EXP = false;
		AppSett.FILTER[filter_number].setJustUpdated();
		updateExpListView();
	}
	
	private void clearExpListView(){
		rvItems.removeAllViews();
		updateVisibility(false);
	}

	private void updateVisibility(boolean isView){
		// True shows the list and hides the progress bar. False shows the progress bar and hides
		// both the list and the error text.
		if (isView){
			pbExpList.setVisibility(View.GONE);
			rvItems.setVisibility(View.VISIBLE);
		} else {
			pbExpList.setVisibility(View.VISIBLE);
			rvItems.setVisibility(View.GONE);
			tvError.setVisibility(View.GONE);
		}
	}

	private void updateExpListView(){
		Log.i("FragmentExpenses", "setAdapter");		
		updateVisibility(true);
		// A null or empty list shows tvError instead of the RecyclerView.
		if (AddData.EXPS != null && AddData.EXPS.size() > 0) {
			rvItems.setVisibility(View.VISIBLE);
			tvError.setVisibility(View.GONE);
			rvItems.removeAllViews();
			// A new adapter is built over the shared list each time, then the saved row is
			// scrolled back into view.
			RecyclerViewAdapterExpenses adapter = new RecyclerViewAdapterExpenses(getActivity(), AddData.EXPS);
			rvItems.setAdapter(adapter);
			rvItems.getLayoutManager().scrollToPosition(selected_position_list);
		} else {
			tvError.setVisibility(View.VISIBLE);
			rvItems.setVisibility(View.GONE);
		}
	}

}
