/*
 * Defines the SQLite schema for the vehicle table and the statements that create, drop, count and
 * migrate it. Column names are public constants for building queries. The column definitions and
 * defaults live in one private string shared by veh_table and a scratch table named temp_table.
 * Each onUpgrade_N method rebuilds the table in the same order: copy the old columns into
 * temp_table, drop veh_table, recreate it from the current definition, copy the rows back, then
 * drop temp_table. Columns a step does not read from the old table end up holding their declared
 * defaults, and the methods keep no state between calls.
 */
package kb2.soft.carexpenses.obj.vehicle

import android.database.sqlite.SQLiteDatabase

/**
 * A stateless singleton: every member is a compile-time constant or a function that works only on
 * the SQLiteDatabase passed to it, so the object needs no setup before use.
 */
object DbVehicle {

    // db table
    const val DB_VEH_TABLE = "veh_table"

    // db fields
    const val COLUMN_ID = "_id"
    /**
     * Name and comment are text columns defaulting to '', and avatar is an integer defaulting to
     * 0. Every upgrade method copies all three from the old table, so their values survive each
     * rebuild.
     */
    const val COLUMN_NAME = "name"
    const val COLUMN_COMMENT = "comment"
    const val COLUMN_AVATAR = "avatar"

    /**
     * Unit and currency settings. All are integers defaulting to 0, except currency, which is text
     * defaulting to ''. Every upgrade method reads all six from the old table, so stored values
     * carry through unchanged.
     */
    const val COLUMN_MIL_UNIT = "mil_unit"
    const val COLUMN_VOL_UNIT = "vol_unit"
    const val COLUMN_VOLMIL_UNIT = "volmil_unit"
    const val COLUMN_CURRENCY = "currency"
    const val COLUMN_ORDER_CURRENCY = "order_currency"
    const val COLUMN_MILADD_METHOD = "miladd_method"

    /**
     * Tank fields. The count and main tank are integers, and the four volumes are declared float,
     * which SQLite treats as REAL affinity. tank_main defaults to 2 and the rest to 0. Only
     * onUpgrade_28 reads tank_main from the old table; after onUpgrade_23, onUpgrade_19,
     * onUpgrade_18, onUpgrade_17 or onUpgrade_12, every row holds 2 there.
     */
    const val COLUMN_TANK_COUNT = "tank_count"
    const val COLUMN_TANK_MAIN = "tank_main"
    const val COLUMN_TANK_0_VOLUME = "tank_volume"
    const val COLUMN_TANK_0_VOLUME_REST = "tank_volume_rest"
    const val COLUMN_TANK_1_VOLUME = "tank_volume_1"
    const val COLUMN_TANK_1_VOLUME_REST = "tank_volume_rest_1"

    /**
     * Buy and sell data. Dates and mileages are integer columns and prices are float columns, all
     * defaulting to 0. Every upgrade method copies all six from the old table.
     */
    const val COLUMN_SELL_DATE = "sell_date"
    const val COLUMN_BUY_DATE = "buy_date"
    const val COLUMN_SELL_PRICE = "sell_price"
    const val COLUMN_BUY_PRICE = "buy_price"
    const val COLUMN_SELL_MILEAGE = "sell_mileage"
    const val COLUMN_BUY_MILEAGE = "buy_mileage"

    /**
     * Descriptive vehicle data. Manufacturer, model, modification, equipment and vin are text
     * defaulting to ''. Birthday, body, color, engine volume, engine type and tm_type are integers
     * defaulting to 0. Every upgrade method copies them all.
     */
    const val COLUMN_VEH_MANUFACTURER = "veh_manufacturer"
    const val COLUMN_VEH_MODEL = "veh_model"
    const val COLUMN_VEH_MODIFICATION = "veh_modification"
    const val COLUMN_VEH_EQUIPMENT = "veh_equipment"
    const val COLUMN_VEH_BIRTHDAY = "veh_birthday"
    const val COLUMN_VEH_VIN = "veh_vin"
    const val COLUMN_VEH_BODY = "veh_body"
    const val COLUMN_VEH_COLOR = "veh_color"
    const val COLUMN_ENGINE_VOLUME = "engine_volume"
    const val COLUMN_ENGINE_TYPE = "engine_type"
    const val COLUMN_TM_TYPE = "tm_type"
    /**
     * A float column whose default is 1 rather than 0. It is the last column that onUpgrade_12
     * reads from the old table.
     */
    const val COLUMN_MIL_COEF = "mil_coef"

    /**
     * Two groups of three integer tire sizes, _def and _set, each defaulting to 185, 55 and 15 for
     * w, h and r. onUpgrade_12 does not read them from the old table, so it leaves every row with
     * these defaults; every later step copies the stored values.
     */
    const val COLUMN_VEH_TIRE_W_DEF = "w_def"
    const val COLUMN_VEH_TIRE_H_DEF = "h_def"
    const val COLUMN_VEH_TIRE_R_DEF = "r_def"
    const val COLUMN_VEH_TIRE_W_SET = "w_set"
    const val COLUMN_VEH_TIRE_H_SET = "h_set"
    const val COLUMN_VEH_TIRE_R_SET = "r_set"

    /**
     * coef_a and coef_c are integers defaulting to 0, and coef_b is a float defaulting to 1. Like
     * the tire sizes, they come out of onUpgrade_12 at their defaults and are copied by every
     * later step.
     */
    const val COLUMN_VEH_MILEAGE_COEF_A = "coef_a"
    const val COLUMN_VEH_MILEAGE_COEF_B = "coef_b"
    const val COLUMN_VEH_MILEAGE_COEF_C = "coef_c"
    /**
     * An integer defaulting to 0 that no upgrade method reads from the old table. Only
     * onUpgrade_28 names it, and only in the copy-back from temp_table, where it already holds 0.
     * So after any of these steps, every row has coef_date equal to 0.
     */
    const val COLUMN_VEH_MILEAGE_COEF_DATE = "coef_date"

    /**
     * Fluid fields, all text defaulting to ''. onUpgrade_18, onUpgrade_19, onUpgrade_23 and
     * onUpgrade_28 read oil capacity and type from the old table. Only onUpgrade_28 reads the
     * brake fluid and coolant columns; every other step leaves them as ''.
     */
    const val COLUMN_OIL_CAPACITY = "oil_capacity"
    const val COLUMN_OIL_TYPE = "oil_type"
    const val COLUMN_BRAKE_FLUID_CAPACITY = "brake_fluid_capacity"
    const val COLUMN_BRAKE_FLUID_TYPE = "brake_fluid_type"
    const val COLUMN_COOLANT_CAPACITY = "coolant_capacity"
    const val COLUMN_COOLANT_TYPE = "coolant_type"
    /**
     * Key and mms codes are text defaulting to ''. onUpgrade_18 and the later steps read them from
     * the old table. onUpgrade_17 writes them only from temp_table, where they are '', and
     * onUpgrade_12 does not list them, so they also end up '' there.
     */
    const val COLUMN_KEY_CODE = "key_code"
    const val COLUMN_MMS_CODE = "mms_code"
    /**
     * Tire pressures are text defaulting to ''. They appear in the same lists as key_code and
     * mms_code in every step, so they move through the upgrades exactly like those two.
     */
    const val COLUMN_TIRE_PRESSURE_BEFORE = "tire_pressure_before"
    const val COLUMN_TIRE_PRESSURE_BEHIND = "tire_pressure_behind"

    /**
     * buy_calc and sell_calc are integers defaulting to 1. onUpgrade_19, onUpgrade_23 and
     * onUpgrade_28 read them from the old table. onUpgrade_18 names them only in its copy-back, so
     * every row leaves that step with 1 in both.
     */
    const val COLUMN_BUY_CALC = "buy_calc"
    const val COLUMN_SELL_CALC = "sell_calc"
    /**
     * last_mileage and last_date are integers that also default to 1. Only onUpgrade_23 and
     * onUpgrade_28 read them from the old table. onUpgrade_19 copies them back from temp_table,
     * where they hold 1, and the earlier steps leave them at the same default.
     */
    const val COLUMN_LAST_MILEAGE = "last_mileage"
    const val COLUMN_LAST_DATE = "last_date"

    /**
     * The column list for CREATE TABLE, joined at compile time from the constants. Each entry is
     * name, type and default. Every entry ends with a comma except the last, because the create
     * statements wrap the whole string in parentheses. Example: the first two entries join to "_id
     * integer primary key autoincrement, name text default '',". A new column appended at the end
     * needs a comma added to the previous last entry and none on itself. With autoincrement,
     * SQLite never hands out an _id at or below the largest one recorded for the table.
     */
    private const val DB_VEH_FIELDS = COLUMN_ID + " integer primary key autoincrement, " +
            COLUMN_NAME + " text default ''," +
            COLUMN_COMMENT + " text default ''," +
            COLUMN_AVATAR + " integer default 0," +

