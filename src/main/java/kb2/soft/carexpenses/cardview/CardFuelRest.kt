/*
 * Inflates a fuel-remaining card into a caller-supplied LinearLayout and fills it with figures for
 * the current vehicle's first tank, its second tank, or both. The constructor replaces the
 * parent's children with the card, looks up every child view once and picks the header icon from
 * the tank selection. updateVisibility switches between a state that shows only the progress bar
 * pbCardFuelVolumeRest and the full content. updateView reads the shared statistics in
 * AddData.calcFuel and AddData.lastRefillUsedTank plus the vehicle from
 * FactoryVehicle.getCurrentVeh, and writes texts, progress levels and visibilities; it shows
 * whatever those hold at the moment it is called.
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
import kb2.soft.carexpenses.common.AppConst
import kb2.soft.carexpenses.common.fuel.TankNumber
import kb2.soft.carexpenses.common.fuel.TankUsed
import kb2.soft.carexpenses.obj.vehicle.FactoryVehicle
import kb2.soft.carexpenses.tool.roundAndConvertToInt
import kb2.soft.carexpenses.tool.UtilFormat

class CardFuelRest {
    private var context: Context
    private var placementView: LinearLayout
    /**
     * Chooses which tank frames are shown, and its value is also the index into AddData.calcFuel
     * for the mileage and day figures in updateView; the constructor always overwrites this
     * default.
     */
    private var tankNumber = TankNumber.BOTH
    private var cardType = CardTypeFuel.CONSUMPTION_CHART
    /**
     * Only affects the header icon: in full view it is shown just when the vehicle is bi-fuel and
     * this flag is true.
     */
    private var showParamValue: Boolean = false
    /**
     * View references are resolved once in the constructor; names ending in 0 belong to the first
     * tank and those ending in 1 to the second.
     */
    private val tvCardFuelVolumeRestVolumeRest0: TextView
    private val tvCardFuelVolumeRestVolumeRest1: TextView
    private val tvCardFuelVolumeRestVolumePart0: TextView
    private val tvCardFuelVolumeRestVolumePart1: TextView
    private val tvCardFuelVolumeRestMileage: TextView
    private val tvCardFuelVolumeRestBothTankUsed: TextView
    private val tvCardFuelVolumeRestFirstTankUsed: TextView
    private val tvCardFuelVolumeRestSecondTankUsed: TextView
    private val pbCardFuelVolumeRest0: ProgressBar
    private val pbCardFuelVolumeRest1: ProgressBar
    private val tvCardFuelVolumeRestMileageRest: TextView
    private val tvCardFuelVolumeRestDayRest: TextView
    private val flCardFuelVolumeRest0: FrameLayout
    private val flCardFuelVolumeRest1: FrameLayout
    private val llCardFuelVolumeRest: LinearLayout
    private val llCardFuelVolumeRestUsedTank: LinearLayout
    private val pbCardFuelVolumeRest: ProgressBar
    private val ivCardFuelVolumeRest: ImageView
    private val cvCardFuelVolumeRest: CardView

    constructor(
        context: Context,
        parentView: LinearLayout,
        inputCardType: CardTypeFuel,
        inputTankNumber: TankNumber,
        inputShowParamValue: Boolean
    ) {
        this.context = context
        this.tankNumber = inputTankNumber
        this.cardType = inputCardType
        this.showParamValue = inputShowParamValue
        placementView = parentView
        // Inflated without a parent, so the root's layout attributes are not turned into
        // LayoutParams; addView then gives it the LinearLayout's default ones.
        val v = LayoutInflater.from(this.context)
            .inflate(R.layout.fragment_card_volume_rest, null)
        // The parent holds only this card afterwards, so building another card on the same parent
        // replaces this one.
        placementView.removeAllViews()
        placementView.addView(v)

        this.tvCardFuelVolumeRestVolumeRest0 = v.findViewById(R.id.tvCardFuelVolumeRestVolumeRest0)
        this.tvCardFuelVolumeRestVolumeRest1 = v.findViewById(R.id.tvCardFuelVolumeRestVolumeRest1)
        this.tvCardFuelVolumeRestVolumePart0 = v.findViewById(R.id.tvCardFuelVolumeRestVolumePart0)
        this.tvCardFuelVolumeRestVolumePart1 = v.findViewById(R.id.tvCardFuelVolumeRestVolumePart1)
        this.tvCardFuelVolumeRestMileage = v.findViewById(R.id.tvCardFuelVolumeRestMileage)
        this.tvCardFuelVolumeRestBothTankUsed = v.findViewById(R.id.tvCardFuelVolumeRestBothTankUsed)
        this.tvCardFuelVolumeRestFirstTankUsed = v.findViewById(R.id.tvCardFuelVolumeRestFirstTankUsed)
        this.tvCardFuelVolumeRestSecondTankUsed = v.findViewById(R.id.tvCardFuelVolumeRestSecondTankUsed)
        this.pbCardFuelVolumeRest0 = v.findViewById(R.id.pbCardFuelVolumeRest0)
        this.pbCardFuelVolumeRest1 = v.findViewById(R.id.pbCardFuelVolumeRest1)
        this.tvCardFuelVolumeRestMileageRest = v.findViewById(R.id.tvCardFuelVolumeRestMileageRest)
        this.tvCardFuelVolumeRestDayRest = v.findViewById(R.id.tvCardFuelVolumeRestDayRest)
        this.flCardFuelVolumeRest0 = v.findViewById(R.id.flCardFuelVolumeRest0)
        this.flCardFuelVolumeRest1 = v.findViewById(R.id.flCardFuelVolumeRest1)
        this.llCardFuelVolumeRest = v.findViewById(R.id.llCardFuelVolumeRest)
        this.llCardFuelVolumeRestUsedTank = v.findViewById(R.id.llCardFuelVolumeRestUsedTank)
        this.pbCardFuelVolumeRest = v.findViewById(R.id.pbCardFuelVolumeRest)
        this.ivCardFuelVolumeRest = v.findViewById(R.id.ivCardFuelVolumeRest)
        this.cvCardFuelVolumeRest = v.findViewById(R.id.cvCardFuelVolumeRest)

        // The icon is chosen once here from the tank selection and is not changed by the update
        // methods.
        when (tankNumber) {
            TankNumber.FIRST -> ivCardFuelVolumeRest.setImageResource(AppConst.icVolumeFirst)
            TankNumber.SECOND -> ivCardFuelVolumeRest.setImageResource(AppConst.icVolumeSecond)
            TankNumber.BOTH -> ivCardFuelVolumeRest.setImageResource(AppConst.icVolumeAll)
        }
    }

    fun getContext(): Context {
        return this.context
    }

    /**
     * Later resource lookups and vehicle lookups in both update methods use the context set here.
     */
    fun setContext(context: Context) {
        this.context = context
    }

    /**
     * Note that updateView also sets both tank frames from tankNumber, so whichever of the two
     * methods runs last decides their visibility.
     */
    fun updateVisibility(full_view: Boolean) {
        if (full_view) {
            pbCardFuelVolumeRest.visibility = View.GONE
            flCardFuelVolumeRest0.visibility = View.VISIBLE
            // The second tank's frame and the used-tank row only appear for bi-fuel vehicles.
            flCardFuelVolumeRest1.visibility = if (FactoryVehicle.getCurrentVeh(context).isBiFuel) View.VISIBLE else View.GONE
            llCardFuelVolumeRest.visibility = View.VISIBLE
            tvCardFuelVolumeRestMileage.visibility = View.VISIBLE
            if (FactoryVehicle.getCurrentVeh(context).isBiFuel && showParamValue) {
                ivCardFuelVolumeRest.visibility = View.VISIBLE
            } else {
                ivCardFuelVolumeRest.visibility = View.GONE
            }
            llCardFuelVolumeRestUsedTank.visibility = if (FactoryVehicle.getCurrentVeh(context).isBiFuel) View.VISIBLE else View.GONE
        } else {
            pbCardFuelVolumeRest.visibility = View.VISIBLE
            flCardFuelVolumeRest0.visibility = View.GONE
            flCardFuelVolumeRest1.visibility = View.GONE
            llCardFuelVolumeRest.visibility = View.GONE
            tvCardFuelVolumeRestMileage.visibility = View.GONE
            ivCardFuelVolumeRest.visibility = View.GONE
            llCardFuelVolumeRestUsedTank.visibility = View.GONE
        }
    }

    /**
     * Each figure is read from AddData.calcFuel, indexed by a TankNumber value; the current
     * vehicle is fetched again for every use rather than stored.
     */
    fun updateView() {
        // volume and cost needed to fill the first tank up
        val a1 = FactoryVehicle.getCurrentVeh(context).tank0Volume - AddData.calcFuel[TankNumber.FIRST.value].stat.volRest
        // Example: a 50 tank holding 12 needs 38, and at a lastPrice of 1.5 that costs 57.
        val p1 = a1 * AddData.calcFuel[TankNumber.FIRST.value].stat.lastPrice
        tvCardFuelVolumeRestVolumeRest0.text = context.resources.getString(R.string.full_tank) +
                " " +
                UtilFormat.getWithVolumeUnit(a1) + " (" + UtilFormat.getWithCurrency(p1) + ")"
        // Percent of the tank still filled, with 0 used when the tank volume is not positive; e.g.
        // 12 of 50 gives 24.0, which roundAndConvertToInt turns into the Int that is shown and
        // used as the bar level.
        val d =
            if (FactoryVehicle.getCurrentVeh(context).tank0Volume > 0) roundAndConvertToInt(100 * AddData.calcFuel[TankNumber.FIRST.value].stat.volRest / FactoryVehicle.getCurrentVeh(context).tank0Volume) else 0
        tvCardFuelVolumeRestVolumePart0.text = "\u2248 " +
                UtilFormat.getWithVolumeUnit(AddData.calcFuel[TankNumber.FIRST.value].stat.volRest) +
                " (" +
                d +
                " %)"
        // Primary and secondary progress both take d, so the two layers of the first bar show the
        // same level.
        pbCardFuelVolumeRest0.progress = d
        pbCardFuelVolumeRest0.secondaryProgress = d

        // For a vehicle that is not bi-fuel the second tank's views are left untouched; its frame
        // is hidden below.
        if (FactoryVehicle.getCurrentVeh(context).isBiFuel) {
            val a2 =
                FactoryVehicle.getCurrentVeh(context).tank1Volume - (AddData.calcFuel[TankNumber.SECOND.value].stat.volRest)
            val p2 =
                a2 * AddData.calcFuel[TankNumber.SECOND.value].stat.lastPrice
            tvCardFuelVolumeRestVolumeRest1.text = context.resources.getString(R.string.full_tank) +
                    " " +
                    UtilFormat.getWithVolumeUnit(a2) + " (" + UtilFormat.getWithCurrency(p2) + ")"
            val d1 =
                if (FactoryVehicle.getCurrentVeh(context).tank1Volume > 0) roundAndConvertToInt(
                    100 * AddData.calcFuel[TankNumber.SECOND.value].stat.volRest / FactoryVehicle.getCurrentVeh(context).tank1Volume
                ) else 0
            tvCardFuelVolumeRestVolumePart1.text = "\u2248 " +
                    UtilFormat.getWithVolumeUnit(AddData.calcFuel[TankNumber.SECOND.value].stat.volRest) +
                    " (" +
                    d1 +
                    " %)"
            pbCardFuelVolumeRest1.progress = d1
        }

        // The first frame depends only on the selection; the second also needs a bi-fuel vehicle.
        flCardFuelVolumeRest0.visibility =
            if (tankNumber == TankNumber.FIRST || tankNumber == TankNumber.BOTH) View.VISIBLE else View.GONE
        flCardFuelVolumeRest1.visibility =
            if ((tankNumber == TankNumber.SECOND || tankNumber == TankNumber.BOTH) && FactoryVehicle.getCurrentVeh(
                    context
                ).isBiFuel
            ) View.VISIBLE else View.GONE

        // Indexed by the selected tankNumber, so with BOTH this reads the entry at
        // TankNumber.BOTH.value; the last mileage and its date go through the vehicle's
        // getMileageEntered before display.
        val m0 =
            FactoryVehicle.getCurrentVeh(context).getMileageEntered(
                AddData.calcFuel[tankNumber.value].stat.lastMileage,
                AddData.calcFuel[tankNumber.value].stat.dateLast
            )
        // Shown as the converted last mileage, then " +" and the remaining mileage with its unit.
        tvCardFuelVolumeRestMileageRest.text = UtilFormat.getAsMileage(m0) +
                " +" +
                UtilFormat.getWithMileageUnit(AddData.calcFuel[tankNumber.value].stat.mileageRest)
        // dayRest is both the plural quantity and the number put into the string; the leading
        // space separates it from the mileage text.
        tvCardFuelVolumeRestDayRest.text = " " +
                context.resources.getQuantityString(
                    R.plurals.stat_date_rest_days,
                    AddData.calcFuel[tankNumber.value].stat.dayRest,
                    AddData.calcFuel[tankNumber.value].stat.dayRest
                )

        val m =
            FactoryVehicle.getCurrentVeh(context).getMileageEntered(
                AddData.calcFuel[tankNumber.value].stat.mileagePrediction,
                AddData.calcFuel[tankNumber.value].stat.dateLast
            )
        // The predicted mileage is shown only while mileageRest is positive; otherwise the text is
        // cleared.
        tvCardFuelVolumeRestMileage.text =
            if (AddData.calcFuel[tankNumber.value].stat.mileageRest > 0) "\u2248 " + UtilFormat.getWithMileageUnit(m) else ""

        // Each label appears only when lastRefillUsedTank equals its own value, so at most one of
        // the three is visible and any other value hides them all.
        tvCardFuelVolumeRestBothTankUsed.visibility =
            if (AddData.lastRefillUsedTank == TankUsed.BOTH) View.VISIBLE else View.GONE
        tvCardFuelVolumeRestFirstTankUsed.visibility =
            if (AddData.lastRefillUsedTank == TankUsed.FIRST) View.VISIBLE else View.GONE
        tvCardFuelVolumeRestSecondTankUsed.visibility =
            if (AddData.lastRefillUsedTank == TankUsed.SECOND) View.VISIBLE else View.GONE
    }
}
