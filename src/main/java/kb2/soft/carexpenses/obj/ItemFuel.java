/*
 * Holds one fuel record in public fields and moves it between the database, the edit screens and
 * tab-separated text. The constructor seeds the record from AddData.CURRENT_VEH and, when
 * AppSett.record_auto_substitution is on, from the last record's flags. read() loads a cursor row
 * by column position and then runs checkFields(). add() and update() run checkFields() and
 * prepareFields() before the write, and each write is wrapped in AddData.openDB()/closeDB().
 * getFields() and parse() write and read the text form, and the static helpers turn a mark code
 * into an icon or a title.
 */
package kb2.soft.carexpenses.obj;

import android.content.Context;
import android.database.Cursor;

import java.util.Calendar;

import kb2.soft.carexpenses.R;
import kb2.soft.carexpenses.common.AddData;
import kb2.soft.carexpenses.common.AppSett;
import kb2.soft.carexpenses.tool.UtilCalendar;
import kb2.soft.carexpenses.tool.UtilString;

public class ItemFuel extends Item {

	public long ID;
	public int DATE;
	public long ID_VEHICLE;
	public String NOTE = "";
	/**
	 * read() copies MILEAGE and MILEAGE_ADD into the _CLONE fields at load time, and nothing else
	 * in this class changes the clones.
	 */
	public int MILEAGE, MILEAGE_CLONE;
	public float VOLUME, VOLUMECOST, COST;
	public String TYPE = "";
	public int ID_FUELTYPE;
	public int MARK;
	public int MILEAGE_ADD, MILEAGE_ADD_CLONE;
	public int CURRENT_TANK;
	/**
	 * Stays -1 until read() loads the stored value.
	 */
	public float TANK_REST = -1.0f;
	/**
	 * Indexes 0 and 1 come from their own columns. Index 2 is only their sum, set in read(), and
	 * it is never stored or exported.
	 */
	public float[] CONSUMPTION = new float[3];
	public float[] TRIP_COST = new float[3];
	/**
	 * checkFields() resets any value outside (0, 2] back to 1.
	 */
	public float MIL_COEF = 1.0f;
	/**
	 * Only indexes 0 and 1 are read, stored or exported.
	 */
	public float[] CONSUMPTION_COMP = new float[3];
	public int MISSED;
	ItemFuelType FUELTYPE = new ItemFuelType();

	public boolean ADD_NO_EDIT = false;
	public boolean MIL_ADD = false;
	/**
	 * The fuel type id as stored text. read() parses it only when it is 1 or 2 characters long.
	 */
	public String ID_TYPE_PARSED = "0";
	public Boolean CHECKPOINT = false;
	public Boolean FULLTANK = false;
	public Boolean TANK_REST_KNOWN = false;
	public Boolean INFO_FINAL_RECORD = false;
	public String INFO_FUELTYPE_NAME = "";
	public int INFO_FUELTYPE_COLOR = 0;
	public int INFO_MARK_AVATAR = 0;

	public int INFO_WEIGHT_0 = 1;
	public int INFO_WEIGHT_1 = 1;
	public int INFO_WEIGHT_VOID = 1;

	public Calendar DATE_CALENDAR;
	public boolean DATE_EXIST;
	public boolean TYPE_DEFINED;

	/**
	 * parse() fills IMPORT_VEHICLE_NAME and IMPORT_TYPE from the raw text. The other import fields
	 * are not set in this class.
	 */
	public int IMPORT_ID = 0;
	public String IMPORT_TYPE = "";
	public int IMPORT_ID_FUELTYPE = 0;
	public String IMPORT_VEHICLE_NAME = "";
	public boolean IMPORT_VEHICLE_FOUND = false;
	public int IMPORT_ID_VEHICLE = 0;

	public int STAGE = 0;

	/**
	 * Set to true by checkFields() and never reset to false there.
	 */
	public boolean VOLMIL_CALCED = false;
	public int MILEAGE_FOR_MILDAY = 0;
	public float VOLMIL = 0;
	public float COSTMIL = 0;
	public float VOLDAY = 0;
	public float MILDAY = 0;
	public int DAY_DIFF = 0;

