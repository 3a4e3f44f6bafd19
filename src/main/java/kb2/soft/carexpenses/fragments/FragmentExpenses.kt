/*
 * Lists the current vehicle's expense and refill records for one of several list places, and lets
 * the user inspect totals, edit, delete or copy them. doItems fills items according to place, and
 * for the part and pattern sublists it also stores samePatPartId on each record. onClickInfo later
 * reads samePatPartId to decide which cost entries to sum. Clicks branch on itemModificator, where
 * 0 means an expense and any other value a refill, and they route to the matching factory and
 * doAction codes. Any return to onActivityResult reloads the list through refresh(false).
 */
package kb2.soft.carexpenses.fragments

import android.app.AlertDialog
import android.content.Intent
import android.util.Log
import android.view.WindowManager
import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.common.AddData
import kb2.soft.carexpenses.common.AppSett
import kb2.soft.carexpenses.common.exp.StageType
import kb2.soft.carexpenses.dialog.DialogSort
import kb2.soft.carexpenses.obj.expense.FactoryExpense
import kb2.soft.carexpenses.obj.expense.ItemExpense
import kb2.soft.carexpenses.obj.menu.Place
import kb2.soft.carexpenses.obj.part.FactoryPart
import kb2.soft.carexpenses.obj.pattern.FactoryPattern
import kb2.soft.carexpenses.obj.refill.FactoryRefill
import kb2.soft.carexpenses.obj.vehicle.FactoryVehicle
import kb2.soft.carexpenses.tool.UtilFormat

@Suppress("DEPRECATION")
class FragmentExpenses: FragmentItems() {
    override fun getDialogSort(): DialogSort? = null

    override fun getFragmentName() = "FragmentExpenses"
    /**
     * Only F_MENU_EXPENSES_PROFIT gets the profits title. Every other place, the sublists
     * included, shows the expenses title.
     */
    override fun getFragmentTitle(): String =
        if (place == Place.F_MENU_EXPENSES_PROFIT) {
            resources.getText(R.string.profits) as String
        } else {
            resources.getText(R.string.expenses) as String
        }

