/*
 * Defines the settings table's schema with its create, drop and upgrade steps, and answers, for
 * each Place, which toolbar options a screen offers: vehicle, category and date filters, sort,
 * search, info, tank and period. Most checks are plain lookups on the enum; existVehicleFilter
 * also reads the vehicle list through FactoryVehicle. existOptions and existFilterOption combine
 * the single checks with OR. getValues and getTitles build parallel lists of filter ids and labels
 * for one place. FactorySett uses the column names declared here to run its queries against this
 * table.
 */
package kb2.soft.carexpenses.obj.sett

import android.content.Context
import android.database.sqlite.SQLiteDatabase

import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.obj.category.FactoryCategory
import kb2.soft.carexpenses.obj.menu.Place
import kb2.soft.carexpenses.obj.menu.Place.*
import kb2.soft.carexpenses.obj.vehicle.FactoryVehicle

object DbSett {

    const val DB_SETT_TABLE = "sett_table"
    const val COLUMN_VALUE = "value"
    const val COLUMN_UPDATED = "updated"
    const val COLUMN_POSITION = "position"
    const val COLUMN_PLACE = "place"
    const val COLUMN_TYPE = "type"
    const val COLUMN_ID_VEHICLE = "vehicle"
    const val COLUMN_ID = "_id"
    /**
     * Every column but _id has a default, so an insert that leaves out a column still succeeds.
     * The same field list builds both the real table and temp_table, so the two match column for
     * column during onUpgrade_23.
     */
    private const val DB_SETT_FIELDS = COLUMN_ID + " integer primary key autoincrement, " +
            COLUMN_ID_VEHICLE + " integer default 0, " +
            COLUMN_TYPE + " integer default 0, " +
            COLUMN_PLACE + " integer default 0, " +
            COLUMN_POSITION + " integer default 0, " +
            COLUMN_UPDATED + " integer default 0, " +
            COLUMN_VALUE + " string default ''"
    private const val DB_SETT_CREATE = "create table $DB_SETT_TABLE($DB_SETT_FIELDS);"
    private const val DB_CREATE_TEMP = "create table temp_table($DB_SETT_FIELDS);"

    /**
     * There is no IF EXISTS, so execSQL throws if the table is missing; only call this when the
     * table exists.
     */
    fun onDrop(db: SQLiteDatabase) {
        db.execSQL("drop table $DB_SETT_TABLE;")
    }

    fun onCreate(db: SQLiteDatabase) {
        db.execSQL(DB_SETT_CREATE)
    }

    /**
     * True only for the five listed places, and only when more than one vehicle exists; with a
     * single vehicle this returns false. The vehicle list is read on every call.
     */
    fun existVehicleFilter(context: Context, place: Place): Boolean {
        when (place) {
            F_MENU_PATTERNS,
            F_SUB_PATTERNS_AT_CATEGORY,
            F_MENU_NOTES,
            F_MENU_PARTS_ALL,
            F_MENU_PARTS_USED,
            -> return FactoryVehicle.getVehicles(context).size > 1

            else -> return false
        }
    }

    fun existCategoryFilter(place: Place): Boolean {
        // matched by Place ordinal
        when (place.ordinal) {
            // Ordinals follow the declaration order of Place, so adding or reordering enum entries
            // changes which places get a category filter. This result also feeds
            // existFilterOption, existCategoryUnsettedFilter, getValues, getTitles and
            // resetCategoryFilters.
            18, 19, 20, 24, 30, 32,
            -> return true

            else -> return false
        }
    }

    fun existDateFilter(place: Place): Boolean {
        when (place) {
            F_MENU_EXPENSES_NONPROFIT,
            F_MENU_EXPENSES_PROFIT,
            F_MENU_REFILLS,
            F_SUB_EXPENSES_AT_HOME,
            F_SUB_REFILLS_AT_HOME,
            F_SUB_EXPENSES_AT_FUEL_PATTERN,
            F_SUB_EXPENSES_AT_PART,
            F_SUB_EXPENSES_AT_PAT,
            F_SUB_EXPENSES_AT_REPORT,
            F_SUB_EXPENSES_AT_SEARCH,
            F_SUB_EXPENSES_AT_STAT,
            -> return true

            else -> return false
        }
    }

