/*
 * Holds fuel statistics as a serializable set of public fields with no behaviour: refill and
 * record counts, consumption, daily mileage and volume, price, trip cost and cost averages with
 * their extremes, plus remaining-volume, prediction and last-record values. Other code fills and
 * reads the fields directly, so nothing here checks ranges or keeps the values consistent with
 * each other.
 */
package kb2.soft.carexpenses.common;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so Java derives one from the class shape, and adding, removing
 * or renaming fields breaks reading previously serialized instances.
 */
public class StatFuel implements Serializable {

    public int
            code_valid,
            count_refill_miled = 0,
            count_path = 0,
            count_mark = 0,
            count_refill = 0,
            count_full = 0,
            count_vrest = 0,
            count_vol = 0;
    /**
     * Maximum and minimum fields start at -1, unlike averages and last values, which start at 0.
     */
    public float
            consumption_sr = 0,
            consumption_max = -1,
            consumption_last = 0,
            consumption_dif = 0,
            consumption_min = -1,

    mileage_day_sr = 0,
            mileage_day_last = 0,
            mileage_day_max = -1,
            mileage_day_min = -1,

    volume_sym = 0,
            volume_sr = 0,
            volume_max = -1,
            volume_min = -1,

    price_sr = 0,
            price_max = -1,
            price_min = -1,
            price_last = 0,

    volume_day_sr = 0,
            volume_day_last = 0,
            volume_day_max = -1,
            volume_day_min = -1,

    trip_cost_sr = 0,
            trip_cost_max = -1,
            trip_cost_min = -1,
            trip_cost_last = 0,
            trip_cost_dif = 0,

    cost_sym = 0,
            cost_sr = 0,
            cost_max = -1,
            cost_min = -1;
    public float vol_rest = 0;
    public int mileage_rest = 0;
    public int mileage_prediction = 0;
    public int mileage_prediction_now = 0;
    public int day_rest = 0;
    public int mileage_last_hint=0;
    public int date_last_hint=0;
    public int
        mile_volume_last = 0,
        mile_volume_last_with_zero = 0,
        date_last = 0,
        diff_to_last_any_date=0,
        last_mileage = 0;
    public float
        last_volume=0,
        last_volumecost=0,
        last_cost=0,
        last_volumecost_diff=0;
    public int last_mark=0;

    public boolean valid = false;
    public int mileage_sym = 0;
    public int mileage_sr = 0;
    public int mileage_max = -1;
    public int mileage_min = -1;
    public int mileage_last = 0;
    public String valid_error_message;
    /**
     * The only field without public access, so only code in this package can read or set it.
     */
    int mile_first = 0;
}
