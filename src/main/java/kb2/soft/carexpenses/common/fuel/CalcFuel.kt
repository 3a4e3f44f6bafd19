/*
 * Computes fuel statistics for one tank of the current vehicle from a refill list processed in
 * list order: per-segment consumption, trip cost and daily rates, totals, extremes, remaining fuel
 * and range predictions. Rows whose mark compares at or above CHECKPOINT_DM (called
 * checkpoint-level below) bound the segments. A caller runs create, then calculate, and may then
 * run refillDatabase; createBiAnalyse instead merges two calculated objects, one per tank.
 * calculate assigns stages, walks the rows, then derives dates, range averages and remaining
 * volume in that order, because each step reads what the previous one wrote into stat. stat only
 * accumulates, so a second run on the same stat adds the counts again.
 */
package kb2.soft.carexpenses.common.fuel

import android.content.Context
import android.util.Log
import java.util.Calendar
import kb2.soft.carexpenses.common.AddData
import kb2.soft.carexpenses.common.AppSett
import kb2.soft.carexpenses.obj.expense.FactoryExpense
import kb2.soft.carexpenses.obj.fueltype.FactoryFuelType
import kb2.soft.carexpenses.obj.refill.ItemRefill
import kb2.soft.carexpenses.obj.vehicle.FactoryVehicle
import kb2.soft.carexpenses.tool.UtilCalendar
import kotlin.math.max

/**
 * Holds the refill list and per-fuel-type prices as mutable state beside the constructor
 * properties. As a data class, equality, hashCode and copy consider only context and stat, so two
 * instances with different refills can compare equal, and a copy refers to the same stat object as
 * the original.
 */
data class CalcFuel(private val context: Context, val stat: StatFuel = StatFuel()) {

    /**
     * Tank this run computes. create sets it. It picks the vehicle's tank volume and rest, decides
     * which rows belong to the tank, and chooses the consumption slot refillDatabase writes; a
     * BOTH run writes no slot there.
     */
    private var tankNumber: TankNumber = TankNumber.FIRST
    /**
     * Rows in the order given to create. calculate may append a virtual row and removes it again.
     * Indexes into this list are kept in stat: first and last checkpoint-level row, last row with
     * volume, and stage bounds.
     */
    var refills: MutableList<ItemRefill> = ArrayList()
    /**
     * Latest price seen per fuel-type id, filled by calculateLast and written back by
     * refillDatabase. The id is the array index, so it has to lie in 0 to 49. A slot left at 0 is
     * never written back.
     */
    private val lastPrice = FloatArray(50)

    /**
     * Copies the list, so later appends and removals by calculate leave the caller's list alone,
     * then pushes the attributes of rows dated after AddData.lastDate into AddData.
     * AddData.lastDate is not advanced inside the loop, so each qualifying row overwrites the
     * previous one and the last qualifying row in list order wins. lastPrice only changes for a
     * positive price. Returns this so the call can be chained with calculate.
     */
    fun create(refillList: List<ItemRefill>, tank: TankNumber): CalcFuel {
        tankNumber = tank
        refills = refillList.toMutableList()
        for (refill in refills) {
            if (refill.date > AddData.lastDate) {
                AddData.lastRefillMark = refill.mark
                AddData.lastRefillIsFull = refill.fullTank
                AddData.lastRefillIsCheckpoint = refill.checkpoint
                AddData.lastRefillIdFuelType = refill.idFuelType
                AddData.lastRefillUsedTank = refill.usedTank
                if (refill.price > 0) AddData.lastPrice = refill.price
            }
        }
        return this
    }

    /**
     * Minimum where a negative first value means no minimum yet and a zero second value is
     * ignored: (-1, 5) gives 5, (3, 0) gives 3, (3, 5) gives 3. (-1, 0) keeps -1. A first value of
     * exactly 0 is not treated as unset, so (0, 5) gives 0.
     */
    private fun minNotZero(v1: Float, v2: Float): Float {
        return if (v1 < 0 && v2 > 0) v2 else if (v2 == 0f) v1 else kotlin.math.min(v1, v2)
    }

    /**
     * Int form of the same rule, used for mileage steps: (-1, 120) gives 120, (300, 0) keeps 300,
     * and (-1, 0) keeps -1.
     */
    private fun minNotZero(v1: Int, v2: Int): Int {
        return if (v1 < 0 && v2 > 0) v2 else if (v2 == 0) v1 else kotlin.math.min(v1, v2)
    }

