/*
 * Carries form data between the screens that add, edit and delete fuel records and vehicles, using
 * static fields as shared state. Do takes an action code and an update code and stores both. It
 * then either prefills the input fields and starts an editor activity, or sets RESULT_SUCCESS and
 * calls Result at once. Result opens the database, writes the RESULT_ fields according to the
 * stored action, closes it, refreshes views or the vehicle selection according to the stored
 * update code, and ends with ClearAction. ClearAction resets every input and RESULT_ field to its
 * default for the next round.
 */
package kb2.soft.fuelmanager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.util.Calendar;

public class AddData extends SherlockFragmentActivity {

	/**
	 * Action codes. Do and Result switch on the literal numbers, which match these names. Only 0
	 * to 6 and 20 to 25 have cases in Do. A code with no case, such as the expense and pattern
	 * ones, only sets act and leaves action and update untouched.
	 */
	static final int EXP_DELETE_ALL = 12;
	static final int EXP_DELETE = 11;
	static final int EXP_EDIT = 10;
	static final int EXP_IMPORT = 9;
	static final int EXP_PRE_ADD = 8;
	static final int EXP_ADD = 7;
	static final int FUEL_DELETE_ALL = 6;
	static final int FUEL_DELETE = 5;
	static final int FUEL_EDIT = 4;
	static final int FUEL_IMPORT = 3;
	static final int FUEL_PRE_ADD = 2;
	static final int FUEL_ADD = 1;
	static final int NOTHING = 0;
	static final int VEH_ADD = 20;
	static final int VEH_IMPORT = 21;
	static final int VEH_EDIT = 22;
	static final int VEH_DELETE = 23;
	static final int VEH_DELETE_ALL = 24;
	static final int VEH_ADD_INTRO = 25;
	static final int EXP_SHOW_LIST = 13;
	static final int PAT_PRE_ADD = 15;
	static final int PAT_ADD = 14;
	static final int PAT_IMPORT = 16;
	static final int PAT_EDIT = 17;
	static final int PAT_DELETE = 18;
	static final int PAT_DELETE_ALL = 19;
	/**
	 * Update codes, read only by the second switch in Result. They reuse the numbers of the action
	 * codes, so a value means something different depending on which switch reads it.
	 */
	static final int UPD_FUEL_STAT = 1;
	static final int UPD_FUEL_LIST = 2;
	static final int UPD_EXP_STAT = 3;
	static final int UPD_EXP_LIST = 4;
	static final int UPD_PAT_LIST = 5;
	static final int UPD_ALL_STAT = 6;
	static final int UPD_HOME_STAT = 7;
	static final int UPD_ALL_LIST = 8;
	static final int UPD_EVENT_LIST = 9;
	static final int UPD_CALL_EXP_ADD = 10;
	static final int UPD_VEH_LIST = 11;
	static final int UPD_VEH_ADD = 12;
	static final int UPD_VEH_ADD_VEHLIST = 13;

	/**
	 * Set to the activity given to the latest Do call, before the switch runs.
	 */
	static Activity act;

