/*
 * Builds a refill report for the current vehicle over a date range, both as totals for the whole
 * range and as a run of back-to-back periods of a day, week, month, three months or year. create
 * stores the context, range, step code and sort order, and must run first. calc then sizes the
 * per-period arrays, builds the period dates, and fills the range totals and then the per-period
 * rows. Both passes query refills per tank through FactoryRefill and hand each result to a new
 * CalcFuel. Its stat values are copied into arrays indexed by the tank's value, and the public
 * arrays are read after calc.
 */
package kb2.soft.carexpenses.common

import android.content.Context
import java.util.Calendar
import kb2.soft.carexpenses.common.fuel.CalcFuel
import kb2.soft.carexpenses.common.fuel.TankNumber
import kb2.soft.carexpenses.obj.refill.FactoryRefill
import kb2.soft.carexpenses.obj.refill.ItemRefill
import kb2.soft.carexpenses.obj.vehicle.FactoryVehicle
import kb2.soft.carexpenses.tool.roundAndConvertToInt
import kb2.soft.carexpenses.tool.UtilCalendar
import kb2.soft.carexpenses.tool.UtilString

class CalcReport {

    private lateinit var context: Context

    private var stepCode: Int = 0      // 0 - year
    // 1 - 3 months starting from initial date
    // 2 - month
    // 3 - 7 days starting from initial date
    // 4 - day
    private var sortUpNotDown = false

    /**
     * Replaced by a new CalcFuel for every query in calcPeriod and calcIntervals, so after calc it
     * holds the one built for the second tank's last period.
     */
    private var reportCalc: CalcFuel? = null

    /**
     * For each tank row, each period's average consumption as a whole percentage of that tank's
     * highest period average, written at the end of calcIntervals.
     */
    lateinit var reportPart: Array<IntArray>

    /**
     * Number of periods; calc allocates every per-period array and both date arrays with this
     * length.
     */
    var reportStepCount: Int = 0

    /**
     * These per-period arrays have three rows, but only the rows at the two tanks' values are
     * written; each column is one period, in the same order as reportStartDate.
     */
    lateinit var reportVolMil: Array<FloatArray>
    lateinit var reportCost: Array<FloatArray>
    lateinit var reportCount: Array<IntArray>
    lateinit var reportMileage: Array<IntArray>
    lateinit var reportVolume: Array<FloatArray>

    /**
     * Nullable only until initPeriods fills every slot; calcIntervals dereferences them with !!,
     * so initPeriods must run before it.
     */
    lateinit var reportStartDate: Array<Calendar?>
    lateinit var reportEndDate: Array<Calendar?>
    /**
     * Whole-range totals indexed by tank value, so each tank's value must be 0 or 1 to fit these
     * two-slot arrays.
     */
    var reportFullVolMil = FloatArray(2)
    /**
     * Distance from the lowest first-found mileage to the highest last mileage across both tanks,
     * set at the end of calcPeriod.
     */
    var reportFullMileage: Int = 0
    var reportFullVolume = FloatArray(2)
    var reportFullCost = FloatArray(2)
    var reportFullVolCost = FloatArray(2)
    var reportFullCount = IntArray(2)

    /**
     * Set only by create; calc reads them, and because they are lateinit, calling calc before
     * create throws.
     */
    private lateinit var reportFullStartDate: Calendar
    private lateinit var reportFullEndDate: Calendar


    /**
     * Stores the settings and returns this so that calc can be chained; it computes nothing, and
     * the lateinit result arrays stay unset until calc runs.
     */
    fun create(
        context: Context,
        first_date: Calendar, final_date: Calendar,
        stepCode: Int,
        sort_up_not_down: Boolean
    ): CalcReport {
        this.context = context
        reportFullStartDate = first_date
        reportFullEndDate = final_date
        this.stepCode = stepCode
        sortUpNotDown = sort_up_not_down

        return this
    }

