/*
 * Holds the schema of the pattern table as SQL text, plus the statements that create, drop, count
 * and migrate it on a SQLiteDatabase the caller passes in. DB_PAT_FIELDS is the one column list
 * used by onCreate and by every upgrade step, so each step rebuilds the table in its current full
 * shape. Each onUpgrade_N copies rows into temp_table, drops pat_table, recreates it from
 * DB_PAT_CREATE, copies the rows back and drops temp_table. Columns that a step does not carry
 * over take their declared defaults.
 */
package kb2.soft.carexpenses.obj.pattern

import android.database.sqlite.SQLiteDatabase

object DbPattern {

    const val DB_PAT_TABLE = "pat_table"
    const val COLUMN_EXPENSE_TYPE = "expense_type"
    const val COLUMN_ID_VEHICLE = "vehicle"
    const val COLUMN_EVENT_SHOW = "event_show"
    const val COLUMN_FUEL_INCLUDES = "fuel_includes"
    const val COLUMN_EXPENSE_WHEN = "expense_when"
    const val COLUMN_PERIOD_DONE = "period_done"
    const val COLUMN_PERIOD_DATE_ONCE = "period_date_once"
    const val COLUMN_PERIOD_FROM_FIRST = "period_from_first"
    const val COLUMN_PERIOD_MILEAGE_ONCE = "period_mileage_once"
    const val COLUMN_COMMENT = "comment"
    const val COLUMN_ID_CATEGORY = "id_category"
    const val COLUMN_AVATAR = "avatar"
    const val COLUMN_PERIOD_TYPE = "period_type"
    const val COLUMN_ID = "_id"
    const val COLUMN_PERIOD_MILEAGE = "period_mileage"
    const val COLUMN_PERIOD_MONTH = "period_month"
    const val COLUMN_NAME = "name"

    /**
     * Counts rows by querying every column of every row and reading the cursor's count. The cursor
     * is closed before the count is returned, and an empty table gives 0.
     */
    fun getEntryCount(db: SQLiteDatabase): Int {
        val cursor = db.query(DB_PAT_TABLE, null, null, null, null, null, null)
        val count = cursor.count
        cursor.close()
        return count
    }

    /**
     * Every column except _id and id_category has a default, so an insert naming only some columns
     * fills the rest: expense_type becomes 1, name and comment become empty text, and every other
     * column becomes 0. period_month is a float, while the other period columns are integers.
     */
    private const val DB_PAT_FIELDS = COLUMN_ID + " integer primary key autoincrement, " +
            COLUMN_NAME + " text default '', " +
            COLUMN_COMMENT + " text default '', " +
            COLUMN_AVATAR + " integer default 0, " +
            COLUMN_ID_CATEGORY + " integer, " + COLUMN_PERIOD_TYPE + " integer default 0, " +
            COLUMN_PERIOD_MILEAGE + " integer default 0, " + COLUMN_PERIOD_MONTH + " float default 0, " +
            COLUMN_PERIOD_MILEAGE_ONCE + " integer default 0, " +
            COLUMN_PERIOD_DATE_ONCE + " integer default 0, " +
            COLUMN_EVENT_SHOW + " integer default 0, " +
            COLUMN_EXPENSE_WHEN + " integer default 0, " +
            COLUMN_EXPENSE_TYPE + " integer default 1, " +
            COLUMN_ID_VEHICLE + " integer default 0, " +
            COLUMN_FUEL_INCLUDES + " integer default 0, " +
            COLUMN_PERIOD_FROM_FIRST + " integer default 0, " +
            COLUMN_PERIOD_DONE + " integer default 0 "

    /**
     * Shared by onCreate and by each upgrade's recreate step, so a column added to DB_PAT_FIELDS
     * appears both in a freshly created table and after any upgrade step that runs.
     */
    private const val DB_PAT_CREATE = "create table $DB_PAT_TABLE($DB_PAT_FIELDS);"

    /**
     * The statement has no "if exists", so execSQL throws if pat_table is absent.
     */
    fun onDrop(db: SQLiteDatabase) {
        db.execSQL("drop table $DB_PAT_TABLE;")
    }

