/*
 * Collects one chart series, either as x-keyed points for line charts, as indexed bars that also
 * keep lists of expense and refill ids, or as a single pie slice, together with its colours and
 * legend. Points are added or accumulated first, then tidied by the clean and average methods.
 * initAxis then lays out one date slot per day, month or year and gives each matching point its
 * slot number in order. The dates and labels lists grow in step there, one entry per slot.
 */
package kb2.soft.carexpenses.chart

import java.util.Calendar
import kb2.soft.carexpenses.common.AppSett
import kb2.soft.carexpenses.tool.UtilCalendar
import kb2.soft.carexpenses.tool.UtilString


class ChartData {
    var barColor: Int = 0
    var pieValue: Float = 0f
    var pieColor: Int = 0
    var lineColor: Int = 0
    var enableColor: Int = 0
    var disableColor: Int = 0
    /**
     * A point's x is compared with each slot date in initAxis, and order receives that slot's
     * index.
     */
    var points: ArrayList<ChartPoint> = ArrayList()
    var dates: ArrayList<String> = ArrayList()
    var labels: ArrayList<String> = ArrayList()

    /**
     * firstOrder stays -1 until initAxis matches a point; lastOrder holds the slot of the latest
     * match.
     */
    var lastOrder: Int = 0
    var firstOrder: Int = -1
    var pieTitle: String = ""

    var visible = true
    var enable = true

    var unit = ""
    var legendName: String = ""
    var chartBars: ArrayList<ChartBar> = ArrayList()

    /**
     * Only the lists are replaced; colours, titles, orders and flags keep their values.
     */
    fun clear() {
        points = ArrayList<ChartPoint>()
        dates = ArrayList<String>()
        labels = ArrayList<String>()
        chartBars = ArrayList<ChartBar>()
    }

    fun gerBarLength(): Int {
        return chartBars.size
    }

    fun addBarData(title: String) {
        chartBars.add(ChartBar(title))
    }

    /**
     * Indices at or past the size are ignored; count records how many increments the bar received.
     */
    fun incBarValue(index: Int, value: Float) {
        if (chartBars.size > index) {
            chartBars[index].value += value
            chartBars[index].count += 1
        }
    }

    fun addExpForBarData(index: Int, exp_id: Int) {
        if (chartBars.size > index)
            chartBars[index].expenses.add(exp_id)
    }

    fun addFuelForBarData(index: Int, exp_id: Int) {
        if (chartBars.size > index)
            chartBars[index].refills.add(exp_id)
    }

    /**
     * Returns the bar's own list, so adding to it changes the bar; null when the index is out of
     * range.
     */
    fun getExpForBarData(index: Int): ArrayList<Int>? {
        if (chartBars.size > index)
            return chartBars[index].expenses
        return null
    }

    fun getFuelForBarData(index: Int): ArrayList<Int>? {
        if (chartBars.size > index)
            return chartBars[index].refills
        return null
    }

    /**
     * The !! throws when points is empty, unlike getMaxValue, which returns 0.
     */
    fun getDataMax(): Float {
        val list = FloatArray(points.size)
        for (i in list.indices) list[i] = points[i].value
        return list.maxOrNull()!!
    }

    fun getDataMin(): Float {
        val list = FloatArray(points.size)
        for (i in list.indices) list[i] = points[i].value
        return list.minOrNull()!!
    }

    /**
     * Field initializers run before each secondary constructor, so fields not set here keep their
     * defaults.
     */
    constructor(name: String, color: Int) {
        legendName = name
        barColor = color
        chartBars = ArrayList<ChartBar>()
    }

    constructor(title: String, color: Int, value: Float) {
        visible = true
        legendName = title
        pieTitle = title
        pieValue = value
        pieColor = color
    }

    /**
     * enable is set to true and then overwritten by dataEnable.
     */
    constructor(name: String, unit: String, color: Int, enacolor: Int, discolor: Int, dataEnable: Boolean) {
        visible = true
        enable = true
        this.unit = unit
        legendName = name
        lineColor = color
        barColor = color
        enableColor = enacolor
        disableColor = discolor
        points = ArrayList<ChartPoint>()
        dates = ArrayList<String>()
        labels = ArrayList<String>()
        chartBars = ArrayList<ChartBar>()
        enable = dataEnable
    }

    fun addPoint(y: Float, x: Int) {
        val point = ChartPoint(y, x)
        points.add(point)
    }

    /**
     * Only the first point with a matching x is overwritten, with count reset to 1; otherwise a
     * new point is appended.
     */
    fun setPointValueForXUniq(value: Float, x: Int) {
        for (i in points.indices) if (points[i].x == x) {
            setPointValueForIndex(i, value)
            return
        }
        addPoint(value, x)
    }

    fun incPointValueForX(value: Float, x: Int) {
        for (i in points.indices) if (points[i].x == x) {
            incPointValueForIndex(i, value)
            return
        }
        addPoint(value, x)
    }

