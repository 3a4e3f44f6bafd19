/*
 * Describes one statistics card by its kind, type and param, and turns that triple into a display
 * title, a numeric code, an update guard and two expense flags. getTypeTitles builds the title
 * array for a kind. getCaption indexes that array with type and then appends a tank or period
 * label chosen by param. getType and canUpdatedNow map the same kind and type pairs to a code and
 * to one of the AddData recalculation flags. The fields are public and set directly by callers
 * such as ItemCardsPage, which treats two cards as duplicates when kind, type, param, start_date
 * and final_date all match.
 */
package kb2.soft.carexpenses.obj;

import android.content.Context;

import kb2.soft.carexpenses.R;
import kb2.soft.carexpenses.common.AddData;

public class ItemCard {
    /**
     * Selects the card group: 0, 1 and 2 each have their own title table and mappings. getType and
     * canUpdatedNow treat every value other than 0 and 1 like 2, while getCaption returns an empty
     * string for values outside 0 to 2.
     */
    public int kind;
    /**
     * Index into the title array for the kind, so it must stay below that array's length (22, 6 or
     * 4), or getCaption throws ArrayIndexOutOfBoundsException.
     */
    public int type;
    /**
     * For fuel cards, a tank selector (0, 1 and 2 add a tank label). For expense and event cards,
     * an index into the period title array used by getCaption. ItemCardsPage.set_period overwrites
     * it on every card.
     */
    public int param;
    public int order = 0;
    /**
     * Together with final_date, part of the identity ItemCardsPage.addCard compares, so two cards
     * that differ only in dates are both kept.
     */
    public int start_date = 0;
    public int final_date = 0;
    public boolean isUpdated = false;

