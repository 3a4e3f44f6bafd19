/*
 * Tests the drawer-menu tuning screen end to end. Each test opens it from the main activity
 * through SettSteps and changes entries by long-press options, text entry, dragging or toolbar
 * items. It then leaves back to main and compares the drawer rows with the default list top.
 * Changes reach the drawer only after leave. Some tests relaunch the app or read FactoryMenu to
 * show the change was stored.
 */
package kb2.soft.carexpenses

import android.content.DialogInterface
import android.view.View
import kb2.soft.carexpenses.fragments.FragmentRefills
import kb2.soft.carexpenses.obj.menu.FactoryMenu
import kb2.soft.carexpenses.obj.menu.Place
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** The drawer menu tuned from Settings and control ▸ Menu settings. */
@RunWith(AppRunner::class)
class MenuTuneTest {
    /**
     * The default top-level drawer order as the drawer shows it; on the tuning screen the Pro
     * entry reads "Pro version" (see the rename test).
     */
    private val top = listOf("Home", "Data", "Refills", "Statistics", "Tools", "Vehicle log Pro", "Settings and control")

    @Test
    fun hiddenEntryLeavesTheDrawer() {
        val main = Steps.firstVehicle()
        val tune = SettSteps.openMenuTune(main)
        SettSteps.longPress(tune, "Refills", R.string.hide)
        // A hidden entry stays in the tuning list, marked by the invisibility icon.
        assertEquals(View.VISIBLE, SettSteps.tuneRow(tune, "Refills").findViewById<View>(R.id.ivInvisibility).visibility)
        SettSteps.leave(tune, main)
        // FactoryMenu reads the stored entry, so its visibility flag is off after leaving.
        assertFalse(FactoryMenu.getItemMenuForAction(main, Place.F_MENU_REFILLS)!!.isVisible)
        assertEquals(top - "Refills", SettSteps.drawerRows(main))
        assertEquals(top - "Refills", SettSteps.drawerRows(Host.launch())) // still hidden on the next start
    }

    @Test
    fun openDialogsCloseWhenTheScreenIsRotated() {
        val main = Steps.firstVehicle()
        val tune = SettSteps.openMenuTune(main)
        SettSteps.options(tune, "Refills")
        // After each recreate the open dialog fragment, list or text entry, is gone; the third
        // long press shows the options still work after two rotations.
        val again = Host.recreate(tune)
        assertEquals(null, again.supportFragmentManager.findFragmentByTag("dialogList"))
        SettSteps.longPress(again, "Refills", R.string.rename)
        val third = Host.recreate(again)
        assertEquals(null, third.supportFragmentManager.findFragmentByTag("dialogEditText"))
        SettSteps.longPress(third, "Refills", R.string.hide) // opened again, the list works
        assertEquals(View.VISIBLE, SettSteps.tuneRow(third, "Refills").findViewById<View>(R.id.ivInvisibility).visibility)
    }

    @Test
    fun draggedEntryMovesUpInTheDrawer() {
        val main = Steps.firstVehicle()
        val tune = SettSteps.openMenuTune(main)
        SettSteps.dragToTop(tune, "Refills")
        assertEquals("Refills", SettSteps.tuneTitles(tune)[0])
        SettSteps.leave(tune, main)
        assertEquals(listOf("Refills") + (top - "Refills"), SettSteps.drawerRows(main))
    }

    @Test
    fun renamedEntryMovedIntoASectionShowsThere() {
        val main = Steps.firstVehicle()
        val tune = SettSteps.openMenuTune(main)
        SettSteps.longPress(tune, "Refills", R.string.rename)
        // Cancelling the text entry keeps the old title, so the next long press still finds
        // "Refills".
        SettSteps.enter(tune, "Fill-ups", save = false) // cancel keeps the title
        SettSteps.longPress(tune, "Refills", R.string.rename)
        SettSteps.enter(tune, "Fill-ups")
        // level_down followed by picking "Data" moves the entry into that section, so the top
        // level of the tuning list no longer has it.
        SettSteps.longPress(tune, "Fill-ups", R.string.level_down)
        SettSteps.pick(tune, "Data")
        assertEquals(listOf("Home", "Data", "Statistics", "Tools", "Pro version", "Settings and control"), SettSteps.tuneTitles(tune))
        SettSteps.leave(tune, main)
        assertEquals(top - "Refills", SettSteps.drawerRows(main))
        SettSteps.drawer(main, "Data")
        // Inside a section the drawer shows Back first, then the section's entries, with the moved
        // entry last.
        assertEquals(listOf("Back", "Vehicles", "Fuel types", "Payment types", "Fill-ups"), SettSteps.drawerRows(main))
        SettSteps.drawer(main, "Fill-ups")
        // The renamed and moved entry keeps its action, so tapping it still opens the refills
        // list.
        assertEquals(FragmentRefills::class.java, main.supportFragmentManager.findFragmentById(R.id.frame_container)!!.javaClass)
    }

