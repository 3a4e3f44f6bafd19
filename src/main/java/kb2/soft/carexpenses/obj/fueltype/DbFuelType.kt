/*
 * Holds the SQLite schema of the fuel type table and its setup. onCreate creates the table and
 * seeds one row per entry of the fuel name resource array, pairing each name with the entry at the
 * same index in the parse and tank arrays. getEntryCount counts rows through an unfiltered query,
 * and onDrop removes the table. The column names are public so other code can build queries with
 * them.
 */
package kb2.soft.carexpenses.obj.fueltype

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import kb2.soft.carexpenses.R

object DbFuelType {

    const val COLUMN_ID = "_id"
    const val DB_FUEL_TABLE = "fuel_table"
    const val COLUMN_NAME = "name"
    const val COLUMN_PARSE = "parse"
    const val COLUMN_TANK_NUMB = "tank_numb"
    const val COLUMN_LAST_PRICE = "last_price"
    const val COLUMN_COLOR = "color"

    /**
     * Shared by both create statements so temp_table gets the same columns. Missing values default
     * to empty text or zero.
     */
    private const val DB_FUEL_FIELDS = "$COLUMN_ID integer primary key autoincrement, " +
            "$COLUMN_NAME text default '', " +
            "$COLUMN_PARSE text default '', " +
            "$COLUMN_TANK_NUMB integer default 0," +
            "$COLUMN_LAST_PRICE float default 0," +
            "$COLUMN_COLOR integer default 0"

    private const val DB_FUEL_CREATE = "create table $DB_FUEL_TABLE($DB_FUEL_FIELDS);"
    private const val DB_FUEL2_CREATE = "create table temp_table($DB_FUEL_FIELDS);"

    fun getEntryCount(db: SQLiteDatabase): Int {
        // Selects all rows and columns just to read the count, and closes the cursor before
        // returning.
        val cursor = db.query(DB_FUEL_TABLE, null, null, null, null, null, null)
        val rows = cursor.count
        cursor.close()
        return rows
    }

    fun onDrop(db: SQLiteDatabase) {
        db.execSQL("drop table $DB_FUEL_TABLE;")
    }

    fun onCreate(context: Context, db: SQLiteDatabase) {
        db.execSQL(DB_FUEL_CREATE)
        val data = context.resources.getStringArray(R.array.data_fuel_name_array)
        val parse = context.resources.getStringArray(R.array.data_fuel_parse_array)
        val tank = context.resources.getStringArray(R.array.data_fuel_tank_numb_array)
        // Driven by the name array, so the parse and tank arrays need at least n entries each.
        // Last price and color are not seeded and stay 0.
        val n = data.size
        for (i in 0 until n) {
            val cv = ContentValues()
            cv.put(COLUMN_NAME, data[i])
            cv.put(COLUMN_PARSE, parse[i])
            // Tank text such as "2" is stored as the integer 2; non-numeric text throws
            // NumberFormatException.
            cv.put(COLUMN_TANK_NUMB, Integer.parseInt(tank[i]))
            db.insert(DB_FUEL_TABLE, null, cv)
        }
    }
}
