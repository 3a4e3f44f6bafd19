/*
 * Holds the app's settings as mutable fields of one process-wide object and moves them to and from
 * the default SharedPreferences. Read methods fetch each key, parse it, store it in a field and
 * then derive dependent values such as unit labels and the trip-cost coefficient. Write methods do
 * the reverse and finish with apply(). Each public read or write clears its matching pending flag
 * in AddData. Unit labels are built from whatever unit, volume and currency fields are already
 * set, so readVehiclePreferences should run before readPreference if the labels are to carry the
 * vehicle's units.
 */
package kb2.soft.carexpenses.common

import android.content.Context
import android.os.Build
import android.preference.PreferenceManager

import java.util.Calendar
import java.util.Locale

import kb2.soft.carexpenses.AppConfig
import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.chart.ChartKind
import kb2.soft.carexpenses.common.fuel.UnitConsumption
import kb2.soft.carexpenses.common.fuel.UnitMileage
import kb2.soft.carexpenses.common.fuel.UnitVolume
import kb2.soft.carexpenses.common.fuel.UtilFuel
import kb2.soft.carexpenses.obj.ItemReminder
import kb2.soft.carexpenses.obj.vehicle.FactoryVehicle
import kb2.soft.carexpenses.obj.vehicle.ItemVehicle
import kb2.soft.carexpenses.tool.UtilCalendar
import kb2.soft.carexpenses.tool.UtilCommon
import kb2.soft.carexpenses.tool.UtilView
import kb2.soft.carexpenses.tool.toIntOrDefault

object AppSett {

	const val DEFAULT_SELECTED_HOME_EXP = 2
	const val DEFAULT_SELECTED_HOME_FUEL = 1
	const val DEFAULT_SELECTED_CHART_EXP = 0
	const val DEFAULT_SELECTED_CHART_FUEL = 0
	const val DEFAULT_SELECTED_STAT_EXP = 1
	val DEFAULT_SELECTED_STAT_FUEL = 0
	const val DEFAULT_SELECTED_PARTS = 0

	/**
	 * The integer settings below are saved as strings and parsed back with toIntOrDefault, so each
	 * key's write and read must keep the same preference type.
	 */
	var theme = 0
	var color = 1
	var correctMenuVisibility = true
	var showConsumptionTrue = false
	var refuelsBarShow = true
	var refuelsTripCostShow = true
	var imageQuality = 1
	var animationEnabled = true
	var eventPredictionField = true
	var languageCode = "en"
	var languageInt = 0
	/**
	 * In memory this is true when the exit dialog should show; the saved preference holds the
	 * opposite value.
	 */
	var showDlgExitApp = true
	var recordAutoSubstitution = true
	var checkEnteredData = true
	var expToPredicateMileage = true
	var settMileagePrediction = 1
	var unitMileage = ""
	var unitVolume = ""
	var unitConsumption = ""
	var unitCurrency = ""
	var unitTripCost = ""
	var unitPrice = ""
	var unitVolumePerDay = ""
	var unitMileagePerDay = ""
	var unitCostDay = ""
	/**
	 * These three modulators come from the selected vehicle, and their value fields index the
	 * resource unit arrays in readVehicleOptions.
	 */
	var volumeUnitModulator = UnitVolume.L
	var mileageUnitModulator = UnitMileage.KM
	var consumptionUnitModulator = UnitConsumption.L100KM
	var unitCurrencyOrder = 0
	/**
	 * Acts as a sign multiplier: readPreference sets it to -1 when the saved profit preference is
	 * true and to 1 otherwise.
	 */
	var profitIsPositive = 1
	var dateFormat = 0
	var dateSeparator = ""
	var moneyRound = 0
	var mileageRound = 0
	var digitRound = 0
	var digitSeparator = ""
	var digitThou = ""
	var selectedParts = 0
	var selectedReportExp = true
	var selectedStatFuel = DEFAULT_SELECTED_STAT_FUEL
	var selectedStatExp = 1
	var selectedHomeExp = 2
	var selectedHomeFuel = 1
	var selectedChartFuel = 0
	var selectedChartExp = 0
	var selectedChartFuelPeriod = ChartKind.FUEL_MONTH
	var dbxLinked = false
	var dbxAuto = true
	var dbxSettings = true
	var dbxExit = true
	var gdrLinked = false
	var gdrAuto = true
	var gdrSettings = true
	var gdrExit = true
	var notifyId = 0L
	var firstRun = true
	var firstStart = true
	var showFabAdd = true
	var showBarAdd = false
	var statUserRecordsCount = -1
	var statUserAppLaunchCount = 0
	var statUserProPageOpenedCount = 0
	var statUserGPPageVisited = false
	var statUserId = ""
	/**
	 * Epoch milliseconds taken from Calendar; 0 means unset, and readFirstRunPreference replaces
	 * it on first read.
	 */
	var statFirstLaunchTime: Long = 0
	var currentVersion = 0f
	var lastVersion = 0f
	var maxPointLineCard = 5
	var reminderPopup = ItemReminder(false)
	var reminderPush = ItemReminder(true)
	var reminderCalendar = ItemReminder(true)
	var calendarPermissionGranted = false
	var specialUserEnabled = true
	var specialServerEnabled = true
	var specialRemontistaAdded = false
	var specialLanguageEnabled = false
	var cardColumnCountPortrait = 0
	var cardColumnCountLandscape = 0
	var valueLabelChartCountPortrait = 0
	var valueLabelChartCountLandscape = 0
	var selectedVehicleId = 0
	var selectedHomeExpAlready = false
	var selectedHomeFuelAlready = false
	var selectedChartFuelAlready = false
	var selectedChartExpAlready = false
	var selectedStatFuelAlready = false
	var selectedStatExpAlready = false
	var selectedPartsAlready = false
	var settingsChanged = false
	var settingsChangedNeedRecalculation = false
	var settingsChangedNeedRelaunch = false
	var settingsChangedNeedRefresh = false
	/**
	 * Holds an integer date passed to UtilCalendar.getDate. A value of 0 means no backup has been
	 * recorded.
	 */
	var settBackupDateLast = 0
	var autoBackupFrequency = 0
	var calcTripCost = 0
	var calcRestPeriod = 0
	/**
	 * Factor for the trip-cost unit chosen by calcTripCost. It is set only by initiateUnits and
	 * keeps its previous value when calcTripCost matches none of that method's branches.
	 */
	var calcTripCostCoefficient = 0f
	/**
	 * Computed once when the object is first used. A model that already starts with the
	 * manufacturer is kept alone; otherwise the manufacturer is appended, e.g. model "X1" and
	 * manufacturer "Acme" give "X1 Acme".
	 */
	private val deviceName = if (Build.MODEL.startsWith(Build.MANUFACTURER))
		Build.MODEL.capitalize()
	else Build.MODEL.capitalize() + " " + Build.MANUFACTURER

