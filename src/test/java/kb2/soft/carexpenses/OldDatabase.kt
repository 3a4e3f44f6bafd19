/*
 * Builds an old-format SQLite file for tests of the app's upgrade. write() creates almost every
 * table through the app's own onCreate helpers and spells out rec_table by hand. It then adds one
 * vehicle, the menu rows, each expense with a linking exppat row and one event. The version is set
 * to 28 last. write() has to run before anything opens mydb, so the app finds the file at 28.
 */
package kb2.soft.carexpenses

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import kb2.soft.carexpenses.obj.calendar.DbCalendar
import kb2.soft.carexpenses.obj.category.DbCategory
import kb2.soft.carexpenses.obj.event.DbEvent
import kb2.soft.carexpenses.obj.expense.DbExpense
import kb2.soft.carexpenses.obj.exppart.DbExpPart
import kb2.soft.carexpenses.obj.exppat.DbExpPat
import kb2.soft.carexpenses.obj.fueltype.DbFuelType
import kb2.soft.carexpenses.obj.image.DbImage
import kb2.soft.carexpenses.obj.menu.DbMenu
import kb2.soft.carexpenses.obj.menu.Place
import kb2.soft.carexpenses.obj.moneytype.DbMoneyType
import kb2.soft.carexpenses.obj.note.DbNote
import kb2.soft.carexpenses.obj.notify.DbNotify
import kb2.soft.carexpenses.obj.part.DbPart
import kb2.soft.carexpenses.obj.pattern.DbPattern
import kb2.soft.carexpenses.obj.sett.DbSett
import kb2.soft.carexpenses.obj.vehicle.DbVehicle
import org.robolectric.RuntimeEnvironment

/**
 * The database a user of the older full version brings to this one: "mydb" at version 28, holding the
 * expense tables and a drawer menu with the expense screens. The app upgrades it to 29 when it opens it.
 * Tables that no step after 28 changes get the app's own schema; rec_table has its version-28 columns
 * (no used_tank, which step 29 adds).
 */
object OldDatabase {
    /**
     * Stored as the only vehicle; it is the first row of its table, so its id is 1, which the
     * expense and event rows refer to.
     */
    const val VEHICLE = "Passat"

    /** The drawer of the older version: title, place, icon attribute. */
    val menu = listOf(
        Triple("Home", Place.T_MENU_HOME_FUEL, "ic_menu_dashboard"),
        Triple("Expenses", Place.F_MENU_EXPENSES_NONPROFIT, "ic_menu_expenses"),
        Triple("Income", Place.F_MENU_EXPENSES_PROFIT, "ic_menu_expenses"),
        Triple("Home expenses", Place.T_MENU_HOME_EXP, "ic_menu_dashboard"),
        Triple("Categories", Place.F_MENU_CATEGORIES, "ic_menu_categories"),
        Triple("Patterns", Place.F_MENU_PATTERNS, "ic_menu_patterns"),
        Triple("Parts", Place.T_MENU_PARTS, "ic_menu_parts"),
        Triple("Notes", Place.F_MENU_NOTES, "ic_menu_notes"),
        Triple("Events", Place.F_MENU_EVENTS, "ic_menu_events"),
        Triple("Statistic - expenses", Place.T_MENU_STAT_EXP, "ic_menu_stat"),
        Triple("Charts - expenses", Place.T_MENU_CHART_EXP, "ic_menu_chart_expenses"),
        Triple("Reports - expenses", Place.F_MENU_REPORT_EXP, "ic_menu_report_expenses"),
        Triple("Refills", Place.F_MENU_REFILLS, "ic_menu_refills"),
        Triple("Vehicles", Place.F_MENU_VEHICLES, "ic_menu_vehicles"),
    )

    /**
     * The user's records: two oil changes (pattern 1 "Oil change", Maintenance), new tyres (16, Tyres and
     * wheels), a car wash (18, Accessories) and an income (24 "Trip payment", Income).
     */
    val EXPENSES = listOf(
        Expense(20240105, 10000, "Oil change", 1, 50f),
        Expense(20240310, 12000, "New tyres", 16, 300f),
        Expense(20240420, 13000, "Car wash", 18, 10f),
        Expense(20240601, 15000, "Oil change", 1, 55f),
        Expense(20240615, 15500, "Trip payment", 24, 100f),
    )

