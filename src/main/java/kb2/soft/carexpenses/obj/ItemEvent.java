/*
 * Holds one reminder event whose source is either a pattern or a note. read fills the stored
 * columns, updatePatInfo or updateNoteInfo loads the source object by its ID, loadFields copies
 * the display and period settings from whichever source EVENT_SRC selects, and add writes the
 * stored columns. None of these methods opens or closes the database, so the caller must keep
 * AddData.db open around them. The PERIOD_TYPE, PERIOD_MILEAGE, PERIOD_MONTH and the *_ONCE fields
 * are neither read from the cursor nor passed to addEvent, so they hold values only after
 * loadFields.
 */
package kb2.soft.carexpenses.obj;

import android.database.Cursor;

import kb2.soft.carexpenses.common.AddData;

public class ItemEvent {

	public int ID = 0;
	public String NOTE = "";

	public int AVATAR = 0;
	public int COLOR = 0;
	public int EVENT_SRC = 0;
	public int ID_VEHICLE = 0;
	public int ID_PATTERN = 0;
	public int ID_NOTE = 0;
	public int PERIOD_LAST_MILEAGE = 0;
	public int PERIOD_FIRST_MILEAGE = 0;
	public int PERIOD_LAST_DATE = 0;
	public int PERIOD_FIRST_DATE = 0;
	public int PERIOD_FUTURE_MILEAGE = 0;
	public int PERIOD_FUTURE_DATE = 0;
	public int PERIOD_FROM_FIRST = 0;
	public int RESOURCE = 0;
	public int COUNT_EXP = 0;
	public int PERIOD_RANGE = 0;
	public boolean EXP_EXIST = false;
	public boolean IS_MISSED = false;
	public boolean NEED_REMOVE = false;

	public int PERIOD_TYPE = 0;
	public int PERIOD_MILEAGE = 0;
	public int PERIOD_MONTH = 0;
	public int PERIOD_MILEAGE_ONCE = 0;
	public int PERIOD_DATE_ONCE = 0;

	public int PROGRESS = 0;
	public int DIFF_DATE = 0;
	public int DIFF_DATE_NEG = 0;
	public int DIFF_MILEAGE = 0;
	
	public ItemPat PAT = new ItemPat();
	public ItemNote NOT = new ItemNote();

	/**
	 * Column order is id, note, color, avatar, source, vehicle, pattern, note id, last mileage and
	 * date, future mileage and date, resource, expense count, mileage and date differences, and
	 * progress. PERIOD_FIRST_* and PERIOD_FROM_FIRST are not among them.
	 */
	public void read(Cursor Cur) {
		if (Cur != null) {
			if (Cur.getCount() > 0) {
				ID = Cur.getInt(0);
				NOTE = Cur.getString(1);
				COLOR = Cur.getInt(2);
				AVATAR = Cur.getInt(3);
				EVENT_SRC = Cur.getInt(4);
				ID_VEHICLE = Cur.getInt(5);
				ID_PATTERN = Cur.getInt(6);
				ID_NOTE = Cur.getInt(7);
				PERIOD_LAST_MILEAGE = Cur.getInt(8);
				PERIOD_LAST_DATE = Cur.getInt(9);
				PERIOD_FUTURE_MILEAGE = Cur.getInt(10);
				PERIOD_FUTURE_DATE = Cur.getInt(11);
				RESOURCE = Cur.getInt(12);
				COUNT_EXP = Cur.getInt(13);
				DIFF_MILEAGE = Cur.getInt(14);
				DIFF_DATE = Cur.getInt(15);
				DIFF_DATE_NEG = Cur.getInt(16);
				PROGRESS = Cur.getInt(17);
			}
		}
	}
	
	public void updatePatInfo() {
		// PAT stays as it was when ID_PATTERN is 0 or less or when no row is found.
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
	
	public void updateNoteInfo() {
		if (ID_NOTE > 0) {
			Cursor Cur = AddData.db.getNote(ID_NOTE);
			if (Cur != null) {
				Cur.moveToFirst();
				if (Cur.getCount() > 0) {
					NOT.read(Cur);
				}
				Cur.close();
			}
		}
	}
	
	// 0 - event from a pattern, 1 - event from a note
	public void loadFields() {
		// Any other EVENT_SRC value leaves every field unchanged. For a note source,
		// PERIOD_FROM_FIRST is not copied and keeps its previous value.
		if (EVENT_SRC == 0) {
			NOTE = PAT.NAME;
			AVATAR = PAT.AVATAR;
			COLOR = PAT.CAT.COLOR;
			ID_VEHICLE = PAT.ID_VEHICLE;
			PERIOD_TYPE = PAT.PERIOD_TYPE;
			PERIOD_FROM_FIRST = PAT.PERIOD_FROM_FIRST;
			PERIOD_MILEAGE = PAT.PERIOD_MILEAGE;
			PERIOD_MONTH = PAT.PERIOD_MONTH;
			PERIOD_MILEAGE_ONCE = PAT.PERIOD_MILEAGE_ONCE;
			PERIOD_DATE_ONCE = PAT.PERIOD_DATE_ONCE;
		} else if (EVENT_SRC == 1) {
			NOTE = NOT.NOTE;
			AVATAR = 0;
			COLOR = NOT.COLOR;
			ID_VEHICLE = NOT.ID_VEHICLE;
			PERIOD_TYPE = NOT.PERIOD_TYPE;
			PERIOD_MILEAGE = NOT.PERIOD_MILEAGE;
			PERIOD_MONTH = NOT.PERIOD_MONTH;
			PERIOD_MILEAGE_ONCE = NOT.PERIOD_MILEAGE_ONCE;
			PERIOD_DATE_ONCE = NOT.PERIOD_DATE_ONCE;
		}
	}
	
	public void add() {
		AddData.db.addEvent(
			NOTE, 
			COLOR, 
			AVATAR, 
			EVENT_SRC, 
			ID_VEHICLE, 
			ID_PATTERN, 
			ID_NOTE, 
			PERIOD_LAST_MILEAGE,
			PERIOD_LAST_DATE,
			PERIOD_FUTURE_MILEAGE,
			PERIOD_FUTURE_DATE,
			RESOURCE,
			COUNT_EXP,
			DIFF_MILEAGE,
			DIFF_DATE,
			DIFF_DATE_NEG,
			PROGRESS);
	}

}
