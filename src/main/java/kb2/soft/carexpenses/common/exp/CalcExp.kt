/*
 * Turns the current vehicle's stored expenses and refills into per-day cost and mileage
 * statistics, then sums them over calendar stages such as this month, last year, a custom period
 * or long-run averages. create() must run first: it fixes the stage boundary dates, loads and
 * sorts the expenses, fills in mileage for entries without one, and builds the days array, one
 * DataDay per day from allFirstDate to allLastDate, each holding the expenses that fall on it.
 * getStageData and getReportData then only read days, expenses, daysCount and monthCount. Along
 * the way create() also writes mileage hints into AddData.calcFuel and can raise the current
 * vehicle's mileageLast and dateLast.
 */
package kb2.soft.carexpenses.common.exp

import android.content.Context
import android.util.Log
import java.util.Calendar
import java.util.Collections
import kb2.soft.carexpenses.common.AddData
import kb2.soft.carexpenses.common.AppSett
import kb2.soft.carexpenses.common.fuel.RefillMark
import kb2.soft.carexpenses.common.fuel.TankNumber
import kb2.soft.carexpenses.obj.DataDay
import kb2.soft.carexpenses.obj.DataStatExp
import kb2.soft.carexpenses.obj.category.FactoryCategory
import kb2.soft.carexpenses.obj.category.ItemCategory
import kb2.soft.carexpenses.obj.expense.FactoryExpense
import kb2.soft.carexpenses.obj.expense.ItemExpense
import kb2.soft.carexpenses.obj.exppat.FactoryExpPat
import kb2.soft.carexpenses.obj.exppat.ItemExpPat
import kb2.soft.carexpenses.obj.menu.Place
import kb2.soft.carexpenses.obj.pattern.FactoryPattern
import kb2.soft.carexpenses.obj.pattern.ItemPattern
import kb2.soft.carexpenses.obj.sett.FactorySett
import kb2.soft.carexpenses.obj.vehicle.FactoryVehicle
import kb2.soft.carexpenses.tool.UtilCalendar
import kb2.soft.carexpenses.tool.UtilExp
import kb2.soft.carexpenses.tool.roundAndConvertToInt
import kotlin.math.abs

class CalcExp {

    /**
     * Earliest day covered by the days array, set by calcDays. It can be moved back to the buy
     * date; allLastDate can be moved forward to the sell date or to today.
     */
    var allFirstDate: Int = 0
    var allLastDate: Int = 0
    /**
     * Date of the latest expense that carries a mileage, passed to the fuel statistics as
     * dateLastHint.
     */
    private var allLastDateWithMileage: Int = 0
    /**
     * Indexed by day offset from allFirstDate. It is only built by create() when there is at least
     * one expense, and daysCount stays 0 otherwise, so loops bounded by daysCount never touch it
     * uninitialised.
     */
    private lateinit var days: Array<DataDay>
    /**
     * Filled by prepareExpenses and then sorted with ItemExpense.mileageDateComparator. Per-day
     * lists and statI refer to positions in this sorted list.
     */
    var expenses: ArrayList<ItemExpense> = ArrayList()
    /**
     * Mileage span and its per-day average, set at the end of calcDays.
     */
    private var mileageCount: Int = 0
    private var daysCount: Int = 0
    var allFirstMileage: Int = 0
    var allLastMileage: Int = 0
    private var mileagePerDay: Float = 0.toFloat()
    /**
     * Number of 30.4-day months in daysCount, never below 1. It is the divisor for every monthly
     * and yearly average in getStageData.
     */
    private var monthCount: Float = 0.toFloat()
    var allFirstDateCalendar: Calendar = Calendar.getInstance()
    var allLastDateCalendar: Calendar = Calendar.getInstance()
    /**
     * Stage boundaries from calcStageDates, in the int form returned by UtilCalendar.getDate. Each
     * ...Final value is the first day of the following month or year, and the stage tests in
     * create() compare against it with <=.
     */
    private var dateNow: Int = 0
    private var dateLastYear: Int = 0
    private var dateThisYear: Int = 0
    private var dateThisYearFinal: Int = 0
    private var dateLastMonth: Int = 0
    private var dateThisMonth: Int = 0
    private var dateThisMonthFinal: Int = 0


    /**
     * Loads the vehicle's expenses together with refills and builds the unsorted list. When
     * mileage prediction is enabled, each zero-mileage expense gets the list index of the nearest
     * mileage-bearing expense before it (previousIdExpWithDm) and after it (nextIdExpWithDm).
     * Those indices are only valid before the final sort, so predicateMileage must run first. For
     * example, with loaded order A(5000), B(0), C(0), D(5200): B and C get previous 0, and when D
     * arrives at index 3 the backward loop sets C and then B to next 3, stopping at A.
     */
    private fun prepareExpenses(context: Context) {
        Log.i("Service", "Expenses prepareExpenses 1")
        FactoryExpPat.deleteExpPatForExp(context, 0)
        var nowPredicate = false
        var first_mileage_exp_index = -1
        val exps = FactoryExpense.getWithRefill(context, FactoryVehicle.getCurrentVeh(context).id, true)
        for (e in exps) {
            // Only entries with itemModificator 0 get their patterns resolved here. Waypoints and
            // other modified entries skip this step.
            if (e.itemModificator == 0) {
                e.findPats()
                e.initPats()
            }
            // Tracks the highest mileage seen. implementFromWaypoint compares the vehicle's last
            // mileage against this value.
            if (e.mileage > AddData.calcFuel[TankNumber.BOTH.value].stat.mileageLast)
                AddData.calcFuel[TankNumber.BOTH.value].stat.mileageLast = e.mileage
            if (AppSett.expToPredicateMileage) {
                if (e.mileage > 0 && e.date > 0) {
                    // The index this expense is about to take, because it is added at the end of
                    // the loop body.
                    first_mileage_exp_index = expenses.size
                    if (nowPredicate) {
                        // Walks back over the trailing run of zero-mileage expenses that are not
                        // yet linked, and stops at the first entry that has a mileage or is
                        // already linked. Index 0 is never visited.
                        for (k in expenses.size - 1 downTo 1)
                            if (expenses[k].mileage == 0 && expenses[k].nextIdExpWithDm == -1) {
                                expenses[k].nextIdExpWithDm = first_mileage_exp_index
                            } else {
                                break
                            }
                        nowPredicate = false
                    }
                }
                if (e.mileage == 0) {
                    e.previousIdExpWithDm = first_mileage_exp_index
                    nowPredicate = true
                }
            }
            expenses.add(e)
        }
        Log.i("Service", "Expenses prepareExpenses 2")
        if (AppSett.expToPredicateMileage)
            predicateMileage()
        Log.i("Service", "Expenses prepareExpenses 3")
        implementFromWaypoint(context)
        Log.i("Service", "Expenses prepareExpenses 4")
        Collections.sort(expenses, ItemExpense.mileageDateComparator)
    }

