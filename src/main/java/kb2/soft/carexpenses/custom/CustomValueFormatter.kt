/*
 * Formats chart values as whole numbers with thousands grouping, then hands the text to
 * UtilFormat.getWithCurrency for the displayed label.
 */
package kb2.soft.carexpenses.custom

import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.formatter.ValueFormatter
import com.github.mikephil.charting.utils.ViewPortHandler

import java.text.DecimalFormat

import kb2.soft.carexpenses.tool.UtilFormat

class CustomValueFormatter : ValueFormatter {
    private val mFormat: DecimalFormat

    init {
        // The pattern drops all decimals and groups by thousands. DecimalFormat rounds half-even,
        // so 1234.6 becomes 1,235 and 2.5 becomes 2, and the grouping sign comes from the default
        // locale.
        mFormat = DecimalFormat("###,###,###,##0")
    }

    override fun getFormattedValue(value: Float, entry: Entry, dataSetIndex: Int, viewPortHandler: ViewPortHandler): String {
        return UtilFormat.getWithCurrency(mFormat.format(value.toDouble()))
    }
}
