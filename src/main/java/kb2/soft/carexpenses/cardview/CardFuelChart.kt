/*
 * Builds one fuel-statistics card for the current vehicle. The card has a title, a headline value
 * with its unit, an optional tank icon and a small MPAndroidChart line chart that ends in a
 * projected next point. The constructor inflates the layout into placementView, looks up the views
 * and sets the title. updateVisibility switches between a progress bar and the card content.
 * updateView reads figures from AddData.calcFuel and series from AddData.chartData, picks
 * formatting and chart flags for the card type, wires the click handlers and calls paint, which
 * configures the chart and hands off to setData. AddData must already hold computed statistics and
 * chart series when updateView is called.
 */
package kb2.soft.carexpenses.cardview

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.cardview.widget.CardView

import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.LimitLine
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet
import com.google.android.material.snackbar.Snackbar

import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.chart.ChartData
import kb2.soft.carexpenses.chart.ChartTypeFuel
import kb2.soft.carexpenses.chart.ChartUtils
import kb2.soft.carexpenses.common.AddData
import kb2.soft.carexpenses.common.AppConst
import kb2.soft.carexpenses.common.AppSett
import kb2.soft.carexpenses.common.fuel.TankNumber
import kb2.soft.carexpenses.common.fuel.UnitConsumption
import kb2.soft.carexpenses.obj.vehicle.FactoryVehicle
import kb2.soft.carexpenses.tool.UtilFormat

/**
 * placementView is emptied and then filled with this card. parent is the anchor for the Snackbar.
 * show_param_value decides, together with the bi-fuel check, whether the tank icon may appear.
 * tankNumber is a var because updateView can overwrite it.
 */
