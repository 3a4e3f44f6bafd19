/*
 * Lets the user pick a report period and a step with two spinners and then opens the report
 * screen. Choosing a period computes a start date counted back from the end date of the fuel
 * statistics, keeps that end date, and shows both. The choice and the resulting strings go into
 * static fields, which all instances share and which remain after the view is gone. Generate opens
 * ActivityReport when AppSett.pro is set and ActivityPro otherwise.
 */
package kb2.soft.fuelmanager;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Calendar;

import com.actionbarsherlock.app.SherlockFragment;

import kb2.soft.lib.BK;

public class FragmentReports extends SherlockFragment {	

	Button btnGenerate;
	Spinner spReportType, spReportStep;
	TextView tvReportStart, tvReportEnd;
	/**
	 * Defaults match the initial spinner selections made in onCreateView.
	 */
	static int selected_type = 0, selected_step = 1;
	static String reportStart, reportEnd, reportStep;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_reports, container,
				false);

		spReportType = (Spinner) rootView.findViewById(R.id.spReportType);
		spReportStep = (Spinner) rootView.findViewById(R.id.spReportStep);
		tvReportStart = (TextView) rootView.findViewById(R.id.tvReportStart);
		tvReportEnd = (TextView) rootView.findViewById(R.id.tvReportEnd);

		CustomSpinnerAdapter mSpinnerAdapter = new CustomSpinnerAdapter(ActivityMain.getAppContext(), android.R.layout.simple_spinner_dropdown_item, ActivityMain.getAppContext().getResources()
				.getStringArray(R.array.report_type), "");
		spReportType.setAdapter(mSpinnerAdapter);

		spReportType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				selected_type = position;
				// Day, month and year of the statistics end date, parsed in the app's date format;
				// every period ends on this date.
				int year = BK.FindYearToInt(ActivityMain.calcFuel.stat_date_end, AppSett.date_format, AppSett.date_separator);
				int month = BK.FindMonthToInt(ActivityMain.calcFuel.stat_date_end, AppSett.date_format, AppSett.date_separator);
				int day = BK.FindDayToInt(ActivityMain.calcFuel.stat_date_end, AppSett.date_format, AppSett.date_separator);
				
				switch(position) {
				case 0: //Whole period
					reportStart = ActivityMain.calcFuel.stat_date_start;
					reportEnd = ActivityMain.calcFuel.stat_date_end;
					break;
				case 1: //Last year
					int last_year_year = year - 1;
					// Same day and month a year earlier, clamped to the month's length: 29
					// February becomes 28 February.
					String last_year = BK.DateFormat(Math.min(day, daysInMonth(last_year_year, month)), month, last_year_year, AppSett.date_format, AppSett.date_separator);
					reportStart = last_year;
					reportEnd = ActivityMain.calcFuel.stat_date_end;
					break;
				case 2: //Last quarter
					int last_kvartal_year = year;
					// Three months back, wrapping into the previous year: month 2 gives -1, then
					// 11 of year - 1.
					int last_kvartal_month = month - 3;
					if(last_kvartal_month <= 0) {
						last_kvartal_year--;
						last_kvartal_month += 12;
					}
					// Clamping keeps the day valid: 31 May gives 28 or 29 February.
					String last_kvartal = BK.DateFormat(Math.min(day, daysInMonth(last_kvartal_year, last_kvartal_month)), last_kvartal_month, last_kvartal_year, AppSett.date_format, AppSett.date_separator);
					reportStart = last_kvartal;
					reportEnd = ActivityMain.calcFuel.stat_date_end;
					break;
				case 3: //Last month
					int last_month_year = year;
					int last_month_month = month - 1;
					if(last_month_month <= 0) {
						last_month_year--;
						last_month_month += 12;
					}
					// Clamping turns 31 March into the last day of February.
					String last_month = BK.DateFormat(Math.min(day, daysInMonth(last_month_year, last_month_month)), last_month_month, last_month_year, AppSett.date_format, AppSett.date_separator);
					reportStart = last_month;
					reportEnd = ActivityMain.calcFuel.stat_date_end;
					break;
				case 4: //Last week
					int last_week_year = year;
					int last_week_month = month;
					// Borrowing adds the length of the previous month: day 3 becomes day 26 when
					// the previous month has 30 days. The month then wraps into the previous year if needed.
					int last_week_day = day - 7;
					if(last_week_day <= 0) {
						last_week_month--;
						last_week_day += daysInMonth(last_week_year, last_week_month);
					}
					// Runs after borrowing, since borrowing from January leaves month 0.
					if(last_week_month <= 0) {
						last_week_year--;
						last_week_month += 12;
					}
					String last_week = BK.DateFormat(last_week_day, last_week_month, last_week_year, AppSett.date_format, AppSett.date_separator);
					reportStart = last_week;
					reportEnd = ActivityMain.calcFuel.stat_date_end;
					break;
				}
				
				tvReportStart.setText(reportStart);
				tvReportEnd.setText(reportEnd);
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
				return;
			}
		});
		
		// Starts on the whole period; the listener fills both date fields when the spinner reports
		// this selection.
		spReportType.setSelection(0);

		CustomSpinnerAdapter mSpinnerAdapter1 = new CustomSpinnerAdapter(ActivityMain.getAppContext(), android.R.layout.simple_spinner_dropdown_item, ActivityMain.getAppContext().getResources()
				.getStringArray(R.array.report_step), "");
		spReportStep.setAdapter(mSpinnerAdapter1);

		spReportStep.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				selected_step = position;
				String[] items = ActivityMain.getAppContext().getResources().getStringArray(R.array.report_step);
				// The step is kept as its display text, taken from the same array the adapter
				// shows.
				reportStep = items[selected_step];
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
				return;
			}
		});
		
		// Index 1 matches the default selected_step.
		spReportStep.setSelection(1);

		btnGenerate = (Button) rootView.findViewById(R.id.btnGenerate);
		btnGenerate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Without the pro flag, the user is sent to ActivityPro instead of the report.
				Intent i = new Intent(ActivityMain.getAppContext(), AppSett.pro ? ActivityReport.class : ActivityPro.class);
				startActivity(i);
			}
		});

		return rootView;
	}

	// Month is 1..12; 0 is taken as December of the previous year.
	private static int daysInMonth(int year, int month) {
		// clear() drops the current time so only the fields set below count; Calendar months are
		// zero-based, hence month - 1, and getActualMaximum gives the last day, 28 to 31.
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, month - 1, 1);
		return c.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

}
