/*
 * Turns stored refills and calculated expenses into ChartData series, grouped in arrays indexed
 * first by chart type and then by tank slot or category. loadRefillsDataFromDB is the refill entry
 * point. It loads the current vehicle's refills in date order, fills gaps in consumption, derives
 * per-refill distance, may append a synthetic waypoint and computes the month and year span, then
 * builds day, month and year series from the shared refills list and date range. The month and
 * year builders pre-create one zero point per bucket, add into it by bucket index, and then derive
 * consumption and trip cost from the summed volumes, distances and averaged prices. The expense
 * builders read expenses, expenseMinDate and expenseMonthCount, so loadExpenses and loadExpDates
 * have to run first, and expenseCharts has to be assigned before them. Each builder ends with
 * ChartUtils.initAxis, and the expense builders also pass their slot through
 * ChartUtils.sortByName.
 */
package kb2.soft.carexpenses.chart

import android.content.Context
import java.util.Calendar
import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.common.AddData
import kb2.soft.carexpenses.common.AppConst
import kb2.soft.carexpenses.common.AppSett
import kb2.soft.carexpenses.common.exp.StageType
import kb2.soft.carexpenses.common.fuel.RefillMark
import kb2.soft.carexpenses.common.fuel.TankNumber
import kb2.soft.carexpenses.common.fuel.UtilFuel
import kb2.soft.carexpenses.obj.category.FactoryCategory
import kb2.soft.carexpenses.obj.expense.ItemExpense
import kb2.soft.carexpenses.obj.pattern.FactoryPattern
import kb2.soft.carexpenses.obj.refill.FactoryRefill
import kb2.soft.carexpenses.obj.refill.ItemRefill
import kb2.soft.carexpenses.obj.vehicle.FactoryVehicle
import kb2.soft.carexpenses.tool.UtilCalendar
import kb2.soft.carexpenses.tool.UtilExp

class ChartValueLoader {

    /**
     * Bucket counts for the refill span, set by loadFuelDates and raised to at least 1.
     * refillMonthCount and refillYearCount decide how many zero points the month and year builders
     * create, and the bucket index passed to incPointValueForIndex there is expected to stay below
     * them.
     */
    private var refillDayCount = 1
    private var refillMonthCount = 1
    private var refillYearCount = 1
    /**
     * Integer dates in the form used by the refill date field and UtilCalendar.getDate. A value of
     * 0 means no date has been seen yet, and refills with a non-positive date never move either
     * bound.
     */
    private var refillMinDate = 0
    private var refillMaxDate = 0

    /**
     * The outer index is ChartTypeFuel.value over 12 slots. The inner index is a tank slot
     * (TankNumber.value) or the single mileage series. Chart types that a builder does not
     * allocate stay null, so a reader has to check the outer entry before use.
     */
    lateinit var refillDayCharts: Array<Array<ChartData?>?>
    lateinit var refillMonthCharts: Array<Array<ChartData?>?>
    lateinit var refillYearCharts: Array<Array<ChartData?>?>
    /**
     * Series titles from the graph_fuel_header_array resource, read only by the day builder at
     * positions 0 to 7. The resource must hold at least eight entries, or that builder fails with
     * an index error.
     */
    private lateinit var refillTitles: Array<String>
    /**
     * Display names for FIRST, SECOND and BOTH, filled by loadRefillsDataFromDB before any builder
     * runs. The month and year builders read them with !!, so running those builders without that
     * setup throws a NullPointerException.
     */
    private val fuelTankTitles = arrayOfNulls<String>(TankNumber.BOTH.size())
    /**
     * Refills of the current vehicle in query order, rebuilt by loadRefillsData and possibly ended
     * by one synthetic WAYPOINT_DM entry. All three refill builders walk the list front to back,
     * and their bucket index only moves forward.
     */
    private var refills = ArrayList<ItemRefill>()

    /**
     * Holds the expenses from AddData.calcExp that have at least one pattern. Every expense
     * builder reads expPatList[0].pattern with !!, so this filter keeps that read in range.
     */
    private var expenses = ArrayList<ItemExpense>()
    /**
     * Span of the expense dates, set by loadExpDates and raised to at least 1. The month builders
     * loop over 0..expenseMonthCount inclusive, so they create expenseMonthCount + 1 buckets.
     */
    private var expenseDayCount = 1
    private var expenseMonthCount = 1
    /**
     * Smallest and largest positive expense dates, filled by loadExpenses. A 0 in expenseMinDate
     * means none has been seen yet.
     */
    private var expenseMinDate = 0
    private var expenseMaxDate = 0

    /**
     * Indexed by ChartTypeExp.value, with each slot holding the series of one expense chart. As a
     * lateinit property it must be assigned an array large enough for those indices before any
     * expense builder runs, or access throws UninitializedPropertyAccessException.
     */
    lateinit var expenseCharts: Array<Array<ChartData?>?>

    fun loadExpenseDataFromDB(context: Context) {
    }

    /**
     * Copies qualifying expenses out of AddData.calcExp and widens the date range over all of
     * them, including expenses dropped for having no pattern. For date values 0, 20 and 10, the
     * zero is skipped and the first positive date seeds expenseMinDate because it is still 0. The
     * range then ends as 10 to 20, provided expenseMaxDate started below 20.
     */
    private fun loadExpenses() {
        expenses = ArrayList()
        // Reset so that the == 0 test below treats the first positive date as the new minimum.
        expenseMinDate = 0

        if (AddData.calcExp.expenses.isNotEmpty()) {
            for (exp in AddData.calcExp.expenses) {
                if (exp.expPatList.size > 0) {
                    expenses.add(exp)
                }
                if ((exp.date > 0) && (exp.date > expenseMaxDate))
                    expenseMaxDate = exp.date
                if ((exp.date > 0) && ((exp.date < expenseMinDate) || (expenseMinDate == 0)))
                    expenseMinDate = exp.date
            }
        }
    }

    /**
     * Derives the expense span from the date range, with both ends moved to the first of their
     * month. The month count is the day difference divided by 30 with integer division, so 59 days
     * gives 1 and 60 gives 2. A zero or negative difference, as when both ends fall in one month,
     * is raised to 1.
     */
    private fun loadExpDates() {
        val dateMin = UtilCalendar.getDate(expenseMinDate)
        dateMin[Calendar.DATE] = 1
        val dateMax = UtilCalendar.getDate(expenseMaxDate)
        dateMax[Calendar.DATE] = 1
        expenseDayCount = UtilCalendar.calculateDayDiff(dateMin, dateMax)
        expenseMonthCount = expenseDayCount / 30
        if (expenseDayCount <= 0) {
            expenseDayCount = 1
        }
        if (expenseMonthCount <= 0) {
            expenseMonthCount = 1
        }
    }

    //0 exp by month
    private fun loadExp0DataFromDB(context: Context) {

        //Bar
        val dateMin = UtilCalendar.getDate(expenseMinDate)
        // Builds a monthly bar chart with one series per category. dateMin walks the bar keys from
        // the first expense month. dateLoop, kept one month ahead, marks where the current bar
        // ends and drives the bar index for each expense.
        dateMin[Calendar.DATE] = 1
        val dateLoop = UtilCalendar.getDate(expenseMinDate)
        dateLoop[Calendar.DATE] = 1
        // One series per category in FactoryCategory order, so series index n matches category
        // index n in the loops below. indexFuel ends as the last category with fuelIncludes above
        // 0, or -1 if there is none, and is handed to ChartUtils.sortByName.
        expenseCharts[ChartTypeExp.BAR_BY_MONTH.value] = arrayOfNulls(FactoryCategory.getCategories(context).size)
        var indexFuel = -1
        for (i in 0 until FactoryCategory.getCategories(context).size) {
            expenseCharts[ChartTypeExp.BAR_BY_MONTH.value]!![i] = ChartData(FactoryCategory.getCategories(context)[i].title, AppConst.colorList[FactoryCategory.getCategories(context)[i].colorCode])
            if (FactoryCategory.getCategories(context)[i].fuelIncludes > 0) {
                indexFuel = i
            }
        }
        // Creates expenseMonthCount + 1 bars keyed month.year, adding 1 because Calendar.MONTH
        // counts from 0, so a Calendar.MONTH of 2 in year Y yields the key "3.Y". Every category
        // gets the same keys in the same order, so a bar index means the same month in all series.
        for (i in 0..expenseMonthCount) {
            val year: Int = dateMin.get(Calendar.YEAR)
            val key: String = (dateMin.get(Calendar.MONTH) + 1).toString() + "." + year
            for (n in 0 until FactoryCategory.getCategories(context).size) {
                expenseCharts[ChartTypeExp.BAR_BY_MONTH.value]!![n]!!.addBarData(key)
            }
            dateMin.add(Calendar.MONTH, 1)
        }
        // dateLoop now sits at the start of the month after bar 0. Because month only grows, an
        // expense listed after a later-dated one is still booked to the later bar.
        dateLoop.add(Calendar.MONTH, 1)
        var month = 0
        var monthDiff: Int
        for (i in expenses.indices) {

            // If the expense lies past dateLoop but calculateMonthDiff reports 0 months, the
            // difference is forced to 1. Whatever calculateMonthDiff returns for a date just past
            // the boundary, the bar therefore advances at least once.
            monthDiff = UtilCalendar.calculateMonthDiff(dateLoop, expenses[i].dateCalendar)
            if ( (expenses[i].dateCalendar.timeInMillis > dateLoop.timeInMillis) && (monthDiff == 0) ) {
                monthDiff = 1
            }

            // Each step moves to the next bar and the next boundary together. A gap of several
            // empty months leaves those bars at their initial values.
            while (monthDiff >= 1) {
                month++
                dateLoop.add(Calendar.MONTH, 1)
                monthDiff--
            }

            for (n in 0 until FactoryCategory.getCategories(context).size) {

                // The category comes from the first pattern only, and the cost is scaled by
                // AppSett.profitIsPositive before it is added. The expense id is recorded as fuel
                // when that pattern is the refill pattern from FactoryPattern.getPatternRefillId,
                // and as a plain expense otherwise.
                if (FactoryCategory.getCategories(context)[n].id == expenses[i].expPatList[0].pattern!!.idCategory) {
                    expenseCharts[ChartTypeExp.BAR_BY_MONTH.value]!![n]!!.incBarValue(month, expenses[i].totalCost * AppSett.profitIsPositive)
                    if (expenses[i].expPatList[0].pattern!!.id != FactoryPattern.getPatternRefillId(context)) {
                        expenseCharts[ChartTypeExp.BAR_BY_MONTH.value]!![n]!!.addExpForBarData(month, expenses[i].id)
                    } else {
                        expenseCharts[ChartTypeExp.BAR_BY_MONTH.value]!![n]!!.addFuelForBarData(month, expenses[i].id)
                    }
                }
            }
        }
        // Replaces the slot with the array returned by ChartUtils.sortByName, passing the
        // remembered fuel category index.
        expenseCharts[ChartTypeExp.BAR_BY_MONTH.value] = ChartUtils.sortByName(expenseCharts[ChartTypeExp.BAR_BY_MONTH.value], indexFuel)
    }

    //1 exp pie all date
    private fun loadExp1DataFromDB(context: Context) {

        // Builds a pie over all dates: getStageData with StageType.ALL supplies categoryCostSum,
        // indexed like the category list. A first pass counts the non-zero categories to size the
        // array, and a second pass fills it in the same order, so ind ends equal to the array
        // size. With sums 0, 12 and -5, the array holds two entries, for the second and third
        // categories.
        val data = AddData.calcExp.getStageData(context, StageType.ALL, 0, 0, spread = false, all = true)
        var ind = 0
        for (i in 0 until FactoryCategory.getCategories(context).size) {
            if (data.categoryCostSum[i] != 0f) {
                ind++
            }
        }
        // When every sum is zero, the slot is not reassigned and keeps whatever it held before,
        // and that value is what goes to sortByName.
        if (ind > 0) {
            expenseCharts[ChartTypeExp.PIE_COMPARISION.value] = arrayOfNulls(ind)
            ind = 0
            for (i in 0 until FactoryCategory.getCategories(context).size) {
                if (data.categoryCostSum[i] != 0f) {
                    expenseCharts[ChartTypeExp.PIE_COMPARISION.value]!![ind] = ChartData(FactoryCategory.getCategories(context)[i].title,
                            AppConst.colorList[FactoryCategory.getCategories(context)[i].colorCode],
                            data.categoryCostSum[i] * AppSett.profitIsPositive)
                    ind++
                }
            }
        }
        expenseCharts[ChartTypeExp.PIE_COMPARISION.value] = ChartUtils.sortByName(expenseCharts[ChartTypeExp.PIE_COMPARISION.value], -1)
    }

