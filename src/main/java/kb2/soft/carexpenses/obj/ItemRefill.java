/*
 * Holds one fuel record of a vehicle: refuels, waypoints, checkpoints and tank-rest entries. A
 * record is seeded from the current vehicle and the last-entered values, read from a database
 * cursor or parsed from import text. It is then normalized and stored through AddData.db. The
 * usual sequence is readFields then initFields to derive the calendar, fuel type and flags, or
 * parse for imports. Before saving, checkFields and prepareFields convert values back. State is
 * shared through the static AddData current vehicle, database and last-entry values, and through
 * AppSett settings.
 */
package kb2.soft.carexpenses.obj;

import android.content.Context;
import android.database.Cursor;

import java.util.Calendar;

import kb2.soft.carexpenses.R;
import kb2.soft.carexpenses.common.AddData;
import kb2.soft.carexpenses.common.AppSett;
import kb2.soft.carexpenses.tool.UtilCalendar;
import kb2.soft.carexpenses.tool.UtilString;

public class ItemRefill extends Item implements ItemExportInterface {

    public long ID = 0;
    public int DATE = 0;
    public long ID_VEHICLE = AddData.CURRENT_VEH.ID;
    public String NOTE = "";
    public int IS_FUEL = 1;
    public int MILEAGE = 0;
    /**
     * Copied from MILEAGE in initFields, so it keeps the value as loaded even if MILEAGE is edited
     * later.
     */
    public int MILEAGE_CLONE = 0;
    public float VOLUME = 0;
    public float VOLUMECOST = 0;
    public float COST = 0;
    public String TYPE = "";
    public int ID_FUELTYPE = 0;
    public int MARK = 0;

    // Optional fields
    public int MILEAGE_ADD = 0;
    public int MILEAGE_ADD_RECALCED = 0;
    public int MILEAGE_ADD_CLONE = 0;
    public int CURRENT_TANK = 0;
    /**
     * Defaults to -1. It is loaded from the cursor and exported and imported under the header
     * "tankvolume".
     */
    public float TANK_REST = -1;
    /**
     * Indexes 0 and 1 come from the cursor, one per tank. initFields sets index 2 to their sum,
     * e.g. 6.5 and 1.0 give 7.5. TRIP_COST uses the same layout.
     */
    public float[] CONSUMPTION = new float[3];
    public float[] TRIP_COST = new float[3];
    public float MIL_COEF = 1;

    // Optional sys fields
    public int MISSED = 0;

    // Service fields
    private ItemFuelType FUELTYPE = new ItemFuelType();
    public boolean MIL_ADD = false;
    /**
     * The fuel type id as stored text. initFields parses it into ID_FUELTYPE, and prepareFields
     * writes it back from ID_FUELTYPE.
     */
    public String ID_TYPE_PARSED = "0";
    public Boolean CHECKPOINT = false;
    public Boolean FULLTANK = false;
    public Boolean TANK_REST_KNOWN = false;
    public Boolean INFO_FINAL_RECORD = false;
    public String INFO_FUELTYPE_NAME = "";
    public int INFO_FUELTYPE_COLOR = 0;
    public int INFO_MARK_AVATAR = 0;
    public int INFO_WEIGHT_0 = 1;
    public int INFO_WEIGHT_1 = 1;
    public int INFO_WEIGHT_VOID = 1;
    public Calendar DATE_CALENDAR = Calendar.getInstance();
    public boolean TYPE_DEFINED = false;
    public int IMPORT_ID = 0;
    public String IMPORT_TYPE = "";
    public int IMPORT_ID_FUELTYPE = 0;
    public String IMPORT_VEHICLE_NAME = "";
    public boolean IMPORT_VEHICLE_FOUND = false;
    public int IMPORT_ID_VEHICLE = 0;
    public int STAGE = 0;
    public boolean VOLMIL_CALCED = false;
    public int MILEAGE_FOR_MILDAY = 0;
    public float VOLMIL = 0;
    public float COSTMIL = 0;
    public float VOLDAY = 0;
    public float MILDAY = 0;
    public int DAY_DIFF = 0;

