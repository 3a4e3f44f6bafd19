/*
 * Preference dialog that lets the user pick a vehicle and, when confirmed, writes that vehicle's
 * data to a CSV file. onBindDialogView loads the vehicle list from the database into a spinner and
 * records the pick in sel_veh_id and sel_veh_name; onDialogClosed hands those to Export and shows
 * the saved path on success.
 */
package kb2.soft.fuelmanager;

import android.content.Context;
import android.database.Cursor;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.Toast;

public class DialogExport extends DialogPreference {
	final String LOG_TAG = "CSV";
	
	private Spinner spVehicles;
	Cursor cursor;
	int selected_int;
	int count;
	String[] vehicles;
	int[] veh_id;
	protected String sel_veh_name;
	protected int sel_veh_id;
	
    public DialogExport(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        // With persistence off, the persistBoolean call on close stores nothing.
        setPersistent(false);
        setDialogLayoutResource(R.layout.dialog_export);
    }
    
  	@Override
  	protected void onBindDialogView(View view) {           
  		spVehicles = (Spinner) view.findViewById(R.id.spDialogExportVehicle);
		ActivityMain.openDB();
  		Cursor cursor = ActivityMain.db.getAllVehData();
  		if(cursor!=null){
	  		cursor.moveToFirst();
		  	vehicles = (cursor.getCount() > 0) ? new String[cursor.getCount()] : new String[0];
		  	veh_id = (cursor.getCount() > 0) ? new int[cursor.getCount()] : new int[0];
		  	// Position of the currently selected vehicle in the list, 0 when it is not found.
		  	int selected_int = 0;
		  	for(int i=0;i<cursor.getCount();i++){
		  		// Column 0 holds the vehicle id as text and column 1 its name; both arrays follow
		  		// cursor order, so a spinner position maps straight to an id.
		  		veh_id[i] = Integer.valueOf(cursor.getString(0));
		  		if(veh_id[i] == AppSett.selected_vehicle) selected_int = i;
		  		vehicles[i] = cursor.getString(1);
		        cursor.moveToNext();
		  	}
		  	cursor.close();
		  	
	  	    CustomSpinnerAdapter mSpinnerAdapter = new CustomSpinnerAdapter(ActivityMain.getAppContext(), android.R.layout.simple_spinner_dropdown_item, vehicles, ActivityMain.getAppContext().getResources().getString(R.string.sett_export_choose_vehicle));
	      	spVehicles.setAdapter(mSpinnerAdapter);
	      	spVehicles.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	  			@Override
	  			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
	  				sel_veh_id = veh_id[position];
	  				sel_veh_name = vehicles[position];
	  			}
	  
	  			@Override
	  			public void onNothingSelected(AdapterView<?> arg0) {}
	  		});
	      	// Set after the listener is attached, so the preselected vehicle is also reported
	      	// through onItemSelected.
	      	spVehicles.setSelection(selected_int);
  		}
		ActivityMain.closeDB();
        super.onBindDialogView(view);
  	}
  	
	@Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        persistBoolean(positiveResult);
        
        // If no selection was ever reported, sel_veh_id is 0 and sel_veh_name is null here.
        if (positiveResult) {
			Log.d(LOG_TAG, "====== Export ======= "+sel_veh_name+" = "+String.valueOf(sel_veh_id));
			Export export = new Export();
			export.loadPrefs(AppSett.digit_separator, AppSett.digit_round);
			export.loadVehicleAttributes(false, sel_veh_id);
			if(export.saveCSV((String) ActivityMain.getAppContext().getResources().getText(R.string.folder_name), sel_veh_name, sel_veh_id)) {
           		Toast.makeText(getContext(), getContext().getResources().getText(R.string.data_success_export)+"/"+ActivityMain.getAppContext().getResources().getText(R.string.folder_name)+"/"+export.getName(sel_veh_name), Toast.LENGTH_LONG).show();
            }
        }
    }
}
