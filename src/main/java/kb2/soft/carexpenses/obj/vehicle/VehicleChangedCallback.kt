/*
 * Notice that a vehicle changed, with an integer id.
 */
package kb2.soft.carexpenses.obj.vehicle

interface VehicleChangedCallback {
    fun onVehicleChanged(id: Int)
}
