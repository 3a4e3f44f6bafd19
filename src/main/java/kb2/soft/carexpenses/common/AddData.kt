/*
 * Coordinates data changes across the app from one singleton. doAction records an action code and
 * an update code, then either opens the editing screen for the item or, for deletes and no-op
 * codes, calls result at once. result applies the stored action to the item held by the matching
 * Factory object and turns the update code into recalculation, redraw and preference flags. It
 * then acts on those flags by requerying vehicles, reading and writing preferences and starting
 * ServiceCalc, and finishes with clearAction. The object also owns the lazily opened DB and the
 * fuel calculators made by init, and cloneFuel copies checkpoint consumption values forward
 * through a refill list.
 */
package kb2.soft.carexpenses.common

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
import android.widget.Toast
import java.io.Serializable
import kb2.soft.carexpenses.ExportReportTxt
import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.cardview.CardKind
import kb2.soft.carexpenses.chart.ActivityChart
import kb2.soft.carexpenses.chart.ChartValueLoader
import kb2.soft.carexpenses.common.exp.CalcExp
import kb2.soft.carexpenses.common.fuel.CalcFuel
import kb2.soft.carexpenses.common.fuel.RefillMark
import kb2.soft.carexpenses.common.fuel.TankNumber
import kb2.soft.carexpenses.common.fuel.TankUsed
import kb2.soft.carexpenses.database.DB
import kb2.soft.carexpenses.obj.DataStatExp
import kb2.soft.carexpenses.obj.category.ActivityTabCategory
import kb2.soft.carexpenses.obj.category.FactoryCategory
import kb2.soft.carexpenses.obj.event.ActivityEventFromCard
import kb2.soft.carexpenses.obj.expense.ActivityExpFromStat
import kb2.soft.carexpenses.obj.expense.ActivityTabExpense
import kb2.soft.carexpenses.obj.expense.FactoryExpense
import kb2.soft.carexpenses.obj.fueltype.ActivityTabFuelType
import kb2.soft.carexpenses.obj.fueltype.FactoryFuelType
import kb2.soft.carexpenses.obj.menu.ActivityMenuTune
import kb2.soft.carexpenses.obj.menu.Place
import kb2.soft.carexpenses.obj.moneytype.ActivityTabMoneyType
import kb2.soft.carexpenses.obj.moneytype.FactoryMoneyType
import kb2.soft.carexpenses.obj.note.ActivityTabNote
import kb2.soft.carexpenses.obj.note.FactoryNote
import kb2.soft.carexpenses.obj.part.ActivityTabPart
import kb2.soft.carexpenses.obj.part.FactoryPart
import kb2.soft.carexpenses.obj.pattern.ActivityTabPattern
import kb2.soft.carexpenses.obj.pattern.FactoryPattern
import kb2.soft.carexpenses.obj.refill.ActivityTabRefill
import kb2.soft.carexpenses.obj.refill.FactoryRefill
import kb2.soft.carexpenses.obj.refill.ItemRefill
import kb2.soft.carexpenses.obj.sett.FactorySett
import kb2.soft.carexpenses.obj.sett.ItemSettCard
import kb2.soft.carexpenses.obj.sett.ItemSettCards
import kb2.soft.carexpenses.obj.vehicle.ActivityTabVehicle
import kb2.soft.carexpenses.obj.vehicle.ActivityTabVehicleIntro
import kb2.soft.carexpenses.obj.vehicle.FactoryVehicle
import kb2.soft.carexpenses.services.ServiceCalc
import kb2.soft.carexpenses.settings.ActivityCardsTune
import kb2.soft.carexpenses.widget.ItemWidgetAddRefill
import kb2.soft.carexpenses.widget.ItemWidgetSetActualMileage

/**
 * Because this is a Kotlin object, every screen, widget and service in the process reads and
 * writes these same fields. Nothing here synchronizes access to them.
 */
object AddData {
    /**
     * Action codes are stored in action and matched by doAction and result. They are distinct from
     * each other but share numbers with the UPD_ codes (PATTERN_EDIT and UPD_CARDS are both 19),
     * so a code only has meaning next to the variable it is stored in.
     */
    const val NOTHING: Int = 0

    const val REFILL_ADD: Int = 1
    const val REFILL_PRE_ADD: Int = 2
    const val REFILL_DUPLICATE: Int = 3
    const val REFILL_EDIT: Int = 4
    const val REFILL_DELETE: Int = 5
    const val REFILL_COPY: Int = 6

    const val EXPENSE_ADD: Int = 7
    const val EXPENSE_DUPLICATE: Int = 8
    const val EXPENSE_DELETE_ALL: Int = 9
    const val EXPENSE_EDIT: Int = 10
    const val EXPENSE_COPY: Int = 11
    const val EXPENSE_DELETE: Int = 12

    /**
     * Update codes are stored in update and matched by the second when in result to choose which
     * recalculations and redraws follow. UPD_NO equals NOTHING, which is the value clearAction
     * writes back.
     */
    const val UPD_NO: Int = 0
    const val UPD_INIT: Int = 1
    const val UPD_REFILL: Int = 4
    const val UPD_EXPENSE: Int = 3
    const val UPD_WIDGET_CONFIG: Int = 15

    const val UPD_CARDS: Int = 19

    const val UPD_NEED_CALC: Int = 20

    const val PATTERN_ADD: Int = 16
    const val PATTERN_EDIT: Int = 19
    const val PATTERN_DELETE: Int = 20

    const val VEHICLE_EDIT: Int = 24
    const val VEHICLE_DELETE: Int = 25
    const val VEHICLE_ADD: Int = 22
    const val VEHICLE_ADD_INTRO: Int = 27

    /**
     * Opens ActivityChart with chartKind, chartType and chartParam as extras, so those fields must
     * be set before doAction is called.
     */
    const val SHOW_CHART: Int = 47
    
    const val EXPENSE_SHOW_STAT: Int = 14
    const val EVENT_SHOW_LIST: Int = 15
    const val EXPENSE_PREINIT_ADD: Int = 17

    const val UPD_VEHICLE: Int = 10

    const val REFILL_DELETE_ALL: Int = 18

    const val UPD_AFTER_IMPORT: Int = 16
    const val UPD_AFTER_SETTINGS: Int = 18

    const val FUEL_TYPE_ADD: Int = 28
    const val FUEL_TYPE_EDIT: Int = 30
    const val FUEL_TYPE_DELETE: Int = 31

    const val MONEY_TYPE_ADD: Int = 32
    const val MONEY_TYPE_EDIT: Int = 34
    const val MONEY_TYPE_DELETE: Int = 35

    const val CATEGORY_ADD: Int = 36
    const val CATEGORY_EDIT: Int = 37
    const val CATEGORY_DELETE: Int = 38

    const val PART_ADD: Int = 39
    const val PART_EDIT: Int = 40
    const val PART_DELETE: Int = 41

    const val NOTE_ADD: Int = 42
    const val NOTE_EDIT: Int = 43
    const val NOTE_DELETE: Int = 44

    const val UPD_CATEGORY: Int = 5
    const val UPD_PATTERN: Int = 6
    const val UPD_PART: Int = 8
    const val UPD_NOTE: Int = 9
    const val UPD_FUEL_TYPE: Int = 12
    const val UPD_MONEY_TYPE: Int = 13
    const val UPD_DRAWER_RESELECT: Int = 14
    const val UPD_VEH_INTRO: Int = 11

    const val PATTERN_DUPLICATE: Int = 50
    const val FUEL_TYPE_DUPLICATE: Int = 53
    const val MONEY_TYPE_DUPLICATE: Int = 54
    const val PART_DUPLICATE: Int = 51
    const val NOTE_DUPLICATE: Int = 52

    /**
     * CARD_SETT and MENU_SETT only open tuning screens; result has no action branch for them, so a
     * later result call runs only its update stage.
     */
    const val CARD_SETT: Int = 45
    
    const val MENU_SETT: Int = 46


    /**
     * Goes straight to result, which marks fuel data and fuel charts for recalculation.
     */
    const val DEBUG_ACTION: Int = 999

    /**
     * When set, result requeries the vehicle list and lowers it again. It starts true, so the
     * first result call that reaches that step requeries.
     */
    private var needInitSomeData: Boolean = true
    /**
     * These are per-place redraw requests indexed by Place.value, so every Place value used here
     * must be below 210. result raises or lowers single entries, or sets them all to true, but
     * never clears the whole array.
     */
    var needUpdateItems: BooleanArray = BooleanArray(210)
    /**
     * This is set by UPD_INIT and UPD_AFTER_SETTINGS; on its own it is enough to make result start
     * ServiceCalc.
     */
    var needRecalcShowNotify: Boolean = false

    /**
     * doAction saves these codes and result consumes them. clearAction resets both to 0 at the end
     * of each successful result.
     */
    var action: Int = 0
    var update: Int = 0
    /**
     * Records whether the last applied action needs recalculation. Most update branches copy it
     * into the needRecalc flags and use its negation for redraw flags. clearAction resets it to
     * true, so an action that does not assign it, such as PATTERN_ADD, counts as needing
     * recalculation.
     */
    private var isNeedRecalc = true
    /**
     * Records whether the last applied action changed its item. Unlike isNeedRecalc it is not
     * reset by clearAction, so an action that leaves it alone, such as PATTERN_ADD, is judged by
     * the value left from the previous result call.
     */
    private var isItemChanged = true

