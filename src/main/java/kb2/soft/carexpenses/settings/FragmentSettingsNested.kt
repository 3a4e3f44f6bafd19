/*
 * A settings sub-screen that shows one of six preference groups, chosen by a screen number stored
 * in the fragment arguments. newInstance stores that number, onCreate inflates the matching XML,
 * and onResume rewrites the summaries of the screen's preferences and then registers for
 * preference changes until onPause. Each change handled in onSharedPreferenceChanged rewrites that
 * preference's summary and sets AppSett flags that tell the rest of the app whether to refresh,
 * relaunch or recalculate. Summaries are built by re-reading settings into AppSett and then either
 * indexing a string array with the stored value or printing an AppSett field.
 */
package kb2.soft.carexpenses.settings

import android.content.SharedPreferences
import android.os.Bundle
import android.os.Environment
import android.preference.EditTextPreference
import android.preference.ListPreference
import android.preference.Preference
import android.preference.PreferenceFragment
import android.widget.Toast

import java.io.File
import java.util.Locale

import kb2.soft.carexpenses.AppConfig
import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.common.AppSett
import kb2.soft.carexpenses.tool.toIntOrDefault
import kb2.soft.carexpenses.tool.UtilFile
import kb2.soft.carexpenses.tool.UtilView

class FragmentSettingsNested : PreferenceFragment(), SharedPreferences.OnSharedPreferenceChangeListener {

    companion object {
        /**
         * Bundle key for the screen number; newInstance writes it, and checkPreferenceResource and
         * onResume read it.
         */
        private const val TAG_KEY = "NESTED_KEY"
        /**
         * Each number selects one XML resource in checkPreferenceResource. A number outside 1..6,
         * or a missing key (Bundle.getInt then returns 0), inflates nothing.
         */
        const val NESTED_SCREEN_1_KEY = 1
        const val NESTED_SCREEN_2_KEY = 2
        const val NESTED_SCREEN_3_KEY = 3
        const val NESTED_SCREEN_4_KEY = 4
        const val NESTED_SCREEN_5_KEY = 5
        const val NESTED_SCREEN_6_KEY = 6

        /**
         * The screen number must travel in arguments because the framework recreates fragments
         * with the no-argument constructor and restores only the arguments. An instance built
         * without this factory has null arguments, so the arguments.getInt calls would throw.
         */
        fun newInstance(key: Int): FragmentSettingsNested {
            val fragment = FragmentSettingsNested()
            val args = Bundle()
            args.putInt(TAG_KEY, key)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Taps left before debug mode flips. It is an ordinary field, so a recreated fragment starts
     * again at 7.
     */
    private var devCount = 7

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Inflation has to happen here, before onResume looks preferences up with findPreference
        // to set their summaries.
        checkPreferenceResource()
    }

    private fun checkPreferenceResource() {
        when (arguments.getInt(TAG_KEY)) {
            NESTED_SCREEN_1_KEY -> addPreferencesFromResource(R.xml.fragment_settings_interface)
            NESTED_SCREEN_2_KEY -> addPreferencesFromResource(R.xml.fragment_settings_fuel)
            NESTED_SCREEN_3_KEY -> addPreferencesFromResource(R.xml.fragment_settings_exp)
            NESTED_SCREEN_4_KEY -> addPreferencesFromResource(R.xml.fragment_settings_format)
            NESTED_SCREEN_5_KEY -> addPreferencesFromResource(R.xml.fragment_settings_backup)
            NESTED_SCREEN_6_KEY -> {
                addPreferencesFromResource(R.xml.fragment_settings_additional)
                // The additional XML must define a preference with the key debugMode, because the
                // result is used without a null check.
                val aboutPreference = findPreference("debugMode")
                // The version is AppSett.currentVersion, with " Pro" appended only when
                // AppConfig.pro is set.
                val version = "${AppSett.currentVersion}${if (AppConfig.pro) " Pro" else ""}"
                aboutPreference.title = "${resources.getString(R.string.sett_category_about_title)} $version"
                // Tapping the about entry seven times toggles debug mode
                aboutPreference.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                    // Starting at 7, six taps bring the count to 1 and the seventh reaches 0,
                    // which flips the flag and resets the count, so another seven taps flip it
                    // back.
                    devCount--
                    if (devCount == 0) {
                        devCount = 7
                        // The flag is flipped before both writes, so AppSett writes the new value,
                        // and the toast reports that same value.
                        AppConfig.dev = !AppConfig.dev
                        AppSett.writePreference(activity)
                        AppSett.writePreferenceFlags(activity)
                        Toast.makeText(activity, "Debug mode ${if (AppConfig.dev) "enabled" else "disabled"}", Toast.LENGTH_LONG).show()
                    }
                    // Returning true marks the click as handled.
                    return@OnPreferenceClickListener true
                }
            }
        }
    }

