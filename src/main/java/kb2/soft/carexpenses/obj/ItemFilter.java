/*
 * Keeps the filter and sort choices for one list screen and turns them into an SQL condition with
 * ? placeholders plus a matching parameter array. init must run first, because the other methods
 * read CONDITION and FILTER_CAT_CHECKED. It sets the category checks from AddData.CATS and picks a
 * default vehicle range from the AppConst.filter_settings row chosen by modulator. Saved settings
 * are read by parseSettString into the FILTER_SETT_* fields and copied into the live fields by
 * applyFromSett, and getSettString writes the live fields back in the same bracketed form.
 * getCondition and getConditionParams build the condition lazily through calcCondition, and
 * updateNewSettings forces a rebuild.
 */
package kb2.soft.carexpenses.obj;

import kb2.soft.carexpenses.common.AddData;
import kb2.soft.carexpenses.common.AppConst;

public class ItemFilter {
    /**
     * Cached WHERE fragment; an empty string means it is not built yet, so both getters then call
     * calcCondition.
     */
    private String CONDITION;
    /**
     * Bind values in placeholder order: checked category ids, then unchecked category ids, then,
     * outside modulator 6, four vehicle bounds.
     */
    private String[] CONDITION_PARAMS;
    /**
     * Row index into AppConst.filter_settings; 5 also forces every matched category checked, and 6
     * switches to the condition built against c._id.
     */
    private int modulator;

    public int FILTER_VEHICLE_MODULATOR;
    public int FILTER_SETT_VEHICLE_MODULATOR;
    public int SORT_MODULATOR;
    public int SORT_SETT_MODULATOR;
    /**
     * Slot 0 stands for category id 0 and slot i+1 for AddData.CATS[i], so its length is CAT_CNT+1
     * as of the last init.
     */
    public boolean[] FILTER_CAT_CHECKED;
    /**
     * The defaults -1 and 1000 are the same unrestricted range that doDefaultVehFilter sets when
     * all vehicles are allowed.
     */
    public int FILTER_VEHICLE_MIN_0 = -1;
    public int FILTER_VEHICLE_MAX_0 = 1000;
    public int FILTER_VEHICLE_MIN_1 = -1;
    public int FILTER_VEHICLE_MAX_1 = 1000;

    /**
     * Set to true by parseSettString and cleared by applyFromSett once the stored values have been
     * copied.
     */
    public boolean FILTER_SETT_EXIST = false;

    public boolean[] FILTER_SETT_CHECKED;
    public int[] FILTER_SETT_ID;
    public int FILTER_SETT_VEHICLE_MIN_0 = -1;
    public int FILTER_SETT_VEHICLE_MAX_0 = 1000;
    public int FILTER_SETT_VEHICLE_MIN_1 = -1;
    public int FILTER_SETT_VEHICLE_MAX_1 = 1000;

    /**
     * Starts true; callers mark it with setNeedUpdated and read it through needUpdateFilter, and
     * nothing in this class rebuilds the condition because of it.
     */
    private boolean isUpdated = true;

    /**
     * Returns the cached text, building it first when it is empty. When category filtering is off
     * for this modulator, calcCondition leaves the text empty, so every call rebuilds. Throws if
     * init has not run, because CONDITION is then null.
     */
    public String getCondition() {
        if (CONDITION.length() > 0) {
            return CONDITION;
        } else {
            calcCondition();
            return CONDITION;
        }
    }

    /**
     * Uses the same emptiness test on CONDITION, so the returned array matches the text last
     * built.
     */
    public String[] getConditionParams() {
        if (CONDITION.length() > 0) {
            return CONDITION_PARAMS;
        } else {
            calcCondition();
            return CONDITION_PARAMS;
        }
    }

    public void setNeedUpdated() {
        isUpdated = false;
    }

    public void setJustUpdated() {
        isUpdated = true;
    }

    public boolean needUpdateFilter() {
        return !isUpdated;
    }

