/*
 * Drives ActivityMain's navigation drawer. It taps every row, and every row inside each group a
 * tap opens, and records what each tap brought up. It also checks that back returns to the start
 * screen and that the drawer header switches the current vehicle. `rows` reads the NavigationView
 * menu again on each call, because opening a group changes its items. `tap` runs the item action
 * and idles the main looper, so the fragment, dialog or activity exists before `shown` inspects
 * it.
 */
package kb2.soft.carexpenses

import android.app.AlertDialog
import android.view.KeyEvent
import android.view.MenuItem
import android.widget.TextView
import androidx.appcompat.view.menu.MenuBuilder
import com.google.android.material.navigation.NavigationView
import kb2.soft.carexpenses.obj.vehicle.FactoryVehicle
import kb2.soft.carexpenses.obj.vehicle.ItemVehicle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(AppRunner::class)
class DrawerTest {
    private fun rows(main: ActivityMain): List<MenuItem> {
        // The menu is read fresh each time rather than kept. A tap on a group row replaces the
        // rows that later lookups must find.
        val menu = main.findViewById<NavigationView>(R.id.nav_view).menu
        return (0 until menu.size()).map { menu.getItem(it) }
    }

    private fun tap(main: ActivityMain, title: String) {
        // `first` throws if no row has this title, which fails the test at the tap that went
        // wrong.
        val item = rows(main).first { it.title == title }
        val menu = main.findViewById<NavigationView>(R.id.nav_view).menu as MenuBuilder
        menu.performItemAction(item, 0)
        Host.idle()
    }

    /**
     * Checks in a fixed order: a started activity, then a showing dialog, then the fragment in the
     * frame container. Taking the next started intent and dismissing the dialog clears them, so
     * they are not reported again for the following row. For example, "Feedback" opens a dialog
     * and yields "dialog".
     */
    private fun shown(main: ActivityMain): String {
        shadowOf(main).nextStartedActivity?.let { return it.component!!.className.substringAfterLast('.') }
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { it.dismiss(); return "dialog" }
        return main.supportFragmentManager.findFragmentById(R.id.frame_container)!!.javaClass.simpleName
    }

    @Test
    fun eachDefaultDrawerRowOpensItsScreen() {
        // Titles are captured once, before any tap, so the loop walks the top-level rows even
        // while a group is open.
        val main = Steps.firstVehicle()
        val opened = linkedMapOf<String, String>()
        for (title in rows(main).map { it.title.toString() }) {
            tap(main, title)
            // The test takes the appearance of a row whose intent has type 4 as the sign that the
            // tapped row opened a group. Tapping that row afterwards brings back the top-level
            // rows, so the next captured title can be found.
            if (rows(main).any { it.intent.getIntExtra("type", 0) == 4 }) {
                for (sub in rows(main).filter { it.intent.getIntExtra("type", 0) != 4 }.map { it.title.toString() }) {
                    tap(main, sub)
                    // Keys join group and row, e.g. "Data/Vehicles" maps to "FragmentVehicles".
                    opened["$title/$sub"] = shown(main)
                }
                tap(main, rows(main).first { it.intent.getIntExtra("type", 0) == 4 }.title.toString())
            } else opened[title] = shown(main)
        }
        // Map equality compares entries only, so the order of the rows is not checked here.
        assertEquals(linkedMapOf(
            "Home" to "FragmentTabs",
            "Data/Vehicles" to "FragmentVehicles",
            "Data/Fuel types" to "FragmentFuelTypes",
            "Data/Payment types" to "FragmentMoneyTypes",
            "Refills" to "FragmentRefills",
            "Statistics/Statistics" to "FragmentTabs",
            "Statistics/Charts - Refills" to "FragmentTabs",
            "Statistics/Reports - Refills" to "FragmentReportFuel",
            "Tools/Calculator - Consumption" to "FragmentCalculator",
            "Vehicle log Pro" to "ActivityPro",
            "Settings and control/App settings" to "ActivitySettings",
            "Settings and control/Menu settings" to "ActivityMenuTune",
            "Settings and control/Backup" to "ActivityBackup",
            "Settings and control/Dropbox sync" to "ActivityDropbox",
            "Settings and control/Google Drive sync" to "ActivityGoogle",
            "Settings and control/Help" to "ActivityWebView",
            "Settings and control/Feedback" to "dialog"), opened)
        // The Pro row reports the way to Pro to analytics.
        val hits = (main.application as ApplicationAnalytics).defaultTracker.sentHits
        // "&ec" and "&ea" are the Analytics hit keys for the event category and the event action.
        assertTrue(hits.any { it["&ec"] == "r_GoPro" && it["&ea"] == "Menu item" })
    }

    @Test
    fun backLeavesTheSectionThenReturnsToTheStartScreen() {
        val main = Steps.firstVehicle()
        tap(main, "Data")
        tap(main, "Vehicles")
        assertEquals("FragmentVehicles", shown(main))
        // Calls onKeyUp directly instead of dispatching the key, so only the activity's own back
        // handling runs.
        main.onKeyUp(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        Host.idle()
        assertEquals("FragmentTabs", shown(main))
        // The "Data" row being listed again shows the drawer has left the group as well.
        assertTrue(rows(main).any { it.title == "Data" })
    }

    @Test
    fun headerSwitchesTheCurrentVehicle() {
        var main = Steps.firstVehicle("Golf")
        FactoryVehicle.addVehicle(main, ItemVehicle(main).apply { title = "Polo" })
        // The relaunched activity reads both vehicles. The subtitle still shows Golf, so adding a
        // vehicle does not make it current.
        main = Host.launch()
        assertEquals("Golf", main.supportActionBar?.subtitle)
        // The header's name view is kept, so the last assert checks that it is refreshed in place.
        val name = main.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0).findViewById<TextView>(R.id.veh_name)
        Host.click(name)
        val chooser = ShadowDialog.getLatestDialog() as AlertDialog
        // Item 2 of the chooser is expected to be Polo, as the asserts that follow check.
        shadowOf(chooser.listView).performItemClick(2)
        Host.idle()
        assertEquals("Polo", FactoryVehicle.getCurrentVeh(main).title)
        assertEquals("Polo", main.supportActionBar?.subtitle)
        assertEquals("Polo", name.text)
    }
}
