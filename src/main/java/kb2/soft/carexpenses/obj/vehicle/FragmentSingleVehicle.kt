/*
 * Base class for vehicle-editing pages; it stores the callback and id given to setCallback, plus
 * the inited flag that subclasses set.
 */
package kb2.soft.carexpenses.obj.vehicle

import kb2.soft.carexpenses.fragments_tab.FragmentSingle

abstract class FragmentSingleVehicle : FragmentSingle(), VehicleChangedCallback {
    /**
     * Not set until setCallback runs; reading it earlier throws.
     */
    lateinit var vehicleChangedCallback: VehicleChangedCallback
    var inited: Boolean = false
    var callbackId: Int = 0

    fun setCallback(callback: VehicleChangedCallback, id: Int) {
        vehicleChangedCallback = callback
        callbackId = id
    }
}
