/*
 * Drives the vehicle screens as a user would: the Data ▸ Vehicles list, the Pro gate on a second
 * vehicle, the four-page vehicle editor, deleting a vehicle, currency denomination and deleting
 * all refills. Each test starts from Steps.firstVehicle and adds refills through the refill
 * editor. It then checks both what is shown (toolbar, drawer header, list rows) and what
 * FactoryVehicle and FactoryRefill have stored. Lists load after a delay, so a settle runs before
 * rows are read. The editor helper must run right after its click, because Host.next takes the
 * activity main started last.
 */
package kb2.soft.carexpenses

import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import kb2.soft.carexpenses.fragments.FragmentRefills
import kb2.soft.carexpenses.obj.refill.FactoryRefill
import kb2.soft.carexpenses.obj.vehicle.ActivityTabVehicle
import kb2.soft.carexpenses.obj.vehicle.FactoryVehicle
import kb2.soft.carexpenses.settings.ActivitySettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The vehicles, from the drawer, the list and the vehicle editor. */
@RunWith(AppRunner::class)
class VehicleTest {
    private fun editor(main: ActivityMain): ActivityTabVehicle {
        Host.click(main.findViewById(R.id.ivVehEdit))
        return Host.next(main, ActivityTabVehicle::class.java)
    }

    /**
     * Setting the pager item and idling lets the page's views exist before findViewById looks for
     * them.
     */
    private fun page(editor: ActivityTabVehicle, position: Int) {
        editor.findViewById<ViewPager>(R.id.pager).currentItem = position
        Host.idle()
    }

    @Test
    fun browseVehiclesShowsEachVehicleWithItsRefills() {
        val main = Steps.firstVehicle("Golf")
        VehSteps.addRefill(main, "10000", "40", "60", date = intArrayOf(2024, 3, 1))
        VehSteps.addRefill(main, "10500", "30", "45", date = intArrayOf(2024, 3, 20))
        val list = VehSteps.vehicles(main)
        assertEquals("Vehicles (1)", main.supportActionBar?.title)
        // One row of four texts: title, date span, mileage span, and distance over days, 10500 -
        // 10000 = 500 km from 1 to 20 March, which is 19 days.
        assertEquals(listOf(listOf("Golf", "01.03.2024 - 20.03.2024", "10,000.00 - 10,500 km", "500 km in 19 days")),
            VehSteps.rows(list, R.id.tvTitle, R.id.tvSubtitle0, R.id.tvSubtitle1, R.id.tvSubtitle2))
    }

