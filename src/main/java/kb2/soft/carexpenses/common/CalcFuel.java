/*
 * Computes fuel statistics for one vehicle tank from a list of fuel entries read from a database
 * cursor, and can merge two such results. Create loads the entries. Calculation then runs a fixed
 * pipeline: CalcStages tags each entry and counts marks; a per-entry pass runs CalcLast,
 * CalcCommon, optionally CalcMilDay, and CalcMiddle; then CalcDates, CalcFullStat, a temporary
 * trailing entry, CalcVolumeRest and CalcRefill. Intermediate results pass between these steps
 * through private fields, and the results sit in public stat_ and count_ fields that callers read
 * directly. The code reads and writes the shared AddData.CURRENT_VEH and AddData.LAST_* values.
 * The accumulators are never reset, so a second Calculation on the same instance adds onto the
 * first.
 */
package kb2.soft.carexpenses.common;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Calendar;

import kb2.soft.carexpenses.R;
import kb2.soft.carexpenses.obj.ItemExp;
import kb2.soft.carexpenses.obj.ItemFuel;
import kb2.soft.carexpenses.obj.ItemFuelType;
import kb2.soft.carexpenses.tool.UtilCalendar;
import kb2.soft.carexpenses.tool.UtilFuel;

public class CalcFuel implements Cloneable {

    /**
     * Stage tags set by CalcStages. Entries up to and including the first entry with MARK >= 6 are
     * BEFORE. Entries after that, up to and including the last MARK >= 6 entry, are MIDDLE.
     * Entries after the last MARK >= 6 entry are AFTER.
     */
    private static final int STAGE_BEFORE = 0;
    private static final int STAGE_MIDDLE = 1;
    private static final int STAGE_AFTER = 2;
    /**
     * Entries in cursor order. Every index stored in the fields below is a position in this list,
     * and the date logic assumes ascending dates, which getValid checks.
     */
    public ArrayList<ItemFuel> FUELS;
    public int code_valid;
    private Context context;
    /**
     * When this is 1 the TANK_1_* vehicle figures are used; any other value selects the TANK_0_*
     * figures.
     */
    private int tank_number = 0;
    public boolean valid = false;
    public float stat_vol_rest = 0;
    public int stat_mileage_rest = 0, stat_mileage_prediction = 0, stat_day_rest = 0, stat_mile_volume_last = 0, stat_mile_volume_last_with_zero = 0, stat_date_last = 0, stat_diff_to_last_any_date = 0;
    /**
     * Max and min fields start at -1, meaning no value yet. Each min update accepts a new value
     * whenever the current min is still negative.
     */
    public float stat_consumption_sr = 0, stat_consumption_max = -1, stat_consumption_last = 0, stat_consumption_dif = 0, stat_consumption_min = -1;
    public float stat_mileage_day_sr = 0, stat_mileage_day_last = 0, stat_mileage_day_max = -1, stat_mileage_day_min = -1;
    public int stat_last_mileage = 0;
    public float stat_last_volume = 0;
    public float stat_last_volumecost = 0;
    public float stat_last_cost = 0;
    public float stat_last_volumecost_diff = 0;
    public int stat_last_mark = 0;
    /**
     * Indexed by ID_FUELTYPE. Holds the VOLUMECOST of the latest entry with volume for each fuel
     * type, so fuel type ids must lie in 0..299. Zero means no price, and CalcRefillDB skips those
     * slots.
     */
    private float[] last_price = new float[300];
    /**
     * Number of entries that CalcStages counts as carrying a mileage reading; n such entries give
     * n - 1 gaps for the average distance.
     */
    private int count_refill_miled = 0;
    public int count_path = 0, count_mark = 0, count_refill = 0, count_full = 0, count_vrest = 0;
    /**
     * Number of entries with VOLUME > 0. It is the divisor for the average volume and average cost
     * per fill.
     */
    private int count_vol = 0;
    public float stat_volume_sym = 0, stat_volume_sr = 0, stat_volume_max = -1, stat_volume_min = -1;
    public float stat_price_sr = 0, stat_price_max = -1, stat_price_min = -1, stat_price_last = 0;
    public int stat_mileage_sym = 0, stat_mileage_sr = 0, stat_mileage_max = -1, stat_mileage_min = -1;
    /**
     * Mileage of the latest entry with a positive mileage, in list order.
     */
    int stat_mileage_last = 0;
    public int stat_mileage_last_hint = 0;
    public float stat_volume_day_sr = 0, stat_volume_day_last = 0, stat_volume_day_max = -1, stat_volume_day_min = -1;
    public float stat_trip_cost_sr = 0, stat_trip_cost_max = -1, stat_trip_cost_min = -1, stat_trip_cost_last = 0, stat_trip_cost_dif = 0;
    public float stat_cost_sym = 0, stat_cost_sr = 0, stat_cost_max = -1, stat_cost_min = -1;
    public Calendar day_first;
    /**
     * DATE of the latest entry with a positive date.
     */
    private int stat_date_last_i = 0;
    /**
     * Running state for the current segment between two entries with MARK >= 6, kept by
     * CalcCommon. stat_vol_rest_first starts at -1 so CalcFullStat can tell that no start value
     * has been taken yet.
     */
    private float temp_volume_final = 0, vol_rest_final_first = 0, vol_rest_final_last = 0, vol_rest_final = 0, stat_vol_rest_first = -1, stat_vol_rest_last = 0;
    private int temp_mile_final = 0, temp_mile_final_first = 0, temp_mile_final_last = 0;
    /**
     * Indices into FUELS. stat_date_final_first stays -1 until the first entry with MARK >= 6 is
     * met.
     */
    private int stat_date_final_last = 0, stat_date_volume_last = 0, stat_date_final_first = -1, stat_date_mile_last = 0;
    private int stat_mile_volume_sym = 0, stat_mile_volume_first = 0;
    /**
     * Stage boundaries from CalcStages. 0 doubles as unset for ind_first_middle, which is sound
     * because index 0 is always tagged BEFORE.
     */
    private int ind_last_before = 0, ind_first_middle = 0, ind_last_middle = 0;
    /**
     * Day span between the first and last entries with MARK >= 6, set by CalcDates.
     */
    private int stat_date_fulldiff = 0, stat_date_first = 0;
    /**
     * The _clear totals cover only the window from the first to the last MARK >= 6 entry, and are
     * filled by CalcFullStat and CalcMiddle.
     */
    private float stat_vol_sym_clear = 0;
    private int stat_mile_sym_clear = 0;
    private int stat_mile_sym_missed = 0;
    private float stat_volume_sym_missed = 0;
    int stat_mile_first = 0;
    private int stat_mile_first_clear = 0, stat_mile_last_clear = 0;
    private float stat_cost_sym_clear = 0;
    /**
     * Set by CalcCommon when an entry past the BEFORE stage has MISSED > 0. Cleared when the next
     * segment opens.
     */
    private boolean missed = false;
    private Calendar day_final_first;
    private Calendar day_final_last;

    /**
     * The Context serves resource lookups and the UtilFuel unit conversions. The three Calendars
     * start at the current time so they are non-null before Calculation replaces them.
     */
    public CalcFuel(Context ctx) {

        context = ctx;

        day_first = Calendar.getInstance();
        day_final_first = Calendar.getInstance();
        day_final_last = Calendar.getInstance();

    }

    /**
     * Day difference between the dates of the entries at indices i and j.
     */
    private int CalcDayDiff(int i, int j) {
        return UtilCalendar.CalcDayDiff(FUELS.get(i).DATE, FUELS.get(j).DATE);
    }

    /**
     * Object.clone is shallow, so the copy shares FUELS, last_price and the Calendar objects with
     * this instance.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Fills FUELS with one ItemFuel per cursor row, in cursor order. A null cursor leaves FUELS
     * empty, which Calculation then ignores. Returns this so calls can be chained.
     */
    public CalcFuel Create(Cursor c, int tank) {
        tank_number = tank;
        FUELS = new ArrayList<>();
        if (c != null) {
            c.moveToFirst();
            for (int i = 0; i < c.getCount(); i++) {
                ItemFuel FUEL = new ItemFuel();
                FUEL.read(c);

                // AddData.LAST_DATE is not changed here. Every row newer than it overwrites the
                // LAST_* values, so the last such row in cursor order wins.
                if (FUEL.DATE > AddData.LAST_DATE) {
                    AddData.LAST_MARK = FUEL.MARK;
                    AddData.LAST_FULL_TANK = FUEL.FULLTANK;
                    AddData.LAST_CHECKPOINT = FUEL.CHECKPOINT;
                    AddData.LAST_ID_FUELTYPE = FUEL.ID_FUELTYPE;
                    // A zero price leaves the previous LAST_VOLUMECOST in place.
                    if (FUEL.VOLUMECOST > 0)
                        AddData.LAST_VOLUMECOST = FUEL.VOLUMECOST;
                }

                FUELS.add(FUEL);
                c.moveToNext();

            }
        }
        return this;
    }

