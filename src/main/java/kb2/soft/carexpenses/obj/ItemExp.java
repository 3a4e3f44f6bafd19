/*
 * Holds one vehicle expense record: date, mileage, name, note, cost totals, and lists of pattern
 * links, part links and images. read and readExpFuel fill the scalar fields from a cursor, then
 * load the child lists with further queries; calcCost recomputes the totals from those lists. add,
 * update and delete write the record and its children through AddData.db, wrapping each call in
 * AddData.openDB/closeDB. add must learn the new row id through getLastId before the children can
 * be stored. analyzeStatPeriod spreads the costs over a date and mileage range clamped to
 * AddData.calcExp's overall bounds. getFields and parse turn the record into tab-separated text
 * and back.
 */
package kb2.soft.carexpenses.obj;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Calendar;

import kb2.soft.carexpenses.common.AddData;
import kb2.soft.carexpenses.tool.UtilCalendar;
import kb2.soft.carexpenses.tool.UtilString;

/**
 * Expense entity. Its child lists and its TOTAL_* fields must be kept consistent by calling
 * calcCost (directly or through prepareFields) after the lists change.
 */
public class ItemExp extends Item {

	public int ID = 0;
	/**
	 * Taken from the current vehicle when the object is created, so an expense built without
	 * reading a row belongs to that vehicle.
	 */
	public int ID_VEHICLE = AddData.CURRENT_VEH.ID;
	/**
	 * Integer-encoded date as produced by UtilCalendar.getDate; parseDate and prepareFields
	 * convert between it and DATE_CALENDAR.
	 */
	public int DATE = 0;
	public int MILEAGE = 0;
	public String NAME = "";
	public String NOTE = "";
	public float TOTAL_COSTWORK = 0;
	public float TOTAL_COSTPART = 0;
	/**
	 * Always TOTAL_COSTPART + TOTAL_COSTWORK after calcCost, denominate or readExpFuel.
	 */
	public float TOTAL_COST = 0;
	public boolean need_remove =  false;
	public boolean need_update =  false;
	
	/**
	 * Export buffers built by preparePatternValues and read by getFields; each holds one value per
	 * pattern link, separated by ";".
	 */
	private String PATTERNS_ID = "";
	private String PATTERNS_COSTPART = "";
	private String PATTERNS_COSTWORK = "";
	private String PATTERNS_NOTES = "";
	
	/**
	 * Part links and pattern links. calcCost sums both; add and update store them as child rows of
	 * this expense.
	 */
	public ArrayList<ItemExpPart> EXPPART_LIST = new ArrayList<ItemExpPart>();
	public ArrayList<ItemExpPat> EXPPAT_LIST = new ArrayList<ItemExpPat>();
	public ArrayList<ItemImage> IMAGES = new ArrayList<ItemImage>();
	
	public int PART_INDEX = 0;
	public boolean PART_ADD_NO_EDIT = true;
	public int PAT_INDEX = 0;
	public boolean PAT_ADD_NO_EDIT = true;
	
	public boolean ADD_NO_EDIT = true;
	public Calendar DATE_CALENDAR = Calendar.getInstance();

	/**
	 * Filled only by parse during import; they carry the ids found in the imported text rather
	 * than database ids.
	 */
	public int IMPORT_ID = 0;
	public String IMPORT_VEHICLE_NAME = "";
	public boolean IMPORT_VEHICLE_FOUND = false;
	public int IMPORT_ID_PATTERN = 0;
	public int IMPORT_ID_VEHICLE = AddData.CURRENT_VEH.ID;

	//fuel
	public int STAGE = 0;
	/**
	 * Filled by readExpFuel; IS_FUEL decides whether children are loaded from the database or a
	 * single fuel pattern is synthesized.
	 */
	public float FUEL_VOLUME = 0;
	public float FUEL_VOLUMECOST = 0;
	public int FUEL_MARK = 0;
	public int IS_FUEL = 0;
	
	//stat
	public int STAT_CAT_I = 0;
	public int STAT_I = 0;
	public float COSTWORK_PER_DAY = 0;
	public float COSTPART_PER_DAY = 0;
	public float COSTWORK_PER_MIL = 0;
	public float COSTPART_PER_MIL = 0;
	public Calendar STAT_FIRST_DATE = Calendar.getInstance();
	public Calendar STAT_LAST_DATE = Calendar.getInstance();
	public int STAT_FIRST_DAY = 0;
	public int STAT_LAST_DAY = 0;
	public int STAT_FIRST_MILEAGE = 0;
	public int STAT_LAST_MILEAGE = 0;
	public boolean STAT_SPREAD_DATE = false;
	public boolean STAT_SPREAD_MILEAGE = false;

	public boolean DAY_CONNECTED = false;
	
	// empty constructor
	public ItemExp () {
		ID_VEHICLE = AddData.CURRENT_VEH.ID;
		DATE_CALENDAR = Calendar.getInstance();
		EXPPART_LIST = new ArrayList<ItemExpPart>();
		EXPPAT_LIST = new ArrayList<ItemExpPat>();	
		IMAGES = new ArrayList<ItemImage>();
		DATE_CALENDAR = Calendar.getInstance();
	}
	
	// parser from cursor
	public void read(Cursor c, boolean get_image_blob) {		
		setNotChanged();
		// The cursor must already be positioned on the row. Columns are read by index, so the
		// query must return id, vehicle, date, mileage, name, note, costpart and costwork in that
		// order.
		if (c != null && c.getCount() > 0) {		
			ID = c.getInt(0);
			ID_VEHICLE = c.getInt(1);
			DATE = c.getInt(2);
			DATE_CALENDAR = UtilCalendar.getDate(DATE);
			MILEAGE = c.getInt(3);
			NAME = c.getString(4);
			NOTE = c.getString(5);
			TOTAL_COSTPART = c.getFloat(6);
			TOTAL_COSTWORK = c.getFloat(7);
			
			// Loads the children and then recomputes TOTAL_COSTPART and TOTAL_COSTWORK from them,
			// replacing the values just read from columns 6 and 7.
			initAfterRead(get_image_blob);
		}
		
	}
	
