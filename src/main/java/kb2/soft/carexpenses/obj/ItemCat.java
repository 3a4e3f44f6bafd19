/*
 * Holds one expense category row: it loads the row from a database cursor, writes it back through
 * AddData.db, and turns it into tab-separated text and back for export and import. read(Cursor)
 * fills the fields from the current row and then counts the patterns that use this category.
 * checkFields runs after each read and before add and update, so a stored category with
 * FUEL_INCLUDES 1 always has STAT_INCLUDED 1. checkCount does not open the database itself, so it
 * relies on its caller having opened it.
 */
package kb2.soft.carexpenses.obj;

import android.database.Cursor;

import kb2.soft.carexpenses.common.AddData;
import kb2.soft.carexpenses.tool.UtilString;

public class ItemCat extends Item {

	public int ID = 0;
	public String NAME = "";
	public String COMMENT = "";
	public int COLOR = 0;
	public int STAT_INCLUDED = 1;
	public int FUEL_INCLUDES = 0;
	public int EXPENSE_TYPE = 1;

	private int COUNT_PAT = 0;
	public boolean ADD_NO_EDIT = true;

	public int IMPORT_ID = 0;
	public int STAT_I = 0;

	/**
	 * Reads only the row the caller has already positioned the cursor on. checkFields still runs
	 * on a null or empty cursor, and the defaults pass through unchanged.
	 */
	public void read(Cursor Cur) {
		if (Cur != null) {
			if (Cur.getCount() > 0) {
				read(Cur, 0);
				checkCount();
			}
		}
		checkFields();
	}
	
	/**
	 * The offset lets the category columns follow other columns in a joined row. With offset 6, ID
	 * comes from column 6 and FUEL_INCLUDES from column 12.
	 */
	public void read(Cursor Cur, int offsett) {
		setNotChanged();
		ID = Cur.getInt(0+offsett);
		NAME = Cur.getString(1+offsett);
		COMMENT = Cur.getString(2+offsett);
		EXPENSE_TYPE = Cur.getInt(3+offsett);
		COLOR = Cur.getInt(4+offsett);
		STAT_INCLUDED = Cur.getInt(5+offsett);
		FUEL_INCLUDES = Cur.getInt(6+offsett);
		checkFields();
	}

	// counts the patterns linked to this category
	private void checkCount() {
		String SortOption = "_id";
		String FieldOption = "id_category=? ";
		String ConditionOption = String.valueOf(ID);
		// Each matching pattern row adds one to COUNT_PAT. A null cursor leaves the previous count
		// in place.
		Cursor Cur = AddData.db.getPatCatFilteredSorted(SortOption, FieldOption, ConditionOption);
		if (Cur != null) {
			COUNT_PAT = Cur.getCount();
			Cur.close();
		}
	}

	// a fuel category is always included in statistics
	private void checkFields() {
		STAT_INCLUDED = FUEL_INCLUDES == 1 ? 1 : STAT_INCLUDED;
	}

	/**
	 * No ID is passed because the database assigns it. Call getLastId afterwards to learn the new
	 * ID.
	 */
	public void add() {
		checkFields();
		AddData.openDB();
		AddData.db.addCat(NAME, COMMENT, EXPENSE_TYPE, COLOR, STAT_INCLUDED, FUEL_INCLUDES);
		AddData.closeDB();
	}

	public void update() {
		checkFields();
		AddData.openDB();
		AddData.db.updateCat(ID, NAME, COMMENT, EXPENSE_TYPE, COLOR, STAT_INCLUDED, FUEL_INCLUDES);
		AddData.closeDB();
	}

	// 0 - can be deleted, 1 - used by patterns, 3 - fuel category
	public int checkDelete() {
		int result = 0;
		// A fuel category returns 3 without any query. Otherwise the pattern count is fetched
		// again on every call.
		if (FUEL_INCLUDES == 1) {
			result = 3;
		} else {
			AddData.openDB();
			checkCount();
			AddData.closeDB();
			if (COUNT_PAT > 0) {
				result = 1;
			}
		}
		return result;
	}
	
	public void delete() {
		AddData.openDB();
		AddData.db.delCat(ID);
		AddData.closeDB();
	}

