/*
 * Draws one stacked bar chart of expense or fuel figures, read from the shared chart data in
 * AddData and chosen by kind and index. onCreate restores the settings from the arguments, and
 * onCreateView starts with a progress bar. onResume draws the chart if the recalculation flag for
 * its kind is clear; otherwise it waits for a broadcast, whose receiver runs initView, and onPause
 * removes that receiver. initView loads the series, paint styles the chart, and setData builds a
 * single stacked data set with one bar per slot and one stack segment per series. Tapping a
 * segment shows either a snackbar that leads to matching records or a toast with the formatted
 * value.
 */
package kb2.soft.carexpenses.chart

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet
import com.github.mikephil.charting.listener.OnChartValueSelectedListener
import com.google.android.material.snackbar.Snackbar

import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.cardview.CardKind
import kb2.soft.carexpenses.common.AddData
import kb2.soft.carexpenses.common.AppConst
import kb2.soft.carexpenses.custom.CustomValueFormatter
import kb2.soft.carexpenses.obj.category.FactoryCategory
import kb2.soft.carexpenses.tool.UtilFormat

/**
 * The fragment is its own value-selection listener, so taps on the chart arrive at onValueSelected
 * and onNothingSelected.
 */
class FragmentChartBar : Fragment(), OnChartValueSelectedListener {
    private lateinit var chartBar: BarChart

    /**
     * Holds one ChartData per series. Element 0 also sets the bar count and x labels for every
     * series. It stays null until initView runs.
     */
    private var dataValues: Array<ChartData?>? = null
    private var existLegend   = false
    /**
     * Picks which chart to read from expenseCharts or refillMonthCharts. In toast mode it is also
     * compared with ChartTypeFuel values to choose the number format.
     */
    private var dataIndex     = 0
    /**
     * When both touched and toasted are set, touched wins in onValueSelected. Either one makes the
     * chart clickable.
     */
    private var touched       = false
    private var toasted       = false
    private var sourceKind    = CardKind.EXP
    /**
     * While this is true, every initView call reloads dataValues from AddData.
     */
    private var sourceCardNoData = true
    /**
     * Makes sure onResume registers the receiver only once, and onPause unregisters it only when
     * it is registered.
     */
    private var brRegistered  = false
    /**
     * Reset in onCreateView and whenever a recalculation is pending, so the next chance to draw
     * goes through the full initView.
     */
    private var initiated     = false
    private var snackbar: Snackbar? = null
    private lateinit var br: BroadcastReceiver
    private lateinit var pbChartBar   : ProgressBar

    companion object {
        /**
         * These fields are set directly on the new instance and also kept in its arguments, so
         * a recreated fragment gets them back.
         */
        fun newInstance(index: Int, legend: Boolean, kind: CardKind, touched: Boolean, toasted: Boolean): FragmentChartBar {
            val fragment = FragmentChartBar()
            fragment.existLegend = legend
            fragment.dataIndex   = index
            fragment.sourceCardNoData = true
            fragment.sourceKind  = kind
            fragment.touched     = touched
            fragment.toasted     = toasted
            val args = Bundle()
            args.putInt("index", index)
            args.putBoolean("legend", legend)
            args.putString("kind", kind.name)
            args.putBoolean("touched", touched)
            args.putBoolean("toasted", toasted)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Argument values replace the ones newInstance set. Each default is the current field
        // value, so a missing key keeps it. The kind is stored by enum name, and valueOf throws on
        // an unknown name.
        arguments?.let {
            existLegend = it.getBoolean("legend", existLegend)
            dataIndex   = it.getInt("index", dataIndex)
            it.getString("kind")?.let { k -> sourceKind = CardKind.valueOf(k) }
            touched     = it.getBoolean("touched", touched)
            toasted     = it.getBoolean("toasted", toasted)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view: View = inflater.inflate(R.layout.fragment_graph_bar, container, false)
        chartBar   = view.findViewById(R.id.chartBar)
        pbChartBar = view.findViewById(R.id.pbChartBar)
        // The progress bar shows and the chart stays hidden until the data is known to be ready.
        updateVisibility(false)
        initiated = false
        return view
    }

    override fun onResume() {
        super.onResume()
        // Drawing waits only on the recalculation flag for this fragment's own kind; for example,
        // a FUEL chart ignores needRecalcExpCharts.
        if ((!AddData.needRecalcExpCharts   && sourceKind == CardKind.EXP) ||
            (!AddData.needRecalcFuelCharts  && sourceKind == CardKind.FUEL)) {
            if (initiated) {
                updateView()
            } else {
                initView()
            }
        } else {
            // A recalculation is pending, so the spinner shows and the later broadcast triggers a
            // fresh initView.
            initiated = false
            updateVisibility(false)
        }
        // Registering here and unregistering in onPause means broadcasts reach the fragment only
        // while it is resumed. Each kind listens on its own action string.
        if (!brRegistered) {
            // rebuild the chart once the background calculation reports back
            br = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    initView()
                }
            }
            if (sourceKind == CardKind.EXP) {
                requireActivity().registerReceiver(br, IntentFilter("kb2.soft.carexpenses.service_back_broadcast_exp_charts"), Context.RECEIVER_EXPORTED)
            } else {
                requireActivity().registerReceiver(br, IntentFilter("kb2.soft.carexpenses.service_back_broadcast_fuel_charts"), Context.RECEIVER_EXPORTED)
            }
            brRegistered = true
        }
    }

