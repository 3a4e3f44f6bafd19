/*
 * Checks the statistics cards: the values they show on the home and statistics pages, how they
 * follow a change of vehicle, and the tuning screen that adds, deletes, reorders and restores
 * them. Each test starts from StatsSteps.init and a fresh vehicle, enters refills through Steps or
 * StatsSteps, and calls StatsSteps.settle after an action so that posted work and recalculation
 * finish before any view is read. A card's contents are compared as the ordered list of texts that
 * StatsSteps.texts collects from it. storedTypes reads the saved card settings of the current
 * vehicle through FactorySett, so a test can check both what the screen shows and what was stored.
 */
package kb2.soft.carexpenses

import android.content.DialogInterface
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import com.woxthebox.draglistview.DragListView
import kb2.soft.carexpenses.cardview.CardTypeFuel
import kb2.soft.carexpenses.common.AddData
import kb2.soft.carexpenses.common.fuel.TankNumber
import kb2.soft.carexpenses.fragments.FragmentRefills
import kb2.soft.carexpenses.obj.menu.Place
import kb2.soft.carexpenses.obj.sett.FactorySett
import kb2.soft.carexpenses.obj.vehicle.ActivityTabVehicle
import kb2.soft.carexpenses.obj.vehicle.FactoryVehicle
import kb2.soft.carexpenses.settings.ActivityCardsTune
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(AppRunner::class)
class CardsTest {
    /**
     * Takes the first text of each child of the tuning list, which the tests treat as the card's
     * caption; only children the RecyclerView has laid out are counted.
     */
    private fun captions(tune: ActivityCardsTune): List<String> {
        val rv = tune.findViewById<DragListView>(R.id.drag_list_view).recyclerView
        return (0 until rv.childCount).map { StatsSteps.texts(rv.getChildAt(it)).first() }
    }

    /**
     * Reads the card types saved for one place and page position of the current vehicle, in their
     * saved order.
     */
    private fun storedTypes(main: ActivityMain, place: Place, position: Int) =
        FactorySett.getSettCardsForPlace(main, place, position, FactoryVehicle.getCurrentVeh(main).id).cards.map { it.type }

    @Test
    fun homeCardsShowTheConsumptionOfTheRefillList() {
        StatsSteps.init()
        val main = Steps.firstVehicle("Golf")
        Steps.addRefill(main, "10000", "40", "60")
        Steps.addRefill(main, "10500", "35", "56")
        StatsSteps.settle()
        val list = Steps.fragment(main, FragmentRefills::class.java)
        // The holder at adapter position 0 is taken to be the newest refill, as the assertions
        // after each added refill rely on.
        fun newestConsumption() = StatsSteps.texts(list.requireView().findViewById<RecyclerView>(R.id.rvItems).findViewHolderForAdapterPosition(0)!!.itemView)
        val bubbles = { StatsSteps.texts(StatsSteps.card(StatsSteps.cards(main, Place.C_SUB_HOME_FUEL, 0), main.getString(R.string.consumption))) }
        // Two refills give a single consumption, 35 l over the 500 km between them, which is 7.00,
        // so the average and the last value agree.
        assertEquals(listOf("Consumption", "Average", "7.00", "l/100 km", "Last", "7.00", "l/100 km"), bubbles())
        assertTrue(newestConsumption().contains("7.00 l/100 km"))

        // A new refill starts the recalculation; its broadcast refreshes the cards.
        Steps.addRefill(main, "11000", "30", "51")
        StatsSteps.settle()
        // 30 l over the next 500 km is 6.00; the average of 7.00 and 6.00 is 6.50, and the last
        // value is followed by its change of -1.00 from the previous one.
        assertEquals(listOf("Consumption", "Average", "6.50", "l/100 km", "Last", "6.00", "l/100 km", "-1.00"), bubbles())
        assertTrue(newestConsumption().contains("6.00 l/100 km"))
        val detail = StatsSteps.cards(main, Place.C_SUB_HOME_FUEL, 1)
        assertEquals(listOf("Number of records", "pcs", "Records in total", "3", "Full tank refills", "3"),
            StatsSteps.texts(StatsSteps.card(detail, main.getString(R.string.count_records))))
    }