	/**
	 * Needs AddData.CURRENT_VEH to be set. The fuel type always comes from the last record. On a
	 * new record VOLUME and MILEAGE are both 0, so the final rule in checkFields() turns MARK back
	 * to 0 even when a last mark was substituted.
	 */
	public ItemFuel() {
		super();
		this.DATE_CALENDAR = Calendar.getInstance();
		this.ID_VEHICLE = AddData.CURRENT_VEH.ID;
		this.MIL_ADD = AddData.CURRENT_VEH.MILADD_METHOD == 1;
		this.MIL_COEF = AddData.CURRENT_VEH.MIL_COEF;
		this.MARK = AppSett.record_auto_substitution ? AddData.LAST_MARK : 0;
		this.FULLTANK = AppSett.record_auto_substitution && AddData.LAST_FULL_TANK;
		this.CHECKPOINT = AppSett.record_auto_substitution && AddData.LAST_CHECKPOINT;
		this.ID_FUELTYPE = AddData.LAST_ID_FUELTYPE;
		this.TYPE_DEFINED = true;
		checkFields();
	}


	/**
	 * setNotChanged() runs first. With a null or empty cursor the fields keep their current
	 * values, but checkFields() still runs. The column indexes 0 to 20 must match the query's
	 * column order.
	 */
	public void read(Cursor c) {
		setNotChanged();
		if (c != null && c.getCount() > 0) {
			ID = c.getInt(0);
			// A value at or below 19900000 counts as no date, and DATE_CALENDAR then keeps its
			// previous value.
			DATE = c.getInt(1); DATE_EXIST = DATE > 19900000; if (DATE_EXIST) DATE_CALENDAR = UtilCalendar.getDate(DATE);
			ID_VEHICLE = c.getInt(2);
			NOTE = c.getString(3);
			MILEAGE = c.getInt(4);MILEAGE_CLONE = MILEAGE;
			VOLUME = c.getFloat(5);
			VOLUMECOST = c.getFloat(6);
			COST = c.getFloat(7);
			ID_TYPE_PARSED = c.getString(8);
			// "12" gives 12, and "123" or "" gives 0 with TYPE_DEFINED set to true. Only a short
			// string that is not a number throws, which leaves 0 and TYPE_DEFINED unchanged.
			ID_FUELTYPE = 0;
			try {
				ID_FUELTYPE = (ID_TYPE_PARSED.length() > 0 && ID_TYPE_PARSED.length() < 3) ? (Integer.parseInt(ID_TYPE_PARSED)) : 0;
				TYPE_DEFINED = true;
			} catch (Exception e) { ; }
			// Marks 10 and 12 mean a full tank, 6, 8 and 12 mean a checkpoint, and 7 means the
			// tank rest is known.
			MARK = c.getInt(9); FULLTANK = MARK == 10 || MARK == 12; CHECKPOINT = MARK == 6 || MARK == 8 || MARK == 12; TANK_REST_KNOWN = MARK == 7;
			MILEAGE_ADD = c.getInt(10); MILEAGE_ADD_CLONE = MILEAGE_ADD;
			CURRENT_TANK = c.getInt(11);
			TANK_REST = c.getFloat(12);
			CONSUMPTION[0] = c.getFloat(13);
			TRIP_COST[0] = c.getFloat(14);
			CONSUMPTION[1] = c.getFloat(15);
			TRIP_COST[1] = c.getFloat(16);
			// For example, 5.0 and 2.5 give 7.5.
			CONSUMPTION[2] = CONSUMPTION[0] + CONSUMPTION[1];
			TRIP_COST[2] = TRIP_COST[0] + TRIP_COST[1];
			MIL_COEF = c.getFloat(17);
			CONSUMPTION_COMP[0] = c.getFloat(18);
			CONSUMPTION_COMP[1] = c.getFloat(19);
			MISSED = c.getInt(20);
		}

		checkFields();
	}
	/**
	 * Normalises prices and marks before every save and after every load.
	 */
	private void checkFields(){
		// These two rules run in order. With VOLUME 0 and COST 50, VOLUMECOST becomes 0 and then
		// COST becomes 0. With VOLUME 40, VOLUMECOST 0 and COST 60, only COST is cleared.
		if (VOLUME == 0f || COST == 0f) VOLUMECOST = 0f;
		if (VOLUME == 0f || VOLUMECOST == 0f) COST = 0f;
		if (MIL_COEF <= 0f || MIL_COEF > 2f) MIL_COEF = 1f;
		// Tank 0 consumption counts unless CURRENT_TANK is 1, and tank 1 consumption counts unless
		// CURRENT_TANK is 0.
		if ((CONSUMPTION[0] != 0f && CURRENT_TANK != 1) || (CONSUMPTION[1] != 0f && CURRENT_TANK != 0)) VOLMIL_CALCED = true;
		// A mark is derived only when none is set. Inside each branch later rules overwrite
		// earlier ones: not full with volume 0 and mileage 0 first gets 1, then 2.
		if (MARK == 0) {
			// With method 0, a full tank with volume 0, or any record with volume above 0 and
			// mileage 0, leaves MARK at 0.
			if (AddData.CURRENT_VEH.CALC_METHOD == 0) {
				if (FULLTANK && VOLUME > 0 && MILEAGE > 0) MARK = 10;
				if (!FULLTANK && VOLUME > 0 && MILEAGE > 0) MARK = 4;
				if (!FULLTANK && VOLUME == 0) MARK = 1;
				if (!FULLTANK && VOLUME == 0 && MILEAGE == 0) MARK = 2;
			} else {
				// With other methods, a full tank with volume becomes a checkpoint (6), and its
				// volume, costs and consumptions are cleared.
				if (FULLTANK && VOLUME > 0) {
					MARK = 6;
					VOLUME = 0;
					COST = 0;
					VOLUMECOST = 0;
					MILEAGE_ADD = 0;
					CONSUMPTION[0] = 0;
					TRIP_COST[0] = 0;
					CONSUMPTION[1] = 0;
					TRIP_COST[1] = 0;
				}
				if (FULLTANK && VOLUME == 0) MARK = 6;
				if (!FULLTANK && VOLUME > 0) MARK = 4;
				if (!FULLTANK && VOLUME == 0) MARK = 1;
				if (!FULLTANK && VOLUME == 0 && MILEAGE == 0) MARK = 2;
			}
		}
		// This overrides every rule above. For example, full tank, VOLUME 30 and MILEAGE 0 under a
		// non-zero method: VOLUME becomes 0, MARK becomes 6, and here MARK becomes 0.
		if (VOLUME == 0 && MILEAGE == 0) MARK = 0;
	}