    /**
     * Clamps into [min, max], e.g. min 0, max 10, y 12 stores 10.
     */
    fun addPointMinMax(y: Float, x: Int, min: Float, max: Float) {
        val value: Float = when {
            y > max -> max
            y < min -> min
            else -> y
        }
        val point = ChartPoint(value, x)
        points.add(point)
    }

    fun setPointValueForIndex(index: Int, value: Float) {
        if (index < points.size) {
            points[index].value = value
            points[index].count = 1
        }
    }

    /**
     * count rises only for positive additions. Points made by addPoint start at count 0, so only
     * later positive increments are counted.
     */
    fun incPointValueForIndex(index: Int, value: Float) {
        if (index < points.size) {
            points[index].value += value
            if (value > 0f) points[index].count++
        }
    }

    fun cleanZeroPointsInMiddle() {
        // Every exactly-zero point is removed, wherever it is in the list.
        points = ArrayList(points.filter {  it.value != 0.0f })
    }

    /**
     * A point is dropped when it equals both neighbours; s-- rechecks the same index afterwards,
     * so values 1,1,1,1 shrink to 1,1.
     */
    fun cleanSamePointsInMiddle() {
        var s = 1
        while (s < points.size - 1) {
            if (points[s].value == points[s - 1].value && points[s].value == points[s + 1].value) {
                points.removeAt(s)
                s--
            }
            s++
        }
    }

    fun cleanZeroPointsAtEnd() {
        while (points.size > 0 && points[points.size - 1].value == 0.0f) points.removeAt(points.size - 1)
    }

    /**
     * A count of 1, as set by setPointValueForIndex, leaves the value unchanged; a count of 0
     * yields 0.
     */
    fun doAveragePointValue() {
        for (i in points.indices) points[i].value = if (points[i].count > 0) points[i].value / points[i].count else 0f
    }

    fun addPoint(x: Int) {
        // The new point copies the last value only when more than two points exist; otherwise it
        // gets 0.
        val y = if (points.size > 2) points[points.size - 1].value else 0f
        val point = ChartPoint(y, x)
        points.add(point)
    }

    /**
     * current is the cursor moved forward each slot; start and end only feed the month and year
     * differences.
     */
    fun initAxis(dateStart: Int, dateEnd: Int, chartKind: ChartKind) {
        val current = UtilCalendar.getDate(dateStart)
        val start = UtilCalendar.getDate(dateStart)
        val end = UtilCalendar.getDate(dateEnd)
        val count = when (chartKind) {
            ChartKind.FUEL_DAY -> 2 + UtilCalendar.calculateDayDiff(dateStart, dateEnd)
            ChartKind.FUEL_MONTH -> UtilCalendar.calculateMonthDiff(start, end)
            ChartKind.FUEL_YEAR -> UtilCalendar.calculateYearDiff(start, end)
            ChartKind.EXP -> 0
        }
        // extend the axis so that every point gets a slot
        val total = count + if (points.size - count < 0) 0 else points.size - count
        for (k in 0 until total) {
            val newDay = UtilCalendar.getDate(current)
            dates.add(newDay.toString())
            when (chartKind) {
                ChartKind.FUEL_DAY -> labels.add(UtilString.formatDate(current, AppSett.dateFormat, AppSett.dateSeparator))
                // Calendar.MONTH is zero-based, hence +1; substring(2, 4) keeps the last two
                // digits of a four-digit year.
                ChartKind.FUEL_MONTH -> labels.add("${current.get(Calendar.MONTH) + 1}" + AppSett.dateSeparator + "${current.get(Calendar.YEAR)}".substring(2, 4))
                ChartKind.FUEL_YEAR -> labels.add("${current.get(Calendar.YEAR)}")
                ChartKind.EXP -> TODO()
            }
            // Every point whose x equals this slot's date is assigned the slot, so several points
            // can share one order.
            for (i in points.indices) {
                if (points[i].x == newDay) {
                    points[i].order = k
                    lastOrder = k
                    if (firstOrder < 0) firstOrder = k
                }
            }
            when (chartKind) {
                ChartKind.FUEL_DAY -> current.add(Calendar.DATE, 1)
                ChartKind.FUEL_MONTH -> current.add(Calendar.MONTH, 1)
                ChartKind.FUEL_YEAR -> current.add(Calendar.YEAR, 1)
                ChartKind.EXP -> TODO()
            }
        }
    }

    fun getAverageValue(): Float {
        // On an empty list average() gives NaN, which is returned as a Float NaN.
        return points.mapTo(ArrayList()) { it.value }.average().toFloat()
    }

    fun getMaxValue(): Float {
        return points.mapTo(ArrayList()) { it.value }.maxOrNull() ?: 0f
    }

    fun getMinValue(): Float {
        return points.mapTo(ArrayList()) { it.value }.minOrNull() ?: 0f
    }
}