            COLUMN_MIL_UNIT + " integer default 0," +
            COLUMN_VOL_UNIT + " integer default 0," +
            COLUMN_VOLMIL_UNIT + " integer default 0," +
            COLUMN_CURRENCY + " text default ''," +
            COLUMN_ORDER_CURRENCY + " integer default 0," +
            COLUMN_MILADD_METHOD + " integer default 0," +
            COLUMN_TANK_COUNT + " integer default 0," +
            COLUMN_TANK_MAIN + " integer default 2," +
            COLUMN_TANK_0_VOLUME + " float default 0," +
            COLUMN_TANK_0_VOLUME_REST + " float default 0," +
            COLUMN_TANK_1_VOLUME + " float default 0," +
            COLUMN_TANK_1_VOLUME_REST + " float default 0," +
            COLUMN_SELL_DATE + " integer default 0," +
            COLUMN_BUY_DATE + " integer default 0," +
            COLUMN_SELL_PRICE + " float default 0," +
            COLUMN_BUY_PRICE + " float default 0," +
            COLUMN_SELL_MILEAGE + " integer default 0," +
            COLUMN_BUY_MILEAGE + " integer default 0," +
            COLUMN_VEH_MANUFACTURER + " text default ''," +
            COLUMN_VEH_MODEL + " text default ''," +
            COLUMN_VEH_MODIFICATION + " text default ''," +
            COLUMN_VEH_EQUIPMENT + " text default ''," +
            COLUMN_VEH_BIRTHDAY + " integer default 0," +
            COLUMN_VEH_VIN + " text default ''," +
            COLUMN_VEH_BODY + " integer default 0," +
            COLUMN_VEH_COLOR + " integer default 0," +
            COLUMN_ENGINE_VOLUME + " integer default 0," +
            COLUMN_ENGINE_TYPE + " integer default 0," +
            COLUMN_TM_TYPE + " integer default 0," +
            COLUMN_MIL_COEF + " float default 1," +
            COLUMN_VEH_TIRE_W_DEF + " integer default 185," +
            COLUMN_VEH_TIRE_H_DEF + " integer default 55," +
            COLUMN_VEH_TIRE_R_DEF + " integer default 15," +
            COLUMN_VEH_TIRE_W_SET + " integer default 185," +
            COLUMN_VEH_TIRE_H_SET + " integer default 55," +
            COLUMN_VEH_TIRE_R_SET + " integer default 15," +
            COLUMN_VEH_MILEAGE_COEF_A + " integer default 0," +
            COLUMN_VEH_MILEAGE_COEF_B + " float default 1," +
            COLUMN_VEH_MILEAGE_COEF_C + " integer default 0," +
            COLUMN_VEH_MILEAGE_COEF_DATE + " integer default 0," +
            COLUMN_OIL_CAPACITY + " text default ''," +
            COLUMN_OIL_TYPE + " text default ''," +
            COLUMN_BRAKE_FLUID_CAPACITY + " text default ''," +
            COLUMN_BRAKE_FLUID_TYPE + " text default ''," +
            COLUMN_COOLANT_CAPACITY + " text default ''," +
            COLUMN_COOLANT_TYPE + " text default ''," +
            COLUMN_KEY_CODE + " text default ''," +
            COLUMN_MMS_CODE + " text default ''," +
            COLUMN_TIRE_PRESSURE_BEFORE + " text default ''," +
            COLUMN_TIRE_PRESSURE_BEHIND + " text default ''," +
            COLUMN_BUY_CALC + " integer default 1," +
            COLUMN_SELL_CALC + " integer default 1," +
            COLUMN_LAST_MILEAGE + " integer default 1," +
            COLUMN_LAST_DATE + " integer default 1"

    /**
     * Expands to "create table veh_table(" followed by the field list and ");". It has no
     * if-not-exists clause, so it throws while veh_table exists; every upgrade method therefore
     * drops the table before running it.
     */
    private const val DB_VEH_CREATE = "create table " + DB_VEH_TABLE + "(" + DB_VEH_FIELDS + ");"
    /**
     * The same columns and defaults under the fixed name temp_table, used as scratch space by
     * every upgrade method. It is created fresh each time, so it must not exist when a step
     * starts; each step drops it at the end.
     */
    private const val DB_VEH2_CREATE = "create table temp_table" + "(" + DB_VEH_FIELDS + ");"

    /**
     * Returns the number of rows in veh_table by opening a cursor over every row and reading its
     * count. An empty table gives 0, and the query throws if the table does not exist.
     */
    fun getEntryCount(db: SQLiteDatabase): Int {
        // All-null arguments select every column of every row, with no filter, grouping or
        // ordering.
        val cursor = db.query(DB_VEH_TABLE, null, null, null, null, null, null)
        val count = cursor.count
        // Only the count is kept, so the cursor is closed before returning rather than handed to
        // the caller.
        cursor.close()
        return count
    }

    /**
     * Drops veh_table together with all its rows. The statement has no if-exists clause, so it
     * throws when the table is missing.
     */
    fun onDrop(db: SQLiteDatabase) {
        db.execSQL("drop table $DB_VEH_TABLE;")
    }

    /**
     * Creates veh_table with the current columns and defaults. It throws if the table already
     * exists, so it suits a database without the table, or one where onDrop has just run.
     */
    fun onCreate(db: SQLiteDatabase) {
        db.execSQL(DB_VEH_CREATE)
    }

