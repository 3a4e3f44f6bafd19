/*
 * Holds one vehicle record in public fields and moves it between a database cursor, the shared
 * AddData.db helper and a tab-separated text export and import. read fills the fields by fixed
 * column position, then prepareDateFields builds the calendars and exist flags, checkFields clamps
 * a few values, and readImage attaches the stored image. add and update run checkFields and
 * prepareFields first, which turn the calendars back into integer dates before writing.
 * readInfoFromExp and readInfoFromFuel collect first and last mileage and dates into the INFO_
 * fields, and calcInfo then overrides them with buy and sell values, so the readers must run
 * before calcInfo.
 */
package kb2.soft.carexpenses.obj;

import android.content.Context;
import android.database.Cursor;

import java.util.Calendar;

import kb2.soft.carexpenses.R;
import kb2.soft.carexpenses.common.AddData;
import kb2.soft.carexpenses.tool.UtilCalendar;
import kb2.soft.carexpenses.tool.UtilString;

public class ItemVeh extends Item {

  public int ID = 0;
  /**
   * Set only by parse from the "_id" column, so an imported row never overwrites ID.
   */
  public int IMPORT_ID = 0;
  public String NAME = "";
  public String COMMENT = "";
  public int AVATAR = 0;
  public int MIL_UNIT = 0;
  public int VOL_UNIT = 0;
  public int VOLMIL_UNIT = 0;
  public String CURRENCY = "";
  public int ORDER_CURRENCY = 0;
  public int CALC_METHOD = 0;
  public int MILADD_METHOD = 0;
  public int TANK_COUNT = 0;
  public float TANK_0_VOLUME = 50f;
  public float TANK_0_VOLUME_REST = 5f;
  public float TANK_1_VOLUME = 50f;
  public float TANK_1_VOLUME_REST = 5f;
  public int SELL_DATE = 0;
  public int BUY_DATE = 0;
  public float SELL_PRICE = 0f;
  public float BUY_PRICE = 0f;
  public int SELL_MILEAGE = 0;
  public int BUY_MILEAGE = 0;
  public String MANUFACTURER = "";
  public String MODEL = "";
  public String MODIFICATION = "";
  public String EQUIPMENT = "";
  public int BIRTHDAY = 0;
  public String VIN = "";
  public int BODY = 0;
  public int COLOR = 0;
  public int ENGINE_VOLUME = 2000;//default 2.0l
  public int ENGINE_TYPE = 0;
  public int TM_TYPE = 0;
  /**
   * checkFields resets this to 1 whenever it falls outside the range above 0 and up to 2.
   */
  public float MIL_COEF = 1f;
  public int TIRE_W_DEF = 185;
  public int TIRE_H_DEF = 55;
  public int TIRE_R_DEF = 15;
  public int TIRE_W_SET = 185;
  public int TIRE_H_SET = 55;
  public int TIRE_R_SET = 15;
  /**
   * A=0, B=1 and C=0 together mean no conversion; any other combination makes
   * haveAdditionalSettings true and switches on the mileage conversion in getMileageToSave and
   * getMileageEntered.
   */
  public int MILEAGE_COEF_A = 0;
  public float MILEAGE_COEF_B = 1f;
  public int MILEAGE_COEF_C = 0;
  public float OIL_CAPACITY = 0.0f;
  public String OIL_TYPE = "";
  public String KEY_CODE = "";
  public String MMS_CODE = "";
  public float TIRE_PRESSURE_BEFORE = 0f;
  public float TIRE_PRESSURE_BEHIND = 0f;
  /**
   * Default 1, but prepareFields and prepareDateFields force it to 0 whenever BUY_DATE_EXIST is
   * false; SELL_CALC follows SELL_DATE_EXIST the same way.
   */
  public int BUY_CALC = 1;
  public int SELL_CALC = 1;
  public int LAST_MILEAGE = 0;
  public int LAST_DATE = 0;

  /**
   * Editable mirrors of the integer dates; prepareFields copies each back only while its matching
   * _EXIST flag is true, otherwise the stored date becomes 0.
   */
  public Calendar SELL_DATE_CALENDAR;
  public Calendar BUY_DATE_CALENDAR;
  public Calendar BIRTHDAY_CALENDAR;
  public Calendar LAST_DATE_CALENDAR;

  /**
   * Set by prepareDateFields from the integer dates, and read by prepareFields to decide whether a
   * calendar is saved.
   */
  public boolean BIRTHDAY_EXIST = false;
  public boolean SELL_DATE_EXIST = false;
  public boolean BUY_DATE_EXIST = false;
  public boolean LAST_DATE_EXIST = false;

  public ItemImage IMAGE = new ItemImage();
  public int COUNT_EXP = 0;
  public int COUNT_FUEL = 0;

  public boolean ADD_NO_EDIT = true;