    /**
     * Merges two objects already calculated for the first tank (c0) and the second tank (c1) into
     * this one. Row i of this list is paired with row i of c0 and c1, so all three lists must have
     * the same length and order. Counts are added, and volume and cost averages are weighted by
     * rows with volume. The rest, prediction and latest-refill fields come from the tank chosen by
     * tankMain and remaining mileage. Several extremes compare this object's own stat with c1's,
     * so whatever this stat already holds takes c0's place there.
     */
    fun createBiAnalyse(c0: CalcFuel, c1: CalcFuel): CalcFuel {
        stat.countMark = c0.stat.countMark + c1.stat.countMark
        stat.countRefill = c0.stat.countRefill + c1.stat.countRefill
        stat.countFilledFullTank = c0.stat.countFilledFullTank + c1.stat.countFilledFullTank
        stat.countFilledWithVolumeRest = c0.stat.countFilledWithVolumeRest + c1.stat.countFilledWithVolumeRest
        // Extremes for the combined figures are rebuilt from the rows below; -1 marks both
        // minimums as unset for minNotZero.
        stat.consumptionMax = 0f
        stat.consumptionMin = -1f
        stat.tripCostMax = 0f
        stat.tripCostMin = -1f
        // The last two distinct combined values seen, so a diff can be taken against the previous
        // different value rather than against an equal repeat.
        var consumptionWas1 = 0f
        var consumptionWas2 = 0f
        var tripCostWas1 = 0f
        var tripCostWas2 = 0f
        for (i in 0 until refills.size) {
            //double biFuel
            refills[i].consumptions[TankNumber.FIRST.value] = c0.refills[i].consumptions[TankNumber.FIRST.value]
            refills[i].consumptions[TankNumber.SECOND.value] = c1.refills[i].consumptions[TankNumber.SECOND.value]
            // The BOTH slot is the plain sum of the two tank slots, even when one of them is 0,
            // while the combined value used for the statistics below needs both to be positive.
            refills[i].consumptions[TankNumber.BOTH.value] = refills[i].consumptions[TankNumber.FIRST.value] + refills[i].consumptions[TankNumber.SECOND.value]
            //double biFuel

            val consumption = if (c0.refills[i].consumptions[TankNumber.FIRST.value] > 0 && c1.refills[i].consumptions[TankNumber.SECOND.value] > 0)
                c0.refills[i].consumptions[TankNumber.FIRST.value] + c1.refills[i].consumptions[TankNumber.SECOND.value] else 0f

            // With combined values 8, 9, 9 the diff goes 8 (against the starting 0), then 1. For
            // the repeated 9, the older distinct value 8 is first restored into consumptionWas2,
            // so the diff stays 1 instead of dropping to 0.
            if (consumption > 0) {
                if (consumptionWas2 == consumption) consumptionWas2 = consumptionWas1
                stat.consumptionMax = max(stat.consumptionMax, consumption)
                stat.consumptionMin = minNotZero(stat.consumptionMin, consumption)
                stat.consumptionDiff = consumption - consumptionWas2
                stat.consumptionLast = consumption
                if (consumptionWas2 != consumption) {
                    consumptionWas1 = consumptionWas2
                    consumptionWas2 = consumption
                }
            }

            //double biFuel
            refills[i].tripCosts[TankNumber.FIRST.value] = c0.refills[i].tripCosts[TankNumber.FIRST.value]
            refills[i].tripCosts[TankNumber.SECOND.value] = c1.refills[i].tripCosts[TankNumber.SECOND.value]
            refills[i].tripCosts[TankNumber.BOTH.value] = refills[i].tripCosts[TankNumber.FIRST.value] + refills[i].tripCosts[TankNumber.SECOND.value]
            //double biFuel

            val tripCost = if (c0.refills[i].tripCosts[TankNumber.FIRST.value] > 0 && c1.refills[i].tripCosts[TankNumber.SECOND.value] > 0)
                c0.refills[i].tripCosts[TankNumber.FIRST.value] + c1.refills[i].tripCosts[TankNumber.SECOND.value] else 0f

            // Trip cost follows the same rule: a combined value only when both tanks have one, and
            // a diff against the last different value.
            if (tripCost > 0) {
                if (tripCostWas2 == tripCost) tripCostWas2 = tripCostWas1
                stat.tripCostMax = max(stat.tripCostMax, tripCost)
                stat.tripCostMin = minNotZero(stat.tripCostMin, tripCost)
                stat.tripCostDiff = tripCost - tripCostWas2
                stat.tripCostLast = tripCost
                if (tripCostWas2 != tripCost) {
                    tripCostWas1 = tripCostWas2
                    tripCostWas2 = tripCost
                }
            }
        }
        //*******************************************
        stat.volumeSum = c0.stat.volumeSum + c1.stat.volumeSum
        // Weighted by each side's count of rows with volume: averages 40 over 3 rows and 20 over 1
        // row give (120 + 20) / 4 = 35. With no volume rows on either side the average is 0.
        stat.volumeAverage = if (c0.stat.countFilledWithVolume + c1.stat.countFilledWithVolume > 0)
            (c0.stat.volumeAverage * c0.stat.countFilledWithVolume
                    + c1.stat.volumeAverage * c1.stat.countFilledWithVolume) / (c0.stat.countFilledWithVolume + c1.stat.countFilledWithVolume)
            else 0f
        // From here on the maximums and minimums compare this object's current stat with c1's.
        // They use plain min, so a zero on either side becomes the minimum.
        stat.volumeMax = max(stat.volumeMax, c1.stat.volumeMax)
        stat.volumeMin = kotlin.math.min(stat.volumeMin, c1.stat.volumeMin)
        stat.costSum = c0.stat.costSum + c1.stat.costSum
        stat.costAverage = if (c0.stat.countFilledWithVolume + c1.stat.countFilledWithVolume > 0)
            (c0.stat.costAverage * c0.stat.countFilledWithVolume
                    + c1.stat.costAverage * c1.stat.countFilledWithVolume) / (c0.stat.countFilledWithVolume + c1.stat.countFilledWithVolume)
            else 0f
        stat.costMax = max(stat.costMax, c1.stat.costMax)
        stat.costMin = kotlin.math.min(stat.costMin, c1.stat.costMin)
        // Keeps the longer of the two mileage spans rather than adding them.
        if (c1.stat.mileageSum > stat.mileageSum) stat.mileageSum = c1.stat.mileageSum
        // Weighted by intervals, which is rows with mileage minus one on each side. c0 with
        // average 500 over 5 rows (4 intervals) and c1 with average 400 over 3 rows (2 intervals)
        // give (2000 + 800) / 6, about 466.7.
        stat.mileageAverage = if (c0.stat.countRefillWithMileage - 1 + c1.stat.countRefillWithMileage - 1 > 0)
            (c0.stat.mileageAverage * (c0.stat.countRefillWithMileage - 1)
                    + c1.stat.mileageAverage * (c1.stat.countRefillWithMileage - 1)) / (c0.stat.countRefillWithMileage - 1 + c1.stat.countRefillWithMileage - 1)
            else 0f
        stat.mileageMax = max(stat.mileageMax, c1.stat.mileageMax)
        stat.mileageMin = kotlin.math.min(stat.mileageMin, c1.stat.mileageMin)
        // Overall price per volume unit from the merged sums; 0 when either sum is 0.
        if (stat.volumeSum > 0 && stat.costSum > 0) stat.priceAverage = stat.costSum / stat.volumeSum else stat.priceAverage = 0f
        stat.priceMax = max(stat.priceMax, c1.stat.priceMax)
        stat.priceMin = kotlin.math.min(stat.priceMin, c1.stat.priceMin)
        // Combined consumption divides the summed burned volume of both clear ranges by the widest
        // span they cover: the earliest non-zero first mileage up to the latest non-zero last
        // mileage.
        if (c0.stat.volumeSumClear + c1.stat.volumeSumClear > 0f && c0.stat.mileageSumClear + c1.stat.mileageSumClear > 0) {
            val mileageFirstClear = c0.stat.mileageFirstClear
            // && binds tighter than ||, so c1's first mileage is taken when it is a smaller
            // non-zero value or when c0 has none. c0 1000 and c1 800 give 800, c0 0 and c1 800
            // give 800, c0 1000 and c1 0 give 1000.
            val mileageFirstClear1 = if (c1.stat.mileageFirstClear < mileageFirstClear && c1.stat.mileageFirstClear != 0 || mileageFirstClear == 0) c1.stat.mileageFirstClear else mileageFirstClear
            val mileageLastClear = c0.stat.mileageLastClear
            // Mirror rule for the end: the larger non-zero last mileage, or c1's value when c0 has
            // none.
            val mileageLastClear1 = if (c1.stat.mileageLastClear > mileageLastClear && c1.stat.mileageLastClear != 0 || mileageLastClear == 0) c1.stat.mileageLastClear else mileageLastClear
            val mileageDiff = mileageLastClear1 - mileageFirstClear1
            stat.consumptionAverage = UtilFuel.calcConsumption(
                    c0.stat.volumeSumClear + c1.stat.volumeSumClear,
                    mileageDiff * FactoryVehicle.getCurrentVeh(context).mileageCoef
            )
        } else stat.consumptionAverage = 0f
        // Divides by this object's dateFullDiff as it stands at this point; widening it to c1's
        // day span happens only at the end of the method.
        stat.volumePerDayAverage = if (c0.stat.volumeSumClear + c1.stat.volumeSumClear > 0 && stat.dateFullDiff != 0)
            (c0.stat.volumeSumClear + c1.stat.volumeSumClear) / stat.dateFullDiff else 0f
        stat.volumePerDayMax = max(stat.volumePerDayMax, c1.stat.volumePerDayMax)
        stat.volumePerDayMin = kotlin.math.min(stat.volumePerDayMin, c1.stat.volumePerDayMin)
        if (c1.stat.mileagePerDayLast > stat.mileagePerDayLast) stat.mileagePerDayLast = c1.stat.mileagePerDayLast
        // Both operands are Int, so the division truncates before toFloat: 1000 over 3 days gives
        // 333.0. Without a positive summed mileage and a non-zero day span, it falls back to the
        // last daily mileage.
        stat.mileagePerDayAverage = if (c0.stat.mileageSumClear + c1.stat.mileageSumClear > 0 && stat.dateFullDiff != 0)
            ((c0.stat.mileageSumClear + c1.stat.mileageSumClear) / stat.dateFullDiff).toFloat() else stat.mileagePerDayLast
        stat.mileagePerDayMax = max(stat.mileagePerDayMax, c1.stat.mileagePerDayMax)
        stat.mileagePerDayMin = kotlin.math.min(stat.mileagePerDayMin, c1.stat.mileagePerDayMin)
        // Adds the two tanks' trip costs. Each side falls back to its last trip cost when its
        // average is 0.
        stat.tripCostAverage = (if (c0.stat.tripCostAverage > 0f) c0.stat.tripCostAverage else c0.stat.tripCostLast)+
                (if (c1.stat.tripCostAverage > 0f) c1.stat.tripCostAverage else c1.stat.tripCostLast)

        // The earlier of the two first checkpoint days.
        stat.dayFirst = if (c0.stat.dayFirst.getTimeInMillis() < c1.stat.dayFirst.getTimeInMillis()) c0.stat.dayFirst else c1.stat.dayFirst
        // tankMain 1 always takes the rest, prediction and latest-refill fields from c1. tankMain
        // 2 takes them from c1 only when c1 has less mileage left than c0, so the figures follow
        // the tank with the shorter remaining range. Otherwise the rest and prediction fields end
        // with c0's values, and the latest-refill fields keep this object's own.
        if (FactoryVehicle.getCurrentVeh(context).tankMain == 1
                || FactoryVehicle.getCurrentVeh(context).tankMain == 2 && c1.stat.mileageRest < c0.stat.mileageRest) {
            stat.mileageRest = c1.stat.mileageRest
            stat.dayRest = c1.stat.dayRest
            stat.mileagePrediction = c1.stat.mileagePrediction
            stat.mileagePrediction = c1.stat.mileagePrediction
            stat.mileagePredictionNow = c1.stat.mileagePredictionNow
            stat.dayRest = c1.stat.dayRest

            stat.mileVolumeLast = c1.stat.mileVolumeLast
            stat.mileVolumeLastWithZero = c1.stat.mileVolumeLastWithZero
            stat.dateLast = c1.stat.dateLast
            stat.diffToLastAnyDate = c1.stat.diffToLastAnyDate

            stat.priceLast = c1.stat.priceLast
            stat.mileageLast = c1.stat.mileageLast
            stat.mileageLastHint = c1.stat.mileageLastHint
            stat.dateLastHint = c1.stat.dateLastHint

            stat.lastVolume = c1.stat.lastVolume
            stat.lastPrice = c1.stat.lastPrice
            stat.lastCost = c1.stat.lastCost
            stat.lastPriceDiff = c1.stat.lastPriceDiff
        } else {
            stat.mileageRest = c0.stat.mileageRest
            stat.dayRest = c0.stat.dayRest
            stat.mileagePrediction = c1.stat.mileagePrediction
            stat.mileagePrediction = c0.stat.mileagePrediction
            stat.mileagePredictionNow = c0.stat.mileagePredictionNow
        }

        // The day span becomes the longer of the two.
        if (c1.stat.dateFullDiff > stat.dateFullDiff) stat.dateFullDiff = c1.stat.dateFullDiff
        return this
    }

