/*
 * Draws one line chart of expense or fuel-refill series taken from the shared AddData.chartData
 * store, picking the list by source kind, chart type and index. onResume draws at once when the
 * AddData recalculation flag for this kind is clear; otherwise it shows the progress bar and waits
 * for a broadcast whose receiver re-runs initView. initView resolves the series array and wires
 * the three tank toggle buttons, then paint configures the chart and setData builds the line sets
 * and axes. A toggle click flips a series' visible flag inside the array held from AddData and
 * repaints, so setData reads that flag on every draw.
 */
package kb2.soft.carexpenses.chart

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ProgressBar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet
import com.github.mikephil.charting.listener.ChartTouchListener
import com.github.mikephil.charting.listener.OnChartGestureListener
import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.cardview.CardKind
import kb2.soft.carexpenses.common.AddData
import kb2.soft.carexpenses.common.AppConst
import kb2.soft.carexpenses.common.AppSett
import kb2.soft.carexpenses.common.fuel.TankNumber
import kb2.soft.carexpenses.obj.category.FactoryCategory

/**
 * Registers itself as the chart's gesture listener in setData; every gesture callback below has an
 * empty body.
 */
class FragmentChartLine : Fragment(), OnChartGestureListener {

    // ссылки на визуальные компоненты
    private lateinit var chartLine: LineChart
    /**
     * Tank toggle buttons; initView sets their visibility and colour and attaches their click
     * handlers.
     */
    private lateinit var ibFuelFirst: ImageButton
    private lateinit var ibFuelSecond: ImageButton
    private lateinit var ibFuelAll: ImageButton
    /**
     * Shown instead of the chart while data for this kind awaits recalculation; updateVisibility
     * keeps exactly one of the two visible.
     */
    private lateinit var pbChartLine: ProgressBar

    // базовые переменные
    private var initiated = false
    /**
     * Applied to legend.isEnabled on each setData pass that has at least one line set.
     */
    private var existLegend = false
    /**
     * Index into whichever chart list of AddData.chartData initView picks for this kind and type.
     */
    private var dataIndex: Int = 0
    private var existFuelButtons = false
    /**
     * Stops onResume from registering a second receiver; onPause clears it after unregistering.
     */
    private var brRegistered = false
    /**
     * Read only for the FUEL kind, to choose the day, month or year refill list.
     */
    private var dataType: ChartKind = ChartKind.FUEL_DAY
    private var sourceKind: CardKind = CardKind.FUEL
    /**
     * Set by paint from the orientation; setData compares the label count against it to decide
     * circles, line width and label skipping.
     */
    private var valueLabelChartCount = 0
    /**
     * One entry per tank series, indexed by TankNumber values; stays null until initView assigns
     * it.
     */
    private var dataValues: Array<ChartData?>? = null

    // приёмник сообщений для обновления данных в фоне
    private lateinit var br: BroadcastReceiver