    /**
     * The kind parameter, not the field, chooses the table. With full_name false the suffixes are
     * dropped, so fuel titles 0 to 3 all read as the bare consumption string. Any kind other than
     * 0, 1 or 2 returns the stat_home_card_kind array unchanged.
     */
    public String[] getTypeTitles(Context context, int kind, boolean full_name) {
        // Only the fallback result; each handled kind replaces it with a freshly built array.
        String[] titles = context.getResources().getStringArray(R.array.stat_home_card_kind);
        switch (kind) {
            case 0://fuel
                titles = new String[22];
                titles[0] = context.getResources().getString(R.string.consumption) + (full_name ? " - " + context.getResources().getString(R.string.main) : "");
                titles[1] = context.getResources().getString(R.string.consumption) + (full_name ? " - " + context.getResources().getString(R.string.charts) : "");
                titles[2] = context.getResources().getString(R.string.consumption) + (full_name ? " - " + context.getResources().getString(R.string.detail) : "");
                titles[3] = context.getResources().getString(R.string.consumption) + (full_name ? " - " + context.getResources().getString(R.string.consumption_last_short) : "");
                titles[4] = context.getResources().getString(R.string.trip_cost) + (full_name ? " - " + context.getResources().getString(R.string.main) : "");
                titles[5] = context.getResources().getString(R.string.trip_cost) + (full_name ? " - " + context.getResources().getString(R.string.charts) : "");
                titles[6] = context.getResources().getString(R.string.trip_cost) + (full_name ? " - " + context.getResources().getString(R.string.detail) : "");
                titles[7] = context.getResources().getString(R.string.trip_cost) + (full_name ? " - " + context.getResources().getString(R.string.trip_cost_last_short) : "");
                // Entries without a suffix (8, 10, 11, 13, 15, 17, 19, 20, 21) are the same
                // whether full_name is set or not.
                titles[8] = context.getResources().getString(R.string.volume_rest);
                titles[9] = context.getResources().getString(R.string.volume_rest) + (full_name ? " - " + context.getResources().getString(R.string.charts) : "");
                titles[10] = context.getResources().getString(R.string.refuel_last);
                titles[11] = context.getResources().getString(R.string.mileage_total);
                titles[12] = context.getResources().getString(R.string.mileage_total) + (full_name ? " - " + context.getResources().getString(R.string.charts) : "");
                titles[13] = context.getResources().getString(R.string.volume_total);
                titles[14] = context.getResources().getString(R.string.volume_total) + (full_name ? " - " + context.getResources().getString(R.string.charts) : "");
                titles[15] = context.getResources().getString(R.string.volume_cost);
                titles[16] = context.getResources().getString(R.string.volume_cost) + (full_name ? " - " + context.getResources().getString(R.string.charts) : "");
                titles[17] = context.getResources().getString(R.string.cost_refuel);
                titles[18] = context.getResources().getString(R.string.cost_refuel) + (full_name ? " - " + context.getResources().getString(R.string.charts) : "");
                titles[19] = context.getResources().getString(R.string.mileage_day);
                titles[20] = context.getResources().getString(R.string.volume_day);
                titles[21] = context.getResources().getString(R.string.count_records);
                break;
            case 1://exp
                titles = new String[6];
                titles[0] = context.getResources().getString(R.string.costs);
                titles[1] = context.getResources().getString(R.string.maintenance);
                titles[2] = context.getResources().getString(R.string.costs) + (full_name ? " - " + context.getResources().getString(R.string.charts) : "");
                titles[3] = context.getResources().getString(R.string.maintenance) + (full_name ? " - " + context.getResources().getString(R.string.charts) : "");
                // Entries 4 and 5 always carry the overall stats suffix, ignoring full_name.
                titles[4] = context.getResources().getString(R.string.costs) + " - " + context.getResources().getString(R.string.overall_stats);
                titles[5] = context.getResources().getString(R.string.maintenance) + " - " + context.getResources().getString(R.string.overall_stats);
                break;
            case 2://events
                titles = new String[4];
                // Event titles wrap their suffix in parentheses instead of using a dash.
                titles[0] = context.getResources().getString(R.string.events) + (full_name ? " (" + context.getResources().getString(R.string.detail) + ")" : "");
                titles[1] = context.getResources().getString(R.string.events) + (full_name ? " (" + context.getResources().getString(R.string.summary) + ")" : "");
                titles[2] = context.getResources().getString(R.string.events) + (full_name ? " (" + context.getResources().getString(R.string.avatar) + ")" : "");
                titles[3] = context.getResources().getString(R.string.events) + (full_name ? " (" + context.getResources().getString(R.string.overall_stats) + ")" : "");
                break;
        }
        return titles;
    }

    /**
     * Returns a fixed code for the current kind and type. Every inner switch has a default, so the
     * starting value 4 is always replaced. Example: kind 0, type 2 gives 7; kind 1, type 3 gives
     * 1; kind 5, type 0 takes the last branch and gives 9.
     */
    public int getType() {
        int required_type = 4;
        if (kind == 0) {
            switch (type) {
                case 0:
                    required_type = 3;
                    break;
                case 1:
                    required_type = 4;
                    break;
                case 2:
                    required_type = 7;
                    break;
                case 3:
                    required_type = 5;
                    break;
                case 4:
                    required_type = 3;
                    break;
                case 5:
                    required_type = 4;
                    break;
                case 6:
                    required_type = 7;
                    break;
                case 7:
                    required_type = 5;
                    break;
                case 8:
                    required_type = 8;
                    break;
                case 9:
                    required_type = 4;
                    break;
                case 10:
                    required_type = 6;
                    break;
                case 11:
                    required_type = 7;
                    break;
                case 12:
                    required_type = 4;
                    break;
                case 13:
                    required_type = 7;
                    break;
                case 14:
                    required_type = 4;
                    break;
                case 15:
                    required_type = 7;
                    break;
                case 16:
                    required_type = 4;
                    break;
                case 17:
                    required_type = 7;
                    break;
                case 18:
                    required_type = 4;
                    break;
                case 19:
                    required_type = 7;
                    break;
                case 20:
                    required_type = 7;
                    break;
                // Fuel type 21 and any larger or unlisted value land here and give 7.
                default:
                    required_type = 7;
                    break;
            }
        } else if (kind == 1) {
            switch (type) {
                case 0:
                    required_type = 0;
                    break;
                case 1:
                    required_type = 0;
                    break;
                case 2:
                    required_type = 1;
                    break;
                case 3:
                    required_type = 1;
                    break;
                case 4:
                    required_type = 2;
                    break;
                // Type 5 and any unlisted expense type give 2, the same as type 4.
                default:
                    required_type = 2;
                    break;
            }
        } else {
            switch (type) {
                case 0:
                    required_type = 9;
                    break;
                case 1:
                    required_type = 10;
                    break;
                case 2:
                    required_type = 11;
                    break;
                default:
                    required_type = 12;
                    break;
            }
        }
        return required_type;
    }

