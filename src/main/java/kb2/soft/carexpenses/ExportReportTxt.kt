/*
 * Writes a plain-text expense report for the current vehicle into an app folder under the public
 * Documents directory. saveCSV is the entry point: it builds the file name through getName, then
 * writes a vehicle header, summary statistics from AddData.reportExpensesDatas[0], and one section
 * per filtered category built by ItemsReport. The order matters, because getName sets
 * currentDateString and saveCSV sets ctx before the header and stat builders read them. All text
 * goes out as bytes through one buffered stream. An IOException makes saveCSV return false.
 */
package kb2.soft.carexpenses

import android.content.Context
import android.os.Environment

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Calendar

import kb2.soft.carexpenses.common.AddData
import kb2.soft.carexpenses.common.AppSett
import kb2.soft.carexpenses.obj.DataStatExp
import kb2.soft.carexpenses.obj.ItemReportRecord
import kb2.soft.carexpenses.obj.ItemsReport
import kb2.soft.carexpenses.obj.category.FactoryCategory
import kb2.soft.carexpenses.obj.category.ItemCategory
import kb2.soft.carexpenses.obj.menu.Place
import kb2.soft.carexpenses.obj.sett.FactorySett
import kb2.soft.carexpenses.obj.vehicle.FactoryVehicle
import kb2.soft.carexpenses.tool.UtilCalendar
import kb2.soft.carexpenses.tool.UtilFile
import kb2.soft.carexpenses.tool.UtilFormat
import kb2.soft.carexpenses.tool.UtilString

class ExportReportTxt {
    /**
     * Set by saveCSV. getVehicleHeaders dereferences it with !!, so it must be assigned before any
     * header is built.
     */
    private var ctx: Context? = null
    /**
     * Holds the ItemsReport for the category section currently being written and is replaced on
     * each pass.
     */
    private var records: ItemsReport? = null
    /**
     * Both date fields are first assigned in getName. Reading currentDateString before getName has
     * run throws, because it is lateinit.
     */
    private lateinit var currentDate: Calendar
    private lateinit var currentDateString: String

    /**
     * Every line break in the report is CRLF, and indentation is four spaces.
     */
    private val nl = "\r\n"
    private val tab = "    "
    //tab - 4 space