	/**
	 * Walks every category in _id order and stops at the first equal one. On a match it copies
	 * that ID into this object and returns it; with no match it returns 0. EXPENSE_TYPE is not
	 * compared. Each read also runs a pattern-count query for that row.
	 */
	public long FoundExist() {
		long found = 0;
		AddData.openDB();
		Cursor CAT_Cur = AddData.db.getCatSorted("_id");
		if (CAT_Cur != null) {
			CAT_Cur.moveToFirst();
			for (int j = 1; j < CAT_Cur.getCount() + 1; j++) {
				ItemCat CAT_OTHER = new ItemCat();
				CAT_OTHER.read(CAT_Cur);

				if (CAT_OTHER.NAME.equalsIgnoreCase(NAME) 
					&& CAT_OTHER.COMMENT.equalsIgnoreCase(COMMENT) 
					&& CAT_OTHER.COLOR == COLOR 
					&& CAT_OTHER.STAT_INCLUDED == STAT_INCLUDED
					&& CAT_OTHER.FUEL_INCLUDES == FUEL_INCLUDES) {
					found = CAT_OTHER.ID;
					ID = CAT_OTHER.ID;
					break;
				}
				CAT_Cur.moveToNext();
			}
			CAT_Cur.close();
		}
		AddData.closeDB();
		return found;
	}

	public void getLastId() {
		AddData.openDB();
		Cursor Cur = AddData.db.getCatLastId();
		if (Cur != null) {
			Cur.moveToFirst();
			ID = Integer.valueOf(Cur.getString(0));
			Cur.close();
		}
		AddData.closeDB();
	}

	public StringBuilder getFields(boolean want_header) {
		StringBuilder text = new StringBuilder();
		if (want_header) {
			text.append("### category info" + nl);
		}
		text.append(UtilString.getField("_id", ID, want_header));
		text.append(UtilString.getField("name                                              ", NAME, want_header));
		text.append(UtilString.getField("comment                                            ", COMMENT, want_header));
		text.append(UtilString.getField("color", COLOR, want_header));
		text.append(UtilString.getField("stat_included", STAT_INCLUDED, want_header));
		text.append(UtilString.getField("fuel_includes", FUEL_INCLUDES, want_header));
		text.append(UtilString.getFieldLast("expense_type", EXPENSE_TYPE, want_header)).append(nl);
		return new StringBuilder(text);
	}

	/**
	 * Fields are matched by header name, ignoring case and surrounding spaces, so column order
	 * does not matter. Unknown headers, and headers beyond the last value, are skipped. Input that
	 * is only tabs splits to no elements and returns false.
	 */
	public boolean parse(String veh_header, String input, String separator) {
		String[] header;
		String[] values;
		String val = "";
		String head = "";
		boolean result = true;

		header = veh_header.split("\t");
		values = input.split("\t");

		if (header.length > 0 && values.length > 0) {
			for (int i = 0; i < header.length; i++) {
				if (i <= values.length - 1) {
					val = values[i].trim();
					head = header[i].trim();
					if (head.equalsIgnoreCase("_id")) {
						// The exported _id goes to IMPORT_ID, so this object's own ID is not
						// overwritten.
						IMPORT_ID = Integer.parseInt(val);
					} else if (head.equalsIgnoreCase("name")) {
						NAME = val;
					} else if (head.equalsIgnoreCase("comment")) {
						COMMENT = val;
					} else if (head.equalsIgnoreCase("color")) {
						COLOR = Integer.parseInt(val);
					} else if (head.equalsIgnoreCase("stat_included")) {
						STAT_INCLUDED = Integer.parseInt(val);
					} else if (head.equalsIgnoreCase("fuel_includes")) {
						FUEL_INCLUDES = Integer.parseInt(val);
					} else if (head.equalsIgnoreCase("expense_type")) {
						// An empty expense_type becomes 1. Other empty numeric fields make
						// parseInt throw.
						EXPENSE_TYPE = Integer.parseInt(val.length() > 0 ? val : "1");
					}
				}
			}
		} else {
			result = false;
		}

		return result;
	}
}
