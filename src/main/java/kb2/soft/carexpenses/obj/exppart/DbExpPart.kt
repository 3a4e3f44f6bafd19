/*
 * Defines the exp_part_table schema and its column names, and runs the create, drop, count and
 * version-17 rebuild statements on a database the caller hands in. Each row links an expense
 * (id_expense) to a part (id_part) and stores the costs, the in and out counts and an installed
 * flag.
 */
package kb2.soft.carexpenses.obj.exppart

import android.database.sqlite.SQLiteDatabase

object DbExpPart {
    const val DB_EXPPART_TABLE = "exp_part_table"
    /**
     * The column order here fixes the cursor indexes that ItemExpPart.readFields reads, from 0 for
     * _id to 8 for installed, so adding a column in the middle shifts them.
     */
    private const val DB_EXPPART_FIELDS = "_id integer primary key autoincrement," +
            " id_expense integer default 0," +
            " id_part integer default 0," +
            " comment text default ''," +
            " costpart float default 0," +
            " costwork float default 0,"+
            "count_in float default 0,"+
            " count_out float default 0,"+
            " installed integer default 0 "
    private const val DB_EXPPART_CREATE = "create table $DB_EXPPART_TABLE("+DB_EXPPART_FIELDS+");"
    /**
     * Same columns under the name temp_table, used only as a holding table inside onUpgrade_17.
     */
    private const val DB_EXPPART2_CREATE = "create table temp_table("+DB_EXPPART_FIELDS+");"

    const val COLUMN_ID = "_id"
    const val COLUMN_ID_EXPENSE = "id_expense"
    const val COLUMN_ID_PART = "id_part"
    const val COLUMN_COMMENT = "comment"
    const val COLUMN_COSTPART = "costpart"
    const val COLUMN_COSTWORK = "costwork"
    const val COLUMN_COUNT_IN = "count_in"
    const val COLUMN_COUNT_OUT = "count_out"
    const val COLUMN_INSTALLED = "installed"

    fun getEntryCount(db: SQLiteDatabase): Int {
        // Fetches every row with all columns only to read the count; an empty table gives 0.
        val cursor = db.query(DB_EXPPART_TABLE, null, null, null, null, null, null)
        val res = cursor.count
        cursor.close()
        return res
    }

    fun onDrop(db: SQLiteDatabase) {
        db.execSQL("drop table $DB_EXPPART_TABLE;")
    }

    fun onCreate(db: SQLiteDatabase) {
        db.execSQL(DB_EXPPART_CREATE)
    }

    /**
     * Rebuilds the table through temp_table: copy the rows out, recreate the table, copy them
     * back, then drop the copy. The first copy leaves out installed, so every row gets
     * temp_table's default of 0 and carries that value back.
     */
    fun onUpgrade_17(db: SQLiteDatabase) {
        db.execSQL(DB_EXPPART2_CREATE)
        db.execSQL("insert into temp_table (_id,id_expense,id_part,comment,costpart,costwork,count_in,count_out) select _id,id_expense,id_part,comment,costpart,costwork,count_in,count_out from $DB_EXPPART_TABLE;")
        db.execSQL("drop table $DB_EXPPART_TABLE;")
        db.execSQL(DB_EXPPART_CREATE)
        db.execSQL("insert into $DB_EXPPART_TABLE (_id,id_expense,id_part,comment,costpart,costwork,count_in,count_out,installed) select _id,id_expense,id_part,comment,costpart,costwork,count_in,count_out,installed from temp_table;")
        db.execSQL("drop table temp_table;")
    }
}