  /**
   * -1 means no nonzero mileage seen yet, so the first record found always replaces it.
   */
  public int INFO_FIRST_MILEAGE = -1;
  public int INFO_LAST_MILEAGE = 0;
  public int INFO_TOTAL_MILEAGE = 0;
  /**
   * 0 means no date seen yet; the first record's date replaces it.
   */
  public int INFO_FIRST_DATE = 0;
  public int INFO_LAST_DATE = 0;
  public int INFO_TOTAL_DATE = 0;

  public int IMPORT_FUEL_CNT = 0;
  public int IMPORT_EXP_CNT = 0;
  public int IMPORT_PAT_CNT = 0;
  public int IMPORT_PART_CNT = 0;
  public int IMPORT_NOTE_CNT = 0;
  public int IMPORT_NOTIFY_CNT = 0;

  /**
   * Calendars start at the current time so editors always have a value, even when no date is
   * stored.
   */
  public ItemVeh() {
    SELL_DATE_CALENDAR = Calendar.getInstance();
    BUY_DATE_CALENDAR = Calendar.getInstance();
    BIRTHDAY_CALENDAR = Calendar.getInstance();
    LAST_DATE_CALENDAR = Calendar.getInstance();
  }

  /**
   * Fills localized defaults for a new vehicle; ORDER_CURRENCY comes from a string resource and
   * Integer.parseInt throws NumberFormatException if that text is not a whole number.
   */
  public ItemVeh( Context ctx ) {
    NAME = (String) ctx.getResources().getText( R.string.veh_restored_title );
    COMMENT = (String) ctx.getResources().getText( R.string.veh_restored_subtitle );
    CURRENCY = ctx.getResources().getString( R.string.veh_currency_def );
    ORDER_CURRENCY = Integer.parseInt( ctx.getResources().getString( R.string.veh_currency_order_def ) );
    SELL_DATE_CALENDAR = Calendar.getInstance();
    BUY_DATE_CALENDAR = Calendar.getInstance();
    BIRTHDAY_CALENDAR = Calendar.getInstance();
    LAST_DATE_CALENDAR = Calendar.getInstance();
  }

  /**
   * Resets only the name, comment, currency, currency order and the four calendars; every other
   * field keeps its current value.
   */
  public void clear( Context ctx ) {
    NAME = (String) ctx.getResources().getText( R.string.veh_restored_title );
    COMMENT = (String) ctx.getResources().getText( R.string.veh_restored_subtitle );
    CURRENCY = ctx.getResources().getString( R.string.veh_currency_def );
    ORDER_CURRENCY = Integer.parseInt( ctx.getResources().getString( R.string.veh_currency_order_def ) );
    SELL_DATE_CALENDAR = Calendar.getInstance();
    BUY_DATE_CALENDAR = Calendar.getInstance();
    BIRTHDAY_CALENDAR = Calendar.getInstance();
    LAST_DATE_CALENDAR = Calendar.getInstance();
  }

  /**
   * Expects a cursor already positioned on a row with the id in column 0 and the name in column 1.
   * A null or empty cursor leaves ID and NAME untouched, though the changed flag is still cleared.
   */
  public void readSimple( Cursor cursor ) {
    setNotChanged();
    if ( cursor != null && cursor.getCount() > 0 ) {
      int i = 0;
      ID = cursor.getInt( i++ );
      NAME = cursor.getString( i++ );
    }
  }

  /**
   * ID must already be set. The database stays open through read because readImage uses AddData.db
   * without opening it, so closeDB must stay after read.
   */
  public void loadAllFields() {
    AddData.openDB();
    Cursor cursor = AddData.db.getVeh( ID );
    cursor.moveToFirst();
    read( cursor );
    cursor.close();
    AddData.closeDB();
  }

