/*
 * Holds a preferences record for export and import. getFields builds text from the live global
 * AppSett values, plus this object's imageQuality and the current vehicle title looked up through
 * the held context. parse does the reverse: it fills this object's own fields from matching header
 * and value arrays and does not touch AppSett. The field keys written by getFields are the same
 * prefixes that parse looks for, so the text it produces can be read back by parse.
 */
package kb2.soft.carexpenses.obj

import android.content.Context

import kb2.soft.carexpenses.common.AppSett
import kb2.soft.carexpenses.interfaces.ItemExportInterface
import kb2.soft.carexpenses.obj.vehicle.FactoryVehicle
import kb2.soft.carexpenses.tool.toIntOrDefault
import kb2.soft.carexpenses.tool.UtilString

/**
 * The defaults below stay in place for any key that parse never meets or whose value is empty.
 */
class ItemPref(context: Context) : ItemExportInterface {
    /**
     * Needed by getFields to resolve the currently selected vehicle's title.
     */
    var context: Context = context

    var exist = false
    var calcRestPeriod = 0
    var calcTripCost = 0
    var cardColumnCountLandscape = 0
    var cardColumnCountPortrait = 0
    var dateFormat = 0
    var moneyRound = 0
    var digitRound = 0
    var autoBackupFreq = 0
    var valueLabelChartCountPortrait = 0
    var valueLabelChartCountLandscape = 0
    var theme = 0
    /**
     * Kept as an integer flag rather than a Boolean, and parsed with toIntOrDefault.
     */
    var profitIsPositive = 1
    /**
     * Uses the same code that getFields derives for fab_position: 0, 1 or 2.
     */
    var fabPosition = 2

    var selectedVehicle = ""
    var dateSeparator = "."
    var digitSeparator = "."
    var digitThou = " "

    var showConsumptionTrue = true
    var showRefillsBars = true
    var animationEnabled = false
    var showDlgExitApp = true
    var showRefillsTripCost = true
    var eventPredictionField = true
    var expToPredicateMileage = true
    var checkEnteredData = true
    var recordAutoSubstitution = true

    var imageQuality = 1

    var settMileagePrediction = 0

    var statFirstLaunchTime: Long = 0
    /**
     * Starts at -1 rather than 0, so an import that had no stat_URC value keeps -1.
     */
    var statUserRecordsCount = -1
    var statUserProPageOpenedCount = 0
    var statUserAppLaunchCount = 0
    var statUserGPPageVisited = false


    /**
     * Starts with a two-line "###" header carrying AppSett.currentVersion when wantHeader is set.
     * It then chains one getField per key and closes with getFieldLast and a CRLF. The forAll and
     * vehicleName parameters are not read.
     */
    override fun getFields(forAll: Boolean, vehicleName: String?, wantHeader: Boolean): StringBuilder {
        val sb = StringBuilder()
        if (wantHeader) {
            sb.append("### FM v.").append(AppSett.currentVersion).append("\r\n### preferences info\r\n")
        }
        sb.append(UtilString.getField("calc_rest_period", AppSett.calcRestPeriod, wantHeader))
                .append(UtilString.getField("calc_trip_cost", AppSett.calcTripCost, wantHeader))
                .append(UtilString.getField("date_format", AppSett.dateFormat, wantHeader))
                .append(UtilString.getField("date_separator", "[" + AppSett.dateSeparator + "]", wantHeader))
                .append(UtilString.getField("money_round", AppSett.moneyRound, wantHeader))
                .append(UtilString.getField("digit_round", AppSett.digitRound, wantHeader))
                .append(UtilString.getField("digit_separator", "[" + AppSett.digitSeparator + "]", wantHeader))
                .append(UtilString.getField("digit_thou", "[" + AppSett.digitThou + "]", wantHeader))
                .append(UtilString.getField("show_dlg_exit_app", AppSett.showDlgExitApp, wantHeader))
                .append(UtilString.getField("show_consumption_true", AppSett.showConsumptionTrue, wantHeader))
                .append(UtilString.getField("refuels_bar_show", AppSett.refuelsBarShow, wantHeader))
                .append(UtilString.getField("refuels_trip_cost_show", AppSett.refuelsTripCostShow, wantHeader))
                .append(UtilString.getField("profit_is_positive", AppSett.profitIsPositive, wantHeader))
                .append(UtilString.getField("exp_to_predicate_mileage", AppSett.expToPredicateMileage, wantHeader))
                .append(UtilString.getField("check_entered_data", AppSett.checkEnteredData, wantHeader))
                .append(UtilString.getField("record_auto_substitution", AppSett.recordAutoSubstitution, wantHeader))
                .append(UtilString.getField("prediction_use_last", AppSett.settMileagePrediction, wantHeader))
                .append(UtilString.getField("fab_position", if (AppSett.showFabAdd && AppSett.showBarAdd) 2 else if (AppSett.showFabAdd) 0 else 1, wantHeader))
                .append(UtilString.getField("theme", AppSett.theme, wantHeader))
                .append(UtilString.getField("animation_enabled", AppSett.animationEnabled, wantHeader))
                .append(UtilString.getField("column_port", AppSett.cardColumnCountLandscape, wantHeader))
                .append(UtilString.getField("column_land", AppSett.cardColumnCountPortrait, wantHeader))
                .append(UtilString.getField("vl_chart_count_port", AppSett.valueLabelChartCountPortrait, wantHeader))
                .append(UtilString.getField("vl_chart_count_land", AppSett.valueLabelChartCountLandscape, wantHeader))
                .append(UtilString.getField("event_missed", AppSett.eventPredictionField, wantHeader))
                .append(UtilString.getField("autobackup_freq", AppSett.autoBackupFrequency, wantHeader))
                .append(UtilString.getField("selected_vehicle", FactoryVehicle.getCurrentVeh(context).title, wantHeader))
                .append(UtilString.getField("image_quality", imageQuality, wantHeader))
                .append(UtilString.getField("stat_FLT        ", AppSett.statFirstLaunchTime, wantHeader))
                .append(UtilString.getField("stat_URC", AppSett.statUserRecordsCount, wantHeader))
                .append(UtilString.getField("stat_UALC", AppSett.statUserAppLaunchCount, wantHeader))
                .append(UtilString.getField("stat_UGPPV", AppSett.statUserGPPageVisited, wantHeader))
                .append(UtilString.getFieldLast("stat_UPPOC", AppSett.statUserProPageOpenedCount, wantHeader))
                .append("\r\n")
        return sb
    }

