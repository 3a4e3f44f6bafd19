/*
 * Describes one statistics card by kind, type and param, plus an optional start and final date.
 * Judging by its string resources, kind 0 covers consumption and refuel figures, kind 1 costs and
 * maintenance, and kind 2 events. It maps these values to a small model code, builds localized
 * captions and period titles, and reports whether param applies. It also checks the global
 * recalculation flags in AddData to decide whether the card may refresh. Callers set the updated
 * flag with setUpdatedNow and clear it with setNotUpdated; the class itself never changes it.
 */
package kb2.soft.carexpenses.settings;

import android.content.Context;

import kb2.soft.carexpenses.R;
import kb2.soft.carexpenses.common.AddData;
import kb2.soft.carexpenses.common.AppSett;
import kb2.soft.carexpenses.tool.UtilString;

public class ItemSettCard {
	private int kind;
	private int type;
	private int param;
	/**
	 * Dates default to 0, and getPeriodTitle treats 0 as an unset bound.
	 */
	private int startDate = 0;
	private int finalDate = 0;
	private boolean updated = false;
	
	public boolean isUpdated() {
		return updated;
	}
	
	public void setUpdatedNow() {
		updated = true;		
	}
	
	public void setNotUpdated() {
		updated = false;		
	}
	
	public int getKind() {
		return kind;
	}
	public void setKind(int _kind) {
		kind = _kind;
	}
	public int getType() {
		return type;
	}
	public void setParam(int _param) {
		param = _param;
	}
	public void setType(int _type) {
		type = _type;
	}
	public void setStartDate(int _date) {
		startDate = _date;
	}
	public void setFinalDate(int _date) {
		finalDate = _date;
	}
	

	/**
	 * Collapses (kind, type) into a model code: kind 0 yields 3 to 8, kind 1 yields 0 to 2, and
	 * any other kind yields 9 to 12. For example, kind 0 type 10 gives 6, kind 1 type 3 gives 1,
	 * and kind 2 type 5 gives 12. Kind 0 type 21 has no case and falls to the default 7, and kind
	 * 1 types 4 and 5 both give 2.
	 */
	public int getSimplifiedType() {
		int model = 4;
		
		if (kind == 0){
			switch (type) {
			case 0: model = 3; break;
			case 1: model = 4; break;
			case 2: model = 7; break;
			case 3: model = 5; break;
			case 4: model = 3; break;
			case 5: model = 4; break;
			case 6: model = 7; break;
			case 7: model = 5; break;
			case 8: model = 8; break;
			case 9: model = 4; break;
			case 10: model = 6; break;
			case 11: model = 7; break;
			case 12: model = 4; break;
			case 13: model = 7; break;
			case 14: model = 4; break;
			case 15: model = 7; break;
			case 16: model = 4; break;
			case 17: model = 7; break;
			case 18: model = 4; break;
			case 19: model = 7; break;
			case 20: model = 7; break;
			case 22: model = 4; break;
			default: model = 7; break;
			}
		} else if (kind == 1){
			switch (type) {
			case 0: model = 0; break;
			case 1: model = 0; break;
			case 2: model = 1; break;
			case 3: model = 1; break;
			case 4: model = 2; break;
			default: model = 2; break;
			}
		} else {
			switch (type) {
			case 0: model = 9; 	break;
			case 1: model = 10; 	break;
			case 2: model = 11; 	break;
			default: model = 12; break;
			}
		}
		return model;
	}
	public int getParam() {
		return param;
	}
	public int getStartDate() {
		return startDate;
	}
	public int getFinalDate() {
		return finalDate;
	}
	
	public String getCaption(Context ctx) {
		return getCaption(ctx, true, false, false);
	}
	
