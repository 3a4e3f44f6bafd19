/*
 * Represents one note row with its attached images, moving it between a database cursor, calendar
 * fields and tab-separated import/export text. read fills the fields from the current cursor row,
 * then derives the calendar fields and loads images. add and update first run checkFields and
 * prepareFields so the int date columns match the calendars, then write through AddData.db. Each
 * database call is wrapped in its own AddData.openDB/closeDB pair. FoundExist and parse support
 * import: parse fills fields from text, and FoundExist looks for an identical stored note.
 */
package kb2.soft.carexpenses.obj;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Calendar;

import kb2.soft.carexpenses.common.AddData;
import kb2.soft.carexpenses.tool.UtilCalendar;
import kb2.soft.carexpenses.tool.UtilString;

public class ItemNote extends Item 
{	
	/**
	 * Stored date as an int; values not above 19900000 are treated as absent via DATE_EXIST.
	 */
	public int DATE;
	
	public int ID = 0;
	public boolean DATE_EXIST = false;
	public int ID_VEHICLE = 0;
	public int MILEAGE = 0;
	public String NOTE = "";
	public String COMMENT = "";
	public int COLOR = 0;
	public int PERIOD_TYPE = 0;
	public int PERIOD_MILEAGE = 0;
	public int PERIOD_MONTH = 0;
	public int PERIOD_MILEAGE_ONCE = 0;
	public int PERIOD_DATE_ONCE = 0;
	public boolean PERIOD_DATE_ONCE_EXIST = false;
	public int EVENT_SHOW = 0;
	public ArrayList<ItemImage> IMAGES = new ArrayList<ItemImage>();
	
	public boolean ADD_NO_EDIT = true;
	public Calendar DATE_CALENDAR = Calendar.getInstance();
	public Calendar DATE_ONCE_CALENDAR = Calendar.getInstance();
	

	/**
	 * parse writes IMPORT_ID and IMPORT_VEHICLE_NAME instead of ID and ID_VEHICLE, so an imported
	 * id never overwrites the database id.
	 */
	public int IMPORT_ID = 0;
	public String IMPORT_VEHICLE_NAME = "";
	public int IMPORT_ID_VEHICLE = 0;
	public boolean IMPORT_VEHICLE_FOUND = false;	
	public int IMPORT_EXP_CNT = 0;
	
	
	/**
	 * Reads the cursor's current row without moving it, so the caller must position the cursor
	 * first; an empty cursor leaves all fields unchanged.
	 */
	public void read(Cursor cursor)
	{
		setNotChanged();
		if(cursor != null)
		{
			//array[0]=_id INTEGER
			//array[1]=date
			//array[2]=id_vehicle
			//array[3]=mileage
			//array[4]=note
			//array[5]=comment
			//array[6]=color
			//array[7]=period_type
			//array[8]=period_mileage
			//array[9]=period_month
			//array[10]=period_mileage_once
			//array[11]=period_date_once
			//array[12]=event_show
			if(cursor.getCount() > 0)
			{
				ID = cursor.getInt(0);
				DATE = cursor.getInt(1);
				DATE_EXIST = (DATE > 19900000);
				DATE_CALENDAR = UtilCalendar.getDate(DATE);
				ID_VEHICLE = cursor.getInt(2);
				MILEAGE = cursor.getInt(3);
				NOTE = cursor.getString(4); 
				COMMENT = cursor.getString(5); 
				COLOR = cursor.getInt(6); 
				PERIOD_TYPE = cursor.getInt(7); 
				PERIOD_MILEAGE = cursor.getInt(8); 
				PERIOD_MONTH = cursor.getInt(9); 
				PERIOD_MILEAGE_ONCE = cursor.getInt(10); 
				PERIOD_DATE_ONCE = cursor.getInt(11); 
				PERIOD_DATE_ONCE_EXIST = (PERIOD_DATE_ONCE > 19900000);
				DATE_ONCE_CALENDAR = UtilCalendar.getDate(PERIOD_DATE_ONCE);
				EVENT_SHOW = cursor.getInt(12); 
				
				// Runs after the raw columns are set because prepareDateFields and findImages
				// depend on DATE, PERIOD_DATE_ONCE and ID.
				initAfterRead();
			}
		}		
	}	
	
