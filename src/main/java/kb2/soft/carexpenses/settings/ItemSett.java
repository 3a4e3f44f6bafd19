/*
 * Holds one per-vehicle setting row and moves it between a database cursor, a subclass's in-memory
 * form and a text line for export or import. Subclasses supply the serialization. prepareFields
 * turns their state into VALUE before a save through add(db), and initFields parses VALUE back
 * after readFields or parse. UPDATED works as a 0/1 flag that setNeedUpdated and setJustUpdated
 * toggle and needUpdated reads. New instances take ID_VEHICLE from the current vehicle in AddData.
 */
package kb2.soft.carexpenses.settings;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import kb2.soft.carexpenses.common.AddData;
import kb2.soft.carexpenses.database.DB;
import kb2.soft.carexpenses.database.dbSett;
import kb2.soft.carexpenses.obj.Item;
import kb2.soft.carexpenses.obj.ItemExportInterface;
import kb2.soft.carexpenses.tool.UtilString;

public abstract class ItemSett extends Item implements ItemExportInterface {

	public int ID = 0;
	public int ID_VEHICLE = 0;
	public int TYPE = 0;
	public int PLACE = 0;
	public int POSITION = 0;
	public int UPDATED = 0;
	public String VALUE = "";

	public String IMPORT_VEHICLE_NAME = "";

	public boolean IMPORT_VEHICLE_FOUND = false;
	public int IMPORT_ID_VEHICLE = 0;

	/**
	 * Binds a new setting to the current vehicle; checkFields applies the same default later if
	 * ID_VEHICLE is still 0.
	 */
	public ItemSett() {
		ID_VEHICLE = AddData.CURRENT_VEH.ID;
	}
	
	abstract void parseSerializedValue (String value);
	abstract String getSerializedValue ();
	abstract String getExportHeader();
	
	@Override
	public void readFields(Cursor c, int i) {
		// Reads seven consecutive columns starting at index i in this fixed order, so the cursor's
		// columns must follow the same order.
		ID = c.getInt(i++);
		ID_VEHICLE = c.getInt(i++);
		TYPE = c.getInt(i++);
		PLACE = c.getInt(i++);
		POSITION = c.getInt(i++);
		UPDATED = c.getInt(i++);
		VALUE = c.getString(i++);
	}

	@Override
	public void getLastId() { }

	@Override
	public void addObject() {
		dbSett.add(DB.mDB, this);
	}

	@Override
	public void updateObject() {
		dbSett.update(this);
	}

	@Override
	public void deleteObject() {
		dbSett.del(this);
	}

	@Override
	public void initFields(Context _ctx) {
		parseSerializedValue(VALUE);
	}

	@Override
	public void checkFields() {
		if (ID_VEHICLE == 0) ID_VEHICLE = AddData.CURRENT_VEH.ID;
	}

	@Override
	public void prepareFields() {
		VALUE = getSerializedValue();
	}
	
	/**
	 * Unlike addObject, this serializes the subclass state into VALUE first, so the stored row
	 * matches the current fields.
	 */
	public void add (SQLiteDatabase db) {
		prepareFields();
		dbSett.add(db, this);
	}

	@Override
	public void addSubjects() { }

	@Override
	public void updateSubjects() {	}

	@Override
	public void deleteSubjects() {	}
	
	public void setNeedUpdated(){
		UPDATED = 1;
	}
	
	public void setJustUpdated(){
		UPDATED = 0;
	}
	
	public boolean needUpdated(){
		return UPDATED == 1 ? true : false;
	}
	
	/**
	 * Pairs each header name with the value at the same index and skips headers that have no
	 * value. A header containing "vehicle" sets IMPORT_VEHICLE_NAME, and a blank value becomes
	 * "0". Integer.parseInt throws on non-numeric type, place or position values. initFields runs
	 * after every field, so VALUE is parsed again each time. Returns false only when either array
	 * is empty.
	 */
	public boolean parse(Context _ctx, String[] fields, String[] values, String encoded_delimiter) {
		if (fields.length > 0 && values.length > 0){
		for (int i = 0; i < fields.length; i++) {
			if (i <= values.length - 1){
				String f = values[i].trim();
				String field = fields[i].trim();
				if (field.contains("vehicle")) IMPORT_VEHICLE_NAME = f.length() > 0 ? f : "0";
				if(field.equalsIgnoreCase("type")) TYPE = Integer.parseInt(f);
				if(field.equalsIgnoreCase("place")) PLACE = Integer.parseInt(f);
				if(field.equalsIgnoreCase("position")) POSITION = Integer.parseInt(f);
				if(field.equalsIgnoreCase("value")) VALUE = f;
				initFields(_ctx);
			}
		}
		return true;
		} else return false;
	}
	
	/**
	 * Emits vehicle, type, place, position and value in that order, with a "### " header line only
	 * when want_header is set. It calls getSerializedValue instead of reading VALUE, so the output
	 * reflects live subclass state.
	 */
	public StringBuilder getFields(boolean _for_all, String vehicle_name, boolean want_header) {
		return new StringBuilder().
			append(want_header ? "### " + getExportHeader() + nl : "").
			append(UtilString.getField("vehicle", vehicle_name, want_header)).
			append(UtilString.getField("type", TYPE, want_header)).
			append(UtilString.getField("place", PLACE, want_header)).
			append(UtilString.getField("position", POSITION, want_header)).
			append(UtilString.getFieldLast("value", getSerializedValue(), want_header)).
			append(nl);
	}

}
