/*
 * Links one expense to one pattern and records work and part costs and a note. read takes columns
 * 0 to 5, plus the pattern's columns from column 6 when the cursor has more than 6. add, update,
 * delete, FoundExist and getLastId open and close AddData themselves, but updatePatInfo does not,
 * so its caller must have the database open.
 */
package kb2.soft.carexpenses.obj;

import android.database.Cursor;

import java.io.Serializable;

import kb2.soft.carexpenses.common.AddData;

public class ItemExpPat implements Serializable {

	public long ID;
	public long ID_EXPENSE = 0;
	public long ID_PATTERN = 0;
	public float COSTPART = 0;
	public float COSTWORK = 0;
	public float COST_PART_ORIG = 0;
	public float COST_WORK_ORIG = 0;
	public String NOTE = "";
	
	public boolean ADD_NO_EDIT;

	public int IMPORT_ID = 0;
	public int IMPORT_ID_EXPENSE = 0;
	public int IMPORT_ORDER_EXPENSE = 0;
	public int IMPORT_ID_PATTERN = 0;

	public ItemPat PAT;

	public ItemExp EXP;

	public void read(Cursor Cur) {
		if (Cur != null) {
			if (Cur.getCount() > 0) {
				ID = Cur.getInt(0);
				ID_EXPENSE = Cur.getInt(1);
				ID_PATTERN = Cur.getInt(2);
				COSTPART = Cur.getFloat(3);
				COSTWORK = Cur.getFloat(4);
				NOTE = Cur.getString(5);
				COST_PART_ORIG = COSTPART;
				COST_WORK_ORIG = COSTWORK;
				PAT = new ItemPat();
				// PAT is always a fresh object after a non-empty read. It is filled only when a
				// pattern is linked and its columns are present.
				if (ID_PATTERN > 0 && Cur.getColumnCount() > 6) {
					PAT.read(Cur, 6);
				}
			}
		}
	}

	public void updatePatInfo() {
		PAT = new ItemPat();
		if (ID_PATTERN > 0) {
			Cursor Cur = AddData.db.getPat(ID_PATTERN);
			if (Cur != null) {
				Cur.moveToFirst();
				if (Cur.getCount() > 0) {
					PAT.read(Cur);
				}
				Cur.close();
			}
		}
	}

	public void add() {
		AddData.openDB();
		// The arguments pass COSTWORK before COSTPART, which is the reverse of the field order.
		AddData.db.addExpPat(ID_EXPENSE, ID_PATTERN, COSTWORK, COSTPART, NOTE);
		AddData.closeDB();
	}

	public void update() {
		AddData.openDB();
		AddData.db.updateExpPat(ID, ID_EXPENSE, ID_PATTERN, COSTWORK, COSTPART, NOTE);
		AddData.closeDB();
	}

	public void delete() {
		AddData.openDB();
		AddData.db.delExpPat(ID);
		AddData.closeDB();
	}

	public long FoundExist() {
		long found = 0;
		String SortOption = "_id";
		// The match is exact on expense, pattern and both costs. NOTE is not compared. The first
		// match in _id order sets ID.
		String FieldOption = "id_expense=? AND id_pattern=? AND costwork=? AND costpart=? ";
		String[] ConditionOption = new String[] {
			String.valueOf(ID_EXPENSE),
			String.valueOf(ID_PATTERN),
			String.valueOf(COSTWORK),
			String.valueOf(COSTPART) };
		AddData.openDB();
		Cursor EXPPAT_Cur = AddData.db.getExpPatFilteredSorted(SortOption, FieldOption, ConditionOption);
		if (EXPPAT_Cur != null) {
			EXPPAT_Cur.moveToFirst();
			if (EXPPAT_Cur.getCount() > 0) {
				ItemExpPat EXPPAT_OTHER = new ItemExpPat();
				EXPPAT_OTHER.read(EXPPAT_Cur);
				found = EXPPAT_OTHER.ID;
				ID = EXPPAT_OTHER.ID;
			}
			EXPPAT_Cur.close();
		}
		AddData.closeDB();
		return found;
	}

	public void getLastId() {
		AddData.openDB();
		// Sorting by _id descending makes the first row the one with the highest ID.
		Cursor Cur = AddData.db.getExpPatFilteredSorted("_id DESC", "_id > ?", new String[] { "0" });
		if (Cur != null) {
			Cur.moveToFirst();
			ID = Integer.valueOf(Cur.getString(0));
			Cur.close();
		}
		AddData.closeDB();
	}
}