    /**
     * Merges two computed instances, c0 and c1, into this one. Counts are summed, and averages are
     * weighted by each side's sample counts. Entry-level consumption and trip cost are recomputed
     * from this instance's own FUELS, so FUELS must already be loaded here (for example by
     * Create), or the loop throws. Many max, min and "last" fields compare only c1 against this
     * instance's current values.
     */
    public CalcFuel CreateBiAnalyse(CalcFuel c0, CalcFuel c1) {
        count_mark = c0.count_mark + c1.count_mark;
        count_refill = c0.count_refill + c1.count_refill;
        count_full = c0.count_full + c1.count_full;
        count_vrest = c0.count_vrest + c1.count_vrest;

        // Max starts at 0 here rather than -1, so only positive sums can raise it.
        stat_consumption_max = 0;
        stat_consumption_min = -1;

        stat_trip_cost_max = 0;
        stat_trip_cost_min = -1;

        float consumption_last_temp = 0;
        float trip_cost_last_temp = 0;
        float consumption_last_arh = 0;
        float trip_cost_last_arh = 0;

        // consumption_last_temp holds the latest distinct value and consumption_last_arh the one
        // before it. A repeated value is therefore compared with the earlier distinct one. For
        // sums 7, 9, 9, the difference is 7, then 2, and stays 2 on the repeat.
        for (int i = 0; i < FUELS.size(); i++) {
            float consumption_temp = 0;
            float trip_cost_temp = 0;
            // A value counts only when both tank slots are positive, and then the two are added:
            // {6.0, 2.5} gives 8.5, while {6.0, 0} gives 0 and the entry is skipped.
            if (FUELS.get(i).CONSUMPTION[0] > 0 && FUELS.get(i).CONSUMPTION[1] > 0) {
                consumption_temp = FUELS.get(i).CONSUMPTION[0] + FUELS.get(i).CONSUMPTION[1];
            }
            if (consumption_temp > 0) {
                if (consumption_last_temp == consumption_temp)
                    consumption_last_temp = consumption_last_arh;
                if (consumption_temp > stat_consumption_max)
                    stat_consumption_max = consumption_temp;
                if (consumption_temp < stat_consumption_min || stat_consumption_min < 0)
                    stat_consumption_min = consumption_temp;
                stat_consumption_dif = consumption_temp - consumption_last_temp;
                stat_consumption_last = consumption_temp;
                if (consumption_last_temp != consumption_temp) {
                    consumption_last_arh = consumption_last_temp;
                    consumption_last_temp = consumption_temp;
                }
            }
            // Same two-slot rule and distinct-value tracking as for consumption, applied to trip
            // cost.
            if (FUELS.get(i).TRIP_COST[0] > 0 && FUELS.get(i).TRIP_COST[1] > 0) {
                trip_cost_temp = FUELS.get(i).TRIP_COST[0] + FUELS.get(i).TRIP_COST[1];
            }
            if (trip_cost_temp > 0) {
                if (trip_cost_last_temp == trip_cost_temp)
                    trip_cost_last_temp = trip_cost_last_arh;
                if (trip_cost_temp > stat_trip_cost_max)
                    stat_trip_cost_max = trip_cost_temp;
                if (trip_cost_temp < stat_trip_cost_min || stat_trip_cost_min < 0)
                    stat_trip_cost_min = trip_cost_temp;
                stat_trip_cost_dif = trip_cost_temp - trip_cost_last_temp;
                stat_trip_cost_last = trip_cost_temp;
                if (trip_cost_last_temp != trip_cost_temp) {
                    trip_cost_last_arh = trip_cost_last_temp;
                    trip_cost_last_temp = trip_cost_temp;
                }
            }
        }

        // Volume and cost averages are weighted by count_vol. For example, an average of 40 over 3
        // fills and 20 over 1 fill gives (120 + 20) / 4 = 35. With no fills on either side the
        // average is 0.
        stat_volume_sym = c0.stat_volume_sym + c1.stat_volume_sym;
        if (c0.count_vol + c1.count_vol > 0) {
            stat_volume_sr = (c0.stat_volume_sr * c0.count_vol + c1.stat_volume_sr * c1.count_vol) / (c0.count_vol + c1.count_vol);
        } else {
            stat_volume_sr = 0;
        }
        if (c1.stat_volume_max > stat_volume_max)
            stat_volume_max = c1.stat_volume_max;
        if (c1.stat_volume_min < stat_volume_min || stat_volume_min < 0)
            stat_volume_min = c1.stat_volume_min;

        stat_cost_sym = c0.stat_cost_sym + c1.stat_cost_sym;
        if (c0.count_vol + c1.count_vol > 0) {
            stat_cost_sr = (c0.stat_cost_sr * c0.count_vol + c1.stat_cost_sr * c1.count_vol) / (c0.count_vol + c1.count_vol);
        } else {
            stat_cost_sr = 0;
        }
        if (c1.stat_cost_max > stat_cost_max)
            stat_cost_max = c1.stat_cost_max;
        if (c1.stat_cost_min < stat_cost_min || stat_cost_min < 0)
            stat_cost_min = c1.stat_cost_min;

        // Total mileage keeps the larger of this instance's value and c1's rather than a sum.
        if (c1.stat_mileage_sym > stat_mileage_sym) {
            stat_mileage_sym = c1.stat_mileage_sym;
        }
        // Weights use gap counts (count_refill_miled - 1), matching how CalcFullStat divides
        // distance by gaps.
        if (c0.count_refill_miled - 1 + c1.count_refill_miled - 1 > 0) {
            stat_mileage_sr = (c0.stat_mileage_sr * (c0.count_refill_miled - 1) + c1.stat_mileage_sr * (c1.count_refill_miled - 1)) / (c0.count_refill_miled - 1 + c1.count_refill_miled - 1);
        } else {
            stat_mileage_sr = 0;
        }
        if (c1.stat_mileage_max > stat_mileage_max)
            stat_mileage_max = c1.stat_mileage_max;
        if (c1.stat_mileage_min < stat_mileage_min || stat_mileage_min < 0)
            stat_mileage_min = c1.stat_mileage_min;

        // Average price is total cost over total volume, not a mean of per-fill prices.
        if (stat_volume_sym > 0 && stat_cost_sym > 0) {
            stat_price_sr = stat_cost_sym / stat_volume_sym;
        } else {
            stat_price_sr = 0;
        }
        if (c1.stat_price_max > stat_price_max)
            stat_price_max = c1.stat_price_max;
        if (c1.stat_price_min < stat_price_min || stat_price_min < 0)
            stat_price_min = c1.stat_price_min;

        // Combined consumption spans from the earlier nonzero first clear mileage to the later
        // nonzero last clear mileage, with zero treated as unset. For example, c0 from 1000 to
        // 1500 and c1 from 1200 to 1800 give a span of 800. The summed clear volume is spread over
        // that span, scaled by MIL_COEF.
        if (c0.stat_vol_sym_clear + c1.stat_vol_sym_clear > 0 && (c0.stat_mile_sym_clear + c1.stat_mile_sym_clear) > 0) {
            int mil_first = c0.stat_mile_first_clear;
            if (c1.stat_mile_first_clear < mil_first && c1.stat_mile_first_clear != 0 || mil_first == 0)
                mil_first = c1.stat_mile_first_clear;
            int mil_last = c0.stat_mile_last_clear;
            if (c1.stat_mile_last_clear > mil_last && c1.stat_mile_last_clear != 0 || mil_last == 0)
                mil_last = c1.stat_mile_last_clear;
            int mil_sym = c0.stat_mile_sym_clear + c1.stat_mile_sym_clear;
            mil_sym = (mil_last - mil_first);

            stat_consumption_sr = UtilFuel.calcVolMil(context, c0.stat_vol_sym_clear + c1.stat_vol_sym_clear, mil_sym * AddData.CURRENT_VEH.MIL_COEF);

        } else {
            stat_consumption_sr = 0;
        }

        // Uses this instance's current stat_date_fulldiff; it is raised to c1's value only at the
        // end of the method.
        if (c0.stat_vol_sym_clear + c1.stat_vol_sym_clear > 0 && stat_date_fulldiff != 0) {
            stat_volume_day_sr = (c0.stat_vol_sym_clear + c1.stat_vol_sym_clear) / stat_date_fulldiff;
        } else {
            stat_volume_day_sr = 0;
        }
        if (c1.stat_volume_day_max > stat_volume_day_max)
            stat_volume_day_max = c1.stat_volume_day_max;
        if (c1.stat_volume_day_min < stat_volume_day_min || stat_volume_day_min < 0)
            stat_volume_day_min = c1.stat_volume_day_min;

        if (c1.stat_mileage_day_last > stat_mileage_day_last) {
            stat_mileage_day_last = c1.stat_mileage_day_last;
        }
        // The clear mileage sum is an int divided by an int day count, so the quotient is
        // truncated. Without a span, the last per-day mileage is used.
        if (c0.stat_mile_sym_clear + c1.stat_mile_sym_clear > 0 && stat_date_fulldiff != 0) {
            stat_mileage_day_sr = (c0.stat_mile_sym_clear + c1.stat_mile_sym_clear) / stat_date_fulldiff;
        } else {
            stat_mileage_day_sr = stat_mileage_day_last;
        }
        if (c1.stat_mileage_day_max > stat_mileage_day_max)
            stat_mileage_day_max = c1.stat_mileage_day_max;
        if (c1.stat_mileage_day_min < stat_mileage_day_min || stat_mileage_day_min < 0)
            stat_mileage_day_min = c1.stat_mileage_day_min;

        // Each side contributes its average trip cost, or its last trip cost when the average is
        // not positive, and the two are added.
        stat_trip_cost_sr = (c0.stat_trip_cost_sr > 0 ? c0.stat_trip_cost_sr : c0.stat_trip_cost_last) + (c1.stat_trip_cost_sr > 0 ? c1.stat_trip_cost_sr : c1.stat_trip_cost_last);

        // A null day_first counts as 0 ms and therefore as earlier. On a tie, c1's calendar is
        // taken.
        long t0 = 0;
        if (c0.day_first != null)
            t0 = c0.day_first.getTimeInMillis();
        long t1 = 0;
        if (c1.day_first != null)
            t1 = c1.day_first.getTimeInMillis();

        if (t0 < t1) {
            day_first = c0.day_first;
        } else {
            day_first = c1.day_first;
        }

        // Rest figures come from the side with the smaller remaining mileage, or from c0 on a tie.
        // In each branch the final assignment decides which side the prediction comes from.
        if (c1.stat_mileage_rest < c0.stat_mileage_rest) {
            stat_mileage_rest = c1.stat_mileage_rest;
            stat_day_rest = c1.stat_day_rest;
            stat_mileage_prediction = c1.stat_mileage_prediction;
            stat_mileage_prediction = c1.stat_mileage_prediction;
        } else {
            stat_mileage_rest = c0.stat_mileage_rest;
            stat_day_rest = c0.stat_day_rest;
            stat_mileage_prediction = c1.stat_mileage_prediction;
            stat_mileage_prediction = c0.stat_mileage_prediction;
        }

        // The "last fill" figures switch to c1's only when c1's last fill date is later than this
        // instance's current stat_date_last.
        if (c1.stat_date_last > stat_date_last) {
            stat_day_rest = c1.stat_day_rest;
            stat_mile_volume_last = c1.stat_mile_volume_last;
            stat_mile_volume_last_with_zero = c1.stat_mile_volume_last_with_zero;
            stat_date_last = c1.stat_date_last;
            stat_diff_to_last_any_date = c1.stat_diff_to_last_any_date;
            stat_price_last = c1.stat_price_last;
            stat_mileage_last = c1.stat_mileage_last;
            stat_mileage_last_hint = c1.stat_mileage_last_hint;
            stat_last_volume = c1.stat_last_volume;
            stat_last_volumecost = c1.stat_last_volumecost;
            stat_last_cost = c1.stat_last_cost;
            stat_last_volumecost_diff = c1.stat_last_volumecost_diff;
        }
        if (c1.stat_date_fulldiff > stat_date_fulldiff) {
            stat_date_fulldiff = c1.stat_date_fulldiff;
        }
        return this;
    }