    private fun initView() {
        if (sourceCardNoData) {
            // Every kind other than EXP reads from refillMonthCharts. dataIndex must be a valid
            // index into the chosen list.
            dataValues = if (sourceKind == CardKind.EXP) AddData.chartData.expenseCharts[dataIndex] else AddData.chartData.refillMonthCharts[dataIndex]
        }
        clearView()
        initiated = true
        // The same flag test decides both visibility and drawing. If the flag is still set when a
        // broadcast arrives, the spinner stays and nothing is drawn.
        updateVisibility((!AddData.needRecalcExpCharts  && sourceKind == CardKind.EXP) || (!AddData.needRecalcFuelCharts && sourceKind == CardKind.FUEL))
        if ((!AddData.needRecalcExpCharts  && sourceKind == CardKind.EXP) || (!AddData.needRecalcFuelCharts && sourceKind == CardKind.FUEL)) {
            updateView()
        }
    }

    private fun updateVisibility(fullView: Boolean) {
        if (fullView) {
            pbChartBar.visibility   = View.GONE
            chartBar.visibility     = View.VISIBLE
        } else {
            pbChartBar.visibility   = View.VISIBLE
            chartBar.visibility     = View.GONE
        }
    }

    override fun onPause() {
        if (brRegistered) {
            // Clearing the flag lets the next onResume register a new receiver.
            requireActivity().unregisterReceiver(br)
            brRegistered = false
        }
        super.onPause()
    }

    private fun updateView() {
        paint()
    }

    private fun paint() {
        // Styling is applied on every call. Data is added only afterwards, and only when series
        // exist.
        chartBar.description            = ""
        chartBar.setBackgroundColor(AppConst.colorBackground)
        chartBar.setPinchZoom(false)
        chartBar.isFocusable            = false
        chartBar.setDrawBarShadow(false)
        // Taps are handled only when at least one of the two reaction modes is on.
        chartBar.isClickable            = touched || toasted
        chartBar.setOnChartValueSelectedListener(this)
        chartBar.setNoDataText(resources.getString(R.string.data_void))
        chartBar.setNoDataTextDescription("")
        chartBar.setDrawGridBackground(false)

        val leftAxis = chartBar.axisLeft
        // Forces exactly five evenly spaced labels on the left axis.
        leftAxis.setLabelCount(5, true)
        leftAxis.textSize     = AppConst.textSizeGraphLabel
        leftAxis.axisLineColor= AppConst.colorTextMedium
        leftAxis.gridColor    = AppConst.colorTextSmall
        leftAxis.textColor    = AppConst.colorTextLarge
        val rightAxis = chartBar.axisRight
        rightAxis.isEnabled   = false
        val xAxis = chartBar.xAxis
        xAxis.position        = XAxis.XAxisPosition.BOTTOM
        xAxis.textSize        = AppConst.textSizeGraphLabel
        xAxis.axisLineColor   = AppConst.colorTextMedium
        xAxis.gridColor       = AppConst.colorTextSmall
        xAxis.textColor       = AppConst.colorTextLarge

        // With null or empty series, no data is set and the chart shows its no-data text.
        if (dataValues?.isNotEmpty() == true) setData()
    }