    @Test
    fun cardsFollowTheChosenVehicle() {
        StatsSteps.init()
        val main = Steps.firstVehicle("Golf")
        Steps.addRefill(main, "10000", "40", "60")
        Steps.addRefill(main, "10500", "35", "56")
        Steps.addRefill(main, "11000", "30", "51")
        // Index 2 of the consumption card's texts is the average value, which follows the caption
        // and the Average label.
        val average = { StatsSteps.texts(StatsSteps.card(StatsSteps.cards(main, Place.C_SUB_HOME_FUEL, 0), main.getString(R.string.consumption)))[2] }
        assertEquals("6.50", average())

        // A second vehicle needs Pro: the chooser's add row opens the Pro screen, which reads the purchase.
        fun choose(position: Int) {
            // Tapping the vehicle name in the drawer header opens the chooser dialog, whose list
            // row at the given position is then clicked.
            Host.click(main.findViewById<com.google.android.material.navigation.NavigationView>(R.id.nav_view).getHeaderView(0).findViewById(R.id.veh_name))
            val chooser = ShadowDialog.getLatestDialog() as android.app.AlertDialog
            chooser.listView.performItemClick(null, position, position.toLong())
            StatsSteps.settle()
        }
        // Set up before the first choose(0), so that the purchase is already in place when the Pro
        // screen opens.
        ProSteps.playReportsPurchase("fuel_manager_pro_unlock")
        choose(0)
        // The first pick of position 0 opens the Pro screen instead of an editor; once that screen
        // is closed, the same pick opens the vehicle editor.
        Host.close(Host.next(main, ActivityPro::class.java), main)
        choose(0)
        val editor = Host.next(main, ActivityTabVehicle::class.java)
        editor.findViewById<EditText>(R.id.etName).setText("Polo")
        shadowOf(editor).clickMenuItem(R.id.edit_menu_save)
        Host.close(editor, main)
        StatsSteps.settle()
        assertEquals("Polo", FactoryVehicle.getCurrentVeh(main).title)
        Steps.addRefill(main, "50000", "40", "60")
        Steps.addRefill(main, "50500", "40", "60")
        StatsSteps.settle()
        // The new vehicle's refills, 40 l over 500 km, give 8.00; the cards show only the current
        // vehicle's data.
        assertEquals("8.00", average())

        // Position 1 of the chooser is expected to be the first vehicle, and its cards return to
        // 6.50.
        choose(1)
        assertEquals("Golf", FactoryVehicle.getCurrentVeh(main).title)
        assertEquals("6.50", average())
    }

