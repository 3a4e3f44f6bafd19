/*
 * Models one expense pattern: it is loaded from a cursor together with its joined category columns
 * and its images, its fields are normalized, and it is written back through AddData.db.
 * checkFields and prepareFields run before every insert or update, so a pattern that includes fuel
 * has its period settings zeroed first. Each database call is wrapped in its own
 * AddData.openDB/closeDB pair. getFields and parse turn the same fields into tab-separated text
 * and back for export and import.
 */
package kb2.soft.carexpenses.obj;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Calendar;

import kb2.soft.carexpenses.common.AddData;
import kb2.soft.carexpenses.tool.UtilCalendar;
import kb2.soft.carexpenses.tool.UtilString;

public class ItemPat extends Item {
	public int ID = 0;
	public String NAME = "";
	public int AVATAR = 0;
	public long ID_CATEGORY = 0;
	public int PERIOD_TYPE = 0;
	public int PERIOD_MILEAGE = 0;
	public int PERIOD_MONTH = 0;
	public int PERIOD_MILEAGE_ONCE = 0;
	public int PERIOD_DATE_ONCE = 0;
	public int EVENT_SHOW = 1;
	public int PERIOD_FROM_FIRST = 0;
	public int PERIOD_DONE_AT_PURCHASE = 0;
	public int EXPENSE_WHEN = 0;
	public int EXPENSE_TYPE = 1;
	public int ID_VEHICLE = 0;
	public int FUEL_INCLUDES = 0;
	public ArrayList<ItemImage> IMAGES = new ArrayList<ItemImage>();
	public ItemCat CAT = new ItemCat();
	public String COMMENT = "";
	public Calendar DATE_ONCE_CALENDAR = Calendar.getInstance();
	public boolean PERIOD_DATE_ONCE_EXIST = false;
	// FIELDS FOR ADD
	public boolean ADD_NO_EDIT = true;
	public int COUNT_EXP = 0;
	// FIELDS FOR IMPORT
	public int IMPORT_ID = 0;
	public int IMPORT_ID_CATEGORY = 0;
	public String IMPORT_VEHICLE_NAME = "";
	public int IMPORT_ID_VEHICLE = 0;
	public boolean IMPORT_VEHICLE_FOUND = false;

	/**
	 * Takes the category from AddData.CAT only when its id is positive, then loads that category
	 * through updateCatInfo and copies its expense type, so AddData.db must already be usable
	 * here.
	 */
	public ItemPat() {
		super();
		// GET VALUES FROM AddData
		if (AddData.CAT.ID > 0)
			ID_CATEGORY = AddData.CAT.ID;
		updateCatInfo();
		EXPENSE_TYPE = CAT.EXPENSE_TYPE;
		DATE_ONCE_CALENDAR = Calendar.getInstance();
	}

	/**
	 * After reading the row, COUNT_EXP is filled in one of two ways: the fuel pattern (ID equal to
	 * AddData.ID_PATTERN_FUEL) counts every fuel record, and any other pattern counts its linked
	 * expenses. The row is then normalized.
	 */
	public void read(Cursor c) {
		if (c != null && c.getCount() > 0) {
			read(c, 0);
			if (ID == AddData.ID_PATTERN_FUEL)
				checkFuelCount();
			else
				checkExpCount();
			checkFields();
		}
	}