    @Deprecated("Deprecated in Java")
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        // Dismissing here stops the snackbar from lingering once this page is no longer visible.
        if (!isVisibleToUser) {
            snackbar?.dismiss()
        }
        super.setUserVisibleHint(isVisibleToUser)
    }

    private fun setData() {
        // The bar count comes from the first series, and every series needs at least that many
        // bars. With zero or one bar the chart is left without data.
        if (dataValues!![0]!!.gerBarLength()<=1) return

        val xVals  = ArrayList<String>()
        val colVals= ArrayList<BarEntry>()
        // Colours and labels are indexed by series in stack-slot order, so series k gets colors[k]
        // and sNames[k].
        val colors = IntArray(dataValues!!.size)
        val sNames = arrayOfNulls<String>(dataValues!!.size)
        for (j in dataValues!!.indices) {
            colors[j] = dataValues!![j]!!.barColor
            sNames[j] = dataValues!![j]!!.legendName
        }
        for (j in 0 until dataValues!![0]!!.gerBarLength()) {
            xVals.add(dataValues!![0]!!.chartBars[j].title)
            // one stack of values per bar, a slot for each data series
            val fValue = FloatArray(dataValues!!.size)
            for (k in dataValues!!.indices) {
                // A disabled series keeps 0 in its slot and adds no height. For example, series
                // values 10, 5 and 7 with the second disabled give the stack [10, 0, 7], a bar of
                // height 17.
                if (dataValues!![k]!!.enable) fValue[k] = dataValues!![k]!!.chartBars[j].value
            }
            // Using j as the x index ties this entry to the label at xVals[j].
            colVals.add(BarEntry(fValue, j))
        }
        val tDataSet = BarDataSet(colVals, "")
        tDataSet.setColors(colors)
        tDataSet.stackLabels                 = sNames
        tDataSet.valueTextSize               = 9f
        tDataSet.valueTextColor              = AppConst.colorTextLarge
        // Bar values are not drawn; they appear only through a tap.
        tDataSet.setDrawValues(false)

        val dataSets = ArrayList<IBarDataSet>()
        dataSets.add(tDataSet)
        val data = BarData(xVals, dataSets)

        data.setValueFormatter(CustomValueFormatter())
        chartBar.setData(data)
        chartBar.invalidate()
        val legend = chartBar.legend

        // The legend is shown only when the fragment was created with legend set.
        legend.isEnabled             = existLegend
        legend.setPosition(Legend.LegendPosition.RIGHT_OF_CHART_INSIDE)
        legend.textColor             = AppConst.colorTextMedium
        legend.textSize              = AppConst.textSizeGraphLegend
    }

    override fun onValueSelected(e: Entry, dataSetIndex: Int, h: Highlight) {
        if (touched) {
            snackbar?.dismiss()
            // A negative stack index means the highlight points to no single segment, so nothing
            // is shown.
            if (h.stackIndex<0) return

            val value     = (e as BarEntry).vals[h.stackIndex]
            // Zero-height segments, including those of disabled series, are ignored.
            if (value==0f) return
            // The stack slot doubles as the series index into dataValues and as the position in
            // the category list, so the series order must match the category order.
            val index     = h.stackIndex
            val timeIndex = e.xIndex

            val valueStr = UtilFormat.getWithCurrency(value)
            // Stores the expense and refill indexes behind this bar and series in shared AddData
            // state. The !! throws if either lookup returns null.
            AddData.indexesExpenses       = dataValues!![index]!!.getExpForBarData(timeIndex)!!
            AddData.indexesRefills        = dataValues!![index]!!.getFuelForBarData(timeIndex)!!
            // Marks the category at the same position for editing, then fetches it and retitles it
            // with the series legend name.
            FactoryCategory.setEditingTask(FactoryCategory.getCategories(requireContext())[index].id)
            val category = FactoryCategory.getItem(requireContext())
            category.title = dataValues!![index]!!.legendName

            // trimIndent removes the shared indentation and the blank first and last lines,
            // leaving two lines: the series name, then the value.
            val description = ("""
                        ${dataValues!![index]!!.legendName}
                        $valueStr
                        """).trimIndent()

            snackbar = Snackbar.make(chartBar, description, Snackbar.LENGTH_LONG)
                .setAction(R.string.records) {
                    // The pending action is cleared before the new one is started from the
                    // snackbar button.
                    AddData.clearAction()
                    AddData.doAction(requireActivity(), 14, 0)
                }
            val sbView = snackbar!!.view
            sbView.setBackgroundColor(AppConst.colorBackground)
            val textView = sbView.findViewById<View>(R.id.snackbar_text) as TextView
            textView.setTextColor(AppConst.colorTextLarge)
            snackbar!!.show()
        } else if (toasted) {
            if (h.stackIndex<0) return

            var text = ""
            val value   = (e as BarEntry).vals[h.stackIndex]
            val unit    = dataValues!![h.stackIndex]!!.unit
            // The format depends on dataIndex. The two cost types get a currency string with no
            // unit, and the others get a number plus the series unit. If no type matches, the text
            // stays empty and an empty toast is shown.
            if (dataIndex==ChartTypeFuel.COST_TOTAL.value || dataIndex==ChartTypeFuel.COST.value)  text = UtilFormat.getWithCurrency(value)
            else
            if (dataIndex==ChartTypeFuel.CONSUMPTION.value || dataIndex==ChartTypeFuel.VOLUME.value || dataIndex==ChartTypeFuel.VOLUME_REST.value || dataIndex==ChartTypeFuel.VOLUME_FUELED.value)  text = "${UtilFormat.getAsDigit(value)} $unit"
            else
            if (dataIndex==ChartTypeFuel.PRICE.value       || dataIndex==ChartTypeFuel.COST_AVERAGE.value || dataIndex==ChartTypeFuel.TRIP_COST.value)  text = "${UtilFormat.getAsMoney(value)} $unit"
            else
            if (dataIndex==ChartTypeFuel.MILEAGE_ADD.value || dataIndex==ChartTypeFuel.MILEAGE_TOTAL.value)  text = "${UtilFormat.getAsMileage(value)} $unit"
            Toast.makeText(activity, text, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * A tap that selects nothing closes any open snackbar.
     */
    override fun onNothingSelected() {
        snackbar?.dismiss()
    }

    private fun clearView() {
    }
}