    /**
     * Values are looked up by the header's index, so values must be at least as long as header.
     * Each header is tested with indexOf(...) == 0, which is a prefix match, and the first
     * matching branch wins. Returns false only when either array is empty, and true otherwise,
     * even if no key matched.
     */
    override fun parse(header: Array<String>, values: Array<String>, separator: String): Boolean {
        if (header.isEmpty() || values.isEmpty()) return false
        for (i in header.indices) {
            val head = header[i]
            // Strips leading and trailing characters at or below a space, then removes every
            // bracket. For example, "[ ]" trims to "[ ]" and then becomes " ".
            val value = values[i].trim { it <= ' ' }.replace("[", "").replace("]", "")
            // Empty values are skipped so the field's default survives instead of being
            // overwritten.
            if (value.isEmpty()) continue
            // Boolean fields below use Kotlin's String.toBoolean, which gives true only for "true"
            // in any letter case; any other text gives false.
            if (head.indexOf("calc_rest_period") == 0) calcRestPeriod = value.toIntOrDefault()
            else if (head.indexOf("calc_costmil") == 0 || head.indexOf("calc_trip_cost") == 0) calcTripCost = value.toIntOrDefault()
            else if (head.indexOf("date_format") == 0) dateFormat = value.toIntOrDefault()
            else if (head.indexOf("date_separator") == 0) dateSeparator = value
            else if (head.indexOf("money_round") == 0) moneyRound = value.toIntOrDefault()
            else if (head.indexOf("digit_round") == 0) digitRound = value.toIntOrDefault()
            else if (head.indexOf("digit_separator") == 0) digitSeparator = value
            else if (head.indexOf("digit_thou") == 0) digitThou = value
            else if (head.indexOf("show_dlg_exit_app") == 0) showDlgExitApp = value.toBoolean()
            else if (head.indexOf("show_consumption_true") == 0) showConsumptionTrue = value.toBoolean()
            else if (head.indexOf("animation_enabled") == 0) animationEnabled = value.toBoolean()
            else if (head.indexOf("refuels_bar_show") == 0) showRefillsBars = value.toBoolean()
            else if (head.indexOf("refuels_trip_cost_show") == 0) showRefillsTripCost = value.toBoolean()
            else if (head.indexOf("prediction_use_last") == 0) settMileagePrediction = value.toIntOrDefault()
            else if (head.indexOf("fab_position") == 0) fabPosition = value.toIntOrDefault()
            else if (head.indexOf("theme") == 0) theme = value.toIntOrDefault()
            else if (head.indexOf("column_port") == 0) cardColumnCountLandscape = value.toIntOrDefault()
            else if (head.indexOf("column_land") == 0) cardColumnCountPortrait = value.toIntOrDefault()
            else if (head.indexOf("event_missed") == 0) eventPredictionField = value.toBoolean()
            else if (head.indexOf("image_quality") == 0) imageQuality = value.toIntOrDefault()
            else if (head.indexOf("vl_chart_count_port") == 0) valueLabelChartCountPortrait = value.toIntOrDefault()
            else if (head.indexOf("vl_chart_count_land") == 0) valueLabelChartCountLandscape = value.toIntOrDefault()
            else if (head.indexOf("profit_is_positive") == 0) profitIsPositive = value.toIntOrDefault()
            else if (head.indexOf("exp_to_predicate_mileage") == 0) expToPredicateMileage = value.toBoolean()
            else if (head.indexOf("check_entered_data") == 0) checkEnteredData = value.toBoolean()
            else if (head.indexOf("record_auto_substitution") == 0) recordAutoSubstitution = value.toBoolean()
            else if (head.indexOf("autobackup_freq") == 0) autoBackupFreq = value.toIntOrDefault()
            else if (head.indexOf("selected_vehicle") == 0) selectedVehicle = value
            else if (head.indexOf("stat_FLT") == 0) statFirstLaunchTime = value.toLong()
            else if (head.indexOf("stat_URC") == 0) statUserRecordsCount = value.toIntOrDefault()
            else if (head.indexOf("stat_UPPOC") == 0) statUserProPageOpenedCount = value.toIntOrDefault()
            else if (head.indexOf("stat_UALC") == 0) statUserAppLaunchCount = value.toIntOrDefault()
            else if (head.indexOf("stat_UGPPV") == 0) statUserGPPageVisited = value.toBoolean()
        }
        // Headers that match no prefix are silently ignored.
        return true
    }
}
