/*
 * Checks the fuel line charts against the series computed into AddData.chartData, and tests
 * ChartUtils.initAxis directly on series built by hand. The screen tests seed three refills one
 * month apart and open the charts from the drawer or from a card. They compare the points a
 * LineChart draws, as x label and value, with the points loaded for the same series, while the
 * period menu cycles the grouping and the subtitle names it. initAxis is given an array of
 * ChartData and is expected to drop some points and give every series in one call the same labels,
 * with each point's order indexing into them.
 */
package kb2.soft.carexpenses

import com.github.mikephil.charting.charts.LineChart
import kb2.soft.carexpenses.chart.ActivityChart
import kb2.soft.carexpenses.chart.ChartData
import kb2.soft.carexpenses.chart.ChartKind
import kb2.soft.carexpenses.chart.ChartTypeFuel
import kb2.soft.carexpenses.chart.ChartUtils
import kb2.soft.carexpenses.chart.FragmentChartLine
import kb2.soft.carexpenses.common.AddData
import kb2.soft.carexpenses.common.fuel.TankNumber
import kb2.soft.carexpenses.fragments.FragmentTabs
import kb2.soft.carexpenses.obj.menu.Place
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AppRunner::class)
class ChartTest {
    /** The points a line chart draws: label of its x slot to value, per data set. */
    private fun drawn(chart: LineChart): List<List<Pair<String, Float>>> = chart.data.dataSets.map { set ->
        (0 until set.entryCount).map { set.getEntryForIndex(it).let { e -> chart.data.xVals[e.xIndex] to e.`val` } }
    }

    /** The points ChartValueLoader computed for a series, with the labels of their slots. */
    private fun loaded(series: ChartData): List<Pair<String, Float>> = series.points.map { series.labels[it.order] to it.value }

    /**
     * Moving the pager and settling makes one page the primary one, and the pager marks only that
     * page's menu as visible, which is how the shown page is picked.
     */
    private fun lineOf(tabs: FragmentTabs, position: Int): LineChart {
        val pager = tabs.requireView().findViewById<androidx.viewpager.widget.ViewPager>(R.id.pager)
        pager.currentItem = position
        StatsSteps.settle()
        val page = tabs.childFragmentManager.fragments.filterIsInstance<FragmentChartLine>().first { it.isMenuVisible }
        return page.requireView().findViewById(R.id.chartLine)
    }

    private fun threeRefills(): ActivityMain {
        val main = Steps.firstVehicle("Golf")
        // Arguments are the date, then odometer, volume and cost: one refill per month, 500 km
        // apart.
        StatsSteps.addRefill(main, 2024, 1, 10, "10000", "40", "60")
        StatsSteps.addRefill(main, 2024, 2, 12, "10500", "35", "56")
        StatsSteps.addRefill(main, 2024, 3, 15, "11000", "30", "51")
        return main
    }

    @Test
    fun fuelChartsShowTheLoadedValuesPerPeriod() {
        StatsSteps.init()
        val main = threeRefills()
        StatsSteps.drawer(main, main.getString(R.string.statistic), main.getString(R.string.charts) + " - " + main.getString(R.string.refills))
        val consumption = { lineOf(Steps.fragment(main, FragmentTabs::class.java), 0) }
        // The month series of consumption for the first tank, which the app fills once the charts
        // are shown.
        val month = AddData.chartData.refillMonthCharts[ChartTypeFuel.CONSUMPTION.value]!![TankNumber.FIRST.value]!!
        assertEquals("Period - month", main.supportActionBar?.subtitle)
        // January has no point because the first refill has no earlier one to measure from; 35 l
        // and 30 l over 500 km give 7.0 for February and 6.0 for March.
        assertEquals(listOf(listOf("2.24" to 7.0f, "3.24" to 6.0f)), drawn(consumption()))
        assertEquals(drawn(consumption()).single(), loaded(month))
        // Page 1 draws the refill volumes, one per month, January included.
        assertEquals(listOf(listOf("1.24" to 40f, "2.24" to 35f, "3.24" to 30f)), drawn(lineOf(Steps.fragment(main, FragmentTabs::class.java), 1)))

        // Each tap of the period menu moves to the next grouping: month, then year, then day.
        shadowOf(main).clickMenuItem(R.id.fragment_tabs_menu_period)
        StatsSteps.settle()
        assertEquals("Period - year", main.supportActionBar?.subtitle)
        // One year of refills gives one point, and a line needs two.
        assertNull(consumption().data)

        shadowOf(main).clickMenuItem(R.id.fragment_tabs_menu_period)
        StatsSteps.settle()
        assertEquals("Period - day", main.supportActionBar?.subtitle)
        val day = AddData.chartData.refillDayCharts[ChartTypeFuel.CONSUMPTION.value]!![TankNumber.FIRST.value]!!
        // Day labels are full dates, one slot per refill that has a consumption.
        assertEquals(listOf(listOf("12.02.2024" to 7.0f, "15.03.2024" to 6.0f)), drawn(consumption()))
        assertEquals(drawn(consumption()).single(), loaded(day))
    }