  /**
   * The cursor must be positioned on a row whose columns follow exactly this order; a new column
   * needs the same position here, in the addVeh and updateVeh argument lists, in getFields and in
   * parse. checkFields and readImage run even when the cursor is null or empty.
   */
  public void read( Cursor cursor ) {
    setNotChanged();
    if ( cursor != null && cursor.getCount() > 0 ) {
      int i = 0;
      ID = cursor.getInt( i++ );
      NAME = cursor.getString( i++ );
      COMMENT = cursor.getString( i++ );
      AVATAR = cursor.getInt( i++ );
      MIL_UNIT = cursor.getInt( i++ );
      VOL_UNIT = cursor.getInt( i++ );
      VOLMIL_UNIT = cursor.getInt( i++ );
      CURRENCY = cursor.getString( i++ );
      ORDER_CURRENCY = cursor.getInt( i++ );
      CALC_METHOD = cursor.getInt( i++ );
      MILADD_METHOD = cursor.getInt( i++ );
      TANK_COUNT = cursor.getInt( i++ );
      TANK_0_VOLUME = cursor.getFloat( i++ );
      TANK_0_VOLUME_REST = cursor.getFloat( i++ );
      TANK_1_VOLUME = cursor.getFloat( i++ );
      TANK_1_VOLUME_REST = cursor.getFloat( i++ );
      SELL_DATE = cursor.getInt( i++ );
      BUY_DATE = cursor.getInt( i++ );
      SELL_PRICE = cursor.getFloat( i++ );
      BUY_PRICE = cursor.getFloat( i++ );
      SELL_MILEAGE = cursor.getInt( i++ );
      BUY_MILEAGE = cursor.getInt( i++ );
      MANUFACTURER = cursor.getString( i++ );
      MODEL = cursor.getString( i++ );
      MODIFICATION = cursor.getString( i++ );
      EQUIPMENT = cursor.getString( i++ );
      BIRTHDAY = cursor.getInt( i++ );
      VIN = cursor.getString( i++ );
      BODY = cursor.getInt( i++ );
      COLOR = cursor.getInt( i++ );
      ENGINE_VOLUME = cursor.getInt( i++ );
      ENGINE_TYPE = cursor.getInt( i++ );
      TM_TYPE = cursor.getInt( i++ );
      MIL_COEF = cursor.getFloat( i++ );
      TIRE_W_DEF = cursor.getInt( i++ );
      TIRE_H_DEF = cursor.getInt( i++ );
      TIRE_R_DEF = cursor.getInt( i++ );
      TIRE_W_SET = cursor.getInt( i++ );
      TIRE_H_SET = cursor.getInt( i++ );
      TIRE_R_SET = cursor.getInt( i++ );
      MILEAGE_COEF_A = cursor.getInt( i++ );
      MILEAGE_COEF_B = cursor.getFloat( i++ );
      MILEAGE_COEF_C = cursor.getInt( i++ );
      OIL_CAPACITY = cursor.getFloat( i++ );
      OIL_TYPE = cursor.getString( i++ );
      KEY_CODE = cursor.getString( i++ );
      MMS_CODE = cursor.getString( i++ );
      TIRE_PRESSURE_BEFORE = cursor.getFloat( i++ );
      TIRE_PRESSURE_BEHIND = cursor.getFloat( i++ );
      BUY_CALC = cursor.getInt( i++ );
      SELL_CALC = cursor.getInt( i++ );
      LAST_MILEAGE = cursor.getInt( i++ );
      LAST_DATE = cursor.getInt( i++ );

      // Runs only after real values are loaded, so the exist flags and calendars reflect the
      // stored dates.
      prepareDateFields();
    }
    // Applied after loading so a blank name or an out-of-range coefficient from the database is
    // corrected before use.
    checkFields();
    readImage();
  }

  /**
   * Replaces IMAGE with a fresh object and looks up the image stored for this ID under object type
   * 1, the same type add and update write. With no row found, IMAGE stays at its defaults. The
   * caller must have the database open.
   */
  private void readImage() {
    IMAGE = new ItemImage();
    Cursor cursor1 = AddData.db.getImageForObject( ID, 1 );
    if ( cursor1 != null && cursor1.getCount() != 0 ) {
      cursor1.moveToFirst();
      IMAGE.read( cursor1, true );
    }
    if ( cursor1 != null )
      cursor1.close();
  }

  /**
   * Example: MIL_COEF 2.5 or 0 becomes 1 while 1.5 stays; a name of only spaces becomes "Car";
   * TANK_COUNT 3 becomes 1, while values below 1 pass through unchanged.
   */
  private void checkFields() {
    if ( MIL_COEF <= 0f || MIL_COEF > 2f)
      MIL_COEF = 1f;

    if (NAME.trim().length() == 0)
      NAME = "Car";//must have a name

    if (TANK_COUNT >=1)
      TANK_COUNT = 1;
  }

  /**
   * Reverse of prepareDateFields: each integer date is rebuilt from its calendar when its flag is
   * set, otherwise it is written as 0.
   */
  private void prepareFields() {
    BIRTHDAY = BIRTHDAY_EXIST ? UtilCalendar.getDate( BIRTHDAY_CALENDAR ) : 0;
    BUY_DATE = BUY_DATE_EXIST ? UtilCalendar.getDate( BUY_DATE_CALENDAR ) : 0;
    SELL_DATE = SELL_DATE_EXIST ? UtilCalendar.getDate( SELL_DATE_CALENDAR ) : 0;
    LAST_DATE = LAST_DATE_EXIST ? UtilCalendar.getDate( LAST_DATE_CALENDAR ) : 0;

    BUY_CALC = BUY_DATE_EXIST ? BUY_CALC : 0;
    SELL_CALC = SELL_DATE_EXIST ? SELL_CALC : 0;
  }

