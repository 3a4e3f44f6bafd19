/*
 * Holds one calendar account record and moves it between database cursors and the app database.
 * read expects the local ID in column 0 followed by the calendar fields. readContent expects the
 * calendar id first and leaves ID unchanged. Each write method opens the database through AddData,
 * makes its calls and closes it again.
 */
package kb2.soft.carexpenses.obj;

import android.database.Cursor;

import kb2.soft.carexpenses.common.AddData;

public class ItemCal extends Item {
    public long ID;
    public long ID_CAL;
    public String CALENDAR_DISPLAY_NAME;
    public String OWNER_ACCOUNT;
    public String ACCOUNT_NAME;
    public String ACCOUNT_TYPE;

    public void clear() {
        ID = 0;
        ACCOUNT_NAME = "";
        CALENDAR_DISPLAY_NAME = "";
        OWNER_ACCOUNT = "";
        ACCOUNT_TYPE = "";
    }

    public void readContent(Cursor c) {
        setNotChanged();

        // Only the cursor's current row is read, so the caller must already have moved onto a row.
        // A null or empty cursor leaves the fields as they were.
        if (c != null && c.getCount() > 0) {
            ID_CAL = c.getInt(0);
            ACCOUNT_NAME = c.getString(1);
            CALENDAR_DISPLAY_NAME = c.getString(2);
            OWNER_ACCOUNT = c.getString(3);
            ACCOUNT_TYPE = c.getString(4);
        }
    }

    public void read(Cursor c) {
        setNotChanged();

        if (c != null && c.getCount() > 0) {
            ID = c.getInt(0);
            ID_CAL = c.getInt(1);
            ACCOUNT_NAME = c.getString(2);
            CALENDAR_DISPLAY_NAME = c.getString(3);
            OWNER_ACCOUNT = c.getString(4);
            ACCOUNT_TYPE = c.getString(5);
        }
    }

    public void add() {
        AddData.openDB();
        AddData.db.addCal(ID_CAL, ACCOUNT_NAME, CALENDAR_DISPLAY_NAME, OWNER_ACCOUNT, ACCOUNT_TYPE);
        AddData.closeDB();
    }

    public void addWithCheck() {
        AddData.openDB();

        // Looks up by ID_CAL. No match inserts a new row; a match updates the row keyed by this
        // item's ID, so ID must already hold that row's id.
        Cursor cur = AddData.db.getCalForContentId(ID_CAL);
        if (cur == null || cur.getCount() == 0) {
            AddData.db.addCal(ID_CAL, ACCOUNT_NAME, CALENDAR_DISPLAY_NAME, OWNER_ACCOUNT, ACCOUNT_TYPE);
        } else {
            AddData.db.updateCal(ID, ID_CAL, ACCOUNT_NAME, CALENDAR_DISPLAY_NAME, OWNER_ACCOUNT, ACCOUNT_TYPE);
        }
        if (cur != null) {
            cur.close();
        }

        AddData.closeDB();
    }

    public void update() {
        AddData.openDB();
        AddData.db.updateCal(ID, ID_CAL, ACCOUNT_NAME, CALENDAR_DISPLAY_NAME, OWNER_ACCOUNT, ACCOUNT_TYPE);
        AddData.closeDB();
    }

    public void delete() {
        AddData.openDB();
        AddData.db.delCal(ID);
        AddData.closeDB();
        // clear resets ID and the text fields but leaves ID_CAL as it was.
        clear();
    }

}
