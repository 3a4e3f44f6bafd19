/*
 * Represents one menu entry, holding its fields as public ints and strings, and moves it between
 * three forms: a database cursor row, a text export of field=value pairs, and calls to dbMenu for
 * insert, update and delete. An item is made either from a cursor, whose columns are read in a
 * fixed order, or from a title, type, action, position and avatar for an unsaved entry. Entries
 * whose TYPE is 1 and whose ACTION is 110 to 115 have subpages, and getSubpagesTitles turns the
 * ACTION into an indexed list of tab titles. Flag fields are ints, and the is* accessors treat
 * only the value 1 as true.
 */
package kb2.soft.carexpenses.menu;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.util.Pair;

import java.util.ArrayList;

import kb2.soft.carexpenses.R;
import kb2.soft.carexpenses.common.AddData;
import kb2.soft.carexpenses.database.DB;
import kb2.soft.carexpenses.database.dbMenu;
import kb2.soft.carexpenses.database.dbSett;
import kb2.soft.carexpenses.obj.Item;
import kb2.soft.carexpenses.obj.ItemExportInterface;
import kb2.soft.carexpenses.tool.UtilString;

public class ItemMenu extends Item implements ItemExportInterface {

    public int POSITION = 0, VISIBLE = 1,ID_PARENT = 0,IMPORTED_ID_PARENT = 0;
    public int BASE = 0;
    public int NOTIFY_COUNT = 0, ID = 0, LOCK = 0, ACTION = 0, IMPORTED_ID = 0, TYPE = 0, ENABLED = 1, NEED_CHECK = 0;
    public String AVATAR_RES, TITLE = "", PARENT_TITLE = "", SUBTITLE = "";

    /**
     * Restores the same defaults as the field initializers, and also sets AVATAR_RES, which has no
     * initializer, to an empty string.
     */
    public ItemMenu() {
        ID = 0;
        IMPORTED_ID = 0;
        ID_PARENT = 0;
        IMPORTED_ID_PARENT = 0;

        TYPE = 0;
        ACTION = 0;
        ENABLED = 1;
        NEED_CHECK = 0;
        LOCK = 0;
        BASE = 0;
        VISIBLE = 1;
        POSITION = 0;
        NOTIFY_COUNT = 0;

        AVATAR_RES = "";
        TITLE = "";
        PARENT_TITLE = "";
        SUBTITLE = "";
    }

    public static ItemMenu Build(Cursor cursor) {
        ItemMenu ITEM=new ItemMenu();
        ITEM.OBJ_TYPE=14;
        // OBJ_TYPE is set before the cursor is read.
        ITEM.readFull(cursor);
        return ITEM;
    }

    @Override
    public void readFields(Cursor cursor, int SRC_NUM) {
        int i=SRC_NUM;
        ID = cursor.getInt(i); i++;
        ID_PARENT = cursor.getInt(i); i++;
        TYPE = cursor.getInt(i); i++;
        ACTION = cursor.getInt(i); i++;
        ENABLED = cursor.getInt(i); i++;
        NEED_CHECK = cursor.getInt(i); i++;
        LOCK = cursor.getInt(i); i++;
        BASE = cursor.getInt(i); i++;
        VISIBLE = cursor.getInt(i); i++;
        POSITION = cursor.getInt(i); i++;
        NOTIFY_COUNT = cursor.getInt(i); i++;
        TITLE = cursor.getString(i); i++;
        SUBTITLE = cursor.getString(i); i++;
        AVATAR_RES = cursor.getString(i); i++;
    }



    /**
     * Builds an item that has not been saved: ID stays 0 and ENABLED and VISIBLE keep their
     * default of 1.
     */
    public static ItemMenu Build(String title, int type, int action, int position, String avatar_resourse) {
        ItemMenu ITEM=new ItemMenu();
        ITEM.OBJ_TYPE=14;
        ITEM.TITLE=title;
        ITEM.TYPE=type;
        ITEM.ACTION=action;
        ITEM.POSITION=position;
        ITEM.AVATAR_RES=avatar_resourse;
        return ITEM;
    }

    @Override
    public void addObject() {
        dbMenu.add(DB.mDB,this);
    }

    @Override
    public void getLastId() {
        Cursor cursor= dbMenu.getLastId();
        // With a null cursor, ID keeps its previous value; the id is read as text from column 0 of
        // the first row and parsed, so a non-numeric value throws NumberFormatException.
        if (cursor!=null) {
            cursor.moveToFirst();
            ID = Integer.valueOf(cursor.getString(0));
            cursor.close();
        }
    }

    @Override
    public void updateObject() {
        dbMenu.update(this);
    }

    @Override
    public void deleteObject() {
        dbMenu.delete(this);
    }

    @Override
    public void initFields(Context mContext) {

    }

    @Override
    public void checkFields() {

    }

    public ItemMenu setIdParent(int i) {
        ID_PARENT=i;
        return this;
    }

    @Override
    public void addSubjects() {
    }

    @Override
    public void updateSubjects() {
    }

    @Override
    public void deleteSubjects() {
    }

    @Override
    public void prepareFields() {
    }