  /**
   * A date counts as present only when its integer is above the threshold; birthdays use a lower
   * threshold than the buy, sell and last dates. A stored 0 gives false and a calendar set to now.
   */
  public void prepareDateFields() {
    BIRTHDAY_EXIST = BIRTHDAY > 19500000;
    BUY_DATE_EXIST = BUY_DATE > 19900000;
    SELL_DATE_EXIST = SELL_DATE > 19900000;
    LAST_DATE_EXIST = LAST_DATE > 19900000;

    BIRTHDAY_CALENDAR = BIRTHDAY_EXIST ? UtilCalendar.getDate( BIRTHDAY ) : Calendar.getInstance();
    BUY_DATE_CALENDAR = BUY_DATE_EXIST ? UtilCalendar.getDate( BUY_DATE ) : Calendar.getInstance();
    SELL_DATE_CALENDAR = SELL_DATE_EXIST ? UtilCalendar.getDate( SELL_DATE ) : Calendar.getInstance();
    LAST_DATE_CALENDAR = LAST_DATE_EXIST ? UtilCalendar.getDate( LAST_DATE ) : Calendar.getInstance();

    BUY_CALC = BUY_DATE_EXIST ? BUY_CALC : 0;
    SELL_CALC = SELL_DATE_EXIST ? SELL_CALC : 0;
  }

  /**
   * Walks this vehicle's expense rows sorted by date and mileage. The INFO_ fields are not reset
   * first, so values from an earlier call carry over. Zero mileages are skipped for the first
   * mileage, so mileages 0, 1200 and 900 give first 900 and last 1200. The caller must have the
   * database open.
   */
  public void readInfoFromExp() {
    ItemExp EXP = null;
    String Sort = "date,mileage";
    String Field = "vehicle=?";
    String Condition = String.valueOf( ID );
    Cursor cursor1 = AddData.db.getExpFilteredSorted( Sort, Field, Condition );
    if ( cursor1 != null) {
      cursor1.moveToFirst();
      COUNT_EXP = cursor1.getCount();
      // Runs once per row, advancing the cursor at the end of each pass; with no rows the loop
      // body never runs and the INFO_ fields keep their values.
      for ( int j = 1; j < COUNT_EXP + 1; j++ ) {
        EXP = new ItemExp();
        EXP.read( cursor1, false );
        if ( ( INFO_FIRST_MILEAGE > EXP.MILEAGE || INFO_FIRST_MILEAGE == -1 ) && EXP.MILEAGE != 0 )
          INFO_FIRST_MILEAGE = EXP.MILEAGE;
        if ( INFO_LAST_MILEAGE < EXP.MILEAGE )
          INFO_LAST_MILEAGE = EXP.MILEAGE;

        if ( INFO_FIRST_DATE > EXP.DATE || INFO_FIRST_DATE == 0 )
          INFO_FIRST_DATE = EXP.DATE;
        if ( INFO_LAST_DATE < EXP.DATE )
          INFO_LAST_DATE = EXP.DATE;

        cursor1.moveToNext();
      }
      cursor1.close();
    }
  }

  /**
   * Same walk over fuel rows. It resets INFO_FIRST_MILEAGE to -1 before the loop but keeps the
   * last mileage and both dates, so after readInfoFromExp those three cover both sources while the
   * first mileage comes from fuel rows only.
   */
  public void readInfoFromFuel() {
    ItemFuel FUEL = null;
    String Sort = "date,mileage";
    String Field = "vehicle=?";
    String Condition = String.valueOf( ID );
    Cursor cursor1 = AddData.db.getFuelFilteredSorted( Sort, Field, Condition );
    if ( cursor1 != null) {
      cursor1.moveToFirst();
      COUNT_FUEL = cursor1.getCount();
      INFO_FIRST_MILEAGE = -1;
      for ( int j = 1; j < COUNT_FUEL + 1; j++ ) {
        FUEL = new ItemFuel();
        FUEL.read( cursor1 );
        if ( ( INFO_FIRST_MILEAGE > FUEL.MILEAGE || INFO_FIRST_MILEAGE == -1 ) && FUEL.MILEAGE != 0 )
          INFO_FIRST_MILEAGE = FUEL.MILEAGE;
        if ( INFO_LAST_MILEAGE < FUEL.MILEAGE )
          INFO_LAST_MILEAGE = FUEL.MILEAGE;

        if ( INFO_FIRST_DATE > FUEL.DATE || INFO_FIRST_DATE == 0 )
          INFO_FIRST_DATE = FUEL.DATE;
        if ( INFO_LAST_DATE < FUEL.DATE )
          INFO_LAST_DATE = FUEL.DATE;

        cursor1.moveToNext();
      }
      cursor1.close();
    }
  }


  /**
   * Buy and sell values, when set, replace the ranges found in the records. Example: records give
   * first 1000 and last 5000; with BUY_MILEAGE 800 the total is 5000 - 800 = 4200. With last
   * mileage 0 the total is 0.
   */
  public void calcInfo() {
    if ( SELL_MILEAGE > 0 )
      INFO_LAST_MILEAGE = SELL_MILEAGE;
    if ( BUY_MILEAGE > 0 )
      INFO_FIRST_MILEAGE = BUY_MILEAGE;

    if ( SELL_DATE > 0 )
      INFO_LAST_DATE = SELL_DATE;
    if ( BUY_DATE > 0 )
      INFO_FIRST_DATE = BUY_DATE;

    INFO_TOTAL_MILEAGE = INFO_LAST_MILEAGE > 0 ? INFO_LAST_MILEAGE - INFO_FIRST_MILEAGE : 0;
    INFO_TOTAL_DATE = UtilCalendar.CalcDayDiff( INFO_FIRST_DATE, INFO_LAST_DATE );
  }


