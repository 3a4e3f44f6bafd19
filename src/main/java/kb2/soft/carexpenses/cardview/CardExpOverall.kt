/*
 * Builds and fills a statistics card that shows expenses, refills and profit as progress bars,
 * followed by a total, trip cost, mileage, volume and daily cost. Each constructor inflates the
 * card into the parent layout after clearing it, binds its views and sets a first title. One
 * constructor takes a card settings item and computes the statistics later; the other takes
 * statistics that are already computed. Callers then call updateView, which runs initView to get
 * the statistics, rebuild the three bar rows, wire their click handlers and add them in size
 * order, and then writes every text and bar. updateVisibility separately switches between the
 * loading spinner and the content.
 */
package kb2.soft.carexpenses.cardview

import android.content.Context
import android.graphics.Color
import android.graphics.LightingColorFilter
import android.graphics.drawable.Drawable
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
import kb2.soft.carexpenses.tool.roundAndConvertToInt
import kotlin.math.abs

class CardExpOverall {

	lateinit var context: Context
	/**
	 * Null until the second constructor sets it or initView computes it; every later use
	 * dereferences it with !!, so it must be non-null by the time updateView runs.
	 */
	private var statExp: DataStatExp? = null

	private var showParamValue = false
	private lateinit var placementView: LinearLayout
	/**
	 * Set to true only by the constructor that receives ready-made statistics, which tells
	 * initView not to recompute them from cardInstance.
	 */
	private var dataInput = false

	private lateinit var tvStatExpCostMil: TextView
	private lateinit var tvStatExpMil: TextView
	private lateinit var tvStatExpCostUnit: TextView
	private lateinit var tvStatExpCostMilUnit: TextView
	private lateinit var tvStatExpMilUnit: TextView
	private lateinit var tvStatExpVolumeUnit: TextView
	private lateinit var tvStatExpCostDay: TextView
	private lateinit var tvStatExpCostDayUnit: TextView
	private lateinit var tvTitle: TextView
	private lateinit var tvTotalTitle: TextView
	private lateinit var tvTotalCost: TextView
	private lateinit var tvStatExpVolume: TextView
	private lateinit var flTotal: FrameLayout
	/**
	 * Holds three rows indexed 0 = expenses, 1 = refills, 2 = profit; the index is fixed
	 * regardless of the order the rows are shown in.
	 */
	private lateinit var statView: Array<View?>
	/**
	 * Marks which rows were added to llCardExpOverAll; updateView fills only rows flagged here.
	 */
	private lateinit var statViewAdded: BooleanArray
	private lateinit var cvCardExpOverAll: CardView
	private lateinit var llCardExpOverAll: LinearLayout
	private lateinit var llCardExpOverAll0: LinearLayout
	private lateinit var llCardExpOverAll1: LinearLayout
	private lateinit var llCardExpOverAll2: LinearLayout
	private lateinit var llCardExpOverAll3: LinearLayout
	private lateinit var pbCardExpOverAll: ProgressBar

	/**
	 * Set only by the first constructor; initView dereferences it with !! whenever dataInput is
	 * false.
	 */
	private var cardInstance: ItemSettCard? = null


	/**
	 * The title comes from the card caption; cardInstance!! throws if a null card is passed.
	 */
	constructor(ctx: Context, parentView: LinearLayout, cardInstance: ItemSettCard?, inputShowParamValue: Boolean) {
		context = ctx
		this.cardInstance = cardInstance
		showParamValue = inputShowParamValue
		placementView = parentView

		// The layout is inflated without a root and then added by hand; removeAllViews first
		// leaves this card as the parent's only child.
		val view = LayoutInflater.from(ctx).inflate(R.layout.fragment_card_stat_exp_overall, null)
		placementView.removeAllViews()
		placementView.addView(view)

		tvStatExpCostMil = view.findViewById(R.id.tvStatExpCostMil)
		tvStatExpMil = view.findViewById(R.id.tvStatExpMil)
		tvStatExpCostUnit = view.findViewById(R.id.tvStatExpCostUnit)
		tvStatExpCostMilUnit = view.findViewById(R.id.tvStatExpCostMilUnit)
		tvStatExpMilUnit = view.findViewById(R.id.tvStatExpMilUnit)
		tvStatExpVolumeUnit = view.findViewById(R.id.tvStatExpVolumeUnit)
		tvStatExpCostDay = view.findViewById(R.id.tvStatExpCostDay)
		tvStatExpCostDayUnit = view.findViewById(R.id.tvStatExpCostDayUnit)
		tvTitle = view.findViewById(R.id.tvTitle)
		tvTotalTitle = view.findViewById(R.id.tvTotalTitle)
		tvTotalCost = view.findViewById(R.id.tvTotalCost)
		tvStatExpVolume = view.findViewById(R.id.tvStatExpVolume)
		flTotal = view.findViewById(R.id.flTotal)
		cvCardExpOverAll = view.findViewById(R.id.cvCardExpOverAll)
		llCardExpOverAll = view.findViewById(R.id.llCardExpOverAll)
		llCardExpOverAll0 = view.findViewById(R.id.llCardExpOverAll0)
		llCardExpOverAll1 = view.findViewById(R.id.llCardExpOverAll1)
		llCardExpOverAll2 = view.findViewById(R.id.llCardExpOverAll2)
		llCardExpOverAll3 = view.findViewById(R.id.llCardExpOverAll3)
		pbCardExpOverAll = view.findViewById(R.id.pbCardExpOverAll)

		// This caption is shown only until updateView replaces the title with the
		// costs/maintenance text.
		val s1 = this.cardInstance!!.getCaption(context)
		tvTitle.text = s1
	}


