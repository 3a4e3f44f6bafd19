/*
 * Shows a card with the latest fuel consumption or trip cost for one tank, plus a two-layer
 * progress bar that sets that value and a comparison value against the recorded maximum. The
 * constructor inflates the layout, replaces the parent's children with it, binds the views and
 * picks the tank icon. updateVisibility switches between a waiting spinner and the content.
 * updateView reads the shared statistics in AddData.calcFuel, indexed by the tank's value, then
 * fills the texts and the bar, or hides the card. A click writes the chart selection into AddData
 * before calling doAction.
 */
package kb2.soft.carexpenses.cardview

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.cardview.widget.CardView

import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.common.AddData
import kb2.soft.carexpenses.common.AddData.calcFuel
import kb2.soft.carexpenses.common.AppConst
import kb2.soft.carexpenses.common.AppSett
import kb2.soft.carexpenses.common.fuel.TankNumber
import kb2.soft.carexpenses.obj.vehicle.FactoryVehicle
import kb2.soft.carexpenses.tool.roundAndConvertToInt
import kb2.soft.carexpenses.tool.UtilFormat

class CardFuelBar(var context: Context, parentView: LinearLayout, inputCardType: CardTypeFuel, inputTankNumber: TankNumber, inputShowParamValue: Boolean) {
    /**
     * Placeholder defaults; init overwrites both from the constructor arguments before any view
     * work.
     */
    private var tankNumber = TankNumber.BOTH
    private var cardType = CardTypeFuel.CONSUMPTION_BUBBLES
    private val showParamValue: Boolean
    private val placementView: LinearLayout
    private val tvCardStatFuelLastTitle: TextView
    private val tvCardStatFuelLastValueLast: TextView
    private val tvCardStatFuelLastValueDiff: TextView
    private val flCardStatFuelLast: FrameLayout
    private val pbCardStatFuelLastWait: ProgressBar
    private val pbCardStatFuelLast: ProgressBar
    private val ivCardStatFuelLastTankIcon: ImageView
    private val cvCardStatFuelLast: CardView

    init {
        tankNumber = inputTankNumber
        cardType = inputCardType
        showParamValue = inputShowParamValue
        placementView = parentView
        val inflater = LayoutInflater.from(context)
        // Inflated with a null root, so the layout is attached by the addView call below rather
        // than by the inflater.
        val detailsResult = inflater.inflate(R.layout.fragment_card_fuel_bar, null)
        val detailsResultView: View = detailsResult

        // Clearing first leaves the parent holding only this card, so a card built earlier into
        // the same parent is dropped.
        parentView.removeAllViews()
        parentView.addView(detailsResultView)

        tvCardStatFuelLastTitle = detailsResultView.findViewById(R.id.tvCardStatFuelLastTitle)
        tvCardStatFuelLastValueLast = detailsResultView.findViewById(R.id.tvCardStatFuelLastValueLast)
        tvCardStatFuelLastValueDiff = detailsResultView.findViewById(R.id.tvCardStatFuelLastValueDiff)
        flCardStatFuelLast = detailsResultView.findViewById(R.id.flCardStatFuelLast)
        pbCardStatFuelLastWait = detailsResultView.findViewById(R.id.pbCardStatFuelLastWait)
        pbCardStatFuelLast = detailsResultView.findViewById(R.id.pbCardStatFuelLast)
        ivCardStatFuelLastTankIcon = detailsResultView.findViewById(R.id.ivCardStatFuelLastTankIcon)
        cvCardStatFuelLast = detailsResultView.findViewById(R.id.cvCardStatFuelLast)

        when (tankNumber) {
            TankNumber.FIRST -> ivCardStatFuelLastTankIcon.setImageResource(AppConst.icVolumeFirst)
            TankNumber.SECOND -> ivCardStatFuelLastTankIcon.setImageResource(AppConst.icVolumeSecond)
            TankNumber.BOTH -> ivCardStatFuelLastTankIcon.setImageResource(AppConst.icVolumeAll)
        }
    }

    /**
     * False shows only the spinner; true shows the content, and shows the tank icon only when the
     * current vehicle is bi-fuel and showParamValue is set.
     */
    fun updateVisibility(full_view: Boolean) {
        if (full_view) {
            pbCardStatFuelLastWait.visibility = View.GONE
            flCardStatFuelLast.visibility = View.VISIBLE
            if (FactoryVehicle.getCurrentVeh(context).isBiFuel && showParamValue) ivCardStatFuelLastTankIcon.visibility = View.VISIBLE
            else ivCardStatFuelLastTankIcon.visibility = View.GONE
        } else {
            pbCardStatFuelLastWait.visibility = View.VISIBLE
            flCardStatFuelLast.visibility = View.GONE
            ivCardStatFuelLastTankIcon.visibility = View.GONE
        }
    }

