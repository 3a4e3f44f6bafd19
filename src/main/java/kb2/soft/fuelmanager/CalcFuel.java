/*
 * Turns a cursor of fuel-log rows into parallel arrays indexed from 1 and derives per-record and
 * summary figures for consumption, price, distance, days and tank level. Create loads the rows and
 * gives each a mark code unless the row already stores one. Calculation then resets the summary
 * fields, splits records into stages around the first and last full refill, walks the records
 * once, and finishes with dates, averages, tank level and back-filling. CalcRefillDB writes the
 * results back through DB. CreateReport and CalcReportStat are a separate, simpler path over the
 * same arrays, and static helpers convert units using AppSett and string resources.
 */
package kb2.soft.fuelmanager;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.google.analytics.tracking.android.MapBuilder;

import java.util.Calendar;

import kb2.soft.lib.BK;
import kb2.soft.lib.TRK;

/**
 * All state lives in instance fields, so one object serves one load-and-calculate cycle. The Calc*
 * helpers take a CalcFuel argument but also read and write this object's fields directly, and
 * Calculation passes this to each of them.
 */
public class CalcFuel {

    /**
     * Stage codes set by CalcStages. BEFORE covers records up to and including the first full
     * refill (mark 6 or more). MIDDLE covers those after it through the last full refill, and
     * AFTER those past the last full refill.
     */
    static final int STAGE_BEFORE = 0;
    static final int STAGE_MIDDLE = 1;
    static final int STAGE_AFTER = 2;

    boolean valid = false;
    /**
     * Set from the cursor's row count by Create and CreateReport; Clear sets it back to 0.
     */
    int count = 0;
    int code_valid;
    /**
     * Tallies made by CalcStages from the marks: count_path counts mark 1; count_mark counts marks
     * 6, 8 and 12; count_refill counts marks 2, 4 and 8 or above; count_refill_miled counts marks
     * 4 and 8 or above; count_full counts marks 10 and 12. count_vol is raised in CalcCommon for
     * each record with volume.
     */
    int count_path = 0;
    int count_mark = 0;
    int count_refill = 0;
    int count_refill_miled = 0;
    int count_full = 0;
    int count_vol = 0;

    /**
     * Records live at indexes 1..count, and slot 0 is never filled by Create. Create and
     * CreateReport grow these arrays, and the f_ ones below, to count + 1 slots for 1000 or more
     * records.
     */
    int[] id = new int[1000];
    int[] date = new int[1000];
    int[] veh = new int[1000];
    String[] note = new String[1000];
    int[] mile = new int[1000];
    float[] vol = new float[1000];
    float[] volcost = new float[1000];
    float[] cost = new float[1000];
    String[] type = new String[1000];
    boolean[] full = new boolean[1000];
    int[] mark = new int[1000];
    int[] stage = new int[1000];
    /**
     * Set only by CreateReport on full rows: the 1-based position of that row among the full rows,
     * which is its index into the f_ arrays.
     */
    int[] cnt_f_cnt = new int[1000];
    float[] costmil = new float[1000];
    float[] volday = new float[1000];
    float[] milday = new float[1000];
    float[] milvol = new float[1000];
    float[] volmil = new float[1000];
    float[] tankvol = new float[1000];
    int[] idexpense = new int[1000];
    /**
     * Distance since the previous record with mileage, set by CalcCommon; it is 0 when either
     * reading is missing or the reading did not increase.
     */
    int[] miladd = new int[1000];
    /**
     * Whole days between the opening and closing dates of the current full-to-full segment, as
     * they stand when CalcCommon reaches each record.
     */
    int[] day_diff = new int[1000];
    /**
     * Tank level assumed at the opening (first) and closing (last) full refill of the current
     * segment, and the net volume used between them (first + added - last); all are maintained by
     * CalcCommon.
     */
    float vol_rest_final_first;
    float vol_rest_final_last;
    float vol_rest_final;
    /**
     * Running totals for the open segment: volume and cost added since the last full refill, and
     * the distance between its two full refills. temp_mile_last is the latest mileage of any
     * record that has one.
     */
    float temp_volume_final = 0;
    float temp_cost_final = 0;
    int temp_mile_final = 0;
    int temp_mile_final_first = 0;
    int temp_mile_final_last = 0;
    int temp_mile_last = 0;
    /**
     * Mileage span between the first and last records that carry both mileage and volume;
     * CalcFullStat divides it by count_refill_miled - 1.
     */
    int stat_mile_volume_sym = 0;
    int stat_mile_volume_first = 0;
    int stat_mile_volume_last = 0;
    /**
     * Dates of the full refills that open and close the current segment; CalcCommon seeds both
     * with the first record's date and derives day_diff from them.
     */
    Calendar day_final_first = null;
    Calendar day_final_last = null;
    String stat_date_start;
    String stat_date_last;
    String stat_date_end;
    float stat_last_volume;
    float stat_last_volumecost;
    float stat_last_cost;
    float stat_last_volumecost_diff;
    int stat_last_mark;
    int stat_diff_to_last_any_date;
    int stat_diff_to_last_mile_date;
    int stat_diff_to_last_final_date;
    int stat_date_fulldiff;
    String stat_date_last_db;
    /**
     * Unlike the next four fields, this holds a date value: the first non-zero stored date.
     */
    int stat_date_first;
    /**
     * Record indexes, not dates: last record with volume, first and last full refill, and last
     * record with mileage. stat_date_final_first starts at -1 so CalcCommon can tell that no full
     * refill has been seen yet.
     */
    int stat_date_volume_last;
    int stat_date_final_first = -1;
    int stat_date_final_last;
    int stat_date_mile_last;
    /**
     * Stage boundaries found by CalcStages: the last BEFORE index (the first full refill when one
     * exists), the first and last MIDDLE index, and the first AFTER index; each is 0 when its
     * stage has no records.
     */
    int ind_last_before = 0;
    int ind_first_middle = 0;
    int ind_last_middle = 0;
    int ind_first_after = 0;
    /**
     * Summary results. The _sym fields are totals or spans and the _sr fields are averages set in
     * CalcFullStat. The _max and _min fields are extremes, with minimums skipping zeros. The _last
     * fields hold the latest non-zero value and _dif its change from the previous one. The _clear
     * variants cover only the span between the first and last full refill.
     */
    float stat_vol_sym;
    float stat_vol_sym_clear;
    float stat_vol_sr;
    float stat_vol_max;
    float stat_vol_min;
    float stat_vol_rest_first;
    float stat_vol_rest_last;
    /**
     * Current tank estimate, the distance it covers and the days it lasts, all set at the end of
     * CalcVolumeRest.
     */
    float stat_vol_rest;
    int stat_mileage_rest;
    int stat_day_rest;
    float stat_volcost_sr;
    float stat_volcost_max;
    float stat_volcost_min;
    float stat_volcost_last;
    int stat_mile_sym;
    int stat_mile_sym_clear;
    int stat_mile_sr;
    int stat_mile_max;
    int stat_mile_min;
    int stat_mile_first;
    int stat_mile_last;
    int stat_mile_first_clear;
    int stat_mile_last_clear;
    int stat_mile_diff;
    float stat_volmil_sr;
    float stat_volmil_max;
    float stat_volmil_min;
    float stat_volmil_last;
    float stat_volmil_dif;
    float stat_volday_sr;
    float stat_volday_max;
    float stat_volday_min;
    float stat_volday_last;
    float stat_volday_dif;
    float stat_milday_sr;
    float stat_milday_max;
    float stat_milday_min;
    float stat_milday_last;
    float stat_milday_dif;
    float stat_costmil_sr;
    float stat_costmil_max;
    float stat_costmil_min;
    float stat_costmil_last;
    float stat_costmil_dif;
    float stat_cost_sym;
    float stat_cost_sym_clear;
    float stat_cost_sr;
    float stat_cost_max;
    float stat_cost_min;
    /**
     * Cost per unit of distance, set only by CalcReportStat.
     */
    float stat_milcost;

    /**
     * One entry per full row found by CreateReport, at indexes 1..f_count, describing the segment
     * that the full row closes.
     */
    int[] f_id = new int[1000];
    int[] f_date = new int[1000];
    int[] f_mile = new int[1000];
    float[] f_vol = new float[1000];
    float[] f_volcost = new float[1000];
    float[] f_cost = new float[1000];
    float[] f_volmil = new float[1000];
    float[] f_costmil = new float[1000];
    float[] f_volday = new float[1000];
    float[] f_milday = new float[1000];
    float[] f_milvol = new float[1000];
    String[] f_note = new String[1000];
    int f_count;

    static final String LOG_TAG = "Calc";

    /**
     * Replaces every per-record and f_ array with a new one of length n, so existing contents are
     * dropped. Callers run it before filling, with n = count + 1 so that index count is in range.
     */
    private void sizeArrays(int n) {
        id = new int[n]; date = new int[n]; veh = new int[n]; mile = new int[n]; mark = new int[n]; stage = new int[n];
        cnt_f_cnt = new int[n]; idexpense = new int[n]; miladd = new int[n]; day_diff = new int[n];
        vol = new float[n]; volcost = new float[n]; cost = new float[n]; costmil = new float[n]; volday = new float[n];
        milday = new float[n]; milvol = new float[n]; volmil = new float[n]; tankvol = new float[n];
        note = new String[n]; type = new String[n]; full = new boolean[n];
        f_id = new int[n]; f_date = new int[n]; f_mile = new int[n]; f_note = new String[n];
        f_vol = new float[n]; f_volcost = new float[n]; f_cost = new float[n]; f_volmil = new float[n];
        f_costmil = new float[n]; f_volday = new float[n]; f_milday = new float[n]; f_milvol = new float[n];
    }