    /**
     * Slot 0 starts checked; category i+1 starts checked only when modulator is 5 or that
     * category's FUEL_INCLUDES is 0. Clearing the cached condition makes the next getter rebuild
     * it.
     */
    public void init(int modulator) {
        this.modulator = modulator;
        FILTER_CAT_CHECKED = new boolean[AddData.CAT_CNT+1];
        CONDITION = "";
        CONDITION_PARAMS = new String[0];
        FILTER_CAT_CHECKED[0] = (true);
        if (AddData.CAT_CNT > 0) {
            for (int i = 0; i < AddData.CAT_CNT; i++) {
                FILTER_CAT_CHECKED[i+1] = ((modulator == 5) || (AddData.CATS[i].FUEL_INCLUDES == 0));
            }
        }
        doDefaultVehFilter();
        SORT_MODULATOR = 0;
    }

    /**
     * Column 3 of the settings row chooses between all vehicles (range -1 to 1000, vehicle
     * modulator 0) and only the current vehicle (its ID as every bound, vehicle modulator 2).
     */
    public void doDefaultVehFilter(){
        if (AppConst.filter_settings[modulator][3]) {
            FILTER_VEHICLE_MIN_0 = (-1);
            FILTER_VEHICLE_MAX_0 = 1000;
            FILTER_VEHICLE_MIN_1 = (-1);
            FILTER_VEHICLE_MAX_1 = 1000;
            FILTER_VEHICLE_MODULATOR = (0);
        } else {
            FILTER_VEHICLE_MIN_0 = (AddData.CURRENT_VEH.ID);
            FILTER_VEHICLE_MAX_0 = (AddData.CURRENT_VEH.ID);
            FILTER_VEHICLE_MIN_1 = (AddData.CURRENT_VEH.ID);
            FILTER_VEHICLE_MAX_1 = (AddData.CURRENT_VEH.ID);
            FILTER_VEHICLE_MODULATOR = (2);
        }
    }