    fun calc() {

        // 0 - year
        // 1 - 3 months starting from initial date
        // 2 - month
        // 3 - 7 days starting from initial date
        // 4 - day
        // len in days

        val len: Int = UtilCalendar.calculateDayDiff(reportFullStartDate, reportFullEndDate)
        // Counts periods from the day difference len. For months, len = 45 gives 45 / 30.4 = 1.48,
        // truncated to 1, plus 1 makes 2, and 2 * 30.4 = 60.8 is not below 45, so there are two
        // periods. For weeks, len = 20 gives 20 / 7 = 2, plus 1 makes 3. A step code outside 0 to
        // 4 gives one period.
        reportStepCount =
            when (stepCode) {
                // days
                4 -> (1).plus(len)
                // weeks
                3 -> {
                    val result = (len / 7).plus(1)
                    if (result * 7 < len)
                        result.plus(1)
                    else
                        result
                }
                // month
                2 -> {
                    val result = len.div(30.4).toInt().plus(1)
                    if (result * 30.4 < len)
                        result.plus(1)
                    else
                        result
                }
                // 3 months
                1 -> {
                    val result = (len / (3 * 30.4)).toInt().plus(1)
                    if (result * 3 * 30.4 < len)
                        result.plus(1)
                    else
                        result
                }
                // years
                0 -> {
                    val result = (len / (12 * 30.4)).toInt().plus(1)
                    if (result * 12 * 30.4 < len)
                        result.plus(1)
                    else
                        result
                }

                else -> 1
            }
        // Every call to calc rebuilds these arrays, so earlier results are dropped. The three
        // steps below run in this order because calcIntervals reads the dates that initPeriods
        // writes.
        reportStartDate = arrayOfNulls(reportStepCount)
        reportEndDate = arrayOfNulls(reportStepCount)
        reportMileage = Array(3) { IntArray(reportStepCount) }
        reportVolume = Array(3) { FloatArray(reportStepCount) }
        reportCost = Array(3) { FloatArray(reportStepCount) }
        reportVolMil = Array(3) { FloatArray(reportStepCount) }
        reportCount = Array(3) { IntArray(reportStepCount) }
        reportPart = Array(3) { IntArray(reportStepCount) }
        initPeriods()
        calcPeriod()
        calcIntervals()
    }

    /**
     * Periods are built forward from the start date, and each one begins the day after the
     * previous one ends, so a refill on a boundary day is counted once.
     */
    private fun initPeriods() {
        // Two separate copies, so advancing calEnd never moves calStart or the caller's start
        // date.
        var calStart: Calendar = UtilCalendar.duplicateCalendar(reportFullStartDate)
        var calEnd: Calendar = UtilCalendar.duplicateCalendar(reportFullStartDate)


        var i = 0
        while (i < reportStepCount) {

            // Calendar.add carries over month and year ends, so a month step from the 31st lands
            // on the last day of a shorter month.
            when (stepCode) {
                // days
                4 -> calEnd.add(Calendar.DAY_OF_MONTH, 1)
                // weeks
                3 -> calEnd.add(Calendar.DAY_OF_MONTH, 7)
                // month
                2 -> calEnd.add(Calendar.MONTH, 1)
                // 3 months
                1 -> calEnd.add(Calendar.MONTH, 3)
                // years
                0 -> calEnd.add(Calendar.YEAR, 1)
            }
            // Clamps the period end so that it never passes the range end.
            if (calEnd.timeInMillis > reportFullEndDate.timeInMillis)
                calEnd = UtilCalendar.duplicateCalendar(reportFullEndDate)

            // With sortUpNotDown false the slots fill from the back, so index 0 holds the latest
            // period; with it true, index 0 holds the earliest.
            reportStartDate[if (sortUpNotDown) i else reportStepCount - i - 1] =
                UtilCalendar.duplicateCalendar(
                    calStart
                )
            // The stored end is one day before the next period's start. For a week step from day
            // 1, calEnd moves to day 8, so this period runs from day 1 to day 7 and the next one
            // starts on day 8.
            reportEndDate[if (sortUpNotDown) i else reportStepCount - i - 1] =
                UtilCalendar.duplicateCalendar(
                    calEnd
                ).apply { add(Calendar.DAY_OF_MONTH, -1) }
            calStart = UtilCalendar.duplicateCalendar(calEnd)

            i++
        }

        // The final period (index i - 1 when ascending, 0 when descending) ends on the range end
        // date itself rather than a day before, so that day is included; this slot holds the same
        // Calendar object as reportFullEndDate, not a copy.
        reportEndDate[if (sortUpNotDown) i - 1 else 0] = reportFullEndDate
    }

