/*
 * Holds app-wide, mutable theme colors and icon resource ids, plus fixed integer and string codes
 * shared across the app. initColors fills the color and icon fields from the current Context theme
 * and from resource arrays, then tints the category palette according to AppSett.color. Until
 * initColors has run, every color and icon field is 0 and reading colorList throws. Calling
 * initColors again, for example after a theme switch, re-resolves every value from the new theme.
 */
package kb2.soft.carexpenses.common

import android.content.Context
import android.util.TypedValue
import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.tool.UtilImage

object AppConst {

    /**
     * Declared lateinit, so reading it before initColors throws
     * UninitializedPropertyAccessException; after initColors it holds the color_list palette, each
     * entry rewritten according to AppSett.color.
     */
    lateinit var colorList: IntArray
    /**
     * Each color field is 0 until initColors overwrites it with the data of its theme attribute.
     */
    var colorPrimary = 0
    var colorSelection = 0
    var colorAccent = 0
    var colorBackground = 0
    var colorPrimaryDark = 0
    var colorCard = 0
    var colorButton = 0
    var colorListDivider = 0
    var colorTextSection = 0
    var colorTextLarge = 0
    var colorTextMedium = 0
    var colorTextSmall = 0
    var colorTextHighlight = 0
    var colorTextHint = 0
    /**
     * Unlike the color fields, the icon fields keep drawable resource ids taken from
     * TypedValue.resourceId, not color values.
     */
    var icStarFull = 0
    var icStarVoid = 0
    var icVolumeFirst = 0
    var icVolumeSecond = 0
    var icVolumeAll = 0

    /**
     * Compared against AppSett.color in initColors; only COLOR_FILTER_SOFT is visible outside this
     * object.
     */
    private const val COLOR_FILTER_CATEGORY = 0
    const val COLOR_FILTER_SOFT = 1

    fun initColors(ctx: Context) {
        // One TypedValue is reused for every lookup, so each field must be read right after its
        // own resolveAttribute call; if an attribute is not found, resolveAttribute returns false
        // and the value keeps the previous lookup's contents.
        val value = TypedValue()

        ctx.theme.resolveAttribute(R.attr.colorPrimary, value, true)
        colorPrimary = value.data
        ctx.theme.resolveAttribute(R.attr.color_selection, value, true)
        colorSelection = value.data
        ctx.theme.resolveAttribute(R.attr.colorAccent, value, true)
        colorAccent = value.data
        ctx.theme.resolveAttribute(android.R.attr.windowBackground, value, true)
        colorBackground = value.data
        ctx.theme.resolveAttribute(R.attr.colorPrimaryDark, value, true)
        colorPrimaryDark = value.data
        ctx.theme.resolveAttribute(R.attr.color_card, value, true)
        colorCard = value.data
        ctx.theme.resolveAttribute(R.attr.color_button, value, true)
        colorButton = value.data
        ctx.theme.resolveAttribute(R.attr.color_list_divider, value, true)
        colorListDivider = value.data

        ctx.theme.resolveAttribute(R.attr.color_text_section, value, true)
        colorTextSection = value.data
        ctx.theme.resolveAttribute(R.attr.color_text_large, value, true)
        colorTextLarge = value.data
        ctx.theme.resolveAttribute(R.attr.color_text_medium, value, true)
        colorTextMedium = value.data
        ctx.theme.resolveAttribute(R.attr.color_text_small, value, true)
        colorTextSmall = value.data
        ctx.theme.resolveAttribute(R.attr.color_text_highlight, value, true)
        colorTextHighlight = value.data
        ctx.theme.resolveAttribute(R.attr.color_text_hint, value, true)
        colorTextHint = value.data

        // The star and volume attributes are read through resourceId because they hold drawable
        // references rather than colors.
        ctx.theme.resolveAttribute(R.attr.ic_star_full, value, true)
        icStarFull = value.resourceId
        ctx.theme.resolveAttribute(R.attr.ic_star_void, value, true)
        icStarVoid = value.resourceId

        ctx.theme.resolveAttribute(R.attr.ic_volume_first, value, true)
        icVolumeFirst = value.resourceId
        ctx.theme.resolveAttribute(R.attr.ic_volume_second, value, true)
        icVolumeSecond = value.resourceId
        ctx.theme.resolveAttribute(R.attr.ic_volume_all, value, true)
        icVolumeAll = value.resourceId

        // colorList is reassigned from resources before the loop below rewrites it in place, so
        // repeated calls start from the resource palette rather than one already rewritten.
        colorList = ctx.resources.getIntArray(R.array.color_list)
        // color_fuel_list and color_fuel_light_list each need at least three entries, or the
        // indexing throws ArrayIndexOutOfBoundsException; entries past index 2 are ignored.
        val colorFuels: IntArray = ctx.resources.getIntArray(R.array.color_fuel_list)
        colorFuel0 = colorFuels[0]
        colorFuel1 = colorFuels[1]
        colorFuel2 = colorFuels[2]
        val colorLightFuels: IntArray = ctx.resources.getIntArray(R.array.color_fuel_light_list)
        colorFuel0Light = colorLightFuels[0]
        colorFuel1Light = colorLightFuels[1]
        colorFuel2Light = colorLightFuels[2]

        // Each entry goes through UtilImage.adjustAlpha with 0.9f when AppSett.color is 0 and with
        // 0.75f when it is 1; for any other setting the palette stays as loaded.
        for (i in colorList.indices) {
            when (AppSett.color) {
                COLOR_FILTER_CATEGORY -> {
                    colorList[i] = UtilImage.adjustAlpha(colorList[i], 0.9f)
                }
                COLOR_FILTER_SOFT -> {
                    colorList[i] = UtilImage.adjustAlpha(colorList[i], 0.75f)
                }
            }
        }
    }

