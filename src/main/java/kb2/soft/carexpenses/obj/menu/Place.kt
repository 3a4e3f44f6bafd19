/*
 * Maps screen and menu locations to stable integer codes and back. Each constant carries a unique
 * number in `value`. The first forValue turns a number into a constant, and the second turns a
 * name in any letter case into one. Both lookups are declared on the instance rather than in the
 * companion, so a caller needs some constant at hand, such as NONE, to call them. Both fall back
 * to F_EDIT_VEHICLE when nothing matches, so every new constant needs a branch in each method.
 */
package kb2.soft.carexpenses.obj.menu

/**
 * Codes are grouped in bands with gaps between them: 0–11, 30–31, 40, 50–65, 90–100, 110–117 and
 * 200–209. Each number is used by only one constant, which the int lookup relies on.
 */
enum class Place(val value: Int) {

    /**
     * Zero is the code for no place, and both forValue(0) and forValue("none") return it.
     */
    NONE(0),

    A_MENU_BACKUP(1),
    A_MENU_CLOUD_DBX(2),
    A_MENU_CLOUD_GDR(3),
    A_MENU_NOTIFIES(4),
    A_MENU_PRO(5),
    A_MENU_SETTINGS(6),
    A_MENU_SITE_FAQ(7),
    A_MENU_SPEC_AVTOBOLT(8),
    A_MENU_SPEC_INTOUCH(9),
    A_MENU_TUNE(10),
    A_MENU_SPEC_REMONTISTA(11),

    /**
     * This band starts at 30, so the numbers 12 to 29 are not assigned to any constant.
     */
    C_SUB_HOME_EXP(30),
    C_SUB_HOME_FUEL(31),

    D_MENU_FEEDBACK(40),

    F_MENU_CALCULATOR_FUEL(50),
    F_MENU_CALCULATOR_TIRE(51),
    F_MENU_CATEGORIES(52),
    F_MENU_EVENTS(53),
    F_MENU_EXPENSES_NONPROFIT(54),
    F_MENU_EXPENSES_PROFIT(55),
    F_MENU_FUEL_TYPES(56),
    F_MENU_MONEY_TYPES(57),
    F_MENU_NOTES(58),
    F_MENU_PATTERNS(60),
    F_MENU_PLACES(61),
    F_MENU_REFILLS(62),
    F_MENU_REPORT_EXP(63),
    F_MENU_REPORT_FUEL(64),
    F_MENU_VEHICLES(65),

    F_SUB_EVENTS_AT_HOME(90),
    F_SUB_EXPENSES_AT_FUEL_PATTERN(91),
    F_SUB_EXPENSES_AT_HOME(92),
    F_SUB_EXPENSES_AT_PART(93),
    F_SUB_EXPENSES_AT_PAT(94),
    F_SUB_EXPENSES_AT_REPORT(95),
    F_SUB_EXPENSES_AT_SEARCH(96),
    F_SUB_EXPENSES_AT_STAT(97),
    F_SUB_PATTERNS_AT_CATEGORY(98),
    F_SUB_REFILLS_AT_HOME(99),
    F_SUB_REFILLS_AT_FUEL_TYPE(100),

    T_MENU_CHART_EXP(110),
    T_MENU_CHART_FUEL(111),
    T_MENU_HOME_EXP(112),
    T_MENU_HOME_FUEL(113),
    T_MENU_STAT_EXP(114),
    T_MENU_STAT_FUEL(115),
    /**
     * Takes code 59, the one gap left in the 50–65 band, although it is listed among the 110s;
     * forValue(59) returns it from its own branch.
     */
    T_MENU_PARTS(59),

    /**
     * These continue the 110s band after T_MENU_STAT_FUEL at 115.
     */
    F_MENU_PARTS_ALL(116),
    F_MENU_PARTS_USED(117),

    /**
     * The edit codes run from 200 to 209 without gaps, one per constant.
     */
    F_EDIT_CATEGORY(200),
    F_EDIT_EXPENSE_0(201),
    F_EDIT_EXPENSE_1(202),
    F_EDIT_FUEL_TYPE(203),
    F_EDIT_MONEY_TYPE(204),
    F_EDIT_NOTE(205),
    F_EDIT_PART(206),
    F_EDIT_PATTERN(207),
    F_EDIT_REFILL(208),
    /**
     * Code 209 has no branch of its own in forValue(Int) and is reached there only through the
     * else branch.
     */
    F_EDIT_VEHICLE(209);