    fun onCreate(db: SQLiteDatabase) {
        db.execSQL(DB_PAT_CREATE)
    }

    /**
     * Carries only the ten columns _id through event_show from the old table. After this step
     * every row has expense_type 1, expense_when, id_vehicle, fuel_includes, period_from_first and
     * period_done 0, and comment empty. For example, a row with _id 7 and event_show 1 keeps both
     * values and gains fuel_includes 0.
     */
    fun onUpgrade_10(db: SQLiteDatabase) {
        // temp_table already has the full current column list, so the select from the old table
        // may name only columns that exist there. Creating it fails if a table named temp_table
        // already exists.
        val DB_PAT2_CREATE = "create table temp_table($DB_PAT_FIELDS);"
        db.execSQL(DB_PAT2_CREATE)
        // First pass: the ten named columns come from the old table, and every other column of
        // temp_table takes its default.
        db.execSQL("insert into temp_table (" + COLUMN_ID + "," + COLUMN_NAME + "," + COLUMN_AVATAR + "," + COLUMN_ID_CATEGORY + "," + COLUMN_PERIOD_TYPE + "," +
                COLUMN_PERIOD_MILEAGE + "," + COLUMN_PERIOD_MONTH + "," + COLUMN_PERIOD_MILEAGE_ONCE + "," +
                COLUMN_PERIOD_DATE_ONCE + "," + COLUMN_EVENT_SHOW + ") " +
                "select " + COLUMN_ID + "," + COLUMN_NAME + "," + COLUMN_AVATAR + "," + COLUMN_ID_CATEGORY + "," + COLUMN_PERIOD_TYPE + "," +
                COLUMN_PERIOD_MILEAGE + "," + COLUMN_PERIOD_MONTH + "," + COLUMN_PERIOD_MILEAGE_ONCE + "," +
                COLUMN_PERIOD_DATE_ONCE + "," + COLUMN_EVENT_SHOW + " from " + DB_PAT_TABLE + ";")
        // Dropping and recreating gives pat_table the full column list of DB_PAT_CREATE, whatever
        // shape it had before.
        db.execSQL("drop table $DB_PAT_TABLE;")
        db.execSQL(DB_PAT_CREATE)
        // Second pass names four more columns than the first. Those four hold the defaults
        // temp_table just gave them, so expense_type comes back as 1 and the other three as 0.
        // Naming _id in both passes keeps each row's id value, and autoincrement only assigns ids
        // to later inserts.
        db.execSQL("insert into $DB_PAT_TABLE (" + COLUMN_ID + "," + COLUMN_NAME + "," + COLUMN_AVATAR + "," + COLUMN_ID_CATEGORY + "," + COLUMN_PERIOD_TYPE + "," +
                COLUMN_PERIOD_MILEAGE + "," + COLUMN_PERIOD_MONTH + "," + COLUMN_PERIOD_MILEAGE_ONCE + "," +
                COLUMN_PERIOD_DATE_ONCE + "," + COLUMN_EVENT_SHOW + "," +
                COLUMN_EXPENSE_WHEN + "," + COLUMN_EXPENSE_TYPE + "," + COLUMN_ID_VEHICLE + "," +
                COLUMN_FUEL_INCLUDES + ") " +
                "select " + COLUMN_ID + "," + COLUMN_NAME + "," + COLUMN_AVATAR + "," + COLUMN_ID_CATEGORY + "," + COLUMN_PERIOD_TYPE + "," +
                COLUMN_PERIOD_MILEAGE + "," + COLUMN_PERIOD_MONTH + "," + COLUMN_PERIOD_MILEAGE_ONCE + "," +
                COLUMN_PERIOD_DATE_ONCE + "," + COLUMN_EVENT_SHOW + "," +
                COLUMN_EXPENSE_WHEN + "," + COLUMN_EXPENSE_TYPE + "," + COLUMN_ID_VEHICLE + "," +
                COLUMN_FUEL_INCLUDES + " from temp_table;")
        // Removing temp_table lets the next upgrade step create it again under the same name.
        db.execSQL("drop table temp_table;")
    }

