package kb2.soft.fuelmanager;

/**
 * Process-wide settings and UI state kept in static fields; nothing in this class saves them.
 * selected_vehicle holds a vehicle's id, and AddData uses it to filter fuel delete-all.
 * selected_vehicle_position holds the vehicle's place in the list. After vehicle changes AddData
 * sets this position 1-based to the row count, and the widget prefill uses it as the default
 * vehicle. A miladd_method above 0 makes AddData.ClearAction turn mil_add on. ClearAction does not
 * read tank_volume or tank_volume_rest; it uses its own defaults of 50 and 10.
 */
public class AppSett {

    /**
     * Value of the choosen language.
     */
	static int lang;

	/**
	 * PRO version limitation.
	 */
	static boolean pro = false;
	
	/**
	 * EXP version limitation.
	 */
	static boolean exp = false;


    /**
     * Value has true, if this session app start is first.
     */
    static boolean first_start = true;

    /**
     * Switcher for show dialog exiting from app.
     */
    static boolean show_dlg_exit_app = true;

    /**
     * Switcher for show dialog select type of adding data.
     */
    static boolean show_dlg_type_add = true;

    /**
     * Value to store last run version number. Used for show new version info.
     */
    static String last_version = "0";

	static String current_version;

    /**
     * Value to store data about first run. Used for show new version info.
     */
    static String first_run = "true";

    /**
     * Value to store data restore by running. Used for show new version info.
     */
    static String read_old_data = "true";

    /**
     * Value has a string of setting add_volumecost_val;
     */
    static String add_edit_volumecost = "";

    /**
     * Setting: date format.
     */
    static int date_format;

    /**
     * Setting: date separator.
     */
    static String date_separator;

    /**
     * Setting: rounding dot value in mileage values.
     */
    static int mileage_round;

    /**
     * Setting: rounding dot value in money values.
     */
    static int money_round;

    /**
     * Setting: separator of thousands.
     */
    static String digit_thou;

    /**
     * Setting: separator of digits.
     */
    static String digit_separator;

    /**
     * Setting: rounding value of consumption.
     */
    static int digit_round;

    /**
     * Setting: unit of lenght (mileage).
     */
    static String unit_mileage;

    /**
     * Setting: unit of volume.
     */
    static String unit_volume;

    /**
     * Setting: unit of vol/mil ratio.
     */
    static String unit_consumption;

    /**
     * Setting: choosen value of spinner mileage unit.
     */
    static int choosen_unit_mileage;

    /**
     * Setting: choosen value of spinner volume unit.
     */
    static int choosen_unit_volume;

    /**
     * Setting: choosen value of spinner consumption unit.
     */
    static int choosen_unit_consumption;

    /**
     * Setting: currency symbol.
     */
    static String unit_currency;

    /**
     * Setting: currency symbol order.
     */
    static int choosen_currency_order;

    /**
     * Setting: unit of standing day (volume/day).
     */
    static String unit_volday;

    /**
     * Setting: unit of standing day (mileage/day).
     */
    static String unit_milday;

    /**
     * Setting: unit of vol/cost ratio.
     */
    static String unit_volcost;

    /**
     * Setting: unit of cost/mil ratio.
     */
    static String unit_costmil;

    /**
     * Setting: calculation method.
     */
    static int calc_method;

    /**
     * Setting: input typical volumes value of fuel tank.
     */
    static int tank_volume;

    /**
     * Setting: input typical value of volume rest (fuel in tank before refill).
     */
    static int tank_volume_rest;

    /**
     * Setting: round value of calculate formulas.
     */
    static int calc_rest_period;

    /**
     * Setting: round value of cost per mile.
     */
    static int calc_costmil;

    /**
     * Setting: method of mileage add.
     */
    static int miladd_method;
	
    /**
     * Value has a last selected page in main activity.
     */
	public static int selected_page = 5;

    /**
     * Value has a last selected graph page in fuel graph fragment.
     */
	public static int selected_graph = 0;

    /**
     * Value has a last selected stat fuel page in fuel statistic fragment.
     */
	public static int selected_stat_fuel = 0;

    /**
     * Current position of selected vehicle in list.
     */
	public static int selected_vehicle_position = 0;
	
    /**
     * Previos selected vehicle position in list.
     */
	public static int selected_vehicle_position_previos = 0;
	
    /**
     * Current of selected vehicle in list.
     */
	public static int selected_vehicle = 0;

    /**
     * Name of current vehicle.
     */
	public static String selected_vehicle_name = "";

    /**
     * Comment for current vehicle
     */
	public static String selected_vehicle_comment = "";

    /**
     * Index of avatar in current vehicle.
     */
	public static int selected_vehicle_avatar = 0;
	
	static String validError;
}
