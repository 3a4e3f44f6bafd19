/*
 * Links one expense to one part and records the part and work costs, in and out counts, and an
 * installed flag. read accepts three cursor shapes: 9 columns, 10 columns with mileage, or more
 * than 10 columns with the part's own columns joined from column 9. COST_PART_ORIG and
 * COST_WORK_ORIG keep the costs as they were read, so later edits to COSTPART and COSTWORK can be
 * compared against them. Every database method here opens and closes AddData itself. Export and
 * import go through getFields and parse.
 */
package kb2.soft.carexpenses.obj;

import android.database.Cursor;

import java.io.Serializable;

import kb2.soft.carexpenses.common.AddData;
import kb2.soft.carexpenses.tool.UtilString;

public class ItemExpPart implements Serializable {

	public long ID = 0;
	public long ID_EXPENSE = 0;
	public long ID_PART = 0;
	public String COMMENT = "";
	public float COSTPART = 0;
	public float COSTWORK = 0;
	public float COUNT_IN = 1;
	public float COUNT_OUT = 1;
	public float COST_PART_ORIG = 0;
	public float COST_WORK_ORIG = 0;
	public int INSTALLED = 0;
	public int MILEAGE = 0;
	public boolean ADD_NO_EDIT;

	public int IMPORT_ID;
	public int IMPORT_ID_EXPENSE;
	public int IMPORT_ID_PART;

	public ItemPart PART;

	public void read(Cursor Cur) {
		if (Cur != null) {
			if (Cur.getCount() > 0) {
				ID = Cur.getInt(0);
				ID_EXPENSE = Cur.getInt(1);
				ID_PART = Cur.getInt(2);
				COMMENT = Cur.getString(3);
				COSTPART = Cur.getFloat(4);
				COSTWORK = Cur.getFloat(5);
				COST_PART_ORIG = COSTPART;
				COST_WORK_ORIG = COSTWORK;
				COUNT_IN = Cur.getFloat(6);
				COUNT_OUT = Cur.getFloat(7);
				INSTALLED = Cur.getInt(8);
				// Column 9 means mileage only when there are exactly 10 columns. With more, column
				// 9 starts the part columns and MILEAGE keeps its prior value.
				if (Cur.getColumnCount() == 10) {
					MILEAGE = Cur.getInt(9);
				}
				// PART is replaced on every non-empty read, even with no part linked, so it is
				// non-null afterwards.
				PART = new ItemPart();
				if (ID_PART > 0 && Cur.getColumnCount() > 10) {
					PART.read(Cur, 9);
				}
			}
		}
	}

	public void updatePartInfo() {
		AddData.openDB();
		PART = new ItemPart();
		if (ID_PART > 0) {
			Cursor Cur = AddData.db.getPart(ID_PART);
			Cur.moveToFirst();
			PART.read(Cur, 0);
			Cur.close();
		}
		AddData.closeDB();
	}

	public void add() {
		AddData.openDB();
		// Neither ID nor MILEAGE is written. The database assigns ID, and getLastId can read it
		// back.
		AddData.db.addExpPart(ID_EXPENSE, ID_PART, COMMENT, COSTPART, COSTWORK, COUNT_IN, COUNT_OUT, INSTALLED);
		AddData.closeDB();
	}

	public void update() {
		AddData.openDB();
		AddData.db.updateExpPart(ID, ID_EXPENSE, ID_PART, COMMENT, COSTPART, COSTWORK, COUNT_IN, COUNT_OUT, INSTALLED);
		AddData.closeDB();
	}

	public void delete() {
		AddData.openDB();
		AddData.db.delExpPart(ID);
		AddData.closeDB();
	}