    /**
     * Rebuilds a table that has every current column except coef_date. All other columns,
     * including tank_main, brake fluid and coolant, are carried across, and coef_date takes its
     * default of 0. Like every onUpgrade_N method here, it runs six statements in a fixed order
     * and opens no transaction itself. If one statement fails, the earlier ones have already taken
     * effect.
     */
    fun onUpgrade_28(db: SQLiteDatabase) {
        // Creates an empty scratch table with the current schema, so each column the old table
        // lacks already has a place and a default value.
        db.execSQL(DB_VEH2_CREATE)
        // Copies each old row into temp_table. The two column lists pair up by position, so they
        // must keep the same length and order. A count mismatch throws, and a reordered name moves
        // data into the wrong column without error. Every name in the select list must exist in
        // the old table, or the statement throws and temp_table is left behind. Example: coef_date
        // is in neither list, so each copied row gets 0 there from the temp_table default.
        db.execSQL("insert into temp_table (_id," +
                COLUMN_NAME + "," + COLUMN_COMMENT + "," + COLUMN_AVATAR + "," +
                COLUMN_MIL_UNIT + "," + COLUMN_VOL_UNIT + "," + COLUMN_VOLMIL_UNIT + "," + COLUMN_CURRENCY + "," + COLUMN_ORDER_CURRENCY + "," + COLUMN_MILADD_METHOD + "," +
                COLUMN_TANK_COUNT + "," + COLUMN_TANK_MAIN + "," + COLUMN_TANK_0_VOLUME + "," + COLUMN_TANK_0_VOLUME_REST + "," + COLUMN_TANK_1_VOLUME + "," + COLUMN_TANK_1_VOLUME_REST + "," +
                COLUMN_SELL_DATE + "," + COLUMN_BUY_DATE + "," + COLUMN_SELL_PRICE + "," + COLUMN_BUY_PRICE + "," + COLUMN_SELL_MILEAGE + "," + COLUMN_BUY_MILEAGE + "," +
                COLUMN_VEH_MANUFACTURER + "," + COLUMN_VEH_MODEL + "," + COLUMN_VEH_MODIFICATION + "," + COLUMN_VEH_EQUIPMENT + "," + COLUMN_VEH_BIRTHDAY + "," + COLUMN_VEH_VIN + "," + COLUMN_VEH_BODY + "," + COLUMN_VEH_COLOR + "," + COLUMN_ENGINE_VOLUME + "," + COLUMN_ENGINE_TYPE + "," + COLUMN_TM_TYPE + "," + COLUMN_MIL_COEF + "," +
                COLUMN_VEH_TIRE_W_DEF + "," + COLUMN_VEH_TIRE_H_DEF + "," + COLUMN_VEH_TIRE_R_DEF + "," +
                COLUMN_VEH_TIRE_W_SET + "," + COLUMN_VEH_TIRE_H_SET + "," + COLUMN_VEH_TIRE_R_SET + "," +
                COLUMN_VEH_MILEAGE_COEF_A + "," + COLUMN_VEH_MILEAGE_COEF_B + "," + COLUMN_VEH_MILEAGE_COEF_C + "," +
                COLUMN_OIL_CAPACITY + "," + COLUMN_OIL_TYPE + "," + COLUMN_BRAKE_FLUID_CAPACITY + "," + COLUMN_BRAKE_FLUID_TYPE + "," + COLUMN_COOLANT_CAPACITY + "," + COLUMN_COOLANT_TYPE + "," +
                COLUMN_KEY_CODE + "," + COLUMN_MMS_CODE + "," + COLUMN_TIRE_PRESSURE_BEFORE + "," + COLUMN_TIRE_PRESSURE_BEHIND + "," +
                COLUMN_BUY_CALC + "," + COLUMN_SELL_CALC + "," + COLUMN_LAST_MILEAGE + "," + COLUMN_LAST_DATE +
                ") select _id," +
                COLUMN_NAME + "," + COLUMN_COMMENT + "," + COLUMN_AVATAR + "," +
                COLUMN_MIL_UNIT + "," + COLUMN_VOL_UNIT + "," + COLUMN_VOLMIL_UNIT + "," + COLUMN_CURRENCY + "," + COLUMN_ORDER_CURRENCY + "," + COLUMN_MILADD_METHOD + "," +
                COLUMN_TANK_COUNT + "," + COLUMN_TANK_MAIN + "," + COLUMN_TANK_0_VOLUME + "," + COLUMN_TANK_0_VOLUME_REST + "," + COLUMN_TANK_1_VOLUME + "," + COLUMN_TANK_1_VOLUME_REST + "," +
                COLUMN_SELL_DATE + "," + COLUMN_BUY_DATE + "," + COLUMN_SELL_PRICE + "," + COLUMN_BUY_PRICE + "," + COLUMN_SELL_MILEAGE + "," + COLUMN_BUY_MILEAGE + "," +
                COLUMN_VEH_MANUFACTURER + "," + COLUMN_VEH_MODEL + "," + COLUMN_VEH_MODIFICATION + "," + COLUMN_VEH_EQUIPMENT + "," + COLUMN_VEH_BIRTHDAY + "," + COLUMN_VEH_VIN + "," + COLUMN_VEH_BODY + "," + COLUMN_VEH_COLOR + "," + COLUMN_ENGINE_VOLUME + "," + COLUMN_ENGINE_TYPE + "," + COLUMN_TM_TYPE + "," + COLUMN_MIL_COEF + "," +
                COLUMN_VEH_TIRE_W_DEF + "," + COLUMN_VEH_TIRE_H_DEF + "," + COLUMN_VEH_TIRE_R_DEF + "," +
                COLUMN_VEH_TIRE_W_SET + "," + COLUMN_VEH_TIRE_H_SET + "," + COLUMN_VEH_TIRE_R_SET + "," +
                COLUMN_VEH_MILEAGE_COEF_A + "," + COLUMN_VEH_MILEAGE_COEF_B + "," + COLUMN_VEH_MILEAGE_COEF_C + "," +
                COLUMN_OIL_CAPACITY + "," + COLUMN_OIL_TYPE + "," + COLUMN_BRAKE_FLUID_CAPACITY + "," + COLUMN_BRAKE_FLUID_TYPE + "," + COLUMN_COOLANT_CAPACITY + "," + COLUMN_COOLANT_TYPE + "," +
                COLUMN_KEY_CODE + "," + COLUMN_MMS_CODE + "," + COLUMN_TIRE_PRESSURE_BEFORE + "," + COLUMN_TIRE_PRESSURE_BEHIND + "," +
                COLUMN_BUY_CALC + "," + COLUMN_SELL_CALC + "," + COLUMN_LAST_MILEAGE + "," + COLUMN_LAST_DATE +
                " from $DB_VEH_TABLE;")
        // The old table is dropped only after its rows are in temp_table; doing these two steps
        // the other way round would lose the data.
        db.execSQL("drop table $DB_VEH_TABLE;")
        // Recreating from DB_VEH_CREATE gives veh_table the current column set. create table would
        // throw here if the drop above had not run.
        db.execSQL(DB_VEH_CREATE)
        // Copies the rows back with their original _id values, so existing rows keep their ids.
        // Inserting explicit ids raises SQLite's autoincrement counter to at least the largest
        // copied id, so new rows get ids above every surviving row. coef_date is named here, but
        // it only moves temp_table's default 0; leaving it out would give the same value from the
        // new table's own default.
        db.execSQL("insert into $DB_VEH_TABLE (_id," +
                COLUMN_NAME + "," + COLUMN_COMMENT + "," + COLUMN_AVATAR + "," +
                COLUMN_MIL_UNIT + "," + COLUMN_VOL_UNIT + "," + COLUMN_VOLMIL_UNIT + "," + COLUMN_CURRENCY + "," + COLUMN_ORDER_CURRENCY + "," + COLUMN_MILADD_METHOD + "," +
                COLUMN_TANK_COUNT + "," + COLUMN_TANK_MAIN + "," + COLUMN_TANK_0_VOLUME + "," + COLUMN_TANK_0_VOLUME_REST + "," + COLUMN_TANK_1_VOLUME + "," + COLUMN_TANK_1_VOLUME_REST + "," +
                COLUMN_SELL_DATE + "," + COLUMN_BUY_DATE + "," + COLUMN_SELL_PRICE + "," + COLUMN_BUY_PRICE + "," + COLUMN_SELL_MILEAGE + "," + COLUMN_BUY_MILEAGE + "," +
                COLUMN_VEH_MANUFACTURER + "," + COLUMN_VEH_MODEL + "," + COLUMN_VEH_MODIFICATION + "," + COLUMN_VEH_EQUIPMENT + "," + COLUMN_VEH_BIRTHDAY + "," + COLUMN_VEH_VIN + "," + COLUMN_VEH_BODY + "," + COLUMN_VEH_COLOR + "," + COLUMN_ENGINE_VOLUME + "," + COLUMN_ENGINE_TYPE + "," + COLUMN_TM_TYPE + "," + COLUMN_MIL_COEF + "," +
                COLUMN_VEH_TIRE_W_DEF + "," + COLUMN_VEH_TIRE_H_DEF + "," + COLUMN_VEH_TIRE_R_DEF + "," +
                COLUMN_VEH_TIRE_W_SET + "," + COLUMN_VEH_TIRE_H_SET + "," + COLUMN_VEH_TIRE_R_SET + "," +
                COLUMN_VEH_MILEAGE_COEF_A + "," + COLUMN_VEH_MILEAGE_COEF_B + "," + COLUMN_VEH_MILEAGE_COEF_C + "," + COLUMN_VEH_MILEAGE_COEF_DATE + "," +
                COLUMN_OIL_CAPACITY + "," + COLUMN_OIL_TYPE + "," + COLUMN_BRAKE_FLUID_CAPACITY + "," + COLUMN_BRAKE_FLUID_TYPE + "," + COLUMN_COOLANT_CAPACITY + "," + COLUMN_COOLANT_TYPE + "," +
                COLUMN_KEY_CODE + "," + COLUMN_MMS_CODE + "," + COLUMN_TIRE_PRESSURE_BEFORE + "," + COLUMN_TIRE_PRESSURE_BEHIND + "," +
                COLUMN_BUY_CALC + "," + COLUMN_SELL_CALC + "," + COLUMN_LAST_MILEAGE + "," + COLUMN_LAST_DATE +
                ") select _id," +
                COLUMN_NAME + "," + COLUMN_COMMENT + "," + COLUMN_AVATAR + "," +
                COLUMN_MIL_UNIT + "," + COLUMN_VOL_UNIT + "," + COLUMN_VOLMIL_UNIT + "," + COLUMN_CURRENCY + "," + COLUMN_ORDER_CURRENCY + "," + COLUMN_MILADD_METHOD + "," +
                COLUMN_TANK_COUNT + "," + COLUMN_TANK_MAIN + "," + COLUMN_TANK_0_VOLUME + "," + COLUMN_TANK_0_VOLUME_REST + "," + COLUMN_TANK_1_VOLUME + "," + COLUMN_TANK_1_VOLUME_REST + "," +
                COLUMN_SELL_DATE + "," + COLUMN_BUY_DATE + "," + COLUMN_SELL_PRICE + "," + COLUMN_BUY_PRICE + "," + COLUMN_SELL_MILEAGE + "," + COLUMN_BUY_MILEAGE + "," +
                COLUMN_VEH_MANUFACTURER + "," + COLUMN_VEH_MODEL + "," + COLUMN_VEH_MODIFICATION + "," + COLUMN_VEH_EQUIPMENT + "," + COLUMN_VEH_BIRTHDAY + "," + COLUMN_VEH_VIN + "," + COLUMN_VEH_BODY + "," + COLUMN_VEH_COLOR + "," + COLUMN_ENGINE_VOLUME + "," + COLUMN_ENGINE_TYPE + "," + COLUMN_TM_TYPE + "," + COLUMN_MIL_COEF + "," +
                COLUMN_VEH_TIRE_W_DEF + "," + COLUMN_VEH_TIRE_H_DEF + "," + COLUMN_VEH_TIRE_R_DEF + "," +
                COLUMN_VEH_TIRE_W_SET + "," + COLUMN_VEH_TIRE_H_SET + "," + COLUMN_VEH_TIRE_R_SET + "," +
                COLUMN_VEH_MILEAGE_COEF_A + "," + COLUMN_VEH_MILEAGE_COEF_B + "," + COLUMN_VEH_MILEAGE_COEF_C + "," + COLUMN_VEH_MILEAGE_COEF_DATE + "," +
                COLUMN_OIL_CAPACITY + "," + COLUMN_OIL_TYPE + "," + COLUMN_BRAKE_FLUID_CAPACITY + "," + COLUMN_BRAKE_FLUID_TYPE + "," + COLUMN_COOLANT_CAPACITY + "," + COLUMN_COOLANT_TYPE + "," +
                COLUMN_KEY_CODE + "," + COLUMN_MMS_CODE + "," + COLUMN_TIRE_PRESSURE_BEFORE + "," + COLUMN_TIRE_PRESSURE_BEHIND + "," +
                COLUMN_BUY_CALC + "," + COLUMN_SELL_CALC + "," + COLUMN_LAST_MILEAGE + "," + COLUMN_LAST_DATE +
                " from temp_table;")
        // Removes the scratch table so the next upgrade step can create it again. A leftover
        // temp_table would make that step's first statement throw.
        db.execSQL("drop table temp_table;")
    }

