/*
 * Supplies the list-row display for a part's stock counts: eight subtitle strings in two rows of
 * four, with labels in slots 0 to 3 and values in slots 4 to 7, so label i belongs with value i+4.
 * A parallel array of eight flags marks which values are highlighted, and getProgress turns
 * depreciation into a bar value from 0 to 100. Depreciation is shown only for reusable parts.
 */
package kb2.soft.carexpenses.obj;

import android.content.Context;

import kb2.soft.carexpenses.R;
import kb2.soft.carexpenses.common.AppSett;
import kb2.soft.carexpenses.tool.UtilString;

public class ItemPartCountView extends ItemPart {

    @Override
    public String[] getSubTitles(Context con) {
        String[] subtitles=new String[8];
        // Filling the array with empty strings first leaves slots 3 and 7 blank, not null, when
        // the part is not reusable.
        for (int i = 0; i < subtitles.length; i++) {subtitles[i]="";}
        subtitles[0] = con.getResources().getString(R.string.purchased);
        subtitles[1] = con.getResources().getString(R.string.spent);
        subtitles[2] = con.getResources().getString(R.string.balance);
        // Counts are formatted with the app-wide rounding, decimal separator and thousands
        // settings, then followed by the pieces unit.
        subtitles[4] = UtilString.FloatFormatString(COUNT_IN, AppSett.digit_round, AppSett.digit_separator, AppSett.digit_thou) + " " + con.getResources().getString(R.string.unit_pcs);
        subtitles[5] = UtilString.FloatFormatString(COUNT_OUT, AppSett.digit_round, AppSett.digit_separator, AppSett.digit_thou) + " " + con.getResources().getString(R.string.unit_pcs);
        subtitles[6] = UtilString.FloatFormatString(COUNT_TOTAL, AppSett.digit_round, AppSett.digit_separator, AppSett.digit_thou) + " " + con.getResources().getString(R.string.unit_pcs);
        if (REUSABLE>0) {
            subtitles[3] = con.getResources().getString(R.string.part_depreciation);
            subtitles[7] = String.valueOf(DEPRECIATION) + " %";
        }
        return subtitles;
    }

    @Override
    public boolean[] getSubTitleHighLight() {
        // Index 6 marks the balance when COUNT_TOTAL is above 0, and index 7 marks depreciation
        // when it exceeds 90 on a reusable part.
        return new boolean[] {false,false,false,false,false,false,COUNT_TOTAL>0,REUSABLE>0&&DEPRECIATION>90};
    }

    @Override
    public int getAvatarSizeInPx(Context con) {
        return (int) con.getResources().getDimension(R.dimen.round_image_layout_size);
    }

    @Override
    public int getProgress() {
        // Needs REUSABLE to be exactly 1 and RECYCLE_MILEAGE above 0; the value is capped, so a
        // DEPRECIATION of 130 returns 100, and -1 is returned otherwise.
        if ((REUSABLE ==1)&&(RECYCLE_MILEAGE >0)) {
            return DEPRECIATION <=100?DEPRECIATION:100;
        } else {
            return -1;
        }
    }
    @Override
    public int getChildCount() {
        return 0;
    }

    @Override
    public int getItemModificator() {
        return -1;
    }
}
