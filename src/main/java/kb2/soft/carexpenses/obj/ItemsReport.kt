/*
 * Collects the current vehicle's expenses and refills whose ids are listed under one category in
 * the first report data. It expands each into one row per pattern and per part, then aligns the
 * columns. The steps must run in order: initExps fills expenses, prepareStrings turns them into
 * records, and correctStrings formats and aligns them. Both lists are only appended to, so running
 * a step twice adds its items again.
 */
package kb2.soft.carexpenses.obj

import android.content.Context
import kb2.soft.carexpenses.common.AddData
import kb2.soft.carexpenses.obj.expense.FactoryExpense
import kb2.soft.carexpenses.obj.expense.ItemExpense
import kb2.soft.carexpenses.obj.vehicle.FactoryVehicle
import kb2.soft.carexpenses.tool.UtilString

class ItemsReport(category_i: Int, private val ascending: Boolean) {

    private var indexCategory = category_i
    var records = mutableListOf<ItemReportRecord>()
    var expenses = mutableListOf<ItemExpense>()

    fun initExps(context: Context) {
        // Writes the id lists into shared AddData state. The !! throws if the category has no
        // entry in either map.
        AddData.indexesExpenses = AddData.reportExpensesDatas[0].categoryIdExpensesList.get(indexCategory)!!.toList()
        AddData.indexesRefills = AddData.reportExpensesDatas[0].categoryIdRefillsList.get(indexCategory)!!.toList()
        var all = false;
        // The ascending flag sets the order the report rows keep.
        val itemsExpenses: List<ItemExpense> = FactoryExpense.getWithRefill(context, FactoryVehicle.getCurrentVeh(context).id, ascending);
        for (item in itemsExpenses) {
            all = false;
            for (exp_id in AddData.indexesExpenses) {
                // Expense ids are matched only against items with modificator 0, and refill ids
                // only against items with modificator 1. The same number in both lists therefore
                // never cross-matches.
                if (item.itemModificator == 0 && item.id == exp_id) {
                    all = true;
                }
            }
            for (ref_id in AddData.indexesRefills) {
                if (item.itemModificator == 1 && item.id == ref_id) {
                    all = true;
                }
            }
            if (all) {
                expenses.add(item);
            }
        }
    }

    fun prepareStrings() {
        var record: ItemReportRecord
        for (expense in expenses) {
            // Within each expense, pattern rows come before part rows.
            for (j in expense.expPatList.indices) {
                record = ItemReportRecord(expense, j, true);
                records.add(record);
            }
            for (j in expense.expPartList.indices) {
                record = ItemReportRecord(expense, j, false);
                records.add(record);
            }
        }
    }

    fun correctStrings() {
        var mileageMax = 0;
        var dateMax = 0;
        var nameMax = 0;
        var costMax = 0;
        var i = 0;
        // The first pass must finish before any padding, so every column maximum covers all rows.
        while (i < records.size) {
            records[i].generateStrings();
            if (records[i].dateString.length > dateMax) dateMax = records[i].dateString.length;
            if (records[i].mileageString.length > mileageMax) mileageMax = records[i].mileageString.length;
            if (records[i].nameString.length > nameMax) nameMax = records[i].nameString.length;
            if (records[i].costString.length > costMax) costMax = records[i].costString.length;
            i++;
        }
        for (i in records.indices) {
            // Brings each field to its column's maximum length with spaces: correctLengthBefore
            // for date, mileage and cost, correctLengthAfter for the name. The comment is not
            // adjusted.
            records[i].dateString = UtilString.correctLengthBefore(records[i].dateString, dateMax, " ");
            records[i].mileageString = UtilString.correctLengthBefore(records[i].mileageString, mileageMax, " ");
            records[i].nameString = UtilString.correctLengthAfter(records[i].nameString, nameMax, " ");
            records[i].costString = UtilString.correctLengthBefore(records[i].costString, costMax, " ");
        }
    }
}