    /**
     * Same rebuild as onUpgrade_10, but it reads fourteen columns, up to fuel_includes, from the
     * old table and writes fifteen back. As a result period_from_first returns as its default 0 on
     * every row, and period_done and comment also take their defaults.
     */
    fun onUpgrade_12(db: SQLiteDatabase) {
        val DB_PAT2_CREATE = "create table temp_table($DB_PAT_FIELDS);"
        db.execSQL(DB_PAT2_CREATE)
        // The old table must already have expense_when, expense_type, id_vehicle and
        // fuel_includes, or this select fails.
        db.execSQL("insert into temp_table (" + COLUMN_ID + "," + COLUMN_NAME + "," + COLUMN_AVATAR + "," + COLUMN_ID_CATEGORY + "," + COLUMN_PERIOD_TYPE + "," +
                COLUMN_PERIOD_MILEAGE + "," + COLUMN_PERIOD_MONTH + "," + COLUMN_PERIOD_MILEAGE_ONCE + "," +
                COLUMN_PERIOD_DATE_ONCE + "," + COLUMN_EVENT_SHOW + "," +
                COLUMN_EXPENSE_WHEN + "," + COLUMN_EXPENSE_TYPE + "," + COLUMN_ID_VEHICLE + "," +
                COLUMN_FUEL_INCLUDES + ") " +
                "select " + COLUMN_ID + "," + COLUMN_NAME + "," + COLUMN_AVATAR + "," + COLUMN_ID_CATEGORY + "," + COLUMN_PERIOD_TYPE + "," +
                COLUMN_PERIOD_MILEAGE + "," + COLUMN_PERIOD_MONTH + "," + COLUMN_PERIOD_MILEAGE_ONCE + "," +
                COLUMN_PERIOD_DATE_ONCE + "," + COLUMN_EVENT_SHOW + "," +
                COLUMN_EXPENSE_WHEN + "," + COLUMN_EXPENSE_TYPE + "," + COLUMN_ID_VEHICLE + "," +
                COLUMN_FUEL_INCLUDES + " from " + DB_PAT_TABLE + ";")
        db.execSQL("drop table $DB_PAT_TABLE;")
        db.execSQL(DB_PAT_CREATE)
        // period_from_first is taken from temp_table, where the first pass left it at 0.
        db.execSQL("insert into $DB_PAT_TABLE (" + COLUMN_ID + "," + COLUMN_NAME + "," + COLUMN_AVATAR + "," + COLUMN_ID_CATEGORY + "," + COLUMN_PERIOD_TYPE + "," +
                COLUMN_PERIOD_MILEAGE + "," + COLUMN_PERIOD_MONTH + "," + COLUMN_PERIOD_MILEAGE_ONCE + "," +
                COLUMN_PERIOD_DATE_ONCE + "," + COLUMN_EVENT_SHOW + "," +
                COLUMN_EXPENSE_WHEN + "," + COLUMN_EXPENSE_TYPE + "," + COLUMN_ID_VEHICLE + "," +
                COLUMN_FUEL_INCLUDES + "," + COLUMN_PERIOD_FROM_FIRST + ") " +
                "select " + COLUMN_ID + "," + COLUMN_NAME + "," + COLUMN_AVATAR + "," + COLUMN_ID_CATEGORY + "," + COLUMN_PERIOD_TYPE + "," +
                COLUMN_PERIOD_MILEAGE + "," + COLUMN_PERIOD_MONTH + "," + COLUMN_PERIOD_MILEAGE_ONCE + "," +
                COLUMN_PERIOD_DATE_ONCE + "," + COLUMN_EVENT_SHOW + "," +
                COLUMN_EXPENSE_WHEN + "," + COLUMN_EXPENSE_TYPE + "," + COLUMN_ID_VEHICLE + "," +
                COLUMN_FUEL_INCLUDES + "," + COLUMN_PERIOD_FROM_FIRST + " from temp_table;")
        db.execSQL("drop table temp_table;")
    }

