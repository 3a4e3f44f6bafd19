/*
 * Builds one text row of an expense report from a single pattern entry or part entry of an
 * expense. The constructor keeps raw mileage, date and the two costs. generateStrings must run
 * before string to turn them into text. ItemsReport pads the text fields between those two calls.
 */
package kb2.soft.carexpenses.obj

import kb2.soft.carexpenses.common.AppSett
import kb2.soft.carexpenses.obj.expense.ItemExpense
import kb2.soft.carexpenses.obj.exppart.ItemExpPart
import kb2.soft.carexpenses.obj.exppat.ItemExpPat
import kb2.soft.carexpenses.obj.part.ItemPart
import kb2.soft.carexpenses.tool.UtilFormat
import kb2.soft.carexpenses.tool.UtilString

class ItemReportRecord(expense: ItemExpense, pat_i: Int, pat_no_part: Boolean) {

    var dateString = "";
    var mileageString = "";
    var nameString = "";
    var comment = "";
    var costString = "";

    private val tab = "  ";

    var mileage = 0;
    var date = 0;
    private var costPart = 0f;
    private var costWork = 0f;

    init {
        // True means pat_i indexes expPatList; false means it indexes expPartList.
        if (pat_no_part) {
            // Only the first pattern row carries mileage, date and name. Later rows get 0, which
            // generateStrings turns into empty text, so an expense shows them once.
            mileage = if (pat_i == 0) expense.mileage else 0;
            date = if (pat_i == 0) expense.date else 0;
            comment = if (pat_i == 0) expense.name else "";
            nameString = expense.expPatList[pat_i].pattern!!.title;
            // Modificator 1 marks refills, matched against refill ids in ItemsReport. These rows
            // take the expense totals and prefix the fuel price to the comment.
            if (expense.itemModificator == 1) {
                comment = " - " + UtilFormat.getWithPriceUnit(expense.fuelPrice) + "  " + comment;
                costPart = expense.totalCostPart;
                costWork = expense.totalCostWork;
            } else {
                costPart = expense.expPatList[pat_i].costPart;
                costWork = expense.expPatList[pat_i].costWork;
            }
        } else {
            // Part rows never show mileage or date.
            mileage = 0;
            date = 0;
            nameString = expense.expPartList[pat_i].part!!.title;
            comment = ItemPart.getStatus(expense.context!!, expense.expPartList[pat_i].isInstalled) + (if (expense.expPartList[pat_i].comment.isNotEmpty()) " - " + expense.expPartList[pat_i].comment else "");
            // Unit part cost times count. Example: 12.5 × 4 plus costWork 10 gives 60 in
            // generateStrings.
            costPart = expense.expPartList[pat_i].costPart * expense.expPartList[pat_i].countIn;
            costWork = expense.expPartList[pat_i].costWork;
        }
    }

    fun generateStrings() {
        dateString = if (date > 0) UtilString.formatDate(date, AppSett.dateFormat, AppSett.dateSeparator) else "";
        mileageString = if (mileage > 0) UtilFormat.getAsMileage(mileage) else "";
        val cost = costPart + costWork;
        costString = UtilFormat.getWithCurrencyNotZero(cost);
    }

    val string: String
        get() {
            // Joins the fields with two-space gaps and ends with CRLF. The comment comes last, so
            // it is left unpadded.
            return tab + mileageString + tab + dateString + tab + nameString + tab + costString + tab + comment + "\r\n";
        }
}