	/**
	 * Input fields. Do prefills them for the editor screens from the widget preferences or the
	 * cursor c, and ClearAction resets them. Result does not read them.
	 */
	static int action, update, id_vehicle, period_type, period_mileage, period_month,
		period_last_mileage, period_last_date, period_future_mileage,
		period_future_date;
	static int widget_id;
	static  int mileage_add, mileage, day, month, year, mark;
	/**
	 * Stays true for a new entry. The edit cases (4 and 22) set it to false, and ClearAction sets
	 * it back to true.
	 */
	static  boolean add_no_edit = true;
	static  String comment, note, name, currency;
	static  long id = 0;
	static  long id_category, id_pattern, id_fuel;
	static  int avatar, volmil_unit, mil_unit, vol_unit, currency_order,
	    tank_volume, calc_method,  tank_volume_rest, miladd_method;
	static  float volume, volumecost, cost, costpart, costwork;
	/**
	 * Output fields. These hold the values Result writes to the database for the stored action.
	 */
	static int RESULT_DATE, RESULT_MILEAGE, RESULT_AVATAR;
	static long RESULT_ID_VEHICLE = 0;
	static  Boolean full, check;
	static  boolean mil_add;
	/**
	 * Gates Result. When it is false, Result opens the database, closes it and returns without
	 * writing, refreshing or clearing anything.
	 */
	static  boolean RESULT_SUCCESS = false;
	static  long RESULT_ID = 0, RESULT_ID_EXPENSE = 0, RESULT_ID_PATTERN = 0, RESULT_ID_FUEL = 0;
	static  String RESULT_NOTE="", RESULT_NAME="";
	static  float RESULT_VOLUME=0, RESULT_VOLCOST=0, RESULT_COST=0, RESULT_COSTPART=0, RESULT_COSTWORK=0;
	static  int RESULT_MARK=0;
	static  String RESULT_CURRENCY;
	static  int RESULT_ID_CATEGORY, RESULT_PERIOD_TYPE, RESULT_PERIOD_MILEAGE, RESULT_PERIOD_MONTH,
		RESULT_PERIOD_LAST_MILEAGE, RESULT_PERIOD_LAST_DATE, RESULT_PERIOD_FUTURE_MILEAGE,
		RESULT_PERIOD_FUTURE_DATE;
	static int RESULT_VOL_UNIT, RESULT_MIL_UNIT, RESULT_VOLMIL_UNIT, RESULT_CURRENCY_ORDER,
	    RESULT_TANK_VOLUME, RESULT_CALC_METHOD, RESULT_MILADD_METHOD, RESULT_TANK_VOLUME_REST;
	static String RESULT_COMMENT;
	static long IMPORTED_PATTERN_ID;
	/**
	 * Must be set and positioned on a row before Do is called with code 4 or 22. Those cases read
	 * columns from its current row by index.
	 */
	static  Cursor c;

	private static final String LOG_TAG = "AddData";

	/**
	 * Returns 0 in every case, so each Do case that uses it sets RESULT_ID_PATTERN to 0.
	 */
	public static int FindFuel(){ 
	    int id_fuel = 0;
	    return id_fuel;
	}
	 