	public void recalcMileage(){
		// Replaces MILEAGE with whatever CURRENT_VEH.getMileageToSave returns for it.
		MILEAGE = AddData.CURRENT_VEH.getMileageToSave(MILEAGE);
	}

	private void prepareFields(){
		// DATE_CALENDAR is what gets saved, so a direct change to DATE is lost on add() or
		// update().
		DATE = UtilCalendar.getDate(DATE_CALENDAR);
		// When ID_FUELTYPE is 0 or less, TYPE keeps its previous value, which is "" by default.
		if (ID_FUELTYPE > 0) { ID_TYPE_PARSED  = String.valueOf(ID_FUELTYPE); TYPE  = ID_TYPE_PARSED; }
	}

	public void parseDate() {
		// Rebuilds the calendar from DATE, for example after parse() has set DATE.
		DATE_CALENDAR = UtilCalendar.getDate(DATE);
	}

	public void add() {
		// checkFields() must run before the write because it can change MARK, the prices and the
		// consumptions that get stored.
		checkFields();
		prepareFields();
		AddData.openDB();
		// The arguments follow the addFuel parameter order.
		AddData.db.addFuel(DATE, ID_VEHICLE, NOTE, MILEAGE, VOLUME, VOLUMECOST, COST, TYPE, MARK, MILEAGE_ADD, CURRENT_TANK, TANK_REST, CONSUMPTION[0], TRIP_COST[0], CONSUMPTION[1], TRIP_COST[1], MIL_COEF, CONSUMPTION_COMP[0], CONSUMPTION_COMP[1], MISSED);
		AddData.closeDB();
	}
	public void update() {
		checkFields();
		prepareFields();
		AddData.openDB();
		// Overwrites the row whose id is ID with the normalised fields.
		AddData.db.updateFuel(ID, DATE, ID_VEHICLE, NOTE, MILEAGE, VOLUME, VOLUMECOST, COST, TYPE, MARK, MILEAGE_ADD, CURRENT_TANK, TANK_REST, CONSUMPTION[0], TRIP_COST[0], CONSUMPTION[1], TRIP_COST[1], MIL_COEF, CONSUMPTION_COMP[0], CONSUMPTION_COMP[1], MISSED);
		AddData.closeDB();
	}
	public void delete() {
		AddData.openDB();
		AddData.db.delFuel(ID);
		AddData.closeDB();
	}