    /**
     * calc_mil_day turns on the same-day mileage accumulation. implement lets a virtual trailing
     * row at the vehicle's last known mileage and date take part, so the last segment and the rest
     * estimate reach up to that reading. An empty list leaves stat untouched.
     */
    fun calculate(calc_mil_day: Boolean, implement: Boolean) {
        if (refills.size > 0) {
            val implemented = if (implement) implementFromWaypoint() else false
            // Stages and stage bounds must exist before the row loop. calcBefore and calcMiddle
            // look at the next row's stage, and calculateCommon checks the stage of missed rows.
            calcStages()
            val total = refills.size
            // Per-row order matters. calculateMileagePerDay reads row i's mileageAdd before
            // calculateCommon recomputes it in the same iteration, so it sees the value already on
            // the row.
            for (i in 0 until total) {
                calculateLast(i)
                if (calc_mil_day) calculateMileagePerDay(i)
                calculateCommon(i)
                if (refills[i].stage === RefillStage.BEFORE) calcBefore(i)
                if (refills[i].stage === RefillStage.MIDDLE) calcMiddle(i)
            }
            if (refills.size > 0) {
                calculateDates() //required for calculateFullStat()
                calculateFullStat() //required for calculateVolumeRest()
                // The rest estimate reads consumptionAverage, volumePerDayAverage and the last
                // daily figures that the earlier steps leave in stat.
                calculateVolumeRest()
                // implementFromWaypoint appends the virtual row at the end, so removing the last
                // index removes exactly it. Its share stays in stat, while cloneFields,
                // doTrueConsumption and a later refillDatabase only see the real rows.
                if (implemented) refills.removeAt(refills.size - 1)
                cloneFields()
                doTrueConsumption()
            }
        }
    }

    /**
     * Keeps a running same-day mileage on each row. A row dated the same as the previous one adds
     * its mileageAdd to the previous row's running value and updates the daily extremes; a row
     * with a different date restarts at 0. Two rows on one new day with mileageAdd 50 then 30 get
     * 0 and 30. Row 0 and undated rows keep what they had.
     */
    private fun calculateMileagePerDay(i: Int) {
        if (i > 0 && refills[i].date > 0 && refills[i].date == refills[i - 1].date) {
            refills[i].mileageForMileagePerday = refills[i].mileageAdd + refills[i - 1].mileageForMileagePerday
            stat.mileagePerDayMax = max(stat.mileagePerDayMax, refills[i].mileageForMileagePerday.toFloat())
            stat.mileagePerDayMin = kotlin.math.min(stat.mileagePerDayMin, refills[i].mileageForMileagePerday.toFloat())
        }
        if (i > 0 && refills[i].date > 0 && refills[i].date != refills[i - 1].date) refills[i].mileageForMileagePerday = 0
    }

    private fun implementFromExpense(): Boolean {
        var maxMileage = 0
        var maxDate = 0
        val mArgs = arrayOf(FactoryVehicle.getCurrentVeh(context).id.toString(), "0", "0")
        val list = FactoryExpense.getFilteredSorted(context, " -mileage, -date DESC limit 5", "vehicle=? AND date>? AND mileage>?  ", mArgs, true)
        for (expense in list) {
            if (expense.mileage > maxMileage && expense.date > maxDate) {
                maxMileage = expense.mileage
                maxDate = expense.date
            }
        }
        if (maxMileage > 0 && maxDate > 0
                && (maxMileage > refills[refills.size - 1].mileage && refills[refills.size - 1].mileage != 0
                    || maxDate > refills[refills.size - 1].date)) {
            val refill = ItemRefill(context)
            refill.id = refills[refills.size - 1].id + 1
            refill.idVehicle = refills[refills.size - 1].idVehicle
            refill.isVirtual = true
            refill.note = ""
            refill.date = maxDate
            refill.dateCalendar = UtilCalendar.getDate(maxDate)
            refill.mileage = maxMileage
            refill.volume = 0f
            refill.price = 0f
            refill.cost = 0f
            refill.idFuelType = 0
            refill.fullTank = false
            refill.mark = RefillMark.WAYPOINT_DM
            this.refills.add(refill)
            return true
        }
        return false
    }

    /**
     * Appends a virtual WAYPOINT_DM row with the vehicle's last recorded mileage and date when
     * that reading is ahead of the last refill, either in mileage (when the last refill has one)
     * or in date. The row carries no volume, price or cost. The list must not be empty, which
     * calculate ensures. Returns whether a row was added, so calculate can remove it afterwards.
     */
    private fun implementFromWaypoint(): Boolean {
        val maxMileage = FactoryVehicle.getCurrentVeh(context).mileageLast
        val maxDate = FactoryVehicle.getCurrentVeh(context).dateLast
        if (maxMileage > 0 && maxDate > 0
                && (maxMileage > refills[refills.size - 1].mileage && refills[refills.size - 1].mileage != 0
                    || maxDate > refills[refills.size - 1].date)) {
            val refill = ItemRefill(context)
            // isVirtual keeps this row out of the counts in calcStages and out of the hint mileage
            // in calculateCommon.
            refill.id = refills[refills.size - 1].id + 1
            refill.idVehicle = refills[refills.size - 1].idVehicle
            refill.isVirtual = true
            refill.note = ""
            refill.date = maxDate
            refill.dateCalendar = UtilCalendar.getDate(maxDate)
            refill.mileage = maxMileage
            refill.volume = 0f
            refill.price = 0f
            refill.cost = 0f
            refill.idFuelType = 0
            refill.fullTank = false
            refill.mark = RefillMark.WAYPOINT_DM
            refills.add(refill)
            return true
        }
        return false
    }