	/**
	 * The title is "costs" when statExp.all is true, otherwise "maintenance", with the period
	 * title appended in parentheses when showParamValue is set; statExp!! throws if null is
	 * passed.
	 */
	constructor(ctx: Context, parentView: LinearLayout, input_stat: DataStatExp?, input_show_param_value: Boolean) {
		context = ctx
		statExp = input_stat
		showParamValue = input_show_param_value
		placementView = parentView
		dataInput = true

		val view = LayoutInflater.from(ctx).inflate(R.layout.fragment_card_stat_exp_overall, null)
		placementView.removeAllViews()
		placementView.addView(view)

		tvStatExpCostMil = view.findViewById(R.id.tvStatExpCostMil)
		tvStatExpMil = view.findViewById(R.id.tvStatExpMil)
		tvStatExpCostUnit = view.findViewById(R.id.tvStatExpCostUnit)
		tvStatExpCostMilUnit = view.findViewById(R.id.tvStatExpCostMilUnit)
		tvStatExpMilUnit = view.findViewById(R.id.tvStatExpMilUnit)
		tvStatExpVolumeUnit = view.findViewById(R.id.tvStatExpVolumeUnit)
		tvStatExpCostDay = view.findViewById(R.id.tvStatExpCostDay)
		tvStatExpCostDayUnit = view.findViewById(R.id.tvStatExpCostDayUnit)
		tvTitle = view.findViewById(R.id.tvTitle)
		tvTotalTitle = view.findViewById(R.id.tvTotalTitle)
		tvTotalCost = view.findViewById(R.id.tvTotalCost)
		tvStatExpVolume = view.findViewById(R.id.tvStatExpVolume)
		flTotal = view.findViewById(R.id.flTotal)
		cvCardExpOverAll = view.findViewById(R.id.cvCardExpOverAll)
		llCardExpOverAll = view.findViewById(R.id.llCardExpOverAll)
		llCardExpOverAll0 = view.findViewById(R.id.llCardExpOverAll0)
		llCardExpOverAll1 = view.findViewById(R.id.llCardExpOverAll1)
		llCardExpOverAll2 = view.findViewById(R.id.llCardExpOverAll2)
		llCardExpOverAll3 = view.findViewById(R.id.llCardExpOverAll3)
		pbCardExpOverAll = view.findViewById(R.id.pbCardExpOverAll)

		val s0 = if(statExp!!.all) context.resources.getString(R.string.costs) else context.resources.getString(R.string.maintenance)
		val s00 = if(showParamValue) " (" + statExp!!.getPeriodTitle(context) + ")" else ""

		val s1 = s0 + s00
		tvTitle.text = s1
	}