    /**
     * Rebuilds a table that lacks tank_main, coef_date and the brake fluid and coolant columns.
     * Every other column, including last_mileage and last_date, keeps its stored value. tank_main
     * becomes 2, the four fluid columns become '' and coef_date becomes 0.
     */
    fun onUpgrade_23(db: SQLiteDatabase) {
        db.execSQL(DB_VEH2_CREATE)
        // The select list leaves out tank_main and the brake fluid and coolant columns, so the old
        // table does not need them; in temp_table they take 2 and '' from their declared defaults.
        db.execSQL("insert into temp_table (_id," +
                COLUMN_NAME + "," + COLUMN_COMMENT + "," + COLUMN_AVATAR + "," +
                COLUMN_MIL_UNIT + "," + COLUMN_VOL_UNIT + "," + COLUMN_VOLMIL_UNIT + "," + COLUMN_CURRENCY + "," + COLUMN_ORDER_CURRENCY + "," + COLUMN_MILADD_METHOD + "," +
                COLUMN_TANK_COUNT + "," + COLUMN_TANK_0_VOLUME + "," + COLUMN_TANK_0_VOLUME_REST + "," + COLUMN_TANK_1_VOLUME + "," + COLUMN_TANK_1_VOLUME_REST + "," +
                COLUMN_SELL_DATE + "," + COLUMN_BUY_DATE + "," + COLUMN_SELL_PRICE + "," + COLUMN_BUY_PRICE + "," + COLUMN_SELL_MILEAGE + "," + COLUMN_BUY_MILEAGE + "," +
                COLUMN_VEH_MANUFACTURER + "," + COLUMN_VEH_MODEL + "," + COLUMN_VEH_MODIFICATION + "," + COLUMN_VEH_EQUIPMENT + "," + COLUMN_VEH_BIRTHDAY + "," + COLUMN_VEH_VIN + "," + COLUMN_VEH_BODY + "," + COLUMN_VEH_COLOR + "," + COLUMN_ENGINE_VOLUME + "," + COLUMN_ENGINE_TYPE + "," + COLUMN_TM_TYPE + "," + COLUMN_MIL_COEF + "," +
                COLUMN_VEH_TIRE_W_DEF + "," + COLUMN_VEH_TIRE_H_DEF + "," + COLUMN_VEH_TIRE_R_DEF + "," +
                COLUMN_VEH_TIRE_W_SET + "," + COLUMN_VEH_TIRE_H_SET + "," + COLUMN_VEH_TIRE_R_SET + "," +
                COLUMN_VEH_MILEAGE_COEF_A + "," + COLUMN_VEH_MILEAGE_COEF_B + "," + COLUMN_VEH_MILEAGE_COEF_C + "," +
                COLUMN_OIL_CAPACITY + "," + COLUMN_OIL_TYPE + "," + COLUMN_KEY_CODE + "," + COLUMN_MMS_CODE + "," + COLUMN_TIRE_PRESSURE_BEFORE + "," + COLUMN_TIRE_PRESSURE_BEHIND + "," +
                COLUMN_BUY_CALC + "," + COLUMN_SELL_CALC + "," + COLUMN_LAST_MILEAGE + "," + COLUMN_LAST_DATE +
                ") select _id," +
                COLUMN_NAME + "," + COLUMN_COMMENT + "," + COLUMN_AVATAR + "," +
                COLUMN_MIL_UNIT + "," + COLUMN_VOL_UNIT + "," + COLUMN_VOLMIL_UNIT + "," + COLUMN_CURRENCY + "," + COLUMN_ORDER_CURRENCY + "," + COLUMN_MILADD_METHOD + "," +
                COLUMN_TANK_COUNT + "," + COLUMN_TANK_0_VOLUME + "," + COLUMN_TANK_0_VOLUME_REST + "," + COLUMN_TANK_1_VOLUME + "," + COLUMN_TANK_1_VOLUME_REST + "," +
                COLUMN_SELL_DATE + "," + COLUMN_BUY_DATE + "," + COLUMN_SELL_PRICE + "," + COLUMN_BUY_PRICE + "," + COLUMN_SELL_MILEAGE + "," + COLUMN_BUY_MILEAGE + "," +
                COLUMN_VEH_MANUFACTURER + "," + COLUMN_VEH_MODEL + "," + COLUMN_VEH_MODIFICATION + "," + COLUMN_VEH_EQUIPMENT + "," + COLUMN_VEH_BIRTHDAY + "," + COLUMN_VEH_VIN + "," + COLUMN_VEH_BODY + "," + COLUMN_VEH_COLOR + "," + COLUMN_ENGINE_VOLUME + "," + COLUMN_ENGINE_TYPE + "," + COLUMN_TM_TYPE + "," + COLUMN_MIL_COEF + "," +
                COLUMN_VEH_TIRE_W_DEF + "," + COLUMN_VEH_TIRE_H_DEF + "," + COLUMN_VEH_TIRE_R_DEF + "," +
                COLUMN_VEH_TIRE_W_SET + "," + COLUMN_VEH_TIRE_H_SET + "," + COLUMN_VEH_TIRE_R_SET + "," +
                COLUMN_VEH_MILEAGE_COEF_A + "," + COLUMN_VEH_MILEAGE_COEF_B + "," + COLUMN_VEH_MILEAGE_COEF_C + "," +
                COLUMN_OIL_CAPACITY + "," + COLUMN_OIL_TYPE + "," + COLUMN_KEY_CODE + "," + COLUMN_MMS_CODE + "," + COLUMN_TIRE_PRESSURE_BEFORE + "," + COLUMN_TIRE_PRESSURE_BEHIND + "," +
                COLUMN_BUY_CALC + "," + COLUMN_SELL_CALC + "," + COLUMN_LAST_MILEAGE + "," + COLUMN_LAST_DATE +
                " from $DB_VEH_TABLE;")
        // From here the sequence matches onUpgrade_28: drop, recreate from the current definition,
        // copy back, drop the scratch table.
        db.execSQL("drop table $DB_VEH_TABLE;")
        db.execSQL(DB_VEH_CREATE)
        // The copy-back names tank_main and the fluid columns, which moves over the defaults they
        // received in temp_table. coef_date is not named and gets 0 from the new table's own
        // default, the same value. Because both tables share one definition, naming a column that
        // was never read from the old table does not change the result.
        db.execSQL("insert into $DB_VEH_TABLE (_id," +
                COLUMN_NAME + "," + COLUMN_COMMENT + "," + COLUMN_AVATAR + "," +
                COLUMN_MIL_UNIT + "," + COLUMN_VOL_UNIT + "," + COLUMN_VOLMIL_UNIT + "," + COLUMN_CURRENCY + "," + COLUMN_ORDER_CURRENCY + "," + COLUMN_MILADD_METHOD + "," +
                COLUMN_TANK_COUNT + "," + COLUMN_TANK_MAIN + "," + COLUMN_TANK_0_VOLUME + "," + COLUMN_TANK_0_VOLUME_REST + "," + COLUMN_TANK_1_VOLUME + "," + COLUMN_TANK_1_VOLUME_REST + "," +
                COLUMN_SELL_DATE + "," + COLUMN_BUY_DATE + "," + COLUMN_SELL_PRICE + "," + COLUMN_BUY_PRICE + "," + COLUMN_SELL_MILEAGE + "," + COLUMN_BUY_MILEAGE + "," +
                COLUMN_VEH_MANUFACTURER + "," + COLUMN_VEH_MODEL + "," + COLUMN_VEH_MODIFICATION + "," + COLUMN_VEH_EQUIPMENT + "," + COLUMN_VEH_BIRTHDAY + "," + COLUMN_VEH_VIN + "," + COLUMN_VEH_BODY + "," + COLUMN_VEH_COLOR + "," + COLUMN_ENGINE_VOLUME + "," + COLUMN_ENGINE_TYPE + "," + COLUMN_TM_TYPE + "," + COLUMN_MIL_COEF + "," +
                COLUMN_VEH_TIRE_W_DEF + "," + COLUMN_VEH_TIRE_H_DEF + "," + COLUMN_VEH_TIRE_R_DEF + "," +
                COLUMN_VEH_TIRE_W_SET + "," + COLUMN_VEH_TIRE_H_SET + "," + COLUMN_VEH_TIRE_R_SET + "," +
                COLUMN_VEH_MILEAGE_COEF_A + "," + COLUMN_VEH_MILEAGE_COEF_B + "," + COLUMN_VEH_MILEAGE_COEF_C + "," +
                COLUMN_OIL_CAPACITY + "," + COLUMN_OIL_TYPE + "," + COLUMN_BRAKE_FLUID_CAPACITY + "," + COLUMN_BRAKE_FLUID_TYPE + "," + COLUMN_COOLANT_CAPACITY + "," + COLUMN_COOLANT_TYPE + "," +
                COLUMN_KEY_CODE + "," + COLUMN_MMS_CODE + "," + COLUMN_TIRE_PRESSURE_BEFORE + "," + COLUMN_TIRE_PRESSURE_BEHIND + "," +
                COLUMN_BUY_CALC + "," + COLUMN_SELL_CALC + "," + COLUMN_LAST_MILEAGE + "," + COLUMN_LAST_DATE +
                ") select _id," +
                COLUMN_NAME + "," + COLUMN_COMMENT + "," + COLUMN_AVATAR + "," +
                COLUMN_MIL_UNIT + "," + COLUMN_VOL_UNIT + "," + COLUMN_VOLMIL_UNIT + "," + COLUMN_CURRENCY + "," + COLUMN_ORDER_CURRENCY + "," + COLUMN_MILADD_METHOD + "," +
                COLUMN_TANK_COUNT + "," + COLUMN_TANK_MAIN + "," + COLUMN_TANK_0_VOLUME + "," + COLUMN_TANK_0_VOLUME_REST + "," + COLUMN_TANK_1_VOLUME + "," + COLUMN_TANK_1_VOLUME_REST + "," +
                COLUMN_SELL_DATE + "," + COLUMN_BUY_DATE + "," + COLUMN_SELL_PRICE + "," + COLUMN_BUY_PRICE + "," + COLUMN_SELL_MILEAGE + "," + COLUMN_BUY_MILEAGE + "," +
                COLUMN_VEH_MANUFACTURER + "," + COLUMN_VEH_MODEL + "," + COLUMN_VEH_MODIFICATION + "," + COLUMN_VEH_EQUIPMENT + "," + COLUMN_VEH_BIRTHDAY + "," + COLUMN_VEH_VIN + "," + COLUMN_VEH_BODY + "," + COLUMN_VEH_COLOR + "," + COLUMN_ENGINE_VOLUME + "," + COLUMN_ENGINE_TYPE + "," + COLUMN_TM_TYPE + "," + COLUMN_MIL_COEF + "," +
                COLUMN_VEH_TIRE_W_DEF + "," + COLUMN_VEH_TIRE_H_DEF + "," + COLUMN_VEH_TIRE_R_DEF + "," +
                COLUMN_VEH_TIRE_W_SET + "," + COLUMN_VEH_TIRE_H_SET + "," + COLUMN_VEH_TIRE_R_SET + "," +
                COLUMN_VEH_MILEAGE_COEF_A + "," + COLUMN_VEH_MILEAGE_COEF_B + "," + COLUMN_VEH_MILEAGE_COEF_C + "," +
                COLUMN_OIL_CAPACITY + "," + COLUMN_OIL_TYPE + "," + COLUMN_BRAKE_FLUID_CAPACITY + "," + COLUMN_BRAKE_FLUID_TYPE + "," + COLUMN_COOLANT_CAPACITY + "," + COLUMN_COOLANT_TYPE + "," +
                COLUMN_KEY_CODE + "," + COLUMN_MMS_CODE + "," + COLUMN_TIRE_PRESSURE_BEFORE + "," + COLUMN_TIRE_PRESSURE_BEHIND + "," +
                COLUMN_BUY_CALC + "," + COLUMN_SELL_CALC + "," + COLUMN_LAST_MILEAGE + "," + COLUMN_LAST_DATE +
                " from temp_table;")
        // Drops the scratch table so a later create of temp_table does not collide with it.
        db.execSQL("drop table temp_table;")
    }