    /**
     * Does nothing when FUELS is null or empty. The order matters. CalcStages must run first,
     * because CalcMiddle reads STAGE and CalcFullStat reads the ind_ bounds. CalcDates needs the
     * indices that CalcCommon records. CalcFullStat needs stat_date_fulldiff from CalcDates.
     * CalcVolumeRest needs the averages from CalcFullStat. common_calc switches the same-day
     * mileage runs of CalcMilDay on or off.
     */
    public void Calculation(boolean common_calc) {
        if (FUELS != null && FUELS.size() > 0) {
            CalcStages();
            for (int i = 0; i < FUELS.size(); i++) {
                CalcLast(i);
                CalcCommon(i);
                if (common_calc) {
                    CalcMilDay(i);
                }
                if (FUELS.get(i).STAGE == STAGE_MIDDLE) {
                    CalcMiddle(i);
                }
            }
            if (FUELS.size() > 0) {
                CalcDates();
                CalcFullStat();
                // false is passed, so the trailing entry is compared against stat_mileage_last and
                // stat_date_last_i rather than against a previously added entry.
                boolean implemented_from_exp = false;
                boolean implemented_from_waypoint = ImplementCalcFuelFromWaypoint(implemented_from_exp);
                // Passed this, so calc and this are the same object inside CalcVolumeRest.
                CalcVolumeRest(this);
                // the temporary waypoint entry is only needed for the rest calculation
                if (implemented_from_waypoint) {
                    FUELS.remove(FUELS.size() - 1);
                }
                // Runs after the temporary entry is removed, so the back-fill covers only real
                // entries.
                CalcRefill(this);
            }
        }
    }

    /**
     * For a run of entries sharing one positive date, MILEAGE_FOR_MILDAY sums MILEAGE_ADD along
     * the run. For example, MILEAGE_ADD values 30 and 20 after the first entry of the day give 30
     * and then 50, when the first entry's MILEAGE_FOR_MILDAY is 0. It depends on CalcCommon having
     * set MILEAGE_ADD for index i earlier in the same iteration. Index 0 is never touched.
     */
    private void CalcMilDay(int i){
        if (i > 0 && FUELS.get(i).DATE > 0 && FUELS.get(i).DATE == FUELS.get(i - 1).DATE) {
            FUELS.get(i).MILEAGE_FOR_MILDAY = FUELS.get(i).MILEAGE_ADD + FUELS.get(i - 1).MILEAGE_FOR_MILDAY;
            if (FUELS.get(i).MILEAGE_FOR_MILDAY > stat_mileage_day_max)
                stat_mileage_day_max = FUELS.get(i).MILEAGE_FOR_MILDAY;
            // Read as (smaller and positive) or min unset. While min is still negative, even a 0
            // is taken.
            if (FUELS.get(i).MILEAGE_FOR_MILDAY < stat_mileage_day_min && FUELS.get(i).MILEAGE_FOR_MILDAY > 0 || stat_mileage_day_min < 0)
                stat_mileage_day_min = FUELS.get(i).MILEAGE_FOR_MILDAY;
        }
        // A new date resets the running sum, so a same-day run starts from 0.
        if (i > 0 && FUELS.get(i).DATE > 0 && FUELS.get(i).DATE != FUELS.get(i - 1).DATE) {
            FUELS.get(i).MILEAGE_FOR_MILDAY = 0;
        }
    }

    /**
     * Reads the first row of the current vehicle's expenses from the filtered, sorted query. When
     * that row has a positive mileage and date beyond the fuel data, appends a trailing fuel entry
     * with MARK 1 and no volume or cost. Returns whether an entry was added. FUELS must be
     * non-empty, because the new entry copies its id and vehicle from the last one.
     */
    private boolean ImplementCalcFuelFromExp() {
        int i_mileage = 0;
        int i_date = 0;
        String SortOption = "- date, - mileage";
        AddData.openDB();
        String FieldOptionExp = "vehicle=? ";
        String ConditionOptionExp = String.valueOf(AddData.CURRENT_VEH.ID);
        Cursor cursor = AddData.db.getExpFilteredSorted(SortOption, FieldOptionExp, ConditionOptionExp);
        if (cursor != null) {
            cursor.moveToFirst();
            ItemExp EXP = new ItemExp();
            EXP.read(cursor, false);
            i_mileage = EXP.MILEAGE;
            i_date = EXP.DATE;
            cursor.close();
        }
        AddData.closeDB();
        boolean implemented_from_exp = false;
        // Either a larger mileage or a later date is enough to add the entry.
        if (i_mileage > 0 && i_date > 0 && (i_mileage > stat_mileage_last || i_date > stat_date_last_i)) {
            ItemFuel FUEL = new ItemFuel();
            FUEL.ID = FUELS.get(FUELS.size() - 1).ID + 1;
            FUEL.ID_VEHICLE = FUELS.get(FUELS.size() - 1).ID_VEHICLE;
            FUEL.NOTE = "";
            FUEL.DATE = i_date;
            FUEL.DATE_CALENDAR = UtilCalendar.getDate(i_date);
            FUEL.MILEAGE = i_mileage;
            FUEL.VOLUME = 0;
            FUEL.VOLUMECOST = 0;
            FUEL.COST = 0;
            FUEL.ID_FUELTYPE = 0;
            FUEL.FULLTANK = false;
            FUEL.MARK = 1;
            FUELS.add(FUEL);
            implemented_from_exp = true;
        }
        return implemented_from_exp;
    }

    /**
     * Appends a trailing MARK 1 entry at the vehicle's LAST_MILEAGE and LAST_DATE when either goes
     * past the fuel data, so CalcVolumeRest also subtracts the fuel used since the last entry. For
     * example, data ending at 52000 with a vehicle mileage of 52300 adds an entry at 52300.
     * CalcLast has already raised the vehicle figures from FUELS, so the entry is added only when
     * the stored vehicle values were already further on.
     */
    private boolean ImplementCalcFuelFromWaypoint(boolean implemented_from_exp) {
        int i_mileage = AddData.CURRENT_VEH.LAST_MILEAGE;
        int i_date = AddData.CURRENT_VEH.LAST_DATE;
        int last_mileage;
        // With implemented_from_exp set, the comparison base is the entry appended by the expense
        // step.
        if (implemented_from_exp) {
            last_mileage = FUELS.get(FUELS.size() - 1).MILEAGE;
        } else {
            last_mileage = this.stat_mileage_last;
        }
        int last_date;
        if (implemented_from_exp) {
            last_date = FUELS.get(FUELS.size() - 1).DATE;
        } else {
            last_date = this.stat_date_last_i;
        }
        boolean implemented_from_waypoint = false;
        if (i_mileage > 0 && i_date > 0 && (i_mileage > last_mileage || i_date > last_date)) {
            ItemFuel FUEL = new ItemFuel();
            // The id is one above the last entry's, and the vehicle is the same, so the entry can
            // stand in the list like a real one.
            FUEL.ID = FUELS.get(FUELS.size() - 1).ID + 1;
            FUEL.ID_VEHICLE = FUELS.get(FUELS.size() - 1).ID_VEHICLE;
            FUEL.NOTE = "";
            FUEL.DATE = i_date;
            FUEL.DATE_CALENDAR = UtilCalendar.getDate(i_date);
            FUEL.MILEAGE = i_mileage;
            FUEL.VOLUME = 0;
            FUEL.VOLUMECOST = 0;
            FUEL.COST = 0;
            FUEL.ID_FUELTYPE = 0;
            FUEL.FULLTANK = false;
            FUEL.MARK = 1;
            FUELS.add(FUEL);
            implemented_from_waypoint = true;
        }
        return implemented_from_waypoint;
    }