    public ItemRefill() {
        // OBJ_TYPE also keys the image rows that deleteSubjects removes.
        OBJ_TYPE = 9;
        DATE_CALENDAR = Calendar.getInstance();
        ID_VEHICLE = AddData.CURRENT_VEH.ID;
        MIL_ADD = (AddData.CURRENT_VEH.MILADD_METHOD == 1);
        MIL_COEF = AddData.CURRENT_VEH.MIL_COEF;
        // With auto substitution on, the mark and both flags repeat the last entered record;
        // otherwise they start as 0 and false.
        MARK = AppSett.record_auto_substitution ? AddData.LAST_MARK : 0;
        FULLTANK = AppSett.record_auto_substitution && AddData.LAST_FULL_TANK;
        CHECKPOINT = AppSett.record_auto_substitution && AddData.LAST_CHECKPOINT;
        ID_FUELTYPE = AddData.LAST_ID_FUELTYPE;
        TYPE_DEFINED = true;
        // VOLUME and MILEAGE are still 0 here, so the last rule of checkFields sets MARK to 0
        // whatever was substituted above.
        checkFields();
    }


    @Override
    public void readFields(Cursor cursor, int cursor_start) {
        // Columns are read positionally, so the query must return them in exactly this order
        // starting at cursor_start.
        int i = cursor_start;
        ID = cursor.getInt(i++);
        DATE = cursor.getInt(i++);
        ID_VEHICLE = cursor.getInt(i++);
        NOTE = cursor.getString(i++);
        MILEAGE = cursor.getInt(i++);
        VOLUME = cursor.getFloat(i++);
        VOLUMECOST = cursor.getFloat(i++);
        COST = cursor.getFloat(i++);
        ID_TYPE_PARSED = cursor.getString(i++);
        MARK = cursor.getInt(i++);
        MILEAGE_ADD = cursor.getInt(i++);
        CURRENT_TANK = cursor.getInt(i++);
        TANK_REST = cursor.getFloat(i++);
        CONSUMPTION[0] = cursor.getFloat(i++);
        TRIP_COST[0] = cursor.getFloat(i++);
        CONSUMPTION[1] = cursor.getFloat(i++);
        TRIP_COST[1] = cursor.getFloat(i++);
        MIL_COEF = cursor.getFloat(i++);
        MISSED = cursor.getInt(i++);
        // IS_FUEL is read only when the cursor has a trailing column; otherwise it keeps its
        // default of 1.
        if (cursor.getColumnCount() > i) {
            IS_FUEL = cursor.getInt(i++);
        }
    }

    public void recalcMileage() {
        // Replaces MILEAGE with what the current vehicle's getMileageToSave returns for it.
        // addObject calls this only when NEED_RECALC_MILEAGE is set.
        MILEAGE = AddData.CURRENT_VEH.getMileageToSave(MILEAGE);
    }

    @Override
    public void initFields(Context context) {
        // Only values above 20000000 are converted. Smaller ones, including the default 0, leave
        // DATE_CALENDAR at the time the object was created.
        if (DATE > 20000000) {
            DATE_CALENDAR = UtilCalendar.getDate(DATE);
        }
        MILEAGE_CLONE = MILEAGE;
        MILEAGE_ADD_CLONE = MILEAGE_ADD;
        CONSUMPTION[2] = CONSUMPTION[0]+CONSUMPTION[1];
        TRIP_COST[2] = TRIP_COST[0]+TRIP_COST[1];
        // ID_FUELTYPE is reset first so a failed parse leaves 0. Text of one or two characters is
        // parsed, e.g. "5" gives 5, and "123" or "" give 0. Non-numeric text such as "ab" throws,
        // which is swallowed, so TYPE_DEFINED keeps its previous value.
        ID_FUELTYPE = 0;
        try {
            ID_FUELTYPE = ((ID_TYPE_PARSED.length() > 0) && (ID_TYPE_PARSED.length() < 3))
                    ? Integer.parseInt(ID_TYPE_PARSED) : 0;
            TYPE_DEFINED  = true;
        } catch (Exception ex) {}
        // marks 10 and 12 mean a full tank, 6, 8 and 12 a checkpoint, 7 a known tank rest
        FULLTANK = (MARK == 10 || MARK == 12);
        CHECKPOINT = (MARK == 6 || MARK == 8 || MARK == 12);
        TANK_REST_KNOWN = (MARK == 7);
    }