    @Test
    fun cardOpensItsChart() {
        StatsSteps.init()
        val main = threeRefills()
        // Clicking the bubbles of the trip cost card opens a chart activity titled with the card's
        // name.
        val card = StatsSteps.card(StatsSteps.cards(main, Place.C_SUB_HOME_FUEL, 0), main.getString(R.string.trip_cost))
        Host.click(card.findViewById(R.id.cvStatFuelBubbles))
        val chart = Host.next(main, ActivityChart::class.java)
        StatsSteps.settle()
        assertEquals(main.getString(R.string.trip_cost), chart.supportActionBar?.title)
        val line = Steps.fragment(chart, FragmentChartLine::class.java).requireView().findViewById<LineChart>(R.id.chartLine)
        val loaded = AddData.chartData.refillDayCharts[ChartTypeFuel.TRIP_COST.value]!![TankNumber.FIRST.value]!!
        assertEquals(listOf(loaded(loaded)), drawn(line))
        assertEquals(listOf("12.02.2024", "15.03.2024"), drawn(line).single().map { it.first })
    }

    @Test
    fun initAxisDropsPlaceholderZerosAndAlignsTheSeries() {
        // d(1) is 20240101; each point's x is such a day number.
        val d = { day: Int -> 20240100 + day }
        fun series(vararg p: Pair<Int, Float>) = ChartData("s", "u", 0, 0, 0, dataEnable = true).also { s -> p.forEach { s.addPoint(it.second, d(it.first)) } }
        // Fuel series: zeros are slots of the other tank, a run of equal values draws the same line.
        val fuel = series(1 to 5f, 2 to 0f, 3 to 5f, 4 to 5f, 5 to 6f, 6 to 0f)
        val other = series(2 to 1f, 3 to 2f)
        // Day 2 is a zero between values and day 6 a zero at the end, so both are dropped; day 3
        // lies inside the run 5, 5, 5 and is dropped, while the run's ends on days 1 and 4 stay
        // before the 6.
        ChartUtils.initAxis(arrayOf(fuel, other), ChartKind.FUEL_DAY, deleteMiddleZero = true, deleteEndZero = true, deleteSameMiddle = true)
        assertEquals(listOf(d(1) to 5f, d(4) to 5f, d(5) to 6f), fuel.points.map { it.x to it.value })
        // Orders index the shared labels d(1) to d(5): days 2 and 3 stay on the axis for the other
        // series even though the fuel series dropped them.
        assertEquals(listOf(0, 3, 4), fuel.points.map { it.order })
        assertEquals(fuel.labels, other.labels)
        assertEquals(listOf(1, 2), other.points.map { it.order })
        // Expense months: a month without costs is a real zero and stays.
        val costs = series(1 to 10f, 2 to 0f, 3 to 0f, 4 to 0f)
        ChartUtils.initAxis(arrayOf(costs), ChartKind.FUEL_DAY, false, deleteEndZero = false, deleteSameMiddle = true)
        // With zero removal off, the run of three zeros keeps its two ends and loses only its
        // middle, as deleteSameMiddle does for any run of equal values.
        assertEquals(listOf(10f, 0f, 0f), costs.points.map { it.value })
    }
}
