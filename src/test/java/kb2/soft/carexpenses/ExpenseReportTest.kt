/*
 * Checks the expense sections reached from ExpenseSteps.upgradedApp through the drawer: the
 * statistics period choice, the two charts and the Pro-gated report. `waiting` collects the
 * visible ProgressBars under a view. A visible bar is how the tests tell that a card or chart
 * still waits for its calculation. The report test meets the Pro screen twice: once before buying
 * and once so the screen can find the purchase. Only a third tap on the next button runs the
 * report.
 */
package kb2.soft.carexpenses

import android.view.View
import android.widget.ProgressBar
import android.widget.RadioButton
import androidx.viewpager.widget.ViewPager
import kb2.soft.carexpenses.chart.FragmentChartBar
import kb2.soft.carexpenses.chart.FragmentChartPie
import kb2.soft.carexpenses.common.exp.StageType
import kb2.soft.carexpenses.fragments.FragmentCards
import kb2.soft.carexpenses.fragments.FragmentTabs
import kb2.soft.carexpenses.obj.category.FactoryCategory
import kb2.soft.carexpenses.obj.menu.Place
import kb2.soft.carexpenses.obj.sett.FactorySett
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Expense statistics, charts and report. This build never asks ServiceCalc for the expense
 * calculation, so their cards and charts wait for it and the report finds no data.
 */
@RunWith(AppRunner::class)
class ExpenseReportTest {
    /**
     * Only each bar's own visibility is checked, so a bar inside a hidden parent still counts as
     * waiting.
     */
    private fun waiting(v: View) = ExpenseSteps.all(v).filterIsInstance<ProgressBar>().filter { it.visibility == View.VISIBLE }

    @Test
    fun expenseStatisticsPeriodIsSaved() {
        val main = ExpenseSteps.upgradedApp()
        ExpenseSteps.drawer(main, "Statistic - expenses")
        val tabs = Steps.fragment(main, FragmentTabs::class.java)
        val pager = tabs.requireView().findViewById<ViewPager>(R.id.pager)
        assertTrue(waiting(Steps.fragment(main, FragmentCards::class.java).requireView()).isNotEmpty())

        shadowOf(main).clickMenuItem(R.id.fragment_tabs_menu_period)
        Host.idle()
        val dialog = Host.dialog(main, "DialogPeriod").requireView()
        // The second period option is expected to save StageType.THIS_YEAR, as asserted below.
        Host.click(dialog.findViewById<RadioButton>(R.id.rbPeriod_2))
        Host.click(dialog.findViewById(R.id.btnPeriodApprove))
        ExpenseSteps.settle()
        // The saved setting is read back for the current page. The tab title must match the first
        // card's period title, so the pager shows the new period at once.
        val sett = FactorySett.getSettCardsForPlace(main, Place.T_MENU_STAT_EXP, pager.currentItem, 1)
        assertEquals(StageType.THIS_YEAR.value, sett.param)
        assertEquals(sett.cards[0].getPeriodTitle(main), pager.adapter!!.getPageTitle(pager.currentItem))
    }

    @Test
    fun expenseChartsWaitForTheirCalculation() {
        val main = ExpenseSteps.upgradedApp()
        ExpenseSteps.drawer(main, "Charts - expenses")
        val bar = Steps.fragment(main, FragmentChartBar::class.java).requireView()
        val pie = Steps.fragment(main, FragmentChartPie::class.java).requireView()
        // Each chart shows exactly one visible progress bar.
        assertEquals(1, waiting(bar).size)
        assertEquals(1, waiting(pie).size)
    }

    @Test
    fun expenseReportIsProOnlyAndFindsNoData() {
        val main = ExpenseSteps.upgradedApp()
        ExpenseSteps.drawer(main, "Reports - expenses")
        val report = Steps.fragment(main, FragmentReportExp::class.java).requireView()
        val boxes = ExpenseSteps.checkBoxes(report)
        // The boxes list every category, in the same order as FactoryCategory returns them.
        assertEquals(FactoryCategory.getCategories(main).map { it.title }, boxes.map { it.text.toString() })
        boxes.first { it.text.toString() == "Maintenance" }.isChecked = true
        Host.click(report.findViewById(R.id.fab_next))
        val pro = Host.next(main, ActivityPro::class.java)
        assertFalse(AppConfig.pro)
        // the category choice is kept, Pro or not
        val maintenance = FactoryCategory.getCategories(main).first { it.title == "Maintenance" }.id
        // The selection is saved when the next button is tapped, even though the Pro screen blocks
        // the report.
        assertEquals(listOf(maintenance), FactorySett.getSettFilterForPlace(main, Place.F_SUB_EXPENSES_AT_REPORT, 1).getSelections())

        ExpenseSteps.buyPro(pro)
        Host.close(pro, main)
        Host.click(report.findViewById(R.id.fab_next))
        // Pro turns on only when the Pro screen opens again and reads the purchase, hence this
        // extra tap and close.
        Host.close(Host.next(main, ActivityPro::class.java), main) // the Pro screen finds the purchase
        assertTrue(AppConfig.pro)
        Host.click(report.findViewById(R.id.fab_next))
        ExpenseSteps.settle()
        // With Pro on, the report runs but finds no expense data. It shows this toast and starts
        // no activity.
        assertEquals(main.getString(R.string.data_full_array_error_item_1), ShadowToast.getTextOfLatestToast())
        assertEquals(null, shadowOf(main).nextStartedActivity)
    }
}
