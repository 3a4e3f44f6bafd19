/*
 * Formats vehicle columns into a vehicle list row for SimpleCursorAdapter, choosing the case by
 * the target view's id. Name, comment and avatar come straight from their columns. The count,
 * mileage and date views receive the vehicle _id and read the statistics that
 * FragmentVehicles.updateVehInfo placed in its static arrays. Every handled view returns true and
 * other ids return false.
 */
package kb2.soft.fuelmanager;

import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import kb2.soft.lib.BK;

class VehViewBinder implements SimpleCursorAdapter.ViewBinder {

    /** Vehicles */
    static final int id_NAME = R.id.tvName;
    static final int id_COMMENT = R.id.tvComment;
    static final int id_AVATAR = R.id.ivAvatar;
    static final int id_COUNT = R.id.tvCount;
    static final int id_TOTAL_MILEAGE = R.id.tvTotalMileage;
    static final int id_TOTAL_DATE = R.id.tvTotalDate;
    static final int id_MILEAGE = R.id.tvMileage;
    static final int id_DATE = R.id.tvDate;

    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {

        int image_id, image_count=0, i_id;

        int id = view.getId();
        if (id == id_NAME) {
            ((TextView)view).setText(cursor.getString(columnIndex));
            return true;
        } else if (id == id_COMMENT) {
            ((TextView)view).setText(cursor.getString(columnIndex));
            // Comments shorter than two characters are hidden.
            if ( ((TextView)view).getText().toString().length() < 2) {
                ((TextView) view).setVisibility(View.GONE);
            } else {
                ((TextView) view).setVisibility(View.VISIBLE);
            }
            return true;
        } else if (id == id_AVATAR) {
            // The column is an offset added to model_01's resource id, so 0 shows model_01 and 2
            // shows the drawable two ids later.
            image_count = Integer.parseInt(cursor.getString(columnIndex));
            // avatars are consecutive drawables starting at model_01
            image_id = view.getResources().getIdentifier("model_01", "drawable", ActivityMain.getAppContext().getPackageName());
            ((ImageView)view).setImageDrawable(view.getResources().getDrawable(image_id+image_count));
            return true;
        } else if (id == id_COUNT) {
            i_id = Integer.valueOf(cursor.getString(columnIndex));
            int i=0;
            // This is a linear search from slot 0 for the matching id. If the id is not in
            // info_id, the index runs past the end and throws, so updateVehInfo must run before
            // the list binds.
            while (FragmentVehicles.info_id[i]!= i_id) {
                i++;
            }
            ((TextView)view).setText(String.valueOf(FragmentVehicles.info_count[i]));
            return true;
        } else if (id == id_TOTAL_MILEAGE) {
            i_id = Integer.valueOf(cursor.getString(columnIndex));
            int i=0;
            while (FragmentVehicles.info_id[i]!= i_id) {
                i++;
            }
            ((TextView)view).setText(BK.FloatFormatString(FragmentVehicles.info_total_mileage[i],0,AppSett.digit_separator,AppSett.digit_thou)+" "+AppSett.unit_mileage);
            return true;
        } else if (id == id_TOTAL_DATE) {
            i_id = Integer.valueOf(cursor.getString(columnIndex));
            int i=0;
            while (FragmentVehicles.info_id[i]!= i_id) {
                i++;
            }
            ((TextView) view).setText(ActivityMain.getAppContext().getResources().getQuantityString(R.plurals.plural_days, FragmentVehicles.info_total_date[i], FragmentVehicles.info_total_date[i]));
            return true;
        } else if (id == id_MILEAGE) {
            i_id = Integer.valueOf(cursor.getString(columnIndex));
            int i=0;
            while (FragmentVehicles.info_id[i]!= i_id) {
                i++;
            }
            // A last mileage of zero, as for a vehicle without records, hides the range line.
            if (FragmentVehicles.info_last_mileage[i]>0) {
                ((TextView)view).setText(BK.FloatFormatString(FragmentVehicles.info_first_mileage[i], 0, AppSett.digit_separator, AppSett.digit_thou)+" - "+BK.FloatFormatString(FragmentVehicles.info_last_mileage[i], 0,AppSett.digit_separator,AppSett.digit_thou)+" "+AppSett.unit_mileage);
                ((TextView) view).setVisibility(View.VISIBLE);
                return true;
            } else {
                ((TextView) view).setVisibility(View.GONE);
                return true;
            }
        } else if (id == id_DATE) {
            i_id = Integer.valueOf(cursor.getString(columnIndex));
            int i=0;
            while (FragmentVehicles.info_id[i]!= i_id) {
                i++;
            }
            // A first date of zero, as for a vehicle without records, hides the date range;
            // otherwise both ends are formatted by BK.DateDBFormat.
            if (FragmentVehicles.info_first_date[i]>0) {
                ((TextView) view).setText(BK.DateDBFormat(String.valueOf(FragmentVehicles.info_first_date[i]), AppSett.date_format, AppSett.date_separator) + " - " + BK.DateDBFormat(String.valueOf(FragmentVehicles.info_last_date[i]), AppSett.date_format, AppSett.date_separator));
                ((TextView) view).setVisibility(View.VISIBLE);
                return true;
            } else {
                ((TextView) view).setVisibility(View.GONE);
                return true;
            }
        }
        else
            // ELSE - Обработка не требуется
            return false;
    }
}