    /**
     * Computes whole-range totals per tank with one query each, then sets reportFullMileage from
     * the combined mileage span of both tanks.
     */
    private fun calcPeriod() {
        val longList = listOf(TankNumber.FIRST, TankNumber.SECOND)
        var initial = 0
        var final = 0
        for (tank in longList) {
                var yyyyMMdd_str_start = ""
                // Builds yyyyMMdd text. MONTH is zero-based, so March (2) becomes "03", and day 5
                // becomes "05". Zero-padding keeps the strings the same length for four-digit
                // years, so text comparison in the query follows date order.
                yyyyMMdd_str_start =
                    reportFullStartDate.get(Calendar.YEAR).toString() +
                            UtilString.correctLengthBefore(
                                Integer.toString(
                                    reportFullStartDate.get(
                                        Calendar.MONTH
                                    ) + 1
                                ), 2, "0"
                            ) +
                            UtilString.correctLengthBefore(
                                Integer.toString(
                                    reportFullStartDate.get(
                                        Calendar.DAY_OF_MONTH
                                    )
                                ), 2, "0"
                            )

                var yyyyMMdd_str_stop = ""
                yyyyMMdd_str_stop =
                    reportFullEndDate.get(Calendar.YEAR).toString() +
                            UtilString.correctLengthBefore(
                                Integer.toString(
                                    reportFullEndDate.get(
                                        Calendar.MONTH
                                    ) + 1
                                ), 2, "0"
                            ) +
                            UtilString.correctLengthBefore(
                                Integer.toString(
                                    reportFullEndDate.get(
                                        Calendar.DAY_OF_MONTH
                                    )
                                ), 2, "0"
                            )

                val lsConditionValues = ArrayList<String>()

                // The bind values fill the placeholders in order: vehicle id, start, stop, the
                // tank's value, and 2 as a second accepted current_tank value, so refills with
                // current_tank 2 are counted for both tanks.
                lsConditionValues.add(FactoryVehicle.getCurrentVeh(context).id.toString())
                lsConditionValues.add(yyyyMMdd_str_start)
                lsConditionValues.add(yyyyMMdd_str_stop)
                lsConditionValues.add(tank.value.toString())
                lsConditionValues.add(2.toString())

                var list: List<ItemRefill>
                // Sorted by date, then mileage, then _id, so refills with the same day and mileage
                // reach CalcFuel in a fixed order.
                list = FactoryRefill.getFilteredSorted(
                    context, "date,mileage,_id",
                    "vehicle=?  AND date>=? AND date<=? AND ( current_tank =? OR current_tank =? ) ",
                    lsConditionValues.toTypedArray()
                )

                reportCalc = CalcFuel(context)
                reportCalc!!.create(
                    list,
                    tank
                )
                reportCalc!!.calculate(true, false)
                // The first tank sets the mileage span; the second can only widen it below.
                if (tank == TankNumber.FIRST) {
                    initial = reportCalc!!.stat.mileageFirstFounded
                    final = reportCalc!!.stat.mileageLast
                }
                // A tank without refills in the period has no readings (0) and takes no part.
                if (tank == TankNumber.SECOND && reportCalc!!.stat.mileageFirstFounded > 0) {
                    // Takes the second tank's first reading when the first tank had none (initial
                    // 0) or when it is lower. If the first tank spans 1000 to 1500 and the second
                    // spans 900 to 1600, the result is initial 900 and final 1600.
                    if (initial == 0 || reportCalc!!.stat.mileageFirstFounded < initial)
                        initial = reportCalc!!.stat.mileageFirstFounded;
                    if (reportCalc!!.stat.mileageLast > final)
                        final = reportCalc!!.stat.mileageLast
                }
                if (tank == TankNumber.FIRST) {
                    reportFullMileage = (reportCalc!!.stat.mileageSum)
                }
            // Stored per tank at index tank.value.
            reportFullVolume[tank.value] = reportCalc!!.stat.volumeSum
            reportFullCost[tank.value] = reportCalc!!.stat.costSum
            reportFullVolMil[tank.value] = reportCalc!!.stat.consumptionAverage
            reportFullVolCost[tank.value] = reportCalc!!.stat.priceAverage
            reportFullCount[tank.value] = reportCalc!!.refills.size
        }
        // From the example above, 1600 - 900 = 700. If neither tank had refills, both values stay
        // 0 and the mileage is 0.
        reportFullMileage = final - initial
    }

