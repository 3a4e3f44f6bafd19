/*
 * Holds the layout of the expense table and the SQL that creates, drops, counts and migrates it.
 * Each migration follows the same steps: create temp_table with the current field list, copy rows
 * out of exp_table, drop exp_table, recreate it from DB_EXP_CREATE, copy the rows back and drop
 * temp_table. The steps must keep this order, because the copy out has to finish before the drop.
 * temp_table must not already exist when a migration starts, or its create statement fails.
 */
package kb2.soft.carexpenses.obj.expense

import android.database.sqlite.SQLiteDatabase

object DbExpense {
    const val DB_EXP_TABLE = "exp_table"
    const val COLUMN_ID = "_id"
    const val COLUMN_ID_VEHICLE = "vehicle"
    const val COLUMN_NAME = "name"
    const val COLUMN_NOTE = "note"
    const val COLUMN_DATE = "date"
    const val COLUMN_MILEAGE = "mileage"
    const val COLUMN_TOTAL_COSTPART = "total_costpart"
    const val COLUMN_TOTAL_COSTWORK = "total_costwork"
    const val COLUMN_PREDICATED_MILEAGE = "predicated_mileage"
    /**
     * costpart and costwork are not in DB_EXP_FIELDS. They are read only by onUpgrade_10, as
     * column names of the older table.
     */
    const val COLUMN_COSTPART = "costpart"
    const val COLUMN_COSTWORK = "costwork"
    const val COLUMN_ID_ITEM = "id_item"
    /**
     * Used for both exp_table and temp_table, so the two tables have the same columns and
     * defaults. A row inserted without date, mileage, the totals or predicated_mileage gets 0
     * there.
     */
    private const val DB_EXP_FIELDS = ("_id integer primary key autoincrement, " + "vehicle integer, " + "date integer default 0, " + "mileage integer default 0, " + "name text default '', " + "note text default '',"
            + "total_costpart float default 0, total_costwork float default 0, predicated_mileage integer default 0")

    const val DB_EXP_CREATE =
        "create table " + DB_EXP_TABLE + "(" + DB_EXP_FIELDS + ");"
    const val DB_EXP2_CREATE = "create table " + "temp_table" + "(" + DB_EXP_FIELDS + ");"

    /**
     * Counts rows by fetching every row and column through a cursor, reading its count and then
     * closing it. An empty table gives 0.
     */
    fun getEntryCount(db: SQLiteDatabase): Int {
        val cursor = db.query(DB_EXP_TABLE, null, null, null, null, null, null)
        val res = cursor.count
        cursor.close()
        return res
    }

    fun onDrop(db: SQLiteDatabase) {
        val sql = "drop table " + DB_EXP_TABLE + ";"
        db.execSQL(sql)
    }

    /**
     * Builds the same statement as DB_EXP_CREATE.
     */
    fun onCreate(db: SQLiteDatabase) {
        val sql = "create table " + DB_EXP_TABLE + "(" + DB_EXP_FIELDS + ");"
        db.execSQL(sql)
    }

    /**
     * The copy out lists only the eight older columns, so the old table need not have
     * predicated_mileage. Rows in temp_table get its default 0, and the copy back carries that 0
     * into the new table.
     */
    fun onUpgrade_22(db: SQLiteDatabase) {
        var sql = DB_EXP2_CREATE
        db.execSQL(sql)
        sql =
            "insert into " + "temp_table" + " (" + COLUMN_ID + "," + COLUMN_ID_VEHICLE + "," + COLUMN_DATE + "," + COLUMN_MILEAGE + "," + COLUMN_NAME + "," + COLUMN_NOTE + "," + COLUMN_TOTAL_COSTPART + "," + COLUMN_TOTAL_COSTWORK + ") " + "select " + COLUMN_ID + "," + COLUMN_ID_VEHICLE + "," + COLUMN_DATE + "," + COLUMN_MILEAGE + "," + COLUMN_NAME + "," + COLUMN_NOTE + "," + COLUMN_TOTAL_COSTPART + "," + COLUMN_TOTAL_COSTWORK + " from " + DB_EXP_TABLE + ";"
        db.execSQL(sql)
        sql = "drop table " + DB_EXP_TABLE + ";"
        db.execSQL(sql)
        sql = DB_EXP_CREATE
        db.execSQL(sql)
        sql =
            "insert into " + DB_EXP_TABLE + " (" + COLUMN_ID + "," + COLUMN_ID_VEHICLE + "," + COLUMN_DATE + "," + COLUMN_MILEAGE + "," + COLUMN_NAME + "," + COLUMN_NOTE + "," + COLUMN_TOTAL_COSTPART + "," + COLUMN_TOTAL_COSTWORK + "," + COLUMN_PREDICATED_MILEAGE + ") " + "select " + COLUMN_ID + "," + COLUMN_ID_VEHICLE + "," + COLUMN_DATE + "," + COLUMN_MILEAGE + "," + COLUMN_NAME + "," + COLUMN_NOTE + "," + COLUMN_TOTAL_COSTPART + "," + COLUMN_TOTAL_COSTWORK + "," + COLUMN_PREDICATED_MILEAGE + " from " + "temp_table" + ";"
        db.execSQL(sql)
        sql = "drop table " + "temp_table" + ";"
        db.execSQL(sql)
    }

