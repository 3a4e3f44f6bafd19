/*
 * Describes one dashboard card: kind picks the family, and type is an integer decoded through that
 * family's enum. param and the dates qualify it, as a tank choice for fuel cards, a stage index
 * for expense cards and a period index for event cards. The helpers turn that state into a
 * rendering category, a caption and period text, and say whether a selectable parameter exists.
 * canUpdatedNow reads the recalculation flags in AddData, while isUpdated is a separate in-memory
 * marker that callers flip.
 */
package kb2.soft.carexpenses.obj.sett

import android.content.Context

import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.cardview.CardKind
import kb2.soft.carexpenses.cardview.CardTypeCommon
import kb2.soft.carexpenses.cardview.CardTypeEvent
import kb2.soft.carexpenses.cardview.CardTypeExp
import kb2.soft.carexpenses.cardview.CardTypeFuel
import kb2.soft.carexpenses.common.AddData
import kb2.soft.carexpenses.common.AppSett
import kb2.soft.carexpenses.common.exp.StageType
import kb2.soft.carexpenses.common.fuel.TankNumber
import kb2.soft.carexpenses.obj.vehicle.FactoryVehicle
import kb2.soft.carexpenses.tool.UtilString

class ItemSettCard {
    var type = 0
    var kind = CardKind.FUEL
    var param = 0
    var startDate = 0
    var finalDate = 0
    /**
     * Kept only in memory and changed only through setUpdatedNow and setNotUpdated.
     */
    private var isUpdated = false

    fun setUpdatedNow() {
        isUpdated = true
    }

    fun setNotUpdated() {
        isUpdated = false
    }

    fun isUpdated(): Boolean {
        return isUpdated
    }

    /**
     * Collapses the detailed type into the category used for layout. Each inner when lists every
     * enum constant and has no else, so a constant added to a card enum will not compile until it
     * is placed here.
     */
    fun getSimplifiedType(): CardTypeCommon {
        return when (kind) {
            CardKind.FUEL -> when (CardTypeFuel.CONSUMPTION_BUBBLES.forValue(type)) {
                CardTypeFuel.CONSUMPTION_BUBBLES, CardTypeFuel.TRIP_COST_BUBBLES -> CardTypeCommon.FUEL_BUBBLES
                CardTypeFuel.CONSUMPTION_CHART, CardTypeFuel.TRIP_COST_CHART, CardTypeFuel.REST_CHART, CardTypeFuel.MILEAGE_ADD_DAY_CHART,
                CardTypeFuel.MILEAGE_TOTAL_MONTH_CHART, CardTypeFuel.VOLUME_CHART, CardTypeFuel.VOLUME_PRICE_CHART, CardTypeFuel.COST_CHART -> CardTypeCommon.FUEL_CHART
                CardTypeFuel.CONSUMPTION_LAST, CardTypeFuel.TRIP_COST_LAST -> CardTypeCommon.FUEL_LAST_BAR
                CardTypeFuel.REST_BARS -> CardTypeCommon.FUEL_VOLUME_REST
                CardTypeFuel.LAST_RECORD_TEXT -> CardTypeCommon.FUEL_LAST_REFUEL
                CardTypeFuel.CONSUMPTION_TEXT, CardTypeFuel.TRIP_COST_TEXT, CardTypeFuel.MILEAGE_TEXT, CardTypeFuel.VOLUME_TEXT, CardTypeFuel.VOLUME_PRICE_TEXT,
                CardTypeFuel.COST_TEXT, CardTypeFuel.MILEAGE_DAY_TEXT, CardTypeFuel.VOLUME_DAY_TEXT, CardTypeFuel.COUNT_TEXT -> CardTypeCommon.FUEL_TEXT
            }
            CardKind.EXP -> when (CardTypeExp.COMMON_STATS.forValue(type)) {
                CardTypeExp.COSTS, CardTypeExp.MAINTENANCE -> CardTypeCommon.EXP_BARS
                CardTypeExp.COSTS_CHART, CardTypeExp.MAINTENANCE_CHART -> CardTypeCommon.EXP_CHART
                CardTypeExp.COMMON_STATS, CardTypeExp.MAINTENANCE_COMMON_STATS -> CardTypeCommon.EXP_OVERALL
            }
            CardKind.EVENT -> when (CardTypeEvent.FULL.forValue(type)) {
                CardTypeEvent.FULL -> CardTypeCommon.EVENT_FULL
                CardTypeEvent.SHORT -> CardTypeCommon.EVENT_SHORT
                CardTypeEvent.ICONS -> CardTypeCommon.EVENT_ICONS
                CardTypeEvent.OVERALL -> CardTypeCommon.EVENT_OVERALL
            }
        }
    }