	/**
	 * Indexes the title array for the kind by type, so type must be below its length (23, 6 or 4
	 * entries), or an ArrayIndexOutOfBoundsException follows. A kind outside 0 to 2 returns an
	 * empty caption.
	 */
	public String getCaption(Context ctx, boolean full_type_name_fuel, boolean full_type_name_exp, boolean full_type_name_event) {
		
		String title = "";
		if (kind == 0) {
			title = getTypeTitles(ctx, kind, full_type_name_fuel)[type];
			// The tank suffix appears only when the current vehicle reports tanks, and only for
			// param 0, 1 or 2; any other param adds nothing.
			if (AddData.CURRENT_VEH.TANK_COUNT > 0){
				switch (param) {
				case 0: title += " (" + ctx.getResources().getString(R.string.first_tank) + ")"; break;
				case 1: title += " (" + ctx.getResources().getString(R.string.second_tank) + ")"; break;
				case 2: title += " (" + ctx.getResources().getString(R.string.both_tank) + ")"; break;
				}
			}
		}
		if (kind == 1){
			String[] TITLES = ctx.getResources().getStringArray(R.array.stat_exp_stage_titles_array);				
			// Expense captions always append the stage title at index param, so param must lie
			// within that resource array.
			title = getTypeTitles(ctx, kind, full_type_name_exp)[type] + " (" + TITLES[param] + ")";
		}
		if (kind == 2){
			String[] TITLES = ctx.getResources().getStringArray(R.array.stat_event_period_titles_array);				
			switch (type) {
			// Type 3 always uses the full name and gets no period suffix, which matches existParam
			// returning false for it.
			case 3:
				title = getTypeTitles(ctx, kind, true)[type];
				break;

			default:
				// A param below the last index of the period titles uses that title. The last
				// index, or any higher value, shows startDate followed by the day unit. For
				// example, with five titles, param 4 and startDate 30 give "(30 " plus the day
				// unit and ")".
				title = getTypeTitles(ctx, kind, full_type_name_event)[type] + 
					" (" + 
					(param < TITLES.length - 1 ? 
							TITLES[param] : 
							String.valueOf(startDate) + " " + ctx.getResources().getString(R.string.unit_day)) + 
					")";
				break;
			}
			
		}
		return title;
	}
	