    /**
     * Loads all cursor rows into slots 1..count and returns this so calls can chain. Columns are
     * read by position: 0 id, 1 date, 2 veh, 3 note, 4 mile, 5 vol, 6 volcost, 7 cost, 8 type, 9
     * full flag and 10 mark. Empty numeric columns become 0. A null cursor leaves count and the
     * arrays unchanged.
     */
    public CalcFuel Create(Cursor c) {

        if (c != null) {
            // The loop reads the current row before advancing with moveToNext at its end, so the
            // cursor must start on the first row.
            c.moveToFirst();
            count = c.getCount();
            if (count + 1 > id.length) sizeArrays(count + 1);
            // Reports the loaded record count to analytics each time a cursor is loaded.
            ActivityMain.easyTracker.send(MapBuilder
                    .createEvent(TRK.cat_function, TRK.recalc, "count", (long) count).build());
            for (int i = 1; i < count + 1; i++) {
                // Columns 0, 1, 2 and 10 go through Integer.parseInt, so a decimal or non-numeric
                // string there throws NumberFormatException. Only column 10 is tested for null
                // before .length() is called.
                id[i] = (c.getString(0).length() > 0) ? Integer.parseInt(c.getString(0)) : 0;
                date[i] = (c.getString(1).length() > 0) ? Integer.parseInt(c.getString(1)) : 0;
                veh[i] = (c.getString(2).length() > 0) ? Integer.parseInt(c.getString(2)) : 0;
                note[i] = c.getString(3);
                // Mileage is parsed as a float and then truncated, so a stored 12345.7 becomes
                // 12345.
                mile[i] = (c.getString(4).length() > 0) ? (int) Float.parseFloat(c.getString(4)) : 0;
                vol[i] = (c.getString(5).length() > 0) ? Float.parseFloat(c.getString(5)) : 0;
                volcost[i] = (c.getString(6).length() > 0) ? Float.parseFloat(c.getString(6)) : 0;
                cost[i] = (c.getString(7).length() > 0) ? Float.parseFloat(c.getString(7)) : 0;
                type[i] = c.getString(8);
                // Any value containing the character 1 counts as full, so both 1 and 10 do, while
                // 0 or empty does not.
                full[i] = c.getString(9).contains("1");
                // A stored non-zero mark is kept as it is. Only rows whose mark is null, empty or
                // 0 are classified below, so marks written back by CalcRefillDB survive later
                // loads.
                mark[i] = (c.getString(10) != null && c.getString(10).length() > 0) ? Integer.parseInt(c.getString(10)) : 0;

                // Create never produces marks 8 and 12; they appear only when stored in column 10.
                if (mark[i] == 0) {
                    // Method 0: a full row becomes 10. A partial row with both volume and mileage
                    // becomes 4. A partial row without volume becomes 1, or 2 when its mileage is
                    // also 0, because the later test overwrites the earlier one.
                    if (AppSett.calc_method == 0) {
                        if (full[i]) mark[i] = 10;
                        if (!full[i] && vol[i] > 0 && mile[i] > 0) mark[i] = 4; //обычная
                        if (!full[i] && vol[i] == 0) mark[i] = 1; //пробег
                        if (!full[i] && vol[i] == 0 && mile[i] == 0) mark[i] = 2; //только стоимость
                    } else {
                        // Method 1 treats every full row as mark 6 and drops the volume and money
                        // on it, so a full row with 40 L ends with vol, cost and volcost all 0.
                        // Partial rows with volume become 4 whatever their mileage.
                        if (full[i] && vol[i] > 0) {  //пересчёт на проблемных записях
                            mark[i] = 6;
                            vol[i] = 0; cost[i] = 0; volcost[i] = 0; costmil[i] = 0; volmil[i] = 0; miladd[i] = 0;
                        }
                        if (full[i] && vol[i] == 0) mark[i] = 6;
                        if (!full[i] && vol[i] > 0) mark[i] = 4;
                        if (!full[i] && vol[i] == 0) mark[i] = 1;
                        if (!full[i] && vol[i] == 0 && mile[i] == 0) mark[i] = 2;
                    }
                }
                c.moveToNext();
            }
        }
        return this;
    }

    //ПЕРЕСЧЁТ ЗАПИСЕЙ
    public void Calculation() {

        // Order matters. CalcStages must come before the loop because CalcMiddle reads stage[i +
        // 1]. CalcDates needs the indexes that CalcCommon records. CalcFullStat needs
        // stat_date_fulldiff and the stage bounds, and CalcVolumeRest needs the averages from
        // CalcFullStat. CalcRefill runs last because it overwrites the ratios of non-full records.
        // CalcClearStat comes first so totals do not carry over from an earlier run.
        CalcClearStat(this);
        CalcStages(this);
        // CalcLast and CalcCommon run for every record before the stage step. CalcBefore and
        // CalcAfter are empty, so only MIDDLE records add to stat_cost_sym_clear.
        for (int i = 1; i < count + 1; i++) {

            CalcLast(this, i);
            CalcCommon(this, i);
            if (stage[i] == STAGE_BEFORE) CalcBefore(this, i);
            else if (stage[i] == STAGE_MIDDLE) CalcMiddle(this, i);
            else if (stage[i] == STAGE_AFTER) CalcAfter(this, i);
        }
        CalcDates(this);
        CalcFullStat(this, false);
        CalcVolumeRest(this, false);
        CalcRefill(this);
    }


    //ТЕКУЩИЙ ОБЪЁМ ТОПЛИВА
    private void CalcVolumeRest(CalcFuel calc, boolean log) {

        // Estimates the current tank contents by replaying the records: each record's volume is
        // added, consumption since the previous record is subtracted, and full refills then reset
        // the level. now_mile and now_fuel hold the current index (now_fuel only for mark 2),
        // last_mile and last_fuel hold the previous one, and 0 means none.
        int last_mile = 0, now_mile = 0, last_fuel = 0, now_fuel = 0;
        float vol_rest = 0;
        for (int i = 1; i < calc.count + 1; i++) {

            if (log) Log.d(LOG_TAG, "* i[" + i + "] mark[" + mark[i] + "] mile[" + mile[i] + "] fuel[" + vol[i] + "] rest_s[" + vol_rest + "]");

            // In this first switch, marks 2 and 4 add their volume before consumption is
            // subtracted. Full marks add nothing here because the second switch sets the level
            // outright.
            switch (calc.mark[i]) {

                case 1: //проездка без заправки
                    now_mile = i;
                    now_fuel = 0;
                    break;
                case 2: //не полная заправка, без пробега
                    now_fuel = i;
                    now_mile = 0;
                    vol_rest = vol_rest + vol[i];
                    break;
                case 4: //обычная заправка
                    now_mile = i;
                    now_fuel = 0;
                    vol_rest = vol_rest + vol[i];
                    break;
                case 6: //полная до
                    now_mile = i;
                    now_fuel = 0;
                    break;
                case 8: //полная после
                    now_mile = i;
                    now_fuel = 0;
                    break;
                case 10: //полная и до и после
                    now_mile = i;
                    now_fuel = 0;
                    break;
                case 12: //полная с проездкой
                    now_mile = i;
                    now_fuel = 0;
                    break;
            }

            if (log) Log.d(LOG_TAG, "* now_fuel[" + now_fuel + "] now_mile[" + now_mile + "] last_fuel[" + last_fuel + "] last_mile[" + last_mile + "] vol_rest[" + vol_rest + "] v[" + vol[i] + "]");

            // Between two records with mileage, consumption comes from the distance and the
            // average consumption figure. For example, 200 km at 8 with kilometres, litres and
            // l/100 km gives calcVolume 16, so a level of 40 drops to 24.
            if (now_mile > 0 && last_mile > 0) {
                int diff_mile = mile[now_mile] - mile[last_mile];
                if (log) Log.d(LOG_TAG, "* diff_mile[" + diff_mile + "]");
                vol_rest = vol_rest - calcVolume(diff_mile, AppSett.unit_mileage, stat_volmil_sr, AppSett.unit_consumption, AppSett.unit_volume);
                if (log) Log.d(LOG_TAG, "* -volume(mile)[" + calcVolume(diff_mile, AppSett.unit_mileage, stat_volmil_sr, AppSett.unit_consumption, AppSett.unit_volume) + "]");
            }
            else if ( (now_mile + now_fuel) * (last_mile + last_fuel) > 0) {
                int diff_day =  CalcDayDiff(calc, ((last_mile > 0) ? last_mile : last_fuel), (((now_mile > 0) ? now_mile : now_fuel)));
                if (log) Log.d(LOG_TAG, "* diff_day[" + diff_day + "]");
                vol_rest = vol_rest - diff_day * stat_volday_sr;
                if (log) Log.d(LOG_TAG, "* -volume(day)[" + (diff_day * stat_volday_sr) + "]");
            }

            // Clamping keeps the running estimate within 0..tank_volume after every record.
            if (vol_rest < 0) vol_rest = 0;
            if (vol_rest > AppSett.tank_volume) vol_rest = AppSett.tank_volume;

            if (log) Log.d(LOG_TAG, "* vol_rest after calc[" + vol_rest + "]");

            // This second switch makes the record the previous one. A partial refill raises the
            // level to at least its own volume. Marks 6, 8 and 12 set it to the reserve share of
            // the tank plus their volume (tank 50 with tank_volume_rest 10 gives 5 + vol), and
            // mark 10 fills the tank.
            switch (calc.mark[i]) {

                case 1: //проездка без заправки
                    last_mile = i;
                    last_fuel = 0;
                    break;
                case 2: //не полная заправка, без пробега
                    last_fuel = i;
                    last_mile = 0;
                    if (vol_rest < vol[i]) vol_rest = vol[i];
                    break;
                case 4: //обычная заправка
                    last_mile = i;
                    last_fuel = 0;
                    if (vol_rest < vol[i]) vol_rest = vol[i];
                    break;
                case 6: //полная до
                    last_mile = i;
                    last_fuel = 0;
                    vol_rest = AppSett.tank_volume * AppSett.tank_volume_rest / 100 + vol[i];
                    break;
                case 8: //полная после
                    last_mile = i;
                    last_fuel = 0;
                    vol_rest = AppSett.tank_volume * AppSett.tank_volume_rest / 100 + vol[i];
                    break;
                case 10: //полная и до и после
                    last_mile = i;
                    last_fuel = 0;
                    vol_rest = AppSett.tank_volume;
                    break;
                case 12: //полная с проездкой
                    last_mile = i;
                    last_fuel = 0;
                    vol_rest = AppSett.tank_volume;
                    break;
            }

            if (log) Log.d(LOG_TAG, "* now_fuel[" + now_fuel + "] now_mile[" + now_mile + "] last_fuel[" + last_fuel + "] last_mile[" + last_mile + "] rest_e[" + vol_rest + "] v[" + vol[i] + "]");
            if (log) Log.d(LOG_TAG, "******************************************************************************************");
        }
        if (log) Log.d(LOG_TAG, "* FINISH: vol_rest[" + vol_rest + "]");
        stat_vol_rest = vol_rest;
        // With calc_rest_period 0 the level keeps falling after the last record, by the days from
        // the date at the index left in now_mile or now_fuel up to now, times the daily average.
        if (AppSett.calc_rest_period == 0)
            stat_vol_rest = stat_vol_rest - (CalcLastDayDiff(calc, ((now_mile > 0) ? now_mile : now_fuel)) * stat_volday_sr);
        if (log) Log.d(LOG_TAG, "* FINISH (-VOL): days[" + (CalcLastDayDiff(calc, ((now_mile > 0) ? now_mile : now_fuel))) + "] -vol[" + (CalcLastDayDiff(calc, ((now_mile > 0) ? now_mile : now_fuel)) * stat_volday_sr) + "]");
        if (log) Log.d(LOG_TAG, "* FINISH (-DAYS): vol_rest[" + stat_vol_rest + "]");
        if (stat_vol_rest < 0) stat_vol_rest = 0;
        if (stat_vol_rest > AppSett.tank_volume) stat_vol_rest = AppSett.tank_volume;

        if (log) Log.d(LOG_TAG, "* FINISH[Bounds]: vol_rest[" + stat_vol_rest + "]");
        // Remaining range and days follow from the estimate: 24 L at 8 l/100 km gives 300 km
        // through calcMileage, and 24 L at 2 per day gives 12 days. Each is 0 when its average is
        // 0.
        stat_mileage_rest = (int) ((stat_volmil_sr > 0) ? calcMileage(stat_vol_rest, AppSett.unit_volume ,stat_volmil_sr, AppSett.unit_consumption, AppSett.unit_mileage) : 0);
        stat_day_rest = (int) ((stat_volday_sr > 0) ? stat_vol_rest / stat_volday_sr : 0);
    }


