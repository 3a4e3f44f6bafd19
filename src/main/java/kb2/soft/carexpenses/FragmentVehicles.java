/*
 * Lists the saved vehicles in a RecyclerView with an add button. refresh reads every vehicle row
 * from the database, computes each vehicle's fuel info and shows either the list or an error text.
 * refresh also sets AddData.info_no_vehicle, which the add button reads. Tapping a row passes that
 * vehicle's cursor to AddData.Do. refresh runs when the view is created and on resume when
 * AddData.NEED_UPD_F_VEH is set.
 */
package kb2.soft.carexpenses;

import android.content.Intent;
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

import kb2.soft.carexpenses.binder.RecyclerViewAdapterVehicles;
import kb2.soft.carexpenses.common.AddData;
import kb2.soft.carexpenses.custom.RecyclerItemClickListener;
import kb2.soft.carexpenses.obj.ItemVeh;

public class FragmentVehicles extends Fragment {
	private TextView tvError;
	private RecyclerView rvItems;
	private FloatingActionButton fab_add;
	private ArrayList<ItemVeh> VEHICLES;
	/**
	 * Guards setUserVisibleHint, which can be called before fab_add exists.
	 */
	private boolean isViewInited=false;
	/**
	 * First fully visible row at the last tap; refresh scrolls back to it.
	 */
	private int selected_position_list=0;
	private Tracker mTracker;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_recyclerview_fab, container, false);
		
		ApplicationAnalytics application = (ApplicationAnalytics) getActivity().getApplication();
		mTracker = application.getDefaultTracker();

		tvError=(TextView) view.findViewById(R.id.tvError);
		rvItems = (RecyclerView) view.findViewById(R.id.rvItems);
		LinearLayoutManager llm = new LinearLayoutManager(getContext());
		rvItems.setLayoutManager(llm);
		
		rvItems.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				// Recorded before leaving the list, so a later refresh returns to this scroll
				// position.
				selected_position_list= ((LinearLayoutManager) rvItems.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
				AddData.openDB();
				Cursor c=AddData.db.getVeh(VEHICLES.get(position).ID);
				if (c!=null){
					c.moveToFirst();
					AddData.RESULT_LIST_FROM_FIRST=false;
					// The cursor is closed right after Do returns, so AddData.c refers to a closed
					// cursor afterwards.
					AddData.c=c;
					AddData.Do(getActivity(), 24, 10);
					c.close();
				}
				AddData.closeDB();
			}
		}));	

		// Define the FAB
		fab_add = (FloatingActionButton) view.findViewById(R.id.fab_add);
		// Starts hidden; setUserVisibleHint shows it when the page is visible.
		fab_add.hide();

		// OnClickListeners for your FABs
		fab_add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no vehicles yet, adding one is allowed without the pro check. Otherwise a
				// second vehicle needs AppConfig.pro, and without it the tap is logged and the pro
				// screen opens.
				if (AddData.info_no_vehicle) {		
					AddData.CClearAction();
					AddData.VEH = new ItemVeh(getContext());
					AddData.openDB();
					// The new vehicle is given the next free id before the edit action starts.
					AddData.VEH.ID=AddData.db.getVehNextId();
					AddData.closeDB();
					AddData.Do(getActivity(), 27, 10);
				}else{
					if (AppConfig.pro){
						AddData.CClearAction();
						AddData.VEH = new ItemVeh(getContext());
						AddData.openDB();
						AddData.VEH.ID=AddData.db.getVehNextId();
						AddData.closeDB();
						AddData.Do(getActivity(), 22, 10);
					}else{
				    	mTracker.send(new HitBuilders.EventBuilder()
				        .setCategory("r_GoPro")
				        .setAction("Add New Veh")
				        .setValue(25L)
				        .build());
						//no pro
						Intent intent = new Intent(getActivity(), ActivityPro.class);
						startActivity(intent);
					}
				}
			}
		});
		isViewInited=true;
		// Runs after isViewInited is set and all views are assigned, because refresh uses tvError
		// and rvItems.
		refresh();
		return view;
	}
	
	public void onResume() {
		mTracker.setScreenName("FragmentVehicles");
    	mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		if (AddData.NEED_UPD_F_VEH){refresh();}
		// When the host pager is on page 0, this fragment's button is shown.
		if (FragmentTabVehFuelMoney.mPager.getCurrentItem()==0){
			setUserVisibleHint(true);
		}
		super.onResume();
	}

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

	private void refresh(){
		AddData.NEED_UPD_F_VEH=false;
		// A new list replaces the old one, so the tap handler indexes rows of the last refresh.
		VEHICLES=new ArrayList<ItemVeh>();
		AddData.openDB();
		Cursor c=AddData.db.getVehAll();
		if (c!=null){
			int x=c.getCount();
			if (x>0){
				c.moveToFirst();
				for (int i=0;i<x;i++){
					ItemVeh VEH=new ItemVeh(getContext());
					VEH.read(c);
					// Each vehicle computes its summary from its fuel data before it is listed.
					VEH.readInfoFromFuel();
					VEH.calcInfo();
					VEHICLES.add(VEH);
					c.moveToNext();
				}
			}
			c.close();
		}
		AddData.closeDB();
		// A null or empty cursor leaves the list empty, which shows the error text and marks that
		// no vehicle exists.
		if (VEHICLES.size()>0){
			AddData.info_no_vehicle=false;
			tvError.setVisibility(View.GONE);
			rvItems.setVisibility(View.VISIBLE);	
		    RecyclerViewAdapterVehicles adapter = new RecyclerViewAdapterVehicles(getActivity(), VEHICLES);
		    rvItems.setAdapter(adapter);	
		    rvItems.getLayoutManager().scrollToPosition(selected_position_list);
		}else{
			AddData.info_no_vehicle=true;
			tvError.setVisibility(View.VISIBLE);
			rvItems.setVisibility(View.GONE);	
		}
	}
}