    /**
     * Rebuilds a table that also lacks last_mileage and last_date, besides tank_main, coef_date
     * and the brake fluid and coolant columns. Every column up to buy_calc and sell_calc keeps its
     * stored value. last_mileage and last_date come out as 1, tank_main as 2, the brake fluid and
     * coolant columns as '' and coef_date as 0.
     */
    fun onUpgrade_19(db: SQLiteDatabase) {
        db.execSQL(DB_VEH2_CREATE)
        // The select list stops at buy_calc and sell_calc. Example: an old row arrives in
        // temp_table with last_mileage 1 and last_date 1, the declared defaults, because neither
        // is read here.
        db.execSQL("insert into temp_table (_id," +
                COLUMN_NAME + "," + COLUMN_COMMENT + "," + COLUMN_AVATAR + "," +
                COLUMN_MIL_UNIT + "," + COLUMN_VOL_UNIT + "," + COLUMN_VOLMIL_UNIT + "," + COLUMN_CURRENCY + "," + COLUMN_ORDER_CURRENCY + "," + COLUMN_MILADD_METHOD + "," +
                COLUMN_TANK_COUNT + "," + COLUMN_TANK_0_VOLUME + "," + COLUMN_TANK_0_VOLUME_REST + "," + COLUMN_TANK_1_VOLUME + "," + COLUMN_TANK_1_VOLUME_REST + "," +
                COLUMN_SELL_DATE + "," + COLUMN_BUY_DATE + "," + COLUMN_SELL_PRICE + "," + COLUMN_BUY_PRICE + "," + COLUMN_SELL_MILEAGE + "," + COLUMN_BUY_MILEAGE + "," +
                COLUMN_VEH_MANUFACTURER + "," + COLUMN_VEH_MODEL + "," + COLUMN_VEH_MODIFICATION + "," + COLUMN_VEH_EQUIPMENT + "," + COLUMN_VEH_BIRTHDAY + "," + COLUMN_VEH_VIN + "," + COLUMN_VEH_BODY + "," + COLUMN_VEH_COLOR + "," + COLUMN_ENGINE_VOLUME + "," + COLUMN_ENGINE_TYPE + "," + COLUMN_TM_TYPE + "," + COLUMN_MIL_COEF + "," +
                COLUMN_VEH_TIRE_W_DEF + "," + COLUMN_VEH_TIRE_H_DEF + "," + COLUMN_VEH_TIRE_R_DEF + "," +
                COLUMN_VEH_TIRE_W_SET + "," + COLUMN_VEH_TIRE_H_SET + "," + COLUMN_VEH_TIRE_R_SET + "," +
                COLUMN_VEH_MILEAGE_COEF_A + "," + COLUMN_VEH_MILEAGE_COEF_B + "," + COLUMN_VEH_MILEAGE_COEF_C + "," +
                COLUMN_OIL_CAPACITY + "," + COLUMN_OIL_TYPE + "," + COLUMN_KEY_CODE + "," + COLUMN_MMS_CODE + "," + COLUMN_TIRE_PRESSURE_BEFORE + "," + COLUMN_TIRE_PRESSURE_BEHIND + "," +
                COLUMN_BUY_CALC + "," + COLUMN_SELL_CALC +
                ") select _id," +
                COLUMN_NAME + "," + COLUMN_COMMENT + "," + COLUMN_AVATAR + "," +
                COLUMN_MIL_UNIT + "," + COLUMN_VOL_UNIT + "," + COLUMN_VOLMIL_UNIT + "," + COLUMN_CURRENCY + "," + COLUMN_ORDER_CURRENCY + "," + COLUMN_MILADD_METHOD + "," +
                COLUMN_TANK_COUNT + "," + COLUMN_TANK_0_VOLUME + "," + COLUMN_TANK_0_VOLUME_REST + "," + COLUMN_TANK_1_VOLUME + "," + COLUMN_TANK_1_VOLUME_REST + "," +
                COLUMN_SELL_DATE + "," + COLUMN_BUY_DATE + "," + COLUMN_SELL_PRICE + "," + COLUMN_BUY_PRICE + "," + COLUMN_SELL_MILEAGE + "," + COLUMN_BUY_MILEAGE + "," +
                COLUMN_VEH_MANUFACTURER + "," + COLUMN_VEH_MODEL + "," + COLUMN_VEH_MODIFICATION + "," + COLUMN_VEH_EQUIPMENT + "," + COLUMN_VEH_BIRTHDAY + "," + COLUMN_VEH_VIN + "," + COLUMN_VEH_BODY + "," + COLUMN_VEH_COLOR + "," + COLUMN_ENGINE_VOLUME + "," + COLUMN_ENGINE_TYPE + "," + COLUMN_TM_TYPE + "," + COLUMN_MIL_COEF + "," +
                COLUMN_VEH_TIRE_W_DEF + "," + COLUMN_VEH_TIRE_H_DEF + "," + COLUMN_VEH_TIRE_R_DEF + "," +
                COLUMN_VEH_TIRE_W_SET + "," + COLUMN_VEH_TIRE_H_SET + "," + COLUMN_VEH_TIRE_R_SET + "," +
                COLUMN_VEH_MILEAGE_COEF_A + "," + COLUMN_VEH_MILEAGE_COEF_B + "," + COLUMN_VEH_MILEAGE_COEF_C + "," +
                COLUMN_OIL_CAPACITY + "," + COLUMN_OIL_TYPE + "," + COLUMN_KEY_CODE + "," + COLUMN_MMS_CODE + "," + COLUMN_TIRE_PRESSURE_BEFORE + "," + COLUMN_TIRE_PRESSURE_BEHIND + "," +
                COLUMN_BUY_CALC + "," + COLUMN_SELL_CALC +
                " from $DB_VEH_TABLE;")
        // The old table must be dropped before DB_VEH_CREATE runs, since both statements use the
        // name veh_table.
        db.execSQL("drop table $DB_VEH_TABLE;")
        db.execSQL(DB_VEH_CREATE)
        // last_mileage and last_date are listed, so temp_table's value of 1 is copied into the new
        // table. tank_main is not listed and takes 2 directly from the new table's default.
        db.execSQL("insert into $DB_VEH_TABLE (_id," +
                COLUMN_NAME + "," + COLUMN_COMMENT + "," + COLUMN_AVATAR + "," +
                COLUMN_MIL_UNIT + "," + COLUMN_VOL_UNIT + "," + COLUMN_VOLMIL_UNIT + "," + COLUMN_CURRENCY + "," + COLUMN_ORDER_CURRENCY + "," + COLUMN_MILADD_METHOD + "," +
                COLUMN_TANK_COUNT + "," + COLUMN_TANK_0_VOLUME + "," + COLUMN_TANK_0_VOLUME_REST + "," + COLUMN_TANK_1_VOLUME + "," + COLUMN_TANK_1_VOLUME_REST + "," +
                COLUMN_SELL_DATE + "," + COLUMN_BUY_DATE + "," + COLUMN_SELL_PRICE + "," + COLUMN_BUY_PRICE + "," + COLUMN_SELL_MILEAGE + "," + COLUMN_BUY_MILEAGE + "," +
                COLUMN_VEH_MANUFACTURER + "," + COLUMN_VEH_MODEL + "," + COLUMN_VEH_MODIFICATION + "," + COLUMN_VEH_EQUIPMENT + "," + COLUMN_VEH_BIRTHDAY + "," + COLUMN_VEH_VIN + "," + COLUMN_VEH_BODY + "," + COLUMN_VEH_COLOR + "," + COLUMN_ENGINE_VOLUME + "," + COLUMN_ENGINE_TYPE + "," + COLUMN_TM_TYPE + "," + COLUMN_MIL_COEF + "," +
                COLUMN_VEH_TIRE_W_DEF + "," + COLUMN_VEH_TIRE_H_DEF + "," + COLUMN_VEH_TIRE_R_DEF + "," +
                COLUMN_VEH_TIRE_W_SET + "," + COLUMN_VEH_TIRE_H_SET + "," + COLUMN_VEH_TIRE_R_SET + "," +
                COLUMN_VEH_MILEAGE_COEF_A + "," + COLUMN_VEH_MILEAGE_COEF_B + "," + COLUMN_VEH_MILEAGE_COEF_C + "," +
                COLUMN_OIL_CAPACITY + "," + COLUMN_OIL_TYPE + "," + COLUMN_KEY_CODE + "," + COLUMN_MMS_CODE + "," + COLUMN_TIRE_PRESSURE_BEFORE + "," + COLUMN_TIRE_PRESSURE_BEHIND + "," +
                COLUMN_BUY_CALC + "," + COLUMN_SELL_CALC + "," + COLUMN_LAST_MILEAGE + "," + COLUMN_LAST_DATE +
                ") select _id," +
                COLUMN_NAME + "," + COLUMN_COMMENT + "," + COLUMN_AVATAR + "," +
                COLUMN_MIL_UNIT + "," + COLUMN_VOL_UNIT + "," + COLUMN_VOLMIL_UNIT + "," + COLUMN_CURRENCY + "," + COLUMN_ORDER_CURRENCY + "," + COLUMN_MILADD_METHOD + "," +
                COLUMN_TANK_COUNT + "," + COLUMN_TANK_0_VOLUME + "," + COLUMN_TANK_0_VOLUME_REST + "," + COLUMN_TANK_1_VOLUME + "," + COLUMN_TANK_1_VOLUME_REST + "," +
                COLUMN_SELL_DATE + "," + COLUMN_BUY_DATE + "," + COLUMN_SELL_PRICE + "," + COLUMN_BUY_PRICE + "," + COLUMN_SELL_MILEAGE + "," + COLUMN_BUY_MILEAGE + "," +
                COLUMN_VEH_MANUFACTURER + "," + COLUMN_VEH_MODEL + "," + COLUMN_VEH_MODIFICATION + "," + COLUMN_VEH_EQUIPMENT + "," + COLUMN_VEH_BIRTHDAY + "," + COLUMN_VEH_VIN + "," + COLUMN_VEH_BODY + "," + COLUMN_VEH_COLOR + "," + COLUMN_ENGINE_VOLUME + "," + COLUMN_ENGINE_TYPE + "," + COLUMN_TM_TYPE + "," + COLUMN_MIL_COEF + "," +
                COLUMN_VEH_TIRE_W_DEF + "," + COLUMN_VEH_TIRE_H_DEF + "," + COLUMN_VEH_TIRE_R_DEF + "," +
                COLUMN_VEH_TIRE_W_SET + "," + COLUMN_VEH_TIRE_H_SET + "," + COLUMN_VEH_TIRE_R_SET + "," +
                COLUMN_VEH_MILEAGE_COEF_A + "," + COLUMN_VEH_MILEAGE_COEF_B + "," + COLUMN_VEH_MILEAGE_COEF_C + "," +
                COLUMN_OIL_CAPACITY + "," + COLUMN_OIL_TYPE + "," + COLUMN_KEY_CODE + "," + COLUMN_MMS_CODE + "," + COLUMN_TIRE_PRESSURE_BEFORE + "," + COLUMN_TIRE_PRESSURE_BEHIND + "," +
                COLUMN_BUY_CALC + "," + COLUMN_SELL_CALC + "," + COLUMN_LAST_MILEAGE + "," + COLUMN_LAST_DATE +
                " from temp_table;")
        // Clears temp_table so the next create of it succeeds.
        db.execSQL("drop table temp_table;")
    }