    fun getCaption(context: Context): String {
        return getCaption(context, true, false, false)
    }

    fun getCaption(context: Context, fullTypeNameFuel: Boolean, fullTypeNameExp: Boolean, fullTypeNameEvent: Boolean): String {
        var caption = ""
        if (kind == CardKind.FUEL) {
            // Fuel captions get a tank suffix only when the current vehicle is bi-fuel; param
            // picks first, second or both tanks.
            caption = CardTypeFuel.CONSUMPTION_BUBBLES.forValue(type).getTitle(context, fullTypeNameFuel)
            if (FactoryVehicle.getCurrentVeh(context).isBiFuel) {
                when (TankNumber.FIRST.forValue(param)) {
                    TankNumber.FIRST -> caption += " (" + context.resources.getString(R.string.first_tank) + ")"
                    TankNumber.SECOND -> caption += " (" + context.resources.getString(R.string.second_tank) + ")"
                    TankNumber.BOTH -> caption += " (" + context.resources.getString(R.string.both_tank) + ")"
                }
            }
        }
        if (kind == CardKind.EXP) {
            // The average-month and average-year stage titles get the month or year word added
            // before param indexes the array, so param must be a valid stage index.
            val titles = context.resources.getStringArray(R.array.stat_exp_stage_titles_array)
            titles[StageType.AVERAGE_MONTH.value] += " " + context.getString(R.string.month)
            titles[StageType.AVERAGE_YEAR.value] += " " + context.getString(R.string.year)
            caption = CardTypeExp.COMMON_STATS.forValue(type).getTitle(context, fullTypeNameExp) + " (" + titles[param] + ")"
        }
        if (kind == CardKind.EVENT) {
            val periodTitles = context.resources.getStringArray(R.array.stat_event_period_titles_array)
            val title = CardTypeEvent.OVERALL.forValue(type).getTitle(context, fullTypeNameEvent)
            caption = when (CardTypeEvent.OVERALL.forValue(type)) {
                CardTypeEvent.OVERALL -> {
                    title
                }
                else -> {
                    // All but the last period title come from the array. A param at the last index
                    // or beyond shows startDate with the day unit instead. For five titles, params
                    // 0 to 3 read the array, while param 4 with startDate 30 gives 30 followed by
                    // the day unit.
                    val periodTitle = when {
                        param < periodTitles.size - 1 -> periodTitles[param]
                        else -> this.startDate.toString() + " " + context.resources.getString(R.string.unit_day)
                    }
                    "$title ($periodTitle)"
                }
            }
        }
        return caption
    }

    /**
     * True only for the maintenance expense types; non-expense cards get false.
     */
    fun getExpIsSpreaded(): Boolean {
        if (kind == CardKind.EXP) {
            return when (CardTypeExp.COMMON_STATS.forValue(type)) {
                CardTypeExp.COSTS_CHART -> false
                CardTypeExp.COSTS -> false
                CardTypeExp.COMMON_STATS -> false
                CardTypeExp.MAINTENANCE -> true
                CardTypeExp.MAINTENANCE_CHART -> true
                CardTypeExp.MAINTENANCE_COMMON_STATS -> true
            }
        }
        return false
    }

