/*
 * Holds statistics for one period of records: counts, cost totals, monthly and yearly averages,
 * cost extremes, per-category sums and per-category id lists. init must run before any
 * per-category member is used, because it stores the chosen period and allocates every
 * per-category array and list. The other public fields hold the results. getPeriodTitle and
 * getPeriodDates turn the stored period into display text. sortForOrder reads categoryPercentage
 * and writes categoryOrder, so percentages must be in place before it is called.
 */
package kb2.soft.carexpenses.obj

import android.content.Context
import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.common.AppSett
import kb2.soft.carexpenses.common.exp.StageType
import kb2.soft.carexpenses.obj.category.FactoryCategory
import kb2.soft.carexpenses.tool.UtilString

class DataStatExp {
    var dayCost: Float = 0.toFloat()
    var dayCount: Int = 0
    var stage: StageType = StageType.ALL
    var firstDate: Int = 0
    var lastDate: Int = 0
    var diffDate: Int = 0

    var countTotal: Int = 0
    var countTotalAverageMonth: Int = 0
    var countTotalAverageYear: Int = 0

    var countRefills: Int = 0
    var countRefillsAverageMonth: Int = 0
    var countRefillsAverageYear: Int = 0
    var countExpenses: Int = 0
    var countExpensesAverageMonth: Int = 0
    var countExpensesAverageYear: Int = 0
    var countProfits: Int = 0
    var countProfitsAverageMonth: Int = 0
    var countProfitsAverageYear: Int = 0
    var costVolumeAverageMonth: Float = 0.toFloat()
    var costVolumeAverageYear: Float = 0.toFloat()
    var costRefillsAverageMonth: Float = 0.toFloat()
    var costRefillsAverageYear: Float = 0.toFloat()
    var costTotalAverageMonth: Float = 0.toFloat()
    var costTotalAverageYear: Float = 0.toFloat()
    var costPartsAverageMonth: Float = 0.toFloat()
    var costPartsAverageYear: Float = 0.toFloat()
    var costWorksAverageMonth: Float = 0.toFloat()
    var costWorksAverageYear: Float = 0.toFloat()
    var costTotalExpensesAverageMonth: Float = 0.toFloat()
    var costTotalExpensesAverageYear: Float = 0.toFloat()
    var costProfitAverageMonth: Float = 0.toFloat()
    var costProfitAverageYear: Float = 0.toFloat()

    var mileage: Int = 0
    var volume: Float = 0.toFloat()
    var tripCost: Float = 0.toFloat()
    var costRefills: Float = 0.toFloat()
    var costParts: Float = 0.toFloat()
    var costWorks: Float = 0.toFloat()
    var costTotal: Float = 0.toFloat()
    var costTotalExpenses: Float = 0.toFloat()
    var costProfit: Float = 0.toFloat()

    /**
     * The lateinit arrays stay unset until init runs, and Kotlin throws
     * UninitializedPropertyAccessException if one is read before that.
     */
    lateinit var categoryCostSum: FloatArray
    var categoryVolumeSum: Float = 0.toFloat()
    private lateinit var categoryCostAvm: FloatArray
    private lateinit var categoryCostAvy: FloatArray
    lateinit var categoryPercentage: IntArray
    lateinit var categoryOrder: IntArray

    var costFuelMax: Float = 0.toFloat()
    /**
     * Each minimum starts at -1 while its maximum starts at 0.
     */
    var costFuelMin: Float = (-1).toFloat()

    var costPartMax: Float = 0.toFloat()
    var costPartMin: Float = (-1).toFloat()
    var costWorkMax: Float = 0.toFloat()
    var costWorkMin: Float = (-1).toFloat()
    var costExpMax: Float = 0.toFloat()
    var costExpMin: Float = (-1).toFloat()

    var costProfitMax: Float = 0.toFloat()
    var costProfitMin: Float = (-1).toFloat()

    var costAllMax: Float = 0.toFloat()
    var costAllMin: Float = (-1).toFloat()

    private lateinit var categoryCount: IntArray

    /**
     * These start as empty arrays. init swaps in arrays with cat_count slots, each holding a fresh
     * list.
     */
    var categoryIdExpensesList = arrayOf<MutableList<Int>?>()
    var categoryIdRefillsList = arrayOf<MutableList<Int>?>()
    /**
     * init replaces these four lists with new empty ones, so a repeated init drops ids gathered
     * earlier.
     */
    var allIdExpensesList: MutableList<Int> = ArrayList()
    var allIdNonprofitList: MutableList<Int> = ArrayList()
    var allIdRefillsList: MutableList<Int> = ArrayList()
    var allIdProfitList: MutableList<Int> = ArrayList()

    var mileageEnd = 0
    var mileageStart = (-1)

    /**
     * Dates are kept as Int values and formatted by UtilString.formatDate. The two input dates are
     * shown only for the custom period.
     */
    private var inputFirstDate: Int = 0
    var inputLastDate = 20200000
    var spread = false
    var all = false