    /**
     * For each zero-mileage expense that has a previous anchor, derives a mileage for its date
     * with UtilExp.getMiddleMileage. It uses the next anchor when one exists, or else today's
     * mileage prediction from the fuel statistics when that prediction is positive. A negative
     * predicatedMileage excludes the expense.
     */
    private fun predicateMileage() {
        val size = expenses.size
        var previous_mileage: Int
        var previous_date: Int
        var exp_date: Int
        var next_mileage: Int
        var next_date: Int
        var newPredictedMileage: Int
        for (i in 0 until size) {
            if (expenses[i].predicatedMileage >= 0 && expenses[i].mileage == 0) {
                if (expenses[i].previousIdExpWithDm >= 0) {
                    // A next index of -1 fails this test, so unlinked expenses fall through to the
                    // prediction-based branch below.
                    if (expenses[i].nextIdExpWithDm > expenses[i].previousIdExpWithDm) {
                        previous_mileage = expenses[expenses[i].previousIdExpWithDm].mileage
                        previous_date = expenses[expenses[i].previousIdExpWithDm].date
                        exp_date = expenses[i].date
                        next_mileage = expenses[expenses[i].nextIdExpWithDm].mileage
                        next_date = expenses[expenses[i].nextIdExpWithDm].date
                        newPredictedMileage = UtilExp.getMiddleMileage(previous_mileage, previous_date, next_mileage, next_date, exp_date)
                        // Writes back only on change and only for ordinary expenses, so unchanged
                        // values cause no database update.
                        if (newPredictedMileage != expenses[i].predicatedMileage && expenses[i].itemModificator == 0) {
                            expenses[i].predicatedMileage = newPredictedMileage
                            expenses[i].update()
                        }
                    }
                    if (expenses[i].nextIdExpWithDm == -1 && AddData.calcFuel[TankNumber.BOTH.value].stat.mileagePredictionNow > 0) {
                        previous_mileage = expenses[expenses[i].previousIdExpWithDm].mileage
                        previous_date = expenses[expenses[i].previousIdExpWithDm].date
                        exp_date = expenses[i].date
                        // Today is the second anchor date, paired with the predicted current
                        // mileage.
                        next_date = UtilCalendar.getDate(Calendar.getInstance())
                        newPredictedMileage = UtilExp.getMiddleMileage(previous_mileage, previous_date, AddData.calcFuel[TankNumber.BOTH.value].stat.mileagePredictionNow, next_date, exp_date)
                        if (newPredictedMileage != expenses[i].predicatedMileage && expenses[i].itemModificator == 0) {
                            expenses[i].predicatedMileage = newPredictedMileage
                            expenses[i].update()
                        }
                    }
                }
            }
        }
    }

    /**
     * Appends one virtual waypoint expense that carries the vehicle's recorded last mileage and
     * date. This extends the series past the last real expense, and getStageData can then use it
     * for mileage bounds. The check uses the last entry in load order, because the list is not yet
     * sorted at this point.
     */
    private fun implementFromWaypoint(context: Context) {
        val mileage = FactoryVehicle.getCurrentVeh(context).mileageLast
        val date = FactoryVehicle.getCurrentVeh(context).dateLast
        if (expenses.isNotEmpty()) {
            // Despite its name, lastMileage holds the last expense's date.
            val lastMileage = expenses.last().date
            if (mileage > expenses.last().mileage) {
                if (date > lastMileage) {
                    // Also requires the vehicle mileage to reach the highest expense mileage seen
                    // in prepareExpenses, not just the last entry's mileage.
                    if (mileage >= AddData.calcFuel[TankNumber.BOTH.value].stat.mileageLast) {
                        var e = ItemExpense(context)
                        // The virtual entry gets an id derived from the list size, has no cost and
                        // has itemModificator 1. getStageData therefore files it under the refill
                        // lists and skips it when counting expenses and refills.
                        e.id = expenses.size * 10 + 1
                        e.idVehicle = FactoryVehicle.getCurrentVeh(context).id
                        e.isVirtual = true
                        e.date = date
                        e.dateCalendar = UtilCalendar.getDate(date)
                        e.mileage = mileage
                        e.itemModificator = 1
                        e.name = ""
                        e.note = ""
                        e.totalCostPart = 0f
                        e.totalCostWork = 0f
                        e.fuelVolume = 0f
                        e.fuelMark = RefillMark.WAYPOINT_DM
                        e.fuelPrice = 0f
                        // A single ExpPat pointing at the refill pattern. Later code reads
                        // expPatList[0].pattern from every expense, including this one.
                        val pat = ItemExpPat(context)
                        pat.idPattern = FactoryPattern.getPatternRefillId(context)
                        pat.updatePatInfo()
                        e.expPatList.add(pat)
                        expenses.add(e)
                    }
                }
            }
        }
    }

