/*
 * Describes the calendar table: the column names shared with FactoryCalendar, the column
 * definitions, and statements that create or drop the table on a given database.
 */
package kb2.soft.carexpenses.obj.calendar

import android.database.sqlite.SQLiteDatabase

object DbCalendar {
    const val DB_CAL_TABLE = "cal_table"
    const val COLUMN_ID = "_id"
    const val COLUMN_ID_INDEX = "id_index"
    const val COLUMN_ACCOUNT_NAME = "account_name"
    const val COLUMN_CALENDAR_DISPLAY_NAME = "calendar_display_name"
    const val COLUMN_OWNER_ACCOUNT = "owner_account"
    const val COLUMN_ACCOUNT_TYPE = "account_type"

    /**
     * Column order here is the positional order ItemCalendar.readFields relies on, from _id at the
     * offset to account_type at offset + 5. Every column except the key has a default.
     */
    private const val DB_CAL_FIELDS = "$COLUMN_ID integer primary key autoincrement, "+
            "$COLUMN_ID_INDEX integer default 0 , "+
            "$COLUMN_ACCOUNT_NAME text default '', "+
            "$COLUMN_CALENDAR_DISPLAY_NAME text default '', "+
            "$COLUMN_OWNER_ACCOUNT text default '',"+
            "$COLUMN_ACCOUNT_TYPE text default '' "

    private const val DB_CAL_CREATE = "create table $DB_CAL_TABLE(" + DB_CAL_FIELDS + ");"

    private const val DB_CAL2_CREATE = "create table temp_table(" + DB_CAL_FIELDS + ");"

    fun onDrop(db: SQLiteDatabase) {
        db.execSQL("drop table $DB_CAL_TABLE;")
    }

    fun onCreate(db: SQLiteDatabase) {
        db.execSQL(DB_CAL_CREATE)
    }

}