    @Test
    fun addingASecondVehicleNeedsPro() {
        val main = Steps.firstVehicle("Golf")
        Host.click(VehSteps.vehicles(main).requireView().findViewById(R.id.fab_add))
        // With the free version, the add button starts ActivityPro instead of the editor.
        assertEquals(ActivityPro::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        Host.click(main.findViewById(R.id.veh_name))
        // Item 0 of the chooser opened from the header's vehicle name also ends at the Pro screen.
        shadowOf(ShadowDialog.getLatestDialog() as android.app.AlertDialog).clickOnItem(0)
        Host.idle()
        assertEquals(ActivityPro::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        // Neither way created a vehicle.
        assertEquals(1, FactoryVehicle.getCount(main))

        // secondVehicle reports the Pro purchase first, so the add button now reaches the editor.
        VehSteps.secondVehicle(main, "Astra")
        assertTrue(AppConfig.pro)
        // Astra is listed before Golf, and the new vehicle becomes the current one.
        assertEquals(listOf("Astra", "Golf"), FactoryVehicle.getVehicles(main).map { it.title })
        assertEquals("Astra", FactoryVehicle.getCurrentVeh(main).title)
        assertEquals("Astra", main.supportActionBar?.subtitle)
    }

    @Test
    fun editVehicleSavesEveryPage() {
        val main = Steps.firstVehicle("Golf")
        Steps.addRefill(main, "10000", "40", "60")
        Steps.addRefill(main, "10500", "25", "40")
        val editor = editor(main)
        // The second entry of the consumption spinner is what later shows as km/l.
        editor.findViewById<Spinner>(R.id.spConsumption).setSelection(1)
        assertEquals("Golf", editor.supportActionBar?.subtitle)
        // The editor has four pages, 0 to 3, and each is visited below before saving.
        assertEquals(4, editor.findViewById<ViewPager>(R.id.pager).adapter!!.count)
        editor.findViewById<EditText>(R.id.etName).setText("Golf GTI")
        page(editor, 1)
        editor.findViewById<EditText>(R.id.etTankVolume0).setText("55")
        page(editor, 2)
        editor.findViewById<EditText>(R.id.etModel).setText("Mk7")
        page(editor, 3)
        editor.findViewById<EditText>(R.id.etBuyPrice).setText("15000")
        shadowOf(editor).clickMenuItem(R.id.edit_menu_save)
        assertEquals(main.getString(R.string.edited), ShadowToast.getTextOfLatestToast())
        Host.close(editor, main)

        val stored = FactoryVehicle.get(main, FactoryVehicle.getCurrentVeh(main).id)!!
        assertEquals(listOf("Golf GTI", "Mk7"), listOf(stored.title, stored.model))
        assertEquals(55f, stored.tank0Volume)
        assertEquals(15000f, stored.priceBuy)
        assertEquals("Golf GTI", main.supportActionBar?.subtitle)
        // the new consumption unit (km/l) is recalculated into the refills
        VehSteps.settle()
        // The 500 km driven on the second refill's 25 l gives 500 / 25 = 20.00 km/l in row 0.
        assertEquals("20.00 km/l", VehSteps.rows(Steps.fragment(main, FragmentRefills::class.java), R.id.tvConsumption)[0][0])

        // a rename that changes only the letter case is saved too
        val again = editor(main)
        again.findViewById<EditText>(R.id.etName).setText("GOLF GTI")
        shadowOf(again).clickMenuItem(R.id.edit_menu_save)
        Host.close(again, main)
        assertEquals("GOLF GTI", FactoryVehicle.get(main, FactoryVehicle.getCurrentVeh(main).id)!!.title)
        // Both the toolbar subtitle and the drawer header's name take the new case.
        assertEquals(listOf("GOLF GTI", "GOLF GTI"), listOf(main.supportActionBar?.subtitle, main.findViewById<TextView>(R.id.veh_name).text.toString()))
    }

    @Test
    fun deleteVehicleRemovesItWithItsRefills() {
        val main = Steps.firstVehicle("Golf")
        Steps.addRefill(main, "10000", "40", "60")
        VehSteps.secondVehicle(main, "Astra")
        // the drawer header follows the current vehicle, though Astra now holds Golf's chooser position
        fun header() = main.findViewById<TextView>(R.id.veh_name).text.toString()
        assertEquals("Astra", header())
        // Going back to the start section shows the refills list again, for the refill added next.
        VehSteps.drawer(main, main.getString(R.string.mm_header_start))
        Steps.addRefill(main, "5000", "30", "45")
        // Astra's id is kept to check that it is gone from storage after the delete.
        val astra = FactoryVehicle.getCurrentVeh(main).id

        val list = VehSteps.vehicles(main)
        // Row 0 is Astra, since only Golf remains afterwards; the context dialog's delete asks for
        // a confirm.
        VehSteps.longPress(list, 0, main.getString(R.string.delete))
        VehSteps.confirm()
        VehSteps.settle()
        assertEquals(listOf(listOf("Golf")), VehSteps.rows(list, R.id.tvTitle))
        assertEquals(null, FactoryVehicle.get(main, astra))
        assertEquals("Golf", FactoryVehicle.getCurrentVeh(main).title)
        // Only Golf's refill at 10000 is left; Astra's refill at 5000 went with its vehicle.
        assertEquals(listOf(10000), FactoryRefill.getSorted(main, "mileage").map { it.mileage })
        // back on the main screen from the settings, the drawer header and the toolbar show the new current vehicle
        Host.click(main.findViewById(R.id.ivSettings))
        Host.close(Host.next(main, ActivitySettings::class.java), main)
        assertEquals(listOf("Golf", "Golf"), listOf(main.supportActionBar?.subtitle, header()))
    }

    @Test
    fun denominateCurrencyScalesTheMoneyOfOlderRefills() {
        val main = Steps.firstVehicle("Golf")
        VehSteps.addRefill(main, "10000", "40", "2000", date = intArrayOf(2024, 3, 1))
        VehSteps.addRefill(main, "10500", "30", "1500", date = intArrayOf(2024, 3, 20))
        // Opens a vehicle editor (the current vehicle unless one is passed) and types a currency
        // so the denomination row can be used. It optionally picks a cut-off date, applies the
        // factor and leaves via Up.
        fun denominate(factor: String, before: IntArray?, editor: ActivityTabVehicle = editor(main)) {
            editor.findViewById<EditText>(R.id.etCurrency).setText("DNM")
            assertEquals(View.VISIBLE, editor.findViewById<View>(R.id.llDenominal).visibility)
            if (before != null) {
                Host.click(editor.findViewById(R.id.ibtnDenominal))
                VehSteps.pickDate(editor, before[0], before[1], before[2])
            }
            editor.findViewById<EditText>(R.id.etDenominal).setText(factor)
            Host.click(editor.findViewById(R.id.btnDenominal))
            assertEquals("Все деньги деноминированы!", ShadowToast.getTextOfLatestToast())
            shadowOf(editor).clickMenuItem(android.R.id.home)
            Host.close(editor, main)
            VehSteps.settle()
        }
        // With a cut-off of 10 March, only the 1 March refill is scaled.
        denominate("0.001", intArrayOf(2024, 3, 10))
        // Cost 2000 × 0.001 = 2 and price 2000/40 = 50 → 0.05, while the 20 March refill keeps
        // 1500 and 1500/30 = 50.
        assertEquals(listOf(listOf(2f, 0.05f), listOf(1500f, 50f)), VehSteps.stored(main).map { listOf(it.cost, it.price) })
        // without a date picked, the refills up to today
        denominate("10", null)
        // Factor 10 up to today scales both refills: 2 → 20, 0.05 → 0.5, 1500 → 15000 and 50 →
        // 500.
        assertEquals(listOf(listOf(20f, 0.5f), listOf(15000f, 500f)), VehSteps.stored(main).map { listOf(it.cost, it.price) })
        // Golf opened from Data ▸ Vehicles while Astra is current: Golf's refills change
        VehSteps.secondVehicle(main, "Astra")
        VehSteps.drawer(main, main.getString(R.string.mm_header_start))
        VehSteps.addRefill(main, "5000", "30", "45", date = intArrayOf(2024, 3, 1))
        // Row 1 is Golf, opened by a tap in the list, so the editor works on a vehicle that is not
        // current.
        VehSteps.tap(VehSteps.vehicles(main), 1)
        denominate("10", null, Host.next(main, ActivityTabVehicle::class.java))
        // By mileage, Astra's refill at 5000 keeps 45, while Golf's 20 and 15000 become 200 and
        // 150000.
        assertEquals(listOf(45f, 200f, 150000f), FactoryRefill.getSorted(main, "mileage").map { it.cost })
    }

    @Test
    fun deleteAllRefillsOfTheVehicle() {
        val main = Steps.firstVehicle("Golf")
        Steps.addRefill(main, "10000", "40", "60")
        Steps.addRefill(main, "10500", "30", "45")
        val editor = editor(main)
        page(editor, 3)
        val deleteAll = editor.findViewById<View>(R.id.btnVehDeleteAllRefills)
        assertTrue(deleteAll.isShown)
        // a fresh install has no expense table: that button stands in the hidden archive card
        assertFalse(editor.findViewById<View>(R.id.btnVehDeleteAllExpenses).isShown)
        Host.click(deleteAll)
        VehSteps.confirm()
        // The deleted toast follows the confirm, before the editor is left via Up.
        assertEquals(main.getString(R.string.deleted), ShadowToast.getTextOfLatestToast())
        shadowOf(editor).clickMenuItem(android.R.id.home)
        Host.close(editor, main)
        VehSteps.settle()

        assertEquals(0, FactoryRefill.getCount(main))
        // VehSteps.rows returns an empty list for a hidden or childless recycler view, so this
        // holds once the list is emptied.
        assertEquals(emptyList<List<String>>(), VehSteps.rows(Steps.fragment(main, FragmentRefills::class.java), R.id.tvMileage))
    }
}