    /**
     * Each argument falls back to the field's current value when absent, so a fragment made
     * without arguments keeps the defaults.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated fragment takes its settings back from the arguments.
        arguments?.let { args ->
            existLegend = args.getBoolean(ARG_LEGEND, existLegend)
            dataIndex = args.getInt(ARG_INDEX, dataIndex)
            existFuelButtons = args.getBoolean(ARG_BUTTONS, existFuelButtons)
            // valueOf throws IllegalArgumentException if the stored name matches no enum constant.
            args.getString(ARG_KIND)?.let { sourceKind = CardKind.valueOf(it) }
            args.getString(ARG_TYPE)?.let { dataType = ChartKind.valueOf(it) }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_graph_line, container, false)

        // назначаем ссылки на компоненты
        pbChartLine = view.findViewById(R.id.pbChartLine)
        ibFuelFirst = view.findViewById(R.id.ibFuelFirst)
        ibFuelSecond = view.findViewById(R.id.ibFuelSecond)
        ibFuelAll = view.findViewById(R.id.ibFuelAll)
        chartLine = view.findViewById(R.id.chartLine)

        // Starts in the progress state with initiated false, so the first onResume goes through
        // initView rather than updateView.
        updateVisibility(false)
        initiated = false

        return view
    }

    /**
     * Only the recalculation flag matching sourceKind matters; for example, with sourceKind EXP
     * and needRecalcExpCharts true, the fragment resets to the progress bar and waits for the
     * broadcast, whatever the fuel flag says.
     */
    override fun onResume() {
        super.onResume()
        // обновляем, только если пересчёт не требуется
        if (((!AddData.needRecalcExpCharts) && (sourceKind == CardKind.EXP))
            || ((!AddData.needRecalcFuelCharts) && (sourceKind == CardKind.FUEL))
        ) {
            // An already initiated fragment only repaints; otherwise initView first resolves the
            // data and wires the buttons.
            if (initiated) {
                updateView()
            } else {
                initView()
            }
        } else {
            // Clearing initiated means the next resume after recalculation runs a full initView.
            initiated = false
            updateVisibility(false)
        }

        // регистрируем внутренний приёмник сообщений
        if (!brRegistered) {
            // A new receiver is made for each registration; onReceive ignores the intent's
            // contents and always re-runs initView, which rereads AddData.
            br = object : BroadcastReceiver() {
                // действия при получении сообщения
                override fun onReceive(context: Context, intent: Intent) {
                    // при получении каждого сигнала перерисовываем график
                    initView()
                }
            }
            // фильтрация намерений
            val intFilt: IntentFilter

            // The action string depends on sourceKind: EXP listens for expense chart signals and
            // any other kind for fuel chart signals.
            if (sourceKind == CardKind.EXP) {
                intFilt = IntentFilter("kb2.soft.carexpenses.service_back_broadcast_exp_charts")
                requireActivity().registerReceiver(br, intFilt, Context.RECEIVER_EXPORTED)
            } else {
                intFilt = IntentFilter("kb2.soft.carexpenses.service_back_broadcast_fuel_charts")
                requireActivity().registerReceiver(br, intFilt, Context.RECEIVER_EXPORTED)
            }
            // регистрируем
            brRegistered = true
        }
    }