    /**
     * Rebuilds a table whose columns end at the tire pressures. buy_calc and sell_calc appear only
     * in the copy-back and come out as 1, and last_mileage and last_date also get 1 from their own
     * defaults. tank_main becomes 2, the brake fluid and coolant columns '' and coef_date 0.
     */
    fun onUpgrade_18(db: SQLiteDatabase) {
        db.execSQL(DB_VEH2_CREATE)
        // Reads the oil, key code, mms code and tire pressure columns from the old table, so a
        // schema without them makes this statement throw before anything is dropped.
        db.execSQL("insert into temp_table (_id," +
                COLUMN_NAME + "," + COLUMN_COMMENT + "," + COLUMN_AVATAR + "," +
                COLUMN_MIL_UNIT + "," + COLUMN_VOL_UNIT + "," + COLUMN_VOLMIL_UNIT + "," + COLUMN_CURRENCY + "," + COLUMN_ORDER_CURRENCY + "," + COLUMN_MILADD_METHOD + "," +
                COLUMN_TANK_COUNT + "," + COLUMN_TANK_0_VOLUME + "," + COLUMN_TANK_0_VOLUME_REST + "," + COLUMN_TANK_1_VOLUME + "," + COLUMN_TANK_1_VOLUME_REST + "," +
                COLUMN_SELL_DATE + "," + COLUMN_BUY_DATE + "," + COLUMN_SELL_PRICE + "," + COLUMN_BUY_PRICE + "," + COLUMN_SELL_MILEAGE + "," + COLUMN_BUY_MILEAGE + "," +
                COLUMN_VEH_MANUFACTURER + "," + COLUMN_VEH_MODEL + "," + COLUMN_VEH_MODIFICATION + "," + COLUMN_VEH_EQUIPMENT + "," + COLUMN_VEH_BIRTHDAY + "," + COLUMN_VEH_VIN + "," + COLUMN_VEH_BODY + "," + COLUMN_VEH_COLOR + "," + COLUMN_ENGINE_VOLUME + "," + COLUMN_ENGINE_TYPE + "," + COLUMN_TM_TYPE + "," + COLUMN_MIL_COEF + "," +
                COLUMN_VEH_TIRE_W_DEF + "," + COLUMN_VEH_TIRE_H_DEF + "," + COLUMN_VEH_TIRE_R_DEF + "," +
                COLUMN_VEH_TIRE_W_SET + "," + COLUMN_VEH_TIRE_H_SET + "," + COLUMN_VEH_TIRE_R_SET + "," +
                COLUMN_VEH_MILEAGE_COEF_A + "," + COLUMN_VEH_MILEAGE_COEF_B + "," + COLUMN_VEH_MILEAGE_COEF_C + "," +
                COLUMN_OIL_CAPACITY + "," + COLUMN_OIL_TYPE + "," + COLUMN_KEY_CODE + "," + COLUMN_MMS_CODE + "," + COLUMN_TIRE_PRESSURE_BEFORE + "," + COLUMN_TIRE_PRESSURE_BEHIND +
                ") select _id," +
                COLUMN_NAME + "," + COLUMN_COMMENT + "," + COLUMN_AVATAR + "," +
                COLUMN_MIL_UNIT + "," + COLUMN_VOL_UNIT + "," + COLUMN_VOLMIL_UNIT + "," + COLUMN_CURRENCY + "," + COLUMN_ORDER_CURRENCY + "," + COLUMN_MILADD_METHOD + "," +
                COLUMN_TANK_COUNT + "," + COLUMN_TANK_0_VOLUME + "," + COLUMN_TANK_0_VOLUME_REST + "," + COLUMN_TANK_1_VOLUME + "," + COLUMN_TANK_1_VOLUME_REST + "," +
                COLUMN_SELL_DATE + "," + COLUMN_BUY_DATE + "," + COLUMN_SELL_PRICE + "," + COLUMN_BUY_PRICE + "," + COLUMN_SELL_MILEAGE + "," + COLUMN_BUY_MILEAGE + "," +
                COLUMN_VEH_MANUFACTURER + "," + COLUMN_VEH_MODEL + "," + COLUMN_VEH_MODIFICATION + "," + COLUMN_VEH_EQUIPMENT + "," + COLUMN_VEH_BIRTHDAY + "," + COLUMN_VEH_VIN + "," + COLUMN_VEH_BODY + "," + COLUMN_VEH_COLOR + "," + COLUMN_ENGINE_VOLUME + "," + COLUMN_ENGINE_TYPE + "," + COLUMN_TM_TYPE + "," + COLUMN_MIL_COEF + "," +
                COLUMN_VEH_TIRE_W_DEF + "," + COLUMN_VEH_TIRE_H_DEF + "," + COLUMN_VEH_TIRE_R_DEF + "," +
                COLUMN_VEH_TIRE_W_SET + "," + COLUMN_VEH_TIRE_H_SET + "," + COLUMN_VEH_TIRE_R_SET + "," +
                COLUMN_VEH_MILEAGE_COEF_A + "," + COLUMN_VEH_MILEAGE_COEF_B + "," + COLUMN_VEH_MILEAGE_COEF_C + "," +
                COLUMN_OIL_CAPACITY + "," + COLUMN_OIL_TYPE + "," + COLUMN_KEY_CODE + "," + COLUMN_MMS_CODE + "," + COLUMN_TIRE_PRESSURE_BEFORE + "," + COLUMN_TIRE_PRESSURE_BEHIND +
                " from $DB_VEH_TABLE;")
        // Drops the old table only now that temp_table holds every row; the recreate below needs
        // the name free.
        db.execSQL("drop table $DB_VEH_TABLE;")
        db.execSQL(DB_VEH_CREATE)
        // The copy-back includes buy_calc and sell_calc, so temp_table's default of 1 is written
        // explicitly; leaving them to the new table's own default would give the same result.
        db.execSQL("insert into $DB_VEH_TABLE (_id," +
                COLUMN_NAME + "," + COLUMN_COMMENT + "," + COLUMN_AVATAR + "," +
                COLUMN_MIL_UNIT + "," + COLUMN_VOL_UNIT + "," + COLUMN_VOLMIL_UNIT + "," + COLUMN_CURRENCY + "," + COLUMN_ORDER_CURRENCY + "," + COLUMN_MILADD_METHOD + "," +
                COLUMN_TANK_COUNT + "," + COLUMN_TANK_0_VOLUME + "," + COLUMN_TANK_0_VOLUME_REST + "," + COLUMN_TANK_1_VOLUME + "," + COLUMN_TANK_1_VOLUME_REST + "," +
                COLUMN_SELL_DATE + "," + COLUMN_BUY_DATE + "," + COLUMN_SELL_PRICE + "," + COLUMN_BUY_PRICE + "," + COLUMN_SELL_MILEAGE + "," + COLUMN_BUY_MILEAGE + "," +
                COLUMN_VEH_MANUFACTURER + "," + COLUMN_VEH_MODEL + "," + COLUMN_VEH_MODIFICATION + "," + COLUMN_VEH_EQUIPMENT + "," + COLUMN_VEH_BIRTHDAY + "," + COLUMN_VEH_VIN + "," + COLUMN_VEH_BODY + "," + COLUMN_VEH_COLOR + "," + COLUMN_ENGINE_VOLUME + "," + COLUMN_ENGINE_TYPE + "," + COLUMN_TM_TYPE + "," + COLUMN_MIL_COEF + "," +
                COLUMN_VEH_TIRE_W_DEF + "," + COLUMN_VEH_TIRE_H_DEF + "," + COLUMN_VEH_TIRE_R_DEF + "," +
                COLUMN_VEH_TIRE_W_SET + "," + COLUMN_VEH_TIRE_H_SET + "," + COLUMN_VEH_TIRE_R_SET + "," +
                COLUMN_VEH_MILEAGE_COEF_A + "," + COLUMN_VEH_MILEAGE_COEF_B + "," + COLUMN_VEH_MILEAGE_COEF_C + "," +
                COLUMN_OIL_CAPACITY + "," + COLUMN_OIL_TYPE + "," + COLUMN_KEY_CODE + "," + COLUMN_MMS_CODE + "," + COLUMN_TIRE_PRESSURE_BEFORE + "," + COLUMN_TIRE_PRESSURE_BEHIND + "," +
                COLUMN_BUY_CALC + "," + COLUMN_SELL_CALC +
                ") select _id," +
                COLUMN_NAME + "," + COLUMN_COMMENT + "," + COLUMN_AVATAR + "," +
                COLUMN_MIL_UNIT + "," + COLUMN_VOL_UNIT + "," + COLUMN_VOLMIL_UNIT + "," + COLUMN_CURRENCY + "," + COLUMN_ORDER_CURRENCY + "," + COLUMN_MILADD_METHOD + "," +
                COLUMN_TANK_COUNT + "," + COLUMN_TANK_0_VOLUME + "," + COLUMN_TANK_0_VOLUME_REST + "," + COLUMN_TANK_1_VOLUME + "," + COLUMN_TANK_1_VOLUME_REST + "," +
                COLUMN_SELL_DATE + "," + COLUMN_BUY_DATE + "," + COLUMN_SELL_PRICE + "," + COLUMN_BUY_PRICE + "," + COLUMN_SELL_MILEAGE + "," + COLUMN_BUY_MILEAGE + "," +
                COLUMN_VEH_MANUFACTURER + "," + COLUMN_VEH_MODEL + "," + COLUMN_VEH_MODIFICATION + "," + COLUMN_VEH_EQUIPMENT + "," + COLUMN_VEH_BIRTHDAY + "," + COLUMN_VEH_VIN + "," + COLUMN_VEH_BODY + "," + COLUMN_VEH_COLOR + "," + COLUMN_ENGINE_VOLUME + "," + COLUMN_ENGINE_TYPE + "," + COLUMN_TM_TYPE + "," + COLUMN_MIL_COEF + "," +
                COLUMN_VEH_TIRE_W_DEF + "," + COLUMN_VEH_TIRE_H_DEF + "," + COLUMN_VEH_TIRE_R_DEF + "," +
                COLUMN_VEH_TIRE_W_SET + "," + COLUMN_VEH_TIRE_H_SET + "," + COLUMN_VEH_TIRE_R_SET + "," +
                COLUMN_VEH_MILEAGE_COEF_A + "," + COLUMN_VEH_MILEAGE_COEF_B + "," + COLUMN_VEH_MILEAGE_COEF_C + "," +
                COLUMN_OIL_CAPACITY + "," + COLUMN_OIL_TYPE + "," + COLUMN_KEY_CODE + "," + COLUMN_MMS_CODE + "," + COLUMN_TIRE_PRESSURE_BEFORE + "," + COLUMN_TIRE_PRESSURE_BEHIND + "," +
                COLUMN_BUY_CALC + "," + COLUMN_SELL_CALC +
                " from temp_table;")
        // Drops the scratch table once the copy-back is complete.
        db.execSQL("drop table temp_table;")
    }