    //2 exp pie last month
    private fun loadExp2DataFromDB(context: Context) {

        var ind = 0
        // Uses the same two-pass build as the all-dates pie, but over StageType.PREVIOUS_MONTH,
        // and fills the PIE_LAST_MONTH slot.
        val data = AddData.calcExp.getStageData(context, StageType.PREVIOUS_MONTH, 0, 0, spread = false, all = true)
        for (i in 0 until FactoryCategory.getCategories(context).size) {
            if (data.categoryCostSum[i] != 0f) {
                ind++
            }
        }
        if (ind > 0) {
            expenseCharts[ChartTypeExp.PIE_LAST_MONTH.value] = arrayOfNulls(ind)
            ind = 0
            for (i in 0 until FactoryCategory.getCategories(context).size) {
                if (data.categoryCostSum[i] != 0f) {
                    expenseCharts[ChartTypeExp.PIE_LAST_MONTH.value]!![ind] = ChartData(FactoryCategory.getCategories(context)[i].title,
                            AppConst.colorList[FactoryCategory.getCategories(context)[i].colorCode],
                            data.categoryCostSum[i] * AppSett.profitIsPositive)
                    ind++
                }
            }
        }
        expenseCharts[ChartTypeExp.PIE_LAST_MONTH.value] = ChartUtils.sortByName(expenseCharts[ChartTypeExp.PIE_LAST_MONTH.value], -1)
    }

    //3 exp pie this month
    private fun loadExp3DataFromDB(context: Context) {

        var ind = 0
        // Uses the same two-pass build over StageType.THIS_MONTH for the PIE_THIS_MONTH slot. A
        // month with no costs leaves the slot's previous content in place.
        val data = AddData.calcExp.getStageData(context, StageType.THIS_MONTH, 0, 0, spread = false, all = true)
        for (i in 0 until FactoryCategory.getCategories(context).size) {
            if (data.categoryCostSum[i] != 0f) {
                ind++
            }
        }
        if (ind > 0) {
            expenseCharts[ChartTypeExp.PIE_THIS_MONTH.value] = arrayOfNulls(ind)
            ind = 0
            for (i in 0 until FactoryCategory.getCategories(context).size) {
                if (data.categoryCostSum[i] != 0f) {
                    expenseCharts[ChartTypeExp.PIE_THIS_MONTH.value]!![ind] = ChartData(FactoryCategory.getCategories(context)[i].title,
                            AppConst.colorList[FactoryCategory.getCategories(context)[i].colorCode],
                            data.categoryCostSum[i] * AppSett.profitIsPositive)
                    ind++
                }
            }
        }
        expenseCharts[ChartTypeExp.PIE_THIS_MONTH.value] = ChartUtils.sortByName(expenseCharts[ChartTypeExp.PIE_THIS_MONTH.value], -1)
    }

    //4 exp all by kind by day
    private fun loadExp4DataFromDB(context: Context) {
        // Builds four cumulative lines, titled all, fuel, expense and profit, each drawn in one
        // colour passed for all three colour arguments. The local val shadows the property, so the
        // last line reaches the property through this.
        expenseCharts[ChartTypeExp.ALL_BY_KIND.value] = arrayOfNulls(4)
        val expenseCharts = expenseCharts[ChartTypeExp.ALL_BY_KIND.value]!!
        val nameLines = arrayOf(context.resources.getString(R.string.stat_exp_header_all), context.resources.getString(R.string.stat_exp_header_fuel),
                context.resources.getString(R.string.stat_exp_header_exp), context.resources.getString(R.string.profit))
        val colorLines = intArrayOf(AppConst.colorSelection, context.resources.getColor(R.color.color_fuel),
                context.resources.getColor(R.color.color_exp), context.resources.getColor(R.color.color_profit))
        for (i in expenseCharts.indices) {
            expenseCharts[i] = ChartData(nameLines[i], AppSett.unitCurrency, colorLines[i], colorLines[i], colorLines[i], dataEnable = true)
        }
        var allCost: Float
        var fuelCost = 0f
        var expCost = 0f
        var averageCost = 0f
        // Each expense is classified by its first pattern. fuelIncludes equal to 1 goes to
        // fuelCost; otherwise expenseType 0 goes to expCost and any other type goes to
        // averageCost. The amount is parts plus work rather than totalCost.
        for (i in expenses.indices) {
            if (expenses[i].expPatList[0].pattern!!.fuelIncludes == 1) {
                fuelCost+= expenses[i].totalCostPart + expenses[i].totalCostWork
            } else {
                if (expenses[i].expPatList[0].pattern!!.expenseType == 0) {
                    expCost+= expenses[i].totalCostPart + expenses[i].totalCostWork
                } else {
                    averageCost+= expenses[i].totalCostPart + expenses[i].totalCostWork
                }
            }
            // The totals are running sums, scaled by AppSett.profitIsPositive when plotted. Series
            // 0 gets the overall total, series 1 fuel, series 2 averageCost and series 3 expCost,
            // each only once its total is non-zero. After a fuel expense of 50 and a type-0
            // expense of 20, series 0 holds 50 then 70, series 1 holds 50 twice and series 3 holds
            // a single 20.
            allCost = averageCost + fuelCost + expCost

            if (allCost != 0f) {
                expenseCharts[0]!!.addPoint(allCost * AppSett.profitIsPositive, expenses[i].date)
            }
            if (fuelCost != 0f) {
                expenseCharts[1]!!.addPoint(fuelCost * AppSett.profitIsPositive, expenses[i].date)
            }
            if (averageCost != 0f) {
                expenseCharts[2]!!.addPoint(averageCost * AppSett.profitIsPositive, expenses[i].date)
            }
            if (expCost != 0f) {
                expenseCharts[3]!!.addPoint(expCost * AppSett.profitIsPositive, expenses[i].date)
            }
        }

        // Axis setup runs on the local array of four series, and sortByName then replaces the
        // property's slot.
        ChartUtils.initAxis(expenseCharts, ChartKind.FUEL_DAY)
        this.expenseCharts[ChartTypeExp.ALL_BY_KIND.value] = ChartUtils.sortByName(this.expenseCharts[ChartTypeExp.ALL_BY_KIND.value], 0)
    }

    //5 exp all by category by day
    private fun loadExp5DataFromDB(context: Context) {

        // Plots cumulative cost per category by expense date. Slot 0 holds the overall total, and
        // slot nn + n holds category n, with nn equal to 1 once the total is placed.
        var nn = 0
        expenseCharts[ChartTypeExp.ALL_BY_CATEGORY_BY_DAY.value] = arrayOfNulls(FactoryCategory.getCategories(context).size + 1)
        val expenseCharts = expenseCharts[ChartTypeExp.ALL_BY_CATEGORY_BY_DAY.value]!!
        val sumExp = FloatArray(FactoryCategory.getCategories(context).size)
        expenseCharts[nn] = ChartData(context.resources.getString(R.string.stat_exp_header_all), AppSett.unitCurrency, AppConst.colorSelection, AppConst.colorSelection, AppConst.colorSelection, dataEnable = true)
        nn++
        for (i in 0 until FactoryCategory.getCategories(context).size) {
            expenseCharts[nn + i] = ChartData(FactoryCategory.getCategories(context)[i].title, AppSett.unitCurrency, AppConst.colorList[FactoryCategory.getCategories(context)[i].colorCode],
                    AppConst.colorList[FactoryCategory.getCategories(context)[i].colorCode], AppConst.colorList[FactoryCategory.getCategories(context)[i].colorCode], dataEnable = true)
        }

        // sumExp keeps one running total per category, and allExp keeps the overall one.
        var allExp = 0f
        var ind: Int
        for (i in expenses.indices) {
            // If no category id matches the first pattern's idCategory, ind stays 0 and the cost
            // is added to the first category.
            ind = 0
            for (n in 0 until FactoryCategory.getCategories(context).size) {
                if (expenses[i].expPatList[0].pattern!!.idCategory == FactoryCategory.getCategories(context)[n].id) {
                    ind = n
                }
            }
            sumExp[ind] += expenses[i].totalCost
            allExp += expenses[i].totalCost
            // Every series gets a point at every expense date, including categories whose total
            // did not change, so all lines share the same x values. With categories A and B and
            // expenses of 10 for A then 5 for B, the total gets 10 and 15, A gets 10 and 10, and B
            // gets 0 and 5.
            expenseCharts[0]!!.addPoint(allExp * AppSett.profitIsPositive, expenses[i].date)
            for (n in 0 until FactoryCategory.getCategories(context).size) {
                expenseCharts[nn + n]!!.addPoint(sumExp[n] * AppSett.profitIsPositive, expenses[i].date)
            }
        }

        ChartUtils.initAxis(expenseCharts, ChartKind.FUEL_DAY)
        this.expenseCharts[ChartTypeExp.ALL_BY_CATEGORY_BY_DAY.value] = ChartUtils.sortByName(this.expenseCharts[ChartTypeExp.ALL_BY_CATEGORY_BY_DAY.value], 0)
    }

    //6 exp all by category by month
    private fun loadExp6DataFromDB(context: Context) {

        // Plots monthly totals per category as lines. Every series first receives
        // expenseMonthCount + 1 zero points dated the first of each month. Each expense is then
        // added by bucket index into both the overall series and its category series.
        var nn = 0
        var month = 0
        val dateMin = UtilCalendar.getDate(expenseMinDate)
        dateMin[Calendar.DATE] = 1
        val dateLoop = UtilCalendar.getDate(expenseMinDate)
        dateLoop[Calendar.DATE] = 1
        expenseCharts[ChartTypeExp.ALL_BY_CATEGORY_BY_MONTH.value] = arrayOfNulls(FactoryCategory.getCategories(context).size + 1)
        val expenseCharts = expenseCharts[ChartTypeExp.ALL_BY_CATEGORY_BY_MONTH.value]!!
        expenseCharts[nn] = ChartData(context.resources.getString(R.string.stat_exp_header_all), AppSett.unitCurrency, AppConst.colorSelection, AppConst.colorSelection, AppConst.colorSelection, dataEnable = true)
        nn++
        for (i in 0 until FactoryCategory.getCategories(context).size) {
            expenseCharts[nn + i] = ChartData(FactoryCategory.getCategories(context)[i].title, AppSett.unitCurrency, AppConst.colorList[FactoryCategory.getCategories(context)[i].colorCode],
                    AppConst.colorList[FactoryCategory.getCategories(context)[i].colorCode], AppConst.colorList[FactoryCategory.getCategories(context)[i].colorCode], dataEnable = true)
        }
        // The zero points give incPointValueForIndex an existing slot for every bucket the month
        // walk can reach, and they keep all series on the same dates.
        for (i in 0..expenseMonthCount) {
            expenseCharts[0]!!.addPoint(0f, UtilCalendar.getDate(dateMin))
            for (n in 0 until FactoryCategory.getCategories(context).size) {
                expenseCharts[nn + n]!!.addPoint(0f, UtilCalendar.getDate(dateMin))
            }
            dateMin.add(Calendar.MONTH, 1)
        }
        dateLoop.add(Calendar.MONTH, 1)
        var monthDiff: Int
        for (i in expenses.indices) {

            // Uses the same month walk as the bar chart: dateLoop marks the end of the current
            // bucket, and month is its index.
            monthDiff = UtilCalendar.calculateMonthDiff(dateLoop, expenses[i].dateCalendar)
            if ((expenses[i].dateCalendar.timeInMillis > dateLoop.timeInMillis) && (monthDiff == 0)) {
                monthDiff = 1
            }

            while (monthDiff >= 1) {
                month++
                dateLoop.add(Calendar.MONTH, 1)
                monthDiff--
            }

            for (n in 0 until FactoryCategory.getCategories(context).size) {

                // The overall series is only incremented inside the category match, so an expense
                // whose category is not in the list is left out of both series.
                if (FactoryCategory.getCategories(context)[n].id == expenses[i].expPatList[0].pattern!!.idCategory) {
                    expenseCharts[0]!!.incPointValueForIndex(month, expenses[i].totalCost * AppSett.profitIsPositive)
                    expenseCharts[nn + n]!!.incPointValueForIndex(month, expenses[i].totalCost * AppSett.profitIsPositive)
                }
            }
        }
        // initAxis uses FUEL_MONTH here, with the positional flag false, deleteEndZero off and
        // deleteSameMiddle on.
        ChartUtils.initAxis(expenseCharts, ChartKind.FUEL_MONTH, false, deleteEndZero = false, deleteSameMiddle = true)
        this.expenseCharts[ChartTypeExp.ALL_BY_CATEGORY_BY_MONTH.value] = ChartUtils.sortByName(this.expenseCharts[ChartTypeExp.ALL_BY_CATEGORY_BY_MONTH.value], 0)
    }

