/*
 * Holds the schema of the refill table and the SQL that creates, drops, counts and rebuilds it on
 * an SQLiteDatabase. Both create statements are built from one field list, so rec_table and the
 * staging temp_table share every column and default. Each onUpgrade method rebuilds rec_table the
 * same way: it copies the listed columns into temp_table, drops rec_table, recreates it from the
 * current field list, copies the rows back and drops temp_table. A column left out of a copy is
 * filled from its declared default, so the column lists in each method decide which stored values
 * survive.
 */
package kb2.soft.carexpenses.obj.refill

import android.database.sqlite.SQLiteDatabase

object DbRefill {
    const val DB_REC_TABLE = "rec_table"
    /**
     * Every column except _id has a default: 0 for numbers, '' for text and 1 for mil_coef. A row
     * inserted without one of these columns still gets a value; for example, a copy that skipped
     * mil_coef would leave it at 1.
     */
    private const val DB_REC_FIELDS = "_id integer primary key autoincrement, date integer default 0," +
            "vehicle integer default 0," +
            "note text default '',mileage integer default 0,volume float default 0," +
            "volumecost float default 0,cost float default 0,type text default ''," +
            "id_fueltype integer default 0,mark integer default 0,mileageadd integer default 0," +
            "current_tank integer default 0," +
            "used_tank integer default 0," +
            "tankvolume float default 0," +
            "volumemileage float default 0,costmileage float default 0," +
            "volumemileage_1 float default 0,costmileage_1 float default 0," +
            "mil_coef float default 1,missed integer default 0"
    private val DB_REC_CREATE = StringBuilder()
            .append("create table ").append(DB_REC_TABLE).append("(")
            .append(DB_REC_FIELDS).append(");").toString()
    /**
     * Staging table with exactly the columns of rec_table. The upgrade methods spell the name
     * temp_table in their own SQL, so both spellings must stay the same.
     */
    private val DB_REC2_CREATE = StringBuilder()
            .append("create table temp_table").append("(")
            .append(DB_REC_FIELDS).append(");").toString()

    /**
     * These strings must match the column names in DB_REC_FIELDS. Some differ from their constant
     * names, as COLUMN_TANK_REST is tankvolume and COLUMN_VOLUMEMILEAGE_0 is volumemileage.
     */
    const val COLUMN_ID = "_id"
    const val COLUMN_DATE = "date"
    const val COLUMN_ID_VEHICLE = "vehicle"
    const val COLUMN_NOTE = "note"
    const val COLUMN_MILEAGE = "mileage"
    const val COLUMN_VOLUME = "volume"
    const val COLUMN_VOLUMECOST = "volumecost"
    const val COLUMN_COST = "cost"
    const val COLUMN_TYPE = "type"
    const val COLUMN_ID_FUELTYPE = "id_fueltype"
    const val COLUMN_MARK = "mark"
    const val COLUMN_MILEAGEADD = "mileageadd"
    const val COLUMN_CURRENT_TANK = "current_tank"
    const val COLUMN_USED_TANK = "used_tank"
    const val COLUMN_TANK_REST = "tankvolume"
    const val COLUMN_VOLUMEMILEAGE_0 = "volumemileage"
    const val COLUMN_COSTMILEAGE_0 = "costmileage"
    const val COLUMN_VOLUMEMILEAGE_1 = "volumemileage_1"
    const val COLUMN_COSTMILEAGE_1 = "costmileage_1"
    const val COLUMN_MIL_COEF = "mil_coef"
    const val COLUMN_MISSED = "missed"

    /**
     * Selects every row and column and returns the cursor's row count, which is 0 for an empty
     * table. The cursor is closed before the count is returned.
     */
    fun getEntryCount(db: SQLiteDatabase): Int {
        val cursor = db.query(DB_REC_TABLE, null, null, null, null, null, null)
        val count = cursor.count
        cursor.close()
        return count
    }

    /**
     * The table must exist, because the statement has no if exists clause and SQLite raises an
     * error when the table is missing.
     */
    fun onDrop(db: SQLiteDatabase) {
        db.execSQL("drop table $DB_REC_TABLE;")
    }

    fun onCreate(db: SQLiteDatabase) {
        db.execSQL(DB_REC_CREATE)
    }