	/**
	 * Finds the first record, by _id, that matches vehicle, DATE, mileage, volume, unit price and
	 * cost. A non-empty NOTE adds a substring match, so "oil" matches any note containing "oil".
	 * Floats are compared as text, so 40f is bound as "40.0". prepareFields() is not called, so
	 * DATE is used as it stands. On a match ID is set and returned; otherwise 0 is returned and ID
	 * is unchanged.
	 */
	public long FoundExist() {
		long found = 0;
		String SortOption = "_id";
		String FieldOption = ((NOTE.length() > 0) ? ("note LIKE ? AND ") : "") + "vehicle" + "=? AND " +
		"date" + "=? AND " +
		"mileage" + "=? AND " +
		"volume" + "=? AND " +
		"volumecost" + "=? AND " +
		"cost" + "=? ";
		String[] ConditionOption = { String.valueOf(ID_VEHICLE), String.valueOf(DATE), String.valueOf(MILEAGE), String.valueOf(VOLUME), String.valueOf(VOLUMECOST), String.valueOf(COST) };
		if (NOTE.length() > 0) {
			// the note placeholder comes first in the selection
			String[] withNote = new String[ConditionOption.length + 1];
			withNote[0] = "%" + NOTE + "%";
			System.arraycopy(ConditionOption, 0, withNote, 1, ConditionOption.length);
			ConditionOption = withNote;
		}

		AddData.openDB();
		Cursor c = AddData.db.getFuelFilteredSorted(SortOption, FieldOption, ConditionOption);
		if (c != null) {
			c.moveToFirst();
			if (c.getCount() > 0) {
				// The constructor reads AddData.CURRENT_VEH before read() overwrites the fields
				// from the row.
				ItemFuel FUEL_OTHER = new ItemFuel();
				FUEL_OTHER.read(c);
				found = FUEL_OTHER.ID;
				ID = FUEL_OTHER.ID;
			}
			c.close();
		}
		AddData.closeDB();
		return found;
	}

	/**
	 * Resets the mark flags as the constructor does, and also sets TANK_REST_KNOWN when the last
	 * mark was 7.
	 */
	public void prepareAddFields(){
		MARK = AppSett.record_auto_substitution ? AddData.LAST_MARK : 0;
		FULLTANK = AppSett.record_auto_substitution && AddData.LAST_FULL_TANK;
		CHECKPOINT = AppSett.record_auto_substitution && AddData.LAST_CHECKPOINT;
		TANK_REST_KNOWN = AppSett.record_auto_substitution && AddData.LAST_MARK == 7;
	}

	/**
	 * Rescales prices only when both the unit price and the cost are non-zero. For example, with a
	 * coefficient of 0.5, 3.0 and 120 become 1.5 and 60. Returns whether anything changed.
	 */
	public boolean denominate() {
		boolean result = false;
		if (VOLUMECOST != 0f && COST != 0f) {
			VOLUMECOST *= AddData.DENOM_COEF;
			COST *= AddData.DENOM_COEF;
			result = true;
		}
		return result;
	}

	/**
	 * Sets the date to now and zeroes the mileage, keeping every other field.
	 */
	public void actualize() {
		DATE_CALENDAR = Calendar.getInstance();
		DATE = UtilCalendar.getDate(DATE_CALENDAR);
		MILEAGE = 0;
	}

	/**
	 * Marks 0 and 1 keep the waypoint icon. Any mark not listed, 12 included, gets the full
	 * checkpoint icon. Volume matters only for mark 7.
	 */
	public static int getFuelAvatarSrc(int mark, float volume) {
		int src = R.drawable.ic_waypoint;
		switch (mark) {
			case 0:
			case 1:  break;
			case 2:  src = R.drawable.ic_tank_add; break;
			case 4:  src = R.drawable.ic_tank_add; break;
			case 6:  src = R.drawable.ic_checkpoint; break;
			case 7:  src = volume > 0 ? R.drawable.ic_tank_rest_add : R.drawable.ic_tank_rest; break;
			case 8:  src = R.drawable.ic_checkpoint_add; break;
			case 10:  src = R.drawable.ic_tank_full; break;
			default:  src = R.drawable.ic_checkpoint_full; break;
		}
		return src;
	}

