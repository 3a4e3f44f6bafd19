/*
 * Formats cursor columns for list rows of fuel entries through SimpleCursorAdapter, choosing the
 * format by the target view's id. Dates, mileage, volume, cost and the full-tank flag are turned
 * into text with the user's settings and units from ActivityMain. Short notes are hidden, and
 * ivDifferent shows an up, down or equal icon by comparing the row's value with a value from a
 * later cursor row.
 */
package kb2.soft.fuelmanager;

import static kb2.soft.fuelmanager.ActivityMain.*;

import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

class MyViewBinder implements SimpleCursorAdapter.ViewBinder {
	/**
	 * Tag for the debug log line written while comparing values for ivDifferent.
	 */
	private static final String	LOG_TAG	= "myLogs";

	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		// Returning true tells the adapter the view is already bound; the adapter only applies its
		// default binding when false is returned.
		switch (view.getId()) {
		// The column must hold at least eight characters in year, month, day order (YYYYMMDD):
		// characters 0-4 are the year, 4-6 the month, 6-8 the day.
		case R.id.tvInfoDate:
			((TextView) view).setText(BK.DateFormat(cursor.getString(columnIndex).substring(6, 8), // Day
					cursor.getString(columnIndex).substring(4, 6), // Month
					cursor.getString(columnIndex).substring(0, 4), // Year
					date_format, date_separator));
			return true;
		case R.id.tvMileage:
			// Zero or negative mileage shows as empty text; otherwise the value is shown without
			// decimals.
			if (Float.parseFloat(cursor.getString(columnIndex)) > 0f) {
				((TextView) view).setText(BK.FloatFormatString(Float.parseFloat(cursor.getString(columnIndex)), 0, digit_separator, digit_thou));
			} else {
				((TextView) view).setText("");
			}
			return true;
		// A positive added mileage shows as "(+500) " plus the unit. Otherwise the column eight
		// positions earlier decides: if it is positive, only the unit is shown, else the text is
		// empty.
		case R.id.tvMileageAdd:
			if (Float.parseFloat(cursor.getString(columnIndex)) > 0f) {
				((TextView) view).setText("(+" + BK.FloatFormatString(Float.parseFloat(cursor.getString(columnIndex)), 0, digit_separator, digit_thou)
						+ ") " + mileage_unit);
			} else if (Float.parseFloat(cursor.getString(columnIndex - 8)) > 0f) {
				((TextView) view).setText(mileage_unit);
			} else {
				((TextView) view).setText("");
			}
			return true;
		case R.id.tvVolumeMileage:
			// Non-positive volume per mileage is left blank, otherwise it is shown with
			// digit_round decimals and the unit.
			if (Float.parseFloat(cursor.getString(columnIndex)) > 0f) {
				((TextView) view).setText(BK.FloatFormatString(Float.parseFloat(cursor.getString(columnIndex)), digit_round, digit_separator,
						digit_thou)
						+ " " + volmil_unit);
			} else {
				((TextView) view).setText("");
			}
			return true;
		case R.id.tvVolume:
			((TextView) view).setText(BK.FloatFormatString(Float.parseFloat(cursor.getString(columnIndex)), digit_round, digit_separator, digit_thou)
					+ " " + volume_unit);
			return true;
		case R.id.tvCost:
			float cost = Float.parseFloat(cursor.getString(columnIndex));
			// currency_order 0 puts the currency unit before the amount; any other value puts it
			// after.
			if (currency_order == 0) {
				((TextView) view).setText(cost_unit + " " + BK.FloatFormatString(cost, digit_round, digit_separator, digit_thou));
			} else {
				((TextView) view).setText(BK.FloatFormatString(cost, digit_round, digit_separator, digit_thou) + " " + cost_unit);
			}
			return true;
		// Text shorter than two characters, including empty text, hides the note view, so rows
		// without a real note take no space.
		case R.id.tvInfoNote:
			((TextView) view).setText(cursor.getString(columnIndex));
			// Show note field depend on reading length
			if (((TextView) view).getText().toString().length() < 2) {
				((TextView) view).setVisibility(View.GONE);
			} else {
				((TextView) view).setVisibility(View.VISIBLE);
			}
			return true;
		case R.id.tvFull:
			// Only the value 1 counts as a full tank; every other integer shows the refill label.
			if (Integer.parseInt(cursor.getString(columnIndex)) == 1) {
				((TextView) view).setText(view.getResources().getString(R.string.data_full_tank));
			} else {
				((TextView) view).setText(view.getResources().getString(R.string.data_refill_tank));
			}
			return true;
		case R.id.ivDifferent:
			ImageView iv = (ImageView) view;
			// Starts as the current row; on any row but the last it becomes the next row, so on
			// the last row the comparison includes the row itself.
			int oldColumnIndex = cursor.getPosition();
			float now = Float.parseFloat(cursor.getString(columnIndex));
			float old = 0f;
			if (cursor.getPosition() < cursor.getCount() - 1) {
				oldColumnIndex = cursor.getPosition() + 1;
			}
			// Find the nearest earlier row with a positive value
			for (int i = cursor.getCount() - 1; i > oldColumnIndex - 1; i--) {
				cursor.moveToPosition(i);
				if (Float.parseFloat(cursor.getString(columnIndex)) > 0f) {
					old = Float.parseFloat(cursor.getString(columnIndex));
				}
			}
			// The icon is hidden when the current value is not positive.
			if (now > 0f)
				iv.setVisibility(View.VISIBLE);
			else
				iv.setVisibility(View.GONE);
			Log.d(LOG_TAG, " **** NOW " + String.valueOf(now) + " **** OLD " + String.valueOf(old));
			// Relative change beyond 10% picks an icon: now 11 and old 10 gives 0.0909, equal
			// icon; now 12 gives 0.1667, increase icon; now 9 gives -0.111, decrease icon.
			if ((now - old) / now > 0.1) {
				iv.setImageDrawable(view.getResources().getDrawable(R.drawable.inc_icon));
			} else if ((now - old) / now < -0.1) {
				iv.setImageDrawable(view.getResources().getDrawable(R.drawable.dec_icon));
			} else {
				iv.setImageDrawable(view.getResources().getDrawable(R.drawable.eq_icon));
			}
			return true;
		}
		// Views not handled above are bound by the adapter's default behaviour.
		return false;
	}
}
