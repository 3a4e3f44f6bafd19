/*
 * Defines the SQLite schema for the notification table and the steps that create, drop, count and
 * migrate it. The column-name constants are shared with FactoryNotify, which builds its queries
 * and ContentValues from them, so a column renamed here changes both the schema and every read and
 * write. onUpgrade_24 rebuilds the table through a temporary copy, moving the old id_pattern
 * values into parent_id while keeping every other column and each row's _id.
 */
package kb2.soft.carexpenses.obj.notify

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

object DbNotify {

    const val DB_NOTIFY_TABLE = "notify_table"

    const val COLUMN_ID = "_id"
    const val COLUMN_NOTE = "note"
    const val COLUMN_COLOR = "color"
    const val COLUMN_AVATAR = "avatar"
    const val COLUMN_EVENT_SRC = "event_src"
    const val COLUMN_ID_VEHICLE = "vehicle"
    const val COLUMN_ID_PARENT = "parent_id"
    const val COLUMN_ID_PATTERN = "id_pattern" // old column, copied into parent_id by onUpgrade_24
    const val COLUMN_MILEAGE = "mileage"
    const val COLUMN_DATE = "date"
    const val COLUMN_DATETIME = "datetime"
    const val COLUMN_NOTIFY_TYPE = "notify_type"
    const val COLUMN_NOTIFY_WHEN = "notify_when"
    const val COLUMN_NOTIFY_SHOWN = "notify_shown"
    const val COLUMN_NOTIFY_ID = "notify_id"
    const val COLUMN_MISSED = "missed"

    /**
     * Column list for the live table; every column except note is an integer defaulting to 0, and
     * note defaults to an empty text value.
     */
    const private val DB_NOTIFY_FIELDS =
        COLUMN_ID + " integer primary key autoincrement, " +
                COLUMN_NOTE + " text default '',"  +
        COLUMN_COLOR + " integer default 0," +
        COLUMN_AVATAR + " integer default 0, " +
                COLUMN_EVENT_SRC + " integer default 0, " +
                COLUMN_ID_VEHICLE + " integer default 0, " +
                COLUMN_ID_PARENT + " integer default 0, " +
                COLUMN_MILEAGE + " integer default 0, " +
                COLUMN_DATE + " integer default 0, " +
                COLUMN_DATETIME + " integer default 0, " +
                COLUMN_NOTIFY_TYPE + " integer default 0, " +
                COLUMN_NOTIFY_WHEN + " integer default 0, " +
                COLUMN_NOTIFY_SHOWN + " integer default 0, " +
                COLUMN_NOTIFY_ID + " integer default 0, " +
                COLUMN_MISSED + " integer default 0 "

    const private val DB_NOTIFY_CREATE = "create table " + DB_NOTIFY_TABLE + "(" +
            DB_NOTIFY_FIELDS + ");"

    /**
     * Counts rows by fetching every row and taking the cursor size, closing the cursor before
     * returning.
     */
    fun getEntryCount(db: SQLiteDatabase): Int {
        val cursor = db.query(DB_NOTIFY_TABLE, null, null, null, null, null, null)
        val count = cursor!!.count
        cursor.close()
        return count
    }

    /**
     * Has no "if exists", so the table must already be present when this runs.
     */
    fun onDrop(db: SQLiteDatabase) = db.execSQL("drop table $DB_NOTIFY_TABLE;")
    fun onCreate(db: SQLiteDatabase) = db.execSQL(DB_NOTIFY_CREATE)

    /**
     * Looks the table up by name in sqlite_master; returns false when db is null or when no row
     * matches.
     */
    private fun isTableExists(db: SQLiteDatabase?): Boolean {

        if (db != null) {
            val curCheck: Cursor =
                db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = '$DB_NOTIFY_TABLE'", null)
            if (curCheck.count > 0) {
                curCheck.close()
                return true
            }
            curCheck.close()
        }
        return false
    }

