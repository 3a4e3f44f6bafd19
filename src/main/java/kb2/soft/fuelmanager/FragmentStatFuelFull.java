/*
 * Shows the full fuel statistics screen: counts of records, then sum, average, maximum and minimum
 * rows for volume, fuel price, cost per distance, mileage, consumption, per-day volume and
 * mileage, and cost. onCreateView inflates the layout, stores every cell in a static field and
 * then calls the static updateView. updateView reads the results from ActivityMain.calcFuel and
 * the formatting settings from AppSett. When calcFuel.valid is false it hides the statistics and
 * shows AppSett.validError instead. The static fields are null until onCreateView has run, so
 * updateView must not be called before the first inflation.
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

public class FragmentStatFuelFull extends SherlockFragment
{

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

	/**
	 * Static, so one set of view references is shared by all instances; each onCreateView
	 * overwrites them with the newest layout, and updateView writes into whatever was bound last.
	 */
	static ScrollView svFullStat;
	static TextView tvFullStatError;

	/**
	 * Each statistic row groups Sym, Sr, Max, Min and Unit cells; each value cell is filled from
	 * the calcFuel field with the same suffix, e.g. StatVolMax from stat_vol_max.
	 */
	static TextView tvStatCountAny, tvStatCountPath, tvStatCountRefill, tvStatCountMark,
			tvStatCountFull, tvStatMileSrHeader, StatVolSym, StatVolSr, StatVolMax, StatVolMin,
			StatVolUnit, StatVolCostSr, StatVolCostMax, StatVolCostMin, StatVolCostUnit,
			StatCostMilSr, StatCostMilMax, StatCostMilMin, StatCostMilUnit, StatMileSym,
			StatMileSr, StatMileMax, StatMileMin, StatMileUnit, StatVolMileSr, StatVolMileMax,
			StatVolMileMin, StatVolMileUnit, StatVolDaySr, StatVolDayMax, StatVolDayMin, StatVolDayUnit,
			StatMileDaySr, StatMileDayMax, StatMileDayMin, StatMileDayUnit, StatCostSym,
			StatCostSr, StatCostMax, StatCostMin, StatCostUnit;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// attachToRoot is false because the fragment machinery attaches the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.fragment_stat_fuel_full, container, false);
		svFullStat = (ScrollView) view.findViewById(R.id.svFullStat);
		tvFullStatError = (TextView) view.findViewById(R.id.tvFullStatError);
		tvStatCountAny = (TextView) view.findViewById(R.id.tvStatCountAny);
		tvStatCountPath = (TextView) view.findViewById(R.id.tvStatCountPath);
		tvStatCountRefill = (TextView) view.findViewById(R.id.tvStatCountRefill);
		tvStatCountMark = (TextView) view.findViewById(R.id.tvStatCountMark);
		tvStatCountFull = (TextView) view.findViewById(R.id.tvStatCountFull);
		tvStatMileSrHeader = (TextView) view.findViewById(R.id.tvStatMileSrHeader);
		StatVolSym = (TextView) view.findViewById(R.id.tvStatVolSym);
		StatVolSr = (TextView) view.findViewById(R.id.tvStatVolSr);
		StatVolMax = (TextView) view.findViewById(R.id.tvStatVolMax);
		StatVolMin = (TextView) view.findViewById(R.id.tvStatVolMin);
		StatVolUnit = (TextView) view.findViewById(R.id.tvStatVolUnit);
		StatVolCostSr = (TextView) view.findViewById(R.id.tvStatVolCostSr);
		StatVolCostMax = (TextView) view.findViewById(R.id.tvStatVolCostMax);
		StatVolCostMin = (TextView) view.findViewById(R.id.tvStatVolCostMin);
		StatVolCostUnit = (TextView) view.findViewById(R.id.tvStatVolCostUnit);
		// The StatCostMil fields bind to ids spelled tvStatMilCost, so a renamed field or id must
		// be matched by hand against the layout.
		StatCostMilSr = (TextView) view.findViewById(R.id.tvStatMilCostSr);
		StatCostMilMax = (TextView) view.findViewById(R.id.tvStatMilCostMax);
		StatCostMilMin = (TextView) view.findViewById(R.id.tvStatMilCostMin);
		StatCostMilUnit = (TextView) view.findViewById(R.id.tvStatMilCostUnit);
		StatMileSym = (TextView) view.findViewById(R.id.tvStatMileSym);
		StatMileSr = (TextView) view.findViewById(R.id.tvStatMileSr);
		StatMileMax = (TextView) view.findViewById(R.id.tvStatMileMax);
		StatMileMin = (TextView) view.findViewById(R.id.tvStatMileMin);
		StatMileUnit = (TextView) view.findViewById(R.id.tvStatMileUnit);
		StatVolMileSr = (TextView) view.findViewById(R.id.tvStatVolMileSr);
		StatVolMileMax = (TextView) view.findViewById(R.id.tvStatVolMileMax);
		StatVolMileMin = (TextView) view.findViewById(R.id.tvStatVolMileMin);
		// The unit cells of the consumption and per-day rows use ids outside the tvStat prefix
		// (tvVolMilUnit, tvVolDayUnit, tvMileDayUnit).
		StatVolMileUnit = (TextView) view.findViewById(R.id.tvVolMilUnit);
		StatVolDaySr = (TextView) view.findViewById(R.id.tvStatVolDaySr);
		StatVolDayMax = (TextView) view.findViewById(R.id.tvStatVolDayMax);
		StatVolDayMin = (TextView) view.findViewById(R.id.tvStatVolDayMin);
		StatVolDayUnit = (TextView) view.findViewById(R.id.tvVolDayUnit);
		StatMileDaySr = (TextView) view.findViewById(R.id.tvStatMileDaySr);
		StatMileDayMax = (TextView) view.findViewById(R.id.tvStatMileDayMax);
		StatMileDayMin = (TextView) view.findViewById(R.id.tvStatMileDayMin);
		StatMileDayUnit = (TextView) view.findViewById(R.id.tvMileDayUnit);
		StatCostSym = (TextView) view.findViewById(R.id.tvStatCostSym);
		StatCostSr = (TextView) view.findViewById(R.id.tvStatCostSr);
		StatCostMax = (TextView) view.findViewById(R.id.tvStatCostMax);
		StatCostMin = (TextView) view.findViewById(R.id.tvStatCostMin);
		StatCostUnit = (TextView) view.findViewById(R.id.tvStatCostUnit);
		// Runs only after all cells are bound, because updateView dereferences every field; this
		// fills the screen with current data on its first display.
		updateView();
		return view;
	}

	public static void updateView()
	{
		// The two visibility calls are driven by the same flag, so exactly one of the scroll view
		// and the error text is shown.
		svFullStat.setVisibility(ActivityMain.calcFuel.valid ? View.VISIBLE : View.GONE);
		tvFullStatError.setVisibility(ActivityMain.calcFuel.valid ? View.GONE : View.VISIBLE);

		if (ActivityMain.calcFuel.valid)
		{
			// Counts are whole numbers written with String.valueOf, so no rounding, decimal
			// separator or thousands grouping is applied to them.
			tvStatCountAny.setText(String.valueOf(ActivityMain.calcFuel.count));
			tvStatCountPath.setText(String.valueOf(ActivityMain.calcFuel.count_path));
			tvStatCountRefill.setText(String.valueOf(ActivityMain.calcFuel.count_refill));
			tvStatCountMark.setText(String.valueOf(ActivityMain.calcFuel.count_mark));
			tvStatCountFull.setText(String.valueOf(ActivityMain.calcFuel.count_full));

			// Every float goes through BK.FloatFormatString with a precision, the decimal
			// separator and the thousands setting; volume rows take their precision from
			// digit_round.
			StatVolSym.setText(BK.FloatFormatString(ActivityMain.calcFuel.stat_vol_sym, AppSett.digit_round, AppSett.digit_separator, AppSett.digit_thou));
			StatVolSr.setText(BK.FloatFormatString(ActivityMain.calcFuel.stat_vol_sr, AppSett.digit_round, AppSett.digit_separator, AppSett.digit_thou));
			StatVolMax.setText(BK.FloatFormatString(ActivityMain.calcFuel.stat_vol_max, AppSett.digit_round, AppSett.digit_separator, AppSett.digit_thou));
			StatVolMin.setText(BK.FloatFormatString(ActivityMain.calcFuel.stat_vol_min, AppSett.digit_round, AppSett.digit_separator, AppSett.digit_thou));
			StatVolUnit.setText(AppSett.unit_volume);

			// Price and cost rows use money_round instead of digit_round, so they can show a
			// different number of decimals from the volume rows.
			StatVolCostSr.setText(BK.FloatFormatString(ActivityMain.calcFuel.stat_volcost_sr, AppSett.money_round, AppSett.digit_separator, AppSett.digit_thou));
			StatVolCostMax.setText(BK.FloatFormatString(ActivityMain.calcFuel.stat_volcost_max, AppSett.money_round, AppSett.digit_separator, AppSett.digit_thou));
			StatVolCostMin.setText(BK.FloatFormatString(ActivityMain.calcFuel.stat_volcost_min, AppSett.money_round, AppSett.digit_separator, AppSett.digit_thou));
			StatVolCostUnit.setText(AppSett.unit_volcost);

			StatCostMilSr.setText(BK.FloatFormatString(ActivityMain.calcFuel.stat_costmil_sr, AppSett.money_round, AppSett.digit_separator, AppSett.digit_thou));
			StatCostMilMax.setText(BK.FloatFormatString(ActivityMain.calcFuel.stat_costmil_max, AppSett.money_round, AppSett.digit_separator, AppSett.digit_thou));
			StatCostMilMin.setText(BK.FloatFormatString(ActivityMain.calcFuel.stat_costmil_min, AppSett.money_round, AppSett.digit_separator, AppSett.digit_thou));
			StatCostMilUnit.setText(AppSett.unit_costmil);

			// Mileage rows use mileage_round as their precision.
			StatMileSym.setText(BK.FloatFormatString(ActivityMain.calcFuel.stat_mile_sym, AppSett.mileage_round, AppSett.digit_separator, AppSett.digit_thou));
			StatMileSr.setText(BK.FloatFormatString(ActivityMain.calcFuel.stat_mile_sr, AppSett.mileage_round, AppSett.digit_separator, AppSett.digit_thou));
			StatMileMax.setText(BK.FloatFormatString(ActivityMain.calcFuel.stat_mile_max, AppSett.mileage_round, AppSett.digit_separator, AppSett.digit_thou));
			StatMileMin.setText(BK.FloatFormatString(ActivityMain.calcFuel.stat_mile_min, AppSett.mileage_round, AppSett.digit_separator, AppSett.digit_thou));
			StatMileUnit.setText(AppSett.unit_mileage);

			// The average cell is filled the same way whichever consumption unit is chosen; only
			// the max and min cells depend on the setting below.
			StatVolMileSr.setText(BK.FloatFormatString(ActivityMain.calcFuel.stat_volmil_sr, AppSett.digit_round, AppSett.digit_separator, AppSett.digit_thou));
			// With choosen_unit_consumption at 0, the cells match the field names. With any other
			// value they are swapped: for stat_volmil_max 9.5 and stat_volmil_min 6.0, the Max
			// cell shows 6.0 and the Min cell 9.5.
			if (AppSett.choosen_unit_consumption == 0)
			{
				StatVolMileMax.setText(BK.FloatFormatString(ActivityMain.calcFuel.stat_volmil_max, AppSett.digit_round, AppSett.digit_separator, AppSett.digit_thou));
				StatVolMileMin.setText(BK.FloatFormatString(ActivityMain.calcFuel.stat_volmil_min, AppSett.digit_round, AppSett.digit_separator, AppSett.digit_thou));
			} else
			{
				StatVolMileMax.setText(BK.FloatFormatString(ActivityMain.calcFuel.stat_volmil_min, AppSett.digit_round, AppSett.digit_separator, AppSett.digit_thou));
				StatVolMileMin.setText(BK.FloatFormatString(ActivityMain.calcFuel.stat_volmil_max, AppSett.digit_round, AppSett.digit_separator, AppSett.digit_thou));
			}
			StatVolMileUnit.setText(AppSett.unit_consumption);

			// The per-day volume and per-day mileage rows both use digit_round, not mileage_round.
			StatVolDaySr.setText(BK.FloatFormatString(ActivityMain.calcFuel.stat_volday_sr, AppSett.digit_round, AppSett.digit_separator, AppSett.digit_thou));
			StatVolDayMax.setText(BK.FloatFormatString(ActivityMain.calcFuel.stat_volday_max, AppSett.digit_round, AppSett.digit_separator, AppSett.digit_thou));
			StatVolDayMin.setText(BK.FloatFormatString(ActivityMain.calcFuel.stat_volday_min, AppSett.digit_round, AppSett.digit_separator, AppSett.digit_thou));
			StatVolDayUnit.setText(AppSett.unit_volday);

			StatMileDaySr.setText(BK.FloatFormatString(ActivityMain.calcFuel.stat_milday_sr, AppSett.digit_round, AppSett.digit_separator, AppSett.digit_thou));
			StatMileDayMax.setText(BK.FloatFormatString(ActivityMain.calcFuel.stat_milday_max, AppSett.digit_round, AppSett.digit_separator, AppSett.digit_thou));
			StatMileDayMin.setText(BK.FloatFormatString(ActivityMain.calcFuel.stat_milday_min, AppSett.digit_round, AppSett.digit_separator, AppSett.digit_thou));
			StatMileDayUnit.setText(AppSett.unit_milday);

			// The cost row is formatted with money_round and labelled with the currency unit.
			StatCostSym.setText(BK.FloatFormatString(ActivityMain.calcFuel.stat_cost_sym, AppSett.money_round, AppSett.digit_separator, AppSett.digit_thou));
			StatCostSr.setText(BK.FloatFormatString(ActivityMain.calcFuel.stat_cost_sr, AppSett.money_round, AppSett.digit_separator, AppSett.digit_thou));
			StatCostMax.setText(BK.FloatFormatString(ActivityMain.calcFuel.stat_cost_max, AppSett.money_round, AppSett.digit_separator, AppSett.digit_thou));
			StatCostMin.setText(BK.FloatFormatString(ActivityMain.calcFuel.stat_cost_min, AppSett.money_round, AppSett.digit_separator, AppSett.digit_thou));
			StatCostUnit.setText(AppSett.unit_currency);
		} else
		{
			// Only the error text is updated on this path; the statistic cells keep their earlier
			// values, hidden with the scroll view.
			tvFullStatError.setText(AppSett.validError);
		}
	}

	/**
	 * Resuming does not refresh the values; the class itself calls updateView only from
	 * onCreateView.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
	}
}