    @Override
    public void checkFields() {
        // Both prices survive only when VOLUME and both prices are nonzero. With VOLUME 40,
        // VOLUMECOST 0 and COST 50, the first check changes nothing and the second zeroes COST.
        if (VOLUME == 0 || COST == 0) {
            VOLUMECOST = 0;
        }
        if (VOLUME == 0 || VOLUMECOST == 0) {
            COST = 0;
        }
        // Any coefficient outside (0, 2] falls back to 1, e.g. 0 or 2.5 become 1 and 1.6 stays.
        if (MIL_COEF <= 0 || MIL_COEF > 2) {
            MIL_COEF = 1;
        }
        // True when consumption is stored for a tank slot other than the one excluded by
        // CURRENT_TANK. For example, CURRENT_TANK 0 with CONSUMPTION[0] = 7.5 sets it.
        if ((CONSUMPTION[0] != 0 && CURRENT_TANK != 1) || (CONSUMPTION[1] != 0 && CURRENT_TANK != 0)) {
            VOLMIL_CALCED = true;
        }

        // Derived only when no mark is set, and later rules override earlier ones. FULLTANK with
        // volume 30 and mileage 500 gives 10, and without FULLTANK it gives 4. Volume 0 with
        // mileage 500 gives 1. Volume 30 with mileage 0 leaves 0.
        if (MARK == 0) {
            if (FULLTANK && VOLUME > 0 && MILEAGE > 0) MARK = 10;
            if (!FULLTANK && VOLUME > 0 && MILEAGE > 0) MARK = 4;
            if (!FULLTANK && VOLUME == 0) MARK = 1;
            if (!FULLTANK && VOLUME == 0 && MILEAGE == 0) MARK = 2;
        }

        // An entry with neither volume nor mileage always ends with MARK 0, even if rule 2 above
        // or a caller set it.
        if (VOLUME == 0 && MILEAGE == 0) {
            MARK = 0;
        }
    }

    @Override
    public void prepareFields() {
        // ID_TYPE_PARSED and TYPE change only for a positive fuel type id; with 0 they keep their
        // previous text.
        DATE = UtilCalendar.getDate(DATE_CALENDAR);
        if (ID_FUELTYPE > 0) {
            ID_TYPE_PARSED = String.valueOf(ID_FUELTYPE);
            TYPE = ID_TYPE_PARSED;
        }
    }

    @Override
    public void addObject() {
        // NEED_RECALC_MILEAGE is inherited from Item; when set, mileage is converted before the
        // row is inserted.
        if (NEED_RECALC_MILEAGE) { recalcMileage(); }
        AddData.db.addFuel(this);
    }

    @Override
    public void addSubjects() {}

    @Override
    public void updateObject() {
        AddData.db.updateFuel(this);
    }

    @Override
    public void updateSubjects() {}

    @Override
    public void deleteObject() {
        AddData.db.delFuel(ID);
    }

    @Override
    public void deleteSubjects() {
        // Removes images stored for this record's ID under OBJ_TYPE 9.
        AddData.db.deleteImageForObject(ID, OBJ_TYPE);
    }

    @Override
    public void getLastId() {}

    /**
     * Looks for a stored record with the same vehicle, date, mileage, volume, prices and, if
     * present, a note containing this note. It returns the first match's id, also copies it into
     * ID, and returns 0 when nothing matches. It opens and closes the database itself.
     */
    public long FoundExist() {
            long id = 0;

            String SelOpt = "_id";
            // The note clause comes first, so its argument must be first in the argument array.
            // That is why it is prepended below rather than appended.
            String FieldOption = (NOTE.length() > 0 ? "note LIKE ? AND " : "")
                    + "vehicle" + "=? AND "
                    + "date" + "=? AND "
                    + "mileage" + "=? AND "
                    + "volume" + "=? AND "
                    + "volumecost" + "=? AND "
                    + "cost" + "=? ";
            String[] ConditionOption = new String[]{
                    String.valueOf(ID_VEHICLE),
                    String.valueOf(DATE),
                    String.valueOf(MILEAGE),
                    String.valueOf(VOLUME),
                    String.valueOf(VOLUMECOST),
                    String.valueOf(COST)
            };
            if (NOTE.length() > 0) {
                String[] withNote = new String[ConditionOption.length + 1];
                // Wrapping in % makes LIKE match any note containing the text, e.g. "oil" matches
                // "oil change".
                withNote[0] = "%" + NOTE + "%";
                System.arraycopy(ConditionOption, 0, withNote, 1, ConditionOption.length);
                ConditionOption = withNote;
            }
            AddData.openDB();
            Cursor cursor = AddData.db.getFuelFilteredSorted(SelOpt, FieldOption, ConditionOption);
            if (cursor!=null) {
                cursor.moveToFirst();
                if (cursor.getCount() > 0) {
                    ItemRefill FUEL_OTHER = new ItemRefill();
                    FUEL_OTHER.readSimple(cursor);
                    id = FUEL_OTHER.ID;
                    ID = FUEL_OTHER.ID;
                }
                cursor.close();
            }
            AddData.closeDB();
            return id;
    }

