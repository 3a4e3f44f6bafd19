/*
 * Defines the SQLite table that stores navigation menu entries, with shared column-name constants,
 * entry-type codes, the create and drop statements and a row-count helper. The column constants
 * are used both in the table definition and in the queries that read and write rows, so renaming
 * one changes every statement built from it.
 */
package kb2.soft.carexpenses.obj.menu

import android.database.sqlite.SQLiteDatabase

object DbMenu {
    const val COLUMN_ID = "_id"
    const val COLUMN_ID_PARENT = "id_parent"
    const val COLUMN_TYPE = "type"
    const val COLUMN_ACTION = "action"
    const val COLUMN_ENABLED = "enabled"
    const val COLUMN_NEED_CHECK = "need_check"
    const val COLUMN_LOCK = "lock"
    const val COLUMN_BASE = "base"
    const val COLUMN_VISIBLE = "visible"
    const val COLUMN_POSITION = "position"
    const val COLUMN_NOTIFY_COUNT = "notify_count"
    const val COLUMN_TITLE = "title"
    const val COLUMN_SUBTITLE = "subtitle"
    const val COLUMN_AVATAR = "avatar"

    /**
     * FactoryMenu stores the default rows with the first three codes and builds its in-memory back
     * entry with MENU_TYPE_CANCEL.
     */
    const val MENU_TYPE_FRAGMENT = 1  // Fragment
    const val MENU_TYPE_ACTIVITY = 2 // Activity
    const val MENU_TYPE_LIST = 3  // List
    const val MENU_TYPE_CANCEL = 4

    const val DB_MENU_TABLE = "menu_table"
    /**
     * Every column except the key has a default of 0 or an empty string, so a row inserted with
     * only some values set still reads back with defined values.
     */
    private const val DB_MENU_FIELDS = COLUMN_ID + " integer primary key autoincrement, " +
            COLUMN_ID_PARENT + " integer default 0, " +
            COLUMN_TYPE + " integer default 0, " + // one of the MENU_TYPE_* values
            COLUMN_ACTION + " integer default 0, " +
            COLUMN_ENABLED + " integer default 0, " +
            COLUMN_NEED_CHECK + " integer default 0, " +
            COLUMN_LOCK + " integer default 0, " +
            COLUMN_BASE + " integer default 0, " +
            COLUMN_VISIBLE + " integer default 0, " +
            COLUMN_POSITION + " integer default 0, " +
            COLUMN_NOTIFY_COUNT + " integer default 0, " +
            COLUMN_TITLE + " string default '', " +
            COLUMN_SUBTITLE + " string default '', " +
            COLUMN_AVATAR + " string default ''"

    private const val DB_CREATE = ("create table " + DB_MENU_TABLE
            + "(" + DB_MENU_FIELDS
            + ");")

    private const val DB_CREATE_TEMP = ("create table temp_table"
            + "(" + DB_MENU_FIELDS
            + ");")

    fun onDrop(db: SQLiteDatabase) {
        db.execSQL("drop table " + DB_MENU_TABLE + ";")
    }

    fun onCreate(db: SQLiteDatabase) {
        db.execSQL(DB_CREATE)
    }

    /**
     * Gets the count by querying every row and every column and reading the cursor's count; the
     * cursor is closed before the value is returned.
     */
    fun getEntryCount(db: SQLiteDatabase): Int {
        db.query(DB_MENU_TABLE, null, null, null, null, null, null).also {
            val cnt = it.count
            it.close()
            return cnt
        }
    }

}