    fun updateView() {
        var statTitle = ""
        var statDiffValue = ""
        var statLastValue = ""
        var statUnit = ""
        // Both start at 0, so any card type other than the two handled below keeps them at 0 and
        // the card is hidden.
        var percentMax = 0
        var percentAvg = 0

        when (cardType) {
            CardTypeFuel.CONSUMPTION_LAST -> {
                statTitle = context.resources.getString(R.string.consumption_last)
                statUnit = AppSett.unitConsumption
                statLastValue = UtilFormat.getAsDigit(calcFuel[tankNumber.value].stat.consumptionLast)
                // The diff text stays blank when the diff is exactly zero; a positive diff gets a
                // leading plus, e.g. 0.5 becomes "+0.5".
                if (calcFuel[tankNumber.value].stat.consumptionDiff != 0.0f) statDiffValue = UtilFormat.getAsDigit(calcFuel[tankNumber.value].stat.consumptionDiff)
                if (calcFuel[tankNumber.value].stat.consumptionDiff > 0.0f) statDiffValue = "+$statDiffValue"
                // The fallback of 30 keeps the bar showing when no positive maximum is recorded,
                // which also avoids dividing by zero.
                percentMax = 30
                percentAvg = 30
                // Example: last 8.0, diff 0.5 and max 10.0 give percentMax 8.0*100/10 = 80 and
                // percentAvg (8.0-0.5)*100/10 = 75, so the second bar layer marks last minus diff.
                if (calcFuel[tankNumber.value].stat.consumptionMax > 0.0f) percentMax = roundAndConvertToInt(calcFuel[tankNumber.value].stat.consumptionLast * 100 / calcFuel[tankNumber.value].stat.consumptionMax)
                if (calcFuel[tankNumber.value].stat.consumptionMax > 0.0f) percentAvg = roundAndConvertToInt((calcFuel[tankNumber.value].stat.consumptionLast - calcFuel[tankNumber.value].stat.consumptionDiff) * 100 / calcFuel[tankNumber.value].stat.consumptionMax)
            }
            CardTypeFuel.TRIP_COST_LAST -> {
                statTitle = context.resources.getString(R.string.trip_cost_last)
                statUnit = AppSett.unitTripCost
                statLastValue = UtilFormat.getAsMoney(calcFuel[tankNumber.value].stat.tripCostLast)
                // Same rules as the consumption branch, formatted as money; with last 12, diff -3
                // and max 20 the bar values are 60 and 75.
                if (calcFuel[tankNumber.value].stat.tripCostDiff != 0.0f) statDiffValue = UtilFormat.getAsMoney(calcFuel[tankNumber.value].stat.tripCostDiff)
                if (calcFuel[tankNumber.value].stat.tripCostDiff > 0.0f) statDiffValue = "+$statDiffValue"
                percentMax = 30
                percentAvg = 30
                if (calcFuel[tankNumber.value].stat.tripCostMax > 0.0f) percentMax = roundAndConvertToInt(calcFuel[tankNumber.value].stat.tripCostLast * 100 / calcFuel[tankNumber.value].stat.tripCostMax)
                if (calcFuel[tankNumber.value].stat.tripCostMax > 0.0f) percentAvg = roundAndConvertToInt((calcFuel[tankNumber.value].stat.tripCostLast - calcFuel[tankNumber.value].stat.tripCostDiff) * 100 / calcFuel[tankNumber.value].stat.tripCostMax)
            }
            else -> {}
        }

        // Both percents must be positive. A last value of 0 with a positive maximum gives
        // percentMax 0 and hides the card.
        if (percentMax > 0 && percentAvg > 0) {
            cvCardStatFuelLast.visibility = View.VISIBLE
            tvCardStatFuelLastTitle.text = statTitle
            tvCardStatFuelLastValueLast.text = "$statLastValue $statUnit"
            tvCardStatFuelLastValueDiff.text = "$statDiffValue $statUnit"
            // The comparison value goes in the secondary layer and the last value in the primary
            // layer, both as percents of the maximum.
            pbCardStatFuelLast.secondaryProgress = percentAvg
            pbCardStatFuelLast.progress = percentMax
            // open the chart for this card's type and tank
            cvCardStatFuelLast.setOnClickListener {
                // The chart selection lives in shared fields on AddData, and all three are written
                // before doAction is called.
                AddData.chartKind = CardKind.FUEL
                AddData.chartType = cardType.value
                AddData.chartParam = tankNumber.value
                AddData.doAction(context, 47, 0)
            }
        } else {
            // Hiding the card leaves any click listener set by an earlier call in place.
            cvCardStatFuelLast.visibility = View.GONE
        }
    }
}