    /**
     * Simulates the tank content along the entries. At each entry, fuel added by MARK 2 and 4 is
     * counted in, use since the previous anchor is subtracted, the result is clamped to [0,
     * capacity], and then MARK-specific rules set the level. now_ and last_ hold indices of the
     * current and previous entries with a mileage (mile) or a fill (fuel). 0 means none, so index
     * 0 never acts as an anchor.
     */
    private void CalcVolumeRest(CalcFuel calc) {
        float vol_rest = 0;
        int last_fuel = 0;
        int last_mile = 0;
        int now_fuel = 0;
        int now_mile = 0;
        for (int i = 0; i < FUELS.size(); i++) {
            // A MISSED entry drops the running content to zero before its own volume is applied.
            if (calc.FUELS.get(i).MISSED > 0) {
                vol_rest = 0;
            }
            switch (calc.FUELS.get(i).MARK) {
                case 1: {
                    now_fuel = 0;
                    if (FUELS.get(i).MILEAGE > 0) {
                        now_mile = i;
                    }
                    break;
                }
                // A fill without mileage clears now_mile, so the day-based branch below handles
                // it.
                case 2: {
                    vol_rest += FUELS.get(i).VOLUME;
                    if (FUELS.get(i).VOLUME > 0) {
                        now_fuel = i;
                    }
                    now_mile = 0;
                    break;
                }
                case 4: {
                    vol_rest += FUELS.get(i).VOLUME;
                    now_fuel = 0;
                    if (FUELS.get(i).MILEAGE > 0) {
                        now_mile = i;
                    }
                    break;
                }
                case 6: {
                    now_fuel = 0;
                    if (FUELS.get(i).MILEAGE > 0) {
                        now_mile = i;
                    }
                    break;
                }
                case 7: {
                    now_fuel = 0;
                    if (FUELS.get(i).MILEAGE > 0) {
                        now_mile = i;
                    }
                    break;
                }
                case 8: {
                    now_fuel = 0;
                    if (FUELS.get(i).MILEAGE > 0) {
                        now_mile = i;
                    }
                    break;
                }
                case 10: {
                    now_fuel = 0;
                    if (FUELS.get(i).MILEAGE > 0) {
                        now_mile = i;
                    }
                    break;
                }
                case 12: {
                    now_fuel = 0;
                    if (FUELS.get(i).MILEAGE > 0) {
                        now_mile = i;
                    }
                    break;
                }
            }
            // With mileage on both sides, use is derived from the distance and the average
            // consumption. For example, the entry at 10500 after one at 10000 subtracts the volume
            // for 500 units of distance.
            if (now_mile > 0 && last_mile > 0) {
                int diff_mile = FUELS.get(now_mile).MILEAGE - FUELS.get(last_mile).MILEAGE;
                vol_rest -= UtilFuel.calcVolume(context, diff_mile, AppSett.unit_mileage,
                        calc.stat_consumption_sr, AppSett.unit_consumption, AppSett.unit_volume);
            } else if ((now_mile + now_fuel) * (last_mile + last_fuel) > 0) {
                int diff_day = CalcDayDiff(now_mile > 0 ? now_mile : now_fuel, last_mile > 0 ? last_mile : last_fuel);
                if (diff_day < 0) {
                    diff_day *= -1;
                }
                // sett_mileage_prediction 0 selects the average daily volume; any other value
                // selects the last one.
                if (AppSett.sett_mileage_prediction == 0)
                    vol_rest -= diff_day * calc.stat_volume_day_sr;
                else
                    vol_rest -= diff_day * calc.stat_volume_day_last;
            }
            if (vol_rest < 0) {
                vol_rest = 0;
            }
            // The level cannot exceed the selected tank's capacity.
            if (vol_rest > (tank_number != 1 ? AddData.CURRENT_VEH.TANK_0_VOLUME : AddData.CURRENT_VEH.TANK_1_VOLUME)) {
                vol_rest = (tank_number != 1 ? AddData.CURRENT_VEH.TANK_0_VOLUME : AddData.CURRENT_VEH.TANK_1_VOLUME);
            }
            // Sets the level after the entry. MARK 2 and 4 raise it to at least the added volume.
            // MARK 6 takes the vehicle's stored rest, 7 takes TANK_REST plus VOLUME, 8 takes the
            // stored rest plus VOLUME, and 10 and 12 take full capacity.
            switch (calc.FUELS.get(i).MARK) {
                case 1: {
                    last_fuel = 0;
                    if (FUELS.get(i).MILEAGE > 0) {
                        last_mile = i;
                    }
                    break;
                }
                case 2: {
                    if (vol_rest < FUELS.get(i).VOLUME) {
                        vol_rest = FUELS.get(i).VOLUME;
                    }
                    if (FUELS.get(i).VOLUME > 0) {
                        last_fuel = i;
                    }
                    last_mile = 0;
                    break;
                }
                case 4: {
                    if (vol_rest < FUELS.get(i).VOLUME) {
                        vol_rest = FUELS.get(i).VOLUME;
                    }
                    last_fuel = 0;
                    if (FUELS.get(i).MILEAGE > 0) {
                        last_mile = i;
                    }
                    break;
                }
                case 6: {
                    vol_rest = (tank_number != 1 ? AddData.CURRENT_VEH.TANK_0_VOLUME_REST : AddData.CURRENT_VEH.TANK_1_VOLUME_REST);
                    last_fuel = 0;
                    if (FUELS.get(i).MILEAGE > 0) {
                        last_mile = i;
                    }
                    break;
                }
                case 7: {
                    vol_rest = FUELS.get(i).TANK_REST + FUELS.get(i).VOLUME;
                    last_fuel = 0;
                    if (FUELS.get(i).MILEAGE > 0) {
                        last_mile = i;
                    }
                    break;
                }
                case 8: {
                    vol_rest = (tank_number != 1 ? AddData.CURRENT_VEH.TANK_0_VOLUME_REST : AddData.CURRENT_VEH.TANK_1_VOLUME_REST) + FUELS.get(i).VOLUME;
                    last_fuel = 0;
                    if (FUELS.get(i).MILEAGE > 0) {
                        last_mile = i;
                    }
                    break;
                }
                case 10: {
                    vol_rest = (tank_number != 1 ? AddData.CURRENT_VEH.TANK_0_VOLUME : AddData.CURRENT_VEH.TANK_1_VOLUME);
                    last_fuel = 0;
                    if (FUELS.get(i).MILEAGE > 0) {
                        last_mile = i;
                    }
                    break;
                }
                case 12: {
                    vol_rest = (tank_number != 1 ? AddData.CURRENT_VEH.TANK_0_VOLUME : AddData.CURRENT_VEH.TANK_1_VOLUME);
                    last_fuel = 0;
                    if (FUELS.get(i).MILEAGE > 0) {
                        last_mile = i;
                    }
                    break;
                }
            }
        }
        // vol_rest is the level at the final entry. If no entry ever set last_mile, the mileage is
        // read from index 0.
        calc.stat_vol_rest = vol_rest;
        calc.stat_last_mileage = FUELS.get(last_mile).MILEAGE;
        // The last reference date is the final entry's mileage or fill anchor, or index 0 when the
        // final entry is neither.
        Calendar last_date = FUELS.get(now_mile > 0 ? now_mile : now_fuel).DATE_CALENDAR;
        // When calc_rest_period is 0, daily use from that date to today is also subtracted. For
        // example, a rest of 30 after 5 days at 2.5 per day becomes 17.5, clamped as above.
        if (AppSett.calc_rest_period == 0) {
            if (AppSett.sett_mileage_prediction == 0)
                calc.stat_vol_rest -= UtilCalendar.CalcLastDayDiff(last_date) * stat_volume_day_sr;
            else
                calc.stat_vol_rest -= UtilCalendar.CalcLastDayDiff(last_date) * calc.stat_volume_day_last;
            // These checks read this.stat_vol_rest, which is the same field as calc.stat_vol_rest
            // because Calculation passes this.
            if (stat_vol_rest < 0)
                calc.stat_vol_rest = 0;
            if (stat_vol_rest > (tank_number != 1 ? AddData.CURRENT_VEH.TANK_0_VOLUME : AddData.CURRENT_VEH.TANK_1_VOLUME)) {
                calc.stat_vol_rest = (tank_number != 1 ? AddData.CURRENT_VEH.TANK_0_VOLUME : AddData.CURRENT_VEH.TANK_1_VOLUME);
            }
        }

        // Remaining distance and days use the today-adjusted rest. The predicted mileage adds the
        // distance for vol_rest, the level at the last entry, to stat_last_mileage. Days are the
        // rest over daily use: 20 at 4 per day gives 5. A zero rate yields 0.
        if (AppSett.sett_mileage_prediction == 0) {
            stat_mileage_rest = Math.round(stat_consumption_sr > 0 ? UtilFuel.calcMileage(context, stat_vol_rest, AppSett.unit_volume, stat_consumption_sr, AppSett.unit_consumption, AppSett.unit_mileage) : 0);
            stat_day_rest = Math.round(stat_volume_day_sr > 0 ? stat_vol_rest / stat_volume_day_sr : 0);
            stat_mileage_prediction = stat_last_mileage + Math.round(stat_consumption_sr > 0 ? UtilFuel.calcMileage(context, vol_rest, AppSett.unit_volume, stat_consumption_sr, AppSett.unit_consumption, AppSett.unit_mileage) : 0);
        } else {
            stat_mileage_rest = Math.round(stat_consumption_last > 0 ? UtilFuel.calcMileage(context, stat_vol_rest, AppSett.unit_volume, stat_consumption_last, AppSett.unit_consumption, AppSett.unit_mileage) : 0);
            stat_day_rest = Math.round(stat_volume_day_last > 0 ? stat_vol_rest / stat_volume_day_last : 0);
            stat_mileage_prediction = stat_last_mileage + Math.round(stat_consumption_last > 0 ? UtilFuel.calcMileage(context, vol_rest, AppSett.unit_volume, stat_consumption_last, AppSett.unit_consumption, AppSett.unit_mileage) : 0);
        }
    }

