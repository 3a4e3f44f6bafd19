/*
 * Formats record columns into the views of a record list row for SimpleCursorAdapter, choosing the
 * case by the target view's id. Numeric columns are parsed with BK.StringParseFloat and formatted
 * with the rounding, separators and units held in AppSett. Several cases hide a view or container
 * when its value is zero or empty. Returning true tells the adapter the view is bound; false, for
 * any other view id, lets the adapter bind it itself.
 */
package kb2.soft.fuelmanager;

import android.database.Cursor;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import kb2.soft.lib.BK;

class RecViewBinder implements SimpleCursorAdapter.ViewBinder {

    /** Fueling */
    static final int id_INFO_DATE = R.id.tvInfoDate;

    static final int id_MILEAGE = R.id.tvMileage;
    static final int id_MILEAGE_ADD = R.id.tvMileageAdd;
    static final int id_MILEAGE_ADD_PAGE = R.id.llMileageAddPage;

    static final int id_VOLUME_MILEAGE = R.id.tvVolumeMileage;
    static final int id_VOLUME = R.id.tvVolume;
    static final int id_VOLUME_COST = R.id.tvVolumeCost;

    static final int id_COST = R.id.tvCost;

    static final int id_FULL = R.id.tvFull;

    static final int id_INFO_NOTE = R.id.tvInfoNote;
    static final int id_FUELING = R.id.llFueling;

    static final int id_VOL_MIL = R.id.pbVolMil;

    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {

        int id = view.getId();
        // The stored date string is sliced by position, characters 0 to 4 as year, 4 to 6 as month
        // and 6 to 8 as day, so a value shorter than eight characters makes substring throw.
        if (id == id_INFO_DATE) {
            ((TextView)view).setText(BK.DateFormat(cursor.getString(columnIndex).substring(6,8), cursor.getString(columnIndex).substring(4,6), cursor.getString(columnIndex).substring(0,4), AppSett.date_format, AppSett.date_separator));
        } else if (id == id_MILEAGE) {
            // Zero or negative mileage leaves the text blank.
            if (BK.StringParseFloat(cursor.getString(columnIndex))>0)
                ((TextView)view).setText(BK.FloatFormatString(BK.StringParseFloat(cursor.getString(columnIndex)),AppSett.mileage_round,AppSett.digit_separator,AppSett.digit_thou));
            else ((TextView)view).setText("");
        } else if (id == id_MILEAGE_ADD) {
            // A positive increment shows as (+value) with the unit; otherwise the unit alone
            // appears when the column eight positions to the left is positive, so this case
            // depends on the query's column order.
            if (BK.StringParseFloat(cursor.getString(columnIndex))>0)
                ((TextView)view).setText("(+"+BK.FloatFormatString(BK.StringParseFloat(cursor.getString(columnIndex)),AppSett.mileage_round,AppSett.digit_separator,AppSett.digit_thou)+") "+AppSett.unit_mileage);
            else if (BK.StringParseFloat(cursor.getString(columnIndex-8))>0)
                ((TextView)view).setText(AppSett.unit_mileage);
            else ((TextView)view).setText("");
        } else if (id == id_VOLUME_MILEAGE) {
            if (BK.StringParseFloat(cursor.getString(columnIndex))>0)
                ((TextView)view).setText(BK.FloatFormatString(BK.StringParseFloat(cursor.getString(columnIndex)),AppSett.digit_round,AppSett.digit_separator,AppSett.digit_thou)+" "+AppSett.unit_consumption);
            else ((TextView)view).setText("");
        } else if (id == id_VOLUME) {
            ((TextView)view).setText(BK.FloatFormatString(BK.StringParseFloat(cursor.getString(columnIndex)),AppSett.digit_round,AppSett.digit_separator,AppSett.digit_thou)+" "+AppSett.unit_volume);
        } else if (id == id_FUELING || id == id_MILEAGE_ADD_PAGE || id == id_VOLUME_MILEAGE ) {
            // A container is hidden only when its column parses to exactly zero.
            if (BK.StringParseFloat(cursor.getString(columnIndex))==0)
                ((LinearLayout)view).setVisibility(View.GONE);
            else
                ((LinearLayout)view).setVisibility(View.VISIBLE);
        } else if (id == id_COST) {
            float cost = BK.StringParseFloat(cursor.getString(columnIndex));
            // Order 0 puts the currency before the amount; any other value puts it after.
            if (AppSett.choosen_currency_order == 0)
                ((TextView)view).setText(AppSett.unit_currency+" "+BK.FloatFormatString(cost,AppSett.money_round,AppSett.digit_separator,AppSett.digit_thou));
            else
                ((TextView)view).setText(BK.FloatFormatString(cost,AppSett.money_round,AppSett.digit_separator,AppSett.digit_thou)+" "+AppSett.unit_currency);
        } else if (id == id_INFO_NOTE) {
            ((TextView)view).setText(cursor.getString(columnIndex));
            // A note with no text hides its view so it takes no space.
            if ( ((TextView)view).getText().toString().length() <1) {
                ((TextView) view).setVisibility(View.GONE);
            } else {
                ((TextView) view).setVisibility(View.VISIBLE);
            }
        } else if (id == id_VOLUME_COST) {
            float volcost = BK.StringParseFloat(cursor.getString(columnIndex));
            ((TextView)view).setText(" "+ActivityMain.getAppContext().getResources().getString(R.string.by_price)+" "+BK.FloatFormatString(volcost,AppSett.money_round,AppSett.digit_separator,AppSett.digit_thou)+" "+AppSett.unit_volcost);
            if (volcost==0)
                ((TextView)view).setVisibility(View.GONE);
            else
                ((TextView)view).setVisibility(View.VISIBLE);
        } else if (id == id_FULL) {
            // The stored mark is an index into data_mark_array; a value outside the array throws.
            int mark = Integer.parseInt(cursor.getString(columnIndex));
            String[] data_mark_array = ActivityMain.getAppContext().getResources().getStringArray(R.array.data_mark_array);
            ((TextView)view).setText(data_mark_array[mark]);
        } else if (id == id_VOL_MIL) {
            int f;
            // The progress bar is mapped to two columns. A column past 11 sets the fill as a
            // percentage of stat_volmil_max, so 6.5 against a maximum of 13 gives 50. A column
            // before 11 picks the _full drawable when its flag is 6 or more. Column 11 itself
            // changes nothing.
            if (columnIndex >11) {
                float cur_volmil = BK.StringParseFloat(cursor.getString(columnIndex));
                int prog=(int) ((100.0F * cur_volmil) / ActivityMain.calcFuel.stat_volmil_max);
                ((ProgressBar)view).setProgress(prog);
            }
            else if (columnIndex <11) {
                f = Integer.parseInt(cursor.getString(columnIndex));
                if (f>=6)
                    ((ProgressBar)view).setProgressDrawable(view.getResources().getDrawable(R.drawable.progressbar_record_full));
                else
                    ((ProgressBar)view).setProgressDrawable(view.getResources().getDrawable(R.drawable.progressbar_record));
            }
        }
        else
            // ELSE - Обработка не требуется
            return false;
        // TRUE - привязали самостоятельно, мы переопределили setViewValue
        return true;
    }
}