    /**
     * Returns false while the AddData flag covering this card's data is set, true otherwise. Fuel
     * types 1, 5, 9, 12, 14, 16 and 18 and expense types 2 and 3 are exactly the entries whose
     * full title carries the charts suffix, and they check the chart flags. All other fuel and
     * expense types check the main flags, and every other kind checks NEED_RECALC_EVENT.
     */
    public boolean canUpdatedNow() {
        boolean can = true;
        if (kind == 0) {
            switch (type) {
                case 0:
                    if (AddData.NEED_RECALC_FUEL) can = false;
                    break;
                case 1:
                    if (AddData.NEED_RECALC_FUEL_CHARTS) can = false;
                    break;
                case 2:
                    if (AddData.NEED_RECALC_FUEL) can = false;
                    break;
                case 3:
                    if (AddData.NEED_RECALC_FUEL) can = false;
                    break;
                case 4:
                    if (AddData.NEED_RECALC_FUEL) can = false;
                    break;
                case 5:
                    if (AddData.NEED_RECALC_FUEL_CHARTS) can = false;
                    break;
                case 6:
                    if (AddData.NEED_RECALC_FUEL) can = false;
                    break;
                case 7:
                    if (AddData.NEED_RECALC_FUEL) can = false;
                    break;
                case 8:
                    if (AddData.NEED_RECALC_FUEL) can = false;
                    break;
                case 9:
                    if (AddData.NEED_RECALC_FUEL_CHARTS) can = false;
                    break;
                case 10:
                    if (AddData.NEED_RECALC_FUEL) can = false;
                    break;
                case 11:
                    if (AddData.NEED_RECALC_FUEL) can = false;
                    break;
                case 12:
                    if (AddData.NEED_RECALC_FUEL_CHARTS) can = false;
                    break;
                case 13:
                    if (AddData.NEED_RECALC_FUEL) can = false;
                    break;
                case 14:
                    if (AddData.NEED_RECALC_FUEL_CHARTS) can = false;
                    break;
                case 15:
                    if (AddData.NEED_RECALC_FUEL) can = false;
                    break;
                case 16:
                    if (AddData.NEED_RECALC_FUEL_CHARTS) can = false;
                    break;
                case 17:
                    if (AddData.NEED_RECALC_FUEL) can = false;
                    break;
                case 18:
                    if (AddData.NEED_RECALC_FUEL_CHARTS) can = false;
                    break;
                case 19:
                    if (AddData.NEED_RECALC_FUEL) can = false;
                    break;
                case 20:
                    if (AddData.NEED_RECALC_FUEL) can = false;
                    break;
                default:
                    // Type 21 and any unlisted fuel type fall back to the main fuel flag.
                    if (AddData.NEED_RECALC_FUEL) can = false;
                    break;
            }
        } else if (kind == 1) {
            switch (type) {
                case 0:
                    if (AddData.NEED_RECALC_EXP) can = false;
                    break;
                case 1:
                    if (AddData.NEED_RECALC_EXP) can = false;
                    break;
                case 2:
                    if (AddData.NEED_RECALC_EXP_CHARTS) can = false;
                    break;
                case 3:
                    if (AddData.NEED_RECALC_EXP_CHARTS) can = false;
                    break;
                case 4:
                    if (AddData.NEED_RECALC_EXP) can = false;
                    break;
                default:
                    if (AddData.NEED_RECALC_EXP) can = false;
                    break;
            }
        } else {
            switch (type) {
                case 0:
                    if (AddData.NEED_RECALC_EVENT) can = false;
                    break;
                case 1:
                    if (AddData.NEED_RECALC_EVENT) can = false;
                    break;
                default:
                    if (AddData.NEED_RECALC_EVENT) can = false;
                    break;
            }
        }
        return can;
    }