    /**
     * Walks backwards from the end. Each entry with MARK < 6 takes VOLMIL, COSTMIL, VOLDAY and
     * MILDAY from the nearest later entry with MARK >= 6. Entries after the last such entry get 0.
     * Index 0 is never changed. For example, marks 2, 2, 7 with VOLMIL 8.1 on the 7 give both 2s a
     * VOLMIL of 8.1.
     */
    private void CalcRefill(CalcFuel calc) {
        float temp_volmil = 0;
        float temp_volmil_last = 0;
        float temp_costmil = 0;
        float temp_costmil_last = 0;
        float temp_volday = 0;
        float temp_milday = 0;
        for (int i = FUELS.size() - 1; i > 0; i--) {
            if (calc.FUELS.get(i).MARK >= 6) {
                temp_volmil = calc.FUELS.get(i).VOLMIL;
                temp_costmil = calc.FUELS.get(i).COSTMIL;
                temp_volday = calc.FUELS.get(i).VOLDAY;
                temp_milday = calc.FUELS.get(i).MILDAY;
            } else {
                calc.FUELS.get(i).VOLMIL = temp_volmil;
                calc.FUELS.get(i).COSTMIL = temp_costmil;
                calc.FUELS.get(i).VOLDAY = temp_volday;
                calc.FUELS.get(i).MILDAY = temp_milday;
            }
        }
        // Each entry with MARK >= 6 then takes the previous distinct VOLMIL or COSTMIL met further
        // along the list, so it shows the value of the segment after it. For example, VOLMIL a on
        // a 7 followed by entries carrying b ends with b on the 7. The final anchor gets 0.
        if (AppSett.show_consumption_true) {
            temp_volmil = 0;
            temp_costmil = 0;
            for (int i = FUELS.size() - 1; i > 0; i--) {
                if (temp_volmil != calc.FUELS.get(i).VOLMIL)
                    temp_volmil_last = temp_volmil;
                temp_volmil = calc.FUELS.get(i).VOLMIL;
                if (temp_volmil == calc.FUELS.get(i).VOLMIL && calc.FUELS.get(i).MARK >= 6)
                    calc.FUELS.get(i).VOLMIL = temp_volmil_last;

                if (temp_costmil != calc.FUELS.get(i).COSTMIL)
                    temp_costmil_last = temp_costmil;
                temp_costmil = calc.FUELS.get(i).COSTMIL;
                if (temp_costmil == calc.FUELS.get(i).COSTMIL && calc.FUELS.get(i).MARK >= 6)
                    calc.FUELS.get(i).COSTMIL = temp_costmil_last;
            }
        }
    }

    /**
     * Persists the results. Each entry's VOLMIL and COSTMIL go into the tank slot given by
     * CURRENT_TANK (0 to slot 0, any other value to slot 1), and the entry is updated. Each fuel
     * type with a recorded price gets it stored as LAST_PRICE. last_price is filled by CalcLast,
     * so Calculation must run first.
     */
    public void CalcRefillDB() {
        for (int i = 0; i < FUELS.size(); i++) {
            if (FUELS.get(i).CURRENT_TANK == 0) {
                FUELS.get(i).CONSUMPTION[0] = FUELS.get(i).VOLMIL;
                FUELS.get(i).TRIP_COST[0] = FUELS.get(i).COSTMIL;
            } else {
                FUELS.get(i).CONSUMPTION[1] = FUELS.get(i).VOLMIL;
                FUELS.get(i).TRIP_COST[1] = FUELS.get(i).COSTMIL;
            }
            FUELS.get(i).update();
        }
        // The database is opened and closed once per fuel type that has a price.
        for (int i = 0; i < last_price.length; i++) {
            if (last_price[i] > 0) {
                AddData.openDB();
                Cursor c = AddData.db.getFuelType(i);
                if (c != null) {
                    int cnt = c.getCount();
                    if (cnt > 0) {
                        c.moveToFirst();
                        ItemFuelType FUELTYPE = new ItemFuelType();
                        FUELTYPE.read(c);
                        FUELTYPE.LAST_PRICE = last_price[i];
                        FUELTYPE.update();
                    }
                    c.close();
                }
                AddData.closeDB();
            }
        }
    }

    /**
     * Indices recorded by CalcCommon become dates. An index at or past the list end falls back to
     * now, and stat_date_final_first -1 (no MARK >= 6 entry) becomes 0.
     */
    private void CalcDates() {
        if (stat_date_final_first < 0)
            stat_date_final_first = 0;

        Calendar last_final_date;
        Calendar first_final_date;
        day_first = (FUELS.size() > stat_date_final_first) ? FUELS.get(stat_date_final_first).DATE_CALENDAR : Calendar.getInstance();

        Calendar today = Calendar.getInstance();
        Calendar last_date = (FUELS.size() > stat_date_volume_last) ? FUELS.get(stat_date_volume_last).DATE_CALENDAR : Calendar.getInstance();

        last_final_date = (FUELS.size() > stat_date_final_last) ? FUELS.get(stat_date_final_last).DATE_CALENDAR : Calendar.getInstance();
        first_final_date = (FUELS.size() > stat_date_final_first) ? FUELS.get(stat_date_final_first).DATE_CALENDAR : Calendar.getInstance();

        // Days from the last fill to today.
        stat_diff_to_last_any_date = UtilCalendar.CalcDayDiff(last_date, today);
        // Days between the first and last MARK >= 6 entries, later the divisor for the per-day
        // averages.
        stat_date_fulldiff = UtilCalendar.CalcDayDiff(first_final_date, last_final_date);
    }

