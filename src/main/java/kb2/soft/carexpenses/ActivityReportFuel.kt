/*
 * Shows a fuel report for the current vehicle as a list with a summary header on top and one row
 * per report step. All figures come from static state on FragmentReportFuel: the period dates, the
 * step name, and a calcReport object that holds totals and per-step arrays indexed first by tank
 * and then by step. That state must be filled before this screen opens. onCreate sets up the
 * toolbar and list and calls updateView, which fills the header and builds a new SimpleAdapter
 * whose rows MyViewBinder formats. For bi-fuel vehicles a toolbar action switches
 * selectedTankShowItem between the two tanks and calls updateView again, so the rows then show the
 * other tank.
 */
package kb2.soft.carexpenses

import android.graphics.PorterDuff
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.SimpleAdapter
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker
import kb2.soft.carexpenses.common.AppConst
import kb2.soft.carexpenses.common.AppSett
import kb2.soft.carexpenses.obj.vehicle.FactoryVehicle
import kb2.soft.carexpenses.tool.UtilFormat
import kb2.soft.carexpenses.tool.UtilString

class ActivityReportFuel : ActivityBase() {

    /**
     * Taken from the application in onCreate and used in onResume, which runs after onCreate, so
     * it is always set before use.
     */
    private lateinit var tracker: Tracker
    private lateinit var lvReports: ListView
    /**
     * Inflated once in onCreate and reused; every updateView call rewrites its texts in place.
     */
    private lateinit var header: View
    /**
     * Stops updateView from adding the same header view to the list again on each later call.
     */
    private var headerExist = false
    /**
     * Tank index, 0 or 1, into the per-tank arrays of calcReport. It also picks the progress bar
     * drawable and the tank menu icon.
     */
    private var selectedTankShowItem = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tracker = (application as ApplicationAnalytics).defaultTracker
        setContentView(R.layout.activity_report_fuel)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        if (toolbar != null) {
            setSupportActionBar(toolbar)
            if (supportActionBar != null) {
                supportActionBar!!.title = resources.getText(R.string.report_report)
                supportActionBar!!.subtitle = FactoryVehicle.getCurrentVeh(this).title
                supportActionBar!!.setHomeButtonEnabled(true)
                supportActionBar!!.setDisplayHomeAsUpEnabled(true)
                supportActionBar!!.setHomeAsUpIndicator(R.drawable.ic_toolbar_revers)
            }
        }

        lvReports = findViewById<ListView>(R.id.lvReports)
        // Rows are display-only, and list dividers are removed so the item layout draws its own
        // spacing.
        lvReports.isClickable = false
        lvReports.divider = null
        lvReports.dividerHeight = 0

        // Inflated with no parent, so it is attached only when updateView first calls
        // addHeaderView.
        header = layoutInflater.inflate(R.layout.item_report_fuel_header, null)

