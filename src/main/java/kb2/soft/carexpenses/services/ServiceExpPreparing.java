/*
 * Builds the shared expense list AddData.EXPS for the current vehicle on a background thread and
 * announces completion by broadcast. Each start command reads a source mode and a filter index
 * from the intent, then starts a CalculationFuel thread. That thread opens the permanent database,
 * empties EXPS, queries rows according to the mode, and keeps the rows that pass that mode's test.
 * When a current vehicle exists, it clears NEED_RECALC_EVENT and sends the list-preparing
 * broadcast. In every case it closes the database and stops the service.
 */
package kb2.soft.carexpenses.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;

import kb2.soft.carexpenses.common.AddData;
import kb2.soft.carexpenses.common.AppSett;
import kb2.soft.carexpenses.obj.ItemExp;

public class ServiceExpPreparing extends Service {

	/**
	 * Mode chosen by the caller: 1 and 2 apply the category filter, 3 matches stored id lists, 4
	 * selects by part, 5 by pattern, 6 keeps fuel records and 7 applies the saved search; any
	 * other value leaves the list empty.
	 */
	private int exp_source = 1;
	/**
	 * Index into AppSett.FILTER; modes 1 and 2 need it to lie within that array's bounds.
	 */
	private int filter_number = 0;
	
	public void onCreate() {
		super.onCreate();
	}
	
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent keeps the values from the previous start, or the defaults 1 and 0.
		if (intent != null) {
			exp_source = intent.getIntExtra("exp_source", 1);
			filter_number = intent.getIntExtra("filter_number", 0);
		}
		// The query work runs on a new thread, so this method returns at once without blocking the
		// main thread.
		calcTask();
	  return super.onStartCommand(intent, flags, startId);
	}

  public void onDestroy() {
    super.onDestroy();
  }

  public IBinder onBind(Intent intent) {
    return null;
	}

	private void calcTask() {
		CalculationFuel calcThread = new CalculationFuel(this, exp_source, filter_number);
		calcThread.start();
	}
	
	public class CalculationFuel extends Thread{ 
		Context context;
		int exp_source = 1;
		int filter_number = 0;
		
	  public CalculationFuel(Context ctx, int source, int filter){
		  context = ctx; 	
		  exp_source = source;
		  filter_number = filter;
		}

		public void run(){
			AddData.open_DB_permanent();
			String sort_option = "-date,-mileage";
			String field_option = "vehicle=? AND id_pattern=? ";
			// Mode 2 replaces the first entry with the vehicle id before querying; the second
			// entry binds id_pattern to 0.
			String[] condition_option = {"777", "0"};
			// Replaced before the vehicle check, so readers see an empty list when no vehicle is
			// current or the mode is unknown.
			AddData.EXPS = new ArrayList<ItemExp>();
			Cursor c1;
			if (AddData.CURRENT_VEH != null) {
				switch (exp_source) {
					case 1:
						c1 = AddData.db.getExpFuel(AddData.CURRENT_VEH.ID, false);
						if (c1 != null) {
							int records = c1.getCount();
							if (records>0) {
								c1.moveToFirst();
								for (int i = 0; i < records; i++){
									ItemExp EXP = new ItemExp();
									EXP.readExpFuel(context, c1);
									if (EXP.EXPPAT_LIST.size() > 0) {
										// Each expense is judged only by the category of its first
										// pattern; records with no patterns are skipped.
										if (AppSett.FILTER[filter_number].checkExpIncluding(EXP.EXPPAT_LIST.get(0).PAT.CAT.ID)) {
											AddData.EXPS.add(EXP);
	            	}
							    }
							    c1.moveToNext();
				        }
				      }
				      c1.close();
				    }
				    break;
					case 2:
						condition_option[0] = String.valueOf(AddData.CURRENT_VEH.ID);
						c1 = AddData.db.getExpFilteredSorted(sort_option, field_option, condition_option);
						if (c1 != null) {
							int records = c1.getCount();
							if (records>0) {
								c1.moveToFirst();
          	    for (int i = 0; i < records; i++){
		  	          ItemExp EXP = new ItemExp();
		  	          EXP.readExpFuel(context, c1);
		  	          if (EXP.EXPPAT_LIST.size() > 0 && AppSett.FILTER[filter_number].checkExpIncluding(EXP.EXPPAT_LIST.get(0).PAT.CAT.ID)) {
            				AddData.EXPS.add(EXP);
            			}
              		c1.moveToNext();
              	}
              }
            	c1.close();
           	}
          	break;
					case 3:    			    
						c1 = AddData.db.getExpFuel(AddData.CURRENT_VEH.ID, false);
						if (c1 != null) {
							int records = c1.getCount();
							if (records>0) {
								AddData.EXPS = new ArrayList<ItemExp>();
								c1.moveToFirst();
								for (int i = 0; i < records; i++){
									ItemExp EXP = new ItemExp();
									EXP.readExpFuel(context, c1);
									boolean found_exp_fuel = false;
									// A row is kept when its id is listed in EXP_ID_LIST for
									// non-fuel records or in FUEL_ID_LIST for fuel records, so
									// equal ids of the two kinds do not match each other.
									for (int l=0; l<AddData.EXP_ID_LIST.size(); l++) {
										if ((EXP.IS_FUEL == 0) && (EXP.ID == AddData.EXP_ID_LIST.get(l))) {
											found_exp_fuel = true;
										}
									}
									for (int l=0; l<AddData.FUEL_ID_LIST.size(); l++) {
										if ((EXP.IS_FUEL == 1) && (EXP.ID == AddData.FUEL_ID_LIST.get(l))) {
											found_exp_fuel = true;
										}
									}
									if (found_exp_fuel) { AddData.EXPS.add(EXP); }
									c1.moveToNext();
								}
							}
							c1.close();
						}
						break;
					case 4:
						String part_sort_option = "-date,-mileage";
						String part_condition = "e.vehicle =? AND epr.id_part =? ";
						String[] part_condition_option = { String.valueOf(AddData.CURRENT_VEH.ID), String.valueOf(AddData.PART.ID) };
						c1 = AddData.db.getExpWithPatFromExpPatFromExpPart(part_sort_option, part_condition, part_condition_option);
						if (c1 != null) {
							int records = c1.getCount();
							if (records>0) {
								c1.moveToFirst();
	            	for (int i = 0; i < records; i++){
		  	        	ItemExp EXP = new ItemExp();
		  	        	// Part and pattern queries return joined rows, so they are read with read
		  	        	// instead of readExpFuel and kept without further tests.
		  	        	EXP.read(c1, false); 
		  	        	AddData.EXPS.add(EXP);
		    	    		c1.moveToNext();
	            	}
	            }
	            c1.close();
	          }
					  break;
					case 5:
						String pat_sort_option = "-date,-mileage";
						String pat_condition = " e.vehicle =? AND ep.id_pattern = ?";
						String[] pat_condition_option = { String.valueOf(AddData.CURRENT_VEH.ID), String.valueOf(AddData.PAT.ID) };
						c1 = AddData.db.getExpWithPatFromExpPat(pat_sort_option, pat_condition, pat_condition_option);
		    		if (c1 != null) {
							int records = c1.getCount();
							if (records>0) {
								c1.moveToFirst();
	            	for (int i = 0; i < records; i++){
		  	        	ItemExp EXP = new ItemExp();
		  	        	EXP.read(c1, false); 
		  	        	AddData.EXPS.add(EXP);
		    	    		c1.moveToNext();
	            }
	          }
	          c1.close();
	        }
		      break;
		    case 6:
					c1 = AddData.db.getExpFuel(AddData.CURRENT_VEH.ID, false);
					if (c1 != null) {
						int records = c1.getCount();
						if (records>0) {
							c1.moveToFirst();
							for (int i = 0; i < records; i++){
								ItemExp EXP = new ItemExp();
								EXP.readExpFuel(context, c1);
								if (EXP.EXPPAT_LIST.size() > 0) {
									if (EXP.IS_FUEL == 1) {
										AddData.EXPS.add(EXP);
									}
								}
								c1.moveToNext();
	            }
	          }
	          c1.close();
	        }
	        break;
		    case 7:
					c1 = AddData.db.getExpFuel(AddData.CURRENT_VEH.ID, false);
					if (c1 != null) {
						int records = c1.getCount();
						if (records>0) {
							c1.moveToFirst();
							for (int i = 0; i < records; i++){
								ItemExp EXP = new ItemExp();
								EXP.readExpFuel(context, c1);
								if (EXP.EXPPAT_LIST.size() > 0) {
									if (EXP.sameSearch(AddData.EXP_SEARCH)) {
										AddData.EXPS.add(EXP);
									}
								}
								c1.moveToNext();
	            }
	          }
	          c1.close();
	        }
	        break;
			}
			// Cleared only after the list is complete, and only when a vehicle was current.
			AddData.NEED_RECALC_EVENT = false;
			sendBroadcast(new Intent("kb2.soft.carexpenses.service_back_broadcast_exp_list_preparing"));
 		}
		// Runs whether or not a vehicle was current; stopSelf ends the enclosing service from this
		// worker thread.
		AddData.close_DB_permanent();
		Log.i("Service","All");
		stopSelf();
	}
}

}