    /**
     * Sums over the window from ind_last_before (the first MARK >= 6 entry) to ind_last_middle
     * (the last one), inclusive. With no MARK >= 6 entry and more than one entry, the start lies
     * past the end and nothing is summed. Volumes of MARK 2, 4 and 10 count only after the window
     * start; those of 7, 8 and 12 count only before its end. The mileage span comes from the first
     * and last positive mileages in the window.
     */
    private void CalcFullStat() {
        for (int i = ind_last_before; i < ind_last_middle + 1; i++) {
            switch (FUELS.get(i).MARK) {
                case 1: {
                    if (stat_mile_first_clear == 0 && FUELS.get(i).MILEAGE > 0)
                        stat_mile_first_clear = FUELS.get(i).MILEAGE;
                    if (FUELS.get(i).MILEAGE > 0 && i > ind_last_before) {
                        stat_mile_last_clear = FUELS.get(i).MILEAGE;
                    }
                    break;
                }
                case 2: {
                    if (FUELS.get(i).VOLUME > 0 && i > ind_last_before)
                        stat_vol_sym_clear += FUELS.get(i).VOLUME;
                    break;
                }
                case 4: {
                    if (stat_mile_first_clear == 0 && FUELS.get(i).MILEAGE > 0)
                        stat_mile_first_clear = FUELS.get(i).MILEAGE;
                    if (FUELS.get(i).MILEAGE > 0) {
                        stat_mile_last_clear = FUELS.get(i).MILEAGE;
                    }
                    if (FUELS.get(i).VOLUME > 0 && i > ind_last_before)
                        stat_vol_sym_clear += FUELS.get(i).VOLUME;
                    break;
                }
                case 6: {
                    if (stat_mile_first_clear == 0 && FUELS.get(i).MILEAGE > 0)
                        stat_mile_first_clear = FUELS.get(i).MILEAGE;
                    if (FUELS.get(i).MILEAGE > 0) {
                        stat_mile_last_clear = FUELS.get(i).MILEAGE;
                    }
                    // Tank level at the first and last anchors in the window. MARK 6, 8 and 12 use
                    // the vehicle's stored rest, 7 uses the entry's TANK_REST, and 10 uses full
                    // capacity.
                    if (stat_vol_rest_first == -1)
                        stat_vol_rest_first = (tank_number != 1 ? AddData.CURRENT_VEH.TANK_0_VOLUME_REST : AddData.CURRENT_VEH.TANK_1_VOLUME_REST);
                    stat_vol_rest_last = (tank_number != 1 ? AddData.CURRENT_VEH.TANK_0_VOLUME_REST : AddData.CURRENT_VEH.TANK_1_VOLUME_REST);
                    break;
                }
                case 7: {
                    if (stat_mile_first_clear == 0 && FUELS.get(i).MILEAGE > 0)
                        stat_mile_first_clear = FUELS.get(i).MILEAGE;
                    if (FUELS.get(i).MILEAGE > 0) {
                        stat_mile_last_clear = FUELS.get(i).MILEAGE;
                    }
                    if (FUELS.get(i).VOLUME > 0 && i < ind_last_middle)
                        stat_vol_sym_clear += FUELS.get(i).VOLUME;
                    if (stat_vol_rest_first == -1)
                        stat_vol_rest_first = FUELS.get(i).TANK_REST;
                    stat_vol_rest_last = FUELS.get(i).TANK_REST;
                    break;
                }
                case 8: {
                    if (stat_mile_first_clear == 0 && FUELS.get(i).MILEAGE > 0)
                        stat_mile_first_clear = FUELS.get(i).MILEAGE;
                    if (FUELS.get(i).MILEAGE > 0) {
                        stat_mile_last_clear = FUELS.get(i).MILEAGE;
                    }
                    if (FUELS.get(i).VOLUME > 0 && i < ind_last_middle)
                        stat_vol_sym_clear += FUELS.get(i).VOLUME;
                    if (stat_vol_rest_first == -1)
                        stat_vol_rest_first = (tank_number != 1 ? AddData.CURRENT_VEH.TANK_0_VOLUME_REST : AddData.CURRENT_VEH.TANK_1_VOLUME_REST);
                    stat_vol_rest_last = (tank_number != 1 ? AddData.CURRENT_VEH.TANK_0_VOLUME_REST : AddData.CURRENT_VEH.TANK_1_VOLUME_REST);
                    break;
                }
                case 10: {
                    if (stat_mile_first_clear == 0 && FUELS.get(i).MILEAGE > 0)
                        stat_mile_first_clear = FUELS.get(i).MILEAGE;
                    if (FUELS.get(i).MILEAGE > 0) {
                        stat_mile_last_clear = FUELS.get(i).MILEAGE;
                    }
                    if (FUELS.get(i).VOLUME > 0 && i > ind_last_before)
                        stat_vol_sym_clear += FUELS.get(i).VOLUME;
                    if (stat_vol_rest_first == -1)
                        stat_vol_rest_first = (tank_number != 1 ? AddData.CURRENT_VEH.TANK_0_VOLUME : AddData.CURRENT_VEH.TANK_1_VOLUME);
                    stat_vol_rest_last = (tank_number != 1 ? AddData.CURRENT_VEH.TANK_0_VOLUME : AddData.CURRENT_VEH.TANK_1_VOLUME);
                    break;
                }
                case 12: {
                    if (stat_mile_first_clear == 0 && FUELS.get(i).MILEAGE > 0)
                        stat_mile_first_clear = FUELS.get(i).MILEAGE;
                    if (FUELS.get(i).MILEAGE > 0) {
                        stat_mile_last_clear = FUELS.get(i).MILEAGE;
                    }
                    if (FUELS.get(i).VOLUME > 0 && i < ind_last_middle)
                        stat_vol_sym_clear += FUELS.get(i).VOLUME;
                    if (stat_vol_rest_first == -1)
                        stat_vol_rest_first = (tank_number != 1 ? AddData.CURRENT_VEH.TANK_0_VOLUME_REST : AddData.CURRENT_VEH.TANK_1_VOLUME_REST);
                    stat_vol_rest_last = (tank_number != 1 ? AddData.CURRENT_VEH.TANK_0_VOLUME_REST : AddData.CURRENT_VEH.TANK_1_VOLUME_REST);
                    break;
                }
            }
        }
        // Used volume equals the fuel added, minus the rest at the end, plus the rest at the
        // start. For example, 100 added, starting at 10 and ending at 15, gives 95.
        stat_vol_sym_clear = stat_vol_sym_clear - stat_vol_rest_last + stat_vol_rest_first;

        if (stat_mile_last_clear > stat_mile_first_clear)
            stat_mile_sym_clear = stat_mile_last_clear - stat_mile_first_clear;

        if (stat_vol_sym_clear > 0 && stat_mile_sym_clear > 0) {
            // Volume and distance of missed segments are taken out of both sides of the ratio.
            stat_consumption_sr = UtilFuel.calcVolMil(context, stat_vol_sym_clear - stat_volume_sym_missed, (stat_mile_sym_clear - stat_mile_sym_missed) * AddData.CURRENT_VEH.MIL_COEF);
        } else {
            stat_consumption_sr = 0;
        }

        if (stat_volume_sym > 0 && stat_cost_sym > 0) {
            stat_price_sr = stat_cost_sym / stat_volume_sym;
        } else {
            stat_price_sr = 0;
        }

        if (stat_volume_sym > 0 && count_vol > 0) {
            stat_volume_sr = stat_volume_sym / count_vol;
        } else {
            stat_volume_sr = 0;
        }

        if (stat_cost_sym > 0 && count_vol > 0) {
            stat_cost_sr = stat_cost_sym / count_vol;
        } else {
            stat_cost_sr = 0;
        }

        if (stat_cost_sym_clear > 0 && stat_mile_sym_clear > 0) {
            // Trip cost is the coefficient times the average price times the used volume, over the
            // distance net of missed segments.
            stat_trip_cost_sr = AppSett.calc_trip_cost_coef * (stat_price_sr * stat_vol_sym_clear) / ((stat_mile_sym_clear - stat_mile_sym_missed) * AddData.CURRENT_VEH.MIL_COEF);
        } else {
            stat_trip_cost_sr = 0;
        }

        // Distance between the first and last fills with mileage, divided by the gap count. For
        // example, 3000 over 4 entries gives 3000 / 3 = 1000, with int division.
        if (stat_mile_volume_sym > 0 && count_refill_miled > 1) {
            stat_mileage_sr = (stat_mile_volume_sym / (count_refill_miled - 1));
        } else {
            stat_mileage_sr = 0;
        }

        // Daily volume is the used volume over the day span; without a span it is 0.
        if (stat_vol_sym_clear > 0 && stat_date_fulldiff != 0) {
            stat_volume_day_sr = stat_vol_sym_clear / stat_date_fulldiff;
        } else {
            stat_volume_day_sr = 0;
        }

        if (stat_mile_sym_clear > 0 && stat_date_fulldiff != 0) {
            // Both operands are int, so the result is truncated: 1000 over 7 days gives 142.
            // Without a span, the last per-entry value is used.
            stat_mileage_day_sr = stat_mile_sym_clear / stat_date_fulldiff;
        } else {
            stat_mileage_day_sr = stat_mileage_day_last;
        }
    }

    /**
     * Updates the last-fill figures from entry i when it has a volume, and raises the vehicle's
     * stored last mileage and date. The waypoint step reads these vehicle figures afterwards.
     */
    private void CalcLast(int i) {
        if (FUELS.get(i).VOLUME > 0)
            last_price[FUELS.get(i).ID_FUELTYPE] = FUELS.get(i).VOLUMECOST;
        if (FUELS.get(i).VOLUME > 0) {
            float volcost_before = stat_last_volumecost;
            stat_last_volume = FUELS.get(i).VOLUME;
            stat_last_volumecost = FUELS.get(i).VOLUMECOST;
            stat_last_cost = FUELS.get(i).COST;
            // The price change is measured against the previous filled entry's price, and is 0 for
            // the first priced fill.
            stat_last_volumecost_diff = volcost_before > 0 ? stat_last_volumecost - volcost_before : 0;
            String[] data_mark_array = context.getResources().getStringArray(R.array.data_mark_array);
            // MARK is kept only when it is a valid index into the data_mark_array resource;
            // otherwise 0 is stored.
            stat_last_mark = FUELS.get(i).MARK >= 0 ? (FUELS.get(i).MARK < data_mark_array.length ? FUELS.get(i).MARK : 0) : 0;
            if (FUELS.get(i).VOLUME > stat_volume_max)
                stat_volume_max = FUELS.get(i).VOLUME;
            if ((FUELS.get(i).VOLUME < stat_volume_min || stat_volume_min < 0) && FUELS.get(i).VOLUME != 0)
                stat_volume_min = FUELS.get(i).VOLUME;
            if (FUELS.get(i).VOLUMECOST > stat_price_max)
                stat_price_max = FUELS.get(i).VOLUMECOST;
            if ((FUELS.get(i).VOLUMECOST < stat_price_min || stat_price_min < 0) && FUELS.get(i).VOLUMECOST != 0)
                stat_price_min = FUELS.get(i).VOLUMECOST;
            if (FUELS.get(i).VOLUMECOST > 0)
                stat_price_last = FUELS.get(i).VOLUMECOST;
        }
        // The vehicle figures move only on a larger mileage whose date is not earlier than the
        // stored one.
        if (FUELS.get(i).MILEAGE > AddData.CURRENT_VEH.LAST_MILEAGE && FUELS.get(i).DATE >= AddData.CURRENT_VEH.LAST_DATE) {
            AddData.CURRENT_VEH.LAST_MILEAGE = FUELS.get(i).MILEAGE;
            AddData.CURRENT_VEH.LAST_DATE = FUELS.get(i).DATE;
        }
    }