        // First fill of the header and rows; the tank toggle calls this again later.
        updateView()
    }

    override fun onResume() {
        // Sends a screen view hit on every resume, including each return to this screen from
        // another one.
        tracker.setScreenName("ActivityReportFuel")
        tracker.send(HitBuilders.ScreenViewBuilder().build())
        super.onResume()
    }

    private fun updateView() {
        val veh = FactoryVehicle.getCurrentVeh(this)
        // i is the id of ic_veh_01, and adding avatarResId - 1 to it picks the vehicle avatar.
        // This relies on the avatar drawables having consecutive ids: avatarResId 1 gives
        // ic_veh_01 itself, and 3 gives the id two past it.
        val i = resources.getIdentifier("ic_veh_01", "drawable", packageName)
        val ivAvatar = header.findViewById<View>(R.id.ivReportAvatar) as ImageView
        ivAvatar.setImageResource(i + veh.avatarResId - 1)
        // The second-tank card and the totals title are shown only for bi-fuel vehicles; otherwise
        // GONE removes them from the layout.
        header.findViewById<View>(R.id.cvReportSecondTank).visibility =
            if (FactoryVehicle.getCurrentVeh(this).isBiFuel) View.VISIBLE else View.GONE
        header.findViewById<View>(R.id.tvReportTotalTitle0).visibility =
            if (FactoryVehicle.getCurrentVeh(this).isBiFuel) View.VISIBLE else View.GONE

        //colorize
        val drawable = resources.getDrawable(R.drawable.round_layout)
        if (drawable != null) {
            // SRC_ATOP tints the round background with the selection colour while keeping its
            // shape.
            drawable.setColorFilter(AppConst.colorSelection, PorterDuff.Mode.SRC_ATOP)
            header.findViewById<View>(R.id.flReportFuelAvatar).background = drawable
        }

        header.findViewById<TextView>(R.id.tvReportName).text = FactoryVehicle.getCurrentVeh(this).title
        header.findViewById<TextView>(R.id.tvReportComment).text = FactoryVehicle.getCurrentVeh(this).comment
        (header.findViewById<TextView>(R.id.tvReportTotalMileageUnit)).text = AppSett.unitMileage
        (header.findViewById<TextView>(R.id.tvReportTotalVolumeUnit0)).text = AppSett.unitVolume
        (header.findViewById<TextView>(R.id.tvReportTotalVolumeUnit1)).text = AppSett.unitVolume
        (header.findViewById<TextView>(R.id.tvReportTotalCostUnit0)).text = AppSett.unitCurrency
        (header.findViewById<TextView>(R.id.tvReportTotalCostUnit1)).text = AppSett.unitCurrency
        (header.findViewById<TextView>(R.id.tvReportTotalCostUnit2)).text = AppSett.unitCurrency
        (header.findViewById<TextView>(R.id.tvReportTotalVolMilUnit0)).text = AppSett.unitConsumption
        (header.findViewById<TextView>(R.id.tvReportTotalVolMilUnit1)).text = AppSett.unitConsumption
        (header.findViewById<TextView>(R.id.tvReportTotalVolCostUnit0)).text = AppSett.unitPrice
        (header.findViewById<TextView>(R.id.tvReportTotalVolCostUnit1)).text = AppSett.unitPrice

        // Header values are read from FragmentReportFuel's static report state, so they show
        // whatever report was last calculated there.
        header.findViewById<TextView>(R.id.tvReportPeriod).text =
            UtilFormat.getAsDate(FragmentReportFuel.firstDate) + " - " +
                    UtilFormat.getAsDate(FragmentReportFuel.finalDate)
        (header.findViewById<TextView>(R.id.tvReportStep)).text = FragmentReportFuel.reportStep.lowercase()
        (header.findViewById<TextView>(R.id.tvReportCount)).text = FragmentReportFuel.calcReport.reportStepCount.toString()
        (header.findViewById<TextView>(R.id.tvReportTotalMileage)).text =
            UtilFormat.getAsMileage(FragmentReportFuel.calcReport.reportFullMileage)
        (header.findViewById<TextView>(R.id.tvReportTotalVolume0)).text =
            UtilFormat.getAsDigit(FragmentReportFuel.calcReport.reportFullVolume[0])
        (header.findViewById<TextView>(R.id.tvReportTotalVolume1)).text =
            UtilFormat.getAsDigit(FragmentReportFuel.calcReport.reportFullVolume[1])
        (header.findViewById<TextView>(R.id.tvReportTotalCost0)).text =
            UtilFormat.getAsMoney(FragmentReportFuel.calcReport.reportFullCost[0])
        (header.findViewById<TextView>(R.id.tvReportTotalCost1)).text =
            UtilFormat.getAsMoney(FragmentReportFuel.calcReport.reportFullCost[1])
        (header.findViewById<TextView>(R.id.tvReportTotalCost2)).text = UtilFormat.getAsMoney(
            FragmentReportFuel.calcReport.reportFullCost[0] + FragmentReportFuel.calcReport
                .reportFullCost[1]
        )
        (header.findViewById<TextView>(R.id.tvReportTotalVolMil0)).text =
            UtilFormat.getAsDigit(FragmentReportFuel.calcReport.reportFullVolMil[0])
        (header.findViewById<TextView>(R.id.tvReportTotalVolMil1)).text =
            UtilFormat.getAsDigit(FragmentReportFuel.calcReport.reportFullVolMil[1])
        (header.findViewById<TextView>(R.id.tvReportTotalVolCost0)).text =
            UtilFormat.getAsMoney(FragmentReportFuel.calcReport.reportFullVolCost[0])
        (header.findViewById<TextView>(R.id.tvReportTotalVolCost1)).text =
            UtilFormat.getAsMoney(FragmentReportFuel.calcReport.reportFullVolCost[1])
        (header.findViewById<TextView>(R.id.tvReportTotalCount0)).text =
            FragmentReportFuel.calcReport.reportFullCount[0].toString()
        (header.findViewById<TextView>(R.id.tvReportTotalCount1)).text =
            FragmentReportFuel.calcReport.reportFullCount[1].toString()

        // Runs only on the first call; later calls only change the texts of the header that is
        // already attached.
        if (!headerExist) {
            lvReports.addHeaderView(header)
            headerExist = true
        }

        // reportStepCount is only the initial capacity, because steps in which the selected tank
        // has no records are skipped.
        val data: MutableList<Map<String, Any>> = ArrayList(FragmentReportFuel.calcReport.reportStepCount)
        for (i in 0 until FragmentReportFuel.calcReport.reportStepCount) {
            if (FragmentReportFuel.calcReport.reportCount[selectedTankShowItem][i] > 0) {
                val m: MutableMap<String, Any> = HashMap()
                // The row title is the step name, then the 1-based step number, then the formatted
                // start and end dates. For example, index 2 gives "#3 (start - end)".
                m[ATTR_HEADER] =  FragmentReportFuel.reportStep +
                        " #${i+1} (" +
                        UtilString.formatDate(FragmentReportFuel.calcReport.reportStartDate[i], AppSett.dateFormat, AppSett.dateSeparator) +
                        " - " +
                        UtilString.formatDate(FragmentReportFuel.calcReport.reportEndDate[i], AppSett.dateFormat, AppSett.dateSeparator) + ")"
                m[ATTR_MILEAGE_UNIT] = AppSett.unitMileage
                m[ATTR_VOLUME_UNIT] = AppSett.unitVolume
                m[ATTR_COST_UNIT] = AppSett.unitCurrency
                m[ATTR_CONSUMPTION_UNIT] = AppSett.unitConsumption
                // Count unit text comes from string resources, unlike the other units, which come
                // from AppSett.
                m[ATTR_COUNT_UNIT] = resources.getText(R.string.unit_pcs)
                m[ATTR_VOLUME] = FragmentReportFuel.calcReport.reportVolume[selectedTankShowItem][i]
                m[ATTR_COST] = FragmentReportFuel.calcReport.reportCost[selectedTankShowItem][i]
                m[ATTR_COUNT] = FragmentReportFuel.calcReport.reportCount[selectedTankShowItem][i]
                // Part, mileage and consumption are used only when the step has at least two
                // records; otherwise they are 0. The binder then hides the mileage and consumption
                // rows, and the part bar gets zero weight.
                m[ATTR_PART] = if (FragmentReportFuel.calcReport.reportCount[selectedTankShowItem][i] > 1) FragmentReportFuel.calcReport.reportPart[selectedTankShowItem][i] else 0
                m[ATTR_MILEAGE] = if (FragmentReportFuel.calcReport.reportCount[selectedTankShowItem][i] > 1) FragmentReportFuel.calcReport.reportMileage[selectedTankShowItem][i] else 0
                m[ATTR_CONSUMPTION] = if (FragmentReportFuel.calcReport.reportCount[selectedTankShowItem][i] > 1) FragmentReportFuel.calcReport.reportVolMil[selectedTankShowItem][i] else 0f
                data.add(m)
            }
        }

        // from and to are parallel arrays of 15 entries each, and the order must match. One key
        // can feed several views: ATTR_MILEAGE drives both the mileage row's visibility and its
        // text, and ATTR_PART drives both the bar weight and the filler weight.
        val from = arrayOf(
            ATTR_HEADER, ATTR_MILEAGE, ATTR_MILEAGE, ATTR_MILEAGE_UNIT, ATTR_VOLUME, ATTR_VOLUME_UNIT, ATTR_COST, ATTR_COST_UNIT,
            ATTR_CONSUMPTION, ATTR_CONSUMPTION, ATTR_CONSUMPTION_UNIT, ATTR_COUNT, ATTR_COUNT_UNIT, ATTR_PART, ATTR_PART
        )
        val to = intArrayOf(
            R.id.tvReportIntervalHeader, R.id.trMileageReportItem, R.id.tvReportIntervalMileage, R.id.tvReportIntervalMileageUnit,
            R.id.tvReportIntervalVolume, R.id.tvReportIntervalVolumeUnit, R.id.tvReportIntervalCost, R.id.tvReportIntervalCostUnit,
            R.id.trVolMilReportItem, R.id.tvReportIntervalVolMil, R.id.tvReportIntervalVolMilUnit,
            R.id.tvReportIntervalCount, R.id.tvReportIntervalCountUnit, R.id.pbPart, R.id.llPart
        )
        // A new adapter replaces the old one on each call, so switching tanks redraws every row.
        val adapter = SimpleAdapter(this, data, R.layout.item_report_fuel, from, to)
        adapter.viewBinder = MyViewBinder()
        lvReports.adapter = adapter
    }

    /**
     * Returns true when it has set the view itself, and false so that SimpleAdapter binds the view
     * its default way. Each branch casts data to the type stored under its key in updateView, so
     * changing a value's type there breaks the matching cast here.
     */
    private inner class MyViewBinder : SimpleAdapter.ViewBinder {
        override fun setViewValue(view: View, data: Any, textRepresentation: String): Boolean {
            return when (view.id) {
                R.id.tvReportIntervalHeader -> {
                    (view as TextView).text = data as String
                    true
                }
                R.id.tvReportIntervalMileage -> {
                    (view as TextView).text = "≈ " + UtilFormat.getAsMileage(data as Int)
                    true
                }
                R.id.trMileageReportItem -> {
                    // A mileage of 0 marks a step with fewer than two records, so the whole
                    // mileage row is hidden.
                    view.setVisibility(if ((data as Int) == 0) View.GONE else View.VISIBLE)
                    true
                }
                R.id.tvReportIntervalMileageUnit -> {
                    (view as TextView).text = data as String
                    true
                }
                R.id.tvReportIntervalVolume -> {
                    (view as TextView).text = UtilFormat.getAsDigit(data as Float)
                    true
                }
                R.id.tvReportIntervalVolumeUnit -> {
                    (view as TextView).text = data as String
                    true
                }
                R.id.tvReportIntervalCost -> {
                    (view as TextView).text = UtilFormat.getAsMoney(data as Float)
                    true
                }
                R.id.tvReportIntervalCostUnit -> {
                    (view as TextView).text = data as String
                    true
                }
                R.id.trVolMilReportItem -> {
                    val `val` = data as Float
                    // Hides the consumption row when the value is 0 or 777, and shows it for any
                    // other value.
                    view.setVisibility(if (`val` == 0f || `val` == 777f) View.GONE else View.VISIBLE)
                    true
                }
                R.id.tvReportIntervalVolMil -> {
                    (view as TextView).text = "≈ " + UtilFormat.getAsDigit(data as Float)
                    true
                }
                R.id.tvReportIntervalVolMilUnit -> {
                    (view as TextView).text = data as String
                    true
                }
                R.id.tvReportIntervalCount -> {
                    (view as TextView).text = (data as Int).toString()
                    true
                }
                R.id.tvReportIntervalCountUnit -> {
                    (view as TextView).text = data as String
                    true
                }
                // The bar drawable follows the selected tank, so the two tanks' bars look
                // different.
                R.id.pbPart -> {
                    (view as ProgressBar).progressDrawable =
                        view.resources.getDrawable(if (selectedTankShowItem == 1) R.drawable.progressbar_record_1_full else R.drawable.progressbar_record_0_full)
                    var params: LinearLayout.LayoutParams =
                        LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT)
                    // pbPart and llPart sit side by side in a LinearLayout with zero width, so
                    // their weights split the row. A part of 30 gives the bar 30 and the filler 70
                    // of a total weight of 100.
                    params.weight = (data as Int).toFloat()
                    view.layoutParams = params
                    true
                }
                R.id.llPart -> {
                    var params: LinearLayout.LayoutParams =
                        LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT)
                    // Complement of the bar's weight, so the two weights always add up to 100.
                    params.weight = 100f - (data as Int).toFloat()
                    view.layoutParams = params
                    true
                }
                else -> false
            }
        }
    }

    //Menu
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The tank switch appears only for bi-fuel vehicles. The shared menu's search, info,
        // filter and sort items are hidden because this screen does not use them.
        if (FactoryVehicle.getCurrentVeh(this).isBiFuel) {
            menuInflater.inflate(R.menu.fragment_menu_items, menu)
            menu.findItem(R.id.fragment_menu_search).isVisible = false
            menu.findItem(R.id.fragment_menu_info).isVisible = false
            menu.findItem(R.id.fragment_menu_filter).isVisible = false
            menu.findItem(R.id.fragment_menu_sort).isVisible = false
            // The icon matches the current tank whenever the menu is built again.
            menu.findItem(R.id.fragment_menu_tank).setIcon(
                if (selectedTankShowItem == 1) R.drawable.ic_action_tank_second else R.drawable.ic_action_tank_first
            )
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            // The toolbar up arrow closes this screen.
            android.R.id.home -> {
                finish()
                return true
            }
            R.id.fragment_menu_tank -> {
                // Cycles the tank index 0 to 1 and back to 0.
                if (++selectedTankShowItem > 1) selectedTankShowItem = 0
                item.setIcon(if (selectedTankShowItem == 1) R.drawable.ic_action_tank_second else R.drawable.ic_action_tank_first)
                // Refills the header and rebuilds the rows for the new tank; headerExist stops a
                // duplicate header from being added.
                updateView()
            }
        }

        // The tank case has no early return, so it also reaches the superclass, and that result is
        // returned.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Keys of the row maps, shared by the map building in updateView and the from array passed to
     * the adapter.
     */
    companion object {
        private const val ATTR_HEADER = "header"
        private const val ATTR_MILEAGE = "mileage"
        private const val ATTR_MILEAGE_UNIT = "mileage_unit"
        private const val ATTR_VOLUME = "volume"
        private const val ATTR_VOLUME_UNIT = "volume_unit"
        private const val ATTR_COST = "cost"
        private const val ATTR_COST_UNIT = "cost_unit"
        private const val ATTR_CONSUMPTION = "consumption"
        private const val ATTR_CONSUMPTION_UNIT = "consumption_unit"
        private const val ATTR_COUNT = "count"
        private const val ATTR_COUNT_UNIT = "count_unit"
        private const val ATTR_PART = "part"
    }
}