	/**
	 * Parts and patterns must be loaded before calcCost, which sums them. findPats also guarantees
	 * at least one pattern link through initDefaultPat.
	 */
	private void initAfterRead(boolean get_image_blob) {
		findParts();
		findPats();
		findImages(get_image_blob);
		calcCost();
	}
	
	/**
	 * Loads the images attached to this expense, using the same object type value 2 that add,
	 * update and delete use. The flag is passed on to ItemImage.read.
	 */
	private void findImages(boolean get_image_blob) {
		
		Cursor cursor;
		String SortOption, ConditionOption[];
		
		SortOption = "_id";
		ConditionOption = new String[]{String.valueOf(ID),String.valueOf(2)};
		
		cursor = AddData.db.getImageForObject(SortOption, ConditionOption);
		
		// The list is replaced rather than appended to, so re-reading the same object does not
		// duplicate images.
		IMAGES = new ArrayList<ItemImage>();
		
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();

				for (int i = 0; i < cursor.getCount(); i++) {
					ItemImage IMAGE = new ItemImage();
					IMAGE.read(cursor, get_image_blob);
					IMAGES.add(IMAGE);
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
	}
	
	
	/**
	 * Every column is read as a string. A null or empty value becomes 0, or "" for the name.
	 * Column order is date, mileage, name, costpart, costwork, volume, mark, volume cost, fuel
	 * flag, id. A bad numeric string throws NumberFormatException.
	 */
	public void readExpFuel(Context ctx, Cursor c) {		
		setNotChanged();
		if (c != null && c.getCount() > 0) {			
			DATE = (c.getString(0)!=null && c.getString(0).length()>0 ? Integer.parseInt(c.getString(0)) : 0);
			DATE_CALENDAR = UtilCalendar.getDate(DATE);
			MILEAGE = (c.getString(1)!=null && c.getString(1).length()>0 ? Integer.parseInt(c.getString(1)) : 0);
			NAME = (c.getString(2) != null ? c.getString(2) : "");
			NOTE = "";
			TOTAL_COSTPART = (c.getString(3) != null && c.getString(3).length()>0 ? Float.parseFloat(c.getString(3)) : 0);
			TOTAL_COSTWORK = (c.getString(4) != null && c.getString(4).length()>0 ? Float.parseFloat(c.getString(4)) : 0);
			FUEL_VOLUME = (c.getString(5) != null && c.getString(5).length()>0 ? Float.parseFloat(c.getString(5)) : 0);
			FUEL_MARK = (c.getString(6) != null && c.getString(6).length()>0 ? Integer.parseInt(c.getString(6)) : 0);
			FUEL_VOLUMECOST = (c.getString(7) != null && c.getString(7).length()>0 ? Float.parseFloat(c.getString(7)) : 0);
			IS_FUEL = (c.getString(8) != null && c.getString(8).length()>0 ? Integer.parseInt(c.getString(8)) : 0);
			ID = (c.getString(9) != null && c.getString(9).length()>0 ? Integer.parseInt(c.getString(9)) : 0);		
			// A fuel row with zero volume counts as costless: both cost parts are forced to 0
			// before the total is formed.
			if (IS_FUEL == 1 && FUEL_VOLUME==0) {
				TOTAL_COSTPART = 0;
				TOTAL_COSTWORK = 0;
			}	
			TOTAL_COST = TOTAL_COSTPART + TOTAL_COSTWORK;
			
			// A non-fuel row reloads its children, and calcCost then overrides the costs read from
			// columns 3 and 4. A fuel row keeps those costs and gets one synthetic fuel pattern
			// link.
			if (IS_FUEL == 0)
				initAfterRead(false);
			else {
				initPatFuelInfo(ctx);
				TOTAL_COST = TOTAL_COSTPART + TOTAL_COSTWORK;
			}
		}
		
	}
	
	/**
	 * Builds the pattern link for a fuel row from the pattern AddData.ID_PATTERN_FUEL, replacing
	 * its avatar and name with ones derived from the fuel mark and volume. If no row is found, the
	 * link carries a default ItemPat. The link is appended without clearing EXPPAT_LIST.
	 */
	private void initPatFuelInfo(Context ctx) {
		ItemPat PAT = new ItemPat();

		Cursor cursor;
		
		cursor = AddData.db.getPat(AddData.ID_PATTERN_FUEL);				
		if (cursor != null) {
			cursor.moveToFirst();
			if (cursor.getCount() > 0) {		
				PAT.read(cursor);	
				PAT.AVATAR = ItemFuel.getFuelAvatarSrc(FUEL_MARK, FUEL_VOLUME);
				PAT.NAME = ItemFuel.getFuelTitle(ctx, FUEL_MARK, FUEL_VOLUME);
			} 
			cursor.close();
		}

		ItemExpPat EXPPAT = new ItemExpPat();
		EXPPAT.PAT = PAT;
		EXPPAT.ID_PATTERN = PAT.ID;		
		this.EXPPAT_LIST.add(EXPPAT);
	}
	
	
	/**
	 * Rebuilds EXPPAT_LIST from the pattern links stored for ID. When none exist, initDefaultPat
	 * adds one, so afterwards the list always has at least one entry; analyzeStatPeriod relies on
	 * this when it reads element 0.
	 */
	void findPats() {
		Cursor cursor;
		String SortOption, ConditionOption[];
		
		SortOption = "_id";
		ConditionOption = new String[]{String.valueOf(ID)};
	
		cursor = AddData.db.getExpPatCatForExp(SortOption, ConditionOption);
		
		EXPPAT_LIST = new ArrayList<ItemExpPat>();
		
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();

				for (int i = 0; i < cursor.getCount(); i++) {
					ItemExpPat EXPPAT = new ItemExpPat();
					EXPPAT.read(cursor);
					EXPPAT_LIST.add(EXPPAT);
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
		
		if (EXPPAT_LIST.size()==0) {
			initDefaultPat();
		}
	}

	
	/**
	 * Rebuilds EXPPART_LIST from the part links stored for ID. Rows whose ID_PART is not positive
	 * are dropped.
	 */
	void findParts() {
		Cursor cursor;
		String SortOption, ConditionOption[];
		
		SortOption = "_id";
		ConditionOption = new String[]{String.valueOf(ID)};
		
		cursor = AddData.db.getExpPartPartForExp(SortOption, ConditionOption);
		
		EXPPART_LIST = new ArrayList<ItemExpPart>();
		
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();

				for (int i = 0; i < cursor.getCount(); i++) {
					ItemExpPart EXPPART = new ItemExpPart();
					EXPPART.read(cursor);
					if (EXPPART.ID_PART > 0)
						EXPPART_LIST.add(EXPPART);
					cursor.moveToNext();
				}
			}
			cursor.close();
		}	
	}
	