    /**
     * Reads fifteen columns, up to period_from_first, and writes sixteen back. period_done is
     * added and comes back as 0 on every row, while comment still takes its default.
     */
    fun onUpgrade_14(db: SQLiteDatabase) {
        val DB_PAT2_CREATE = "create table temp_table($DB_PAT_FIELDS);"
        db.execSQL(DB_PAT2_CREATE)
        // The old table must already have period_from_first for this select to succeed.
        db.execSQL("insert into temp_table (" + COLUMN_ID + "," + COLUMN_NAME + "," + COLUMN_AVATAR + "," + COLUMN_ID_CATEGORY + "," + COLUMN_PERIOD_TYPE + "," +
                COLUMN_PERIOD_MILEAGE + "," + COLUMN_PERIOD_MONTH + "," + COLUMN_PERIOD_MILEAGE_ONCE + "," +
                COLUMN_PERIOD_DATE_ONCE + "," + COLUMN_EVENT_SHOW + "," +
                COLUMN_EXPENSE_WHEN + "," + COLUMN_EXPENSE_TYPE + "," + COLUMN_ID_VEHICLE + "," +
                COLUMN_FUEL_INCLUDES + "," + COLUMN_PERIOD_FROM_FIRST + ") " +
                "select " + COLUMN_ID + "," + COLUMN_NAME + "," + COLUMN_AVATAR + "," + COLUMN_ID_CATEGORY + "," + COLUMN_PERIOD_TYPE + "," +
                COLUMN_PERIOD_MILEAGE + "," + COLUMN_PERIOD_MONTH + "," + COLUMN_PERIOD_MILEAGE_ONCE + "," +
                COLUMN_PERIOD_DATE_ONCE + "," + COLUMN_EVENT_SHOW + "," +
                COLUMN_EXPENSE_WHEN + "," + COLUMN_EXPENSE_TYPE + "," + COLUMN_ID_VEHICLE + "," +
                COLUMN_FUEL_INCLUDES + "," + COLUMN_PERIOD_FROM_FIRST + " from " + DB_PAT_TABLE + ";")
        db.execSQL("drop table $DB_PAT_TABLE;")
        db.execSQL(DB_PAT_CREATE)
        // period_done is copied from temp_table, where the first pass left it at its default 0.
        db.execSQL("insert into $DB_PAT_TABLE (" + COLUMN_ID + "," + COLUMN_NAME + "," + COLUMN_AVATAR + "," + COLUMN_ID_CATEGORY + "," + COLUMN_PERIOD_TYPE + "," +
                COLUMN_PERIOD_MILEAGE + "," + COLUMN_PERIOD_MONTH + "," + COLUMN_PERIOD_MILEAGE_ONCE + "," +
                COLUMN_PERIOD_DATE_ONCE + "," + COLUMN_EVENT_SHOW + "," +
                COLUMN_EXPENSE_WHEN + "," + COLUMN_EXPENSE_TYPE + "," + COLUMN_ID_VEHICLE + "," +
                COLUMN_FUEL_INCLUDES + "," + COLUMN_PERIOD_FROM_FIRST + "," +
                COLUMN_PERIOD_DONE + ") " +
                "select " + COLUMN_ID + "," + COLUMN_NAME + "," + COLUMN_AVATAR + "," + COLUMN_ID_CATEGORY + "," + COLUMN_PERIOD_TYPE + "," +
                COLUMN_PERIOD_MILEAGE + "," + COLUMN_PERIOD_MONTH + "," + COLUMN_PERIOD_MILEAGE_ONCE + "," +
                COLUMN_PERIOD_DATE_ONCE + "," + COLUMN_EVENT_SHOW + "," +
                COLUMN_EXPENSE_WHEN + "," + COLUMN_EXPENSE_TYPE + "," + COLUMN_ID_VEHICLE + "," +
                COLUMN_FUEL_INCLUDES + "," + COLUMN_PERIOD_FROM_FIRST + "," +
                COLUMN_PERIOD_DONE + " from temp_table;")
        db.execSQL("drop table temp_table;")
    }