    /**
     * Decodes a stored number with one explicit branch per code. For example, forValue(59) gives
     * T_MENU_PARTS, while forValue(12) and forValue(-1) match no branch and give F_EDIT_VEHICLE,
     * the same as forValue(209). The returned constant alone therefore does not show whether the
     * code was known.
     */
    fun forValue(value: Int): Place {
        return when (value) {
            0 -> NONE
            1 -> A_MENU_BACKUP
            2 -> A_MENU_CLOUD_DBX
            3 -> A_MENU_CLOUD_GDR
            4 -> A_MENU_NOTIFIES
            5 -> A_MENU_PRO
            6 -> A_MENU_SETTINGS
            7 -> A_MENU_SITE_FAQ
            8 -> A_MENU_SPEC_AVTOBOLT
            9 -> A_MENU_SPEC_INTOUCH
            10 -> A_MENU_TUNE
            11 -> A_MENU_SPEC_REMONTISTA
            30 -> C_SUB_HOME_EXP
            31 -> C_SUB_HOME_FUEL
            40 -> D_MENU_FEEDBACK
            50 -> F_MENU_CALCULATOR_FUEL
            51 -> F_MENU_CALCULATOR_TIRE
            52 -> F_MENU_CATEGORIES
            53 -> F_MENU_EVENTS
            54 -> F_MENU_EXPENSES_NONPROFIT
            55 -> F_MENU_EXPENSES_PROFIT
            56 -> F_MENU_FUEL_TYPES
            57 -> F_MENU_MONEY_TYPES
            58 -> F_MENU_NOTES
            // Branches are sorted by number here, unlike the constant list, so 59 sits between 58
            // and 60.
            59 -> T_MENU_PARTS
            60 -> F_MENU_PATTERNS
            61 -> F_MENU_PLACES
            62 -> F_MENU_REFILLS
            63 -> F_MENU_REPORT_EXP
            64 -> F_MENU_REPORT_FUEL
            65 -> F_MENU_VEHICLES
            90 -> F_SUB_EVENTS_AT_HOME
            91 -> F_SUB_EXPENSES_AT_FUEL_PATTERN
            92 -> F_SUB_EXPENSES_AT_HOME
            93 -> F_SUB_EXPENSES_AT_PART
            94 -> F_SUB_EXPENSES_AT_PAT
            95 -> F_SUB_EXPENSES_AT_REPORT
            96 -> F_SUB_EXPENSES_AT_SEARCH
            97 -> F_SUB_EXPENSES_AT_STAT
            98 -> F_SUB_PATTERNS_AT_CATEGORY
            99 -> F_SUB_REFILLS_AT_HOME
            100 -> F_SUB_REFILLS_AT_FUEL_TYPE
            110 -> T_MENU_CHART_EXP
            111 -> T_MENU_CHART_FUEL
            112 -> T_MENU_HOME_EXP
            113 -> T_MENU_HOME_FUEL
            114 -> T_MENU_STAT_EXP
            115 -> T_MENU_STAT_FUEL
            116 -> F_MENU_PARTS_ALL
            117 -> F_MENU_PARTS_USED
            200 -> F_EDIT_CATEGORY
            201 -> F_EDIT_EXPENSE_0
            202 -> F_EDIT_EXPENSE_1
            203 -> F_EDIT_FUEL_TYPE
            204 -> F_EDIT_MONEY_TYPE
            205 -> F_EDIT_NOTE
            206 -> F_EDIT_PART
            207 -> F_EDIT_PATTERN
            // Any number without a branch above, 209 included, lands in else.
            208 -> F_EDIT_REFILL
            else -> F_EDIT_VEHICLE
        }
    }

