/*
 * Lists a vehicle's refills with per-refill consumption and trip cost for the chosen tank, and
 * routes add, edit, delete and copy clicks to FactoryRefill tasks followed by AddData.doAction.
 * doItems queries the refills either by vehicle and fuel type, or by vehicle, date range and tank.
 * It then zeroes the other tank's figures, sums the two tanks, filters by mark, computes mileage
 * gaps in date order and sizes bar weights against the largest consumption. A receiver registered
 * in onResume and removed in onPause calls refresh(true) whenever the fuel broadcast arrives, and
 * brRegistered keeps the two calls paired.
 */
package kb2.soft.carexpenses.fragments

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.view.WindowManager

import androidx.core.content.ContextCompat

import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.binder.RecyclerViewAdapterFuels
import kb2.soft.carexpenses.common.AddData
import kb2.soft.carexpenses.common.fuel.RefillMark
import kb2.soft.carexpenses.common.fuel.TankNumber
import kb2.soft.carexpenses.common.fuel.TankNumber.BOTH
import kb2.soft.carexpenses.common.fuel.TankNumber.FIRST
import kb2.soft.carexpenses.common.fuel.TankNumber.SECOND
import kb2.soft.carexpenses.dialog.DialogSort
import kb2.soft.carexpenses.obj.fueltype.FactoryFuelType
import kb2.soft.carexpenses.obj.menu.Place
import kb2.soft.carexpenses.obj.refill.FactoryRefill
import kb2.soft.carexpenses.obj.refill.ItemRefill
import kb2.soft.carexpenses.obj.vehicle.FactoryVehicle
import kb2.soft.carexpenses.tool.UtilFormat

class FragmentRefills : FragmentItems(), View.OnCreateContextMenuListener {

    override fun getFragmentName(): String = "FragmentRefills"

    override fun getFragmentTitle(): String = resources.getText(R.string.refills) as String

    /**
     * Set only while br is registered, so onPause unregisters just what onResume registered;
     * unregistering a receiver that was never registered throws IllegalArgumentException.
     */
    private var brRegistered: Boolean = false
    private var br: BroadcastReceiver? = null

    override fun getDialogSort(): DialogSort? = null

    override fun needSingleFAB(): Boolean = true

    override fun needRecordsFAB(): Boolean = false

    override fun existCopyItem(): Boolean = true

    /**
     * Totals come from AddData.calcFuel indexed by tankNumber.value, and each total line is added
     * only when it is non-zero, so a vehicle with no priced refills shows no cost line.
     */
    override fun onClickInfo() {
        val costSum = AddData.calcFuel[tankNumber.value].stat.costSum
        val volumeSum = AddData.calcFuel[tankNumber.value].stat.volumeSum
        val mileageSum = AddData.calcFuel[tankNumber.value].stat.mileageSum
        var message =
            resources.getString(R.string.count_refuel) + " - " + items.size + " " + resources.getString(R.string.unit_pcs)
        // The raw string with trimIndent puts the label on a new line after the text built so far,
        // and the formatted value is appended after the label.
        if (costSum != 0f) message = """
                $message
                ${resources.getString(R.string.cost_total)}
                """.trimIndent() + " = " + UtilFormat.getWithCurrency(costSum)
        if (volumeSum != 0f) message = """
                $message
                ${resources.getString(R.string.volume_total)}
                """.trimIndent() + UtilFormat.getWithVolumeUnit(volumeSum)
        if (mileageSum != 0) message = """
                $message
                ${resources.getString(R.string.mileage_total)}
                """.trimIndent() + UtilFormat.getWithMileageUnit(mileageSum)

        val alertDialogBuilderB = AlertDialog.Builder(this.activity)
        val alertDialog = alertDialogBuilderB.setMessage(message)
            .setPositiveButton(R.string.ok) { dialogInterface, i -> }.show()
        // Copies the shown dialog's window attributes and changes only width and height, so every
        // other window attribute keeps its value.
        val lp = WindowManager.LayoutParams()
        lp.copyFrom(alertDialog.window!!.attributes)
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        alertDialog.window!!.attributes = lp
    }