    /**
     * For expense cards this is the inverse of getExpIsSpreaded and is true for the cost types;
     * non-expense cards get false from both.
     */
    fun getExpIsAllOrOnlyStated(): Boolean {
        if (kind == CardKind.EXP) {
            return when (CardTypeExp.COMMON_STATS.forValue(type)) {
                CardTypeExp.COSTS_CHART -> true
                CardTypeExp.COSTS -> true
                CardTypeExp.COMMON_STATS -> true
                CardTypeExp.MAINTENANCE -> false
                CardTypeExp.MAINTENANCE_CHART -> false
                CardTypeExp.MAINTENANCE_COMMON_STATS -> false
            }
        }
        return false
    }

    fun getPeriodTitle(context: Context): String {
        val titles = context.resources.getStringArray(R.array.stat_exp_stage_titles_array)
        titles[StageType.AVERAGE_MONTH.value] += " " + context.getString(R.string.month)
        titles[StageType.AVERAGE_YEAR.value] += " " + context.getString(R.string.year)
        // A custom period shows its formatted date range only when both dates are non-zero. Zero
        // means unset and falls back to the stage title.
        return if (param == StageType.CUSTOM_PERIOD.value) {
            if (startDate != 0 && finalDate != 0) {
                UtilString.formatDate(startDate, AppSett.dateFormat, AppSett.dateSeparator) +
                        " - " +
                        UtilString.formatDate(finalDate, AppSett.dateFormat, AppSett.dateSeparator)
            } else {
                titles[param]
            }
        } else {
            titles[param]
        }
    }

    // Whether the card has a selectable parameter
    fun existParam(context: Context?): Boolean {
        // Context is dereferenced only for fuel cards, so null is accepted for the other kinds.
        // Fuel cards offer a parameter only on bi-fuel vehicles, and never for the monthly total
        // mileage chart.
        if (kind == CardKind.EXP) {
            return true
        }
        if (kind == CardKind.FUEL) {
            if (FactoryVehicle.getCurrentVeh(context!!).isBiFuel && type != CardTypeFuel.MILEAGE_TOTAL_MONTH_CHART.value) {
                return true
            }
        }
        if (kind == CardKind.EVENT) {
            if (type != CardTypeEvent.OVERALL.value) {
                return true
            }
        }
        return false
    }

    /**
     * True when the recalculation flag for this card is clear. Fuel charts wait on the fuel chart
     * flag and other fuel types on the general fuel flag. Expense charts wait on the expense chart
     * flag, other expense types on the expense flag, and event cards on the event flag.
     */
    fun canUpdatedNow(): Boolean {
        return when (kind) {
            CardKind.FUEL -> when (CardTypeFuel.CONSUMPTION_BUBBLES.forValue(type)) {
                CardTypeFuel.CONSUMPTION_BUBBLES, CardTypeFuel.TRIP_COST_BUBBLES -> {
                    !AddData.needRecalcFuel
                }
                CardTypeFuel.CONSUMPTION_CHART, CardTypeFuel.TRIP_COST_CHART, CardTypeFuel.REST_CHART, CardTypeFuel.MILEAGE_ADD_DAY_CHART,
                CardTypeFuel.MILEAGE_TOTAL_MONTH_CHART, CardTypeFuel.VOLUME_CHART, CardTypeFuel.VOLUME_PRICE_CHART, CardTypeFuel.COST_CHART -> {
                    !AddData.needRecalcFuelCharts
                }
                else -> {
                    !AddData.needRecalcFuel
                }
            }
            CardKind.EXP -> when (CardTypeExp.COMMON_STATS.forValue(type)) {
                CardTypeExp.COSTS_CHART -> !AddData.needRecalcExpCharts
                CardTypeExp.COSTS -> !AddData.needRecalcExp
                CardTypeExp.MAINTENANCE -> !AddData.needRecalcExp
                CardTypeExp.MAINTENANCE_CHART -> !AddData.needRecalcExpCharts
                else -> !AddData.needRecalcExp
            }
            CardKind.EVENT -> !AddData.needRecalcEvent
        }
    }

}
