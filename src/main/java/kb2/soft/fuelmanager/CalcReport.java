/*
 * Splits a date range into consecutive intervals stepped back from its end by a quarter, month,
 * week or day, and fills static arrays with per-interval mileage, volume, cost and count
 * statistics plus totals for the whole range. The calls share this static state and must run in
 * order: getStepCount sizes the arrays, initPeriods fills the interval and full-range bounds,
 * calcPeriod computes the totals including reportFullCostFl, and calcIntervals uses that total as
 * the base for each interval's cost share. Dates are kept as zero-padded year-month-day strings
 * and compared against the database date column.
 */
package kb2.soft.fuelmanager;

import android.database.Cursor;

import kb2.soft.lib.BK;

public class CalcReport {
	static final int STEP_KVARTAL = 0;
	static final int STEP_MONTH = 1;
	static final int STEP_WEEK = 2;
	static final int STEP_DAY = 3;
	static final int TYPE_FULL = 0;
	static final int TYPE_YEAR = 1;
	static final int TYPE_KVARTAL = 2;
	static final int TYPE_MONTH = 3;
	static final int TYPE_WEEK = 4;

	/**
	 * Shared CalcFuel instance, replaced on every calculation; after calcIntervals it holds the
	 * last interval's report pass.
	 */
	static CalcFuel reportCalc;

	static String reportFullMileage;
	static String reportFullVolume;
	static String reportFullCost;
	static float reportFullCostFl;
	static String reportFullVolMil;
	static String reportFullCount;
	static String reportFullPart;
	private static String reportFullStartDate;
	private static String reportFullEndDate;
	/**
	 * Per-interval results, all sized by getStepCount; index 0 is the newest interval ending at
	 * the range end, and higher indexes go back in time.
	 */
	static String[] reportStartDate;
	static String[] reportEndDate;
	static String[] reportMileage;
	static String[] reportVolume;
	static String[] reportCost;
	static String[] reportVolMil;
	static String[] reportCount;
	static int[] reportPart;
	static int reportStepCount;

	/**
	 * Counts how many steps of the chosen size fit by moving the end date back until it falls
	 * before the start, then allocates every per-interval array with that count. It stores the
	 * count in reportStepCount but returns one less; a start after the end gives 0 steps, empty
	 * arrays and a return of -1.
	 */
	static int getStepCount(String start_date, String end_date, int type_step_period){
		int count = 0;
		// определяем количество периодов в периоде
		int start_year = BK.FindYearToInt(start_date, AppSett.date_format, AppSett.date_separator);
		int start_month = BK.FindMonthToInt(start_date, AppSett.date_format, AppSett.date_separator);
		int start_day = BK.FindDayToInt(start_date, AppSett.date_format, AppSett.date_separator);
		int end_year = BK.FindYearToInt(end_date, AppSett.date_format, AppSett.date_separator);
		int end_month = BK.FindMonthToInt(end_date, AppSett.date_format, AppSett.date_separator);
		int end_day = BK.FindDayToInt(end_date, AppSett.date_format, AppSett.date_separator);

		while(checkDate(start_year, start_month, start_day, end_year, end_month, end_day)){
			if(type_step_period==STEP_KVARTAL)
				end_month = end_month-3;
			if(type_step_period==STEP_MONTH)
				end_month--;
			if(type_step_period==STEP_WEEK)
				end_day = end_day-7;
			if(type_step_period==STEP_DAY)
				end_day--;

			// Months are treated as 30 days: a week step from day 5 gives -2, which becomes day 28
			// of the previous month.
			if(end_day <= 0){
				end_month--;
				end_day = end_day+30;
			}
			// A quarter step from month 2 gives -1, which becomes month 11 of the previous year.
			if(end_month <= 0){
				end_year--;
				end_month = end_month+12;
			}
			count++;
		}

		reportStepCount = count;
		reportStartDate = new String[reportStepCount];
		reportEndDate = new String[reportStepCount];
		reportMileage = new String[reportStepCount];
		reportVolume = new String[reportStepCount];
		reportCost = new String[reportStepCount];
		reportVolMil = new String[reportStepCount];
		reportCount = new String[reportStepCount];
		reportPart = new int[reportStepCount];

		return count-1;
	}