    /**
     * Both conditions must hold: the place must be one of the two event places, and its ordinal
     * must also be in existCategoryFilter's list. Every other place gives false whatever its
     * ordinal.
     */
    fun existCategoryUnsettedFilter(place: Place): Boolean {
        val isVisible = existCategoryFilter(place)
        when (place) {
            F_MENU_EVENTS, F_SUB_EVENTS_AT_HOME -> return isVisible

            else -> return false
        }
    }

    fun existSortOption(place: Place): Boolean {
        when (place) {
            F_MENU_PATTERNS,
            F_MENU_NOTES,
            F_MENU_PARTS_ALL,
            F_MENU_PARTS_USED,
            F_MENU_EVENTS,
            F_SUB_EVENTS_AT_HOME,
            -> return true

            else -> return false
        }
    }

    fun existSearchOption(place: Place): Boolean {
        when (place) {
            F_SUB_EXPENSES_AT_HOME -> return true
            else -> return false
        }
    }

    fun existInfoOption(place: Place): Boolean {
        when (place) {
            F_MENU_EXPENSES_NONPROFIT,
            F_MENU_EXPENSES_PROFIT,
            F_SUB_EXPENSES_AT_HOME,
            F_SUB_EXPENSES_AT_FUEL_PATTERN,
            F_SUB_EXPENSES_AT_PART,
            F_SUB_EXPENSES_AT_PAT,
            F_SUB_EXPENSES_AT_REPORT,
            F_SUB_EXPENSES_AT_SEARCH,
            F_SUB_EXPENSES_AT_STAT,
            -> return true

            else -> return false
        }
    }

    private fun existPeriod(place: Place): Boolean {
        when (place) {
            T_MENU_STAT_EXP, T_MENU_CHART_FUEL -> return true
            else -> return false
        }
    }

    /**
     * The five tab places always get false. Every other place falls through to
     * needUpdateToolbarAtCreating's ordinal list, so its result depends on Place's declaration
     * order.
     */
    fun needUpdateToolbar(place: Place): Boolean {
        when (place) {
            T_MENU_STAT_EXP, T_MENU_HOME_EXP, T_MENU_HOME_FUEL, T_MENU_STAT_FUEL, T_MENU_PARTS ->
                return false

            else -> return needUpdateToolbarAtCreating(place)
        }
    }

    fun needUpdateToolbarAtCreating(place: Place): Boolean {
        // matched by Place ordinal
        when (place.ordinal) {
            // The listed ordinals return false; any unlisted ordinal, including one added later to
            // Place, returns true.
            30, 31, 32, 33, 34,
            37, 38, 39, 40, 41,
            42, 43, 44, 45, 46, 47,
            -> return false

            else -> return true
        }
    }

    fun existTankOption(place: Place): Boolean {
        return (place == F_SUB_REFILLS_AT_HOME || place == F_MENU_REFILLS)
    }

    fun existTabTankOption(place: Place): Boolean {
        return (place == T_MENU_STAT_FUEL)
    }

    /**
     * The checks are ORed left to right and stop at the first true. existFilterOption is the only
     * check that reads through context, and it runs only when the search and info options are both
     * absent.
     */
    fun existOptions(context: Context, place: Place): Boolean {
        return existSearchOption(place) ||
                existInfoOption(place) ||
                existFilterOption(context, place) ||
                existSortOption(place) ||
                existTankOption(place) ||
                existTabTankOption(place) ||
                existPeriod(place)
    }

    fun existFilterOption(context: Context, place: Place): Boolean {
        return existVehicleFilter(context, place) ||
                existCategoryFilter(place)
    }

    /**
     * Returns indices into data_mark_enabled_array whose flag is 1, so enabled flags [1,0,1] give
     * [0,2]. Places with a category filter get the category ids, as resetCategoryFilters sets
     * them. Other places get an empty list. The positions line up with getTitles.
     */
    fun getValues(context: Context, place: Place): List<Int> {
        val values = ArrayList<Int>()
        if (existCategoryFilter(place)) FactoryCategory.getCategories(context).forEach { values.add(it.id) }
        if (place == F_SUB_REFILLS_AT_HOME || place == F_MENU_REFILLS) {
            val valuesEnabled = context.resources.getIntArray(R.array.data_mark_enabled_array)
            for (t in valuesEnabled.indices) {
                if (valuesEnabled[t] == 1) {
                    values.add(t)
                }
            }
        }
        return values
    }

