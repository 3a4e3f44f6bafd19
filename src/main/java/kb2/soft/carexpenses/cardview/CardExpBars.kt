/*
 * Renders a card of per-category expense bars into a host LinearLayout, replacing whatever the
 * host held. A constructor inflates the card and sets a first title, either from statistics passed
 * in or from a card setting. updateView then gets the statistics, computing them from the card
 * setting's parameter and date range when none were passed in. It rebuilds one progress row per
 * category and fills in captions, amounts, bar lengths and colours. Clicks on a row or on the card
 * store expense and refill id lists in AddData and a task in FactoryCategory, then call
 * AddData.doAction.
 */
package kb2.soft.carexpenses.cardview

import android.content.Context
import android.graphics.LightingColorFilter
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.cardview.widget.CardView

import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.common.AddData
import kb2.soft.carexpenses.common.AppConst
import kb2.soft.carexpenses.common.AppSett
import kb2.soft.carexpenses.common.exp.StageType
import kb2.soft.carexpenses.obj.DataStatExp
import kb2.soft.carexpenses.obj.category.FactoryCategory
import kb2.soft.carexpenses.obj.sett.ItemSettCard
import kb2.soft.carexpenses.tool.UtilFormat

class CardExpBars {

    /**
     * Stays null until updateView computes it when the card-setting constructor was used. Every
     * click handler dereferences it with !!.
     */
    private var statExp: DataStatExp? = null
    private var cardInstance: ItemSettCard? = null

    /**
     * Holds one row view per category, indexed by category position. It is replaced on every
     * updateView, so its length follows the current category count.
     */
    private lateinit var statView: Array<View?>
    /**
     * When true, the period title is appended in parentheses to the card title.
     */
    private var showParamValue = false

    lateinit var context: Context
    private lateinit var placementView: LinearLayout
    private lateinit var llCardExpBars: LinearLayout
    /**
     * Marks which rows in statView were attached to llCardExpBars. Only marked rows are filled in,
     * and rows are attached only when statExp is non-null.
     */
    private lateinit var statViewAdded: BooleanArray

    private lateinit var tvTitle: TextView
    private lateinit var cvCardExpBar: CardView

    private lateinit var tvHomeTotalCostThisMonthUnit: TextView
    private lateinit var flTotal: FrameLayout
    private lateinit var tvTotalCost: TextView
    private lateinit var pbCardExpBars: ProgressBar
    /**
     * Set only by the statistics constructor. It tells updateView to keep the given statExp
     * instead of recomputing it from cardInstance.
     */
    private var dataInput = false

    /**
     * statExp must be non-null when inputShowParamValue is true, because the title reads its
     * period title with !!.
     */
    constructor(ctx: Context, parentView: LinearLayout, input_stat: DataStatExp?, inputShowParamValue: Boolean) {

        context = ctx
        statExp = input_stat
        showParamValue = inputShowParamValue
        placementView = parentView
        dataInput = true

        val view = LayoutInflater.from(context).inflate(R.layout.fragment_card_stat_exp_bars, null)
        view.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        // Clearing the host first means each host shows a single card, however many times a
        // CardExpBars is built on it.
        placementView.removeAllViews()
        placementView.addView(view)

        tvTitle = placementView.findViewById(R.id.tvTitle)

        tvTotalCost = placementView.findViewById(R.id.tvTotalCost)
        tvHomeTotalCostThisMonthUnit = placementView.findViewById(R.id.tvHomeTotalCostThisMonthUnit)

        flTotal = placementView.findViewById(R.id.flTotal)

        llCardExpBars = placementView.findViewById(R.id.llCardExpBars)
        cvCardExpBar = placementView.findViewById(R.id.cvCardExpBar)

        pbCardExpBars = placementView.findViewById(R.id.pbCardExpBars)

        var periodTitle = ""
        if (inputShowParamValue) {
            periodTitle = " (" + statExp!!.getPeriodTitle(ctx) + ")"
        }
        val title = context.resources.getString(R.string.overall_stats) + periodTitle
        tvTitle.text = title

    }