	/**
	 * The array loaded from stat_home_card_kind is returned only for a kind other than 0, 1 or 2;
	 * every handled kind replaces it. full_name appends a sub-label such as charts or detail.
	 * Entry 22 of kind 0 always includes the month label, and entries 4 and 5 of kind 1 always
	 * include the overall label.
	 */
	public String[] getTypeTitles(Context ctx, int kind, boolean full_name) {
		String[] TYPES = ctx.getResources().getStringArray(R.array.stat_home_card_kind);
		switch (kind) {
		case 0:
			TYPES = new String[23];
			TYPES[0] = ctx.getResources().getString(R.string.consumption) +
				(full_name ? " - " + ctx.getResources().getString(R.string.main) : "");
			TYPES[1] = ctx.getResources().getString(R.string.consumption) +
				(full_name ? " - " + ctx.getResources().getString(R.string.charts) : "");
			TYPES[2] = ctx.getResources().getString(R.string.consumption) +
				(full_name ? " - " + ctx.getResources().getString(R.string.detail) : "");
			TYPES[3] = ctx.getResources().getString(R.string.consumption) +
				(full_name ? " - " + ctx.getResources().getString(R.string.consumption_last_short) : "");
			TYPES[4] = ctx.getResources().getString(R.string.trip_cost) +
				(full_name ? " - " + ctx.getResources().getString(R.string.main) : "");
			TYPES[5] = ctx.getResources().getString(R.string.trip_cost) +
				(full_name ? " - " + ctx.getResources().getString(R.string.charts) : "");
			TYPES[6] = ctx.getResources().getString(R.string.trip_cost) +
				(full_name ? " - " + ctx.getResources().getString(R.string.detail) : "");
			TYPES[7] = ctx.getResources().getString(R.string.trip_cost) +
				(full_name ? " - " + ctx.getResources().getString(R.string.trip_cost_last_short) : "");
			TYPES[8] = ctx.getResources().getString(R.string.volume_rest);
			TYPES[9] = ctx.getResources().getString(R.string.volume_rest) +
				(full_name ? " - " + ctx.getResources().getString(R.string.charts) : "");
			TYPES[10] = ctx.getResources().getString(R.string.refuel_last);
			TYPES[11] = ctx.getResources().getString(R.string.mileage_total);
			TYPES[12] = ctx.getResources().getString(R.string.distance) +
				(full_name ? " - " + ctx.getResources().getString(R.string.charts) : "");
			TYPES[13] = ctx.getResources().getString(R.string.volume_total);
			TYPES[14] = ctx.getResources().getString(R.string.volume_total) +
				(full_name ? " - " + ctx.getResources().getString(R.string.charts) : "");
			TYPES[15] = ctx.getResources().getString(R.string.volume_cost);
			TYPES[16] = ctx.getResources().getString(R.string.volume_cost) +
				(full_name ? " - " + ctx.getResources().getString(R.string.charts) : "");
			TYPES[17] = ctx.getResources().getString(R.string.cost_refuel);
			TYPES[18] = ctx.getResources().getString(R.string.cost_refuel) +
				(full_name ? " - " + ctx.getResources().getString(R.string.charts) : "");
			TYPES[19] = ctx.getResources().getString(R.string.mileage_day);
			TYPES[20] = ctx.getResources().getString(R.string.volume_day);
			TYPES[21] = ctx.getResources().getString(R.string.count_records);
			TYPES[22] = ctx.getResources().getString(R.string.distance) + " - " + ctx.getResources().getString(R.string.month) +
				(full_name ? " - " + ctx.getResources().getString(R.string.charts) : "");
			break;
		case 1:
			TYPES = new String[6];
			TYPES[0] = ctx.getResources().getString(R.string.costs);
			TYPES[1] = ctx.getResources().getString(R.string.maintenance);
			TYPES[2] = ctx.getResources().getString(R.string.costs) +
				(full_name ? " - " + ctx.getResources().getString(R.string.charts) : "");
			TYPES[3] = ctx.getResources().getString(R.string.maintenance) +
				(full_name ? " - " + ctx.getResources().getString(R.string.charts) : "");
			TYPES[4] = ctx.getResources().getString(R.string.costs) + " - " + ctx.getResources().getString(R.string.overall_stats);
			TYPES[5] = ctx.getResources().getString(R.string.maintenance) + " - " + ctx.getResources().getString(R.string.overall_stats);
			break;
		case 2:
			TYPES = new String[4];
			TYPES[0] = ctx.getResources().getString(R.string.events) + (full_name ? " (" + ctx.getResources().getString(R.string.detail) + ")" : "");
			TYPES[1] = ctx.getResources().getString(R.string.events) + (full_name ? " (" + ctx.getResources().getString(R.string.summary) + ")" : "");
			TYPES[2] = ctx.getResources().getString(R.string.events) + (full_name ? " (" + ctx.getResources().getString(R.string.avatar) + ")" : "");
			TYPES[3] = ctx.getResources().getString(R.string.events) + (full_name ? " (" + ctx.getResources().getString(R.string.overall_stats) + ")" : "");
			break;
		}
		return TYPES;
	}
	
	/**
	 * Only expense cards can be spread. Types 1, 3 and 5 give true, and every other type or kind
	 * gives false.
	 */
	public boolean getExpIsSpreaded(){
		boolean spreaded = false;
		if (kind == 1){
			switch (type) {
			case 0: spreaded = false; break;
			case 1: spreaded = true; break;
			case 2: spreaded = false; break;
			case 3: spreaded = true; break;
			case 4: spreaded = false; break;
			case 5: spreaded = true; break;

			default:
				break;
			}
		}
		return spreaded;
	}

	/**
	 * For expense types 0 to 5 this is the opposite of getExpIsSpreaded: types 0, 2 and 4 give
	 * true. Other expense types and every other kind give false from both methods.
	 */
	public boolean getExpIsAllOrOnlyStated(){
		boolean all = false;
		if (kind == 1){
			switch (type) {
			case 0: all = true; break;
			case 1: all = false; break;
			case 2: all = true; break;
			case 3: all = false; break;
			case 4: all = true; break;
			case 5: all = false; break;
			default:
				break;
			}
		}
		return all;
	}
	