  /**
   * Validates and writes the calendars back into integer dates before the insert. getLastId must
   * run after closeDB and before the image is added, because the image row stores the new vehicle
   * ID as its owner.
   */
  public void add() {
    checkFields();
    prepareFields();

    AddData.openDB();
    AddData.db.addVeh( NAME, COMMENT, AVATAR, MIL_UNIT, VOL_UNIT, VOLMIL_UNIT, CURRENCY, ORDER_CURRENCY, CALC_METHOD, MILADD_METHOD, TANK_COUNT, TANK_0_VOLUME, TANK_0_VOLUME_REST,
        TANK_1_VOLUME, TANK_1_VOLUME_REST, SELL_DATE, BUY_DATE, SELL_PRICE, BUY_PRICE, SELL_MILEAGE, BUY_MILEAGE, MANUFACTURER, MODEL, MODIFICATION, EQUIPMENT,
        BIRTHDAY, VIN, BODY, COLOR, ENGINE_VOLUME, ENGINE_TYPE, TM_TYPE, MIL_COEF, TIRE_W_DEF, TIRE_H_DEF, TIRE_R_DEF, TIRE_W_SET ,TIRE_H_SET, TIRE_R_SET,
        MILEAGE_COEF_A, MILEAGE_COEF_B, MILEAGE_COEF_C, OIL_CAPACITY, OIL_TYPE, KEY_CODE, MMS_CODE, TIRE_PRESSURE_BEFORE, TIRE_PRESSURE_BEHIND, BUY_CALC, SELL_CALC, LAST_MILEAGE, LAST_DATE );

    AddData.closeDB();
    getLastId();

    if ( IMAGE.EXIST ) {
      IMAGE.ID_OBJECT = ID;
      IMAGE.TYPE_OBJECT = 1;
      IMAGE.add();
      IMAGE.getLastId();
    }
  }

  /**
   * An image that already has a row is deleted and re-added with EXIST forced true, so it is
   * rewritten under the current ID with type 1. The image is written before the vehicle row is
   * updated.
   */
  public void update() {
    checkFields();
    prepareFields();

    if ( IMAGE.ID != 0 ) {
      IMAGE.delete();
      IMAGE.EXIST = true;
    }
    if ( IMAGE.EXIST ) {
      IMAGE.ID_OBJECT = ID;
      IMAGE.TYPE_OBJECT = 1;
      IMAGE.add();
      IMAGE.getLastId();
    }
    AddData.openDB();
    AddData.db.updateVeh( ID, NAME, COMMENT, AVATAR, MIL_UNIT, VOL_UNIT, VOLMIL_UNIT, CURRENCY, ORDER_CURRENCY, CALC_METHOD, MILADD_METHOD, TANK_COUNT, TANK_0_VOLUME, TANK_0_VOLUME_REST,
        TANK_1_VOLUME, TANK_1_VOLUME_REST, SELL_DATE, BUY_DATE, SELL_PRICE, BUY_PRICE, SELL_MILEAGE, BUY_MILEAGE, MANUFACTURER, MODEL, MODIFICATION, EQUIPMENT,
        BIRTHDAY, VIN, BODY, COLOR, ENGINE_VOLUME, ENGINE_TYPE, TM_TYPE, MIL_COEF, TIRE_W_DEF, TIRE_H_DEF, TIRE_R_DEF, TIRE_W_SET ,TIRE_H_SET, TIRE_R_SET,
        MILEAGE_COEF_A, MILEAGE_COEF_B, MILEAGE_COEF_C, OIL_CAPACITY, OIL_TYPE, KEY_CODE, MMS_CODE, TIRE_PRESSURE_BEFORE, TIRE_PRESSURE_BEHIND, BUY_CALC, SELL_CALC, LAST_MILEAGE, LAST_DATE );
    AddData.closeDB();
  }

  /**
   * The image is removed first, then every fuel row for this vehicle, then the vehicle row itself.
   */
  public void delete() {
    if ( IMAGE.ID != 0 )
      IMAGE.delete();
    AddData.openDB();
    //Delete related fuel records
    AddData.db.delFuelAll( "vehicle=?", String.valueOf( ID ) );
    //Delete vehicle
    AddData.db.delVeh( ID );
    AddData.closeDB();
  }