    /**
     * Reads the old costpart and costwork columns and writes them into total_costpart and
     * total_costwork, so a table with the older names ends up with the current ones. _id is copied
     * as well, so row ids stay the same.
     */
    fun onUpgrade_10(db: SQLiteDatabase) {
        var sql = DB_EXP2_CREATE
        db.execSQL(sql)
        sql =
            "insert into " + "temp_table" + " (" + COLUMN_ID + "," + COLUMN_ID_VEHICLE + "," + COLUMN_DATE + "," + COLUMN_MILEAGE + "," + COLUMN_NAME + "," + COLUMN_NOTE + "," + COLUMN_TOTAL_COSTPART + "," + COLUMN_TOTAL_COSTWORK + ") " + "select " + COLUMN_ID + "," + COLUMN_ID_VEHICLE + "," + COLUMN_DATE + "," + COLUMN_MILEAGE + "," + COLUMN_NAME + "," + COLUMN_NOTE + "," + COLUMN_COSTPART + "," + COLUMN_COSTWORK + " from " + DB_EXP_TABLE + ";"
        db.execSQL(sql)
        sql = "drop table " + DB_EXP_TABLE + ";"
        db.execSQL(sql)
        sql = DB_EXP_CREATE
        db.execSQL(sql)
        sql =
            "insert into " + DB_EXP_TABLE + " (" + COLUMN_ID + "," + COLUMN_ID_VEHICLE + "," + COLUMN_DATE + "," + COLUMN_MILEAGE + "," + COLUMN_NAME + "," + COLUMN_NOTE + "," + COLUMN_TOTAL_COSTPART + "," + COLUMN_TOTAL_COSTWORK + ") " + "select " + COLUMN_ID + "," + COLUMN_ID_VEHICLE + "," + COLUMN_DATE + "," + COLUMN_MILEAGE + "," + COLUMN_NAME + "," + COLUMN_NOTE + "," + COLUMN_TOTAL_COSTPART + "," + COLUMN_TOTAL_COSTWORK + " from " + "temp_table" + ";"
        db.execSQL(sql)
        sql = "drop table " + "temp_table" + ";"
        db.execSQL(sql)
    }

    /**
     * Same steps as onUpgrade_10, but it reads the total columns by their current names. Only the
     * eight listed columns survive, so any other column of the old table is lost and
     * predicated_mileage starts at 0.
     */
    fun onUpgrade_11(db: SQLiteDatabase) {
        var sql = DB_EXP2_CREATE
        db.execSQL(sql)
        sql =
            "insert into " + "temp_table" + " (" + COLUMN_ID + "," + COLUMN_ID_VEHICLE + "," + COLUMN_DATE + "," + COLUMN_MILEAGE + "," + COLUMN_NAME + "," + COLUMN_NOTE + "," + COLUMN_TOTAL_COSTPART + "," + COLUMN_TOTAL_COSTWORK + ") " + "select " + COLUMN_ID + "," + COLUMN_ID_VEHICLE + "," + COLUMN_DATE + "," + COLUMN_MILEAGE + "," + COLUMN_NAME + "," + COLUMN_NOTE + "," + COLUMN_TOTAL_COSTPART + "," + COLUMN_TOTAL_COSTWORK + " from " + DB_EXP_TABLE + ";"
        db.execSQL(sql)
        sql = "drop table " + DB_EXP_TABLE + ";"
        db.execSQL(sql)
        sql = DB_EXP_CREATE
        db.execSQL(sql)
        sql =
            "insert into " + DB_EXP_TABLE + " (" + COLUMN_ID + "," + COLUMN_ID_VEHICLE + "," + COLUMN_DATE + "," + COLUMN_MILEAGE + "," + COLUMN_NAME + "," + COLUMN_NOTE + "," + COLUMN_TOTAL_COSTPART + "," + COLUMN_TOTAL_COSTWORK + ") " + "select " + COLUMN_ID + "," + COLUMN_ID_VEHICLE + "," + COLUMN_DATE + "," + COLUMN_MILEAGE + "," + COLUMN_NAME + "," + COLUMN_NOTE + "," + COLUMN_TOTAL_COSTPART + "," + COLUMN_TOTAL_COSTWORK + " from " + "temp_table" + ";"
        db.execSQL(sql)
        sql = "drop table " + "temp_table" + ";"
        db.execSQL(sql)
    }
}
