/*
 * Tracks which marks are enabled and which are checked for a list filter, and stores the checks as
 * a bracketed list of 1s and 0s. init sizes the arrays from the mark titles. parseSettString loads
 * the checks into FILTER_SETT_MARK_CHECKED and applyFromSett copies them into the live checks,
 * while getSettString clears disabled marks before writing.
 */
package kb2.soft.carexpenses.obj;

public class ItemFilterFuel {

    public int SIZE;
    public boolean[] FILTER_MARK_ENABLED, FILTER_MARK_CHECKED;
    public String[] FILTER_MARK_TITLES;

    private boolean isUpdated = true;
    public boolean FILTER_SETT_EXIST = false;
    public boolean[] FILTER_SETT_MARK_CHECKED;

    /**
     * mark_enable needs at least as many entries as mark_types. Each array gets one extra slot
     * that the loops never touch, so that slot stays false.
     */
    public void init(String[] mark_types, int[] mark_enable){
        SIZE = mark_types.length;
        FILTER_MARK_TITLES = mark_types;
        FILTER_MARK_ENABLED = new boolean[SIZE+1];
        FILTER_MARK_CHECKED = new boolean[SIZE+1];
        FILTER_SETT_MARK_CHECKED = new boolean[SIZE+1];
        for (int i=0; i<SIZE; i++) {FILTER_MARK_ENABLED[i] = (mark_enable[i] == 1); FILTER_MARK_CHECKED[i] = (mark_enable[i] == 1); FILTER_SETT_MARK_CHECKED[i] = (mark_enable[i] == 1);}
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
     * Indexes directly, so mark must lie between 0 and SIZE.
     */
    public boolean checkMarkIncluding(int mark){
        return FILTER_MARK_CHECKED[mark];
    }

    public void applyFromSett(){
        if (FILTER_SETT_EXIST) {
            for (int i=0; i<SIZE; i++) {
                FILTER_MARK_CHECKED[i] = FILTER_SETT_MARK_CHECKED[i];
            }
        }
    }

    /**
     * Values are positional, and entries beyond the array length are dropped. checkEnabled runs
     * before applyFromSett, so the copied settings can re-check a disabled mark until
     * getSettString masks it again.
     */
    public void parseSettString(String line){
        if (line.length() != 0) {
            String[] types = line.replace("[", "").replace("]", "").split(",");
            for (int i = 0; i < types.length; i++) {
                if (FILTER_SETT_MARK_CHECKED != null) if (i < FILTER_SETT_MARK_CHECKED.length) FILTER_SETT_MARK_CHECKED[i] = types[i].contains("1");
            }
        }
        FILTER_SETT_EXIST = true;
        checkEnabled();
        applyFromSett();
    }

    public String getSettString() {
        checkEnabled();
        String line = "";
        for (int i=0; i<SIZE; i++) {
            line = line + (i>0 ? "," : "") + (FILTER_MARK_CHECKED[i] ? "1" : "0");
        }
        line = "[" + line + "]";
        return line;
    }

    private void checkEnabled(){
        for (int i=0; i<SIZE; i++) {
            FILTER_MARK_CHECKED[i] = (FILTER_MARK_CHECKED[i] && FILTER_MARK_ENABLED[i]);
        }
    }
}