	/**
	 * Expects the cursor to be on the wanted row. Pattern columns sit at offset..offset+15; any
	 * columns after them are read as the joined category.
	 */
	public void read(Cursor c, int offsett) {
		setNotChanged();
		if (c != null && c.getCount() > 0) {
			ID = c.getInt(0 + offsett);
			NAME = c.getString(1 + offsett);
			AVATAR = c.getInt(2 + offsett);
			ID_CATEGORY = c.getInt(3 + offsett);
			PERIOD_TYPE = c.getInt(4 + offsett);
			PERIOD_MILEAGE = c.getInt(5 + offsett);
			PERIOD_MONTH = c.getInt(6 + offsett);
			PERIOD_MILEAGE_ONCE = c.getInt(7 + offsett);
			PERIOD_DATE_ONCE = c.getInt(8 + offsett);
			EVENT_SHOW = c.getInt(9 + offsett);
			EXPENSE_WHEN = c.getInt(10 + offsett);
			EXPENSE_TYPE = c.getInt(11 + offsett);
			ID_VEHICLE = c.getInt(12 + offsett);
			FUEL_INCLUDES = c.getInt(13 + offsett);
			PERIOD_FROM_FIRST = c.getInt(14 + offsett);
			PERIOD_DONE_AT_PURCHASE = c.getInt(15 + offsett);
			// READ CATEGORY
			CAT = new ItemCat();
			// The category is parsed only when ID_CATEGORY is positive and the cursor has columns
			// past the pattern's 16. Otherwise CAT stays a blank ItemCat.
			if (ID_CATEGORY > 0)
				if (c.getColumnCount() > 16 + offsett) {
					CAT.read(c, offsett + 16);
					// A category without fuel forces the pattern's FUEL_INCLUDES to 0; a category
					// with fuel keeps the pattern's own value.
					if (CAT.FUEL_INCLUDES == 0)
						FUEL_INCLUDES = CAT.FUEL_INCLUDES;
				}

			initAfterRead();
		}
	}

	private void initAfterRead() {
		prepareDateFields();
		findImages();
	}