    /**
     * Estimates the fuel now left in the tank by replaying the rows. Volumes are added, the burn
     * since the last anchor row is subtracted, the result is clamped to 0 up to the tank volume,
     * and marks that state a known level reset it. Anchors are row indexes, and index 0 counts as
     * no anchor in the checks. The result feeds volRest, lastMileage and the rest and prediction
     * fields.
     */
    private fun calculateVolumeRest() {
        var volumeRest = 0f
        var isLastFullTank = 0
        var isLastFilledVolumeRest = 0
        var isThisFullTank = 0
        var isThisFilledVolumeRest = 0
        for (i in refills.indices) {
            val refill = refills[i]
            // Outside bi-fuel every row counts for this tank; otherwise only rows that used this
            // tank or both.
            stat.thisTankTurned = (!FactoryVehicle.getCurrentVeh(context).isBiFuel
                    || refill.usedTank == TankUsed.BOTH
                    || TankNumber.FIRST == tankNumber && refill.usedTank == TankUsed.FIRST
                    || TankNumber.SECOND == tankNumber && refill.usedTank == TankUsed.SECOND)
            // A missed row drops the running estimate to 0 before its own volume is added.
            if (refill.isMissed) volumeRest = 0f
            when (refill.mark) {
                RefillMark.NONE -> {}
                // REFILL_DV rows add their volume and, when it is positive, become the date
                // anchor; the mileage anchor is cleared either way.
                RefillMark.REFILL_DV -> {
                    volumeRest += refill.volume
                    if (refill.volume > 0) isThisFilledVolumeRest = i
                    isThisFullTank = 0
                }
                // REFILL_DMV rows add their volume and become the mileage anchor.
                RefillMark.REFILL_DMV -> {
                    volumeRest += refill.volume
                    isThisFilledVolumeRest = 0
                    isThisFullTank = i
                }
                // Every other mark becomes the mileage anchor without adding volume here; its
                // level is set in the second pass over the mark below.
                RefillMark.WAYPOINT_DM, RefillMark.CHECKPOINT_DM, RefillMark.VOLUME_REST,
                RefillMark.CHECKPOINT_DMV, RefillMark.FULL_DMV, RefillMark.FULL_CHECKPOINT_DMV -> {
                    isThisFilledVolumeRest = 0
                    isThisFullTank = i
                }
            }
            // When the tank has just come back into use, the last anchors jump to this row's
            // anchors, so the stretch it was switched off is not charged.
            if (stat.thisTankTurned && !stat.lastTankTurned) {
                isLastFullTank = isThisFullTank
                isLastFilledVolumeRest = isThisFilledVolumeRest
            }
            if (stat.thisTankTurned || stat.lastTankTurned) {
                // With mileage anchors on both sides, the burn is the distance between them at
                // consumptionAverage. With rest 20, a fill of 30, and 300 of mileage since the
                // last anchor, if calcVolume gives 21 for that, the estimate becomes 29.
                if (isThisFullTank > 0 && isLastFullTank > 0) {
                    val mileage = refills[isThisFullTank].mileage - refills[isLastFullTank].mileage
                    volumeRest -= UtilFuel.calcVolume(mileage, stat.consumptionAverage)
                } else if ((isThisFullTank + isThisFilledVolumeRest) * (isLastFullTank + isLastFilledVolumeRest) > 0) {
                    val first = if (isThisFullTank > 0) isThisFullTank else isThisFilledVolumeRest
                    val second = if (isLastFullTank > 0) isLastFullTank else isLastFilledVolumeRest
                    val daysDiff = Math.abs(UtilCalendar.calculateDayDiff(refills[first].date, refills[second].date))
                    volumeRest -= daysDiff *
                            if (AppSett.settMileagePrediction == 0 || stat.consumptionLast == 0f) stat.volumePerDayAverage else stat.volumePerDayLast
                }
            }
            stat.lastTankTurned = stat.thisTankTurned
            if (volumeRest < 0) volumeRest = 0f
            if (volumeRest > FactoryVehicle.getCurrentVeh(context).getTankVolume(tankNumber)) volumeRest = FactoryVehicle.getCurrentVeh(context).getTankVolume(tankNumber)
            // The last anchor moves forward whenever a row's mileage passes it, whatever the row's
            // mark.
            if (refill.mileage > refills[isLastFullTank].mileage) isLastFullTank = i
            // Second pass over the mark sets the level after the row. Refills never let it fall
            // below their own volume, CHECKPOINT_DM uses the vehicle's stored rest for this tank,
            // VOLUME_REST uses the recorded rest plus volume, CHECKPOINT_DMV adds the volume to
            // the stored rest, and the full marks set the tank volume.
            when (refill.mark) {
                RefillMark.NONE -> {}

                RefillMark.REFILL_DV -> {
                    if (volumeRest < refill.volume) volumeRest = refill.volume
                    if (refill.volume > 0) isLastFilledVolumeRest = i
                }

                RefillMark.REFILL_DMV -> {
                    if (volumeRest < refill.volume) volumeRest = refill.volume
                    isLastFilledVolumeRest = 0
                }

                RefillMark.WAYPOINT_DM -> isLastFilledVolumeRest = 0

                RefillMark.CHECKPOINT_DM -> {
                    volumeRest = FactoryVehicle.getCurrentVeh(context).getTankVolumeRest(tankNumber)
                    isLastFilledVolumeRest = 0
                }

                RefillMark.VOLUME_REST -> {
                    volumeRest = refill.volumeRest + refill.volume
                    isLastFilledVolumeRest = 0
                }

                RefillMark.CHECKPOINT_DMV -> {
                    volumeRest = FactoryVehicle.getCurrentVeh(context).getTankVolumeRest(tankNumber) + refill.volume
                    isLastFilledVolumeRest = 0
                }

                RefillMark.FULL_DMV, RefillMark.FULL_CHECKPOINT_DMV -> {
                    volumeRest = FactoryVehicle.getCurrentVeh(context).getTankVolume(tankNumber)
                    isLastFilledVolumeRest = 0
                }
            }
        }
        // volRest starts from the estimate at the last row. The local volumeRest stays unaged for
        // mileagePrediction below.
        stat.volRest = volumeRest
        stat.lastMileage = refills[isLastFullTank].mileage

        // Date of the last anchor; with neither anchor set this is row 0's date.
        val calendar = refills[if (isThisFullTank <= 0) isThisFilledVolumeRest else isThisFullTank].dateCalendar
        // When calcRestPeriod is 0 and the tank is in use, the rest is further reduced by the days
        // since that date at the same daily volume choice, then clamped again.
        if (stat.thisTankTurned && AppSett.calcRestPeriod == 0) {
            stat.volRest -= (UtilCalendar.calculateLastDayDiff(calendar) *
                    if (AppSett.settMileagePrediction == 0 || stat.consumptionLast == 0f) stat.volumePerDayAverage else stat.volumePerDayLast)
            if (stat.volRest < 0) stat.volRest = 0f
            if (stat.volRest > FactoryVehicle.getCurrentVeh(context).getTankVolume(tankNumber)) stat.volRest = FactoryVehicle.getCurrentVeh(context).getTankVolume(tankNumber)
        }
        val lastDateDiff = UtilCalendar.calculateLastDayDiff(calendar)
        // Setting 0 predicts from the whole-range averages; any other value uses the latest
        // segment figures. mileageRest and dayRest stretch the aged rest. mileagePrediction adds
        // the distance for the unaged rest to the last anchor mileage. mileagePredictionNow adds
        // days since the anchor times daily mileage, for example 40000 + 10 × 35 = 40350.
        if (AppSett.settMileagePrediction == 0) {
            stat.mileageRest = (if (stat.consumptionAverage > 0) UtilFuel.calcMileage(stat.volRest, stat.consumptionAverage) else 0f).toInt()
            stat.dayRest = (if (stat.volumePerDayAverage > 0) stat.volRest / stat.volumePerDayAverage else 0f).toInt()
            stat.mileagePrediction = stat.lastMileage +
                    (if (stat.consumptionAverage > 0) UtilFuel.calcMileage(volumeRest, stat.consumptionAverage).toInt() else 0)
            stat.mileagePredictionNow = (stat.lastMileage + lastDateDiff * stat.mileagePerDayAverage).toInt()
        } else {
            stat.mileageRest = (if (stat.consumptionLast > 0) UtilFuel.calcMileage(stat.volRest, stat.consumptionLast) else 0f).toInt()
            stat.dayRest = (if (stat.volumePerDayLast > 0) stat.volRest / stat.volumePerDayLast else 0f).toInt()
            stat.mileagePrediction = stat.lastMileage + (if (stat.consumptionLast > 0) UtilFuel.calcMileage(volumeRest, stat.consumptionLast).toInt() else 0)
            stat.mileagePredictionNow = (stat.lastMileage + lastDateDiff * stat.mileagePerDayLast).toInt()
        }
    }

    /**
     * Walking from the newest row back to row 1, each row below checkpoint-level receives the
     * per-segment values of the nearest later checkpoint-level row, so every row in a segment
     * shows that segment's figures. Rows after the last checkpoint-level row get 0, and row 0 is
     * never changed.
     */
    private fun cloneFields() {
        Log.i("Service", "Fuel CloneFields started")
        var consumptionNewest = 0f
        var tripCostNewest = 0f
        var volumePerDayNewest = 0f
        var mileagePerDayNewest = 0f
        for (i in refills.size - 1 downTo 1) {
            if (refills[i].mark.compareTo(RefillMark.CHECKPOINT_DM) >= 0) {
                consumptionNewest = refills[i].tempConsumption
                tripCostNewest = refills[i].tempTripCost
                volumePerDayNewest = refills[i].tempVolumePerDay
                mileagePerDayNewest = refills[i].tempMileagePerDay
            } else {
                refills[i].tempConsumption = consumptionNewest
                refills[i].tempTripCost = tripCostNewest
                refills[i].tempVolumePerDay = volumePerDayNewest
                refills[i].tempMileagePerDay = mileagePerDayNewest
            }
        }
        Log.i("Service", "Fuel CloneFields finished")
    }

    /**
     * When showConsumptionTrue is set, walking from the newest row back to row 1, each run of
     * equal temp values is replaced by the value of the run that follows it in list order, and the
     * newest run becomes 0. consumptionWas2 is read before the row is overwritten, so comparisons
     * use the old values. Rows 1 to 5 holding 6, 7, 7, 0, 0 end as 7, 0, 0, 0, 0. Trip cost gets
     * the same treatment.
     */
    private fun doTrueConsumption() {
        Log.i("Service", "Fuel DoTrueConsumption started")
        if (AppSett.showConsumptionTrue) {
            var consumptionWas1 = -1f
            var consumptionWas2 = -1f
            var tripCostWas1 = -1f
            var tripCostWas2 = -1f
            for (i in refills.size - 1 downTo 1) {
                if (consumptionWas2 != refills[i].tempConsumption || consumptionWas1 == -1f) consumptionWas1 = consumptionWas2
                consumptionWas2 = refills[i].tempConsumption
                if (consumptionWas2 == refills[i].tempConsumption && consumptionWas1 != -1f) refills[i].tempConsumption = consumptionWas1 else if (consumptionWas1 == -1f) refills[i].tempConsumption = 0f
                if (tripCostWas2 != refills[i].tempTripCost || tripCostWas1 == -1f) tripCostWas1 = tripCostWas2
                tripCostWas2 = refills[i].tempTripCost
                if (tripCostWas2 == refills[i].tempTripCost && tripCostWas1 != -1f) refills[i].tempTripCost = tripCostWas1 else if (tripCostWas1 == -1f) refills[i].tempTripCost = 0f
            }
        }
        Log.i("Service", "Fuel DoTrueConsumption finished")
    }

