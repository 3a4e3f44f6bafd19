/*
 * Holds one plotted value with its x key, its axis slot (order) and the number of values summed
 * into it.
 */
package kb2.soft.carexpenses.chart

class ChartPoint(var value: Float = 0f, var x: Int = 0) {
    var order = 0
    var count = 0
}
