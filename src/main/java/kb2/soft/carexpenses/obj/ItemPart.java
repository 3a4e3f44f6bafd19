/*
 * ItemPart loads a part row from a cursor, then queries its expense-part rows to work out counts,
 * stock balance, accumulated mileage and depreciation, and loads the images attached to it. read
 * and its helpers use AddData.db without opening it, so callers such as FoundExist and checkDelete
 * open the database first. add, update and delete each wrap their database calls in openDB and
 * closeDB. add then calls getLastId so that images can be linked to the new row. getFields and
 * parse convert a part to and from tab-separated text lines.
 */
package kb2.soft.carexpenses.obj;

import android.database.Cursor;

import java.util.ArrayList;

import kb2.soft.carexpenses.common.AddData;
import kb2.soft.carexpenses.tool.UtilString;

public class ItemPart extends Item {
    public int ID = 0;
    public int ID_VEHICLE = 0;
    public String NAME = "";
    public String COMMENT = "";
	public int AVATAR = 0;
	public ArrayList<ItemImage> IMAGES = new ArrayList<ItemImage>();

	public boolean ADD_NO_EDIT = true;
    public int	COUNT_EXP = 0;
    public int 	IMPORT_ID = 0;
    public int 	IMPORT_ID_CATEGORY = 0;
    public int 	IMPORT_ID_PATTERN = 0;
    public String IMPORT_VEHICLE_NAME = "";
    public int 	IMPORT_ID_VEHICLE = 0;
    public boolean IMPORT_VEHICLE_FOUND = false;

    public float COUNT_TOTAL = 0;
    public float COUNT_IN = 0;
    public float COUNT_OUT = 0;

    public int REUSABLE = 0;
    public int RECYCLE_MILEAGE = 0;
    public int BASIC_MILEAGE = 0;
    public int TOTAL_MILEAGE = 0;
    public int DEPRECIATION = 0;

	/**
	 * offsett is the column index of the part's _id, and the next seven columns must follow in the
	 * order read below. i starts one before offsett because every read pre-increments it. On a
	 * null or empty cursor the fields keep their old values, but initAfterRead still runs for the
	 * current ID.
	 */
	public void read(Cursor c, int offsett) {
		setNotChanged();
		if (c != null && c.getCount() > 0) {
        	int i=offsett-1;
			ID = c.getInt(++i);
			ID_VEHICLE = c.getInt(++i);
			NAME = c.getString(++i);
			COMMENT = c.getString(++i);
			AVATAR = c.getInt(++i);
			REUSABLE = c.getInt(++i);
			RECYCLE_MILEAGE = c.getInt(++i);
			BASIC_MILEAGE = c.getInt(++i);
		}
		initAfterRead();
	}

	private void initAfterRead() {
		checkCount(true);
		findImages();
	}

	// images of parts are stored with object type 3
	private void findImages() {
		Cursor c = AddData.db.getImageForObject(ID, 3);
		IMAGES = new ArrayList<ItemImage>();
		if (c!=null){
			if (c.getCount()>0) {
				c.moveToFirst();
				for (int i=0; i<c.getCount(); i++) {
					ItemImage IMAGE = new ItemImage();
					IMAGE.read(c, true);
					IMAGES.add(IMAGE);
					c.moveToNext();
				}
			}
			c.close();
		}
	}

