/*
 * Holds a date, mileage, six stage flags and one list of expense indexes per category. Call init
 * before addExp, because init resets every field and builds the category lists that addExp fills.
 */
package kb2.soft.carexpenses.obj

import kb2.soft.carexpenses.obj.expense.ItemExpense

class DataDay {
    var stageAll = false
    var stageLastYear = false
    var stageThisYear = false
    var stageLastMonth = false
    var stageThisMonth = false
    var stageCustom = false
    var date = 0
    var mileage = 0
    var expIndexes: ArrayList<MutableList<Int>> = java.util.ArrayList()
    var exp_r: ArrayList<List<*>> = java.util.ArrayList()
    fun init(cat_count: Int) {
        stageAll = false
        stageLastYear = false
        stageThisYear = false
        stageLastMonth = false
        stageThisMonth = false
        stageCustom = false
        date = 0
        mileage = 0

        // one list of expense indexes per category
        expIndexes = java.util.ArrayList()
        var c = 0
        while (c < cat_count) {
            expIndexes.add(java.util.ArrayList())
            c++
        }
    }

    fun addExp(expense: ItemExpense) {
        // statCatI must lie in 0 until cat_count from init; with cat_count 3, statCatI 3 throws
        // IndexOutOfBoundsException.
        expIndexes[expense.statCatI].add(expense.statI)
    }
}
