/*
 * Tests the refill records end to end with Robolectric: adding, editing, duplicating and deleting
 * them through the list and the editor, the editor's checks on mileage, volume and date, the
 * list's filter dialog, and the home cards' add menu for mileage, waypoints and tank switches.
 * Small helpers reach the refill list fragment, a blank editor and the cards' dialogs. Each test
 * saves through the UI, waits with VehSteps.settle, then checks both the stored records from
 * VehSteps.stored and the texts the list shows. Expected texts use kilometres, litres and USD with
 * two decimals; 40 l over 500 km, for example, shows as 8.00 l/100 km.
 */
package kb2.soft.carexpenses

import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import androidx.fragment.app.DialogFragment
import com.google.android.material.textfield.TextInputLayout
import kb2.soft.carexpenses.common.fuel.RefillMark
import kb2.soft.carexpenses.common.fuel.TankUsed
import kb2.soft.carexpenses.fragments.FragmentCards
import kb2.soft.carexpenses.fragments.FragmentMoneyTypes
import kb2.soft.carexpenses.fragments.FragmentRefills
import kb2.soft.carexpenses.obj.fueltype.FactoryFuelType
import kb2.soft.carexpenses.obj.menu.Place
import kb2.soft.carexpenses.obj.moneytype.ActivityTabMoneyType
import kb2.soft.carexpenses.obj.refill.ActivityTabRefill
import kb2.soft.carexpenses.obj.vehicle.FactoryVehicle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.Calendar

/** The refills, from the list, the editor, the home cards' add menu and their dialogs. */
@RunWith(AppRunner::class)
class RefillTest {
    /**
     * Ids of the list row's text views, in the order VehSteps.rows returns their texts: mileage,
     * volume, cost, consumption and note.
     */
    private val row = intArrayOf(R.id.tvMileage, R.id.tvVolume, R.id.tvCost, R.id.tvConsumption, R.id.tvNote)

    private fun refills(main: ActivityMain) = Steps.fragment(main, FragmentRefills::class.java)

    /**
     * Opens a blank editor through the list's add button, so its title reads as adding.
     */
    private fun openEditor(main: ActivityMain): ActivityTabRefill {
        Host.click(refills(main).requireView().findViewById(R.id.fab_add))
        return Host.next(main, ActivityTabRefill::class.java)
    }

    /** The home cards' add button, then one of its menu buttons; the dialog it opens. */
    private fun cardsMenu(main: ActivityMain, button: Int, tag: String): DialogFragment {
        val cards = Steps.fragment(main, FragmentCards::class.java)
        Host.click(cards.requireView().findViewById(R.id.fab_add))
        Host.click(cards.requireView().findViewById(button))
        // The cast fails if the tapped menu button opened no dialog under [tag].
        return cards.parentFragmentManager.findFragmentByTag(tag) as DialogFragment
    }

    @Test
    fun datePickerClosesWhenTheEditorIsRotated() {
        val main = Steps.firstVehicle("Golf")
        val editor = openEditor(main)
        Host.click(editor.findViewById(R.id.llFuelDate))
        // Recreating the editor, as on rotation, must drop the open date picker rather than bring
        // it back.
        val again = Host.recreate(editor)
        assertEquals(null, again.supportFragmentManager.findFragmentByTag("datePicker"))
        // After recreation the picker can still be opened, and the date picked in it is taken.
        Host.click(again.findViewById(R.id.llFuelDate))
        VehSteps.pickDate(again, 2024, 3, 1)
        assertTrue(again.findViewById<EditText>(R.id.etFuelDate).text.contains("2024")) // the date picked is taken
    }

