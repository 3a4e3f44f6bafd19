/*
 * Lists the vehicles and lets one be added, edited or deleted by setting a FactoryVehicle task and
 * then calling AddData.doAction. Users who are not pro and already have a vehicle are sent to the
 * upgrade screen instead. doItems replaces items with a fresh list and fills in each vehicle's
 * derived info.
 */
package kb2.soft.carexpenses.fragments

import android.content.Intent

import com.google.android.gms.analytics.HitBuilders

import kb2.soft.carexpenses.ActivityPro
import kb2.soft.carexpenses.AppConfig
import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.common.AddData
import kb2.soft.carexpenses.dialog.DialogSort
import kb2.soft.carexpenses.obj.vehicle.FactoryVehicle
import kb2.soft.carexpenses.obj.vehicle.ItemVehicle

class FragmentVehicles : FragmentItems() {

    override fun getFragmentName(): String = "FragmentVehicles"

    override fun getFragmentTitle(): String = resources.getText(R.string.vehicles) as String

    override fun getDialogSort(): DialogSort? = null

    /**
     * Deletion is offered only when checkDelete on the vehicle at that position returns 0.
     */
    override fun existDeleteItem(position: Int): Boolean {
        return (items[position] as ItemVehicle).checkDelete() == 0
    }

    /**
     * With no vehicles, any user may add the first one; with at least one, only pro users may add
     * more, and everyone else triggers an analytics event and is sent to ActivityPro.
     */
    override fun onAddSingleClick() {
        if (items.size == 0) {
            FactoryVehicle.setAddingTask()
            AddData.doAction(
                requireActivity(),
                27,
                10
            )
        } else if (AppConfig.pro) {
            FactoryVehicle.setAddingTask()
            AddData.doAction(
                requireActivity(),
                22,
                10
            )
        } else {
            mTracker.send(
                HitBuilders.EventBuilder()
                    .setCategory("r_GoPro")
                    .setAction("Add New Veh")
                    .setValue(25).build()
            )
            startActivity(Intent(activity, ActivityPro::class.java))
        }
    }

    override fun onListItemClick() {
        FactoryVehicle.setEditingTask(item.id)
        AddData.doAction(requireActivity(), 24, 10)
    }

    override fun onListItemClickDelete() {
        FactoryVehicle.setEditingTask(item.id)
        onItemDelete()
        AddData.doAction(requireActivity(), 25, 10)
    }

    override fun doItems() {
        // items is reassigned to a new list rather than filled in place, and readInfoFromFuel,
        // calcInfo and initFieldFull then run on each vehicle in that order.
        items = FactoryVehicle.getVehicles(requireActivity()).toMutableList()
        for ((idx, _) in items.withIndex()) {
            val item: ItemVehicle = items[idx] as ItemVehicle
            item.readInfoFromFuel()
            item.calcInfo()
            item.initFieldFull()
        }
    }

}
