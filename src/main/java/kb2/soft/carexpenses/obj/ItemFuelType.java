/*
 * Holds one fuel type row and moves it between the database, an object and a tab-separated text
 * form. read fills the fields from a cursor row by column position, while add, update, FoundExist
 * and getLastId each open the shared AddData database, run one call and close it again. FoundExist
 * and getLastId write the found id back into ID, so a caller can add a row and then call getLastId
 * to learn its key. getFields writes the text form and parse reads it back from a header line and
 * a value line.
 */
package kb2.soft.carexpenses.obj;

import android.database.Cursor;

import kb2.soft.carexpenses.common.AddData;
import kb2.soft.carexpenses.tool.UtilString;

public class ItemFuelType extends Item {

    public int ID = 0;														// variables exists fieds 
    public String NAME = "";												// from table
    public String PARSE = "";
    /**
     * Defaults to 1, and parse falls back to 1 when the tank_numb value is blank.
     */
    public int TANK_NUMB = 1;
    public float LAST_PRICE = 0;
    public int COLOR = 0;

    public boolean ADD_NO_EDIT = true;
    public int IMPORT_ID = 0;
	
	// ------------------------------------------------------------------------ main 
   
    public void read(Cursor c) {
        // The cursor must already sit on the wanted row; columns 0 to 5 are read as id, name,
        // parse, tank number, last price and colour, so the query's column order must match. A
        // null or empty cursor leaves every field unchanged.
        if (c != null && c.getCount()>0) {
        	ID = c.getInt(0);
        	NAME = c.getString(1).trim();
        	PARSE = c.getString(2).trim();
        	TANK_NUMB = c.getInt(3);
        	LAST_PRICE = c.getFloat(4);
        	COLOR = c.getInt(5);
        }	
    }

    public void add() {
    	AddData.openDB();
    	AddData.db.addFuelType(NAME, PARSE, TANK_NUMB, LAST_PRICE, COLOR);
    	AddData.closeDB();
    }

    public void update() {
    	AddData.openDB();
    	AddData.db.updateFuelType(ID, NAME, PARSE, TANK_NUMB, LAST_PRICE,  COLOR);
    	AddData.closeDB();
    }

    /**
     * Returns the id of the first stored row that matches, or 0 when none does.
     */
    public long FoundExist() {
    	long idlong = 0;
    	AddData.openDB();
	    Cursor c = AddData.db.getFuelTypeSorted("_id");
	    if (c != null) {
            c.moveToFirst();
            // Runs once per row, moving the cursor forward by one each pass.
            for (int j = 1; j < c.getCount() + 1; j++) {
		    	ItemFuelType FUELTYPE_OTHER = new ItemFuelType();
		    	FUELTYPE_OTHER.read(c);
		    	// Name and parse compare without case, tank number and colour exactly; LAST_PRICE
		    	// is not compared.
		    	if (FUELTYPE_OTHER.NAME.equalsIgnoreCase(NAME) &&
		    		FUELTYPE_OTHER.PARSE.equalsIgnoreCase(PARSE) &&
		    		FUELTYPE_OTHER.TANK_NUMB == TANK_NUMB &&
		    		FUELTYPE_OTHER.COLOR== COLOR) {
		    		idlong = FUELTYPE_OTHER.ID;
		    		ID = FUELTYPE_OTHER.ID;
		    		break;
		    	}
		    	c.moveToNext();
            }
            c.close();
	    }
    	AddData.closeDB();
	    return idlong;
    }

    public void getLastId() {
    	AddData.openDB();
	    Cursor cursor = AddData.db.getFuelTypeLastId();
	    if (cursor != null) {
            cursor.moveToFirst();
            // The last id comes back as text and is parsed to int.
            ID = Integer.valueOf(cursor.getString(0));
            cursor.close(); 
	    }
    	AddData.closeDB();
    }



	//-----------------------------------------------------------------------save / restore object
    
    public StringBuilder getFields(boolean want_header) {
    	StringBuilder value = new StringBuilder();
    	// The marker line is written only when want_header is set; LAST_PRICE is not part of this
    	// text form.
    	value.append(want_header ? "### fuel_type info" + nl : "");
    	value.append(UtilString.getField("name     ", NAME, want_header));
    	value.append(UtilString.getField("parse                          ", PARSE, want_header));
    	value.append(UtilString.getField("tank_numb", TANK_NUMB, want_header));
    	value.append(UtilString.getFieldLast("color", COLOR, want_header));
    	value.append(nl);
    	return value;
    }
    
    /**
     * Header and value lines are split on tabs and paired by position; headers with no value at
     * that position and unknown names are skipped.
     */
    public boolean parse(String veh_header, String input, String separator) {
    	boolean ok = false;
    	String[] header = veh_header.split("\t");
    	String[] values = input.split("\t");
    	String val = "";
    	if (header.length > 0 && values.length > 0) {
	    	for (int i = 0; i < header.length; i++) {
	    		if (i <= values.length - 1) {
		    		val = values[i].trim();
		    		String head = header[i].trim();
		    		if (head.equalsIgnoreCase("name")) {
		    			NAME = val;
		    		} else if (head.equalsIgnoreCase("parse")) {
		    			PARSE = val;
		    		} else if (head.equalsIgnoreCase("tank_numb")) {
		    			// A blank tank number becomes 1; other non-numeric text throws
		    			// NumberFormatException.
		    			if (val.length() <= 0) {
		    				val = "1";
		    			}
		    			TANK_NUMB = Integer.parseInt(val);
		    		} else if (head.equalsIgnoreCase("mil_coef")) {	
		    			// LAST_PRICE is taken from the column named mil_coef, after the decimal
		    			// separator is adjusted through separator.
		    			LAST_PRICE = Float.parseFloat(UtilString.replaceSeparator(val, separator));
		    		} else if (head.equalsIgnoreCase("color")) {	
		    			COLOR = Integer.parseInt(val);
		    		}
	    		}
	    	}
	    	// An empty parse copies the name, e.g. name "Diesel" with no parse gives PARSE
	    	// "Diesel".
	    	if (PARSE.length() == 0 && NAME.length() > 0) {
	    		PARSE = NAME;
	    	}
	    	// Success needs only a non-empty name.
	    	if (NAME.length() != 0) {
	    		ok = true;
	    	} 
    	} 
    	return ok;
    }
    
   
}