    /**
     * Order matters. Stage dates must exist before days are flagged, the expenses must be loaded
     * and sorted before calcDays, and calcDays must set daysCount before the array is sized.
     * Returns this, so calls can be chained into getStageData.
     */
    fun create(context: Context): CalcExp {
        // Prepare stage dates
        calcStageDates()
        Log.i("Service", "Expenses calculation calcStageDates finished")
        // Calculate some statistical data
        prepareExpenses(context)
        Log.i("Service", "Exp recalc expfuel parsed")
        if (expenses.size > 0) {
            calcDays(context)
            Log.i("Service", "Exp recalc calcDay&Mileage end")
            days = Array(daysCount) { DataDay() }
            for (i in 0 until daysCount) {
                // Each day keeps one slot per category, in the index order of
                // FactoryCategory.getCategories.
                days[i].init(FactoryCategory.getCategories(context).size)
            }
            // Prepare Expenses
            var size = expenses.size
            // statCatI is the category index that matches the first pattern's category. Only
            // expenses that find such a category get defineCatI and analyzeStatPeriod, and
            // pattern!! throws if the first ExpPat has no pattern.
            for (i in 0 until size) {
                expenses[i].clearStat()
                expenses[i].statI = i
                var size2 = FactoryCategory.getCategories(context).size
                for (j in 0 until size2) {
                    if (expenses[i].expPatList.size >= 1) {
                        val angle = expenses[i].expPatList[0].pattern!!
                        if (angle.idCategory == FactoryCategory.getCategories(context)[j].id) {
                            expenses[i].statCatI = j
                            expenses[i].defineCatI()
                            expenses[i].analyzeStatPeriod()
                        }
                    }
                }
            } // for prepare Expenses
            Log.i("Service", "Exp recalc exps defineCatI ed")
            // Prepare days
            var curDate = allFirstDateCalendar.clone() as Calendar
            // next_day_exp_index and next_day_exp_mileage hold the day index and mileage of the
            // last mileage anchor seen. They start at day 0 with allFirstMileage.
            var next_day_exp_index = 0
            var next_day_exp_mileage = allFirstMileage
            var mileage_delta = 0f
            for (i in 0 until daysCount) {
                for (j in 0 until expenses.size) {
                    // Date
                    days[i].date = UtilCalendar.getDate(curDate)
                    // The date and stage flags are set before the break below, so every day gets
                    // them even when the first expense is dated later. Repeating them for each j
                    // changes nothing.
                    days[i].stageAll = true
                    if (dateLastYear <= days[i].date && days[i].date < dateThisYear) {
                        days[i].stageLastYear = true
                    }
                    if (dateThisYear <= days[i].date && days[i].date <= dateThisYearFinal) {
                        days[i].stageThisYear = true
                    }
                    if (dateLastMonth <= days[i].date && days[i].date < dateThisMonth) {
                        days[i].stageLastMonth = true
                    }
                    if (dateThisMonth <= days[i].date && days[i].date <= dateThisMonthFinal) {
                        days[i].stageThisMonth = true
                    }
                    // Mileage
                    if (days[i].date < expenses[j].date) break
                    // When a dated mileage lands on day i, the days strictly between the previous
                    // anchor and i are filled by linear interpolation. For example, with an anchor
                    // of 1000 on day 0 and 1400 on day 4, the delta is 400/4 = 100, so days 1 to 3
                    // get 1100, 1200 and 1300.
                    if (days[i].date == expenses[j].date && expenses[j].mileage > 0) {
                        mileage_delta = i - next_day_exp_index.toFloat()
                        if (mileage_delta > 1) {
                            mileage_delta = (expenses[j].mileage - next_day_exp_mileage) / mileage_delta
                            for (k in next_day_exp_index + 1 until i) {
                                days[k].mileage = roundAndConvertToInt(next_day_exp_mileage + mileage_delta * (k - next_day_exp_index))
                            }
                        }
                        next_day_exp_mileage = expenses[j].mileage
                        next_day_exp_index = i
                    }
                    // Days without an expense inherit the last anchor mileage. Later anchors
                    // overwrite the gap days by interpolation.
                    days[i].mileage = next_day_exp_mileage
                }
                curDate.add(Calendar.DAY_OF_MONTH, 1)
            }
            Log.i("Service", "Exp recalc days inited")
            size = expenses.size
            // Expenses spread by mileage are turned into date-spread ones, using the interpolated
            // day mileages. The backward pass only considers days below statFirstMileage. The
            // first such day later than the old statFirstDay replaces it, and each earlier
            // qualifying day then replaces it again. The forward pass does the same for days above
            // statLastMileage, working upward from before the old statLastDay.
            for (j in 0 until size) {
                if (expenses[j].statSpreadMileage) {
                    expenses[j].statSpreadMileage = false
                    expenses[j].statSpreadDate = true
                    var found = false
                    for (i in daysCount - 1 downTo 0) {
                        if (expenses[j].statFirstMileage <= days[i].mileage) continue
                        if (!found && days[i].date <= expenses[j].statFirstDay) continue
                        if (found && days[i].date > expenses[j].statFirstDay) continue
                        expenses[j].statFirstDay = days[i].date
                        found = true
                    }
                    found = false
                    for (i in 0 until daysCount) {
                        if (expenses[j].statLastMileage >= days[i].mileage) continue
                        if (!found && days[i].date >= expenses[j].statLastDay) continue
                        if (found && days[i].date < expenses[j].statLastDay) continue
                        expenses[j].statLastDay = days[i].date
                        found = true
                    }
                }
            } // for
            Log.i("Service", "Exp recalc days swaped")
            for (i in 0 until daysCount) {
                // A date-spread expense is attached to every day from statFirstDay to statLastDay
                // inclusive. Any other expense is attached only to the day that matches its date.
                for (ie in expenses.indices) {
                    // Часть расходов по одному делит
                    if (!expenses[ie].statSpreadDate) {
                        if (days[i].date != expenses[ie].date) {
                            continue
                        }
                    } else {
                        if (days[i].date > expenses[ie].statLastDay || days[i].date < expenses[ie].statFirstDay) {
                            continue
                        }
                    }
                    days[i].addExp(expenses[ie])
                }
            }
            Log.i("Service", "Exp recalc days spreaded")
        }
        return this
    }