    public void prepareAddFields() {
        // Re-applies the last-entry substitution for a new record. Unlike initFields,
        // TANK_REST_KNOWN follows whether the last mark was 7.
        MARK = AppSett.record_auto_substitution ? AddData.LAST_MARK : 0;
        FULLTANK = AppSett.record_auto_substitution && AddData.LAST_FULL_TANK;
        CHECKPOINT = AppSett.record_auto_substitution && AddData.LAST_CHECKPOINT;
        TANK_REST_KNOWN = (AppSett.record_auto_substitution && AddData.LAST_MARK == 7);
    }

    /**
     * Scales both prices by AddData.DENOM_COEF only when both are nonzero, and reports whether it
     * did. For example, 50 and 2000 with a coefficient of 0.001 become 0.05 and 2.
     */
    public boolean denominate() {
        boolean result = false;
        if (VOLUMECOST != 0 && COST != 0) {
            VOLUMECOST *= AddData.DENOM_COEF;
            COST *= AddData.DENOM_COEF;
            result = true;
        }
        return result;
    }

    /**
     * Sets the date to now and clears mileage, leaving volume, prices and mark as they are.
     */
    public void actualize() {
        DATE_CALENDAR = Calendar.getInstance();
        DATE = UtilCalendar.getDate(DATE_CALENDAR);
        MILEAGE = 0;
    }

    /**
     * Marks 0 and 1 share an icon, and so do 2 and 4. Mark 7 depends on whether fuel was added.
     * Mark 12 and any unlisted mark fall to the default icon.
     */
    public static int getFuelAvatarSrc(int mark, float volume) {
        int imageId;
        switch (mark) {
            case 0:
            case 1:imageId = R.drawable.ic_waypoint; break;
            case 2:imageId = R.drawable.ic_tank_add; break;
            case 4:imageId = R.drawable.ic_tank_add; break;
            case 6:imageId = R.drawable.ic_checkpoint; break;
            case 7:imageId = (volume > 0) ? R.drawable.ic_tank_rest_add : R.drawable.ic_tank_rest; break;
            case 8:imageId = R.drawable.ic_checkpoint_add; break;
            case 10:imageId = R.drawable.ic_tank_full; break;
            default:imageId = R.drawable.ic_checkpoint_full;
        }
        return  imageId;
    }

    /**
     * An unlisted mark gives an empty title. A positive volume is appended with the unit and
     * formatted with AppSett rounding and separators. The first character is upper-cased only if
     * the result is not empty.
     */
    public static String getFuelTitle(Context context, int mark, float volume) {
        String result = "";
        switch (mark) {
            case 0:result = context.getResources().getString(R.string.data_mark_array_item_1); break;
            case 1:result = context.getResources().getString(R.string.data_mark_array_item_1); break;
            case 2:result = context.getResources().getString(R.string.data_mark_array_item_2); break;
            case 4:result = context.getResources().getString(R.string.data_mark_array_item_2); break;
            case 6:result = context.getResources().getString(R.string.checkpont); break;
            case 7:result = context.getResources().getString(R.string.data_mark_array_item_7); break;
            case 8:result = context.getResources().getString(R.string.data_mark_array_item_8); break;
            case 10:result = context.getResources().getString(R.string.data_mark_array_item_10); break;
            case 12:result = context.getResources().getString(R.string.data_mark_array_item_12); break;
        }
        if (volume > 0) result = result + " - " + UtilString.FloatFormatString(volume, AppSett.digit_round, AppSett.digit_separator, AppSett.digit_thou) + " " + AppSett.unit_volume;

        return result.isEmpty() ? result : result.substring(0,1).toUpperCase() + result.substring(1);
    }

    /**
     * Uses AddData.db without opening it. If no row matches, FUELTYPE keeps its previous value,
     * initially an empty ItemFuelType.
     */
    private void defineFuelType() {
                if (TYPE_DEFINED) {
                    Cursor cursor = AddData.db.getFuelType(ID_FUELTYPE);
                    if (cursor != null) {
                        if (cursor.getCount() > 0) {
                            cursor.moveToFirst();
                            FUELTYPE = new ItemFuelType();
                            FUELTYPE.readFull(cursor);
                        }
                        cursor.close();
                    }
                }
    }