    /**
     * Rebuilds a table whose columns end at coef_c, with no oil, key, mms or tire pressure
     * columns. Those six come out as '', and every column after them takes its default as in the
     * later steps.
     */
    fun onUpgrade_17(db: SQLiteDatabase) {
        db.execSQL(DB_VEH2_CREATE)
        // Both lists end at coef_c, so the old table must already hold the tire sizes and the
        // three coef columns.
        db.execSQL("insert into temp_table (_id," +
                COLUMN_NAME + "," + COLUMN_COMMENT + "," + COLUMN_AVATAR + "," +
                COLUMN_MIL_UNIT + "," + COLUMN_VOL_UNIT + "," + COLUMN_VOLMIL_UNIT + "," + COLUMN_CURRENCY + "," + COLUMN_ORDER_CURRENCY + "," + COLUMN_MILADD_METHOD + "," +
                COLUMN_TANK_COUNT + "," + COLUMN_TANK_0_VOLUME + "," + COLUMN_TANK_0_VOLUME_REST + "," + COLUMN_TANK_1_VOLUME + "," + COLUMN_TANK_1_VOLUME_REST + "," +
                COLUMN_SELL_DATE + "," + COLUMN_BUY_DATE + "," + COLUMN_SELL_PRICE + "," + COLUMN_BUY_PRICE + "," + COLUMN_SELL_MILEAGE + "," + COLUMN_BUY_MILEAGE + "," +
                COLUMN_VEH_MANUFACTURER + "," + COLUMN_VEH_MODEL + "," + COLUMN_VEH_MODIFICATION + "," + COLUMN_VEH_EQUIPMENT + "," + COLUMN_VEH_BIRTHDAY + "," + COLUMN_VEH_VIN + "," + COLUMN_VEH_BODY + "," + COLUMN_VEH_COLOR + "," + COLUMN_ENGINE_VOLUME + "," + COLUMN_ENGINE_TYPE + "," + COLUMN_TM_TYPE + "," + COLUMN_MIL_COEF + "," +
                COLUMN_VEH_TIRE_W_DEF + "," + COLUMN_VEH_TIRE_H_DEF + "," + COLUMN_VEH_TIRE_R_DEF + "," +
                COLUMN_VEH_TIRE_W_SET + "," + COLUMN_VEH_TIRE_H_SET + "," + COLUMN_VEH_TIRE_R_SET + "," +
                COLUMN_VEH_MILEAGE_COEF_A + "," + COLUMN_VEH_MILEAGE_COEF_B + "," + COLUMN_VEH_MILEAGE_COEF_C +
                ") select _id," +
                COLUMN_NAME + "," + COLUMN_COMMENT + "," + COLUMN_AVATAR + "," +
                COLUMN_MIL_UNIT + "," + COLUMN_VOL_UNIT + "," + COLUMN_VOLMIL_UNIT + "," + COLUMN_CURRENCY + "," + COLUMN_ORDER_CURRENCY + "," + COLUMN_MILADD_METHOD + "," +
                COLUMN_TANK_COUNT + "," + COLUMN_TANK_0_VOLUME + "," + COLUMN_TANK_0_VOLUME_REST + "," + COLUMN_TANK_1_VOLUME + "," + COLUMN_TANK_1_VOLUME_REST + "," +
                COLUMN_SELL_DATE + "," + COLUMN_BUY_DATE + "," + COLUMN_SELL_PRICE + "," + COLUMN_BUY_PRICE + "," + COLUMN_SELL_MILEAGE + "," + COLUMN_BUY_MILEAGE + "," +
                COLUMN_VEH_MANUFACTURER + "," + COLUMN_VEH_MODEL + "," + COLUMN_VEH_MODIFICATION + "," + COLUMN_VEH_EQUIPMENT + "," + COLUMN_VEH_BIRTHDAY + "," + COLUMN_VEH_VIN + "," + COLUMN_VEH_BODY + "," + COLUMN_VEH_COLOR + "," + COLUMN_ENGINE_VOLUME + "," + COLUMN_ENGINE_TYPE + "," + COLUMN_TM_TYPE + "," + COLUMN_MIL_COEF + "," +
                COLUMN_VEH_TIRE_W_DEF + "," + COLUMN_VEH_TIRE_H_DEF + "," + COLUMN_VEH_TIRE_R_DEF + "," +
                COLUMN_VEH_TIRE_W_SET + "," + COLUMN_VEH_TIRE_H_SET + "," + COLUMN_VEH_TIRE_R_SET + "," +
                COLUMN_VEH_MILEAGE_COEF_A + "," + COLUMN_VEH_MILEAGE_COEF_B + "," + COLUMN_VEH_MILEAGE_COEF_C +
                " from $DB_VEH_TABLE;")
        // Dropping and recreating leaves veh_table with the full current column set and no rows
        // until the copy-back below runs.
        db.execSQL("drop table $DB_VEH_TABLE;")
        db.execSQL(DB_VEH_CREATE)
        // The oil, key, mms and tire pressure columns are listed here and take '' from temp_table,
        // and the rest take the new table's defaults. Example: tire sizes read from an old row
        // keep their values, while its oil_type ends up ''.
        db.execSQL("insert into $DB_VEH_TABLE (_id," +
                COLUMN_NAME + "," + COLUMN_COMMENT + "," + COLUMN_AVATAR + "," +
                COLUMN_MIL_UNIT + "," + COLUMN_VOL_UNIT + "," + COLUMN_VOLMIL_UNIT + "," + COLUMN_CURRENCY + "," + COLUMN_ORDER_CURRENCY + "," + COLUMN_MILADD_METHOD + "," +
                COLUMN_TANK_COUNT + "," + COLUMN_TANK_0_VOLUME + "," + COLUMN_TANK_0_VOLUME_REST + "," + COLUMN_TANK_1_VOLUME + "," + COLUMN_TANK_1_VOLUME_REST + "," +
                COLUMN_SELL_DATE + "," + COLUMN_BUY_DATE + "," + COLUMN_SELL_PRICE + "," + COLUMN_BUY_PRICE + "," + COLUMN_SELL_MILEAGE + "," + COLUMN_BUY_MILEAGE + "," +
                COLUMN_VEH_MANUFACTURER + "," + COLUMN_VEH_MODEL + "," + COLUMN_VEH_MODIFICATION + "," + COLUMN_VEH_EQUIPMENT + "," + COLUMN_VEH_BIRTHDAY + "," + COLUMN_VEH_VIN + "," + COLUMN_VEH_BODY + "," + COLUMN_VEH_COLOR + "," + COLUMN_ENGINE_VOLUME + "," + COLUMN_ENGINE_TYPE + "," + COLUMN_TM_TYPE + "," + COLUMN_MIL_COEF + "," +
                COLUMN_VEH_TIRE_W_DEF + "," + COLUMN_VEH_TIRE_H_DEF + "," + COLUMN_VEH_TIRE_R_DEF + "," +
                COLUMN_VEH_TIRE_W_SET + "," + COLUMN_VEH_TIRE_H_SET + "," + COLUMN_VEH_TIRE_R_SET + "," +
                COLUMN_VEH_MILEAGE_COEF_A + "," + COLUMN_VEH_MILEAGE_COEF_B + "," + COLUMN_VEH_MILEAGE_COEF_C + "," +
                COLUMN_OIL_CAPACITY + "," + COLUMN_OIL_TYPE + "," + COLUMN_KEY_CODE + "," + COLUMN_MMS_CODE + "," + COLUMN_TIRE_PRESSURE_BEFORE + "," + COLUMN_TIRE_PRESSURE_BEHIND +
                ") select _id," +
                COLUMN_NAME + "," + COLUMN_COMMENT + "," + COLUMN_AVATAR + "," +
                COLUMN_MIL_UNIT + "," + COLUMN_VOL_UNIT + "," + COLUMN_VOLMIL_UNIT + "," + COLUMN_CURRENCY + "," + COLUMN_ORDER_CURRENCY + "," + COLUMN_MILADD_METHOD + "," +
                COLUMN_TANK_COUNT + "," + COLUMN_TANK_0_VOLUME + "," + COLUMN_TANK_0_VOLUME_REST + "," + COLUMN_TANK_1_VOLUME + "," + COLUMN_TANK_1_VOLUME_REST + "," +
                COLUMN_SELL_DATE + "," + COLUMN_BUY_DATE + "," + COLUMN_SELL_PRICE + "," + COLUMN_BUY_PRICE + "," + COLUMN_SELL_MILEAGE + "," + COLUMN_BUY_MILEAGE + "," +
                COLUMN_VEH_MANUFACTURER + "," + COLUMN_VEH_MODEL + "," + COLUMN_VEH_MODIFICATION + "," + COLUMN_VEH_EQUIPMENT + "," + COLUMN_VEH_BIRTHDAY + "," + COLUMN_VEH_VIN + "," + COLUMN_VEH_BODY + "," + COLUMN_VEH_COLOR + "," + COLUMN_ENGINE_VOLUME + "," + COLUMN_ENGINE_TYPE + "," + COLUMN_TM_TYPE + "," + COLUMN_MIL_COEF + "," +
                COLUMN_VEH_TIRE_W_DEF + "," + COLUMN_VEH_TIRE_H_DEF + "," + COLUMN_VEH_TIRE_R_DEF + "," +
                COLUMN_VEH_TIRE_W_SET + "," + COLUMN_VEH_TIRE_H_SET + "," + COLUMN_VEH_TIRE_R_SET + "," +
                COLUMN_VEH_MILEAGE_COEF_A + "," + COLUMN_VEH_MILEAGE_COEF_B + "," + COLUMN_VEH_MILEAGE_COEF_C + "," +
                COLUMN_OIL_CAPACITY + "," + COLUMN_OIL_TYPE + "," + COLUMN_KEY_CODE + "," + COLUMN_MMS_CODE + "," + COLUMN_TIRE_PRESSURE_BEFORE + "," + COLUMN_TIRE_PRESSURE_BEHIND +
                " from temp_table;")
        // Removes the scratch table so it cannot block a later step's create.
        db.execSQL("drop table temp_table;")
    }