    /**
     * Whole days from record start's date to record end's date. Each Calendar keeps the current
     * time of day and only its day, month and year are replaced, so the times nearly cancel. The
     * division by 86400000 truncates toward zero, and the result is negative when end is earlier.
     */
    private int CalcDayDiff(CalcFuel calc, int start, int end) {

        int start_day = BK.FindDay(calc.date[start], 3, "");
        int start_month = BK.FindMonth(calc.date[start], 3, "");
        int start_year = BK.FindYear(calc.date[start], 3, "");
        Calendar start_date = Calendar.getInstance();
        start_date.set(Calendar.DAY_OF_MONTH, start_day);
        start_date.set(Calendar.MONTH, start_month - 1);
        start_date.set(Calendar.YEAR, start_year);

        int end_day = BK.FindDay(calc.date[end], 3, "");
        int end_month = BK.FindMonth(calc.date[end], 3, "");
        int end_year = BK.FindYear(calc.date[end], 3, "");
        Calendar end_date = Calendar.getInstance();
        end_date.set(Calendar.DAY_OF_MONTH, end_day);
        end_date.set(Calendar.MONTH, end_month - 1);
        end_date.set(Calendar.YEAR, end_year);

        return (int)((end_date.getTimeInMillis() - start_date.getTimeInMillis() + 5) / 86400000);
    }

    /**
     * Whole days from record start's date to the current moment, so the result grows each day even
     * without new records.
     */
    private int CalcLastDayDiff(CalcFuel calc, int start) {

        int start_day = BK.FindDay(calc.date[start], 3, "");
        int start_month = BK.FindMonth(calc.date[start], 3, "");
        int start_year = BK.FindYear(calc.date[start], 3, "");
        Calendar start_date = Calendar.getInstance();
        start_date.set(Calendar.DAY_OF_MONTH, start_day);
        start_date.set(Calendar.MONTH, start_month - 1);
        start_date.set(Calendar.YEAR, start_year);

        Calendar end_date = Calendar.getInstance();

        return (int)((end_date.getTimeInMillis() - start_date.getTimeInMillis() + 5) / 86400000);
    }


    //ЗАПОЛНЕНИЕ ПОЛНЫХ ЗАПРАВОК
    private void CalcRefill(CalcFuel calc) {

        // Walks backwards so that each non-full record (mark below 6) takes the volmil, costmil,
        // milvol, volday and milday of the nearest full record after it. Records after the last
        // full refill get 0. For marks 4, 4, 10 with volmil 7.5 on the 10, all three end with 7.5.
        float temp_volmil = 0, temp_costmil = 0, temp_milvol = 0, temp_volday = 0, temp_milday = 0;
        for (int i = calc.count; i > 0; i--) {
            if (calc.mark[i] >= 6) {
                temp_volmil = calc.volmil[i];
                temp_costmil = calc.costmil[i];
                temp_milvol = calc.milvol[i];
                temp_volday = calc.volday[i];
                temp_milday = calc.milday[i];
            } else {
                calc.volmil[i] = temp_volmil;
                calc.costmil[i] = temp_costmil;
                calc.milvol[i] = temp_milvol;
                calc.volday[i] = temp_volday;
                calc.milday[i] = temp_milday;
            }
        }
    }

    //ЗАПИСЬ РЕЗУЛЬТАТОВ РАСЧЁТА В БД
    public void CalcRefillDB(DB db) {

        // Writes every record back by its id, including the mark chosen in Create and the figures
        // computed by Calculation, as they stand in the arrays; veh is widened to long for
        // updateRecData.
        for (int i = 1; i < count + 1; i++) {
            int tdate = date[i];
            long tveh = veh[i];
            String tnote = note[i];
            int tmile = mile[i];
            float tvol = vol[i];
            float tcost = cost[i];
            float tvolcost = volcost[i];
            String ttype = type[i];
            int tfull = (full[i]) ? 1: 0;
            int tmark = mark[i];
            float tcostmil = costmil[i];
            float tmilvol = milvol[i];
            float tvolmil = volmil[i];
            int tmileadd = miladd[i];
            float tvolrest = tankvol[i];
            int expense = idexpense[i];

            db.updateRecData(id[i], tdate, tveh, tnote, tmile,
                    tvol, tvolcost, tcost, ttype, tfull, tmark, tcostmil, tmilvol, tvolmil,
                    tmileadd, tvolrest, expense);
        }
    }

    //РАБОТА С ДАТАМИ ДЛЯ РАСЧЁТОВ ПРОБЕГ НА ОСНОВЕ ДАТЫ
    private void CalcDates(CalcFuel calc) {

        // Turns the record indexes found by CalcCommon into day counts and display strings. With
        // no full refill, stat_date_final_first is still -1 and is moved to 0, which points at
        // slot 0, a slot Create never fills.
        if (stat_date_final_first < 0) stat_date_final_first = 0;
        int first_final_day = BK.FindDay(calc.date[stat_date_final_first], 3, ""); //дата первой полной заправки
        int first_final_month = BK.FindMonth(calc.date[stat_date_final_first], 3, ""); //month
        int first_final_year = BK.FindYear(calc.date[stat_date_final_first], 3, ""); //год
        int last_final_day = BK.FindDay(calc.date[stat_date_final_last], 3, ""); //дата последней полной заправки
        int last_final_month = BK.FindMonth(calc.date[stat_date_final_last], 3, ""); //month
        int last_final_year = BK.FindYear(calc.date[stat_date_final_last], 3, ""); //year
        int last_mile_day = BK.FindDay(calc.date[stat_date_mile_last], 3, ""); //дата последней заправки с пробегом
        int last_mile_month = BK.FindMonth(calc.date[stat_date_mile_last], 3, ""); //month
        int last_mile_year = BK.FindYear(calc.date[stat_date_mile_last], 3, ""); //year
        int first_any_day = BK.FindDay(calc.date[1], 3, ""); //первая запись
        int first_any_month = BK.FindMonth(calc.date[1], 3, "");
        int first_any_year = BK.FindYear(calc.date[1], 3, "");
        int last_any_day = BK.FindDay(calc.date[calc.count], 3, ""); //последняя запись
        int last_any_month = BK.FindMonth(calc.date[calc.count], 3, "");
        int last_any_year = BK.FindYear(calc.date[calc.count], 3, "");
        int last_volume_day = BK.FindDay(calc.date[stat_date_volume_last], 3, ""); //последняя заправка с объёмом
        int last_volume_month = BK.FindMonth(calc.date[stat_date_volume_last], 3, "");
        int last_volume_year = BK.FindYear(calc.date[stat_date_volume_last], 3, "");

        //день, месяц, год
        calc.stat_date_start = BK.DateFormat(first_any_day, first_any_month, first_any_year, AppSett.date_format, AppSett.date_separator);
        calc.stat_date_end = BK.DateFormat(last_any_day, last_any_month, last_any_year, AppSett.date_format, AppSett.date_separator);
        // stat_date_last gets the same text as stat_date_end; both come from the last record.
        calc.stat_date_last = BK.DateFormat(last_any_day, last_any_month, last_any_year, AppSett.date_format, AppSett.date_separator);

        //сколько дней назад последняя запись
        Calendar today = Calendar.getInstance();
        // today is created before these Calendars, so each of them carries a slightly later time
        // of day. today minus such a date is therefore a few milliseconds short of whole days, and
        // the +5 ms below offsets a shortfall of up to 5 ms before the truncating division.
        Calendar last_any_date = Calendar.getInstance(); //с последней записью
        last_any_date.set(Calendar.DAY_OF_MONTH, last_any_day);
        last_any_date.set(Calendar.MONTH, last_any_month-1);
        last_any_date.set(Calendar.YEAR, last_any_year);
        Calendar last_final_date = Calendar.getInstance(); //с последней полной заправкой
        last_final_date.set(Calendar.DAY_OF_MONTH, last_final_day);
        last_final_date.set(Calendar.MONTH, last_final_month-1);
        last_final_date.set(Calendar.YEAR, last_final_year);
        Calendar last_mile_date = Calendar.getInstance(); //с последней заправкой с пробегом
        last_mile_date.set(Calendar.DAY_OF_MONTH, last_mile_day);
        last_mile_date.set(Calendar.MONTH, last_mile_month-1);
        last_mile_date.set(Calendar.YEAR, last_mile_year);
        Calendar first_final_date = Calendar.getInstance(); //с первой полной заправкой
        first_final_date.set(Calendar.DAY_OF_MONTH, first_final_day);
        first_final_date.set(Calendar.MONTH, first_final_month-1);
        first_final_date.set(Calendar.YEAR, first_final_year);
        Calendar last_volume_date = Calendar.getInstance(); //с последней заправкой с объёмом
        last_volume_date.set(Calendar.DAY_OF_MONTH, last_volume_day);
        last_volume_date.set(Calendar.MONTH, last_volume_month-1);
        last_volume_date.set(Calendar.YEAR, last_volume_year);
        Calendar first_any_date = Calendar.getInstance(); //с первой записью
        first_any_date.set(Calendar.DAY_OF_MONTH, first_any_day);
        first_any_date.set(Calendar.MONTH, first_any_month-1);
        first_any_date.set(Calendar.YEAR, first_any_year);

        // stat_diff_to_last_any_date is measured from the last record with volume.
        // stat_date_fulldiff is the span in days between the first and last full refill and is the
        // divisor for the daily averages in CalcFullStat.
        calc.stat_diff_to_last_any_date = (int) ((today.getTimeInMillis() - last_volume_date.getTimeInMillis() + 5) / 86400000);
        calc.stat_diff_to_last_mile_date = (int) ((today.getTimeInMillis() - last_mile_date.getTimeInMillis() + 5) / 86400000);
        calc.stat_diff_to_last_final_date = (int) ((today.getTimeInMillis() - last_final_date.getTimeInMillis() + 5) / 86400000);
        calc.stat_date_fulldiff = (int) (( last_final_date.getTimeInMillis() - first_final_date.getTimeInMillis() + 5) / 86400000);

        stat_date_last_db = String.valueOf(date[stat_date_final_last]);
    }


