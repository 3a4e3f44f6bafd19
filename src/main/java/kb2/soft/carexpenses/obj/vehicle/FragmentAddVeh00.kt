/*
 * Edits one vehicle's general settings: title, comment, currency, avatar image, units, currency
 * order, mileage-add method, a mileage coefficient and an optional three-coefficient mileage
 * recalculation. onCreateView loads the vehicle, fills the views and only then attaches listeners,
 * so filling them flags nothing; afterwards each listener copies edits into the vehicle and flags
 * it. Images go from a choice dialog to the camera or gallery, come back through onActivityResult
 * and reach setAvatar, which rebuilds the dialog. The tire dialog sends a coefficient back through
 * onCofficientSetted, and a denomination factor can be applied to earlier refills.
 */
package kb2.soft.carexpenses.obj.vehicle

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.FileProvider
import androidx.fragment.app.DialogFragment

import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker
import com.google.android.material.textfield.TextInputLayout

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

import kb2.soft.carexpenses.ActivityPro
import kb2.soft.carexpenses.AppConfig
import kb2.soft.carexpenses.ApplicationAnalytics
import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.common.AddData
import kb2.soft.carexpenses.common.AppConst
import kb2.soft.carexpenses.common.AppSett
import kb2.soft.carexpenses.common.fuel.UnitConsumption
import kb2.soft.carexpenses.common.fuel.UnitMileage
import kb2.soft.carexpenses.common.fuel.UnitVolume
import kb2.soft.carexpenses.common.fuel.UtilFuel
import kb2.soft.carexpenses.custom.CustomSpinnerAdapter
import kb2.soft.carexpenses.dialog.DatePickerFragment
import kb2.soft.carexpenses.dialog.DialogTireCalc
import kb2.soft.carexpenses.obj.image.ItemImage
import kb2.soft.carexpenses.obj.refill.FactoryRefill
import kb2.soft.carexpenses.tool.UtilCalendar
import kb2.soft.carexpenses.tool.UtilImage
import kb2.soft.carexpenses.tool.UtilPermissions
import kb2.soft.carexpenses.tool.UtilString

/**
 * Implements the tire dialog's coefficient callback, so a value computed there is written straight
 * into the vehicle being edited.
 */
class FragmentAddVeh00 : FragmentSingleVehicle(), DialogTireCalc.TireCoefficientSettingInterface {

    /**
     * Analytics tracker taken from the application in onCreateView; used only to record the
     * upgrade event when a non-pro user taps the tire calculator.
     */
    private lateinit var tracker: Tracker

    /**
     * Vehicle being edited, fetched in onCreateView; every listener here reads and writes it
     * directly, so it must be assigned before any view is filled or any listener attached.
     */
    lateinit var vehicle: ItemVehicle
    private lateinit var etName: EditText
    private lateinit var etComment: EditText
    private lateinit var etCurrency: EditText
    private lateinit var ivAvatar: ImageView
    private lateinit var llAvatar: LinearLayout
    private lateinit var etDenominal: EditText
    private lateinit var llDenominal: LinearLayout
    private lateinit var ibtnDenominal: ImageButton
    private lateinit var chbVehMilRecalc: CheckBox
    private lateinit var llVehMilRecalc: LinearLayout
    private lateinit var etMilRecalcCoefA: EditText
    private lateinit var etMilRecalcCoefB: EditText
    private lateinit var etMilRecalcCoefC: EditText
    private lateinit var tvMilRecalcFormula: TextView
    private lateinit var tvMilRecalcEntered: TextView
    private lateinit var tvMilRecalcSaved: TextView
    private lateinit var tilMilRecalcCoefA: TextInputLayout
    private lateinit var tilMilRecalcCoefB: TextInputLayout
    private lateinit var tilMilRecalcCoefC: TextInputLayout
    /**
     * Integer unit codes parallel to the labels in the consumption spinner: position i in the
     * spinner stands for code consumptionUnitValue[i]. Reloaded by initConsumptionSpinner each
     * time the volume spinner reports a selection.
     */
    var consumptionUnitValue: IntArray? = null
    private lateinit var etMilCoef: EditText

