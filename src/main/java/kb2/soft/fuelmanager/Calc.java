/*
 * Turns fuel-log rows from a database cursor into parallel arrays and derived statistics. Create
 * fills the per-record arrays and a second set for full-tank records only, where each full tank
 * carries the fuel and cost bought since the previous full tank. CalcStat then derives totals,
 * averages, minima, maxima and day counts from both sets, and Fill writes the computed
 * per-distance values back through DB. Create must run before Fill, CalcStat or getValid, and
 * CalcStat expects getValid to have returned 0.
 */
package kb2.soft.fuelmanager;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.Calendar;

public class Calc {

    final String LOG_TAG = "Calc";

    /**
     * Create returns this reference, so a caller can chain it straight into later calls on the
     * same object.
     */
    private Calc calc = this;

    public boolean Valid;

    // memory for all data
    int[] id = new int[1000];
    /**
     * The per-record arrays are parallel and filled from index 1 to count, leaving slot 0 unused,
     * so at most 999 records fit.
     */
    int[] date = new int[1000];
    float[] mile = new float[1000];
    float[] vol = new float[1000];
    float[] volcost = new float[1000];
    float[] cost = new float[1000];
    boolean[] full = new boolean[1000];
    float[] volmil = new float[1000];
    float[] costmil = new float[1000];
    float[] milvol = new float[1000];
    String[] note = new String[1000];

    // count of all data
    int count;

    // memory for only full tank items
    int[] f_id = new int[1000];
    /**
     * The f_ arrays are indexed 1 to f_count, one entry per full-tank record; f_vol and f_cost
     * hold totals since the previous full tank rather than single fills.
     */
    int[] f_date = new int[1000];
    float[] f_mile = new float[1000];
    float[] f_vol = new float[1000];
    float[] f_volcost = new float[1000];
    float[] f_cost = new float[1000];
    float[] f_volmil = new float[1000];
    float[] f_costmil = new float[1000];
    float[] f_milvol = new float[1000];
    String[] f_note = new String[1000];

    // count of full tank items
    int f_count;

    // stat_ vars
    float stat_vol_first_full = -1;
    /**
     * -1 means not yet set, so only the first full tank's volume and cost are kept here; CalcStat
     * subtracts them from its totals.
     */
    float stat_cost_first_full = -1;

    float stat_mile_sym;
    float stat_mile_sr;
    float stat_mile_max;
    float stat_mile_min;

    float stat_vol_sym;
    float stat_vol_sr;
    float stat_vol_max;
    float stat_vol_min;

    float stat_cost_sym;
    float stat_cost_sr;
    float stat_cost_max;
    float stat_cost_min;

    float stat_volmil_sr;
    float stat_volmil_max;
    float stat_volmil_min;

    float stat_milcost;

    float stat_volcost_sr;
    float stat_volcost_max;
    float stat_volcost_min;

    String stat_date_last;
    int stat_date_diff;
    int stat_date;
    float stat_volmil_last;
    float stat_volmil_dif;


    /**
     * Columns are read by position: 0 id, 1 date, 2 mileage, 3 volume, 4 price per volume, 5 cost,
     * 6 full flag, 11 note. Volume and cost build up across partial fills and are settled at each
     * full tank.
     */
    public Calc Create (Cursor c, Context context) {

        count = c.getCount();
        if (c != null) {c.moveToFirst();}

        f_count = 0;

        float temp_vol_sym = (float)0;
        float temp_cost_sym = (float)0;
        // This seed is never used in a stored value, because the first full tank skips the
        // per-distance block.
        float temp_mil = (count > 0) ? Float.parseFloat(c.getString(2)) - 100 : 0;

        for  (int i=1; i < count+1; i++) {

            id[i] = Integer.parseInt(c.getString(0));
            date[i] = Integer.parseInt(c.getString(1));
            mile[i] = Float.parseFloat(c.getString(2));
            vol[i] = Float.parseFloat(c.getString(3));
            volcost[i] = Float.parseFloat(c.getString(4));
            cost[i] = Float.parseFloat(c.getString(5));
            note[i] = c.getString(11);

            temp_vol_sym = temp_vol_sym + vol[i];
            temp_cost_sym = temp_cost_sym + cost[i];

            // Any flag text containing "1" counts as a full tank.
            if (c.getString(6).contains("1")) {
                if ( stat_vol_first_full <0 ) { stat_vol_first_full = vol[i];}
                if ( stat_cost_first_full <0 ) { stat_cost_first_full = cost[i];}

                full[i] = true;
                f_count = f_count + 1;
                f_id[f_count] = id[i];
                f_date[f_count] = date[i];
                f_mile[f_count] = mile[i];
                f_note[f_count] = note[i];

                // Example: full tank at 10000, then 20 L partial at 10300, then 25 L full at 10600
                // gives f_vol 45 over 600 distance, so 7.5 in l/100km.
                f_vol[f_count] = temp_vol_sym ;
                f_cost[f_count] = temp_cost_sym;
                f_volcost[f_count] = temp_cost_sym / temp_vol_sym;
                // The first full tank has no earlier baseline, so its per-distance figures stay 0.
                if (f_count != 1) {
                    f_volmil[f_count] = getVolMil(context, temp_vol_sym, mile[i]-temp_mil);
                    f_costmil[f_count] = temp_cost_sym / (mile[i]-temp_mil);
                    f_milvol[f_count] = (mile[i]-temp_mil) / temp_vol_sym;
                    volmil[i] = f_volmil[f_count];
                    costmil[i] = f_costmil[f_count];
                    milvol[i] = f_milvol[f_count];
                }
                temp_vol_sym = 0;
                temp_cost_sym = 0;
                temp_mil = mile[i];
            } else {

                full[i] = false;
            }

            // Before the first full tank the running sums are cleared after every row, so fills
            // before it are left out of all f_ totals.
            if (f_count == 0) {
                temp_vol_sym = 0;
                temp_cost_sym = 0;
            }

            c.moveToNext();
        }

        return calc;
    }