	/**
	 * Cases 1, 2, 4, 20, 22 and 25 only prepare state and start an editor activity, and Do itself
	 * writes nothing to the database. Cases 0, 3, 5, 6, 21, 23 and 24 set RESULT_SUCCESS and go
	 * straight to Result. Each case stores action and update first, because Result reads them back
	 * from these fields.
	 */
	public static void Do(Activity activity, int action_code, int update_code){
		Intent intent;
		SharedPreferences sp;

		act=activity;
		
		switch(action_code){
	        // Result has no action case for 0, so this writes nothing to the database. It still
	        // runs the update switch and ClearAction.
	        case 0:
	        	action = action_code;
	        	update = update_code;
	        	AddData.RESULT_SUCCESS = true;
	        	if (AddData.RESULT_SUCCESS)
	            	AddData.Result();
	        	break;
	        case 1:
	        	action = action_code;
	        	update = update_code;
	        	// A new fuel entry starts with no pattern, because FindFuel yields 0.
	        	AddData.RESULT_ID_PATTERN = FindFuel();
	        	intent = new Intent(ActivityMain.getAppContext(), ActivityAddFuel.class);
	        	activity.startActivity(intent);
	        	break;
	        case 2:
	        	action = action_code;
	        	update = update_code;
	        	AddData.add_no_edit = true;
	        	AddData.RESULT_ID_PATTERN = FindFuel();
	        	// prefill the fuel form from the home screen widget values
	        	sp = activity.getSharedPreferences("widget_pref", Context.MODE_PRIVATE);
	        	// Each preference key ends with the widget_id suffix, so widget 7 reads
	        	// "widget_vehicle_7", "widget_odometer_7" and so on. A missing vehicle key falls
	        	// back to AppSett.selected_vehicle_position, and a missing number falls back to 0.
	        	AddData.id_vehicle = sp.getInt("widget_vehicle_"+String.valueOf(AddData.widget_id),AppSett.selected_vehicle_position);
	        	AddData.mileage = sp.getInt("widget_odometer_"+String.valueOf(AddData.widget_id),0);
	        	AddData.mileage_add = sp.getInt("widget_counter_"+String.valueOf(AddData.widget_id),0);
	        	// The mileage-add flag is on only when the stored counter is positive. For
	        	// example, 0 or -5 gives false and 3 gives true.
	        	AddData.mil_add = !(AddData.mileage_add <= 0);
	        	AddData.volume = sp.getFloat("widget_volume_"+String.valueOf(AddData.widget_id),0f);
	        	AddData.cost = sp.getFloat("widget_cost_"+String.valueOf(AddData.widget_id),0f);
	        	AddData.note = sp.getString("widget_note_"+String.valueOf(AddData.widget_id),"");
	        	AddData.full = sp.getBoolean("widget_full_"+String.valueOf(AddData.widget_id),false);
	        	AddData.check = sp.getBoolean("widget_mark_"+String.valueOf(AddData.widget_id),false);

	        	intent = new Intent(ActivityMain.getAppContext(), ActivityAddFuel.class);
	        	activity.startActivity(intent);
	        	break;
	        // No form is shown here. Result inserts whatever RESULT_ values are already set, and
	        // unlike the add cases it shows no toast.
	        case 3:
	        	action = action_code;
	        	update = update_code;
	        	AddData.RESULT_ID_PATTERN = FindFuel();

	        	RESULT_SUCCESS = true;
	            if (RESULT_SUCCESS)
	        		Result();
	        	break;
	        case 4:
	        	action = action_code;
	        	update = update_code;
	        	// Both the record id for the update and the fuel id are taken from id, which must
	        	// be set before this call.
	        	AddData.RESULT_ID=AddData.id;
	        	AddData.RESULT_ID_FUEL=AddData.id;
	        	AddData.add_no_edit = false;
	        	
	        	// date is stored as yyyyMMdd
        		AddData.day = Integer.parseInt(AddData.c.getString(1).substring(6, 8));
        		// Column 1 is read as characters 0 to 3 for the year, 4 to 5 for the month and 6
        		// to 7 for the day. One is taken off the month because Calendar months start at 0.
        		AddData.month=Integer.parseInt(AddData.c.getString(1).substring(4, 6))-1;
        		AddData.year=Integer.parseInt(AddData.c.getString(1).substring(0, 4));
        		AddData.id_vehicle = Integer.parseInt(AddData.c.getString(2));
        		AddData.note = AddData.c.getString(3);
        		// The stored mileage is parsed as a float and then truncated, so "1234.7" becomes
        		// 1234. Column 14 holds the added mileage and must parse as a whole number.
        		AddData.mileage = (int)Float.parseFloat(AddData.c.getString(4));
        		AddData.mileage_add = Integer.parseInt(AddData.c.getString(14));
        		AddData.volume = Float.valueOf(AddData.c.getString(5));
        		AddData.volumecost = Float.valueOf(AddData.c.getString(6));
        		AddData.cost = Float.valueOf(AddData.c.getString(7));
        		AddData.mark = Integer.valueOf(AddData.c.getString(10));
        		// The full and check flags are decoded from mark. A mark of 12 sets both flags, 10
        		// sets only full, 6 or 8 sets only check, and any other value sets neither.
        		AddData.full = (mark == 10 || mark == 12);
        		AddData.check = (mark == 6 || mark == 8 || mark == 12);

	        	intent = new Intent(ActivityMain.getAppContext(), ActivityAddFuel.class);
	        	activity.startActivity(intent);
	        	break;
	        // Deletes the fuel record whose id is in id. No form is shown.
	        case 5:
	        	action = action_code;
	        	update = update_code;
	        	AddData.RESULT_ID=AddData.id;
	        	RESULT_SUCCESS = true;
	            if (RESULT_SUCCESS)
	        		Result();
	        	break;
	        // Deletes all fuel records matching the selection built at the top of Result.
	        case 6:
	        	action = action_code;
	        	update = update_code;
	        	RESULT_SUCCESS = true;
	            if (RESULT_SUCCESS)
	        		Result();
	        	break;
	        case 20:
	        	action = action_code;
	        	update = update_code;
	        	intent = new Intent(ActivityMain.getAppContext(), ActivityAddVeh.class);
	        	activity.startActivity(intent);
	        	break;
	        case 21:
	        	action = action_code;
	        	update = update_code;
	        	RESULT_SUCCESS = true;
	            if (RESULT_SUCCESS)
	        		Result();
	        	break;
	        case 22:
	        	action = action_code;
	        	update = update_code;
	        	AddData.RESULT_ID=AddData.id;
	        	AddData.add_no_edit = false;
	        	// Columns 1 to 12 of the current row of c fill the vehicle form in order. Tank
	        	// volume and tank rest are parsed as floats and truncated to int.
	        	AddData.name = String.valueOf(AddData.c.getString(1));
	        	AddData.comment = String.valueOf(AddData.c.getString(2));
	        	AddData.avatar = Integer.parseInt(AddData.c.getString(3));
	        	AddData.mil_unit = Integer.parseInt(AddData.c.getString(4));
	        	AddData.vol_unit = Integer.parseInt(AddData.c.getString(5));
	        	AddData.volmil_unit = Integer.parseInt(AddData.c.getString(6));
	        	AddData.currency = String.valueOf(AddData.c.getString(7));
	        	AddData.currency_order = Integer.parseInt(AddData.c.getString(8));
	        	AddData.tank_volume = (int)Float.parseFloat(AddData.c.getString(9));
	        	AddData.calc_method = Integer.parseInt(AddData.c.getString(10));
	        	AddData.miladd_method = Integer.parseInt(AddData.c.getString(11));
	        	AddData.tank_volume_rest = (int)Float.parseFloat(AddData.c.getString(12));
	        	intent = new Intent(ActivityMain.getAppContext(), ActivityAddVeh.class);
	        	activity.startActivity(intent);
	        	break;
	        case 23:
	        	action = action_code;
	        	update = update_code;
	        	RESULT_ID=AddData.id;
	        	RESULT_SUCCESS = true;
	            if (RESULT_SUCCESS)
	        		Result();
	        	break;
	        case 24:
	        	action = action_code;
	        	update = update_code;
	        	RESULT_SUCCESS = true;
	            if (RESULT_SUCCESS)
	        		Result();
	        	break;
	        case 25:
	        	action = action_code;
	        	update = update_code;
	        	intent = new Intent(ActivityMain.getAppContext(), ActivityAddVehIntro.class);
	        	activity.startActivity(intent);
	        	break;
		}
	}
	