    /**
     * Entry point for the refill charts. It allocates 12 chart-type slots per granularity, loads
     * titles and tank names, and loads the refills. With no refills, the date range stays 0 and no
     * builder runs. loadFuelDates has to run before the three builders, since they read the bucket
     * counts it sets.
     */
    fun loadRefillsDataFromDB(context: Context) {
        // Fresh arrays are created on each call, so chart types the builders skip, or every type
        // when no refill exists, are null rather than left over from an earlier load.
        refillDayCharts = arrayOfNulls(12)
        refillMonthCharts = arrayOfNulls(12)
        refillYearCharts = arrayOfNulls(12)

        refillTitles = context.resources.getStringArray(R.array.graph_fuel_header_array)

        // Tank names are stored by TankNumber.value, so the month and year builders look them up
        // with the same index as their series.
        fuelTankTitles[TankNumber.FIRST.value] = context.resources.getString(R.string.first_tank)
        fuelTankTitles[TankNumber.SECOND.value] = context.resources.getString(R.string.second_tank)
        fuelTankTitles[TankNumber.BOTH.value] = context.resources.getString(R.string.both_tank)

        loadRefillsData(context)
        if (refills.size > 0) {
            loadFuelDates()
            loadFuelDayData(context)
            loadFuelMonthData(context)
            loadFuelYearData(context)
        }
    }

    /**
     * Rebuilds refills and the refill date range for the current vehicle. The query restricts rows
     * to the vehicle id and passes the sort string "+date,+mileage". Both later passes walk the
     * list in that order: one fills consumption gaps, the other measures distance from the
     * previous accepted mileage.
     */
    private fun loadRefillsData(context: Context) {
        refills = ArrayList()
        refillMinDate = 0
        refillMaxDate = 0
        val vehFilter = FactoryVehicle.getCurrentVeh(context).id.toString()
        val whereClause = "vehicle=?"
        val whereArgs = arrayOf(vehFilter)
        val sort = "+date,+mileage"
        val refillList = FactoryRefill.getFilteredSorted(context, sort, whereClause, whereArgs)
        // Holds one remembered consumption per tank slot, FIRST through BOTH.
        val fuelLast = FloatArray(listOf(TankNumber.FIRST, TankNumber.SECOND, TankNumber.BOTH).size)
        var mileLast = -1

        //fill empty fuel consumptions with the last known value
        var i = refillList.size - 1
        // Walks from the last refill back to the first, so fuelLast carries the value from the
        // nearest later refill. A zero is replaced only when some earlier refill has a non-zero
        // value for the same slot. Values 0, 7, 0, 8 in list order become 0, 7, 8, 8: the third
        // entry takes 8 and the first stays 0 because nothing precedes it. A trailing zero stays 0
        // because fuelLast starts at 0.
        while (i >= 0) {
            var n = TankNumber.FIRST.value
            while (n <= TankNumber.BOTH.value) {
                if ((refillList[i].consumptions[n] != fuelLast[n]) && (refillList[i].consumptions[n] != 0f)) {
                    fuelLast[n] = refillList[i].consumptions[n]
                }
                if (refillList[i].consumptions.get(n) == 0f) {
                    for (j in 0 until i) {
                        if (refillList[j].consumptions[n] != 0f) {
                            refillList[i].consumptions[n] = fuelLast[n]
                            break
                        }
                    }
                }
                n++
            }
            i--
        }

        // In the second pass, mileageAddRecalculated is the distance from the last accepted
        // mileage. It is set only when a previous mileage exists and the current one is not lower.
        // A mileage becomes the reference only if it is at least the vehicle's mileageBuy and
        // above the previous reference. With mileageBuy 1000 and mileages 900, 1200 and 1500, the
        // 900 is ignored, 1200 becomes the first reference without a distance, and 1500 gets 300.
        for (refill in refillList) {

            if ((mileLast > 0) && (mileLast <= refill.mileage)) {
                refill.mileageAddRecalculated = refill.mileage - mileLast
            }
            if ((refill.mileage >= FactoryVehicle.getCurrentVeh(context).mileageBuy) && ((mileLast < 0) || (refill.mileage > mileLast))) {
                mileLast = refill.mileage
            }
            // Each refill is kept whatever its mileage, and a refill without a valid distance
            // keeps the mileageAddRecalculated it was loaded with.
            refills.add(refill)

            if ((refill.date > 0) && (refill.date > refillMaxDate))
                refillMaxDate = refill.date
            if ((refill.date > 0) && ((refill.date < refillMinDate) || (refillMinDate == 0))) {
                refillMinDate = refill.date
            }
        }
        // The waypoint step reads the last element for its id and vehicle, so it runs only on a
        // non-empty list.
        if (refills.size > 0) {
            implementCalcFuelFromWaypoint(context)
        }

    }

    //adds a waypoint for the vehicle's last known mileage and date when they are past the last refill
    private fun implementCalcFuelFromWaypoint(context: Context): Boolean {
        // Finds the reference point: scanning in list order, an entry replaces the current best
        // when its mileage is higher and its date is not earlier. For (mileage, date) pairs (1000,
        // 5), (1200, 4) and (1300, 6), the best becomes 1000 at 5 and then 1300 at 6, because 1200
        // comes with an earlier date.
        var newItem2 = 0
        var itemDate = 0
        for (i in refills.indices) {
            if ((refills[i].mileage > newItem2) && (refills[i].date >= itemDate)) {
                newItem2 = refills[i].mileage
                itemDate = refills[i].date
            }
        }
        val newDate = FactoryVehicle.getCurrentVeh(context).dateLast
        val newMileage = FactoryVehicle.getCurrentVeh(context).mileageLast
        // A waypoint is appended only when the vehicle's last mileage and date and the reference
        // are all positive, and the vehicle is ahead either in distance or in time.
        if ( (newMileage > 0) && (newDate > 0) && (newItem2 > 0) && (itemDate > 0) && ((newMileage > newItem2) || (newDate > itemDate)) ) {
            // The synthetic entry carries no fuel or money. Its id is one above the last refill's
            // id, and its distance is measured from the reference mileage, so a reference of 1300
            // and a vehicle mileage of 1450 give 150. Its WAYPOINT_DM mark lets the day builder
            // plot its distance, while the fuel-level switch ignores it. Only refillMaxDate is
            // widened; refillMinDate stays as loaded.
            val tripItem = ItemRefill(context)
            tripItem.id = refills[refills.size - 1].id + 1
            tripItem.idVehicle = refills[refills.size - 1].idVehicle
            tripItem.note = ""
            tripItem.date = newDate
            tripItem.dateCalendar = UtilCalendar.getDate(newDate)
            tripItem.mileage = newMileage
            tripItem.volume = 0F
            tripItem.price = 0F
            tripItem.cost = 0F
            tripItem.idFuelType = 0
            tripItem.fullTank = false
            tripItem.mark = RefillMark.WAYPOINT_DM
            tripItem.mileageAddRecalculated = tripItem.mileage - newItem2
            if (newDate > refillMaxDate)
                refillMaxDate = newDate
            refills.add(tripItem)
            return true
        }
        return false
    }

    /**
     * Computes bucket counts from the refill range, with both ends at the first of their month and
     * the end moved one more month, so the last refill's month lies inside the span. Refills in
     * three consecutive months therefore give a start and end three months apart. Each count is
     * raised to 1 when the difference is zero or negative.
     */
    private fun loadFuelDates() {
        val dateMin = UtilCalendar.getDate(refillMinDate)
        dateMin[Calendar.DATE] = 1
        val dateMax = UtilCalendar.getDate(refillMaxDate)
        dateMax[Calendar.DATE] = 1
        dateMax.add(Calendar.MONTH, 1)
        refillDayCount = UtilCalendar.calculateDayDiff(dateMin, dateMax)
        refillMonthCount = UtilCalendar.calculateMonthDiff(dateMin, dateMax)
        refillYearCount = UtilCalendar.calculateYearDiff(dateMin, dateMax)
        if (refillDayCount <= 0) {
            refillDayCount = 1
        }
        if (refillMonthCount <= 0) {
            refillMonthCount = 1
        }
        if (refillYearCount <= 0) {
            refillYearCount = 1
        }
    }