    var chartType: Int = 0
    var chartParam: Int = 0

    /**
     * result does nothing unless this is true. doAction sets it only for the codes that apply
     * immediately; for codes that open a screen it stays false, and result returns without effect
     * until it is set.
     */
    var resultSuccessful = false

    var export: ExportReportTxt? = null
    /**
     * Set whenever result starts ServiceCalc; while it is true, needCloseDB keeps the database
     * open.
     */
    var needRecalcExport: Boolean = false

    /**
     * init creates this as three CalcFuel instances, and reading it before init throws.
     * isCalcFuelInitialized lets callers check first.
     */
    lateinit var calcFuel: Array<CalcFuel>
    var calcExp: CalcExp = CalcExp()
    lateinit var calcNotify: CalcNotify
    lateinit var calcEvent: CalcEvent
    /**
     * Gives the suffix for the widget_pref keys read by REFILL_PRE_ADD, so it must name the widget
     * whose saved values should prefill the refill before doAction runs.
     */
    var widgetId: Int = 0

    var chartData: ChartValueLoader = ChartValueLoader()

    var reportExpensesDatas: ArrayList<DataStatExp> = ArrayList()

    var cardEvents: ItemSettCard? = ItemSettCard()
    var lastRefillMark: RefillMark = RefillMark.NONE
    var lastRefillUsedTank: TankUsed = TankUsed.BOTH
    var lastRefillIsFull: Boolean = false
    var itemSettCards: ItemSettCards? = null
    var indexesExpenses: List<Int> = emptyList()
    /**
     * Both arrays have 210 entries, like needUpdateItems, and every entry starts at 0.
     */
    var selectedPositionList: IntArray = IntArray(210) { 0 }
    var selectedItemList: IntArray = IntArray(210)
    var stringSearch: String = ""
    var indexesRefills: List<Int> = emptyList()

    /**
     * These are recalculation requests. result starts ServiceCalc when fuel, exp, event, notify or
     * show-notify is set, and at that point the chart flags are overwritten from the fuel and exp
     * flags. needCloseDB keeps the database open while fuel, exp, event or export is pending.
     */
    var needRecalcFuel = true
    var needRecalcFuelCharts = true
    var needRecalcExp = true
    var needRecalcExpCharts = true
    var needRecalcEvent = false
    var needRecalcNotify = false

    /**
     * result raises these UI requests and this object does not lower them. The exception is
     * needCloseDb, which getDb, needOpenDB and needCloseDB also reset.
     */
    var needUpdDrawer = false
    var needOpenDrawer = false
    var needCloseDb = false
    var needUpdFCalculator = false

    /**
     * result acts on these preference requests near its end in a fixed order: vehicle read,
     * last-vehicle selection, vehicle write, vehicle reread, rewrite, read, write, read again,
     * then the first-run flags. Only needSettRewrite and needSettVehReread are cleared after use;
     * the others keep their value until an update branch assigns them again.
     */
    var needSettRead = false
    var needSettReadFirst = false
    var needSettWrite = false
    var needSettVehRead = false
    var needSettVehWrite = false
    var needSettRewrite = false

    var widgetAddRefill = ItemWidgetAddRefill()
    var widgetSetActualMileage = ItemWidgetSetActualMileage()

    /**
     * This becomes true when result starts ServiceCalc. The next result call stops the service and
     * lowers it before deciding whether to start the service again.
     */
    var needWaitRecalcService = false
    /**
     * Every successful result call sets this to true, and nothing here clears it.
     */
    var reCalcinited = false

    var itemSettCardsClonePosition = -1
    var itemSettCardsClonePlace = Place.NONE

    /**
     * Raised by both vehicle add codes and by deleting the current vehicle. result then makes the
     * id from FactoryVehicle.getLastId current and lowers the flag.
     */
    var needSelectLastVehicle: Boolean = false
    /**
     * This is a one-shot flag: result rereads vehicle preferences after writing them, then clears
     * it.
     */
    private var needSettVehReread: Boolean = false

    /**
     * Only the UPD_AFTER_SETTINGS branch assigns this, copying
     * AppSett.settingsChangedNeedRelaunch; nothing here clears it.
     */
    var needRelaunch: Boolean = false

    var chartKind: CardKind = CardKind.FUEL

    var needDrawerSelectDefault: Boolean = false
    var lastDate: Int = 0
    var lastPrice: Float = 0f
    var lastRefillIdFuelType: Int = 0
    var lastRefillIsCheckpoint: Boolean = false

    var buffer_card_enabled: Boolean = false
    var buffer_card_exist: Boolean = false

    /**
     * The first getDb call with a non-null context creates this, and it is kept from then on.
     * needCloseDB may close it but never drops the reference.
     */
    private var database: DB? = null

    /**
     * Creates and opens the DB on first use, and calls open again whenever isOpen reports it
     * closed. The first call must pass a non-null context: with no DB yet and a null context, the
     * !! below throws NullPointerException. Creating a new DB also cancels any deferred close
     * request.
     */
    fun getDb(context: Context?): DB? {
        if (database == null && context != null) {
            database = DB(context)
            needCloseDb = false
            database!!.open()
        }
        if (!database!!.isOpen)
            database!!.open()
        return database
    }

    /**
     * Calls getDb only for its side effect of creating and opening the DB, then returns the
     * SQLiteDatabase held in DB.mDB rather than anything taken from the DB instance.
     */
    fun getDataBase(context: Context?): SQLiteDatabase {
        getDb(context)
        return DB.mDB
    }

    fun isCalcFuelInitialized(): Boolean {
        return ::calcFuel.isInitialized
    }

    /**
     * Performs the same check as isCalcFuelInitialized: it is true only after init has run.
     */
    fun isCalcFuelReady(): Boolean {
        return ::calcFuel.isInitialized
    }

