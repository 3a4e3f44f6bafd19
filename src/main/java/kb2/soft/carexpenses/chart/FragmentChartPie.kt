/*
 * Shows a list of ChartData items as a pie chart, and when a slice is tapped it writes that
 * slice's amount (with currency) and title into two text views, in the slice's color. The items
 * come either from an array passed to newInstance, or, for an index-built fragment, from
 * AddData.chartData.expenseCharts, which is re-read on every init. While
 * AddData.needRecalcExpCharts is set, a progress bar replaces the chart. A receiver registered in
 * onResume and removed in onPause calls initView when the recalculation broadcast arrives. The
 * initiated flag decides whether onResume only repaints or runs a full init.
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
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.listener.OnChartValueSelectedListener
import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.common.AddData
import kb2.soft.carexpenses.common.AppConst
import kb2.soft.carexpenses.custom.CustomValueFormatter
import kb2.soft.carexpenses.tool.UtilFormat

class FragmentChartPie : Fragment(), OnChartValueSelectedListener {
    private lateinit var br: BroadcastReceiver
    private var brRegistered: Boolean = false
    private lateinit var chartPie: PieChart
    private var dataIndex: Int = 0
    private var dataValues: Array<ChartData?>? = null
    private var existLegend: Boolean = false
    private var initiated: Boolean = false
    private lateinit var pbChartPie: ProgressBar
    private lateinit var tvPieValue: TextView
    private lateinit var tvPieValueLabel: TextView

    companion object {
        /**
         * This variant sets no arguments bundle, and initView uses that absence to keep this array
         * instead of reloading from the shared store.
         */
        fun newInstance(
            data: Array<ChartData?>,
            legend: Boolean
        ): FragmentChartPie {
            val fragment = FragmentChartPie()
            fragment.dataValues = data
            fragment.existLegend = legend
            return fragment
        }

        /**
         * The index and legend flag are stored both in fields and in arguments, so onCreate can
         * read them back, and the non-null bundle makes initView fetch expenseCharts at this
         * index.
         */
        fun newInstance(
            index: Int,
            legend: Boolean
        ): FragmentChartPie {
            val fragment = FragmentChartPie()
            fragment.dataIndex = index
            fragment.existLegend = legend
            val args = Bundle()
            args.putInt("index", index)
            args.putBoolean("legend", legend)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // Each default is the current field value, so a missing key leaves whatever
            // newInstance set.
            dataIndex = it.getInt("index", dataIndex)
            existLegend = it.getBoolean("legend", existLegend)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_graph_pie, container, false)
        tvPieValue = view.findViewById(R.id.tvPieValue)
        tvPieValueLabel = view.findViewById(R.id.tvPieValueLabel)
        chartPie = view.findViewById(R.id.chartPie)
        pbChartPie = view.findViewById(R.id.pbChartPie)
        // The progress bar shows first, and only initView switches to the chart once no
        // recalculation is pending.
        updateVisibility(false)
        if (!AddData.needRecalcExpCharts) {
            initView()
        } else {
            // Calculation in Service, waiting for broadcast
            initiated = false
        }
        return view
    }

    override fun onResume() {
        super.onResume()
        if (!AddData.needRecalcExpCharts) {
            if (initiated) {
                updateView()
            } else {
                initView()
            }
        } else {
            // Calculation in Service, waiting for broadcast
            initiated = false
            updateVisibility(false)
        }

        // BroadcastReceiver
        if (!brRegistered) {
            // A new receiver is made on each resume, because onPause unregisters the old one and
            // clears brRegistered. It ignores the intent's contents and just runs initView, which
            // checks needRecalcExpCharts again.
            br = object : BroadcastReceiver() {
                override fun onReceive(
                    context: Context,
                    intent: Intent
                ) {
                    initView()
                }
            }
            val filter = IntentFilter("kb2.soft.carexpenses.service_back_broadcast_exp_charts")
            requireActivity().registerReceiver(br, filter, Context.RECEIVER_EXPORTED)
            brRegistered = true
        }
    }

    private fun initView() {
        // A fragment made by index reloads its series from the shared store on every init; one made
        // with its own array (no arguments) keeps it.
        if (arguments != null) dataValues = AddData.chartData.expenseCharts[dataIndex]
        clearView()
        initiated = true
        // Visibility follows the flag again here, because the broadcast path may call this while
        // the flag is still set.
        updateVisibility(!AddData.needRecalcExpCharts)
        if (!AddData.needRecalcExpCharts) {
            updateView()
        }
    }

    private fun updateVisibility(paramVisible: Boolean) {
        if (paramVisible) {
            pbChartPie.visibility = View.GONE
            chartPie.visibility = View.VISIBLE
        } else {
            pbChartPie.visibility = View.VISIBLE
            chartPie.visibility = View.GONE
        }
    }

    /**
     * The flag ensures unregister only runs for a receiver that this fragment actually registered.
     */
    override fun onPause() {
        if (brRegistered) {
            requireActivity().unregisterReceiver(br)
            brRegistered = false
        }
        super.onPause()
    }

    private fun updateView() {
        paint()
    }

    private fun paint() {
        // Set chart
        chartPie.setDescription("")
        chartPie.setHoleRadius(45f)
        chartPie.setTransparentCircleRadius(50f)
        chartPie.setDrawSliceText(false)
        chartPie.setHoleColor(AppConst.colorBackground)
        chartPie.setClickable(true)
        chartPie.setOnChartValueSelectedListener(this)
        chartPie.isRotationEnabled = false
        chartPie.setNoDataText(resources.getString(R.string.data_void))
        chartPie.setNoDataTextDescription("")

        // Set data
        if (dataValues != null && dataValues!!.isNotEmpty()) {
            // With null or empty data, no data set is attached, so a chart that has never been
            // filled shows the data_void text.
            setData()
        }
    }

    private fun setData() {
        val xVal: ArrayList<String> = ArrayList()
        val entries: ArrayList<Entry> = ArrayList()
        // The first pass counts nonzero values so the colors array fits exactly, and zero items
        // get no slice. For example, pie values [5, 0, -3] give notEmpty 2, colors [c0, c2], and
        // entries (5, x 0) and (3, x 2).
        var notEmpty = 0
        for (i in dataValues!!) {
            if (i!!.pieValue != 0f) {
                notEmpty++
            }
        }
        val colors = IntArray(notEmpty)
        var ii = 0
        for (i in dataValues!!.indices) {
            if (dataValues!![i]!!.pieValue != 0f) {
                xVal.add(dataValues!![i]!!.pieTitle)
                // A negative value is drawn by its magnitude, and the x index is the item's
                // position in dataValues, which onValueSelected uses to look the item up.
                entries.add(Entry(Math.abs(dataValues!![i]!!.pieValue), i))
                colors[ii] = dataValues!![i]!!.pieColor
                ii++
            }
        }
        val dataSet = PieDataSet(entries, "")
        dataSet.setValueFormatter(CustomValueFormatter())
        dataSet.setColors(colors)
        dataSet.setSliceSpace(2f)
        dataSet.setValueTextSize(AppConst.textSizeGraphValue)
        dataSet.setValueTextColor(AppConst.colorTextHighlight)
        val data = PieData(xVal, dataSet)
        // Paint
        chartPie.data = data
        chartPie.setBackgroundColor(AppConst.colorBackground)
        val l = chartPie.legend
        // The legend appears only if it was requested when the fragment was created.
        l.isEnabled = existLegend
        l.position = Legend.LegendPosition.RIGHT_OF_CHART_INSIDE
        l.textColor = AppConst.colorTextMedium
        l.textSize = AppConst.textSizeGraphLegend
    }

    override fun onValueSelected(
        entry: Entry,
        dataSetIndex: Int,
        h: Highlight
    ) {
        // entry.val is already the absolute value, so an item that was negative shows a positive
        // amount. The color and title come from dataValues at xIndex.
        val s = UtilFormat.getAsMoney(entry.`val`)
        tvPieValue.text = UtilFormat.getWithCurrency(s)
        tvPieValue.setTextColor(dataValues!![entry.xIndex]!!.pieColor)
        tvPieValueLabel.text = dataValues!![entry.xIndex]!!.pieTitle
        tvPieValueLabel.setTextColor(dataValues!![entry.xIndex]!!.pieColor)
    }

    /**
     * Only the text is cleared, so the views keep the color of the last selection.
     */
    override fun onNothingSelected() {
        tvPieValue.text = ""
        tvPieValueLabel.text = ""
    }

    /**
     * This is empty, and initView calls it before each redraw.
     */
    private fun clearView() {}
}
