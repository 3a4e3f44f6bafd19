/*
 * Builds one text statistics card for a single fuel metric and a chosen tank, and puts it inside a
 * given LinearLayout. The constructor inflates the card, replaces whatever the parent held, and
 * sets the title and tank icon. updateVisibility switches between a loading spinner and the six
 * label/value rows. updateView reads the per-tank figures in AddData.calcFuel, formats each one,
 * and shows only the rows that have a value, or a no-data message when none of the first four rows
 * has one. It also makes the card clickable by putting the card type, kind and tank into the
 * shared AddData chart fields before calling AddData.doAction.
 */
package kb2.soft.carexpenses.cardview

import android.content.Context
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
 * tankNumber picks both the icon and the AddData.calcFuel entry whose stat block every value in
 * updateView comes from, through tankNumber.value.
 */
class CardFuelText(
    var context: Context,
    parentView: LinearLayout,
    inputCardType: CardTypeFuel,
    private var tankNumber: TankNumber,
    inputShowParamValue: Boolean
) {
    private val placementView: LinearLayout = parentView
    private val cardType: CardTypeFuel = inputCardType
    /**
     * Only read in updateVisibility, where it must be true, along with the current vehicle being
     * bi-fuel, for the tank icon to appear.
     */
    private val showParamValue: Boolean = inputShowParamValue

    /**
     * Titles and values form six rows: Total, Average, Max, Min, Add0 and Add1. Every view field
     * is bound once in init from the inflated card and never rebound.
     */
    private val tvCardFuelTextTitle: TextView
    private val tvCardFuelTextUnit: TextView
    private val tvCardFuelTextDataVoid: TextView
    private val tvCardFuelTextLookLater: TextView
    private val tvCardFuelTextTotalTitle: TextView
    private val tvCardFuelTextAverageTitle: TextView
    private val tvCardFuelTextMaxTitle: TextView
    private val tvCardFuelTextMinTitle: TextView
    private val tvCardFuelTextAdd0Title: TextView
    private val tvCardFuelTextAdd1Title: TextView
    private val tvCardFuelTextTotalValue: TextView
    private val tvCardFuelTextAverageValue: TextView
    private val tvCardFuelTextMaxValue: TextView
    private val tvCardFuelTextMinValue: TextView
    private val tvCardFuelTextAdd0Value: TextView
    private val tvCardFuelTextAdd1Value: TextView
    /**
     * Row containers are shown or hidden as a whole, so a row's title and value always appear or
     * vanish together.
     */
    private val flCardFuelTextTotal: LinearLayout
    private val flCardFuelTextAverage: LinearLayout
    private val flCardFuelTextMax: LinearLayout
    private val flCardFuelTextMin: LinearLayout
    private val flCardFuelTextAdd0: LinearLayout
    private val flCardFuelTextAdd1: LinearLayout
    /**
     * Shown in place of the rows while updateVisibility(false) is in effect.
     */
    private val pbCardFuelText: ProgressBar
    private val ivCardFuelTextTankIcon: ImageView
    private val cvStatFuelText: CardView

    init {
        this.context = context
        this.tankNumber = tankNumber
        // No parent is passed, so the card is inflated detached and then added by hand below.
        val cardLayout = LayoutInflater.from(context).inflate(
            R.layout.fragment_card_stat_fuel_text,
            null
        )
        // The parent holds only this card: building a second card on the same LinearLayout drops
        // the first one's views.
        placementView.removeAllViews()
        placementView.addView(cardLayout)
        // These lookups must follow inflation. Each id must exist in the inflated layout with the
        // matching widget type, or the cast in findViewById fails when the view is first used.
        tvCardFuelTextTitle = cardLayout.findViewById(R.id.tvCardFuelTextTitle)
        tvCardFuelTextUnit = cardLayout.findViewById(R.id.tvCardFuelTextUnit)
        tvCardFuelTextDataVoid = cardLayout.findViewById(R.id.tvCardFuelTextDataVoid)
        tvCardFuelTextLookLater = cardLayout.findViewById(R.id.tvCardFuelTextLookLater)
        tvCardFuelTextTotalTitle = cardLayout.findViewById(R.id.tvCardFuelTextTotalTitle)
        tvCardFuelTextAverageTitle = cardLayout.findViewById(R.id.tvCardFuelTextAverageTitle)
        tvCardFuelTextMaxTitle = cardLayout.findViewById(R.id.tvCardFuelTextMaxTitle)
        tvCardFuelTextMinTitle = cardLayout.findViewById(R.id.tvCardFuelTextMinTitle)
        tvCardFuelTextAdd0Title = cardLayout.findViewById(R.id.tvCardFuelTextAdd0Title)
        tvCardFuelTextAdd1Title = cardLayout.findViewById(R.id.tvCardFuelTextAdd1Title)
        tvCardFuelTextTotalValue = cardLayout.findViewById(R.id.tvCardFuelTextTotalValue)
        tvCardFuelTextAverageValue = cardLayout.findViewById(R.id.tvCardFuelTextAverageValue)
        tvCardFuelTextMaxValue = cardLayout.findViewById(R.id.tvCardFuelTextMaxValue)
        tvCardFuelTextMinValue = cardLayout.findViewById(R.id.tvCardFuelTextMinValue)
        tvCardFuelTextAdd0Value = cardLayout.findViewById(R.id.tvCardFuelTextAdd0Value)
        tvCardFuelTextAdd1Value = cardLayout.findViewById(R.id.tvCardFuelTextAdd1Value)
        flCardFuelTextTotal = cardLayout.findViewById(R.id.flCardFuelTextTotal)
        flCardFuelTextAverage = cardLayout.findViewById(R.id.flCardFuelTextAverage)
        flCardFuelTextMax = cardLayout.findViewById(R.id.flCardFuelTextMax)
        flCardFuelTextMin = cardLayout.findViewById(R.id.flCardFuelTextMin)
        flCardFuelTextAdd0 = cardLayout.findViewById(R.id.flCardFuelTextAdd0)
        flCardFuelTextAdd1 = cardLayout.findViewById(R.id.flCardFuelTextAdd1)
        pbCardFuelText = cardLayout.findViewById(R.id.pbCardFuelText)
        ivCardFuelTextTankIcon = cardLayout.findViewById(R.id.ivCardFuelTextTankIcon)
        cvStatFuelText = cardLayout.findViewById(R.id.cvStatFuelText)
        // The title depends only on the card type and is set once here. A card type not listed
        // gets an empty title.
        val name = when (cardType) {
            CardTypeFuel.COUNT_TEXT -> (context.resources.getString(R.string.count_records))
            CardTypeFuel.CONSUMPTION_TEXT -> (context.resources.getString(R.string.consumption))
            CardTypeFuel.TRIP_COST_TEXT -> (context.resources.getString(R.string.trip_cost))
            CardTypeFuel.MILEAGE_TEXT -> (context.resources.getString(R.string.distance))
            CardTypeFuel.VOLUME_TEXT -> (context.resources.getString(R.string.volume_total))
            CardTypeFuel.COST_TEXT -> (context.resources.getString(R.string.cost_refuel))
            CardTypeFuel.MILEAGE_DAY_TEXT -> (context.resources.getString(R.string.mileage_day))
            CardTypeFuel.VOLUME_DAY_TEXT -> (context.resources.getString(R.string.volume_day))
            CardTypeFuel.VOLUME_PRICE_TEXT -> (context.resources.getString(R.string.volume_cost))
            else -> ("")
        }
        tvCardFuelTextTitle.text = name
        // Only the image is chosen here. Whether the icon shows is decided each time in
        // updateVisibility.
        when (tankNumber) {
            TankNumber.FIRST -> {
                ivCardFuelTextTankIcon.setImageResource(AppConst.icVolumeFirst)
            }
            TankNumber.SECOND -> {
                ivCardFuelTextTankIcon.setImageResource(AppConst.icVolumeSecond)
            }
            TankNumber.BOTH -> {
                ivCardFuelTextTankIcon.setImageResource(AppConst.icVolumeAll)
            }
        }
    }

    /**
     * With full_view true, the spinner goes and all six rows are shown regardless of content, so
     * updateView has to run afterwards to hide the rows that have no value. With false, the
     * spinner shows and every row plus the icon is hidden.
     */
    fun updateVisibility(full_view: Boolean) {
        if (full_view) {
            pbCardFuelText.visibility = View.GONE
            flCardFuelTextTotal.visibility = View.VISIBLE
            flCardFuelTextAverage.visibility = View.VISIBLE
            flCardFuelTextMax.visibility = View.VISIBLE
            flCardFuelTextMin.visibility = View.VISIBLE
            flCardFuelTextAdd0.visibility = View.VISIBLE
            flCardFuelTextAdd1.visibility = View.VISIBLE
            // The current vehicle is fetched on every call, so a change of vehicle is picked up
            // the next time this runs.
            if (FactoryVehicle.getCurrentVeh(context).isBiFuel && showParamValue) {
                ivCardFuelTextTankIcon.visibility = View.VISIBLE
            } else {
                ivCardFuelTextTankIcon.visibility = View.GONE
            }
        } else {
            pbCardFuelText.visibility = View.VISIBLE
            ivCardFuelTextTankIcon.visibility = View.GONE
            flCardFuelTextTotal.visibility = View.GONE
            flCardFuelTextAverage.visibility = View.GONE
            flCardFuelTextMax.visibility = View.GONE
            flCardFuelTextMin.visibility = View.GONE
            flCardFuelTextAdd0.visibility = View.GONE
            flCardFuelTextAdd1.visibility = View.GONE
        }
    }

    /**
     * Recomputes every label from AddData.calcFuel as it stands at call time. Nothing is cached
     * between calls, so calling again after the figures change redraws the card.
     */
    fun updateView() {
        // The listener is installed on every call. The COUNT_TEXT, MILEAGE_DAY_TEXT and
        // VOLUME_DAY_TEXT branches below then remove it, so those cards end up not clickable. The
        // chart fields are written to AddData before doAction, so whatever doAction opens can read
        // the kind, type and tank from there.
        cvStatFuelText.setOnClickListener{
            AddData.chartKind = CardKind.FUEL
            AddData.chartType = cardType.value
            AddData.chartParam = tankNumber.value
            AddData.doAction(context, 47, 0)
        }
        // An empty value string means the row has no value: any row whose value is left empty is
        // hidden further down. Branches fill only the rows their metric has.
        var unit: String = ""
        var tvCardFuelTextTotalString: String = ""
        var tvCardFuelTextAverageString: String = ""
        var tvCardFuelTextMaxString: String = ""
        var tvCardFuelTextMinString: String = ""
        var tvCardFuelTextAdd0String: String = ""
        var tvCardFuelTextAdd1String: String = ""
        var tvCardFuelTextTotalValueString: String = ""
        var tvCardFuelTextAverageValueString: String = ""
        var tvCardFuelTextMaxValueString: String = ""
        var tvCardFuelTextMinValueString: String = ""
        var tvCardFuelTextAdd0ValueString: String = ""
        var tvCardFuelTextAdd1ValueString: String = ""
        // Every numeric row is guarded by a greater-than-zero check, so zero and negative figures
        // are treated the same as missing and hide their row.
        when (cardType) {
            CardTypeFuel.COUNT_TEXT -> {
                unit = context.resources.getString(R.string.unit_pcs)
                tvCardFuelTextTotalString = context.resources.getString(R.string.count_records_total)
                tvCardFuelTextAverageString = context.resources.getString(R.string.count_waypoint)
                tvCardFuelTextMaxString = context.resources.getString(R.string.count_refuel)
                tvCardFuelTextMinString = context.resources.getString(R.string.count_checkpoint)
                tvCardFuelTextAdd0String = context.resources.getString(R.string.count_full_tank)
                tvCardFuelTextAdd1String = context.resources.getString(R.string.count_volume_rest)

                // The total count is never filtered. Even a count of 0 gives the non-empty "0", so
                // a COUNT_TEXT card always takes the rows branch and never shows the no-data
                // message.
                tvCardFuelTextTotalValueString = AddData.calcFuel[tankNumber.value].stat.countTotal.toString()
                tvCardFuelTextAverageValueString =
                    if (AddData.calcFuel[tankNumber.value].stat.countPath > 0) AddData.calcFuel[tankNumber.value].stat.countPath.toString() else ""
                // The refill count is shown only when it is positive and differs from the size of
                // the refills list. With countRefill 5 and 5 refills the Max row is hidden. With
                // countRefill 3 and 5 refills it shows "3".
                tvCardFuelTextMaxValueString =
                    if (AddData.calcFuel[tankNumber.value].stat.countRefill > 0 &&
                        AddData.calcFuel[tankNumber.value].stat.countRefill != AddData.calcFuel[tankNumber.value].refills.size
                    ) AddData.calcFuel[tankNumber.value].stat.countRefill.toString() else ""
                tvCardFuelTextMinValueString =
                    if (AddData.calcFuel[tankNumber.value].stat.countMark > 0) AddData.calcFuel[tankNumber.value].stat.countMark.toString() else ""
                tvCardFuelTextAdd0ValueString =
                    if (AddData.calcFuel[tankNumber.value].stat.countFilledFullTank > 0) AddData.calcFuel[tankNumber.value].stat.countFilledFullTank.toString() else ""
                tvCardFuelTextAdd1ValueString =
                    if (AddData.calcFuel[tankNumber.value].stat.countFilledWithVolumeRest > 0) AddData.calcFuel[tankNumber.value].stat.countFilledWithVolumeRest.toString() else ""
                // Clears the listener set at the top of updateView, so count cards do nothing when
                // tapped.
                cvStatFuelText.setOnClickListener(null)
            }
            CardTypeFuel.CONSUMPTION_TEXT -> {
                // The unit text comes from AppSett, while the max/min ordering below comes from
                // the current vehicle's unit.
                unit = AppSett.unitConsumption
                tvCardFuelTextTotalString = context.resources.getString(R.string.consumption_last_short)
                tvCardFuelTextAverageString = context.resources.getString(R.string.consumption_average_short)
                tvCardFuelTextMaxString = context.resources.getString(R.string.consumption_max_short)
                tvCardFuelTextMinString = context.resources.getString(R.string.consumption_min_short)
                tvCardFuelTextTotalValueString = if (AddData.calcFuel[tankNumber.value].stat.consumptionLast > 0f)
                    UtilFormat.getAsDigit(AddData.calcFuel[tankNumber.value].stat.consumptionLast) else ""
                tvCardFuelTextAverageValueString = if (AddData.calcFuel[tankNumber.value].stat.consumptionAverage > 0f)
                    UtilFormat.getAsDigit(AddData.calcFuel[tankNumber.value].stat.consumptionAverage) else ""
                // For the per-100-distance units, stat max fills the Max row and stat min fills
                // the Min row. For example, a max of 9.1 and a min of 6.4 show as Max 9.1 and Min
                // 6.4. A unit not named in either branch leaves both strings empty.
                when(FactoryVehicle.getCurrentVeh(context).consumptionUnit){
                    UnitConsumption.L100KM,UnitConsumption.KG100KM,
                    UnitConsumption.KG100MI,UnitConsumption.M3100KM,
                    UnitConsumption.M3100MI,UnitConsumption.KWH100KM,
                    UnitConsumption.KWH100MI-> {
                        tvCardFuelTextMaxValueString = if (AddData.calcFuel[tankNumber.value].stat.consumptionMax > 0f)
                            UtilFormat.getAsDigit(AddData.calcFuel[tankNumber.value].stat.consumptionMax) else ""
                        tvCardFuelTextMinValueString = if (AddData.calcFuel[tankNumber.value].stat.consumptionMin > 0f)
                            UtilFormat.getAsDigit(AddData.calcFuel[tankNumber.value].stat.consumptionMin) else ""
                    }
                    UnitConsumption.KML, UnitConsumption.MPG_USA, UnitConsumption.MPG_UK,
                    UnitConsumption.KPG_USA, UnitConsumption.KPG_UK, UnitConsumption.ML,
                    UnitConsumption.KMKWH, UnitConsumption.MPKWH, UnitConsumption.MPGE,
                    UnitConsumption.KMKG, UnitConsumption.MPKG, UnitConsumption.KMM3,
                    UnitConsumption.MPM3->{
                        // distance-per-amount units: max and min trade places
                        tvCardFuelTextMinValueString = if (AddData.calcFuel[tankNumber.value].stat.consumptionMax > 0f)
                            // Example: with stat max 15.6 and min 11.2 in km per litre, the Min
                            // row shows 15.6 and the Max row shows 11.2.
                            UtilFormat.getAsDigit(AddData.calcFuel[tankNumber.value].stat.consumptionMax) else ""
                        tvCardFuelTextMaxValueString = if (AddData.calcFuel[tankNumber.value].stat.consumptionMin > 0f)
                            UtilFormat.getAsDigit(AddData.calcFuel[tankNumber.value].stat.consumptionMin) else ""
                    }
                }
            }
            // No total is set for trip cost, so the Total row always stays hidden for this card.
            CardTypeFuel.TRIP_COST_TEXT -> {
                unit = AppSett.unitTripCost
                tvCardFuelTextAverageString = context.resources.getString(R.string.trip_cost_average_short)
                tvCardFuelTextMaxString = context.resources.getString(R.string.trip_cost_max_short)
                tvCardFuelTextMinString = context.resources.getString(R.string.trip_cost_min_short)
                tvCardFuelTextAverageValueString = if (AddData.calcFuel[tankNumber.value].stat.tripCostAverage > 0f)
                    UtilFormat.getAsMoney(AddData.calcFuel[tankNumber.value].stat.tripCostAverage) else ""
                tvCardFuelTextMaxValueString = if (AddData.calcFuel[tankNumber.value].stat.tripCostMax > 0f)
                    UtilFormat.getAsMoney(AddData.calcFuel[tankNumber.value].stat.tripCostMax) else ""
                tvCardFuelTextMinValueString = if (AddData.calcFuel[tankNumber.value].stat.tripCostMin > 0f)
                    UtilFormat.getAsMoney(AddData.calcFuel[tankNumber.value].stat.tripCostMin) else ""
            }
            CardTypeFuel.MILEAGE_TEXT -> {
                unit = AppSett.unitMileage
                tvCardFuelTextTotalString = context.resources.getString(R.string.total)
                tvCardFuelTextAverageString = context.resources.getString(R.string.mileage_day_average_short)
                tvCardFuelTextMaxString = context.resources.getString(R.string.mileage_add_max)
                tvCardFuelTextMinString = context.resources.getString(R.string.mileage_add_min)
                // Total, max and min are compared with integer 0 and average with 0f, but all four
                // are formatted with UtilFormat.getAsMileage.
                tvCardFuelTextTotalValueString = if (AddData.calcFuel[tankNumber.value].stat.mileageSum > 0) UtilFormat.getAsMileage(
                    AddData.calcFuel[tankNumber.value].stat.mileageSum) else ""
                tvCardFuelTextAverageValueString = if (AddData.calcFuel[tankNumber.value].stat.mileageAverage > 0f)
                    UtilFormat.getAsMileage(AddData.calcFuel[tankNumber.value].stat.mileageAverage) else ""
                tvCardFuelTextMaxValueString = if (AddData.calcFuel[tankNumber.value].stat.mileageMax > 0)
                    UtilFormat.getAsMileage(AddData.calcFuel[tankNumber.value].stat.mileageMax) else ""
                tvCardFuelTextMinValueString = if (AddData.calcFuel[tankNumber.value].stat.mileageMin > 0)
                    UtilFormat.getAsMileage(AddData.calcFuel[tankNumber.value].stat.mileageMin) else ""
            }
            // Volumes go through getAsDigit, not getAsMileage or getAsMoney, so they share the
            // formatting used for consumption.
            CardTypeFuel.VOLUME_TEXT -> {
                unit = AppSett.unitVolume
                tvCardFuelTextTotalString = context.resources.getString(R.string.total)
                tvCardFuelTextAverageString = context.resources.getString(R.string.volume_average_short)
                tvCardFuelTextMaxString = context.resources.getString(R.string.volume_max_short)
                tvCardFuelTextMinString = context.resources.getString(R.string.volume_min_short)
                tvCardFuelTextTotalValueString = if (AddData.calcFuel[tankNumber.value].stat.volumeSum > 0f)
                    UtilFormat.getAsDigit(AddData.calcFuel[tankNumber.value].stat.volumeSum) else ""
                tvCardFuelTextAverageValueString = if (AddData.calcFuel[tankNumber.value].stat.volumeAverage > 0f)
                    UtilFormat.getAsDigit(AddData.calcFuel[tankNumber.value].stat.volumeAverage) else ""
                tvCardFuelTextMaxValueString = if (AddData.calcFuel[tankNumber.value].stat.volumeMax > 0f)
                    UtilFormat.getAsDigit(AddData.calcFuel[tankNumber.value].stat.volumeMax) else ""
                tvCardFuelTextMinValueString = if (AddData.calcFuel[tankNumber.value].stat.volumeMin > 0f)
                    UtilFormat.getAsDigit(AddData.calcFuel[tankNumber.value].stat.volumeMin) else ""
            }
            CardTypeFuel.COST_TEXT -> {
                unit = AppSett.unitCurrency
                tvCardFuelTextTotalString = context.resources.getString(R.string.total)
                tvCardFuelTextAverageString = context.resources.getString(R.string.cost_refuel_average)
                tvCardFuelTextMaxString = context.resources.getString(R.string.cost_refuel_max)
                tvCardFuelTextMinString = context.resources.getString(R.string.cost_refuel_min)
                // All four cost figures are formatted as money, and the unit label is the currency
                // from AppSett.
                tvCardFuelTextTotalValueString = if (AddData.calcFuel[tankNumber.value].stat.costSum > 0f)
                    UtilFormat.getAsMoney(AddData.calcFuel[tankNumber.value].stat.costSum) else ""
                tvCardFuelTextAverageValueString = if (AddData.calcFuel[tankNumber.value].stat.costAverage > 0f)
                    UtilFormat.getAsMoney(AddData.calcFuel[tankNumber.value].stat.costAverage) else ""
                tvCardFuelTextMaxValueString = if (AddData.calcFuel[tankNumber.value].stat.costMax > 0f)
                    UtilFormat.getAsMoney(AddData.calcFuel[tankNumber.value].stat.costMax) else ""
                tvCardFuelTextMinValueString = if (AddData.calcFuel[tankNumber.value].stat.costMin > 0f)
                    UtilFormat.getAsMoney(AddData.calcFuel[tankNumber.value].stat.costMin) else ""
            }
            // Daily mileage uses the per-day unit but the same mileage formatter as MILEAGE_TEXT.
            CardTypeFuel.MILEAGE_DAY_TEXT -> {
                unit = AppSett.unitMileagePerDay
                tvCardFuelTextTotalString = context.resources.getString(R.string.mileage_day_last_short)
                tvCardFuelTextAverageString = context.resources.getString(R.string.mileage_day_average_short)
                tvCardFuelTextMaxString = context.resources.getString(R.string.mileage_day_max_short)
                tvCardFuelTextMinString = context.resources.getString(R.string.mileage_day_min_short)
                tvCardFuelTextTotalValueString = if (AddData.calcFuel[tankNumber.value].stat.mileagePerDayLast > 0f)
                    UtilFormat.getAsMileage(AddData.calcFuel[tankNumber.value].stat.mileagePerDayLast) else ""
                tvCardFuelTextAverageValueString = if (AddData.calcFuel[tankNumber.value].stat.mileagePerDayAverage > 0f)
                    UtilFormat.getAsMileage(AddData.calcFuel[tankNumber.value].stat.mileagePerDayAverage) else ""
                tvCardFuelTextMaxValueString = if (AddData.calcFuel[tankNumber.value].stat.mileagePerDayMax > 0f)
                    UtilFormat.getAsMileage(AddData.calcFuel[tankNumber.value].stat.mileagePerDayMax) else ""
                tvCardFuelTextMinValueString = if (AddData.calcFuel[tankNumber.value].stat.mileagePerDayMin > 0f)
                    UtilFormat.getAsMileage(AddData.calcFuel[tankNumber.value].stat.mileagePerDayMin) else ""
                // As with count cards, the per-day mileage card ends up with no click action.
                cvStatFuelText.setOnClickListener(null)
            }
            CardTypeFuel.VOLUME_DAY_TEXT -> {
                unit = AppSett.unitVolumePerDay
                // The Total row's title reuses the consumption_last_short string, while its value
                // is the last volume per day.
                tvCardFuelTextTotalString = context.resources.getString(R.string.consumption_last_short)
                tvCardFuelTextAverageString = context.resources.getString(R.string.volume_day_average_short)
                tvCardFuelTextMaxString = context.resources.getString(R.string.volume_day_max_short)
                tvCardFuelTextMinString = context.resources.getString(R.string.volume_day_min_short)
                tvCardFuelTextTotalValueString = if (AddData.calcFuel[tankNumber.value].stat.volumePerDayLast > 0f)
                    UtilFormat.getAsDigit(AddData.calcFuel[tankNumber.value].stat.volumePerDayLast) else ""
                tvCardFuelTextAverageValueString = if (AddData.calcFuel[tankNumber.value].stat.volumePerDayAverage > 0f)
                    UtilFormat.getAsDigit(AddData.calcFuel[tankNumber.value].stat.volumePerDayAverage) else ""
                tvCardFuelTextMaxValueString = if (AddData.calcFuel[tankNumber.value].stat.volumePerDayMax > 0f)
                    UtilFormat.getAsDigit(AddData.calcFuel[tankNumber.value].stat.volumePerDayMax) else ""
                tvCardFuelTextMinValueString = if (AddData.calcFuel[tankNumber.value].stat.volumePerDayMin > 0f)
                    UtilFormat.getAsDigit(AddData.calcFuel[tankNumber.value].stat.volumePerDayMin) else ""
                // The per-day volume card is also left without a click action.
                cvStatFuelText.setOnClickListener(null)
            }
            // As with trip cost, no total is set, so only the Average, Max and Min rows can
            // appear.
            CardTypeFuel.VOLUME_PRICE_TEXT -> {
                unit = AppSett.unitPrice
                tvCardFuelTextAverageString = context.resources.getString(R.string.volume_cost_average_short)
                tvCardFuelTextMaxString = context.resources.getString(R.string.volume_cost_max_short)
                tvCardFuelTextMinString = context.resources.getString(R.string.volume_cost_min_short)
                tvCardFuelTextAverageValueString = if (AddData.calcFuel[tankNumber.value].stat.priceAverage > 0f)
                    UtilFormat.getAsMoney(AddData.calcFuel[tankNumber.value].stat.priceAverage) else ""
                tvCardFuelTextMaxValueString = if (AddData.calcFuel[tankNumber.value].stat.priceMax > 0f)
                    UtilFormat.getAsMoney(AddData.calcFuel[tankNumber.value].stat.priceMax) else ""
                tvCardFuelTextMinValueString = if (AddData.calcFuel[tankNumber.value].stat.priceMin > 0f)
                    UtilFormat.getAsMoney(AddData.calcFuel[tankNumber.value].stat.priceMin) else ""
            }
            else -> {
            }
        }
        // The card itself is made visible on every call, whatever the data.
        cvStatFuelText.visibility =View.VISIBLE
        // Only the first four values decide the no-data case. Add0 and Add1 are filled only for
        // COUNT_TEXT, whose total is never empty, so they can never keep the card out of this
        // branch.
        if (tvCardFuelTextTotalValueString.isEmpty() &&
            tvCardFuelTextAverageValueString.isEmpty() &&
            tvCardFuelTextMaxValueString.isEmpty() &&
            tvCardFuelTextMinValueString.isEmpty()
        ) {
            // The unit is hidden along with every row, and the two no-data texts are shown
            // instead.
            tvCardFuelTextUnit.visibility = View.GONE
            flCardFuelTextTotal.visibility = View.GONE
            flCardFuelTextAverage.visibility = View.GONE
            flCardFuelTextMax.visibility = View.GONE
            flCardFuelTextMin.visibility = View.GONE
            flCardFuelTextAdd0.visibility = View.GONE
            flCardFuelTextAdd1.visibility = View.GONE
            flCardFuelTextAdd1.visibility = View.GONE
            tvCardFuelTextDataVoid.visibility = View.VISIBLE
            tvCardFuelTextLookLater.visibility = View.VISIBLE
        } else {
            // The unit text is written only on this path, so on the no-data path it keeps its old
            // text while hidden.
            tvCardFuelTextUnit.visibility = View.VISIBLE
            tvCardFuelTextUnit.text = unit
            tvCardFuelTextDataVoid.visibility = View.GONE
            tvCardFuelTextLookLater.visibility = View.GONE
            // Each row's title and value are written only when the row is shown. Hidden rows keep
            // the text from an earlier call until they are shown again.
            if (tvCardFuelTextTotalValueString.isNotEmpty()) {
                flCardFuelTextTotal.visibility = View.VISIBLE
                tvCardFuelTextTotalTitle.text = tvCardFuelTextTotalString
                tvCardFuelTextTotalValue.text = tvCardFuelTextTotalValueString
            } else {
                flCardFuelTextTotal.visibility = View.GONE
            }
            if (tvCardFuelTextAverageValueString.isNotEmpty()) {
                flCardFuelTextAverage.visibility = View.VISIBLE
                tvCardFuelTextAverageTitle.text = tvCardFuelTextAverageString
                tvCardFuelTextAverageValue.text = tvCardFuelTextAverageValueString
            } else {
                flCardFuelTextAverage.visibility = View.GONE
            }
            if (tvCardFuelTextMaxValueString.isNotEmpty()) {
                flCardFuelTextMax.visibility = View.VISIBLE
                tvCardFuelTextMaxTitle.text = tvCardFuelTextMaxString
                tvCardFuelTextMaxValue.text = tvCardFuelTextMaxValueString
            } else {
                flCardFuelTextMax.visibility = View.GONE
            }
            if (tvCardFuelTextMinValueString.isNotEmpty()) {
                flCardFuelTextMin.visibility = View.VISIBLE
                tvCardFuelTextMinTitle.text = tvCardFuelTextMinString
                tvCardFuelTextMinValue.text = tvCardFuelTextMinValueString
            } else {
                flCardFuelTextMin.visibility = View.GONE
            }
            // Add0 and Add1 use the same rule as the four main rows, but they are filled only by
            // the COUNT_TEXT branch, so for every other card type they stay hidden.
            if (tvCardFuelTextAdd0ValueString.isNotEmpty()) {
                flCardFuelTextAdd0.visibility = View.VISIBLE
                tvCardFuelTextAdd0Title.text = tvCardFuelTextAdd0String
                tvCardFuelTextAdd0Value.text = tvCardFuelTextAdd0ValueString
            } else {
                flCardFuelTextAdd0.visibility = View.GONE
            }
            if (tvCardFuelTextAdd1ValueString.isNotEmpty()) {
                flCardFuelTextAdd1.visibility = View.VISIBLE
                tvCardFuelTextAdd1Title.text = tvCardFuelTextAdd1String
                tvCardFuelTextAdd1Value.text = tvCardFuelTextAdd1ValueString
            } else {
                flCardFuelTextAdd1.visibility = View.GONE
            }
            tvCardFuelTextDataVoid.visibility = View.GONE
            tvCardFuelTextLookLater.visibility = View.GONE
        }
    }
}
