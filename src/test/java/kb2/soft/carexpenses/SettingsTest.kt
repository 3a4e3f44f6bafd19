/*
 * Checks the settings area end to end. Changes on the nested preference screens must reach AppSett
 * and the stored preferences, and must raise the right change flags, which decide whether
 * ActivityMain relaunches, recalculates or only refreshes. SettSteps opens the settings, taps or
 * sets preferences and leaves; the tests then look at ActivityMain, which finishes and restarts
 * after a theme change but stays running after a display toggle. Further tests cover the seven-tap
 * debug toggle and how the back key leaves the app, with and without the exit dialog.
 */
package kb2.soft.carexpenses

import android.content.DialogInterface
import android.os.Looper
import android.preference.CheckBoxPreference
import android.preference.EditTextPreference
import android.preference.ListPreference
import android.preference.Preference
import android.preference.PreferenceManager
import android.view.KeyEvent
import android.view.View
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import kb2.soft.carexpenses.common.AppConst
import kb2.soft.carexpenses.common.AppSett
import kb2.soft.carexpenses.fragments.FragmentRefills
import kb2.soft.carexpenses.settings.ActivitySettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** App settings, the hidden debug toggle, leaving the app as the settings say. */
@Suppress("DEPRECATION")
@RunWith(AppRunner::class)
class SettingsTest {
    /**
     * A getter, so each use reads the application's default preferences as they are at that
     * moment.
     */
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())

    @Test
    fun themeChangeIsStoredAndRelaunchesTheApp() {
        val main = Steps.firstVehicle()
        val settings = SettSteps.openSettings(main)
        val screen = SettSteps.screen(settings, "NESTED_KEY_INTERFACE")
        // The theme is a list preference: the tap opens its list dialog, entry 3 is picked there,
        // and the summary then names it.
        SettSteps.tap(screen, "pref_theme")
        SettSteps.choose(3)
        assertEquals("Green, dark", SettSteps.preference(screen, "pref_theme").summary)
        SettSteps.leave(settings, main)
        // Leaving stores the pick as the string "3". The change finishes ActivityMain, and a fresh
        // one starts with AppConst.theme_id at the same index.
        assertEquals("3", prefs.getString("pref_theme", null))
        assertTrue(main.isFinishing)
        val relaunched = Host.next(main, ActivityMain::class.java)
        assertEquals(AppConst.theme_id[3], shadowOf(relaunched).callGetThemeResId())
    }

    /**
     * Measures and lays out the refill list at 1080 × 4000 so that it binds its rows. Only then
     * does SettSteps.texts find their TextViews; it skips any that are GONE.
     */
    private fun refillTexts(main: ActivityMain): List<String> {
        val rv = Steps.fragment(main, FragmentRefills::class.java).requireView().findViewById<RecyclerView>(R.id.rvItems)
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 4000)
        return SettSteps.texts(rv).map { it.text.toString() }
    }

    @Test
    fun tripCostSwitchedOffLeavesTheRefillListWithoutRelaunch() {
        val main = Steps.firstVehicle()
        Steps.addRefill(main, "1000", "40", "60")
        Steps.addRefill(main, "1500", "35", "52.5")
        // The trip-cost text must be present before the toggle, so its absence afterwards comes
        // from the setting.
        assertTrue(refillTexts(main).contains("0.10 USD/km"))
        val settings = SettSteps.openSettings(main)
        SettSteps.tap(SettSteps.screen(settings, "NESTED_KEY_FUEL"), "pref_refuels_trip_cost_show")
        SettSteps.leave(settings, main)
        // A display toggle must not relaunch: ActivityMain keeps running and only its refill list
        // changes.
        assertFalse(main.isFinishing)
        assertFalse(refillTexts(main).contains("0.10 USD/km"))
    }

    /**
     * One table row holds the preference key and how to change it; a null setter leaves the
     * preference untouched. It also holds how to read the result back, the value expected there,
     * and the flags the change must raise.
     */
    private class Key(val key: String, val set: ((Preference) -> Unit)?, val read: () -> Any?, val value: Any?, val asks: String)

    /**
     * The setters write through the Preference object itself, which persists the value in the
     * default preferences.
     */
    private fun list(v: String): (Preference) -> Unit = { (it as ListPreference).value = v }
    /**
     * Inverts whatever the checkbox holds, so the expected value is the opposite of its state when
     * the test starts.
     */
    private val flip: (Preference) -> Unit = { (it as CheckBoxPreference).isChecked = !it.isChecked }
    private fun text(v: String): (Preference) -> Unit = { (it as EditTextPreference).text = v }

    /** What each change asks for: L relaunch, C recalculation, R refresh; "" changes nothing else. */
    private fun asks() = (if (!AppSett.settingsChanged) "" else "+") +
        (if (AppSett.settingsChangedNeedRelaunch) "L" else "") + (if (AppSett.settingsChangedNeedRecalculation) "C" else "") +
        (if (AppSett.settingsChangedNeedRefresh) "R" else "")

    @Test
    fun eachNestedScreenKeyReachesAppSett() {
        // A linked map keeps the screens in insertion order, so the flags collected in the loop
        // line up with the flattened keys later.
        val screens = linkedMapOf(
            "NESTED_KEY_INTERFACE" to listOf(
                Key("pref_language", list("1"), { AppSett.languageInt }, 1, "+R"),
                Key("pref_theme", list("5"), { AppSett.theme }, 5, "+L"),
                Key("pref_color", list("2"), { AppSett.color }, 2, "+L"),
                Key("pref_animation", flip, { AppSett.animationEnabled == prefs.getBoolean("pref_animation", false) }, true, "+R"),
                Key("sett_interface_add_button_key", list("1"), { AppSett.showFabAdd to AppSett.showBarAdd }, false to true, ""),
                Key("sett_card_column_count_portrait_key", list("3"), { AppSett.cardColumnCountPortrait }, 3, "+R"),
                Key("sett_card_column_count_landscape_key", list("4"), { AppSett.cardColumnCountLandscape }, 4, "+R"),
                Key("sett_value_label_numbers_portrait_key", text("7"), { AppSett.valueLabelChartCountPortrait }, 7, "+R"),
                Key("sett_value_label_numbers_landscape_key", text("9"), { AppSett.valueLabelChartCountLandscape }, 9, "+R"),
                Key("sett_show_dlg_exit_app", flip, { AppSett.showDlgExitApp }, false, "")),
            "NESTED_KEY_FUEL" to listOf(
                Key("sett_calc_trip_cost", list("2"), { AppSett.calcTripCost }, 2, "+CR"),
                Key("sett_mileage_prediction", list("0"), { AppSett.settMileagePrediction }, 0, "+CR"),
                Key("sett_calc_rest_period", list("1"), { AppSett.calcRestPeriod }, 1, "+C"),
                Key("sett_show_consumption_true", flip, { AppSett.showConsumptionTrue }, true, "+CR"),
                Key("pref_refuels_trip_cost_show", flip, { AppSett.refuelsTripCostShow }, false, "+R"),
                Key("pref_refuels_bar_show", flip, { AppSett.refuelsBarShow }, false, "+R"),
                Key("sett_record_auto_substitution", flip, { AppSett.recordAutoSubstitution }, false, ""),
                Key("sett_check_entered_data", flip, { AppSett.checkEnteredData }, false, "")),
            "NESTED_KEY_EXP" to listOf(
                Key("sett_event_prediction_field", flip, { AppSett.eventPredictionField }, false, "+CR"),
                Key("sett_exp_to_predicate_mileage", flip, { AppSett.expToPredicateMileage }, false, ""),
                Key("sett_profit_is_positive", flip, { AppSett.profitIsPositive }, -1, "")),
            "NESTED_KEY_FORMAT" to listOf(
                Key("sett_date", list("2"), { AppSett.dateFormat }, 2, "+R"),
                Key("sett_date_separator", text("-"), { AppSett.dateSeparator }, "-", "+R"),
                Key("sett_money_round", list("0"), { AppSett.moneyRound }, 0, "+R"),
                Key("sett_digit", list("3"), { AppSett.digitRound }, 3, "+R"),
                Key("sett_digit_thou", text(" "), { AppSett.digitThou }, " ", "+R"),
                Key("sett_digit_separator", text(","), { AppSett.digitSeparator }, ",", "+R")),
            "NESTED_KEY_BACKUP" to listOf(
                Key("sett_backup_place", null, { null }, null, ""),
                Key("sett_backup_freq", list("2"), { AppSett.autoBackupFrequency }, 2, "")),
            "NESTED_KEY_ADDITIONAL" to listOf(
                Key("sett_image_quality", list("2"), { AppSett.imageQuality }, 2, ""),
                Key("debugMode", null, { null }, null, "")))
        val main = Steps.firstVehicle()
        main.findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(GravityCompat.START)
        // The gear in the drawer header also opens ActivitySettings; this test takes that way in
        // instead of the drawer rows.
        Host.click(main.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0).findViewById(R.id.ivSettings)) // the gear
        val settings = Host.next(main, ActivitySettings::class.java)
        val asked = mutableListOf<String>()
        for ((entry, keys) in screens) {
            val screen = SettSteps.screen(settings, entry)
            val shown = screen.preferenceScreen
            // Each screen must show exactly the keys of its table, in the same order, so a
            // preference added to or removed from a screen fails here.
            assertEquals(keys.map { it.key }, (0 until shown.preferenceCount).map { shown.getPreference(it).key })
            for (k in keys) {
                // Keys without a setter are only listed, and their expected flags are "".
                k.set?.invoke(SettSteps.preference(screen, k.key))
                // Idles first so that work posted on the main looper has run before the flags are
                // read.
                Host.idle()
                asked.add(asks())
                // The flags are cleared after each key, so each entry of asked shows what that one
                // change raised and not what earlier ones left.
                AppSett.settingsChanged = false
                AppSett.settingsChangedNeedRelaunch = false
                AppSett.settingsChangedNeedRecalculation = false
                AppSett.settingsChangedNeedRefresh = false
            }
            // Back returns to the top list, from which SettSteps.screen opens the next entry.
            settings.onBackPressed()
            Host.idle()
        }
        val all = screens.values.flatten()
        // Both sides are joined as key and flags, so a mismatch names the key that raised the
        // wrong flags.
        assertEquals(all.map { it.key + " " + it.asks }, all.map { it.key }.zip(asked) { k, a -> "$k $a" })
        SettSteps.leave(settings, main)
        // The values are read only after leaving the settings, joined with their keys the same
        // way. For example, flipping sett_profit_is_positive must read back as -1.
        assertEquals(all.map { it.key + " " + it.value }, all.map { it.key + " " + it.read() })
    }

    @Test
    fun firstStartLeavesAnimationOff() {
        Steps.firstVehicle()
        // A fresh start must leave animation off both in the stored preference and in AppSett.
        assertFalse(prefs.getBoolean("pref_animation", false))
        assertFalse(AppSett.animationEnabled)
    }

    @Test
    fun sevenTapsOnVersionToggleDebugMode() {
        val main = Steps.firstVehicle()
        val screen = SettSteps.screen(SettSteps.openSettings(main), "NESTED_KEY_ADDITIONAL")
        // The version row carries the debug toggle, and its title shows the current version.
        assertEquals("Version ${AppSett.currentVersion}", SettSteps.preference(screen, "debugMode").title)
        // Six taps change nothing; the seventh switches debug mode on, stores sett_dev and toasts.
        repeat(6) { SettSteps.tap(screen, "debugMode") }
        assertFalse(AppConfig.dev)
        SettSteps.tap(screen, "debugMode")
        assertTrue(AppConfig.dev && prefs.getBoolean("sett_dev", false))
        assertEquals("Debug mode enabled", ShadowToast.getTextOfLatestToast())
        repeat(7) { SettSteps.tap(screen, "debugMode") }
        // Reading sett_dev with a default of true only gives false if the key is stored as false,
        // so a missing key fails this.
        assertFalse(AppConfig.dev || prefs.getBoolean("sett_dev", true))
        assertEquals("Debug mode disabled", ShadowToast.getTextOfLatestToast())
    }

    /**
     * Sends the back key as a down and an up event, then idles so the reaction has run.
     */
    private fun back(main: ActivityMain) {
        main.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        main.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        Host.idle()
    }

    @Test
    fun backAtTheStartScreenAsksBeforeLeaving() {
        val main = Steps.firstVehicle()
        back(main)
        val ask = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(main.getString(R.string.dialog_exit_message), shadowOf(ask).message)
        // The negative button keeps the app open. A second back brings the dialog up again, and
        // its positive button finishes ActivityMain.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        Host.idle()
        assertFalse(main.isFinishing)
        back(main)
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.idle()
        assertTrue(main.isFinishing)
    }

    @Test
    fun withoutTheExitDialogTwoQuickBacksLeave() {
        val main = Steps.firstVehicle()
        val settings = SettSteps.openSettings(main)
        // Turns the exit dialog off, so leaving takes two quick back presses instead.
        SettSteps.tap(SettSteps.screen(settings, "NESTED_KEY_INTERFACE"), "sett_show_dlg_exit_app")
        SettSteps.leave(settings, main)
        back(main) // leaves the drawer's settings section first
        assertFalse(main.isFinishing)
        back(main)
        // The first press of a pair only toasts and opens no dialog.
        assertEquals(main.getString(R.string.dialog_exit_twice_message), ShadowToast.getTextOfLatestToast())
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100)) // too late: this back starts over
        back(main)
        assertFalse(main.isFinishing)
        // Pressed right after the previous back, this is the second of a pair and finishes
        // ActivityMain.
        back(main)
        assertTrue(main.isFinishing)
    }
}