    /**
     * Builds the day-level refill charts: one point per qualifying refill at its date, plus a
     * simulated fuel level per tank. Series are first allocated and titled, a single pass over
     * refills then fills them, and each chart type ends with its own initAxis options.
     */
    private fun loadFuelDayData(context: Context) {
        val colorFull = intArrayOf(AppConst.colorFuel0, AppConst.colorFuel1, AppConst.colorFuel2)
        val colorFullLight = intArrayOf(AppConst.colorFuel0Light, AppConst.colorFuel1Light, AppConst.colorFuel2Light)
        // CONSUMPTION, TRIP_COST and COST_TOTAL get one series per tank slot, filled for FIRST
        // through BOTH. VOLUME, PRICE, COST, VOLUME_REST and MILEAGE_ADD get one series fewer,
        // filled for FIRST and SECOND only. MILEAGE_TOTAL has a single series. Other chart types
        // stay null at day level.
        refillDayCharts[ChartTypeFuel.CONSUMPTION.value] = arrayOfNulls(TankNumber.BOTH.size())
        refillDayCharts[ChartTypeFuel.TRIP_COST.value] = arrayOfNulls(TankNumber.BOTH.size())
        refillDayCharts[ChartTypeFuel.COST_TOTAL.value] = arrayOfNulls(TankNumber.BOTH.size())
        refillDayCharts[ChartTypeFuel.VOLUME.value] = arrayOfNulls(TankNumber.BOTH.size() - 1)
        refillDayCharts[ChartTypeFuel.PRICE.value] = arrayOfNulls(TankNumber.BOTH.size() - 1)
        refillDayCharts[ChartTypeFuel.COST.value] = arrayOfNulls(TankNumber.BOTH.size() - 1)
        refillDayCharts[ChartTypeFuel.VOLUME_REST.value] = arrayOfNulls(TankNumber.BOTH.size() - 1)
        refillDayCharts[ChartTypeFuel.MILEAGE_ADD.value] = arrayOfNulls(TankNumber.BOTH.size() - 1)
        refillDayCharts[ChartTypeFuel.MILEAGE_TOTAL.value] = arrayOfNulls(1)
        run {
            var x = TankNumber.FIRST.value
            while (x <= TankNumber.BOTH.value) {
                // Series beyond the first tank slot are enabled only for a bi-fuel vehicle; the
                // first is always enabled.
                refillDayCharts[ChartTypeFuel.CONSUMPTION.value]!![x] = ChartData(refillTitles[0], AppSett.unitConsumption, colorFull[x], colorFullLight[x], AppConst.colorButton, dataEnable = x == 0 || FactoryVehicle.getCurrentVeh(context).isBiFuel)
                refillDayCharts[ChartTypeFuel.TRIP_COST.value]!![x] = ChartData(refillTitles[4], AppSett.unitTripCost, colorFull[x], colorFullLight[x], AppConst.colorButton, dataEnable = x == 0 || FactoryVehicle.getCurrentVeh(context).isBiFuel)
                refillDayCharts[ChartTypeFuel.COST_TOTAL.value]!![x] = ChartData(refillTitles[5], AppSett.unitCurrency, colorFull[x], colorFullLight[x], AppConst.colorButton, dataEnable = x == 0 || FactoryVehicle.getCurrentVeh(context).isBiFuel)
                x++
            }
        }
        for (x in TankNumber.FIRST.value until TankNumber.BOTH.value) {
            refillDayCharts[ChartTypeFuel.VOLUME.value]!![x] = ChartData(refillTitles[1], AppSett.unitVolume, colorFull[x], colorFullLight[x], AppConst.colorButton, dataEnable = x == 0 || FactoryVehicle.getCurrentVeh(context).isBiFuel)
            refillDayCharts[ChartTypeFuel.PRICE.value]!![x] = ChartData(refillTitles[2], AppSett.unitPrice, colorFull[x], colorFullLight[x], AppConst.colorButton, dataEnable = x == 0 || FactoryVehicle.getCurrentVeh(context).isBiFuel)
            refillDayCharts[ChartTypeFuel.COST.value]!![x] = ChartData(refillTitles[3], AppSett.unitCurrency, colorFull[x], colorFullLight[x], AppConst.colorButton, dataEnable = x == 0 || FactoryVehicle.getCurrentVeh(context).isBiFuel)
            // VOLUME_REST reuses title 0, the same title as CONSUMPTION.
            refillDayCharts[ChartTypeFuel.VOLUME_REST.value]!![x] = ChartData(refillTitles[0], AppSett.unitVolume, colorFull[x], colorFullLight[x], AppConst.colorButton, dataEnable = x == 0 || FactoryVehicle.getCurrentVeh(context).isBiFuel)
            refillDayCharts[ChartTypeFuel.MILEAGE_ADD.value]!![x] = ChartData(refillTitles[6], AppSett.unitMileage, colorFull[x], colorFullLight[x], AppConst.colorButton, dataEnable = x == 0 || FactoryVehicle.getCurrentVeh(context).isBiFuel)
        }
        refillDayCharts[ChartTypeFuel.MILEAGE_TOTAL.value]!![TankNumber.FIRST.value] = ChartData(refillTitles[7], AppSett.unitMileage, colorFull[0], colorFullLight[0], AppConst.colorButton, dataEnable = true)

        // tripCostAll holds the running refill cost for FIRST, SECOND and both together. fuelLast
        // is the simulated fuel level of each of the two tanks.
        val tripCostAll = FloatArray(3)
        val fuelLast = FloatArray(2)
        // consumptionAll and cost serve as markers for the first non-zero first-tank and
        // second-tank consumptions; they are compared, not summed.
        var consumptionFirst: Float
        var consumptionThis: Float
        var consumptionAll = 0F
        var tripCostThis: Float
        var mileFirst = 0
        var mileLast = 0
        var cost = 0F
        var ind = 0
        for (i in refills.indices) {
            consumptionFirst = refills[i].consumptions[TankNumber.FIRST.value]
            consumptionThis = refills[i].consumptions[TankNumber.SECOND.value]
            tripCostThis = refills[i].tripCosts[TankNumber.FIRST.value]
            var tripCostSecondThis = refills[i].tripCosts[TankNumber.SECOND.value]
            // With showConsumptionTrue, a tank's consumption and trip cost are hidden while they
            // equal that tank's first non-zero consumption. The first differing value sets the
            // marker to -1, after which positive values no longer match. First-tank values 0, 7,
            // 7, 8, 7 therefore plot nothing for the first three refills and 8 and 7 afterwards.
            if (AppSett.showConsumptionTrue) {
                if ((consumptionAll == 0F) && (consumptionFirst != 0F)) {
                    consumptionAll = consumptionFirst
                }
                if ((cost == 0F) && (consumptionThis != 0F)) {
                    cost = consumptionThis
                }
                if (consumptionAll == consumptionFirst) {
                    consumptionFirst = 0F
                    tripCostThis = 0F
                } else {
                    consumptionAll = -1F
                }
                if (cost == consumptionThis) {
                    consumptionThis = 0F
                    tripCostSecondThis = 0F
                } else {
                    cost = -1F
                }
            }
            // The BOTH values are sums of the tank values after that hiding, so a hidden tank
            // contributes 0.
            val consumptionBoth = consumptionFirst + consumptionThis
            val tripCostBoth = tripCostThis + tripCostSecondThis
            // Mileage-based points are added for marks declared at or after CHECKPOINT_DM in
            // RefillMark, since Kotlin compares enum constants by declaration order. They are also
            // added for REFILL_DMV and WAYPOINT_DM.
            if ((refills[i].mark.compareTo(RefillMark.CHECKPOINT_DM) >= 0)
                            || (refills[i].mark == RefillMark.REFILL_DMV)
                            || (refills[i].mark == RefillMark.WAYPOINT_DM)) {

                // mileFirst is taken once, from the first qualifying refill with a positive
                // mileage, and MILEAGE_TOTAL plots the distance from it. That first refill itself
                // gives 0 and adds no point.
                if (ind == 0 && refills[i].mileage > 0) {
                    mileFirst = refills[i].mileage
                    ind = 1
                }
                if (consumptionFirst > 0) {
                    refillDayCharts[ChartTypeFuel.CONSUMPTION.value]!![TankNumber.FIRST.value]!!.addPoint(consumptionFirst, refills[i].date)
                }
                if (consumptionThis > 0) {
                    refillDayCharts[ChartTypeFuel.CONSUMPTION.value]!![TankNumber.SECOND.value]!!.addPoint(consumptionThis, refills[i].date)
                }
                if (consumptionBoth > 0) {
                    refillDayCharts[ChartTypeFuel.CONSUMPTION.value]!![TankNumber.BOTH.value]!!.addPoint(consumptionBoth, refills[i].date)
                }

                // The tests read the stored tripCosts, while the plotted values are the possibly
                // hidden local ones, so a hidden repeat still adds a point with value 0.
                if (refills[i].tripCosts[TankNumber.FIRST.value] > 0) {
                    refillDayCharts[ChartTypeFuel.TRIP_COST.value]!![TankNumber.FIRST.value]!!.addPoint(tripCostThis, refills[i].date)
                }
                if (refills[i].tripCosts[TankNumber.SECOND.value] > 0) {
                    refillDayCharts[ChartTypeFuel.TRIP_COST.value]!![TankNumber.SECOND.value]!!.addPoint(tripCostSecondThis, refills[i].date)
                }
                if (tripCostBoth > 0) {
                    refillDayCharts[ChartTypeFuel.TRIP_COST.value]!![TankNumber.BOTH.value]!!.addPoint(tripCostBoth, refills[i].date)
                }

                // MILEAGE_ADD uses mileageAdd as stored on the refill, not the recalculated
                // distance. A refill for BOTH tanks adds the same distance to both series.
                if (refills[i].mileageAdd > 0) {
                    if (refills[i].currentTank === TankNumber.FIRST || refills[i].currentTank === TankNumber.BOTH) {
                        refillDayCharts[ChartTypeFuel.MILEAGE_ADD.value]!![TankNumber.FIRST.value]!!.addPoint(refills[i].mileageAdd.toFloat(), refills[i].date)
                    }
                    if (refills[i].currentTank === TankNumber.SECOND || refills[i].currentTank === TankNumber.BOTH) {
                        refillDayCharts[ChartTypeFuel.MILEAGE_ADD.value]!![TankNumber.SECOND.value]!!.addPoint(refills[i].mileageAdd.toFloat(), refills[i].date)
                    }
                }
                if (refills[i].mileage - mileFirst > 0) {
                    refillDayCharts[ChartTypeFuel.MILEAGE_TOTAL.value]!![TankNumber.FIRST.value]!!.addPoint((refills[i].mileage - mileFirst).toFloat(), refills[i].date)
                }
            }

            // For fuel-in points, the receiving tank gets volume and cost through
            // incPointValueForX at the refill date, and the other tank gets a 0 increment at the
            // same date. Any tank other than SECOND, including BOTH, counts as the first tank.
            // PRICE gets a value only for the receiving tank when the price is positive; the other
            // calls use the date-only addPoint overload.
            if (refills[i].volume > 0) {
                if (refills[i].currentTank !== TankNumber.SECOND) {
                    refillDayCharts[ChartTypeFuel.VOLUME.value]!![TankNumber.FIRST.value]!!.incPointValueForX(refills[i].volume, refills[i].date)
                    refillDayCharts[ChartTypeFuel.VOLUME.value]!![TankNumber.SECOND.value]!!.incPointValueForX(0F, refills[i].date)
                    if (refills[i].price > 0) {
                        refillDayCharts[ChartTypeFuel.PRICE.value]!![TankNumber.FIRST.value]!!.addPoint(refills[i].price, refills[i].date)
                        refillDayCharts[ChartTypeFuel.PRICE.value]!![TankNumber.SECOND.value]!!.addPoint(refills[i].date)
                    } else {
                        refillDayCharts[ChartTypeFuel.PRICE.value]!![TankNumber.FIRST.value]!!.addPoint(refills[i].date)
                        refillDayCharts[ChartTypeFuel.PRICE.value]!![TankNumber.SECOND.value]!!.addPoint(refills[i].date)
                    }
                    refillDayCharts[ChartTypeFuel.COST.value]!![TankNumber.FIRST.value]!!.incPointValueForX(refills[i].cost, refills[i].date)
                    refillDayCharts[ChartTypeFuel.COST.value]!![TankNumber.SECOND.value]!!.incPointValueForX(0F, refills[i].date)
                    tripCostAll[TankNumber.FIRST.value] += refills[i].cost
                } else {
                    refillDayCharts[ChartTypeFuel.VOLUME.value]!![TankNumber.FIRST.value]!!.incPointValueForX(0F, refills[i].date)
                    refillDayCharts[ChartTypeFuel.VOLUME.value]!![TankNumber.SECOND.value]!!.incPointValueForX(refills[i].volume, refills[i].date)
                    if (refills[i].price > 0) {
                        refillDayCharts[ChartTypeFuel.PRICE.value]!![TankNumber.FIRST.value]!!.addPoint(refills[i].date)
                        refillDayCharts[ChartTypeFuel.PRICE.value]!![TankNumber.SECOND.value]!!.addPoint(refills[i].price, refills[i].date)
                    } else {
                        refillDayCharts[ChartTypeFuel.PRICE.value]!![TankNumber.FIRST.value]!!.addPoint(refills[i].date)
                        refillDayCharts[ChartTypeFuel.PRICE.value]!![TankNumber.SECOND.value]!!.addPoint(refills[i].date)
                    }
                    refillDayCharts[ChartTypeFuel.COST.value]!![TankNumber.FIRST.value]!!.incPointValueForX(0F, refills[i].date)
                    refillDayCharts[ChartTypeFuel.COST.value]!![TankNumber.SECOND.value]!!.incPointValueForX(refills[i].cost, refills[i].date)
                    tripCostAll[TankNumber.SECOND.value] += refills[i].cost
                }
                // COST_TOTAL plots running sums through setPointValueForXUniq. After a first-tank
                // refill of 40 and a second-tank refill of 30, the totals read 40, 30 and 70 for
                // FIRST, SECOND and BOTH.
                tripCostAll[TankNumber.BOTH.value] += refills[i].cost
                refillDayCharts[ChartTypeFuel.COST_TOTAL.value]!![TankNumber.FIRST.value]!!.setPointValueForXUniq(tripCostAll[TankNumber.FIRST.value], refills[i].date)
                refillDayCharts[ChartTypeFuel.COST_TOTAL.value]!![TankNumber.SECOND.value]!!.setPointValueForXUniq(tripCostAll[TankNumber.SECOND.value], refills[i].date)
                refillDayCharts[ChartTypeFuel.COST_TOTAL.value]!![TankNumber.BOTH.value]!!.setPointValueForXUniq(tripCostAll[TankNumber.BOTH.value], refills[i].date)
            }
            // Runs the fuel-level simulation, keyed by the refill mark. Only marks that establish
            // or change the level add VOLUME_REST points, and NONE and WAYPOINT_DM change nothing.
            when (refills[i].mark) {
                RefillMark.NONE, RefillMark.WAYPOINT_DM   ->   {
                }
                // A dated refill without mileage adds its volume and clips the result at the tank
                // capacity, using tank0Volume for the first tank and tank1Volume otherwise,
                // without plotting. With 45 in a 50 tank and 10 added, the level becomes 50.
                RefillMark.REFILL_DV ->   {
                    fuelLast[refills[i].currentTank.value] += refills[i].volume
                    if (refills[i].currentTank === TankNumber.FIRST) {
                        if (fuelLast[TankNumber.FIRST.value] > FactoryVehicle.getCurrentVeh(context).tank0Volume) {
                            fuelLast[TankNumber.FIRST.value] = FactoryVehicle.getCurrentVeh(context).tank0Volume
                        }
                    } else {
                        if (fuelLast[TankNumber.SECOND.value] > FactoryVehicle.getCurrentVeh(context).tank1Volume) {
                            fuelLast[TankNumber.SECOND.value] = FactoryVehicle.getCurrentVeh(context).tank1Volume
                        }
                    }
                }
                // The distance since the last fixed mileage is turned into burnt volume, using the
                // average or the last consumption depending on AppSett.settMileagePrediction; this
                // gives the level just before the refill. The level after adding the volume is
                // plotted as well, and both points pass 0 and the tank capacity as limits to
                // addPointMinMax. When no mileage has been fixed yet, the distance is 0 and
                // nothing is subtracted.
                RefillMark.REFILL_DMV   ->   {
                    val mileToday: Int = if (mileLast > 0) refills[i].mileage - mileLast else 0

                    if (AppSett.settMileagePrediction == 0) {
                        fuelLast[refills[i].currentTank.value] -= UtilFuel.calcVolume(mileToday, AddData.calcFuel[refills[i].currentTank.value].stat.consumptionAverage)
                    } else {
                        fuelLast[refills[i].currentTank.value] -= UtilFuel.calcVolume(mileToday, AddData.calcFuel[refills[i].currentTank.value].stat.consumptionLast)
                    }
                    refillDayCharts[ChartTypeFuel.VOLUME_REST.value]!![refills[i].currentTank.value]!!.addPointMinMax(fuelLast[refills[i].currentTank.value],
                            refills[i].date, 0F, FactoryVehicle.getCurrentVeh(context).getTankVolume(refills[i].currentTank))
                    fuelLast[refills[i].currentTank.value] += refills[i].volume
                    refillDayCharts[ChartTypeFuel.VOLUME_REST.value]!![refills[i].currentTank.value]!!.addPointMinMax(fuelLast[refills[i].currentTank.value],
                            refills[i].date, 0F, FactoryVehicle.getCurrentVeh(context).getTankVolume(refills[i].currentTank))
                    if (refills[i].mileage > 0) {
                        mileLast = refills[i].mileage
                    }
                }
                // A checkpoint without volume resets the level to the vehicle's getTankVolumeRest
                // for that tank, plots it, and fixes the mileage for later distance estimates.
                RefillMark.CHECKPOINT_DM  ->   {
                    fuelLast[refills[i].currentTank.value] = FactoryVehicle.getCurrentVeh(context).getTankVolumeRest(refills[i].currentTank)
                    refillDayCharts[ChartTypeFuel.VOLUME_REST.value]!![refills[i].currentTank.value]!!.addPoint(fuelLast[refills[i].currentTank.value], refills[i].date)
                    if (refills[i].mileage > 0) {
                        mileLast = refills[i].mileage
                    }
                }
                // The recorded rest volume is plotted as the level before refuelling. The level
                // after adding the refill volume is plotted with capacity limits, so a rest of 12
                // and a refill of 30 give points 12 and 42.
                RefillMark.VOLUME_REST  ->   {
                    fuelLast[refills[i].currentTank.value] = refills[i].volumeRest
                    refillDayCharts[ChartTypeFuel.VOLUME_REST.value]!![refills[i].currentTank.value]!!.addPoint(fuelLast[refills[i].currentTank.value], refills[i].date)
                    fuelLast[refills[i].currentTank.value] += refills[i].volume
                    refillDayCharts[ChartTypeFuel.VOLUME_REST.value]!![refills[i].currentTank.value]!!.addPointMinMax(fuelLast[refills[i].currentTank.value],
                            refills[i].date, 0F, FactoryVehicle.getCurrentVeh(context).getTankVolume(refills[i].currentTank))
                    if (refills[i].mileage > 0) {
                        mileLast = refills[i].mileage
                    }
                }
                // Works like VOLUME_REST, but the starting level comes from the vehicle's
                // getTankVolumeRest instead of the refill.
                RefillMark.CHECKPOINT_DMV ->   {
                    fuelLast[refills[i].currentTank.value] = FactoryVehicle.getCurrentVeh(context).getTankVolumeRest(refills[i].currentTank)
                    refillDayCharts[ChartTypeFuel.VOLUME_REST.value]!![refills[i].currentTank.value]!!.addPoint(fuelLast[refills[i].currentTank.value], refills[i].date)
                    fuelLast[refills[i].currentTank.value] += refills[i].volume
                    refillDayCharts[ChartTypeFuel.VOLUME_REST.value]!![refills[i].currentTank.value]!!.addPointMinMax(fuelLast[refills[i].currentTank.value],
                            refills[i].date, 0F, FactoryVehicle.getCurrentVeh(context).getTankVolume(refills[i].currentTank))
                    if (refills[i].mileage > 0) {
                        mileLast = refills[i].mileage
                    }
                }
                // A full-tank refill back-computes the prior level as capacity minus the volume,
                // then sets the level to capacity. With a 50 tank and 35 added, the points are 15
                // and 50.
                RefillMark.FULL_DMV   ->   {
                    fuelLast[refills[i].currentTank.value] = FactoryVehicle.getCurrentVeh(context).getTankVolume(refills[i].currentTank) - refills[i].volume
                    refillDayCharts[ChartTypeFuel.VOLUME_REST.value]!![refills[i].currentTank.value]!!.addPoint(fuelLast[refills[i].currentTank.value],
                            refills[i].date)
                    fuelLast[refills[i].currentTank.value] = FactoryVehicle.getCurrentVeh(context).getTankVolume(refills[i].currentTank)
                    refillDayCharts[ChartTypeFuel.VOLUME_REST.value]!![refills[i].currentTank.value]!!.addPoint(fuelLast[refills[i].currentTank.value],
                            refills[i].date)
                    if (refills[i].mileage > 0) {
                        mileLast = refills[i].mileage
                    }
                }
                // For a full tank after a checkpoint, the level before comes from
                // getTankVolumeRest and the level after is the capacity.
                RefillMark.FULL_CHECKPOINT_DMV   ->   {
                    fuelLast[refills[i].currentTank.value] = FactoryVehicle.getCurrentVeh(context).getTankVolumeRest(refills[i].currentTank)
                    refillDayCharts[ChartTypeFuel.VOLUME_REST.value]!![refills[i].currentTank.value]!!.addPoint(fuelLast[refills[i].currentTank.value],
                            refills[i].date)
                    fuelLast[refills[i].currentTank.value] = FactoryVehicle.getCurrentVeh(context).getTankVolume(refills[i].currentTank)
                    refillDayCharts[ChartTypeFuel.VOLUME_REST.value]!![refills[i].currentTank.value]!!.addPoint(fuelLast[refills[i].currentTank.value],
                            refills[i].date)
                    if (refills[i].mileage > 0) {
                        mileLast = refills[i].mileage
                    }
                }
            }
        }
        // Adds a final VOLUME_REST point per tank at the current date, taking the rest volume from
        // AddData.calcFuel and extending each level line to today.
        val currentDate = UtilCalendar.getDate(Calendar.getInstance())
        refillDayCharts[ChartTypeFuel.VOLUME_REST.value]!![TankNumber.FIRST.value]!!.addPoint(AddData.calcFuel[TankNumber.FIRST.value].stat.volRest, currentDate)
        refillDayCharts[ChartTypeFuel.VOLUME_REST.value]!![TankNumber.SECOND.value]!!.addPoint(AddData.calcFuel[TankNumber.SECOND.value].stat.volRest, currentDate)
        // Each chart type gets its own initAxis options; VOLUME_REST gets only the defaults.
        ChartUtils.initAxis(refillDayCharts[ChartTypeFuel.CONSUMPTION.value], ChartKind.FUEL_DAY, deleteMiddleZero = true, deleteEndZero = true, deleteSameMiddle = true)
        ChartUtils.initAxis(refillDayCharts[ChartTypeFuel.TRIP_COST.value], ChartKind.FUEL_DAY, deleteMiddleZero = true, deleteEndZero = true, deleteSameMiddle = true)
        ChartUtils.initAxis(refillDayCharts[ChartTypeFuel.COST_TOTAL.value], ChartKind.FUEL_DAY, deleteMiddleZero = true, deleteEndZero = true, deleteSameMiddle = false)
        ChartUtils.initAxis(refillDayCharts[ChartTypeFuel.VOLUME.value], ChartKind.FUEL_DAY, deleteMiddleZero = true, deleteEndZero = true, deleteSameMiddle = false)
        ChartUtils.initAxis(refillDayCharts[ChartTypeFuel.PRICE.value], ChartKind.FUEL_DAY, deleteMiddleZero = true, deleteEndZero = true, deleteSameMiddle = true)
        ChartUtils.initAxis(refillDayCharts[ChartTypeFuel.COST.value], ChartKind.FUEL_DAY, deleteMiddleZero = true, deleteEndZero = true, deleteSameMiddle = false)
        ChartUtils.initAxis(refillDayCharts[ChartTypeFuel.VOLUME_REST.value], ChartKind.FUEL_DAY)
        ChartUtils.initAxis(refillDayCharts[ChartTypeFuel.MILEAGE_ADD.value], ChartKind.FUEL_DAY, deleteMiddleZero = true, deleteEndZero = true, deleteSameMiddle = false)
        ChartUtils.initAxis(refillDayCharts[ChartTypeFuel.MILEAGE_TOTAL.value], ChartKind.FUEL_DAY, deleteMiddleZero = true, deleteEndZero = true, deleteSameMiddle = false)
    }

