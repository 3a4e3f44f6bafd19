/*
 * Defines the category table and seeds it, together with rows of pat_table, with a fixed starter
 * set. onCreate creates the table and then calls initDefault. initDefault inserts seven categories
 * from string resources and hardcoded arrays and, for each one, the patterns listed in that
 * category's resource arrays, linked by id_category. onUpgrade_10 rebuilds the category table with
 * the same seven categories and leaves pattern rows alone. getEntryCount counts rows by reading
 * the whole table into a cursor.
 */
package kb2.soft.carexpenses.obj.category

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase

import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.tool.toIntOrDefault

object DbCategory {
    const val DB_CAT_TABLE = "cat_table"
    const val COLUMN_ID = "_id"
    const val COLUMN_NAME = "name"
    const val COLUMN_COMMENT = "comment"
    const val COLUMN_EXPENSE_TYPE = "expense_type"
    const val COLUMN_COLOR = "color"
    const val COLUMN_STAT_INCLUDED = "stat_included"
    const val COLUMN_FUEL_INCLUDES = "fuel_includes"

    /**
     * expense_type defaults to 1, and the other integer columns default to 0.
     */
    private const val DB_CAT_FIELDS = "$COLUMN_ID integer primary key autoincrement, "+
            "$COLUMN_NAME text default '', " +
            "$COLUMN_COMMENT text default '', " +
            "$COLUMN_EXPENSE_TYPE integer default 1, " +
            "$COLUMN_COLOR integer default 0, " +
            "$COLUMN_STAT_INCLUDED integer default 0, " +
            "$COLUMN_FUEL_INCLUDES integer default 0 "

    private const val DB_CAT_CREATE = "create table $DB_CAT_TABLE($DB_CAT_FIELDS);"

    private const val DB_CAT2_CREATE = "create table temp_table($DB_CAT_FIELDS);"

    /**
     * Returns 0 for an empty table. Every row is fetched only to read the cursor count.
     */
    fun getEntryCount(db: SQLiteDatabase): Int {
        val c = db.query(DB_CAT_TABLE, null, null, null, null, null, null)
        val ret = c.count
        c.close()
        return ret
    }

    fun onDrop(db: SQLiteDatabase) {
        db.execSQL("drop table $DB_CAT_TABLE;")
    }

    /**
     * The table must exist before initDefault inserts into it. pat_table is not created here, and
     * SQLiteDatabase.insert returns -1 rather than throwing if that table is missing.
     */
    fun onCreate(context: Context, db: SQLiteDatabase) {
        db.execSQL(DB_CAT_CREATE)
        initDefault(context, db)
    }