    /**
     * cardInstance must be non-null, since the title comes from its caption. updateView also reads
     * its parameter and dates to compute the statistics.
     */
    constructor(ctx: Context, parentView: LinearLayout, cardInstance: ItemSettCard?, inputShowParamValue: Boolean) {

        context = ctx
        this.cardInstance = cardInstance
        showParamValue = inputShowParamValue
        placementView = parentView

        val view = LayoutInflater.from(context).inflate(R.layout.fragment_card_stat_exp_bars, null)
        placementView.removeAllViews()
        placementView.addView(view)

        tvTitle = placementView.findViewById(R.id.tvTitle)

        tvTotalCost = placementView.findViewById(R.id.tvTotalCost)
        tvHomeTotalCostThisMonthUnit = placementView.findViewById(R.id.tvHomeTotalCostThisMonthUnit)

        flTotal = placementView.findViewById(R.id.flTotal)

        llCardExpBars = placementView.findViewById(R.id.llCardExpBars)
        cvCardExpBar = placementView.findViewById(R.id.cvCardExpBar)

        pbCardExpBars = placementView.findViewById(R.id.pbCardExpBars)

        val title = this.cardInstance!!.getCaption(context)
        tvTitle.text = title
    }

    /**
     * False shows the loading bar and hides the currency unit and the total. updateView later sets
     * flTotal's visibility again whenever statExp is non-null, overriding this choice.
     */
    fun updateVisibility(fullView: Boolean) {

        if (fullView) {
            pbCardExpBars.visibility = View.GONE
            tvHomeTotalCostThisMonthUnit.visibility = View.VISIBLE
            flTotal.visibility = View.VISIBLE
        } else {
            pbCardExpBars.visibility = View.VISIBLE
            tvHomeTotalCostThisMonthUnit.visibility = View.GONE
            flTotal.visibility = View.GONE
        }

    }