    /**
     * Copies temp consumption and trip cost into this run's tank slot for rows of that tank,
     * recomputes the BOTH slot for changed rows, and saves them; WAYPOINT_DM rows always count as
     * changed. A BOTH run copies into no slot. Then each non-zero collected price is stored into
     * its fuel type when it differs. It reads the temp fields, so it belongs after calculate.
     */
    fun refillDatabase() {
        Log.i("Service", "Fuel CalcRefillDB started")
        for (i in 0 until refills.size) {
            var isChanged = refills[i].isChanged
            val sRefillID = "[$i]"
            val sFlag1 = "#1=" + refills[i].isChanged
            var sFlag2 = false
            if (refills[i].isChanged || refills[i].mark === RefillMark.WAYPOINT_DM) {
                sFlag2 = true
                isChanged = true
            }
            var s = sRefillID + " " + sFlag1 + " #2=" + sFlag2
            // A slot value that differs from the new temp value marks the row changed; rows where
            // nothing differs and no flag was set are not saved.
            if (tankNumber === TankNumber.FIRST && refills[i].currentTank === TankNumber.FIRST) {
                if (sFlag2 || refills[i].consumptions[TankNumber.FIRST.value] != refills[i].tempConsumption
                                || refills[i].tripCosts[TankNumber.FIRST.value] != refills[i].tempTripCost) isChanged = true
                s += " #3=$isChanged"
                refills[i].consumptions[TankNumber.FIRST.value] = refills[i].tempConsumption
                refills[i].tripCosts[TankNumber.FIRST.value] = refills[i].tempTripCost
            } else if (tankNumber === TankNumber.SECOND && refills[i].currentTank === TankNumber.SECOND) {
                if (sFlag2 || refills[i].consumptions[TankNumber.SECOND.value] != refills[i].tempConsumption
                        || refills[i].tripCosts[TankNumber.SECOND.value] != refills[i].tempTripCost) isChanged = true
                s += " #4=$isChanged"
                refills[i].consumptions[TankNumber.SECOND.value] = refills[i].tempConsumption
                refills[i].tripCosts[TankNumber.SECOND.value] = refills[i].tempTripCost
            }
            if (isChanged) {
                refills[i].setChanged()
                refills[i].consumptions[TankNumber.BOTH.value] = refills[i].consumptions[TankNumber.FIRST.value] + refills[i].consumptions[TankNumber.SECOND.value]
                refills[i].tripCosts[TankNumber.BOTH.value] = refills[i].tripCosts[TankNumber.FIRST.value] + refills[i].tripCosts[TankNumber.SECOND.value]
                // update runs only when the row's own flag reads true after setChanged and the row
                // is not virtual; needRecalcMileage is cleared before the save.
                if (refills[i].isChanged && !refills[i].isVirtual) {
                    refills[i].needRecalcMileage = false
                    refills[i].update()
                }
            }
        }
        Log.i("Service", "Fuel CalcRefillDB continuing")
        //for -----------------------------------------------------------------------------------------
        for (i in lastPrice.indices) {
            if (lastPrice[i] > 0) {
                val type = FactoryFuelType.get(context, i)
                if (type != null) {
                    if (type.lastPrice != lastPrice[i]) {
                        type.lastPrice = lastPrice[i]
                        type.update()
                    }
                }
            }
        }
        Log.i("Service", "Fuel CalcRefillDB finished")
    }

    /**
     * Turns row indexes collected by calculateCommon into dates. dayFirst is the first
     * checkpoint-level row's date, diffToLastAnyDate counts days from the last row with volume to
     * today, and dateFullDiff counts days between the first and last checkpoint-level rows. An
     * index at or past the list end falls back to the current time; a negative first index is
     * moved to 0 first.
     */
    private fun calculateDates() {
        if (stat.dateFinalFirst < 0) stat.dateFinalFirst = 0
        stat.dayFirst = if (stat.dateFinalFirst < refills.size) refills[stat.dateFinalFirst].dateCalendar else Calendar.getInstance()
        val now = Calendar.getInstance()
        val lastDate = if (stat.dateFinalLast < refills.size) refills[stat.dateFinalLast].dateCalendar else Calendar.getInstance()
        val lastDateVolume = if (stat.dateFinalFirst < refills.size) refills[stat.dateFinalFirst].dateCalendar else Calendar.getInstance()
        val firstDate = if (stat.dateVolumeLast < refills.size) refills[stat.dateVolumeLast].dateCalendar else Calendar.getInstance()
        stat.diffToLastAnyDate = UtilCalendar.calculateDayDiff(firstDate, now)
        stat.dateFullDiff = UtilCalendar.calculateDayDiff(lastDateVolume, lastDate)
    }

    /**
     * Sums the clear range from indexLastBefore to indexLastMiddle inclusive. Burned volume is
     * first rest plus volume added inside the range minus last rest. Rest 10, fills 30 and 25, and
     * end rest 15 give 10 + 55 - 15 = 50. Plain refills and FULL_DMV count only after the opening
     * row; the other marks with volume count only before the closing row. The per-day averages
     * divide by dateFullDiff, which calculateDates must set first.
     */
    private fun calculateFullStat() {
        for (i in stat.indexLastBefore until stat.indexLastMiddle + 1) {
            // Only rows of this tank, or any row in a BOTH run, give the mileage bounds. 0 means
            // the first bound is unset, so the first such row opens the span and later rows move
            // its end.
            if (refills[i].mileage > 0 && (refills[i].currentTank === tankNumber || tankNumber === TankNumber.BOTH)) {
                if (stat.mileageFirstClear == 0) stat.mileageFirstClear = refills[i].mileage
                if (i > stat.indexLastBefore) stat.mileageLastClear = refills[i].mileage
            }

            when (refills[i].mark) {
                RefillMark.NONE -> {}
                RefillMark.REFILL_DV -> if (refills[i].volume > 0 && i > stat.indexLastBefore) stat.volumeSumClear += refills[i].volume
                RefillMark.REFILL_DMV -> if (refills[i].volume > 0 && i > stat.indexLastBefore) stat.volumeSumClear += refills[i].volume
                RefillMark.WAYPOINT_DM -> {}
                RefillMark.CHECKPOINT_DM -> {
                    // -1 marks the first rest as not yet taken, so only the first level-setting
                    // row in the range supplies it, while every such row overwrites
                    // lastVolumeRest.
                    if (stat.firstVolumeRest == -1f)
                        stat.firstVolumeRest = FactoryVehicle.getCurrentVeh(context).getTankVolumeRest(tankNumber)
                    stat.lastVolumeRest = FactoryVehicle.getCurrentVeh(context).getTankVolumeRest(tankNumber)
                }
                RefillMark.VOLUME_REST -> {
                    if (refills[i].volume > 0f && i < stat.indexLastMiddle)
                        stat.volumeSumClear += refills[i].volume
                    if (stat.firstVolumeRest == -1f)
                        stat.firstVolumeRest = refills[i].volumeRest
                    stat.lastVolumeRest = refills[i].volumeRest
                }
                RefillMark.CHECKPOINT_DMV -> {
                    if (refills[i].volume > 0 && i < stat.indexLastMiddle) stat.volumeSumClear += refills[i].volume
                    if (stat.firstVolumeRest == -1f)
                        stat.firstVolumeRest = FactoryVehicle.getCurrentVeh(context).getTankVolumeRest(tankNumber)
                    stat.lastVolumeRest = FactoryVehicle.getCurrentVeh(context).getTankVolumeRest(tankNumber)
                }
                RefillMark.FULL_DMV -> {
                    if (refills[i].volume > 0 && i > stat.indexLastBefore) stat.volumeSumClear += refills[i].volume
                    if (stat.firstVolumeRest == -1f)
                        stat.firstVolumeRest = FactoryVehicle.getCurrentVeh(context).getTankVolume(tankNumber)
                    stat.lastVolumeRest = FactoryVehicle.getCurrentVeh(context).getTankVolume(tankNumber)
                }
                RefillMark.FULL_CHECKPOINT_DMV -> {
                    if (refills[i].volume > 0 && i < stat.indexLastMiddle) stat.volumeSumClear += refills[i].volume
                    if (stat.firstVolumeRest == -1f)
                        stat.firstVolumeRest = FactoryVehicle.getCurrentVeh(context).getTankVolumeRest(tankNumber)
                    stat.lastVolumeRest = FactoryVehicle.getCurrentVeh(context).getTankVolumeRest(tankNumber)
                }
            }
        }
        // Fuel still in the tank at the close was not burned; fuel already in it at the opening
        // was.
        stat.volumeSumClear -= stat.lastVolumeRest
        stat.volumeSumClear += stat.firstVolumeRest
        // When the end does not pass the start, mileageSumClear keeps whatever it held.
        if (stat.mileageLastClear > stat.mileageFirstClear) stat.mileageSumClear = stat.mileageLastClear - stat.mileageFirstClear
        // Missed volume and mileage collected by calculateCommon are taken out of both sides
        // before dividing.
        stat.consumptionAverage = if (stat.volumeSumClear > 0 && stat.mileageSumClear > 0)
            UtilFuel.calcConsumption(
                    stat.volumeSumClear - stat.volumeSumMissed,
                    (stat.mileageSumClear - stat.mileageSumMissed) * FactoryVehicle.getCurrentVeh(context).mileageCoef)
        else 0f
        stat.priceAverage = if (stat.volumeSum > 0 && stat.costSum > 0) stat.costSum / stat.volumeSum else 0f
        stat.volumeAverage = if (stat.volumeSum > 0 && stat.countFilledWithVolume > 0) stat.volumeSum / stat.countFilledWithVolume else 0f
        stat.costAverage = if (stat.costSum > 0 && stat.countFilledWithVolume > 0) stat.costSum / stat.countFilledWithVolume else 0f
        // costSymClear only gates this figure; the value itself is price average times burned
        // volume per distance, scaled by calcTripCostCoefficient.
        stat.tripCostAverage = if (stat.costSymClear > 0 && stat.mileageSumClear > 0)
            AppSett.calcTripCostCoefficient *
                (stat.priceAverage * (stat.volumeSumClear - stat.volumeSumMissed)) /
                ((stat.mileageSumClear - stat.mileageSumMissed) * FactoryVehicle.getCurrentVeh(context).mileageCoef)
        else 0f
        // Distance between the first and last rows with both mileage and volume, spread over rows
        // with mileage minus one: 3000 over 7 rows gives 500.
        stat.mileageAverage = if (stat.mileageVolumeSym > 0 && stat.countRefillWithMileage > 1)
            stat.mileageVolumeSym / (stat.countRefillWithMileage - 1) else 0f
        stat.volumePerDayAverage = if (stat.volumeSumClear > 0 && stat.dateFullDiff != 0) stat.volumeSumClear / stat.dateFullDiff else 0f
        // Int division before toFloat, so the result is truncated; falls back to the last
        // segment's daily mileage.
        stat.mileagePerDayAverage = if (stat.mileageSumClear > 0 && stat.dateFullDiff != 0) (stat.mileageSumClear / stat.dateFullDiff).toFloat() else stat.mileagePerDayLast
    }