    //СТАТИСТИКА
    public void CalcFullStat(CalcFuel calc, boolean log) {

        //Статистика с выводом топлива и отключением расходов до и после полных заправок включительно
        for (int i = calc.ind_last_before; i < calc.ind_last_middle + 1; i++) {
            // Sums over the span from the first full refill (ind_last_before) to the last
            // (ind_last_middle); with fewer than two full refills ind_last_middle is 0 and the
            // loop does not run. Mileage runs from the first positive reading in the span to the
            // last. Marks 2, 4 and 10 add volume only after the first full refill, 8 and 12 only
            // before the last, and mark 6 never adds volume.
            switch (calc.mark[i]) {
                case 1: //проездка без заправки
                    if (calc.stat_mile_first_clear == 0 && calc.mile[i] > 0) calc.stat_mile_first_clear = calc.mile[i];
                    if (calc.mile[i] > 0 && i > calc.ind_last_before) calc.stat_mile_last_clear = calc.mile[i]; //первая не учится
                    break;
                case 2: //не полная заправка, без пробега
                    if (calc.vol[i] > 0 && i > calc.ind_last_before) calc.stat_vol_sym_clear = calc.stat_vol_sym_clear + calc.vol[i];
                    break;
                case 4: //обычная заправка
                    if (calc.stat_mile_first_clear == 0 && calc.mile[i] > 0) calc.stat_mile_first_clear = calc.mile[i];
                    if (calc.mile[i] > 0) calc.stat_mile_last_clear = calc.mile[i];
                    if (calc.vol[i] > 0 && i > calc.ind_last_before) calc.stat_vol_sym_clear = calc.stat_vol_sym_clear + calc.vol[i]; //before не учится
                    break;
                case 6: //полная перед путешествием
                    if (calc.stat_mile_first_clear == 0 && calc.mile[i] > 0) calc.stat_mile_first_clear = calc.mile[i];
                    if (calc.mile[i] > 0) calc.stat_mile_last_clear = calc.mile[i];
                    // The tank levels at the first and last full refill are kept for the
                    // correction below. rest_first is set once and rest_last by every full refill,
                    // using the reserve share for marks 6, 8 and 12 and a full tank for 10.
                    if (stat_vol_rest_first == 0) stat_vol_rest_first = AppSett.tank_volume * AppSett.tank_volume_rest / 100;
                    stat_vol_rest_last = AppSett.tank_volume * AppSett.tank_volume_rest / 100;
                    break;
                case 8: //полная после путешествия
                    if (calc.stat_mile_first_clear == 0 && calc.mile[i] > 0) calc.stat_mile_first_clear = calc.mile[i];
                    if (calc.mile[i] > 0) calc.stat_mile_last_clear = calc.mile[i];
                    if (calc.vol[i] > 0 && i < calc.ind_last_middle) calc.stat_vol_sym_clear = calc.stat_vol_sym_clear + calc.vol[i];
                    if (stat_vol_rest_first == 0) stat_vol_rest_first = AppSett.tank_volume * AppSett.tank_volume_rest / 100;
                    stat_vol_rest_last = AppSett.tank_volume * AppSett.tank_volume_rest / 100;
                    break;
                case 10: //полная до и после (одна запись)
                    if (calc.stat_mile_first_clear == 0 && calc.mile[i] > 0) calc.stat_mile_first_clear = calc.mile[i];
                    if (calc.mile[i] > 0) calc.stat_mile_last_clear = calc.mile[i];
                    if (calc.vol[i] > 0 && i > calc.ind_last_before) calc.stat_vol_sym_clear = calc.stat_vol_sym_clear + calc.vol[i];
                    if (stat_vol_rest_first == 0) stat_vol_rest_first = AppSett.tank_volume;
                    stat_vol_rest_last = AppSett.tank_volume;
                    break;
                case 12: //полная с проездкой
                    if (calc.stat_mile_first_clear == 0 && calc.mile[i] > 0) calc.stat_mile_first_clear = calc.mile[i];
                    if (calc.mile[i] > 0) calc.stat_mile_last_clear = calc.mile[i];
                    if (calc.vol[i] > 0 && i < calc.ind_last_middle) calc.stat_vol_sym_clear = calc.stat_vol_sym_clear + calc.vol[i];
                    if (stat_vol_rest_first == 0) stat_vol_rest_first = AppSett.tank_volume * AppSett.tank_volume_rest / 100;
                    stat_vol_rest_last = AppSett.tank_volume * AppSett.tank_volume_rest / 100;
                    break;
            }
        }
        // Net volume = added - level at the end + level at the start. Example: a mark 10 refill
        // (tank 50) at 10000 km, partials of 30 and 25, and a mark 10 refill of 20 at 11000 km
        // give 75 - 50 + 50 = 75 over 1000 km, which is 7.5 in l/100 km.
        calc.stat_vol_sym_clear = calc.stat_vol_sym_clear - stat_vol_rest_last + stat_vol_rest_first;
        if (calc.stat_mile_last_clear > calc.stat_mile_first_clear) calc.stat_mile_sym_clear = (int) (calc.stat_mile_last_clear - calc.stat_mile_first_clear);
        if (stat_vol_sym_clear > 0 && stat_mile_sym_clear > 0) stat_volmil_sr = getVolMil(stat_vol_sym_clear, stat_mile_sym_clear);
        else stat_volmil_sr = 0;

        // The price and volume averages use all records (stat_vol_sym and stat_cost_sym from
        // CalcCommon) and divide by count_vol, the number of records with volume. Zero inputs give
        // 0 instead of a division.
        if (stat_vol_sym > 0 && stat_cost_sym > 0) stat_volcost_sr = stat_cost_sym / stat_vol_sym;
        else stat_volcost_sr = 0;

        if (stat_vol_sym > 0 && count_vol > 0) stat_vol_sr = stat_vol_sym / count_vol;
        else stat_vol_sr = 0;

        if (stat_cost_sym > 0 && count_vol > 0) stat_cost_sr = stat_cost_sym / count_vol;
        else stat_cost_sr = 0;

        // Cost per distance is the average price times the net volume, scaled by
        // AppSett.calc_costmil and divided by the net distance.
        if (stat_cost_sym_clear > 0 && stat_mile_sym_clear > 0) stat_costmil_sr = AppSett.calc_costmil * (stat_volcost_sr * stat_vol_sym_clear) / stat_mile_sym_clear;
        else stat_costmil_sr = 0;

        // Average distance between refills is the mileage span over the gaps, count_refill_miled -
        // 1. This is integer division, so 1000 over 3 gives 333.
        if (stat_mile_volume_sym > 0 && count_refill_miled > 1) stat_mile_sr = stat_mile_volume_sym / (count_refill_miled - 1);
        else stat_mile_sr = 0;

        // Both daily averages divide by stat_date_fulldiff. stat_milday_sr divides two ints, so
        // 1000 km over 30 days gives 33, not 33.3.
        if (stat_vol_sym_clear > 0 && stat_date_fulldiff != 0) stat_volday_sr = stat_vol_sym_clear / stat_date_fulldiff;
        else stat_volday_sr = 0;

        if (stat_mile_sym_clear > 0 && stat_date_fulldiff != 0) stat_milday_sr = stat_mile_sym_clear / stat_date_fulldiff;
        else stat_milday_sr = 0;

        if (log) Log.d(LOG_TAG, "====================================================================");
        if (log) Log.d(LOG_TAG, "= stat_mile_sym[" + stat_mile_sym + "] stat_mile_sym_clear[" + stat_mile_sym_clear + "] stat_mile_last_clear[" + stat_mile_last_clear + "] stat_mile_first_clear[" + stat_mile_first_clear + "]  stat_mile_sr[" + stat_mile_sr + "]");
        if (log) Log.d(LOG_TAG, "= stat_vol_sym_clear[" + stat_vol_sym_clear + "] stat_vol_rest_last[" + stat_vol_rest_last + "] stat_vol_rest_first[" + stat_vol_rest_first + "] stat_vol_sr[" + stat_vol_sr + "]");
        if (log) Log.d(LOG_TAG, "= stat_cost_sym_clear[" + stat_cost_sym_clear + "] stat_cost_sr[" + stat_cost_sr + "]");
        if (log) Log.d(LOG_TAG, "= stat_volmil_sr[" + stat_volmil_sr + "] stat_volcost_sr[" + stat_volcost_sr + "] stat_costmil_sr[" + stat_costmil_sr + "]");
        if (log) Log.d(LOG_TAG, "= stat_date_fulldiff[" + stat_date_fulldiff + "] stat_volday_sr[" + stat_volday_sr + "] stat_milday_sr[" + stat_milday_sr + "]");
        if (log) Log.d(LOG_TAG, "= last_mile[" + stat_diff_to_last_mile_date + "] last_any[" + stat_diff_to_last_any_date + "] last_final[" + stat_diff_to_last_final_date + "] stat_vol_rest[" + stat_vol_rest + "] stat_mileage_rest[" + stat_mileage_rest + "]");
        if (log) Log.d(LOG_TAG, "= stat_mile_volume_sym[" + stat_mile_volume_sym + "] stat_mile_volume_last[" + stat_mile_volume_last + "] stat_mile_volume_first[" + stat_mile_volume_first + "]  count_refill_miled[" + count_refill_miled + "]");
        if (log) Log.d(LOG_TAG, "====================================================================");

        //средние значения вне диапазона min..max
        if (stat_volmil_sr > stat_volmil_max || stat_volmil_sr < stat_volmil_min) Log.d(LOG_TAG, "= ERROR VOLMIL >>> stat_volmil_sr[" + stat_volmil_sr + "] stat_volmil_max[" + stat_volmil_max + "] stat_volmil_min[" + stat_volmil_min + "]");
        if (stat_volcost_sr > stat_volcost_max || stat_volcost_sr < stat_volcost_min) Log.d(LOG_TAG, "= ERROR VOLCOST >>> stat_volcost_sr[" + stat_volcost_sr + "] stat_volcost_max[" + stat_volcost_max + "] stat_volcost_min[" + stat_volcost_min + "]");
        if (stat_vol_sr > stat_vol_max || stat_vol_sr < stat_vol_min) Log.d(LOG_TAG, "= ERROR VOL >>> stat_vol_sr[" + stat_vol_sr + "] stat_vol_max[" + stat_vol_max + "] stat_vol_min[" + stat_vol_min + "]");
        if (stat_cost_sr > stat_cost_max || stat_cost_sr < stat_cost_min) Log.d(LOG_TAG, "= ERROR COST >>> stat_cost_sr[" + stat_cost_sr + "] stat_cost_max[" + stat_cost_max + "] stat_cost_min[" + stat_cost_min + "]");
        if (stat_milday_sr > stat_milday_max || stat_milday_sr < stat_milday_min) Log.d(LOG_TAG, "= ERROR MILDAY >>> stat_milday_sr[" + stat_milday_sr + "] stat_milday_max[" + stat_milday_max + "] stat_milday_min[" + stat_milday_min + "]");
        if (stat_volday_sr > stat_volday_max || stat_volday_sr < stat_volday_min) Log.d(LOG_TAG, "= ERROR VOLDAY >>> stat_volday_sr[" + stat_volday_sr + "] stat_volday_max[" + stat_volday_max + "] stat_volday_min[" + stat_volday_min + "]");
        if (stat_costmil_sr > stat_costmil_max || stat_costmil_sr < stat_costmil_min) Log.d(LOG_TAG, "= ERROR COSTMIL >>> stat_costmil_sr[" + stat_costmil_sr + "] stat_costmil_max[" + stat_costmil_max + "] stat_costmil_min[" + stat_costmil_min + "]");
        if (stat_mile_sr > stat_mile_max || stat_mile_sr < stat_mile_min) Log.d(LOG_TAG, "= ERROR MILE >>> stat_mile_sr[" + stat_mile_sr + "] stat_mile_max[" + stat_mile_max + "] stat_mile_min[" + stat_mile_min + "]");
    }