    /**
     * Computes per-segment results between consecutive anchors (MARK 6, 7, 8, 10, 12). The first
     * switch closes the segment at this entry and the last switch opens the next one, so the order
     * of the two must stay. Consumed volume is start rest plus added volume minus end rest. For
     * example, MARK 10 at 10000 with capacity 50 opens the segment; a MARK 2 adds 30; MARK 10 at
     * 10600 adds 40 and closes it. That gives 50 + 70 - 50 = 70 over 600, and VOLMIL is computed
     * from 70 and 600 * MIL_COEF.
     */
    private void CalcCommon(int i) {
        // Both segment dates start at the first entry, so DAY_DIFF is defined before any anchor is
        // met.
        if (i == 0) {
            day_final_first = FUELS.get(i).DATE_CALENDAR;
            day_final_last = FUELS.get(i).DATE_CALENDAR;
        }
        switch (FUELS.get(i).MARK) {
            case 1: {
                stat_date_mile_last = i;
                break;
            }
            case 2: {
                temp_volume_final += FUELS.get(i).VOLUME;
                break;
            }
            case 4: {
                temp_volume_final += FUELS.get(i).VOLUME;
                stat_date_mile_last = i;
                break;
            }
            case 6: {
                temp_mile_final_last = FUELS.get(i).MILEAGE;
                stat_date_mile_last = i;
                if (stat_date_final_first < 0)
                    stat_date_final_first = i;
                stat_date_final_last = i;
                vol_rest_final_last = tank_number != 1 ? AddData.CURRENT_VEH.TANK_0_VOLUME_REST : AddData.CURRENT_VEH.TANK_1_VOLUME_REST;
                day_final_last = FUELS.get(i).DATE_CALENDAR;
                break;
            }
            case 7: {
                temp_mile_final_last = FUELS.get(i).MILEAGE;
                stat_date_mile_last = i;
                if (stat_date_final_first < 0)
                    stat_date_final_first = i;
                stat_date_final_last = i;
                vol_rest_final_last = FUELS.get(i).TANK_REST;
                day_final_last = FUELS.get(i).DATE_CALENDAR;
                break;
            }
            case 8: {
                temp_mile_final_last = FUELS.get(i).MILEAGE;
                stat_date_mile_last = i;
                if (stat_date_final_first < 0)
                    stat_date_final_first = i;
                stat_date_final_last = i;
                vol_rest_final_last = tank_number != 1 ? AddData.CURRENT_VEH.TANK_0_VOLUME_REST : AddData.CURRENT_VEH.TANK_1_VOLUME_REST;
                day_final_last = FUELS.get(i).DATE_CALENDAR;
                break;
            }
            case 10: {
                temp_volume_final += FUELS.get(i).VOLUME;
                temp_mile_final_last = FUELS.get(i).MILEAGE;
                stat_date_mile_last = i;
                vol_rest_final_last = tank_number != 1 ? AddData.CURRENT_VEH.TANK_0_VOLUME : AddData.CURRENT_VEH.TANK_1_VOLUME;
                if (stat_date_final_first < 0)
                    stat_date_final_first = i;
                stat_date_final_last = i;
                day_final_last = FUELS.get(i).DATE_CALENDAR;
                break;
            }
            case 12: {
                temp_mile_final_last = FUELS.get(i).MILEAGE;
                stat_date_mile_last = i;
                if (stat_date_final_first < 0)
                    stat_date_final_first = i;
                stat_date_final_last = i;
                vol_rest_final_last = tank_number != 1 ? AddData.CURRENT_VEH.TANK_0_VOLUME_REST : AddData.CURRENT_VEH.TANK_1_VOLUME_REST;
                day_final_last = FUELS.get(i).DATE_CALENDAR;
                break;
            }
        }

        // stat_date_volume_last is the index of the last fill, which CalcDates uses.
        if (FUELS.get(i).VOLUME > 0) {
            count_vol++;
            stat_date_volume_last = i;
        }
        // Recomputed at every entry, but turned into VOLMIL, VOLDAY and MILDAY only on entries
        // with MARK >= 6.
        vol_rest_final = vol_rest_final_first + temp_volume_final - vol_rest_final_last;
        if (temp_mile_final_last > 0 && temp_mile_final_first > 0 && temp_mile_final_last > temp_mile_final_first) {
            temp_mile_final = temp_mile_final_last - temp_mile_final_first;
        } else {
            temp_mile_final = 0;
        }

        // A missed entry outside the BEFORE stage moves the segment's figures into the missed
        // totals and zeroes them, so that segment yields no per-entry results. The next segment
        // opening clears the flag.
        if (FUELS.get(i).MISSED > 0 && FUELS.get(i).STAGE > 0) {
            missed = true;
        }
        if (missed) {
            stat_mile_sym_missed += temp_mile_final;
            stat_volume_sym_missed += temp_volume_final;
            vol_rest_final = 0;
            temp_volume_final = 0;
            temp_mile_final = 0;
        }

        // Distance since the previous positive mileage. It reads stat_mileage_last before this
        // entry updates it further down, and is 0 for the first reading or when the mileage does
        // not increase.
        if (FUELS.get(i).MILEAGE > 0 && stat_mileage_last > 0 && FUELS.get(i).MILEAGE > stat_mileage_last) {
            FUELS.get(i).MILEAGE_ADD = FUELS.get(i).MILEAGE - stat_mileage_last;
        } else {
            FUELS.get(i).MILEAGE_ADD = 0;
        }

        if (FUELS.get(i).MARK >= 6 && vol_rest_final > 0 && (temp_mile_final > 0)) {
            FUELS.get(i).VOLMIL = UtilFuel.calcVolMil(context, vol_rest_final, temp_mile_final * FUELS.get(i).MIL_COEF);
        } else {
            FUELS.get(i).VOLMIL = 0;
        }

        // Cost per distance uses stat_last_volumecost, the latest fill price that CalcLast set
        // earlier in the same iteration. With no distance, COSTMIL is left unchanged.
        if (FUELS.get(i).MARK >= 6 && temp_mile_final != 0) {
            FUELS.get(i).COSTMIL = (AppSett.calc_trip_cost_coef * (stat_last_volumecost * vol_rest_final)) / (temp_mile_final * FUELS.get(i).MIL_COEF);
        }

        // Day span from the segment's start anchor to the latest anchor.
        FUELS.get(i).DAY_DIFF = UtilCalendar.CalcDayDiff(day_final_first, day_final_last);
        // A zero-day span is treated as one day, so 70 used on a single day gives 70 per day.
        if (FUELS.get(i).MARK >= 6 && vol_rest_final > 0 && (temp_mile_final > 0))
            FUELS.get(i).VOLDAY = vol_rest_final / (FUELS.get(i).DAY_DIFF == 0 ? 1 : FUELS.get(i).DAY_DIFF);
        // int distance over int days truncates: 600 over 7 days gives 85.
        if (FUELS.get(i).MARK >= 6 && (temp_mile_final > 0))
            FUELS.get(i).MILDAY = temp_mile_final / (FUELS.get(i).DAY_DIFF == 0 ? 1 : FUELS.get(i).DAY_DIFF);

        if (FUELS.get(i).VOLUME > 0) {
            stat_volume_sym += FUELS.get(i).VOLUME;
        }
        if (stat_mile_first == 0 && FUELS.get(i).MILEAGE > 0) {
            stat_mile_first = FUELS.get(i).MILEAGE;
        }
        if (stat_date_first == 0 && FUELS.get(i).DATE > 0) {
            stat_date_first = FUELS.get(i).DATE;
        }
        // Updated only here, after MILEAGE_ADD has used the previous value.
        if (FUELS.get(i).MILEAGE > 0)
            stat_mileage_last = FUELS.get(i).MILEAGE;
        if (FUELS.get(i).MILEAGE > 0)
            stat_mileage_last_hint = AddData.CURRENT_VEH.getMileageEntered(FUELS.get(i).MILEAGE);
        if (FUELS.get(i).DATE > 0)
            stat_date_last_i = FUELS.get(i).DATE;
        if (stat_mileage_last > stat_mile_first)
            stat_mileage_sym = stat_mileage_last - stat_mile_first;
        if (stat_mile_volume_first == 0 && FUELS.get(i).MILEAGE > 0 && FUELS.get(i).VOLUME > 0) {
            stat_mile_volume_first = FUELS.get(i).MILEAGE;
        }
        if (FUELS.get(i).MILEAGE > 0 && FUELS.get(i).VOLUME > 0) {
            stat_mile_volume_last = FUELS.get(i).MILEAGE;
        }
        // stat_date_last is the date of the last fill, which CreateBiAnalyse compares between its
        // inputs.
        if (FUELS.get(i).VOLUME > 0) {
            stat_mile_volume_last_with_zero = FUELS.get(i).MILEAGE;
            if (FUELS.get(i).DATE > 0) {
                stat_date_last = FUELS.get(i).DATE;
            }
        }
        if (stat_mile_volume_last > stat_mile_volume_first) {
            stat_mile_volume_sym = stat_mile_volume_last - stat_mile_volume_first;
        }
        if (FUELS.get(i).MILEAGE_ADD > stat_mileage_max)
            stat_mileage_max = FUELS.get(i).MILEAGE_ADD;
        if ((FUELS.get(i).MILEAGE_ADD < stat_mileage_min || stat_mileage_min < 0) && FUELS.get(i).MILEAGE_ADD != 0)
            stat_mileage_min = FUELS.get(i).MILEAGE_ADD;
        if (FUELS.get(i).VOLMIL > stat_consumption_max)
            stat_consumption_max = FUELS.get(i).VOLMIL;
        if ((FUELS.get(i).VOLMIL < stat_consumption_min || stat_consumption_min < 0) && FUELS.get(i).VOLMIL != 0)
            stat_consumption_min = FUELS.get(i).VOLMIL;

        // The difference is taken against the previous positive VOLMIL, before
        // stat_consumption_last is replaced.
        if (stat_consumption_last > 0 && FUELS.get(i).VOLMIL > 0) {
            stat_consumption_dif = FUELS.get(i).VOLMIL - stat_consumption_last;
        }
        if (FUELS.get(i).VOLMIL > 0)
            stat_consumption_last = FUELS.get(i).VOLMIL;
        if (FUELS.get(i).VOLDAY > stat_volume_day_max)
            stat_volume_day_max = FUELS.get(i).VOLDAY;
        if ((FUELS.get(i).VOLDAY < stat_volume_day_min || stat_volume_day_min < 0) && FUELS.get(i).VOLDAY != 0)
            stat_volume_day_min = FUELS.get(i).VOLDAY;
        if (FUELS.get(i).MILDAY > stat_mileage_day_max)
            stat_mileage_day_max = FUELS.get(i).MILDAY;
        if ((FUELS.get(i).MILDAY < stat_mileage_day_min || stat_mileage_day_min < 0) && FUELS.get(i).MILDAY != 0)
            stat_mileage_day_min = FUELS.get(i).MILDAY;
        if (FUELS.get(i).COSTMIL > stat_trip_cost_max)
            stat_trip_cost_max = FUELS.get(i).COSTMIL;
        if ((FUELS.get(i).COSTMIL < stat_trip_cost_min || stat_trip_cost_min < 0) && FUELS.get(i).COSTMIL != 0)
            stat_trip_cost_min = FUELS.get(i).COSTMIL;
        // A trip cost equal to the previous one leaves the difference unchanged.
        if (stat_trip_cost_last > 0 && FUELS.get(i).COSTMIL > 0 && FUELS.get(i).COSTMIL != stat_trip_cost_last) {
            stat_trip_cost_dif = FUELS.get(i).COSTMIL - stat_trip_cost_last;
        }
        if (FUELS.get(i).COSTMIL > 0)
            stat_trip_cost_last = FUELS.get(i).COSTMIL;

        if (FUELS.get(i).VOLDAY > 0)
            stat_volume_day_last = FUELS.get(i).VOLDAY;
        if (FUELS.get(i).MILDAY > 0)
            stat_mileage_day_last = FUELS.get(i).MILDAY;
        if (FUELS.get(i).COST > 0)
            stat_cost_sym += FUELS.get(i).COST;
        if (FUELS.get(i).COST > stat_cost_max)
            stat_cost_max = FUELS.get(i).COST;
        if ((FUELS.get(i).COST < stat_cost_min || stat_cost_min < 0) && FUELS.get(i).COST != 0)
            stat_cost_min = FUELS.get(i).COST;
        // Opens the next segment at this anchor. MARK 6 and 10 start with no added volume, while
        // 7, 8 and 12 count this entry's volume into the new segment. The start rest is the stored
        // rest for 6, 8 and 12, TANK_REST for 7, and capacity for 10.
        switch (FUELS.get(i).MARK) {
            case 6: {
                temp_volume_final = 0;
                temp_mile_final_first = FUELS.get(i).MILEAGE;
                vol_rest_final_first = tank_number != 1 ? AddData.CURRENT_VEH.TANK_0_VOLUME_REST : AddData.CURRENT_VEH.TANK_1_VOLUME_REST;
                day_final_first = FUELS.get(i).DATE_CALENDAR;
                missed = false;
                break;
            }
            case 7: {
                temp_volume_final = FUELS.get(i).VOLUME;
                temp_mile_final_first = FUELS.get(i).MILEAGE;
                vol_rest_final_first = FUELS.get(i).TANK_REST;
                day_final_first = FUELS.get(i).DATE_CALENDAR;
                missed = false;
                break;
            }
            case 8: {
                temp_volume_final = FUELS.get(i).VOLUME;
                temp_mile_final_first = FUELS.get(i).MILEAGE;
                vol_rest_final_first = tank_number != 1 ? AddData.CURRENT_VEH.TANK_0_VOLUME_REST : AddData.CURRENT_VEH.TANK_1_VOLUME_REST;
                day_final_first = FUELS.get(i).DATE_CALENDAR;
                missed = false;
                break;
            }
            case 10: {
                temp_volume_final = 0;
                temp_mile_final_first = FUELS.get(i).MILEAGE;
                vol_rest_final_first = tank_number != 1 ? AddData.CURRENT_VEH.TANK_0_VOLUME : AddData.CURRENT_VEH.TANK_1_VOLUME;
                day_final_first = FUELS.get(i).DATE_CALENDAR;
                missed = false;
                break;
            }
            case 12: {
                temp_volume_final = FUELS.get(i).VOLUME;
                temp_mile_final_first = FUELS.get(i).MILEAGE;
                vol_rest_final_first = tank_number != 1 ? AddData.CURRENT_VEH.TANK_0_VOLUME_REST : AddData.CURRENT_VEH.TANK_1_VOLUME_REST;
                day_final_first = FUELS.get(i).DATE_CALENDAR;
                missed = false;
                break;
            }
        }
    }

