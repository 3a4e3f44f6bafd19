/*
 * Shows one fuel record read-only in a dialog, taking its values from static ActivityDataPage.i_
 * strings and formatting them with digit settings from ActivityMain. Each numeric string is parsed
 * as a float first, so each must hold a number or Float.parseFloat throws. The per-distance
 * section appears only for full-tank records, and the OK button closes the dialog.
 */
package kb2.soft.fuelmanager;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;

public class DialogFragmentDataItemInfo extends SherlockDialogFragment implements View.OnClickListener {
    final String LOG_TAG = "myLogs";

    LinearLayout llDataInfoFull, llNote;
    TextView tvInfoDate, tvInfoNote;
    TextView tvInfoMileage, tvInfoMileageUnit, tvInfoMileageAdd;
    TextView tvInfoVolume, tvInfoVolumeUnit;
    TextView tvInfoVolumeCost, tvInfoVolumeCostUnit;
    TextView tvInfoCost, tvInfoCostUnit;
    TextView tvInfoVolumeMileage, tvInfoVolumeMileageUnit;
    TextView tvInfoCostMileage, tvInfoCostMileageUnit;


    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        getDialog().setTitle(getResources().getText(R.string.dialog_data_info_title));

        // The layout is inflated without a parent; the dialog window supplies the container.
        View v = inflater.inflate(R.layout.data_info, null);
        v.findViewById(R.id.btnOk).setOnClickListener(this);

        // all data
        llDataInfoFull = (LinearLayout) v.findViewById(R.id.llDataInfoFull);

        // note
        llNote = (LinearLayout) v.findViewById(R.id.llNote);
        tvInfoNote = (TextView) v.findViewById(R.id.tvInfoNote);
        tvInfoNote.setText(ActivityDataPage.i_note);
        // A note shorter than two characters hides the whole note row.
        if (tvInfoNote.getText().toString().length() < 2) {llNote.setVisibility(v.GONE);} else {llNote.setVisibility(v.VISIBLE);}

        // date
        tvInfoDate = (TextView) v.findViewById(R.id.tvInfoDate);
        tvInfoDate.setText(ActivityDataPage.i_date);

        // mileage
        tvInfoMileage = (TextView) v.findViewById(R.id.tvInfoMileage);
        // Mileage and mileage added are shown with 0 as the rounding argument, while the other
        // values use ActivityMain.digit_round.
        tvInfoMileage.setText(BK.FloatFormatString(Float.parseFloat(ActivityDataPage.i_mileage), 0, ActivityMain.digit_separator, ActivityMain.digit_thou));
        tvInfoMileageAdd = (TextView) v.findViewById(R.id.tvInfoMileageAdd);
        tvInfoMileageAdd.setText(BK.FloatFormatString(Float.parseFloat(ActivityDataPage.i_mileageadd), 0, ActivityMain.digit_separator, ActivityMain.digit_thou));

        // mileage unit
        tvInfoMileageUnit = (TextView) v.findViewById(R.id.tvInfoMileageUnit);
        tvInfoMileageUnit.setText(ActivityMain.mileage_unit);

        // volume
        tvInfoVolume = (TextView) v.findViewById(R.id.tvInfoVolume);
        tvInfoVolume.setText(BK.FloatFormatString(Float.parseFloat(ActivityDataPage.i_volume), ActivityMain.digit_round, ActivityMain.digit_separator, ActivityMain.digit_thou));
        // volume unit
        tvInfoVolumeUnit = (TextView) v.findViewById(R.id.tvInfoVolumeUnit);
        tvInfoVolumeUnit.setText(ActivityMain.volume_unit);

        // volume & cost
        tvInfoVolumeCost = (TextView) v.findViewById(R.id.tvInfoVolumeCost);
        tvInfoVolumeCost.setText(BK.FloatFormatString(Float.parseFloat(ActivityDataPage.i_volumecost), ActivityMain.digit_round, ActivityMain.digit_separator, ActivityMain.digit_thou));
        // volume & cost unit
        tvInfoVolumeCostUnit = (TextView) v.findViewById(R.id.tvInfoVolumeCostUnit);
        tvInfoVolumeCostUnit.setText(ActivityMain.volcost_unit);

        // cost
        tvInfoCost = (TextView) v.findViewById(R.id.tvInfoCost);
        tvInfoCost.setText(BK.FloatFormatString(Float.parseFloat(ActivityDataPage.i_cost), ActivityMain.digit_round, ActivityMain.digit_separator, ActivityMain.digit_thou));
        // cost unit
        tvInfoCostUnit = (TextView) v.findViewById(R.id.tvInfoCostUnit);
        tvInfoCostUnit.setText(ActivityMain.cost_unit);

        // Per-distance values exist only for full tanks, so the section stays hidden and its
        // fields unset otherwise.
        if (ActivityDataPage.i_full == true) {

            // all data (show / hide)
            llDataInfoFull.setVisibility(v.VISIBLE);

            // volume & mileage
            tvInfoVolumeMileage = (TextView) v.findViewById(R.id.tvInfoVolumeMileage);
            tvInfoVolumeMileage.setText(BK.FloatFormatString(Float.parseFloat(ActivityDataPage.i_volumemileage), ActivityMain.digit_round, ActivityMain.digit_separator, ActivityMain.digit_thou));
            // volume & mileage unit
            tvInfoVolumeMileageUnit = (TextView) v.findViewById(R.id.tvInfoVolumeMileageUnit);
            tvInfoVolumeMileageUnit.setText(ActivityMain.volmil_unit);

            // cost & mileage
            tvInfoCostMileage = (TextView) v.findViewById(R.id.tvInfoCostMileage);
            tvInfoCostMileage.setText(BK.FloatFormatString(Float.parseFloat(ActivityDataPage.i_costmileage), ActivityMain.digit_round, ActivityMain.digit_separator, ActivityMain.digit_thou));
            // cost & mileage unit
            tvInfoCostMileageUnit = (TextView) v.findViewById(R.id.tvInfoCostMileageUnit);
            tvInfoCostMileageUnit.setText(ActivityMain.costmil_unit);

        } else {
            llDataInfoFull.setVisibility(v.GONE);
        }



        return v;
    }



    @Override
    public void onClick(View v) {
        // Any click routed here closes the dialog; only the OK button is wired to it.
        dismiss();
    }

    /**
     * Both overrides only delegate to the superclass.
     */
    public void onDismiss(DialogInterface dialog){
        super.onDismiss(dialog);
    }

    public void onCancel(DialogInterface dialog){
        super.onCancel(dialog);
    }
}