    /**
     * Stores both codes before routing, so result later works on them even when this call only
     * opens a screen. Delete codes, NOTHING and DEBUG_ACTION set resultSuccessful and call result
     * at once. Copy, duplicate, pre-add and several expense codes first prepare the item in its
     * Factory, and the rest only start an activity. A code with no branch is stored and nothing
     * else happens.
     */
    fun doAction(context: Context, action_code: Int, update_code: Int) {
        action = action_code
        update = update_code

        when (action_code) {
            // These codes need no editing screen, so they apply immediately and run the branch for
            // update_code in the same call. For example, doAction(ctx, EXPENSE_DELETE_ALL,
            // UPD_EXPENSE) deletes the vehicle's expenses, shows a toast and, because isNeedRecalc
            // is true, requests fuel and expense recalculation.
            NOTHING, EXPENSE_DELETE, EXPENSE_DELETE_ALL, REFILL_DELETE_ALL,
            FUEL_TYPE_DELETE, MONEY_TYPE_DELETE, CATEGORY_DELETE,
            PART_DELETE, NOTE_DELETE, DEBUG_ACTION, VEHICLE_DELETE, PATTERN_DELETE -> {
                resultSuccessful = true
                result(context)
            }

            REFILL_ADD, REFILL_EDIT -> context.startActivity(
                Intent(context, ActivityTabRefill::class.java)
            )
            REFILL_DELETE -> {
                resultSuccessful = true
                result(context)
            }
            // The held refill goes through actualize before ActivityTabRefill opens, so the screen
            // starts from that prepared item.
            REFILL_COPY, REFILL_DUPLICATE -> {
                FactoryRefill.getItem(context).actualize()
                context.startActivity(Intent(context, ActivityTabRefill::class.java))
            }

            // This prefills a new refill from values a widget saved in widget_pref. setAddingTask
            // is called before getItem, so the fields below are written into the item
            // FactoryRefill hands out after that call.
            REFILL_PRE_ADD -> {
                FactoryRefill.setAddingTask()

                with(FactoryRefill.getItem(context)) {
                    val shared_pref: SharedPreferences =
                        context.getSharedPreferences(
                            "widget_pref",
                            Context.MODE_PRIVATE
                        )

                    // Each key ends in widgetId. For widgetId 7 the vehicle comes from
                    // widget_vehicle_7, and the current vehicle's id is the fallback when the
                    // widget saved none.
                    idVehicle = shared_pref.getInt(
                        "widget_vehicle_" + widgetId,
                        FactoryVehicle.getCurrentVeh(context).id
                    )
                    // Missing odometer, counter, volume, cost and price keys default to 0, so a
                    // widget that saved nothing opens a refill with those fields at zero.
                    mileage = shared_pref.getInt("widget_odometer_" + widgetId, 0)
                    if (mileage != 0)
                        mileage = mileage
                    mileageAdd = shared_pref.getInt("widget_counter_" + widgetId, 0)
                    // milAdd follows the saved counter: 0 or a negative value gives false, while
                    // 15 gives true.
                    milAdd = (mileageAdd > 0)
                    volume = shared_pref.getFloat("widget_volume_" + widgetId, 0f)
                    cost = shared_pref.getFloat("widget_cost_" + widgetId, 0f)
                    price = shared_pref.getFloat("widget_volumecost_" + widgetId, 0f)
                    note = shared_pref.getString("widget_note_" + widgetId, "")!!
                    // A stored fuel-type id takes precedence. Otherwise the saved fuel-type name
                    // goes into refillType and defineIdFuelType is called with
                    // lastRefillIdFuelType.
                    if (shared_pref.contains("widget_id_fuel_type_" + widgetId))
                        idFuelType = shared_pref.getInt(
                            "widget_id_fuel_type_" + widgetId,
                            0
                        )
                    else {
                        refillType = shared_pref.getString(
                            "widget_fuel_type_" + widgetId,
                            ""
                        )!!
                        defineIdFuelType(lastRefillIdFuelType)
                    }
                    // The full-tank and mark flags default to false when the widget saved nothing.
                    fullTank = shared_pref.getBoolean("widget_full_" + widgetId, false)
                    checkpoint = shared_pref.getBoolean("widget_mark_" + widgetId, false)
                }
                context.startActivity(Intent(context, ActivityTabRefill::class.java))
            }

            EXPENSE_SHOW_STAT ->
                context.startActivity(Intent(context, ActivityExpFromStat::class.java))

            EVENT_SHOW_LIST ->
                context.startActivity(Intent(context, ActivityEventFromCard::class.java))

            PATTERN_DUPLICATE, PATTERN_ADD, PATTERN_EDIT ->
                context.startActivity(Intent(context, ActivityTabPattern::class.java))

            EXPENSE_PREINIT_ADD ->
                context.startActivity(Intent(context, ActivityTabExpense::class.java))

            // initDefaultPat runs on the held expense before the screen opens. EXPENSE_PREINIT_ADD
            // skips it and opens the screen with the item as it stands.
            EXPENSE_ADD -> {
                FactoryExpense.getItem(context).initDefaultPat()
                context.startActivity(Intent(context, ActivityTabExpense::class.java))
            }

            // Duplicate and copy run the same three steps in this order: fill all fields,
            // actualize, then clearImageID last.
            EXPENSE_DUPLICATE -> {
                FactoryExpense.getItem(context).initFieldFull()
                FactoryExpense.getItem(context).actualize()
                FactoryExpense.getItem(context).clearImageID()
                context.startActivity(Intent(context, ActivityTabExpense::class.java))
            }

            // Editing only fills all fields and leaves the image id in place.
            EXPENSE_EDIT -> {
                FactoryExpense.getItem(context).initFieldFull()
                context.startActivity(Intent(context, ActivityTabExpense::class.java))
            }
            EXPENSE_COPY -> {
                FactoryExpense.getItem(context).initFieldFull()
                FactoryExpense.getItem(context).actualize()
                FactoryExpense.getItem(context).clearImageID()
                context.startActivity(Intent(context, ActivityTabExpense::class.java))
            }

            VEHICLE_EDIT, VEHICLE_ADD ->
                context.startActivity(Intent(context, ActivityTabVehicle::class.java))

            VEHICLE_ADD_INTRO ->
                context.startActivity(Intent(context, ActivityTabVehicleIntro::class.java))

            FUEL_TYPE_ADD, FUEL_TYPE_EDIT, FUEL_TYPE_DUPLICATE ->
                context.startActivity(Intent(context, ActivityTabFuelType::class.java))

            MONEY_TYPE_ADD, MONEY_TYPE_EDIT, MONEY_TYPE_DUPLICATE ->
                context.startActivity(Intent(context, ActivityTabMoneyType::class.java))

            // Category has no duplicate code, unlike fuel type, money type, part and note.
            CATEGORY_ADD, CATEGORY_EDIT ->
                context.startActivity(Intent(context, ActivityTabCategory::class.java))

            PART_ADD, PART_EDIT, PART_DUPLICATE ->
                context.startActivity(Intent(context, ActivityTabPart::class.java))

            NOTE_ADD, NOTE_EDIT, NOTE_DUPLICATE ->
                context.startActivity(Intent(context, ActivityTabNote::class.java))

            CARD_SETT ->
                context.startActivity(Intent(context, ActivityCardsTune::class.java))

            MENU_SETT ->
                context.startActivity(Intent(context, ActivityMenuTune::class.java))

            SHOW_CHART -> {
                // chartKind is passed as a Serializable extra, while chartType and chartParam go
                // in as Int extras.
                context.startActivity(
                    Intent(context, ActivityChart::class.java)
                        .putExtra("chart_kind", chartKind as Serializable)
                        .putExtra("chart_type", chartType)
                        .putExtra("chart_param", chartParam)
                )
            }
        }
    }