	/**
	 * Must run before the bars are filled, and updateView calls it each time, so the rows are
	 * rebuilt on every update.
	 */
	private fun initView() {

		if(!dataInput) {
			// Recomputes the statistics from the card settings: the stage type from param, the
			// start and final dates, the spread flag and the all-or-stated flag.
			statExp = AddData.calcExp.getStageData(context,
				StageType.ALL.forValue(cardInstance!!.param), cardInstance!!.startDate, cardInstance!!.finalDate,
				cardInstance!!.getExpIsSpreaded(), cardInstance!!.getExpIsAllOrOnlyStated())
		}

		tvStatExpCostUnit.text = AppSett.unitCurrency
		tvStatExpCostMilUnit.text = AppSett.unitTripCost

		tvStatExpMilUnit.text = AppSett.unitMileage
		tvStatExpVolumeUnit.text = AppSett.unitVolume
		tvStatExpCostDayUnit.text = AppSett.unitCostDay

		// Removes the rows from the previous call, so repeated updates don't stack duplicate rows
		// in the layout.
		if (::statView.isInitialized) {
			for (old in statView) llCardExpOverAll.removeView(old)
		}
		statView = arrayOfNulls(3)
		statViewAdded = BooleanArray(3)
		for (idx in 0..2) {
			statView[idx] = LayoutInflater.from(context).inflate(R.layout.layout_progress, null)
			statViewAdded[idx] = false
			// Stores the row index under a key equal to the view's own id; the click handlers read
			// it back with the same key and pass it to FactoryCategory.setEditingTask.
			statView[idx]!!.setTag(statView[idx]!!.id, idx)
		}

		// Tapping the expenses row clears any pending action, passes only the non-profit expense
		// ids and no refills, sets the editing task from the row index, and sets the title and the
		// period dates as subtitle before running action 14.
		statView[0]!!.setOnClickListener { view ->
			AddData.clearAction()

			AddData.indexesExpenses = statExp!!.allIdNonprofitList.toMutableList().toList()
			AddData.indexesRefills = emptyList()

			FactoryCategory.setEditingTask(view.getTag(view.id) as Int)
			FactoryCategory.getItem(context).title = context.resources.getString(R.string.expenses)
			FactoryCategory.getItem(context).subTitle = statExp!!.getPeriodDates()

			AddData.doAction(context, 14, 0)
		}

		// Same flow as the expenses row, but it passes only the refill ids and no expense ids.
		statView[1]!!.setOnClickListener { view ->
			AddData.clearAction()

			AddData.indexesExpenses = emptyList()
			AddData.indexesRefills = statExp!!.allIdRefillsList.toMutableList().toList()

			FactoryCategory.setEditingTask(view.getTag(view.id) as Int)
			FactoryCategory.getItem(context).title = context.resources.getString(R.string.refills)
			FactoryCategory.getItem(context).subTitle = statExp!!.getPeriodDates()

			AddData.doAction(context, 14, 0)
		}

		// Same flow again, passing only the profit expense ids.
		statView[2]!!.setOnClickListener { view ->
			AddData.clearAction()

			AddData.indexesExpenses = statExp!!.allIdProfitList.toMutableList().toList()
			AddData.indexesRefills = emptyList()

			FactoryCategory.setEditingTask(view.getTag(view.id) as Int)
			FactoryCategory.getItem(context).title = context.resources.getString(R.string.profit)
			FactoryCategory.getItem(context).subTitle = statExp!!.getPeriodDates()

			AddData.doAction(context, 14, 0)
		}

		// order the bars (expenses, refills, profit) by their cost amounts
		val order = intArrayOf(0, 1, 2)
		// The five checks run in order and a later match overwrites an earlier one, while 0,1,2
		// stays when none match; profit is compared by absolute value. Example: expenses 100,
		// refills 300, profit -50 matches only the second check, giving refills, expenses, profit.
		// With all three equal to 100, the second and fourth checks both match, so the fourth wins
		// and the order is profit, refills, expenses.
		if((statExp!!.costTotalExpenses >= statExp!!.costRefills)&&(statExp!!.costRefills < abs(statExp!!.costProfit))) {
			order[0] = 0;
			order[1] = 2;
			order[2] = 1
		}
		if((statExp!!.costRefills >= statExp!!.costTotalExpenses)&&(statExp!!.costTotalExpenses >= abs(statExp!!.costProfit))) {
			order[0] = 1;
			order[1] = 0;
			order[2] = 2
		}
		if((statExp!!.costRefills >= statExp!!.costTotalExpenses)&&(statExp!!.costTotalExpenses < abs(statExp!!.costProfit))) {
			order[0] = 1;
			order[1] = 2;
			order[2] = 0
		}
		if((abs(statExp!!.costProfit) >= statExp!!.costRefills)&&(statExp!!.costRefills >= statExp!!.costTotalExpenses)) {
			order[0] = 2;
			order[1] = 1;
			order[2] = 0
		}
		if((abs(statExp!!.costProfit) >= statExp!!.costRefills)&&(statExp!!.costRefills < statExp!!.costTotalExpenses)) {
			order[0] = 2;
			order[1] = 0;
			order[2] = 1
		}

		// Rows are added in the computed order, and the flags are set by row index so updateView
		// can find them.
		for(idx in 0..2) {
			llCardExpOverAll.addView(statView[order[idx]])
			statViewAdded[order[idx]] = true
		}

		// Tapping the card outside the rows passes all expense ids and all refill ids and uses an
		// adding task instead of an editing task, with the overall-stats title and the period.
		cvCardExpOverAll.setOnClickListener { view ->
			AddData.clearAction()
			AddData.indexesExpenses = statExp!!.allIdExpensesList.toMutableList().toList()
			AddData.indexesRefills = statExp!!.allIdRefillsList.toMutableList().toList()

			FactoryCategory.setAddingTask()
			FactoryCategory.getItem(context).title = context.resources.getString(R.string.overall_stats) + " (" + statExp!!.getPeriodTitle(context) + ")"
			FactoryCategory.getItem(context).subTitle = statExp!!.getPeriodDates()

			AddData.doAction(context, 14, 0)
		}
	}