	/**
	 * Marks 0 and 1 share a title, and so do 2 and 4. An unknown mark gives an empty title. A
	 * positive volume adds a suffix: mark 10 with 40 gives the title, " - ", the number formatted
	 * with AppSett's rounding and separators, then the volume unit.
	 */
	public static String getFuelTitle(Context context, int mark, float volume) {
		String string_1 = "";
		switch (mark) {
			case 0:  string_1 = context.getResources().getString(R.string.data_mark_array_item_1); break;
			case 1:  string_1 = context.getResources().getString(R.string.data_mark_array_item_1); break;
			case 2:  string_1 = context.getResources().getString(R.string.data_mark_array_item_2); break;
			case 4:  string_1 = context.getResources().getString(R.string.data_mark_array_item_2); break;
			case 6:  string_1 = context.getResources().getString(R.string.checkpont); break;
			case 7:  string_1 = context.getResources().getString(R.string.data_mark_array_item_7); break;
			case 8:  string_1 = context.getResources().getString(R.string.data_mark_array_item_8); break;
			case 10:  string_1 = context.getResources().getString(R.string.data_mark_array_item_10); break;
			case 12:  string_1 = context.getResources().getString(R.string.data_mark_array_item_12); break;
			default:  break;
		}
		if (volume > 0) string_1 = string_1 + " - " + UtilString.FloatFormatString(volume, AppSett.digit_round, AppSett.digit_separator, AppSett.digit_thou) + " " + AppSett.unit_volume;
		// Capitalises only the first character and leaves an empty result as it is.
		return string_1.isEmpty() ? string_1 : string_1.substring(0, 1).toUpperCase()+string_1.substring(1);
	}