	public long FoundExist() {
		long found = 0;
		String SortOption = "_id";
		// LIKE with %COMMENT% matches any stored comment that contains this comment. For example,
		// "oil" matches "oil filter", and an empty comment matches any comment. INSTALLED is not
		// compared. The first match in _id order wins, and its ID is copied into this object.
		String FieldOption = "comment LIKE ? AND id_expense=? AND id_part=? AND costpart=? AND costwork=? AND count_in=? AND count_out=? ";
		String[] ConditionOption = new String[] { "%" + COMMENT + "%",
				String.valueOf(ID_EXPENSE),
				String.valueOf(ID_PART), String.valueOf(COSTPART),
				String.valueOf(COSTWORK), String.valueOf(COUNT_IN),
				String.valueOf(COUNT_OUT) };
		AddData.openDB();
		Cursor EXPPART_Cur = AddData.db.getExpPartFilteredSorted(SortOption, FieldOption, ConditionOption);
		if (EXPPART_Cur != null) {
			EXPPART_Cur.moveToFirst();
			if (EXPPART_Cur.getCount() > 0) {
				ItemExpPart EXPPART_OTHER = new ItemExpPart();
				EXPPART_OTHER.read(EXPPART_Cur);
				found = EXPPART_OTHER.ID;
				ID = EXPPART_OTHER.ID;
			}
			EXPPART_Cur.close();
		}
		AddData.closeDB();
		return found;
	}

	public void getLastId() {
		AddData.openDB();
		// Sorting by _id descending makes the first row the one with the highest ID.
		Cursor Cur = AddData.db.getExpPartFilteredSorted("_id DESC", "_id > ?", new String[] { "0" });
		if (Cur != null) {
			Cur.moveToFirst();
			ID = Integer.valueOf(Cur.getString(0));
			Cur.close();
		}
		AddData.closeDB();
	}

	/**
	 * When for_all is false, the vehicle name is added to the heading in parentheses. The row's
	 * own ID is not written out.
	 */
	public StringBuilder getFields(boolean for_all, String vehicle_name, boolean want_header) {
		StringBuilder text = new StringBuilder();
		if (want_header) {
			text.append("### exp-part info");
			text.append(for_all ? "" : " (" + vehicle_name+")");
			text.append("\r\n");
		}
		text.append(UtilString.getField("id_expense", ID_EXPENSE, want_header));
		text.append(UtilString.getField("id_part", ID_PART, want_header));
		text.append(UtilString.getField("comment                                              ", COMMENT, want_header));
		text.append(UtilString.getField("costpart",    COSTPART, want_header));
		text.append(UtilString.getField("costwork",    COSTWORK, want_header));
		text.append(UtilString.getField("count_in",    COUNT_IN, want_header));
		text.append(UtilString.getField("count_out",   COUNT_OUT, want_header));
		text.append(UtilString.getField("installed",   INSTALLED, want_header)).append("\r\n");
		return new StringBuilder(text);
	}

	/**
	 * Float fields pass through UtilString.replaceSeparator with the given separator before
	 * parseFloat. Links go to IMPORT_ID_EXPENSE and IMPORT_ID_PART, leaving ID_EXPENSE and ID_PART
	 * untouched.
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
					if (head.equalsIgnoreCase("id_expense"))    {IMPORT_ID_EXPENSE = Integer.parseInt(val);}
					else if (head.equalsIgnoreCase("id_part")) 	   {IMPORT_ID_PART = Integer.parseInt(val);}
					else if (head.equalsIgnoreCase("comment")) 	   {COMMENT = val;}
					else if (head.equalsIgnoreCase("costpart"))    {COSTPART = Float.parseFloat(UtilString.replaceSeparator(val,separator));}
					else if (head.equalsIgnoreCase("costwork"))    {COSTWORK = Float.parseFloat(UtilString.replaceSeparator(val,separator));}
					else if (head.equalsIgnoreCase("count_in"))    {COUNT_IN = Float.parseFloat(UtilString.replaceSeparator(val,separator));}
					else if (head.equalsIgnoreCase("count_out"))   {COUNT_OUT = Float.parseFloat(UtilString.replaceSeparator(val,separator));}
					
					// This sits outside the else-if chain, but a header can equal only one name,
					// so the outcome is the same.
					if (head.equalsIgnoreCase("installed")) {INSTALLED = Integer.parseInt(val);}
				}
			}
		} else {
			result = false;
		}

		return result;
	}

}