    /**
     * Builds the month-level refill charts: one bucket per month from the first refill month,
     * pre-filled with zeros and then summed by bucket index. The price, cost-average and distance
     * series are then averaged, and a final pass derives consumption and trip cost per month.
     */
    private fun loadFuelMonthData(context: Context) {

        val colorFull = intArrayOf(AppConst.colorFuel0, AppConst.colorFuel1, AppConst.colorFuel2)
        val colorFullLight = intArrayOf(AppConst.colorFuel0Light, AppConst.colorFuel1Light, AppConst.colorFuel2Light)
        // Compared with the day level, VOLUME has one series per tank slot, VOLUME_FUELED,
        // COST_AVERAGE and MILEAGE_FUELED are added, and VOLUME_REST is not built. Titles come
        // from fuelTankTitles instead of the header array.
        refillMonthCharts[ChartTypeFuel.CONSUMPTION.value] = arrayOfNulls(TankNumber.BOTH.size())
        refillMonthCharts[ChartTypeFuel.TRIP_COST.value] = arrayOfNulls(TankNumber.BOTH.size())
        refillMonthCharts[ChartTypeFuel.COST_TOTAL.value] = arrayOfNulls(TankNumber.BOTH.size())
        refillMonthCharts[ChartTypeFuel.VOLUME_FUELED.value] = arrayOfNulls(TankNumber.BOTH.size())
        refillMonthCharts[ChartTypeFuel.COST_AVERAGE.value] = arrayOfNulls(TankNumber.BOTH.size())
        refillMonthCharts[ChartTypeFuel.VOLUME.value] = arrayOfNulls(TankNumber.BOTH.size())
        refillMonthCharts[ChartTypeFuel.COST.value] = arrayOfNulls(TankNumber.BOTH.size() - 1)
        refillMonthCharts[ChartTypeFuel.PRICE.value] = arrayOfNulls(TankNumber.BOTH.size() - 1)
        refillMonthCharts[ChartTypeFuel.MILEAGE_ADD.value] = arrayOfNulls(TankNumber.BOTH.size() - 1)
        refillMonthCharts[ChartTypeFuel.MILEAGE_TOTAL.value] = arrayOfNulls(1)
        refillMonthCharts[ChartTypeFuel.MILEAGE_FUELED.value] = arrayOfNulls(1)

        run {
            var x = TankNumber.FIRST.value
            while (x <= TankNumber.BOTH.value) {
                refillMonthCharts[ChartTypeFuel.CONSUMPTION.value]!![x] = ChartData(fuelTankTitles[x]!!, AppSett.unitConsumption, colorFull[x],
                        colorFullLight[x], AppConst.colorButton, dataEnable = x == 0 || FactoryVehicle.getCurrentVeh(context).isBiFuel)
                refillMonthCharts[ChartTypeFuel.TRIP_COST.value]!![x] = ChartData(fuelTankTitles[x]!!, AppSett.unitTripCost, colorFull[x],
                        colorFullLight[x], AppConst.colorButton, dataEnable = x == 0 || FactoryVehicle.getCurrentVeh(context).isBiFuel)
                refillMonthCharts[ChartTypeFuel.COST_TOTAL.value]!![x] = ChartData(fuelTankTitles[x]!!, AppSett.unitCurrency, colorFull[x],
                        colorFullLight[x], AppConst.colorButton, dataEnable = x == 0 || FactoryVehicle.getCurrentVeh(context).isBiFuel)
                refillMonthCharts[ChartTypeFuel.VOLUME_FUELED.value]!![x] = ChartData(fuelTankTitles[x]!!, AppSett.unitVolume, colorFull[x],
                        colorFullLight[x], AppConst.colorButton, dataEnable = x == 0 || FactoryVehicle.getCurrentVeh(context).isBiFuel)
                refillMonthCharts[ChartTypeFuel.COST_AVERAGE.value]!![x] = ChartData(fuelTankTitles[x]!!, AppSett.unitCurrency, colorFull[x],
                        colorFullLight[x], AppConst.colorButton, dataEnable = x == 0 || FactoryVehicle.getCurrentVeh(context).isBiFuel)
                refillMonthCharts[ChartTypeFuel.VOLUME.value]!![x] = ChartData(fuelTankTitles[x]!!, AppSett.unitVolume, colorFull[x],
                        colorFullLight[x], AppConst.colorButton, dataEnable = x == 0 || FactoryVehicle.getCurrentVeh(context).isBiFuel)
                x++
            }
        }
        for (i in TankNumber.FIRST.value until TankNumber.BOTH.value) {
            refillMonthCharts[ChartTypeFuel.COST.value]!![i] = ChartData(fuelTankTitles[i]!!, AppSett.unitCurrency, colorFull[i],
                    colorFullLight[i], AppConst.colorButton, dataEnable = i == 0 || FactoryVehicle.getCurrentVeh(context).isBiFuel)
            refillMonthCharts[ChartTypeFuel.PRICE.value]!![i] = ChartData(fuelTankTitles[i]!!, AppSett.unitPrice, colorFull[i],
                    colorFullLight[i], AppConst.colorButton, dataEnable = i == 0 || FactoryVehicle.getCurrentVeh(context).isBiFuel)
            refillMonthCharts[ChartTypeFuel.MILEAGE_ADD.value]!![i] = ChartData(fuelTankTitles[i]!!, AppSett.unitMileage, colorFull[i],
                    colorFullLight[i], AppConst.colorButton, dataEnable = i == 0 || FactoryVehicle.getCurrentVeh(context).isBiFuel)
        }
        refillMonthCharts[ChartTypeFuel.MILEAGE_TOTAL.value]!![TankNumber.FIRST.value] = ChartData(fuelTankTitles[0]!!, AppSett.unitMileage, colorFull[0],
                colorFullLight[0], AppConst.colorButton, dataEnable = true)
        refillMonthCharts[ChartTypeFuel.MILEAGE_FUELED.value]!![TankNumber.FIRST.value] = ChartData(fuelTankTitles[0]!!, AppSett.unitMileage, colorFull[0],
                colorFullLight[0], AppConst.colorButton, dataEnable = true)

        // month is the bucket index, ind records that a bucket boundary was crossed since the last
        // distance entry, and time is the date of the previous refill that contributed distance.
        // dateLoop sits one month ahead as the end of the current bucket, while dateLoopPeriod
        // stays on its start.
        var month = 0
        var monthDiff: Int
        var ind = false
        var time = 0
        val dateMin = UtilCalendar.getDate(refillMinDate)
        dateMin[Calendar.DATE] = 1
        val dateLoop = UtilCalendar.getDate(refillMinDate)
        dateLoop[Calendar.DATE] = 1
        val dateLoopPeriod = UtilCalendar.getDate(refillMinDate)
        dateLoopPeriod[Calendar.DATE] = 1
        var x = 0
        // Adds one zero point per month for every series, including BOTH. incPointValueForIndex(month,
        // ...) then has a slot to add into, and all series share the same x positions that the
        // derived-value loop below indexes by d.
        while (x < refillMonthCount) {

            val date: Int = UtilCalendar.getDate(dateMin)
            for (i in TankNumber.FIRST.value..TankNumber.BOTH.value) {
                refillMonthCharts[ChartTypeFuel.CONSUMPTION.value]!![i]!!.addPoint(0F, date)
                refillMonthCharts[ChartTypeFuel.TRIP_COST.value]!![i]!!.addPoint(0F, date)
                refillMonthCharts[ChartTypeFuel.COST_TOTAL.value]!![i]!!.addPoint(0F, date)
                refillMonthCharts[ChartTypeFuel.VOLUME_FUELED.value]!![i]!!.addPoint(0F, date)
                refillMonthCharts[ChartTypeFuel.COST_AVERAGE.value]!![i]!!.addPoint(0F, date)
                refillMonthCharts[ChartTypeFuel.VOLUME.value]!![i]!!.addPoint(0F, date)
            }
            for (i in TankNumber.FIRST.value until TankNumber.BOTH.value) {
                refillMonthCharts[ChartTypeFuel.COST.value]!![i]!!.addPoint(0F, date)
                refillMonthCharts[ChartTypeFuel.PRICE.value]!![i]!!.addPoint(0F, date)
                refillMonthCharts[ChartTypeFuel.MILEAGE_ADD.value]!![i]!!.addPoint(0F, date)
            }
            refillMonthCharts[ChartTypeFuel.MILEAGE_TOTAL.value]!![TankNumber.FIRST.value]!!.addPoint(0F, date)
            refillMonthCharts[ChartTypeFuel.MILEAGE_FUELED.value]!![TankNumber.FIRST.value]!!.addPoint(0F, date)
            dateMin.add(Calendar.MONTH, 1)
            x++
        }
        dateLoop.add(Calendar.MONTH, 1)

        for (i in refills.indices) {

            // Uses the same walk as the expense bar chart: a refill later than dateLoop advances
            // at least one bucket. Each crossed boundary also moves dateLoopPeriod and sets ind.
            monthDiff = UtilCalendar.calculateMonthDiff(dateLoop, refills[i].dateCalendar)
            if ( (refills[i].dateCalendar.timeInMillis > dateLoop.timeInMillis) && (monthDiff == 0) ) {
                monthDiff = 1
            }

            while (monthDiff >= 1) {
                month++
                dateLoop.add(Calendar.MONTH, 1)
                dateLoopPeriod.add(Calendar.MONTH, 1)
                monthDiff--
                ind = true
            }

            // Refills with volume add cost, volume and cost-average input to their tank's series
            // by currentTank.value, and cost, volume and cost average to BOTH. The CONSUMPTION
            // values added here are replaced point by point in the derived loop further down.
            if (refills[i].volume > 0) {
                refillMonthCharts[ChartTypeFuel.COST.value]!![refills[i].currentTank.value]!!.incPointValueForIndex(month, refills[i].cost)
                refillMonthCharts[ChartTypeFuel.COST_TOTAL.value]!![refills[i].currentTank.value]!!.incPointValueForIndex(month, refills[i].cost)
                refillMonthCharts[ChartTypeFuel.VOLUME.value]!![refills[i].currentTank.value]!!.incPointValueForIndex(month, refills[i].volume)
                refillMonthCharts[ChartTypeFuel.CONSUMPTION.value]!![refills[i].currentTank.value]!!.incPointValueForIndex(month, refills[i].consumptions[refills[i].currentTank.value])
                refillMonthCharts[ChartTypeFuel.COST_AVERAGE.value]!![refills[i].currentTank.value]!!.incPointValueForIndex(month, refills[i].cost)
                refillMonthCharts[ChartTypeFuel.COST_TOTAL.value]!![TankNumber.BOTH.value]!!.incPointValueForIndex(month, refills[i].cost)
                refillMonthCharts[ChartTypeFuel.VOLUME.value]!![TankNumber.BOTH.value]!!.incPointValueForIndex(month, refills[i].volume)
                refillMonthCharts[ChartTypeFuel.COST_AVERAGE.value]!![TankNumber.BOTH.value]!!.incPointValueForIndex(month, refills[i].cost)
            }
            // PRICE is summed for every refill, with or without volume, and turned into a
            // per-month value by doAveragePointValue after the loop.
            refillMonthCharts[ChartTypeFuel.PRICE.value]!![refills[i].currentTank.value]!!.incPointValueForIndex(month, refills[i].price)
            // Distance-based sums need a positive mileage, date and recalculated distance.
            if ( (refills[i].mileage > 0) && (refills[i].mileageAddRecalculated > 0) && (refills[i].date > 0) ) {

                refillMonthCharts[ChartTypeFuel.MILEAGE_ADD.value]!![refills[i].currentTank.value]!!.incPointValueForIndex(month, refills[i].mileageAddRecalculated.toFloat())
                if (refills[i].consumptions[refills[i].currentTank.value] > 0) {
                    // VOLUME_FUELED estimates burnt fuel from distance and consumption with
                    // UtilFuel.calcVolume. It does this for the refill's tank and, separately, for
                    // BOTH when its consumption is known.
                    refillMonthCharts[ChartTypeFuel.VOLUME_FUELED.value]!![refills[i].currentTank.value]!!.incPointValueForIndex(month,
                            UtilFuel.calcVolume(refills[i].mileageAddRecalculated, refills[i].consumptions[refills[i].currentTank.value]))
                }

                if (refills[i].consumptions[TankNumber.BOTH.value] > 0) {
                    refillMonthCharts[ChartTypeFuel.VOLUME_FUELED.value]!![TankNumber.BOTH.value]!!.incPointValueForIndex(month,
                            UtilFuel.calcVolume(refills[i].mileageAddRecalculated, refills[i].consumptions[TankNumber.BOTH.value]))
                }
                // MILEAGE_FUELED, a single series, sums only distance for which a first- or
                // second-tank consumption exists. The consumption derived below therefore divides
                // matching volume and distance.
                if ((refills[i].consumptions[TankNumber.FIRST.value] > 0) || (refills[i].consumptions[TankNumber.SECOND.value] > 0)) {
                    refillMonthCharts[ChartTypeFuel.MILEAGE_FUELED.value]!![TankNumber.FIRST.value]!!.incPointValueForIndex(month, refills[i].mileageAddRecalculated.toFloat())
                }

                // When the refill follows a bucket boundary and an earlier distance date exists,
                // its distance is split: the result of UtilExp.getMiddleMileage goes to the
                // previous bucket and the remainder to the current one. If it returns 200 of a 600
                // distance, the previous month gets 200 and this month gets 400. ind is true only
                // after month has been increased, so month - 1 is never negative.
                if (ind && (time > 0)) {
                    val mileageCalcPeriod: Int = UtilExp.getMiddleMileage(0, time, refills[i].mileageAddRecalculated, refills[i].date, UtilCalendar.getDate(dateLoopPeriod))
                    refillMonthCharts[ChartTypeFuel.MILEAGE_TOTAL.value]!![TankNumber.FIRST.value]!!.incPointValueForIndex(month, (refills[i].mileageAddRecalculated - mileageCalcPeriod).toFloat())
                    refillMonthCharts[ChartTypeFuel.MILEAGE_TOTAL.value]!![TankNumber.FIRST.value]!!.incPointValueForIndex(month - 1, mileageCalcPeriod.toFloat())
                    ind = false
                } else {
                    refillMonthCharts[ChartTypeFuel.MILEAGE_TOTAL.value]!![TankNumber.FIRST.value]!!.incPointValueForIndex(month, refills[i].mileageAddRecalculated.toFloat())
                }
                // time moves only on refills that passed the distance test, so the split measures
                // from the previous such refill.
                time = refills[i].date

            }
        }
        // Averaging runs after all sums are in and before the derived loop, which reads the
        // averaged PRICE.
        refillMonthCharts[ChartTypeFuel.MILEAGE_ADD.value]!![TankNumber.FIRST.value]!!.doAveragePointValue()
        refillMonthCharts[ChartTypeFuel.MILEAGE_ADD.value]!![TankNumber.SECOND.value]!!.doAveragePointValue()
        refillMonthCharts[ChartTypeFuel.COST_AVERAGE.value]!![TankNumber.FIRST.value]!!.doAveragePointValue()
        refillMonthCharts[ChartTypeFuel.COST_AVERAGE.value]!![TankNumber.SECOND.value]!!.doAveragePointValue()
        refillMonthCharts[ChartTypeFuel.COST_AVERAGE.value]!![TankNumber.BOTH.value]!!.doAveragePointValue()
        refillMonthCharts[ChartTypeFuel.PRICE.value]!![TankNumber.FIRST.value]!!.doAveragePointValue()
        refillMonthCharts[ChartTypeFuel.PRICE.value]!![TankNumber.SECOND.value]!!.doAveragePointValue()

        // Derives per-month values for each tank. Consumption is UtilFuel.calcConsumption of
        // fueled volume and fueled distance. Trip cost is volume × average price ×
        // AppSett.calcTripCostCoefficient / distance, so volume 40, price 1.5 and distance 500
        // give 0.12 times the coefficient. Both are 0 when the distance is 0, and consumption is
        // also 0 when the volume is 0.
        var consumptionTemp: Float
        var volumeTemp: Float
        var milageTemp: Float
        var tripCostTemp: Float
        for (i in TankNumber.FIRST.value until TankNumber.BOTH.value) {
            for (d in refillMonthCharts[ChartTypeFuel.CONSUMPTION.value]!![i]!!.points.indices) {
                volumeTemp = refillMonthCharts[ChartTypeFuel.VOLUME_FUELED.value]!![i]!!.points[d].value
                milageTemp = refillMonthCharts[ChartTypeFuel.MILEAGE_FUELED.value]!![TankNumber.FIRST.value]!!.points[d].value
                consumptionTemp = if ((volumeTemp > 0) && (milageTemp > 0)) UtilFuel.calcConsumption(volumeTemp, milageTemp) else 0F
                refillMonthCharts[ChartTypeFuel.CONSUMPTION.value]!![i]!!.setPointValueForIndex(d, consumptionTemp)
                tripCostTemp = if (milageTemp > 0) volumeTemp * refillMonthCharts[ChartTypeFuel.PRICE.value]!![i]!!.points[d].value * AppSett.calcTripCostCoefficient / milageTemp else 0F
                refillMonthCharts[ChartTypeFuel.TRIP_COST.value]!![i]!!.setPointValueForIndex(d, tripCostTemp)
                // BOTH is filled while handling SECOND, when both tank values for bucket d are
                // already set, as their sum.
                if (i == TankNumber.SECOND.value) {
                    refillMonthCharts[ChartTypeFuel.CONSUMPTION.value]!![TankNumber.BOTH.value]!!.setPointValueForIndex(d, refillMonthCharts[ChartTypeFuel.CONSUMPTION.value]!![TankNumber.FIRST.value]!!.points[d].value + refillMonthCharts[ChartTypeFuel.CONSUMPTION.value]!![TankNumber.SECOND.value]!!.points[d].value)
                    refillMonthCharts[ChartTypeFuel.TRIP_COST.value]!![TankNumber.BOTH.value]!!.setPointValueForIndex(d, refillMonthCharts[ChartTypeFuel.TRIP_COST.value]!![TankNumber.FIRST.value]!!.points[d].value + refillMonthCharts[ChartTypeFuel.TRIP_COST.value]!![TankNumber.SECOND.value]!!.points[d].value)
                }
            }
        }
        ChartUtils.initAxis(refillMonthCharts[ChartTypeFuel.CONSUMPTION.value], ChartKind.FUEL_MONTH, deleteMiddleZero = true, deleteEndZero = true, deleteSameMiddle = true)
        ChartUtils.initAxis(refillMonthCharts[ChartTypeFuel.TRIP_COST.value], ChartKind.FUEL_MONTH, deleteMiddleZero = true, deleteEndZero = true, deleteSameMiddle = true)
        ChartUtils.initAxis(refillMonthCharts[ChartTypeFuel.COST_TOTAL.value], ChartKind.FUEL_MONTH, deleteMiddleZero = true, deleteEndZero = true, deleteSameMiddle = true)
        ChartUtils.initAxis(refillMonthCharts[ChartTypeFuel.VOLUME_FUELED.value], ChartKind.FUEL_MONTH, deleteMiddleZero = true, deleteEndZero = true, deleteSameMiddle = true)
        ChartUtils.initAxis(refillMonthCharts[ChartTypeFuel.VOLUME.value], ChartKind.FUEL_MONTH, deleteMiddleZero = true, deleteEndZero = true, deleteSameMiddle = false)
        ChartUtils.initAxis(refillMonthCharts[ChartTypeFuel.COST.value], ChartKind.FUEL_MONTH, deleteMiddleZero = true, deleteEndZero = true, deleteSameMiddle = false)
        ChartUtils.initAxis(refillMonthCharts[ChartTypeFuel.PRICE.value], ChartKind.FUEL_MONTH, deleteMiddleZero = true, deleteEndZero = true, deleteSameMiddle = true)
        ChartUtils.initAxis(refillMonthCharts[ChartTypeFuel.MILEAGE_ADD.value], ChartKind.FUEL_MONTH, deleteMiddleZero = true, deleteEndZero = true, deleteSameMiddle = true)
        ChartUtils.initAxis(refillMonthCharts[ChartTypeFuel.MILEAGE_TOTAL.value], ChartKind.FUEL_MONTH, deleteMiddleZero = true, deleteEndZero = true, deleteSameMiddle = false)
        ChartUtils.initAxis(refillMonthCharts[ChartTypeFuel.MILEAGE_FUELED.value], ChartKind.FUEL_MONTH, deleteMiddleZero = true, deleteEndZero = true, deleteSameMiddle = false)
        ChartUtils.initAxis(refillMonthCharts[ChartTypeFuel.COST_AVERAGE.value], ChartKind.FUEL_MONTH, deleteMiddleZero = true, deleteEndZero = true, deleteSameMiddle = true)
    }