	/**
	 * Saves the general settings that the settings screen edits, using each key's expected type.
	 * Numeric choices are stored as strings, matching the getString parsing in readPreference.
	 */
	fun writePreference(context: Context) {
		AddData.needSettWrite = false
		val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context)
		val editorSP = sharedPrefs.edit()
		editorSP.putString(context.getString(R.string.sett_theme), theme.toString())
		editorSP.putBoolean(
				context.getString(R.string.sett_correct_menu_visibility),
				correctMenuVisibility
		)
		editorSP.putBoolean(
				context.getString(R.string.sett_show_consumption_true),
				showConsumptionTrue
		)
		editorSP.putBoolean(context.getString(R.string.sett_refuels_bar_show), refuelsBarShow)
		editorSP.putBoolean(
				context.getString(R.string.sett_refuels_trip_cost_show),
				refuelsTripCostShow
		)
		editorSP.putBoolean(
				context.getString(R.string.sett_event_prediction_field),
				eventPredictionField
		)
		// The exit dialog flag is stored inverted
		editorSP.putBoolean(context.getString(R.string.sett_show_dlg_exit_app), !showDlgExitApp)
		editorSP.putBoolean(
				context.getString(R.string.sett_record_auto_substitution),
				recordAutoSubstitution
		)
		editorSP.putBoolean(
				context.getString(R.string.sett_exp_to_predicate_mileage),
				expToPredicateMileage
		)
		editorSP.putBoolean(context.getString(R.string.sett_check_entered_data), checkEnteredData)
		editorSP.putBoolean(context.getString(R.string.sett_animation_enabled), animationEnabled)
		editorSP.putString(
				context.getString(R.string.sett_mileage_prediction),
				settMileagePrediction.toString()
		)
		editorSP.putString(
				context.getString(R.string.sett_card_column_count_landscape_key),
				cardColumnCountLandscape.toString()
		)
		editorSP.putString(
				context.getString(R.string.sett_card_column_count_portrait_key),
				cardColumnCountPortrait.toString()
		)
		editorSP.putString(
				context.getString(R.string.sett_value_label_numbers_landscape_key),
				valueLabelChartCountLandscape.toString()
		)
		editorSP.putString(
				context.getString(R.string.sett_value_label_numbers_portrait_key),
				valueLabelChartCountPortrait.toString()
		)
		editorSP.putString(
				context.getString(R.string.sett_image_quality),
				imageQuality.toString()
		)
		editorSP.putString(
				context.getString(R.string.sett_calc_rest_period),
				calcRestPeriod.toString()
		)
		editorSP.putString(
				context.getString(R.string.sett_calc_trip_cost),
				calcTripCost.toString()
		)
		// A zero date is skipped, so an unset in-memory value never overwrites a backup date
		// already on disk.
		if (settBackupDateLast != 0) {
			editorSP.putString(
					context.getString(R.string.sett_backup_date_last),
					settBackupDateLast.toString()
			)
		}
		// apply() writes asynchronously, so the fields stay the source of truth until the write
		// lands.
		editorSP.apply()
	}

	/**
	 * Copies the vehicle's unit enums and currency into the shared fields and resolves their
	 * display labels from resource arrays. It then rebuilds the derived labels through
	 * initiateUnits.
	 */
	private fun readVehicleOptions(context: Context, itemVehicle: ItemVehicle) {
		volumeUnitModulator = itemVehicle.volumeUnit
		mileageUnitModulator = itemVehicle.mileageUnit
		consumptionUnitModulator = itemVehicle.consumptionUnit
		// The enum value is used directly as an array index, so the enum's values must stay in
		// step with the order of mileage_array_value and volume_array_value.
		unitMileage = context.resources.getStringArray(R.array.mileage_array_value)[mileageUnitModulator.value]
		unitVolume = context.resources.getStringArray(R.array.volume_array_value)[volumeUnitModulator.value]

		// Picks a pair of parallel arrays, display strings and their integer codes, for the
		// consumption family that the volume unit belongs to. Any result other than 0, 1 or 2
		// falls back to the same arrays as 2.
		val consumptionPosInArray = when (UtilFuel.defineConsumptionTypeArray(volumeUnitModulator)) {
			2 -> {
				context.resources.getStringArray(R.array.consumption_2_array) to context.resources.getIntArray(
						R.array.consumption_2_array_value
				)
			}
			1 -> {
				context.resources.getStringArray(R.array.consumption_1_array) to context.resources.getIntArray(
						R.array.consumption_1_array_value
				)
			}
			0 -> {
				context.resources.getStringArray(R.array.consumption_0_array) to context.resources.getIntArray(
						R.array.consumption_0_array_value
				)
			}
			else -> {
				context.resources.getStringArray(R.array.consumption_2_array) to context.resources.getIntArray(
						R.array.consumption_2_array_value
				)
			}
		}
		// Searches the code array for the vehicle's consumption code and uses the last matching
		// index. If nothing matches, posUnit stays 0 and the first label is used.
		var posUnit = 0
		for (i in consumptionPosInArray.second.indices) {
			if (consumptionUnitModulator.value == consumptionPosInArray.second[i]) {
				posUnit = i
			}
		}
		unitConsumption = consumptionPosInArray.first[posUnit]

		unitCurrency = itemVehicle.currency
		unitCurrencyOrder = itemVehicle.orderCurrency
		initiateUnits(context, FactoryVehicle.getCurrentVeh(context))
	}

	/**
	 * Restores the selected vehicle id, makes it current in FactoryVehicle and loads that
	 * vehicle's units. The "0" default applies when no vehicle has been saved yet.
	 */
	fun readVehiclePreferences(context: Context) {
		AddData.needSettVehRead = false
		val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context)
		val selectedVehicleIdStr = sharedPrefs.getString(
				context.getString(R.string.sett_selected_vehicle), "0"
		)
		selectedVehicleId = selectedVehicleIdStr!!.toIntOrDefault()
		FactoryVehicle.setCurrentVehicleId(context, selectedVehicleId)
		readVehicleOptions(context, FactoryVehicle.getCurrentVeh(context))
	}

	/**
	 * Builds every compound unit label from unitCurrency, unitVolume and unitMileage, and sets the
	 * trip-cost coefficient. For example, calcTripCost 2 on a kilometre vehicle gives the label
	 * "currency/100" plus the kilometre string and a coefficient of 100. On any other mileage unit
	 * it gives 62.150406 instead.
	 */
	private fun initiateUnits(context: Context, vehicle: ItemVehicle) {
		val calcTripCostArray = context.resources.getStringArray(R.array.sett_calc_trip_cost_array)
		// Out-of-range choices at or past the array size fall back to 0 before the array is
		// indexed.
		if (calcTripCost >= calcTripCostArray.size) calcTripCost = 0
		// This generic label is overwritten by each branch for 0 to 7 and survives only for an
		// index outside those branches.
		unitTripCost = "$unitCurrency/${calcTripCostArray[calcTripCost]}"
		// The coefficient converts the vehicle's mileage unit into the unit chosen for trip cost
		when (calcTripCost) {
			0 -> {
				unitTripCost =
						"$unitCurrency/${context.resources.getString(R.string.mileage_kilometer_value)}"
				// Branches 0 to 3 are kilometre-based, and any vehicle whose mileage unit is not
				// KM gets the scaled coefficient.
				if (vehicle.mileageUnit != UnitMileage.KM) {
					calcTripCostCoefficient = 0.62150407F
				} else {
					calcTripCostCoefficient = 1F
				}
			}
			1 -> {
				unitTripCost = "$unitCurrency/10${
				context.resources.getString(
						R.string.mileage_kilometer_value
				)
				}"
				if (vehicle.mileageUnit != UnitMileage.KM) {
					calcTripCostCoefficient = 6.2150407F
				} else {
					calcTripCostCoefficient = 10F
				}
			}
			2 -> {
				unitTripCost = "$unitCurrency/100${
				context.resources.getString(
						R.string.mileage_kilometer_value
				)
				}"
				if (vehicle.mileageUnit != UnitMileage.KM) {
					calcTripCostCoefficient = 62.150406F
				} else {
					calcTripCostCoefficient = 100F
				}
			}
			3 -> {
				unitTripCost = "$unitCurrency/1000${
				context.resources.getString(
						R.string.mileage_kilometer_value
				)
				}"
				if (vehicle.mileageUnit != UnitMileage.KM) {
					calcTripCostCoefficient = 621.504F
				} else {
					calcTripCostCoefficient = 1000F
				}
			}
			// Branches 4 to 7 are mile-based. Here the scaled coefficient applies to any vehicle
			// whose mileage unit is not MI, e.g. a kilometre vehicle with choice 5 gets 16.09.
			4 -> {
				unitTripCost =
						"$unitCurrency/${context.resources.getString(R.string.mileage_mile_value)}"
				if (vehicle.mileageUnit != UnitMileage.MI) {
					calcTripCostCoefficient = 1.609F
				} else {
					calcTripCostCoefficient = 1F
				}
			}
			5 -> {
				unitTripCost = "$unitCurrency/10${
				context.resources.getString(R.string.mileage_mile_value)
				}"
				if (vehicle.mileageUnit != UnitMileage.MI) {
					calcTripCostCoefficient = 16.09F
				} else {
					calcTripCostCoefficient = 10F
				}
			}
			6 -> {
				unitTripCost = "$unitCurrency/100${
				context.resources.getString(R.string.mileage_mile_value)
				}"
				if (vehicle.mileageUnit != UnitMileage.MI) {
					calcTripCostCoefficient = 160.9F
				} else {
					calcTripCostCoefficient = 100F
				}
			}
			7 -> {
				unitTripCost = "$unitCurrency/1000${
				context.resources.getString(R.string.mileage_mile_value)
				}"
				if (vehicle.mileageUnit != UnitMileage.MI) {
					calcTripCostCoefficient = 1609.0F
				} else {
					calcTripCostCoefficient = 1000F
				}
			}
		}
		unitPrice = "$unitCurrency/$unitVolume"
		// The cost-per-day label uses the lowercased "day" string, while the two per-day labels
		// below use the unit_day string.
		unitCostDay = "$unitCurrency/${context.getString(R.string.day).lowercase()}"
		unitVolumePerDay = "$unitVolume/${context.resources.getString(R.string.unit_day)}"
		unitMileagePerDay = "$unitMileage/${context.resources.getString(R.string.unit_day)}"
	}

	/**
	 * Saves only the current vehicle's id, which readVehiclePreferences later reads back as a
	 * string.
	 */
	fun writeVehiclePreferences(context: Context) {
		AddData.needSettVehWrite = false
		val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context)
		val editorSP = sharedPrefs.edit()
		editorSP.putString(
				context.getString(R.string.sett_selected_vehicle),
				FactoryVehicle.getCurrentVeh(context).id.toString()
		)
		editorSP.apply()
	}

	/**
	 * Reloads the general settings from preferences, falling back to resource defaults for absent
	 * keys. It then rebuilds the unit labels and applies the device override for animations.
	 */
	fun readPreference(context: Context) {
		AddData.needSettRead = false
		val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context)
		val themeStr = sharedPrefs.getString(
				context.getString(R.string.sett_theme),
				context.getString(R.string.sett_theme_def)
		)
		// The "!!" holds because getString returns the non-null default when the key is absent.
		theme = themeStr!!.toIntOrDefault()
		val colorStr = sharedPrefs.getString(
				context.getString(R.string.sett_color),
				context.getString(R.string.sett_color_def)
		)
		color = colorStr!!.toIntOrDefault()
		val iqStr = sharedPrefs.getString(
				context.getString(R.string.sett_image_quality),
				context.getString(R.string.sett_image_quality_def)
		)
		imageQuality = iqStr!!.toIntOrDefault()
		val profitStr = sharedPrefs.getBoolean(
				context.getString(R.string.sett_profit_is_positive),
				context.getString(R.string.sett_profit_is_positive_def).toBoolean()
		)
		// The stored boolean maps to a sign: true gives -1 and false gives 1.
		profitIsPositive = if (profitStr) {
			-1
		} else {
			1
		}
		val cardColumnCountLandscapeStr = sharedPrefs.getString(
				context.getString(R.string.sett_card_column_count_landscape_key),
				context.getString(R.string.sett_card_column_count_def)
		)
		cardColumnCountLandscape = cardColumnCountLandscapeStr!!.toIntOrDefault()
		val cardColumnCountPortraitStr = sharedPrefs.getString(
				context.getString(R.string.sett_card_column_count_portrait_key),
				context.getString(R.string.sett_card_column_count_def)
		)
		cardColumnCountPortrait = cardColumnCountPortraitStr!!.toIntOrDefault()
		eventPredictionField = sharedPrefs.getBoolean(
				context.getString(R.string.sett_event_prediction_field),
				context.getString(R.string.sett_event_prediction_field_def).toBoolean()
		)
		val valueLabelChartCountLandscapeStr = sharedPrefs.getString(
				context.getString(R.string.sett_value_label_numbers_landscape_key),
				context.getString(R.string.sett_value_label_numbers_landscape_def)
		)
		valueLabelChartCountLandscape = valueLabelChartCountLandscapeStr!!.toIntOrDefault()
		val valueLabelChartCountPortraitStr = sharedPrefs.getString(
				context.getString(R.string.sett_value_label_numbers_portrait_key),
				context.getString(R.string.sett_value_label_numbers_portrait_def)
		)
		valueLabelChartCountPortrait = valueLabelChartCountPortraitStr!!.toIntOrDefault()
		// When either count is not positive, landscape is always reset to twice the chart value
		// count and portrait only if its own count is invalid. Both are then saved. For example,
		// landscape 8, portrait 0 and a chart value count of 5 give 10 and 5.
		if ((valueLabelChartCountLandscape <= 0) || (valueLabelChartCountPortrait <= 0)) {
			valueLabelChartCountLandscape = UtilView.getChartValuesWithCircles(context) * 2
			if (valueLabelChartCountLandscape <= 0) {
				valueLabelChartCountLandscape = UtilView.getChartValuesWithCircles(context) * 2
			}
			if (valueLabelChartCountPortrait <= 0) {
				valueLabelChartCountPortrait = UtilView.getChartValuesWithCircles(context)
			}
			writeValueLabelChartCounts(context)
		}
		val addBtnStr = sharedPrefs.getString(
				context.getString(R.string.sett_interface_add_button_key),
				context.getString(R.string.sett_interface_add_button_def)
		)
		val addBtnInt = addBtnStr!!.toIntOrDefault()
		// The saved choice maps to two flags: 0 shows only the floating button, 1 only the bar
		// button, 2 both, and any other value neither.
		showFabAdd = addBtnInt == 0 || addBtnInt == 2
		showBarAdd = addBtnInt == 1 || addBtnInt == 2
		refuelsTripCostShow = sharedPrefs.getBoolean(
				context.getString(R.string.sett_refuels_trip_cost_show),
				true
		)
		refuelsBarShow = sharedPrefs.getBoolean(context.getString(R.string.sett_refuels_bar_show), true)
		animationEnabled =
				sharedPrefs.getBoolean(context.getString(R.string.sett_animation_enabled), false)
		val calcRestPeriodStr = sharedPrefs.getString(
				context.getString(R.string.sett_calc_rest_period),
				context.getString(R.string.sett_calc_rest_period_def)
		)
		calcRestPeriod = calcRestPeriodStr!!.toIntOrDefault()
		val calcTripCostStr = sharedPrefs.getString(
				context.getString(R.string.sett_calc_trip_cost),
				context.getString(R.string.sett_calc_trip_cost_def)
		)
		calcTripCost = calcTripCostStr!!.toIntOrDefault()
		val expToPredicateMileageStr = sharedPrefs.getString(
				context.getString(R.string.sett_mileage_prediction),
				context.getString(R.string.sett_mileage_prediction_def)
		)
		settMileagePrediction = expToPredicateMileageStr!!.toIntOrDefault()
		val dateFormatStr = sharedPrefs.getString(
				context.getString(R.string.sett_date_format),
				context.getString(R.string.sett_date_format_def)
		)
		dateFormat = dateFormatStr!!.toIntOrDefault()
		val dateSeparatorStr = sharedPrefs.getString(
				context.getString(R.string.sett_date_separator),
				context.getString(R.string.sett_date_separator_def)
		)
		// Separators are trimmed, so surrounding spaces in the stored value are dropped.
		dateSeparator = dateSeparatorStr!!.trim()
		val moneyRoundStr = sharedPrefs.getString(
				context.getString(R.string.sett_money_round),
				context.getString(R.string.sett_money_round_def)
		)
		moneyRound = moneyRoundStr!!.toIntOrDefault()
		// Mileage rounding is not read from preferences and is always reset to 0 here.
		mileageRound = 0
		val digitRoundStr = sharedPrefs.getString(
				context.getString(R.string.sett_digit_round),
				context.getString(R.string.sett_digit_round_def)
		)
		digitRound = digitRoundStr!!.toIntOrDefault()
		val digitSeparatorStr = sharedPrefs.getString(
				context.getString(R.string.sett_digit_separator),
				context.getString(R.string.sett_digit_separator_def)
		)
		digitSeparator = digitSeparatorStr!!.trim()
		val digitThouStr = sharedPrefs.getString(
				context.getString(R.string.sett_digit_thou),
				context.getString(R.string.sett_digit_thou_def)
		)
		// Unlike the other separators this value is not trimmed, so a space can serve as the
		// thousands separator.
		digitThou = digitThouStr!!
		// The stored flag is inverted back here, mirroring the write in writePreference.
		showDlgExitApp = !sharedPrefs.getBoolean(
				context.getString(R.string.sett_show_dlg_exit_app),
				context.getString(R.string.sett_show_dlg_exit_app_def).toBoolean()
		)

		showConsumptionTrue = sharedPrefs.getBoolean(
				context.getString(R.string.sett_show_consumption_true),
				context.getString(R.string.sett_show_consumption_true_def).toBoolean()
		)

		recordAutoSubstitution = sharedPrefs.getBoolean(
				context.getString(R.string.sett_record_auto_substitution),
				context.getString(R.string.sett_record_auto_substitution_def).toBoolean()
		)

		expToPredicateMileage = sharedPrefs.getBoolean(
				context.getString(R.string.sett_exp_to_predicate_mileage),
				context.getString(R.string.sett_exp_to_predicate_mileage_def).toBoolean()
		)

		checkEnteredData = sharedPrefs.getBoolean(
				context.getString(R.string.sett_check_entered_data),
				context.getString(R.string.sett_check_entered_data_def).toBoolean()
		)

		val autoBackupFrequencyStr = sharedPrefs.getString(
				context.getString(R.string.sett_backup_freq),
				context.getString(R.string.sett_backup_freq_def)
		)
		autoBackupFrequency = autoBackupFrequencyStr!!.toIntOrDefault()

		val settBackupDateLastStr = sharedPrefs.getString(
				context.getString(R.string.sett_backup_date_last),
				"0"
		)
		// The "0" default maps a missing backup date to the unset value checked by
		// needWriteUniqAutobackup.
		settBackupDateLast = settBackupDateLastStr!!.toIntOrDefault()

		// Must run after calcTripCost has been read, since initiateUnits clamps and switches on
		// it.
		initiateUnits(context, FactoryVehicle.getCurrentVeh(context))
		// Runs last so the device check overrides the animation setting just read.
		checkBugSettings()
	}

	/**
	 * Loads the pro/dev flags, menu visibility and the cloud-sync flags. Presence of the pro app
	 * forces pro mode on, whatever was stored.
	 */
	fun readPreferenceFlags(context: Context) {
		AddData.needSettRead = false
		val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context)
		AppConfig.pro = sharedPrefs.getBoolean(context.getString(R.string.sett_pro), false)
		AppConfig.dev = sharedPrefs.getBoolean(context.getString(R.string.sett_dev), false)
		if (UtilCommon.checkProAppInstalled(context)) {
			AppConfig.pro = true
		}
		correctMenuVisibility = sharedPrefs.getBoolean(
				context.getString(R.string.sett_correct_menu_visibility),
				false
		)
		specialUserEnabled = sharedPrefs.getBoolean(
				context.getString(R.string.sett_special),
				true
		)
		// Read from a resource rather than from preferences, and compared case-insensitively, so
		// it depends only on the app's resources.
		specialLanguageEnabled = context.getString(R.string.sett_special_def).equals("TRUE", true)
		// The cloud flags are stored as the strings "true"/"false" by writePreferenceFlags.
		// String.toBoolean yields true only for "true" in any case, so anything else reads as
		// false.
		dbxLinked = sharedPrefs.getString(context.getString(R.string.sett_dbx_linked), "false")!!
			.toBoolean()
		dbxSettings = sharedPrefs.getString(context.getString(R.string.sett_dbx_settings), "true")!!
			.toBoolean()
		dbxAuto = sharedPrefs.getString(context.getString(R.string.sett_dbx_auto), "false")!!
			.toBoolean()
		dbxExit = sharedPrefs.getString(context.getString(R.string.sett_dbx_exit), "true")!!
			.toBoolean()
		gdrLinked = sharedPrefs.getString(context.getString(R.string.sett_gdr_linked), "false")!!
			.toBoolean()
		gdrSettings = sharedPrefs.getString(context.getString(R.string.sett_gdr_settings), "true")!!
			.toBoolean()
		gdrAuto = sharedPrefs.getString(context.getString(R.string.sett_gdr_auto), "false")!!
			.toBoolean()
		gdrExit = sharedPrefs.getString(context.getString(R.string.sett_gdr_exit), "true")!!
			.toBoolean()
	}

	/**
	 * Saves the language index, pro/dev flags, cloud-sync flags and usage counters. Unlike the
	 * other methods it clears no AddData flag.
	 */
	fun writePreferenceFlags(context: Context) {
		val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context)
		val editorSP = sharedPrefs.edit()
		editorSP.putString(context.getString(R.string.sett_language), languageInt.toString())
		editorSP.putBoolean(context.getString(R.string.sett_pro), AppConfig.pro)
		editorSP.putBoolean(context.getString(R.string.sett_dev), AppConfig.dev)
		editorSP.putString(context.getString(R.string.sett_dbx_auto), dbxAuto.toString())
		editorSP.putString(context.getString(R.string.sett_dbx_settings), dbxSettings.toString())
		editorSP.putString(context.getString(R.string.sett_dbx_exit), dbxExit.toString())
		editorSP.putString(context.getString(R.string.sett_dbx_linked), dbxLinked.toString())
		editorSP.putString(context.getString(R.string.sett_gdr_auto), gdrAuto.toString())
		editorSP.putString(context.getString(R.string.sett_gdr_settings), gdrSettings.toString())
		editorSP.putString(context.getString(R.string.sett_gdr_exit), gdrExit.toString())
		editorSP.putString(context.getString(R.string.sett_gdr_linked), gdrLinked.toString())
		editorSP.putLong(
				context.getString(R.string.sett_stat_first_launch_time),
				statFirstLaunchTime
		)
		editorSP.putInt(
				context.getString(R.string.sett_stat_user_records_count),
				statUserRecordsCount
		)
		editorSP.putInt(
				context.getString(R.string.sett_stat_user_app_launch_count),
				statUserAppLaunchCount
		)
		editorSP.putInt(
				context.getString(R.string.sett_stat_user_pro_page_opened_count),
				statUserProPageOpenedCount
		)
		editorSP.putBoolean(
				context.getString(R.string.sett_stat_user_gp_visited),
				statUserGPPageVisited
		)
		editorSP.apply()
	}

	/**
	 * Runs at startup to load the version, first-run flag, language, theme, layout counts and
	 * usage counters. It then creates a user id if needed and marks the run as no longer first.
	 */
	fun readFirstRunPreference(context: Context) {
		AddData.needSettReadFirst = false
		val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context)
		val lastVersionStr = sharedPrefs.getString(
				context.getString(R.string.sett_last_version),
				context.getString(R.string.sett_last_version_def)
		)
		// Unlike the integer fields, this is parsed with toFloat, which throws
		// NumberFormatException if the stored text is not a number.
		lastVersion = lastVersionStr!!.toFloat()
		firstRun = sharedPrefs.getString(context.getString(R.string.sett_first_run), "true")!!
			.toBoolean()
		val languageIntStr = sharedPrefs.getString(
				context.getString(R.string.sett_language),
				context.getString(R.string.sett_language_def)
		)
		languageInt = languageIntStr!!.toIntOrDefault()
		val languageCodeArray = context.resources.getStringArray(R.array.sett_language_code_array_value)
		// Slot 0 of the code array is replaced by the device's locale language, so a saved index
		// of 0 follows the system language. Any other index picks a fixed code, and an index
		// beyond the array throws.
		languageCodeArray[0] = Locale.getDefault().language
		languageCode = languageCodeArray[languageInt]
		val themeStr = sharedPrefs.getString(
				context.getString(R.string.sett_theme),
				context.getString(R.string.sett_theme_def)
		)
		theme = themeStr!!.toIntOrDefault()
		val colorStr = sharedPrefs.getString(
				context.getString(R.string.sett_color),
				context.getString(R.string.sett_color_def)
		)
		color = colorStr!!.toIntOrDefault()
		val cardColumnCountLandscapeStr = sharedPrefs.getString(
				context.getString(R.string.sett_card_column_count_landscape_key),
				context.getString(R.string.sett_card_column_count_def)
		)
		cardColumnCountLandscape = cardColumnCountLandscapeStr!!.toIntOrDefault()
		val cardColumnCountPortraitStr = sharedPrefs.getString(
				context.getString(R.string.sett_card_column_count_portrait_key),
				context.getString(R.string.sett_card_column_count_def)
		)
		cardColumnCountPortrait = cardColumnCountPortraitStr!!.toIntOrDefault()
		val valueLabelChartCountLandscapeStr = sharedPrefs.getString(
				context.getString(R.string.sett_value_label_numbers_landscape_key),
				context.getString(R.string.sett_value_label_numbers_landscape_def)
		)
		valueLabelChartCountLandscape = valueLabelChartCountLandscapeStr!!.toIntOrDefault()
		val valueLabelChartCountPortraitStr = sharedPrefs.getString(
				context.getString(R.string.sett_value_label_numbers_portrait_key),
				context.getString(R.string.sett_value_label_numbers_portrait_def)
		)
		valueLabelChartCountPortrait = valueLabelChartCountPortraitStr!!.toIntOrDefault()
		if ((valueLabelChartCountLandscape <= 0) || (valueLabelChartCountPortrait <= 0)) {
			valueLabelChartCountLandscape = UtilView.getChartValuesWithCircles(context) * 2
			if (valueLabelChartCountLandscape <= 0) {
				valueLabelChartCountLandscape = UtilView.getChartValuesWithCircles(context) * 2
			}
			if (valueLabelChartCountPortrait <= 0) {
				valueLabelChartCountPortrait = UtilView.getChartValuesWithCircles(context)
			}
			writeValueLabelChartCounts(context)
		}
		eventPredictionField = sharedPrefs.getBoolean(
				context.getString(R.string.sett_event_prediction_field),
				context.getString(R.string.sett_event_prediction_field_def).toBoolean()
		)
		refuelsBarShow =
				sharedPrefs.getBoolean(context.getString(R.string.sett_refuels_bar_show), true)
		animationEnabled =
				sharedPrefs.getBoolean(context.getString(R.string.sett_animation_enabled), false)
		statFirstLaunchTime = sharedPrefs.getLong(
				context.getString(R.string.sett_stat_first_launch_time),
				0
		)
		// A missing key reads as 0 here, replacing the field's initial -1.
		statUserRecordsCount = sharedPrefs.getInt(
				context.getString(R.string.sett_stat_user_records_count),
				0
		)
		statUserAppLaunchCount = sharedPrefs.getInt(
				context.getString(R.string.sett_stat_user_app_launch_count),
				0
		)
		statUserProPageOpenedCount = sharedPrefs.getInt(
				context.getString(R.string.sett_stat_user_pro_page_opened_count),
				0
		)
		statUserGPPageVisited = sharedPrefs.getBoolean(
				context.getString(R.string.sett_stat_user_gp_visited),
				false
		)
		statUserId = sharedPrefs.getString(context.getString(R.string.sett_stat_user_id), "")!!
		// The id is created and saved once; later runs find it non-empty and keep it.
		if (statUserId.isEmpty()) {
			generateUserId()
			val editorSP = sharedPrefs.edit()
			editorSP.putString(context.getString(R.string.sett_stat_user_id), statUserId)
			editorSP.apply()
		}
		// Only the in-memory value is set here; it reaches preferences when writePreferenceFlags
		// runs.
		if (statFirstLaunchTime == 0L) {
			statFirstLaunchTime = Calendar.getInstance().timeInMillis
		}

		val editorSP = sharedPrefs.edit()
		// Stores currentVersion as the last version, so currentVersion must be set before this
		// call or 0.0 is saved.
		editorSP.putString(
				context.getString(R.string.sett_last_version),
				currentVersion.toString()
		)
		editorSP.putString(context.getString(R.string.sett_first_run), false.toString())
		editorSP.putString(context.getString(R.string.sett_read_old_data), false.toString())
		editorSP.apply()
		// Flags this process's start, independently of the saved first-run value.
		firstStart = true

		checkBugSettings()
	}

	/**
	 * Persists both chart label counts as strings, matching the getString reads in both read
	 * methods.
	 */
	private fun writeValueLabelChartCounts(context: Context) {
		val editorSP = PreferenceManager.getDefaultSharedPreferences(context).edit()
		editorSP.putString(
				context.getString(R.string.sett_value_label_numbers_landscape_key),
				valueLabelChartCountLandscape.toString()
		)
		editorSP.putString(
				context.getString(R.string.sett_value_label_numbers_portrait_key),
				valueLabelChartCountPortrait.toString()
		)
		editorSP.apply()
	}

	/**
	 * Builds the id from manufacturer, model and current time in milliseconds, lowercased.
	 */
	private fun generateUserId() {
		val timeStamp = System.currentTimeMillis()
		statUserId = "user_${Build.MANUFACTURER}_${Build.MODEL}_${timeStamp}".lowercase()
	}

	// Animations are turned off on Xiaomi Note devices
	private fun checkBugSettings() {
		// Both lowercased substrings must appear in the device name for animations to be forced
		// off.
		if (deviceName.lowercase().contains("xiaomi")) {
			if (deviceName.lowercase().contains("note")) {
				animationEnabled = false
			}
		}
	}

	/**
	 * Reports whether an automatic backup is due. The frequency choice maps to a period in days: 1
	 * gives 30, 2 gives 7, 3 gives 1, and any other non-zero value gives 0, which makes any
	 * positive day difference due. Choice 0 disables the check entirely.
	 */
	fun needWriteUniqAutobackup(): Boolean {
		val period = when (autoBackupFrequency) {
			0 -> {
				return false
			}
			1 -> {
				30
			}
			2 -> {
				7
			}
			3 -> {
				1
			}
			else -> {
				0
			}
		}
		// No backup made yet (date 0, which getDate would read as today): one is due.
		if (settBackupDateLast == 0) return true
		// The check is strict. With frequency 2 a backup 8 days old is due, while one exactly 7
		// days old is not.
		val lastBackupCal = UtilCalendar.getDate(settBackupDateLast)
		val lastBackupDiff = UtilCalendar.calculateLastDayDiff(lastBackupCal)
		if (lastBackupDiff > period) return true
		return false
	}
}
