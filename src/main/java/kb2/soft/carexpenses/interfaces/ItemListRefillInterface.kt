/*
 * Describes a fuel refill row for lists: writable mileage, date, cost, price, volume, note and
 * tank flags, plus read-only consumption, trip cost, progress values and display colors and marks.
 */
package kb2.soft.carexpenses.interfaces

import android.content.Context
import kb2.soft.carexpenses.common.fuel.TankUsed
import java.util.Calendar

interface ItemListRefillInterface {
    var id: Int
    var mileage: Int
    var mileageAdd: Int
    var dateCalendar: Calendar
    var cost: Float
    var price: Float
    var volume: Float
    var note: String
    fun getFuelTypeName(context: Context): String?
    val progress: IntArray
    val consumption: Float
    val consumptionColor: Int
    val tripCost: Float
    val avatarLayoutResId: Int
    val avatarMarkRes: Int
    var usedTank: TankUsed
    var isMissed: Boolean
    val color: Int
    val isFinalRecord: Boolean
    var isTankRestKnown: Boolean
}