    /**
     * Decodes a constant's name, and each branch string equals that constant's name. A known name
     * gives what valueOf would give, but an unrecognised string gives F_EDIT_VEHICLE instead of
     * throwing.
     */
    fun forValue(value: String): Place {
        // uppercase() does not depend on the device locale, so "f_menu_notes" and "F_Menu_Notes"
        // both match "F_MENU_NOTES". Surrounding spaces are not trimmed, so " NONE" falls through
        // to F_EDIT_VEHICLE.
        return when (value.uppercase()) {
            "NONE" -> NONE

            "A_MENU_BACKUP" -> A_MENU_BACKUP
            "A_MENU_CLOUD_DBX" -> A_MENU_CLOUD_DBX
            "A_MENU_CLOUD_GDR" -> A_MENU_CLOUD_GDR
            "A_MENU_NOTIFIES" -> A_MENU_NOTIFIES
            "A_MENU_PRO" -> A_MENU_PRO
            "A_MENU_SETTINGS" -> A_MENU_SETTINGS
            "A_MENU_SITE_FAQ" -> A_MENU_SITE_FAQ
            "A_MENU_SPEC_AVTOBOLT" -> A_MENU_SPEC_AVTOBOLT
            "A_MENU_SPEC_INTOUCH" -> A_MENU_SPEC_INTOUCH
            "A_MENU_SPEC_REMONTISTA" -> A_MENU_SPEC_REMONTISTA
            "A_MENU_TUNE" -> A_MENU_TUNE

            "C_SUB_HOME_EXP" -> C_SUB_HOME_EXP
            "C_SUB_HOME_FUEL" -> C_SUB_HOME_FUEL

            "D_MENU_FEEDBACK" -> D_MENU_FEEDBACK

            "F_MENU_CALCULATOR_FUEL" -> F_MENU_CALCULATOR_FUEL
            "F_MENU_CALCULATOR_TIRE" -> F_MENU_CALCULATOR_TIRE
            "F_MENU_CATEGORIES" -> F_MENU_CATEGORIES
            "F_MENU_EVENTS" -> F_MENU_EVENTS
            "F_MENU_EXPENSES_NONPROFIT" -> F_MENU_EXPENSES_NONPROFIT
            "F_MENU_EXPENSES_PROFIT" -> F_MENU_EXPENSES_PROFIT
            "F_MENU_FUEL_TYPES" -> F_MENU_FUEL_TYPES
            "F_MENU_MONEY_TYPES" -> F_MENU_MONEY_TYPES
            "F_MENU_NOTES" -> F_MENU_NOTES
            "T_MENU_PARTS" -> T_MENU_PARTS
            "F_MENU_PATTERNS" -> F_MENU_PATTERNS
            "F_MENU_PLACES" -> F_MENU_PLACES
            "F_MENU_REFILLS" -> F_MENU_REFILLS
            "F_MENU_REPORT_EXP" -> F_MENU_REPORT_EXP
            "F_MENU_REPORT_FUEL" -> F_MENU_REPORT_FUEL
            "F_MENU_VEHICLES" -> F_MENU_VEHICLES
            "F_SUB_EVENTS_AT_HOME" -> F_SUB_EVENTS_AT_HOME
            "F_SUB_EXPENSES_AT_FUEL_PATTERN" -> F_SUB_EXPENSES_AT_FUEL_PATTERN
            "F_SUB_EXPENSES_AT_HOME" -> F_SUB_EXPENSES_AT_HOME
            "F_SUB_EXPENSES_AT_PART" -> F_SUB_EXPENSES_AT_PART
            "F_SUB_EXPENSES_AT_PAT" -> F_SUB_EXPENSES_AT_PAT
            "F_SUB_EXPENSES_AT_REPORT" -> F_SUB_EXPENSES_AT_REPORT
            "F_SUB_EXPENSES_AT_SEARCH" -> F_SUB_EXPENSES_AT_SEARCH
            "F_SUB_EXPENSES_AT_STAT" -> F_SUB_EXPENSES_AT_STAT
            "F_SUB_PATTERNS_AT_CATEGORY" -> F_SUB_PATTERNS_AT_CATEGORY
            "F_SUB_REFILLS_AT_HOME" -> F_SUB_REFILLS_AT_HOME
            "F_SUB_REFILLS_AT_FUEL_TYPE" -> F_SUB_REFILLS_AT_FUEL_TYPE
            "T_MENU_CHART_EXP" -> T_MENU_CHART_EXP
            "T_MENU_CHART_FUEL" -> T_MENU_CHART_FUEL
            "T_MENU_HOME_EXP" -> T_MENU_HOME_EXP
            "T_MENU_HOME_FUEL" -> T_MENU_HOME_FUEL
            "T_MENU_STAT_EXP" -> T_MENU_STAT_EXP
            "T_MENU_STAT_FUEL" -> T_MENU_STAT_FUEL
            "F_MENU_PARTS_ALL" -> F_MENU_PARTS_ALL
            "F_MENU_PARTS_USED" -> F_MENU_PARTS_USED

            "F_EDIT_CATEGORY" -> F_EDIT_CATEGORY
            "F_EDIT_EXPENSE_0" -> F_EDIT_EXPENSE_0
            "F_EDIT_EXPENSE_1" -> F_EDIT_EXPENSE_1
            "F_EDIT_FUEL_TYPE" -> F_EDIT_FUEL_TYPE
            "F_EDIT_MONEY_TYPE" -> F_EDIT_MONEY_TYPE
            "F_EDIT_NOTE" -> F_EDIT_NOTE
            "F_EDIT_PART" -> F_EDIT_PART
            "F_EDIT_PATTERN" -> F_EDIT_PATTERN
            "F_EDIT_REFILL" -> F_EDIT_REFILL
            else -> F_EDIT_VEHICLE
        }
    }

    companion object {
        /**
         * Holds 210, one above the highest code, 209, which belongs to F_EDIT_VEHICLE.
         */
        const val countMax = 210
    }
}