    /**
     * Reads the sixteen columns other than comment and writes all seventeen back. After this step
     * every column of pat_table is named in the copy-back, so no row keeps a default from the
     * rebuild except comment.
     */
    fun onUpgrade_23(db: SQLiteDatabase) {
        val DB_PAT2_CREATE = "create table temp_table($DB_PAT_FIELDS);"
        db.execSQL(DB_PAT2_CREATE)
        // comment is not in this select, so temp_table fills it with its default empty text.
        db.execSQL("insert into temp_table (" + COLUMN_ID + "," + COLUMN_NAME + "," + COLUMN_AVATAR + "," + COLUMN_ID_CATEGORY + "," + COLUMN_PERIOD_TYPE + "," +
                COLUMN_PERIOD_MILEAGE + "," + COLUMN_PERIOD_MONTH + "," + COLUMN_PERIOD_MILEAGE_ONCE + "," +
                COLUMN_PERIOD_DATE_ONCE + "," + COLUMN_EVENT_SHOW + "," +
                COLUMN_EXPENSE_WHEN + "," + COLUMN_EXPENSE_TYPE + "," + COLUMN_ID_VEHICLE + "," +
                COLUMN_FUEL_INCLUDES + "," + COLUMN_PERIOD_FROM_FIRST + "," + COLUMN_PERIOD_DONE + ") " +
                "select " + COLUMN_ID + "," + COLUMN_NAME + "," + COLUMN_AVATAR + "," + COLUMN_ID_CATEGORY + "," + COLUMN_PERIOD_TYPE + "," +
                COLUMN_PERIOD_MILEAGE + "," + COLUMN_PERIOD_MONTH + "," + COLUMN_PERIOD_MILEAGE_ONCE + "," +
                COLUMN_PERIOD_DATE_ONCE + "," + COLUMN_EVENT_SHOW + "," +
                COLUMN_EXPENSE_WHEN + "," + COLUMN_EXPENSE_TYPE + "," + COLUMN_ID_VEHICLE + "," +
                COLUMN_FUEL_INCLUDES + "," + COLUMN_PERIOD_FROM_FIRST + "," + COLUMN_PERIOD_DONE + " from " + DB_PAT_TABLE + ";")
        db.execSQL("drop table $DB_PAT_TABLE;")
        db.execSQL(DB_PAT_CREATE)
        // comment is copied from temp_table, so every row ends with empty comment text. The other
        // sixteen values return as read from the old table.
        db.execSQL("insert into $DB_PAT_TABLE (" + COLUMN_ID + "," + COLUMN_NAME + "," + COLUMN_COMMENT + "," + COLUMN_AVATAR + "," + COLUMN_ID_CATEGORY + "," + COLUMN_PERIOD_TYPE + "," +
                COLUMN_PERIOD_MILEAGE + "," + COLUMN_PERIOD_MONTH + "," + COLUMN_PERIOD_MILEAGE_ONCE + "," +
                COLUMN_PERIOD_DATE_ONCE + "," + COLUMN_EVENT_SHOW + "," +
                COLUMN_EXPENSE_WHEN + "," + COLUMN_EXPENSE_TYPE + "," + COLUMN_ID_VEHICLE + "," +
                COLUMN_FUEL_INCLUDES + "," + COLUMN_PERIOD_FROM_FIRST + "," +
                COLUMN_PERIOD_DONE + ") " +
                "select " + COLUMN_ID + "," + COLUMN_NAME + "," + COLUMN_COMMENT + "," + COLUMN_AVATAR + "," + COLUMN_ID_CATEGORY + "," + COLUMN_PERIOD_TYPE + "," +
                COLUMN_PERIOD_MILEAGE + "," + COLUMN_PERIOD_MONTH + "," + COLUMN_PERIOD_MILEAGE_ONCE + "," +
                COLUMN_PERIOD_DATE_ONCE + "," + COLUMN_EVENT_SHOW + "," +
                COLUMN_EXPENSE_WHEN + "," + COLUMN_EXPENSE_TYPE + "," + COLUMN_ID_VEHICLE + "," +
                COLUMN_FUEL_INCLUDES + "," + COLUMN_PERIOD_FROM_FIRST + "," +
                COLUMN_PERIOD_DONE + " from temp_table;")
        // Leaves only pat_table behind, in the shape given by DB_PAT_FIELDS.
        db.execSQL("drop table temp_table;")
    }

}
