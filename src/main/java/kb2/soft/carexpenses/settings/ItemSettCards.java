/*
 * Loads, builds and serializes the list of cards shown for one settings place and position, stored
 * in a settings table row of type 2. getForPlace sets place and position, then reRead looks for a
 * matching row. If none exists, or the row yields no cards, initDefaultValue fills CARDS from a
 * saved preference string or from hard-coded defaults for places 30, 31, 114 and 115, and the row
 * is added or updated. getSerializedValue writes each card as "[kind,type,param,start,final];".
 * The param and date setters push their value into every card, so the object-level values and each
 * card stay in step.
 */
package kb2.soft.carexpenses.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import java.util.ArrayList;

import kb2.soft.carexpenses.R;
import kb2.soft.carexpenses.common.AddData;
import kb2.soft.carexpenses.common.AppConst;
import kb2.soft.carexpenses.database.dbSett;

public class ItemSettCards extends ItemSett{

    private int param=0;
    private int startDate=0;
    private int finalDate=0;

    private dbSett instanceDbSett;

    public ArrayList<ItemSettCard> CARDS;

    {
        // Starts empty so the setters can loop over it before reRead has run.
        CARDS = new ArrayList<>();
    }

    public int getParam() {
        return param;
    }

    /**
     * Sets the object value and copies it into every card currently in CARDS; cards added later do
     * not get it.
     */
    public void setParam(int param) {
        this.param = param;
        for(ItemSettCard card:CARDS){
            card.setParam(param);
        }
    }

    public int getStartDate() {
        return startDate;
    }

    public void setStartDate(int startDate) {
        this.startDate = startDate;
        for(ItemSettCard card:CARDS){
            card.setStartDate(startDate);
        }
    }

    public int getFinalDate() {
        return finalDate;
    }

    public void setFinalDate(int finalDate) {
        this.finalDate = finalDate;
        for(ItemSettCard card:CARDS){
            card.setFinalDate(finalDate);
        }
    }

    /**
     * PLACE and POSITION must be set before reRead, because its query and the choice of defaults
     * both read them.
     */
    public static ItemSettCards getForPlace(Context context, int place, int position){
        ItemSettCards ITEM=new ItemSettCards();
        ITEM.OBJ_TYPE=14;
        ITEM.instanceDbSett=dbSett.getIntance(context);
        ITEM.TYPE=2;
        ITEM.PLACE=place;
        ITEM.POSITION=position;
        ITEM.VALUE="";
        ITEM.reRead(context);
        ITEM.setNeedUpdated();
        return ITEM;
    }

    /**
     * Matches rows for this place and position with type 2 whose vehicle is 0 or the current
     * vehicle's ID. CARDS is cleared first, so a null cursor leaves the object with no cards.
     */
    private void reRead(Context context){
        CARDS = new ArrayList<>();

        String SortOption= "_id";
        String FieldOption= "place =?  AND position =?  AND type =? AND (vehicle =? OR vehicle =? ) ";
        String[] ConditionOption=new String[] {String.valueOf(PLACE),String.valueOf(POSITION),String.valueOf(2),"0",String.valueOf(AddData.CURRENT_VEH.ID)};

        Cursor cursor= dbSett.getFilteredSorted(SortOption,FieldOption,ConditionOption);
        if (cursor!=null) {
            int count=cursor.getCount();
            // A new row is added holding the defaults.
            if (count==0) {// no stored setting yet
                initDefaultValue(context);
                add();
            } else {
                cursor.moveToFirst();
                readFull(cursor);
                // A stored row that yields no cards is treated as missing and overwritten with
                // defaults.
                if (isVoid()){
                    initDefaultValue(context);
                    update();
                }
            }
            cursor.close();
        }
    }

    private void initDefaultValue(Context context){
        initDefaultValue(context,false);
    }

    /**
     * With refresh true, or when no preference string is saved, CARDS is rebuilt from the
     * hard-coded defaults for the place. Place 31 uses the home fuel set at position 0 and the
     * stat fuel set otherwise. Other places leave CARDS empty. Without refresh, a saved string is
     * parsed instead.
     */
    public void initDefaultValue(Context context,boolean refresh){
        String valueFromSett = getPreferenceValue(context);
        if (refresh||valueFromSett.length()==0) {
            CARDS = new ArrayList<>();

            if (PLACE==30){
                doDefaultHomeExpCard();
            }

            if (PLACE==31){
                if (POSITION==0){
                    doDefaultHomeFuelCard();
                } else {
                    doDefaultStatFuelCard();
                }
            }

            if (PLACE==114){
                doDefaultStatExpCard();
            }

            if (PLACE==115){
                doDefaultStatFuelCard();
            }
        } else {
            parsePreferenceValue(valueFromSett);
        }
    }

    private void doDefaultStatExpCard(){

        // POSITION indexes AppConst.DEFAULT_PERIOD, so it must be a valid index there.
        param=AppConst.DEFAULT_PERIOD[POSITION];
        int[] types=new int[]{4,2,0};

        for (int i = 0; i<types.length; i++) {
            ItemSettCard CARD = new ItemSettCard();

            CARD.setKind(1);
            CARD.setType(types[i]);
            CARD.setParam(AppConst.DEFAULT_PERIOD[POSITION]);

            CARD.setStartDate(0);
            CARD.setFinalDate(0);

            CARDS.add(CARD);
        }
    }