    /**
     * Runs one query and one CalcFuel pass per tank and period, filling column i of that tank's
     * row, then scales the row's consumption into reportPart.
     */
    private fun calcIntervals() {
        val longList = listOf(TankNumber.FIRST, TankNumber.SECOND)
            for (tank in longList) {
                var maxFound = 0.0f
                for (i in 0 until reportStepCount) {
                    // Uses the same yyyyMMdd format and bind values as calcPeriod, but with this
                    // period's own dates, and sorts without _id.
                    var yyyyMMdd_str_start = ""
                    yyyyMMdd_str_start =
                        reportStartDate[i]!!.get(Calendar.YEAR).toString() +
                                UtilString.correctLengthBefore(
                                    Integer.toString(
                                        reportStartDate[i]!!.get(
                                            Calendar.MONTH
                                        ) + 1
                                    ), 2, "0"
                                ) +
                                UtilString.correctLengthBefore(
                                    Integer.toString(
                                        reportStartDate[i]!!.get(
                                            Calendar.DAY_OF_MONTH
                                        )
                                    ), 2, "0"
                                )

                    var yyyyMMdd_str_stop = ""
                    yyyyMMdd_str_stop =
                        reportEndDate[i]!!.get(Calendar.YEAR).toString() +
                                UtilString.correctLengthBefore(
                                    Integer.toString(
                                        reportEndDate[i]!!.get(
                                            Calendar.MONTH
                                        ) + 1
                                    ), 2, "0"
                                ) +
                                UtilString.correctLengthBefore(
                                    Integer.toString(
                                        reportEndDate[i]!!.get(
                                            Calendar.DAY_OF_MONTH
                                        )
                                    ), 2, "0"
                                )

                    val lsConditionValues = ArrayList<String>()

                    lsConditionValues.add(FactoryVehicle.getCurrentVeh(context).id.toString())
                    lsConditionValues.add(yyyyMMdd_str_start)
                    lsConditionValues.add(yyyyMMdd_str_stop)
                    lsConditionValues.add(tank.value.toString())
                    lsConditionValues.add(2.toString())

                    var list: List<ItemRefill>
                    list = FactoryRefill.getFilteredSorted(
                        context, "date,mileage",
                        "vehicle=?  AND date>=? AND date<=? AND ( current_tank =? OR current_tank =? ) ",
                        lsConditionValues.toTypedArray()
                    )

                    reportCalc = CalcFuel(context)
                    reportCalc!!.create(
                        list,
                        tank
                    )
                    reportCalc!!.calculate(true, false)

                    reportVolMil[tank.value][i] = reportCalc!!.stat.consumptionAverage;
                    // maxFound starts at 0, so only positive averages can raise it.
                    if (maxFound < reportCalc!!.stat.consumptionAverage)
                        maxFound = reportCalc!!.stat.consumptionAverage

                    reportCount[tank.value][i] = reportCalc!!.refills.size
                    reportMileage[tank.value][i] = reportCalc!!.stat.mileageSum

                    reportVolume[tank.value][i] = reportCalc!!.stat.volumeSum
                    reportCost[tank.value][i] = reportCalc!!.stat.costSum
                }
                // This second pass needs maxFound from the whole row. Averages of 6.0 and 8.0 give
                // maxFound 8.0, so the parts are 75 and 100. If no average is above 0, the divisor
                // falls back to 1, which avoids dividing by zero.
                for (i in 0 until reportStepCount) {
                    reportPart[tank.value][i] = roundAndConvertToInt(
                        reportVolMil[tank.value][i]
                            * 100 / (if (maxFound > 0.0f) maxFound else 1.0f)
                    )
                }
            }
    }

}
