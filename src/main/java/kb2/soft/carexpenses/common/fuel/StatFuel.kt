/*
 * Holds a flat set of mutable fuel statistics (maximum, average and minimum figures per measure,
 * running sums, counts, and values of the latest refill) with no logic of its own, so whatever
 * code fills it decides how the fields relate. Because it implements java.io.Serializable, an
 * instance can be passed whole through Java serialization.
 */
package kb2.soft.carexpenses.common.fuel

import java.util.Calendar

/**
 * Only tmp is a primary-constructor property, so the generated equals, hashCode, toString and copy
 * use tmp alone; two instances with different statistics but equal tmp compare equal, and copy()
 * resets every body field to its default.
 */
data class StatFuel(var tmp:Boolean=false) : java.io.Serializable{
    /**
     * The max and min fields of each group start at -1, unlike the averages at 0, so code that
     * compares against them has to allow for that starting value.
     */
    var consumptionMax: Float = -1f
    var consumptionAverage: Float = 0f
    var consumptionMin: Float = -1f

    var mileagePerDayMax: Float = -1f
    var mileagePerDayAverage: Float = 0f
    var mileagePerDayMin: Float = -1f

    var volumePerDayMax: Float = -1f
    var volumePerDayAverage: Float = 0f
    var volumePerDayMin: Float = -1f

    var tripCostMax: Float = -1f
    var tripCostAverage: Float = 0f
    var tripCostMin: Float = -1f

    var volumeMax: Float = -1f
    var volumeAverage: Float = 0f
    var volumeMin: Float = -1f

    var priceMax: Float = -1f
    var priceAverage: Float = 0f
    var priceMin: Float = -1f

    var costMax: Float = -1f
    var costAverage: Float = 0f
    var costMin: Float = -1f

    /**
     * mileageMax and mileageMin are Int while mileageAverage is Float, so the average keeps a
     * fraction that the bounds cannot.
     */
    var mileageMax: Int = -1
    var mileageAverage: Float = 0f
    var mileageMin: Int = -1

    var volumeSum: Float = 0f
    var tempVolumeFinal: Float = 0f
    var volRest: Float = 0f
    var volumeRestFinal: Float = 0f
    var volumeRestFinalLast: Float = 0f
    var volumeRestFinalFirst: Float = 0f
    var mileageVolumeSym: Float = 0f

    var costSum: Float = 0f
    var tempCostFinal: Float = 0f
    var costSymClear: Float = 0f
    var costRestFinal: Float = 0f
    var costRestFinalLast: Float = 0f
    var costRestFinalFirst: Float = 0f

    var mileageSum: Int = 0
    var tempMileageFinal: Int = 0
    var mileageRest: Int = 0
    var mileageSumMissed: Int = 0
    var mileageLast: Int = 0
    var mileageLastClear: Int = 0
    var tempMileageFinalLast: Int = 0
    var tempMileageFinalFirst: Int = 0
    var mileagePrediction: Int = 0
    var mileagePredictionNow: Int = 0

    var volumeSumMissed: Float = 0f

    var mileageSumClear: Int = 0
    var volumeSumClear: Float = 0f

    var countTotal: Int = 0
    var countMark: Int = 0
    var countFilledFullTank: Int = 0
    var countFilledWithVolume: Int = 0
    var countFilledWithVolumeRest: Int = 0
    var countRefill: Int = 0
    var countPath: Int = 0
    var countRefillWithMileage: Int = 0

    var diffToLastAnyDate: Int = 0
    var lastMileage: Int = 0
    var lastVolume: Float = 0f
    var lastVolumeRest: Float = 0f
    var lastCost: Float = 0f
    var lastPrice: Float = 0f
    var lastMark: RefillMark = RefillMark.WAYPOINT_DM
    var lastTankTurned: Boolean = false
    var thisTankTurned: Boolean = false

    var mileagePerDayLast: Float = 0f
    var volumePerDayLast: Float = 0f
    var tripCostLast: Float = 0f
    var consumptionLast: Float = 0f
    var consumptionDiff: Float = 0f
    var tripCostDiff: Float = 0f
    var priceLast: Float = 0f
    var priceRestLast: Float = 0f

    var mileageFirstClear: Int = 0
    var mileageVolumeFirst: Int = 0
    var mileageFirstFounded: Int = 0
    var mileVolumeLast: Int = 0
    var mileVolumeLastWithZero: Int = 0

    var dateFirst: Int = 0
    var dateLast: Int = 0
    /**
     * Calendar.getInstance() runs once per instance at construction, so each StatFuel gets its own
     * Calendar objects set to the current time in the default time zone rather than an empty date.
     */
    var dayFirst: Calendar = Calendar.getInstance()
    /**
     * dateFinalFirst starts at -1, unlike dateFirst and dateFinalLast, which start at 0.
     */
    var dateFinalFirst: Int = -1
    var dateFinalLast: Int = 0
    var dayFinalFirst: Calendar = Calendar.getInstance()
    var dayFinalLast: Calendar = Calendar.getInstance()

    var dayRest: Int = 0
    var dateFullDiff: Int = 0
    var indexLastMiddle: Int = 0
    var indexFirstMiddle: Int = 0
    var dateLastHint: Int = 0
    var dateVolumeLast: Int = 0

    var mileageLastHint: Int = 0

    var turnedOffMileageSum: Int = 0
    var turnedOffMileageStart: Int = 0
    var turnedOffMileageEnd: Int = 0

    var indexLastBefore: Int = 0
    /**
     * firstVolumeRest also starts at -1, unlike the other volume rest values, which start at 0.
     */
    var firstVolumeRest: Float = -1f
    var lastPriceDiff: Float = 0f

    /**
     * missed is a body property, so it is left out of equality and is reset to false by copy().
     */
    var missed:Boolean=false
}