    fun getPeriodTitle(ctx: Context): String {
        // Entries 5 and 7 get the localized word for month or year appended before the lookup by
        // stage.value.
        val stArr = ctx.resources.getStringArray(R.array.stat_exp_stage_titles_array)
        stArr[5] = stArr[5] + " " + ctx.getString(R.string.month)
        stArr[7] = stArr[7] + " " + ctx.getString(R.string.year)
        // A custom period has no fixed title, so it shows its date range instead.
        if (stage != StageType.CUSTOM_PERIOD) {
            return stArr[stage.value]
        } else {
            return getPeriodDates()
        }
    }

    fun getPeriodDates(): String {
        // Fixed stages show the firstDate and lastDate fields, while the custom period shows the
        // dates passed to init.
        if (stage != StageType.CUSTOM_PERIOD) {
            return UtilString.formatDate(firstDate, AppSett.dateFormat, AppSett.dateSeparator) + " - " + UtilString.formatDate(lastDate, AppSett.dateFormat, AppSett.dateSeparator)
        } else {
            return UtilString.formatDate(inputFirstDate, AppSett.dateFormat, AppSett.dateSeparator) + " - " + UtilString.formatDate(inputLastDate, AppSett.dateFormat, AppSett.dateSeparator)
        }
    }

    /**
     * Resets the object for a new calculation. It stores the period settings and allocates each
     * per-category array at length cat_count.
     */
    fun init(context:Context, cat_count: Int, input_stage: StageType, inp_start_date: Int, inp_final_date: Int, input_spread: Boolean, input_all: Boolean) {
        var i: Int = 0
        stage = input_stage
        inputFirstDate = inp_start_date
        inputLastDate = inp_final_date
        spread = input_spread
        all = input_all
        categoryCount = IntArray(cat_count)
        categoryCostSum = FloatArray(cat_count)
        categoryCostAvm = FloatArray(cat_count)
        categoryCostAvy = FloatArray(cat_count)
        categoryPercentage = IntArray(cat_count)
        categoryOrder = IntArray(cat_count)
        categoryIdExpensesList = arrayOfNulls<MutableList<Int>>(cat_count)
        categoryIdRefillsList = arrayOfNulls<MutableList<Int>>(cat_count)
        allIdExpensesList = ArrayList()
        allIdNonprofitList = ArrayList()
        allIdRefillsList = ArrayList()
        allIdProfitList = ArrayList()
        // The loop runs over the category count from FactoryCategory, not over cat_count, so
        // cat_count must be at least that count or the index goes out of bounds.
        val size = FactoryCategory.getCategories(context).size
        while (i < size) {
            categoryIdExpensesList[i] = ArrayList()
            categoryIdExpensesList[i]!!.clear()
            categoryIdRefillsList[i] = ArrayList()
            categoryIdRefillsList[i]!!.clear()
            i++
        }
    }

    /**
     * Fills categoryOrder with category indexes ranked by ascending percentage. For example,
     * percentages [30,10,20] give [10,20,30] after the first pass and categoryOrder [1,2,0]. The
     * second pass finds no swap and stops.
     */
    fun sortForOrder(context: Context) {
        val order_percentage = IntArray(FactoryCategory.getCategories(context).size)
        var j: Int
        var on_swap: Boolean
        var m: Int
        var tmp: Int
        // Sorting works on a copy, so categoryPercentage stays unchanged. categoryOrder starts as
        // the identity 0..n-1 and is swapped in step with the copy.
        for (i in 0..FactoryCategory.getCategories(context).size - 1) {
            order_percentage[i] = categoryPercentage[i]
            categoryOrder[i] = i
        }
        for (i in 0..FactoryCategory.getCategories(context).size - 1) {
            val last = FactoryCategory.getCategories(context).size - 1
            j = i
            m = i
            on_swap = false
            // A bubble pass from i moves larger values toward the end, and every swap on the copy
            // is repeated on categoryOrder.
            while (j < last) {
                if (order_percentage[j] > order_percentage[j + 1]) {
                    tmp = order_percentage[j]
                    order_percentage[j] = order_percentage[j + 1]
                    order_percentage[j + 1] = tmp
                    tmp = categoryOrder[j]
                    categoryOrder[j] = categoryOrder[j + 1]
                    categoryOrder[j + 1] = tmp
                    on_swap = true
                }
                // m tracks where the smallest value seen in this pass sits.
                if (order_percentage[j] < order_percentage[m]) m = j
                j++
            }
            // A pass with no swap means positions i to the end are already ascending, so the sort
            // is finished.
            if (!on_swap) break
            // The pass minimum is moved to position i, which keeps the front of the array sorted.
            if (m != i) {
                tmp = order_percentage[i]
                order_percentage[i] = order_percentage[m]
                order_percentage[m] = tmp
                tmp = categoryOrder[i]
                categoryOrder[i] = categoryOrder[m]
                categoryOrder[m] = tmp
            }
        }
    }

}