	/**
	 * Needs getStepCount with the same arguments first, since it writes into the arrays that call
	 * allocated. Each pass records the current end as an interval's end, steps back and records
	 * the new position as that interval's start, so interval i starts where interval i+1 ends.
	 */
	static void initPeriods(String start_date, String end_date, int type_step_period){
		int count = 0;
		// определяем количество периодов в периоде
		int start_year = BK.FindYearToInt(start_date, AppSett.date_format, AppSett.date_separator);
		int start_month = BK.FindMonthToInt(start_date, AppSett.date_format, AppSett.date_separator);
		int start_day = BK.FindDayToInt(start_date, AppSett.date_format, AppSett.date_separator);
		int end_year = BK.FindYearToInt(end_date, AppSett.date_format, AppSett.date_separator);
		int end_month = BK.FindMonthToInt(end_date, AppSett.date_format, AppSett.date_separator);
		int end_day = BK.FindDayToInt(end_date, AppSett.date_format, AppSett.date_separator);
		// Two-digit padding keeps every date string the same length, so string comparison follows
		// date order.
		reportFullStartDate = String.valueOf(start_year)+
				BK.CorrectLengthBefore(String.valueOf(start_month),2,"0")+
				BK.CorrectLengthBefore(String.valueOf(start_day), 2,"0");
		reportFullEndDate = String.valueOf(end_year)+
				BK.CorrectLengthBefore(String.valueOf(end_month),2,"0")+
				BK.CorrectLengthBefore(String.valueOf(end_day), 2,"0");

		while(checkDate(start_year, start_month, start_day, end_year, end_month, end_day)){
			reportEndDate[count] = String.valueOf(end_year)+
					BK.CorrectLengthBefore(String.valueOf(end_month), 2,"0")+
					BK.CorrectLengthBefore(String.valueOf(end_day), 2,"0");

			if(type_step_period==STEP_KVARTAL)
				end_month = end_month-3;
			if(type_step_period==STEP_MONTH)
				end_month--;
			if(type_step_period==STEP_WEEK)
				end_day = end_day-7;
			if(type_step_period==STEP_DAY)
				end_day--;

			if(end_day <= 0){
				end_month--;
				end_day = end_day+30;
			}
			if(end_month <= 0){
				end_year--;
				end_month = end_month+12;
			}
			if(end_month <= 0){
				end_year--;
				end_month = end_month+12;
			}
			reportStartDate[count] = String.valueOf(end_year)+
					BK.CorrectLengthBefore(String.valueOf(end_month), 2,"0")+
					BK.CorrectLengthBefore(String.valueOf(end_day), 2,"0");
			// The oldest interval is clamped to the real start date, which the stepped date may
			// have passed, and the loop stops before running past the array length.
			if(count==reportStepCount - 1){
				reportStartDate[count] = reportFullStartDate;
				break;
			}
			count++;
		}
	}

	/**
	 * Loads the selected vehicle's records over the whole range with both bounds inclusive, sorted
	 * by date, and formats totals with the separate rounding settings for mileage, volume and
	 * money.
	 */
	static void calcPeriod() {		// расчет статистики за период
		String fieldOption	= "vehicle=? AND date>=? AND date<=?";
		String[] conditionOption		= {	String.valueOf(AppSett.selected_vehicle),
				reportFullStartDate,
				reportFullEndDate };
		ActivityMain.openDB();
		Cursor c = ActivityMain.db.getSortViewRecData("date", fieldOption, conditionOption);

		reportCalc = new CalcFuel();
		reportCalc.Create(c);
		reportCalc.Calculation();
		reportFullMileage = BK.FloatFormatString(reportCalc.stat_mile_sym, AppSett.mileage_round, AppSett.digit_separator, AppSett.digit_thou);
		reportFullVolume = BK.FloatFormatString(reportCalc.stat_vol_sym, AppSett.digit_round, AppSett.digit_separator, AppSett.digit_thou);
		reportFullCost = BK.FloatFormatString(reportCalc.stat_cost_sym, AppSett.money_round, AppSett.digit_separator, AppSett.digit_thou);
		// Raw total cost kept as a number to serve as the percentage base in calcIntervals.
		reportFullCostFl = reportCalc.stat_cost_sym;
		reportFullVolMil = BK.FloatFormatString(reportCalc.stat_volmil_sr, AppSett.digit_round, AppSett.digit_separator, AppSett.digit_thou);
		// The calculation method setting chooses which of the two counters is reported.
		if(AppSett.calc_method==0)
			reportFullCount = BK.FloatFormatString(reportCalc.count, 0, AppSett.digit_separator, AppSett.digit_thou);
		else
			reportFullCount = BK.FloatFormatString(reportCalc.f_count, 0, AppSett.digit_separator, AppSett.digit_thou);
		ActivityMain.closeDB();
	}