    fun saveCSV(context: Context, FileName: String, ascending: Boolean): Boolean {
        ctx = context
        val folder = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).absolutePath
                + "/" + UtilFile.getAppFolderName(context))
        var success = true
        // mkdir creates only the last path level, so if the Documents directory is missing,
        // success is false and the method returns false.
        if (!folder.exists()) success = folder.mkdir()
        var fstream: FileOutputStream? = null
        if (success && folder.isDirectory && folder.canWrite()) {
            val csvfile = File(folder, getName(FileName))
            // The old file is deleted so that the append-mode stream below starts on an empty file
            // rather than adding to an earlier report.
            if (csvfile.exists()) {
                csvfile.delete()
            }

            try {
                fstream = FileOutputStream(csvfile, true)
                // Wraps the file stream in a 65535-byte buffer. Closing this buffer also closes
                // fstream.
                val bufferedStream = BufferedOutputStream(fstream, 65535)
                // getName has already run through the File constructor above, so currentDateString
                // is set by the time this header is built.
                bufferedStream.write(getVehicleHeaders(context).toString().toByteArray())

                //add vehicle stat
                var sVehicleStat = getVehicleStat(ctx!!).toString()
                bufferedStream.write(sVehicleStat.toByteArray())

                // Maps each filter entry, a category id, to its category index. An id with no
                // match is left out. Example: 3 categories, filter [7], index 2 holds id 7 →
                // tempOrder [2].
                val tempCategories = FactorySett.getSettFilterForPlace(
                        context,
                        Place.F_SUB_EXPENSES_AT_REPORT,
                        FactoryVehicle.getCurrentVeh(context).id
                ).getFilterCategories()
                val tempOrder = ArrayList<Int>()
                // For each filter id, the inner loop stops at the first category with that id. The
                // mapped indices keep the filter's order, not the category list order.
                for (j in 0 until tempCategories.size) {
                    for (i in FactoryCategory.getCategories(context).indices) {
                        if (FactoryCategory.getCategories(context)[i].id
                                == tempCategories[j]) {
                            tempOrder.add(i)
                            break
                        }
                    }
                }
                // Writes one section per filter entry, using the mapped tempOrder value as the
                // category index.
                for (element in tempOrder) {
                    // Each section gets a new ItemsReport for the category index. initExps,
                    // prepareStrings and correctStrings are called in this order before the
                    // records' strings are read.
                    records = ItemsReport(element, ascending)
                    records!!.initExps(context)
                    records!!.prepareStrings()
                    records!!.correctStrings()
                    // The category header is written before that category's record lines.
                    bufferedStream.write(getCategoryHeaders(context, element).toString().toByteArray())
                    for (i in 0 until records!!.records.size) {
                        bufferedStream
                                .write(records!!.records[i].string.toByteArray())
                    }
                }
                bufferedStream.flush()
                bufferedStream.close()
                // The finally block still runs after this return and closes fstream again. A
                // second close of an already closed stream has no effect.
                return true
            } catch (e: IOException) {
                e.printStackTrace()
            } finally {
                try {
                    fstream?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
        // Reached when the folder could not be created or written, or when writing failed.
        return false
    }

    /**
     * Trims characters at or below ' ' from both ends of FileName and adds a date. Example: "
     * Trip " → "Report Trip <date>.txt".
     */
    fun getName(FileName: String): String {
        currentDate = Calendar.getInstance()
        currentDateString = UtilString.formatDate(currentDate, AppSett.dateFormat, AppSett.dateSeparator)
        val seq = FileName
        val len = seq.length
        var start = 0
        var end = len - 1
        // While change is true, the loop skips leading whitespace. At the first non-space
        // character it flips to false and then moves end backwards.
        var change = true
        // trim whitespace from both ends of the file name
        while (start <= end) {
            var ch: Char
            if (!change) {
                ch = seq[end]
                if (ch <= ' ') {
                    end--
                } else {
                    break
                }
            } else {
                ch = seq[start]
                if (ch <= ' ') {
                    start++
                } else {
                    change = false
                }
            }
        }
        // The name uses UtilCalendar.getDate, while the header uses the user-formatted
        // currentDateString, so the two date texts can differ.
        return "Report " + seq.subSequence(start, end + 1).toString() + " " + UtilCalendar.getDate(currentDate) + ".txt"
    }

    private fun getVehicleHeaders(context: Context): StringBuilder {
        // The vehicle comment is added in parentheses only when it is non-empty. Three line breaks
        // then separate the header from the stats.
        return StringBuilder((FactoryVehicle.getCurrentVeh(context)
            .title + if (FactoryVehicle.getCurrentVeh(context).comment.isNotEmpty()) " (" + FactoryVehicle.getCurrentVeh(context).comment + ")" else "")
                + nl + ctx!!.resources
                .getString(R.string.report_exp_prepared) + " " + ctx!!.resources
                .getString(R.string.app_name) + " App " + currentDateString + nl + nl + nl)
    }

    /**
     * category is a position in the categories list, not an id. The same index selects the cost
     * sum in categoryCostSum.
     */
    private fun getCategoryHeaders(context: Context, category: Int): StringBuilder {
        return StringBuilder(nl
                + nl
                + FactoryCategory.getCategories(context)[category].title
                + " - "
                + UtilFormat.getWithCurrency(
                AddData.reportExpensesDatas[0]
                    .categoryCostSum[category])
                + nl)
    }

    /**
     * Builds three blocks from reportExpensesDatas[0]: a mileage and date range, record counts,
     * and cost sums. A count or cost line appears only when its count is above zero.
     */
    private fun getVehicleStat(ctx: Context): StringBuilder {
        var expenses = ""
        var refills = ""
        var profits = ""
        var total = ""
        var stat = ctx.resources.getString(R.string.mileage_total)
        stat += " - " + UtilFormat.getWithMileageUnit(AddData.reportExpensesDatas[0].mileage)
        stat += " " + ctx.resources.getString(R.string.`in`)
        // The day difference is passed twice: once to choose the plural form and once as the
        // number shown in it.
        stat += " " + ctx.resources.getQuantityString(
            R.plurals.plural_days,
            UtilCalendar.calculateDayDiff(
                AddData.reportExpensesDatas[0].firstDate,
                AddData.reportExpensesDatas[0].lastDate),
            UtilCalendar.calculateDayDiff(
                AddData.reportExpensesDatas[0].firstDate,
                AddData.reportExpensesDatas[0].lastDate))
        stat += nl + tab + UtilFormat.getAsMileage(AddData.reportExpensesDatas[0].mileageStart)
        stat += " - " + UtilFormat.getWithMileageUnit(AddData.reportExpensesDatas[0].mileageEnd)
        stat += nl + tab + UtilFormat.getAsDate(AddData.reportExpensesDatas[0].firstDate)
        stat += " - " + UtilFormat.getAsDate(AddData.reportExpensesDatas[0].lastDate)
        stat += nl + nl + nl
        if (AddData.reportExpensesDatas[0].countTotal > 0)
            total = (ctx.resources.getString(R.string.count_records_total) + " - "
                    + AddData.reportExpensesDatas[0].countTotal + " "
                    + ctx.resources.getString(R.string.unit_pcs) + nl)
        if (AddData.reportExpensesDatas[0].countExpenses > 0)
            expenses = (ctx.resources.getString(R.string.expenses) + " - "
                    + AddData.reportExpensesDatas[0].countExpenses
                    + " " + ctx.resources.getString(R.string.unit_pcs) + nl)
        if (AddData.reportExpensesDatas[0].countRefills > 0)
            refills = (ctx.resources.getString(R.string.refills) + " - "
                    + AddData.reportExpensesDatas[0].countRefills
                    + " " + ctx.resources.getString(R.string.unit_pcs) + nl)
        if (AddData.reportExpensesDatas[0].countProfits > 0)
            profits = (ctx.resources.getString(R.string.profit) + " - "
                    + AddData.reportExpensesDatas[0].countProfits
                    + " " + ctx.resources.getString(R.string.unit_pcs) + nl)
        // The count lines are appended here, followed by two blank lines.
        stat += total + expenses + refills + profits + nl + nl
        if (AddData.reportExpensesDatas[0].countTotal > 0)
            // The same variables are reused for the cost lines. Each else branch resets a variable
            // to empty so that a count line is not written a second time below.
            total = (ctx.resources.getString(R.string.total) + " - "
                    + UtilFormat.getWithCurrency(AddData.reportExpensesDatas[0]
                .costTotal) + nl)
        else
            total = ""
        if (AddData.reportExpensesDatas[0].countExpenses > 0)
            expenses = (ctx.resources.getString(R.string.expenses) + " - "
                    + UtilFormat.getWithCurrency(
                AddData.reportExpensesDatas[0]
                    .costTotalExpenses) + nl)
        else
            expenses = ""
        if (AddData.reportExpensesDatas[0].countRefills > 0)
            refills = (ctx.resources.getString(R.string.refills) + " - "
                    + UtilFormat.getWithCurrency(
                AddData.reportExpensesDatas[0]
                    .costRefills) + nl)
        else
            refills = ""
        if (AddData.reportExpensesDatas[0].countProfits > 0)
            profits = (ctx.resources.getString(R.string.profit) + " - "
                    + UtilFormat.getWithCurrency(
                AddData.reportExpensesDatas[0]
                    .costProfit) + nl)
        else
            profits = ""
        // The cost lines end the stats block. getCategoryHeaders begins with its own line breaks.
        stat += total + expenses + refills + profits
        return StringBuilder(stat)
    }

}