    /**
     * Builds the year-level refill charts like the month level, but buckets start on January 1 and
     * step by year, and month here counts years.
     */
    private fun loadFuelYearData(context: Context) {

        val colorFull = intArrayOf(AppConst.colorFuel0, AppConst.colorFuel1, AppConst.colorFuel2)
        val colorFullLight = intArrayOf(AppConst.colorFuel0Light, AppConst.colorFuel1Light, AppConst.colorFuel2Light)
        refillYearCharts[ChartTypeFuel.CONSUMPTION.value] = arrayOfNulls(TankNumber.BOTH.size())
        refillYearCharts[ChartTypeFuel.TRIP_COST.value] = arrayOfNulls(TankNumber.BOTH.size())
        refillYearCharts[ChartTypeFuel.COST_TOTAL.value] = arrayOfNulls(TankNumber.BOTH.size())
        refillYearCharts[ChartTypeFuel.VOLUME_FUELED.value] = arrayOfNulls(TankNumber.BOTH.size())
        refillYearCharts[ChartTypeFuel.COST_AVERAGE.value] = arrayOfNulls(TankNumber.BOTH.size())
        refillYearCharts[ChartTypeFuel.VOLUME.value] = arrayOfNulls(TankNumber.BOTH.size())
        refillYearCharts[ChartTypeFuel.COST.value] = arrayOfNulls(TankNumber.BOTH.size() - 1)
        refillYearCharts[ChartTypeFuel.PRICE.value] = arrayOfNulls(TankNumber.BOTH.size() - 1)
        refillYearCharts[ChartTypeFuel.MILEAGE_ADD.value] = arrayOfNulls(TankNumber.BOTH.size() - 1)
        refillYearCharts[ChartTypeFuel.MILEAGE_TOTAL.value] = arrayOfNulls(1)
        refillYearCharts[ChartTypeFuel.MILEAGE_FUELED.value] = arrayOfNulls(1)
        run {
            var x = TankNumber.FIRST.value
            while (x <= TankNumber.BOTH.value) {
                refillYearCharts[ChartTypeFuel.CONSUMPTION.value]!![x] = ChartData(fuelTankTitles[x]!!, AppSett.unitConsumption, colorFull[x],
                        colorFullLight[x], AppConst.colorButton, dataEnable = x == 0 || FactoryVehicle.getCurrentVeh(context).isBiFuel)
                refillYearCharts[ChartTypeFuel.TRIP_COST.value]!![x] = ChartData(fuelTankTitles[x]!!, AppSett.unitTripCost, colorFull[x],
                        colorFullLight[x], AppConst.colorButton, dataEnable = x == 0 || FactoryVehicle.getCurrentVeh(context).isBiFuel)
                refillYearCharts[ChartTypeFuel.COST_TOTAL.value]!![x] = ChartData(fuelTankTitles[x]!!, AppSett.unitCurrency, colorFull[x],
                        colorFullLight[x], AppConst.colorButton, dataEnable = x == 0 || FactoryVehicle.getCurrentVeh(context).isBiFuel)
                refillYearCharts[ChartTypeFuel.VOLUME_FUELED.value]!![x] = ChartData(fuelTankTitles[x]!!, AppSett.unitVolume, colorFull[x],
                        colorFullLight[x], AppConst.colorButton, dataEnable = x == 0 || FactoryVehicle.getCurrentVeh(context).isBiFuel)
                refillYearCharts[ChartTypeFuel.COST_AVERAGE.value]!![x] = ChartData(fuelTankTitles[x]!!, AppSett.unitCurrency, colorFull[x],
                        colorFullLight[x], AppConst.colorButton, dataEnable = x == 0 || FactoryVehicle.getCurrentVeh(context).isBiFuel)
                refillYearCharts[ChartTypeFuel.VOLUME.value]!![x] = ChartData(fuelTankTitles[x]!!, AppSett.unitVolume, colorFull[x],
                        colorFullLight[x], AppConst.colorButton, dataEnable = x == 0 || FactoryVehicle.getCurrentVeh(context).isBiFuel)
                x++
            }
        }
        for (i in TankNumber.FIRST.value until TankNumber.BOTH.value) {
            refillYearCharts[ChartTypeFuel.COST.value]!![i] = ChartData(fuelTankTitles[i]!!, AppSett.unitCurrency, colorFull[i],
                    colorFullLight[i], AppConst.colorButton, dataEnable = i == 0 || FactoryVehicle.getCurrentVeh(context).isBiFuel)
            refillYearCharts[ChartTypeFuel.PRICE.value]!![i] = ChartData(fuelTankTitles[i]!!, AppSett.unitPrice, colorFull[i],
                    colorFullLight[i], AppConst.colorButton, dataEnable = i == 0 || FactoryVehicle.getCurrentVeh(context).isBiFuel)
            refillYearCharts[ChartTypeFuel.MILEAGE_ADD.value]!![i] = ChartData(fuelTankTitles[i]!!, AppSett.unitMileage, colorFull[i],
                    colorFullLight[i], AppConst.colorButton, dataEnable = i == 0 || FactoryVehicle.getCurrentVeh(context).isBiFuel)
        }
        refillYearCharts[ChartTypeFuel.MILEAGE_TOTAL.value]!![TankNumber.FIRST.value] = ChartData(fuelTankTitles[0]!!, AppSett.unitMileage, colorFull[0],
                colorFullLight[0], AppConst.colorButton, dataEnable = true)
        refillYearCharts[ChartTypeFuel.MILEAGE_FUELED.value]!![TankNumber.FIRST.value] = ChartData(fuelTankTitles[0]!!, AppSett.unitMileage, colorFull[0],
                colorFullLight[0], AppConst.colorButton, dataEnable = true)

        // mileLast holds the date of the previous refill that contributed distance, not a mileage.
        // It plays the role that time has in the month builder and is passed as the same argument
        // to getMiddleMileage.
        var month = 0
        var monthDiff: Int
        var ind = false
        var mileLast = 0
        // All three calendars are moved to January 1 of the first refill's year, so bucket 0
        // covers that whole year.
        val dateMin = UtilCalendar.getDate(refillMinDate)
        dateMin[Calendar.DATE] = 1
        dateMin[Calendar.MONTH] = 0
        val dateLoop = UtilCalendar.getDate(refillMinDate)
        dateLoop[Calendar.DATE] = 1
        dateLoop[Calendar.MONTH] = 0
        val dateLoopPeriod = UtilCalendar.getDate(refillMinDate)
        dateLoopPeriod[Calendar.DATE] = 1
        dateLoopPeriod[Calendar.MONTH] = 0
        var x = 0
        while (x < refillYearCount) {
            val date: Int = UtilCalendar.getDate(dateMin)
            for (i in TankNumber.FIRST.value..TankNumber.BOTH.value) {
                refillYearCharts[ChartTypeFuel.CONSUMPTION.value]!![i]!!.addPoint(0F, date)
                refillYearCharts[ChartTypeFuel.TRIP_COST.value]!![i]!!.addPoint(0F, date)
                refillYearCharts[ChartTypeFuel.COST_TOTAL.value]!![i]!!.addPoint(0F, date)
                refillYearCharts[ChartTypeFuel.VOLUME_FUELED.value]!![i]!!.addPoint(0F, date)
                refillYearCharts[ChartTypeFuel.COST_AVERAGE.value]!![i]!!.addPoint(0F, date)
                refillYearCharts[ChartTypeFuel.VOLUME.value]!![i]!!.addPoint(0F, date)
            }
            for (i in TankNumber.FIRST.value until TankNumber.BOTH.value) {
                refillYearCharts[ChartTypeFuel.COST.value]!![i]!!.addPoint(0F, date)
                refillYearCharts[ChartTypeFuel.PRICE.value]!![i]!!.addPoint(0F, date)
                refillYearCharts[ChartTypeFuel.MILEAGE_ADD.value]!![i]!!.addPoint(0F, date)
            }
            refillYearCharts[ChartTypeFuel.MILEAGE_TOTAL.value]!![TankNumber.FIRST.value]!!.addPoint(0F, date)
            refillYearCharts[ChartTypeFuel.MILEAGE_FUELED.value]!![TankNumber.FIRST.value]!!.addPoint(0F, date)
            dateMin.add(Calendar.YEAR, 1)
            x++
        }
        dateLoop.add(Calendar.YEAR, 1)
        for (i in refills.indices) {
            // calculateYearDiff drives the bucket walk, with the same forced step of 1 when the
            // refill lies past dateLoop but the difference reads 0.
            monthDiff = UtilCalendar.calculateYearDiff(dateLoop, refills[i].dateCalendar)
            if ( (refills[i].dateCalendar.timeInMillis > dateLoop.timeInMillis) && (monthDiff == 0) ) {
                monthDiff = 1
            }

            while (monthDiff >= 1) {
                month++
                dateLoop.add(Calendar.YEAR, 1)
                dateLoopPeriod.add(Calendar.YEAR, 1)
                monthDiff--
                ind = true
            }

            // Unlike the month level, tank routing here uses currentTank !== SECOND, so a BOTH
            // refill is booked on the first tank.
            if (refills[i].volume > 0) {
                if (refills[i].currentTank !== TankNumber.SECOND) {
                    refillYearCharts[ChartTypeFuel.COST.value]!![TankNumber.FIRST.value]!!.incPointValueForIndex(month, refills[i].cost)
                    refillYearCharts[ChartTypeFuel.COST_TOTAL.value]!![TankNumber.FIRST.value]!!.incPointValueForIndex(month, refills[i].cost)
                    refillYearCharts[ChartTypeFuel.VOLUME.value]!![TankNumber.FIRST.value]!!.incPointValueForIndex(month, refills[i].volume)
                    refillYearCharts[ChartTypeFuel.CONSUMPTION.value]!![TankNumber.FIRST.value]!!.incPointValueForIndex(month, refills[i].consumptions[TankNumber.FIRST.value])
                    refillYearCharts[ChartTypeFuel.COST_AVERAGE.value]!![TankNumber.FIRST.value]!!.incPointValueForIndex(month, refills[i].cost)
                } else {
                    refillYearCharts[ChartTypeFuel.COST.value]!![TankNumber.SECOND.value]!!.incPointValueForIndex(month, refills[i].cost)
                    refillYearCharts[ChartTypeFuel.COST_TOTAL.value]!![TankNumber.SECOND.value]!!.incPointValueForIndex(month, refills[i].cost)
                    refillYearCharts[ChartTypeFuel.VOLUME.value]!![TankNumber.SECOND.value]!!.incPointValueForIndex(month, refills[i].volume)
                    refillYearCharts[ChartTypeFuel.CONSUMPTION.value]!![TankNumber.SECOND.value]!!.incPointValueForIndex(month, refills[i].consumptions[TankNumber.SECOND.value])
                    refillYearCharts[ChartTypeFuel.COST_AVERAGE.value]!![TankNumber.SECOND.value]!!.incPointValueForIndex(month, refills[i].cost)
                }
                refillYearCharts[ChartTypeFuel.COST_TOTAL.value]!![TankNumber.BOTH.value]!!.incPointValueForIndex(month, refills[i].cost)
                refillYearCharts[ChartTypeFuel.VOLUME.value]!![TankNumber.BOTH.value]!!.incPointValueForIndex(month, refills[i].volume)
                refillYearCharts[ChartTypeFuel.COST_AVERAGE.value]!![TankNumber.BOTH.value]!!.incPointValueForIndex(month, refills[i].cost)
            }
            // PRICE follows the same routing, so a BOTH refill adds its price to the first tank's
            // yearly sum.
            if (refills[i].currentTank !== TankNumber.SECOND) {
                refillYearCharts[ChartTypeFuel.PRICE.value]!![TankNumber.FIRST.value]!!.incPointValueForIndex(month, refills[i].price)
            } else {
                refillYearCharts[ChartTypeFuel.PRICE.value]!![TankNumber.SECOND.value]!!.incPointValueForIndex(month, refills[i].price)
            }
            // Distance is booked on the first or second tank by the same rule. VOLUME_FUELED for
            // BOTH and MILEAGE_FUELED follow the month rules.
            if ( (refills[i].mileage > 0) && (refills[i].date > 0) && (refills[i].mileageAddRecalculated > 0) ) {
                if (refills[i].currentTank !== TankNumber.SECOND) {
                    refillYearCharts[ChartTypeFuel.MILEAGE_ADD.value]!![TankNumber.FIRST.value]!!.incPointValueForIndex(month, refills[i].mileageAddRecalculated.toFloat())
                    if (refills[i].consumptions[TankNumber.FIRST.value] > 0) {
                        refillYearCharts[ChartTypeFuel.VOLUME_FUELED.value]!![TankNumber.FIRST.value]!!.incPointValueForIndex(month, UtilFuel.calcVolume(refills[i].mileageAddRecalculated, refills[i].consumptions[TankNumber.FIRST.value]))
                    }
                } else {
                    refillYearCharts[ChartTypeFuel.MILEAGE_ADD.value]!![TankNumber.SECOND.value]!!.incPointValueForIndex(month, refills[i].mileageAddRecalculated.toFloat())
                    if (refills[i].consumptions[TankNumber.SECOND.value] > 0) {
                        refillYearCharts[ChartTypeFuel.VOLUME_FUELED.value]!![TankNumber.SECOND.value]!!.incPointValueForIndex(month, UtilFuel.calcVolume(refills[i].mileageAddRecalculated, refills[i].consumptions[TankNumber.SECOND.value]))
                    }
                }
                if (refills[i].consumptions[TankNumber.BOTH.value] > 0) {
                    refillYearCharts[ChartTypeFuel.VOLUME_FUELED.value]!![TankNumber.BOTH.value]!!.incPointValueForIndex(month, UtilFuel.calcVolume(refills[i].mileageAddRecalculated, refills[i].consumptions[TankNumber.BOTH.value]))
                }
                if ((refills[i].consumptions[TankNumber.FIRST.value] > 0) || (refills[i].consumptions[TankNumber.SECOND.value] > 0)) {
                    refillYearCharts[ChartTypeFuel.MILEAGE_FUELED.value]!![TankNumber.FIRST.value]!!.incPointValueForIndex(month, refills[i].mileageAddRecalculated.toFloat())
                }
                // Splits the distance across a year boundary as in the month builder: the result
                // of getMiddleMileage goes to the previous year and the rest to the current one.
                if (ind && (mileLast > 0)) {
                    val mileageCalcPeriod: Int = UtilExp.getMiddleMileage(0, mileLast, refills[i].mileageAddRecalculated, refills[i].date, UtilCalendar.getDate(dateLoopPeriod))
                    refillYearCharts[ChartTypeFuel.MILEAGE_TOTAL.value]!![TankNumber.FIRST.value]!!.incPointValueForIndex(month - 1, mileageCalcPeriod.toFloat())
                    refillYearCharts[ChartTypeFuel.MILEAGE_TOTAL.value]!![TankNumber.FIRST.value]!!.incPointValueForIndex(month, refills[i].mileageAddRecalculated - mileageCalcPeriod.toFloat())
                    ind = false
                } else {
                    refillYearCharts[ChartTypeFuel.MILEAGE_TOTAL.value]!![TankNumber.FIRST.value]!!.incPointValueForIndex(month, refills[i].mileageAddRecalculated.toFloat())
                }
                mileLast = refills[i].date
            }
        }
        // Averaging comes before the derived loop, which uses the averaged yearly PRICE.
        refillYearCharts[ChartTypeFuel.MILEAGE_ADD.value]!![TankNumber.FIRST.value]!!.doAveragePointValue()
        refillYearCharts[ChartTypeFuel.MILEAGE_ADD.value]!![TankNumber.SECOND.value]!!.doAveragePointValue()
        refillYearCharts[ChartTypeFuel.COST_AVERAGE.value]!![TankNumber.FIRST.value]!!.doAveragePointValue()
        refillYearCharts[ChartTypeFuel.COST_AVERAGE.value]!![TankNumber.SECOND.value]!!.doAveragePointValue()
        refillYearCharts[ChartTypeFuel.COST_AVERAGE.value]!![TankNumber.BOTH.value]!!.doAveragePointValue()
        refillYearCharts[ChartTypeFuel.PRICE.value]!![TankNumber.FIRST.value]!!.doAveragePointValue()
        refillYearCharts[ChartTypeFuel.PRICE.value]!![TankNumber.SECOND.value]!!.doAveragePointValue()
        var consumptionTemp: Float
        var volumeTemp: Float
        var tripCostTemp: Float
        var tempMileage: Float
        // Derives consumption and trip cost per year bucket the same way as the month builder,
        // with BOTH set as the sum when SECOND is reached.
        for (i in TankNumber.FIRST.value until TankNumber.BOTH.value) {
            for (d in refillYearCharts[ChartTypeFuel.CONSUMPTION.value]!![i]!!.points.indices) {
                volumeTemp = refillYearCharts[ChartTypeFuel.VOLUME_FUELED.value]!![i]!!.points[d].value
                tempMileage = refillYearCharts[ChartTypeFuel.MILEAGE_FUELED.value]!![TankNumber.FIRST.value]!!.points[d].value
                consumptionTemp = if ((volumeTemp > 0) && (tempMileage > 0)) UtilFuel.calcConsumption(volumeTemp, tempMileage) else 0F
                refillYearCharts[ChartTypeFuel.CONSUMPTION.value]!![i]!!.setPointValueForIndex(d, consumptionTemp)
                tripCostTemp = if (tempMileage > 0) volumeTemp * refillYearCharts[ChartTypeFuel.PRICE.value]!![i]!!.points[d].value * AppSett.calcTripCostCoefficient / tempMileage else 0F
                refillYearCharts[ChartTypeFuel.TRIP_COST.value]!![i]!!.setPointValueForIndex(d, tripCostTemp)
                if (i == TankNumber.SECOND.value) {
                    refillYearCharts[ChartTypeFuel.CONSUMPTION.value]!![TankNumber.BOTH.value]!!.setPointValueForIndex(d, refillYearCharts[ChartTypeFuel.CONSUMPTION.value]!![TankNumber.FIRST.value]!!.points[d].value + refillYearCharts[ChartTypeFuel.CONSUMPTION.value]!![TankNumber.SECOND.value]!!.points[d].value)
                    refillYearCharts[ChartTypeFuel.TRIP_COST.value]!![TankNumber.BOTH.value]!!.setPointValueForIndex(d, refillYearCharts[ChartTypeFuel.TRIP_COST.value]!![TankNumber.FIRST.value]!!.points[d].value + refillYearCharts[ChartTypeFuel.TRIP_COST.value]!![TankNumber.SECOND.value]!!.points[d].value)
                }
            }
        }
        // At year level, VOLUME and COST also use deleteSameMiddle = true, unlike the month level.
        ChartUtils.initAxis(refillYearCharts[ChartTypeFuel.CONSUMPTION.value], ChartKind.FUEL_YEAR, deleteMiddleZero = true, deleteEndZero = true, deleteSameMiddle = true)
        ChartUtils.initAxis(refillYearCharts[ChartTypeFuel.TRIP_COST.value], ChartKind.FUEL_YEAR, deleteMiddleZero = true, deleteEndZero = true, deleteSameMiddle = true)
        ChartUtils.initAxis(refillYearCharts[ChartTypeFuel.COST_TOTAL.value], ChartKind.FUEL_YEAR, deleteMiddleZero = true, deleteEndZero = true, deleteSameMiddle = true)
        ChartUtils.initAxis(refillYearCharts[ChartTypeFuel.VOLUME_FUELED.value], ChartKind.FUEL_YEAR, deleteMiddleZero = true, deleteEndZero = true, deleteSameMiddle = true)
        ChartUtils.initAxis(refillYearCharts[ChartTypeFuel.VOLUME.value], ChartKind.FUEL_YEAR, deleteMiddleZero = true, deleteEndZero = true, deleteSameMiddle = true)
        ChartUtils.initAxis(refillYearCharts[ChartTypeFuel.COST.value], ChartKind.FUEL_YEAR, deleteMiddleZero = true, deleteEndZero = true, deleteSameMiddle = true)
        ChartUtils.initAxis(refillYearCharts[ChartTypeFuel.PRICE.value], ChartKind.FUEL_YEAR, deleteMiddleZero = true, deleteEndZero = true, deleteSameMiddle = true)
        ChartUtils.initAxis(refillYearCharts[ChartTypeFuel.MILEAGE_ADD.value], ChartKind.FUEL_YEAR, deleteMiddleZero = true, deleteEndZero = true, deleteSameMiddle = false)
        ChartUtils.initAxis(refillYearCharts[ChartTypeFuel.MILEAGE_TOTAL.value], ChartKind.FUEL_YEAR, deleteMiddleZero = true, deleteEndZero = true, deleteSameMiddle = false)
        ChartUtils.initAxis(refillYearCharts[ChartTypeFuel.MILEAGE_FUELED.value], ChartKind.FUEL_YEAR, deleteMiddleZero = true, deleteEndZero = true, deleteSameMiddle = false)
        ChartUtils.initAxis(refillYearCharts[ChartTypeFuel.COST_AVERAGE.value], ChartKind.FUEL_YEAR, deleteMiddleZero = true, deleteEndZero = true, deleteSameMiddle = true)
    }
}
