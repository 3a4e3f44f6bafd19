/*
 * Shows the full set of fuel statistics, or an error text when the data is not valid. It holds no
 * data itself: the valid flag, the error message, the Calc results, the number formatting settings
 * and the unit labels all come from static members of ActivityMain. onCreateView binds the views
 * and fills them at once, and onResume first rereads preferences, then recomputes, then fills the
 * views again, so returning to the fragment shows current figures.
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

public class FragmentFullStat extends SherlockFragment {
	/**
	 * Holds the statistics table; it and tvFullStatError are never visible together.
	 */
	ScrollView	svFullStat;
	TextView	tvFullStatError;

	/**
	 * Each view shows the Calc field with the matching suffix (for example StatVolSr shows
	 * calc.stat_vol_sr); the Unit views show unit strings from ActivityMain instead of numbers.
	 */
	TextView StatCountSym, StatFullCountSym;
	TextView StatVolSym, StatVolSr, StatVolMax, StatVolMin, StatVolUnit;
	TextView StatVolCostSr, StatVolCostMax, StatVolCostMin, StatVolCostUnit;
	TextView StatMileSym, StatMileSr, StatMileMax, StatMileMin, StatMileUnit;
	TextView StatVolMileSr, StatVolMileMax, StatVolMileMin, StatVolMileUnit;
	TextView StatCostSym, StatCostSr, StatCostMax, StatCostMin, StatCostUnit;

	/**
	 * Taken from ActivityMain.calc each time updateView runs with valid true, and stays null until
	 * then.
	 */
	Calc calc;

	/**
	 * Both lifecycle overrides only call super; all setup happens in onCreateView and onResume.
	 */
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
		// Passing false for attachToRoot lets the fragment manager add the returned view to
		// container itself.
		View view = inflater.inflate(R.layout.stat_full, container, false);
		svFullStat = (ScrollView) view.findViewById(R.id.svFullStat);
		tvFullStatError = (TextView) view.findViewById(R.id.tvFullStatError);
		StatCountSym = (TextView) view.findViewById(R.id.tvStatCountSym);
		StatFullCountSym = (TextView) view.findViewById(R.id.tvStatFullCountSym);
		StatVolSym = (TextView) view.findViewById(R.id.tvStatVolSym);
		StatVolSr = (TextView) view.findViewById(R.id.tvStatVolSr);
		StatVolMax = (TextView) view.findViewById(R.id.tvStatVolMax);
		StatVolMin = (TextView) view.findViewById(R.id.tvStatVolMin);
		StatVolUnit = (TextView) view.findViewById(R.id.tvStatVolUnit);
		StatVolCostSr = (TextView) view.findViewById(R.id.tvStatVolCostSr);
		StatVolCostMax = (TextView) view.findViewById(R.id.tvStatVolCostMax);
		StatVolCostMin = (TextView) view.findViewById(R.id.tvStatVolCostMin);
		StatVolCostUnit = (TextView) view.findViewById(R.id.tvStatVolCostUnit);
		StatMileSym = (TextView) view.findViewById(R.id.tvStatMileSym);
		StatMileSr = (TextView) view.findViewById(R.id.tvStatMileSr);
		StatMileMax = (TextView) view.findViewById(R.id.tvStatMileMax);
		StatMileMin = (TextView) view.findViewById(R.id.tvStatMileMin);
		StatMileUnit = (TextView) view.findViewById(R.id.tvStatMileUnit);
		StatVolMileSr = (TextView) view.findViewById(R.id.tvStatVolMileSr);
		StatVolMileMax = (TextView) view.findViewById(R.id.tvStatVolMileMax);
		StatVolMileMin = (TextView) view.findViewById(R.id.tvStatVolMileMin);
		// Bound to R.id.tvVolMilUnit rather than a tvStat-prefixed id, so the stat_full layout
		// must define that id.
		StatVolMileUnit = (TextView) view.findViewById(R.id.tvVolMilUnit);
		StatCostSym = (TextView) view.findViewById(R.id.tvStatCostSym);
		StatCostSr = (TextView) view.findViewById(R.id.tvStatCostSr);
		StatCostMax = (TextView) view.findViewById(R.id.tvStatCostMax);
		StatCostMin = (TextView) view.findViewById(R.id.tvStatCostMin);
		StatCostUnit = (TextView) view.findViewById(R.id.tvStatCostUnit);
		// Fills the views from whatever ActivityMain holds at this moment; onResume recomputes
		// afterwards and fills them again.
		updateView();
		return view;
	}

	/**
	 * Reads the shared static state and writes it into the views bound in onCreateView, so it must
	 * not run before onCreateView has assigned them.
	 */
	void updateView() {
		// The two visibility calls keep the table and the error text exclusive: valid true shows
		// only the table, false shows only the message.
		svFullStat.setVisibility(valid ? View.VISIBLE : View.GONE);
		tvFullStatError.setVisibility(valid ? View.GONE : View.VISIBLE);
		if (valid) {
			calc = kb2.soft.fuelmanager.ActivityMain.calc;
			StatCountSym.setText(String.valueOf(calc.count));
			StatFullCountSym.setText(String.valueOf(calc.f_count));
			// Volume, cost-per-volume, volume-per-mileage and cost figures use digit_round decimal
			// places, with the user's separator and thousands settings.
			StatVolSym.setText(BK.FloatFormatString(calc.stat_vol_sym, digit_round, digit_separator, digit_thou));
			StatVolSr.setText(BK.FloatFormatString(calc.stat_vol_sr, digit_round, digit_separator, digit_thou));
			StatVolMax.setText(BK.FloatFormatString(calc.stat_vol_max, digit_round, digit_separator, digit_thou));
			StatVolMin.setText(BK.FloatFormatString(calc.stat_vol_min, digit_round, digit_separator, digit_thou));
			StatVolUnit.setText(volume_unit);
			StatVolCostSr.setText(BK.FloatFormatString(calc.stat_volcost_sr, digit_round, digit_separator, digit_thou));
			StatVolCostMax.setText(BK.FloatFormatString(calc.stat_volcost_max, digit_round, digit_separator, digit_thou));
			StatVolCostMin.setText(BK.FloatFormatString(calc.stat_volcost_min, digit_round, digit_separator, digit_thou));
			StatVolCostUnit.setText(volcost_unit);
			// Mileage figures are always formatted with 0 decimal places, whatever digit_round is.
			StatMileSym.setText(BK.FloatFormatString(calc.stat_mile_sym, 0, digit_separator, digit_thou));
			StatMileSr.setText(BK.FloatFormatString(calc.stat_mile_sr, 0, digit_separator, digit_thou));
			StatMileMax.setText(BK.FloatFormatString(calc.stat_mile_max, 0, digit_separator, digit_thou));
			StatMileMin.setText(BK.FloatFormatString(calc.stat_mile_min, 0, digit_separator, digit_thou));
			StatMileUnit.setText(mileage_unit);
			StatVolMileSr.setText(BK.FloatFormatString(calc.stat_volmil_sr, digit_round, digit_separator, digit_thou));
			StatVolMileMax.setText(BK.FloatFormatString(calc.stat_volmil_max, digit_round, digit_separator, digit_thou));
			StatVolMileMin.setText(BK.FloatFormatString(calc.stat_volmil_min, digit_round, digit_separator, digit_thou));
			StatVolMileUnit.setText(volmil_unit);
			StatCostSym.setText(BK.FloatFormatString(calc.stat_cost_sym, digit_round, digit_separator, digit_thou));
			StatCostSr.setText(BK.FloatFormatString(calc.stat_cost_sr, digit_round, digit_separator, digit_thou));
			StatCostMax.setText(BK.FloatFormatString(calc.stat_cost_max, digit_round, digit_separator, digit_thou));
			StatCostMin.setText(BK.FloatFormatString(calc.stat_cost_min, digit_round, digit_separator, digit_thou));
			StatCostUnit.setText(cost_unit);
		} else {
			// On invalid data only the message is updated; the statistic views keep their previous
			// text but are hidden with the ScrollView.
			tvFullStatError.setText(validError);
		}
	}

	@Override
	public void onResume() {
		// Preferences are read before the recomputation, and updateView runs last because it reads
		// both the settings and the new Calc results.
		ActivityMain.readPreference(getView().getContext());
		ActivityMain.reCalc(getView().getContext());
		updateView();
		super.onResume();
	}

}