    /**
     * Rebinds dataValues from AddData on each call, so data recalculated elsewhere is picked up;
     * for a FUEL dataType other than the three listed, dataValues keeps its previous value, which
     * is null on the first run.
     */
    private fun initView() {
        // получаем источник данных для графика
        if (sourceKind == CardKind.EXP) {
            dataValues = AddData.chartData.expenseCharts[dataIndex]
        } else {
            if (dataType == ChartKind.FUEL_DAY) {
                dataValues = AddData.chartData.refillDayCharts[dataIndex]
            }
            if (dataType == ChartKind.FUEL_MONTH) {
                dataValues = AddData.chartData.refillMonthCharts[dataIndex]
            }
            if (dataType == ChartKind.FUEL_YEAR) {
                dataValues = AddData.chartData.refillYearCharts[dataIndex]
            }
        }

        // устанавливаем видимость в зависимости от настроек и длины списка
        ibFuelFirst.visibility = if (existFuelButtons && (dataValues != null) &&
            (dataValues!!.size > 1) && (dataValues!![TankNumber.SECOND.value]!!.enable)
        ) View.VISIBLE
        else View.GONE
        // Each button is shown only when buttons are enabled, the array is long enough and the
        // checked entry's enable flag is set; otherwise it is GONE.
        ibFuelSecond.visibility = if (existFuelButtons && (dataValues != null) &&
            (dataValues!!.size >= 2) && (dataValues!![TankNumber.SECOND.value]!!.enable)
        ) View.VISIBLE
        else View.GONE
        ibFuelAll.visibility = if (existFuelButtons && (dataValues != null) &&
            (dataValues!!.size >= 3) && (dataValues!![TankNumber.BOTH.value]!!.enable)
        ) View.VISIBLE
        else View.GONE

        // устанавливаем цвета Enable в зависимости от состояния видимости
        if ((dataValues != null) && (dataValues!!.size > 1)) {
            // The button's background shows the series' enableColor while it is visible and its
            // disableColor while hidden, matching the state the click handlers toggle.
            val chartData = dataValues!![TankNumber.FIRST.value]!!
            ibFuelFirst.setBackgroundColor(if (chartData.visible) chartData.enableColor else chartData.disableColor)
        }
        if ((dataValues != null) && (dataValues!!.size >= 2)) {
            val chartData = dataValues!![TankNumber.SECOND.value]!!
            ibFuelSecond.setBackgroundColor(if (chartData.visible) chartData.enableColor else chartData.disableColor)
        }
        if ((dataValues != null) && (dataValues!!.size >= 3)) {
            val chartData = dataValues!![TankNumber.BOTH.value]!!
            ibFuelAll.setBackgroundColor(if (chartData.visible) chartData.enableColor else chartData.disableColor)
        }
        // назначаем обработчики нажатия
        ibFuelFirst.setOnClickListener {
            // проверяем наличие данных
            if (dataValues!!.isNotEmpty()) {
                // инвертируем соответствующую компоненту массива данных
                dataValues!![TankNumber.FIRST.value]!!.visible = !dataValues!![TankNumber.FIRST.value]!!.visible
                // обновляем цвет кнопки
                ibFuelFirst.setBackgroundColor(if (dataValues!![TankNumber.FIRST.value]!!.visible)
                    dataValues!![TankNumber.FIRST.value]!!.enableColor
                else
                    dataValues!![TankNumber.FIRST.value]!!.disableColor)
                // устанавливаем новые данные
                if (chartLine.data != null) chartLine.clearValues()
                paint()
            }
        }

        // The click handlers follow one pattern: flip the matching series' visible flag, recolour
        // the button, clear the chart's values and paint again, so setData skips or includes that
        // series.
        ibFuelSecond.setOnClickListener {
            // проверяем наличие данных
            if (dataValues!!.size >= 2) {
                // инвертируем соответствующую компоненту массива данных
                dataValues!![TankNumber.SECOND.value]!!.visible = !dataValues!![TankNumber.SECOND.value]!!.visible
                // обновляем цвет кнопки
                ibFuelSecond.setBackgroundColor(if (dataValues!![TankNumber.SECOND.value]!!.visible
                )
                    dataValues!![TankNumber.SECOND.value]!!.enableColor
                else
                    dataValues!![TankNumber.SECOND.value]!!.disableColor)
                // устанавливаем новые данные
                if (chartLine.data != null) chartLine.clearValues()
                // paint rebuilds every line set from dataValues, so the flipped flag takes effect
                // on this redraw.
                paint()
            }
        }

        ibFuelAll.setOnClickListener {
            // проверяем наличие данных
            if (dataValues!!.size >= 3) {
                // инвертируем соответствующую компоненту массива данных
                dataValues!![TankNumber.BOTH.value]!!.visible = !dataValues!![TankNumber.BOTH.value]!!.visible
                // обновляем цвет кнопки
                ibFuelAll.setBackgroundColor(if (dataValues!![TankNumber.BOTH.value]!!.visible)
                    dataValues!![TankNumber.BOTH.value]!!.enableColor
                else
                    dataValues!![TankNumber.BOTH.value]!!.disableColor)
                // устанавливаем новые данные
                if (chartLine.data != null) chartLine.clearValues()
                paint()
            }
        }

        clearView()
        // при наличии данных для расчёта наносим на график
        initiated = true
        // The chart is revealed only if no recalculation is pending for this kind; otherwise the
        // progress bar stays until the broadcast triggers initView again.
        updateVisibility((!AddData.needRecalcExpCharts && sourceKind == CardKind.EXP)
                || (!AddData.needRecalcFuelCharts && sourceKind == CardKind.FUEL))
        if ((!AddData.needRecalcExpCharts && sourceKind == CardKind.EXP)
            || (!AddData.needRecalcFuelCharts && sourceKind == CardKind.FUEL)
        ) {
            updateView()
        }
    }

    /**
     * true shows the chart and hides the progress bar; false does the reverse.
     */
    private fun updateVisibility(full_view: Boolean) {
        if (full_view) {
            pbChartLine.visibility = View.GONE
            chartLine.visibility = View.VISIBLE
        } else {
            pbChartLine.visibility = View.VISIBLE
            chartLine.visibility = View.GONE
        }
    }

    /**
     * Unregistering here pairs with the registration in onResume, so the receiver is active only
     * while the fragment is resumed and a later resume can register again.
     */
    override fun onPause() {
        // отсоединяем приёмник сообщений
        if (brRegistered) {
            requireActivity().unregisterReceiver(br)
            brRegistered = false
        }
        super.onPause()
    }

    private fun clearView() {
    }

    //иерархия вызовов активности и фрагментов: onStart - onResume - .... - onPause - onStop
    private fun updateView() {
        paint()
    }