    /**
     * Sixteen style ids, so a theme index must lie in 0..15 or the lookup throws.
     */
    val theme_id: IntArray = intArrayOf(
        R.style.Theme0,
        R.style.Theme1,
        R.style.Theme2,
        R.style.Theme3,
        R.style.Theme4,
        R.style.Theme5,
        R.style.Theme6,
        R.style.Theme7,
        R.style.Theme8,
        R.style.Theme9,
        R.style.Theme10,
        R.style.Theme11,
        R.style.Theme12,
        R.style.Theme13,
        R.style.Theme14,
        R.style.Theme15
    )

    /**
     * Card event parameter codes 0 to 6; their numbering differs from the EVENT_ codes below,
     * where MISSED is 5 instead of 0.
     */
    const val CARD_EVENT_PARAM_MISSED = 0
    const val CARD_EVENT_PARAM_NEXT_ALL = 1
    const val CARD_EVENT_PARAM_NEXT_WEEK = 2
    const val CARD_EVENT_PARAM_NEXT_MONTH = 3
    const val CARD_EVENT_PARAM_NEXT_QUARTER = 4
    const val CARD_EVENT_PARAM_NEXT_YEAR = 5
    const val CARD_EVENT_PARAM_MANUAL_DAY_COUNT = 6

    /**
     * Report step codes run from the coarsest period (year, 0) to the finest (day, 4).
     */
    const val REPORT_STEP_YEAR = 0
    const val REPORT_STEP_QUARTER = 1
    const val REPORT_STEP_MONTH = 2
    const val REPORT_STEP_WEEK = 3
    const val REPORT_STEP_DAY = 4

    /**
     * Dialog result codes 0 to 11, each distinct, so a handler can tell which dialog finished.
     */
    const val DIALOG_RESULT_CAT = 0
    const val DIALOG_RESULT_PAT = 1
    const val DIALOG_RESULT_EXP = 2
    const val DIALOG_RESULT_FUEL = 3
    const val DIALOG_RESULT_PART = 4
    const val DIALOG_RESULT_VEH = 5
    const val DIALOG_RESULT_FUEL_TYPE = 6
    const val DIALOG_RESULT_MONEY_TYPE = 7
    const val DIALOG_RESULT_WIDGET_ADD_REFILL_BACK = 8
    const val DIALOG_RESULT_WIDGET_ADD_REFILL_IMAGE = 9
    const val DIALOG_RESULT_WIDGET_SET_ACTUAL_MILEAGE_BACK = 10
    const val DIALOG_RESULT_WIDGET_SET_ACTUAL_MILEAGE_IMAGE = 11