    /**
     * Rebuild in which the old table is read without used_tank. temp_table fills that column with
     * its default 0, and the copy back writes that 0 into every row, while id_fueltype and the
     * other listed columns keep their values.
     */
    fun onUpgrade_29(db: SQLiteDatabase) {
        db.execSQL(DB_REC2_CREATE)
        // The select names only columns that must already exist in the old rec_table. If one is
        // missing, SQLite rejects the statement, and the exception stops the rebuild before the
        // drop runs.
        db.execSQL("insert into temp_table " +
                "(_id,date,vehicle,note,mileage,volume,volumecost,cost,type,id_fueltype," +
                "mark,mileageadd,current_tank,tankvolume,volumemileage,costmileage," +
                "volumemileage_1,costmileage_1,mil_coef,missed) " +
                "select " +
                "_id,date,vehicle,note,mileage,volume,volumecost,cost,type,id_fueltype," +
                "mark,mileageadd,current_tank,tankvolume,volumemileage,costmileage," +
                "volumemileage_1,costmileage_1,mil_coef,missed from $DB_REC_TABLE;")
        // Dropping and recreating rec_table brings it to the current column list. Until the next
        // insert finishes, the rows exist only in temp_table.
        db.execSQL("drop table $DB_REC_TABLE;")
        db.execSQL(DB_REC_CREATE)
        // _id is copied explicitly in both directions, so each row keeps its id.
        db.execSQL("insert into $DB_REC_TABLE " +
                "(_id,date,vehicle,note,mileage,volume,volumecost,cost,type,id_fueltype," +
                "mark,mileageadd,current_tank,used_tank,tankvolume,volumemileage,costmileage," +
                "volumemileage_1,costmileage_1,mil_coef,missed) " +
                "select " +
                "_id,date,vehicle,note,mileage,volume,volumecost,cost,type,id_fueltype," +
                "mark,mileageadd,current_tank,used_tank,tankvolume,volumemileage,costmileage," +
                "volumemileage_1,costmileage_1,mil_coef,missed from temp_table;")
        // temp_table has to be dropped here, because the next rebuild creates it again with a
        // plain create table, which fails if the table still exists.
        db.execSQL("drop table temp_table;")
    }

    /**
     * Rebuild for an old table without id_fueltype. The first copy skips that column, temp_table
     * sets it to 0, and the copy back carries the 0 into rec_table. used_tank is in neither list,
     * so it also takes its default.
     */
    fun onUpgrade_26(db: SQLiteDatabase) {
        db.execSQL(DB_REC2_CREATE)
        db.execSQL("insert into temp_table " +
                "(_id,date,vehicle,note,mileage,volume,volumecost,cost,type," +
                "mark,mileageadd,current_tank,tankvolume,volumemileage,costmileage," +
                "volumemileage_1,costmileage_1,mil_coef,missed) " +
                "select " +
                "_id,date,vehicle,note,mileage,volume,volumecost,cost,type," +
                "mark,mileageadd,current_tank,tankvolume,volumemileage,costmileage," +
                "volumemileage_1,costmileage_1,mil_coef,missed from $DB_REC_TABLE;")
        db.execSQL("drop table $DB_REC_TABLE;")
        db.execSQL(DB_REC_CREATE)
        db.execSQL("insert into $DB_REC_TABLE " +
                "(_id,date,vehicle,note,mileage,volume,volumecost,cost,type,id_fueltype," +
                "mark,mileageadd,current_tank,tankvolume,volumemileage,costmileage," +
                "volumemileage_1,costmileage_1,mil_coef,missed) " +
                "select " +
                "_id,date,vehicle,note,mileage,volume,volumecost,cost,type,id_fueltype," +
                "mark,mileageadd,current_tank,tankvolume,volumemileage,costmileage," +
                "volumemileage_1,costmileage_1,mil_coef,missed from temp_table;")
        db.execSQL("drop table temp_table;")
    }