    /**
     * Debug dump of one record and, when temp_out is true, of the running segment state and the
     * current tank estimate.
     */
    private void LogRecord(CalcFuel calc, int i, boolean temp_out) {
        Log.d(LOG_TAG, "* REC[" + i + "] mark[" + calc.mark[i] + "] [" + date[i] + "]:[" + mile[i] + "] v[" + vol[i] + "] c[" + cost[i] + "] vc[" + volcost[i] + "]");
        if (temp_out) {
            Log.d(LOG_TAG, "*        v++[" + temp_volume_final + "] v>>[" + vol_rest_final + "] vf[" + vol_rest_final_first + "] vl[" + vol_rest_final_last + "]");
            Log.d(LOG_TAG, "*        m++[" + miladd[i] + "] m>>[" + temp_mile_final + "]  ml[" + temp_mile_final_last + "] mf[" + temp_mile_final_first + "]");
            Log.d(LOG_TAG, "*        c>>[" + temp_cost_final + "]  d>>[" + calc.day_diff[i] + "] v_rest[" + stat_vol_rest + "]");
        }
        Log.d(LOG_TAG, "*        v/m[" + volmil[i] + "] m/v[" + milvol[i] + "] c/m[" + costmil[i] + "] v/d[" + volday[i] + "] m/d[" + milday[i] + "]");
        Log.d(LOG_TAG, "*        c/m last[" + calc.stat_costmil_last + "] c/m diff[" + calc.stat_costmil_dif + "]");
        if (calc.mark[i] >= 6) Log.d(LOG_TAG, "******************************************************************************************");
    }

    //ПОСЛЕДНЯЯ
    public void CalcLast(CalcFuel calc, int i) {

        // Only records with volume update these fields, so after the loop they describe the last
        // such record. The price change is 0 for the first one because volcost_before is still 0;
        // a price of 1.50 after 1.45 gives 0.05.
        if (vol[i] > 0) {
            float volcost_before = stat_last_volumecost;
            stat_last_volume = vol[i];
            stat_last_volumecost = volcost[i];
            stat_last_cost =  cost[i];
            stat_last_volumecost_diff = (volcost_before > 0) ? stat_last_volumecost - volcost_before : 0;
            stat_last_mark = mark[i];
        }
    }

