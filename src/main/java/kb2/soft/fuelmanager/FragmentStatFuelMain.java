/*
 * Shows the main fuel summary: average and latest consumption and cost per distance with their
 * signed differences, details of the latest record, and estimates of remaining volume, mileage and
 * days. onCreateView binds the cells to static fields and calls the static updateView. updateView
 * reads ActivityMain.calcFuel and AppSett, then switches between the statistics scroll view and
 * the AppSett.validError text according to calcFuel.valid. Plural labels and the mark names come
 * from resources fetched through ActivityMain.getAppContext().
 */
package kb2.soft.fuelmanager;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import kb2.soft.lib.BK;

public class FragmentStatFuelMain extends SherlockFragment
{
	/**
	 * Static view references written by onCreateView and read by the static updateView; they stay
	 * null until the first inflation.
	 */
	static TextView tvVolumeRest, tvMileageRest;
	static TextView tvVolMilSr, tvVolMilLast, tvVolMilDif, tvVolMilUnit;
	static TextView tvCostMilSr, tvCostMilLast, tvCostMilDif, tvCostMilUnit;
	static TextView tvDateLast, tvMarkLast, tvVolumeLast, tvVolumecostLast, tvDateDif, tvDayRest;

	static ScrollView svMainStat;
	static TextView tvMainStatError;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_stat_fuel_main, container, false);
		svMainStat = (ScrollView) view.findViewById(R.id.svMainStat);
		tvMainStatError = (TextView) view.findViewById(R.id.tvMainStatError);
		tvVolMilSr = (TextView) view.findViewById(R.id.tvVolMilSr);
		tvVolMilLast = (TextView) view.findViewById(R.id.tvVolMilLast);
		tvVolMilDif = (TextView) view.findViewById(R.id.tvVolMilDif);
		tvVolMilUnit = (TextView) view.findViewById(R.id.tvVolMilUnit);
		tvCostMilSr = (TextView) view.findViewById(R.id.tvCostMilSr);
		tvCostMilLast = (TextView) view.findViewById(R.id.tvCostMilLast);
		tvCostMilDif = (TextView) view.findViewById(R.id.tvCostMilDif);
		tvCostMilUnit = (TextView) view.findViewById(R.id.tvCostMilUnit);
		tvDateLast = (TextView) view.findViewById(R.id.tvDateLast);
		tvMarkLast = (TextView) view.findViewById(R.id.tvMarkLast);
		tvVolumeLast = (TextView) view.findViewById(R.id.tvVolumeLast);
		tvVolumecostLast = (TextView) view.findViewById(R.id.tvVolumecostLast);
		tvDateDif = (TextView) view.findViewById(R.id.tvDateDif);
		tvVolumeRest = (TextView) view.findViewById(R.id.tvVolumeRest);
		tvMileageRest = (TextView) view.findViewById(R.id.tvMileageRest);
		tvDayRest = (TextView) view.findViewById(R.id.tvDayRest);
		updateView();
		return view;
	}

	public static void updateView()
	{
		svMainStat.setVisibility(ActivityMain.calcFuel.valid ? View.VISIBLE : View.GONE);
		tvMainStatError.setVisibility(ActivityMain.calcFuel.valid ? View.GONE : View.VISIBLE);

		if (ActivityMain.calcFuel.valid)
		{
			tvVolMilSr.setText(BK.FloatFormatString(ActivityMain.calcFuel.stat_volmil_sr, AppSett.digit_round, AppSett.digit_separator, AppSett.digit_thou));
			tvVolMilLast.setText(BK.FloatFormatString(ActivityMain.calcFuel.stat_volmil_last, AppSett.digit_round, AppSett.digit_separator, AppSett.digit_thou));

			// A "+" is added only when the difference is above zero, so 0 is shown with no sign
			// and negative values are left exactly as the formatter returns them.
			String tmp_str = BK.FloatFormatString(ActivityMain.calcFuel.stat_volmil_dif, AppSett.digit_round, AppSett.digit_separator, AppSett.digit_thou);
			if (ActivityMain.calcFuel.stat_volmil_dif>0) tmp_str = "+"+tmp_str;
			tvVolMilDif.setText(tmp_str);
			tvVolMilUnit.setText(AppSett.unit_consumption);

			tvCostMilSr.setText(BK.FloatFormatString(ActivityMain.calcFuel.stat_costmil_sr, AppSett.money_round, AppSett.digit_separator, AppSett.digit_thou));
			tvCostMilLast.setText(BK.FloatFormatString(ActivityMain.calcFuel.stat_costmil_last, AppSett.money_round, AppSett.digit_separator, AppSett.digit_thou));
			tmp_str = BK.FloatFormatString(ActivityMain.calcFuel.stat_costmil_dif, AppSett.money_round, AppSett.digit_separator, AppSett.digit_thou);
			if (ActivityMain.calcFuel.stat_costmil_dif>0) tmp_str = "+"+tmp_str;
			tvCostMilDif.setText(tmp_str);
			tvCostMilUnit.setText(AppSett.unit_costmil);

			tvDateLast.setText(ActivityMain.calcFuel.stat_date_last);
			String[] data_mark_array = ActivityMain.getAppContext().getResources().getStringArray(R.array.data_mark_array);
			// stat_last_mark is used directly as an index into data_mark_array, so it must lie
			// between 0 and the array length minus one or this line throws
			// ArrayIndexOutOfBoundsException.
			tvMarkLast.setText(data_mark_array[ActivityMain.calcFuel.stat_last_mark]);
			tvVolumeLast.setText(BK.FloatFormatString(ActivityMain.calcFuel.stat_last_volume, AppSett.digit_round, AppSett.digit_separator, AppSett.digit_thou) + " " + AppSett.unit_volume);
			
			// This price difference uses digit_round rather than money_round. The next line wraps
			// it as "price (diff) unit", with the same positive-only "+" rule.
			tmp_str = BK.FloatFormatString(ActivityMain.calcFuel.stat_last_volumecost_diff, AppSett.digit_round, AppSett.digit_separator, AppSett.digit_thou);
			if (ActivityMain.calcFuel.stat_last_volumecost_diff>0) tmp_str = "+"+tmp_str;
			tvVolumecostLast.setText(BK.FloatFormatString(ActivityMain.calcFuel.stat_last_volumecost, AppSett.digit_round, AppSett.digit_separator, AppSett.digit_thou) + " (" + tmp_str + ") " + AppSett.unit_volcost);
			String str_label;
			// getQuantityString uses the day count both to choose the plural form and as the
			// format argument that fills in the number.
			str_label = ActivityMain.getAppContext().getResources().getQuantityString(R.plurals.stat_date_days, ActivityMain.calcFuel.stat_diff_to_last_any_date, ActivityMain.calcFuel.stat_diff_to_last_any_date);
			tvDateDif.setText(str_label);

			// The ≈ prefix marks the remaining volume as an estimate.
			tvVolumeRest.setText("\u2248 " + BK.FloatFormatString(ActivityMain.calcFuel.stat_vol_rest, AppSett.digit_round, AppSett.digit_separator, AppSett.digit_thou) + " " + AppSett.unit_volume);
			// Remaining mileage is written with String.valueOf, so no rounding, separator or
			// thousands grouping is applied.
			tvMileageRest.setText(String.valueOf(ActivityMain.calcFuel.stat_mileage_rest) + " " + AppSett.unit_mileage);
			tvDayRest.setText(ActivityMain.getAppContext().getResources().getQuantityString(R.plurals.stat_date_rest_days, ActivityMain.calcFuel.stat_day_rest, ActivityMain.calcFuel.stat_day_rest));
		} else
			tvMainStatError.setText(AppSett.validError);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}
}