    private void doDefaultStatFuelCard(){

        // POSITION picks a row of the type table below; only rows 0 and 1 exist.
        param=AppConst.DEFAULT_PERIOD[POSITION];

        // default card types per position
        int[][] type=new int[][]{
                {0,4,8,10,1},
                {21,2,6,11,13,17,19,20,15}
        };

        for (int i=0;i<type[POSITION].length;i++) {
            ItemSettCard CARD = new ItemSettCard();

            CARD.setKind(0);
            CARD.setType(type[POSITION][i]);
            CARD.setParam(AppConst.DEFAULT_PERIOD[POSITION]);

            CARD.setStartDate(0);
            CARD.setFinalDate(0);

            CARDS.add(CARD);
        }
    }

    private void doDefaultHomeExpCard(){

        // Columns are read together, giving five cards of kind, type and param: (1,2,0), (1,0,4),
        // (0,8,0), (0,3,0), (0,10,0). The local param array hides the field, so the object's param
        // is not changed.
        int[] kind=new int[]{1,1,0,0,0};
        int[] type=new int[]{2,0,8,3,10};
        int[] param=new int[]{0,4,0,0,0};

        for (int i = 0; i<kind.length; i++) {
            ItemSettCard CARD = new ItemSettCard();

            CARD.setKind(kind[i]);
            CARD.setType(type[i]);
            CARD.setParam(param[i]);

            CARDS.add(CARD);
        }

    }

    private void doDefaultHomeFuelCard(){

        int[] kind=new int[]{0,0,0,0,0};
        int[] type=new int[]{0,4,8,10,1};

        for (int i = 0; i<kind.length; i++) {
            ItemSettCard CARD = new ItemSettCard();

            CARD.setKind(kind[i]);
            CARD.setType(type[i]);
            CARD.setParam(0);

            CARDS.add(CARD);
        }

    }


    /**
     * Places 30 and 31 use the card format of parseSerializedValue. Places 114 and 115 use
     * "[param,start,final];[kind-type,kind-type,...]". For example, "[3,10,20];[0-4,1-2]" gives
     * param 3, start 10 and final 20, plus two cards, kind 0 type 4 and kind 1 type 2, each
     * carrying 3, 10 and 20.
     */
    private void parsePreferenceValue(String valueFromSett) {
        if ((PLACE==30)||(PLACE==31)){
            parseSerializedValue(valueFromSett);
        }

        if ((PLACE==114)||(PLACE==115)){
            String[] allCards = valueFromSett.split(";");
            param=0;
            startDate=0;
            finalDate=0;

            if (allCards.length>0) {
                String[] setts=allCards[0].replace("[","").replace("]","").split(",");
                if (setts.length>0)param		=Integer.parseInt(setts[0]);
                if (setts.length>1)startDate	=Integer.parseInt(setts[1]);
                if (setts.length>2)finalDate	=Integer.parseInt(setts[2]);
            }

            if (allCards.length>1) {
                String[] cards=allCards[1].replace("[","").replace("]","").split(",");
                CARDS=new ArrayList<>();
                for (String card:cards){
                    if(card.length()>0) {
                        String[] item=card.replace("[","").replace("]","").split("-");
                        ItemSettCard CARD = new ItemSettCard();

                        CARD.setKind(Integer.parseInt(item[0]));
                        CARD.setType(Integer.parseInt(item[1]));
                        CARD.setParam(param);
                        CARD.setStartDate(startDate);
                        CARD.setFinalDate(finalDate);

                        // A card that contains() finds already in the list is skipped.
                        if (!CARDS.contains(CARD)) CARDS.add(CARD);
                    }
                }
            }
        }
    }

    /**
     * Stat places add "_" and POSITION to the key, so each position has its own string. Any other
     * place returns "", which leads to the defaults.
     */
    private String getPreferenceValue(Context context){
        SharedPreferences ME = PreferenceManager.getDefaultSharedPreferences(context);
        String value="";
        if (PLACE==30) {
            value =ME.getString(context.getString(R.string.sett_home_exp_card), "");
        }
        if (PLACE==31) {
            value =ME.getString(context.getString(R.string.sett_home_fuel_card), "");
        }
        if (PLACE==114) value = ME.getString(context.getString(R.string.sett_stat_exp_card)+"_"+String.valueOf(POSITION), "");
        if (PLACE==115) value = ME.getString(context.getString(R.string.sett_stat_fuel_card)+"_"+String.valueOf(POSITION), "");
        return value;
    }


    private boolean isVoid(){
        return CARDS.size()==0;
    }

    @Override
    void parseSerializedValue(String value) {
        if (value.length()!=0) {
            String[] allCards = value.split(";");
            for (String card:allCards){
                String[] setts=card.replace("[","").replace("]","").split(",");
                ItemSettCard CARD = new ItemSettCard();

                if (setts.length>0)CARD.setKind(Integer.parseInt(setts[0]));
                if (setts.length>1)CARD.setType(Integer.parseInt(setts[1]));
                if (setts.length>2)CARD.setParam(Integer.parseInt(setts[2]));
                if (setts.length>3)CARD.setStartDate(Integer.parseInt(setts[3]));
                if (setts.length>4)CARD.setFinalDate(Integer.parseInt(setts[4]));

                param=CARD.getParam();
                startDate=CARD.getStartDate();
                finalDate=CARD.getFinalDate();

                if (!CARDS.contains(CARD)) CARDS.add(CARD);
            }
        }
    }

    @Override
    String getSerializedValue() {
        String line="";
        for (ItemSettCard card:CARDS){
                line=line+"["+String.valueOf(card.getKind())+","+String.valueOf(card.getType())+","+String.valueOf(card.getParam())+","+String.valueOf(card.getStartDate())+","+String.valueOf(card.getFinalDate())+"];";
        }
        return line;
    }

    @Override
    String getExportHeader() {
        return "page_cards info";
    }


}