    fun updateView() {

        if (!dataInput) {
            // Recomputes the statistics on each call from the card setting's stage type, start and
            // final dates, and its spread and all-or-stated flags.
            statExp = AddData.calcExp.getStageData(context, StageType.ALL.forValue(cardInstance!!.param), cardInstance!!.startDate, cardInstance!!.finalDate, cardInstance!!.getExpIsSpreaded(), cardInstance!!.getExpIsAllOrOnlyStated())
        }

        // Detaches the rows from any earlier call, so repeated updates do not stack duplicate
        // bars.
        if (::statView.isInitialized) {
            for (old in statView) llCardExpBars.removeView(old)
        }
        statView = arrayOfNulls(FactoryCategory.getCategories(context).size)
        statViewAdded = BooleanArray(FactoryCategory.getCategories(context).size)

        for (i in 0 until FactoryCategory.getCategories(context).size) {

            statView[i] = LayoutInflater.from(context).inflate(R.layout.layout_progress, null)
            statViewAdded[i] = false
            // the category index is stored under the view's own id
            statView[i]!!.setTag(statView[i]!!.id, i)
            // A row click copies that category's expense and refill ids into AddData. It opens the
            // editing task for that category, with the period dates as subtitle.
            statView[i]!!.setOnClickListener(View.OnClickListener { v ->

                AddData.clearAction()

                AddData.indexesExpenses = statExp!!.categoryIdExpensesList[v.getTag(v.id) as Int]!!.toList()
                AddData.indexesRefills = statExp!!.categoryIdRefillsList[v.getTag(v.id) as Int]!!.toList()

                val tag = v.getTag(v.id) as Int
                if (tag < FactoryCategory.getCategories(context).size) {

                    val id = FactoryCategory.getCategories(context)[tag].id

                    FactoryCategory.setEditingTask(id)
                    FactoryCategory.getItem(context).subTitle = statExp!!.getPeriodDates()
                    AddData.doAction(context, 14, 0)

                }
            })

        }

        if (null != statExp) {

            val size = FactoryCategory.getCategories(context).size
            for (k in 0 until size) {
                // Walks categoryOrder from its end. With three categories, k = 0, 1, 2 reads
                // entries 2, 1, 0, so rows appear in reverse of that order.
                val i = statExp!!.categoryOrder[FactoryCategory.getCategories(context).size - 1 - k]
                llCardExpBars.addView(statView[i])
                statViewAdded[i] = true
            }
        }

        tvHomeTotalCostThisMonthUnit.text = AppSett.unitCurrency
        // This handler reads an Int tag stored under the list's own id. When no such tag exists,
        // it returns before touching FactoryCategory or calling doAction.
        llCardExpBars.setOnClickListener(View.OnClickListener { v ->

            AddData.clearAction()

            AddData.indexesExpenses = statExp!!.allIdExpensesList
            AddData.indexesRefills = statExp!!.allIdRefillsList

            val tag = v.getTag(v.id) as? Int ?: return@OnClickListener
            if (tag < FactoryCategory.getCategories(context).size) {

                val id = FactoryCategory.getCategories(context)[tag].id

                FactoryCategory.setEditingTask(id)
                val title = if (statExp!!.spread) context.resources.getString(R.string.maintenance) else context.resources.getString(R.string.costs)
                FactoryCategory.getItem(context).title = title + " (" + statExp!!.getPeriodTitle(context) + ")"
                FactoryCategory.getItem(context).subTitle = statExp!!.getPeriodDates()
                AddData.doAction(context, 14, 0)

            }
        })


        // A card click passes the ids of all expenses and refills. It opens the adding task titled
        // with the overall stats and the period.
        cvCardExpBar.setOnClickListener {

            AddData.clearAction()

            AddData.indexesExpenses = statExp!!.allIdExpensesList.toList()
            AddData.indexesRefills = statExp!!.allIdRefillsList.toList()

            FactoryCategory.setAddingTask()

            val title = context.resources.getString(R.string.overall_stats) + " (" + statExp!!.getPeriodTitle(context) + ")"
            FactoryCategory.getItem(context).title = title
            FactoryCategory.getItem(context).subTitle = statExp!!.getPeriodDates()

            AddData.doAction(context, 14, 0)
        }

        if (null != statExp) {

            // Replaces the constructor's title with a maintenance or costs label, chosen by
            // statExp.spread.
            val title = (if (statExp!!.spread) context.resources.getString(R.string.maintenance) else context.resources.getString(R.string.costs)) + if (showParamValue) " (" + statExp!!.getPeriodTitle(context) + ")" else ""
            tvTitle.text = title

            // Counts only the categories with a non-zero sum. That count decides whether the total
            // is shown.
            var catCount = 0
            for (i in 0 until FactoryCategory.getCategories(context).size) {

                if (statViewAdded[i]) {

                    // A category whose cost sum is exactly zero is hidden but stays attached to
                    // llCardExpBars.
                    if (statExp!!.categoryCostSum[i] == 0f) {
                        statView[i]!!.visibility = View.GONE
                    } else {

                        catCount++
                        statView[i]!!.visibility = View.VISIBLE
                        val tvCaption = statView[i]!!.findViewById<TextView>(R.id.tvCaption)
                        val tvValue = statView[i]!!.findViewById<TextView>(R.id.tvValue)
                        val pbProgress = statView[i]!!.findViewById<ProgressBar>(R.id.pbProgress)

                        // Fuel-including categories also show the statistics' volume with its
                        // unit.
                        if (FactoryCategory.getCategories(context)[i].fuelIncludes == 1) {
                            tvCaption?.text = FactoryCategory.getCategories(context)[i].title + " (" + UtilFormat.getWithVolumeUnit(statExp!!.volume) + ")"
                        } else {
                            tvCaption?.text = FactoryCategory.getCategories(context)[i].title
                        }

                        // The amount is multiplied by AppSett.profitIsPositive before money
                        // formatting. The total below is handled the same way.
                        val `val` = AppSett.profitIsPositive * statExp!!.categoryCostSum[i]
                        tvValue?.text = UtilFormat.getAsMoney(`val`)

                        pbProgress!!.progress = statExp!!.categoryPercentage[i]

                        val mDrawableName = pbProgress.progressDrawable
                        // The multiply colour's RGB is zero, so the bar's own colour is dropped
                        // and replaced by the category's colour from AppConst.colorList.
                        mDrawableName.colorFilter = LightingColorFilter(0xFF000000.toInt(), AppConst.colorList[FactoryCategory.getCategories(context)[i].colorCode])
                        mDrawableName.alpha = AppConst.colorAlphaCardBar

                    }
                }
            }

            // The total is hidden only when exactly one category is shown, since it would repeat
            // that row's amount. With zero or several shown categories, for example 0 or 3, the
            // total frame is made visible.
            if (catCount != 1) {
                flTotal.visibility = View.VISIBLE
                tvTotalCost.text = UtilFormat.getAsMoney(AppSett.profitIsPositive * statExp!!.costTotal)
            } else {
                flTotal.visibility = View.GONE
            }
        }
    }
}