    @Test
    fun addRefillThroughTheEditor() {
        val main = Steps.firstVehicle("Golf")
        val editor = openEditor(main)
        assertEquals(main.getString(R.string.adding), editor.supportActionBar?.title)
        Host.click(editor.findViewById(R.id.llFuelDate))
        VehSteps.pickDate(editor, 2024, 3, 1)
        editor.findViewById<EditText>(R.id.etFuelMileage).setText("10000")
        editor.findViewById<EditText>(R.id.etFuelVolume).setText("40")
        editor.findViewById<EditText>(R.id.etFuelVolumeCost).setText("1.5")
        // Total cost is derived from volume times price: 40 × 1.5 = 60.00.
        assertEquals("60.00", editor.findViewById<EditText>(R.id.etFuelCost).text.toString())
        editor.findViewById<EditText>(R.id.etFuelNote).setText("Shell")
        editor.findViewById<CheckBox>(R.id.chbFuelFull).isChecked = true
        Host.click(editor.findViewById(R.id.fab))
        assertEquals(main.getString(R.string.added), ShadowToast.getTextOfLatestToast())
        Host.close(editor, main)
        VehSteps.settle()

        val stored = VehSteps.stored(main).single()
        // The date is stored as a yyyymmdd integer, so 1 March 2024 becomes 20240301; the full box
        // gives mark FULL_DMV, and the fuel type left untouched is Petrol 92.
        assertEquals(listOf<Any>(20240301, 10000, 40f, 1.5f, 60f, "Shell", RefillMark.FULL_DMV, "Petrol 92"),
            listOf(stored.date, stored.mileage, stored.volume, stored.price, stored.cost, stored.note, stored.mark, stored.fuelType!!.title))
        // The first refill has no earlier one to measure from, so its consumption column stays
        // empty.
        assertEquals(listOf(listOf("10,000 km", "40.00 l", "60.00 USD", "", "Shell")), VehSteps.rows(refills(main), *row))
        // the next refill's note field offers the notes typed before
        val next = openEditor(main)
        val notes = next.findViewById<AutoCompleteTextView>(R.id.etFuelNote).adapter
        // The note adapter's items are maps whose "txt" key holds a note typed before.
        assertTrue((0 until notes.count).any { (notes.getItem(it) as Map<*, *>)["txt"] == "Shell" })
    }

    @Test
    fun refillEditorRejectsMissingOrImplausibleValues() {
        val main = Steps.firstVehicle("Golf")
        // This refill, at 10,000 km on 10 March 2024, is the baseline that the editor checks new
        // values against.
        VehSteps.addRefill(main, "10000", "40", "60", date = intArrayOf(2024, 3, 10))
        val editor = openEditor(main)
        val mileage = editor.findViewById<TextInputLayout>(R.id.tilFuelMileage)
        val volume = editor.findViewById<TextInputLayout>(R.id.tilFuelVolume)
        // Fills the form, taps save and returns the mileage and volume field errors, with null
        // where a field passed.
        fun save(m: String, v: String): List<CharSequence?> {
            Steps.fillRefill(editor, m, v, "", true)
            Host.click(editor.findViewById(R.id.fab))
            return listOf(mileage.error, volume.error)
        }
        assertEquals(listOf(main.getString(R.string.need_enter), null), save("", "30"))
        assertEquals(listOf(null, main.getString(R.string.need_enter)), save("10500", ""))
        // A zero mileage counts as invalid, not as missing.
        assertEquals(listOf(main.getString(R.string.need_valid), null), save("0", "30"))
        // A jump to 60,000 km after a refill at 10,000 km is flagged for checking.
        assertEquals(listOf(main.getString(R.string.need_check), null), save("60000", "30"))
        // a higher mileage dated before the last refill
        Host.click(editor.findViewById(R.id.llFuelDate))
        VehSteps.pickDate(editor, 2024, 3, 1)
        // 10,500 km would pass, but dated 1 March it falls before the 10 March refill at a lower
        // mileage, so it is flagged.
        assertEquals(listOf(main.getString(R.string.need_check), null), save("10500", "30"))
        // Every save was refused: the editor stays open and only the baseline refill is stored.
        assertFalse(editor.isFinishing)
        assertEquals(listOf(10000), VehSteps.stored(main).map { it.mileage })
    }

    @Test
    fun editRefillRecalculatesConsumption() {
        val main = Steps.firstVehicle("Golf")
        Steps.addRefill(main, "10000", "40", "60")
        Steps.addRefill(main, "10500", "30", "45")
        // Row 0 is the newest refill, at 10,500 km, as the mileage field then shows.
        VehSteps.tap(refills(main), 0)
        val editor = Host.next(main, ActivityTabRefill::class.java)
        assertEquals(main.getString(R.string.editing), editor.supportActionBar?.title)
        assertEquals("10500", editor.findViewById<EditText>(R.id.etFuelMileage).text.toString())
        editor.findViewById<EditText>(R.id.etFuelVolume).setText("40")
        editor.findViewById<EditText>(R.id.etFuelCost).setText("60")
        Host.click(editor.findViewById(R.id.fab))
        assertEquals(main.getString(R.string.edited), ShadowToast.getTextOfLatestToast())
        Host.close(editor, main)
        VehSteps.settle()

        // Stored index 1 is the edited refill; its consumption is recomputed from the new volume
        // over the 500 km since 10,000: 40 / 500 × 100 = 8.
        assertEquals(listOf(40f, 60f, 8f), VehSteps.stored(main)[1].let { listOf(it.volume, it.cost, it.consumption) })
        assertEquals(listOf("10,500 (+500) km", "40.00 l", "60.00 USD", "8.00 l/100 km", ""), VehSteps.rows(refills(main), *row)[0])
    }