    /**
     * Adds the cost of MIDDLE entries to the clear cost total. For MARK 7, 8 and 12 the cost
     * counts only when the next entry is also MIDDLE, so the last anchor of the window adds
     * nothing. MARK 1 and 6 add nothing.
     */
    private void CalcMiddle(int i) {
        switch (FUELS.get(i).MARK) {
            case 2: {
                if (FUELS.get(i).COST > 0)
                    stat_cost_sym_clear += FUELS.get(i).COST;
                break;
            }
            case 4: {
                if (FUELS.get(i).COST > 0)
                    stat_cost_sym_clear += FUELS.get(i).COST;
                break;
            }
            case 7: {
                if (i < FUELS.size() - 1 && FUELS.get(i + 1).STAGE == STAGE_MIDDLE) {
                    if (FUELS.get(i).COST > 0)
                        stat_cost_sym_clear += FUELS.get(i).COST;
                }
                break;
            }
            case 8: {
                if (i < FUELS.size() - 1 && FUELS.get(i + 1).STAGE == STAGE_MIDDLE) {
                    if (FUELS.get(i).COST > 0)
                        stat_cost_sym_clear += FUELS.get(i).COST;
                }
                break;
            }
            case 10: {
                if (FUELS.get(i).COST > 0)
                    stat_cost_sym_clear += FUELS.get(i).COST;
                break;
            }
            case 12: {
                if (i < FUELS.size() - 1 && FUELS.get(i + 1).STAGE == STAGE_MIDDLE) {
                    if (FUELS.get(i).COST > 0)
                        stat_cost_sym_clear += FUELS.get(i).COST;
                }
                break;
            }
        }
    }

    /**
     * The first pass tags stages and counts marks. The backward pass turns AFTER entries that lie
     * before the last MARK >= 6 entry into MIDDLE, and never revisits index 0. The last pass
     * records the stage bounds. For example, marks 2, 6, 1, 2, 7, 2 give B, B, M, M, M, A, with
     * ind_last_before 1, ind_first_middle 2 and ind_last_middle 4.
     */
    private void CalcStages() {
        boolean status_before = true;
        boolean status_after = false;
        for (int i = 0; i < FUELS.size(); i++) {
            // AFTER is the default. The first MARK >= 6 entry stays BEFORE, because status_after
            // turns on only after it.
            FUELS.get(i).STAGE = STAGE_AFTER;
            if (status_before)
                FUELS.get(i).STAGE = STAGE_BEFORE;
            if (status_after && FUELS.get(i).MARK >= 6)
                FUELS.get(i).STAGE = STAGE_MIDDLE;
            if (status_before && FUELS.get(i).MARK >= 6) {
                status_before = false;
                status_after = true;
            }
            // count_refill_miled grows once per entry with MARK 1, 4, 6, 7 or >= 8; a MARK 2 entry
            // counts as a refill but not toward it.
            boolean need_count_refill_miled_inc = false;
            if (FUELS.get(i).MARK == 1) {
                count_path++;
                need_count_refill_miled_inc = true;
            }
            if (FUELS.get(i).MARK == 7) {
                count_vrest++;
                need_count_refill_miled_inc = true;
            }
            if (FUELS.get(i).MARK == 6 || FUELS.get(i).MARK == 8 || FUELS.get(i).MARK == 12) {
                count_mark++;
                need_count_refill_miled_inc = true;
            }
            // MARK 2, 4 and anything >= 8 count as refills.
            if (FUELS.get(i).MARK == 2 || FUELS.get(i).MARK == 4 || FUELS.get(i).MARK >= 8) {
                count_refill++;
                if (FUELS.get(i).MARK == 4 || FUELS.get(i).MARK >= 8) {
                    need_count_refill_miled_inc = true;
                }
            }
            if (FUELS.get(i).MARK == 4 || FUELS.get(i).MARK >= 8) {
                need_count_refill_miled_inc = true;
            }
            if (FUELS.get(i).MARK == 10 || FUELS.get(i).MARK == 12) {
                count_full++;
                need_count_refill_miled_inc = true;
            }
            if (need_count_refill_miled_inc) {
                count_refill_miled++;
            }
        }
        status_after = true;
        for (int i = FUELS.size() - 1; i > 0; i--) {
            if (FUELS.get(i).MARK >= 6) {
                status_after = false;
            }
            if (!status_after && FUELS.get(i).STAGE == STAGE_AFTER)
                FUELS.get(i).STAGE = STAGE_MIDDLE;
        }
        // Both bounds keep the last matching index; ind_first_middle keeps the first one.
        for (int i = 0; i < FUELS.size(); i++) {
            if (FUELS.get(i).STAGE == STAGE_BEFORE)
                ind_last_before = i;
            if (FUELS.get(i).STAGE == STAGE_MIDDLE) {
                if (ind_first_middle == 0)
                    ind_first_middle = i;
                ind_last_middle = i;
            }
        }
    }

    /**
     * Returns 0 when the data is usable, 2 when any date is earlier than the one before it, and 3
     * when fewer than two entries have MARK 6 to 12 (7 included). 3 overrides 2. The counts come
     * from CalcStages, so Calculation must have run first. The local valid hides the field of the
     * same name.
     */
    public int getValid() {
        int valid = 0;
        if (FUELS != null && FUELS.size() > 1) {
            for (int i = 1; i < FUELS.size(); i++) {
                if (FUELS.get(i).DATE < FUELS.get(i - 1).DATE) {
                    valid = 2;
                }
            }
        }
        if ((count_full + count_mark + count_vrest) < 2) {
            valid = 3;
        }
        return valid;
    }
}
