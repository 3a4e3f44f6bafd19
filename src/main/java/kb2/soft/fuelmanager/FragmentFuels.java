/*
 * Lists the fuel records of the vehicle in AppSett.selected_vehicle. refresh() runs a sorted,
 * filtered query and shows tvError when the query returns no rows. Otherwise it binds the rows
 * through a SimpleCursorAdapter with RecViewBinder. Tapping a row copies that record into the
 * static i_* fields and shows ActivityMain.dlgInfo. The list view, adapter and cursor are static,
 * so the static need_refresh() can run without an instance, but only after onCreateView has set
 * them.
 */
package kb2.soft.fuelmanager;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

public class FragmentFuels extends SherlockFragment {
	
	/**
	 * Copy of the last tapped record, filled in the item click handler from fixed cursor column
	 * indexes.
	 */
	static Boolean i_full;
	static String i_volume;
	static String i_mileage;
	static String i_cost;
	static String i_volumecost;
	static String i_mileageadd;
	static String i_note;
	static long i_id;
	static String i_date;
	static String i_costmileage;
	static String i_mileagevolume;
	static String i_volumemileage;
	static int i_mark;

	ImageButton ibtnAddVeh;
    
    /**
     * Static so that refresh() can reach them; they are set in onCreateView, which must run before
     * any refresh.
     */
    static ListView lvItems;
    static SimpleCursorAdapter scAdapter;
    static Cursor cursor;
    
    static TextView tvError;
    
    static final int REQUEST_CODE_ADD = 1;
    static final int REQUEST_CODE_EDIT = 2;

    final int CM_INFO_ID = 1;
    final int CM_EDIT_ID = 2;
    final int CM_DELETE_ID = 3;
	
    final int DIALOG_EDIT = 2;
    final int DIALOG_SORT = 3;
    final int DIALOG_VIEW = 5;
    static final int DIALOG_DELETE = 1;
    
    static boolean need_update = true;
    static boolean binder_is_working = false;

    /**
     * Passed unchanged to getSortViewRecData on creation and by need_refresh().
     */
    static String Sort = "-date,-mileage";
    static int selSort = 0;
    
	@Override public void onCreate(Bundle savedInstanceState) {
		// Without this call, onCreateOptionsMenu is never invoked and the add item does not
		// appear.
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View rootView = inflater.inflate(R.layout.fragment_listview, container, false);
    	
     	tvError = (TextView) rootView.findViewById(R.id.tvError);
       	lvItems = (ListView) rootView.findViewById(R.id.lvItems);
    	
       	lvItems.setClickable(true);
		lvItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The row id comes from the cursor adapter and is used as the key for
					// getRecData.
					long lv_id = parent.getItemIdAtPosition(position);
					Cursor c;
					ActivityMain.openDB();
					c = ActivityMain.db.getRecData(lv_id);
					// The columns are read by position (1, 3–7, 9–14), so any change to the column
					// order of getRecData shifts every field.
					if(c!=null){
						c.moveToFirst();
						i_id = lv_id;
						i_date = String.valueOf(c.getString(1));
						i_mileageadd = String.valueOf(c.getString(14));
						i_note = c.getString(3);
						i_mileage = String.valueOf(c.getString(4));
						i_volume = String.valueOf(c.getString(5));
						i_volumecost = String.valueOf(c.getString(6));
						i_cost = String.valueOf(c.getString(7));
						i_full = false;
			    		// The full flag is true whenever the text of column 9 contains "1".
			    		if (String.valueOf(c.getString(9)).contains("1")) i_full = true;
						i_mark = Integer.parseInt(String.valueOf(c.getString(10)));
						i_costmileage = String.valueOf(c.getString(11));
						i_mileagevolume = String.valueOf(c.getString(12));
						i_volumemileage = String.valueOf(c.getString(13));
						// The record has already been copied into the static fields, so closing
						// the cursor afterwards does not affect the dialog.
						ActivityMain.dlgInfo.show(getSherlockActivity().getSupportFragmentManager(), "dlg_fuel_info");
						c.close();
					}
					// Runs whether or not a record was found.
					ActivityMain.closeDB();
    		}
    	});
		
 	   	refresh(Sort);
		
		return rootView;
	}
    
	@Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.fragment_fuels_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.fragment_records_menu_add: 
			// Clears the previous action state before starting an add with both request codes.
			AddData.ClearAction();
			AddData.Do(getActivity(), REQUEST_CODE_ADD, REQUEST_CODE_EDIT);
			break;
		default: break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Static entry point that reuses the current sort.
	 */
	public static void need_refresh() {
		refresh(Sort);
	}
    public static void refresh(String SortOption) {
    	String FieldOption = "vehicle=?";
 		String ConditionOption = String.valueOf(AppSett.selected_vehicle);
    	
       	ActivityMain.openDB();
       	
 	   	// if no data show "error message" view
 	   	cursor = ActivityMain.db.getSortViewRecData(SortOption, FieldOption, ConditionOption);
 	   	
 	   	// When there are no rows, the list is hidden and the empty cursor is closed at once,
 	   	// because no adapter takes it.
 	   	if (cursor.getCount() == 0) {
 	   		tvError.setVisibility(View.VISIBLE);
 	   		lvItems.setVisibility(View.GONE);
 	   		cursor.close();
 	   	} else {
 	   		tvError.setVisibility(View.GONE);
 	   		lvItems.setVisibility(View.VISIBLE);

             // последние аргументы - ID View-компонент, используемых для вывода полей 
           	String[] sc_from = new String[] { "date", "mileage", "volume", "cost"
           			, "mark", "note", "volumemileage", "mileageadd"
           			, "volume", "mileage","volumemileage", "volumecost", "volumemileage", "mark" };
           	// Paired by position with sc_from, so one column can feed several views; for example,
           	// volumemileage feeds three views, and RecViewBinder decides how each is filled.
           	int[] sc_to = new int[] { R.id.tvInfoDate, R.id.tvMileage, R.id.tvVolume, R.id.tvCost
           			, R.id.tvFull, R.id.tvInfoNote, R.id.tvVolumeMileage
           			, R.id.tvMileageAdd, R.id.llFueling,  R.id.llMileageAddPage
           			, R.id.tvVolumeMileage, R.id.tvVolumeCost, R.id.pbVolMil, R.id.pbVolMil };
           	
           	// The previous cursor is taken before the adapter is replaced and closed only after
           	// the list holds the new adapter, so the list never reads a closed cursor.
           	Cursor oldCursor = (scAdapter != null) ? scAdapter.getCursor() : null;
           	scAdapter = new SimpleCursorAdapter(ActivityMain.getAppContext(), R.layout.item_fuel, cursor, sc_from, sc_to);
       		scAdapter.setViewBinder(new RecViewBinder());
               lvItems.setAdapter(scAdapter);
               if (oldCursor != null && oldCursor != cursor) oldCursor.close();
     	}
        
        ActivityMain.closeDB();
    }
}