    /**
     * Only the all-record arrays up to count are cleared; f_ arrays are overwritten from index 1
     * by the next Create.
     */
    public void Clear () {
        for  (int i=1; i < calc.count+1; i++){
            calc.date[i] = 0;
            calc.mile[i] = 0;
            calc.vol[i] = 0;
            calc.volcost[i] = 0;
            calc.cost[i] = 0;
            calc.full[i] = false;
            calc.note[i] = "";
        }
        calc.count = 0;
        calc.f_count = 0;
    }

    /**
     * Each full record from index 2 on is deleted and re-added with its computed per-distance
     * figures and the distance since the previous full tank; milb starts at the first full tank's
     * mileage.
     */
    public void Fill (DB db) {
        float milb;
        milb = f_mile[1];
        for  (int i=2; i < count+1; i++){
            if (full[i]) {
                    int tdate = date[i];
                    float tmile = mile[i];
                    float tvol = vol[i];
                    float tvolcost = volcost[i];
                    float tcost = cost[i];
                    float tvolmil = volmil[i];
                    float tcostmil = costmil[i];
                    float tmilvol = milvol[i];
                    String tnote = note[i];
                    db.delRec(id[i]);
                    // The 1 re-marks the record as a full tank, and tmile-milb is the distance
                    // driven since the previous full tank.
                    db.addRec(tdate, tmile, tvol, tvolcost, tcost, 1, tcostmil, tmilvol, tvolmil, tmile-milb, tnote);
                milb = tmile;
            }
        }
    }

    /**
     * Needs at least two full tanks and two records; otherwise the divisions below give float
     * Infinity or NaN instead of throwing.
     */
    public void CalcStat (Context context) {

        stat_vol_sym = 0;
        stat_cost_sym = 0;

        // The s values come from the latest record and the f values from the latest full tank.
        int sday = BK.FindDay(date[count],3,"");
        int smonth = BK.FindMonth(date[count],3,"");
        int syear = BK.FindYear(date[count],3,"");

        int fday = BK.FindDay(f_date[f_count],3,"");
        int fmonth = BK.FindMonth(f_date[f_count],3,"");
        int fyear = BK.FindYear(f_date[f_count],3,"");

        for  (int i=1; i < f_count+1; i++) {
            stat_vol_sym = stat_vol_sym + f_vol[i];
            stat_cost_sym = stat_cost_sym + f_cost[i];
        }

        // The first full tank's fuel was bought before the measured distance starts, so it is left
        // out of the totals.
        stat_vol_sym = stat_vol_sym - stat_vol_first_full;
        stat_cost_sym = stat_cost_sym - stat_cost_first_full;

        // count of days
        stat_date = (fday-sday) + (31*(fmonth-smonth)) + (31*12*(fyear-syear));
        // The displayed last date is the latest full tank's date, not the latest record's.
        stat_date_last = BK.DateFormat(fday, fmonth, fyear, ActivityMain.date_format, ActivityMain.date_separator);

        // count of days since the last record
        Calendar c = Calendar.getInstance();
        int intday = c.get(Calendar.DAY_OF_MONTH);
        int intmonth = c.get(Calendar.MONTH)+1;
        int intyear = c.get(Calendar.YEAR);
        // Day counts treat each month as 31 days and each year as 372; from 28 Feb to 1 Mar of one
        // year this gives (1-28)+31 = 4.
        stat_date_diff = (intday-sday) + (31*(intmonth-smonth)) + (31*12*(intyear-syear));

        // last mileage
        ActivityMain.last_mileage = mile[count];

        // Total distance runs from the first to the last full tank, matching the fuel total above.
        stat_mile_sym = f_mile[f_count] - f_mile[1];

        stat_volcost_sr = stat_cost_sym / stat_vol_sym;
        stat_volmil_sr = getVolMil(context, stat_vol_sym, stat_mile_sym);
        stat_milcost = stat_cost_sym / stat_mile_sym;

        // Averages divide by count-1, the number of gaps between consecutive records.
        stat_mile_sr = stat_mile_sym / (count-1);
        stat_cost_sr = stat_cost_sym / (count-1);
        stat_vol_sr = stat_vol_sym / (count-1);

        // Extremes start at record 2 because mileage steps need a previous record; volume and cost
        // extremes also skip record 1.
        stat_vol_max = vol[2];
        stat_vol_min = vol[2];
        stat_volcost_max = volcost[2];
        stat_volcost_min = volcost[2];
        stat_mile_max = mile[2]-mile[1];
        stat_mile_min = mile[2]-mile[1];
        stat_cost_max = cost[2];
        stat_cost_min = cost[2];
        Log.d(LOG_TAG, "stat_mile_min = "+String.valueOf(stat_mile_min));
        for  (int i=2; i < count+1; i++) {
            if (vol[i] > stat_vol_max) {stat_vol_max = vol[i];}
            if (vol[i] < stat_vol_min) {stat_vol_min = vol[i];}
            if (volcost[i] > stat_volcost_max) {stat_volcost_max = volcost[i];}
            if (volcost[i] < stat_volcost_min) {stat_volcost_min = volcost[i];}
            if ((mile[i]-mile[i-1]) > stat_mile_max) {stat_mile_max = mile[i]-mile[i-1];}
            if ((mile[i]-mile[i-1]) < stat_mile_min) {stat_mile_min = mile[i]-mile[i-1];}
            Log.d(LOG_TAG, "stat_mile_min = "+String.valueOf(stat_mile_min));
            if (cost[i] > stat_cost_max) {stat_cost_max = cost[i];}
            if (cost[i] < stat_cost_min) {stat_cost_min = cost[i];}
        }

        // f_volmil[1] is always 0, so the range starts at the second full tank.
        stat_volmil_max = f_volmil[2];
        stat_volmil_min = f_volmil[2];
        for  (int i=2; i < f_count+1; i++) {
            if (f_volmil[i] > stat_volmil_max) {stat_volmil_max = f_volmil[i];}
            if (f_volmil[i] < stat_volmil_min) {stat_volmil_min = f_volmil[i];}
         }

        // The guards leave the last value and its change from the previous full tank untouched
        // when there are too few full tanks.
        if (f_count >= 1)  {stat_volmil_last = f_volmil[f_count];}
        if (f_count >= 2)  {stat_volmil_dif = f_volmil[f_count] - f_volmil[f_count-1];}
    }

