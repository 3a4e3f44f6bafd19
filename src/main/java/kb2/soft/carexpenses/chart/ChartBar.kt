/*
 * Mutable record for one bar: title, count, value, expense and refill lists.
 */
package kb2.soft.carexpenses.chart

class ChartBar(title: String) {
    var title: String
    var count = 0
    var value = 0f
    var expenses = ArrayList<Int>()
    var refills = ArrayList<Int>()

    init {
        this.title = title
    }
}