    //ОСНОВНЫЕ РАСЧЁТЫ
    public void CalcCommon(CalcFuel calc, int i) {

        // Per-record core of Calculation, keeping a running segment between consecutive full
        // refills (mark 6 or more). The first switch adds this record to the open segment and, on
        // a full refill, closes it. The ratios then come from the closed segment and the
        // statistics are updated. The last switch reopens the segment at this full refill; doing
        // that before the ratios would compute them from an empty segment.
        int fday = BK.FindDay(date[i], 3, ""); //день
        int fmonth = BK.FindMonth(date[i], 3, ""); //month
        int fyear = BK.FindYear(date[i], 3, ""); //year
        // The first record seeds both segment dates so that day_diff is defined before any full
        // refill is seen.
        if (i == 1) {
            day_final_first = Calendar.getInstance(); //дата первой полной заправки
            day_final_first.set(Calendar.DAY_OF_MONTH, fday);
            day_final_first.set(Calendar.MONTH, fmonth-1);
            day_final_first.set(Calendar.YEAR, fyear);
            day_final_last = Calendar.getInstance(); //дата последней полной заправки
            day_final_last.set(Calendar.DAY_OF_MONTH, fday);
            day_final_last.set(Calendar.MONTH, fmonth-1);
            day_final_last.set(Calendar.YEAR, fyear);
        }

        // Full marks record their mileage as the segment end and the tank level left at that end:
        // the reserve share for 6, 8 and 12, a full tank for 10. Mark 10 also adds its volume and
        // cost to the segment, 12 adds only its cost, and 6 and 8 add neither here.
        switch (calc.mark[i]) {

            case 1: //проездка без заправки
                temp_mile_last = calc.mile[i];
                stat_date_mile_last = i; //как только путь, то ставим указатель на последнюю дату с проездом
                break;
            case 2: //не полная заправка, без пробега
                temp_volume_final = temp_volume_final + calc.vol[i];
                temp_cost_final = temp_cost_final + calc.cost[i];
                break;
            case 4: //обычная заправка
                temp_volume_final = temp_volume_final + calc.vol[i];
                temp_cost_final = temp_cost_final + calc.cost[i];
                temp_mile_last = calc.mile[i];
                stat_date_mile_last = i; //как только путь, то ставим указатель на последнюю дату с проездом
                break;
            case 6: //полная перед путешествием
                temp_mile_final_last = calc.mile[i];
                temp_mile_last = calc.mile[i];
                stat_date_mile_last = i; //если полная, тоже указатель на пробег стоит
                if (stat_date_final_first < 0) stat_date_final_first = i; //если ещё не было полных, то это первая
                stat_date_final_last = i;
                vol_rest_final_last = AppSett.tank_volume * AppSett.tank_volume_rest / 100;
                day_final_last = Calendar.getInstance(); //тоже ставим на дату
                day_final_last.set(Calendar.DAY_OF_MONTH, fday);
                day_final_last.set(Calendar.MONTH, fmonth-1);
                day_final_last.set(Calendar.YEAR, fyear);
                break;
            case 8: //полная после путешествия
                temp_mile_final_last = calc.mile[i];
                temp_mile_last = calc.mile[i];
                stat_date_mile_last = i; //если полная, тоже указатель на пробег стоит
                if (stat_date_final_first < 0) stat_date_final_first = i; //если ещё не было полных, то это первая
                stat_date_final_last = i;
                vol_rest_final_last = AppSett.tank_volume * AppSett.tank_volume_rest / 100;
                day_final_last = Calendar.getInstance(); //тоже ставим на дату
                day_final_last.set(Calendar.DAY_OF_MONTH, fday);
                day_final_last.set(Calendar.MONTH, fmonth-1);
                day_final_last.set(Calendar.YEAR, fyear);
                break;
            case 10: //полная и до и после
                temp_volume_final = temp_volume_final + calc.vol[i];
                temp_cost_final = temp_cost_final + calc.cost[i];
                temp_mile_final_last = calc.mile[i];
                temp_mile_last = calc.mile[i];
                stat_date_mile_last = i; //если полная, тоже указатель на пробег стоит
                vol_rest_final_last = AppSett.tank_volume;
                if (stat_date_final_first < 0) stat_date_final_first = i; //если ещё не было полных, то это первая
                stat_date_final_last = i;
                day_final_last = Calendar.getInstance(); //тоже ставим на дату
                day_final_last.set(Calendar.DAY_OF_MONTH, fday);
                day_final_last.set(Calendar.MONTH, fmonth-1);
                day_final_last.set(Calendar.YEAR, fyear);
                break;
            case 12: //полная с проездкой
                temp_cost_final = temp_cost_final + calc.cost[i];
                temp_mile_final_last = calc.mile[i];
                temp_mile_last = calc.mile[i];
                stat_date_mile_last = i; //если полная, тоже указатель на пробег стоит
                if (stat_date_final_first < 0) stat_date_final_first = i; //если ещё не было полных, то это первая
                stat_date_final_last = i;
                vol_rest_final_last = AppSett.tank_volume * AppSett.tank_volume_rest / 100;
                day_final_last = Calendar.getInstance(); //тоже ставим на дату
                day_final_last.set(Calendar.DAY_OF_MONTH, fday);
                day_final_last.set(Calendar.MONTH, fmonth-1);
                day_final_last.set(Calendar.YEAR, fyear);
                break;
        }
        // count_vol is the divisor for the volume and cost averages in CalcFullStat.
        if (vol[i] > 0) {
            count_vol++;
            stat_date_volume_last = i;
        }
        // Net volume of the open segment. For example, a start level of 50, 30 + 20 added and an
        // end level of 50 give 50 + 50 - 50 = 50.
        vol_rest_final = vol_rest_final_first + temp_volume_final - vol_rest_final_last; //израсходованный объём между полными
        // The distance stays 0 until a segment has an opening full refill with mileage, so the
        // first full refill gets no ratios.
        if (temp_mile_final_last > 0 && temp_mile_final_first > 0 && temp_mile_final_last > temp_mile_final_first) {
            temp_mile_final = temp_mile_final_last - temp_mile_final_first; //пробег между полными для расчёта расходов
        } else {
            temp_mile_final = 0;
        }
        // miladd reads stat_mile_last before it is updated further down, so it is the distance
        // from the previous record with mileage: 10400 after 10000 gives 400.
        if (mile[i] > 0 && stat_mile_last > 0 && mile[i] > stat_mile_last) {
            miladd[i] = mile[i] - stat_mile_last;
        } else {
            miladd[i] = 0;
        }

        //расходы и стоимость
        if (calc.mark[i] >= 6 && vol_rest_final > 0 && temp_mile_final > 0) volmil[i] = getVolMil(vol_rest_final, temp_mile_final); //расход на 100 км
        else volmil[i] = 0;

        // Ratios belong only to full refills. With the segment above over 800 km, volmil is 6.25
        // in l/100 km, costmil is calc_costmil × this record's volcost × 50 / 800, and milvol is
        // 800 / 50 = 16.
        if (calc.mark[i] >= 6 && temp_mile_final != 0) costmil[i] = AppSett.calc_costmil * (volcost[i] * vol_rest_final) / temp_mile_final; //стоимость на 100 км

        // A refill on the same day as the opening one divides by 1 instead of 0. milday divides
        // the int distance by an int day count, so 800 km over 30 days gives 26.
        long fulldiff = day_final_last.getTimeInMillis() - day_final_first.getTimeInMillis() + 5;
        day_diff[i] = (int) (fulldiff / (1000 * 60 * 60 * 24));
        if (calc.mark[i] >= 6 && vol_rest_final > 0 && temp_mile_final > 0) volday[i] = vol_rest_final / ((day_diff[i] == 0) ? 1 : day_diff[i]); //расход в день
        if (calc.mark[i] >= 6 && temp_mile_final > 0) milday[i] = temp_mile_final / ((day_diff[i] == 0) ? 1 : day_diff[i]); //пробег в день

        if (calc.mark[i] >= 6 && vol_rest_final != 0 && temp_mile_final > 0) milvol[i] = temp_mile_final / vol_rest_final; //пробег на единицу объёма

        //СТАТИСТИКА
        if (calc.vol[i] > 0) stat_vol_sym = stat_vol_sym + calc.vol[i];
        // Minimums ignore zeros and start at 10000 from CalcClearStat, so a value counts only if
        // it is non-zero and below the current minimum.
        if (calc.vol[i] > stat_vol_max) stat_vol_max = calc.vol[i];
        if (calc.vol[i] < stat_vol_min && calc.vol[i] != 0) stat_vol_min = calc.vol[i];

        if (calc.volcost[i] > stat_volcost_max) stat_volcost_max = calc.volcost[i];
        if (calc.volcost[i] < stat_volcost_min && calc.volcost[i] != 0) stat_volcost_min = calc.volcost[i];
        if (calc.volcost[i] > 0) stat_volcost_last = calc.volcost[i];

        if (stat_mile_first == 0 && calc.mile[i] > 0) stat_mile_first = calc.mile[i];
        if (stat_date_first == 0 && calc.date[i] > 0) stat_date_first = calc.date[i];

        // stat_mile_diff is the latest positive increase between readings; stat_mile_sym is the
        // span from the first positive reading to the latest.
        if (stat_mile_last > 0 && calc.mile[i] > 0 && calc.mile[i] > stat_mile_last) stat_mile_diff = calc.mile[i] - stat_mile_last;
        if (calc.mile[i] > 0) stat_mile_last = calc.mile[i];
        if (stat_mile_last > stat_mile_first) stat_mile_sym = stat_mile_last - stat_mile_first;

        // The span over records that have both mileage and volume feeds stat_mile_sr.
        if (stat_mile_volume_first == 0 && calc.mile[i] > 0 && calc.vol[i] > 0) stat_mile_volume_first = calc.mile[i];
        if (calc.mile[i] > 0 && calc.vol[i] > 0) stat_mile_volume_last = calc.mile[i];
        if (stat_mile_volume_last > stat_mile_volume_first) stat_mile_volume_sym = stat_mile_volume_last - stat_mile_volume_first;

        if (calc.miladd[i] > stat_mile_max) stat_mile_max = calc.miladd[i];
        if (calc.miladd[i] < stat_mile_min && calc.miladd[i] != 0) stat_mile_min = calc.miladd[i];

        if (calc.volmil[i] > stat_volmil_max) stat_volmil_max = calc.volmil[i];
        if (calc.volmil[i] < stat_volmil_min && calc.volmil[i] != 0) stat_volmil_min = calc.volmil[i];
        if (stat_volmil_last > 0 && calc.volmil[i] > 0) stat_volmil_dif = calc.volmil[i] - stat_volmil_last;
        if (calc.volmil[i] > 0) stat_volmil_last = calc.volmil[i];

        if (calc.volday[i] > stat_volday_max) stat_volday_max = calc.volday[i];
        if (calc.volday[i] < stat_volday_min && calc.volday[i] != 0) stat_volday_min = calc.volday[i];
        if (stat_volday_last > 0 && calc.volday[i] > 0) stat_volday_dif = calc.volday[i] - stat_volday_last;
        if (calc.volday[i] > 0) stat_volday_last = calc.volday[i];

        if (calc.milday[i] > stat_milday_max) stat_milday_max = calc.milday[i];
        if (calc.milday[i] < stat_milday_min && calc.milday[i] != 0) stat_milday_min = calc.milday[i];
        if (stat_milday_last > 0 && calc.milday[i] > 0) stat_milday_dif = calc.milday[i] - stat_milday_last;
        if (calc.milday[i] > 0) stat_milday_last = calc.milday[i];

        if (calc.costmil[i] > stat_costmil_max) stat_costmil_max = calc.costmil[i];
        if (calc.costmil[i] < stat_costmil_min && calc.costmil[i] != 0) stat_costmil_min = calc.costmil[i];
        // The change in cost per distance is updated only when the new value differs from the
        // last, so a repeated value keeps the previous change.
        if (stat_costmil_last > 0 && calc.costmil[i] > 0 && calc.costmil[i] != stat_costmil_last) stat_costmil_dif = calc.costmil[i] - stat_costmil_last;
        if (calc.costmil[i] > 0) stat_costmil_last = calc.costmil[i];

        if (calc.cost[i] > 0) stat_cost_sym = stat_cost_sym + calc.cost[i];
        if (calc.cost[i] > stat_cost_max) stat_cost_max = calc.cost[i];
        if (calc.cost[i] < stat_cost_min && calc.cost[i] != 0) stat_cost_min = calc.cost[i];

        // Reopens the segment at this full refill. Marks 6 and 10 start it empty, 8 carries its
        // own volume and cost into it, and 12 carries only its volume. The opening level is the
        // reserve share, or a full tank for 10, and the opening date moves to this record.
        switch (calc.mark[i]) {

            case 6: //полная до
                temp_volume_final = 0;
                temp_cost_final = 0;
                temp_mile_final_first = calc.mile[i];
                vol_rest_final_first = AppSett.tank_volume * AppSett.tank_volume_rest / 100;
                day_final_first = Calendar.getInstance(); //тоже ставим на дату
                day_final_first.set(Calendar.DAY_OF_MONTH, fday);
                day_final_first.set(Calendar.MONTH, fmonth-1);
                day_final_first.set(Calendar.YEAR, fyear);
                break;
            case 8: //полная после
                temp_volume_final = calc.vol[i];
                temp_cost_final = calc.cost[i];
                temp_mile_final_first = calc.mile[i];
                vol_rest_final_first = AppSett.tank_volume * AppSett.tank_volume_rest / 100;
                day_final_first = Calendar.getInstance(); //тоже ставим на дату
                day_final_first.set(Calendar.DAY_OF_MONTH, fday);
                day_final_first.set(Calendar.MONTH, fmonth-1);
                day_final_first.set(Calendar.YEAR, fyear);
                break;
            case 10: //полная и до и после
                temp_volume_final = 0;
                temp_cost_final = 0;
                temp_mile_final_first = calc.mile[i];
                vol_rest_final_first = AppSett.tank_volume;
                day_final_first = Calendar.getInstance(); //тоже ставим на дату
                day_final_first.set(Calendar.DAY_OF_MONTH, fday);
                day_final_first.set(Calendar.MONTH, fmonth-1);
                day_final_first.set(Calendar.YEAR, fyear);
                break;
            case 12: //полная с проездкой
                temp_volume_final = calc.vol[i];
                temp_cost_final = 0;
                temp_mile_final_first = calc.mile[i];
                vol_rest_final_first = AppSett.tank_volume * AppSett.tank_volume_rest / 100;
                day_final_first = Calendar.getInstance(); //тоже ставим на дату
                day_final_first.set(Calendar.DAY_OF_MONTH, fday);
                day_final_first.set(Calendar.MONTH, fmonth-1);
                day_final_first.set(Calendar.YEAR, fyear);
                break;
        }

    }


