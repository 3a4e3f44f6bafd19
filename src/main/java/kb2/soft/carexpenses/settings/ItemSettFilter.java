/*
 * Holds the filter settings for one place in five integer lists, persisted as one settings row of
 * type 1. The lists are category IDs, vehicle bounds plus a modulator, a pair whose use is not
 * shown, a sort value, and a date filter [type, start, final]. getForPlace and reRead load the
 * row, or seed defaults from the database's value list when no row exists or it holds nothing. The
 * getters then turn the lists into SQL fragments with "?" placeholders and the matching argument
 * arrays, so a condition string and its params must come from the same list state. The date
 * setters rebuild the date list from the currently computed start and end.
 */
package kb2.soft.carexpenses.settings;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Calendar;

import kb2.soft.carexpenses.common.AddData;
import kb2.soft.carexpenses.database.dbSett;
import kb2.soft.carexpenses.tool.UtilCalendar;

public class ItemSettFilter extends ItemSett{

    private dbSett   instanceDbSett;

    /**
     * Category IDs included by the filter.
     */
    private ArrayList<Integer> FILTER_0;
    /**
     * Two vehicle ranges [low1, high1, low2, high2] followed by a modulator at index 4.
     */
    private ArrayList<Integer> FILTER_1;
    private ArrayList<Integer> FILTER_2;
    /**
     * A single sort value.
     */
    private ArrayList<Integer> FILTER_3;
    /**
     * The date filter: [type, start, final].
     */
    private ArrayList<Integer> FILTER_4;

    /**
     * Bounds last computed by checkFilterIncludesDates; they are overwritten on each call that
     * applies a date limit.
     */
    private int temp_start_date=0;
    private int temp_final_date=0;

    {
        FILTER_0=new ArrayList<>();
        FILTER_1=new ArrayList<>();
        FILTER_2=new ArrayList<>();
        FILTER_3=new ArrayList<>();
        FILTER_4=new ArrayList<>();
    }

    public static ItemSettFilter getForPlace(Context context, int place){
        ItemSettFilter ITEM=new ItemSettFilter();
        ITEM.instanceDbSett=dbSett.getIntance(context);
        ITEM.TYPE=1;
        ITEM.PLACE=place;
        ITEM.POSITION=0;
        ITEM.VALUE="";
        ITEM.reRead(context);
        ITEM.setNeedUpdated();
        return ITEM;
    }

    /**
     * All five lists are cleared before loading. Only place and type 1 are matched, so one row
     * serves every vehicle and position.
     */
    public void reRead(Context context){
        FILTER_0 = new ArrayList<>();
        FILTER_1 = new ArrayList<>();
        FILTER_2 = new ArrayList<>();
        FILTER_3 = new ArrayList<>();
        FILTER_4 = new ArrayList<>();

        String SortOption= "_id";
        String FieldOption= "place =?  AND type =? ";
        String[] ConditionOption=new String[] {String.valueOf(PLACE),String.valueOf(1)};

        Cursor cursor= dbSett.getFilteredSorted(SortOption,FieldOption,ConditionOption);
        if (cursor!=null) {
            int count=cursor.getCount();
            if (count==0) {// no stored setting yet
                initDefaultValue(context);
                add();
            } else {
                cursor.moveToFirst();
                readFull(cursor);
                // A row whose lists all come out empty is replaced with defaults.
                if (isVoid()){
                    initDefaultValue(context);
                    update();
                }
            }
            cursor.close();
        }
    }


    private boolean isVoid(){
        return (FILTER_0.size()==0)&&(FILTER_1.size()==0)&&(FILTER_2.size()==0)&&(FILTER_3.size()==0)&&(FILTER_4.size()==0);
    }

