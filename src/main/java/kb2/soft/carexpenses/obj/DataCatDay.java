/*
 * Accumulates one category's expenses for a single day, keeping work cost, part cost and the
 * expenses' STAT_I values. One-time expenses add their full totals, and spread expenses add their
 * per-day amounts. Each tally is kept twice: once for every expense, and once only when the
 * category's STAT_INCLUDED was 1 at init time. init must run before any add call, since it creates
 * the lists and reads that flag. getTotalCost and getExpList select a tally by the spread and all
 * flags.
 */
package kb2.soft.carexpenses.obj;

import java.util.ArrayList;

import kb2.soft.carexpenses.common.AddData;

class DataCatDay {
    private float cost_work_once_all, cost_part_once_all, cost_work_once, cost_part_once,
            cost_work_spread_all, cost_part_spread_all, cost_work_spread, cost_part_spread;
    private ArrayList exp_once_all_i;
    private ArrayList exp_once_i;
    private ArrayList exp_spread_all_i;
    private ArrayList exp_spread_i;
    int cat_i;
    private boolean stat_included;

    public void init(int input_cat_i) {
        cat_i = input_cat_i;
        stat_included = (AddData.CATS[cat_i].STAT_INCLUDED == 1);
        cost_work_once_all = 0;
        cost_part_once_all = 0;
        cost_work_once = 0;
        cost_part_once = 0;
        cost_work_spread_all = 0;
        cost_part_spread_all = 0;
        cost_work_spread = 0;
        cost_part_spread = 0;
        exp_once_all_i = new ArrayList<>();
        exp_once_i = new ArrayList<>();
        exp_spread_all_i = new ArrayList<>();
        exp_spread_i = new ArrayList<>();
    }

    public void addExpOnce(ItemExp EXP) {
        cost_work_once_all += EXP.TOTAL_COSTWORK;
        cost_part_once_all += EXP.TOTAL_COSTPART;
        exp_once_all_i.add(EXP.STAT_I);
        if (stat_included) {
            cost_work_once += EXP.TOTAL_COSTWORK;
            cost_part_once += EXP.TOTAL_COSTPART;
            exp_once_i.add(EXP.STAT_I);
        }
    }

    public void addExpSpread(ItemExp EXP) {
        cost_work_spread_all += EXP.COSTWORK_PER_DAY;
        cost_part_spread_all += EXP.COSTPART_PER_DAY;
        exp_spread_all_i.add(EXP.STAT_I);
        if (stat_included) {
            cost_work_spread += EXP.COSTWORK_PER_DAY;
            cost_part_spread += EXP.COSTPART_PER_DAY;
            exp_spread_i.add(EXP.STAT_I);
        }
    }

    /**
     * Sums work and part cost of the chosen tally. For example, spread costs of 2.5 work and 1.0
     * part per day give 3.5. With all false on an excluded category the result is 0.
     */
    public float getTotalCost(boolean input_spread, boolean input_all) {
        if (input_spread) {
            return input_all ? cost_work_spread_all + cost_part_spread_all : cost_work_spread + cost_part_spread;
        } else {
            return input_all ? cost_work_once_all + cost_part_once_all : cost_work_once + cost_part_once;
        }
    }

    /**
     * Returns the stored list itself, so a caller that changes it changes this tally.
     */
    public ArrayList getExpList(boolean input_spread, boolean input_all) {
        if (input_spread) {
            return input_all ? exp_spread_all_i : exp_spread_i;
        } else {
            return input_all ? exp_once_all_i : exp_once_i;
        }
    }

}