    override fun onPause() {
        if (brRegistered) {
            requireActivity().unregisterReceiver(br)
            brRegistered = false
        }
        super.onPause()
    }

    override fun onAddSingleClick() {
        FactoryRefill.setAddingTask()
        AddData.doAction(requireActivity(), 1, 4)
    }

    override fun onListItemClick() {
        FactoryRefill.setEditingTask(itemRefill.id)
        AddData.doAction(requireActivity(), 4, 4)
    }

    /**
     * The editing task is set to the selected refill's id before onItemDelete runs, and
     * AddData.doAction is called last.
     */
    override fun onListItemClickDelete() {
        FactoryRefill.setEditingTask(itemRefill.id)
        onItemDelete()
        AddData.doAction(requireActivity(), 5, 4)
    }

    override fun onListItemClickCopy() {
        FactoryRefill.setDuplicatingTask(itemRefill.id)
        AddData.doAction(requireActivity(), 3, 4)
    }

    override fun doItems() {
        // needANY is true for every place except the refill menu and the home refill sub-view; the
        // query then matches only vehicle and current fuel type, ignoring dates and tank, and the
        // mark filter below is skipped too.
        val needANY = place !in listOf(Place.F_MENU_REFILLS, Place.F_SUB_REFILLS_AT_HOME)
        var whereClause = if (needANY) "vehicle=? AND id_fueltype=? " else {
            // For a single tank, rows whose current_tank equals that tank or BOTH match, so
            // refills into both tanks show in either tank's list.
            if (tankNumber != TankNumber.BOTH) {
                "vehicle=? AND date>=? AND date<=? AND( current_tank =? OR current_tank =? ) "
            } else "vehicle=? AND date>=? AND date<=? "
        }
        // whereArgs must match the placeholders of whereClause one for one and in order: two for
        // needANY, five for a single tank, three for both tanks.
        val whereArgs = if (needANY) arrayOf(
            FactoryVehicle.getCurrentVeh(requireContext()).id.toString(),
            FactoryFuelType.getItem(requireContext()).id.toString()
        ) else {
            if (tankNumber != TankNumber.BOTH)
                arrayOf(
                    FactoryVehicle.getCurrentVeh(requireContext()).id.toString(),
                    filter.dateFilterStartDate.toString(),
                    filter.dateFilterFinalDate.toString(),
                    tankNumber.value.toString(),
                    BOTH.value.toString()
                )
            else
                arrayOf(
                    FactoryVehicle.getCurrentVeh(context).id.toString(),
                    filter.dateFilterStartDate.toString(),
                    filter.dateFilterFinalDate.toString()
                )
        }
        // Newest first by date, then mileage, then _id; the mileage pass below sorts its own copy
        // in ascending order.
        val sortItemsString = "-date,-mileage,-_id"
        val refills = FactoryRefill.getFilteredSorted(requireActivity(), sortItemsString, whereClause, whereArgs)
        var procRefMax = 0f
        // With tankNumber FIRST, a refill with FIRST 5.0 and SECOND 3.0 ends with SECOND 0 and
        // BOTH 5.0; with BOTH selected, nothing is zeroed and BOTH becomes 8.0.
        refills.forEach { item ->
            if (tankNumber == SECOND) {
                item.consumptions[FIRST.value] = 0f
                item.tripCosts[FIRST.value] = 0f
            }
            if (tankNumber == FIRST) {
                item.consumptions[SECOND.value] = 0f
                item.tripCosts[SECOND.value] = 0f
            }
            item.consumptions[BOTH.value] = item.consumptions[FIRST.value] + item.consumptions[SECOND.value]
            item.tripCosts[BOTH.value] = item.tripCosts[FIRST.value] + item.tripCosts[SECOND.value]

            // procRefMax is taken over every fetched refill, including those the mark filter drops
            // later, and it is the scale for the bar weights.
            if (item.consumptions[FIRST.value] + item.consumptions[SECOND.value] > procRefMax) {
                procRefMax = item.consumptions[FIRST.value] + item.consumptions[SECOND.value]
            }

            // The colour index is fixed to 1 or 0 when a single tank is shown, otherwise it is the
            // refill's own currentTank value.
            item.infoFuelTypeColor =
                when (tankNumber) {
                    SECOND -> 1
                    FIRST -> 0
                    else -> item.currentTank.value
                }
            // Refills marked NONE always pass; others pass only when the filter includes their
            // mark, unless needANY is set.
            if (needANY || filter.checkFilterIncludesValue(item.mark.value) || item.mark == RefillMark.NONE) {
                items.add(item)
            }
        }

        // refills without mileage break the chain of mileage differences
        var first = true
        // The sorted copy holds the same refill objects as items, so mileageAdd written here is
        // what items show. mileageLast stays 0 until a refill with mileage is seen, so the first
        // such refill gets mileageAdd 0.
        var mileageLast = 0
        (items as List<ItemRefill>).sortedWith(compareBy<ItemRefill> { refReil -> refReil.date }
            .thenBy { refReil -> refReil.mileage }
            .thenBy { refReil -> refReil.id })
            .forEach { refill ->
                if (refill.mileage != 0) {
                    // Example in date order with mileages 1000, 1400, 0, 1900, 2300: mileageAdd
                    // becomes 0, 400, left unchanged, 0, 400, because the zero-mileage refill sets
                    // first and 1900 starts a new chain instead of a 500 gap.
                    if (mileageLast == 0 || first) {
                        first = false
                        refill.mileageAdd = 0
                    } else {
                        refill.mileageAdd = refill.mileage - mileageLast
                    }
                    mileageLast = refill.mileage
                } else {
                    first = true
                }
            }

        for (item in items) {
            item as ItemRefill
            // Weights are consumption times 10, truncated, and infoWeightVoid is the rest up to
            // ten times procRefMax; for example, procRefMax 8.0 with consumptions 5.0 and 0.0
            // gives 50, 0 and 30.
            item.infoWeight0 = (item.consumptions[FIRST.value] * 10).toInt()
            item.infoWeight1 = (item.consumptions[SECOND.value] * 10).toInt()
            item.infoWeightVoid = (10 * procRefMax - item.infoWeight0 - item.infoWeight1).toInt()
        }
    }