    /**
     * Does nothing unless resultSuccessful is true. Otherwise it runs three stages in order: apply
     * the stored action to the item in its Factory, turn the stored update code into flags, then
     * act on those flags and call clearAction. The flags are plain fields, so values left set by
     * earlier calls also take part in the last stage.
     */
    fun result(context: Context) {
        if (resultSuccessful) {
            when (action) {
                // NOTHING changes no item; only the update stage and the flag stage run.
                NOTHING -> { }
                DEBUG_ACTION -> {
                    needRecalcFuel = true
                    needRecalcFuelCharts = true
                }
                // Every add-like refill code saves the held refill with add() and forces both
                // change and recalculation.
                REFILL_ADD, REFILL_DUPLICATE, REFILL_COPY, REFILL_PRE_ADD -> {
                    isItemChanged = true
                    isNeedRecalc = true
                    FactoryRefill.getItem(context).add()
                }

                // isChanged and isRecalcNeeded are read before update() runs. Afterwards the
                // current vehicle receives the refill's mileage and date through
                // clearLastMileageIfSame.
                REFILL_EDIT -> {
                    isItemChanged = FactoryRefill.getItem(context).isChanged
                    isNeedRecalc = FactoryRefill.getItem(context).isRecalcNeeded
                    FactoryRefill.getItem(context).update()
                    FactoryVehicle.getCurrentVeh(context)
                        .clearLastMileageIfSame(
                            FactoryRefill.getItem(context).mileage,
                            FactoryRefill.getItem(context).date
                        )
                }

                // clearLastMileageIfSame receives the refill's mileage and date before delete()
                // runs.
                REFILL_DELETE -> {
                    isItemChanged = true
                    isNeedRecalc = true
                    FactoryVehicle.getCurrentVeh(context)
                        .clearLastMileageIfSame(
                            FactoryRefill.getItem(context).mileage,
                            FactoryRefill.getItem(context).date
                        )
                    FactoryRefill.getItem(context).delete()
                }

                // EXPENSE_PREINIT_ADD saves through add() just like the plain add, duplicate and
                // copy codes.
                EXPENSE_ADD, EXPENSE_DUPLICATE, EXPENSE_COPY, EXPENSE_PREINIT_ADD -> {
                    isItemChanged = true
                    isNeedRecalc = true
                    FactoryExpense.getItem(context).add()
                }

                // Works the same way as REFILL_EDIT: the flags are read before update(), then the
                // vehicle's last mileage is checked against the expense's mileage and date.
                EXPENSE_EDIT -> {
                    isItemChanged = FactoryExpense.getItem(context).isChanged
                    isNeedRecalc = FactoryExpense.getItem(context).isRecalcNeeded
                    FactoryExpense.getItem(context).update()
                    FactoryVehicle.getCurrentVeh(context)
                        .clearLastMileageIfSame(
                            FactoryExpense.getItem(context).mileage,
                            FactoryExpense.getItem(context).date
                        )
                }

                // The mileage check uses the expense's values before delete() runs, and a toast
                // then confirms the deletion.
                EXPENSE_DELETE -> {
                    isItemChanged = true
                    isNeedRecalc = true
                    FactoryVehicle.getCurrentVeh(context)
                        .clearLastMileageIfSame(
                            FactoryExpense.getItem(context).mileage,
                            FactoryExpense.getItem(context).date
                        )
                    FactoryExpense.getItem(context).delete()
                    Toast.makeText(
                        context,
                        context.resources.getText(R.string.deleted),
                        Toast.LENGTH_LONG
                    ).show()
                }

                // Deletes with the selection vehicle=? bound to the id from
                // FactoryVehicle.getItem, not getCurrentVeh; for vehicle id 3 the argument is the
                // string "3".
                EXPENSE_DELETE_ALL -> {
                    isItemChanged = true
                    isNeedRecalc = true
                    FactoryExpense.deleteExpenseAll(
                        context,
                        "vehicle=?",
                        FactoryVehicle.getItem(context).id.toString()
                    )
                    Toast.makeText(
                        context,
                        context.resources.getText(R.string.deleted),
                        Toast.LENGTH_LONG
                    ).show()
                }

                // Uses the same vehicle=? selection and the same source of the id as the expense
                // bulk delete.
                REFILL_DELETE_ALL -> {
                    isItemChanged = true
                    isNeedRecalc = true
                    FactoryRefill.deleteRefillAll(
                        context,
                        "vehicle=?",
                        FactoryVehicle.getItem(context).id.toString()
                    )
                    Toast.makeText(
                        context,
                        context.resources.getText(R.string.deleted),
                        Toast.LENGTH_LONG
                    ).show()
                }

                // Adding a pattern assigns neither isItemChanged nor isNeedRecalc. UPD_PATTERN
                // therefore sees isNeedRecalc as true from clearAction and isItemChanged from the
                // previous call.
                PATTERN_ADD,
                PATTERN_DUPLICATE ->
                    FactoryPattern.getItem(context).add()

                PATTERN_EDIT -> {
                    isItemChanged = FactoryPattern.getItem(context).isChanged
                    isNeedRecalc = FactoryPattern.getItem(context).isRecalcNeeded
                    FactoryPattern.getItem(context).update()
                }

                PATTERN_DELETE -> {
                    isItemChanged = true
                    isNeedRecalc = true
                    FactoryPattern.getItem(context).delete()
                    Toast.makeText(
                        context,
                        context.getText(R.string.deleted),
                        Toast.LENGTH_LONG
                    ).show()
                }

                // Both add paths ask the flag stage to make the vehicle from
                // FactoryVehicle.getLastId current.
                VEHICLE_ADD -> {
                    FactoryVehicle.getItem(context).add()
                    needSelectLastVehicle = true
                }
                VEHICLE_ADD_INTRO -> {
                    FactoryVehicle.getItem(context).add()
                    needSelectLastVehicle = true
                }
                VEHICLE_EDIT -> {
                    isItemChanged = FactoryVehicle.getItem(context).isChanged
                    isNeedRecalc = FactoryVehicle.getItem(context).isRecalcNeeded
                    FactoryVehicle.getItem(context).update()
                }
                // Comparing ids before delete() decides whether the current vehicle is the one
                // going away; only in that case is the last vehicle selected as the new current
                // one.
                VEHICLE_DELETE -> {
                    if (FactoryVehicle.getItem(context).id ==
                        FactoryVehicle.getCurrentVeh(context).id
                    )
                        needSelectLastVehicle = true
                    FactoryVehicle.getItem(context).delete()
                }

                // The fuel-type list is requeried after every fuel-type change, so later lookups
                // see the new state.
                FUEL_TYPE_ADD, FUEL_TYPE_DUPLICATE -> {
                    FactoryFuelType.getItem(context).add()
                    FactoryFuelType.requeryFuelTypeList(context)
                }

                FUEL_TYPE_EDIT -> {
                    isNeedRecalc = FactoryFuelType.getItem(context).isRecalcNeeded
                    FactoryFuelType.getItem(context).update()
                    FactoryFuelType.requeryFuelTypeList(context)
                }

                FUEL_TYPE_DELETE -> {
                    FactoryFuelType.getItem(context).delete()
                    FactoryFuelType.requeryFuelTypeList(context)
                }

                // Money types set no change flags and trigger no requery; UPD_MONEY_TYPE redraws
                // their menu unconditionally.
                MONEY_TYPE_ADD, MONEY_TYPE_DUPLICATE -> FactoryMoneyType.getItem(context).add()
                MONEY_TYPE_EDIT -> {
                    isItemChanged = FactoryMoneyType.getItem(context).isChanged
                    FactoryMoneyType.getItem(context).update()
                }
                MONEY_TYPE_DELETE -> FactoryMoneyType.getItem(context).delete()

                // Adding or deleting a category requeries the list and resets the current
                // vehicle's category filters through FactorySett.
                CATEGORY_ADD -> {
                    FactoryCategory.getItem(context).add()
                    FactoryCategory.requeryCategoryList(context)
                    FactorySett.resetCategoryFilters(
                        context,
                        FactoryVehicle.getCurrentVeh(context).id
                    )
                }
                // isItemChanged is forced true. isRecalcNeeded is read after update() here, and
                // UPD_CATEGORY reads it again.
                CATEGORY_EDIT -> {
                    FactoryCategory.getItem(context).update()
                    isItemChanged = true
                    isNeedRecalc = FactoryCategory.getItem(context).isRecalcNeeded
                }
                CATEGORY_DELETE -> {
                    FactoryCategory.getItem(context).delete()
                    FactoryCategory.requeryCategoryList(context)
                    FactorySett.resetCategoryFilters(
                        context,
                        FactoryVehicle.getCurrentVeh(context).id
                    )
                }

                // Part add, duplicate and delete force both flags true; only edit takes them from
                // the item.
                PART_ADD, PART_DUPLICATE -> {
                    isItemChanged = true
                    isNeedRecalc = true
                    FactoryPart.getItem(context).add()
                }

                PART_EDIT -> {
                    isItemChanged = FactoryPart.getItem(context).isChanged
                    isNeedRecalc = FactoryPart.getItem(context).isRecalcNeeded
                    FactoryPart.getItem(context).update()
                }

                PART_DELETE -> {
                    isItemChanged = true
                    isNeedRecalc = true
                    FactoryPart.getItem(context).delete()
                }

                // Note add and delete force both flags true whatever the item reports.
                NOTE_ADD, NOTE_DUPLICATE -> {
                    isItemChanged = true
                    isNeedRecalc = true
                    FactoryNote.getItem(context).add()
                    isItemChanged = true
                }

                NOTE_EDIT -> {
                    isItemChanged = FactoryNote.getItem(context).isChanged
                    isNeedRecalc = FactoryNote.getItem(context).isRecalcNeeded
                    FactoryNote.getItem(context).update()
                }
                NOTE_DELETE -> {
                    isItemChanged = true
                    isNeedRecalc = true
                    FactoryNote.getItem(context).delete()
                    isItemChanged = true
                }
                else -> {}
            }

            // Each branch chooses which recalculations and redraws follow. A place set to
            // isItemChanged && !isNeedRecalc is redrawn directly only when the item changed and no
            // recalculation was asked for. For example, a refill edit with isChanged true and
            // isRecalcNeeded false under UPD_REFILL lowers every needRecalc flag and sets the
            // refill and expense list places to true.
            when (update) {
                // Requests a full start-up pass: vehicle requery, drawer update, preference and
                // vehicle-preference reads, and every recalculation except the charts.
                // needSettReadFirst and needSettWrite are lowered.
                UPD_INIT -> {
                    needUpdDrawer = true
                    needInitSomeData = true
                    needSettRead = true
                    needSettReadFirst = false
                    needSettWrite = false
                    needSettVehRead = true

                    needRecalcFuel = true
                    needRecalcEvent = true
                    needRecalcNotify = true
                    needRecalcShowNotify = true
                    needRecalcExp = true
                }
                UPD_REFILL -> {
                    // All six recalculation flags copy isNeedRecalc, so an edit that needs no
                    // recalculation also lowers any request still pending from earlier calls.
                    needRecalcFuel = isNeedRecalc
                    needRecalcFuelCharts = isNeedRecalc
                    needRecalcExp = isNeedRecalc
                    needRecalcExpCharts = isNeedRecalc
                    needRecalcEvent = isNeedRecalc
                    needRecalcNotify = isNeedRecalc
                    // The home cards redraw on the recalculation's broadcast only when their place
                    // is flagged; a refill deleted on the home page leaves the page shown.
                    needUpdateItems[Place.C_SUB_HOME_FUEL.value] = isNeedRecalc
                    needUpdateItems[Place.C_SUB_HOME_EXP.value] = isNeedRecalc

                    needUpdateItems[Place.T_MENU_HOME_EXP.value] = isItemChanged && !isNeedRecalc
                    needUpdateItems[Place.T_MENU_HOME_FUEL.value] = isItemChanged && !isNeedRecalc
                    needUpdateItems[Place.F_MENU_VEHICLES.value] = isNeedRecalc
                    needUpdateItems[Place.F_MENU_REFILLS.value] = isItemChanged && !isNeedRecalc
                    needUpdateItems[Place.F_SUB_REFILLS_AT_HOME.value] = isItemChanged && !isNeedRecalc
                    needUpdateItems[Place.F_MENU_EXPENSES_NONPROFIT.value] = isItemChanged && !isNeedRecalc
                    needUpdateItems[Place.F_MENU_EXPENSES_PROFIT.value] = isItemChanged && !isNeedRecalc
                    needUpdateItems[Place.F_SUB_EXPENSES_AT_FUEL_PATTERN.value] = isItemChanged && !isNeedRecalc
                    needUpdateItems[Place.F_SUB_EXPENSES_AT_HOME.value] = isItemChanged && !isNeedRecalc
                    needUpdateItems[Place.F_SUB_EXPENSES_AT_PART.value] = isItemChanged && !isNeedRecalc
                    needUpdateItems[Place.F_SUB_EXPENSES_AT_PAT.value] = isItemChanged && !isNeedRecalc
                    needUpdateItems[Place.F_SUB_EXPENSES_AT_REPORT.value] = isItemChanged && !isNeedRecalc
                    needUpdateItems[Place.F_SUB_EXPENSES_AT_SEARCH.value] = isItemChanged && !isNeedRecalc
                    needUpdateItems[Place.F_SUB_EXPENSES_AT_STAT.value] = isItemChanged && !isNeedRecalc
                    needUpdateItems[Place.T_MENU_STAT_EXP.value] = isItemChanged && !isNeedRecalc
                    needUpdateItems[Place.T_MENU_STAT_FUEL.value] = isItemChanged && !isNeedRecalc
                }

                // Uses the same recalculation rule as UPD_REFILL, but its redraw set covers
                // categories, patterns and parts instead of the refill lists.
                UPD_EXPENSE -> {
                    needRecalcFuel = isNeedRecalc
                    needRecalcFuelCharts = isNeedRecalc
                    needRecalcExp = isNeedRecalc
                    needRecalcExpCharts = isNeedRecalc
                    needRecalcEvent = isNeedRecalc
                    needRecalcNotify = isNeedRecalc

                    needUpdateItems[Place.T_MENU_HOME_EXP.value] = isItemChanged && !isNeedRecalc
                    needUpdateItems[Place.T_MENU_HOME_FUEL.value] = isItemChanged && !isNeedRecalc
                    needUpdateItems[Place.F_MENU_VEHICLES.value] = isNeedRecalc
                    needUpdateItems[Place.F_MENU_CATEGORIES.value] = isNeedRecalc
                    needUpdateItems[Place.F_MENU_PATTERNS.value] = isItemChanged && !isNeedRecalc
                    needUpdateItems[Place.F_SUB_PATTERNS_AT_CATEGORY.value] = isItemChanged && !isNeedRecalc
                    needUpdateItems[Place.F_MENU_PARTS_ALL.value] = isNeedRecalc
                    needUpdateItems[Place.F_MENU_PARTS_USED.value] = isItemChanged && !isNeedRecalc
                    needUpdateItems[Place.F_MENU_EXPENSES_NONPROFIT.value] = isItemChanged && !isNeedRecalc
                    needUpdateItems[Place.F_MENU_EXPENSES_PROFIT.value] = isItemChanged && !isNeedRecalc
                    needUpdateItems[Place.F_SUB_EXPENSES_AT_FUEL_PATTERN.value] = isItemChanged && !isNeedRecalc
                    needUpdateItems[Place.F_SUB_EXPENSES_AT_HOME.value] = isItemChanged && !isNeedRecalc
                    needUpdateItems[Place.F_SUB_EXPENSES_AT_PART.value] = isItemChanged && !isNeedRecalc
                    needUpdateItems[Place.F_SUB_EXPENSES_AT_PAT.value] = isItemChanged && !isNeedRecalc
                    needUpdateItems[Place.F_SUB_EXPENSES_AT_REPORT.value] = isItemChanged && !isNeedRecalc
                    needUpdateItems[Place.F_SUB_EXPENSES_AT_SEARCH.value] = isItemChanged && !isNeedRecalc
                    needUpdateItems[Place.F_SUB_EXPENSES_AT_STAT.value] = isItemChanged && !isNeedRecalc
                    needUpdateItems[Place.T_MENU_STAT_EXP.value] = isItemChanged && !isNeedRecalc
                    needUpdateItems[Place.T_MENU_STAT_FUEL.value] = isItemChanged && !isNeedRecalc
                    needUpdateItems[Place.T_MENU_PARTS.value] = isItemChanged && !isNeedRecalc
                }

                UPD_PATTERN -> {
                    // Event and notify recalculation is always requested here, while the fuel and
                    // expense flags are left as they were. Lowering needInitSomeData also cancels
                    // a vehicle requery still pending from earlier.
                    needInitSomeData = false
                    needRecalcEvent = true
                    needRecalcNotify = true
                    needUpdateItems[Place.T_MENU_HOME_EXP.value] = isItemChanged && !isNeedRecalc
                    needUpdateItems[Place.T_MENU_HOME_FUEL.value] = isItemChanged && !isNeedRecalc
                    needUpdateItems[Place.F_MENU_VEHICLES.value] = isNeedRecalc
                    needUpdateItems[Place.F_MENU_CATEGORIES.value] = isNeedRecalc
                    needUpdateItems[Place.F_MENU_PATTERNS.value] = isItemChanged && !isNeedRecalc
                    needUpdateItems[Place.F_SUB_PATTERNS_AT_CATEGORY.value] = isItemChanged && !isNeedRecalc
                    needUpdateItems[Place.F_MENU_PARTS_ALL.value] = isNeedRecalc
                    needUpdateItems[Place.F_MENU_PARTS_USED.value] = isItemChanged && !isNeedRecalc
                    needUpdateItems[Place.F_MENU_EXPENSES_NONPROFIT.value] = isItemChanged && !isNeedRecalc
                    needUpdateItems[Place.F_MENU_EXPENSES_PROFIT.value] = isItemChanged && !isNeedRecalc
                    needUpdateItems[Place.F_SUB_EXPENSES_AT_FUEL_PATTERN.value] = isItemChanged && !isNeedRecalc
                    needUpdateItems[Place.F_SUB_EXPENSES_AT_HOME.value] = isItemChanged && !isNeedRecalc
                    needUpdateItems[Place.F_SUB_EXPENSES_AT_PART.value] = isItemChanged && !isNeedRecalc
                    needUpdateItems[Place.F_SUB_EXPENSES_AT_PAT.value] = isItemChanged && !isNeedRecalc
                    needUpdateItems[Place.F_SUB_EXPENSES_AT_REPORT.value] = isItemChanged && !isNeedRecalc
                    needUpdateItems[Place.F_SUB_EXPENSES_AT_SEARCH.value] = isItemChanged && !isNeedRecalc
                    needUpdateItems[Place.F_SUB_EXPENSES_AT_STAT.value] = isItemChanged && !isNeedRecalc
                    needUpdateItems[Place.T_MENU_STAT_EXP.value] = isItemChanged && !isNeedRecalc
                    needUpdateItems[Place.T_MENU_STAT_FUEL.value] = isItemChanged && !isNeedRecalc
                    needUpdateItems[Place.F_MENU_EVENTS.value] = isItemChanged && !isNeedRecalc
                    needUpdateItems[Place.F_SUB_EVENTS_AT_HOME.value] = isItemChanged && !isNeedRecalc
                }

                // Forces a vehicle requery, a drawer update, and a vehicle-preference write
                // followed by a read and a reread. Here F_MENU_VEHICLES uses isItemChanged &&
                // !isNeedRecalc, unlike the other branches that set it from isNeedRecalc.
                UPD_VEHICLE -> {
                    needRecalcFuel = isNeedRecalc
                    needRecalcFuelCharts = isNeedRecalc
                    needRecalcExp = isNeedRecalc
                    needRecalcExpCharts = isNeedRecalc
                    needRecalcEvent = isNeedRecalc
                    needRecalcNotify = isNeedRecalc
                    needInitSomeData = true

                    needUpdDrawer = true

                    needUpdateItems[Place.T_MENU_HOME_EXP.value] = isItemChanged && !isNeedRecalc
                    needUpdateItems[Place.T_MENU_HOME_FUEL.value] = isItemChanged && !isNeedRecalc
                    needUpdateItems[Place.F_MENU_VEHICLES.value] = isItemChanged && !isNeedRecalc

                    needSettVehWrite = true
                    needSettVehRead = true
                    needSettVehReread = true
                }

                // Only fuel data and fuel charts can be recalculated here; the expense, event and
                // notify flags keep their values.
                UPD_FUEL_TYPE -> {
                    needRecalcFuel = isNeedRecalc
                    needRecalcFuelCharts = isNeedRecalc
                    needUpdateItems[Place.T_MENU_HOME_EXP.value] = isItemChanged && !isNeedRecalc
                    needUpdateItems[Place.T_MENU_HOME_FUEL.value] = isItemChanged && !isNeedRecalc
                    needUpdateItems[Place.F_MENU_REFILLS.value] = isItemChanged && !isNeedRecalc
                    needUpdateItems[Place.F_SUB_REFILLS_AT_HOME.value] = isItemChanged && !isNeedRecalc
                    needUpdateItems[Place.F_MENU_FUEL_TYPES.value] = isItemChanged && !isNeedRecalc
                    needUpdateItems[Place.F_MENU_EXPENSES_NONPROFIT.value] = isItemChanged && !isNeedRecalc
                    needUpdateItems[Place.F_MENU_EXPENSES_PROFIT.value] = isItemChanged && !isNeedRecalc
                    needUpdateItems[Place.F_SUB_EXPENSES_AT_FUEL_PATTERN.value] = isItemChanged && !isNeedRecalc
                    needUpdateItems[Place.F_SUB_EXPENSES_AT_HOME.value] = isItemChanged && !isNeedRecalc
                    needUpdateItems[Place.F_SUB_EXPENSES_AT_PART.value] = isItemChanged && !isNeedRecalc
                    needUpdateItems[Place.F_SUB_EXPENSES_AT_PAT.value] = isItemChanged && !isNeedRecalc
                    needUpdateItems[Place.F_SUB_EXPENSES_AT_REPORT.value] = isItemChanged && !isNeedRecalc
                    needUpdateItems[Place.F_SUB_EXPENSES_AT_SEARCH.value] = isItemChanged && !isNeedRecalc
                    needUpdateItems[Place.F_SUB_EXPENSES_AT_STAT.value] = isItemChanged && !isNeedRecalc
                    needUpdateItems[Place.T_MENU_STAT_FUEL.value] = isItemChanged && !isNeedRecalc
                }

                // The money-type menu is redrawn whatever the action reported.
                UPD_MONEY_TYPE -> needUpdateItems[Place.F_MENU_MONEY_TYPES.value] = true

                // Marks all 210 places for redraw and requests every recalculation except notify,
                // then rereads settings and rewrites vehicle preferences.
                UPD_DRAWER_RESELECT -> {
                    needInitSomeData = true
                    needRecalcFuel = true
                    needRecalcFuelCharts = true
                    needRecalcExp = true
                    needRecalcExpCharts = true
                    needRecalcEvent = true
                    for (i in needUpdateItems.indices)
                        needUpdateItems[i] = true
                    needSettRead = true
                    needSettVehWrite = true
                    needSettVehReread = true
                }

                UPD_CATEGORY -> {
                    needInitSomeData = true
                    // isNeedRecalc is recomputed from the held category before use, overriding
                    // whatever the action stage left. The notify flag is not touched.
                    isNeedRecalc = FactoryCategory.getItem(context).isRecalcNeeded
                    needRecalcFuel = isNeedRecalc
                    needRecalcFuelCharts = isNeedRecalc
                    needRecalcExp = isNeedRecalc
                    needRecalcExpCharts = isNeedRecalc
                    needRecalcEvent = isNeedRecalc

                    needUpdateItems[Place.T_MENU_HOME_EXP.value] = isItemChanged && !isNeedRecalc
                    needUpdateItems[Place.T_MENU_HOME_FUEL.value] = isItemChanged && !isNeedRecalc
                    needUpdateItems[Place.F_MENU_VEHICLES.value] = isNeedRecalc
                    needUpdateItems[Place.F_MENU_CATEGORIES.value] = isItemChanged && !isNeedRecalc
                    needUpdateItems[Place.F_MENU_PATTERNS.value] = isItemChanged && !isNeedRecalc
                    needUpdateItems[Place.F_SUB_PATTERNS_AT_CATEGORY.value] = isItemChanged && !isNeedRecalc
                    needUpdateItems[Place.F_MENU_PARTS_ALL.value] = isNeedRecalc
                    needUpdateItems[Place.F_MENU_PARTS_USED.value] = isItemChanged && !isNeedRecalc
                    needUpdateItems[Place.F_MENU_EXPENSES_NONPROFIT.value] = isItemChanged && !isNeedRecalc
                    needUpdateItems[Place.F_MENU_EXPENSES_PROFIT.value] = isItemChanged && !isNeedRecalc
                    needUpdateItems[Place.F_SUB_EXPENSES_AT_FUEL_PATTERN.value] = isItemChanged && !isNeedRecalc
                    needUpdateItems[Place.F_SUB_EXPENSES_AT_HOME.value] = isItemChanged && !isNeedRecalc
                    needUpdateItems[Place.F_SUB_EXPENSES_AT_PART.value] = isItemChanged && !isNeedRecalc
                    needUpdateItems[Place.F_SUB_EXPENSES_AT_PAT.value] = isItemChanged && !isNeedRecalc
                    needUpdateItems[Place.F_SUB_EXPENSES_AT_REPORT.value] = isItemChanged && !isNeedRecalc
                    needUpdateItems[Place.F_SUB_EXPENSES_AT_SEARCH.value] = isItemChanged && !isNeedRecalc
                    needUpdateItems[Place.F_SUB_EXPENSES_AT_STAT.value] = isItemChanged && !isNeedRecalc
                    needUpdateItems[Place.T_MENU_STAT_EXP.value] = isItemChanged && !isNeedRecalc
                    needUpdateItems[Place.T_MENU_STAT_FUEL.value] = isItemChanged && !isNeedRecalc
                    needUpdateItems[Place.F_MENU_EVENTS.value] = isItemChanged && !isNeedRecalc
                    needUpdateItems[Place.F_SUB_EVENTS_AT_HOME.value] = isItemChanged && !isNeedRecalc

                    needSettRead = true
                }

                UPD_NOTE -> {
                    // Event and notify recalculation is always requested; the redraws cover the
                    // event, pattern and note places.
                    needRecalcEvent = true
                    needRecalcNotify = true
                    needUpdateItems[Place.T_MENU_HOME_EXP.value] = isItemChanged && !isNeedRecalc
                    needUpdateItems[Place.T_MENU_HOME_FUEL.value] = isItemChanged && !isNeedRecalc
                    needUpdateItems[Place.F_MENU_EVENTS.value] = isItemChanged && !isNeedRecalc
                    needUpdateItems[Place.F_SUB_EVENTS_AT_HOME.value] = isItemChanged && !isNeedRecalc
                    needUpdateItems[Place.F_MENU_PATTERNS.value] = isItemChanged && !isNeedRecalc
                    needUpdateItems[Place.F_SUB_PATTERNS_AT_CATEGORY.value] = isItemChanged && !isNeedRecalc
                    needUpdateItems[Place.F_MENU_NOTES.value] = isItemChanged && !isNeedRecalc
                }

                UPD_PART -> {
                    // Only event recalculation follows isNeedRecalc here, and F_MENU_EVENTS is
                    // redrawn when recalculation is needed rather than when it is not.
                    needInitSomeData = false
                    needRecalcEvent = isNeedRecalc
                    needUpdateItems[Place.T_MENU_HOME_EXP.value] = isItemChanged && !isNeedRecalc
                    needUpdateItems[Place.T_MENU_HOME_FUEL.value] = isItemChanged && !isNeedRecalc
                    needUpdateItems[Place.F_MENU_VEHICLES.value] = isNeedRecalc
                    needUpdateItems[Place.F_MENU_CATEGORIES.value] = isNeedRecalc
                    needUpdateItems[Place.F_MENU_PATTERNS.value] = isItemChanged && !isNeedRecalc
                    needUpdateItems[Place.F_SUB_PATTERNS_AT_CATEGORY.value] = isItemChanged && !isNeedRecalc
                    needUpdateItems[Place.F_MENU_PARTS_ALL.value] = isItemChanged && !isNeedRecalc
                    needUpdateItems[Place.F_MENU_PARTS_USED.value] = isItemChanged && !isNeedRecalc
                    needUpdateItems[Place.F_MENU_REFILLS.value] = isItemChanged && !isNeedRecalc
                    needUpdateItems[Place.F_SUB_REFILLS_AT_HOME.value] = isItemChanged && !isNeedRecalc
                    needUpdateItems[Place.F_MENU_EVENTS.value] = isNeedRecalc
                    needUpdateItems[Place.F_SUB_EVENTS_AT_HOME.value] = isItemChanged && !isNeedRecalc
                    needUpdateItems[Place.T_MENU_STAT_EXP.value] = isItemChanged && !isNeedRecalc
                    needUpdateItems[Place.T_MENU_PARTS.value] = isItemChanged && !isNeedRecalc
                }

                // Rereads all settings, including the first-run flags, without requesting any
                // recalculation.
                UPD_WIDGET_CONFIG -> {
                    needSettRead = true
                    needSettReadFirst = true
                    needSettVehRead = true
                }
                
                // The home, parts and vehicle places are redrawn unconditionally, the fuel
                // calculator is refreshed and the drawer is asked to open.
                UPD_VEH_INTRO -> {
                    needRecalcFuel = isNeedRecalc
                    needRecalcFuelCharts = isNeedRecalc
                    needRecalcExp = isNeedRecalc
                    needRecalcExpCharts = isNeedRecalc
                    needUpdateItems[Place.F_MENU_CATEGORIES.value] = isNeedRecalc
                    needRecalcEvent = isNeedRecalc
                    needRecalcNotify = isNeedRecalc
                    needInitSomeData = true
                    needUpdDrawer = true

                    needUpdateItems[Place.T_MENU_HOME_EXP.value] = true
                    needUpdateItems[Place.T_MENU_HOME_FUEL.value] = true
                    needUpdateItems[Place.T_MENU_STAT_EXP.value] = isItemChanged && !isNeedRecalc
                    needUpdateItems[Place.T_MENU_STAT_FUEL.value] = isItemChanged && !isNeedRecalc
                    needUpdateItems[Place.T_MENU_PARTS.value] = true
                    needUpdFCalculator = true
                    needUpdateItems[Place.F_MENU_VEHICLES.value] = true
                    needUpdateItems[Place.F_MENU_CATEGORIES.value] = isNeedRecalc

                    needSettVehWrite = true
                    needSettVehRead = true
                    needSettVehReread = true
                    needOpenDrawer = true
                }
                
                // Requests every recalculation and redraws every listed place. It also leaves
                // AppSett.settingsChangedNeedRefresh raised, which the UPD_AFTER_SETTINGS branch
                // consumes and clears.
                UPD_AFTER_IMPORT -> {
                    AppSett.settingsChangedNeedRefresh = true
                    needInitSomeData = true
                    needRecalcFuel = true
                    needRecalcFuelCharts = true
                    needRecalcExp = true
                    needRecalcExpCharts = true
                    needRecalcEvent = true
                    needRecalcNotify = true
                    needUpdDrawer = true

                    needUpdateItems[Place.T_MENU_HOME_EXP.value] = true
                    needUpdateItems[Place.T_MENU_HOME_FUEL.value] = true
                    needUpdateItems[Place.F_MENU_VEHICLES.value] = true
                    needUpdateItems[Place.F_MENU_FUEL_TYPES.value] = true
                    needUpdateItems[Place.F_MENU_MONEY_TYPES.value] = true
                    needUpdateItems[Place.F_MENU_CATEGORIES.value] = true
                    needUpdateItems[Place.F_MENU_REFILLS.value] = true
                    needUpdateItems[Place.F_SUB_REFILLS_AT_HOME.value] = true
                    needUpdateItems[Place.F_MENU_PARTS_ALL.value] = true
                    needUpdateItems[Place.F_MENU_PARTS_USED.value] = true
                    needUpdateItems[Place.F_MENU_EXPENSES_NONPROFIT.value] = true
                    needUpdateItems[Place.F_MENU_EXPENSES_PROFIT.value] = true
                    needUpdateItems[Place.F_SUB_EXPENSES_AT_FUEL_PATTERN.value] = true
                    needUpdateItems[Place.F_SUB_EXPENSES_AT_HOME.value] = true
                    needUpdateItems[Place.F_SUB_EXPENSES_AT_PART.value] = true
                    needUpdateItems[Place.F_SUB_EXPENSES_AT_PAT.value] = true
                    needUpdateItems[Place.F_SUB_EXPENSES_AT_REPORT.value] = true
                    needUpdateItems[Place.F_SUB_EXPENSES_AT_SEARCH.value] = true
                    needUpdateItems[Place.F_SUB_EXPENSES_AT_STAT.value] = true
                    needUpdateItems[Place.F_MENU_EVENTS.value] = true
                    needUpdateItems[Place.F_SUB_EVENTS_AT_HOME.value] = true
                    needUpdateItems[Place.F_MENU_PATTERNS.value] = true
                    needUpdateItems[Place.F_SUB_PATTERNS_AT_CATEGORY.value] = true
                    needUpdateItems[Place.T_MENU_STAT_EXP.value] = true
                    needUpdateItems[Place.T_MENU_STAT_FUEL.value] = true
                    needUpdateItems[Place.T_MENU_PARTS.value] = true

                    needUpdFCalculator = true
                    needSettRead = true
                    needSettWrite = true
                    needSettVehRead = true
                    needSettVehReread = true
                    needSettVehWrite = true
                    needOpenDrawer = true
                }

                // Each flag is its AppSett condition && !settingsChangedNeedRelaunch, so a
                // relaunch request suppresses all work here and only needRelaunch is raised. For
                // example, recalculation true, refresh false and relaunch false give all recalc
                // flags true, all place flags false, and needSettRead equal to settingsChanged.
                UPD_AFTER_SETTINGS -> {
                    needInitSomeData = AppSett.settingsChangedNeedRecalculation &&
                            !AppSett.settingsChangedNeedRelaunch
                    needRecalcFuel = AppSett.settingsChangedNeedRecalculation &&
                            !AppSett.settingsChangedNeedRelaunch
                    needRecalcFuelCharts = AppSett.settingsChangedNeedRecalculation &&
                            !AppSett.settingsChangedNeedRelaunch
                    needRecalcExp = AppSett.settingsChangedNeedRecalculation &&
                            !AppSett.settingsChangedNeedRelaunch
                    needRecalcExpCharts = AppSett.settingsChangedNeedRecalculation &&
                            !AppSett.settingsChangedNeedRelaunch
                    needRecalcEvent = AppSett.settingsChangedNeedRecalculation &&
                            !AppSett.settingsChangedNeedRelaunch
                    needRecalcNotify = AppSett.settingsChangedNeedRecalculation &&
                            !AppSett.settingsChangedNeedRelaunch
                    needRecalcShowNotify = AppSett.settingsChangedNeedRecalculation &&
                            !AppSett.settingsChangedNeedRelaunch

                    needUpdateItems[Place.T_MENU_HOME_EXP.value] = AppSett.settingsChangedNeedRefresh &&
                            !AppSett.settingsChangedNeedRelaunch
                    needUpdateItems[Place.T_MENU_HOME_FUEL.value] = AppSett.settingsChangedNeedRefresh &&
                            !AppSett.settingsChangedNeedRelaunch
                    needUpdateItems[Place.F_MENU_VEHICLES.value] = AppSett.settingsChangedNeedRefresh &&
                            !AppSett.settingsChangedNeedRelaunch
                    needUpdateItems[Place.F_MENU_FUEL_TYPES.value] = AppSett.settingsChangedNeedRefresh &&
                            !AppSett.settingsChangedNeedRelaunch
                    needUpdateItems[Place.F_MENU_MONEY_TYPES.value] = AppSett.settingsChangedNeedRefresh &&
                            !AppSett.settingsChangedNeedRelaunch
                    needUpdateItems[Place.F_MENU_CATEGORIES.value] = AppSett.settingsChangedNeedRefresh &&
                            !AppSett.settingsChangedNeedRelaunch
                    needUpdateItems[Place.F_MENU_PATTERNS.value] = AppSett.settingsChangedNeedRefresh &&
                            !AppSett.settingsChangedNeedRelaunch
                    needUpdateItems[Place.F_SUB_PATTERNS_AT_CATEGORY.value] = AppSett.settingsChangedNeedRefresh &&
                            !AppSett.settingsChangedNeedRelaunch
                    needUpdateItems[Place.F_MENU_PARTS_ALL.value] = AppSett.settingsChangedNeedRefresh &&
                            !AppSett.settingsChangedNeedRelaunch
                    needUpdateItems[Place.F_MENU_PARTS_USED.value] = AppSett.settingsChangedNeedRefresh &&
                            !AppSett.settingsChangedNeedRelaunch
                    needUpdateItems[Place.F_MENU_REFILLS.value] = AppSett.settingsChangedNeedRefresh &&
                            !AppSett.settingsChangedNeedRelaunch
                    needUpdateItems[Place.F_SUB_REFILLS_AT_HOME.value] = AppSett.settingsChangedNeedRefresh &&
                            !AppSett.settingsChangedNeedRelaunch
                    needUpdateItems[Place.F_MENU_EXPENSES_NONPROFIT.value] = AppSett.settingsChangedNeedRefresh &&
                            !AppSett.settingsChangedNeedRelaunch
                    needUpdateItems[Place.F_MENU_EXPENSES_PROFIT.value] = AppSett.settingsChangedNeedRefresh &&
                            !AppSett.settingsChangedNeedRelaunch
                    needUpdateItems[Place.F_SUB_EXPENSES_AT_FUEL_PATTERN.value] = AppSett.settingsChangedNeedRefresh &&
                            !AppSett.settingsChangedNeedRelaunch
                    needUpdateItems[Place.F_SUB_EXPENSES_AT_HOME.value] = AppSett.settingsChangedNeedRefresh &&
                            !AppSett.settingsChangedNeedRelaunch
                    needUpdateItems[Place.F_SUB_EXPENSES_AT_PART.value] = AppSett.settingsChangedNeedRefresh &&
                            !AppSett.settingsChangedNeedRelaunch
                    needUpdateItems[Place.F_SUB_EXPENSES_AT_PAT.value] = AppSett.settingsChangedNeedRefresh &&
                            !AppSett.settingsChangedNeedRelaunch
                    needUpdateItems[Place.F_SUB_EXPENSES_AT_REPORT.value] = AppSett.settingsChangedNeedRefresh &&
                            !AppSett.settingsChangedNeedRelaunch
                    needUpdateItems[Place.F_SUB_EXPENSES_AT_SEARCH.value] = AppSett.settingsChangedNeedRefresh &&
                            !AppSett.settingsChangedNeedRelaunch
                    needUpdateItems[Place.F_SUB_EXPENSES_AT_STAT.value] = AppSett.settingsChangedNeedRefresh &&
                            !AppSett.settingsChangedNeedRelaunch
                    needUpdateItems[Place.F_MENU_EVENTS.value] = AppSett.settingsChangedNeedRefresh &&
                            !AppSett.settingsChangedNeedRelaunch
                    needUpdateItems[Place.F_SUB_EVENTS_AT_HOME.value] = AppSett.settingsChangedNeedRefresh &&
                            !AppSett.settingsChangedNeedRelaunch
                    needUpdateItems[Place.T_MENU_STAT_EXP.value] = AppSett.settingsChangedNeedRefresh &&
                            !AppSett.settingsChangedNeedRelaunch
                    needUpdateItems[Place.T_MENU_STAT_FUEL.value] = AppSett.settingsChangedNeedRefresh &&
                            !AppSett.settingsChangedNeedRelaunch
                    needUpdateItems[Place.T_MENU_PARTS.value] = AppSett.settingsChangedNeedRefresh &&
                            !AppSett.settingsChangedNeedRelaunch

                    needUpdFCalculator = AppSett.settingsChangedNeedRefresh &&
                            !AppSett.settingsChangedNeedRelaunch
                    needSettRead = AppSett.settingsChanged &&
                            !AppSett.settingsChangedNeedRelaunch
                    needRelaunch = AppSett.settingsChangedNeedRelaunch

                    // The four AppSett flags are cleared after use, so the next settings pass
                    // starts from false.
                    AppSett.settingsChanged = false
                    AppSett.settingsChangedNeedRefresh = false
                    AppSett.settingsChangedNeedRelaunch = false
                    AppSett.settingsChangedNeedRecalculation = false
                }
                // Saves settings and redraws the five tab pages without any recalculation.
                UPD_CARDS -> {
                    needSettWrite = true
                    needUpdateItems[Place.T_MENU_HOME_EXP.value] = true
                    needUpdateItems[Place.T_MENU_HOME_FUEL.value] = true
                    needUpdateItems[Place.T_MENU_STAT_EXP.value] = true
                    needUpdateItems[Place.T_MENU_STAT_FUEL.value] = true
                    needUpdateItems[Place.T_MENU_PARTS.value] = true
                }
                // Saves settings, requests fuel, expense, event and notify recalculation, and
                // marks all 210 places for redraw.
                UPD_NEED_CALC -> {
                    needSettWrite = true
                    needRecalcFuel = true
                    needRecalcExp = true
                    needRecalcEvent = true
                    needRecalcNotify = true
                    for (i in needUpdateItems.indices)
                        needUpdateItems[i] = true
                }
            }

            // apply fixes to data due to version upgrade
            if (!AppSett.firstRun && (AppSett.currentVersion != AppSett.lastVersion))
                doFixesForVersion(context, AppSett.lastVersion, AppSett.currentVersion)

            // The vehicle requery runs before the preference steps below.
            if (needInitSomeData) {
                FactoryVehicle.requeryVehicleList(context)
                needInitSomeData = false
            }

            if (needSettVehRead)
                AppSett.readVehiclePreferences(context)
            // Selecting the last vehicle sits between the vehicle-preference read and write, so
            // the write and reread run after the current vehicle id has changed.
            if (needSelectLastVehicle) {
                needSelectLastVehicle = false
                FactoryVehicle.setCurrentVehicleId(context, FactoryVehicle.getLastId(context))
            }
            if (needSettVehWrite)
                AppSett.writeVehiclePreferences(context)
            if (needSettVehReread) {
                needSettVehReread = false
                AppSett.readVehiclePreferences(context)
            }
            if (needSettRewrite) {
                needSettRewrite = false
                AppSett.writePreference(context)
            }

            // With both needSettRead and needSettWrite set, preferences are read, then written,
            // then read again.
            if (needSettRead)
                AppSett.readPreference(context)
            if (needSettWrite)
                AppSett.writePreference(context)
            if (needSettRead)
                AppSett.readPreference(context)
            if (needSettReadFirst) {
                AppSett.readPreferenceFlags(context)
                AppSett.readFirstRunPreference(context)
            }

            reCalcinited = true

            // A service started by an earlier result call is stopped first. The flag is lowered
            // right away, so the check below depends only on the recalculation flags.
            if (needWaitRecalcService) {
                context.stopService(Intent(context, ServiceCalc::class.java))
                needWaitRecalcService = false
            }
            // Show-notify alone is enough to start the service. The chart flags are tied to the
            // fuel and exp flags here, and export is requested with every start. For example,
            // needRecalcFuel true and needRecalcExp false give needRecalcFuelCharts true,
            // needRecalcExpCharts false and a calc_fuel extra of true.
            if (!needWaitRecalcService && (needRecalcFuel || needRecalcExp || needRecalcEvent ||
                        needRecalcNotify || needRecalcShowNotify)) {
                needWaitRecalcService = true
                needRecalcFuelCharts = needRecalcFuel
                needRecalcExpCharts = needRecalcExp
                needRecalcExport = true
                context.startService(
                    Intent(context, ServiceCalc::class.java)
                        .putExtra("calc_fuel", needRecalcFuel)
                        .putExtra("calc_exp", false)
                        .putExtra("calc_event", false)
                        .putExtra("calc_show_notify", false)
                        .putExtra("calc_notify", false)
                        .putExtra("do_export", needRecalcExport)
                )
            }

            // Runs last, so the codes stay readable through all three stages.
            clearAction()
        }
    }