    @Test
    fun duplicateRefillFromTheList() {
        val main = Steps.firstVehicle("Golf")
        VehSteps.addRefill(main, "10000", "40", "60", date = intArrayOf(2024, 3, 1))
        VehSteps.addRefill(main, "10500", "30", "45", date = intArrayOf(2024, 3, 20))
        // Long-pressing row 0, the 10,500 km refill, and choosing duplicate opens the editor in
        // adding mode.
        VehSteps.longPress(refills(main), 0, main.getString(R.string.duplicate))
        val editor = Host.next(main, ActivityTabRefill::class.java)
        assertEquals(main.getString(R.string.adding), editor.supportActionBar?.title)
        // The copy takes over volume and cost but not mileage, which must be typed again.
        assertEquals(listOf("", "30.0", "45.0"), listOf(R.id.etFuelMileage, R.id.etFuelVolume, R.id.etFuelCost)
            .map { editor.findViewById<EditText>(it).text.toString() })
        editor.findViewById<EditText>(R.id.etFuelMileage).setText("11000")
        Host.click(editor.findViewById(R.id.fab))
        Host.close(editor, main)
        VehSteps.settle()

        val copy = VehSteps.stored(main).last()
        assertEquals(listOf<Any>(11000, 30f, 45f, RefillMark.FULL_DMV), listOf(copy.mileage, copy.volume, copy.cost, copy.mark))
        // The copy does not keep the source date of 20 March 2024 but gets a later one.
        assertTrue(copy.date > 20240320)
        assertEquals(3, VehSteps.rows(refills(main), *row).size)
    }

    @Test
    fun deleteRefillFromTheList() {
        StatsSteps.init()
        val main = Steps.firstVehicle("Golf")
        Steps.addRefill(main, "10000", "40", "60")
        Steps.addRefill(main, "10500", "30", "45")
        Steps.addRefill(main, "11000", "35", "52.5")
        VehSteps.settle()
        // the home page's cards follow a delete from the home page's list
        val average = { StatsSteps.texts(StatsSteps.card(StatsSteps.cards(main, Place.C_SUB_HOME_FUEL, 0), main.getString(R.string.consumption)))[2] }
        // The average of the two measured intervals: 30 l and 35 l, each over 500 km, give 6.00
        // and 7.00, so 6.50.
        assertEquals("6.50", average())
        // Row 1 is the middle refill, at 10,500 km.
        VehSteps.longPress(refills(main), 1, main.getString(R.string.delete))
        VehSteps.confirm()
        VehSteps.settle()
        // With it gone, 35 l over the 1,000 km from 10,000 to 11,000 km gives 3.50.
        assertEquals("3.50", average())

        assertEquals(listOf(10000, 11000), VehSteps.stored(main).map { it.mileage })
        assertEquals(listOf(listOf("11,000 (+1,000) km", "35.00 l", "52.50 USD", "3.50 l/100 km", ""), listOf("10,000 km", "40.00 l", "60.00 USD", "", "")),
            VehSteps.rows(refills(main), *row))
    }

    @Test
    fun browseAndFilterRefills() {
        val main = Steps.firstVehicle("Golf")
        Steps.addRefill(main, "10000", "40", "60")
        // The middle refill is not a full tank.
        Steps.addRefill(main, "10500", "30", "45", full = false)
        Steps.addRefill(main, "11000", "35", "52.5")
        VehSteps.drawer(main, main.getString(R.string.refills))
        val list = refills(main)
        assertEquals("${main.getString(R.string.refills)} (3)", main.supportActionBar?.title)
        // Because the 10,500 km fill is partial, both later rows share one figure: (30 + 35) l
        // over 1,000 km is 6.50 l/100 km, and (45 + 52.50) / 1,000 = 0.0975 is shown as 0.10
        // USD/km.
        assertEquals(listOf(listOf("11,000 (+500) km", "6.50 l/100 km", "0.10 USD/km"), listOf("10,500 (+500) km", "6.50 l/100 km", "0.10 USD/km"),
            listOf("10,000 km", "", "")), VehSteps.rows(list, R.id.tvMileage, R.id.tvConsumption, R.id.tvTripCost))

        shadowOf(main).clickMenuItem(R.id.fragment_menu_filter)
        Host.idle()
        val filter = list.parentFragmentManager.findFragmentByTag("DialogFilterFuel") as DialogFragment
        // Unticks the filter box labelled with that mark and the lowercased mileage title, which
        // hides the partial 10,500 km row.
        VehSteps.views(filter.requireView(), CheckBox::class.java)
            .single { it.text == main.getString(R.string.data_mark_array_item_2) + " (" + main.getString(R.string.mileage).lowercase() + ")" }
            .isChecked = false
        Host.click(filter.requireView().findViewById(R.id.btnFilterApprove))
        VehSteps.settle()
        // With that row hidden, the 11,000 km row counts its distance from 10,000 km.
        assertEquals(listOf(listOf("11,000 (+1,000) km"), listOf("10,000 km")), VehSteps.rows(list, R.id.tvMileage))
    }

