/*
 * Holds a name and label pair read from, or added to, the db table given at construction, so one
 * class serves several lookup tables.
 */
package kb2.soft.carexpenses.avtobolt.content;

import android.database.Cursor;

import kb2.soft.carexpenses.obj.Item;

public class ItemField extends Item {
	
	public String NAME = "";
	public String LABEL = "";
	public String TABLE_NAME = "";
		
	public ItemField(String TABLE_NAME){
		this.TABLE_NAME = TABLE_NAME;
	}
	
	@Override
	public void read(Cursor c) {
	
		// Reads columns 1 and 2 only; column 0 is skipped. An empty cursor leaves both fields
		// empty.
		if(c!=null && c.getCount()>0) {	
			NAME = c.getString(1);
			LABEL = c.getString(2);
		}
	}

	@Override
	public void add() {

		AddData.db.open();
		AddData.db.addField(TABLE_NAME,NAME, LABEL);
		AddData.db.close();
	}
	
}
