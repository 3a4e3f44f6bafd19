/*
 * Holds one currency row: name, unit, an order value and two exchange factors EQUAL and
 * EQUAL_ORIG, both defaulting to 1. read fills the fields from a cursor row by column index, and
 * add and update write through the shared AddData database, opened and closed per call. FoundExist
 * looks for a stored row whose five data fields all equal this item's and copies its id into ID.
 * getFields and parse turn the item into and out of tab-separated text.
 */
package kb2.soft.carexpenses.obj;

import android.database.Cursor;

import kb2.soft.carexpenses.common.AddData;
import kb2.soft.carexpenses.tool.UtilString;

public class ItemMoneyType extends Item {

    public long ID = 0;														// variables exists fieds 
    public String NAME = "";												// from table
    public String UNIT = "";
    public int ORDER_CURRENCY = 0;
    public float EQUAL = 1;
    public float EQUAL_ORIG = 1;
	
	public boolean ADD_NO_EDIT = true;
	public int IMPORT_ID = 0;
	public int IMPORT_NUMBER = 0;
   	public boolean IMPORT_IMPORTED = false;
   	
	// ------------------------------------------------------------------------ main 
   
    public void read(Cursor c) {
        // Columns 0 to 5 must come in the order id, name, unit, order, equal, equal_orig; strings
        // are kept as stored, without trimming.
        if (c != null && c.getCount()>0) {
        	ID = c.getInt(0);
        	NAME = c.getString(1);
        	UNIT = c.getString(2);
        	ORDER_CURRENCY = c.getInt(3);
        	EQUAL = c.getFloat(4);
        	EQUAL_ORIG = c.getFloat(5);
        }	
    }

    public void add() {
    	AddData.openDB();
    	AddData.db.addMoneyType(NAME, UNIT,  ORDER_CURRENCY, EQUAL, EQUAL_ORIG);
    	AddData.closeDB();
    }

    public void update() {
    	AddData.openDB();
    	// Targets the row with key ID, which must come from read or FoundExist.
    	AddData.db.updateMoneyType( ID, NAME, UNIT,  ORDER_CURRENCY, EQUAL, EQUAL_ORIG);
    	AddData.closeDB();
    }

    /**
     * Returns the first matching id, or 0 when no row matches.
     */
    public long FoundExist() {
    	long idlong = 0;
    	AddData.openDB();
	    Cursor c = AddData.db.getMoneyTypeSorted("_id");
	    if (c != null) {
            c.moveToFirst();
            for (int j = 1; j < c.getCount() + 1; j++) {
		    	ItemMoneyType MONEYTYPE_OTHER = new ItemMoneyType();
		    	MONEYTYPE_OTHER.read(c);
		    	// Name and unit compare without case; the factors use exact float equality, so 1.5
		    	// and 1.50001 do not match.
		    	if (MONEYTYPE_OTHER.NAME.equalsIgnoreCase(NAME) &&
		    		MONEYTYPE_OTHER.UNIT.equalsIgnoreCase(UNIT) &&
		    		MONEYTYPE_OTHER.ORDER_CURRENCY == ORDER_CURRENCY &&
		    		MONEYTYPE_OTHER.EQUAL == EQUAL &&
		    		MONEYTYPE_OTHER.EQUAL_ORIG == EQUAL_ORIG) {
		    		idlong = MONEYTYPE_OTHER.ID;
		    		ID = MONEYTYPE_OTHER.ID;
		    		break;
		    	}
		    	c.moveToNext();
            }
            c.close();
	    }
    	AddData.closeDB();
	    return idlong;
    }
    
  //-----------------------------------------------------------------------save / restore object
    
    public StringBuilder getFields(boolean want_header) {
    	StringBuilder value = new StringBuilder();
    	// The marker line is written only when want_header is set.
    	value.append(want_header ? "### money_type info" + nl : "");
    	value.append(UtilString.getField("name     ", NAME, want_header));
    	value.append(UtilString.getField("unit", UNIT, want_header));
    	value.append(UtilString.getField("order_currency", ORDER_CURRENCY, want_header));
    	value.append(UtilString.getField("equal", EQUAL, want_header));
    	value.append(UtilString.getFieldLast("equal_orig", EQUAL_ORIG, want_header));
    	value.append(nl);
    	return value;
    }
    
    /**
     * The factors are parsed after UtilString.replaceSeparator adjusts the decimal separator given
     * by separator; non-numeric text throws NumberFormatException.
     */
    public boolean parse(String veh_header, String values, String separator) {
    	boolean ok = false;
    	String[] header = veh_header.split("\t");
    	String[] val_arr = values.split("\t");
    	String val = "";
    	if (header.length > 0 && val_arr.length > 0) {
	    	for (int i = 0; i < header.length; i++) {
	    		if (i <= val_arr.length - 1) {
		    		val = val_arr[i].trim();
		    		String head = header[i].trim();
		    		if (head.equalsIgnoreCase("name")) {
		    			NAME = val;
		    		} else if (head.equalsIgnoreCase("unit")) {
		    			UNIT = val;
		    		} else if (head.equalsIgnoreCase("order_currency") || header[i].equalsIgnoreCase("order ")) {	
		    			ORDER_CURRENCY = Integer.parseInt(val);
		    		} else if (head.equalsIgnoreCase("equal")) {	
		    			EQUAL = Float.parseFloat(UtilString.replaceSeparator(val, separator));
		    		} else if (head.equalsIgnoreCase("equal_orig")) {	
		    			EQUAL_ORIG = Float.parseFloat(UtilString.replaceSeparator(val, separator));
		    		}
	    		}
	    	}
	    	// Success needs only non-empty header and value arrays, whichever columns matched.
	    	ok = true;
    	} 
    	return ok;
    }
    
}
