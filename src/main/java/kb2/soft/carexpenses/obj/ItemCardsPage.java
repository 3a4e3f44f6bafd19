/*
 * Holds the ordered list of ItemCard entries for one page and converts it to and from the text
 * settings strings for home and statistics pages. Parsing rebuilds CARDS from a saved string, or
 * builds a default set when the string is empty or too short. Every card passes through addCard,
 * which drops duplicates. The setters copy the page period and date range onto each card.
 * getPeriodTitle reads the period against the TITLES array loaded by Create, so Create must run
 * first.
 */
package kb2.soft.carexpenses.obj;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;

import kb2.soft.carexpenses.R;
import kb2.soft.carexpenses.common.AppSett;
import kb2.soft.carexpenses.tool.UtilString;

public class ItemCardsPage implements Serializable, Cloneable {
    /**
     * Also indexes default_period when defaults are built from the page order.
     */
    private int order;
    private int place;
    private String export_value;
    private String[] TITLES;
    public ArrayList<ItemCard> CARDS = new ArrayList<ItemCard>();
    /**
     * Default period by position; an order or vehicle_order outside 0 to 4 throws
     * ArrayIndexOutOfBoundsException.
     */
    private int[] default_period = new int[]{0, 4, 3, 2, 1};
    /**
     * Index into TITLES, except that 6 with both dates non-zero makes getPeriodTitle show the date
     * range instead.
     */
    private int period = 0;
    private int start_date = 0;
    private int final_date = 0;

    public int getOrder() {
        return order;
    }

    public void setOrder(int _order) {
        this.order = _order;
    }

    public int getPlace() {
        return place;
    }

    public void setPlace(int _type) {
        this.place = _type;
    }

    public String getExportValue() {
        return export_value;
    }

    public void setExportValue(String _export_value) {
        this.export_value = _export_value;
    }

    /**
     * Object.clone copies fields shallowly, so the clone shares the same CARDS list and ItemCard
     * objects with this page.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public int get_period() {
        return period;
    }

    /**
     * Copies the period into every card's param. Any period other than 6 clears the page dates,
     * but leaves the dates already stored on the cards.
     */
    public void set_period(int sett_period) {
        period = sett_period;
        if (period != 6) {
            start_date = 0;
            final_date = 0;
        }
        for (int i = 0; i < CARDS.size(); i++) {
            CARDS.get(i).param = sett_period;
        }
    }

    public int get_final_date() {
        return final_date;
    }

    public void set_final_date(int sett_final_date) {
        final_date = sett_final_date;
        for (int i = 0; i < CARDS.size(); i++) {
            CARDS.get(i).final_date = sett_final_date;
        }
    }

    public int get_start_date() {
        return start_date;
    }

    public void set_start_date(int sett_start_date) {
        start_date = sett_start_date;
        for (int i = 0; i < CARDS.size(); i++) {
            CARDS.get(i).start_date = sett_start_date;
        }
    }

    /**
     * Must be called before getPeriodTitle, which indexes TITLES.
     */
    public ItemCardsPage Create(Context context, int vehicle_order) {
        this.order = vehicle_order;
        this.TITLES = context.getResources().getStringArray(R.array.stat_exp_stage_titles_array);
        return this;
    }

    /**
     * Expects cards written by getSettHomeString; for example "[0,4,0,0,0];[1,2,3,0,0];" gives two
     * cards. The two date numbers are optional. When they are missing, the card takes the dates
     * left in start_date and final_date by the previous card or by earlier calls.
     */
    public void parseSettHomeString(String card_line, int place) {
        if (card_line == null || card_line.length() == 0) {
            if (place == 0) {
                // The default expense set is appended to the current CARDS instead of replacing
                // it, so existing cards are kept and identical ones are skipped.
                doDefaultHomeExpCard();
            } else {
                doDefaultHomeFuelCard();
            }
        } else {
            String[] cards = card_line.split(";");
            CARDS = new ArrayList<ItemCard>();
            for (String cd : cards) {
                cd = cd.replace("[", "");
                cd = cd.replace("]", "");
                String[] items = cd.split(",");
                ItemCard CARD = new ItemCard();
                CARD.kind = Integer.parseInt(items[0]);
                CARD.type = Integer.parseInt(items[1]);
                CARD.param = Integer.parseInt(items[2]);
                if (items.length > 3) start_date = Integer.parseInt(items[3]);
                CARD.start_date = start_date;
                if (items.length > 4) final_date = Integer.parseInt(items[4]);
                CARD.final_date = final_date;
                // order is computed before addCard, so a dropped duplicate leaves no gap in the
                // numbering.
                CARD.order = CARDS.size() + 1;
                addCard(CARD);
            }
        }
    }

