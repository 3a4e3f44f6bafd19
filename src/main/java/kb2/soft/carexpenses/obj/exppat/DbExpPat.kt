/*
 * Names the table that links an expense to a pattern, with a part cost, a work cost and a note,
 * and builds its schema SQL from those names. The create, drop and migration steps all take an
 * open SQLiteDatabase and run raw statements on it. onUpgrade_10 creates the table and fills it
 * from exp_table. onUpgrade_17 copies the rows out to temp_table, recreates this table and copies
 * them back.
 */
package kb2.soft.carexpenses.obj.exppat

import android.database.sqlite.SQLiteDatabase

object DbExpPat {

    const val DB_EXPPAT_TABLE = "exp_pat_table"

    const val COLUMN_ID = "_id"
    const val COLUMN_ID_EXPENSE = "id_expense"
    const val COLUMN_ID_PATTERN = "id_pattern"
    const val COLUMN_COSTPART = "costpart"
    const val COLUMN_COSTWORK = "costwork"
    const val COLUMN_NOTE = "note"

    /**
     * The column list shared by both create statements, so temp_table has exactly the same columns
     * as the real table; note defaults to an empty text value.
     */
    private const val DB_EXPPAT_FIELDS = COLUMN_ID + " integer primary key autoincrement, "+
            COLUMN_ID_EXPENSE + " integer default 0, "+
            COLUMN_ID_PATTERN + " integer default 0, "+
            COLUMN_COSTPART + " float default 0, "+
            COLUMN_COSTWORK + " float default 0,"+
            COLUMN_NOTE + " text default ''"
    private const val DB_EXPPAT_CREATE = "create table " + DB_EXPPAT_TABLE + "(" + DB_EXPPAT_FIELDS+");"
    private const val DB_EXPPAT2_CREATE = "create table temp_table"+"(" + DB_EXPPAT_FIELDS+");"

    /**
     * Counts by opening a cursor over every row and reading its count, so the cost grows with the
     * table size.
     */
    fun getEntryCount(db: SQLiteDatabase): Int {
        val cursor = db.query(DB_EXPPAT_TABLE, null, null, null, null, null, null)
        val count = cursor.count
        cursor.close()
        return count
    }

    fun onDrop(db: SQLiteDatabase) {
        db.execSQL("drop table $DB_EXPPAT_TABLE;")
    }

    fun onCreate(db: SQLiteDatabase) {
        db.execSQL(DB_EXPPAT_CREATE)
    }

    // Creates the table and fills it from the pattern columns of exp_table
    fun onUpgrade_10(db: SQLiteDatabase) {
        // Each exp_table row gives one new link, with its _id as id_expense; _id is assigned by
        // autoincrement and note takes the column default.
        db.execSQL(DB_EXPPAT_CREATE)
        db.execSQL("insert into "+ DB_EXPPAT_TABLE +" ("
                + COLUMN_ID_EXPENSE +","
                + COLUMN_ID_PATTERN +","
                + COLUMN_COSTPART +","
                + COLUMN_COSTWORK + ") select " +
                "_id," +
                "id_pattern," +
                "costpart," +
                "costwork" + " from " + "exp_table" + ";")
    }

    // Rebuilds the table through temp_table with the current schema
    fun onUpgrade_17(db: SQLiteDatabase) {
        db.execSQL(DB_EXPPAT2_CREATE)
        // The note column is not in this copy, so every temp_table row gets note's default; the
        // _id values are kept.
        db.execSQL("insert into temp_table ("
                + COLUMN_ID + "," + COLUMN_ID_EXPENSE + "," + COLUMN_ID_PATTERN + "," + COLUMN_COSTPART + "," + COLUMN_COSTWORK +
                ") select " + COLUMN_ID + "," + COLUMN_ID_EXPENSE + "," + COLUMN_ID_PATTERN + "," + COLUMN_COSTPART + "," + COLUMN_COSTWORK +
                " from " + DB_EXPPAT_TABLE + ";")
        // The old table is dropped first because "create table" fails when the name already
        // exists.
        db.execSQL("drop table $DB_EXPPAT_TABLE;")
        db.execSQL(DB_EXPPAT_CREATE)
        db.execSQL("insert into $DB_EXPPAT_TABLE (" +
                COLUMN_ID + "," + COLUMN_ID_EXPENSE + "," + COLUMN_ID_PATTERN + "," + COLUMN_COSTPART + "," + COLUMN_COSTWORK + "," + COLUMN_NOTE +
                ") select " + COLUMN_ID + "," + COLUMN_ID_EXPENSE + "," + COLUMN_ID_PATTERN + "," + COLUMN_COSTPART + "," + COLUMN_COSTWORK + "," + COLUMN_NOTE +
                " from temp_table;")
        // Dropping temp_table lets a later DB_EXPPAT2_CREATE succeed.
        db.execSQL("drop table temp_table;")
    }
}
