/*
 * Key names for the shared preferences file named by WIDGET_PREF. The other constants end in an
 * underscore and serve as prefixes that callers complete with the widget id, e.g. WIDGET_VEHICLE
 * with id 7 gives widget_vehicle_7. WIDGET_ID, WIDGET_TYPE and WIDGET_EXIST also serve unsuffixed
 * as extra names on the widgets' tap intents.
 */
package kb2.soft.carexpenses.widget

object WidgetField {

    //Field name for SharedPreferences
    const val WIDGET_PREF = "widget_pref"
    const val WIDGET_ID = "widget_id_"
    const val WIDGET_TYPE = "widget_type_"
    const val WIDGET_MAIN_ICON = "widget_main_icon_"
    const val WIDGET_TOP_ICON = "widget_top_icon_"
    const val WIDGET_VEHICLE = "widget_vehicle_"
    const val WIDGET_ODOMETER = "widget_odometer_"
    const val WIDGET_COUNTER = "widget_counter_"
    const val WIDGET_VOLUME = "widget_volume_"
    const val WIDGET_COST = "widget_cost_"
    const val WIDGET_VOLUMECOST = "widget_volumecost_"
    const val WIDGET_NOTE = "widget_note_"
    const val WIDGET_FULL = "widget_full_"
    const val WIDGET_MARK = "widget_mark_"
    const val WIDGET_FUEL_TYPE = "widget_fuel_type_"
    const val WIDGET_MONEY_TYPE = "widget_money_type_"
    const val WIDGET_SWITCH_TANK = "widget_switch_tank_"
    const val WIDGET_ID_FUEL_TYPE = "widget_id_fuel_type_"
    const val WIDGET_EXIST = "widget_exist_"
    const val WIDGET_SAVE_AS_WAYPOINT = "widget_save_as_waypoint_"

}
