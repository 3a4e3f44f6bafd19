/*
 * Shows a part as a count summary: purchased, spent and balance quantities, plus depreciation for
 * reusable parts, with the labels and values laid out in an eight-slot subtitle array.
 */
package kb2.soft.carexpenses.obj.part

import android.content.Context

import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.tool.UtilFormat

class ItemPartCountView(context: Context?) : ItemPart(context!!) {

    override fun getSubTitles(context: Context): Array<String>? {
        // Slots 0–3 hold labels and slots 4–7 hold the matching values, so slots 3 and 7 stay
        // empty for non-reusable parts.
        val result = Array<String>(8) { "" }
        result[0] = context.resources.getString(R.string.purchased)
        result[1] = context.resources.getString(R.string.spent)
        result[2] = context.resources.getString(R.string.balance)
        result[4] = UtilFormat.getAsDigit(countIn) + " " + context.resources.getString(R.string.unit_pcs)
        result[5] = UtilFormat.getAsDigit(countOut) + " " + context.resources.getString(R.string.unit_pcs)
        result[6] = UtilFormat.getAsDigit(countTotal) + " " + context.resources.getString(R.string.unit_pcs)
        if (isReusable > 0) {
            result[3] = context.resources.getString(R.string.part_depreciation)
            result[7] = Integer.toString(depreciation) + " % - " + UtilFormat.getAsMileage(totalMileage) + "/" + UtilFormat.getWithMileageUnit(recycleMileage)
        }
        return result
    }

    override var childCount: Int
        get() {
            return 0
        }
        set(childCount) {
            super.childCount = childCount
        }

    override val subTitleHighLight: BooleanArray? get() {
        // Flags are aligned with the subtitle slots: the balance is flagged when positive, and
        // reusable-part depreciation is flagged above 90 percent.
        return booleanArrayOf(false, false, false, false, false, false, countTotal > 0, isReusable > 0 && depreciation > 90)
    }
}