    /**
     * A custom-period report restricted to the categories enabled in the expenses-at-report filter
     * for the current vehicle. It does not spread costs and ignores the statIncluded flag.
     */
    fun getReportData(context: Context, start_date: Int, final_date: Int): DataStatExp {
        val settFilter = FactorySett.getSettFilterForPlace(context, Place.F_SUB_EXPENSES_AT_REPORT, FactoryVehicle.getCurrentVeh(context).id)
        return getStageData(context, StageType.CUSTOM_PERIOD, start_date, final_date, false, true, true, settFilter.getFilterCategories())
    }

    /**
     * Same as the report query but without a category filter. With all false, only categories
     * whose statIncluded is 1 are summed.
     */
    fun getStageData(context: Context, stage: StageType, start_date: Int, final_date: Int, spread: Boolean, all: Boolean): DataStatExp {
        return getStageData(context, stage, start_date, final_date, spread, all, false, null)
    }

    /**
     * Sums every day selected by the stage into a DataStatExp, per category and in total, split
     * into expenses, refills and profits. It then sets mileage bounds, scales the AVERAGE_* stages
     * and derives per-day, per-distance and per-count figures. cat_enabled must be non-null
     * whenever filter is true.
     */
    private fun getStageData(context: Context, stage: StageType, start_date: Int, final_date: Int, spread: Boolean, all: Boolean, filter: Boolean, cat_enabled: List<Any>?): DataStatExp {
        Log.i("Calc_Exp", "++getStageData stage[$stage]")
        // Prepare stage dates
        val st = DataStatExp()
        st.init(context, FactoryCategory.getCategories(context).size, stage, start_date, final_date, spread, all)
        st.costTotal = 0f
        var exp: ItemExpense
        var pattern: ItemPattern
        // A value of -1 marks "not found yet" for the mileage dates and for the stage's first and
        // last dates.
        var mileage_first_date = -1
        var mileage_last_date = -1
        st.firstDate = -1
        st.lastDate = -1
        // Add active buy period
        if (stage == StageType.ALL && spread && FactoryVehicle.getCurrentVeh(context).calcBuy == 1)
            st.costTotal += AppSett.profitIsPositive * FactoryVehicle.getCurrentVeh(context).priceBuy
        // Add active sell period
        if (stage == StageType.ALL && spread && FactoryVehicle.getCurrentVeh(context).calcSell == 1)
            st.costTotal += AppSett.profitIsPositive * (-1 * FactoryVehicle.getCurrentVeh(context).priceSell)
        for (i in 0 until daysCount) {
            // The ALL and AVERAGE_* stages take every day. CUSTOM_PERIOD takes days between
            // start_date and final_date inclusive, and the other stages use the flags set in
            // create().
            if (stage == StageType.ALL || stage == StageType.AVERAGE_MONTH || stage == StageType.AVERAGE_YEAR ||
                    stage == StageType.CUSTOM_PERIOD && days[i].date >= start_date && days[i].date <= final_date ||
                    stage == StageType.THIS_YEAR && days[i].stageThisYear ||
                    stage == StageType.THIS_MONTH && days[i].stageThisMonth ||
                    stage == StageType.PREVIOUS_YEAR && days[i].stageLastYear ||
                    stage == StageType.PREVIOUS_MONTH && days[i].stageLastMonth) {

                if (st.firstDate < 0) {
                    st.firstDate = days[i].date
                }
                // lastDate is the date of the day after the last selected day, unless the array
                // ends. For example, if days 10 to 12 are selected and day 13 exists, lastDate is
                // day 13's date.
                st.lastDate = if (i < daysCount - 1) days[i + 1].date else days[i].date
                // Categories are skipped either by statIncluded, when there is no filter and all
                // is false, or by absence from cat_enabled when a filter is set.
                for (j in FactoryCategory.getCategories(context).indices) {
                    // Если фильтр категорий не применяется
                    if (!filter && (FactoryCategory.getCategories(context)[j].statIncluded != 1 && !all)) {
                        continue
                    }
                    // Если фильтр категорий применяется и для этой категории нет разрешения
                    if (filter && !cat_enabled!!.contains(FactoryCategory.getCategories(context)[j].id)) {
                        continue
                    }
                    // Holds indices into expenses. The category is checked again against the first
                    // pattern before the expense is used.
                    for (ie in 0 until days[i].expIndexes[j].size) {
                        exp = expenses[days[i].expIndexes[j][ie]]
                        if (exp.expPatList.size <= 0) {
                            continue
                        }
                        pattern = exp.expPatList[0].pattern!!
                        if (pattern.idCategory != FactoryCategory.getCategories(context)[j].id) {
                            continue
                        }
                        // Without spread, a date-spread expense is counted in full only once. With
                        // periodWhen other than 3 that happens on its own date. With periodWhen 3
                        // it happens on the day before its date, found by looking at the next day.
                        // On every other day it contributes 0.
                        var nonspread_found = !exp.statSpreadDate
                        if (exp.statSpreadDate && !spread) {
                            if (exp.date == days[i].date) {
                                if (exp.expPatList[0].pattern!!.periodWhen != 3) {
                                    nonspread_found = true
                                }
                            }
                            if (!nonspread_found && i < daysCount - 1) {
                                if (days[i + 1].date == exp.date) {
                                    if (exp.expPatList[0].pattern!!.periodWhen == 3) {
                                        nonspread_found = true
                                    }
                                }
                            }
                        }
                        var costPart: Float
                        var costWork: Float
                        val costTotal: Float
                        // nonspread_found being true means the full part and work costs apply on
                        // this day, and the expense id is filed under the expense or refill lists.
                        if (!nonspread_found) {
                            costPart = 0f
                            costWork = 0f
                        } else {
                            costPart = exp.totalCostPart
                            costWork = exp.totalCostWork
                            if (exp.itemModificator == 0) {
                                st.categoryIdExpensesList[j]!!.add(exp.id)
                                st.allIdExpensesList.add(exp.id)
                                if (exp.expPatList[0].pattern!!.expenseType == 1) {
                                    st.allIdNonprofitList.add(exp.id)
                                } else {
                                    st.allIdProfitList.add(exp.id)
                                }

                            } else {
                                st.categoryIdRefillsList[j]!!.add(exp.id)
                                st.allIdRefillsList.add(exp.id)
                            }
                        }
                        // Entries are counted only on their own date and never when virtual, so
                        // spread days do not inflate the count.
                        if (exp.date == days[i].date && !exp.isVirtual) {
                            st.countTotal++
                        }
                        // With spread on, nonspread_found is false for date-spread expenses.
                        // statFirstDay itself therefore adds 0, and each later day up to
                        // statLastDay adds the per-day part and work cost.
                        if (spread && exp.statSpreadDate) {
                            if (days[i].date > exp.statFirstDay && days[i].date <= exp.statLastDay) {
                                costPart = exp.costPartPerDay
                                costWork = exp.costWorkPerDay
                            }
                            if (exp.itemModificator == 0) {
                                st.categoryIdExpensesList[j]!!.add(exp.id)
                                st.allIdExpensesList.add(exp.id)
                                if (exp.expPatList[0].pattern!!.expenseType == 1) {
                                    st.allIdNonprofitList.add(exp.id)
                                } else {
                                    st.allIdProfitList.add(exp.id)
                                }

                            } else {
                                st.categoryIdRefillsList[j]!!.add(exp.id)
                                st.allIdRefillsList.add(exp.id)
                            }
                        }
                        // Ids are added once per day, so the lists hold duplicates until they are
                        // de-duplicated at the end.
                        costTotal = costPart + costWork
                        st.categoryCostSum[j] += costTotal
                        st.costTotal += costTotal
                        // Min trackers treat a negative value as unset and ignore zero costs.
                        if (exp.expPatList[0].pattern!!.expenseType == 1) {
                            if (costTotal > st.costAllMax) st.costAllMax = costTotal
                            if ((costTotal < st.costAllMin || st.costAllMin < 0) && costTotal > 0) st.costAllMin = costTotal
                        }
                        // Three buckets are chosen from the first pattern: non-fuel costs with
                        // expenseType 1, non-virtual fuel patterns, and expenseType 0 as profit.
                        // Each expense falls into at most one.
                        if (exp.expPatList[0].pattern!!.fuelIncludes != 1 && exp.expPatList[0].pattern!!.expenseType == 1) {
                            if (exp.date == days[i].date)
                                st.countExpenses++
                            st.costTotalExpenses += costTotal
                            if (costTotal > st.costExpMax) st.costExpMax = costTotal
                            if ((costTotal < st.costExpMin || st.costExpMin < 0) && costTotal > 0) st.costExpMin = costTotal

                            st.costParts += costPart
                            if (costPart > st.costPartMax) st.costPartMax = costPart
                            if ((costPart < st.costPartMin || st.costPartMin < 0) && costPart > 0) st.costPartMin = costPart

                            st.costWorks += costWork
                            if (costWork > st.costWorkMax) st.costWorkMax = costWork
                            if ((costWork < st.costWorkMin || st.costWorkMin < 0) && costWork > 0) st.costWorkMin = costWork
                        } else if (exp.expPatList[0].pattern!!.fuelIncludes == 1 && !exp.isVirtual) {
                            st.countRefills++
                            st.volume += exp.fuelVolume
                            st.categoryVolumeSum += exp.fuelVolume
                            if (exp.fuelVolume > 0) {
                                st.costRefills += exp.totalCost
                                if (exp.totalCost > st.costFuelMax) st.costFuelMax = exp.totalCost
                                if ((exp.totalCost < st.costFuelMin || st.costFuelMin < 0) && exp.totalCost > 0) st.costFuelMin = exp.totalCost
                            }
                        } else if (exp.expPatList[0].pattern!!.expenseType == 0) {
                            // Profit is subtracted, so positive profit entries lower costProfit.
                            // Max and min are tracked on absolute values.
                            if (exp.date == days[i].date)
                                st.countProfits++
                            st.costProfit -= costTotal
                            if (abs(costTotal) > st.costProfitMax) st.costProfitMax = abs(costTotal)
                            if ((abs(costTotal) < st.costProfitMin || st.costProfitMin < 0) && abs(costTotal) != 0f) st.costProfitMin = abs(costTotal)
                        }
                        // Mileage bounds come only from non-spread expenses, or from spread ones
                        // on their own date, and only when the mileage is positive.
                        if (!exp.statSpreadDate && !exp.statSpreadMileage || exp.date == days[i].date) {
                            if ((st.mileageStart < 0 || st.mileageStart > exp.mileage) && exp.mileage > 0) {
                                st.mileageStart = exp.mileage
                                mileage_first_date = exp.date
                            }

                            if (st.mileageEnd < exp.mileage && exp.mileage > 0) {
                                st.mileageEnd = exp.mileage
                                mileage_last_date = exp.date
                            }
                        }
                    } // for expenses
                } // for categories, expenses
            } // for if stage
        } // for days

        // Check previous dates
        val firsBottomDateNext = getPreviousExpIndex(st.firstDate)
        val lastBottomDateNext = getNextExpIndex(st.firstDate)
        val firsStageDateNext = getPreviousExpIndex(st.lastDate)
        val lastStageDateNext = getNextExpIndex(st.lastDate)
        var firstMileage = 0
        var lastMileage = 0
        // For both stage edges, the nearest mileage-bearing expenses before the edge and on or
        // after it give an interpolated mileage at the edge. If either is missing, the
        // interpolated mileage stays 0. When no day was selected, firstDate is -1, so no earlier
        // expense exists.
        if (firsBottomDateNext >= 0 && lastBottomDateNext >= 0) {
            firstMileage = UtilExp.getMiddleMileage(expenses[firsBottomDateNext].mileage, expenses[firsBottomDateNext].date, expenses[lastBottomDateNext].mileage, expenses[lastBottomDateNext].date, st.firstDate)
        }
        if (firsStageDateNext >= 0 && lastStageDateNext >= 0) {
            lastMileage = UtilExp.getMiddleMileage(expenses[firsStageDateNext].mileage, expenses[firsStageDateNext].date, expenses[lastStageDateNext].mileage, expenses[lastStageDateNext].date, st.lastDate)
        }

        // An interpolated edge mileage replaces the observed one when it is lower at the start or
        // higher at the end, as long as it is positive. It also replaces the observed value when
        // none was found.
        if (st.mileageStart > firstMileage && firstMileage > 0 || st.mileageStart <= 0) {
            st.mileageStart = firstMileage
        }
        if (st.mileageEnd < lastMileage && lastMileage > 0 || st.mileageEnd <= 0) {
            st.mileageEnd = lastMileage
        }
        // The whole-life stage is widened to the overall first and last mileages found by
        // calcDays.
        if (stage == StageType.ALL) {
            if (allFirstMileage != 0 && allFirstMileage < st.mileageStart) {
                st.mileageStart = allFirstMileage
            }
            if (allLastMileage != 0 && allLastMileage > st.mileageEnd) {
                st.mileageEnd = allLastMileage
            }
        }

        // Non-positive bounds count as 0, and a negative span is clamped to 0.
        st.mileage = (if (st.mileageEnd > 0) st.mileageEnd else 0) - if (st.mileageStart > 0) st.mileageStart else 0
        if (st.mileage < 0) {
            st.mileage = 0
        }
        // dayCount is inclusive of both edge dates.
        st.diffDate = UtilCalendar.calculateDayDiff(mileage_first_date, mileage_last_date)
        st.dayCount = UtilCalendar.calculateDayDiff(st.firstDate, st.lastDate) + 1
        // For AVERAGE_MONTH, totals are divided by monthCount. For example, 4800 over 24 months
        // gives 200. Mileage here is recomputed from the raw end and start values without the
        // clamp.
        if (stage == StageType.AVERAGE_MONTH) {
            st.dayCount = 30
            st.categoryVolumeSum /= monthCount
            for (i in FactoryCategory.getCategories(context).indices) {
                st.categoryCostSum[i] /= monthCount
            }
            st.mileage = roundAndConvertToInt((st.mileageEnd - st.mileageStart) / monthCount)
            st.costTotal /= monthCount
            st.costTotalExpenses /= monthCount
            st.costRefills /= monthCount
            st.costProfit /= monthCount
            st.volume /= monthCount
        }
        // For AVERAGE_YEAR, totals are scaled by 12/monthCount. For example, 4800 over 24 months
        // gives 2400 per year.
        if (stage == StageType.AVERAGE_YEAR) {
            st.dayCount = 365

            st.categoryVolumeSum = st.categoryVolumeSum * 12 / monthCount
            for (i in FactoryCategory.getCategories(context).indices) {
                st.categoryCostSum[i] = st.categoryCostSum[i] * 12 / monthCount
            }
            st.mileage = roundAndConvertToInt((st.mileageEnd - st.mileageStart) * 12 / monthCount)
            st.costTotal = st.costTotal * 12 / monthCount
            st.costTotalExpenses = st.costTotalExpenses * 12 / monthCount
            st.costRefills = st.costRefills * 12 / monthCount
            st.costProfit = st.costProfit * 12 / monthCount
            st.volume = st.volume * 12 / monthCount
        }
        st.dayCost = if (st.dayCount > 0) st.costTotal / st.dayCount else 0f
        st.tripCost = if (st.mileage > 0) st.costTotal / st.mileage else 0f
        // The ...AverageMonth cost fields are averages per counted entry, and each is 0 when its
        // count is 0.
        st.costTotalAverageMonth = if (st.countTotal > 0) st.costTotal / st.countTotal else 0f
        st.costTotalExpensesAverageMonth = if (st.countExpenses > 0) st.costTotalExpenses / st.countExpenses else 0f
        st.costPartsAverageMonth = if (st.countExpenses > 0) st.costParts / st.countExpenses else 0f
        st.costWorksAverageMonth = if (st.countExpenses > 0) st.costWorks / st.countExpenses else 0f
        st.costRefillsAverageMonth = if (st.countRefills > 0) st.costRefills / st.countRefills else 0f
        st.costProfitAverageMonth = if (st.countProfits > 0) st.costProfit / st.countProfits else 0f
        st.costVolumeAverageMonth = if (st.countRefills > 0) st.volume / st.countRefills else 0f
        // Count rates per month are rounded to an Int, and any count that is positive but rounds
        // to 0 is raised to 1. For example, 5 expenses over 12 months gives about 0.42, which
        // becomes 1.
        st.countTotalAverageMonth = roundAndConvertToInt(st.countTotal / monthCount)
        st.countExpensesAverageMonth = roundAndConvertToInt(st.countExpenses / monthCount)
        st.countRefillsAverageMonth = roundAndConvertToInt(st.countRefills / monthCount)
        st.countProfitsAverageMonth = roundAndConvertToInt(st.countProfits / monthCount)
        if (st.countTotalAverageMonth == 0 && st.countTotal > 0) st.countTotalAverageMonth = 1
        if (st.countExpensesAverageMonth == 0 && st.countExpenses > 0) st.countExpensesAverageMonth = 1
        if (st.countRefillsAverageMonth == 0 && st.countRefills > 0) st.countRefillsAverageMonth = 1
        if (st.countProfitsAverageMonth == 0 && st.countProfits > 0) st.countProfitsAverageMonth = 1
        // The ...AverageYear cost fields are twelve times the matching per-entry values above.
        st.costTotalAverageYear = st.costTotalAverageMonth * 12
        st.costTotalExpensesAverageYear = st.costTotalExpensesAverageMonth * 12
        st.costPartsAverageYear = st.costPartsAverageMonth * 12
        st.costWorksAverageYear = st.costWorksAverageMonth * 12
        st.costRefillsAverageYear = st.costRefillsAverageMonth * 12
        st.costProfitAverageYear = st.costProfitAverageMonth * 12
        st.costVolumeAverageYear = st.costVolumeAverageMonth * 12
        st.countTotalAverageYear = roundAndConvertToInt((st.countTotal * 12) / monthCount)
        st.countExpensesAverageYear = roundAndConvertToInt((st.countExpenses * 12) / monthCount)
        st.countRefillsAverageYear = roundAndConvertToInt((st.countRefills * 12) / monthCount)
        st.countProfitsAverageYear = roundAndConvertToInt((st.countProfits * 12) / monthCount)
        if (st.countTotalAverageYear == 0 && st.countTotal > 0) st.countTotalAverageYear = 1
        if (st.countExpensesAverageYear == 0 && st.countExpenses > 0) st.countExpensesAverageYear = 1
        if (st.countRefillsAverageYear == 0 && st.countRefills > 0) st.countRefillsAverageYear = 1
        if (st.countProfitsAverageYear == 0 && st.countProfits > 0) st.countProfitsAverageYear = 1
        // Percentages are relative to the largest absolute category sum, which gets 100. For
        // example, sums of 300, -150 and 75 give 100, 50 and 25. When all sums are 0, the
        // percentages are left as they are.
        var all_percent = 0f
        for (i in FactoryCategory.getCategories(context).indices) {
            if (abs(st.categoryCostSum[i]) > all_percent)
                all_percent = abs(st.categoryCostSum[i])
        }
        // Copying through a HashSet removes the per-day duplicates but drops the order, so
        // sortForOrder is called afterwards.
        for (i in FactoryCategory.getCategories(context).indices) {
            val h1 = HashSet<Int>()        // HashSet = uniq list
            h1.addAll(st.categoryIdExpensesList[i]!!)
            st.categoryIdExpensesList[i]!!.clear()
            st.categoryIdExpensesList[i]!!.addAll(h1)
            val h2 = HashSet<Int>()        // HashSet = uniq list
            h2.addAll(st.categoryIdRefillsList[i]!!)
            st.categoryIdRefillsList[i]!!.clear()
            st.categoryIdRefillsList[i]!!.addAll(h2)
            if (all_percent > 0)
                st.categoryPercentage[i] = roundAndConvertToInt(100 * abs(st.categoryCostSum[i]) / all_percent)
        }
        val h1 = HashSet<Int>()        // HashSet = uniq list
        h1.addAll(st.allIdExpensesList)
        st.allIdExpensesList.clear()
        st.allIdExpensesList.addAll(h1)
        val h2 = HashSet<Int>()        // HashSet = uniq list
        h2.addAll(st.allIdRefillsList)
        st.allIdRefillsList.clear()
        st.allIdRefillsList.addAll(h2)
        h1.clear()
        h1.addAll(st.allIdProfitList)
        st.allIdProfitList.clear()
        st.allIdProfitList.addAll(h1)
        h1.clear()
        h1.addAll(st.allIdNonprofitList)
        st.allIdNonprofitList.clear()
        st.allIdNonprofitList.addAll(h1)

        st.sortForOrder(context)

        Log.i("Calc_Exp", "//getStageData stage[$stage]")
        return st
    }

