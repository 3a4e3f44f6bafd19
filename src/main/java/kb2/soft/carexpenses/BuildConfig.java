package kb2.soft.carexpenses;

/**
 * Automatically generated file. Do not modify!
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "kb2.soft.fuelmanager";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "fmlite";
  public static final int VERSION_CODE = 3096;
  public static final String VERSION_NAME = "30.96";
  public static final String EVENT_PREFIX = "r_";
  public static final String appKey = "YOUR_APP_KEY";
  public static final String appSecret = "YOUR_APP_SECRET";
  public static final String IAP_PRO_1 = "fuel_manager_pro_unlock";
  public static final String IAP_PRO_2 = "fuel_manager_pro_unlock_2";
  public static final String IAP_PRO_3 = "fuel_manager_pro_unlock_3";
  public static final String IAP_PRO_TEST = "fuel_manager_pro_unlock_test";
  public static final boolean debugBuild = false;
  public static final boolean exp = false;
  public static final boolean fmp = false;
  public static final boolean rustore = false;
}
