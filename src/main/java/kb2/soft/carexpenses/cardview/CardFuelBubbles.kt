/*
 * Builds a dashboard card that shows the average and last value of either fuel consumption or trip
 * cost for one tank, and colors a bubble around the last value to mark a change as good or bad.
 * The constructor inflates the card into the given container, replacing what it held, binds the
 * child views, and sets the title and tank icon once. updateVisibility switches between a compact
 * state that shows only a progress bar and the full state. updateView reads the statistics already
 * computed into AddData.calcFuel at the tank's index, formats them into the bound views, and
 * installs a click handler that stores chart parameters in AddData before calling doAction.
 */
package kb2.soft.carexpenses.cardview

import android.content.Context
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.cardview.widget.CardView

import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.common.AddData
import kb2.soft.carexpenses.common.AppConst
import kb2.soft.carexpenses.common.AppSett
import kb2.soft.carexpenses.common.fuel.TankNumber
import kb2.soft.carexpenses.common.fuel.UnitConsumption
import kb2.soft.carexpenses.obj.vehicle.FactoryVehicle
import kb2.soft.carexpenses.tool.UtilFormat

/**
 * Each instance owns the views it inflates, so updateVisibility and updateView must be called on
 * the instance that was built last for a given container.
 */
class CardFuelBubbles(
    context: Context,
    parentView: LinearLayout,
    inputCardType: CardTypeFuel,
    inputTankNumber: TankNumber,
    inputShowParamValue: Boolean
) {

    /**
     * These defaults are always overwritten in init by the constructor arguments.
     */
    private var tankNumber: TankNumber = TankNumber.BOTH
    private var cardType: CardTypeFuel = CardTypeFuel.CONSUMPTION_CHART
    var context: Context = context
    /**
     * Read only in updateVisibility, where it must be true together with a bi-fuel vehicle for the
     * tank icon to appear.
     */
    private val showParamValue: Boolean
    /**
     * All existing children of this container are removed when the card is built.
     */
    private val placementView: LinearLayout

    private val tvCardFuelBubblesTitle: TextView
    private val tvCardFuelBubblesAverageTitle: TextView
    private val tvCardFuelBubblesAverageUnit: TextView
    private val tvCardFuelBubblesAverageValue: TextView
    private val tvCardFuelBubblesLastTitle: TextView
    private val tvCardFuelBubblesLastUnit: TextView
    private val tvCardFuelBubblesLastValue: TextView
    private val tvCardFuelBubblesLastDif: TextView
    private val llCardFuelBubblesAverage: LinearLayout
    private val llStatMainVolMilLast: LinearLayout
    private val llCardFuelBubblesLast: LinearLayout
    private val cvStatFuelBubbles: CardView
    private val pbCardFuelBubble: ProgressBar
    private val ivCardFuelBubbleTankIcon: ImageView

    init {
        this.tankNumber = inputTankNumber
        this.cardType = inputCardType
        this.showParamValue = inputShowParamValue
        this.placementView = parentView

        val li = LayoutInflater.from(this.context)
        // The root is inflated with no parent, so addView below gives it the container's default
        // layout params.
        val contentView = li.inflate(R.layout.fragment_card_stat_fuel_bubbles, null)
        // Clearing first means that building a card again in the same container replaces the old
        // card instead of stacking a second one.
        placementView.removeAllViews()
        placementView.addView(contentView)

        tvCardFuelBubblesTitle = contentView.findViewById(R.id.tvCardFuelBubblesTitle)
        tvCardFuelBubblesAverageTitle = contentView.findViewById(R.id.tvCardFuelBubblesAverageTitle)
        tvCardFuelBubblesAverageUnit = contentView.findViewById(R.id.tvCardFuelBubblesAverageUnit)
        tvCardFuelBubblesAverageValue = contentView.findViewById(R.id.tvCardFuelBubblesAverageValue)
        tvCardFuelBubblesLastTitle = contentView.findViewById(R.id.tvCardFuelBubblesLastTitle)
        tvCardFuelBubblesLastUnit = contentView.findViewById(R.id.tvCardFuelBubblesLastUnit)
        tvCardFuelBubblesLastValue = contentView.findViewById(R.id.tvCardFuelBubblesLastValue)
        tvCardFuelBubblesLastDif = contentView.findViewById(R.id.tvCardFuelBubblesLastDif)
        llCardFuelBubblesAverage = contentView.findViewById(R.id.llCardFuelBubblesAverage)
        llStatMainVolMilLast = contentView.findViewById(R.id.llStatMainVolMilLast)
        llCardFuelBubblesLast = contentView.findViewById(R.id.llCardFuelBubblesLast)
        cvStatFuelBubbles = contentView.findViewById(R.id.cvStatFuelBubbles)
        pbCardFuelBubble = contentView.findViewById(R.id.pbCardFuelBubble)
        ivCardFuelBubbleTankIcon = contentView.findViewById(R.id.ivCardFuelBubbleTankIcon)

        // Card types other than the two bubble types, such as CONSUMPTION_CHART, get an empty
        // title.
        val title = when (cardType) {
            CardTypeFuel.CONSUMPTION_BUBBLES -> this.context.resources.getString(R.string.consumption)
            CardTypeFuel.TRIP_COST_BUBBLES -> this.context.resources.getString(R.string.trip_cost)
            else -> ""
        }
        tvCardFuelBubblesTitle.text = title

        // можем переопределить иконку бензобака, чтобы показать тип отображаемого расхода топлива
        when (tankNumber) {
            // The icon is chosen here once; updateVisibility only decides whether it is shown.
            TankNumber.FIRST -> ivCardFuelBubbleTankIcon.setImageResource(AppConst.icVolumeFirst)
            TankNumber.SECOND -> ivCardFuelBubbleTankIcon.setImageResource(AppConst.icVolumeSecond)
            TankNumber.BOTH -> ivCardFuelBubbleTankIcon.setImageResource(AppConst.icVolumeAll)
        }
    }

    /**
     * With full_view false, the average and last blocks and the icon are hidden and the progress
     * bar is shown; with true, the reverse, except that the icon also needs a bi-fuel vehicle and
     * showParamValue.
     */
    fun updateVisibility(full_view: Boolean) {
        if (full_view) {
            pbCardFuelBubble.visibility = View.GONE
            llCardFuelBubblesAverage.visibility = View.VISIBLE
            llStatMainVolMilLast.visibility = View.VISIBLE
            if (FactoryVehicle.getCurrentVeh(context).isBiFuel && showParamValue) {
                ivCardFuelBubbleTankIcon.visibility = View.VISIBLE
            } else {
                ivCardFuelBubbleTankIcon.visibility = View.GONE
            }
        } else { // минимальный размер карточки
            pbCardFuelBubble.visibility = View.VISIBLE
            ivCardFuelBubbleTankIcon.visibility = View.GONE
            llCardFuelBubblesAverage.visibility = View.GONE
            llStatMainVolMilLast.visibility = View.GONE
        }
    }

    /**
     * Must run after the statistics in AddData.calcFuel are ready, since every value is read from
     * there at tankNumber.value on each call.
     */
    fun updateView() {
        // The good color stays in effect for card types without a branch below and for a trip cost
        // whose difference is zero or negative.
        var titleColor = context.resources.getColor(R.color.color_diff_good)
        var unit = ""
        var diff = ""
        var value_last = ""
        var value_average = ""
        var title_last = ""
        var title_average = ""
        when (cardType) {
            CardTypeFuel.CONSUMPTION_BUBBLES -> {
                unit = AppSett.unitConsumption
                value_average =
                    UtilFormat.getAsDigit(AddData.calcFuel[tankNumber.value].stat.consumptionAverage)
                value_last = UtilFormat.getAsDigit(AddData.calcFuel[tankNumber.value].stat.consumptionLast)
                // A zero difference yields an empty string, which later hides the difference view
                // entirely.
                diff = if (AddData.calcFuel[tankNumber.value].stat.consumptionDiff != 0f) {
                    UtilFormat.getAsDigit(AddData.calcFuel[tankNumber.value].stat.consumptionDiff)
                } else {
                    ""
                }
                title_average = context.resources.getString(R.string.consumption_average_short)
                title_last = context.resources.getString(R.string.consumption_last_short)
                // Only positive differences get an explicit plus sign; negative ones keep whatever
                // getAsDigit produces.
                if (AddData.calcFuel[tankNumber.value].stat.consumptionDiff > 0f) {
                    diff = "+${diff}"
                }
                // Since && binds tighter than ||, this reads as (diff > 0 and unit is L100KM) or
                // (diff < 0 and unit is not L100KM); for example +0.4 with L100KM is bad, -0.4
                // with any other unit is bad, and a zero difference is always good.
                titleColor =
                    if (AddData.calcFuel[tankNumber.value].stat.consumptionDiff > 0 && FactoryVehicle.getCurrentVeh(
                            context
                        ).consumptionUnit == UnitConsumption.L100KM ||
                        AddData.calcFuel[tankNumber.value].stat.consumptionDiff < 0 && FactoryVehicle.getCurrentVeh(
                            context
                        ).consumptionUnit != UnitConsumption.L100KM
                    ) {
                        context.resources.getColor(R.color.color_diff_bad)
                    } else {
                        context.resources.getColor(R.color.color_diff_good)
                    }
            }

            CardTypeFuel.TRIP_COST_BUBBLES -> {
                unit = AppSett.unitTripCost
                value_average =
                    UtilFormat.getAsMoney(AddData.calcFuel[tankNumber.value].stat.tripCostAverage)
                value_last = UtilFormat.getAsMoney(AddData.calcFuel[tankNumber.value].stat.tripCostLast)
                diff = if (AddData.calcFuel[tankNumber.value].stat.tripCostDiff != 0f) {
                    UtilFormat.getAsMoney(AddData.calcFuel[tankNumber.value].stat.tripCostDiff)
                } else {
                    ""
                }
                if (AddData.calcFuel[tankNumber.value].stat.tripCostDiff > 0f) {
                    diff = "+${diff}"
                }
                // Unlike consumption, trip cost ignores the unit: any rise is bad, and no change
                // or a drop stays good.
                if (AddData.calcFuel[tankNumber.value].stat.tripCostDiff > 0) {
                    titleColor = context.resources.getColor(R.color.color_diff_bad)
                }
                title_average = context.resources.getString(R.string.trip_cost_average_short)
                title_last = context.resources.getString(R.string.trip_cost_last_short)
            }

            else -> {}
        }
        // The card is made visible on every update, whatever the card type.
        cvStatFuelBubbles.visibility = View.VISIBLE
        tvCardFuelBubblesAverageUnit.text = unit
        tvCardFuelBubblesLastUnit.text = unit
        tvCardFuelBubblesAverageTitle.text = title_average
        tvCardFuelBubblesLastTitle.text = title_last
        tvCardFuelBubblesAverageValue.text = value_average
        tvCardFuelBubblesLastValue.text = value_last
        val sd = context.resources.getDrawable(R.drawable.round_layout)
        if (sd != null) {
            // SRC_ATOP tints only the opaque pixels of the rounded shape, so the bubble keeps its
            // outline and takes the chosen good or bad color.
            sd.setColorFilter(titleColor, PorterDuff.Mode.SRC_ATOP)
            @Suppress("DEPRECATION")
            llCardFuelBubblesLast.background = sd
        }
        // An empty diff, meaning zero or an unhandled card type, removes the view from the layout
        // rather than showing blank text.
        if (diff.isNotEmpty()) {
            tvCardFuelBubblesLastDif.visibility = View.VISIBLE
            tvCardFuelBubblesLastDif.text = diff
        } else {
            tvCardFuelBubblesLastDif.visibility = View.GONE
        }

        // The listener is replaced on each update and writes the chart fields before doAction is
        // called with this card's type and tank.
        cvStatFuelBubbles.setOnClickListener {
            AddData.chartKind = CardKind.FUEL
            AddData.chartType = cardType.value
            AddData.chartParam = tankNumber.value
            AddData.doAction(this.context, 47, 0)
        }
    }
}