	/**
	 * Replaces IMAGES with every image stored for this ID under object type 5, the same type that
	 * add, update and delete use.
	 */
	private void findImages() {
		Cursor cursor = AddData.db.getImageForObject(ID, 5);
		IMAGES = new ArrayList<ItemImage>();
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				for (int i = 0; i < cursor.getCount(); i++) {
					ItemImage IMG = new ItemImage();
					IMG.read(cursor, true);
					IMAGES.add(IMG);
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
	}

	/**
	 * Period values are cleared for fuel patterns. A stored one-time date counts as present only
	 * above 19900000, so 0 gives PERIOD_DATE_ONCE_EXIST false and DATE_ONCE_CALENDAR keeps its old
	 * value.
	 */
	public void prepareDateFields() {
		// IF pattern is connected to fuel, clear fields
		if (FUEL_INCLUDES == 1) {
			PERIOD_TYPE = 0;
			PERIOD_MILEAGE = 0;
			PERIOD_MONTH = 0;
			PERIOD_MILEAGE_ONCE = 0;
			PERIOD_DATE_ONCE = 0;
			EXPENSE_WHEN = 0;
			EXPENSE_TYPE = 1;
		}
		PERIOD_DATE_ONCE_EXIST = PERIOD_DATE_ONCE > 19900000;
		if (PERIOD_DATE_ONCE_EXIST)
			DATE_ONCE_CALENDAR = UtilCalendar.getDate(PERIOD_DATE_ONCE);
	}

	/**
	 * If ID_CATEGORY is 0 or the query returns no row, CAT is left as a fresh empty ItemCat.
	 */
	public void updateCatInfo() {
		CAT = new ItemCat();
		if (ID_CATEGORY > 0) {
			Cursor cursor = AddData.db.getCat(ID_CATEGORY);
			if (cursor != null) {
				cursor.moveToFirst();
				if (cursor.getCount() > 0)
					CAT.read(cursor);
				cursor.close();
			}
		}
	}

	/**
	 * Only the row count of the expense-to-pattern query is used.
	 */
	private void checkExpCount() {
		String SortOption = "_id";
		String ConditionOption[] = { String.valueOf(ID) };
		Cursor cursor = AddData.db.getExpPatForPat(SortOption, ConditionOption);
		if (cursor != null) {
			COUNT_EXP = cursor.getCount();
			cursor.close();
		}
	}

	private void checkFuelCount() {
		Cursor cursor = AddData.db.getFuelAll();
		if (cursor != null) {
			COUNT_EXP = cursor.getCount();
			cursor.close();
		}
	}

	/**
	 * Example: FUEL_INCLUDES 0, PERIOD_TYPE 0 and EVENT_SHOW 1 end with EVENT_SHOW,
	 * PERIOD_FROM_FIRST and PERIOD_DONE_AT_PURCHASE all 0. The linked vehicle is kept only while
	 * FUEL_INCLUDES is 0.
	 */
	public void checkFields() {
		// FUEL EXCEPTION : pattern of the fuel category with the fuel avatar
		if (CAT.FUEL_INCLUDES == 1 && ID_CATEGORY == 7 && AVATAR == 35) {
			FUEL_INCLUDES = 1;
			EXPENSE_TYPE = 1;
		}
		if (FUEL_INCLUDES == 1) {
			PERIOD_TYPE = 0;
			PERIOD_MILEAGE = 0;
			PERIOD_MONTH = 0;
			PERIOD_MILEAGE_ONCE = 0;
			PERIOD_DATE_ONCE = 0;
			EXPENSE_WHEN = 0;
			EXPENSE_TYPE = 1;
		}
		EVENT_SHOW = (FUEL_INCLUDES == 0 && PERIOD_TYPE > 0) ? EVENT_SHOW : 0;
		PERIOD_FROM_FIRST = (FUEL_INCLUDES == 0 && PERIOD_TYPE > 0) ? PERIOD_FROM_FIRST
				: 0;
		PERIOD_DONE_AT_PURCHASE = (FUEL_INCLUDES == 0 && PERIOD_TYPE > 0) ? PERIOD_DONE_AT_PURCHASE
				: 0;
		ID_VEHICLE = (FUEL_INCLUDES == 0) ? ID_VEHICLE : 0;
	}

	/**
	 * A positive CAT.ID overrides ID_CATEGORY. The one-time date is rebuilt from
	 * DATE_ONCE_CALENDAR only when the exist flag is set, and is 0 otherwise.
	 */
	private void prepareFields() {
		if (CAT.ID > 0)
			ID_CATEGORY = CAT.ID;
		PERIOD_DATE_ONCE = PERIOD_DATE_ONCE_EXIST ? UtilCalendar
				.getDate(DATE_ONCE_CALENDAR) : 0;
	}

	public void add() {
		checkFields();
		prepareFields();
		AddData.openDB();
		AddData.db.addPat(NAME, AVATAR, ID_CATEGORY, PERIOD_TYPE,
				PERIOD_MILEAGE, PERIOD_MONTH, PERIOD_MILEAGE_ONCE,
				PERIOD_DATE_ONCE, EVENT_SHOW, EXPENSE_WHEN, EXPENSE_TYPE,
				ID_VEHICLE, FUEL_INCLUDES, PERIOD_FROM_FIRST,
				PERIOD_DONE_AT_PURCHASE);
		AddData.closeDB();
		// The insert does not return the new key, so getLastId reads it back; the images below
		// need that ID as their owner.
		getLastId();
		for (int i = 0; i < IMAGES.size(); i++) {
			IMAGES.get(i).ID_OBJECT = ID;
			IMAGES.get(i).TYPE_OBJECT = 5;
			IMAGES.get(i).add();
		}
	}

	public void update() {
		checkFields();
		prepareFields();
		AddData.openDB();
		AddData.db.updatePat(ID, NAME, AVATAR, ID_CATEGORY, PERIOD_TYPE,
				PERIOD_MILEAGE, PERIOD_MONTH, PERIOD_MILEAGE_ONCE,
				PERIOD_DATE_ONCE, EVENT_SHOW, EXPENSE_WHEN, EXPENSE_TYPE,
				ID_VEHICLE, FUEL_INCLUDES, PERIOD_FROM_FIRST,
				PERIOD_DONE_AT_PURCHASE);
		AddData.closeDB();
		AddData.openDB();
		// Stored images are deleted and the whole IMAGES list is re-added, so the list must hold
		// the complete set, not just new images.
		AddData.db.deleteImageForObject(ID, 5);
		AddData.closeDB();
		for (int i = 0; i < IMAGES.size(); i++) {
			IMAGES.get(i).ID_OBJECT = ID;
			IMAGES.get(i).TYPE_OBJECT = 5;
			IMAGES.get(i).add();
		}
	}

	/**
	 * Returns 4 for a fuel-linked pattern, 2 when records still refer to it, and 0 when it can be
	 * deleted; COUNT_EXP is refreshed as a side effect.
	 */
	public int checkDelete() {
		int CHECK = 0;
		if (FUEL_INCLUDES == 1)
			CHECK = 4;
		else {
			AddData.openDB();
			if (ID == AddData.ID_PATTERN_FUEL)
				checkFuelCount();
			else
				checkExpCount();
			AddData.closeDB();
			if (COUNT_EXP > 0)
				CHECK = 2;
		}
		return CHECK;
	}

	/**
	 * Removes the pattern row, its type-5 images and its notifications, each inside its own
	 * open/close pair.
	 */
	public void delete() {
		AddData.openDB();
		AddData.db.delPat(ID);
		AddData.closeDB();
		AddData.openDB();
		AddData.db.deleteImageForObject(ID, 5);
		AddData.closeDB();
		AddData.openDB();
		AddData.db.deleteNotifyForObject(ID, 0L);
		AddData.closeDB();
	}

	/**
	 * NAME is matched as a substring through LIKE with % on both sides, so "Oil" also matches "Oil
	 * filter". Every period field must match exactly. The first match's id is returned and also
	 * copied into ID; 0 means no match. Reading the match through ItemPat runs further queries of
	 * its own.
	 */
	public long FoundExist() {
		long FOUND = 0;
		String SortOption = "_id";
		String FieldOption = "name LIKE ? AND period_type=? AND period_mileage=? AND period_month=? AND period_mileage_once=? AND period_date_once=? ";
		String ConditionOption[] = { "%" + NAME + "%",
				String.valueOf(PERIOD_TYPE),
				String.valueOf(PERIOD_MILEAGE), String.valueOf(PERIOD_MONTH),
				String.valueOf(PERIOD_MILEAGE_ONCE),
				String.valueOf(PERIOD_DATE_ONCE) };
		AddData.openDB();
		Cursor cursor = AddData.db.getPatFilteredSorted(SortOption,
				FieldOption, ConditionOption);
		if (cursor != null) {
			cursor.moveToFirst();
			if (cursor.getCount() > 0) {
				ItemPat PAT_OTHER = new ItemPat();
				PAT_OTHER.read(cursor);
				FOUND = PAT_OTHER.ID;
				ID = PAT_OTHER.ID;
			}
			cursor.close();
		}
		AddData.closeDB();
		return FOUND;
	}

	public void getLastId() {
		AddData.openDB();
		Cursor cursor = AddData.db.getPatLastId();
		if (cursor != null) {
			cursor.moveToFirst();
			// The id is read as a string from the first column of the first row and parsed to an
			// int.
			ID = Integer.valueOf(cursor.getString(0));
			cursor.close();
		}
		AddData.closeDB();
	}

	/**
	 * During import, a pattern with no category falls back to the category id taken from the file.
	 */
	public void checkCat() {
		// IF CATEGORY == 0 AND IMPORT_CATEGORY > 0
		if (ID_CATEGORY == 0 && IMPORT_ID_CATEGORY > 0)
			ID_CATEGORY = IMPORT_ID_CATEGORY;
	}

	/**
	 * The section header line is written only for import files, and the vehicle field appears only
	 * when FOR_ALL is false. Key names are passed exactly as written, padding included, so they
	 * must stay in step with the headers that parse accepts.
	 */
	public StringBuilder getFields(boolean FOR_ALL, String LINKED_VEHICLE,
			boolean FILE_FOR_IMPORT) {
		return new StringBuilder((FILE_FOR_IMPORT ? "### pattern info"
				+ (FOR_ALL ? "" : " (" + LINKED_VEHICLE + ")") + nl : "")
				+ UtilString.getField("_id", ID, FILE_FOR_IMPORT)
				+ UtilString.getField("name                                              ", NAME, FILE_FOR_IMPORT)
				+ UtilString.getField("avatar", AVATAR,
						FILE_FOR_IMPORT)
				+ UtilString.getField("id_category", ID_CATEGORY,
						FILE_FOR_IMPORT)
				+ UtilString.getField("period_type", PERIOD_TYPE,
						FILE_FOR_IMPORT)
				+ UtilString.getField("period_mileage", PERIOD_MILEAGE,
						FILE_FOR_IMPORT)
				+ UtilString.getField("period_month", PERIOD_MONTH,
						FILE_FOR_IMPORT)
				+ UtilString.getField("period_mileage_once",
						PERIOD_MILEAGE_ONCE, FILE_FOR_IMPORT)
				+ UtilString.getField("period_date_once", PERIOD_DATE_ONCE,
						FILE_FOR_IMPORT)
				+ UtilString.getField("event_show", EVENT_SHOW,
						FILE_FOR_IMPORT)
				+ UtilString.getField("expense_when", EXPENSE_WHEN,
						FILE_FOR_IMPORT)
				+ UtilString.getField("expense_type", EXPENSE_TYPE,
						FILE_FOR_IMPORT)
				+ (FOR_ALL ? "" : UtilString.getField("vehicle",
						LINKED_VEHICLE, FILE_FOR_IMPORT))
				+ UtilString.getField("fuel_includes", FUEL_INCLUDES,
						FILE_FOR_IMPORT)
				+ UtilString.getField("period_from_first",
						PERIOD_FROM_FIRST, FILE_FOR_IMPORT)
				+ UtilString.getFieldLast("period_done",
						PERIOD_DONE_AT_PURCHASE, FILE_FOR_IMPORT) + nl);
	}

	/**
	 * Header and value columns are paired by position and tab-split. Headers beyond the last value
	 * are skipped, and unknown headers are ignored. The file's id and category go into the IMPORT_
	 * fields rather than ID and ID_CATEGORY.
	 */
	public boolean parse(String header, String details, String LINK_VEHICLE_BY) {
		boolean VALID = false;
		// value separator
		String REG_EX_VALUES_SEPAR = "\t";
		// each values to array
		String value[] = details.split(REG_EX_VALUES_SEPAR);
		String head[] = header.split(REG_EX_VALUES_SEPAR);
		if (head.length > 0 && value.length > 0) {
			for (int i = 0; i < head.length; i++) {
				if (i <= value.length - 1) {
					String STR = value[i].trim();
					String CHECK_H = head[i].trim();
					if (CHECK_H.equalsIgnoreCase("_id"))
						IMPORT_ID = Integer.parseInt(STR);
					else if (CHECK_H.equalsIgnoreCase("name"))
						NAME = STR;
					else if (CHECK_H.equalsIgnoreCase("avatar"))
						AVATAR = Integer.parseInt(STR);
					else if (CHECK_H.equalsIgnoreCase("id_category"))
						IMPORT_ID_CATEGORY = Integer.parseInt(STR);
					else if (CHECK_H.equalsIgnoreCase("period_type"))
						PERIOD_TYPE = Integer.parseInt(STR);
					else if (CHECK_H.equalsIgnoreCase("period_mileage"))
						PERIOD_MILEAGE = Integer.parseInt(STR);
					else if (CHECK_H.equalsIgnoreCase("period_month"))
						PERIOD_MONTH = Integer.parseInt(STR);
					else if (CHECK_H.equalsIgnoreCase("period_mileage_once"))
						PERIOD_MILEAGE_ONCE = Integer.parseInt(STR);
					else if (CHECK_H.equalsIgnoreCase("period_date_once"))
						PERIOD_DATE_ONCE = Integer.parseInt(STR);
					else if (CHECK_H.equalsIgnoreCase("event_show"))
						EVENT_SHOW = Integer.parseInt(STR);
					else if (CHECK_H.equalsIgnoreCase("expense_when"))
						EXPENSE_WHEN = Integer.parseInt(STR);
					else if (CHECK_H.equalsIgnoreCase("expense_type"))
						EXPENSE_TYPE = Integer
								.parseInt(STR.length() > 0 ? STR : "1");
					else if (CHECK_H.equalsIgnoreCase("vehicle"))
						IMPORT_VEHICLE_NAME = STR.length() > 0 ? STR : "-----";
					else if (CHECK_H.equalsIgnoreCase("fuel_includes"))
						FUEL_INCLUDES = Integer.parseInt(STR);
					else if (CHECK_H.equalsIgnoreCase("period_from_first"))
						PERIOD_FROM_FIRST = Integer.parseInt(STR);
					else if (CHECK_H
							.equalsIgnoreCase("period_done"))
						PERIOD_DONE_AT_PURCHASE = Integer.parseInt(STR);
				}
			}
			// VALID only reports that both split arrays were non-empty; it does not check which
			// fields were found.
			VALID = true;
		}
		return VALID;
	}
}