	/**
	 * The rows come sorted by mileage, so the install and removal events are replayed in odometer
	 * order. Example: BASIC_MILEAGE 1000, an INSTALLED 2 row at 5000 gives 1000-5000=-4000, then
	 * an INSTALLED 1 row at 12000 gives 8000, which is 7000 driven plus the basic 1000. With
	 * calc_balance false, only COUNT_EXP is set.
	 */
	private void checkCount(boolean calc_balance) {
		String SortOption = "e.mileage";
		String FieldOption = "ep.id_part=? ";
		String[] ConditionOption = { String.valueOf(ID) };
        Cursor c = AddData.db.getExpPartFiltered(SortOption, FieldOption, ConditionOption);
        if (c!=null) {
            COUNT_EXP = c.getCount();
			if (calc_balance) {
				COUNT_IN = 0;
				COUNT_OUT = 0;
				boolean now_installed = false;
				TOTAL_MILEAGE = BASIC_MILEAGE;
				// Moving to the first row of an empty cursor is harmless because the loop below
				// then runs zero times.
				c.moveToFirst();
				for (int j=0; j<COUNT_EXP; j++) {
					ItemExpPart EXPPART = new ItemExpPart();
					EXPPART.read(c);
					if (EXPPART.INSTALLED==1) {
						TOTAL_MILEAGE = TOTAL_MILEAGE + EXPPART.MILEAGE;
                        now_installed = false;
					}
					if (EXPPART.INSTALLED==2) {
						TOTAL_MILEAGE = TOTAL_MILEAGE - EXPPART.MILEAGE;
						now_installed = true;
					}
					COUNT_IN = COUNT_IN + EXPPART.COUNT_IN;
					COUNT_OUT = COUNT_OUT + EXPPART.COUNT_OUT;
					c.moveToNext();
				}
				COUNT_TOTAL = COUNT_IN - COUNT_OUT;
				// If the last event was an install, the part is still fitted, so the latest
				// overall mileage closes the open interval. With RECYCLE_MILEAGE 20000 and
				// TOTAL_MILEAGE 8000, DEPRECIATION is 8000*100/20000=40, using integer division
				// that truncates.
				if (now_installed) {
					TOTAL_MILEAGE = TOTAL_MILEAGE + AddData.calcExp.ALL_LAST_MILEAGE;
				}
				// depreciation as percent of the recycle mileage
				DEPRECIATION = (RECYCLE_MILEAGE>0 ? (TOTAL_MILEAGE * 100) / RECYCLE_MILEAGE : 0);
            }
			c.close();
        }
	}

	@Override
	public void add() {
		AddData.openDB();
		AddData.db.addPart(ID_VEHICLE, NAME, COMMENT, AVATAR, REUSABLE, RECYCLE_MILEAGE, BASIC_MILEAGE);
		AddData.closeDB();
		// The new row's ID is not returned by addPart, so it is read back here before the images
		// are linked to it.
		getLastId();
		for (int i=0; i<IMAGES.size(); i++) {
			IMAGES.get(i).ID_OBJECT = ID;
			IMAGES.get(i).TYPE_OBJECT = 3;
			IMAGES.get(i).add();
		}
	}

    @Override
    public void update() {
        AddData.openDB();
        AddData.db.updatePart(ID, ID_VEHICLE, NAME, COMMENT, AVATAR, REUSABLE, RECYCLE_MILEAGE, BASIC_MILEAGE);
        AddData.closeDB();
		// Images are replaced as a whole: all type-3 images for this ID are deleted, then every
		// entry in IMAGES is inserted again.
		AddData.openDB();
		AddData.db.deleteImageForObject(ID, 3);
		AddData.closeDB();
		for (int i=0; i<IMAGES.size(); i++) {
			IMAGES.get(i).ID_OBJECT = ID;
			IMAGES.get(i).TYPE_OBJECT = 3;
			IMAGES.get(i).add();
		}
    }

    @Override
    public int checkDelete() {
		AddData.openDB();
		checkCount(false);
		AddData.closeDB();
		// Returns 2 when any expense row references this part, otherwise 0.
		return (COUNT_EXP>0 ? 2 : 0);
	}

    @Override
    public void delete() {
        AddData.openDB();
        AddData.db.delPart(ID);
        AddData.closeDB();
		AddData.openDB();
		AddData.db.deleteImageForObject(ID, 3);
		AddData.closeDB();
	}