    @Override
    void parseSerializedValue(String value) {
        if (value.length()!=0) {
            String[] allFilters = value.split(";");

            if (allFilters.length>0) {
                String[] filters=allFilters[0].replace("[","").replace("]","").split(",");
                for (String filter:filters){
                    if (filter.length()>0) FILTER_0.add(Integer.parseInt(filter));
                }
            }
            if (allFilters.length>1) {
                String[] filters=allFilters[1].replace("[","").replace("]","").split(",");
                for (String filter:filters){
                    if (filter.length()>0)FILTER_1.add(Integer.parseInt(filter));
                }
            }
            if (allFilters.length>2) {
                String[] filters=allFilters[2].replace("[","").replace("]","").split(",");
                for (String filter:filters){
                    if (filter.length()>0)FILTER_2.add(Integer.parseInt(filter));
                }
            }
            if (allFilters.length>3) {
                String[] filters=allFilters[3].replace("[","").replace("]","").split(",");
                for (String filter:filters){
                    if (filter.length()>0)FILTER_3.add(Integer.parseInt(filter));
                }
            }
            if (allFilters.length>4) {
                String[] filters=allFilters[4].replace("[","").replace("]","").split(",");
                for (String filter:filters){
                    if (filter.length()>0)FILTER_4.add(Integer.parseInt(filter));
                }
            }
        }
    }

    @Override
    String getSerializedValue() {
        String line="[";
        for (int i=0;i<FILTER_0.size();i++) line=line+(i>0?",":"")+String.valueOf(FILTER_0.get(i));
        line=line+"];[";
        for (int i=0;i<FILTER_1.size();i++) line=line+(i>0?",":"")+String.valueOf(FILTER_1.get(i));
        line=line+"];[";
        for (int i=0;i<FILTER_2.size();i++) line=line+(i>0?",":"")+String.valueOf(FILTER_2.get(i));
        line=line+"];[";
        for (int i=0;i<FILTER_3.size();i++) line=line+(i>0?",":"")+String.valueOf(FILTER_3.get(i));
        line=line+"];[";
        for (int i=0;i<FILTER_4.size();i++) line=line+(i>0?",":"")+String.valueOf(FILTER_4.get(i));
        line=line+"];";
        return line;
    }

    @Override
    String getExportHeader() {
        return "filters info";
    }

    /**
     * Selects every category value the database reports for this place. Vehicles default to the
     * ranges -1 to 1000 twice with modulator 0, and the date list starts as type 0, meaning no
     * limit.
     */
    private void initDefaultValue(Context context) {
        FILTER_0 = instanceDbSett.getValues(PLACE);//create full array of available items
        FILTER_1.add(-1);
        FILTER_1.add(1000);
        FILTER_1.add(-1);
        FILTER_1.add(1000);
        FILTER_1.add(0);
        FILTER_2.add(0);
        FILTER_2.add(1);
        FILTER_3.add(0);
        FILTER_4.add(0);
        FILTER_4.add(0);
        FILTER_4.add(0);
    }

    public boolean checkFilterIncludesValue(int cat_id){
        return FILTER_0.contains(cat_id);
    }

    /**
     * Returns true when the date list has fewer than three entries or its type is 0. Otherwise it
     * checks start <= date <= final, inclusive. For example, [6,100,200] accepts 150 and rejects
     * 201. Types 2 and 4 run from the first of the current year or month up to today.
     */
    public boolean checkFilterIncludesDates(int date){
        boolean result=true;
        if ((FILTER_4!=null)&&(FILTER_4.size()>=3)) {
            switch (FILTER_4.get(0)) {
                case 0:// no date limit
                    return true;
                case 2:// from the start of this year
                    Calendar today1 = Calendar.getInstance();
                    temp_final_date=UtilCalendar.getDate(today1);

                    today1.set(Calendar.MONTH, Calendar.JANUARY);
                    today1.set(Calendar.DAY_OF_MONTH, 1);
                    temp_start_date=UtilCalendar.getDate(today1);
                    break;
                case 4:// from the start of this month
                    Calendar today2 = Calendar.getInstance();
                    temp_final_date=UtilCalendar.getDate(today2);

                    today2.set(Calendar.DAY_OF_MONTH, 1);
                    temp_start_date=UtilCalendar.getDate(today2);
                    break;
                case 6:// stored period
                    temp_start_date=FILTER_4.get(1);
                    temp_final_date=FILTER_4.get(2);
                    break;
                default:
                    temp_start_date=getDateFilterStartDate();
                    temp_final_date=getDateFilterFinalDate();
                    break;
            }
            result=(date>=temp_start_date)&&(date<=temp_final_date);
        }
        return result;
    }