    /**
     * Sets general chart options each time, then delegates line sets and axes to setData.
     */
    private fun paint() {
        // задаём число значений подписи оси в зависимости от ориентации дисплея
        valueLabelChartCount = if (requireActivity().resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            AppSett.valueLabelChartCountLandscape
        } else {
            AppSett.valueLabelChartCountPortrait
        }
        // наносим данные на график
        chartLine.setDescription("")
        chartLine.setNoDataText(resources.getString(R.string.data_void))
        chartLine.setNoDataTextDescription("")
        // прокрутка графика по осям X & Y
        chartLine.setDragEnabled(true)
        // масштабирование графика по осям X & Y
        chartLine.setScaleEnabled(true)
        // ограничение числа выводимых на экран значений (скорость)
        chartLine.setMaxVisibleValueCount(if (sourceKind == CardKind.EXP) FactoryCategory.getCategories(requireContext()).size * 12 else valueLabelChartCount)
        // масштабирование возможно по обеим осям раздельно
        chartLine.setPinchZoom(false)
        // цвет фона
        chartLine.setDrawGridBackground(false)
        //наносим данные
        setData()
        //отключаем анимацию
        chartLine.animation = null
    }

    /**
     * Does nothing when dataValues is null; labels, firstOrder and lastOrder always come from the
     * FIRST tank entry, whatever series are visible.
     */
    private fun setData() {
        if (dataValues != null) {
            // создаём набор данных
            val dataSet = ArrayList<ILineDataSet>()
            // получаем метки
            val xVals = dataValues!![TankNumber.FIRST.value]!!.labels
            val dataOrderMax = dataValues!![TankNumber.FIRST.value]!!.lastOrder
            val dataOrderMin = dataValues!![TankNumber.FIRST.value]!!.firstOrder
            // заносим данные в набор значений
            var dataMax = 0f
            // Both extremes start at 0, so dataMax can only rise above zero and dataMin can only
            // drop below it; all-positive data keeps dataMin at 0.
            var dataMin = 0f
            run {
                dataValues!!.forEach { chartData ->
                    if (chartData!!.visible) {
                        // A series needs more than one point to be drawn; hidden, disabled or
                        // single-point series add no line set.
                        if (chartData.enable && (chartData.points.size > 1)) {
                            val yVals = ArrayList<Entry>()
                            // предварительно определяем максимум и минимум
                            if (chartData.getDataMax() > dataMax) dataMax = chartData.getDataMax()
                            if (chartData.getDataMin() < dataMin) dataMin = chartData.getDataMin()
                            // копируем данные
                            chartData.points.indices.forEach { i ->
                                val value = chartData.points[i].value
                                val order = chartData.points[i].order
                                // The point's order becomes the entry's x index into the xVals
                                // labels, in the Entry(value, xIndex) form this chart API uses.
                                yVals.add(Entry(value, order))
                            }
                            // готовим набор данных с учётом формата
                            val set = LineDataSet(yVals, chartData.legendName)
                            // задаём цвета
                            set.color = chartData.lineColor
                            set.setCircleColor(chartData.lineColor)
                            // задаём размер точек
                            set.lineWidth = if (xVals.size < valueLabelChartCount && sourceKind == CardKind.FUEL) 3f else 2f
                            set.setCircleSize(if (sourceKind == CardKind.EXP) 3f else 5f)
                            set.setDrawCircleHole(true)
                            set.valueTextSize = 12f

                            set.fillAlpha = 65
                            set.fillColor = chartData.lineColor

                            set.setCircleColorHole(AppConst.colorBackground)
                            set.valueTextColor = AppConst.colorTextLarge
                            // заполнение фона графика
                            set.setDrawFilled(true)
                            // отображение точек
                            set.setDrawCircles(xVals.size < valueLabelChartCount)
                            // запрет на сглаживание
                            set.setDrawCubic(false)
                            // запрет на вывод значений
                            set.setDrawValues(false)
                            // добавляем набор в коллекцию наборов
                            dataSet.add(set)
                        }
                    }
                }
            }
            // Fuel charts always floor the axis calculation at zero; only expense charts may keep
            // a negative minimum.
            if (sourceKind != CardKind.EXP) dataMin = 0f
            // если есть, за что зацепиться
            if (dataSet.size > 0) {
                // заносим данные на график
                val data = LineData(xVals, dataSet)
                // разрешаем нанесение данных
                data.setDrawValues(true)
                // настраиваем левую ось
                val yLeft = chartLine.axisLeft
                // Adds 10% of the range above the top, e.g. max 100 and min -20 give range 120 and
                // top 112.
                yLeft.setAxisMaxValue(dataMax + (dataMax - dataMin) * 0.1f)
                // A negative minimum gets the same 10% padding below, giving -32 in that example;
                // a zero minimum stays 0.
                yLeft.setAxisMinValue(if (dataMin < 0) dataMin - (dataMax - dataMin) * 0.1f else dataMin)
                // Only non-expense charts are forced to start at zero.
                yLeft.setStartAtZero(sourceKind != CardKind.EXP)
                yLeft.axisLineColor = AppConst.colorTextMedium
                yLeft.gridColor = AppConst.colorTextSmall
                yLeft.textColor = AppConst.colorTextLarge
                // удаление данных с правой оси
                chartLine.axisRight.isEnabled = false
                // настраиваем ось X
                val xLeft = chartLine.xAxis
                xLeft.position = XAxis.XAxisPosition.BOTTOM
                xLeft.axisLineColor = AppConst.colorTextMedium
                xLeft.gridColor = AppConst.colorTextSmall
                xLeft.textColor = AppConst.colorTextLarge
                // без пропуска меток
                if (xVals.size < valueLabelChartCount) xLeft.setLabelsToSkip(0)
                // загружаем данные
                chartLine.data = data
                // цвет фона
                chartLine.setBackgroundColor(AppConst.colorBackground)
                chartLine.setOnChartGestureListener(this)
                // ограничение видимых точек для больших коллекций данных
                if (xVals.size > 1100) {
                    chartLine.setVisibleXRangeMaximum(1100f)
                    chartLine.moveViewToX(xVals.size - 1100f)
                } else if (xVals.size - dataOrderMax > 10) {
                    chartLine.setVisibleXRangeMaximum(dataOrderMax.toFloat())
                }
                // начинаем с указанной позиции по оси X
                if (dataOrderMin > 0) chartLine.moveViewToX(dataOrderMin.toFloat())
                val legend = chartLine.legend
                legend.isEnabled = existLegend
                // The legend is drawn inside the chart on its right side.
                legend.position = Legend.LegendPosition.RIGHT_OF_CHART_INSIDE
                legend.textColor = AppConst.colorTextMedium
                legend.textSize = AppConst.textSizeGraphLegend
            }
        }
    }