    /**
     * Rebuilds from the narrowest schema among these steps, whose columns end at mil_coef. Both
     * tire groups become 185, 55 and 15, coef_a and coef_c become 0, coef_b becomes 1, and every
     * later column takes its declared default.
     */
    fun onUpgrade_12(db: SQLiteDatabase) {
        db.execSQL(DB_VEH2_CREATE)
        // Reads only up to mil_coef, so the old table needs neither the tire columns nor the coef
        // columns.
        db.execSQL("insert into temp_table (_id," +
                COLUMN_NAME + "," + COLUMN_COMMENT + "," + COLUMN_AVATAR + "," +
                COLUMN_MIL_UNIT + "," + COLUMN_VOL_UNIT + "," + COLUMN_VOLMIL_UNIT + "," + COLUMN_CURRENCY + "," + COLUMN_ORDER_CURRENCY + "," + COLUMN_MILADD_METHOD + "," +
                COLUMN_TANK_COUNT + "," + COLUMN_TANK_0_VOLUME + "," + COLUMN_TANK_0_VOLUME_REST + "," + COLUMN_TANK_1_VOLUME + "," + COLUMN_TANK_1_VOLUME_REST + "," +
                COLUMN_SELL_DATE + "," + COLUMN_BUY_DATE + "," + COLUMN_SELL_PRICE + "," + COLUMN_BUY_PRICE + "," + COLUMN_SELL_MILEAGE + "," + COLUMN_BUY_MILEAGE + "," +
                COLUMN_VEH_MANUFACTURER + "," + COLUMN_VEH_MODEL + "," + COLUMN_VEH_MODIFICATION + "," + COLUMN_VEH_EQUIPMENT + "," + COLUMN_VEH_BIRTHDAY + "," + COLUMN_VEH_VIN + "," + COLUMN_VEH_BODY + "," + COLUMN_VEH_COLOR + "," + COLUMN_ENGINE_VOLUME + "," + COLUMN_ENGINE_TYPE + "," + COLUMN_TM_TYPE + "," + COLUMN_MIL_COEF +
                ") select _id," +
                COLUMN_NAME + "," + COLUMN_COMMENT + "," + COLUMN_AVATAR + "," +
                COLUMN_MIL_UNIT + "," + COLUMN_VOL_UNIT + "," + COLUMN_VOLMIL_UNIT + "," + COLUMN_CURRENCY + "," + COLUMN_ORDER_CURRENCY + "," + COLUMN_MILADD_METHOD + "," +
                COLUMN_TANK_COUNT + "," + COLUMN_TANK_0_VOLUME + "," + COLUMN_TANK_0_VOLUME_REST + "," + COLUMN_TANK_1_VOLUME + "," + COLUMN_TANK_1_VOLUME_REST + "," +
                COLUMN_SELL_DATE + "," + COLUMN_BUY_DATE + "," + COLUMN_SELL_PRICE + "," + COLUMN_BUY_PRICE + "," + COLUMN_SELL_MILEAGE + "," + COLUMN_BUY_MILEAGE + "," +
                COLUMN_VEH_MANUFACTURER + "," + COLUMN_VEH_MODEL + "," + COLUMN_VEH_MODIFICATION + "," + COLUMN_VEH_EQUIPMENT + "," + COLUMN_VEH_BIRTHDAY + "," + COLUMN_VEH_VIN + "," + COLUMN_VEH_BODY + "," + COLUMN_VEH_COLOR + "," + COLUMN_ENGINE_VOLUME + "," + COLUMN_ENGINE_TYPE + "," + COLUMN_TM_TYPE + "," + COLUMN_MIL_COEF +
                " from $DB_VEH_TABLE;")
        // Dropping follows the full copy into temp_table, so no row is lost when veh_table goes
        // away.
        db.execSQL("drop table $DB_VEH_TABLE;")
        db.execSQL(DB_VEH_CREATE)
        // The copy-back names the six tire sizes and the three coef columns, so the defaults they
        // received in temp_table are what each row ends up with.
        db.execSQL("insert into $DB_VEH_TABLE (_id," +
                COLUMN_NAME + "," + COLUMN_COMMENT + "," + COLUMN_AVATAR + "," +
                COLUMN_MIL_UNIT + "," + COLUMN_VOL_UNIT + "," + COLUMN_VOLMIL_UNIT + "," + COLUMN_CURRENCY + "," + COLUMN_ORDER_CURRENCY + "," + COLUMN_MILADD_METHOD + "," +
                COLUMN_TANK_COUNT + "," + COLUMN_TANK_0_VOLUME + "," + COLUMN_TANK_0_VOLUME_REST + "," + COLUMN_TANK_1_VOLUME + "," + COLUMN_TANK_1_VOLUME_REST + "," +
                COLUMN_SELL_DATE + "," + COLUMN_BUY_DATE + "," + COLUMN_SELL_PRICE + "," + COLUMN_BUY_PRICE + "," + COLUMN_SELL_MILEAGE + "," + COLUMN_BUY_MILEAGE + "," +
                COLUMN_VEH_MANUFACTURER + "," + COLUMN_VEH_MODEL + "," + COLUMN_VEH_MODIFICATION + "," + COLUMN_VEH_EQUIPMENT + "," + COLUMN_VEH_BIRTHDAY + "," + COLUMN_VEH_VIN + "," + COLUMN_VEH_BODY + "," + COLUMN_VEH_COLOR + "," + COLUMN_ENGINE_VOLUME + "," + COLUMN_ENGINE_TYPE + "," + COLUMN_TM_TYPE + "," + COLUMN_MIL_COEF + "," +
                COLUMN_VEH_TIRE_W_DEF + "," + COLUMN_VEH_TIRE_H_DEF + "," + COLUMN_VEH_TIRE_R_DEF + "," +
                COLUMN_VEH_TIRE_W_SET + "," + COLUMN_VEH_TIRE_H_SET + "," + COLUMN_VEH_TIRE_R_SET + "," +
                COLUMN_VEH_MILEAGE_COEF_A + "," + COLUMN_VEH_MILEAGE_COEF_B + "," + COLUMN_VEH_MILEAGE_COEF_C +
                ") select _id," +
                COLUMN_NAME + "," + COLUMN_COMMENT + "," + COLUMN_AVATAR + "," +
                COLUMN_MIL_UNIT + "," + COLUMN_VOL_UNIT + "," + COLUMN_VOLMIL_UNIT + "," + COLUMN_CURRENCY + "," + COLUMN_ORDER_CURRENCY + "," + COLUMN_MILADD_METHOD + "," +
                COLUMN_TANK_COUNT + "," + COLUMN_TANK_0_VOLUME + "," + COLUMN_TANK_0_VOLUME_REST + "," + COLUMN_TANK_1_VOLUME + "," + COLUMN_TANK_1_VOLUME_REST + "," +
                COLUMN_SELL_DATE + "," + COLUMN_BUY_DATE + "," + COLUMN_SELL_PRICE + "," + COLUMN_BUY_PRICE + "," + COLUMN_SELL_MILEAGE + "," + COLUMN_BUY_MILEAGE + "," +
                COLUMN_VEH_MANUFACTURER + "," + COLUMN_VEH_MODEL + "," + COLUMN_VEH_MODIFICATION + "," + COLUMN_VEH_EQUIPMENT + "," + COLUMN_VEH_BIRTHDAY + "," + COLUMN_VEH_VIN + "," + COLUMN_VEH_BODY + "," + COLUMN_VEH_COLOR + "," + COLUMN_ENGINE_VOLUME + "," + COLUMN_ENGINE_TYPE + "," + COLUMN_TM_TYPE + "," + COLUMN_MIL_COEF + "," +
                COLUMN_VEH_TIRE_W_DEF + "," + COLUMN_VEH_TIRE_H_DEF + "," + COLUMN_VEH_TIRE_R_DEF + "," +
                COLUMN_VEH_TIRE_W_SET + "," + COLUMN_VEH_TIRE_H_SET + "," + COLUMN_VEH_TIRE_R_SET + "," +
                COLUMN_VEH_MILEAGE_COEF_A + "," + COLUMN_VEH_MILEAGE_COEF_B + "," + COLUMN_VEH_MILEAGE_COEF_C +
                " from temp_table;")
        // Drops the scratch table, leaving only veh_table in the current schema.
        db.execSQL("drop table temp_table;")
    }
}
