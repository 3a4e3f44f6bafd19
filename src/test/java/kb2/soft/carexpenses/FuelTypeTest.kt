/*
 * Tests the fuel type list and editor: adding, editing, duplicating and deleting a type, moving a
 * type to the other tank, and refusing to delete a type that refills use. Screens are driven
 * through StatsSteps and Host. Results are read back with FactoryFuelType after a requery, and
 * AddData.calcFuel gives the per-tank averages after the recalculation that follows a save. Every
 * test calls StatsSteps.init first.
 */
package kb2.soft.carexpenses

import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import kb2.soft.carexpenses.common.AddData
import kb2.soft.carexpenses.common.fuel.TankFuelType
import kb2.soft.carexpenses.common.fuel.TankNumber
import kb2.soft.carexpenses.fragments.FragmentFuelTypes
import kb2.soft.carexpenses.fragments.FragmentRefills
import kb2.soft.carexpenses.obj.fueltype.ActivityTabFuelType
import kb2.soft.carexpenses.obj.fueltype.FactoryFuelType
import kb2.soft.carexpenses.obj.fueltype.ItemFuelType
import kb2.soft.carexpenses.obj.refill.ItemRefill
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(AppRunner::class)
class FuelTypeTest {
    private fun open(main: ActivityMain): FragmentFuelTypes {
        StatsSteps.drawer(main, main.getString(R.string.mm_header_data), main.getString(R.string.fuel_types))
        return Steps.fragment(main, FragmentFuelTypes::class.java)
    }

    /**
     * Requeries before reading, so the list reflects what the editor just saved.
     */
    private fun stored(main: ActivityMain): List<ItemFuelType> {
        FactoryFuelType.requeryFuelTypeList(main)
        return FactoryFuelType.getFuelTypes(main)
    }

    /**
     * Saves through the editor's menu, returns to the main screen and lets the lists reload.
     */
    private fun save(main: ActivityMain, editor: ActivityTabFuelType) {
        shadowOf(editor).clickMenuItem(R.id.edit_menu_save)
        Host.close(editor, main)
        StatsSteps.settle()
    }

    @Test
    fun addEditDuplicateAndDeleteFuelType() {
        StatsSteps.init()
        val main = Steps.firstVehicle("Golf")
        val list = open(main)
        // The number of fuel types already stored before any change; the final count is checked
        // against it.
        val defaults = stored(main).size

        Host.click(list.requireView().findViewById<View>(R.id.fab_add))
        val add = Host.next(main, ActivityTabFuelType::class.java)
        add.findViewById<EditText>(R.id.etFuelTypeName).setText("E85")
        add.findViewById<EditText>(R.id.etFuelTypeParse).setText("ethanol")
        // Checking the second tank's radio button stores TankFuelType.SECOND, and the parse text
        // is stored as the subtitle.
        add.findViewById<RadioButton>(R.id.rbTank_2).isChecked = true
        save(main, add)
        val e85 = stored(main).single { it.title == "E85" }
        assertEquals(TankFuelType.SECOND, e85.tankNumb)
        assertEquals("ethanol", e85.subTitle)
        assertEquals("E85", StatsSteps.texts(StatsSteps.row(list, "E85")).first())

        Host.click(StatsSteps.row(list, "E85"))
        val edit = Host.next(main, ActivityTabFuelType::class.java)
        edit.findViewById<EditText>(R.id.etFuelTypeName).setText("E85 Flex")
        save(main, edit)
        // Editing keeps the record: the renamed type has the same id.
        assertEquals(listOf(e85.id), stored(main).filter { it.title == "E85 Flex" }.map { it.id })

        StatsSteps.row(list, "E85 Flex").performLongClick()
        StatsSteps.choose(main, main.getString(R.string.duplicate))
        save(main, Host.next(main, ActivityTabFuelType::class.java))
        assertEquals(2, stored(main).count { it.title == "E85 Flex" && it.tankNumb == TankFuelType.SECOND })
        // Duplicate opens an editor filled from the row, so saving it gives a second E85 Flex on
        // the second tank, in the database and in the list alike.
        assertEquals(2, list.items.count { (it as ItemFuelType).title == "E85 Flex" })

        StatsSteps.row(list, "E85 Flex").performLongClick()
        StatsSteps.choose(main, main.getString(R.string.delete))
        StatsSteps.answer(DialogInterface.BUTTON_POSITIVE)
        // After one copy is deleted, the stored types and the list rows are the starting ones plus
        // the one remaining E85 Flex.
        assertEquals(defaults + 1, stored(main).size)
        assertEquals(defaults + 1, list.items.size)
    }

    @Test
    fun movingAFuelTypeToTheOtherTankRecalculatesTheTanks() {
        StatsSteps.init()
        val main = VehSteps.biFuelVehicle("Bifuel")
        VehSteps.addRefill(main, "10000", "40", "60", fuelType = "Petrol 95")
        VehSteps.addRefill(main, "10500", "30", "45", fuelType = "Petrol 95")
        fun averages() = listOf(TankNumber.FIRST, TankNumber.SECOND).map { AddData.calcFuel[it.value].stat.consumptionAverage }
        // Two petrol refills give 30 l over 500 km, 6 l/100 km, all on the first tank. Once the
        // type moves to the second tank, the same 6 appears there and the first tank drops to 0.
        assertEquals(listOf(6f, 0f), averages())
        Host.click(StatsSteps.row(open(main), "Petrol 95"))
        val edit = Host.next(main, ActivityTabFuelType::class.java)
        edit.findViewById<RadioButton>(R.id.rbTank_2).isChecked = true
        save(main, edit)
        assertEquals(listOf(0f, 6f), averages())
    }

    @Test
    fun fuelTypeUsedByRefillsCannotBeDeleted() {
        StatsSteps.init()
        val main = Steps.firstVehicle("Golf")
        Steps.addRefill(main, "10000", "40", "60")
        StatsSteps.settle()
        // The type of the single refill added is the one in use.
        val used = (Steps.fragment(main, FragmentRefills::class.java).items.single() as ItemRefill).fuelType!!.title
        val list = open(main)

        // Long-presses a row and returns the button texts of the list dialog it opens, then
        // dismisses the dialog so the next call finds a fresh one.
        fun choices(title: String): List<String> {
            StatsSteps.row(list, title).performLongClick()
            StatsSteps.settle()
            val dialog = Host.dialog(main, "dialogList")
            val buttons = StatsSteps.all(dialog.requireView()).filterIsInstance<Button>().map { it.text.toString() }
            dialog.dismiss()
            StatsSteps.settle()
            return buttons
        }
        // The type in use is offered no Delete.
        assertEquals(listOf("Edit", "Duplicate"), choices(used))
        assertEquals(listOf("Edit", "Duplicate", "Delete"), choices(stored(main).first { it.title != used }.title))

        Host.click(StatsSteps.row(list, used))
        val editor = Host.next(main, ActivityTabFuelType::class.java)
        assertEquals(1, Steps.fragment(editor, FragmentRefills::class.java).items.size)
        // The editor lists the type's one refill, and its Delete menu item is refused with a
        // toast, so the type stays stored.
        shadowOf(editor).clickMenuItem(R.id.edit_menu_delete)
        StatsSteps.settle()
        assertEquals(main.getString(R.string.fueltype_not_delete_refills), ShadowToast.getTextOfLatestToast())
        assertEquals(1, stored(main).count { it.title == used })
    }
}
