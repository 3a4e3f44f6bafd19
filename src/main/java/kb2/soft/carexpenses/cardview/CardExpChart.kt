/*
 * Builds a home-screen card that shows a period's expenses as a pie chart, with one slice per
 * category. The constructor inflates the card layout into the given container and binds its views.
 * updateView then fetches the stage statistics for the card's settings, ranks the non-zero
 * category sums, and passes them to paint, setData and updatePie to draw the chart and totals.
 * dataValues and catIndexes are parallel arrays shared by these steps and by the slice-selection
 * callback, which maps a tapped slice back to its category. updateVisibility switches between a
 * loading spinner and the full content.
 */
package kb2.soft.carexpenses.cardview

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.util.Pair
import com.github.mikephil.charting.animation.Easing
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.listener.OnChartValueSelectedListener
import com.google.android.material.snackbar.Snackbar
import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.chart.ChartData
import kb2.soft.carexpenses.common.AddData
import kb2.soft.carexpenses.common.AppConst
import kb2.soft.carexpenses.common.AppSett
import kb2.soft.carexpenses.common.exp.StageType
import kb2.soft.carexpenses.custom.CustomValueFormatter
import kb2.soft.carexpenses.obj.DataStatExp
import kb2.soft.carexpenses.obj.category.FactoryCategory
import kb2.soft.carexpenses.obj.sett.ItemSettCard
import kb2.soft.carexpenses.tool.UtilFormat
import kb2.soft.carexpenses.tool.UtilImage
import kotlin.math.abs

/**
 * Acts as the chart's selection listener. mViewParent anchors the snackbar shown on selection, and
 * showParamValue decides whether the period title is appended to the caption.
 */