    /**
     * Object type codes 0 to 14, with OBJ_UNSET as 0 for no type.
     */
    const val OBJ_UNSET = 0
    const val OBJ_VEHICLE = 1
    const val OBJ_EXPENSE = 2
    const val OBJ_TYPE_PART = 3
    const val OBJ_NOTE = 4
    const val OBJ_PATTERN = 5
    const val OBJ_CATEGORY = 6
    const val OBJ_FUEL_TYPE = 7
    const val OBJ_MONEY_TYPE = 8
    const val OBJ_REFILL = 9
    const val OBJ_PLACE = 10
    const val OBJ_EVENT = 11
    const val OBJ_IMAGE = 12
    const val OBJ_CALENDAR = 13
    const val OBJ_SETT = 14

    /**
     * Calendar service request codes 0 to 3.
     */
    const val SERVICE_CALENDAR_GET_LIST = 0
    const val SERVICE_CALENDAR_ADD_EVENTS = 1
    const val SERVICE_CALENDAR_UPDATE_EVENTS = 2
    const val SERVICE_CALENDAR_DELETE_EVENTS = 3

    const val WIDGET_TYPE_ADD_REFILL = 0
    const val WIDGET_TYPE_SET_ACTUAL_MILEAGE = 1
    const val WIDGET_TYPE_SWITCH_TANK = 2

    const val IMAGE_SIZE_HIGH = 0
    const val IMAGE_SIZE_BIG = 1280
    const val IMAGE_SIZE_SMALL = 720
    const val IMAGE_SIZE_TINY = 480
    /**
     * The big and small scale qualities are both 75; only the tiny size uses 50.
     */
    const val IMAGE_QUALITY_SCALE_BIG = 75
    const val IMAGE_QUALITY_SCALE_SMALL = 75
    const val IMAGE_QUALITY_SCALE_TINY = 50
    const val IMAGE_QUALITY_MIDDLE = 1
    const val IMAGE_QUALITY_LOW = 2

    /**
     * Image request codes 1 to 10 pair a pick and a shot request for each object kind; odd codes
     * pick, even codes shoot.
     */
    const val IMAGE_VEH_REQUEST_PICK = 1
    const val IMAGE_VEH_REQUEST_SHOT = 2
    const val IMAGE_EXP_REQUEST_PICK = 3
    const val IMAGE_EXP_REQUEST_SHOT = 4
    const val IMAGE_PAT_REQUEST_PICK = 5
    const val IMAGE_PAT_REQUEST_SHOT = 6
    const val IMAGE_PART_REQUEST_PICK = 7
    const val IMAGE_PART_REQUEST_SHOT = 8
    const val IMAGE_NOTE_REQUEST_PICK = 9
    const val IMAGE_NOTE_REQUEST_SHOT = 10

    /**
     * The period type values do not follow declaration order: ALL is 3, between MONTH_EVERY (2)
     * and MILEAGE_ONCE (4), so only the numbers matter.
     */
    const val PAT_PERIOD_TYPE_ALL = 3
    const val PAT_PERIOD_TYPE_NONE = 0
    const val PAT_PERIOD_TYPE_MILEAGE_EVERY = 1
    const val PAT_PERIOD_TYPE_MONTH_EVERY = 2
    const val PAT_PERIOD_TYPE_MILEAGE_ONCE = 4
    const val PAT_PERIOD_TYPE_DATE_ONCE = 5

    const val PAT_WHEN_ONCE = 0
    const val PAT_WHEN_SPREAD = 1
    const val PAT_WHEN_AFTER = 2
    const val PAT_WHEN_BEFORE = 3

    /**
     * Zero means the delete went ahead; each non-zero code names what blocked it.
     */
    const val DELETE_RESULT_SUCCESS = 0
    const val DELETE_RESULT_PATTERN_EXIST = 1
    const val DELETE_RESULT_EXPENSE_EXIST = 2
    const val DELETE_RESULT_CATEGORY_IS_FUEL = 3
    const val DELETE_RESULT_PATTERN_IS_FUEL = 4
    const val DELETE_RESULT_REFILL_EXIST = 5