    /**
     * Index of the latest-dated expense before date_came that has both a positive date and a
     * positive mileage. On equal dates the later index wins, and -1 means none was found.
     */
    private fun getPreviousExpIndex(date_came: Int): Int {
        var date_found = 0
        var index_found = -1
        for (i in expenses.indices) {
            if (date_found <= expenses[i].date && expenses[i].date < date_came && expenses[i].date > 0 && expenses[i].mileage > 0) {
                date_found = expenses[i].date
                index_found = i
            }
        }
        return index_found
    }

    /**
     * Index of the earliest-dated expense on or after date_came that has a positive date and
     * mileage. On equal dates the first index wins, and a date_found of 0 means none has been seen
     * yet.
     */
    private fun getNextExpIndex(date_came: Int): Int {
        var date_found = 0
        var index_found = -1
        for (i in expenses.indices) {
            if (expenses[i].date >= date_came && (expenses[i].date < date_found || date_found == 0) &&
                    expenses[i].date > 0 && expenses[i].mileage > 0) {
                date_found = expenses[i].date
                index_found = i
            }
        }
        return index_found
    }


    /**
     * Sets the stage dates from the current time. The day is set to 1 before adding a month, so a
     * date such as the 31st cannot overflow into the month after next.
     */
    private fun calcStageDates() {
        val calendar: Calendar = Calendar.getInstance()
        val calendar01: Calendar = Calendar.getInstance()
        calendar01.set(Calendar.DAY_OF_MONTH, 1)
        val calendar02: Calendar = Calendar.getInstance()
        calendar02.set(Calendar.DAY_OF_MONTH, 1)
        calendar02.add(Calendar.MONTH, 1)
        val calendar03: Calendar = Calendar.getInstance()
        calendar03.add(Calendar.MONTH, -1)
        calendar03.set(Calendar.DAY_OF_MONTH, 1)
        val calendar04: Calendar = Calendar.getInstance()
        calendar04.set(Calendar.MONTH, Calendar.JANUARY)
        calendar04.set(Calendar.DAY_OF_MONTH, 1)
        val calendar05: Calendar = Calendar.getInstance()
        calendar05.set(Calendar.MONTH, Calendar.JANUARY)
        calendar05.set(Calendar.DAY_OF_MONTH, 1)
        calendar05.add(Calendar.YEAR, 1)
        val calendar06: Calendar = Calendar.getInstance()
        calendar06.add(Calendar.YEAR, -1)
        calendar06.set(Calendar.MONTH, Calendar.JANUARY)
        calendar06.set(Calendar.DAY_OF_MONTH, 1)

        dateNow = UtilCalendar.getDate(calendar)
        dateThisMonth = UtilCalendar.getDate(calendar01)
        dateThisMonthFinal = UtilCalendar.getDate(calendar02)
        dateLastMonth = UtilCalendar.getDate(calendar03)
        dateThisYear = UtilCalendar.getDate(calendar04)
        dateThisYearFinal = UtilCalendar.getDate(calendar05)
        dateLastYear = UtilCalendar.getDate(calendar06)
    }