    /**
     * Category titles come first, followed by the enabled mark labels for the two refill places,
     * in the same order that getValues produces ids.
     */
    fun getTitles(context: Context, place: Place): List<String> {
        val titles = ArrayList<String>()
        if (existCategoryFilter(place)) FactoryCategory.getCategories(context).forEach { titles.add(it.title) }
        if (place == F_SUB_REFILLS_AT_HOME || place == F_MENU_REFILLS) {
            val titlesData = context.resources.getStringArray(R.array.data_mark_array)
            val titlesEnabled = context.resources.getIntArray(R.array.data_mark_enabled_array)
            val mileage = context.resources.getString(R.string.mileage).lowercase()
            // Index 4 gets the lowercased mileage word in parentheses before filtering, so a label
            // X becomes "X (mileage word)". data_mark_array therefore needs at least five entries,
            // and data_mark_enabled_array needs at least as many entries as data_mark_array, or
            // indexing throws.
            titlesData[4] = "${titlesData[4]} ($mileage)"
            for (t in titlesData.indices) {
                if (titlesEnabled[t] == 1) {
                    titles.add(titlesData[t])
                }
            }
        }
        return titles
    }

    /**
     * The seven listed places get fixed names. Any other place gets a fallback name ending in the
     * place's string form, so the result is never null.
     */
    fun getScreenNamePrefix(place: Place): String {
        when (place) {
            T_MENU_STAT_EXP -> return "T_MENU_STAT_EXP"
            T_MENU_HOME_EXP -> return "T_MENU_HOME_EXP"
            T_MENU_HOME_FUEL -> return "T_MENU_HOME_FUEL"
            T_MENU_STAT_FUEL -> return "T_MENU_STAT_FUEL"
            T_MENU_PARTS -> return "T_MENU_PARTS"
            C_SUB_HOME_EXP -> return "C_SUB_HOME_EXP"
            C_SUB_HOME_FUEL -> return "C_SUB_HOME_FUEL"

            else -> return "Undefined_Screen_Name_For_Place_$place"
        }
    }

    /**
     * Rebuilds the table to gain the vehicle column. The old rows are copied into temp_table
     * without a vehicle value, so each takes the default 0. The table is then recreated with the
     * current schema, and the rows are copied back with their _id kept. Afterwards every migrated
     * row has vehicle 0, which FactorySett's vehicle queries accept for any vehicle id.
     */
    fun onUpgrade_23(db: SQLiteDatabase) {
        db.execSQL(DB_CREATE_TEMP)
        db.execSQL(
            "insert into temp_table (" +
                    COLUMN_ID + ","
                    + COLUMN_TYPE + ","
                    + COLUMN_PLACE + ","
                    + COLUMN_POSITION + ","
                    + COLUMN_UPDATED + ","
                    + COLUMN_VALUE +
                    ") select " +
                    COLUMN_ID + ","
                    + COLUMN_TYPE + ","
                    + COLUMN_PLACE + ","
                    + COLUMN_POSITION + ","
                    + COLUMN_UPDATED + ","
                    + COLUMN_VALUE + " from " + DB_SETT_TABLE + ";"
        )
        db.execSQL("drop table $DB_SETT_TABLE;")
        db.execSQL(DB_SETT_CREATE)
        db.execSQL(
            "insert into $DB_SETT_TABLE (" +
                    COLUMN_ID + ","
                    + COLUMN_ID_VEHICLE + ","
                    + COLUMN_TYPE + ","
                    + COLUMN_PLACE + ","
                    + COLUMN_POSITION + ","
                    + COLUMN_UPDATED + ","
                    + COLUMN_VALUE +
                    ") select " +
                    COLUMN_ID + ","
                    + COLUMN_ID_VEHICLE + ","
                    + COLUMN_TYPE + ","
                    + COLUMN_PLACE + ","
                    + COLUMN_POSITION + ","
                    + COLUMN_UPDATED + ","
                    + COLUMN_VALUE + " from temp_table;"
        )
        db.execSQL("drop table temp_table;")
    }
}