    @Test
    fun filterRefillsByThePreviousMonthOrYear() {
        val main = Steps.firstVehicle("Golf")
        val now = Calendar.getInstance()
        // Fixing the day at 10 keeps the date valid in every month before the months are
        // subtracted.
        fun monthsAgo(n: Int) = (now.clone() as Calendar).apply { set(Calendar.DAY_OF_MONTH, 10); add(Calendar.MONTH, -n) }
        val dates = listOf(monthsAgo(12), monthsAgo(1))
        // Calendar months count from 0, hence the +1 for the month given to the date picker.
        VehSteps.addRefill(main, "10000", "40", "60", date = dates[0].let { intArrayOf(it[Calendar.YEAR], it[Calendar.MONTH] + 1, 10) })
        VehSteps.addRefill(main, "10500", "30", "45", date = dates[1].let { intArrayOf(it[Calendar.YEAR], it[Calendar.MONTH] + 1, 10) })
        Steps.addRefill(main, "11000", "35", "52.5")
        VehSteps.drawer(main, main.getString(R.string.refills))
        val list = refills(main)
        // Picks a period in the filter dialog, applies it and returns the mileage part of each row
        // still shown.
        fun period(position: Int): List<String> {
            shadowOf(main).clickMenuItem(R.id.fragment_menu_filter)
            Host.idle()
            val filter = list.parentFragmentManager.findFragmentByTag("DialogFilterFuel") as DialogFragment
            filter.requireView().findViewById<Spinner>(R.id.spPeriod).setSelection(position)
            Host.idle()
            Host.click(filter.requireView().findViewById(R.id.btnFilterApprove))
            VehSteps.settle()
            return VehSteps.rows(list, R.id.tvMileage).map { it[0].substringBefore(" ") }
        }
        // Period position 3 keeps only the refill dated one month back.
        assertEquals(listOf("10,500"), period(3))
        // The refill from twelve months back always falls in the previous year; the one from one
        // month back does so only in January, so in January both are expected, otherwise 10,000
        // alone.
        val lastYear = listOf("10,500", "10,000").zip(dates.reversed()).filter { it.second[Calendar.YEAR] == now[Calendar.YEAR] - 1 }
        assertEquals(lastYear.map { it.first }, period(1))
    }

    @Test
    fun recordCurrentMileageOrAWaypoint() {
        val main = Steps.firstVehicle("Golf")
        Steps.addRefill(main, "10000", "40", "60")
        // The mileage dialog from the cards' add menu.
        var dialog = cardsMenu(main, R.id.fab_mileage, "dlgAddWayPoint")
        dialog.requireView().findViewById<EditText>(R.id.etMileage).setText("10300")
        Host.click(dialog.requireView().findViewById(R.id.btnSave))
        VehSteps.settle()
        // Without the waypoint box the mileage goes to the vehicle's last mileage and no refill is
        // stored.
        assertEquals(10300, FactoryVehicle.get(main, FactoryVehicle.getCurrentVeh(main).id)!!.mileageLast)
        assertEquals(1, VehSteps.stored(main).size)

        dialog = cardsMenu(main, R.id.fab_mileage, "dlgAddWayPoint")
        // The dialog offers the mileage recorded last time.
        assertEquals("10300", dialog.requireView().findViewById<EditText>(R.id.etMileage).text.toString())
        dialog.requireView().findViewById<EditText>(R.id.etMileage).setText("10400")
        dialog.requireView().findViewById<CheckBox>(R.id.chbSaveAsWaypoint).isChecked = true
        Host.click(dialog.requireView().findViewById(R.id.btnSave))
        VehSteps.settle()
        // With the box ticked a waypoint record is stored instead, and the vehicle's mileageLast
        // then reads 0.
        assertEquals(listOf(10400, 0), VehSteps.stored(main)[1].let { listOf(it.mileage, FactoryVehicle.getCurrentVeh(main).mileageLast) })
        assertEquals(RefillMark.WAYPOINT_DM, VehSteps.stored(main)[1].mark)
        // A waypoint row shows its distance but an empty volume.
        assertEquals(listOf("10,400 (+400) km", ""), VehSteps.rows(refills(main), R.id.tvMileage, R.id.tvVolume)[0])
    }

