/*
 * Holds the event table's name, its column names and the create statement built from them. It also
 * offers helpers that count, drop and create that table on a database the caller supplies.
 * Rebuilding the table means calling onDrop and then onCreate, because neither statement checks
 * whether the table exists.
 */
package kb2.soft.carexpenses.obj.event

import android.database.sqlite.SQLiteDatabase

object DbEvent {
    const val DB_EVENT_TABLE = "event_table"

    /**
     * Declared before DB_EVENT_FIELDS, whose initializer reads them: a const val cannot read one
     * declared later in the object.
     */
    const val COLUMN_ID = "_id"
    const val COLUMN_NOTE = "note"
    const val COLUMN_COLOR = "color"
    const val COLUMN_AVATAR = "avatar"
    const val COLUMN_EVENT_SRC = "event_src"
    const val COLUMN_ID_VEHICLE = "vehicle"
    const val COLUMN_ID_PARENT = "parent_id"
    const val COLUMN_PERIOD_LAST_MILEAGE = "period_last_mileage"
    const val COLUMN_PERIOD_LAST_DATE = "period_last_date"
    const val COLUMN_PERIOD_FUTURE_MILEAGE = "period_future_mileage"
    const val COLUMN_PERIOD_FUTURE_DATE = "period_future_date"
    const val COLUMN_RESOURCE = "resource"
    const val COLUMN_EXP_COUNT = "exp_count"
    const val COLUMN_DIFF_MILEAGE = "diff_mileage"
    const val COLUMN_DIFF_DATE = "diff_date"
    const val COLUMN_DIFF_DATE_NEG = "diff_date_neg"
    const val COLUMN_PROGRESS = "progress"
    const val COLUMN_SORT_LEVEL = "sort_level"

    /**
     * _id is an autoincrement integer key, note is text defaulting to an empty string, and every
     * other column is an integer defaulting to 0. An insert that omits a column therefore stores 0
     * or an empty note there.
     */
    private const val DB_EVENT_FIELDS = COLUMN_ID + " integer primary key autoincrement" +
            ", " + COLUMN_NOTE + " text default ''" +
            "," + COLUMN_COLOR + " integer default 0" +
            "," + COLUMN_AVATAR + " integer default 0" +
            ", " + COLUMN_EVENT_SRC + " integer default 0" +
            ", " + COLUMN_ID_VEHICLE + " integer default 0" +
            ", " + COLUMN_ID_PARENT + " integer default 0" +
            ", " + COLUMN_PERIOD_LAST_MILEAGE + " integer default 0" +
            ", " + COLUMN_PERIOD_LAST_DATE + " integer default 0" +
            ", " + COLUMN_PERIOD_FUTURE_MILEAGE + " integer default 0" +
            ", " + COLUMN_PERIOD_FUTURE_DATE + " integer default 0" +
            ", " + COLUMN_RESOURCE + " integer default 0" +
            ", " + COLUMN_EXP_COUNT + " integer default 0" +
            ", " + COLUMN_DIFF_MILEAGE + " integer default 0" +
            ", " + COLUMN_DIFF_DATE + " integer default 0" +
            ", " + COLUMN_DIFF_DATE_NEG + " integer default 0" +
            ", " + COLUMN_PROGRESS + " integer default 0" +
            ", " + COLUMN_SORT_LEVEL + " integer default 0" + " "

    private const val DB_EVENT_CREATE = "create table $DB_EVENT_TABLE($DB_EVENT_FIELDS);"
    private const val DB_EVENT2_CREATE = "create table temp_table($DB_EVENT_FIELDS);"


    /**
     * Counts rows by querying the whole table and reading the cursor's count. The cursor is closed
     * before the count is returned.
     */
    fun getEntryCount(db: SQLiteDatabase): Int {
        val c = db.query(DB_EVENT_TABLE, null, null,  null, null, null, null)
        val result = c.count
        c.close()
        return result
    }

    /**
     * Has no IF EXISTS clause, so execSQL throws when the table is absent.
     */
    fun onDrop(db: SQLiteDatabase) {
        db.execSQL("drop table " + DB_EVENT_TABLE + ";" )
    }

    fun onCreate(db: SQLiteDatabase) {
        // Uses DB_EVENT_CREATE, so the table gets exactly the columns listed in DB_EVENT_FIELDS.
        db.execSQL(DB_EVENT_CREATE)
    }
}