    private void prepareDateLimits(int dateType){
    }


    /**
     * When a vehicle filter exists, FILTER_1 needs at least five entries. The array gets size - 1
     * slots, and only the four range bounds are copied.
     */
    public String[] getFilterVehicles(){
        String[] vehicles;
        if (dbSett.existVehicleFilter(PLACE)) {
            vehicles = new String[FILTER_1.size() - 1];
            for (int i = 0; i < 4; i++) vehicles[i]=String.valueOf(FILTER_1.get(i));
        } else {
            vehicles = new String[]{"-1","1000","-1","1000"};//default
        }
        return vehicles;
    }

    public ArrayList getFilterCategories(){
        return FILTER_0;
    }


    public ArrayList<String> getTitles(){
        return instanceDbSett.getTitles(PLACE);
    }

    public ArrayList<Integer> getValues(){
        return instanceDbSett.getValues(PLACE);
    }

    public ArrayList<Integer> getSelections(){
        return FILTER_0;
    }

    /**
     * A null list is ignored; otherwise the given list itself is kept, not a copy.
     */
    public void setCategoriesFilter(ArrayList<Integer> categories){
        if (categories!=null) FILTER_0=categories;
    }

    public void setVehiclesFilter(ArrayList<Integer> vehicles){
        if (vehicles!=null) FILTER_1=vehicles;
    }

    /**
     * Returns 0 when fewer than five vehicle entries are stored.
     */
    public int getVehicleModulator(){
        return (FILTER_1!=null)&&(FILTER_1.size()>=5)?FILTER_1.get(4):0;
    }

    public int getSortFilter(){
        return (FILTER_3!=null)&&(FILTER_3.size()>=1)?FILTER_3.get(0):0;
    }

    public int getDateFilterType(){
        return (FILTER_4!=null)&&(FILTER_4.size()>=1)?FILTER_4.get(0):0;
    }

    /**
     * Type 6 returns the stored start, and types 2 and 4 return the first day of the current year
     * or month. Any other type, or a list shorter than three, falls back to day_first of
     * AddData.calcFuel[2].
     */
    public int getDateFilterStartDate(){
        int result;
        if ((FILTER_4!=null)&&(FILTER_4.size()>=3)) {
            switch (FILTER_4.get(0)) {
                case 0:
                    result=0;
                    break;
                case 2:
                    Calendar today1 = Calendar.getInstance();
                    today1.set(Calendar.MONTH, Calendar.JANUARY);
                    today1.set(Calendar.DAY_OF_MONTH, 1);
                    result=UtilCalendar.getDate(today1);
                    break;
                case 4:
                    Calendar today2 = Calendar.getInstance();
                    today2.set(Calendar.DAY_OF_MONTH, 1);
                    result=UtilCalendar.getDate(today2);
                    break;
                case 6:
                    result=FILTER_4.get(1);
                    break;
                default:
                    result=UtilCalendar.getDate(AddData.calcFuel[2].day_first);
                    break;
            }
        } else {
            result=UtilCalendar.getDate(AddData.calcFuel[2].day_first);
        }
        return result;
    }

    /**
     * Only type 6 returns the stored end date; every other case returns today.
     */
    public int getDateFilterFinalDate(){
        int result;
        if ((FILTER_4!=null)&&(FILTER_4.size()>=3)) {
            switch (FILTER_4.get(0)) {
                case 6:
                    result=FILTER_4.get(2);
                    break;
                default:
                    Calendar today = Calendar.getInstance();
                    result=UtilCalendar.getDate(today);
                    break;
            }
        } else {
            Calendar today = Calendar.getInstance();
            result=UtilCalendar.getDate(today);
        }
        return result;
    }