    const val WIDGET_FUEL_IMAGE_ICON_COUNT = 43
    const val WIDGET_FUEL_BACK_ICON_COUNT = 28
    const val PAT_ICON_COUNT = 107

    /**
     * Backup frequency codes 0 to 3.
     */
    const val SETT_BACKUP_FREQ_UPDATE = 0
    const val SETT_BACKUP_FREQ_MONTH = 1
    const val SETT_BACKUP_FREQ_WEEK = 2
    const val SETT_BACKUP_FREQ_DAY = 3

    const val NOTIFY_POPUP = 0
    const val NOTIFY_PUSH = 1

    /**
     * Declared var rather than const, so this alpha factor can be changed at run time.
     */
    var colorAlphaCardPie = 0.85f

    /**
     * Intent extra and action strings; sender and receiver must use the same constant, since
     * matching is by exact string.
     */
    const val EXTRA_NOTIFICATION_ID = "kb2.soft.carexpenses.EXTRA_NOTIFICATION_ID"
    const val EXTRA_NOTIFICATION = "kb2.soft.carexpenses.EXTRA_NOTIFICATION"
    const val APP_SHORTCUT_ACTION_ADD_EXPENSE = "kb2.soft.add_expense"
    const val APP_SHORTCUT_ACTION_ADD_REFILL = "kb2.soft.add_refill"
    const val BROADCAST_ACTION_CAL_LIST_PREPARING = "kb2.soft.carexpenses.service_back_broadcast_cal_list_preparing"
    const val BROADCAST_ACTION_CALC_EXP = "kb2.soft.carexpenses.service_back_broadcast_exp"
    const val BROADCAST_ACTION_CALC_FUEL = "kb2.soft.carexpenses.service_back_broadcast_fuel"
    const val BROADCAST_ACTION_CALC_START = "kb2.soft.carexpenses.service_back_broadcast_calc_starting"
    const val BROADCAST_ACTION_CALC_EXP_CHARTS = "kb2.soft.carexpenses.service_back_broadcast_exp_charts"
    const val BROADCAST_ACTION_CALC_FUEL_CHARTS = "kb2.soft.carexpenses.service_back_broadcast_fuel_charts"
    const val BROADCAST_ACTION_CALC_NOTIFY = "kb2.soft.carexpenses.service_back_broadcast_notify"
    const val BROADCAST_ACTION_CALC_SHOW_NOTIFY = "kb2.soft.carexpenses.service_back_broadcast_notify_show"
    const val BROADCAST_ACTION_LIST_RESET = "kb2.soft.carexpenses.service_back_broadcast_list_reset"
    const val BROADCAST_ACTION_CALC_EVENT = "kb2.soft.carexpenses.service_back_broadcast_event"

    /**
     * Event range filter codes 0 to 5.
     */
    const val EVENT_ALL = 0
    const val EVENT_YEAR = 1
    const val EVENT_QUARTER = 2
    const val EVENT_MONTH = 3
    const val EVENT_WEEK = 4
    const val EVENT_MISSED = 5

    const val NOTIFY_MISSED = -1
    const val NOTIFY_NOW = 0
    const val NOTIFY_DAY = 1
    const val NOTIFY_WEEK = 2
    const val NOTIFY_MONTH = 3
    const val NOTIFY_CALENDAR = 2

    /**
     * Fuel colors stay 0 until initColors copies the first three entries of the fuel and light
     * fuel color arrays into them.
     */
    var colorFuel0 = 0x00
    var colorFuel1 = 0x00
    var colorFuel2 = 0x00
    var colorFuel0Light = 0x00
    var colorFuel1Light = 0x00
    var colorFuel2Light = 0x00

    /**
     * Alpha components on the 0..255 scale: 0xa0 is 160 and 0x80 is 128.
     */
    var colorAlphaCardBar = 0xa0
    var colorAlphaExpPatPart = 0x80

    /**
     * Mutable graph text sizes; code that changes them affects every later reader of this shared
     * object.
     */
    var textSizeGraphLabel = 12f
    var textSizeGraphLegend = 12f
    var textSizeGraphValue = 10f

}