class CardExpChart(
        var context: Context,
        placementView: LinearLayout,
        private val mViewParent: View,
        private val cardInstance: ItemSettCard,
        private val showParamValue: Boolean) : OnChartValueSelectedListener {
    /**
     * Assigned only in updateView and read by the chart methods and click handlers, so updateView
     * must run before any of them.
     */
    private lateinit var statExp: DataStatExp
    /**
     * Slice data ordered by cost, largest first; null when no category has a non-zero sum.
     */
    private var dataValues: Array<ChartData?>? = null
    /**
     * Parallel to dataValues: catIndexes[k] is the category position behind slice k.
     */
    private var catIndexes: IntArray? = null
    /**
     * Category position of the last tapped slice, read later by the snackbar's details action.
     */
    private var selectedCatIndex = 0
    private val tvTitle: TextView
    private val tvTotalCost: TextView
    private val tvHomeTotalCostThisMonthUnit: TextView
    private val pbCardExpChart: ProgressBar
    private val llCardExpChart: LinearLayout
    private val chartCardExp: PieChart
    /**
     * With full_view false only the progress bar shows. With true the bar hides and the unit,
     * total and chart show, whether or not there is data.
     */
    fun updateVisibility(full_view: Boolean) {
        if (full_view) {
            pbCardExpChart.visibility = View.GONE
            tvHomeTotalCostThisMonthUnit.visibility = View.VISIBLE
            tvTotalCost.visibility = View.VISIBLE
            chartCardExp.visibility = View.VISIBLE
        } else {
            pbCardExpChart.visibility = View.VISIBLE
            tvHomeTotalCostThisMonthUnit.visibility = View.GONE
            tvTotalCost.visibility = View.GONE
            chartCardExp.visibility = View.GONE
        }
    }

    fun updateView() {
        // The period bounds, spreading and all-or-only-stated choices come from the card settings;
        // param is mapped to a StageType.
        statExp = AddData.calcExp.getStageData(
                context,
                StageType.ALL.forValue(cardInstance.param),
                cardInstance.startDate,
                cardInstance.finalDate,
                cardInstance.getExpIsSpreaded(),
                cardInstance.getExpIsAllOrOnlyStated()
        )
        tvHomeTotalCostThisMonthUnit.text = AppSett.unitCurrency
        val captionString = context.resources.getString(if (statExp.spread) R.string.maintenance else R.string.costs)
        val periodString = if (showParamValue) " (" + statExp.getPeriodTitle(context) + ")" else ""
        // updatePie overwrites this title at the end of updateView.
        tvTitle.text = "$captionString$periodString"
        val arr: MutableList<Pair<Float?, Int>> = ArrayList()
        // Only categories with a non-zero sum become slices; each pair keeps the category's
        // original position as its second value.
        for (i in 0 until FactoryCategory.getCategories(context).size) {
            if (statExp.categoryCostSum.get(i) != 0f) {
                arr.add(Pair.create(statExp.categoryCostSum.get(i), i))
            }
        }
        // largest cost first
        arr.sortWith { o1, o2 -> o2.first!!.compareTo(o1.first!!) }
        // Example: sums [0, 120, 0, 300] give pairs (300,3) and (120,1), so catIndexes becomes
        // [3,1] and slice 0 is category 3 with value 300.
        if (arr.size > 0) {
            catIndexes = IntArray(arr.size)
            // The initializer fills catIndexes as a side effect while building each ChartData, so
            // both arrays share one order.
            dataValues = Array(arr.size) { i ->
                catIndexes!![i] = arr[i].second!!
                ChartData(
                        FactoryCategory.getCategories(context).get(catIndexes!![i]).title,
                        UtilImage.adjustAlpha(
                                AppConst.colorList.get(FactoryCategory.getCategories(context).get(catIndexes!![i]).colorCode),
                                AppConst.colorAlphaCardPie
                        ),
                        statExp.categoryCostSum.get(catIndexes!![i])
                )

            }
        } else {
            catIndexes = null
            dataValues = null
        }
        // Tapping the card opens the list of every expense and refill in the period. The title set
        // here always includes the period, even in spread mode.
        llCardExpChart.setOnClickListener { view: View? ->
            AddData.clearAction()
            AddData.indexesExpenses = statExp.allIdExpensesList
            AddData.indexesRefills = statExp.allIdRefillsList
            FactoryCategory.setAddingTask()
            FactoryCategory.getItem(context).title = context.resources.getString(if (statExp.spread) R.string.maintenance else R.string.costs).toString() + " (" + statExp.getPeriodTitle(context) + ")"
            FactoryCategory.getItem(context).subTitle = statExp.getPeriodDates()
            AddData.doAction(context, 14, 0)
        }
        // paint attaches the data first, so updatePie animates a chart that already holds its
        // slices.
        paint()
        updatePie()
    }

    /**
     * Applies fixed styling and registers this object for slice selection. Data is attached only
     * when there is at least one slice; otherwise the no-data text shows.
     */
    private fun paint() {
        chartCardExp.setDescription("")
        chartCardExp.holeRadius = 40f
        chartCardExp.transparentCircleRadius = 45f
        chartCardExp.setDrawSliceText(false)
        chartCardExp.setHoleColor(AppConst.colorCard)
        chartCardExp.rotationAngle = 180f
        chartCardExp.isClickable = true
        chartCardExp.setOnChartValueSelectedListener(this)
        chartCardExp.isRotationEnabled = true
        chartCardExp.setNoDataText(context.resources.getString(R.string.data_void))
        chartCardExp.setNoDataTextDescription("")
        if (dataValues != null && (dataValues as Array<out ChartData>).isNotEmpty()) {
            setData()
        }
    }

    private fun setData() {
        val vals: ArrayList<Entry> = ArrayList()
        val labels: ArrayList<String> = ArrayList()
        var index = 0
        var nn = 0
        // Counts non-zero values to size the colour array. Because updateView already drops zero
        // sums, this equals dataValues.size here.
        for (i in dataValues!!) {
            if (i!!.pieValue != 0f) {
                nn++
            }
        }
        val colors = IntArray(nn)
        for ((j, cd) in listOf(*dataValues!!).withIndex()) {
            if (cd!!.pieValue != 0f) {
                labels.add(cd.pieTitle)
                // The entry's x index is its position j in dataValues, which onValueSelected uses
                // to look up the title and the category. abs keeps slice sizes positive.
                vals.add(Entry(abs(cd.pieValue), j))
                colors[index] = cd.pieColor
                index++
            }
        }
        val dataSet = PieDataSet(vals, "")
        dataSet.valueFormatter = CustomValueFormatter()
        dataSet.setColors(colors)
        dataSet.sliceSpace = 2f
        dataSet.valueTextSize = AppConst.textSizeGraphValue
        dataSet.valueTextColor = AppConst.colorTextHighlight
        // Labels and colours are added in the same order as the entries, so slice k gets its own
        // title and colour.
        val data = PieData(labels, dataSet)
        chartCardExp.data = data
        chartCardExp.setBackgroundColor(AppConst.colorCard)
        chartCardExp.legend.isEnabled = false
    }

    /**
     * Shows the slice's title and formatted value in a snackbar. Its Details action opens the
     * expenses and refills of that category alone.
     */
    override fun onValueSelected(e: Entry, dataSetIndex: Int, h: Highlight) {
        val value = UtilFormat.getWithCurrency(e.`val`)
        val label = dataValues!![e.xIndex]!!.pieTitle + " - " + value
        // Stored in a field so the action below, which runs later, still knows which category was
        // tapped.
        selectedCatIndex = catIndexes!![e.xIndex]
        val snack = Snackbar.make(mViewParent, label, Snackbar.LENGTH_LONG)
                .setAction(R.string.details) {
                    AddData.clearAction()
                    AddData.indexesExpenses = statExp.categoryIdExpensesList.get(selectedCatIndex)!!
                    AddData.indexesRefills = statExp.categoryIdRefillsList.get(selectedCatIndex)!!
                    // The whole-card click uses setAddingTask; this action instead selects the
                    // tapped category by its id.
                    FactoryCategory.setEditingTask(FactoryCategory.getCategories(context).get(selectedCatIndex).id)
                    AddData.doAction(context, 14, 0)
                }
        val snackbarView = snack.view
        snackbarView.setBackgroundColor(AppConst.colorCard)
        // Recolours the snackbar's own text view to match the card colours.
        val textView = snackbarView.findViewById<TextView>(kb2.soft.carexpenses.R.id.snackbar_text)
        textView.setTextColor(AppConst.colorTextLarge)
        snack.show()
    }

    override fun onNothingSelected() {}
    /**
     * Sets the final caption and total, hides the chart when there are no slices, and otherwise
     * animates it if animation is enabled.
     */
    private fun updatePie() {
        val captionString: String
        // In spread mode the caption is the maintenance title with no period.
        if (statExp.spread) {
            captionString = context.resources.getString(R.string.maintenance)
        } else {
            val periodString = if (showParamValue) " (" + statExp.getPeriodTitle(context) + ")" else ""
            captionString = context.resources.getString(R.string.costs) + periodString
        }
        tvTitle.text = captionString
        // The total is multiplied by AppSett.profitIsPositive before it is formatted as money.
        tvTotalCost.text = UtilFormat.getAsMoney(AppSett.profitIsPositive * statExp.costTotal)
        if (dataValues == null || (dataValues as Array<out ChartData>).isEmpty()) {
            chartCardExp.visibility = View.GONE
        } else {
            chartCardExp.visibility = View.VISIBLE
            if (AppSett.animationEnabled) {
                val pieAnimationShowDuration = context.resources.getInteger(R.integer.card_pie_animation_show_duration)
                chartCardExp.animateY(pieAnimationShowDuration, Easing.EasingOption.EaseInOutQuad)
            }
        }
    }

    /**
     * Removes anything already in placementView, inserts the inflated card, and binds the views
     * the other methods use. The title starts as the card caption until updateView replaces it.
     */
    init {
        val cardView = LayoutInflater.from(context).inflate(R.layout.fragment_card_chart, null, false)
        placementView.removeAllViews()
        placementView.addView(cardView)
        tvTitle = cardView.findViewById(R.id.tvTitle)
        tvTotalCost = cardView.findViewById(R.id.tvTotalCost)
        tvHomeTotalCostThisMonthUnit = cardView.findViewById(R.id.tvHomeTotalCostThisMonthUnit)
        pbCardExpChart = cardView.findViewById(R.id.pbCardExpChart)
        llCardExpChart = cardView.findViewById(R.id.llCardExpChart)
        chartCardExp = cardView.findViewById(R.id.chartCardExp)
        tvTitle.text = cardInstance.getCaption(this.context)
    }
}