    /**
     * These overrides satisfy OnChartGestureListener; dragging and scaling are handled by the
     * chart settings in paint.
     */
    override fun onChartGestureStart(me: MotionEvent, lastPerformedGesture: ChartTouchListener.ChartGesture) {
    }

    override fun onChartGestureEnd(me: MotionEvent, lastPerformedGesture: ChartTouchListener.ChartGesture) {
    }

    override fun onChartLongPressed(me: MotionEvent) {
    }

    override fun onChartDoubleTapped(me: MotionEvent) {
    }

    override fun onChartSingleTapped(me: MotionEvent) {
    }

    override fun onChartFling(me1: MotionEvent, me2: MotionEvent, velocityX: Float, velocityY: Float) {
    }

    override fun onChartScale(me: MotionEvent, scaleX: Float, scaleY: Float) {
    }

    override fun onChartTranslate(me: MotionEvent, dX: Float, dY: Float) {
    }

    /**
     * Bundle keys shared by newInstance when writing and onCreate when reading.
     */
    companion object {
        private const val ARG_INDEX = "index"
        private const val ARG_BUTTONS = "buttons"
        private const val ARG_LEGEND = "legend"
        private const val ARG_KIND = "kind"
        private const val ARG_TYPE = "type"

        /**
         * Settings are written into fields and also kept in the arguments Bundle for recreation.
         */
        fun newInstance(index: Int, buttons: Boolean, legend: Boolean, kind: CardKind, dataDayMonth: ChartKind): FragmentChartLine {
            // The object's own fields are set right away, so the first onCreate reads back the
            // same values from the arguments.
            val fragmentChartLine = FragmentChartLine()
            // отображение легенды
            fragmentChartLine.existLegend = legend
            // номер списка значений, предназначенных для отображения на данном графике
            fragmentChartLine.dataIndex = index
            // отображение кнопок выбора данных по баку
            fragmentChartLine.existFuelButtons = buttons
            // тип графика - расходы или заправки
            fragmentChartLine.sourceKind = kind
            // тип графика - одиночный, поздневой массив и т.д.
            fragmentChartLine.dataType = dataDayMonth
            // Enums are stored by name so onCreate can rebuild them with valueOf.
            val args = Bundle()
            args.putInt(ARG_INDEX, index)
            args.putBoolean(ARG_BUTTONS, buttons)
            args.putBoolean(ARG_LEGEND, legend)
            args.putString(ARG_KIND, kind.name)
            args.putString(ARG_TYPE, dataDayMonth.name)
            fragmentChartLine.arguments = args
            return fragmentChartLine
        }
    }
}