    /**
     * True when cat_id is 0 and slot 0 is checked, or when some checked category has that ID; an
     * unknown id gives false. Null CATS entries are skipped.
     */
    public boolean checkExpIncluding(int cat_id){
        boolean result = false;
        if ( FILTER_CAT_CHECKED[0] && ( cat_id == 0 ) ) result = true;
        for (int i=0; i < AddData.CAT_CNT; i++) {
            if (AddData.CATS != null) {
                if (AddData.CATS[i] != null) {
                    if (FILTER_CAT_CHECKED[i + 1]) if (AddData.CATS[i].ID == cat_id) {
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Does nothing unless settings are pending. Each stored id either sets slot 0 or the slot of
     * the category with that ID. Ids with no matching category are ignored, and modulator 5 keeps
     * every matched category checked.
     */
    public void applyFromSett(){
        if (FILTER_SETT_EXIST) {
            if (FILTER_SETT_ID == null) {
                return;
            }
            for (int i = 0; i < FILTER_SETT_ID.length; i++) {
                if (FILTER_SETT_ID[i] == 0) {
                    FILTER_CAT_CHECKED[0] = (FILTER_SETT_CHECKED[i]);
                }
                for (int c = 0; c < AddData.CAT_CNT; c++) {
                    if (AddData.CATS[c].ID == FILTER_SETT_ID[i]) {
                        if (c + 1 <= AddData.CAT_CNT) {
                            FILTER_CAT_CHECKED[c + 1] = ((modulator == 5) || (FILTER_SETT_CHECKED[i]));
                        }
                        break;
                    }
                }
                // Vehicle bounds, sort and the pending flag are set inside the loop, so an empty
                // FILTER_SETT_ID leaves them unchanged and the flag still true.
                FILTER_VEHICLE_MIN_0 = FILTER_SETT_VEHICLE_MIN_0;
                FILTER_VEHICLE_MAX_0 = FILTER_SETT_VEHICLE_MAX_0;
                FILTER_VEHICLE_MIN_1 = FILTER_SETT_VEHICLE_MIN_1;
                FILTER_VEHICLE_MAX_1 = FILTER_SETT_VEHICLE_MAX_1;
                FILTER_VEHICLE_MODULATOR = FILTER_SETT_VEHICLE_MODULATOR;
                SORT_MODULATOR = SORT_SETT_MODULATOR;
                FILTER_SETT_EXIST = false;
            }
        }
    }

    /**
     * Rebuilds even when a cached condition already exists, so it picks up changed checks or
     * ranges.
     */
    public void updateNewSettings() {
        calcCondition();
    }

    private void calcCondition(){
            boolean cat_filter = AppConst.filter_settings[modulator][0];        //cat filter
            String catConditionYes = "";
            String catConditionNo = "";

            // Modulator 6 builds a category-only condition that has no vehicle parameters.
            if (modulator == 6){
                calcCatCondition();
            } else {
                int cond_count_yes = 0;
                int cond_count_no = 0;
                CONDITION = "";
                // Every category, plus slot 0, lands in either the checked list or the unchecked
                // list, so CAT_CNT+1 slots hold them all; four slots for the vehicle bounds
                // follow.
                int paramCount = cat_filter? (AddData.CAT_CNT + 1) : 0;
                paramCount = paramCount + 4;

                CONDITION_PARAMS = new String[paramCount];
                if (cat_filter) {
                    if (FILTER_CAT_CHECKED[0]) {
                        catConditionYes = catConditionYes + " p." + "id_category";
                        CONDITION_PARAMS[cond_count_yes] = ("0");
                        cond_count_yes++;
                    }
                    for (int i = 0; i < AddData.CAT_CNT; i++) {
                        if (FILTER_CAT_CHECKED[i + 1]) {
                            // Terms are joined as 'col =? OR col', so the closing ' =?' completes
                            // the last term. Example: CAT_CNT 2 with ids 7 and 9 and checks
                            // [true,false,true] gives ( p.id_category =? OR p.id_category =? )
                            // with params 0 and 9. The unchecked part is ( p.id_category != ? )
                            // with 7 at index 2, and the vehicle bounds fill indexes 3 to 6.
                            catConditionYes = catConditionYes + (cond_count_yes == 0 ? "" : " =? OR") + " p." + "id_category";
                            CONDITION_PARAMS[cond_count_yes] = String.valueOf(AddData.CATS[i].ID);
                            cond_count_yes++;
                        }
                    }
                    // Each category part ends with a trailing AND, and the text holds no
                    // placeholders for the four vehicle values.
                    if (cond_count_yes > 0) CONDITION = " ( " + catConditionYes + " =?  ) AND ";
                    if (!FILTER_CAT_CHECKED[0]) {
                        catConditionNo = catConditionNo + " p." + "id_category";
                        CONDITION_PARAMS[cond_count_yes + cond_count_no] = ("0");
                        cond_count_no++;
                    }
                    for (int i = 0; i < AddData.CAT_CNT; i++) {
                        if (!FILTER_CAT_CHECKED[i + 1]) {
                            catConditionNo = catConditionNo + (cond_count_no == 0 ? "" : " !=? AND ") + " p." + "id_category";
                            CONDITION_PARAMS[cond_count_yes + cond_count_no] = String.valueOf(AddData.CATS[i].ID);
                            cond_count_no++;
                        }
                    }
                    if (cond_count_no > 0) CONDITION = CONDITION + " ( " + catConditionNo + " != ? ) AND ";
                }
                // The vehicle bounds go at fixed indexes after all category slots, whatever the
                // checked and unchecked counts are.
                CONDITION_PARAMS[cat_filter? (AddData.CAT_CNT + 1) : 0] = String.valueOf(FILTER_VEHICLE_MIN_0);
                CONDITION_PARAMS[(cat_filter? (AddData.CAT_CNT + 1) : 0) + 1] = String.valueOf(FILTER_VEHICLE_MAX_0);
                CONDITION_PARAMS[(cat_filter? (AddData.CAT_CNT + 1) : 0) + 2] = String.valueOf(FILTER_VEHICLE_MIN_1);
                CONDITION_PARAMS[(cat_filter? (AddData.CAT_CNT + 1) : 0) + 3] = String.valueOf(FILTER_VEHICLE_MAX_1);
            }
    }

    /**
     * Follows the same scheme as calcCondition against c._id, but with no vehicle values and no
     * trailing AND. AND joins the two parts only when both exist.
     */
    private void calcCatCondition(){
        boolean cat_filter = AppConst.filter_settings[modulator][0];
        String catConditionYes = "";
        String catConditionNo = "";
        CONDITION = "";
        CONDITION_PARAMS = new String[cat_filter ? (AddData.CAT_CNT + 1) : 0];
        if (cat_filter) {
            int cond_count_yes = 0;
            int cond_count_no = 0;
            if (FILTER_CAT_CHECKED[0]) {
                catConditionYes = catConditionYes + " c." + "_id";
                CONDITION_PARAMS[cond_count_yes] = ("0");
                cond_count_yes++;
            }
            for (int i = 0; i < AddData.CAT_CNT; i++) {
                if (FILTER_CAT_CHECKED[i + 1]) {
                    catConditionYes = catConditionYes + (cond_count_yes == 0 ? "" : " =? OR") + " c." + "_id";
                    CONDITION_PARAMS[cond_count_yes] = String.valueOf(AddData.CATS[i].ID);
                    cond_count_yes++;
                }
            }
            if (!FILTER_CAT_CHECKED[0]) {
                catConditionNo = catConditionNo + " c." + "_id";
                CONDITION_PARAMS[cond_count_yes + cond_count_no] = ("0");
                cond_count_no++;
            }
            for (int i = 0; i < AddData.CAT_CNT; i++) {
                if (!FILTER_CAT_CHECKED[i + 1]) {
                    catConditionNo = catConditionNo + (cond_count_no == 0 ? "" : " !=? AND ") + " c." + "_id";
                    CONDITION_PARAMS[cond_count_yes + cond_count_no] = String.valueOf(AddData.CATS[i].ID);
                    cond_count_no++;
                }
            }
            if (cond_count_yes > 0)
                CONDITION = " ( " + catConditionYes + " =?  ) " + (cond_count_no > 0 ? "AND " : " ");
            if (cond_count_no > 0) CONDITION = CONDITION + " ( " + catConditionNo + " != ? ) ";
        }
    }


    /**
     * Reads the getSettString form, for example [0-1,7-0,9-1];[-1,1000,-1,1000,0];[0]; holding
     * id-check pairs, five vehicle values and a sort value. A vehicle block with fewer than five
     * values is ignored, and a pair without '-' or a non-number throws. An empty line still marks
     * settings pending, so the previous FILTER_SETT_* values get applied.
     */
    public void parseSettString(String line){
        if (line.length() != 0) {
            String[] blocks = line.split(";");
            if (blocks.length > 0) {
                String[] cats = blocks[0].replace("[", "").replace("]", "").split(",");
                FILTER_SETT_ID = new int[cats.length];
                FILTER_SETT_CHECKED = new boolean[cats.length];
                for (int i = 0; i < cats.length; i++) {
                    // A check counts as set when its text contains 1.
                    String[] cats_checks = cats[i].split("-");
                    FILTER_SETT_ID[i] = Integer.parseInt(cats_checks[0]);
                    FILTER_SETT_CHECKED[i] = cats_checks[1].contains("1");
                }
            }
            if (blocks.length > 1) {
                String[] vehs = blocks[1].replace("[", "").replace("]", "").split(",");
                if (vehs.length>=5){
                    FILTER_SETT_VEHICLE_MIN_0 = Integer.parseInt(vehs[0]);
                    FILTER_SETT_VEHICLE_MAX_0 = Integer.parseInt(vehs[1]);
                    FILTER_SETT_VEHICLE_MIN_1 = Integer.parseInt(vehs[2]);
                    FILTER_SETT_VEHICLE_MAX_1 = Integer.parseInt(vehs[3]);
                    FILTER_SETT_VEHICLE_MODULATOR = Integer.parseInt(vehs[4]);
                }
            }
            if (blocks.length > 2) {
                SORT_SETT_MODULATOR = Integer.parseInt(blocks[2].replace("[", "").replace("]", ""));
            }
        }
        FILTER_SETT_EXIST = true;
        applyFromSett();
        calcCondition();
    }

    /**
     * Writes slot 0 with id 0 and then each category as ID-check, so parseSettString matches by ID
     * rather than by position.
     */
    public String getSettString() {
        String line = "[";
        line = line + "0-" + (FILTER_CAT_CHECKED[0] ? "1" : "0");
        for (int i=0; i<AddData.CAT_CNT; i++) {
            line = line + "," + String.valueOf(AddData.CATS[i].ID) + "-" + (FILTER_CAT_CHECKED[i+1] ? "1" : "0");
        }
        line = line + "];[" + String.valueOf(FILTER_VEHICLE_MIN_0) + "," + String.valueOf(FILTER_VEHICLE_MAX_0) + "," + String.valueOf(FILTER_VEHICLE_MIN_1) + "," + String.valueOf(FILTER_VEHICLE_MAX_1) + "," + String.valueOf(FILTER_VEHICLE_MODULATOR) + "]";
        line = line + ";[" + String.valueOf(SORT_MODULATOR) + "];";
        return line;
    }
}