    @Override
    public boolean parse(Context mContext, String[] fields, String[] values, String delimeter) {
        if ((fields.length > 0) && (values.length > 0)) {
            String val;
            String field;
            for (int i = 0; i < fields.length; i++) {
                if (i <= values.length -1) {
                    val = values[i].trim();
                    field = fields[i].trim();
                    if (field.equalsIgnoreCase("_id")) IMPORTED_ID = Integer.parseInt(val);
                    if (field.equalsIgnoreCase("id_parent")) IMPORTED_ID_PARENT = Integer.parseInt(val);
                    if (field.equalsIgnoreCase("action")) ACTION = Integer.parseInt(val);
                    if (field.equalsIgnoreCase("base")) BASE = Integer.parseInt(val);
                    if (field.equalsIgnoreCase("need_check")) NEED_CHECK = Integer.parseInt(val);
                    if (field.equalsIgnoreCase("visible")) VISIBLE = Integer.parseInt(val);
                    if (field.equalsIgnoreCase("position")) POSITION = Integer.parseInt(val);
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public StringBuilder getFields(boolean for_all, String vehicle_name, boolean want_header) {
        StringBuilder sb=new StringBuilder();
        if (want_header) sb.append("### menu (fm) info").append(nl);
        sb
                .append(UtilString.getField("_id", ID, want_header))
                .append(UtilString.getField("id_parent", ID_PARENT, want_header))
                .append(UtilString.getField("action", ACTION, want_header))
                .append(UtilString.getField("base", BASE, want_header))
                .append(UtilString.getField("need_check", NEED_CHECK, want_header))
                .append(UtilString.getField("visible", VISIBLE, want_header))
                .append(UtilString.getFieldLast("position", POSITION, want_header)).append(nl);
        return sb;
    }

    public boolean haveSubpages() {
        // For example, TYPE 1 with ACTION 113 gives true, while TYPE 0 with the same ACTION gives
        // false.
        if ((TYPE == 1) && ((ACTION == 110) || (ACTION == 111) ||
                (ACTION == 112) || (ACTION == 113) ||
                (ACTION == 114) || ACTION == 115)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Pairs each title with its index in the source array, for example (0, first title), (1,
     * second title). An ACTION outside 110 to 115 leaves CONTENT_ITEMS null and yields an empty
     * list; TYPE is not checked here.
     */
    public ArrayList<Pair<Integer, String>> getSubpagesTitles(Context mContext) {
        ArrayList<Pair<Integer, String>> subpages = new ArrayList<>();
        String[] CONTENT_ITEMS = null;
        // This local shadows the TITLE field, so the item's own title is not changed.
        String TITLE;
        switch (ACTION) {
            case 110: //graph exp
                CONTENT_ITEMS = mContext.getResources().getStringArray(R.array.graph_exp_header_array);
                break;
            case 111: //graph fuel
                CONTENT_ITEMS = mContext.getResources().getStringArray(R.array.graph_fuel_header_array);
                break;
            case 112: //home exp
                CONTENT_ITEMS = mContext.getResources().getStringArray(R.array.home_exp_array);
                break;
            case 113: //home fuel
                String[] CONTENT_BIFUEL = mContext.getResources().getStringArray(R.array.home_fuel_bi_array);
                String[] CONTENT_ONEFUEL = mContext.getResources().getStringArray(R.array.home_fuel_one_array);
                // A current vehicle with TANK_COUNT above 0 gets the bi-fuel titles, and any other
                // count gets the single-fuel titles.
                if (AddData.CURRENT_VEH.TANK_COUNT > 0) {
                    CONTENT_ITEMS = CONTENT_BIFUEL;
                } else {
                    CONTENT_ITEMS = CONTENT_ONEFUEL;
                }
                break;
            case 114:
                // Titles for this action come from the settings database rather than from
                // resources.
                CONTENT_ITEMS = dbSett.getPositionTitlesForPlace(mContext, ACTION);
                break;
            case 115:
                String[] CONTENT_CONSUMPTION = new String[]{mContext.getResources().getString(R.string.calculator), mContext.getResources().getString(R.string.summary), mContext.getResources().getString(R.string.detail)};
                String[] CONTENT_FUEL = new String[]{mContext.getResources().getString(R.string.overview), mContext.getResources().getString(R.string.detail)};
                CONTENT_ITEMS = CONTENT_FUEL;
                break;
        }
        if (CONTENT_ITEMS!=null) {
            for (int i=0;i<CONTENT_ITEMS.length;i++) {
                TITLE = CONTENT_ITEMS[i];
                subpages.add(new Pair<Integer, String>(i, TITLE));
            }
        }
        return subpages;
    }

    public boolean isLocked() {
        // Any value other than exactly 1, such as 2, counts as unlocked; the other flag accessors
        // follow the same rule.
        return LOCK == 1;
    }
    public boolean isBase() {
        return BASE == 1;
    }
    public boolean isVisible() {
        return VISIBLE == 1;
    }
    public boolean isEnabled() {
        return ENABLED == 1;
    }
    public int getPosition() {
        return POSITION;
    }
    public boolean isBasable() {
        return TYPE ==1;
    }

    /**
     * The setters return this so that calls can be chained after Build.
     */
    public ItemMenu setVisible(int visible) {
        VISIBLE=visible;
        return this;
    }
    public ItemMenu setLocked() {
        LOCK=1;
        return this;
    }
    public ItemMenu setLocked(boolean lock) {
        // Stores the boolean as 1 or 0, the values the accessors expect.
        LOCK=(lock?1:0);
        return this;
    }
    public ItemMenu setBased() {
        BASE=1;
        return this;
    }

}