    /**
     * Summaries are rebuilt on every resume because the change listener is not registered while
     * paused, so values changed elsewhere meanwhile would otherwise show stale text. Screens 3 and
     * 6 have no summaries set here.
     */
    override fun onResume() {
        when (arguments.getInt(TAG_KEY)) {
            NESTED_SCREEN_1_KEY -> {
                updatePreferences("pref_language")
                updatePreferences("pref_theme")
                updatePreferences("pref_color")
                updatePreferences("sett_card_column_count_portrait_key")
                updatePreferences("sett_card_column_count_landscape_key")
                updatePreferences("sett_value_label_numbers_landscape_key")
                updatePreferences("sett_value_label_numbers_portrait_key")
            }
            NESTED_SCREEN_2_KEY -> {
                updatePreferences("sett_calc_trip_cost")
                updatePreferences("sett_mileage_prediction")
            }
            NESTED_SCREEN_4_KEY -> {
                updatePreferences("sett_date")
                updatePreferences("sett_date_separator")
                updatePreferences("sett_money_round")
                updatePreferences("sett_digit")
                updatePreferences("sett_digit_thou")
                updatePreferences("sett_digit_separator")
                updatePreferences("sett_digit_thou")
            }
            NESTED_SCREEN_5_KEY -> {
                updatePreferences("sett_backup_place")
            }
        }

        // Registered here and unregistered in onPause, so onSharedPreferenceChanged runs only
        // while this screen is in the foreground.
        preferenceManager.sharedPreferences.registerOnSharedPreferenceChangeListener(this)
        super.onResume()
    }

    override fun onPause() {
        preferenceManager.sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
        super.onPause()
    }