    /**
     * Does a linear scan over all parts. Name and comment are compared case-insensitively, while
     * vehicle and avatar must match exactly. On the first match this object's ID is overwritten
     * with the match's ID. Returns 0 when nothing matches.
     */
    public long FoundExist() {
        long found = 0;
        AddData.openDB();
        Cursor c = AddData.db.getPartSorted("_id");
        if (c != null) {
            c.moveToFirst();
            for(int j=1; j<c.getCount()+1; j++) {
                ItemPart PART_OTHER = new ItemPart();
                // Offset 0 because the sorted part query puts _id in the first column.
                PART_OTHER.read(c, 0);
                if (PART_OTHER.NAME.equalsIgnoreCase(NAME)
                        && PART_OTHER.COMMENT.equalsIgnoreCase(COMMENT)
                        && PART_OTHER.ID_VEHICLE==ID_VEHICLE
						&& PART_OTHER.AVATAR==AVATAR) {
                    found = PART_OTHER.ID;
                    ID = PART_OTHER.ID;
                    break;
                }
                c.moveToNext();
            }
            c.close();
        }
        AddData.closeDB();
        return found;
    }

	public void getLastId() {
		AddData.openDB();
		Cursor c = AddData.db.getPartLastId();
		int column_id = 0;
		if (c!=null) {
			c.moveToFirst();
			// The last id is read as a string from column 0 and parsed, so a non-numeric value
			// would throw NumberFormatException.
			ID = Integer.valueOf(c.getString(column_id));
			c.close();
		}
		AddData.closeDB();
	}

	/**
	 * The same call builds either the header line or the data line, depending on want_header. The
	 * vehicle column appears only when for_all is false, and the final field uses getFieldLast.
	 */
	public StringBuilder getFields(boolean for_all, String vehicle_name, boolean want_header) {
		StringBuilder fields = new StringBuilder(
				(want_header ? "### parts info" + (for_all? "" : " (" + vehicle_name+")") + nl : "")
                        + UtilString.getField("_id", ID, want_header)
                        + (for_all? "":UtilString.getField("vehicle", vehicle_name, want_header))
                        + UtilString.getField("name                                              ", NAME, want_header)
                        + UtilString.getField("comment                                              ", COMMENT, want_header)
                        + UtilString.getField("avatar", AVATAR, want_header)
                        + UtilString.getField("reusable", REUSABLE, want_header)
                        + UtilString.getField("recycle_mileage", RECYCLE_MILEAGE, want_header)
                        + UtilString.getFieldLast("basic_mileage", BASIC_MILEAGE, want_header)
                        + nl
		);
		return fields;
		
	}

	/**
	 * Values are matched to columns by trimmed, case-insensitive header name, so column order does
	 * not matter. Header columns without a value are skipped, and extra values are ignored.
	 * Numeric columns go through Integer.parseInt, which throws on empty or non-numeric text.
	 * Returns true unless either split yields no fields.
	 */
	public boolean parse(String veh_header, String input, String separ) {
        boolean ok;
		int i;
		String val = "";
		String head = "";
		String[] header = veh_header.split("\t");
		String[] values = input.split("\t");
		if (header.length>0 && values.length>0) {
			for (i = 0; i < header.length; i++) {
				if (i<=values.length-1) {
					val = values[i].trim();
					head = header[i].trim();
					if (head.equalsIgnoreCase("_id")) {
						IMPORT_ID = Integer.parseInt(val);
					}
					if (head.equalsIgnoreCase("vehicle")) {
						// An empty vehicle name is stored as "0".
						IMPORT_VEHICLE_NAME = (val.length() > 0 ? val : "0");
					}
					if (head.equalsIgnoreCase("id_pattern")) {
						IMPORT_ID_PATTERN = Integer.parseInt(val);
					}
					if (head.equalsIgnoreCase("id_category")) {
						IMPORT_ID_CATEGORY = Integer.parseInt(val);
					} else
					if (head.equalsIgnoreCase("name")) {
						NAME = val;
					} else
					if (head.equalsIgnoreCase("comment")) {
						COMMENT = val;
					} else
					if (head.equalsIgnoreCase("avatar")) {
						AVATAR = Integer.parseInt(val);
					} else
					if (head.equalsIgnoreCase("reusable")) {
						REUSABLE = Integer.parseInt(val);
					} else
					if (head.equalsIgnoreCase("recycle_mileage")) {
						RECYCLE_MILEAGE = Integer.parseInt(val);
					} else
					if (head.equalsIgnoreCase("basic_mileage")) {
						BASIC_MILEAGE = Integer.parseInt(val);
					} 
				}
			}
            ok = true;
		} else {
            ok = false;
        }
		return ok;
	}
}