    /**
     * fabAdd is shown or hidden with page visibility only once initiated is true, and the super
     * call runs in every case.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        if (initiated) {
            if (isVisibleToUser) {
                fabAdd.show()
            } else {
                fabAdd.hide()
            }
        }
        super.setUserVisibleHint(isVisibleToUser)
    }

    /**
     * A new receiver is created on each resume after a pause, since onPause dropped the old one.
     * RECEIVER_EXPORTED also accepts this action from other apps, and any matching broadcast
     * triggers refresh(true).
     */
    override fun onResume() {
        super.onResume()
        if (!brRegistered) {
            br = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    refresh(true)
                }
            }
            val intFilt = IntentFilter("kb2.soft.carexpenses.service_back_broadcast_fuel")
            requireActivity().registerReceiver(br, intFilt, Context.RECEIVER_EXPORTED)
            brRegistered = true
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any result, whatever its request or result code, reloads the list with refresh(false).
        refresh(false)
    }

    override fun initRecyclerListAdapter() {
        // The adapter is built only while the fragment is attached to an activity, and it is
        // handed the items list itself.
        if (activity != null) {
            adapter = RecyclerViewAdapterFuels(
                requireActivity(),
                items as MutableList<ItemRefill>,
                this
            )
        }
    }

    /**
     * Gives the adapter the current items list and then redraws every row.
     */
    override fun attachRecyclerListAdapter() {
        (adapter as RecyclerViewAdapterFuels).setItems(items as MutableList<ItemRefill>)
        adapter.notifyDataSetChanged()
    }
}