    /**
     * Start and end are computed under the old type before the list is replaced. For example,
     * switching from type 2 to 6 freezes the first of this year and today as the stored period.
     */
    public void setDateFilterType(int type){
        int date_start,date_final;
        date_start=getDateFilterStartDate();
        date_final=getDateFilterFinalDate();
        FILTER_4=new ArrayList<>();
        FILTER_4.add(type);
        FILTER_4.add(date_start);
        FILTER_4.add(date_final);
    }

    /**
     * For any type but 6, the kept end date becomes today rather than the previously stored value.
     */
    public void setDateFilterStart(int date_start){
        int type,date_final;
        type=getDateFilterType();
        date_final=getDateFilterFinalDate();
        FILTER_4=new ArrayList<>();
        FILTER_4.add(type);
        FILTER_4.add(date_start);
        FILTER_4.add(date_final);
    }

    public void setDateFilterFinal(int date_final){
        int type,date_start;
        date_start=getDateFilterStartDate();
        type=getDateFilterType();
        FILTER_4=new ArrayList<>();
        FILTER_4.add(type);
        FILTER_4.add(date_start);
        FILTER_4.add(date_final);
    }

    public boolean anyCategoryExist(){
        return FILTER_0.size()>0;
    }

    /**
     * Builds one placeholder per category, joined by OR. Two IDs give " (  c._id =?  OR c._id =? )
     * ", and an empty list gives " () ", which anyCategoryExist reports beforehand.
     */
    public String getCategoriesCondition(){
        String condition="";
        for (int i=0;i<FILTER_0.size();i++){
            condition=condition+((i!=0)?" OR":" ")+" "+"c."+"_id"+" =? ";
        }
        return " ("+condition+") ";
    }

    /**
     * Arguments in the same order as the placeholders from getCategoriesCondition.
     */
    public String[] getCategoriesParams(){
        String[] params=new String[FILTER_0.size()];
        for (int i=0;i<FILTER_0.size();i++){
            params[i]= String.valueOf(FILTER_0.get(i));
        }
        return params;
    }

    /**
     * Category IDs come first, then the four vehicle bounds without the modulator. Categories
     * [3,5] with the default vehicles give ["3","5","-1","1000","-1","1000"].
     */
    public String[] getCategoriesAndVehiclesParams(){
        String[] params=new String[FILTER_0.size()+FILTER_1.size()-1];
        for (int i=0;i<FILTER_0.size();i++){
            params[i]= String.valueOf(FILTER_0.get(i));
        }
        for (int i=0;i<FILTER_1.size()-1;i++){
            params[FILTER_0.size()+i]= String.valueOf(FILTER_1.get(i));
        }
        return params;
    }

    public String[] getVehiclesParams(){
        String[] params=new String[FILTER_1.size()-1];
        for (int i=0;i<FILTER_1.size()-1;i++){
            params[i]= String.valueOf(FILTER_1.get(i));
        }
        return params;
    }

    /**
     * The four bounds repeated twice, giving eight arguments, for a query that uses the vehicle
     * condition two times.
     */
    public String[] getVehiclesParamsDouble(){
        String[] params=new String[(FILTER_1.size()-1)*2];
        for (int i=0;i<FILTER_1.size()-1;i++){
            params[i]= String.valueOf(FILTER_1.get(i));
        }
        for (int i=0;i<FILTER_1.size()-1;i++){
            params[FILTER_1.size()-1+i]= String.valueOf(FILTER_1.get(i));
        }
        return params;
    }


    public String getVehicleCondition(){
        return getVehicleCondition("");
    }

    /**
     * The four placeholders take FILTER_1 entries 0 to 3 in order. The OR of the two ranges has no
     * outer parentheses, so a caller combining it with AND must wrap it.
     */
    public String getVehicleCondition(String prefix){
        return "( "+prefix+"vehicle >= ? AND "+prefix+"vehicle <= ? )"
                + " OR ( "
                + prefix+"vehicle >= ? AND "+prefix+"vehicle <= ? )";
    }

    /**
     * Replaces the list with a single sort value, which getSortFilter reads back.
     */
    public void setSortFilter(int sort) {
        FILTER_3=new ArrayList<>();
        FILTER_3.add(sort);
    }
}