    /**
     * Strings of 10 characters or fewer count as absent and produce defaults: place 2 gives the
     * expense set, anything else the fuel set for vehicle_order. Otherwise the format is the one
     * from getSettStatString. For example, "[2,0,0];[1-4,1-2]" sets period 2 and builds expense
     * cards of type 4 and type 2, each with param 2.
     */
    public void parseSettStatString(String card_line, int place, int vehicle_order) {
        if (card_line == null || card_line.length() <= 10) {
            if (place == 2) {
                doDefaultStatExpCard();
            } else {
                doDefaultStatFuelCard(vehicle_order);
            }
        } else {
            if (card_line.length() != 0) {
                String[] blocks = card_line.split(";");
                if (blocks.length > 0) {//sett
                    String[] sett_string = blocks[0].replace("[", "").replace("]", "").split(",");
                    if (sett_string.length > 0) period = Integer.parseInt(sett_string[0]);
                    if (sett_string.length > 1) start_date = Integer.parseInt(sett_string[1]);
                    if (sett_string.length > 2) final_date = Integer.parseInt(sett_string[2]);
                }
                if (blocks.length > 1) {//card
                    // Cards are separated by commas, and kind from type by a dash. An empty list
                    // "[]" becomes one empty string, which the length check skips.
                    String[] cards = blocks[1].replace("[", "").replace("]", "").split(",");
                    CARDS = new ArrayList<ItemCard>();
                    for (String card : cards) {
                        if (card.length() > 0) {
                            String[] items = card.replace("[", "").replace("]", "").split("-");
                            ItemCard CARD = new ItemCard();
                            CARD.kind = Integer.parseInt(items[0]);
                            CARD.type = Integer.parseInt(items[1]);
                            CARD.param = period;
                            CARD.start_date = start_date;
                            CARD.final_date = final_date;
                            CARD.order = CARDS.size() + 1;
                            addCard(CARD);
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes the period, the dates and the kind-type pairs only. Card params are not written,
     * because parsing restores them from the period.
     */
    public String getSettStatString() {
        String sett_string = "[" + String.valueOf(period) + "," + String.valueOf(start_date) + "," + String.valueOf(final_date) + "]";
        sett_string += ";[";
        for (int i = 0; i < CARDS.size(); i++) {
            sett_string += ((i != 0) ? "," : "") + String.valueOf(CARDS.get(i).kind) + "-" + String.valueOf(CARDS.get(i).type);
        }
        sett_string += "]";
        return sett_string;
    }

    /**
     * Takes the period from the page order and builds expense cards of types 4, 2 and 0 that carry
     * it as param.
     */
    private void doDefaultStatExpCard() {
        period = default_period[order];
        start_date = 0;
        final_date = 0;
        int[] k = new int[]{1, 1, 1};
        int[] t = new int[]{4, 2, 0};
        CARDS = new ArrayList<ItemCard>();
        for (int i = 0; i < k.length; i++) {
            ItemCard CARD = new ItemCard();
            CARD.kind = k[i];
            CARD.type = t[i];
            CARD.param = period;
            CARD.order = CARDS.size() + 1;
            addCard(CARD);
        }
    }

    /**
     * Vehicle 0 gets five cards and every other vehicle nine. All of them get param 0 and order
     * equal to vehicle_order, even though period comes from default_period.
     */
    private void doDefaultStatFuelCard(int vehicle_order) {
        period = default_period[vehicle_order];
        start_date = 0;
        final_date = 0;
        int[] k_first_veh = new int[]{0, 0, 0, 0, 0};
        int[] t_first_veh = new int[]{0, 4, 8, 10, 1};
        int[] k_other_veh = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
        int[] t_other_veh = new int[]{21, 2, 6, 11, 13, 17, 19, 20, 15};
        CARDS = new ArrayList<ItemCard>();
        if (vehicle_order == 0) {
            for (int i = 0; i < k_first_veh.length; i++) {
                ItemCard CARD = new ItemCard();
                CARD.kind = k_first_veh[i];
                CARD.type = t_first_veh[i];
                CARD.param = 0;
                CARD.order = vehicle_order;
                addCard(CARD);
            }
        } else {
            for (int i = 0; i < k_other_veh.length; i++) {
                ItemCard CARD = new ItemCard();
                CARD.kind = k_other_veh[i];
                CARD.type = t_other_veh[i];
                CARD.param = 0;
                CARD.order = vehicle_order;
                addCard(CARD);
            }
        }
    }

    /**
     * When period is not 6 or either date is zero, the title comes from TITLES[period].
     */
    public String getPeriodTitle() {
        return period == 6 && start_date != 0 && final_date != 0 ? UtilString.DateFormat(start_date, AppSett.date_format, AppSett.date_separator) + " - " + UtilString.DateFormat(final_date, AppSett.date_format, AppSett.date_separator) : TITLES[period];
    }

    public int getPeriodParam() {
        return period;
    }

    /**
     * Each card ends with a semicolon; String.split drops the trailing empty piece, so
     * parseSettHomeString reads the result back card for card.
     */
    public String getSettHomeString() {
        String card_line = "";
        for (int i = 0; i < CARDS.size(); i++) {
            card_line += "[" + String.valueOf(CARDS.get(i).kind) + "," + String.valueOf(CARDS.get(i).type) + "," + String.valueOf(CARDS.get(i).param) + "," + String.valueOf(CARDS.get(i).start_date) + "," + String.valueOf(CARDS.get(i).final_date) + "];";
        }
        return card_line;
    }

    /**
     * Mixes two expense cards, the second with param 4, with three fuel cards. It leaves period
     * and dates untouched.
     */
    private void doDefaultHomeExpCard() {
        int[] k = new int[]{1, 1, 0, 0, 0};
        int[] t = new int[]{2, 0, 8, 3, 10};
        int[] p = new int[]{0, 4, 0, 0, 0};
        for (int i = 0; i < k.length; i++) {
            ItemCard CARD = new ItemCard();
            CARD.kind = k[i];
            CARD.type = t[i];
            CARD.param = p[i];
            CARD.order = CARDS.size() + 1;
            addCard(CARD);
        }
    }

    /**
     * Unlike the expense home default, this resets the period and dates and replaces CARDS. Every
     * card gets order equal to the page order.
     */
    private void doDefaultHomeFuelCard() {
        period = default_period[order];
        start_date = 0;
        final_date = 0;
        int[] k = new int[]{0, 0, 0, 0, 0};
        int[] t = new int[]{0, 4, 8, 10, 1};
        CARDS = new ArrayList<ItemCard>();
        for (int i = 0; i < k.length; i++) {
            ItemCard CARD = new ItemCard();
            CARD.kind = k[i];
            CARD.type = t[i];
            CARD.param = 0;
            CARD.order = order;
            addCard(CARD);
        }
    }

    /**
     * Drops a card equal to an existing one in kind, type, param, start_date and final_date, so
     * the first card keeps its place and order.
     */
    private void addCard(ItemCard CARD) {
        boolean found_same = false;
        for (int j = 0; j < CARDS.size(); j++) {
            if (CARDS.get(j).kind == CARD.kind && CARDS.get(j).type == CARD.type && CARDS.get(j).param == CARD.param && CARDS.get(j).start_date == CARD.start_date && CARDS.get(j).final_date == CARD.final_date) {
                found_same = true;
                break;
            }
        }
        if (!found_same) CARDS.add(CARD);
    }
}