	private void initAfterRead()
	{
		prepareDateFields();
		findImages();		
	}
	
	private void findImages()
	{
		// 4 is the object type used for images attached to notes
		Cursor cursor = AddData.db.getImageForObject(ID, 4);
		// Replaces the list rather than appending, so repeated reads do not duplicate images.
		IMAGES = new ArrayList<ItemImage>();
		if(cursor != null)
		{
			if(cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				for(int i=0; i < cursor.getCount(); i++)
				{
					ItemImage IMAGE  = new ItemImage();
					IMAGE.read(cursor, true);
					IMAGES.add(IMAGE);						
					cursor.moveToNext();
				}
			}
			cursor.close();			
		}		
	}
	
	/**
	 * Events are only shown for periodic notes: PERIOD_TYPE 0 with EVENT_SHOW 1 becomes EVENT_SHOW
	 * 0.
	 */
	public void checkFields()
	{
		EVENT_SHOW = (PERIOD_TYPE > 0) ? EVENT_SHOW : 0;
	}	
	
	/**
	 * DATE is always rebuilt from DATE_CALENDAR whatever DATE_EXIST says, while PERIOD_DATE_ONCE
	 * becomes 0 when its flag is false.
	 */
	private void prepareFields()
	{
		DATE = UtilCalendar.getDate(DATE_CALENDAR);
		PERIOD_DATE_ONCE = (PERIOD_DATE_ONCE_EXIST) ? UtilCalendar.getDate(DATE_ONCE_CALENDAR) : 0;				
	}
	
	public void recalcMileage()
	{
		// MILEAGE is replaced by the current vehicle's getMileageToSave result, so
		// AddData.CURRENT_VEH must be set before calling.
		MILEAGE = AddData.CURRENT_VEH.getMileageToSave(MILEAGE);
	}

	/**
	 * Calendars are only refreshed when the matching int passes the threshold; otherwise they keep
	 * their previous value.
	 */
	public void prepareDateFields()
	{
		DATE_EXIST = (DATE > 19900000);
		if(DATE_EXIST)
		{
			DATE_CALENDAR = UtilCalendar.getDate(DATE);
		}
		
		PERIOD_DATE_ONCE_EXIST = (PERIOD_DATE_ONCE > 19900000);
		if(PERIOD_DATE_ONCE_EXIST)
		{
			DATE_ONCE_CALENDAR = UtilCalendar.getDate(PERIOD_DATE_ONCE);
		}		
	}	
	
	public void add()
	{
		checkFields();
		prepareFields();
		
		AddData.openDB();
		AddData.db.addNote(DATE, ID_VEHICLE, MILEAGE, NOTE, COMMENT, COLOR, PERIOD_TYPE, PERIOD_MILEAGE, PERIOD_MONTH, PERIOD_MILEAGE_ONCE, PERIOD_DATE_ONCE, EVENT_SHOW);
		AddData.closeDB();
		// The new row's id is fetched afterwards because addNote returns nothing here, and the
		// images below need it.
		getLastId();
		
		
		// Images can only be linked once ID holds the inserted row's id.
		for(int i=0; i < IMAGES.size(); i++)
		{
			IMAGES.get(i).ID_OBJECT = ID;
			IMAGES.get(i).TYPE_OBJECT = 4;
			IMAGES.get(i).add();			
		}		
	}
	