    //ДО ПЕРВОЙ ПОЛНОЙ: ничего не учитывается
    public void CalcBefore(CalcFuel calc, int i) {
    }

    //МЕЖДУ ПОЛНЫМИ
    public void CalcMiddle(CalcFuel calc, int i) {

        // Adds the cost of MIDDLE records to stat_cost_sym_clear: marks 2, 4 and 10 always, and 8
        // and 12 only when the next record is also MIDDLE, meaning this is not the last full
        // refill. Marks 6 and 1 add nothing.
        switch (calc.mark[i]) {

            case 2: //не полная заправка
                if (calc.cost[i] > 0) calc.stat_cost_sym_clear = calc.stat_cost_sym_clear + calc.cost[i];
                break;
            case 4: //обычная заправка
                if (calc.cost[i] > 0) calc.stat_cost_sym_clear = calc.stat_cost_sym_clear + calc.cost[i];
                break;
            case 10: //полная и до и после
                if (calc.cost[i] > 0) calc.stat_cost_sym_clear = calc.stat_cost_sym_clear + calc.cost[i]; //одна запись = до и после
                break;
            case 8: //полная после путешествия
                if (i < count  && calc.stage[i+1] == STAGE_MIDDLE) { //учитывается, только если следующая запись тоже между полными
                    if (calc.cost[i] > 0) calc.stat_cost_sym_clear = calc.stat_cost_sym_clear + calc.cost[i];
                }
                break;
            case 12: //полная с проездкой
                if (i < count  && calc.stage[i+1] == STAGE_MIDDLE) { //учитывается, только если следующая запись тоже между полными
                    if (calc.cost[i] > 0) calc.stat_cost_sym_clear = calc.stat_cost_sym_clear + calc.cost[i];
                }
                break;
            case 6: //полная до
            case 1: //проездка без заправки
                break;
        }
    }

    //ПОСЛЕ ПОСЛЕДНЕЙ ПОЛНОЙ
    public void CalcAfter(CalcFuel calc, int i) {
    }

    //ЭТАПЫ РАБОТЫ
    public void CalcStages(CalcFuel calc) {

        // Runs three passes. The first marks everything up to and including the first full refill
        // BEFORE, later full refills MIDDLE and the rest AFTER. The second walks back from the end
        // and turns AFTER records lying before the last full refill into MIDDLE. The third records
        // the bounds. Marks 4, 10, 4, 4, 10, 4 give BEFORE, BEFORE, MIDDLE, MIDDLE, MIDDLE, AFTER.
        boolean status_before = true;
        boolean status_after = false;
        int i = 0;
        for (i = 1; i < calc.count + 1; i++) {

            calc.stage[i] = STAGE_AFTER;
            if (status_before) calc.stage[i] = STAGE_BEFORE;
            if (status_after && calc.mark[i] >= 6) calc.stage[i] = STAGE_MIDDLE; //полная - тоже после
            if (status_before && calc.mark[i] >= 6) {
                status_before = false;
                status_after = true;
            }

            // The count fields are only incremented here, so CalcClearStat must reset them before
            // each run.
            if (calc.mark[i] == 1) count_path++; //число проездок
            if (calc.mark[i] == 6 || calc.mark[i] == 8|| calc.mark[i] == 12) count_mark++; //количество полных без объёмов
            if (calc.mark[i] == 2 || calc.mark[i] == 4 || calc.mark[i] >= 8) calc.count_refill++;
            if (calc.mark[i] == 4 || calc.mark[i] >= 8) calc.count_refill_miled++;
            if (calc.mark[i] == 10 || calc.mark[i] == 12) calc.count_full++;
        }

        status_after = true;
        for (i = calc.count; i > 0; i--) {
            if (calc.mark[i] >= 6) status_after = false;
            if (!status_after && calc.stage[i] == STAGE_AFTER) calc.stage[i] = STAGE_MIDDLE; //после остаются только записи за последней полной
        }

        for (i = 1; i < calc.count + 1; i++) {

            if (calc.stage[i] == STAGE_BEFORE) calc.ind_last_before = i; //последняя до
            if (calc.stage[i] == STAGE_MIDDLE) {
                if (ind_first_middle == 0) calc.ind_first_middle = i; //первая учёт
                calc.ind_last_middle = i; //последняя учёт
            }
            if (calc.stage[i] == STAGE_AFTER) {
                if (calc.ind_first_after == 0) calc.ind_first_after = i; //первая после
            }
        }
    }

    //ЧИСТИМ СТАТИСТИКУ
    public void CalcClearStat(CalcFuel calc) {

        // Resets the stage bounds, counters, running totals and summary fields before a new
        // Calculation. Minimums start at 10000, so a first non-zero value below it replaces them,
        // while values of 10000 or more leave them at 10000.
        calc.ind_last_before = 0;
        calc.ind_first_middle = 0;
        calc.ind_last_middle = 0;
        calc.ind_first_after = 0;

        calc.count_path = 0;
        calc.count_mark = 0;
        calc.count_refill = 0;
        calc.count_refill_miled = 0;
        calc.count_full = 0;
        calc.count_vol = 0;

        calc.stat_vol_rest_first = 0;
        calc.stat_vol_rest_last = 0;
        calc.vol_rest_final = 0;
        calc.vol_rest_final_first = 0;
        calc.vol_rest_final_last = 0;

        calc.temp_volume_final = 0;
        calc.temp_cost_final = 0;
        calc.temp_mile_final = 0;
        calc.temp_mile_final_first = 0;
        calc.temp_mile_final_last = 0;
        calc.temp_mile_last = 0;
        calc.stat_mile_volume_sym = 0;
        calc.stat_mile_volume_first = 0;
        calc.stat_mile_volume_last = 0;

        calc.stat_date_start = "";
        calc.stat_date_end = "";
        calc.stat_date_last = "";

        calc.stat_last_volume = 0;
        calc.stat_last_volumecost = 0;
        calc.stat_last_cost = 0;
        calc.stat_last_volumecost_diff = 0;
        calc.stat_last_mark = 0;

        calc.stat_diff_to_last_any_date = 0;
        calc.stat_diff_to_last_mile_date = 0;
        calc.stat_date_fulldiff = 0;
        calc.stat_date_first = 0;

        calc.stat_vol_sym = 0;
        calc.stat_vol_sym_clear = 0;
        calc.stat_vol_sr = 0;
        calc.stat_vol_max = 0;
        calc.stat_vol_min = 10000;
        calc.stat_vol_rest = 0;
        calc.stat_mileage_rest = 0;
        calc.stat_day_rest = 0;
        calc.stat_volcost_sr = 0;
        calc.stat_volcost_max = 0;
        calc.stat_volcost_min = 10000;
        calc.stat_volcost_last = 0;

        calc.stat_mile_sym = 0;
        calc.stat_mile_sym_clear = 0;
        calc.stat_mile_sr = 0;
        calc.stat_mile_max = 0;
        calc.stat_mile_min = 10000;
        calc.stat_mile_first = 0;
        calc.stat_mile_last = 0;
        calc.stat_mile_first_clear = 0;
        calc.stat_mile_last_clear = 0;
        calc.stat_mile_diff = 0;

        calc.stat_volmil_sr = 0;
        calc.stat_volmil_max = 0;
        calc.stat_volmil_min = 10000;
        calc.stat_volmil_last = 0;
        calc.stat_volmil_dif = 0;

        calc.stat_volday_sr = 0;
        calc.stat_volday_max = 0;
        calc.stat_volday_min = 10000;
        calc.stat_volday_last = 0;
        calc.stat_volday_dif = 0;

        calc.stat_milday_sr = 0;
        calc.stat_milday_max = 0;
        calc.stat_milday_min = 10000;
        calc.stat_milday_last = 0;
        calc.stat_milday_dif = 0;

        calc.stat_costmil_sr = 0;
        calc.stat_costmil_max = 0;
        calc.stat_costmil_min = 10000;
        calc.stat_costmil_last = 0;
        calc.stat_costmil_dif = 0;

        calc.stat_cost_sym = 0;
        calc.stat_cost_sym_clear = 0;
        calc.stat_cost_sr = 0;
        calc.stat_cost_max = 0;
        calc.stat_cost_min = 10000;
        calc.stat_milcost = 0;
    }


    /**
     * Alternative loader for reports. It reads only mileage, volume, cost and the full flag, and
     * splits the rows into segments that each end at a full row, filling one f_ entry per full
     * row. Method 0 counts the full row's own volume and cost in its segment; method 1 leaves them
     * out. It does not fill dates, ids or marks.
     */
    public CalcFuel CreateReport(Cursor c) {

        if (c != null) {
            c.moveToFirst();
            count = c.getCount();
            if (count + 1 > id.length) sizeArrays(count + 1);
            f_count = 0;
            float temp_vol_sym = 0;
            float temp_cost_sym = 0;
            // The first segment's distance is measured from column 4 minus 100. After each full
            // record it is measured from that record's mileage.
            float temp_mil = (count > 0 && c.getString(4).length() > 0) ? Float.parseFloat(c.getString(4)) - 100f : 0;
            for (int i = 1; i < count + 1; i++) {
                mile[i] = (c.getString(4).length() > 0) ? (int)Float.parseFloat(c.getString(4)) : 0;
                vol[i] = (c.getString(5).length() > 0) ? Float.parseFloat(c.getString(5)) : 0;
                cost[i] = (c.getString(7).length() > 0) ? Float.parseFloat(c.getString(7)) : 0;

                temp_vol_sym = temp_vol_sym + vol[i];
                temp_cost_sym = temp_cost_sym + cost[i];

                if (c.getString(9).contains("1")) {
                    full[i] = true;
                    f_count++;
                    cnt_f_cnt[i] = f_count;

                    f_mile[f_count] = mile[i];
                    if (AppSett.calc_method == 0) {
                        f_vol[f_count] = temp_vol_sym;
                        f_cost[f_count] = temp_cost_sym;
                    } else {
                        f_vol[f_count] = temp_vol_sym - vol[i];
                        f_cost[f_count] = temp_cost_sym - cost[i];
                    }
                    // The average price includes the full row under both methods because it uses
                    // the sums from before the method 1 subtraction: a cost of 60 over 40 volume
                    // gives 1.5.
                    f_volcost[f_count] = temp_cost_sym / temp_vol_sym;
                    // The first row has no earlier distance, so its ratios are not set. Otherwise
                    // consumption is measured over mileage minus the previous reference. Example:
                    // a first row at 5000 (reference 4900) and a full row at 5500, with 40 L
                    // summed under method 0, give getVolMil(40, 600), about 6.67 l/100 km. The
                    // other f_ ratios are copied as they stand.
                    if (i != 1) {
                        if (AppSett.calc_method == 0) f_volmil [f_count] = getVolMil(temp_vol_sym, mile[i] - temp_mil);
                        else f_volmil [f_count] = getVolMil(f_vol[f_count], mile[i] - temp_mil);
                        volmil[i] = f_volmil[f_count];
                        costmil[i] = f_costmil[f_count];
                        volday[i] = f_volday[f_count];
                        milday[i] = f_milday[f_count];
                        milvol[i] = f_milvol[f_count];
                    }
                    // The sums restart, and the next segment is measured from this full row's
                    // mileage.
                    temp_vol_sym = 0;
                    temp_cost_sym = 0;
                    temp_mil = mile[i];
                } else {
                    full[i] = false;
                }
                c.moveToNext();
            }
        }
        return this;
    }