    /** Writes the file where the app looks for it, with [EXPENSES] and an event the older version computed for pattern 1. */
    fun write() {
        val ctx: Context = RuntimeEnvironment.getApplication()
        val file = ctx.getDatabasePath("mydb")
        file.parentFile!!.mkdirs()
        val db = SQLiteDatabase.openOrCreateDatabase(file, null)
        DbFuelType.onCreate(ctx, db)
        DbMoneyType.onCreate(db)
        DbVehicle.onCreate(db)
        // Written by hand so the table has only its version-28 columns rather than the current
        // ones.
        db.execSQL("create table rec_table(_id integer primary key autoincrement, date integer default 0," +
            "vehicle integer default 0,note text default '',mileage integer default 0,volume float default 0," +
            "volumecost float default 0,cost float default 0,type text default ''," +
            "id_fueltype integer default 0,mark integer default 0,mileageadd integer default 0," +
            "current_tank integer default 0,tankvolume float default 0," +
            "volumemileage float default 0,costmileage float default 0," +
            "volumemileage_1 float default 0,costmileage_1 float default 0," +
            "mil_coef float default 1,missed integer default 0);")
        DbImage.onCreate(db)
        DbSett.onCreate(db)
        DbMenu.onCreate(db)
        DbPattern.onCreate(db)
        DbCategory.onCreate(ctx, db)
        DbExpPat.onCreate(db)
        DbExpense.onCreate(db)
        DbPart.onCreate(db)
        DbNote.onCreate(db)
        DbEvent.onCreate(db)
        DbExpPart.onCreate(db)
        DbNotify.onCreate(db)
        DbCalendar.onCreate(db)

        // The first insert into an autoincrement table gets _id 1, matching the vehicle id 1 used
        // below.
        db.insert(DbVehicle.DB_VEH_TABLE, null, ContentValues().apply { put(DbVehicle.COLUMN_NAME, VEHICLE) })
        menu.forEachIndexed { i, (title, place, icon) ->
            db.insert(DbMenu.DB_MENU_TABLE, null, ContentValues().apply {
                put(DbMenu.COLUMN_TYPE, DbMenu.MENU_TYPE_FRAGMENT)
                put(DbMenu.COLUMN_ACTION, place.value)
                put(DbMenu.COLUMN_ENABLED, 1)
                put(DbMenu.COLUMN_VISIBLE, 1)
                // Only the first menu row, Home, is base and locked; position follows list order,
                // 0 to 13.
                put(DbMenu.COLUMN_BASE, if (i == 0) 1 else 0)
                put(DbMenu.COLUMN_LOCK, if (i == 0) 1 else 0)
                put(DbMenu.COLUMN_POSITION, i)
                put(DbMenu.COLUMN_TITLE, title)
                put(DbMenu.COLUMN_AVATAR, icon)
            })
        }
        for (e in EXPENSES) {
            // insert returns the new row id, which links the exppat row. The same cost goes into
            // both cost columns, so each expense is one pattern carrying its whole cost.
            val id = db.insert(DbExpense.DB_EXP_TABLE, null, ContentValues().apply {
                put(DbExpense.COLUMN_ID_VEHICLE, 1)
                put(DbExpense.COLUMN_DATE, e.date)
                put(DbExpense.COLUMN_MILEAGE, e.mileage)
                put(DbExpense.COLUMN_NAME, e.name)
                put(DbExpense.COLUMN_TOTAL_COSTPART, e.cost)
            })
            db.insert(DbExpPat.DB_EXPPAT_TABLE, null, ContentValues().apply {
                put(DbExpPat.COLUMN_ID_EXPENSE, id)
                put(DbExpPat.COLUMN_ID_PATTERN, e.pattern)
                put(DbExpPat.COLUMN_COSTPART, e.cost)
            })
        }
        // Parent 1 is pattern 1, "Oil change". The last mileage 15000 matches the later oil
        // change, and the future mileage is 10000 beyond it.
        db.insert(DbEvent.DB_EVENT_TABLE, null, ContentValues().apply {
            put(DbEvent.COLUMN_EVENT_SRC, 0)
            put(DbEvent.COLUMN_ID_VEHICLE, 1)
            put(DbEvent.COLUMN_ID_PARENT, 1)
            put(DbEvent.COLUMN_PERIOD_LAST_MILEAGE, 15000)
            put(DbEvent.COLUMN_PERIOD_FUTURE_MILEAGE, 25000)
        })
        // Setting the version after all tables and rows exist, then closing, leaves the file at
        // 28, so SQLiteOpenHelper in the app sees the old version and upgrades from there.
        db.version = 28
        db.close()
    }

    /**
     * One row of EXPENSES; pattern is the pattern id its exppat row links to.
     */
    data class Expense(val date: Int, val mileage: Int, val name: String, val pattern: Int, val cost: Float)
}