	/**
	 * Param 6 with both dates set gives a formatted range such as "start - final" in the app's
	 * date format. Otherwise it falls back to the expense stage title at index param, which also
	 * covers param 6 with a missing date.
	 */
	public String getPeriodTitle(Context ctx){
		String[] TITLES = ctx.getResources().getStringArray(R.array.stat_exp_stage_titles_array);				
		return param == 6 && startDate != 0 && finalDate != 0 ? 
				UtilString.DateFormat(startDate, AppSett.date_format, AppSett.date_separator) + 
				" - " + 
				UtilString.DateFormat(finalDate, AppSett.date_format, AppSett.date_separator) 
			   : 
			   TITLES[param];
	}

	/**
	 * True for every expense card, for fuel cards when the vehicle has tanks except type 22, and
	 * for event cards except type 3.
	 */
	public boolean existParam() {
		return this.getKind() == 1
			|| (this.getKind() == 0 && AddData.CURRENT_VEH.TANK_COUNT > 0 && this.type != 22)
			|| (this.getKind() == 2 && this.getType() != 3);
	}
	
	
	/**
	 * Returns false while the matching recalculation flag is pending. Fuel chart types 1, 5, 9,
	 * 12, 14, 16, 18 and 22 check NEED_RECALC_FUEL_CHARTS, and all other fuel types check
	 * NEED_RECALC_FUEL. Expense types 2 and 3 check NEED_RECALC_EXP_CHARTS, and the other expense
	 * types check NEED_RECALC_EXP. Any other kind checks NEED_RECALC_EVENT whatever its type.
	 */
	public boolean canUpdatedNow() {
		boolean res = true;
		if (kind == 0){
			switch (type) {
			case 0: res = !AddData.NEED_RECALC_FUEL; break;
			case 1: res = !AddData.NEED_RECALC_FUEL_CHARTS; break;
			case 2: res = !AddData.NEED_RECALC_FUEL; break;
			case 3: res = !AddData.NEED_RECALC_FUEL; break;
			case 4: res = !AddData.NEED_RECALC_FUEL; break;
			case 5: res = !AddData.NEED_RECALC_FUEL_CHARTS; break;
			case 6: res = !AddData.NEED_RECALC_FUEL; break;
			case 7: res = !AddData.NEED_RECALC_FUEL; break;
			case 8: res = !AddData.NEED_RECALC_FUEL; break;
			case 9: res = !AddData.NEED_RECALC_FUEL_CHARTS; break;
			case 10: res = !AddData.NEED_RECALC_FUEL; break;
			case 11: res = !AddData.NEED_RECALC_FUEL; break;
			case 12: res = !AddData.NEED_RECALC_FUEL_CHARTS; break;
			case 13: res = !AddData.NEED_RECALC_FUEL; break;
			case 14: res = !AddData.NEED_RECALC_FUEL_CHARTS; break;
			case 15: res = !AddData.NEED_RECALC_FUEL; break;
			case 16: res = !AddData.NEED_RECALC_FUEL_CHARTS; break;
			case 17: res = !AddData.NEED_RECALC_FUEL; break;
			case 18: res = !AddData.NEED_RECALC_FUEL_CHARTS; break;
			case 19: res = !AddData.NEED_RECALC_FUEL; break;
			case 20: res = !AddData.NEED_RECALC_FUEL; break;
			case 22: res = !AddData.NEED_RECALC_FUEL_CHARTS; break;
			default: res = !AddData.NEED_RECALC_FUEL; break;
			}
		} else if (kind == 1){
			switch (type) {
			case 0: res = !AddData.NEED_RECALC_EXP; break;
			case 1: res = !AddData.NEED_RECALC_EXP; break;
			case 2: res = !AddData.NEED_RECALC_EXP_CHARTS; break;
			case 3: res = !AddData.NEED_RECALC_EXP_CHARTS; break;
			case 4: res = !AddData.NEED_RECALC_EXP; break;
			default: res = !AddData.NEED_RECALC_EXP; break;
			}
		} else {
			switch (type) {
			case 0: res = !AddData.NEED_RECALC_EVENT; 	break;
			case 1: res = !AddData.NEED_RECALC_EVENT; 	break;
			default: res = !AddData.NEED_RECALC_EVENT; break;
			}
		}
		return res;
	}
	
	
}