    /**
     * For rows with volume, updates the price for the row's fuel type, the latest volume, price
     * and cost, and the price change against the previous filled row, 0 when that row's price was
     * not positive. Rows without volume change nothing here.
     */
    private fun calculateLast(i: Int) {
        if (refills[i].volume > 0) {
            lastPrice[refills[i].idFuelType] = refills[i].price
            val priceBefore = stat.lastPrice
            stat.lastVolume = refills[i].volume
            stat.lastPrice = refills[i].price
            stat.lastCost = refills[i].cost
            stat.lastPriceDiff = if (priceBefore > 0) stat.lastPrice - priceBefore else 0f
            stat.lastMark = refills[i].mark
            stat.volumeMax = max(stat.volumeMax, refills[i].volume)
            stat.volumeMin = minNotZero(stat.volumeMin, refills[i].volume)
            stat.priceMax = max(stat.priceMax, refills[i].price)
            // minNotZero skips zero prices in the minimum, and priceLast moves only for a positive
            // price.
            stat.priceMin = minNotZero(stat.priceMin, refills[i].price)
            if (refills[i].price > 0) stat.priceLast = refills[i].price
        }
    }

    /**
     * Processes one row, using stat as running state across rows. A level-setting row first
     * records the end of the running segment and, at the end of the method, opens the next segment
     * from itself, so the derived consumption, trip cost and daily figures in between describe the
     * segment ending at this row. It also keeps totals, extremes and latest values, tracks
     * distance driven with the tank switched off, and flags changed rows.
     */
    private fun calculateCommon(i: Int) {
        val refill = refills[i]
        stat.thisTankTurned = (!FactoryVehicle.getCurrentVeh(context).isBiFuel
                    || refill.usedTank == TankUsed.BOTH
                    || TankNumber.FIRST === tankNumber && refill.usedTank == TankUsed.FIRST
                    || TankNumber.SECOND === tankNumber && refill.usedTank == TankUsed.SECOND)

        // Row 0 seeds both segment dates, so dayDiff has a start before any level-setting row.
        if (i == 0) {
            stat.dayFinalFirst = refill.dateCalendar
            stat.dayFinalLast = refill.dateCalendar
        }

        // Segment end. Volume and cost added since the segment opened accumulate, and
        // level-setting marks store the end mileage, level, cost of that level and date, plus the
        // index of the first and last such rows.
        when (refill.mark) {
            RefillMark.NONE -> {}
            RefillMark.REFILL_DV -> {
                stat.tempVolumeFinal += refill.volume
                stat.tempCostFinal += refill.cost
            }
            RefillMark.REFILL_DMV -> {
                stat.tempVolumeFinal += refill.volume
                stat.tempCostFinal += refill.cost
            }
            RefillMark.WAYPOINT_DM -> {}
            RefillMark.CHECKPOINT_DM -> {
                stat.tempMileageFinalLast = refill.mileage
                if (stat.dateFinalFirst < 0) stat.dateFinalFirst = i
                stat.dateFinalLast = i
                stat.volumeRestFinalLast = FactoryVehicle.getCurrentVeh(context).getTankVolumeRest(tankNumber)
                stat.dayFinalLast = refill.dateCalendar
                stat.costRestFinalLast = stat.volumeRestFinalLast * stat.priceRestLast
            }
            RefillMark.VOLUME_REST -> {
                stat.tempMileageFinalLast = refill.mileage
                if (stat.dateFinalFirst < 0) stat.dateFinalFirst = i
                stat.dateFinalLast = i
                stat.volumeRestFinalLast = refill.volumeRest
                stat.costRestFinalLast = stat.volumeRestFinalLast * if (refill.price > 0) refill.price else stat.priceRestLast
                stat.dayFinalLast = refill.dateCalendar
            }
            RefillMark.CHECKPOINT_DMV -> {
                stat.tempMileageFinalLast = refill.mileage
                if (stat.dateFinalFirst < 0) stat.dateFinalFirst = i
                stat.dateFinalLast = i
                stat.volumeRestFinalLast = FactoryVehicle.getCurrentVeh(context).getTankVolumeRest(tankNumber)
                stat.costRestFinalLast = stat.volumeRestFinalLast * if (refill.price > 0) refill.price else stat.priceRestLast
                stat.dayFinalLast = refill.dateCalendar
            }
            RefillMark.FULL_DMV -> {
                stat.tempVolumeFinal += refill.volume
                stat.tempCostFinal += refill.cost
                stat.tempMileageFinalLast = refill.mileage
                stat.volumeRestFinalLast = FactoryVehicle.getCurrentVeh(context).getTankVolume(tankNumber)
                // After a fill the level is priced as the old part at the carried price plus the
                // fill at its own price: level 50, fill 40 at 1.8 and carried price 1.5 give 10 ×
                // 1.5 + 40 × 1.8 = 87.
                stat.costRestFinalLast =
                        if (refill.price > 0) ((stat.volumeRestFinalLast - refill.volume) * stat.priceRestLast + refill.price * refill.volume)
                        else stat.volumeRestFinalLast * stat.priceRestLast
                if (stat.dateFinalFirst < 0) stat.dateFinalFirst = i
                stat.dateFinalLast = i
                stat.dayFinalLast = refill.dateCalendar
            }
            RefillMark.FULL_CHECKPOINT_DMV -> {
                stat.tempMileageFinalLast = refill.mileage
                if (stat.dateFinalFirst < 0) stat.dateFinalFirst = i
                stat.dateFinalLast = i
                stat.volumeRestFinalLast = FactoryVehicle.getCurrentVeh(context).getTankVolumeRest(tankNumber)
                stat.costRestFinalLast =
                        if (refill.price > 0) ((stat.volumeRestFinalLast - refill.volume) * stat.priceRestLast + refill.price * refill.volume)
                        else stat.volumeRestFinalLast * stat.priceRestLast
                stat.dayFinalLast = refill.dateCalendar
            }
        }

        if (refill.volume > 0) {
            stat.countFilledWithVolume += 1
            stat.dateVolumeLast = i
        }
        // Switching the tank off stores the mileage where that happened; switching it back on adds
        // the gap to turnedOffMileageSum. A level-setting row with volume reached while still off
        // closes the gap there and restarts it from that mileage.
        if (!stat.thisTankTurned && stat.lastTankTurned) stat.turnedOffMileageStart = refill.mileage
        if (stat.thisTankTurned && !stat.lastTankTurned) {
            stat.turnedOffMileageEnd = refill.mileage
            if (stat.turnedOffMileageEnd > 0 && stat.turnedOffMileageStart > 0) {
                val diff = stat.turnedOffMileageEnd - stat.turnedOffMileageStart
                stat.turnedOffMileageSum += diff
            }
            stat.turnedOffMileageEnd = 0
            stat.turnedOffMileageStart = 0
        }
        if (!stat.thisTankTurned && !stat.lastTankTurned &&
                (refill.mark === RefillMark.FULL_CHECKPOINT_DMV ||
                        refill.mark === RefillMark.FULL_DMV ||
                        refill.mark === RefillMark.CHECKPOINT_DMV ||
                        refill.mark === RefillMark.VOLUME_REST)) {
            stat.turnedOffMileageEnd = refill.mileage
            if (stat.turnedOffMileageEnd > 0 && stat.turnedOffMileageStart > 0) {
                val diff = stat.turnedOffMileageEnd - stat.turnedOffMileageStart
                stat.turnedOffMileageSum += diff
                stat.turnedOffMileageEnd = 0
                stat.turnedOffMileageStart = refill.mileage
            }
        }
        // Per-segment burn and cost: start level plus added minus end level. A full start of 50,
        // 42 added and a full end of 50 give a burn of 42.
        stat.volumeRestFinal = stat.volumeRestFinalFirst + stat.tempVolumeFinal - stat.volumeRestFinalLast
        stat.costRestFinal = stat.costRestFinalFirst + stat.tempCostFinal - stat.costRestFinalLast
        // Segment distance less the distance driven switched off: start 10000, end 10500 and 100
        // off give 400. The switched-off sum is cleared once used.
        if (stat.tempMileageFinalLast > 0 && stat.tempMileageFinalFirst > 0 && stat.tempMileageFinalLast > stat.tempMileageFinalFirst) {
            stat.tempMileageFinal = stat.tempMileageFinalLast - stat.tempMileageFinalFirst - stat.turnedOffMileageSum
            stat.turnedOffMileageSum = 0
        } else {
            stat.tempMileageFinal = 0
        }

        // A missed row after the BEFORE stage, on this tank, suspends the segment. While missed,
        // its mileage and volume move into the missed sums and the segment totals are zeroed, so
        // no consumption is derived until a level-setting row reopens a segment and clears the
        // flag.
        if (refill.isMissed && refill.stage !== RefillStage.BEFORE && (refill.currentTank === tankNumber || tankNumber === TankNumber.BOTH)) stat.missed = true
        stat.lastTankTurned = stat.thisTankTurned
        if (stat.missed) {     //if missed reset all through indicator Before
            stat.mileageSumMissed += stat.tempMileageFinal
            stat.volumeSumMissed += stat.tempVolumeFinal
            stat.volumeRestFinal = 0f
            stat.tempVolumeFinal = 0f
            stat.tempCostFinal = 0f
            stat.tempMileageFinal = 0
        }
        //------------------------------------------------------------------------------------------------
        var tmpEntDataIsChanged = false
        // The old derived values are kept so a change can be detected after recomputing them.
        val tempMileageAdd = refill.mileageAdd
        val tempCons = refill.tempConsumption
        val tempTripCost = refill.tempTripCost
        val tempVolumePerDay = refill.tempVolumePerDay
        val tempMileagePerDay = refill.tempMileagePerDay

        // stat.mileageLast still holds the previous mileage here and advances further down, so
        // mileageAdd is the step from the last row with mileage: 40300 after 40000 gives 300.
        if (refill.mileage > 0 && stat.mileageLast > 0 && refill.mileage > stat.mileageLast)
            refill.mileageAdd = refill.mileage - stat.mileageLast
        else refill.mileageAdd = 0

        // Derived figures exist only on checkpoint-level rows. Consumption is reset to 0
        // otherwise, but trip cost and the daily figures keep their earlier values when their
        // condition fails.
        if (refill.mark.compareTo(RefillMark.CHECKPOINT_DM) >= 0 && stat.volumeRestFinal > 0f && stat.tempMileageFinal > 0)
            refill.tempConsumption = UtilFuel.calcConsumption(stat.volumeRestFinal, stat.tempMileageFinal * refill.mileageCoefficient)
        else refill.tempConsumption = 0f

        if (refill.mark.compareTo(RefillMark.CHECKPOINT_DM) >= 0 && stat.tempMileageFinal != 0)
            refill.tempTripCost = AppSett.calcTripCostCoefficient * stat.costRestFinal / (stat.tempMileageFinal * refill.mileageCoefficient)

        refill.dayDiff = UtilCalendar.calculateDayDiff(stat.dayFinalFirst, stat.dayFinalLast)

        if (refill.mark.compareTo(RefillMark.CHECKPOINT_DM) >= 0 && stat.volumeRestFinal > 0 && stat.tempMileageFinal > 0)
            // A burn under 2 units or a zero day span gives 0 rather than a rate.
            refill.tempVolumePerDay = if (refill.dayDiff != 0 && stat.volumeRestFinal >= 2f) stat.volumeRestFinal / refill.dayDiff else 0f

        if (refill.mark.compareTo(RefillMark.CHECKPOINT_DM) >= 0 && stat.tempMileageFinal > 0)
            refill.tempMileagePerDay = if (refill.dayDiff != 0 && stat.tempMileageFinal >= 2) (stat.tempMileageFinal / refill.dayDiff).toFloat() else 0f

        // Only a previously non-zero value that now differs counts, so filling a value for the
        // first time does not mark the row changed.
        if (tempMileageAdd != 0 && tempMileageAdd != refill.mileageAdd
                || tempCons != 0f && tempCons != refill.tempConsumption
                || tempTripCost != 0f && tempTripCost != refill.tempTripCost
                || tempVolumePerDay != 0f && tempVolumePerDay != refill.tempVolumePerDay
                || tempMileagePerDay != 0f && tempMileagePerDay != refill.tempMileagePerDay) tmpEntDataIsChanged = true

        if (tmpEntDataIsChanged) refill.setChanged()
        //------------------------------------------------------------------------------------------------

        if (refill.volume > 0f) stat.volumeSum += refill.volume
        if (stat.dateFirst == 0 && refill.date > 0) stat.dateFirst = refill.date
        if (!refill.isVirtual && refill.mileage > 0) {
            stat.mileageLastHint = FactoryVehicle.getCurrentVeh(context).getMileageEntered(refill.mileage, refill.date)
            stat.dateLastHint = refill.date
        }
        // The first mileage of this tank opens mileageSum; every row with mileage moves its end.
        if (refills[i].mileage > 0 && (refills[i].currentTank === tankNumber || tankNumber === TankNumber.BOTH) && stat.mileageFirstFounded == 0) stat.mileageFirstFounded = refill.mileage
        if (refills[i].mileage > 0) stat.mileageLast = refill.mileage
        if (stat.mileageLast > stat.mileageFirstFounded) stat.mileageSum = stat.mileageLast - stat.mileageFirstFounded

        //=====================================================
        //mil*vol
        if (stat.mileageVolumeFirst == 0 && refill.mileage > 0 && refill.volume > 0) stat.mileageVolumeFirst = refill.mileage
        // Mileage range over rows that carry both mileage and volume, used for mileageAverage.
        if (refill.mileage > 0 && refill.volume > 0) stat.mileVolumeLast = refill.mileage
        if (refill.volume > 0) {
            stat.mileVolumeLastWithZero = refill.mileage
            if (refill.date > 0) stat.dateLast = refill.date
        }
        if (stat.mileVolumeLast > stat.mileageVolumeFirst) stat.mileageVolumeSym = (stat.mileVolumeLast - stat.mileageVolumeFirst).toFloat()
        //=====================================================
        stat.mileageMax = max(stat.mileageMax, refill.mileageAdd)
        stat.mileageMin = minNotZero(stat.mileageMin, refill.mileageAdd)

        stat.consumptionMax = max(stat.consumptionMax, refill.tempConsumption)
        stat.consumptionMin = minNotZero(stat.consumptionMin, refill.tempConsumption)
        // The diff is taken before consumptionLast moves, so it compares with the previous
        // positive consumption.
        if (stat.consumptionLast > 0 && refill.tempConsumption > 0) stat.consumptionDiff = refill.tempConsumption - stat.consumptionLast
        if (refill.tempConsumption > 0) stat.consumptionLast = refill.tempConsumption

        stat.volumePerDayMax = max(stat.volumePerDayMax, refill.tempVolumePerDay)
        stat.volumePerDayMin = minNotZero(stat.volumePerDayMin, refill.tempVolumePerDay)
        if (refill.tempVolumePerDay > 0) stat.volumePerDayLast = refill.tempVolumePerDay

        stat.mileagePerDayMax = max(stat.mileagePerDayMax, refill.tempMileagePerDay)
        stat.mileagePerDayMin = minNotZero(stat.mileagePerDayMin, refill.tempMileagePerDay)
        if (refill.tempMileagePerDay > 0) stat.mileagePerDayLast = refill.tempMileagePerDay

        stat.tripCostMax = max(stat.tripCostMax, refill.tempTripCost)
        stat.tripCostMin = minNotZero(stat.tripCostMin, refill.tempTripCost)
        if (stat.tripCostLast > 0 && refill.tempTripCost > 0 && refill.tempTripCost != stat.tripCostLast) stat.tripCostDiff = refill.tempTripCost - stat.tripCostLast
        if (refill.tempTripCost > 0) stat.tripCostLast = refill.tempTripCost

        if (refill.cost > 0) stat.costSum += refill.cost
        stat.costMax = max(stat.costMax, refill.cost)
        stat.costMin = minNotZero(stat.costMin, refill.cost)
        // Segment start: the row that closed a segment opens the next one from its own level.
        // CHECKPOINT_DM and FULL_DMV start with nothing added, while VOLUME_REST, CHECKPOINT_DMV
        // and FULL_CHECKPOINT_DMV carry this row's fill and cost into the new segment. Each of
        // them clears the missed flag.
        when (refill.mark) {
            RefillMark.NONE -> {}
            RefillMark.REFILL_DV -> {}
            RefillMark.REFILL_DMV -> {}
            RefillMark.CHECKPOINT_DM -> {
                stat.tempVolumeFinal = 0f
                stat.tempCostFinal = 0f
                stat.tempMileageFinalFirst = refill.mileage
                stat.volumeRestFinalFirst = FactoryVehicle.getCurrentVeh(context).getTankVolumeRest(tankNumber)
                stat.costRestFinalFirst = stat.priceRestLast * stat.volumeRestFinalFirst
                stat.dayFinalFirst = refill.dateCalendar
                stat.missed = false
            }
            RefillMark.VOLUME_REST -> {
                stat.tempVolumeFinal = refill.volume
                stat.tempCostFinal = refill.cost
                stat.tempMileageFinalFirst = refill.mileage
                stat.volumeRestFinalFirst = refill.volumeRest
                stat.dayFinalFirst = refill.dateCalendar
                stat.priceRestLast = refill.price
                stat.costRestFinalFirst = stat.priceRestLast * stat.volumeRestFinalFirst
                stat.missed = false
            }
            RefillMark.CHECKPOINT_DMV -> {
                stat.tempVolumeFinal = refill.volume
                stat.tempCostFinal = refill.cost
                stat.tempMileageFinalFirst = refill.mileage
                stat.volumeRestFinalFirst = FactoryVehicle.getCurrentVeh(context).getTankVolumeRest(tankNumber)
                stat.dayFinalFirst = refill.dateCalendar
                stat.priceRestLast = refill.price
                stat.costRestFinalFirst = stat.priceRestLast * stat.volumeRestFinalFirst
                stat.missed = false
            }
            RefillMark.FULL_DMV -> {
                stat.tempVolumeFinal = 0f
                stat.tempCostFinal = 0f
                stat.tempMileageFinalFirst = refill.mileage
                stat.volumeRestFinalFirst = FactoryVehicle.getCurrentVeh(context).getTankVolume(tankNumber)
                stat.dayFinalFirst = refill.dateCalendar
                // priceRestLast becomes the average price of the fuel now in the tank: 87 for 50
                // units gives 1.74. With no carried price, the whole level is priced at the fill
                // price.
                if (stat.priceRestLast == 0f) stat.costRestFinalFirst = refill.price * stat.volumeRestFinalFirst
                else stat.costRestFinalFirst = stat.priceRestLast * (stat.volumeRestFinalFirst - refill.volume) + refill.price * refill.volume
                stat.priceRestLast = stat.costRestFinalFirst / stat.volumeRestFinalFirst
                stat.missed = false
            }
            RefillMark.FULL_CHECKPOINT_DMV -> {
                stat.tempVolumeFinal = refill.volume
                stat.tempCostFinal = refill.cost
                stat.tempMileageFinalFirst = refill.mileage
                stat.volumeRestFinalFirst = FactoryVehicle.getCurrentVeh(context).getTankVolumeRest(tankNumber)
                stat.dayFinalFirst = refill.dateCalendar
                if (stat.priceRestLast == 0f) stat.costRestFinalFirst = refill.price * stat.volumeRestFinalFirst
                else stat.costRestFinalFirst = stat.priceRestLast * (stat.volumeRestFinalFirst - refill.volume) + refill.price * refill.volume
                stat.priceRestLast = stat.costRestFinalFirst / stat.volumeRestFinalFirst
                stat.missed = false
            }
            RefillMark.WAYPOINT_DM -> {}
        }
    }

