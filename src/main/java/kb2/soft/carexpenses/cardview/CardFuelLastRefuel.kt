/*
 * Builds the card that shows the most recent refuel for one tank: its date, the mileage when it is
 * known, the refill mark, the volume, the price and cost, and the days elapsed since. The
 * constructor inflates the card into the given container, replacing its children, binds the views
 * and picks the tank icon. updateVisibility switches between a compact state with only a progress
 * bar and the full state with three detail rows. updateView fills the rows from AddData.calcFuel
 * at tankNumber.value and hides the whole card when no last refill is recorded.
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
import kb2.soft.carexpenses.common.fuel.RefillMark
import kb2.soft.carexpenses.common.fuel.TankNumber
import kb2.soft.carexpenses.obj.vehicle.FactoryVehicle
import kb2.soft.carexpenses.tool.UtilFormat
import kb2.soft.carexpenses.tool.UtilString

/**
 * The constructor arguments are kept as fields because both update methods need them after
 * construction.
 */
class CardFuelLastRefuel(
    context: Context,
    placementView: LinearLayout,
    tankNumber: TankNumber,
    showParamValue: Boolean
) {

    private val tankNumber: TankNumber
    var context: Context = context
    /**
     * Must be true, and the current vehicle bi-fuel, for the tank icon to show in full view.
     */
    private val showParamValue: Boolean

    private val tvDateLast: TextView
    private val tvMileageLast: TextView
    private val tvMarkLast: TextView
    private val tvVolumeLast: TextView
    private val tvVolumeCostLast: TextView
    private val tvDateDif: TextView
    private val cvLastRefuel: CardView
    private val llLastRefuel0: LinearLayout
    private val llLastRefuel1: LinearLayout
    private val llLastRefuel2: LinearLayout
    private val ivCardFuelLastRefuelTankIcon: ImageView
    private val pbCardFuelLastRefuel: ProgressBar

    init {
        this.tankNumber = tankNumber
        this.showParamValue = showParamValue

        val li = LayoutInflater.from(context)
        val contentView = li.inflate(R.layout.fragment_card_last_refuel, null)
        // Clearing the container makes a rebuilt card replace the previous one rather than sit
        // beside it.
        placementView.removeAllViews()
        placementView.addView(contentView)

        tvDateLast = contentView.findViewById(R.id.tvDateLast)
        tvMileageLast = contentView.findViewById(R.id.tvMileageLast)
        tvMarkLast = contentView.findViewById(R.id.tvMarkLast)
        tvVolumeLast = contentView.findViewById(R.id.tvVolumeLast)
        tvVolumeCostLast = contentView.findViewById(R.id.tvVolumeCostLast)
        tvDateDif = contentView.findViewById(R.id.tvDateDif)
        cvLastRefuel = contentView.findViewById(R.id.cvLastRefuel)
        llLastRefuel0 = contentView.findViewById(R.id.llLastRefuel0)
        llLastRefuel1 = contentView.findViewById(R.id.llLastRefuel1)
        llLastRefuel2 = contentView.findViewById(R.id.llLastRefuel2)
        ivCardFuelLastRefuelTankIcon = contentView.findViewById(R.id.ivCardFuelLastRefuelTankIcon)
        pbCardFuelLastRefuel = contentView.findViewById(R.id.pbCardFuelLastRefuel)

        // можем переопределить иконку бензобака
        when (tankNumber) {
            // The icon is set once here; visibility is decided later in updateVisibility.
            TankNumber.FIRST -> ivCardFuelLastRefuelTankIcon.setImageResource(AppConst.icVolumeFirst)
            TankNumber.SECOND -> ivCardFuelLastRefuelTankIcon.setImageResource(AppConst.icVolumeSecond)
            TankNumber.BOTH -> ivCardFuelLastRefuelTankIcon.setImageResource(AppConst.icVolumeAll)
        }
    }

    /**
     * Compact mode hides all three rows and the icon and shows the progress bar; full mode
     * reverses this, still hiding the icon unless the vehicle is bi-fuel and showParamValue is
     * set.
     */
    fun updateVisibility(full_view: Boolean) {
        if (full_view) {
            pbCardFuelLastRefuel.visibility = View.GONE
            llLastRefuel0.visibility = View.VISIBLE
            llLastRefuel1.visibility = View.VISIBLE
            llLastRefuel2.visibility = View.VISIBLE
            if (FactoryVehicle.getCurrentVeh(context).isBiFuel && showParamValue) {
                ivCardFuelLastRefuelTankIcon.visibility = View.VISIBLE
            } else {
                ivCardFuelLastRefuelTankIcon.visibility = View.GONE
            }
        } else { // минимальный размер карточки
            pbCardFuelLastRefuel.visibility = View.VISIBLE
            ivCardFuelLastRefuelTankIcon.visibility = View.GONE
            llLastRefuel0.visibility = View.GONE
            llLastRefuel1.visibility = View.GONE
            llLastRefuel2.visibility = View.GONE
        }
    }

    fun updateView() {
        // The array is indexed by the refill mark's value below, so it needs an entry for every
        // mark value that can reach that line.
        val mark = this.context.resources.getStringArray(R.array.data_mark_array)

        // если нет нужных данных - ничего не показываем!
        if (AddData.calcFuel[tankNumber.value].stat.lastMark == RefillMark.NONE) {
            cvLastRefuel.visibility = View.GONE
            return
        }
        // Needed because an earlier call may have hidden the card when no refill was recorded.
        cvLastRefuel.visibility = View.VISIBLE

        tvDateLast.text = UtilString.formatDate(
            AddData.calcFuel[tankNumber.value].stat.dateLast,
            AppSett.dateFormat,
            AppSett.dateSeparator
        )
        // A zero or negative stored mileage hides the mileage text instead of showing a zero
        // reading.
        if (AddData.calcFuel[tankNumber.value].stat.mileVolumeLastWithZero > 0) {
            tvMileageLast.visibility = View.VISIBLE
            // The stored value and the refill date go through the current vehicle's
            // getMileageEntered, and the result is shown after a dash with the mileage unit.
            val mile = FactoryVehicle.getCurrentVeh(context)
                .getMileageEntered(
                    AddData.calcFuel[tankNumber.value].stat.mileVolumeLastWithZero,
                    AddData.calcFuel[tankNumber.value].stat.dateLast
                )
            tvMileageLast.text = " - " + UtilFormat.getWithMileageUnit(mile)
        } else {
            tvMileageLast.visibility = View.GONE
        }
        tvMarkLast.text = mark[AddData.calcFuel[tankNumber.value].stat.lastMark.value]
        tvVolumeLast.text =
            UtilFormat.getWithVolumeUnit(AddData.calcFuel[tankNumber.value].stat.lastVolume)
        // Shows the price per unit followed by the total cost in parentheses, as in "price
        // (cost)".
        tvVolumeCostLast.text = UtilFormat.getWithPriceUnit(AddData.calcFuel[tankNumber.value].stat.lastPrice) +
                " (" + UtilFormat.getWithCurrency(AddData.calcFuel[tankNumber.value].stat.lastCost) + ")"

        // The day count both selects the plural form and fills the format, so for example 1 and 5
        // days can take different wording in languages with such rules.
        val str =
            this.context.resources.getQuantityString(
                R.plurals.stat_date_days,
                AddData.calcFuel[tankNumber.value].stat.diffToLastAnyDate,
                AddData.calcFuel[tankNumber.value].stat.diffToLastAnyDate
            )
        tvDateDif.text = str
    }
}
