/*
 * Drives the app as an unpaid user into each Pro-only feature and onto the Pro screen, under
 * Robolectric through AppRunner. The first test walks one new install through the vehicle wizard,
 * the vehicle list, both cloud screens and a fuel report. Each Pro-only tap there hands off to
 * metGate, which expects the Pro screen in its unpaid state and closes it back onto the screen
 * that opened it. The second test opens the hidden unlock panel on the Pro screen and checks that
 * a wrong code changes neither the Pro flag nor the stored setting.
 */
package kb2.soft.carexpenses

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.preference.PreferenceManager
import com.google.android.material.floatingactionbutton.FloatingActionButton
import kb2.soft.carexpenses.fragments.FragmentVehicles
import kb2.soft.carexpenses.obj.vehicle.ActivityTabVehicleIntro
import kb2.soft.carexpenses.obj.vehicle.FactoryVehicle
import kb2.soft.carexpenses.settings.ActivityDropbox
import kb2.soft.carexpenses.settings.ActivityGoogle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(AppRunner::class)
class ProTest {
    /** Each gate sends the unpaid user to the Pro screen, which shows the unpaid state; close it again. */
    private fun metGate(from: android.app.Activity) {
        // The gated tap must have opened the Pro screen; the activity returned here is the one
        // whose views are checked next.
        val pro = Host.next(from, ActivityPro::class.java)
        assertFalse(AppConfig.pro)
        // tvPro9 shown and tvPro6 hidden is the unpaid layout this test expects on the Pro screen.
        assertEquals(View.VISIBLE, pro.findViewById<View>(R.id.tvPro9).visibility)
        assertEquals(View.GONE, pro.findViewById<View>(R.id.tvPro6).visibility)
        Host.close(pro, from)
    }

    @Test
    fun unpaidUserMeetsEachProGate() {
        // a new install, no Pro app on the device, billing unavailable: unpaid
        val main = Host.launch()
        assertFalse(AppConfig.pro)
        // With no vehicle stored yet, launching has already opened the vehicle wizard on top of
        // the main screen.
        val wizard = Host.next(main, ActivityTabVehicleIntro::class.java)
        val fab = wizard.findViewById<FloatingActionButton>(R.id.fab)
        // Two taps on the wizard's fab move it on to the page that holds the tire calculator
        // button.
        Host.click(fab); Host.click(fab)
        Host.click(wizard.findViewById(R.id.ivMilCoef)) // tire calculator
        metGate(wizard)
        Host.click(fab); Host.click(fab) // the wizard starts over on its first page
        wizard.findViewById<EditText>(R.id.etName).setText("Golf")
        Host.click(fab); Host.click(fab)
        Host.close(wizard, main)

        // The drawer is walked section first, then the row inside it.
        ProSteps.drawer(main, main.getString(R.string.mm_header_data), main.getString(R.string.vehicles))
        Host.click(Steps.fragment(main, FragmentVehicles::class.java).requireView().findViewById(R.id.fab_add)) // second vehicle
        metGate(main)
        // The gate stopped the add, so the only vehicle is still the one from the wizard.
        assertEquals(1, FactoryVehicle.getVehicles(main).size)

        // "Back" leaves the data section so that the settings section's rows can be reached.
        ProSteps.drawer(main, "Back", main.getString(R.string.settings_and_control), main.getString(R.string.sett_cloud_title_dbx))
        val dbx = Host.next(main, ActivityDropbox::class.java)
        Host.click(dbx.findViewById(R.id.btnLink)) // cloud linking
        metGate(dbx)
        Host.close(dbx, main)
        ProSteps.drawer(main, main.getString(R.string.sett_cloud_title_gdr))
        val gdr = Host.next(main, ActivityGoogle::class.java)
        Host.click(gdr.findViewById<ViewGroup>(R.id.btnLink).getChildAt(0)) // the sign-in button's own button
        metGate(gdr)
        Host.close(gdr, main)

        ProSteps.drawer(main, "Back", main.getString(R.string.refills))
        Steps.addRefill(main, "1000", "40", "2000")
        // The report row's title joins the reports header and the refills title with " - ".
        ProSteps.drawer(main, main.getString(R.string.statistic), main.getString(R.string.mm_header_reports) + " - " + main.getString(R.string.refills))
        Host.click(Steps.fragment(main, FragmentReportFuel::class.java).requireView().findViewById(R.id.fab_next)) // report
        metGate(main)

        // the Pro screen from the drawer: no prices from Play, buying starts no purchase
        ProSteps.drawer(main, "Back", main.getString(R.string.app_name) + " Pro")
        val pro = Host.next(main, ActivityPro::class.java)
        val buy = pro.findViewById<Button>(R.id.btnPro1)
        // With billing unavailable no price arrives, so the buy button keeps empty text.
        assertEquals("", buy.text.toString())
        Host.click(buy)
        assertNull(shadowOf(pro).nextStartedActivity)
        assertFalse(AppConfig.pro)
        // Reading with a default of true makes this pass only if the setting was actually written
        // as false.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(pro).getBoolean(pro.getString(R.string.sett_pro), true))
    }

    @Test
    fun wrongUnlockCodeKeepsAppUnpaid() {
        val main = Steps.firstVehicle()
        ProSteps.drawer(main, main.getString(R.string.app_name) + " Pro")
        val pro = Host.next(main, ActivityPro::class.java)
        val title = texts(pro.findViewById(android.R.id.content)).first { it.text.toString() == "Pro version" }
        val panel = pro.findViewById<View>(R.id.llCheat)
        // Taps on the "Pro version" title are counted; five of them are not enough.
        repeat(5) { Host.click(title) }
        assertEquals(View.GONE, panel.visibility)
        Host.click(title) // the sixth tap opens the hidden panel
        assertEquals(View.VISIBLE, panel.visibility)

        pro.findViewById<EditText>(R.id.etCheat).setText("1")
        // Buttons are TextViews, so texts() also finds the panel's submit button.
        Host.click(texts(panel).first { it is Button })
        assertFalse(AppConfig.pro)
        assertFalse(PreferenceManager.getDefaultSharedPreferences(pro).getBoolean(pro.getString(R.string.sett_pro), true))
        assertFalse(ShadowToast.showedToast("Unlock successful. Restart app!"))
        assertEquals("1", pro.findViewById<EditText>(R.id.etCheat).text.toString())
    }

    /**
     * Collects every TextView under [v], depth first in child order; other leaf views are dropped,
     * and a ViewGroup itself is never returned.
     */
    private fun texts(v: View): List<TextView> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else listOfNotNull(v as? TextView)
}