	/**
	 * Pattern links with EXPENSE_TYPE 1 add their costs; any other type subtracts them. Each part
	 * adds COSTPART × COUNT_IN and its COSTWORK. Example: a type-1 link (work 100, part 50), a
	 * type-0 link (work 20, part 0) and a part (part 10, count 3, work 5) give work 100−20+5 = 85,
	 * part 50+30 = 80, total 165.
	 */
	public void calcCost() {
		TOTAL_COSTPART = 0;
		TOTAL_COSTWORK = 0;
		
		if (EXPPAT_LIST != null && EXPPAT_LIST.size() > 0) {
			for (int i = 0; i < EXPPAT_LIST.size(); i++) {
				if (EXPPAT_LIST.get(i).PAT.EXPENSE_TYPE == 1) {
					TOTAL_COSTWORK += EXPPAT_LIST.get(i).COSTWORK;
					TOTAL_COSTPART += EXPPAT_LIST.get(i).COSTPART;
				}
				else {
					TOTAL_COSTWORK -= EXPPAT_LIST.get(i).COSTWORK;
					TOTAL_COSTPART -= EXPPAT_LIST.get(i).COSTPART;
				}
			}
		}
		
		if (EXPPART_LIST != null && EXPPART_LIST.size() > 0) {
			for (int i = 0; i < EXPPART_LIST.size(); i++) {
				TOTAL_COSTPART += EXPPART_LIST.get(i).COSTPART*EXPPART_LIST.get(i).COUNT_IN;
				TOTAL_COSTWORK += EXPPART_LIST.get(i).COSTWORK;
			}
		}
		TOTAL_COST = TOTAL_COSTPART + TOTAL_COSTWORK;		
	}

	
	/**
	 * Picks the first category whose FUEL_INCLUDES is 0, or CATS[0] when none qualifies;
	 * AddData.CATS must therefore be non-empty. It then takes that category's first pattern
	 * ordered by name and appends it as a link. With no pattern found, PAT keeps its defaults
	 * except for the category id.
	 */
	public void initDefaultPat() {
		ItemPat PAT = new ItemPat();
		
		PAT.ID_CATEGORY = AddData.CATS[0].ID;
		
		for (int i=0; i<AddData.CATS.length; i++) {
			if (AddData.CATS[i].FUEL_INCLUDES == 0) {
				PAT.ID_CATEGORY = AddData.CATS[i].ID;
				break;
			}
		}
	
		Cursor cursor;
		String SortOption, FieldOption, ConditionOption[];

		SortOption = "name";
		FieldOption = "id_category = ? ";
		ConditionOption = new String[]{String.valueOf(PAT.ID_CATEGORY)};
		
		// Opens the database itself, so the caller does not need it open; it is closed again
		// before the link is appended.
		AddData.openDB();
		
		cursor = AddData.db.getPatFilteredSorted(SortOption, FieldOption, ConditionOption);
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			PAT.read(cursor);
			cursor.close();
		}
		PAT.updateCatInfo();
		
		AddData.closeDB();	