    @Test
    fun switchTankOnABiFuelVehicle() {
        val main = VehSteps.biFuelVehicle("Bifuel")
        VehSteps.addRefill(main, "10000", "40", "60", fuelType = "Petrol 95")
        VehSteps.addRefill(main, "10100", "30", "24", fuelType = "LPG")
        val dialog = cardsMenu(main, R.id.fab_switch, "dlgSwitchTank")
        dialog.requireView().findViewById<EditText>(R.id.etMileage).setText("10200")
        // Tapping the second tank's area saves the switch at the typed mileage.
        Host.click(dialog.requireView().findViewById(R.id.flSecond))
        VehSteps.settle()

        val waypoint = VehSteps.stored(main).last()
        // The switch is stored as a waypoint marked as running on the second tank.
        assertEquals(listOf<Any>(10200, RefillMark.WAYPOINT_DM, TankUsed.SECOND), listOf(waypoint.mileage, waypoint.mark, waypoint.usedTank))
    }

    @Test
    fun pickAnotherCurrencyAfterACommaPrice() {
        val main = Steps.firstVehicle("Golf")
        VehSteps.drawer(main, main.getString(R.string.mm_header_data), main.getString(R.string.money_types))
        Host.click(Steps.fragment(main, FragmentMoneyTypes::class.java).requireView().findViewById(R.id.fab_add))
        val euro = Host.next(main, ActivityTabMoneyType::class.java)
        // Adds a currency named Euro with unit EUR and 1.1 in its rate field.
        euro.findViewById<EditText>(R.id.etMoneyTypeName).setText("Euro")
        euro.findViewById<EditText>(R.id.etMoneyTypeUnit).setText("EUR")
        euro.findViewById<EditText>(R.id.etMoneyTypeEqualOrig).setText("1.1")
        shadowOf(euro).clickMenuItem(R.id.edit_menu_save)
        Host.close(euro, main)
        VehSteps.drawer(main, main.getString(R.string.mm_header_start))
        val editor = openEditor(main)
        Steps.fillRefill(editor, "10000", "40", "", true)
        // The price is typed with a decimal comma before the currency is changed.
        editor.findViewById<EditText>(R.id.etFuelVolumeCost).setText("1,5")
        editor.findViewById<Spinner>(R.id.spFuelCostUnit).setSelection(1)
        Host.idle()
        Host.click(editor.findViewById(R.id.fab))
        Host.close(editor, main)
        VehSteps.settle()

        // The refill is still saved with its mileage and volume after the unit change.
        assertEquals(listOf<Any>(10000, 40f), VehSteps.stored(main).single().let { listOf(it.mileage, it.volume) })
    }

    @Test
    fun addFuelTypeFromTheRefillEditor() {
        val main = Steps.firstVehicle("Golf")
        val editor = openEditor(main)
        val spinner = editor.findViewById<Spinner>(R.id.spFuelType)
        // The spinner's last entry is the one that opens the dialog for adding a fuel type.
        spinner.setSelection(spinner.adapter.count - 1)
        VehSteps.settle()
        val dialog = Host.dialog(editor, "dialogAddFuelType")
        dialog.requireView().findViewById<EditText>(R.id.etName).setText("E85")
        Host.click(dialog.requireView().findViewById(R.id.btnSave))
        val e85 = FactoryFuelType.getFuelTypes(main).single { it.title == "E85" }
        // The new type is selected at its index in the filtered fuel-type list that the spinner
        // shows.
        assertEquals(FactoryFuelType.getFiltered(main, true, false).indexOfFirst { it.id == e85.id }, spinner.selectedItemPosition)
        Steps.fillRefill(editor, "10000", "40", "60", true)
        Host.click(editor.findViewById(R.id.fab))
        Host.close(editor, main)
        VehSteps.settle()

        // The saved refill points at the new fuel type by its id.
        assertEquals(e85.id, VehSteps.stored(main).single().idFuelType)
    }
}