	/**
	 * Runs one query per interval and two CalcFuel passes over the same cursor: Create and
	 * Calculation give average consumption and count, CreateReport and CalcReportStat give
	 * mileage, volume and cost sums. Needs initPeriods and calcPeriod first.
	 */
	static void calcIntervals() {	// расчет статистики за интервалы
		for (int i = 0; i < reportStepCount; i++) {
			// The start is exclusive and the end inclusive, so a record on the boundary shared by
			// two adjacent intervals is counted once. The oldest interval starts at the full start
			// date, which is inclusive as in calcPeriod.
			String fieldOption	= (i == reportStepCount - 1) ? "vehicle=? AND date>=? AND date<=?" : "vehicle=? AND date>? AND date<=?";
			String[] conditionOption		= {	String.valueOf(AppSett.selected_vehicle),
					reportStartDate[i],
					reportEndDate[i] };
			ActivityMain.openDB();
			Cursor c = ActivityMain.db.getSortViewRecData("date", fieldOption, conditionOption);

			reportCalc = new CalcFuel();
			reportCalc.Create(c);
			reportCalc.Calculation();
			reportVolMil[i] = BK.FloatFormatString(reportCalc.stat_volmil_sr, AppSett.digit_round, AppSett.digit_separator, AppSett.digit_thou);
			if(AppSett.calc_method==0)
				reportCount[i] = BK.FloatFormatString(reportCalc.count, 0, AppSett.digit_separator, AppSett.digit_thou);
			else
				reportCount[i] = BK.FloatFormatString(reportCalc.f_count, 0, AppSett.digit_separator, AppSett.digit_thou);

			reportCalc = new CalcFuel();
			reportCalc.CreateReport(c);
			reportCalc.CalcReportStat();
			reportMileage[i] = BK.FloatFormatString(reportCalc.stat_mile_sym, AppSett.mileage_round, AppSett.digit_separator, AppSett.digit_thou);
			reportVolume[i] = BK.FloatFormatString(reportCalc.stat_vol_sym, AppSett.digit_round, AppSett.digit_separator, AppSett.digit_thou);
			reportCost[i] = BK.FloatFormatString(reportCalc.stat_cost_sym, AppSett.money_round, AppSett.digit_separator, AppSett.digit_thou);

			// Interval cost as a whole percent of the full cost, dividing by 1 when the total is
			// zero or less. It is formatted with '.' and no thousands separator so parseInt can
			// read the text; for example 250 out of 1000 gives 25.
			reportPart[i] = Integer.parseInt(BK.FloatFormatString(100*reportCalc.stat_cost_sym/(reportFullCostFl > 0 ? reportFullCostFl : 1), 0, ".", ""));
			ActivityMain.closeDB();
		}
	}
	
	/**
	 * True while the start is on or before the end, comparing year, then month, then day; start
	 * day 10 against end day 9 in the same month and year gives false.
	 */
	private static boolean checkDate(int start_y, int start_m, int start_d, int end_y, int end_m, int end_d){
		if(start_y > end_y) return false;
		if(start_y == end_y & start_m > end_m) return false;
		if(start_y == end_y & start_m == end_m & start_d > end_d) return false;
		return true;
	}
}
