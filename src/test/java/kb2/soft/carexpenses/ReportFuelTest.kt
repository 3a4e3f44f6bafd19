/*
 * Drives the refill report through Robolectric: it opens FragmentReportFuel from the drawer, taps
 * its next button and checks where that leads. With no refills the button only toasts. With
 * refills, each tap leads to ActivityPro until a completed purchase sets AppConfig.pro, and only
 * then to ActivityReportFuel, whose totals and interval rows are checked against the entered
 * refills. The purchase is played before the Pro screen opens, and that screen takes it in.
 */
package kb2.soft.carexpenses

import android.preference.PreferenceManager
import android.view.View
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import kb2.soft.carexpenses.billing.SkuRepository
import kb2.soft.carexpenses.obj.refill.FactoryRefill
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(AppRunner::class)
class ReportFuelTest {
    /**
     * Reaches the report through two drawer titles: the reports header, a dash and the refills
     * title joined into one row title. It then returns the fragment that shows.
     */
    private fun openReport(main: ActivityMain): FragmentReportFuel {
        ProSteps.drawer(main, main.getString(R.string.statistic), main.getString(R.string.mm_header_reports) + " - " + main.getString(R.string.refills))
        return Steps.fragment(main, FragmentReportFuel::class.java)
    }

    @Test
    fun fuelReportWithoutRefillsSaysNotEnoughData() {
        val main = Steps.firstVehicle()
        // Without refills, next must stop at a toast and start nothing, neither the Pro screen nor
        // the report.
        Host.click(openReport(main).requireView().findViewById(R.id.fab_next))
        assertEquals(main.getString(R.string.data_full_array_error_item_1), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun purchaseTurnsProOnAndOpensTheFuelReport() {
        val main = Steps.firstVehicle()
        // Mileages 1000 to 2000 give 1000 km in all. Volumes are 40 + 30 + 35 = 105, and costs are
        // 2000 + 1500 + 1750 = 5250, so the cost per unit of volume is 5250 / 105 = 50.00.
        Steps.addRefill(main, "1000", "40", "2000")
        Steps.addRefill(main, "1500", "30", "1500")
        Steps.addRefill(main, "2000", "35", "1750")
        assertEquals(3, FactoryRefill.getAll(main).size)
        val next = openReport(main).requireView().findViewById<View>(R.id.fab_next)
        Host.click(next)
        var pro = Host.next(main, ActivityPro::class.java) // unpaid

        ProSteps.playReportsPurchase(SkuRepository.PREMIUM_SKU, pending = true) // not paid yet
        // Closing ActivityPro and tapping next runs the gate again. A pending purchase still leads
        // to the Pro screen and leaves AppConfig.pro false.
        Host.close(pro, main)
        Host.click(next)
        pro = Host.next(main, ActivityPro::class.java)
        assertFalse(AppConfig.pro)

        ProSteps.playReportsPurchase(SkuRepository.PREMIUM_SKU)
        Host.close(pro, main)
        Host.click(next) // the gate opens the Pro screen again, which takes the purchase in
        pro = Host.next(main, ActivityPro::class.java)
        // The purchase must land both in AppConfig.pro and in the stored sett_pro preference. The
        // Pro screen then shows its bought state.
        assertTrue(AppConfig.pro)
        assertTrue(PreferenceManager.getDefaultSharedPreferences(pro).getBoolean(pro.getString(R.string.sett_pro), false))
        assertEquals(pro.getString(R.string.pro_message_7), ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, pro.findViewById<View>(R.id.tvPro6).visibility)
        assertFalse(pro.findViewById<View>(R.id.btnPro1).isEnabled)
        Host.close(pro, main)

        Host.click(next)
        ProSteps.asyncTasks()
        val report = Host.next(main, ActivityReportFuel::class.java)
        fun text(id: Int) = report.findViewById<TextView>(id).text.toString()
        assertEquals("3", text(R.id.tvReportTotalCount0))
        assertEquals("1,000", text(R.id.tvReportTotalMileage))
        assertEquals("105.00", text(R.id.tvReportTotalVolume0))
        assertEquals("5,250.00", text(R.id.tvReportTotalCost2))
        // 6.50 equals (30 + 35) / 1000 × 100, so the first refill's 40 is not set against the
        // distance.
        assertEquals("6.50", text(R.id.tvReportTotalVolMil0))
        assertEquals("50.00", text(R.id.tvReportTotalVolCost0))
        // one interval (all refills today, step by year) below the header, which counts it
        val list = report.findViewById<ListView>(R.id.lvReports)
        assertEquals(2, list.adapter.count)
        assertEquals("1", text(R.id.tvReportCount))
        // Position 0 is the header, so the one interval is at position 1.
        val row = list.adapter.getView(1, null, list)
        assertEquals("105.00", row.findViewById<TextView>(R.id.tvReportIntervalVolume).text.toString())
        assertEquals("3", row.findViewById<TextView>(R.id.tvReportIntervalCount).text.toString())
        assertEquals("≈ 1,000", row.findViewById<TextView>(R.id.tvReportIntervalMileage).text.toString())
        assertEquals("≈ 6.50", row.findViewById<TextView>(R.id.tvReportIntervalVolMil).text.toString())
    }

    @Test
    fun monthlyReportCountsARefillOnAPeriodBoundaryOnce() {
        val main = Steps.firstVehicle()
        // Three refills on three dates, with volumes 40, 30 and 35. However the monthly step
        // splits them, the rows must add up to a count of 3 and a volume of 105, so no refill is
        // counted twice or dropped.
        VehSteps.addRefill(main, "10000", "40", "60", date = intArrayOf(2024, 1, 10))
        VehSteps.addRefill(main, "10500", "30", "45", date = intArrayOf(2024, 2, 10))
        VehSteps.addRefill(main, "11000", "35", "52.5", date = intArrayOf(2024, 3, 5))
        ProSteps.playReportsPurchase(SkuRepository.PREMIUM_SKU)
        val fragment = openReport(main)
        val next = fragment.requireView().findViewById<View>(R.id.fab_next)
        Host.click(next) // the Pro screen takes the purchase in
        Host.close(Host.next(main, ActivityPro::class.java), main)
        fragment.requireView().findViewById<Spinner>(R.id.spReportStep).setSelection(2) // by month
        // Idling lets the spinner's selection reach the fragment before next is tapped.
        Host.idle()
        Host.click(next)
        ProSteps.asyncTasks()
        val report = Host.next(main, ActivityReportFuel::class.java)
        val list = report.findViewById<ListView>(R.id.lvReports)
        // Starts at 1 to skip the header row.
        val rows = (1 until list.adapter.count).map { list.adapter.getView(it, null, list) }
        // Text that does not parse counts as 0.0. The counts and volumes summed here stay below a
        // thousand, so no grouping separator gets in the way.
        fun sum(id: Int) = rows.sumOf { it.findViewById<TextView>(id).text.toString().toDoubleOrNull() ?: 0.0 }
        assertEquals(listOf(3.0, 105.0), listOf(sum(R.id.tvReportIntervalCount), sum(R.id.tvReportIntervalVolume)))
    }
}