    @Test
    fun sectionsAreAddedAndDeletedAndDefaultsRestored() {
        val main = Steps.firstVehicle()
        val tune = SettSteps.openMenuTune(main)
        // The toolbar's add-section item asks for a title, and the new section is appended at the
        // end.
        shadowOf(tune).clickMenuItem(R.id.activity_tune_menu_section_add)
        SettSteps.enter(tune, "Trips")
        assertEquals("Trips", SettSteps.tuneTitles(tune).last())
        SettSteps.longPress(tune, "Data", R.string.delete) // its entries come up to the top level
        val data = listOf("Vehicles", "Fuel types", "Payment types")
        assertTrue(SettSteps.tuneTitles(tune).containsAll(data) && "Data" !in SettSteps.tuneTitles(tune))
        SettSteps.leave(tune, main)
        assertTrue(SettSteps.drawerRows(main).containsAll(data + "Trips") && "Data" !in SettSteps.drawerRows(main))

        val again = SettSteps.openMenuTune(main)
        // Restoring defaults needs confirming in an alert; afterwards the drawer equals top again.
        shadowOf(again).clickMenuItem(R.id.activity_tune_menu_default)
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.idle()
        SettSteps.leave(again, main)
        assertEquals(top, SettSteps.drawerRows(main))
    }

    @Test
    fun entryMadeDefaultIsTheStartScreen() {
        val main = Steps.firstVehicle()
        val tune = SettSteps.openMenuTune(main)
        SettSteps.longPress(tune, "Refills", R.string.do_default)
        // The favourite mark moves to the new default, so Home loses it.
        assertEquals(View.VISIBLE, SettSteps.tuneRow(tune, "Refills").findViewById<View>(R.id.ivFavorite).visibility)
        assertEquals(View.GONE, SettSteps.tuneRow(tune, "Home").findViewById<View>(R.id.ivFavorite).visibility)
        SettSteps.leave(tune, main)
        // The new default is shown at once after leaving and is also where a fresh launch starts.
        assertEquals(FragmentRefills::class.java, main.supportFragmentManager.findFragmentById(R.id.frame_container)!!.javaClass)
        val next = Host.launch()
        assertEquals(FragmentRefills::class.java, next.supportFragmentManager.findFragmentById(R.id.frame_container)!!.javaClass)
    }

    @Test
    fun entryMadeDefaultInASectionIsTheOnlyDefault() {
        val main = Steps.firstVehicle()
        val tune = SettSteps.openMenuTune(main)
        Host.click(SettSteps.tuneRow(tune, "Data"))
        SettSteps.longPress(tune, "Vehicles", R.string.do_default)
        // Back inside a section returns to the top level of the tuning list before leave finishes
        // it.
        tune.onBackPressed() // back to the top level
        Host.idle()
        SettSteps.leave(tune, main)
        // Making an entry inside a section the default clears the base flag everywhere else, so
        // exactly one stored menu is base.
        assertEquals(listOf("Vehicles"), FactoryMenu.getMenus(main).filter { it.isBase }.map { it.title })
    }

    @Test
    fun longPressOffersWhatTheRowAllows() {
        val main = Steps.firstVehicle()
        val tune = SettSteps.openMenuTune(main)
        val hide = "Hide"; val show = "Show"; val def = "Make default"; val rename = "Rename"
        val down = "Move into the section below"; val up = "Move up a level"; val delete = "Delete"
        // The options depend on the row. Entries offer default and moving down, a section offers
        // delete but neither default nor moving, an entry in a section offers moving up instead of
        // down, and Show replaces Hide once hidden.
        assertEquals(listOf(hide, def, down, rename), SettSteps.options(tune, "Home")) // base, but has tabs to choose
        SettSteps.pick(tune, hide)
        assertEquals(listOf(show, def, down, rename), SettSteps.options(tune, "Home"))
        Host.dialog(tune, "dialogList").dismiss()
        assertEquals(listOf(hide, delete, rename), SettSteps.options(tune, "Data")) // a section
        Host.dialog(tune, "dialogList").dismiss()
        assertEquals(listOf(hide, def, down, rename), SettSteps.options(tune, "Refills"))
        Host.dialog(tune, "dialogList").dismiss()
        Host.click(SettSteps.tuneRow(tune, "Data")) // a tap opens the section
        assertEquals(listOf("Vehicles", "Fuel types", "Payment types"), SettSteps.tuneTitles(tune))
        assertEquals(listOf(hide, def, up, rename), SettSteps.options(tune, "Vehicles"))
        Host.dialog(tune, "dialogList").dismiss()
        tune.onBackPressed() // back from a section returns to the top level, without leaving
        Host.idle()
        assertEquals("Home", SettSteps.tuneTitles(tune)[0])
        assertFalse(tune.isFinishing)
    }
}