    /**
     * Copies consumption and trip cost from each checkpoint refill to the refills after it,
     * separately for the first and second tank, and saves only the refills whose values changed.
     * The list order is taken as given. For tank one, refills A (checkpoint, 8.0), B (0.0) and C
     * (7.5) become B = 8.0 and C = 8.0, and both are updated.
     */
    fun cloneFuel(refillList: List<ItemRefill>) {
        // first and last index of the refills of each tank
        var cloneMin1 = refillList.size - 1
        var cloneMin2 = refillList.size - 1
        var cloneMax1 = 0
        var cloneMax2 = 0
        for ((i, refill) in refillList.withIndex()) {
            if (refill.currentTank == TankNumber.FIRST) {
                if (i < cloneMin1) cloneMin1 = i
                if (i > cloneMax1) cloneMax1 = i
            }
            if (refill.currentTank == TankNumber.SECOND) {
                if (i < cloneMin2) cloneMin2 = i
                if (i > cloneMax2) cloneMax2 = i
            }
        }
        // The carried values start at 0, so refills in a tank's range that come before its first
        // checkpoint are set to 0.
        var consum1 = 0f
        var cost1 = 0f
        var consum2 = 0f
        var cost2 = 0f

        // copy consumption and trip cost of the last checkpoint to the following refills of the tank
        for ((i, refill) in refillList.withIndex()) {
            var needUpdate = false
            // Enum comparison uses declaration order, so every mark declared at or after
            // CHECKPOINT_DM counts as a checkpoint.
            if (refill.mark >= RefillMark.CHECKPOINT_DM &&
                refill.currentTank == TankNumber.FIRST
            ) {
                consum1 = refill.consumptions[TankNumber.FIRST.value]
                cost1 = refill.tripCosts[TankNumber.FIRST.value]
            } else
                if (i in cloneMin1..cloneMax1) {
                    if (refill.consumptions[TankNumber.FIRST.value] != consum1 ||
                        refill.tripCosts[TankNumber.FIRST.value] != cost1
                    )
                        needUpdate = true
                    refill.consumptions[TankNumber.FIRST.value] = consum1
                    refill.tripCosts[TankNumber.FIRST.value] = cost1
                }

            if (refill.mark >= RefillMark.CHECKPOINT_DM &&
                refill.currentTank == TankNumber.SECOND
            ) {
                consum2 = refill.consumptions[TankNumber.SECOND.value]
                cost2 = refill.tripCosts[TankNumber.SECOND.value]
            } else
                if (i in cloneMin2..cloneMax2) {
                    if (refill.consumptions[TankNumber.SECOND.value] != consum2 ||
                        refill.tripCosts[TankNumber.SECOND.value] != cost2
                    )
                        needUpdate = true
                    refill.consumptions[TankNumber.SECOND.value] = consum2
                    refill.tripCosts[TankNumber.SECOND.value] = cost2
                }
            // Only refills whose copied values differed are saved, and needRecalcMileage is set to
            // false on each before its update().
            if (needUpdate) {
                refill.needRecalcMileage = false
                refill.update()
            }
        }
    }