  /**
   * Reads column 0 of the last-id query as text and parses it; a non-numeric value throws
   * NumberFormatException. The database is opened and closed here, so callers must not hold it
   * open expecting it to stay open.
   */
  public void getLastId() {
    AddData.openDB();
    Cursor cursor = AddData.db.getVehLastId();
    if ( cursor != null ) {
      cursor.moveToFirst();
      ID = Integer.valueOf( cursor.getString( 0 ) );
      cursor.close();
    }
    AddData.closeDB();
  }

  /**
   * True as soon as any coefficient differs from its default of 0, 1 or 0.
   */
  public boolean haveAdditionalSettings() {
    return MILEAGE_COEF_A != 0 || MILEAGE_COEF_B != 1f || MILEAGE_COEF_C != 0;
  }

  /**
   * Example with A=100, B=1.5 and C=20: entered 1100 gives (1100 - 100) * 1.5 + 20 = 1520. An
   * entered 0 is returned unchanged, so an empty mileage stays empty.
   */
  public int getMileageToSave( int entered_mileage ) {
    //Coef is set in vehicle?
    if ( haveAdditionalSettings() && entered_mileage != 0 )
      return Math.round( ( entered_mileage - MILEAGE_COEF_A ) * MILEAGE_COEF_B + MILEAGE_COEF_C );
    else
      return entered_mileage;
  }

  /**
   * Inverse of getMileageToSave: saved 1520 with the same coefficients gives (1520 - 20) / 1.5 +
   * 100 = 1100. The B != 0 check keeps the division defined, and a saved 0 stays 0.
   */
  public int getMileageEntered( int saved_mileage ) {
    if ( haveAdditionalSettings() && saved_mileage != 0 && MILEAGE_COEF_B != 0 )
      return Math.round( ( saved_mileage - MILEAGE_COEF_C) / MILEAGE_COEF_B + MILEAGE_COEF_A );
    else
      return saved_mileage;
  }

  /**
   * With heading true this builds the "### vehicle info" line and the column names; with false it
   * builds the matching values in the same order, so both calls must list fields identically. The
   * last column goes through getFieldLast. A blank NAME is filled with the localized title only
   * when writing values.
   */
  public StringBuilder getFields( Context ctx, boolean heading ) {
    if ( ! heading && NAME.trim().length() == 0 )
      NAME = ctx.getResources().getString( R.string.veh_restored_title );

    StringBuilder EXPORT = new StringBuilder( ( heading ? "### vehicle info\r\n" : "" )
        + UtilString.getField("_id", ID, heading)
        + UtilString.getField("name                ", NAME, heading)
        + UtilString.getField("comment                       ", COMMENT, heading)
        + UtilString.getField("mil_unit", MIL_UNIT, heading)
        + UtilString.getField("vol_unit", VOL_UNIT, heading)
        + UtilString.getField("volmil_unit", VOLMIL_UNIT, heading)
        + UtilString.getField("currency", CURRENCY, heading)
        + UtilString.getField("order_currency", ORDER_CURRENCY, heading)
        + UtilString.getField("miladd_method", MILADD_METHOD, heading)
        + UtilString.getField("tank_count", TANK_COUNT, heading)
        + UtilString.getField("tank_volume", TANK_0_VOLUME, heading)
        + UtilString.getField("tank_volume_rest", TANK_0_VOLUME_REST, heading)
        + UtilString.getField("tank_volume_1", TANK_1_VOLUME, heading)
        + UtilString.getField("tank_volume_rest_1", TANK_1_VOLUME_REST, heading)
        + UtilString.getField("sell_date", SELL_DATE, heading)
        + UtilString.getField("buy_date", BUY_DATE, heading)
        + UtilString.getField("sell_price  ", SELL_PRICE, heading)
        + UtilString.getField("buy_price  ", BUY_PRICE, heading)
        + UtilString.getField("sell_mileage", SELL_MILEAGE, heading)
        + UtilString.getField("buy_mileage", BUY_MILEAGE, heading)
        + UtilString.getField("veh_manufacturer", MANUFACTURER, heading)
        + UtilString.getField("veh_model         ", MODEL, heading)
        + UtilString.getField("veh_modification", MODIFICATION, heading)
        + UtilString.getField("veh_equipment", EQUIPMENT, heading)
        + UtilString.getField("veh_birthday", BIRTHDAY, heading)
        + UtilString.getField("veh_vin           ", VIN, heading)
        + UtilString.getField("key_code           ", KEY_CODE, heading)
        + UtilString.getField("mms_code           ", MMS_CODE, heading)
        + UtilString.getField("veh_body", BODY, heading)
        + UtilString.getField("veh_color", COLOR, heading)
        + UtilString.getField("engine_volume", ENGINE_VOLUME, heading)
        + UtilString.getField("engine_type", ENGINE_TYPE, heading)
        + UtilString.getField("tm_type", TM_TYPE, heading)
        + UtilString.getField("mil_coef", MIL_COEF, heading)
        + UtilString.getField("w_def", TIRE_W_DEF, heading)
        + UtilString.getField("h_def", TIRE_H_DEF, heading)
        + UtilString.getField("r_def", TIRE_R_DEF, heading)
        + UtilString.getField("w_set", TIRE_W_SET, heading)
        + UtilString.getField("h_set", TIRE_H_SET, heading)
        + UtilString.getField("r_set", TIRE_R_SET, heading)
        + UtilString.getField("coef_a", MILEAGE_COEF_A, heading)
        + UtilString.getField("coef_b", MILEAGE_COEF_B, heading)
        + UtilString.getField("coef_c", MILEAGE_COEF_C, heading)
        + UtilString.getField("oil_capacity", OIL_CAPACITY, heading)
        + UtilString.getField("oil_type", OIL_TYPE, heading)
        + UtilString.getField("tire_pressure_before", TIRE_PRESSURE_BEFORE, heading)
        + UtilString.getField("tire_pressure_behind", TIRE_PRESSURE_BEHIND, heading)
        + UtilString.getField("buy_calc", BUY_CALC, heading)
        + UtilString.getField("sell_calc", SELL_CALC, heading)
        + UtilString.getField("last_mileage", LAST_MILEAGE, heading)
        + UtilString.getFieldLast("last_date", LAST_DATE, heading)
        + "\r\n" );
    return EXPORT;
  }