    /**
     * Report totals over slots 0..count after CreateReport. Volume and cost are summed over all
     * rows (method 0) or only non-full rows (method 1), and the mileage span runs from the
     * smallest positive reading to the largest. For example, 80 L and a cost of 120 over 1000 km
     * give 8 in l/100 km and a cost of 0.12 per unit of distance.
     */
    public void CalcReportStat() {

        stat_vol_sym = 0;
        stat_cost_sym = 0;
        if (AppSett.calc_method == 0) {
            for (int i = 0; i < count + 1; i++) {
                stat_vol_sym = stat_vol_sym + vol[i];
                stat_cost_sym = stat_cost_sym + cost[i];

            }
        } else {
            for (int i = 0; i < count + 1; i++) {
                if (!full[i]) stat_vol_sym = stat_vol_sym + vol[i];
                if (!full[i]) stat_cost_sym = stat_cost_sym + cost[i];
            }
        }

        stat_vol_max = 0;
        stat_vol_min = 1000000;
        stat_volcost_max = 0;
        stat_volcost_min = 1000000;
        stat_costmil_max = 0;
        stat_costmil_min = 1000000;
        stat_cost_max = 0;
        stat_cost_min = 1000000;
        stat_mile_max = 0;
        stat_mile_min = 1000000;

        if (AppSett.calc_method == 0) {
            for (int i = 0; i < count + 1; i++) {
                if (mile[i] > stat_mile_max) stat_mile_max = mile[i];
                if (mile[i] < stat_mile_min && mile[i] > 0) stat_mile_min = mile[i];
            }
        } else {
            for (int i = 0; i < count + 1; i++) {
                if (mile[i] > stat_mile_max) stat_mile_max = mile[i];
                if (mile[i] < stat_mile_min && mile[i] > 0) stat_mile_min = mile[i];
                }
        }
        stat_mile_sym = stat_mile_max - stat_mile_min;
        stat_volmil_sr = getVolMil(stat_vol_sym, stat_mile_sym);
        stat_milcost = stat_cost_sym / stat_mile_sym;
    }

    /**
     * Empties the loaded fields of slots 1..count and resets count and f_count. Derived arrays
     * such as mark and volmil keep their values.
     */
    public void Clear() {

        for (int i = 1; i < count + 1; i++) {
            date[i] = 0;
            mile[i] = 0;
            vol[i] = 0;
            volcost[i] = 0;
            cost[i] = 0;
            full[i] = false;
            note[i] = "";
        }
        count = 0;
        f_count = 0;
    }

    /**
     * Returns 2 when any stored date value is smaller than the one before it, otherwise 0; zero or
     * one record gives 0.
     */
    public int getValid() {

        int valid = 0;
        if (count > 1) {
            for (int i = 2; i < count + 1; i++) {
                if (date[i] < date[i-1]) valid = 2;
            }
        }
        return valid;
    }

    /**
     * Converts volume to litres and distance to kilometres, then expresses consumption in
     * AppSett.unit_consumption, matched against string resources: l/100 km, US or UK miles per
     * gallon, or km per litre. For example, 40 L over 500 km gives 8.0, or about 29.4 as US MPG.
     * Returns 777 if either input is 0, and 0 if the unit matches none of the four.
     */
    private float getVolMil(float vol, float mil) {

        Context context = ActivityMain.getAppContext();
        float result = 777;
        if (vol != 0 && mil != 0) {
            float vol_l = kb2.soft.fuelmanager.CalcFuel.getVolume(vol, AppSett.unit_volume);
            float mil_km = kb2.soft.fuelmanager.CalcFuel.getMileage(mil, AppSett.unit_mileage);
            if (AppSett.unit_consumption.equals(context.getResources().getString(R.string.veh_volmil_l100km))) {
                result = 100 * vol_l / mil_km;
            } else if (AppSett.unit_consumption.equals(context.getResources().getString(R.string.veh_volmil_MPG_usa))) {
                // Uses 1.609 km per mile and 3.785 litres per US gallon; the UK branch below uses
                // 4.546 litres per gallon.
                result = (float) ((mil_km/1.609)/(vol_l/3.785));
            } else if (AppSett.unit_consumption.equals(context.getResources().getString(R.string.veh_volmil_MPG_uk))) {
                result = (float) ((mil_km/1.609)/(vol_l/4.546));
            } else if (AppSett.unit_consumption.equals(context.getResources().getString(R.string.veh_volmil_kml))) {
                result = (float) (mil_km/vol_l);
            } else {
                result = 0;
            }
        }
        return result;
    }

    /**
     * Converts a volume in vol_unit to litres: US gallons × 3.785 and UK gallons × 4.546, so 10 US
     * gallons gives 37.85. Any other unit is returned unchanged. The unit names come from
     * ActivityMain's application context.
     */
    public static float getVolume(float vol, String vol_unit) {

        Context context = ActivityMain.getAppContext();
        float vol_l = vol;
        if (vol_unit.equals(context.getResources().getString(R.string.veh_volume_gallon_usa_value))) {
            vol_l = (float) (vol * 3.785);
        } else if (vol_unit.equals(context.getResources().getString(R.string.veh_volume_gallon_uk_value))) {
            vol_l = (float) (vol * 4.546);
        }
        return vol_l;
    }

    /**
     * Inverse of getVolume: 37.85 litres in US gallons gives 10, and litres pass through.
     */
    public static float doVolume(float vol_l, String vol_unit) {

        Context context = ActivityMain.getAppContext();
        float vol = vol_l;
        if (vol_unit.equals(context.getResources().getString(R.string.veh_volume_gallon_usa_value))) {
            vol = (float) (vol_l / 3.785);
        } else if (vol_unit.equals(context.getResources().getString(R.string.veh_volume_gallon_uk_value))) {
            vol = (float) (vol_l / 4.546);
        }
        return vol;
    }

    /**
     * Miles to kilometres by 1.609 (100 miles gives 160.9); any other unit passes through.
     */
    public static float getMileage(float mil, String mil_unit) {

        float mil_km = mil;
        if (mil_unit.equals(ActivityMain.getAppContext().getResources().getString(R.string.veh_mileage_mile_value))) {
            mil_km = (float) (mil * 1.609);
        }
        return mil_km;
    }

    /**
     * Inverse of getMileage: 160.9 km in miles gives 100.
     */
    public static float doMileage(float mil_km, String mil_unit) {

        float mil = mil_km;
        if (mil_unit.equals(ActivityMain.getAppContext().getResources().getString(R.string.veh_mileage_mile_value))) {
            mil = (float) (mil_km / 1.609);
        }
        return mil;
    }

    /**
     * Converts a consumption figure to l/100 km with rounded constants: 235 / US MPG, 282 / UK MPG
     * and 100 / km per litre, so 30 US MPG gives about 7.83 and 12.5 km/l gives 8. Any other unit
     * passes through unchanged.
     */
    public static float getVolumeMileage(float volmil, String volmil_unit) {

        Context context = ActivityMain.getAppContext();
        float volmil_l100km = volmil;
        if (volmil_unit.equals(context.getResources().getString(R.string.veh_volmil_MPG_usa))) {
            volmil_l100km = (float) 235.0 / volmil;
        } else if (volmil_unit.equals(context.getResources().getString(R.string.veh_volmil_MPG_uk))) {
            volmil_l100km = (float) 282.0 / volmil;
        } else if (volmil_unit.equals(context.getResources().getString(R.string.veh_volmil_kml))) {
            volmil_l100km = (float) 100.0 / volmil;
        }
        return volmil_l100km;
    }

    /**
     * Distance a volume covers at a given consumption: litres × 100 divided by l/100 km, then
     * converted to mil_unit, so 24 L at 8 l/100 km gives 300 km. Returns 0 when volmil is 0 or
     * negative.
     */
    public static float calcMileage(float vol, String vol_unit, float volmil, String volmil_unit, String mil_unit) {

        float result = 0;
        if (volmil > 0) {
            float vol_l = getVolume(vol, vol_unit);
            float milvol_km100l = getVolumeMileage(volmil, volmil_unit);
            float mil_km = (vol_l * 100) / ((milvol_km100l > 0) ? milvol_km100l : 1);
            result = doMileage(mil_km, mil_unit);
        }
        return result;

    }

    /**
     * Inverse of calcMileage: kilometres / 100 × l/100 km, then converted to vol_unit, so 200 km
     * at 8 gives 16 L. A converted figure of 0 or less is replaced by 1, so volmil 0 in l/100 km
     * gives 2 L for 200 km.
     */
    public static float calcVolume(float mil, String mil_unit, float volmil, String volmil_unit, String vol_unit) {

        float mil_km = getMileage(mil, mil_unit);
        float milvol_km100l = getVolumeMileage(volmil, volmil_unit);
        float vol_l = (mil_km / 100) * ((milvol_km100l > 0) ? milvol_km100l : 1);
        return doVolume(vol_l, vol_unit);
    }
    
}
