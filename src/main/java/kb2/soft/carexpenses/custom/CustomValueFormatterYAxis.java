/*
 * Formats chart Y-axis values as whole numbers with grouping separators. The currency unit goes
 * after the number when the current vehicle's ORDER_CURRENCY is nonzero and before it otherwise.
 * Under DecimalFormat's default rounding, 12345.6 becomes "12,346" in a locale that groups with
 * commas.
 */
package kb2.soft.carexpenses.custom;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.formatter.YAxisValueFormatter;

import java.text.DecimalFormat;

import kb2.soft.carexpenses.common.AddData;
import kb2.soft.carexpenses.common.AppSett;

public class CustomValueFormatterYAxis implements YAxisValueFormatter {

	private DecimalFormat mFormat;

	public CustomValueFormatterYAxis() {
		String format = "###,###,###,##0";
		mFormat = new DecimalFormat(format);
	}

	@Override
	public String getFormattedValue(float value, YAxis yAxis) {

		if (AddData.CURRENT_VEH.ORDER_CURRENCY != 0) {

			return mFormat.format(value) + " " + AppSett.unit_currency;

		} else {

			return AppSett.unit_currency + " " + mFormat.format(value);
		}
	}
}