    private lateinit var etDateCoef: EditText
    private lateinit var ibtnDeleteDateCoef: ImageButton
    private lateinit var spConsumption: Spinner
    private var dialogDatePickerCoef: DialogFragment? = null

    /**
     * Stores the picked coefficient date and sets the exists flag, so the date is shown again on
     * the next load. The vehicle is flagged with setChangedWithCalc, the same call the mileage
     * coefficient and unit edits use.
     */
    private val myCallBackCoef = DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
        vehicle.mileageCoefDateCalendar = UtilCalendar.setDate(dayOfMonth, month, year)
        vehicle.mileageCoefDateExist = true
        vehicle.setChangedWithCalc()
        etDateCoef.setText(UtilString.formatDate(vehicle.mileageCoefDateCalendar, AppSett.dateFormat, AppSett.dateSeparator))
    }
    /**
     * Cut-off for denomination: only refills dated strictly earlier are converted. It starts as
     * the moment the fragment was created and is not stored on the vehicle, so without a picked
     * date every refill before that moment qualifies.
     */
    private var dateStartForDenonminal: Calendar = Calendar.getInstance()
    private var dialogDatePicker: DialogFragment? = null
    private var dialogImageSelect: AlertDialog? = null

    /**
     * Location of the last photo file prepared for capture, kept with a "file:" prefix so
     * Uri.parse can read it back. Saved in onSaveInstanceState and restored in onCreateView,
     * because the activity may be recreated while the camera app is open.
     */
    private var imagePath = ""

    /**
     * Only stores the picked date; no field shows it and the vehicle is not touched, so the choice
     * lasts until the fragment is recreated.
     */
    private val myCallBack = DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
        dateStartForDenonminal = UtilCalendar.setDate(dayOfMonth, month, year)

    }

    private var dialogTireCalc: DialogTireCalc? = null
    /**
     * True while the recalculation section is expanded. Seeded from haveAdditionalSettings and
     * then driven by the checkbox; while it is false, the A, B and C watchers ignore typed text.
     */
    private var showFull: Boolean = false
    /**
     * setText on an EditText fires any TextWatcher already attached, so each field is filled
     * before its watcher is added; the other order would flag the vehicle as changed every time
     * the screen opens. The closing steps apply the checkbox state, draw the avatar and set
     * inited.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.fragment_add_veh_00, container, false)
        // Keeps the pending photo path across recreation; without it the camera result in
        // onActivityResult would not know which file to read.
        imagePath = savedInstanceState?.getString("imagePath") ?: imagePath

        val application = ApplicationAnalytics.application as ApplicationAnalytics
        tracker = application.defaultTracker

        vehicle = FactoryVehicle.getItem(requireActivity())

        etName = view.findViewById(R.id.etName)
        etComment = view.findViewById(R.id.etComment)
        etCurrency = view.findViewById(R.id.etCurrency)
        ivAvatar = view.findViewById(R.id.ivAvatar)
        llAvatar = view.findViewById(R.id.llAvatar)
        etDenominal = view.findViewById(R.id.etDenominal)
        llDenominal = view.findViewById(R.id.llDenominal)
        ibtnDenominal = view.findViewById(R.id.ibtnDenominal)
        llVehMilRecalc = view.findViewById(R.id.llVehMilRecalc)
        chbVehMilRecalc = view.findViewById(R.id.chbVehMilRecalc)
        etMilRecalcCoefA = view.findViewById(R.id.etMilRecalcCoefA)
        etMilRecalcCoefB = view.findViewById(R.id.etMilRecalcCoefB)
        etMilRecalcCoefC = view.findViewById(R.id.etMilRecalcCoefC)
        etDateCoef = view.findViewById(R.id.etDateCoef)
        tvMilRecalcFormula = view.findViewById(R.id.tvMilRecalcFormula)
        tvMilRecalcEntered = view.findViewById(R.id.tvMilRecalcEntered)
        tvMilRecalcSaved = view.findViewById(R.id.tvMilRecalcSaved)
        tilMilRecalcCoefA = view.findViewById(R.id.tilMilRecalcCoefA)
        tilMilRecalcCoefB = view.findViewById(R.id.tilMilRecalcCoefB)
        tilMilRecalcCoefC = view.findViewById(R.id.tilMilRecalcCoefC)
        ibtnDeleteDateCoef = view.findViewById(R.id.ibtnDeleteDateCoef)
        spConsumption = view.findViewById(R.id.spConsumption)

        // The checked state is set before the change listener is attached, so this does not call
        // updateVisibility; the explicit call after the spinners are set up does.
        showFull = vehicle.haveAdditionalSettings()
        chbVehMilRecalc.isChecked = showFull
        tvMilRecalcFormula.text = "S = (I - A)*B + C"
        tvMilRecalcEntered.text = "I - " + getString(R.string.veh_mil_coef_recalc_entered)
        tvMilRecalcSaved.text = "S - " + getString(R.string.veh_mil_coef_recalc_saved)
        etMilRecalcCoefA.hint = getString(R.string.veh_mil_coefficient) + " A"
        etMilRecalcCoefB.hint = getString(R.string.veh_mil_coefficient) + " B"
        etMilRecalcCoefC.hint = getString(R.string.veh_mil_coefficient) + " C"

        tilMilRecalcCoefA.hint = getString(R.string.veh_mil_coefficient) + " A"
        tilMilRecalcCoefB.hint = getString(R.string.veh_mil_coefficient) + " B"
        tilMilRecalcCoefC.hint = getString(R.string.veh_mil_coefficient) + " C"

        etMilRecalcCoefA.setText(vehicle.mileageCoefA.toString())
        etMilRecalcCoefB.setText(vehicle.mileageCoefB.toString())
        etMilRecalcCoefC.setText(vehicle.mileageCoefC.toString())
        if (vehicle.mileageCoefDateExist) {
            etDateCoef.setText(UtilString.formatDate(vehicle.mileageCoefDateCalendar, AppSett.dateFormat, AppSett.dateSeparator))
        }
        // Clears the coefficient date, resetting the exists flag with it so nothing is shown on
        // the next load.
        ibtnDeleteDateCoef.setOnClickListener {
            vehicle.mileageCoefDateCalendar = null
            vehicle.mileageCoefDateExist = false
            vehicle.setChangedWithCalc()
            etDateCoef.setText("")
        }
        // Built now so the avatar click handlers have a dialog to show; setAvatar rebuilds it
        // later so its delete button matches the current images.
        setImageDialog()

        ivAvatar.setOnClickListener {
            // Both the icon and its surrounding layout open the same dialog, since setAvatar hides
            // the icon when a photo is shown and only the layout then stays tappable.
            dialogImageSelect!!.show()
        }

        llAvatar.setOnClickListener {
            dialogImageSelect!!.show()
        }

        chbVehMilRecalc.setOnCheckedChangeListener { _, isChecked ->
            showFull = isChecked
            updateVisibility()
        }


        // Each coefficient watcher parses with a default (0 for A and C, 1 for B), so an empty
        // field means the identity value, and returns early on an equal value so an unchanged
        // vehicle is not flagged. Edits count only while showFull is true; when the section is
        // collapsed, updateVisibility writes the reset values itself.
        etMilRecalcCoefA.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(cs: CharSequence, arg1: Int, arg2: Int, arg3: Int) {
                val tmp = UtilString.parseInt(cs.toString(), 0)
                if (showFull) {
                    if (vehicle.mileageCoefA == tmp) {
                        return
                    }
                    vehicle.setChanged()
                    vehicle.mileageCoefA = tmp
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun afterTextChanged(arg0: Editable) {
            }
        })
        etMilRecalcCoefB.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(cs: CharSequence, arg1: Int, arg2: Int, arg3: Int) {

                val tmp = UtilString.parseFloat(cs.toString(), 1f)
                if (showFull) {
                    if (vehicle.mileageCoefB == tmp) {
                        return
                    }
                    vehicle.setChanged()
                    vehicle.mileageCoefB = tmp
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun afterTextChanged(arg0: Editable) {
            }
        })
        etMilRecalcCoefC.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(cs: CharSequence, arg1: Int, arg2: Int, arg3: Int) {
                val tmp = UtilString.parseInt(cs.toString(), 0)
                if (showFull) {
                    if (vehicle.mileageCoefC == tmp) {
                        return
                    }
                    vehicle.setChanged()
                    vehicle.mileageCoefC = tmp
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun afterTextChanged(arg0: Editable) {
            }
        })

        // Opens the picker at the stored coefficient date; the picked date arrives in
        // myCallBackCoef.
        view.findViewById<View>(R.id.llDateCoef).setOnClickListener(View.OnClickListener {
            dialogDatePickerCoef = DatePickerFragment.newInstance(vehicle.mileageCoefDateCalendar, myCallBackCoef)
            dialogDatePickerCoef!!.show(requireFragmentManager(), "datePicker")
        })

        view.findViewById<Button>(R.id.btnDenominal)!!.setOnClickListener {
            // Empty or unreadable text parses to 1. Factors of 1 and 0 are ignored and nothing is
            // written; any other value, for example 1000, converts earlier refills and then calls
            // AddData.doAction.
            val coef = UtilString.parseFloat(etDenominal.text.toString(), 1f)
            if (coef == 1f) {
                return@setOnClickListener
            } else if (coef == 0f) {
                return@setOnClickListener
            } else {
                doDenomination(coef)
                AddData.doAction(requireActivity(), 0, 1)
            }
        }
        etMilCoef = view.findViewById(R.id.etMilCoef)
        etName.setText(vehicle.title)
        etComment.setText(vehicle.comment)
        updateCoefMileageFields()
        // For a vehicle that is still being added, the default currency label is shown instead of
        // the stored value.
        if (vehicle.addNoEdit) {
            etCurrency.setText(getText(R.string.veh_currency_def))
        } else {
            etCurrency.setText(vehicle.currency)
        }

        // Created once with this fragment as its callback; setTargetFragment links the dialog back
        // to this fragment as well.
        dialogTireCalc = DialogTireCalc.getInstance(vehicle, this)
        dialogTireCalc!!.setTargetFragment(this, 0)
        view.findViewById<View>(R.id.ivMilCoef).setOnClickListener {
            // Non-pro users get an analytics event and the upgrade screen instead of the
            // calculator.
            if (AppConfig.pro) {
                dialogTireCalc!!.show(requireFragmentManager(), "dlg_tire_calc")
            } else {
                tracker.send(HitBuilders.EventBuilder().setCategory("r_GoPro").setAction("Veh Tire").setValue(25L).build())
                val i2 = Intent(activity, ActivityPro::class.java)
                startActivity(i2)
            }
        }
        etName.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(cs: CharSequence, arg1: Int, arg2: Int, arg3: Int) {
                // The restored-title string is passed to parseString as the fallback for this
                // field; the comment field below gets no fallback.
                val tmp = UtilString.parseString(cs.toString(), resources.getString(R.string.veh_restored_title))
                // The comparison is case-sensitive, so an edit that changes only letter case is
                // recorded.
                if (vehicle.title != tmp) {
                    vehicle.setChanged()
                    vehicle.title = tmp
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun afterTextChanged(arg0: Editable) {
            }
        })
        etComment.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(cs: CharSequence, arg1: Int, arg2: Int, arg3: Int) {
                val tmp = UtilString.parseString(cs.toString())
                if (vehicle.comment != tmp) {
                    vehicle.setChanged()
                    vehicle.comment = tmp
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun afterTextChanged(arg0: Editable) {
            }
        })
        etCurrency.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(cs: CharSequence, arg1: Int, arg2: Int, arg3: Int) {
                // The default currency label is the fallback value. A real change is also reported
                // through vehicleChangedCallback, as are changes of the mileage and volume units;
                // the other fields are only flagged.
                val tmp = UtilString.parseStringHidingNewLine(cs.toString(), resources.getString(R.string.veh_currency_def))
                if (vehicle.currency != tmp) {
                    vehicle.setChanged()
                    vehicle.currency = tmp
                    vehicleChangedCallback.onVehicleChanged(callbackId)
                }
                // Typing DNM in any letter case reveals the denomination row; nothing in this
                // fragment hides it again, so it stays visible until the view is rebuilt.
                if (tmp.equals("DNM", ignoreCase = true)) {
                    llDenominal.visibility = View.VISIBLE
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun afterTextChanged(arg0: Editable) {
            }
        })

        // Chooses the denomination cut-off; the picker starts at the current cut-off and
        // myCallBack stores the result.
        ibtnDenominal.setOnClickListener(View.OnClickListener {
            dialogDatePicker = DatePickerFragment.newInstance(dateStartForDenonminal, myCallBack)
            dialogDatePicker!!.show(requireFragmentManager(), "datePicker")
        })



        etMilCoef.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(cs: CharSequence, arg1: Int, arg2: Int, arg3: Int) {
                // Unreadable text falls back to a coefficient of 1. Setting the text from
                // onCofficientSetted also lands here, but the vehicle then already holds the same
                // value, so the early return prevents a second flag.
                val tmp = UtilString.parseFloat(cs.toString(), 1f)
                if (vehicle.mileageCoef == tmp) {
                    return
                }
                vehicle.setChangedWithCalc()
                vehicle.mileageCoef = tmp
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun afterTextChanged(arg0: Editable) {
            }
        })

        val mom_array = resources.getStringArray(R.array.mileage_array)
        val vol_array = resources.getStringArray(R.array.volume_array)
        val veh_currency_array = resources.getStringArray(R.array.veh_currency_order_array)
        val veh_mil_method_array = resources.getStringArray(R.array.veh_miladd_method_array)

        // One adapter variable and one spinner variable are reused for the four spinners that
        // follow.
        var adapter = CustomSpinnerAdapter(requireActivity(), mom_array.toList())
        var sp = view.findViewById<Spinner>(R.id.spMileage)
        sp.adapter = adapter
        // Spinner position and unit value are treated as the same number both ways: setSelection
        // uses the unit's value and the listener passes the position to forValue. The order of
        // mileage_array must therefore match the unit values, and the volume spinner follows the
        // same rule.
        sp.setSelection(vehicle.mileageUnit!!.value)
        sp.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, which: Int, arg3: Long) {
                val tmp = UnitMileage.KM.forValue(which)
                if (vehicle.mileageUnit != tmp) {
                    vehicle.setChangedWithCalc()
                    vehicle.mileageUnit = tmp
                    vehicleChangedCallback.onVehicleChanged(callbackId)
                }
            }

            override fun onNothingSelected(arg0: AdapterView<*>?) {}
        }


        adapter = CustomSpinnerAdapter(requireActivity(), vol_array.toList())
        sp = view.findViewById(R.id.spVolume)
        sp.adapter = adapter
        sp.setSelection(vehicle.volumeUnit!!.value)
        sp.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, which: Int, arg3: Long) {
                val tmp = UnitVolume.L.forValue(which)
                if (vehicle.volumeUnit != tmp) {
                    vehicle.setChangedWithCalc()
                    vehicle.volumeUnit = tmp
                    vehicleChangedCallback.onVehicleChanged(callbackId)
                }
                // Runs on every selection, changed or not, so the consumption spinner is filled
                // when this spinner reports its first selection and refilled for each new volume
                // unit, because the offered consumption units depend on the volume unit.
                initConsumptionSpinner()
            }

            override fun onNothingSelected(arg0: AdapterView<*>?) {}
        }


        adapter = CustomSpinnerAdapter(requireActivity(), veh_currency_array.toList())
        sp = view.findViewById(R.id.spCurrencyOrder)
        sp.adapter = adapter
        // Currency order and mileage-add method are stored as the raw spinner position, with no
        // conversion.
        sp.setSelection(vehicle.orderCurrency)
        sp.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, which: Int, arg3: Long) {
                if (vehicle.orderCurrency != which) {
                    vehicle.setChanged()
                    vehicle.orderCurrency = which
                }
            }

            override fun onNothingSelected(arg0: AdapterView<*>?) {}
        }

        adapter = CustomSpinnerAdapter(requireActivity(), veh_mil_method_array.toList())
        sp = view.findViewById(R.id.spMilAddMethod)
        sp.adapter = adapter
        sp.setSelection(vehicle.mileageAddMethod)
        sp.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, which: Int, arg3: Long) {
                if (vehicle.mileageAddMethod != which) {
                    vehicle.setChanged()
                    vehicle.mileageAddMethod = which
                }
            }

            override fun onNothingSelected(arg0: AdapterView<*>?) {}
        }

        // Applies the initial checkbox state; when the section starts collapsed this also resets
        // A, B and C to their identity values.
        updateVisibility()
        setAvatar()
        inited = true
        return view
    }

    /**
     * Loads the consumption labels and their unit codes for the current volume unit, selects the
     * entry matching the vehicle's consumption unit and attaches a new listener. Type codes 0, 1
     * and 2 each choose their own arrays; any other code reuses the arrays of type 2.
     */
    private fun initConsumptionSpinner() {

        val rate_array: Array<String>
        when (UtilFuel.defineConsumptionTypeArray(vehicle.volumeUnit!!)) {
            0 -> {
                rate_array = resources.getStringArray(R.array.consumption_0_array)
                consumptionUnitValue = resources.getIntArray(R.array.consumption_0_array_value)
            }

            1 -> {
                rate_array = resources.getStringArray(R.array.consumption_1_array)
                consumptionUnitValue = resources.getIntArray(R.array.consumption_1_array_value)
            }

            2 -> {
                rate_array = resources.getStringArray(R.array.consumption_2_array)
                consumptionUnitValue = resources.getIntArray(R.array.consumption_2_array_value)
            }

            else -> {
                rate_array = resources.getStringArray(R.array.consumption_2_array)
                consumptionUnitValue = resources.getIntArray(R.array.consumption_2_array_value)
            }
        }
        // Finds the spinner position whose code equals the vehicle's consumption unit. For codes
        // [3, 5, 7] and a unit value of 5 the position is 1. With no match the first entry stays
        // selected; with duplicates the last match wins, since the loop never stops early.
        var consumptionPosition = 0
        consumptionUnitValue!!.forEachIndexed { index, i ->
            if (vehicle.consumptionUnit!!.value == i) {
                consumptionPosition = index
            }
        }


        val adapter = CustomSpinnerAdapter(requireActivity(), rate_array.toList())
        spConsumption.adapter = adapter
        spConsumption.setSelection(consumptionPosition)
        spConsumption.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, which: Int, arg3: Long) {
                // The position is mapped through consumptionUnitValue to a unit code before
                // conversion, because here, unlike the mileage and volume spinners, position and
                // code differ.
                val tmp = UnitConsumption.L100KM.forValue(consumptionUnitValue!![which])
                if (vehicle.consumptionUnit != tmp) {
                    vehicle.setChangedWithCalc()
                    vehicle.consumptionUnit = tmp
                }
            }

            override fun onNothingSelected(arg0: AdapterView<*>?) {}
        }

    }


    /**
     * Converts each refill dated strictly before the cut-off, saving only those for which
     * denominate returns true. The notice is shown however many refills were converted, including
     * none.
     */
    private fun doDenomination(coef: Float) {
        // Refills are those of the vehicle in the editor, sorted by date and then by mileage.
        val refills = FactoryRefill.getFilteredSorted(requireActivity(), "date,mileage", "vehicle=?", arrayOf(vehicle.id.toString()))
        for (refill in refills) {
            if (refill.dateCalendar.timeInMillis < dateStartForDenonminal.timeInMillis) {
                if (refill.denominate(coef)) {
                    refill.update()
                }
            }
        }
        Toast.makeText(activity, "Все деньги деноминированы!", Toast.LENGTH_LONG).show()
    }


    /**
     * Builds the image source dialog: camera after the permission check, or gallery through a
     * chooser with request code 1. The neutral delete button is added only if the vehicle has an
     * image at build time, which is why setAvatar calls this again after every change.
     */
    private fun setImageDialog() {
        dialogImageSelect = AlertDialog.Builder(activity)
                .setMessage(R.string.image_select)
                .setPositiveButton(R.string.image_from_camera) { _, _ -> UtilPermissions.checkCameraPermissionsAndDo(requireActivity()) { dispatchTakePictureIntent() } }
                .setNegativeButton(R.string.image_from_gallery) { _, _ ->
                    val intent = Intent()
                    intent.type = "image/*"
                    intent.action = Intent.ACTION_GET_CONTENT
                    startActivityForResult(Intent.createChooser(intent, resources.getString(R.string.image_select)), 1)
                }.create()
        if (vehicle.images.size > 0) {
            // Deletes and removes only the first image, the one drawn as the avatar, then redraws.
            dialogImageSelect!!.setButton(DialogInterface.BUTTON_NEUTRAL, requireActivity().resources.getString(R.string.delete)) { _, _ ->
                vehicle.images[0].delete()
                vehicle.images.removeAt(0)
                vehicle.setChanged()
                setAvatar()
            }
        }
    }

    /**
     * Starts the camera with request code 2, passing a FileProvider URI for a file from
     * createImageFile as the output. Nothing happens when no camera app resolves the intent or the
     * file cannot be created; the photo is read back through imagePath in onActivityResult.
     */
    private fun dispatchTakePictureIntent() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(requireActivity().packageManager) != null) {
            // Create the File where the photo should go
            var photoFile: File? = null
            try {
                photoFile = createImageFile()
            } catch (ex: IOException) {
                // Error occurred while creating the File
            }


            // Continue only if the File was successfully created
            if (photoFile != null) {

                try {
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(requireActivity(), "kb2.soft.fuelmanager.provider", photoFile))
                    startActivityForResult(takePictureIntent, 2)
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Permission results with request code 4 go to UtilPermissions with the capture as the action
     * to run; any other code is passed to the superclass.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == 4) {
            UtilPermissions.onRequestPermissionsResult(grantResults,
                    requireActivity(),
                    { dispatchTakePictureIntent() })
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * Creates an empty .jpg in the Camera folder of the public DCIM directory, named JPEG_ plus a
     * yyyyMMdd_HHmmss timestamp and the digits createTempFile adds so names do not collide. Throws
     * IOException when the file cannot be created.
     */
    @Throws(IOException::class)
    private fun createImageFile(): File {
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val imageFileName = "JPEG_" + timeStamp + "_"
        val storageDir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera")
        val image = File.createTempFile(imageFileName, ".jpg", storageDir)
        // Remembered so the captured photo can be read back in onActivityResult
        imagePath = "file:" + image.absolutePath
        return image
    }

    /**
     * With images, the first is cropped to the drawer size and set as the layout background while
     * the icon is hidden; without images, a white-tinted built-in icon sits on a round background
     * in the primary color. Ends by rebuilding the image dialog so its delete button matches.
     */
    private fun setAvatar() {
        if (vehicle.images.size > 0) {
            val imageSize = resources.getDimensionPixelSize(R.dimen.round_image_drawer_size)
            val drawer = UtilImage.getCroppedBitmap(vehicle.images[0].bmp!!, imageSize)
            val resultdrawable = BitmapDrawable(resources, drawer)
            llAvatar.background = resultdrawable

            ivAvatar.visibility = View.GONE
        } else {
            // The icon id is the id of ic_veh_00 plus avatarResId, which relies on the avatar
            // drawables having consecutive resource ids in order; an avatarResId of 3 picks the id
            // three past ic_veh_00.
            var resID = resources.getIdentifier("ic_veh_00", "drawable", requireActivity().packageName)
            resID += vehicle.avatarResId
            val drawer = resources.getDrawable(resID)
            if (drawer != null) {
                drawer.setColorFilter(resources.getColor(R.color.white), PorterDuff.Mode.SRC_ATOP)
                ivAvatar.setImageDrawable(drawer)
                ivAvatar.visibility = View.VISIBLE
            }

            val drawerBg = resources.getDrawable(R.drawable.round_layout)
            if (drawerBg != null) {
                drawerBg.setColorFilter(AppConst.colorPrimary, PorterDuff.Mode.SRC_ATOP)
                llAvatar.background = drawerBg
            }
        }
        setImageDialog()
    }

    /**
     * Hiding the section resets A, B and C to 0, 1 and 0, flagging the vehicle only if a value
     * differed, and rewrites the fields. Those setText calls reach the watchers, which ignore them
     * because showFull is already false.
     */
    private fun updateVisibility() {
        if (showFull) {
            llVehMilRecalc.visibility = View.VISIBLE
        } else {
            llVehMilRecalc.visibility = View.GONE
            if (vehicle.mileageCoefA != 0 || vehicle.mileageCoefB != 1f || vehicle.mileageCoefC != 0) {
                vehicle.setChanged()
            }
            vehicle.mileageCoefA = 0
            vehicle.mileageCoefB = 1f
            vehicle.mileageCoefC = 0
            etMilRecalcCoefA.setText(vehicle.mileageCoefA.toString())
            etMilRecalcCoefB.setText(vehicle.mileageCoefB.toString())
            etMilRecalcCoefC.setText(vehicle.mileageCoefC.toString())
        }
    }

    /**
     * Shared by onCreateView and onCofficientSetted, so both show the vehicle's current mileage
     * coefficient.
     */
    private fun updateCoefMileageFields() {
        etMilCoef.setText(vehicle.mileageCoef.toString())
    }

    /**
     * Handles gallery picks (request code 1) and camera captures (request code 2). Both scale the
     * bitmap to the target size, rotate it as needed, delete every existing image and replace the
     * list, then flag the vehicle and redraw, so after either path the vehicle holds only the new
     * image.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, returnedIntent: Intent?) {
        super.onActivityResult(requestCode, resultCode, returnedIntent)
        when (requestCode) {
            1 -> if (resultCode == Activity.RESULT_OK && returnedIntent != null) {
                try {
                    // A result without a data URI is ignored and the current images stay.
                    if (returnedIntent.data == null) {
                        return
                    }
                    val selectedImage = returnedIntent.data
                    val imageBitmap = MediaStore.Images.Media.getBitmap(requireActivity().contentResolver, selectedImage)
                    val tmpImage = ItemImage(requireContext())
                    tmpImage.bmp = UtilImage.rotateImageIfRequired(requireContext(),
                            UtilImage.scaleDown(imageBitmap, UtilImage.getTargetImageSize(2), false),
                            selectedImage!!)
                    if (vehicle.images.size > 0) {
                        for (image in vehicle.images) {
                            image.delete()
                        }
                    }

                    vehicle.images = ArrayList()
                    vehicle.images.add(tmpImage)
                    vehicle.setChanged()
                    setAvatar()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }

            2 ->                 // We know that the last taken picture is a most recent file we saved. So, grab it.
                if (resultCode == Activity.RESULT_OK) {
                    // imagePath carries the "file:" prefix from createImageFile, so parsing it as
                    // a URI and taking its path gives back the absolute file path.
                    val path = Uri.parse(imagePath)
                    val file = File(path.path)
                    try {
                        val `in` = FileInputStream(file)
                        val tmpImage = ItemImage(requireContext())
                        tmpImage.bmp = UtilImage.rotateImageIfRequired(requireContext(),
                                UtilImage.scaleDown(`in`.use { BitmapFactory.decodeStream(it) }, UtilImage.getTargetImageSize(2), false),
                                path)
                        if (vehicle.images.size > 0) {
                            for (image in vehicle.images) {
                                image.delete()
                            }
                        }

                        vehicle.images = ArrayList()
                        vehicle.images.add(tmpImage)
                        vehicle.setChanged()
                        setAvatar()
                    } catch (e: FileNotFoundException) {
                        return
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }

                    //after that scan the file
                    MediaScannerConnection.scanFile(activity, arrayOf(path.path), null) { path, uri -> }
                }
        }
    }

    /**
     * This fragment ignores vehicle change notifications.
     */
    override fun onVehicleChanged(id: Int) {}

    /**
     * Persists imagePath so a capture that outlives this fragment instance can still be found.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("imagePath", imagePath)
    }



    /**
     * Receives the coefficient from the tire dialog; an equal value is ignored, otherwise the
     * vehicle is flagged with setChangedWithCalc and the text field refreshed.
     */
    override fun onCofficientSetted(coef: Float) {
        if (vehicle.mileageCoef == coef) {
            return
        }
        vehicle.setChangedWithCalc()
        vehicle.mileageCoef = coef;
        updateCoefMileageFields()
    }


}
