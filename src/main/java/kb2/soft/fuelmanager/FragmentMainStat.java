/*
 * Shows a short summary of recent fuel use: average and latest volume per mileage, average and
 * latest cost per mileage, the change of each, and the last date with a day count. Like the full
 * statistics fragment, it takes its data, valid flag and formatting settings from static members
 * of ActivityMain. It fills the views in onCreateView and again in onResume, after rereading
 * preferences and recomputing.
 */
package kb2.soft.fuelmanager;

import static kb2.soft.fuelmanager.ActivityMain.*;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

public class FragmentMainStat extends SherlockFragment {

	ScrollView	svMainStat;
	TextView	tvMainStatError;
	TextView	tvCostMilSr, tvCostMilLast, tvCostMilDif, tvCostMilUnit;
	TextView	tvVolMilSr, tvVolMilLast, tvVolMilDif, tvVolMilUnit;
	TextView	tvDateLast, tvDateDif;

	/**
	 * Set from ActivityMain.calc only when updateView runs with valid true.
	 */
	Calc calc;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.stat_main, container, false);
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
		tvDateDif = (TextView) view.findViewById(R.id.tvDateDif);
		// Fills the views at once from the current shared state; onResume refreshes them again
		// after a recomputation.
		updateView();
		return view;
	}

	@Override
	public void onResume() {
		// The order matters: settings, then recomputation, then display, because updateView reads
		// the results of both.
		ActivityMain.readPreference(getView().getContext());
		ActivityMain.reCalc(getView().getContext());
		updateView();
		super.onResume();
	}

	void updateView() {
		svMainStat.setVisibility(valid ? View.VISIBLE : View.GONE);
		tvMainStatError.setVisibility(valid ? View.GONE : View.VISIBLE);
		if (valid) {
			calc = kb2.soft.fuelmanager.ActivityMain.calc;
			tvVolMilSr.setText(BK.FloatFormatString(calc.stat_volmil_sr, digit_round, digit_separator, digit_thou));
			tvVolMilLast.setText(BK.FloatFormatString(calc.stat_volmil_last, digit_round, digit_separator, digit_thou));
			// A positive difference gets an explicit "+" (0.4 becomes "+0.4"); zero gets no sign,
			// and negative values keep the sign from formatting.
			String tmp_str = BK.FloatFormatString(calc.stat_volmil_dif, digit_round, digit_separator, digit_thou);
			if (calc.stat_volmil_dif > 0f) {
				tmp_str = "+" + tmp_str;
			}
			tvVolMilDif.setText(tmp_str);
			tvVolMilUnit.setText(volmil_unit);
			// Cost per milage
			tvCostMilSr.setText(BK.FloatFormatString(calc.stat_cost_sym / calc.stat_mile_sym, digit_round, digit_separator, digit_thou));
			// Latest cost per mileage is the cost of entry f_count over the distance since entry
			// f_count - 1, so the f_ arrays must hold indices 0 through f_count.
			tvCostMilLast.setText(BK.FloatFormatString(calc.f_cost[calc.f_count] / (calc.f_mile[calc.f_count] - calc.f_mile[calc.f_count - 1]),
					digit_round, digit_separator, digit_thou));
			// Latest ratio minus the previous one: cost 50 over 1500 - 1000 gives 0.1, cost 45
			// over 1000 - 600 gives 0.1125, so the result is -0.0125. Index f_count - 2 requires
			// f_count of at least 2.
			float temp_fl = calc.f_cost[calc.f_count] / (calc.f_mile[calc.f_count] - calc.f_mile[calc.f_count - 1]) - calc.f_cost[calc.f_count - 1]
					/ (calc.f_mile[calc.f_count - 1] - calc.f_mile[calc.f_count - 2]);
			tmp_str = BK.FloatFormatString(temp_fl, digit_round, digit_separator, digit_thou);
			if (temp_fl > 0) {
				tmp_str = "+" + tmp_str;
			}
			tvCostMilDif.setText(tmp_str);
			tvCostMilUnit.setText(costmil_unit);
			tvDateLast.setText(calc.stat_date_last);
			// Chooses the plural form of stat_date_days by stat_date_diff and also formats that
			// number into the string.
			String str_label = this.getResources().getQuantityString(R.plurals.stat_date_days, calc.stat_date_diff, calc.stat_date_diff);
			tvDateDif.setText(str_label);
		} else {
			tvMainStatError.setText(validError);
		}
	}
}