	public void update()
	{
		checkFields();
		prepareFields();
		
		AddData.openDB();
		AddData.db.updateNote(ID, DATE, ID_VEHICLE, MILEAGE, NOTE, COMMENT, COLOR, PERIOD_TYPE, PERIOD_MILEAGE, PERIOD_MONTH, PERIOD_MILEAGE_ONCE, PERIOD_DATE_ONCE, EVENT_SHOW);
		AddData.closeDB();
		
		
		// All stored images of this note are removed and every entry in IMAGES is re-added, so
		// IMAGES must hold the complete set, not only new ones.
		AddData.openDB();
		AddData.db.deleteImageForObject(ID, 4);
		AddData.closeDB();
		for(int i=0; i < IMAGES.size(); i++)
		{
			IMAGES.get(i).ID_OBJECT = ID;
			IMAGES.get(i).TYPE_OBJECT = 4;
			IMAGES.get(i).add();			
		}		
	}
	
	public void delete()
	{
		AddData.openDB();
		AddData.db.delNote(ID);
		AddData.closeDB();
		
		AddData.openDB();
		AddData.db.deleteImageForObject(ID, 4);
		AddData.closeDB();
		
		AddData.openDB();
		// Removes notification rows tied to this note so none remain for a deleted id.
		AddData.db.deleteNotifyForObject(0L, ID);
		AddData.closeDB();			
	}
	
	/**
	 * Compares every column except _id against each stored note in id order, with note and comment
	 * compared case-insensitively. On the first match it copies that id into ID and returns it; it
	 * returns 0 when nothing matches.
	 */
	public long FoundExist()
	{
		long found = 0;
		
		ItemNote NOTE_OTHER;		
		
		AddData.openDB();
		Cursor cursor = AddData.db.getNoteSorted("_id");
		if(cursor != null)
		{
			cursor.moveToFirst();
			int k = 1;
			// k runs from 1 to the row count, so each row is visited exactly once.
			while (k < cursor.getCount() + 1) 
			{
				//array[0]=_id INTEGER
				//array[1]=date
				//array[2]=id_vehicle
				//array[3]=mileage
				//array[4]=note
				//array[5]=comment
				//array[6]=color
				//array[7]=period_type
				//array[8]=period_mileage
				//array[9]=period_month
				//array[10]=period_mileage_once
				//array[11]=period_date_once
				//array[12]=event_show
				NOTE_OTHER = new ItemNote();
				// read also calls findImages, which runs one image query per row scanned.
				NOTE_OTHER.read(cursor);
				
				if(NOTE_OTHER.DATE == DATE
				&& NOTE_OTHER.ID_VEHICLE == ID_VEHICLE
				&& NOTE_OTHER.MILEAGE == MILEAGE
				&& NOTE_OTHER.NOTE.equalsIgnoreCase(NOTE)
				&& NOTE_OTHER.COMMENT.equalsIgnoreCase(COMMENT)
				&& NOTE_OTHER.COLOR == COLOR
				&& NOTE_OTHER.PERIOD_TYPE == PERIOD_TYPE
				&& NOTE_OTHER.PERIOD_MILEAGE == PERIOD_MILEAGE
				&& NOTE_OTHER.PERIOD_MONTH == PERIOD_MONTH
				&& NOTE_OTHER.PERIOD_MILEAGE_ONCE == PERIOD_MILEAGE_ONCE
				&& NOTE_OTHER.PERIOD_DATE_ONCE == PERIOD_DATE_ONCE
				&& NOTE_OTHER.EVENT_SHOW == EVENT_SHOW)
				{						
					found = NOTE_OTHER.ID;
					ID = NOTE_OTHER.ID;
					break;
				}
				
				k = k + 1;
				cursor.moveToNext();
			}
			cursor.close();
		}
		AddData.closeDB();
		
		return found;
	}	
	
	public void getLastId()
	{
		AddData.openDB();
		Cursor cursor = AddData.db.getNoteLastId();
		if(cursor != null)
		{
			cursor.moveToFirst();
			// Column 0 is read as text and parsed into an int.
			ID = Integer.valueOf(cursor.getString(0));
			cursor.close();
		}		
		AddData.closeDB();
	}
	
	public boolean haveAdditionalSettings()
	{
		// True when the note repeats or is tied to a vehicle.
		return (PERIOD_TYPE > 0 || ID_VEHICLE > 0);
	}
	