    /**
     * Totals part and work costs over the records now in items and shows them in a full-width
     * dialog. For example, with a factor of 1 and two whole expenses of part 10 / work 5 and part
     * 20 / work 0, the dialog shows part 30, work 5 and total 35.
     */
    override fun onClickInfo() {
        val count = items.size
        var totalCostPart = 0f
        var totalCostWork = 0f
        var findPatPart: Boolean
        // Every amount added below is multiplied by this setting, so the sign of each total
        // follows it.
        val factorProfit = AppSett.profitIsPositive
        for (i in 0 until count) {
            val expense = items[i] as ItemExpense
            val idPatPart = expense.samePatPartId

            // samePatPartId chooses what is summed: 0 takes the whole expense (except in the pattern
            // sublist, where 0 is expPatList[0]), 1 to 99 is an index into expPatList, and 100 or
            // more is 100 plus an index into expPartList. For example, 103 sums only expPartList[3].
            if (idPatPart == 0 && place != Place.F_SUB_EXPENSES_AT_PAT) {
                totalCostPart += factorProfit * expense.totalCostPart
                totalCostWork += factorProfit * expense.totalCostWork
            } else {
                // Set once a pattern entry has been summed, so the part branch below is skipped
                // for that record.
                findPatPart = false
                if (idPatPart < 100){
                    if (idPatPart <= expense.expPatList.size){
                        // счец по паттерну
                        totalCostPart += factorProfit * expense.expPatList[idPatPart].costPart
                        totalCostWork += factorProfit * expense.expPatList[idPatPart].costWork
                        findPatPart = true
                    }
                }
                // The part branch is reached only for values of 100 and up, since smaller values
                // end in the pattern branch.
                if (!findPatPart){
                    if (idPatPart >= 100){
                        // счет по детали
                        val index = idPatPart - 100
                        if (index <= expense.expPartList.size){
                            totalCostPart += factorProfit * expense.expPartList[index].costPart
                            totalCostWork += factorProfit * expense.expPartList[index].costWork
                        }
                    }
                }
            }
        }

        // Total cost is the two running sums added together; none of the three is rounded here.
        val totalCost = totalCostPart + totalCostWork
        val title = StringBuilder()
        title.append(resources.getString(R.string.count_records_total))
                .append(" - ")
                .append(items.size)
                .append("  ")
                .append(resources.getString(R.string.unit_pcs))
                .append("\r\n")
        // Each cost line is appended only when it is nonzero. An empty list, or one whose costs
        // cancel to zero, shows just the record count line.
        if (totalCost != 0f) {
            title.append("\r\n").append(resources.getString(R.string.cost_total)).append(" = ").append(UtilFormat.getWithCurrency(totalCost))
        }
        if (totalCostPart != 0f) {
            title.append("\r\n").append(resources.getString(R.string.exp_part_costpart)).append(" = ").append(UtilFormat.getWithCurrency(totalCostPart))
        }
        if (totalCostWork != 0f) {
            title.append("\r\n").append(resources.getString(R.string.exp_part_costwork)).append(" = ").append(UtilFormat.getWithCurrency(totalCostWork))
        }
        // The dialog is shown first and its window is resized afterwards. The attributes are
        // copied from the live window, so only width and height change, and the dialog spans the
        // screen width.
        val alertDialog = AlertDialog.Builder(activity)
                .setMessage(title)
                .setPositiveButton(R.string.ok) { _, _ -> }
                .show()
        val attributes = WindowManager.LayoutParams()
        attributes.copyFrom(alertDialog.window!!.attributes)
        attributes.width = WindowManager.LayoutParams.MATCH_PARENT
        attributes.height = WindowManager.LayoutParams.WRAP_CONTENT
        alertDialog.window!!.attributes = attributes
    }

    /**
     * A single add button is requested only in the pattern sublist, and its click goes to the base
     * onAddExpensesClick.
     */
    override fun needSingleFAB(): Boolean {
        return place == Place.F_SUB_EXPENSES_AT_PAT
    }

    override fun existCopyItem(): Boolean {
        return true
    }

    override fun needRecordsFAB(): Boolean {
        return true
    }

    override fun onAddSingleClick(){
        super.onAddExpensesClick()
    }