    /**
     * Resets the codes and resultSuccessful and sets isNeedRecalc back to true; isItemChanged and
     * every need flag keep their values.
     */
    fun clearAction() {
        action = NOTHING
        update = NOTHING
        resultSuccessful = false
        isNeedRecalc = true
    }

    /**
     * Must run before calcFuel is read; calling it again replaces all three calculators.
     */
    fun init(context: Context) {
        calcFuel = arrayOf(CalcFuel(context), CalcFuel(context), CalcFuel(context))
    }

    /**
     * Cancels a deferred close and calls open() on the DB, which getDb creates first if needed.
     */
    fun needOpenDB(context: Context) {
        needCloseDb = false
        getDb(context)!!.open()
    }

    /**
     * Closes only a close that an earlier call deferred. While fuel, exp, event or export work is
     * pending it just sets needCloseDb; a later call with all four clear closes the DB if it is
     * open. For example, a first call with needRecalcFuel true sets needCloseDb, and once the
     * flags clear, the next call closes the DB and lowers the flag.
     */
    fun needCloseDB(context: Context) {
        if (!needRecalcFuel && !needRecalcExp && !needRecalcEvent && !needRecalcExport) {
            if (getDb(context)!!.isOpen && needCloseDb) {
                needCloseDb = false
                getDb(context)!!.close()
            }
        } else
            needCloseDb = true
    }

    private fun doFixesForVersion(context: Context, last_version: Float, current_version: Float) {}
}