	/**
	 * Does not open or close the database itself. FUELTYPE is replaced only when a row is found;
	 * otherwise it keeps its previous value.
	 */
	private void defineFuelType() {
		if (TYPE_DEFINED) {
			Cursor cursor = AddData.db.getFuelType(ID_FUELTYPE);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				FUELTYPE = new ItemFuelType();
				FUELTYPE.read(cursor);
			}
			if (cursor != null) cursor.close();
		}
	}

	/**
	 * want_header is passed to every UtilString.getField call. The fuel type is looked up only for
	 * value rows, so a header row needs no query. The vehicle column is written only when for_all
	 * is false.
	 */
	public StringBuilder getFields(boolean for_all, String vehicle_name, boolean want_header) {
		if (!want_header) defineFuelType();
		StringBuilder	dest_builder = new StringBuilder(
				(want_header ? "### records info" + (!for_all ? (" (" + vehicle_name + ")") : "") + nl : "") +
				(!for_all ? (UtilString.getField("vehicle", vehicle_name, want_header)) : "") +
				(UtilString.getField("date     ", DATE, want_header)) +
				(UtilString.getField("note                                               ", NOTE, want_header)) +
				(UtilString.getField("mileage", MILEAGE, want_header)) +
				(UtilString.getField("volume", VOLUME, want_header)) +
				(UtilString.getField("volumecost", VOLUMECOST, want_header)) +
				(UtilString.getField("cost", COST, want_header)) +
				(UtilString.getField("type", FUELTYPE.NAME, want_header)) +
				(UtilString.getField("mark", MARK, want_header)) +
				(UtilString.getField("mileageadd", MILEAGE_ADD, want_header)) +
				(UtilString.getField("current_tank", CURRENT_TANK, want_header)) +
				(UtilString.getField("tankvolume", TANK_REST, want_header)) +
				(UtilString.getField("volumemileage", CONSUMPTION[0], want_header)) +
				(UtilString.getField("consumption_comp_0", CONSUMPTION_COMP[0], want_header)) +
				(UtilString.getField("costmileage", TRIP_COST[0], want_header)) +
				(UtilString.getField("volumemileage_1", CONSUMPTION[1], want_header)) +
				(UtilString.getField("consumption_comp_1", CONSUMPTION_COMP[1], want_header)) +
				(UtilString.getField("costmileage_1", TRIP_COST[1], want_header)) +
				(UtilString.getField("mil_coef", MIL_COEF, want_header)) +
				(UtilString.getFieldLast("missed", MISSED, want_header)) + nl);
		return dest_builder;
	}

	/**
	 * Columns are matched by trimmed header name, ignoring case, so their order does not matter.
	 * "vehicle" matches any header that contains it. Header columns beyond the values are skipped.
	 * DATE_CALENDAR is not updated, so call parseDate() afterwards.
	 */
	public boolean parse(String veh_header, String input, String separator) {
		boolean result = true;
		String[] header = veh_header.split("\t");
		String[] values = input.split("\t");
		// Both arrays have at least one element unless a line holds only tabs, since trailing
		// empty strings are dropped.
		if (header.length <= 0 || values.length <= 0) {
			return false;
		} else {
			String val, head;
			for (int f = 0; f < header.length; f++) {
				if (f <= values.length-1) {
					val = values[f].trim(); head = header[f].trim();
					if (head.contains("vehicle")) {
						// Only date and vehicle fall back to "0" when empty. An empty or
						// non-numeric value in any other numeric column throws
						// NumberFormatException out of this method.
						if (val.length() <= 0) val = "0";
						IMPORT_VEHICLE_NAME = val;
					} else if (head.equalsIgnoreCase("date")) {
						if (val.length() <= 0) val = "0";
						DATE = Integer.parseInt(val);
				    } else if (head.equalsIgnoreCase("note")) {
						NOTE = val;
				    } else if (head.equalsIgnoreCase("mileage")) {
						// Mileage is read as a float and rounded, so "12345.6" gives 12346.
						MILEAGE = Math.round(Float.parseFloat(UtilString.replaceSeparator(val, separator)));
				    } else if (head.equalsIgnoreCase("volume")) {
						VOLUME = Float.parseFloat(UtilString.replaceSeparator(val, separator));
				    } else if (head.equalsIgnoreCase("volumecost")) {
						VOLUMECOST = Float.parseFloat(UtilString.replaceSeparator(val, separator));
				    } else if (head.equalsIgnoreCase("cost")) {
						COST = Float.parseFloat(UtilString.replaceSeparator(val, separator));
				    } else if (head.equalsIgnoreCase("type")) {
						IMPORT_TYPE = val;
				    } else if (head.equalsIgnoreCase("mark")) {
						MARK = Integer.parseInt(val);
				    } else if (head.equalsIgnoreCase("mileageadd")) {
						MILEAGE_ADD = Math.round(Float.parseFloat(UtilString.replaceSeparator(val, separator)));
				    } else if (head.equalsIgnoreCase("tankvolume")) {
						TANK_REST = Float.parseFloat(UtilString.replaceSeparator(val, separator));
				    } else if (head.equalsIgnoreCase("volumemileage")) {
						CONSUMPTION[0] = Float.parseFloat(UtilString.replaceSeparator(val, separator));
				    } else if (head.equalsIgnoreCase("costmileage")) {
						TRIP_COST[0] = Float.parseFloat(UtilString.replaceSeparator(val, separator));
				    } else if (head.equalsIgnoreCase("volumemileage_1")) {
						CONSUMPTION[1] = Float.parseFloat(UtilString.replaceSeparator(val, separator));
				    } else if (head.equalsIgnoreCase("costmileage_1")) {
						TRIP_COST[1] = Float.parseFloat(UtilString.replaceSeparator(val, separator));
				    } else if (head.equalsIgnoreCase("mil_coef")) {
						MIL_COEF = Float.parseFloat(UtilString.replaceSeparator(val, separator));
				    } else if (head.equalsIgnoreCase("consumption_comp_0")) {
						CONSUMPTION_COMP[0] = Float.parseFloat(UtilString.replaceSeparator(val, separator));
				    } else if (head.equalsIgnoreCase("consumption_comp_1")) {
						CONSUMPTION_COMP[1] = Float.parseFloat(UtilString.replaceSeparator(val, separator));
				    } else if (head.equalsIgnoreCase("missed")) {
						MISSED = Integer.parseInt(val);
				    }
				}
			}
		}
		return result;
	}

}
