/*
 * Represents one event row, read from a db cursor or written back through AddData.db, with a
 * dd.MM.yyyy label derived from its millisecond date. addUniq matches events against the shared
 * AddData.EVENTS list by ID_API, ignoring case, and updates the matching rows or inserts a new row
 * and appends itself to that list.
 */
package kb2.soft.carexpenses.avtobolt.content;

import android.database.Cursor;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import kb2.soft.carexpenses.obj.Item;

public class ItemEvent extends Item {

	public int ID = 0;
	public int ID_ORDER = 0;
	public String ID_API = "";
	public String ID_USER_API = "";
	public String TYPE = "";
	public String AREA = "";
	public String CODE = "";
	public String STATUS = "";
	public long DATE = 0;
	public String DATE_LABEL = "";

	@Override
	public void read(Cursor c) {
	
		// Columns are read by position 0 to 8, so the query's column order must match. With an
		// empty or null cursor the fields keep their values.
		if(c!=null && c.getCount()>0) {	
			ID = c.getInt(0);
			ID_ORDER = c.getInt(1);
			ID_API = c.getString(2);
			ID_USER_API = c.getString(3);
			DATE = c.getLong(4);
			AREA = c.getString(5);
			TYPE = c.getString(6);
			CODE = c.getString(7);
			STATUS = c.getString(8);
		}

		// The label is always rebuilt, so an item with DATE 0 gets the date of the epoch in the
		// device time zone.
		Calendar DATE_CAL = Calendar.getInstance();
		DATE_CAL.setTimeInMillis(DATE);
		
		SimpleDateFormat format1 = new SimpleDateFormat("dd.MM.yyyy");
		DATE_LABEL = format1.format(DATE_CAL.getTime());
	}

	@Override
	public void add() {
		
		// The insert always uses the current time, replacing any DATE set beforehand.
		Calendar DATE_CAL = Calendar.getInstance();
		DATE = DATE_CAL.getTimeInMillis();
		
		AddData.db.open();
		AddData.db.addEvent(ID_ORDER,ID_API,ID_USER_API,DATE,AREA,TYPE,CODE,STATUS);
		AddData.db.close();
	}

	/**
	 * Every entry with the same ID_API is updated, each time taking that entry's ID.
	 * AddData.EVENTS must be loaded first, because the loop reads its size.
	 */
	public void addUniq() {
		boolean found = false;
		for(int i=0;i<AddData.EVENTS.size();i++){
			if(AddData.EVENTS.get(i).ID_API.equalsIgnoreCase(ID_API)){
				found = true;
				ID = AddData.EVENTS.get(i).ID;
				update();
			}
		}
		if(!found){
			add();
			AddData.EVENTS.add(this);
		}
	}

	@Override
	public void update() {
		
		AddData.db.open();
		AddData.db.updateEvent(ID,ID_ORDER,ID_API,ID_USER_API,DATE,AREA,TYPE,CODE,STATUS);
		AddData.db.close();
	}

	@Override
	public void delete() {
		
		AddData.db.open();
		AddData.db.deleteEvent(ID);
		AddData.db.close();
	}

}
