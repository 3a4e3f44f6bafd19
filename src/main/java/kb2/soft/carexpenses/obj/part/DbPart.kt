/*
 * Holds the SQLite schema of the part table and its create, drop and upgrade steps. Each upgrade
 * step rebuilds the table through temp_table. It creates temp_table with the current full field
 * list, copies in the columns the older schema had, drops and recreates the part table, copies
 * everything back, then drops temp_table. Any column not copied takes its declared default, mostly
 * 0 or ''. Most steps first ask isTableExists so that an absent part table leaves temp_table empty
 * instead of failing the copy.
 */
package kb2.soft.carexpenses.obj.part

import android.database.sqlite.SQLiteDatabase

object DbPart {
    const val DB_PART_TABLE = "part_table"

    const val COLUMN_ID = "_id"
    const val COLUMN_ID_VEHICLE = "vehicle"
    const val COLUMN_ID_CATEGORY = "id_category"
    const val COLUMN_BASIC_MILEAGE = "basic_mileage"
    /**
     * The misspelt column name matches the SQL text in DB_PART_FIELDS and in every upgrade step,
     * so a change must be made in all of them together.
     */
    const val COLUMN_INSTALLED_AT_PURCHASE = "installed_at_puchase"
    const val COLUMN_TOTAL_MILEAGE = "total_mileage"
    const val COLUMN_SHOW_AT_EVENTS_ALWAYS = "show_at_events_always"
    const val COLUMN_DEPRECATION = "deprecation"
    const val COLUMN_NAME = "name"
    const val COLUMN_COMMENT = "comment"
    const val COLUMN_AVATAR = "avatar"
    const val COLUMN_REUSABLE = "reusable"
    const val COLUMN_RECYCLE_MILEAGE = "recycle_mileage"

    /**
     * The part table and temp_table are both created from this list, so they always have identical
     * columns, and copying back between them never loses a column.
     */
    private const val DB_PART_FIELDS = "_id integer primary key autoincrement, " +
            "vehicle integer, " +
            "id_category integer, " +
            "name text default '', " +
            "comment text default '',avatar integer default 0," +
            "reusable integer default 0," +
            "recycle_mileage integer default 0," +
            "basic_mileage integer default 0, " +
            "installed_at_puchase integer default 0, " +
            "show_at_events_always integer default 0, " +
            "total_mileage integer default 0, " +
            "deprecation integer default 0 "

    private const val DB_PART_CREATE = "create table " + DB_PART_TABLE + "(" + DB_PART_FIELDS + ");"
    /**
     * The temp table name is fixed, so a temp_table left over from an interrupted upgrade makes
     * this create fail.
     */
    private const val DB_PART2_CREATE = "create table temp_table(" + DB_PART_FIELDS + ");"

    fun onDrop(db: SQLiteDatabase) {
        // There is no "if exists" here, so this throws if the table is missing.
        db.execSQL("drop table $DB_PART_TABLE;")
    }

    fun onCreate(db: SQLiteDatabase) {
        db.execSQL(DB_PART_CREATE)
    }

    /**
     * Returns false for a null database or when sqlite_master has no row for the part table.
     */
    private fun isTableExists(db: SQLiteDatabase?): Boolean {
        if (db != null) {
            val cursor = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = '$DB_PART_TABLE'", null)
            if (cursor.count > 0) {
                cursor.close()
                return true
            }
            cursor.close()
        }
        return false
    }

    fun onUpgrade_28(db: SQLiteDatabase) {
        db.execSQL(DB_PART2_CREATE)
        if (isTableExists(db)) db.execSQL("insert into temp_table (_id,vehicle,name,comment,avatar,reusable,recycle_mileage,basic_mileage,installed_at_puchase,show_at_events_always,total_mileage,deprecation) select _id,vehicle,name,comment,avatar,reusable,recycle_mileage,basic_mileage,installed_at_puchase,show_at_events_always,total_mileage,deprecation from $DB_PART_TABLE;")

        // Unlike the other steps, this drop tolerates a missing table, so the rebuild still
        // completes when the part table was never created.
        db.execSQL("drop table if exists $DB_PART_TABLE;")
        db.execSQL(DB_PART_CREATE)
        // The column list is the whole schema except id_category, which the earlier copy into
        // temp_table also leaves out.
        db.execSQL("insert into $DB_PART_TABLE (_id,vehicle,name,comment,avatar,reusable,recycle_mileage,basic_mileage,installed_at_puchase,show_at_events_always,total_mileage,deprecation) select _id,vehicle,name,comment,avatar,reusable,recycle_mileage,basic_mileage,installed_at_puchase,show_at_events_always,total_mileage,deprecation from temp_table;")
        db.execSQL("drop table temp_table;")
    }