		ItemExpPat EXPPAT = new ItemExpPat();
		EXPPAT.PAT = PAT;
		EXPPAT.ID_PATTERN = PAT.ID;		
		this.EXPPAT_LIST.add(EXPPAT);
	}
	
	/**
	 * Appends a link to the pattern with the given id, loaded together with its category through
	 * getPatCat. If the id is not found, the link holds a default ItemPat.
	 */
	public void initPat(long id_pattern) {
		ItemPat PAT = new ItemPat();
		
		Cursor cursor;

		AddData.openDB();
		cursor = AddData.db.getPatCat(id_pattern);
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			PAT.read(cursor);
			cursor.close();
		}
		AddData.closeDB();	

		ItemExpPat EXPPAT = new ItemExpPat();
		EXPPAT.PAT = PAT;
		EXPPAT.ID_PATTERN = PAT.ID;		
		this.EXPPAT_LIST.add(EXPPAT);
	}

	/**
	 * Appends a link to the first pattern (lowest _id) of the given category and refreshes its
	 * category info.
	 */
	public void initCat(long id_category) {
		ItemPat PAT = new ItemPat();
		
		Cursor cursor;
		String SortOption, FieldOption, ConditionOption[];

		AddData.openDB();
		
		SortOption = "_id";
		FieldOption = "id_category=?";
		ConditionOption = new String[]{String.valueOf(id_category)};
		
		cursor = AddData.db.getPatFilteredSorted(SortOption, FieldOption, ConditionOption);
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			PAT.read(cursor);
			cursor.close();
		}
		PAT.updateCatInfo();

		AddData.closeDB();	

		ItemExpPat EXPPAT = new ItemExpPat();
		EXPPAT.PAT = PAT;
		EXPPAT.ID_PATTERN = PAT.ID;		
		this.EXPPAT_LIST.add(EXPPAT);
	}

	/**
	 * Must run before analyzeStatPeriod. That method only ever sets the spread flags to true, and
	 * several of its branches set only the mileage range or only the date range, so whatever it
	 * leaves untouched would otherwise carry over from an earlier run.
	 */
	public void clearStat() {
		STAGE = 0;
		STAT_CAT_I = 0;
		STAT_I = 0;
		
		STAT_FIRST_DAY = 0;
		STAT_LAST_DAY = 0;
		
		COSTWORK_PER_DAY = 0;
		COSTPART_PER_DAY = 0;
		COSTWORK_PER_MIL = 0;
		COSTPART_PER_MIL = 0;

		STAT_FIRST_DATE = Calendar.getInstance();
		STAT_LAST_DATE = Calendar.getInstance();
		
		STAT_FIRST_MILEAGE = 0;
		STAT_LAST_MILEAGE = 0;

		STAT_SPREAD_DATE = false;
		STAT_SPREAD_MILEAGE = false;
	}
	
	
	/**
	 * Stores in STAT_CAT_I the index in AddData.CATS of the first pattern's category. If several
	 * indices match, the last one wins; with no match or no pattern, STAT_CAT_I is left unchanged.
	 */
	public void defineCatI() {
		for (int j=0; j<AddData.CAT_CNT; j++)	
			if (EXPPAT_LIST.size()>=1 && AddData.CATS[j].ID == EXPPAT_LIST.get(0).PAT.ID_CATEGORY)
				STAT_CAT_I = j;
	}
	
	/**
	 * Uses only the first pattern link. EXPENSE_WHEN 0 pins the range to this record. Value 1 runs
	 * forward from it by the pattern period, 2 runs from it to the end of all data, and 4 runs
	 * backward by the period. Any other value sets no range. Inside, PERIOD_TYPE 1 is mileage, 2
	 * is months, 3 is both, and anything else spans everything.
	 */
	public void analyzeStatPeriod() { 
		ItemPat PAT = EXPPAT_LIST.get(0).PAT;
		switch (PAT.EXPENSE_WHEN) {
			case 0: //once
				STAT_FIRST_MILEAGE = MILEAGE;
				STAT_LAST_MILEAGE = MILEAGE; 
				STAT_FIRST_DATE = (Calendar) DATE_CALENDAR.clone();
				STAT_LAST_DATE = (Calendar) DATE_CALENDAR.clone();
				break;			
			
			case 1: //periodical
				switch (PAT.PERIOD_TYPE) {
					case 1: //period hab mileage
						STAT_SPREAD_MILEAGE = true;
						STAT_FIRST_MILEAGE = MILEAGE;
						STAT_LAST_MILEAGE = MILEAGE+PAT.PERIOD_MILEAGE;
						break;
					case 2: //period hab months
						STAT_SPREAD_DATE = true;
						STAT_FIRST_DATE = (Calendar) DATE_CALENDAR.clone();
						STAT_LAST_DATE = (Calendar) DATE_CALENDAR.clone();
						// Example: a date of 15 January with PERIOD_MONTH 6 gives a range from 15
						// January to 15 July, before clamping.
						STAT_LAST_DATE.add(Calendar.MONTH, PAT.PERIOD_MONTH);
						break;
					case 3: //period hab both
						if (PAT.PERIOD_MILEAGE>0) {
							STAT_SPREAD_MILEAGE = true;
							STAT_FIRST_MILEAGE = MILEAGE;
							STAT_LAST_MILEAGE = MILEAGE+PAT.PERIOD_MILEAGE;
						}
						if (PAT.PERIOD_MONTH>0) {
							STAT_SPREAD_DATE = true;
							STAT_FIRST_DATE = (Calendar) DATE_CALENDAR.clone();
							STAT_LAST_DATE = (Calendar) DATE_CALENDAR.clone();
							STAT_LAST_DATE.add(Calendar.MONTH, PAT.PERIOD_MONTH);
						}
						break;
					default: //endless
						STAT_SPREAD_MILEAGE = true;
						STAT_FIRST_MILEAGE = AddData.calcExp.ALL_FIRST_MILEAGE;
						STAT_LAST_MILEAGE = AddData.calcExp.ALL_LAST_MILEAGE;
						STAT_SPREAD_DATE = true;
						// These assign AddData.calcExp's calendar objects themselves, not copies,
						// so STAT_FIRST_DATE and STAT_LAST_DATE must not be mutated in place
						// afterwards.
						STAT_FIRST_DATE = AddData.calcExp.ALL_FIRST_DATE_CALENDAR;
						STAT_LAST_DATE = AddData.calcExp.ALL_LAST_DATE_CALENDAR;
						break;
				}
				break;
				
			case 2: //constant
				switch (PAT.PERIOD_TYPE) {
					case 1: //period hab mileage
						STAT_SPREAD_MILEAGE = true;
						STAT_FIRST_MILEAGE = MILEAGE;
						STAT_LAST_MILEAGE = MILEAGE+PAT.PERIOD_MILEAGE;
						if (STAT_LAST_MILEAGE>AddData.calcExp.ALL_LAST_MILEAGE) {
							STAT_FIRST_DATE = (Calendar) DATE_CALENDAR.clone();
							STAT_LAST_DATE = (Calendar) AddData.calcExp.ALL_LAST_DATE_CALENDAR.clone();
						}
						break;
					case 2: //period hab months
						STAT_SPREAD_DATE = true;
						STAT_FIRST_DATE = (Calendar) DATE_CALENDAR.clone();
						STAT_LAST_DATE = (Calendar) DATE_CALENDAR.clone();
						STAT_LAST_DATE.add(Calendar.MONTH, PAT.PERIOD_MONTH);
						break;
					case 3: //period hab both
						if (PAT.PERIOD_MILEAGE>0) {
							STAT_SPREAD_MILEAGE = true;
							STAT_FIRST_MILEAGE = MILEAGE;
							STAT_LAST_MILEAGE = AddData.calcExp.ALL_LAST_MILEAGE;
						}
						// A one-time mileage limit only widens the range, raising
						// STAT_LAST_MILEAGE when it is larger; the clamp below still caps it at
						// the overall last mileage.
						if (PAT.PERIOD_MILEAGE_ONCE>0) {
							STAT_SPREAD_MILEAGE = true;
							STAT_FIRST_MILEAGE = MILEAGE;
							if (PAT.PERIOD_MILEAGE_ONCE>STAT_LAST_MILEAGE)
								STAT_LAST_MILEAGE = PAT.PERIOD_MILEAGE_ONCE;
						}
						if (PAT.PERIOD_MONTH>0) {
							STAT_SPREAD_DATE = true;
							STAT_FIRST_DATE = (Calendar) DATE_CALENDAR.clone();
							STAT_LAST_DATE = AddData.calcExp.ALL_LAST_DATE_CALENDAR;
						}
						if (PAT.PERIOD_DATE_ONCE_EXIST) {
							STAT_SPREAD_DATE = true;
							STAT_FIRST_DATE = (Calendar) DATE_CALENDAR.clone();
							// The one-time date replaces the end date only when CalcDayDiff from
							// the current end to that date is positive.
							int day_diff = UtilCalendar.CalcDayDiff(STAT_LAST_DATE, UtilCalendar.getDate(PAT.PERIOD_DATE_ONCE));
							if (day_diff>0)
								STAT_LAST_DATE = UtilCalendar.getDate(PAT.PERIOD_DATE_ONCE);
						}
						break;
					default: //endless
						STAT_SPREAD_MILEAGE = true;
						STAT_FIRST_MILEAGE = MILEAGE;
						STAT_LAST_MILEAGE = AddData.calcExp.ALL_LAST_MILEAGE;
						STAT_SPREAD_DATE = true;
						STAT_FIRST_DATE = (Calendar) DATE_CALENDAR.clone();
						STAT_LAST_DATE = AddData.calcExp.ALL_LAST_DATE_CALENDAR;
						break;
				}
				break;
			case 4: //past
				switch (PAT.PERIOD_TYPE) {
					case 1: //period hab mileage
						STAT_SPREAD_MILEAGE = true;
						// A backward range that would start before the first recorded mileage also
						// gets a date range from the first recorded date to this record's date.
						STAT_FIRST_MILEAGE = MILEAGE-PAT.PERIOD_MILEAGE;
						STAT_LAST_MILEAGE = MILEAGE;
						if (STAT_FIRST_MILEAGE<AddData.calcExp.ALL_FIRST_MILEAGE) {
							STAT_FIRST_DATE = (Calendar) AddData.calcExp.ALL_FIRST_DATE_CALENDAR.clone();
							STAT_LAST_DATE = (Calendar) DATE_CALENDAR.clone();
						}
						break;
					case 2: //period hab months
						STAT_SPREAD_DATE = true;
						STAT_FIRST_DATE = (Calendar) DATE_CALENDAR.clone();
						STAT_FIRST_DATE.add(Calendar.MONTH, -1*PAT.PERIOD_MONTH);
						STAT_LAST_DATE = (Calendar) DATE_CALENDAR.clone();
						break;
					case 3: //period hab both
						if (PAT.PERIOD_MILEAGE>0) {
							STAT_SPREAD_MILEAGE = true;
							STAT_FIRST_MILEAGE =  AddData.calcExp.ALL_FIRST_MILEAGE;
							STAT_LAST_MILEAGE = MILEAGE;
						}
						if (PAT.PERIOD_MONTH>0) {
							STAT_SPREAD_DATE = true;
							STAT_FIRST_DATE = AddData.calcExp.ALL_FIRST_DATE_CALENDAR;
							STAT_LAST_DATE = (Calendar) DATE_CALENDAR.clone();
						}
						break;
					default: //endless
						STAT_SPREAD_MILEAGE = true;
						STAT_FIRST_MILEAGE = AddData.calcExp.ALL_FIRST_MILEAGE;
						STAT_LAST_MILEAGE = MILEAGE;
						STAT_SPREAD_DATE = true;
						STAT_FIRST_DATE = AddData.calcExp.ALL_FIRST_DATE_CALENDAR;
						STAT_LAST_DATE = (Calendar) DATE_CALENDAR.clone();
						break;
				}
				
				break;
		}
		
		// Clamps both ranges to the overall bounds in AddData.calcExp. Example: overall last
		// mileage 50000, MILEAGE 48000 and PERIOD_MILEAGE 5000 give 53000, clamped to 50000. A
		// mileage difference of 2000 with TOTAL_COSTWORK 400 then yields 0.2 per unit.
		if (STAT_LAST_MILEAGE>AddData.calcExp.ALL_LAST_MILEAGE)
			STAT_LAST_MILEAGE = AddData.calcExp.ALL_LAST_MILEAGE;
		if (STAT_FIRST_MILEAGE<AddData.calcExp.ALL_FIRST_MILEAGE)
			STAT_FIRST_MILEAGE = AddData.calcExp.ALL_FIRST_MILEAGE;

		if (STAT_LAST_DATE.getTimeInMillis()>AddData.calcExp.ALL_LAST_DATE_CALENDAR.getTimeInMillis())
			STAT_LAST_DATE = (Calendar) AddData.calcExp.ALL_LAST_DATE_CALENDAR.clone();
		if (STAT_FIRST_DATE.getTimeInMillis()<AddData.calcExp.ALL_FIRST_DATE_CALENDAR.getTimeInMillis())
			STAT_FIRST_DATE = (Calendar) AddData.calcExp.ALL_FIRST_DATE_CALENDAR.clone();
		
		STAT_FIRST_DAY = UtilCalendar.getDate(STAT_FIRST_DATE);
		STAT_LAST_DAY = UtilCalendar.getDate(STAT_LAST_DATE);
		
		float date_diff = UtilCalendar.CalcDayDiff(STAT_FIRST_DATE, STAT_LAST_DATE);
		int mileage_diff = STAT_LAST_MILEAGE - STAT_FIRST_MILEAGE;
				
		// A range of zero or negative length gives 0 rather than dividing. A "once" expense, whose
		// range is a single point, therefore always has all four rates at 0.
		COSTWORK_PER_DAY = date_diff>0 ? TOTAL_COSTWORK / date_diff : 0;
		COSTPART_PER_DAY = date_diff>0 ? TOTAL_COSTPART / date_diff : 0;
		
		COSTWORK_PER_MIL = mileage_diff>0 ? TOTAL_COSTWORK / mileage_diff : 0;
		COSTPART_PER_MIL = mileage_diff>0 ? TOTAL_COSTPART / mileage_diff : 0;
	}
	
	
	public void recalcMileage() {
		// Replaces MILEAGE with whatever the current vehicle's getMileageToSave returns for it.
		MILEAGE = AddData.CURRENT_VEH.getMileageToSave(MILEAGE);
	}
	
	/**
	 * Run before every write, so the stored totals match the child lists and DATE matches the
	 * calendar that may have been edited.
	 */
	private void prepareFields() {
		calcCost();
		DATE = UtilCalendar.getDate(DATE_CALENDAR);
	}
	
	public void parseDate() {
		DATE_CALENDAR = UtilCalendar.getDate(DATE);
	}
	
	
	// add new record
	public void add() {		
		prepareFields();

		AddData.openDB();
		// The parent row is inserted first; its new id is unknown until getLastId reads it back.
		AddData.db.addExp(ID_VEHICLE, DATE, MILEAGE, NAME, NOTE, TOTAL_COSTPART, TOTAL_COSTWORK);
		AddData.closeDB();	

		int i;
		
		// Sets ID from the most recently added expense row. The children need it as ID_EXPENSE, so
		// it must run after the insert and before they are added.
		getLastId();
				
		for (i=0; i<EXPPART_LIST.size(); i++) {
			// Links with a non-positive part or pattern id are skipped and not stored.
			if (EXPPART_LIST.get(i).ID_PART>0) {
				EXPPART_LIST.get(i).ID_EXPENSE = ID;
				EXPPART_LIST.get(i).add();
			}
		}
		
		for (i=0; i<EXPPAT_LIST.size(); i++) {
			if (EXPPAT_LIST.get(i).ID_PATTERN>0) {
				EXPPAT_LIST.get(i).ID_EXPENSE = ID;
				EXPPAT_LIST.get(i).add();
			}
		}
		
		for (i=0; i<IMAGES.size(); i++) {
			IMAGES.get(i).ID_OBJECT = ID;
			IMAGES.get(i).TYPE_OBJECT = 2;
			IMAGES.get(i).add();
		}
	
	}
	
	// update existing record
	public void update() {
		prepareFields();
		
		AddData.openDB();
		// The parent row is updated in place; its children are then deleted and re-inserted rather
		// than compared one by one.
		AddData.db.updateExp(ID, ID_VEHICLE, DATE, MILEAGE, NAME, NOTE, TOTAL_COSTPART, TOTAL_COSTWORK);
		AddData.closeDB();	
	
		int i;
		
		AddData.openDB();
		AddData.db.deleteExpPartForExp(ID);
		AddData.closeDB();
		
		AddData.openDB();
		AddData.db.deleteExpPatForExp(ID);
		AddData.closeDB();
		
		AddData.openDB();
		AddData.db.deleteImageForObject(ID, 2);
		AddData.closeDB();

		
		// Unlike add, part and pattern links keep their current ID_EXPENSE and are not filtered by
		// id.
		for (i=0; i<EXPPART_LIST.size(); i++)
			EXPPART_LIST.get(i).add();

		for (i=0; i<EXPPAT_LIST.size(); i++)
			EXPPAT_LIST.get(i).add();

		for (i=0; i<IMAGES.size(); i++) {
			IMAGES.get(i).ID_OBJECT = ID;
			IMAGES.get(i).TYPE_OBJECT = 2;
			IMAGES.get(i).add();
		}
	}
	
	/**
	 * Zeroes the row id and owner id of every image in IMAGES. add and update reassign ID_OBJECT
	 * before storing them.
	 */
	public void clearImageID() {
		for (int i=0; i<IMAGES.size(); i++) {
			IMAGES.get(i).ID = 0;
			IMAGES.get(i).ID_OBJECT = 0;
		}
	}
	
	//delete record
	public void delete() {

		// Removes the expense row, then its part links, pattern links and images, all keyed by ID,
		// each in its own open/close pair.
		AddData.openDB();
		AddData.db.delExp(ID);
		AddData.closeDB();	

		AddData.openDB();
		AddData.db.deleteExpPartForExp(ID);
		AddData.closeDB();
		
		AddData.openDB();
		AddData.db.deleteExpPatForExp(ID);
		AddData.closeDB();
		
		AddData.openDB();
		AddData.db.deleteImageForObject(ID, 2);
		AddData.closeDB();
	}

	
	
	/**
	 * Looks for an existing expense with the same vehicle, date, mileage and both totals. When
	 * NAME is non-empty, the name must also contain NAME as a substring. On a match, it sets ID to
	 * the found row's id and returns it; otherwise it returns 0 and leaves ID unchanged.
	 */
	public long FoundExist() {
		
		long found = 0;
		Cursor c;
		String SortOption, FieldOption, ConditionOption[];
	
		SortOption = "_id";
		FieldOption = (NAME.length()>0 ? "name LIKE ? AND " : "") +
														"vehicle=? AND " +
														"date=? AND " +
														"mileage=? AND " +
														"total_costpart=? AND "+
														"total_costwork=? ";
		String[] BaseCondition = new String[]{String.valueOf(ID_VEHICLE),String.valueOf(DATE),String.valueOf(MILEAGE),String.valueOf(TOTAL_COSTPART),String.valueOf(TOTAL_COSTWORK)};
		// the name pattern is passed as a bound argument in front of the other values
		if (NAME.length()>0) {
			ConditionOption = new String[BaseCondition.length+1];
			// Example: NAME "oil" gives the arguments "%oil%", vehicle, date, mileage, costpart
			// and costwork, in the same order as the placeholders in FieldOption.
			ConditionOption[0] = "%"+NAME+"%";
			System.arraycopy(BaseCondition, 0, ConditionOption, 1, BaseCondition.length);
		} else
			ConditionOption = BaseCondition;

		AddData.openDB();
		
		c = AddData.db.getExpFilteredSorted(SortOption, FieldOption, ConditionOption);
		if (c != null) {
			c.moveToFirst();
			if (c.getCount() > 0) {
				ItemExp EXP_OTHER = new ItemExp();
				// Reading the match also loads its children, which runs further queries while the
				// database is open.
				EXP_OTHER.read(c, false);
				found = EXP_OTHER.ID;
				ID = EXP_OTHER.ID;
			}
			c.close();
		}
		
		AddData.closeDB();	
		
		return found;
	}
	
	public void getLastId() {
		Cursor cursor;
		AddData.openDB();
		cursor = AddData.db.getExpLastId();
		if (cursor != null) {
			cursor.moveToFirst();
			// Column 0 is parsed as an integer. If the cursor is null, ID keeps its previous
			// value.
			this.ID = Integer.valueOf(cursor.getString(0));
			cursor.close();
		}
		AddData.closeDB();		
	}

	
	/**
	 * Computes the totals exactly as calcCost does. If both are zero, it returns false and changes
	 * nothing. Otherwise it multiplies every pattern and part cost by AddData.DENOM_COEF and
	 * returns true; for example, a coefficient of 0.5 turns a COSTWORK of 200 into 100. The
	 * TOTAL_* fields keep their pre-scaling values until calcCost runs again.
	 */
	public boolean denominate() {
		TOTAL_COSTPART = 0;
		TOTAL_COSTWORK = 0;
		
		if (EXPPAT_LIST != null && EXPPAT_LIST.size() > 0) {
			for (int i = 0; i < EXPPAT_LIST.size(); i++) {
				if (EXPPAT_LIST.get(i).PAT.EXPENSE_TYPE == 1) {
					TOTAL_COSTWORK += EXPPAT_LIST.get(i).COSTWORK;
					TOTAL_COSTPART += EXPPAT_LIST.get(i).COSTPART;
				}
				else {
					TOTAL_COSTWORK -= EXPPAT_LIST.get(i).COSTWORK;
					TOTAL_COSTPART -= EXPPAT_LIST.get(i).COSTPART;
				}
			}
		}
		
		if (EXPPART_LIST != null && EXPPART_LIST.size() > 0) {
			for (int i = 0; i < EXPPART_LIST.size(); i++) {
				TOTAL_COSTPART += EXPPART_LIST.get(i).COSTPART*EXPPART_LIST.get(i).COUNT_IN;
				TOTAL_COSTWORK += EXPPART_LIST.get(i).COSTWORK;
			}
		}
		TOTAL_COST = TOTAL_COSTPART + TOTAL_COSTWORK;

		if (TOTAL_COSTPART == 0 && TOTAL_COSTWORK == 0)
			return false;
		else {
			if (EXPPAT_LIST != null && EXPPAT_LIST.size() > 0) {
				for (int i = 0; i < EXPPAT_LIST.size(); i++) {
					EXPPAT_LIST.get(i).COSTWORK *= AddData.DENOM_COEF;
					EXPPAT_LIST.get(i).COSTPART *= AddData.DENOM_COEF;
				}
			}
			
			if (EXPPART_LIST != null && EXPPART_LIST.size() > 0) {
				for (int i = 0; i < EXPPART_LIST.size(); i++) {
					EXPPART_LIST.get(i).COSTWORK *= AddData.DENOM_COEF;
					EXPPART_LIST.get(i).COSTPART *= AddData.DENOM_COEF;
				}
			}
			
			return true;
		}
	}

	
	/**
	 * Case-insensitive substring search over the name, the note, each pattern's category name and
	 * comment, the pattern name and comment, and each part link's comment and its part's name and
	 * comment. A null search returns false; an empty string matches every record because
	 * contains("") is true.
	 */
	public boolean sameSearch(String searchString) {
		boolean is_same = false;
		if (searchString != null) {
			if (NAME.toLowerCase().contains(searchString.toLowerCase()))
				is_same = true;

			if (!is_same)
				if (NOTE.toLowerCase().contains(searchString.toLowerCase()))
					is_same = true;

			if (!is_same)
				if (EXPPAT_LIST!=null && EXPPAT_LIST.size() > 0)
					for (int i=0; i<EXPPAT_LIST.size(); i++) {
						if (!is_same)
							if (EXPPAT_LIST.get(i).PAT.CAT.NAME.toLowerCase().contains(searchString.toLowerCase()))
								is_same = true;
						if (!is_same)
							if (EXPPAT_LIST.get(i).PAT.CAT.COMMENT.toLowerCase().contains(searchString.toLowerCase()))
								is_same = true;
						if (!is_same)
							if (EXPPAT_LIST.get(i).PAT.NAME.toLowerCase().contains(searchString.toLowerCase()))
								is_same = true;
						if (!is_same)
							if (EXPPAT_LIST.get(i).PAT.COMMENT.toLowerCase().contains(searchString.toLowerCase()))
								is_same = true;
					}
			if (!is_same)
				if (EXPPART_LIST != null && EXPPART_LIST.size() > 0)
					for (int i=0; i<EXPPART_LIST.size(); i++) {
						if (!is_same)
							if (EXPPART_LIST.get(i).COMMENT.toLowerCase().contains(searchString.toLowerCase()))
								is_same = true;
						if (!is_same)
							if (EXPPART_LIST.get(i).PART.NAME.toLowerCase().contains(searchString.toLowerCase()))
								is_same = true;
						if (!is_same)
							if (EXPPART_LIST.get(i).PART.COMMENT.toLowerCase().contains(searchString.toLowerCase()))
								is_same = true;
					}
		}
		
		return is_same;
	}

	/**
	 * Resets the record to today's date and zero mileage, keeping the other fields.
	 */
	public void actualize() {
		DATE_CALENDAR = Calendar.getInstance();
		DATE = UtilCalendar.getDate(DATE_CALENDAR);
		MILEAGE = 0;
	}

	
	/**
	 * Appends one entry per pattern link to the PATTERNS_* strings, which are not cleared first.
	 * Entries are joined by ";" with a space before every entry but the first. Example: pattern
	 * ids 3 and 7 give "3; 7". Each note is followed by a space, so notes "a" and "b" give "a ;b
	 * ".
	 */
	public void preparePatternValues() {
		if (EXPPAT_LIST != null && EXPPAT_LIST.size() > 0) {
			for (int i=0; i<EXPPAT_LIST.size(); i++) {
				String first_indent = (i==0 ?  "" : " ");
				String s = (i==EXPPAT_LIST.size()-1 ? "" : ";");
				
				PATTERNS_ID += first_indent + Integer.toString(EXPPAT_LIST.get(i).PAT.ID) + s;
				PATTERNS_COSTPART += first_indent + UtilString.CleanDigit(Float.toString(EXPPAT_LIST.get(i).COSTPART)) + s;
				PATTERNS_COSTWORK += first_indent + UtilString.CleanDigit(Float.toString(EXPPAT_LIST.get(i).COSTWORK)) + s;
				PATTERNS_NOTES += EXPPAT_LIST.get(i).NOTE + " " + s;
			}
		}
	}
	
	/**
	 * With want_header true, it returns the column-name row, prefixed by a title line; otherwise
	 * it returns this record's values. for_all drops the vehicle column. The column order matches
	 * the names parse recognizes, and parse trims header cells, so the padded names still match on
	 * import.
	 */
	public StringBuilder getFields(boolean for_all, String vehicle_name, boolean want_header) {
		if (!want_header)
			preparePatternValues();

		StringBuilder SB = new StringBuilder(		
													(want_header ? "### expenses info"+(for_all ? "" : " ("+vehicle_name+")")+nl : "") +												
													UtilString.getField("_id", ID, want_header) +
													(!for_all ? UtilString.getField("vehicle", vehicle_name, want_header) : "") +
													UtilString.getField("id_pattern"+"     ", PATTERNS_ID, want_header) +
													UtilString.getField("date"+"     ", DATE, want_header) +
													UtilString.getField("mileage", MILEAGE, want_header) +
													UtilString.getField("name"+"                                               ", NAME, want_header) +
													UtilString.getField("note"+"                                               ", NOTE, want_header) +
													UtilString.getField("costpart", PATTERNS_COSTPART, want_header) +
													UtilString.getField("costwork", PATTERNS_COSTWORK, want_header) +
													UtilString.getField("comment", PATTERNS_NOTES, want_header) +
													UtilString.getField("total_costpart", TOTAL_COSTPART, want_header) +
													UtilString.getFieldLast("total_costwork", TOTAL_COSTWORK, want_header) + nl
												);

		return SB;
	}
	
	
	/**
	 * Header and value cells are split on tabs and paired by index; headers without a matching
	 * value cell are ignored. costpart, costwork and comment fill the links created from
	 * id_pattern, so id_pattern must come before them, and _id must come before id_pattern to set
	 * IMPORT_ID_EXPENSE. It returns true when both rows have at least one cell.
	 */
	public boolean parse(String veh_header, String input, String separator) {
		boolean vehicle_parsed = false;
		
		String[] header = veh_header.split("\t");
		String[] values = input.split("\t");
		int i, j;
		
		//parsing
		if (header.length > 0 && values.length > 0) {
			vehicle_parsed	= true;
			
			for (i = 0; i < header.length; i++) {
				if (i <= values.length-1) {
					String val = values[i].trim();
					String head = header[i].trim();
					
					if (head.equalsIgnoreCase("_id"))
						IMPORT_ID = Integer.parseInt(val);
					else if (head.contains("vehicle")) {
						val = (val.length() > 0 ? val : "0");
						IMPORT_VEHICLE_NAME = val;
					} else if (head.equalsIgnoreCase("id_pattern")) {
						if (val.length() > 0) {
							int[] pats = UtilString.ParserLineIntValues(val);
							for (int pat : pats) {
								ItemExpPat EXPPAT = new ItemExpPat();								
								EXPPAT.IMPORT_ID_EXPENSE = IMPORT_ID;						
								EXPPAT.IMPORT_ID_PATTERN = pat;
								EXPPAT_LIST.add(EXPPAT);
							}
						}
					} else if (head.equalsIgnoreCase("costpart")) {
						if (val.length() > 0) {
							// Values beyond the number of pattern links already created are
							// ignored.
							float[] cost_part = UtilString.ParserLineFloatValues(val, separator);
							for (j=0; j<cost_part.length; j++) {
								if (j < EXPPAT_LIST.size())
									EXPPAT_LIST.get(j).COSTPART = cost_part[j];
							}
						}
					} else if (head.equalsIgnoreCase("costwork")) {
						if (val.length() > 0) {
							float[] cost_work = UtilString.ParserLineFloatValues(val, separator);
							for (j=0; j<cost_work.length; j++) {
								if (j < EXPPAT_LIST.size())
									EXPPAT_LIST.get(j).COSTWORK = cost_work[j];
							}
						}
					} else if (head.equalsIgnoreCase("comment")) {
						if (val.length() > 0) {
							// Notes are always split on ";" regardless of separator, matching how
							// preparePatternValues joins them.
							String[] notes = val.split(";");
							for (j=0; j<notes.length; j++) {
								if (j < EXPPAT_LIST.size())
									EXPPAT_LIST.get(j).NOTE = notes[j].trim();
							}
						}
					} else if (head.equalsIgnoreCase("date")) {
						DATE = Integer.parseInt(val);
					} else if (head.equalsIgnoreCase("mileage")) {
						// Fractional mileage is rounded; for example, 12345.6 becomes 12346. A
						// non-numeric value throws NumberFormatException.
						MILEAGE = Math.round(Float.parseFloat(UtilString.replaceSeparator(val, separator)));
					} else if (head.equalsIgnoreCase("name")) {
						NAME = val;
					} else if (head.equalsIgnoreCase("note")) {
						NOTE = val;
					} else if (head.equalsIgnoreCase("total_costpart")) {
						TOTAL_COSTPART = Float.parseFloat(UtilString.replaceSeparator(val, separator));
					} else if (head.equalsIgnoreCase("total_costwork")) {
						TOTAL_COSTWORK = Float.parseFloat(UtilString.replaceSeparator(val, separator));
					} 
				}
			}
		}
		
		return vehicle_parsed;
	}
	

	
}