    /**
     * Shorthand that uses full titles for fuel cards but short ones for expense and event cards.
     */
    public String getCaption(Context context) {

        return getCaption(context, true, false, false);
    }

    /**
     * Builds the title from getTypeTitles(...)[type] plus a label chosen by param. Example: kind
     * 1, type 2, param 3 with full_type_name_exp false yields the bare costs title followed by the
     * fourth entry of stat_exp_stage_titles_array in parentheses.
     */
    public String getCaption(Context context, boolean full_type_name_fuel, boolean full_type_name_exp, boolean full_type_name_event) {
        String caption = "";
        if (kind == 0) {
            caption = getTypeTitles(context, kind, full_type_name_fuel)[type];
            // The tank label is added only when the current vehicle's TANK_COUNT is positive and
            // param is 0, 1 or 2; any other param leaves the bare title.
            if (AddData.CURRENT_VEH.TANK_COUNT > 0) {
                switch (param) {
                    case 0:
                        caption += " (" + context.getResources().getString(R.string.first_tank) + ")";
                        break;
                    case 1:
                        caption += " (" + context.getResources().getString(R.string.second_tank) + ")";
                        break;
                    case 2:
                        caption += " (" + context.getResources().getString(R.string.both_tank) + ")";
                        break;
                }
            }
        }
        if (kind == 1) {
            String[] period_t = context.getResources().getStringArray(R.array.stat_exp_stage_titles_array);
            // param indexes the stage title array directly, so it must be within that array's
            // length.
            caption = getTypeTitles(context, kind, full_type_name_exp)[type] + " (" + period_t[param] + ")";
        }
        if (kind == 2) {
            String[] period_t = context.getResources().getStringArray(R.array.stat_event_period_titles_array);
            switch (type) {
                // The overall stats event card shows no period and always uses the full title,
                // whatever full_type_name_event says.
                case 3:
                    caption = getTypeTitles(context, kind, true)[type];
                    break;
                default:
                    caption = getTypeTitles(context, kind, full_type_name_event)[type] + " (" + period_t[param] + ")";
                    break;
            }
        }
        return caption;
    }

    /**
     * True only for expense cards of type 1, 3 or 5, which are the maintenance entries in
     * getTypeTitles. Other types and every other kind give false.
     */
    public boolean getExpIsSpreaded() {
        boolean spreaded = false;
        if (kind == 1) {
            switch (type) {
                case 0:
                    spreaded = false;
                    break;
                case 1:
                    spreaded = true;
                    break;
                case 2:
                    spreaded = false;
                    break;
                case 3:
                    spreaded = true;
                    break;
                case 4:
                    spreaded = false;
                    break;
                case 5:
                    spreaded = true;
                    break;
            }
        }
        return spreaded;
    }

    /**
     * True only for expense cards of type 0, 2 or 4, the costs entries. This is the exact
     * complement of getExpIsSpreaded for types 0 to 5, while any other type gives false from both.
     */
    public boolean getExpIsAllOrOnlyStated() {
        boolean all = false;
        if (kind == 1) {
            switch (type) {
                case 0:
                    all = true;
                    break;
                case 1:
                    all = false;
                    break;
                case 2:
                    all = true;
                    break;
                case 3:
                    all = false;
                    break;
                case 4:
                    all = true;
                    break;
                case 5:
                    all = false;
                    break;
            }
        }
        return all;
    }
}