    /**
     * Finds the overall date and mileage range, widens it with the vehicle's last, buy and sell
     * records, and sets daysCount and monthCount. It can also raise the current vehicle's
     * mileageLast and dateLast to a newer, higher expense.
     */
    private fun calcDays(context: Context) {
        // Starting values that the first real dates replace. Dates of 0 or less are excluded from
        // the first date.
        allFirstDate = 20500000
        allLastDate = 19900000
        allFirstMileage = -1
        allLastMileage = 0
        var size = expenses.size
        for (i in 0 until size) {
            if (1 <= expenses[i].date && expenses[i].date <= allFirstDate) {
                allFirstDate = expenses[i].date

            }
            if (expenses[i].date >= allLastDate) {
                allLastDate = expenses[i].date
                if (expenses[i].mileage > 0) {
                    allLastDateWithMileage = allLastDate
                }
            }

            if (expenses[i].mileage > 0) {
                if (expenses[i].mileage > allLastMileage) {
                    allLastMileage = expenses[i].mileage

                }
                if ((expenses[i].mileage < allFirstMileage || allFirstMileage < 0) && expenses[i].mileage != 0) {
                    allFirstMileage = expenses[i].mileage

                }
                // The vehicle's last record moves forward only when an expense is at least as
                // recent and has a higher mileage.
                if (expenses[i].date >= FactoryVehicle.getCurrentVeh(context).dateLast && (expenses[i].mileage > FactoryVehicle.getCurrentVeh(context).mileageLast && expenses[i].mileage != 0)) {
                    FactoryVehicle.getCurrentVeh(context).mileageLast = expenses[i].mileage
                    FactoryVehicle.getCurrentVeh(context).dateLast = expenses[i].date
                }
            }
        }
        if (FactoryVehicle.getCurrentVeh(context).lastDateExist  && FactoryVehicle.getCurrentVeh(context).dateLast > allLastDate) {
            allLastDate = FactoryVehicle.getCurrentVeh(context).dateLast
            if (FactoryVehicle.getCurrentVeh(context).mileageLast > 0) {
                allLastMileage = FactoryVehicle.getCurrentVeh(context).mileageLast
            }
        }
        AddData.calcFuel[TankNumber.BOTH.value].stat.dateLastHint = allLastDateWithMileage
        AddData.calcFuel[TankNumber.BOTH.value].stat.mileageLastHint = FactoryVehicle.getCurrentVeh(context).getMileageEntered(allLastMileage, allLastDate)

        val now = Calendar.getInstance()
        val dateNext = UtilCalendar.getDate(now)

        // A buy date that is not in the future replaces the first date, even when expenses exist
        // earlier.
        if (FactoryVehicle.getCurrentVeh(context).buyDateExist && FactoryVehicle.getCurrentVeh(context).calcBuy == 1 && FactoryVehicle.getCurrentVeh(context).dateBuy <= dateNext) {
            allFirstDate = FactoryVehicle.getCurrentVeh(context).dateBuy

            if (FactoryVehicle.getCurrentVeh(context).mileageBuy > 0) {
                allFirstMileage = FactoryVehicle.getCurrentVeh(context).mileageBuy

            }
        }

        // A sell date later than everything else ends the range. Otherwise the range is extended
        // to today when it ends earlier.
        if (FactoryVehicle.getCurrentVeh(context).sellDateExist && FactoryVehicle.getCurrentVeh(context).calcSell == 1 && FactoryVehicle.getCurrentVeh(context).dateSell > allLastDate) {
            allLastDate = FactoryVehicle.getCurrentVeh(context).dateSell
            allLastDateCalendar = UtilCalendar.getDate(allLastDate)
            if (FactoryVehicle.getCurrentVeh(context).mileageSell > 0) {
                allLastMileage = FactoryVehicle.getCurrentVeh(context).mileageSell
            }
        } else if (allLastDate < UtilCalendar.getDate(Calendar.getInstance())) {
            allLastDate = UtilCalendar.getDate(Calendar.getInstance())
        }
        allFirstDateCalendar = UtilCalendar.getDate(allFirstDate)
        allLastDateCalendar = UtilCalendar.getDate(allLastDate)
        // Inclusive day count. For example, 365 days gives a monthCount of about 12.0, while 20
        // days gives about 0.66, which is raised to 1.
        daysCount = UtilCalendar.calculateDayDiff(allFirstDateCalendar, allLastDateCalendar) + 1
        monthCount = (daysCount / 30.4).toFloat()
        if (monthCount < 1) {
            monthCount = 1f
        }
        mileageCount = allLastMileage - allFirstMileage
        mileagePerDay = mileageCount.toFloat() / daysCount
    }

}