    /**
     * Every handled key sets settingsChanged, plus one or two of NeedRefresh, NeedRelaunch and
     * NeedRecalculation depending on the key. This method only ever sets flags to true and never
     * clears them. Keys not listed, such as sett_backup_place, are ignored, and a null key matches
     * no branch.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        when (key) {
            "pref_language" -> {
                // Language is the only key for which AppSett.readFirstRunPreference is called, and
                // it runs before the summary is rebuilt.
                AppSett.readFirstRunPreference(activity)
                updatePreferences(key)
                AppSett.settingsChanged = true
                AppSett.settingsChangedNeedRefresh = true
            }
            "pref_theme" -> {
                updatePreferences(key)
                AppSett.settingsChanged = true
                // Theme and colour ask for a relaunch rather than a refresh.
                AppSett.settingsChangedNeedRelaunch = true
            }
            "pref_color" -> {
                updatePreferences(key)
                AppSett.settingsChanged = true
                AppSett.settingsChangedNeedRelaunch = true
            }
            "pref_animation" -> {
                updatePreferences(key)
                AppSett.settingsChanged = true
                AppSett.settingsChangedNeedRefresh = true
            }
            "pref_refuels_trip_cost_show" -> {
                updatePreferences(key)
                AppSett.settingsChanged = true
                AppSett.settingsChangedNeedRefresh = true
            }
            "pref_refuels_bar_show" -> {
                updatePreferences(key)
                AppSett.settingsChanged = true
                AppSett.settingsChangedNeedRefresh = true
            }
            "sett_card_column_count_portrait_key" -> {
                updatePreferences(key)
                AppSett.settingsChanged = true
                AppSett.settingsChangedNeedRefresh = true
            }
            "sett_card_column_count_landscape_key" -> {
                updatePreferences(key)
                AppSett.settingsChanged = true
                AppSett.settingsChangedNeedRefresh = true
            }
            "sett_value_label_numbers_landscape_key" -> {
                updatePreferences(key)
                AppSett.settingsChanged = true
                AppSett.settingsChangedNeedRefresh = true
            }
            "sett_value_label_numbers_portrait_key" -> {
                updatePreferences(key)
                AppSett.settingsChanged = true
                AppSett.settingsChangedNeedRefresh = true
            }
            "sett_show_consumption_true",
            "sett_mileage_prediction",
            "sett_calc_trip_cost",
            "sett_event_prediction_field" -> {
                // These four keys affect computed values, so they ask for both a refresh and a
                // recalculation.
                updatePreferences(key)
                AppSett.settingsChanged = true
                AppSett.settingsChangedNeedRefresh = true
                AppSett.settingsChangedNeedRecalculation = true
            }
            "sett_calc_rest_period" -> {
                updatePreferences(key)
                AppSett.settingsChanged = true
                // The rest period asks only for a recalculation, not a refresh.
                AppSett.settingsChangedNeedRecalculation = true
            }
            "sett_date" -> {
                updatePreferences(key)
                AppSett.settingsChanged = true
                AppSett.settingsChangedNeedRefresh = true
            }
            "sett_date_separator" -> {
                updatePreferences(key)
                AppSett.settingsChanged = true
                AppSett.settingsChangedNeedRefresh = true
            }
            "sett_money_round" -> {
                updatePreferences(key)
                AppSett.settingsChanged = true
                AppSett.settingsChangedNeedRefresh = true
            }
            "sett_digit" -> {
                updatePreferences(key)
                AppSett.settingsChanged = true
                AppSett.settingsChangedNeedRefresh = true
            }
            "sett_digit_thou" -> {
                updatePreferences(key)
                AppSett.settingsChanged = true
                AppSett.settingsChangedNeedRefresh = true
            }
            "sett_digit_separator" -> {
                updatePreferences(key)
                AppSett.settingsChanged = true
                AppSett.settingsChangedNeedRefresh = true
            }
        }
    }

    /**
     * AppSett.readPreference runs first so that the branches printing AppSett fields (dateFormat,
     * moneyRound, digitRound and others) show the value just saved. Keys match case-insensitively.
     * A preference that is missing or of another type fails the type check, and its summary is
     * left unchanged, except for sett_backup_place, which has no type check.
     */
    private fun updatePreferences(key: String) {
        AppSett.readPreference(activity)
        val preference = findPreference(key)
        when {
            key.equals("pref_language", true) -> {
                if (preference is ListPreference) {
                    val entries = resources.getStringArray(R.array.sett_language_array)
                    // The ListPreference stores a string, which is turned into an array index, so
                    // value "2" shows entries[2]. The stored values must be valid indices into the
                    // array.
                    preference.summary = entries[preference.value.toIntOrDefault()]
                }
            }
            key.equals("pref_color", true) -> {
                if (preference is ListPreference) {
                    val entries = resources.getStringArray(R.array.sett_color_array)
                    preference.summary = entries[preference.value.toIntOrDefault()]
                }
            }
            key.equals("pref_theme", true) -> {
                if (preference is ListPreference) {
                    val entries = resources.getStringArray(R.array.sett_theme_array)
                    preference.summary = entries[preference.value.toIntOrDefault()]
                }
            }
            key.equals("sett_card_column_count_portrait_key", true) -> {
                if (preference is ListPreference) {
                    val entries = resources.getStringArray(R.array.sett_card_column_count_array)
                    // Column-count summaries put the fixed description before the chosen entry,
                    // joined by a dash.
                    preference.summary = "${resources.getString(R.string.sett_card_column_count_portrait_summary)} — ${entries[preference.value.toIntOrDefault()]}"
                }
            }
            key.equals("sett_card_column_count_landscape_key", true) -> {
                if (preference is ListPreference) {
                    val entries = resources.getStringArray(R.array.sett_card_column_count_array)
                    preference.summary = "${resources.getString(R.string.sett_card_column_count_landscape_summary)} — ${entries[preference.value.toIntOrDefault()]}"
                }
            }
            key.equals("sett_value_label_numbers_portrait_key", true) -> {
                if (preference is EditTextPreference) {
                    // If getChartValuesWithCircles returns 5, the text "5" shows the
                    // default_system label and the text "8" shows "8". The raw text, not the
                    // converted number, is what gets printed.
                    val numbers = if (preference.text.toIntOrDefault() != UtilView.getChartValuesWithCircles(activity)) {
                        preference.text.toString()
                    } else {
                        resources.getString(R.string.default_system)
                    }
                    preference.summary = "${resources.getString(R.string.value_label_numbers_description_portrait)} — $numbers"
                }
            }
            key.equals("sett_value_label_numbers_landscape_key", true) -> {
                if (preference is EditTextPreference) {
                    // Landscape compares against twice the portrait value, so with 5 the text "10"
                    // shows the default label.
                    val numbers = if (preference.text.toIntOrDefault() != UtilView.getChartValuesWithCircles(activity) * 2) {
                        preference.text.toString()
                    } else {
                        resources.getString(R.string.default_system)
                    }
                    preference.summary = "${resources.getString(R.string.value_label_numbers_description_landscape)} — $numbers"
                }
            }
            key.equals("sett_calc_trip_cost", true) -> {
                if (preference is ListPreference) {
                    val array = resources.getStringArray(R.array.sett_calc_trip_cost_array)
                    preference.summary = "${resources.getString(R.string.sett_calc_trip_cost_summary)} — ${array[preference.value.toIntOrDefault()]}"
                }
            }
            key.equals("sett_mileage_prediction", true) -> {
                if (preference is ListPreference) {
                    val locale = Locale.getDefault()
                    val text: String
                    // The text is chosen from AppSett.settMileagePrediction rather than the
                    // preference's own value: 0 gives the average wording and any other value
                    // gives the last wording. Each part is lowercased in the default locale.
                    if (AppSett.settMileagePrediction == 0)
                        text = "${resources.getString(R.string.consumption_average).lowercase(locale)}, ${resources.getString(R.string.consumption_average_short).lowercase(locale)} ${resources.getString(R.string.volume_day).lowercase(locale)}"
                    else
                        text = "${resources.getString(R.string.consumption_last).lowercase(locale)}, ${resources.getString(R.string.consumption_last_short).lowercase(locale)} ${resources.getString(R.string.volume_day).lowercase(locale)}"
                    preference.summary = "${resources.getString(R.string.sett_mileage_day_summary)} — $text"
                }
            }
            key.equals("sett_date", true) -> {
                if (preference is ListPreference) {
                    val preferenceSettDate = findPreference("sett_date") as ListPreference
                    // AppSett.dateFormat is used as the index into the format array, so it must be
                    // within that array's bounds.
                    preferenceSettDate.summary = "${resources.getString(R.string.sett_date_format_summary)} — ${resources.getStringArray(R.array.sett_date_format_array)[AppSett.dateFormat]}"
                }
            }
            key.equals("sett_date_separator", true) -> {
                if (preference is EditTextPreference) {
                    val preferenceSettDateSeparator = findPreference("sett_date_separator") as EditTextPreference
                    // The separator is shown in parentheses after the description, as AppSett
                    // holds it after readPreference.
                    preferenceSettDateSeparator.summary = "${resources.getString(R.string.sett_date_separator_summary)} (${AppSett.dateSeparator})"
                }
            }
            key.equals("sett_money_round", true) -> {
                if (preference is ListPreference) {
                    val preferenceSettMoneyRound = findPreference("sett_money_round") as ListPreference
                    // The rounding setting is printed as the number AppSett holds, not looked up
                    // in an array.
                    preferenceSettMoneyRound.summary = "${resources.getString(R.string.sett_digit_round_summary)} — ${AppSett.moneyRound}"
                }
            }
            key.equals("sett_digit", true) -> {
                if (preference is ListPreference) {
                    val preferenceSettDigitRound = findPreference("sett_digit") as ListPreference
                    preferenceSettDigitRound.summary = "${resources.getString(R.string.sett_digit_round_summary)} — ${AppSett.digitRound}"
                }
            }
            key.equals("sett_digit_thou", true) -> {
                if (preference is EditTextPreference) {
                    val preferenceSettDigitThou = findPreference("sett_digit_thou") as EditTextPreference
                    // The thousands-separator summary reads AppSett.digitThou in the same way as
                    // the date separator.
                    preferenceSettDigitThou.summary = "${resources.getString(R.string.sett_digit_thou_summary)} (${AppSett.digitThou})"
                }
            }
            key.equals("sett_digit_separator", true) -> {
                if (preference is EditTextPreference) {
                    val preferenceSettDigitSeparator = findPreference("sett_digit_separator") as EditTextPreference
                    preferenceSettDigitSeparator.summary = "${resources.getString(R.string.sett_digit_separator_summary)} (${AppSett.digitSeparator})"
                }
            }
            key.equals("sett_backup_place", true) -> {
                // The summary is only a display of the backup folder: the app folder name under
                // the public Documents directory. Nothing is stored. The preference is
                // dereferenced directly, so screen 5's XML must define this key.
                preference.summary = File("${Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).absolutePath}${File.separator}${UtilFile.getAppFolderName(context)}").absolutePath
            }
        }
    }
}