    /**
     * For BEFORE rows only a VOLUME_REST or CHECKPOINT_DMV row adds its cost to costSymClear, and
     * only when the next row is MIDDLE, that is when a clear range follows it.
     */
    private fun calcBefore(i: Int) {
        when (refills[i].mark) {
            RefillMark.NONE -> {}
            RefillMark.REFILL_DV -> {}
            RefillMark.REFILL_DMV -> {}
            RefillMark.VOLUME_REST -> {
                if (i < refills.size - 1 && refills[i + 1].stage === RefillStage.MIDDLE && refills[i].cost > 0) stat.costSymClear += refills[i].cost
            }
            RefillMark.CHECKPOINT_DM -> {}
            RefillMark.CHECKPOINT_DMV -> if (i < refills.size - 1 && refills[i + 1].stage === RefillStage.MIDDLE && refills[i].cost > 0) stat.costSymClear += refills[i].cost
            RefillMark.FULL_DMV -> {}
            RefillMark.FULL_CHECKPOINT_DMV -> {}
            RefillMark.WAYPOINT_DM -> {}
        }
    }

    /**
     * For MIDDLE rows, plain refills and FULL_DMV always add their cost; the other marks with
     * volume add it only when the next row is also MIDDLE, so the closing row's cost stays out.
     * costSymClear only decides whether tripCostAverage is computed.
     */
    private fun calcMiddle(i: Int) {
        when (refills[i].mark) {
            RefillMark.NONE -> {}
            RefillMark.REFILL_DV -> if (refills[i].cost > 0) stat.costSymClear += refills[i].cost
            RefillMark.REFILL_DMV -> if (refills[i].cost > 0) stat.costSymClear += refills[i].cost
            RefillMark.VOLUME_REST -> if (i < refills.size - 1 && refills[i + 1].stage === RefillStage.MIDDLE && refills[i].cost > 0) stat.costSymClear += refills[i].cost
            RefillMark.CHECKPOINT_DM -> {}
            RefillMark.CHECKPOINT_DMV -> if (i < refills.size - 1 && refills[i + 1].stage === RefillStage.MIDDLE && refills[i].cost > 0) stat.costSymClear += refills[i].cost
            RefillMark.FULL_DMV -> if (refills[i].cost > 0) stat.costSymClear += refills[i].cost
            RefillMark.FULL_CHECKPOINT_DMV -> if (i < refills.size - 1 && refills[i + 1].stage === RefillStage.MIDDLE && refills[i].cost > 0) stat.costSymClear += refills[i].cost
            RefillMark.WAYPOINT_DM -> {}
        }
    }