    /**
     * Request and result codes are ignored, so every return from a started activity reloads the
     * list without further checks.
     */
    @Deprecated("Deprecated in Java", ReplaceWith("refresh(false)"))
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        refresh(false)
    }

    /**
     * Appends the records that suit the current place to items. Each branch loads from a factory
     * for the current vehicle and then applies its own test. Places not listed add nothing.
     */
    override fun doItems() {
        Log.i("Fragments Expenses", "doItems started]")

        // fill items according place
        when (place) {
            Place.F_SUB_EXPENSES_AT_HOME, Place.F_MENU_EXPENSES_NONPROFIT, Place.F_MENU_EXPENSES_PROFIT ->
                for (expense in if (filter.dateFilterType == StageType.ALL) {
                    FactoryExpense.getWithRefill(requireContext(), FactoryVehicle.getCurrentVeh(requireContext()).id, false)
                } else {
                    FactoryExpense.getWithRefill(requireContext(), FactoryVehicle.getCurrentVeh(requireContext()).id,
                        filter.dateFilterStartDate, filter.dateFilterFinalDate, false)
                }) {
                    var ok = false
                    // In these three places, a record with an empty expPatList stays excluded
                    // whatever its type.
                    if (expense.expPatList.size > 0) {
                        ok = when (place) {
                            Place.F_SUB_EXPENSES_AT_HOME -> true
                            // A record counts as non-profit if any of its pattern entries has
                            // expenseType 1. A record mixing types 0 and 1 therefore appears in
                            // both the profit and non-profit menus.
                            Place.F_MENU_EXPENSES_NONPROFIT -> {
                                var nonProfitIsPresent = false
                                for (expPat in expense.expPatList) {
                                    val pattern = expPat.pattern
                                    if (pattern!!.expenseType == 1) {
                                        nonProfitIsPresent = true
                                        break
                                    }
                                }
                                nonProfitIsPresent
                            }
                            Place.F_MENU_EXPENSES_PROFIT -> {
                                var profitIsPresent = false
                                for (expPat in expense.expPatList) {
                                    val pattern = expPat.pattern
                                    if (pattern!!.expenseType == 0) {
                                        profitIsPresent = true
                                        break
                                    }
                                }
                                profitIsPresent
                            }
                            else -> false
                        }
                    }
                    if (ok) {
                        // The category filter looks only at the first pattern entry's category, so
                        // later entries of other categories do not affect inclusion.
                        if (expense.expPatList.size > 0) {
                            val categoryId = expense.expPatList[0].pattern!!.category!!.id
                            ok = filter.checkFilterIncludesValue(categoryId)
                        }
                    }
                    if (ok){
                        items.add(expense)
                    }
                }
            // Keeps only records listed in AddData. Expenses (modificator 0) are matched against
            // indexesExpenses and refills (modificator 1) against indexesRefills, so an id is
            // never checked against the other kind's list.
            Place.F_SUB_EXPENSES_AT_STAT -> for (expense in if (filter.dateFilterType == StageType.ALL) {
                FactoryExpense.getWithRefill(requireContext(), FactoryVehicle.getCurrentVeh(requireContext()).id, false)
            } else {
                FactoryExpense.getWithRefill(requireContext(), FactoryVehicle.getCurrentVeh(requireContext()).id,
                    filter.dateFilterStartDate, filter.dateFilterFinalDate, false)
            }) {
                var ok = false
                for (i in 0 until AddData.indexesExpenses.size) {
                    if (expense.itemModificator == 0 && expense.id == AddData.indexesExpenses[i]) {
                        ok = true
                    }
                }
                for (i in 0 until AddData.indexesRefills.size) {
                    if (expense.itemModificator == 1 && expense.id == AddData.indexesRefills[i]) {
                        ok = true
                    }
                }
                if (ok){
                    items.add(expense)
                }
            }
            // Loads the vehicle's expenses that contain the selected part, newest first by date
            // and then mileage. Each record's samePatPartId becomes 100 plus the index of the
            // matching part entry, so a match at expPartList[2] gives 102. If several entries
            // match, the last one wins.
            Place.F_SUB_EXPENSES_AT_PART -> {
                val qtel2 = arrayOf(FactoryVehicle.getCurrentVeh(requireContext()).id.toString(), FactoryPart.getItem(requireActivity()).id.toString())
                for (expense in FactoryExpense.getWithPatFromExpPatFromExpPart(requireContext(), "-date,-mileage",
                           "e.vehicle =? AND epr.id_part =? ", qtel2, true)) {
                    for (i in 0 until expense.expPartList.size) {
                        if (expense.expPartList[i].idPart == FactoryPart.getItem(requireActivity()).id) {
                            expense.samePatPartId = i + 100
                        }
                    }
                    // Here the date filter is applied after loading, per record, rather than in
                    // the query.
                    if (filter.checkFilterIncludesDates(expense.date)) {
                        items.add(expense)
                    }
                }
            }
            // Works like the part sublist but for the selected pattern, storing the plain index of
            // the matching pattern entry. onClickInfo in this place treats 0 as expPatList[0],
            // never as the whole expense.
            Place.F_SUB_EXPENSES_AT_PAT -> {
                val qtel3 = arrayOf(FactoryVehicle.getCurrentVeh(requireContext()).id.toString(), FactoryPattern.getItem(requireActivity()).id.toString())
                for (expense in FactoryExpense.getWithPatFromExpPat(requireContext(), "-date,-mileage",
                    " e.vehicle =? AND ep.id_pattern = ?", qtel3, true)) {
                    for (i in 0 until expense.expPatList.size) {
                        if (expense.expPatList[i].idPattern == FactoryPattern.getItem(requireActivity()).id) {
                            expense.samePatPartId = i
                        }
                    }
                    if (filter.checkFilterIncludesDates(expense.date)) {
                        items.add(expense)
                    }
                }
            }
            // Keeps only refills (modificator 1) that have at least one pattern entry. No category
            // or type test applies here.
            Place.F_SUB_EXPENSES_AT_FUEL_PATTERN -> for (expense in if (filter.dateFilterType == StageType.ALL) {
                FactoryExpense.getWithRefill(requireContext(), FactoryVehicle.getCurrentVeh(requireContext()).id, false)
            } else {
                FactoryExpense.getWithRefill(requireContext(), FactoryVehicle.getCurrentVeh(requireContext()).id,
                    filter.dateFilterStartDate, filter.dateFilterFinalDate, false)
            }) {
                if (expense.expPatList.size > 0 && expense.itemModificator == 1) {
                    items.add(expense)
                }
            }
            // A record matches when sameSearch on the shared search string returns 0 or more. A
            // negative result excludes it, as does an empty pattern list.
            Place.F_SUB_EXPENSES_AT_SEARCH -> for (expense in if (filter.dateFilterType == StageType.ALL) {
                FactoryExpense.getWithRefill(requireContext(), FactoryVehicle.getCurrentVeh(requireContext()).id, false)
            } else {
                FactoryExpense.getWithRefill(requireContext(), FactoryVehicle.getCurrentVeh(requireContext()).id,
                    filter.dateFilterStartDate, filter.dateFilterFinalDate, false)
            }) {
                if (expense.expPatList.size > 0 && expense.sameSearch(AddData.stringSearch) >= 0) {
                    items.add(expense)
                }
            }
            else -> {}
        }
        Log.i("Fragments Expenses", "doItems finished]")
    }

    /**
     * Registers the clicked record as the editing task with the factory for its kind. doAction is
     * then called with action codes that differ for expenses and refills.
     */
    override fun onListItemClick() {
        val editingId = item.id
        if (item.itemModificator == 0) {
            FactoryExpense.setEditingTask(editingId)
            AddData.doAction(requireActivity(), 10, 3)
        } else {
            FactoryRefill.setEditingTask(editingId)
            AddData.doAction(requireActivity(), 4, 4)
        }
    }

    /**
     * The record is registered as the editing task before onItemDelete and doAction run. The same
     * two-way split as for editing applies, with different action codes.
     */
    override fun onListItemClickDelete() {
        val exrecordId = item.id
        if (item.itemModificator == 0) {
            FactoryExpense.setEditingTask(exrecordId)
            this.onItemDelete()
            AddData.doAction(requireActivity(), 12, 3)
        } else {
            FactoryRefill.setEditingTask(exrecordId)
            this.onItemDelete()
            AddData.doAction(requireActivity(), 5, 4)
        }
        // The row removed is the one stored as selected for this place. The bounds check skips
        // removal when that stored index is not below items.size, so a stale index cannot throw.
        // The adapter is notified either way.
        if (AddData.selectedItemList[place.value] < items.size) {
            items.removeAt(AddData.selectedItemList[place.value])
        }
        notifyDataChanged()
    }

    /**
     * Copying only registers a duplicating task and calls doAction. The list itself is not changed
     * here.
     */
    override fun onListItemClickCopy() {
        val copyId = item.id
        if (item.itemModificator == 0) {
            FactoryExpense.setDuplicatingTask(copyId)
            AddData.doAction(requireActivity(), 8, 3)
        } else {
            FactoryRefill.setDuplicatingTask(copyId)
            AddData.doAction(requireActivity(), 3, 4)
        }
    }

}