    @Override
    public StringBuilder getFields(boolean onlyHead, String addText, boolean isTitle) {
        // The title row needs no fuel type lookup; a data row loads it so its name is exported.
        if (!isTitle) {defineFuelType();}

        // A title adds a header line, and addText is appended unless onlyHead is set. Without
        // onlyHead a vehicle column is added, using addText as its value.
        return new StringBuilder(
                (isTitle ? ("### records info"+(onlyHead ? "" : (" ("+addText+")"))+nl) : "")
                        + (!onlyHead ? UtilString.getField("vehicle",addText,isTitle) : "")
                        + UtilString.getField("date     ",DATE,isTitle)
                        + UtilString.getField("note                                               ",NOTE,isTitle)
                        + UtilString.getField("mileage",MILEAGE,isTitle)
                        + UtilString.getField("volume",VOLUME,isTitle)
                        + UtilString.getField("volumecost",VOLUMECOST,isTitle)
                        + UtilString.getField("cost",COST,isTitle)
                        + UtilString.getField("type",FUELTYPE.NAME, isTitle)
                        + UtilString.getField("mark",MARK,isTitle)
                        + UtilString.getField("mileageadd",MILEAGE_ADD,isTitle)
                        + UtilString.getField("current_tank",CURRENT_TANK,isTitle)
                        + UtilString.getField("tankvolume",TANK_REST,isTitle)
                        + UtilString.getField("volumemileage",CONSUMPTION[0],isTitle)
                        + UtilString.getField("costmileage",TRIP_COST[0],isTitle)
                        + UtilString.getField("volumemileage_1",CONSUMPTION[1],isTitle)
                        + UtilString.getField("costmileage_1",TRIP_COST[1],isTitle)
                        + UtilString.getField("mil_coef",MIL_COEF,isTitle)
                        + UtilString.getFieldLast("missed",MISSED,isTitle)
                        + nl
                );
    }

    @Override
    public boolean parse(Context context, String[] headers, String[] values, String sep){
        String val;
        for (int i=0; i<headers.length; i++) {
            // A values row shorter than the headers simply leaves the missing fields unchanged.
            if (i > (values.length-1)) {continue;}
            val = values[i].trim();
            String head = headers[i].trim();
            // The vehicle column is matched by substring and the others by exact case-insensitive
            // name. An empty vehicle becomes "0".
            if (head.contains("vehicle") || head.contains("vehicle")) {
                IMPORT_VEHICLE_NAME = (val.length() > 0) ? val : "0";
            } else if (head.equalsIgnoreCase("date")) {
                // An empty date becomes 0. Non-numeric text throws NumberFormatException out of
                // parse, as do the other numeric fields here.
                DATE = Integer.parseInt((val.length() > 0) ? val : "0");
                if (DATE > 20000000) {
                    DATE_CALENDAR = UtilCalendar.getDate(DATE);
                }
            } else if (head.equalsIgnoreCase("note")) {
                NOTE = val;
            } else if (head.equalsIgnoreCase("mileage")) {
                // Fractional mileage is rounded after replaceSeparator is applied with sep, e.g.
                // "1234.6" gives 1235.
                MILEAGE = Math.round(Float.parseFloat(UtilString.replaceSeparator(val,sep)));
            } else if (head.equalsIgnoreCase("volume")) {
                VOLUME = Float.parseFloat( UtilString.replaceSeparator(val,sep) );
            } else if (head.equalsIgnoreCase("volumecost")) {
                VOLUMECOST = Float.parseFloat( UtilString.replaceSeparator(val,sep) );
            } else if (head.equalsIgnoreCase("cost")) {
                COST = Float.parseFloat( UtilString.replaceSeparator(val,sep) );
            } else if (head.equalsIgnoreCase("type")) {
                // Kept as raw text; ID_FUELTYPE is not set from it here.
                IMPORT_TYPE = val;
            } else if (head.equalsIgnoreCase("mark")) {
                MARK = Integer.parseInt(val);
            } else if (head.equalsIgnoreCase("mil_coef")) {
                MIL_COEF = Float.parseFloat( UtilString.replaceSeparator(val,sep) );
            } else if (head.equalsIgnoreCase("mileageadd")) {
                MILEAGE_ADD = Math.round(Float.parseFloat(UtilString.replaceSeparator(val,sep)));
            } else if (head.equalsIgnoreCase("tankvolume")) {
                TANK_REST = Float.parseFloat( UtilString.replaceSeparator(val,sep) );
            } else if (head.equalsIgnoreCase("missed")) {
                MISSED = Integer.parseInt(val);
            }
        }

        // Fills in one missing value of volume, unit price and cost from the other two. For
        // example, 40 and 50 give COST 2000. Once one is filled the later rules see no zero, and
        // with two zeros nothing is filled.
        if (VOLUME != 0 && VOLUMECOST != 0 && COST == 0) {
            COST = VOLUME*VOLUMECOST;
        }
        if (VOLUME != 0 && COST != 0 && VOLUMECOST == 0) {
            VOLUMECOST = COST/VOLUME;
        }
        if (VOLUMECOST != 0 && COST != 0 && VOLUME == 0) {
            VOLUME = COST/VOLUMECOST;
        }

        // Reports success whenever no exception was thrown above.
        return true;
    }
}