    // Check valid record
    public int getValid () {
        // Returns 0 when valid, 2 when any record's date is lower than the one before, and 3 when
        // there are fewer than two full tanks; 3 wins because it is checked last.
        int valid = 0; // valid

        // Проверка если год не последовательный
        for  (int i=2; i < count+1; i++){
            if (date[i] < date[i-1]) {valid = 2;} // invalid
        }
        // Проверка если записей меннее двух
        if (f_count < 2) {valid = 3; } // invalid
        return valid;
    }

    // calc volume/mileage
    private float getVolMil (Context context, float vol, float mil) {

        // Converts volume to litres and distance to km, then expresses the pair in the unit chosen
        // by ActivityMain.volmil_unit; an unmatched unit gives 0.
        float vol_l;
        float mile_km;
        float temp = (float)777;

        // Either input being zero returns 777 instead of dividing.
        if (vol == 0 || mil ==0) {temp = 777;} else {

            if (ActivityMain.volume_unit.equals(context.getResources().getString(R.string.sett_volume_gallon_usa_value))) {
                vol_l = (float)(vol* 3.785);
            } else {
                if (ActivityMain.volume_unit.equals(context.getResources().getString(R.string.sett_volume_gallon_uk_value))) {
                    vol_l = (float)(vol* 4.546);
                } else {
                    vol_l = vol;
                }
            }

            if (ActivityMain.mileage_unit.equals(context.getResources().getString(R.string.sett_mileage_mile))) {
                mile_km = (float) (mil * 1.609);
            } else {
                mile_km = mil;
            }

            if (ActivityMain.volmil_unit.equals(context.getResources().getString(R.string.sett_volmil_l100km))) {
                // Example: 45 L over 600 km gives 4500/600 = 7.5.
                temp = (vol_l * 100) / mile_km;
            } else {
                if (ActivityMain.volmil_unit.equals(context.getResources().getString(R.string.sett_volmil_MPG_usa))) {
                    // Example: 600 km is 372.9 miles and 45 L is 11.89 US gallons, giving about
                    // 31.4.
                    temp = (float) ((mile_km / 1.609) / (vol_l / 3.785));
                } else {
                    if (ActivityMain.volmil_unit.equals(context.getResources().getString(R.string.sett_volmil_MPG_uk))) {
                        temp = (float) ((mile_km / 1.609) / (vol_l / 4.546));
                    } else {
                        if (ActivityMain.volmil_unit.equals(context.getResources().getString(R.string.sett_volmil_kml))) {
                            temp = mile_km / vol_l;
                        } else {
                            temp = 0;
                        }
                    }
                }
            }


        }

        return temp;
    }

}
