/*
 * Shows one chart fragment picked from the intent extras "chart_kind" and "chart_type", below a
 * toolbar whose title comes from the same two values. onCreate reads the extras into fields and
 * sets up the toolbar. On a fresh start it also builds the fragment. onResume builds and swaps in
 * a new fragment every time it runs. The toolbar's home button closes the activity.
 */
package kb2.soft.carexpenses.chart

import android.os.Bundle
import android.view.MenuItem

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

import kb2.soft.carexpenses.ActivityBase
import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.cardview.CardKind
import kb2.soft.carexpenses.cardview.CardTypeFuel

class ActivityChart : ActivityBase() {
    private var toolBar: Toolbar? = null
    /**
     * Default kind, used only until onCreate reads the extras.
     */
    private var chartKind = CardKind.FUEL
    private var chartType = 0
    private var chartParam = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_toolbar_parent)
        val intent = intent
        // A missing extra gives 0, which forValue turns into a CardKind. Both chartKind and
        // chartType must be set before the toolbar title and the fragment are built.
        chartKind = CardKind.FUEL.forValue(intent.getIntExtra("chart_kind", 0))
        chartType = intent.getIntExtra("chart_type", 0)
        chartParam = intent.getIntExtra("chart_param", 0)

        toolBar = findViewById(R.id.toolbar)
        updateToolbar()
        // After recreation the fragment manager restores the earlier fragment, so no new one is
        // built here. onResume still replaces it.
        if (savedInstanceState == null) {
            updateChartFragment()
        }
    }

    private fun updateToolbar() {
        // The title depends on both the kind and the type, so two cards of the same kind get
        // different titles.
        val title = chartKind.getTitle(this, chartType, false)
        // If the layout has no toolbar, the action bar is left unset and no title or up arrow
        // appears.
        if (toolBar != null) {
            setSupportActionBar(toolBar)
            if (supportActionBar != null) {
                supportActionBar!!.title = title
                supportActionBar!!.setHomeButtonEnabled(true)
                supportActionBar!!.setDisplayHomeAsUpEnabled(true)
                // Turning on the up arrow is what makes android.R.id.home reach
                // onOptionsItemSelected.
                supportActionBar!!.setHomeAsUpIndicator(R.drawable.ic_toolbar_revers)
            }
        }
    }

    private fun updateChartFragment() {
        val fm = supportFragmentManager
        val fragmentTransaction = fm.beginTransaction()
        val args = Bundle()
        // This flag rides in the bundle attached to whichever fragment is chosen below.
        args.putBoolean("shouldYouCreateAChildFragment", true)
        // Fallback chart: consumption by day. It is kept when the kind is neither FUEL nor EXP, or
        // when the fuel type falls to the else branch.
        var fragment: Fragment = FragmentChartLine.newInstance(ChartTypeFuel.CONSUMPTION.value, true, false, CardKind.FUEL, ChartKind.FUEL_DAY)
        if (chartKind == CardKind.FUEL) {
            // Each card type maps to one line-chart metric. The bubbles, chart, text and last
            // variants of a metric all give the same chart. For example, a type that maps to
            // TRIP_COST_TEXT shows the TRIP_COST day chart.
            when (CardTypeFuel.CONSUMPTION_BUBBLES.forValue(chartType)) {
                CardTypeFuel.CONSUMPTION_BUBBLES -> fragment =
                    FragmentChartLine.newInstance(ChartTypeFuel.CONSUMPTION.value, true, false, CardKind.FUEL, ChartKind.FUEL_DAY)
                CardTypeFuel.CONSUMPTION_CHART -> fragment =
                    FragmentChartLine.newInstance(ChartTypeFuel.CONSUMPTION.value, true, false, CardKind.FUEL, ChartKind.FUEL_DAY)
                CardTypeFuel.CONSUMPTION_TEXT -> fragment =
                    FragmentChartLine.newInstance(ChartTypeFuel.CONSUMPTION.value, true, false, CardKind.FUEL, ChartKind.FUEL_DAY)
                CardTypeFuel.CONSUMPTION_LAST -> fragment =
                    FragmentChartLine.newInstance(ChartTypeFuel.CONSUMPTION.value, true, false, CardKind.FUEL, ChartKind.FUEL_DAY)
                CardTypeFuel.TRIP_COST_BUBBLES -> fragment =
                    FragmentChartLine.newInstance(ChartTypeFuel.TRIP_COST.value, true, false, CardKind.FUEL, ChartKind.FUEL_DAY)
                CardTypeFuel.TRIP_COST_CHART -> fragment =
                    FragmentChartLine.newInstance(ChartTypeFuel.TRIP_COST.value, true, false, CardKind.FUEL, ChartKind.FUEL_DAY)
                CardTypeFuel.TRIP_COST_TEXT -> fragment =
                    FragmentChartLine.newInstance(ChartTypeFuel.TRIP_COST.value, true, false, CardKind.FUEL, ChartKind.FUEL_DAY)
                CardTypeFuel.TRIP_COST_LAST -> fragment =
                    FragmentChartLine.newInstance(ChartTypeFuel.TRIP_COST.value, true, false, CardKind.FUEL, ChartKind.FUEL_DAY)
                CardTypeFuel.REST_BARS -> fragment =
                    FragmentChartLine.newInstance(ChartTypeFuel.VOLUME_REST.value, true, false, CardKind.FUEL, ChartKind.FUEL_DAY)
                CardTypeFuel.REST_CHART -> fragment =
                    FragmentChartLine.newInstance(ChartTypeFuel.VOLUME_REST.value, true, false, CardKind.FUEL, ChartKind.FUEL_DAY)
                CardTypeFuel.MILEAGE_TEXT -> fragment =
                    FragmentChartLine.newInstance(ChartTypeFuel.MILEAGE_ADD.value, true, false, CardKind.FUEL, ChartKind.FUEL_DAY)
                CardTypeFuel.MILEAGE_ADD_DAY_CHART -> fragment =
                    FragmentChartLine.newInstance(ChartTypeFuel.MILEAGE_ADD.value, true, false, CardKind.FUEL, ChartKind.FUEL_DAY)
                CardTypeFuel.VOLUME_TEXT -> fragment =
                    FragmentChartLine.newInstance(ChartTypeFuel.VOLUME.value, true, false, CardKind.FUEL, ChartKind.FUEL_DAY)
                CardTypeFuel.VOLUME_CHART -> fragment =
                    FragmentChartLine.newInstance(ChartTypeFuel.VOLUME.value, true, false, CardKind.FUEL, ChartKind.FUEL_DAY)
                CardTypeFuel.VOLUME_PRICE_TEXT -> fragment =
                    FragmentChartLine.newInstance(ChartTypeFuel.PRICE.value, true, false, CardKind.FUEL, ChartKind.FUEL_DAY)
                CardTypeFuel.VOLUME_PRICE_CHART -> fragment =
                    FragmentChartLine.newInstance(ChartTypeFuel.PRICE.value, true, false, CardKind.FUEL, ChartKind.FUEL_DAY)
                CardTypeFuel.COST_TEXT -> fragment =
                    FragmentChartLine.newInstance(ChartTypeFuel.COST.value, true, false, CardKind.FUEL, ChartKind.FUEL_DAY)
                CardTypeFuel.COST_CHART -> fragment =
                    FragmentChartLine.newInstance(ChartTypeFuel.COST.value, true, false, CardKind.FUEL, ChartKind.FUEL_DAY)
                // This is the only fuel case that uses month grouping instead of day.
                CardTypeFuel.MILEAGE_TOTAL_MONTH_CHART -> fragment =
                    FragmentChartLine.newInstance(ChartTypeFuel.MILEAGE_TOTAL.value, true, false, CardKind.FUEL, ChartKind.FUEL_MONTH)
                else -> {}
            }
        }
        // The expense kind ignores chartType and always shows the same bar chart.
        if (chartKind == CardKind.EXP) {
            fragment = FragmentChartBar.newInstance(0, true, CardKind.EXP, false, false)
        }
        fragment.arguments = args
        // replace, not add, so repeated calls from onResume keep a single fragment in
        // frame_container.
        fragmentTransaction.replace(R.id.frame_container, fragment)
        // commit() schedules the transaction; it runs on the main thread afterwards, not right
        // here.
        fragmentTransaction.commit()
    }

    override fun onResume() {
        super.onResume()
        // This also runs right after onCreate, so a first start builds the fragment twice, and
        // every return to the screen rebuilds it.
        updateChartFragment()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // The up arrow closes this screen and goes back to whatever started it.
                finish()
                return true
            }
        }
        // Other menu items are reported as not handled, without calling super.
        return false
    }
}