	/**
	 * With want_header a title line comes first, and it names the vehicle only when for_all is
	 * false. The vehicle column is likewise written only for a single vehicle. The last column
	 * uses getFieldLast before the closing nl.
	 */
	public StringBuilder getFields(boolean for_all, String vehicle_name, boolean want_header)
	{
		StringBuilder sb = new StringBuilder();
		
		sb
		.append((want_header) ? "### notes info"+((for_all) ? "" : " ("+vehicle_name+")")+nl : "")
		.append(UtilString.getField("_id", ID, want_header))
		.append(UtilString.getField("date", DATE, want_header))
		.append(UtilString.getField("mileage", MILEAGE, want_header))
		.append((!for_all) ? UtilString.getField("vehicle", vehicle_name, want_header) : "")
		.append(UtilString.getField("note                                              ", NOTE, want_header))
		.append(UtilString.getField("comment                                              ", COMMENT, want_header))
		.append(UtilString.getField("color", COLOR, want_header))
		.append(UtilString.getField("period_type", PERIOD_TYPE, want_header))
		.append(UtilString.getField("period_mileage", PERIOD_MILEAGE, want_header))
		.append(UtilString.getField("period_month", PERIOD_MONTH, want_header))
		.append(UtilString.getField("period_mileage_once", PERIOD_MILEAGE_ONCE, want_header))
		.append(UtilString.getField("period_date_once", PERIOD_DATE_ONCE, want_header))
		.append(UtilString.getFieldLast("event_show", EVENT_SHOW, want_header))
		.append(nl);
		
		return sb;
	}	
	
	/**
	 * s_veh supplies column names and s_exp the matching values, paired by position. Names beyond
	 * the last value and unknown names are skipped, and a non-numeric value in an int column
	 * throws NumberFormatException.
	 */
	public boolean parse(String s_veh, String s_exp, String flt)
	{	
		boolean result = true;	
		
		String[] veh_fields = s_veh.split("\t");
		String[] fields 	= s_exp.split("\t");
		// String.split drops trailing empty pieces, so this only fails when a line consists solely
		// of tabs, for example "\t\t".
		if(veh_fields.length > 0 && fields.length > 0)
		{
			for(int i=0; i < veh_fields.length; i++)
			{
				if(i <= fields.length-1)
				{
					String field = fields[i].trim();
					String key = veh_fields[i].trim();
					// An empty vehicle value is stored as "0" so IMPORT_VEHICLE_NAME is never
					// empty.
					if(key.equalsIgnoreCase("_id")){IMPORT_ID = Integer.parseInt(field);}
					else if(key.equalsIgnoreCase("date")){DATE = Integer.parseInt(field);}
					else if(key.equalsIgnoreCase("vehicle")){IMPORT_VEHICLE_NAME = (field.length() > 0) ? field : "0";}
					else if(key.equalsIgnoreCase("mileage")){MILEAGE = Integer.parseInt(field);}
					else if(key.equalsIgnoreCase("note")){NOTE = field;}
					else if(key.equalsIgnoreCase("comment")){COMMENT = field;}
					else if(key.equalsIgnoreCase("color")){COLOR = Integer.parseInt(field);}					
					else if(key.equalsIgnoreCase("period_type")){PERIOD_TYPE = Integer.parseInt(field);}
					else if(key.equalsIgnoreCase("period_mileage")){PERIOD_MILEAGE = Integer.parseInt(field);}
					else if(key.equalsIgnoreCase("period_month")){PERIOD_MONTH = Integer.parseInt(field);}
					else if(key.equalsIgnoreCase("period_mileage_once")){PERIOD_MILEAGE_ONCE = Integer.parseInt(field);}
					else if(key.equalsIgnoreCase("period_date_once")){PERIOD_DATE_ONCE = Integer.parseInt(field);}
					else if(key.equalsIgnoreCase("event_show")){EVENT_SHOW = Integer.parseInt(field);}
				}
			}
		}
		else
		{
			result = false;
		}
		return result;	
	}	
}