    /**
     * Same columns as DB_NOTIFY_FIELDS but named temp_table; the two lists must stay identical so
     * the copy back in onUpgrade_24 lines up column for column.
     */
    const private val DB_NOTIFY2_CREATE = "create table temp_table(" +
            COLUMN_ID + " integer primary key autoincrement, " +
            COLUMN_NOTE + " text default '',"  +
            COLUMN_COLOR + " integer default 0," +
            COLUMN_AVATAR + " integer default 0, " +
            COLUMN_EVENT_SRC + " integer default 0, " +
            COLUMN_ID_VEHICLE + " integer default 0, " +
            COLUMN_ID_PARENT + " integer default 0, " +
            COLUMN_MILEAGE + " integer default 0, " +
            COLUMN_DATE + " integer default 0, " +
            COLUMN_DATETIME + " integer default 0, " +
            COLUMN_NOTIFY_TYPE + " integer default 0, " +
            COLUMN_NOTIFY_WHEN + " integer default 0, " +
            COLUMN_NOTIFY_SHOWN + " integer default 0, " +
            COLUMN_NOTIFY_ID + " integer default 0, " +
            COLUMN_MISSED + " integer default 0 " +
            ");"

    /**
     * Steps run in a fixed order: create temp_table, copy the old rows into it, drop and recreate
     * the live table, copy the rows back, then drop temp_table. If temp_table already exists, the
     * first create fails before any data is touched.
     */
    fun onUpgrade_24(db: SQLiteDatabase) {
        db.execSQL(DB_NOTIFY2_CREATE)

        /* Update notifications - Create temp table and filling it */
        if (isTableExists(db)) {
            // Selects id_pattern into parent_id, so the existing table must still have the
            // id_pattern column; _id is copied explicitly so row ids survive the rebuild.
            db.execSQL(
                "insert into temp_table " +
                        "(_id,note,color,avatar,event_src," +
                        "vehicle,parent_id,mileage,date,datetime," +
                        "notify_type,notify_when,notify_shown,notify_id,missed) " +
                        "select " +
                        COLUMN_ID + "," + COLUMN_NOTE + "," + COLUMN_COLOR + "," + COLUMN_AVATAR + "," + COLUMN_EVENT_SRC + "," +
                        COLUMN_ID_VEHICLE + "," + COLUMN_ID_PATTERN + "," + COLUMN_MILEAGE + "," + COLUMN_DATE + "," + COLUMN_DATETIME + "," +
                        COLUMN_NOTIFY_TYPE + "," + COLUMN_NOTIFY_WHEN + "," + COLUMN_NOTIFY_SHOWN + "," + COLUMN_NOTIFY_ID + "," + COLUMN_MISSED +
                        " from " + DB_NOTIFY_TABLE +
                        ";"
            )
        }
        // Uses "if exists" because the live table may be absent, in which case temp_table stays
        // empty and the recreated table starts with no rows.
        db.execSQL("drop table if exists $DB_NOTIFY_TABLE;")
        db.execSQL(DB_NOTIFY_CREATE)
        // Copies the preserved rows into the freshly created table, now reading parent_id, which
        // holds the values migrated from id_pattern.
        db.execSQL(
            "insert into $DB_NOTIFY_TABLE " +
                    "(_id,note,color,avatar,event_src," +
                    "vehicle,parent_id,mileage,date,datetime," +
                    "notify_type,notify_when,notify_shown,notify_id,missed) " +
                    "select " +
                    COLUMN_ID + "," + COLUMN_NOTE + "," + COLUMN_COLOR + "," + COLUMN_AVATAR + "," + COLUMN_EVENT_SRC + "," +
                    COLUMN_ID_VEHICLE + "," + COLUMN_ID_PARENT + "," + COLUMN_MILEAGE + "," + COLUMN_DATE + "," + COLUMN_DATETIME + "," +
                    COLUMN_NOTIFY_TYPE + "," + COLUMN_NOTIFY_WHEN + "," + COLUMN_NOTIFY_SHOWN + "," + COLUMN_NOTIFY_ID + "," + COLUMN_MISSED +
                    " from temp_table" +
                    ";"
        )
        db.execSQL("drop table temp_table;")
    }
}