    @Test
    fun tuneTheCardsOfAPage() {
        StatsSteps.init()
        val main = Steps.firstVehicle("Golf")
        Steps.addRefill(main, "10000", "40", "60")
        Steps.addRefill(main, "10500", "35", "56")
        StatsSteps.settle()
        // The saved card types before any tuning, which the later checks of the reorder, the added
        // type and the restore compare against.
        val defaults = storedTypes(main, Place.C_SUB_HOME_FUEL, 0)
        shadowOf(main).clickMenuItem(R.id.fragment_cards_menu_tune)
        val tune = Host.next(main, ActivityCardsTune::class.java)
        // The captions as they are when the tuning screen opens; later expected lists are built
        // from this one.
        val start = captions(tune)

        // add a card
        shadowOf(tune).clickMenuItem(R.id.activity_card_add)
        StatsSteps.settle()
        val add = Host.dialog(tune, "dlgPopupCardAdd")
        // The card type's value is used as the spinner position, so the test assumes the spinner
        // lists the types in value order.
        add.requireView().findViewById<Spinner>(R.id.spCardType).setSelection(CardTypeFuel.COST_TEXT.value)
        StatsSteps.settle()
        Host.click(add.requireView().findViewById(R.id.btnCardSave))
        StatsSteps.settle()
        // The new card is appended after the existing ones.
        assertEquals(start + "Refill cost", captions(tune))

        // delete the first card, then take it back from the snackbar
        val rv = tune.findViewById<DragListView>(R.id.drag_list_view).recyclerView
        Host.click(rv.getChildAt(0))
        StatsSteps.settle()
        // Tapping a card reopens the dialog under the same tag used for adding, where the delete
        // button is clicked.
        Host.click(Host.dialog(tune, "dlgPopupCardAdd").requireView().findViewById(R.id.btnCardDelete))
        StatsSteps.settle()
        assertEquals(start.drop(1) + "Refill cost", captions(tune))
        val snack = StatsSteps.all(tune.window.decorView).filterIsInstance<Snackbar.SnackbarLayout>().single()
        // The snackbar action undoes the delete and puts the card back at its first place.
        Host.click(snack.findViewById(com.google.android.material.R.id.snackbar_action))
        StatsSteps.settle()
        assertEquals(start + "Refill cost", captions(tune))

        // drag the second card above the first by its handle
        val handle = rv.getChildAt(1).findViewById<View>(R.id.ivCardReorder)
        val list = tune.findViewById<DragListView>(R.id.drag_list_view)
        val loc = IntArray(2).also { handle.getLocationInWindow(it) }
        val lloc = IntArray(2).also { list.getLocationInWindow(it) }
        // Touch coordinates are relative to the DragListView, so the handle's window position is
        // shifted by the list's own window position, then aimed at the handle's centre.
        val x = (loc[0] - lloc[0] + handle.width / 2).toFloat()
        val y = (loc[1] - lloc[1] + handle.height / 2).toFloat()
        val t = SystemClock.uptimeMillis()
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        // Ten moves of a tenth of a row each carry the touch up one full row height, 20 ms apart,
        // before the release at 300 ms.
        val step = rv.getChildAt(0).height / 10f
        for (i in 1..10) list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y - i * step, 0))
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x, y - 10 * step, 0))
        StatsSteps.settle()
        assertEquals(listOf(start[1], start[0]) + start.drop(2) + "Refill cost", captions(tune))

        // The saved types are checked only after Back and the close: they must show the first two
        // defaults swapped and the new cost card's type at the end.
        tune.onBackPressed()
        Host.close(tune, main)
        StatsSteps.settle()
        assertEquals(listOf(defaults[1], defaults[0]) + defaults.drop(2) + CardTypeFuel.COST_TEXT.value, storedTypes(main, Place.C_SUB_HOME_FUEL, 0))
        val page = StatsSteps.cards(main, Place.C_SUB_HOME_FUEL, 0)
        // The new card sums the two refills: 60 + 56 = 116.00, average 58.00, max 60.00, min
        // 56.00.
        assertEquals(listOf("Refill cost", "USD", "Total", "116.00", "Average refill cost", "58.00", "Max refill cost", "60.00", "Min refill cost", "56.00"),
            StatsSteps.texts(StatsSteps.card(page, main.getString(R.string.cost_refuel))))

        // restore the defaults
        shadowOf(main).clickMenuItem(R.id.fragment_cards_menu_tune)
        val again = Host.next(main, ActivityCardsTune::class.java)
        shadowOf(again).clickMenuItem(R.id.activity_card_default)
        // Confirms the restore dialog with its positive button; the captions and the saved types
        // must then equal those from before any change.
        StatsSteps.answer(DialogInterface.BUTTON_POSITIVE)
        assertEquals(start, captions(again))
        again.onBackPressed()
        Host.close(again, main)
        assertEquals(defaults, storedTypes(main, Place.C_SUB_HOME_FUEL, 0))
    }

    @Test
    fun cardEditorClosesWhenTheScreenIsRotated() {
        StatsSteps.init()
        val main = Steps.firstVehicle("Golf")
        StatsSteps.settle()
        shadowOf(main).clickMenuItem(R.id.fragment_cards_menu_tune)
        val tune = Host.next(main, ActivityCardsTune::class.java)
        val start = captions(tune)
        Host.click(tune.findViewById<DragListView>(R.id.drag_list_view).recyclerView.getChildAt(0))
        StatsSteps.settle()
        // Recreating the activity, as a rotation does, must leave no card dialog behind and keep
        // the same cards.
        val again = Host.recreate(tune)
        StatsSteps.settle()
        assertEquals(null, again.supportFragmentManager.findFragmentByTag("dlgPopupCardAdd"))
        assertEquals(start, captions(again))
    }

    /**
     * Two decimals with the US locale, so the result has the dot separator the cards show whatever
     * the default locale is.
     */
    private fun digits(v: Float) = String.format(java.util.Locale.US, "%.2f", v)

    @Test
    fun biFuelStatisticsPerTank() {
        StatsSteps.init()
        val main = VehSteps.biFuelVehicle("Duo")
        StatsSteps.addRefill(main, 2024, 1, 10, "10000", "40", "60")
        // The last argument names the fuel: refills with LPG and with Petrol 92 alternate, and the
        // first refill gives none.
        StatsSteps.addRefill(main, 2024, 1, 20, "10300", "30", "30", "LPG")
        StatsSteps.addRefill(main, 2024, 2, 12, "10500", "35", "56", "Petrol 92")
        StatsSteps.addRefill(main, 2024, 2, 20, "10800", "36", "36", "LPG")
        StatsSteps.addRefill(main, 2024, 3, 15, "11000", "30", "51", "Petrol 92")
        StatsSteps.drawer(main, main.getString(R.string.statistic), main.getString(R.string.statistic))
        fun detail() = StatsSteps.cards(main, Place.T_MENU_STAT_FUEL, 1)
        // The expected values for both tanks are read from the computed stats rather than written
        // out, and are formatted with digits to match the card's text.
        val both = AddData.calcFuel[TankNumber.BOTH.value].stat
        assertEquals(listOf("Number of records", "pcs", "Records in total", "5", "Full tank refills", "5"),
            StatsSteps.texts(StatsSteps.card(detail(), main.getString(R.string.count_records))))
        assertEquals(listOf("Consumption", "l/100 km", "Last", digits(both.consumptionLast), "Average", digits(both.consumptionAverage)),
            StatsSteps.texts(StatsSteps.card(detail(), main.getString(R.string.consumption))).take(6))

        // The tank menu of the statistics writes the tank into the cards of both pages.
        shadowOf(main).clickMenuItem(R.id.fragment_tabs_menu_tank)
        StatsSteps.settle()
        val first = AddData.calcFuel[TankNumber.FIRST.value].stat
        // Only the first tank's refills count now: 35 l and 30 l, each over 500 km, give 7.00 and
        // 6.00, an average of 6.50, with max 7.00 and min 6.00.
        assertEquals(listOf("Consumption", "l/100 km", "Last", "6.00", "Average", "6.50", "Max", "7.00", "Min", "6.00"),
            StatsSteps.texts(StatsSteps.card(detail(), main.getString(R.string.consumption))))
        assertEquals(listOf(6.5f, 6.0f), listOf(first.consumptionAverage, first.consumptionLast))
        for (position in 0..1)
            // Every card on both statistics pages must carry the first tank's value in its param.
            assertEquals(setOf(TankNumber.FIRST.value),
                FactorySett.getSettCardsForPlace(main, Place.T_MENU_STAT_FUEL, position, FactoryVehicle.getCurrentVeh(main).id).cards.map { it.param }.toSet())
    }
}