    fun onUpgrade_27(db: SQLiteDatabase) {
        db.execSQL(DB_PART2_CREATE)
        // show_at_events_always is not read from the old table, so temp_table fills it with its
        // default 0.
        if (isTableExists(db)) db.execSQL("insert into temp_table (_id,vehicle,name,comment,avatar,reusable,recycle_mileage,basic_mileage,installed_at_puchase,total_mileage,deprecation) select _id,vehicle,name,comment,avatar,reusable,recycle_mileage,basic_mileage,installed_at_puchase,total_mileage,deprecation from $DB_PART_TABLE;")

        db.execSQL("drop table $DB_PART_TABLE;")
        db.execSQL(DB_PART_CREATE)
        // That 0 is then copied back, so every existing part starts with show_at_events_always =
        // 0.
        db.execSQL("insert into $DB_PART_TABLE (_id,vehicle,name,comment,avatar,reusable,recycle_mileage,basic_mileage,installed_at_puchase,show_at_events_always,total_mileage,deprecation) select _id,vehicle,name,comment,avatar,reusable,recycle_mileage,basic_mileage,installed_at_puchase,show_at_events_always,total_mileage,deprecation from temp_table;")
        db.execSQL("drop table temp_table;")
    }

    fun onUpgrade_26(db: SQLiteDatabase) {
        db.execSQL(DB_PART2_CREATE)
        // Only nine columns come across; in temp_table, total_mileage and deprecation take their
        // default 0.
        if (isTableExists(db)) db.execSQL("insert into temp_table (_id,vehicle,name,comment,avatar,reusable,recycle_mileage,basic_mileage,installed_at_puchase) select _id,vehicle,name,comment,avatar,reusable,recycle_mileage,basic_mileage,installed_at_puchase from $DB_PART_TABLE;")

        db.execSQL("drop table $DB_PART_TABLE;")
        db.execSQL(DB_PART_CREATE)
        // For example, a part with basic_mileage 5000 keeps 5000, but comes back with
        // total_mileage 0 and deprecation 0.
        db.execSQL("insert into $DB_PART_TABLE (_id,vehicle,name,comment,avatar,reusable,recycle_mileage,basic_mileage,installed_at_puchase,total_mileage,deprecation) select _id,vehicle,name,comment,avatar,reusable,recycle_mileage,basic_mileage,installed_at_puchase,total_mileage,deprecation from temp_table;")
        db.execSQL("drop table temp_table;")
    }

    fun onUpgrade_25(db: SQLiteDatabase) {
        db.execSQL(DB_PART2_CREATE)
        // installed_at_puchase and basic_mileage are not read from the old table, so both are 0 in
        // temp_table.
        if (isTableExists(db)) db.execSQL("insert into temp_table (_id,vehicle,name,comment,avatar,reusable,recycle_mileage) select _id,vehicle,name,comment,avatar,reusable,recycle_mileage from $DB_PART_TABLE;")

        db.execSQL("drop table $DB_PART_TABLE;")
        db.execSQL(DB_PART_CREATE)
        // installed_at_puchase is copied back from temp_table, where it holds the default 0;
        // basic_mileage is not listed and also takes its default 0.
        db.execSQL("insert into $DB_PART_TABLE (_id,vehicle,name,comment,avatar,reusable,recycle_mileage,installed_at_puchase) select _id,vehicle,name,comment,avatar,reusable,recycle_mileage,installed_at_puchase from temp_table;")
        db.execSQL("drop table temp_table;")
    }

    fun onUpgrade_17(db: SQLiteDatabase) {
        db.execSQL(DB_PART2_CREATE)
        // There is no existence check here, so this step throws if the part table is missing.
        db.execSQL("insert into temp_table (_id,vehicle,name,comment,avatar) select _id,vehicle,name,comment,avatar from $DB_PART_TABLE;")

        db.execSQL("drop table $DB_PART_TABLE;")
        db.execSQL(DB_PART_CREATE)
        // reusable, recycle_mileage and basic_mileage were never filled in temp_table, so they
        // reach the new table as their defaults of 0.
        db.execSQL("insert into $DB_PART_TABLE (_id,vehicle,name,comment,avatar,reusable,recycle_mileage,basic_mileage) select _id,vehicle,name,comment,avatar,reusable,recycle_mileage,basic_mileage from temp_table;")
        db.execSQL("drop table temp_table;")
    }
}