  /**
   * Header and row are split on tabs and matched by position; header columns beyond the row's
   * length are skipped and unknown names are ignored. Names are trimmed, so padded names from
   * getFields still match. Integer fields use Integer.parseInt directly, which throws
   * NumberFormatException on bad text; float fields first pass through replaceSeparator with the
   * given separator. SUCCESS only shows that both splits produced columns, not that any column
   * matched.
   */
  public boolean parse( String header, String str, String separator ) {
    boolean SUCCESS = false;

    String[] cols = header.split( "\t" );
    String[] cols1 = str.split( "\t" );
    if ( cols.length > 0 && cols1.length > 0 ) {
      for ( int i = 0; i < cols.length; i++ ) {
        if ( i <= ( cols1.length - 1 ) ) {
          String c = cols1[i].trim();
          String col = cols[i].trim();

          // "_id" uses its own if, so the else-if chain below starts fresh and "_id" can never
          // also match another name.
          if ( col.equalsIgnoreCase( "_id" ) ) IMPORT_ID = Integer.parseInt( c );
          if ( col.equalsIgnoreCase( "name" ) ) NAME = c;
          else if ( col.equalsIgnoreCase( "comment" ) ) COMMENT = c;
          else if ( col.equalsIgnoreCase( "mil_unit" ) || col.equalsIgnoreCase( "mileage_unit" ) ) MIL_UNIT = Integer.parseInt( c );
          else if ( col.equalsIgnoreCase( "vol_unit" ) || col.equalsIgnoreCase( "volume_unit" ) ) VOL_UNIT = Integer.parseInt( c );
          else if ( col.equalsIgnoreCase( "volmil_unit" ) ) VOLMIL_UNIT = Integer.parseInt( c );
          else if ( col.equalsIgnoreCase( "currency" ) || col.equalsIgnoreCase( "currency_unit" ) ) CURRENCY = c;
          else if ( col.equalsIgnoreCase( "order_currency" ) || col.equalsIgnoreCase( "currency_order" ) ) ORDER_CURRENCY = Integer.parseInt( c );
          else if ( col.equalsIgnoreCase( "miladd_method" ) || col.equalsIgnoreCase( "mileage_method" ) ) MILADD_METHOD = Integer.parseInt( c );
          else if ( col.equalsIgnoreCase( "tank_count" ) ) TANK_COUNT = Integer.parseInt( UtilString.replaceSeparator( c, separator ) );
          else if ( col.equalsIgnoreCase( "tank_volume" ) ) TANK_0_VOLUME = Float.parseFloat( UtilString.replaceSeparator( c, separator ) );
          else if ( col.equalsIgnoreCase( "tank_volume_rest" ) ) TANK_0_VOLUME_REST = Float.parseFloat( UtilString.replaceSeparator( c, separator ) );
          else if ( col.equalsIgnoreCase( "tank_volume_1" ) ) TANK_1_VOLUME = Float.parseFloat( UtilString.replaceSeparator( c, separator ) );
          else if ( col.equalsIgnoreCase( "tank_volume_rest_1" ) ) TANK_1_VOLUME_REST = Float.parseFloat( UtilString.replaceSeparator( c, separator ) );
          else if ( col.equalsIgnoreCase( "sell_date" ) ) SELL_DATE = Integer.parseInt( c );
          else if ( col.equalsIgnoreCase( "buy_date" ) ) BUY_DATE = Integer.parseInt( c );
          else if ( col.equalsIgnoreCase( "sell_price" ) ) SELL_PRICE = Float.parseFloat( UtilString.replaceSeparator( c, separator ) );
          else if ( col.equalsIgnoreCase( "buy_price" ) ) BUY_PRICE = Float.parseFloat( UtilString.replaceSeparator( c, separator ) );
          else if ( col.equalsIgnoreCase( "sell_mileage" ) ) SELL_MILEAGE = Integer.parseInt( c );
          else if ( col.equalsIgnoreCase( "buy_mileage" ) ) BUY_MILEAGE = Integer.parseInt( c );
          else if ( col.equalsIgnoreCase( "veh_manufacturer" ) ) MANUFACTURER = c;
          else if ( col.equalsIgnoreCase( "veh_model" ) ) MODEL = c;
          else if ( col.equalsIgnoreCase( "veh_modification" ) ) MODIFICATION = c;
          else if ( col.equalsIgnoreCase( "veh_equipment" ) ) EQUIPMENT = c;
          else if ( col.equalsIgnoreCase( "veh_birthday" ) ) BIRTHDAY = Integer.parseInt( c );
          else if ( col.equalsIgnoreCase( "veh_vin" ) ) VIN = c;
          else if ( col.equalsIgnoreCase( "key_code" ) ) KEY_CODE = c;
          else if ( col.equalsIgnoreCase( "mms_code" ) ) MMS_CODE = c;
          else if ( col.equalsIgnoreCase( "veh_body" ) ) BODY = Integer.parseInt( c );
          else if ( col.equalsIgnoreCase( "veh_color" ) ) COLOR = Integer.parseInt( c );
          else if ( col.equalsIgnoreCase( "engine_volume" ) ) ENGINE_VOLUME = Integer.parseInt( c );
          else if ( col.equalsIgnoreCase( "engine_type" ) ) ENGINE_TYPE = Integer.parseInt( c );
          else if ( col.equalsIgnoreCase( "tm_type" ) ) TM_TYPE = Integer.parseInt( c );
          else if ( col.equalsIgnoreCase( "mil_coef" ) ) MIL_COEF = Float.parseFloat( UtilString.replaceSeparator( c, separator ) );
          else if ( col.equalsIgnoreCase( "w_def" ) ) TIRE_W_DEF = Integer.parseInt( c );
          else if ( col.equalsIgnoreCase( "h_def" ) ) TIRE_H_DEF = Integer.parseInt( c );
          else if ( col.equalsIgnoreCase( "r_def" ) ) TIRE_R_DEF = Integer.parseInt( c );
          else if ( col.equalsIgnoreCase( "w_set" ) ) TIRE_W_SET = Integer.parseInt( c );
          else if ( col.equalsIgnoreCase( "h_set" ) ) TIRE_H_SET = Integer.parseInt( c );
          else if ( col.equalsIgnoreCase( "r_set" ) ) TIRE_R_SET = Integer.parseInt( c );
          else if ( col.equalsIgnoreCase( "coef_a" ) ) MILEAGE_COEF_A = Integer.parseInt( c );
          else if ( col.equalsIgnoreCase( "coef_b" ) ) MILEAGE_COEF_B = Float.parseFloat( UtilString.replaceSeparator( c, separator ) );
          else if ( col.equalsIgnoreCase( "coef_c" ) ) MILEAGE_COEF_C = Integer.parseInt( c );
          else if ( col.equalsIgnoreCase( "coef_a" ) ) MILEAGE_COEF_A = Integer.parseInt( c );
          else if ( col.equalsIgnoreCase( "coef_b" ) ) MILEAGE_COEF_B = Float.parseFloat( UtilString.replaceSeparator( c, separator ) );
          else if ( col.equalsIgnoreCase( "coef_c" ) ) MILEAGE_COEF_C = Integer.parseInt( c );
          else if ( col.equalsIgnoreCase( "oil_capacity" ) ) OIL_CAPACITY = Float.parseFloat( UtilString.replaceSeparator( c, separator ) );
          else if ( col.equalsIgnoreCase( "oil_type" ) ) OIL_TYPE = c;
          else if ( col.equalsIgnoreCase( "tire_pressure_before" ) ) TIRE_PRESSURE_BEFORE = Float.parseFloat( UtilString.replaceSeparator( c, separator ) );
          else if ( col.equalsIgnoreCase( "tire_pressure_behind" ) ) TIRE_PRESSURE_BEHIND = Float.parseFloat( UtilString.replaceSeparator( c, separator ) );
          else if ( col.equalsIgnoreCase( "buy_calc" ) ) BUY_CALC = Integer.parseInt(c);
          else if ( col.equalsIgnoreCase( "sell_calc" ) ) SELL_CALC = Integer.parseInt(c);
          else if ( col.equalsIgnoreCase( "last_mileage" ) ) LAST_MILEAGE = Integer.parseInt(c);
          else if ( col.equalsIgnoreCase( "last_date" ) ) LAST_DATE = Integer.parseInt(c);

        }
      }
      // Reached once the loop finishes, even when no column name matched.
      SUCCESS = true;
    }
    return SUCCESS;
  }

}