	/**
	 * Only the spinner, the currency unit, the total block and the four fixed rows are toggled;
	 * the bar rows in llCardExpOverAll keep their own visibility.
	 */
	fun updateVisibility(full_view: Boolean) {
		if(full_view) {
			pbCardExpOverAll.visibility = View.GONE
			tvStatExpCostUnit.visibility = View.VISIBLE
			flTotal.visibility = View.VISIBLE
			llCardExpOverAll0.visibility = View.VISIBLE
			llCardExpOverAll1.visibility = View.VISIBLE
			llCardExpOverAll2.visibility = View.VISIBLE
			llCardExpOverAll3.visibility = View.VISIBLE
		}
		else {
			pbCardExpOverAll.visibility = View.VISIBLE
			tvStatExpCostUnit.visibility = View.GONE
			flTotal.visibility = View.GONE
			llCardExpOverAll0.visibility = View.GONE
			llCardExpOverAll1.visibility = View.GONE
			llCardExpOverAll2.visibility = View.GONE
			llCardExpOverAll3.visibility = View.GONE
		}
	}


	/**
	 * Fills the card: it calls initView, rewrites the title the same way as the second constructor
	 * (replacing the caption from the first), then writes the captions, bars, total and per-unit
	 * values.
	 */
	fun updateView() {

		initView()

		val s0 = if(statExp!!.all) context.resources.getString(R.string.costs) else context.resources.getString(R.string.maintenance)
		val s00= if(showParamValue) (" (" + statExp!!.getPeriodTitle(context) + ")") else ""
		val s1 = s0 + s00
		tvTitle.text = s1

		val progress_names = arrayOfNulls<String>(3)
		// Each caption is the name followed by a count in parentheses. For the AVERAGE_MONTH and
		// AVERAGE_YEAR stages, the count is the matching average with a "≈ " prefix; otherwise it
		// is the plain count.
		progress_names[0] = context.resources.getString((R.string.expenses)) + " (" + ( if(statExp!!.stage == StageType.AVERAGE_MONTH) "≈ " else if(statExp!!.stage == StageType.AVERAGE_YEAR) "≈ " else "" ) + ( if(statExp!!.stage == StageType.AVERAGE_MONTH) statExp!!.countExpensesAverageMonth else ( if(statExp!!.stage == StageType.AVERAGE_YEAR) statExp!!.countExpensesAverageYear else statExp!!.countExpenses) ) +")"
		progress_names[1] = context.resources.getString((R.string.refills)) + " (" + ( if(statExp!!.stage == StageType.AVERAGE_MONTH) "≈ " else if(statExp!!.stage == StageType.AVERAGE_YEAR) "≈ " else "" ) + ( if(statExp!!.stage == StageType.AVERAGE_MONTH) statExp!!.countRefillsAverageMonth else ( if(statExp!!.stage == StageType.AVERAGE_YEAR) statExp!!.countRefillsAverageYear else statExp!!.countRefills ) )+")"
		progress_names[2] = context.resources.getString((R.string.profit)) + " (" +( if(statExp!!.stage == StageType.AVERAGE_MONTH) "≈ " else if(statExp!!.stage == StageType.AVERAGE_YEAR) "≈ " else "" ) + ( if(statExp!!.stage == StageType.AVERAGE_MONTH) statExp!!.countProfitsAverageMonth else ( if(statExp!!.stage == StageType.AVERAGE_YEAR) statExp!!.countProfitsAverageYear else statExp!!.countProfits ) )+")"
		// Profit is stored negated here; the amount shown below is this value multiplied by
		// AppSett.profitIsPositive.
		val progress_values = floatArrayOf(statExp!!.costTotalExpenses, statExp!!.costRefills, -1.0f * statExp!!.costProfit)
		// maxval is the largest of expenses, refills and absolute profit, and each bar is a
		// percentage of it. Example: expenses 200, refills 50, profit -100 gives maxval 200 and
		// bars of 100, 25 and 50. When all three are zero, each quotient is 0/0, which is NaN in
		// float arithmetic.
		var maxval = statExp!!.costTotalExpenses
		if (statExp!!.costRefills > maxval)
			maxval = statExp!!.costRefills

		if (abs(statExp!!.costProfit) > maxval)
			maxval = abs(statExp!!.costProfit)

		val progress_values_int = intArrayOf(0, 0, 0)
		progress_values_int[0] = roundAndConvertToInt(100.0f * statExp!!.costTotalExpenses / maxval)
		progress_values_int[1] = roundAndConvertToInt(100.0f * statExp!!.costRefills / maxval)
		progress_values_int[2] = roundAndConvertToInt(100.0f * abs(statExp!!.costProfit) / maxval)

		val colors = intArrayOf(context.resources.getColor(R.color.color_exp), context.resources.getColor(R.color.color_fuel), context.resources.getColor(R.color.color_profit))

		// A row is shown when its amount is non-zero, or when its amount is zero but its plain
		// (non-averaged) count is non-zero; otherwise it is hidden.
		val isLayoutVisible = booleanArrayOf(
			(if (progress_values[0] == 0f) (statExp!!.countExpenses != 0) else true),
			(if (progress_values[1] == 0f) (statExp!!.countRefills != 0) else true),
			(if (progress_values[2] == 0f) (statExp!!.countProfits != 0) else true))

		// Rows that were not added are skipped, and shown rows get their caption, formatted
		// amount, percentage and colour.
		for(idx in 0..2) {
			if(statViewAdded[idx]) {
				if (isLayoutVisible[idx]) {
					statView[idx]!!.visibility = View.VISIBLE

					val statViewCaption: TextView = statView[idx]!!.findViewById(R.id.tvCaption)
					val statViewValue: TextView = statView[idx]!!.findViewById(R.id.tvValue)
					val statViewBar: ProgressBar = statView[idx]!!.findViewById(R.id.pbProgress)

					statViewCaption.text = progress_names[idx]
					statViewValue.text = UtilFormat.getAsMoney(AppSett.profitIsPositive * progress_values[idx])
					statViewBar.progress = progress_values_int[idx]

					val progressDrawable: Drawable = statViewBar.progressDrawable
					// A LightingColorFilter with a black multiplier zeroes the drawable's own
					// colour and adds the category colour, so the bar shows that colour, with the
					// card bar alpha applied on top.
					progressDrawable.colorFilter = LightingColorFilter(Color.BLACK, colors[idx])
					progressDrawable.alpha = AppConst.colorAlphaCardBar
				} else {
					statView[idx]!!.visibility = View.GONE
				}
			}
		}

		// The total block is made visible here even if updateVisibility(false) hid it earlier.
		flTotal.visibility = View.VISIBLE

		// The total uses the same sign factor as the bar amounts.
		tvTotalCost.text = UtilFormat.getAsMoney(AppSett.profitIsPositive * statExp!!.costTotal)

		// The total's count follows the same rule as the row captions: the average count with "≈ "
		// for average stages, otherwise countTotal.
		val s_title = context.resources.getString(R.string.total) + " (" + (if(statExp!!.stage == StageType.AVERAGE_MONTH || statExp!!.stage == StageType.AVERAGE_YEAR) "≈ " else "") + ( if(statExp!!.stage == StageType.AVERAGE_MONTH) statExp!!.countTotalAverageMonth else ( if(statExp!!.stage == StageType.AVERAGE_YEAR) statExp!!.countTotalAverageYear else statExp!!.countTotal ) ) +")"
		tvTotalTitle.text = s_title


		// Trip cost is scaled by both the sign factor and the trip cost coefficient from the
		// settings; the daily cost below uses only the sign factor.
		val coef = AppSett.profitIsPositive * AppSett.calcTripCostCoefficient
		tvStatExpCostMil.text = UtilFormat.getAsMoney(coef * statExp!!.tripCost)

		// Mileage always gets the "≈ " prefix, whatever the stage; volume is formatted as a plain
		// number.
		tvStatExpMil.text = ("≈ " + UtilFormat.getAsMileage(statExp!!.mileage))
		tvStatExpVolume.text = UtilFormat.getAsDigit(statExp!!.volume)
		tvStatExpCostDay.text = UtilFormat.getAsMoney(AppSett.profitIsPositive * statExp!!.dayCost)
	}


}