    // Inserts the default categories and their default patterns
    fun initDefault(context: Context, db: SQLiteDatabase) {
        // The seven arrays of resource ids are parallel and indexed by category. Within one
        // category, every pattern array must have at least as many entries as its name array,
        // because jj runs over the name array's size.
        val cArray = intArrayOf(R.array.pattern_name_0,
                R.array.pattern_name_1,
                R.array.pattern_name_2,
                R.array.pattern_name_3,
                R.array.pattern_name_4,
                R.array.pattern_name_5,
                R.array.pattern_name_6)

        val cArray1 = intArrayOf(R.array.pattern_period_type_0,
                R.array.pattern_period_type_1,
                R.array.pattern_period_type_2,
                R.array.pattern_period_type_3,
                R.array.pattern_period_type_4,
                R.array.pattern_period_type_5,
                R.array.pattern_period_type_6)

        val cArray2 = intArrayOf(R.array.pattern_period_mileage_0,
                R.array.pattern_period_mileage_1,
                R.array.pattern_period_mileage_2,
                R.array.pattern_period_mileage_3,
                R.array.pattern_period_mileage_4,
                R.array.pattern_period_mileage_5,
                R.array.pattern_period_mileage_6)

        val cArray3 = intArrayOf(R.array.pattern_period_month_0,
                R.array.pattern_period_month_1,
                R.array.pattern_period_month_2,
                R.array.pattern_period_month_3,
                R.array.pattern_period_month_4,
                R.array.pattern_period_month_5,
                R.array.pattern_period_month_6)

        val cArray_av = intArrayOf(R.array.pattern_avatar_0,
                R.array.pattern_avatar_1,
                R.array.pattern_avatar_2,
                R.array.pattern_avatar_3,
                R.array.pattern_avatar_4,
                R.array.pattern_avatar_5,
                R.array.pattern_avatar_6)

        val nameArray = intArrayOf(R.string.category_name_0,
                R.string.category_name_1,
                R.string.category_name_2,
                R.string.category_name_3,
                R.string.category_name_4,
                R.string.category_name_5,
                R.string.category_name_6)

        val cmtArray = intArrayOf(R.string.category_comment_0,
                R.string.category_comment_1,
                R.string.category_comment_2,
                R.string.category_comment_3,
                R.string.category_comment_4,
                R.string.category_comment_5,
                R.string.category_comment_6)

        // Values go in as text, and SQLite's integer column affinity stores numeric text such as
        // 14 as an integer. Index 5 is the only category with expense type 0, and index 6 is the
        // only one with fuel included.
        val color = arrayOf("14", "1", "16", "11", "2", "9", "6")
        // A shared zero for period_date_once, period_from_first and period_done on every seeded
        // pattern.
        val type = 0
        val typeArray = arrayOf("1", "1", "1", "1", "1", "0", "1")
        val statArray = arrayOf("1", "1", "1", "0", "1", "1", "1")
        val fuelArray = arrayOf("0", "0", "0", "0", "0", "0", "1")

        // 0..6 is inclusive, giving seven passes, which matches every array's length. Adding
        // another category needs an entry in all of them.
        for (ii in 0..6) {
            val values = ContentValues()
            values.put(COLUMN_NAME, context.resources.getText(nameArray[ii]) as String)
            values.put(COLUMN_COMMENT, context.resources.getText(cmtArray[ii]) as String)
            values.put(COLUMN_EXPENSE_TYPE, typeArray[ii])
            values.put(COLUMN_COLOR, color[ii])
            values.put(COLUMN_STAT_INCLUDED, statArray[ii])
            values.put(COLUMN_FUEL_INCLUDES, fuelArray[ii])
            db.insert(DB_CAT_TABLE, null, values)

            val cursor = context.resources.getStringArray(cArray[ii])
            val cursorPeriodType = context.resources.getStringArray(cArray1[ii])
            val cursorPeriodMileage = context.resources.getStringArray(cArray2[ii])
            val cursorPeriodMonth = context.resources.getStringArray(cArray3[ii])
            val cursorAvatar = context.resources.getStringArray(cArray_av[ii])
            // Loads the same resource as cursorPeriodMileage, so a pattern's one-off mileage comes
            // from the same entry as its periodic mileage.
            val cursorPeriodMileageOnce = context.resources.getStringArray(cArray2[ii])
            val nCursor = cursor.size
            for (jj in 0 until nCursor) {
                val patPeriodGroupType = cursorPeriodType[jj].toIntOrDefault()
                val valu = ContentValues()
                valu.put("name", cursor[jj])
                valu.put("avatar", cursorAvatar[jj])
                // Relies on the category just inserted getting _id ii + 1. This holds when the
                // table was created empty just before and the inserts run in this order. The id
                // returned by insert is not used.
                valu.put("id_category", ii + 1)
                valu.put("period_type", cursorPeriodType[jj])
                // Period type 1 or 3 stores the mileage entry, and type 4 stores the one-off
                // mileage. For example, type 4 puts 0 in period_mileage and the mileage entry in
                // period_mileage_once.
                valu.put("period_mileage",
                        if (patPeriodGroupType == 1 || patPeriodGroupType == 3)
                            cursorPeriodMileage[jj] else "0")
                valu.put("period_month", cursorPeriodMonth[jj])
                valu.put("period_mileage_once",
                        if (patPeriodGroupType == 4)
                            cursorPeriodMileageOnce[jj] else "0")
                valu.put("period_date_once", type)
                valu.put("event_show", 1)
                // Each pattern takes its category's expense type.
                valu.put("expense_type", typeArray[ii])
                valu.put("period_from_first", type)
                valu.put("period_done", type)
                db.insert("pat_table", null, valu)
            }

        }
    }

    /**
     * Drops and recreates the table, so existing categories and their edits are lost and the seven
     * defaults get _id 1 to 7 again. Pattern rows are not touched. The colors differ from
     * initDefault at index 1 and 6.
     */
    fun onUpgrade_10(context: Context, db: SQLiteDatabase) {
        db.execSQL("drop table $DB_CAT_TABLE;")
        db.execSQL("create table $DB_CAT_TABLE($DB_CAT_FIELDS);")
        val nameArray = intArrayOf(R.string.category_name_0,
                R.string.category_name_1,
                R.string.category_name_2,
                R.string.category_name_3,
                R.string.category_name_4,
                R.string.category_name_5,
                R.string.category_name_6)

        val cmtArray = intArrayOf(R.string.category_comment_0,
                R.string.category_comment_1,
                R.string.category_comment_2,
                R.string.category_comment_3,
                R.string.category_comment_4,
                R.string.category_comment_5,
                R.string.category_comment_6)

        val color = arrayOf("14", "0", "16", "11", "2", "9", "5")
        val typeArray = arrayOf("1", "1", "1", "1", "1", "0", "1")
        val statArray = arrayOf("1", "1", "1", "0", "1", "1", "1")
        val fuelArray = arrayOf("0", "0", "0", "0", "0", "0", "1")

        for (ii in 0..6) {
            val values = ContentValues()
            values.put(COLUMN_NAME, context.resources.getText(nameArray[ii]) as String)
            values.put(COLUMN_COMMENT, context.resources.getText(cmtArray[ii]) as String)
            values.put(COLUMN_EXPENSE_TYPE, typeArray[ii])
            values.put(COLUMN_COLOR, color[ii])
            values.put(COLUMN_STAT_INCLUDED, statArray[ii])
            values.put(COLUMN_FUEL_INCLUDES, fuelArray[ii])
            db.insert(DB_CAT_TABLE, null, values)
        }
    }
}