    /**
     * Both copies use the same list, which leaves out id_fueltype and used_tank. The rebuild keeps
     * every listed value and gives those two columns their defaults; for example, a row with cost
     * 40.5 comes back with cost 40.5 and id_fueltype 0.
     */
    fun onUpgrade_23(db: SQLiteDatabase) {
        db.execSQL(DB_REC2_CREATE)
        db.execSQL("insert into temp_table " +
                "(_id,date,vehicle,note,mileage,volume,volumecost,cost,type," +
                "mark,mileageadd,current_tank,tankvolume,volumemileage,costmileage," +
                "volumemileage_1,costmileage_1,mil_coef,missed) " +
                "select " +
                "_id,date,vehicle,note,mileage,volume,volumecost,cost,type," +
                "mark,mileageadd,current_tank,tankvolume,volumemileage,costmileage," +
                "volumemileage_1,costmileage_1,mil_coef,missed from $DB_REC_TABLE;")
        db.execSQL("drop table $DB_REC_TABLE;")
        db.execSQL(DB_REC_CREATE)
        db.execSQL("insert into $DB_REC_TABLE " +
                "(_id,date,vehicle,note,mileage,volume,volumecost,cost,type," +
                "mark,mileageadd,current_tank,tankvolume,volumemileage,costmileage," +
                "volumemileage_1,costmileage_1,mil_coef,missed) " +
                "select " +
                "_id,date,vehicle,note,mileage,volume,volumecost,cost,type," +
                "mark,mileageadd,current_tank,tankvolume,volumemileage,costmileage," +
                "volumemileage_1,costmileage_1,mil_coef,missed from temp_table;")
        db.execSQL("drop table temp_table;")
    }

    /**
     * Neither copy names missed, id_fueltype or used_tank, so all three read 0 after the rebuild.
     * mil_coef and the other listed columns keep their stored values.
     */
    fun onUpgrade_11(db: SQLiteDatabase) {
        db.execSQL(DB_REC2_CREATE)
        db.execSQL("insert into temp_table " +
                "(_id,date,vehicle,note,mileage,volume,volumecost,cost,type," +
                "mark,mileageadd,current_tank,tankvolume,volumemileage,costmileage," +
                "volumemileage_1,costmileage_1,mil_coef) " +
                "select " +
                "_id,date,vehicle,note,mileage,volume,volumecost,cost,type," +
                "mark,mileageadd,current_tank,tankvolume,volumemileage,costmileage," +
                "volumemileage_1,costmileage_1,mil_coef from $DB_REC_TABLE;")
        db.execSQL("drop table $DB_REC_TABLE;")
        db.execSQL(DB_REC_CREATE)
        db.execSQL("insert into $DB_REC_TABLE " +
                "(_id,date,vehicle,note,mileage,volume,volumecost,cost,type," +
                "mark,mileageadd,current_tank,tankvolume,volumemileage,costmileage," +
                "volumemileage_1,costmileage_1,mil_coef) " +
                "select " +
                "_id,date,vehicle,note,mileage,volume,volumecost,cost,type," +
                "mark,mileageadd,current_tank,tankvolume,volumemileage,costmileage," +
                "volumemileage_1,costmileage_1,mil_coef from temp_table;")
        db.execSQL("drop table temp_table;")
    }

    /**
     * The old table is read without missed, and the copy back takes missed from temp_table, where
     * it holds the default 0. The result is the same as leaving missed out, and id_fueltype and
     * used_tank also take their defaults.
     */
    fun onUpgrade_12(db: SQLiteDatabase) {
        db.execSQL(DB_REC2_CREATE)
        db.execSQL("insert into temp_table " +
                "(_id,date,vehicle,note,mileage,volume,volumecost,cost,type,mark," +
                "mileageadd,current_tank,tankvolume," +
                "volumemileage,costmileage,volumemileage_1,costmileage_1,mil_coef) " +
                "select " +
                "_id,date,vehicle,note,mileage,volume,volumecost,cost,type,mark," +
                "mileageadd,current_tank,tankvolume," +
                "volumemileage,costmileage,volumemileage_1,costmileage_1,mil_coef from $DB_REC_TABLE;")
        db.execSQL("drop table $DB_REC_TABLE;")
        db.execSQL(DB_REC_CREATE)
        db.execSQL("insert into $DB_REC_TABLE " +
                "(_id,date,vehicle,note,mileage,volume,volumecost,cost,type,mark," +
                "mileageadd,current_tank,tankvolume," +
                "volumemileage,costmileage,volumemileage_1,costmileage_1,mil_coef,missed) " +
                "select _id,date,vehicle,note,mileage,volume,volumecost,cost,type,mark," +
                "mileageadd,current_tank,tankvolume," +
                "volumemileage,costmileage,volumemileage_1,costmileage_1,mil_coef,missed " +
                "from temp_table;")
        db.execSQL("drop table temp_table;")
    }
}