	/**
	 * Runs only when RESULT_SUCCESS is true. For fuel actions it passes fixed values ("Type" and
	 * zeros) for the parameters the fuel form does not supply. Add, edit and single delete of fuel
	 * records show a toast. The other actions change data silently.
	 */
	public static void Result(){
			
	// The pair names the vehicle column and the currently selected vehicle id. Only delete-all for
	// fuel (action 6) uses it.
	String FieldOption = "vehicle=?";
	String ConditionOption = String.valueOf(AppSett.selected_vehicle);	

		ActivityMain.openDB();
		// On failure the database is closed here and the following block is skipped, so
		// ClearAction does not run and all the state stays as it is.
		if (!RESULT_SUCCESS)
			ActivityMain.closeDB();
		    if (RESULT_SUCCESS) 
		    {
		    	// Actions 1, 2 and 3 insert the same fuel record. They differ only in the toast.
		    	switch(action){
		            case 1:
		            	ActivityMain.db.addRecData(RESULT_DATE, RESULT_ID_VEHICLE, RESULT_NOTE, RESULT_MILEAGE,
		        				RESULT_VOLUME, RESULT_VOLCOST, RESULT_COST, "Type", 0, RESULT_MARK, 
		        				0f, 0f, 0f, 0, 0f, 0, 0, RESULT_ID_EXPENSE);
		            	Toast.makeText(ActivityMain.getAppContext(),
		                           ActivityMain.getAppContext().getResources().getText(R.string.data_success_add),
		                           Toast.LENGTH_LONG).show();
		            	break;
		            case 2:
		            	ActivityMain.db.addRecData(RESULT_DATE, RESULT_ID_VEHICLE, RESULT_NOTE, RESULT_MILEAGE,
		        				RESULT_VOLUME, RESULT_VOLCOST, RESULT_COST, "Type", 0, RESULT_MARK, 
		        				0f, 0f, 0f, 0, 0f, 0, 0, RESULT_ID_EXPENSE);
		            	Toast.makeText(ActivityMain.getAppContext(),
		                           ActivityMain.getAppContext().getResources().getText(R.string.data_success_add),
		                           Toast.LENGTH_LONG).show();
		            	break;
		            case 3:
		            	ActivityMain.db.addRecData(RESULT_DATE, RESULT_ID_VEHICLE, RESULT_NOTE, RESULT_MILEAGE,
		        				RESULT_VOLUME, RESULT_VOLCOST, RESULT_COST, "Type", 0, RESULT_MARK, 
		        				0f, 0f, 0f, 0, 0f, 0, 0, RESULT_ID_EXPENSE);
		            	break;
		            case 4:
		            	ActivityMain.db.updateRecData(RESULT_ID, RESULT_DATE, RESULT_ID_VEHICLE, RESULT_NOTE,
		            			RESULT_MILEAGE, RESULT_VOLUME, RESULT_VOLCOST, RESULT_COST, "Type",
		        				0, RESULT_MARK, 0f, 0f, 0f, 0, 0f, RESULT_ID_EXPENSE);
		            	Toast.makeText(ActivityMain.getAppContext(),
		                           ActivityMain.getAppContext().getResources().getText(R.string.data_success_edit),
		                           Toast.LENGTH_LONG).show();
		            	break;
		            case 5:
		            	ActivityMain.db.delRecData(RESULT_ID);
		            	Toast.makeText(ActivityMain.getAppContext(),
		                           ActivityMain.getAppContext().getResources().getText(R.string.data_success_delete),
		                           Toast.LENGTH_LONG).show();
		            	break;
		            case 6:
		            	ActivityMain.db.delAllRecData(FieldOption, ConditionOption);
		            	break;
		            case 20:
		            	ActivityMain.db.addVehData(RESULT_NAME, RESULT_COMMENT, RESULT_AVATAR, RESULT_MIL_UNIT,
		                           RESULT_VOL_UNIT, RESULT_VOLMIL_UNIT, RESULT_CURRENCY, RESULT_CURRENCY_ORDER,
		                           RESULT_TANK_VOLUME, RESULT_CALC_METHOD, RESULT_MILADD_METHOD,RESULT_TANK_VOLUME_REST,
		                           0f, 0f);
		            	// After the insert, the newest vehicle id is read back into
		            	// RESULT_ID_VEHICLE. If the cursor is null the old value is kept.
		            	Cursor cur = ActivityMain.db.getLastVehId();
		            	if(cur != null){
			               cur.moveToFirst();
			               int idv = Integer.valueOf(cur.getString(0));
			               AddData.RESULT_ID_VEHICLE=idv;
			               cur.close();
		            	}
		            	break;
		            // Vehicle import has no database step, but the update switch and ClearAction
		            // still run.
		            case 21:
		            	
		            	break;
		            case 22:
		            	ActivityMain.db.updateVehData(RESULT_ID, RESULT_NAME, RESULT_COMMENT, RESULT_AVATAR,
		            			RESULT_MIL_UNIT, RESULT_VOL_UNIT, RESULT_VOLMIL_UNIT, RESULT_CURRENCY,
		            			RESULT_CURRENCY_ORDER, RESULT_TANK_VOLUME, RESULT_CALC_METHOD, RESULT_MILADD_METHOD,
		            			RESULT_TANK_VOLUME_REST, 0f, 0f);
		            	break;	
		            case 23:
		            	ActivityMain.db.delVehData(RESULT_ID);
		            	break;
		            case 24:
		            	ActivityMain.db.delAllVehData();
		            	break;	
		            case 25:
		            	
		            	ActivityMain.db.addVehData(RESULT_NAME, RESULT_COMMENT, RESULT_AVATAR, RESULT_MIL_UNIT,
		                           RESULT_VOL_UNIT, RESULT_VOLMIL_UNIT, RESULT_CURRENCY, RESULT_CURRENCY_ORDER,
		                           RESULT_TANK_VOLUME, RESULT_CALC_METHOD, RESULT_MILADD_METHOD,RESULT_TANK_VOLUME_REST,
		                           0f, 0f);
		            	Cursor cur1 = ActivityMain.db.getLastVehId();
		            	if(cur1 != null){
			               cur1.moveToFirst();
			               int idv1 = Integer.valueOf(cur1.getString(0));
			               AddData.RESULT_ID_VEHICLE=idv1;
			               
			               cur1.close();
		            	}
		            	break;					
		    	}
		    	
		    	// The database is closed before the refresh step. Cases 11, 12 and 13 of the
		    	// update switch reopen it for their own query.
		    	ActivityMain.closeDB();
		    	
		    	// Update codes 3, 4, 5, 7, 9 and 10 have no case, so for them only ClearAction
		    	// follows.
		    	switch(update){
		            case 1:
	               	 ActivityMain.reCalcFuel(true);
	               	 FragmentStatFuelMain.updateView();
	               	 FragmentStatFuelFull.updateView();
		            	break;
		            case 2:
	               	 ActivityMain.reCalcFuel(true);
	               	 FragmentFuels.need_refresh();
		            	break;
		            case 6:
	               	 ActivityMain.reCalcFuel(true);
	               	 FragmentFuels.need_refresh();
	               	 FragmentStatFuelMain.updateView();
	               	 FragmentStatFuelFull.updateView();
		            	break;
		            case 8:
	               	 ActivityMain.reCalcFuel(true);
	               	 FragmentFuels.need_refresh();
		            	break;
		            case 11:
		               FragmentVehicles.refresh();
		               
		               // select the last vehicle in the list
		               ActivityMain.openDB();
		               Cursor cursor = ActivityMain.db.getAllVehData();
		               if (cursor != null)
		               {
		                  cursor.moveToFirst();
		                  // Each pass overwrites the selection, so after the loop the last row's
		                  // id stays selected, with a position counted from 1. With three
		                  // vehicles, position becomes 3. An empty table leaves the selection
		                  // unchanged.
		                  for (int i=0; i<cursor.getCount(); i++){
		                     int id_vehicle = Integer.parseInt(cursor.getString(0));
		                     AppSett.selected_vehicle = id_vehicle;
		                     AppSett.selected_vehicle_position=i+1;
		                     cursor.moveToNext();
		                  }
		                  cursor.close();
		               }
		               
		               FragmentVehicles.refresh();
		               
		               ActivityMain.closeDB();
		            	break;
		            // This case does the same last-vehicle selection as case 11, but refreshes no
		            // fragment.
		            case 12:
		               
		               ActivityMain.openDB();
		               Cursor cur2 = ActivityMain.db.getAllVehData();
		               if (cur2 != null)
		               {
		                  cur2.moveToFirst();
		                  for (int i=0; i<cur2.getCount(); i++){
		                     int id_vehicle = Integer.parseInt(cur2.getString(0));
		                     AppSett.selected_vehicle = id_vehicle;
		                     AppSett.selected_vehicle_position=i+1;
		                     cur2.moveToNext();
		                  }
		                  cur2.close();
		               }
		               ActivityMain.closeDB();
		            	break;
		            // This case selects the last vehicle in the same way, then refreshes the
		            // vehicle list once, after the database is closed.
		            case 13:
		               
		               ActivityMain.openDB();
		               Cursor cursor2 = ActivityMain.db.getAllVehData();
		               if (cursor2 != null)
		               {
		                  cursor2.moveToFirst();
			              for (int i=0; i<cursor2.getCount(); i++){
			                 String id_veh = cursor2.getString(0);
			                 AppSett.selected_vehicle = Integer.parseInt(id_veh);
			                 AppSett.selected_vehicle_position=i+1;
			                 cursor2.moveToNext();
			              }
		                  cursor2.close();
		               }
		               
		               ActivityMain.closeDB();
		               
		               FragmentVehicles.refresh();
		            	break;
		    	
		    	}
		    	// Clearing happens only on the success path, after the database writes and
		    	// refreshes are done.
		    	ClearAction();
		    } 
		 
	}

