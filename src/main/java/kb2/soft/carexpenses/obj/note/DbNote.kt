/*
 * Holds the SQL schema, column names and create, drop and upgrade statements for the note table,
 * all run on a SQLiteDatabase the caller passes in. One field list defines both the real table and
 * the temporary table used by the upgrade, so the two always have identical columns.
 */
package kb2.soft.carexpenses.obj.note

import android.database.sqlite.SQLiteDatabase

object DbNote {
    const val DB_NOTE_TABLE = "note_table"
    /**
     * Every column except _id has a default, so an insert that leaves a column out gets 0 or an
     * empty string.
     */
    private const val DB_NOTE_FIELDS = "_id integer primary key autoincrement, date integer default 0, vehicle integer default 0, mileage integer default 0, note text default '',comment text default '',color integer default 0,period_type integer default 0, period_mileage integer default 0, period_month float default 0, period_mileage_once integer default 0, period_date_once integer default 0, event_show integer default 0 "
    private const val DB_NOTE_CREATE = "create table $DB_NOTE_TABLE" +
            "($DB_NOTE_FIELDS);"
    private const val DB_NOTE2_CREATE = "create table temp_table" +
            "($DB_NOTE_FIELDS);"

    fun getEntryCount(db: SQLiteDatabase): Int {
        // Counts by fetching all rows and columns, then closes the cursor before returning; an
        // empty table gives 0.
        val cursor = db.query(DB_NOTE_TABLE, null, null, null, null, null, null)
        val n = cursor.count
        cursor.close()
        return n
    }

    fun onDrop(db: SQLiteDatabase) {
        db.execSQL("drop table $DB_NOTE_TABLE;")
    }

    fun onCreate(db: SQLiteDatabase) {
        db.execSQL(DB_NOTE_CREATE)
    }

    // Rebuilds the table by copying its rows through a temporary table
    fun onUpgrade_23(db: SQLiteDatabase) {
        db.execSQL(DB_NOTE2_CREATE)
        db.execSQL("insert into temp_table (_id,date,vehicle,mileage,note,comment,color,period_type,period_mileage,period_month,period_mileage_once,period_date_once,event_show) select _id,date,vehicle,mileage,note,comment,color,period_type,period_mileage,period_month,period_mileage_once,period_date_once,event_show from $DB_NOTE_TABLE;")
        db.execSQL("drop table $DB_NOTE_TABLE;")
        db.execSQL(DB_NOTE_CREATE)
        db.execSQL("insert into $DB_NOTE_TABLE (_id,date,vehicle,mileage,note,comment,color,period_type,period_mileage,period_month,period_mileage_once,period_date_once,event_show) select _id,date,vehicle,mileage,note,comment,color,period_type,period_mileage,period_month,period_mileage_once,period_date_once,event_show from temp_table;")
        db.execSQL("drop table temp_table;")
    }

    const val COLUMN_ID = "_id"
    const val COLUMN_DATE = "date"
    const val COLUMN_ID_VEHICLE = "vehicle"
    const val COLUMN_MILEAGE = "mileage"
    const val COLUMN_NOTE = "note"
    const val COLUMN_COMMENT = "comment"
    const val COLUMN_COLOR = "color"
    const val COLUMN_PERIOD_TYPE = "period_type"
    const val COLUMN_PERIOD_MILEAGE = "period_mileage"
    const val COLUMN_PERIOD_MONTH = "period_month"
    const val COLUMN_PERIOD_MILEAGE_ONCE = "period_mileage_once"
    const val COLUMN_PERIOD_DATE_ONCE = "period_date_once"
    const val COLUMN_EVENT_SHOW = "event_show"

}