    /**
     * Rows up to and including the first checkpoint-level row are BEFORE, rows after the last one
     * are AFTER, and rows between, including the last one, are MIDDLE. Plain, checkpoint, plain,
     * checkpoint, plain gives BEFORE, BEFORE, MIDDLE, MIDDLE, AFTER, with indexLastBefore 1 and
     * the middle range 2 to 3. Rows are also counted by kind, with virtual rows counted only in
     * countTotal.
     */
    private fun calcStages() {
        var beforeCheckPoint = true
        var afterCheckPoint = false
        for (i in refills.indices) {
            val refill = refills[i]
            stat.countTotal += 1
            refill.stage = RefillStage.AFTER
            if (beforeCheckPoint) refill.stage = RefillStage.BEFORE
            // The forward pass only marks later checkpoint-level rows as MIDDLE; plain rows
            // between them stay AFTER until the backward pass.
            if (afterCheckPoint && refill.mark.compareTo(RefillMark.CHECKPOINT_DM) >= 0)
                refill.stage = RefillStage.MIDDLE
            if (beforeCheckPoint && refill.mark.compareTo(RefillMark.CHECKPOINT_DM) >= 0) {
                afterCheckPoint = true
                beforeCheckPoint = false
            }

            if (!refill.isVirtual) {
                var withMileage = false
                if (refill.mark === RefillMark.WAYPOINT_DM) {
                    stat.countPath += 1
                    withMileage = true
                }
                if (refill.mark === RefillMark.VOLUME_REST) {
                    stat.countFilledWithVolumeRest += 1
                    withMileage = true
                }
                if (refill.mark === RefillMark.CHECKPOINT_DM ||
                        refill.mark === RefillMark.CHECKPOINT_DMV ||
                        refill.mark === RefillMark.FULL_CHECKPOINT_DMV) {
                    stat.countMark += 1
                    withMileage = true
                }
                // countRefill includes the plain refills and every mark at or above
                // CHECKPOINT_DMV.
                if (refill.mark === RefillMark.REFILL_DV || refill.mark === RefillMark.REFILL_DMV ||
                        refill.mark.compareTo(RefillMark.CHECKPOINT_DMV) >= 0) {
                    stat.countRefill += 1
                    if (refill.mark === RefillMark.REFILL_DMV || refill.mark.compareTo(RefillMark.CHECKPOINT_DMV) >= 0)
                        withMileage = true
                }
                if (refill.mark === RefillMark.REFILL_DMV || refill.mark.compareTo(RefillMark.CHECKPOINT_DMV) >= 0)
                    withMileage = true
                if (refill.mark === RefillMark.FULL_DMV || refill.mark === RefillMark.FULL_CHECKPOINT_DMV) {
                    stat.countFilledFullTank += 1
                    withMileage = true
                }

                // Rows counted with mileage set the interval count used by mileageAverage.
                if (withMileage) stat.countRefillWithMileage += 1
            }
        }

        beforeCheckPoint = true
        // From the newest row back to row 1, every AFTER row at or before the last
        // checkpoint-level row becomes MIDDLE. Row 0 is always BEFORE, so stopping at 1 loses
        // nothing.
        for (i in refills.size - 1 downTo 1) {
            if (refills[i].mark.compareTo(RefillMark.CHECKPOINT_DM) >= 0) beforeCheckPoint = false
            if (!beforeCheckPoint && refills[i].stage === RefillStage.AFTER) refills[i].stage = RefillStage.MIDDLE
        }

        for (i in refills.indices) {
            if (refills[i].stage === RefillStage.BEFORE) stat.indexLastBefore = i
            if (refills[i].stage === RefillStage.MIDDLE) {
                // 0 stands for unset here; row 0 is always BEFORE, so it can never be the first
                // MIDDLE index.
                if (stat.indexFirstMiddle == 0) stat.indexFirstMiddle = i
                stat.indexLastMiddle = i
            }
        }
    }


}