class CardFuelChart(context: Context,
                    private val placementView: LinearLayout,
                    private val parent: View,
                    private val cardType: CardTypeFuel,
                    private var tankNumber: TankNumber,
                    private val show_param_value: Boolean
)
{
    /**
     * Kept for resource lookups, for the vehicle lookup and for the action dispatched from the
     * click handlers.
     */
    var context: Context

    private val tvCardFuelTitle: TextView
    private val tvCardFuelValueAverage: TextView
    private val tvCardFuelUnit: TextView
    private val cvCardFuelChart: CardView
    private val ivCardFuelTankIcon: ImageView
    private val chartCardFuelChart: LineChart
    private val pbCardFuelChart: ProgressBar
    private val llCardFuelChart: LinearLayout
    /**
     * Series array indexed by tankNumber.value and chosen per card type in updateView. setData
     * dereferences it with !!, so it must only run after updateView has found a non-empty series
     * here.
     */
    private var dataValues: Array<ChartData?>? = null
    /**
     * Min/max summary shown by the text click listener through message!!. It is only assigned in
     * updateView when the card is shown.
     */
    private var message: String? = null

    init {
        this.context = context

        // The inflate call passes a null root, so the layout_ attributes of the inflated root are
        // not applied. The placementView container decides how the card is sized.
        val parentLayout = LayoutInflater.from(context).inflate(
            R.layout.fragment_card_stat_fuel_chart, null)
        // Clearing the container first means that building a new card on the same placementView
        // replaces the old one instead of stacking next to it.
        placementView.removeAllViews()
        placementView.addView(parentLayout)
        // The lookups run on placementView after the view is added, so the ids resolve inside the
        // freshly inflated layout.
        tvCardFuelTitle = placementView.findViewById(R.id.tvCardFuelTitle)
        tvCardFuelValueAverage = placementView.findViewById(R.id.tvCardFuelValueAverage)
        tvCardFuelUnit = placementView.findViewById(R.id.tvCardFuelUnit)
        cvCardFuelChart = placementView.findViewById(R.id.cvCardFuelChart)
        ivCardFuelTankIcon = placementView.findViewById(R.id.ivCardFuelTankIcon)
        chartCardFuelChart = placementView.findViewById(R.id.chartCardFuelChart)
        pbCardFuelChart = placementView.findViewById(R.id.pbCardFuelChart)
        llCardFuelChart = placementView.findViewById(R.id.llCardFuelChart)

        // The title depends only on cardType. Any type not listed here gets an empty title.
        val sTitle = when (cardType) {
            CardTypeFuel.REST_CHART -> context.resources.getString(R.string.volume_rest)
            CardTypeFuel.CONSUMPTION_CHART -> context.resources.getString(R.string.consumption)
            CardTypeFuel.TRIP_COST_CHART -> context.resources.getString(R.string.trip_cost)
            // The two mileage cards share a distance label and are told apart by a suffix in
            // parentheses, such as "<distance> (<refills>)".
            CardTypeFuel.MILEAGE_ADD_DAY_CHART -> context.resources.getString(R.string.distance) + " (" + context.resources.getString(R.string.refills) + ")"
            CardTypeFuel.MILEAGE_TOTAL_MONTH_CHART -> context.resources.getString(R.string.distance) + " (" + context.resources.getString(R.string.month) + ")"
            CardTypeFuel.VOLUME_CHART -> context.resources.getString(R.string.volume_total)
            CardTypeFuel.VOLUME_PRICE_CHART -> context.resources.getString(R.string.volume_cost)
            CardTypeFuel.COST_CHART -> context.resources.getString(R.string.cost_refuel)
            else -> ""
        }
        tvCardFuelTitle.text = sTitle
    }

    /**
     * With false, only the progress bar is visible. With true, the progress bar is hidden and the
     * chart and value row are shown. The tank icon needs both a bi-fuel current vehicle and
     * show_param_value.
     */
    fun updateVisibility(full_view:Boolean) {
        if (full_view) {
            pbCardFuelChart.visibility = View.GONE
            chartCardFuelChart.visibility = View.VISIBLE
            llCardFuelChart.visibility = View.VISIBLE
            if (FactoryVehicle.getCurrentVeh(context).isBiFuel && show_param_value) {
                ivCardFuelTankIcon.visibility = View.VISIBLE
            } else {
                ivCardFuelTankIcon.visibility = View.GONE
            }
            // The top offset is the dimen_medium size and the other sides are zero, so the plot
            // spans the full card width. setData applies the same offsets again after it loads
            // data.
            chartCardFuelChart.setViewPortOffsets(0f,
                context.resources.getDimensionPixelSize(R.dimen.dimen_medium).toFloat(), 0f, 0f)
        } else {
            pbCardFuelChart.visibility = View.VISIBLE
            chartCardFuelChart.visibility = View.GONE
            llCardFuelChart.visibility = View.GONE
            ivCardFuelTankIcon.visibility = View.GONE
        }
    }

    /**
     * Fills the headline, unit, tank icon and summary message for cardType, then either draws the
     * chart, hides only the chart, or hides the whole card. The outcome depends on the average
     * value and on whether a series with points exists.
     */
    fun updateView()
    {
        // Shows the min/max summary in a Snackbar. The listener is created before message is
        // assigned, but message is set later in this same call whenever the card is made visible.
        val onClickTxtListener = View.OnClickListener {
            Snackbar.make(parent, message!!, Snackbar.LENGTH_LONG)
                .setAction(R.string.charts) {
                    AddData.chartKind = CardKind.FUEL
                    AddData.chartType = cardType.value
                    AddData.chartParam = 0
                    AddData.doAction(context, 47, 0)
                }
                .apply {
                    // Recolours the Snackbar background and text to the card colours, so it
                    // matches the card it belongs to.
                    val sbView = this.view
                    sbView.setBackgroundColor(AppConst.colorCard)
                    val textV = sbView.findViewById<TextView>(R.id.snackbar_text)
                    textV.setTextColor(AppConst.colorTextLarge)
                }
                .show()
        }
        // Goes straight to the chart action without a Snackbar. Only REST_CHART attaches this
        // listener.
        val onClickIconListener = View.OnClickListener {
            AddData.chartKind = CardKind.FUEL
            AddData.chartType = cardType.value
            AddData.chartParam = 0
            AddData.doAction(context, 47, 0)
        }

        // sParamMin and sParamMax hold the labels, sRestMin and sRestMax hold the formatted values
        // with their unit, and sSR_value is the formatted headline for sr_value.
        var sParamMin = ""
        var sParamName = ""
        var sParamMax = ""
        var sRestMin = ""
        var sRestMax = ""
        var sSR_value = ""
        // zero_enabled keeps the card visible when sr_value is 0 and leaves the axis minimum free.
        // pila_enabled advances x only when a point's order changes. same_enabled keeps
        // consecutive equal values as separate points.
        var zero_enabled = true
        var pila_enabled = false
        var same_enabled = false
        // This value is passed to ChartUtils.getPredictionValue. Only REST_CHART sets it, to the
        // tank volume; every other card passes 0.
        var max_value_limit = 0f
        var sr_value = 0f

        cardType.let {
            when (cardType) {
                CardTypeFuel.REST_CHART -> {
                    sParamName = AppSett.unitVolume
                    sParamMin = context.resources.getString(R.string.volume_max_short)
                    sParamMax = context.resources.getString(R.string.volume_min_short)
                    // REST_CHART keeps zero_enabled true, so an empty tank with a rest of 0 still
                    // shows its card.
                    sr_value = AddData.calcFuel[tankNumber.value].stat.volRest
                    sSR_value = UtilFormat.getAsDigit(sr_value)
                    max_value_limit = FactoryVehicle.getCurrentVeh(context).getTankVolume(tankNumber)
                    sRestMax = UtilFormat.getAsDigit(AddData.calcFuel[tankNumber.value].stat.volumeMax) +
                            " " + sParamName
                    sRestMin = UtilFormat.getAsDigit(AddData.calcFuel[tankNumber.value].stat.volumeMin) +
                            " " + sParamName
                    dataValues = AddData.chartData.refillDayCharts[ChartTypeFuel.VOLUME_REST.value]
                    // For the rest chart, points that share the same order value share one x
                    // position.
                    pila_enabled = true
                    // Unlike the other cards, the rest card opens the chart directly on click
                    // instead of showing a Snackbar.
                    chartCardFuelChart.setOnClickListener(onClickIconListener)
                    placementView.setOnClickListener(onClickIconListener)
                }
                CardTypeFuel.CONSUMPTION_CHART -> {
                    sParamName = AppSett.unitConsumption
                    sr_value = AddData.calcFuel[tankNumber.value].stat.consumptionAverage
                    sSR_value = UtilFormat.getAsDigit(sr_value)
                    sParamMin = context.resources.getString(R.string.consumption_min_short)
                    sParamMax = context.resources.getString(R.string.consumption_max_short)
                    // For the four listed units, sRestMax shows consumptionMax. For any other unit
                    // the two values trade places, so the max label is paired with consumptionMin.
                    when (FactoryVehicle.getCurrentVeh(context).consumptionUnit) {
                        UnitConsumption.L100KM, UnitConsumption.KG100KM, UnitConsumption.KG100MI, UnitConsumption.M3100MI -> {
                            sRestMax = UtilFormat.getAsDigit(AddData.calcFuel[tankNumber.value].stat.consumptionMax) +
                                    " " + sParamName
                            sRestMin = UtilFormat.getAsDigit(AddData.calcFuel[tankNumber.value].stat.consumptionMin) +
                                    " " + sParamName
                        }
                        else -> {
                            sRestMin = UtilFormat.getAsDigit(AddData.calcFuel[tankNumber.value].stat.consumptionMax) +
                                    " " + sParamName
                            sRestMax = UtilFormat.getAsDigit(AddData.calcFuel[tankNumber.value].stat.consumptionMin) +
                                    " " + sParamName
                        }
                    }
                    dataValues = AddData.chartData.refillDayCharts[ChartTypeFuel.CONSUMPTION.value]
                    // With zero_enabled false, a zero average hides the card, and setData pins the
                    // axis minimum at 0.
                    zero_enabled = false
                    chartCardFuelChart.setOnClickListener(onClickTxtListener)
                    placementView.setOnClickListener(onClickTxtListener)
                }
                CardTypeFuel.TRIP_COST_CHART -> {
                    sParamName = AppSett.unitTripCost
                    sr_value = AddData.calcFuel[tankNumber.value].stat.tripCostAverage
                    sSR_value = UtilFormat.getAsDigit(sr_value)
                    sParamMin = context.resources.getString(R.string.min)
                    sParamMax = context.resources.getString(R.string.max)
                    sRestMax = UtilFormat.getAsDigit(AddData.calcFuel[tankNumber.value].stat.tripCostMax) +
                            " " + sParamName
                    sRestMin = UtilFormat.getAsDigit(AddData.calcFuel[tankNumber.value].stat.tripCostMin) +
                            " " + sParamName
                    dataValues = AddData.chartData.refillDayCharts[ChartTypeFuel.TRIP_COST.value]
                    zero_enabled = false
                    chartCardFuelChart.setOnClickListener(onClickTxtListener)
                    placementView.setOnClickListener(onClickTxtListener)
                }
                CardTypeFuel.MILEAGE_ADD_DAY_CHART -> {
                    sParamName = AppSett.unitMileage
                    sParamMin = context.resources.getString(R.string.min)
                    sParamMax = context.resources.getString(R.string.max)
                    sr_value = AddData.calcFuel[tankNumber.value].stat.mileageAverage
                    sSR_value = UtilFormat.getAsMileage(sr_value)
                    sRestMax = UtilFormat.getAsMileage(AddData.calcFuel[tankNumber.value].stat.mileageMax) +
                            " " + sParamName
                    sRestMin = UtilFormat.getAsMileage(AddData.calcFuel[tankNumber.value].stat.mileageMin) +
                            " " + sParamName
                    dataValues = AddData.chartData.refillDayCharts[ChartTypeFuel.MILEAGE_ADD.value]
                    zero_enabled = false
                    // Mileage per refill keeps repeated equal distances as separate points,
                    // because same_enabled is true.
                    same_enabled = true
                    chartCardFuelChart.setOnClickListener(onClickTxtListener)
                    placementView.setOnClickListener(onClickTxtListener)
                }
                CardTypeFuel.MILEAGE_TOTAL_MONTH_CHART -> {
                    sParamName = AppSett.unitMileage
                    // The monthly series comes from refillMonthCharts. tankNumber is forced to
                    // FIRST, and because it is the class field this also affects the icon, setData
                    // and later updateView calls.
                    dataValues = AddData.chartData.refillMonthCharts[ChartTypeFuel.MILEAGE_TOTAL.value]
                    tankNumber = TankNumber.FIRST
                    sParamMin = context.resources.getString(R.string.min)
                    sParamMax = context.resources.getString(R.string.max)
                    // Average, max and min are taken from the series itself rather than from
                    // calcFuel. A missing series gives 0, which hides the card because
                    // zero_enabled is false.
                    sr_value = dataValues?.get(tankNumber.value)?.getAverageValue() ?: 0f
                    sSR_value = UtilFormat.getAsMileage(sr_value)
                    sRestMax = UtilFormat.getAsMileage(dataValues?.get(tankNumber.value)?.getMaxValue() ?: 0f) +
                            " " + sParamName
                    sRestMin = UtilFormat.getAsMileage(dataValues?.get(tankNumber.value)?.getMinValue() ?: 0f) +
                            " " + sParamName
                    zero_enabled = false
                    same_enabled = true
                    chartCardFuelChart.setOnClickListener(onClickTxtListener)
                    placementView.setOnClickListener(onClickTxtListener)
                }
                CardTypeFuel.VOLUME_CHART -> {
                    sParamName = AppSett.unitVolume
                    sParamMin = context.resources.getString(R.string.min)
                    sParamMax = context.resources.getString(R.string.max)
                    // The headline here is the total volume (volumeSum), not an average.
                    sr_value = AddData.calcFuel[tankNumber.value].stat.volumeSum
                    sSR_value = UtilFormat.getAsDigit(sr_value)
                    sRestMax = UtilFormat.getAsDigit(AddData.calcFuel[tankNumber.value].stat.volumeMax) +
                            " " + sParamName
                    sRestMin = UtilFormat.getAsDigit(AddData.calcFuel[tankNumber.value].stat.volumeMin) +
                            " " + sParamName
                    dataValues = AddData.chartData.refillDayCharts[ChartTypeFuel.VOLUME.value]
                    zero_enabled = false
                    same_enabled = true
                    chartCardFuelChart.setOnClickListener(onClickTxtListener)
                    placementView.setOnClickListener(onClickTxtListener)
                }
                CardTypeFuel.VOLUME_PRICE_CHART -> {
                    sParamName = AppSett.unitPrice
                    sParamMin = context.resources.getString(R.string.min)
                    sParamMax = context.resources.getString(R.string.max)
                    sr_value = AddData.calcFuel[tankNumber.value].stat.priceAverage
                    // Price figures use money formatting, with the unit price as their unit label.
                    sSR_value = UtilFormat.getAsMoney(sr_value)
                    sRestMax = UtilFormat.getAsMoney(AddData.calcFuel[tankNumber.value].stat.priceMax) +
                            " " + sParamName
                    sRestMin = UtilFormat.getAsMoney(AddData.calcFuel[tankNumber.value].stat.priceMin) +
                            " " + sParamName
                    dataValues = AddData.chartData.refillDayCharts[ChartTypeFuel.PRICE.value]
                    zero_enabled = false
                    chartCardFuelChart.setOnClickListener(onClickTxtListener)
                    placementView.setOnClickListener(onClickTxtListener)
                }
                CardTypeFuel.COST_CHART -> {
                    sParamName = AppSett.unitCurrency
                    sParamMin = context.resources.getString(R.string.min)
                    sParamMax = context.resources.getString(R.string.max)
                    // The headline is the total cost (costSum), not an average.
                    sr_value = AddData.calcFuel[tankNumber.value].stat.costSum
                    sSR_value = UtilFormat.getAsMoney(sr_value)
                    sRestMax = UtilFormat.getAsMoney(AddData.calcFuel[tankNumber.value].stat.costMax) +
                            " " + sParamName
                    sRestMin = UtilFormat.getAsMoney(AddData.calcFuel[tankNumber.value].stat.costMin) +
                            " " + sParamName
                    dataValues = AddData.chartData.refillDayCharts[ChartTypeFuel.COST.value]
                    zero_enabled = false
                    chartCardFuelChart.setOnClickListener(onClickTxtListener)
                    placementView.setOnClickListener(onClickTxtListener)
                }
                else -> {}
            }
        }

        // The card is shown when the headline is positive or the type allows zero. For example, a
        // consumption average of 0 hides cvCardFuelChart, while a rest volume of 0 still shows it.
        if (sr_value > 0 || zero_enabled) {

            placementView.visibility = View.VISIBLE
            // The result is two lines of "label - value unit": the min pair first, then the max
            // pair.
            message = "$sParamMin - $sRestMin\r\n$sParamMax - $sRestMax"
            // The icon is picked for the first, second or combined tank, matching the series index
            // used below.
            when (tankNumber) {
                TankNumber.FIRST -> ivCardFuelTankIcon.setImageResource(AppConst.icVolumeFirst)
                TankNumber.SECOND -> ivCardFuelTankIcon.setImageResource(AppConst.icVolumeSecond)
                TankNumber.BOTH -> ivCardFuelTankIcon.setImageResource(AppConst.icVolumeAll)
            }
            tvCardFuelValueAverage.text = sSR_value
            tvCardFuelUnit.text = sParamName
            // The local copy lets the null check smart-cast, because dataValues is a mutable
            // property.
            val dvValues = dataValues
            // The chart is drawn only when the array has an entry for this tank and that entry has
            // points. Otherwise the headline stays visible and only the chart is hidden. The entry
            // itself is asserted non-null.
            if (dvValues != null && dvValues.size > tankNumber.value && dvValues[tankNumber.value]!!.points.size > 0) {
                chartCardFuelChart.visibility = View.VISIBLE
                paint(sr_value, zero_enabled, pila_enabled, same_enabled, max_value_limit)
            } else {
                chartCardFuelChart.visibility = View.GONE
            }
        }
        else {
            cvCardFuelChart.visibility = View.GONE
        }
    }

    /**
     * Turns off description, dragging, scaling and pinch zoom, builds the data through setData,
     * then clears any view animation.
     */
    private fun paint(sr_value: Float, zero_enabled: Boolean, pila_enabled: Boolean, same_enabled: Boolean, max_value_limit: Float) {

        chartCardFuelChart.setDescription("") // hide description
        // This text is what the chart displays if it ends up with no data.
        chartCardFuelChart.setNoDataText(context.resources.getString(R.string.data_void))
        chartCardFuelChart.setNoDataTextDescription("")
        chartCardFuelChart.isDragEnabled = false
        chartCardFuelChart.setScaleEnabled(false)
        chartCardFuelChart.setPinchZoom(false)
        chartCardFuelChart.setDrawGridBackground(false)

        setData(sr_value, zero_enabled, pila_enabled, same_enabled, max_value_limit)

        chartCardFuelChart.setAnimation(null)
    }

    /**
     * Turns the tank's series into chart entries and appends one predicted point. It then sets the
     * axis limits and the visible window, or hides the chart when there are too few distinct
     * values.
     */
    private fun setData(srValue: Float, zeroEnabled: Boolean, pilaEnabled: Boolean, sameEnabled: Boolean, maxValueLimit: Float) {

        val dataSets: ArrayList<ILineDataSet> = ArrayList<ILineDataSet>()
        val xVals = ArrayList<String>()
        val yVals = ArrayList<Entry>()
        // iCounter is the x index given to entries. The -1 sentinels make the first point count as
        // a change, so it gets x = 1.
        var iCounter = 0
        var iOrderPrev = -1
        var fValuePrev = -1f
        val size = dataValues!![tankNumber.value]!!.points.size
        for (i in 0 until size) {
            val fValue = dataValues!![tankNumber.value]!!.points[i].value
            val iOrder = dataValues!![tankNumber.value]!!.points[i].order
            // The condition reads (sameEnabled && equal) || notEqual. With sameEnabled it is
            // always true; without it, only a changed value counts. For example, values 5, 5, 7
            // give x 1 and 2 without sameEnabled, and x 1, 2 and 3 with it.
            if (sameEnabled && (fValuePrev == fValue) || (fValuePrev != fValue)) {
                // With pilaEnabled, the counter moves only when the order changes. For example,
                // orders 1, 1, 2 with values 10, 8, 20 give x 1, 1 and 2.
                if (!pilaEnabled || (pilaEnabled && (iOrderPrev != iOrder))) {
                    iCounter++
                }
            }
            // The same test decides whether the point is kept at all. Its x label is the source
            // index i, not iCounter.
            if (sameEnabled && (fValuePrev == fValue) || (fValuePrev != fValue)) {
                yVals.add(Entry(fValue, iCounter))
                xVals.add(i.toString())
            }
            fValuePrev = fValue
            iOrderPrev = iOrder
        }

        // Both positions come from ChartUtils counting unique values from the end of yVals. The
        // prediction tail reaches two unique values further back than the visible window, and
        // startMovePosition is later used as the scroll target.
        val startMovePosition = ChartUtils.foundIndexForUniqValues(yVals, AppSett.maxPointLineCard, sameEnabled) + 1
        val startPredictionPosition = ChartUtils.foundIndexForUniqValues(yVals, AppSett.maxPointLineCard + 2, sameEnabled)

        // predictionLine is the tail of yVals from startPredictionPosition onward, followed by the
        // predicted point. It is the only series that gets drawn.
        val predictionLine = ArrayList<Entry>()
        for (i in startPredictionPosition until yVals.size) {
            predictionLine.add(yVals[i])
        }

        // The prediction is computed from that tail, capped through maxValueLimit (the tank volume
        // for the rest chart), and placed at the next counter position.
        val predictionAmount = ChartUtils.getPredictionValue(predictionLine, maxValueLimit)
        iCounter++
        predictionLine.add(Entry(predictionAmount, iCounter))
        // A label is added for the predicted point, followed by two more labels that extend the x
        // range past it.
        xVals.add(iCounter.toString())

        xVals.add((iCounter+1).toString())
        xVals.add((iCounter+2).toString())

        val sName = dataValues!![tankNumber.value]!!.legendName
        val set1: LineDataSet

        // The single data set is coloured from the series lineColor. Circle holes use the card
        // colour, so each point reads as a ring.
        set1 = LineDataSet(predictionLine, sName).apply {
            color = dataValues!![tankNumber.value]!!.lineColor
            setCircleColor(dataValues!![tankNumber.value]!!.lineColor)
            lineWidth = 3f
            circleSize = 5f
            setDrawCircleHole(true)
            valueTextSize = 12f
            fillAlpha = 65
            fillColor = dataValues!![tankNumber.value]!!.lineColor
            setCircleColorHole(AppConst.colorCard)
            valueTextColor = AppConst.colorTextLarge
            setDrawFilled(true)
            setDrawCircles(true)
            setDrawCubic(false)
            // Highlighting is disabled, so tapping the chart triggers the click listener rather
            // than selecting a point.
            isHighlightEnabled = false
        }

        dataSets.add(set1)
        val data = LineData(xVals, dataSets)

        // The numeric values are printed above each point.
        data.setDrawValues(true)
        // When the headline value is positive, a dashed accent line marks it on the left axis.
        if (srValue > 0) {
            val line1 = LimitLine(srValue, "")
            line1.lineWidth = 1f
            line1.enableDashedLine(5f, 25f, 0f)
            line1.labelPosition = LimitLine.LimitLabelPosition.RIGHT_BOTTOM
            line1.lineColor = AppConst.colorAccent
            line1.textSize = 10f
            chartCardFuelChart.axisLeft.addLimitLine(line1)
        }

        // All axes are switched off, so the card shows only the line, the values and the limit
        // line.
        chartCardFuelChart.axisRight.isEnabled = false
        chartCardFuelChart.axisLeft.isEnabled = false
        chartCardFuelChart.xAxis.isEnabled = false

        chartCardFuelChart.setDrawGridBackground(false)
        // When zeroEnabled is true, as for the rest chart, the minimum is left for the chart to
        // choose.
        if (!zeroEnabled) {
            chartCardFuelChart.axisLeft.setAxisMinValue(0f) // always start at zero
        }
        // With more points than the window holds, the top is set to 1.2 times the largest of the
        // last maxPointLineCard values. For example, a maximum of 50 gives an axis top of 60.
        if (predictionLine.size > AppSett.maxPointLineCard) {
            chartCardFuelChart.axisLeft
                .setAxisMaxValue(ChartUtils.getMaxForLast(predictionLine, AppSett.maxPointLineCard) * 1.2f)
        }

        // Data must be set before the visible range and scroll position, because those are applied
        // against the loaded x range.
        chartCardFuelChart.data = data
        // There are three cases. With enough unique values, the window is maxPointLineCard wide
        // and starts at startMovePosition - 0.5. With more than 2 unique values, all but one fit,
        // so 4 values give a range of 3 starting at 0.5. Otherwise the chart is hidden.
        if (ChartUtils.checkExistCountUniqValues(predictionLine, AppSett.maxPointLineCard, sameEnabled)) {
            chartCardFuelChart.setVisibleXRangeMaximum(AppSett.maxPointLineCard.toFloat())
            chartCardFuelChart.moveViewToX((startMovePosition - 0.5).toFloat())
        } else if (ChartUtils.getCountUniqValues(predictionLine, sameEnabled) > 2) {
            chartCardFuelChart.setVisibleXRangeMaximum(ChartUtils.getCountUniqValues(predictionLine, sameEnabled) - 1f)
            chartCardFuelChart.moveViewToX(0.5f)
        } else {
            chartCardFuelChart.visibility = View.GONE
        }

        // Offset: left top right bottom
        chartCardFuelChart.setViewPortOffsets(0f,
            context.resources.getDimensionPixelSize(R.dimen.dimen_medium).toFloat(), 0f, 0f)
        // The background is matched to the card colour and the legend is hidden, because the card
        // title already names the series.
        chartCardFuelChart.setBackgroundColor(AppConst.colorCard)
        chartCardFuelChart.legend.isEnabled = false
    }
}