	/**
	 * The next form opens with today's date, the selected vehicle, the last fuel price and default
	 * vehicle settings. Every RESULT_ field is zeroed, and RESULT_SUCCESS is set to false so that
	 * a stray call to Result writes nothing.
	 */
	public static void ClearAction (){
		Calendar cal;

		action = 0;
		update = 0;
		add_no_edit = true;

		// The Calendar month is kept zero-based, matching how case 4 of Do stores it.
		cal = Calendar.getInstance();
		day = cal.get(Calendar.DAY_OF_MONTH);
		month = cal.get(Calendar.MONTH);
		year = cal.get(Calendar.YEAR);
		mileage_add = 0;
		// Sets the flag to true only when the app setting is positive. Otherwise it keeps whatever
		// value it had before.
		if (AppSett.miladd_method > 0)
			mil_add = true;
		mileage = 0;
		volume = 0f;
		// The price per volume starts from stat_volcost_last when that is positive. Otherwise it
		// starts at 0.
		volumecost = (ActivityMain.calcFuel.stat_volcost_last > 0) ? ActivityMain.calcFuel.stat_volcost_last : 0f;
		cost = 0f;
		full = false;
		check = false;
		// When calcFuel has entries, the full flag follows the mark at index count, using the same
		// test as in Do (10 or 12). When it has none, full stays false.
		if ((ActivityMain.calcFuel != null)&&(ActivityMain.calcFuel.count > 0)){
			full = (ActivityMain.calcFuel.mark[ActivityMain.calcFuel.count] == 10 ||
					ActivityMain.calcFuel.mark[ActivityMain.calcFuel.count] == 12);
		};
		mark = 0;
		note = "";
		// New entries go to the currently selected vehicle. The category starts at 1, and the
		// pattern and fuel ids start at 0.
		id_vehicle = AppSett.selected_vehicle;
			id_category = 1;
			id_pattern = 0;
			id_fuel = 0;

		avatar = 0;
		name = "";
		costpart = 0f;
		costwork = 0f;
		comment = "";
		mil_unit = 0;
		vol_unit = 0;
		volmil_unit = 0;
		// Both the input currency and RESULT_CURRENCY default to the string resource
		// veh_currency_def, not to an empty string.
		currency = ActivityMain.getAppContext().getResources().getString(R.string.veh_currency_def);
		currency_order = 0;
		// The vehicle form starts with a tank volume of 50 and a rest of 10. The matching RESULT_
		// fields are reset to 0 further down.
		tank_volume = 50;
		calc_method = 0;
		miladd_method = 0;
		tank_volume_rest = 10;
		period_type = 0;
		period_mileage = 0;
		period_month = 0;
		period_last_mileage = 0;
		period_last_date = 0;
		period_future_mileage = 0;
		period_future_date = 0;

 
		// Clears the outputs, so a later Result call with a new action cannot write leftover
		// values.
		RESULT_SUCCESS=false;
		RESULT_ID_VEHICLE=0;
		RESULT_DATE=0;
		RESULT_MILEAGE=0;
		RESULT_VOLUME= 0f;
		RESULT_VOLCOST= 0f;
		RESULT_COST= 0f;
		RESULT_MARK=0;
		RESULT_NOTE="";
			RESULT_ID_EXPENSE=0;
			RESULT_ID_PATTERN = 0;
			RESULT_ID_FUEL = 0;

		RESULT_AVATAR=0;
		RESULT_NAME="";
		RESULT_COSTPART= 0f;
		RESULT_COSTWORK= 0f;
		RESULT_ID_CATEGORY=0;
		RESULT_PERIOD_TYPE=0;
		RESULT_PERIOD_MILEAGE=0;
		RESULT_PERIOD_MONTH=0;
		RESULT_PERIOD_LAST_MILEAGE=0;
		RESULT_PERIOD_LAST_DATE=0;
		RESULT_PERIOD_FUTURE_MILEAGE=0;
		RESULT_PERIOD_FUTURE_DATE=0;
		RESULT_COMMENT="";
		RESULT_MIL_UNIT = 0;
		RESULT_VOL_UNIT = 0;
		RESULT_VOLMIL_UNIT = 0;
		RESULT_CURRENCY=ActivityMain.getAppContext().getResources().getString(R.string.veh_currency_def);
		RESULT_CURRENCY_ORDER=0;
		RESULT_TANK_VOLUME=0;
		RESULT_CALC_METHOD=0;
		RESULT_MILADD_METHOD=0;
		RESULT_TANK_VOLUME_REST = 0;

	}

}
