/*
 * Runs the add-and-edit screen for one fuel refill record. onCreateView loads an ItemRefill from
 * FactoryRefill, binds every input to it, and each text watcher, checkbox, spinner and dialog
 * callback writes its parsed value back into that shared refill, calling setChanged or
 * setChangedWithCalc only when the value really differs. Volume, unit price and total cost are
 * linked: the order of the last two edited fields decides which third one checkEdits recomputes,
 * and updateCostValues converts the entered money into the money type at position 0 before storing
 * it. Checkbox states and whether mileage and volume are present are reduced to one RefillMark by
 * checkMarkFields. wantSave validates the fields and passes on to FragmentSingle only while refill
 * stays correct, and a broadcast receiver registered between onResume and onPause refreshes a
 * mileage field the user has not touched.
 */
package kb2.soft.carexpenses.obj.refill

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SimpleAdapter
import android.widget.Spinner
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment

import com.google.android.gms.analytics.HitBuilders
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputLayout

import java.util.ArrayList
import java.util.HashMap

import kb2.soft.carexpenses.ActivityPro
import kb2.soft.carexpenses.AppConfig
import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.common.AddData
import kb2.soft.carexpenses.common.AppSett
import kb2.soft.carexpenses.common.fuel.RefillMark
import kb2.soft.carexpenses.common.fuel.TankNumber
import kb2.soft.carexpenses.common.fuel.TankUsed
import kb2.soft.carexpenses.custom.CustomAutoCompleteTextView
import kb2.soft.carexpenses.custom.CustomSpinnerAdapter
import kb2.soft.carexpenses.dialog.DatePickerFragment
import kb2.soft.carexpenses.dialog.DialogTireCalc
import kb2.soft.carexpenses.fragments_tab.FragmentSingle
import kb2.soft.carexpenses.obj.fueltype.DialogFuelTypeAdd
import kb2.soft.carexpenses.obj.fueltype.FactoryFuelType
import kb2.soft.carexpenses.obj.fueltype.ItemFuelType
import kb2.soft.carexpenses.obj.moneytype.FactoryMoneyType
import kb2.soft.carexpenses.obj.moneytype.ItemMoneyType
import kb2.soft.carexpenses.obj.vehicle.FactoryVehicle
import kb2.soft.carexpenses.tool.UtilCalendar
import kb2.soft.carexpenses.tool.UtilFormat
import kb2.soft.carexpenses.tool.UtilString
import kb2.soft.carexpenses.tool.roundAndConvertToInt
import kotlin.math.abs

/**
 * Also serves as the callback target for the add-fuel-type dialog and the tire calculator dialog,
 * through the two interface methods near the end of the class.
 */
class FragmentRefill : FragmentSingle(), DialogFuelTypeAdd.FuelTypeAddingInterface,
    DialogTireCalc.TireCoefficientSettingInterface {
    /**
     * The record under edit, shared by every listener here; it is assigned at the start of
     * onCreateView, before any view is bound.
     */
    lateinit var refill: ItemRefill

    /**
     * Fuel types shown by the spinner, rebuilt by updateFuelTypeFields; the spinner handles one
     * position past the end of this list, which opens the add-fuel-type dialog instead of
     * selecting a type.
     */
    lateinit var fuelTypeList: List<ItemFuelType>
    /**
     * Spinner position of the current fuel type, kept so the price logic can look at the type that
     * was selected before a change.
     */
    private var fuelTypeSelected = 0

    /**
     * Money types in spinner order; amounts are stored in the type at position 0, and
     * moneyTypeSelected is the position whose units the price and cost fields currently show.
     */
    lateinit var moneyTypes: List<ItemMoneyType>
    private var moneyTypeSelected = 0

    private lateinit var etFuelDate: EditText
    private lateinit var etFuelMileage: EditText
    private lateinit var etFuelVolume: EditText
    private lateinit var etFuelVolumeRest: EditText
    private lateinit var etFuelVolumeCost: EditText
    private lateinit var etFuelCost: EditText
    private lateinit var etFuelNote: EditText

    private lateinit var tilFuelMileage: TextInputLayout
    private lateinit var tilFuelVolume: TextInputLayout
    private lateinit var tilFuelVolumerest: TextInputLayout
    private lateinit var tilFuelVolumeCost: TextInputLayout
    private lateinit var tilFuelCost : TextInputLayout

    private lateinit var tvFuelCostUnit: TextView
    private lateinit var spFuelType: Spinner

    private lateinit var chbFuelFull: CheckBox
    private lateinit var chbFuelControlPoint: CheckBox
    private lateinit var chbFuelVolumerest: CheckBox
    private lateinit var chbFuelMissed: CheckBox
    /**
     * Set while updateMarkValues rewrites the three mark checkboxes; their click listeners do
     * nothing while it is set.
     */
    private var chbBlocked = false
    private lateinit var llFuelVolumerest: LinearLayout

    private lateinit var ivFuelOdometer: ImageView
    private lateinit var ivFuelCounter: ImageView
    private lateinit var ivFuelTireCalc : ImageView
    private lateinit var ivUsedTankFirst: ImageView
    private lateinit var ivUsedTankSecond: ImageView
    private lateinit var ivUsedTankBoth: ImageView

    private lateinit var alertDlgMileageInputType: AlertDialog
    private lateinit var alertDlgTireCalc: AlertDialog
    private lateinit var alertDlgUsedTank: AlertDialog
    private lateinit var dlgTirecalc: DialogTireCalc
    private lateinit var dialogDatePicker: DialogFragment

    /**
     * Markers kept in the edit history below; EDIT_MARKER_NONE fills an empty slot, and the other
     * three only need to differ from one another.
     */
    private val EDIT_MARKER_PRICE = 1
    private val EDIT_MARKER_COST = 2
    private var EDIT_MARKER_VOLUME = 0
    private val EDIT_MARKER_NONE = 5
    /**
     * The last three distinct fields the user edited, newest first; checkEdits reads the newest
     * two to decide which field to derive.
     */
    private var changedLast = EDIT_MARKER_NONE
    private var changedPrev = EDIT_MARKER_NONE
    private var changedPrevPrev = EDIT_MARKER_NONE
    /**
     * change blocks updateLastEnteredField from running again while checkEdits writes into the
     * linked fields; inited stays false until the fuel-type spinner reports a real selection, and
     * checkEdits does not run before that.
     */
    private var change = false
    private var inited = false

    /**
     * Receiver for mileage updates, present only while the fragment is resumed; brRegistered keeps
     * it from being registered or unregistered twice.
     */
    private var br: BroadcastReceiver? = null
    private var brRegistered = false
    /**
     * mileageHintBase is the field label and mileageHintDigit previews a number; the field shows
     * the preview only while it holds no value.
     */
    private var mileageHintBase = ""
    private var mileageHintDigit = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_add_refill, container, false)

        // Loaded first because every binding below reads refill and the AppSett units.
        refill = FactoryRefill.getItem(requireContext())
        AppSett.readPreference(requireContext())

        etFuelDate = view.findViewById(R.id.etFuelDate)
        etFuelMileage = view.findViewById(R.id.etFuelMileage)
        etFuelVolume = view.findViewById(R.id.etFuelVolume)
        etFuelVolumeRest = view.findViewById(R.id.etFuelVolumerest)
        etFuelVolumeCost = view.findViewById(R.id.etFuelVolumeCost)
        etFuelCost = view.findViewById(R.id.etFuelCost)
        etFuelNote = view.findViewById(R.id.etFuelNote)

        tilFuelMileage = view.findViewById(R.id.tilFuelMileage)
        tilFuelVolume = view.findViewById(R.id.tilFuelVolume)
        tilFuelVolumeCost = view.findViewById(R.id.tilFuelVolumeCost)
        tilFuelCost = view.findViewById(R.id.tilFuelCost)
        tilFuelVolumerest = view.findViewById(R.id.tilFuelVolumerest)

        chbFuelFull = view.findViewById(R.id.chbFuelFull)
        chbFuelControlPoint = view.findViewById(R.id.chbFuelControlPoint)
        chbFuelVolumerest = view.findViewById(R.id.chbFuelVolumerest)
        chbFuelMissed = view.findViewById(R.id.chbFuelMissed)
        llFuelVolumerest = view.findViewById(R.id.llFuelVolumerest)

        ivFuelOdometer = view.findViewById(R.id.ivFuelOdometer)
        ivFuelCounter = view.findViewById(R.id.ivFuelCounter)
        ivFuelTireCalc = view.findViewById(R.id.ivFuelTireCalc)
        ivUsedTankFirst = view.findViewById(R.id.ivUsedTankFirst)
        ivUsedTankSecond = view.findViewById(R.id.ivUsedTankSecond)
        ivUsedTankBoth = view.findViewById(R.id.ivUsedTankBoth)

        val unitVolume = resources.getString(R.string.volume) + ", " + AppSett.unitVolume
        val unitVolumerest = resources.getString(R.string.volume_rest) + ", " + AppSett.unitVolume

        val fab: FloatingActionButton = view.findViewById(R.id.fab)
        fab.setOnClickListener { wantSave() }
        if (AppSett.showFabAdd) fab.show() else fab.hide()

        // When an existing record is being edited, its stored mileage is passed through the
        // current vehicle's getMileageEntered together with the refill date before the field is
        // filled.
        if (!refill.addNoEdit) refill.mileage =
            FactoryVehicle.getCurrentVeh(requireContext()).getMileageEntered(refill.mileage, refill.date)

        // Mileage
        etFuelMileage.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
            override fun afterTextChanged(editable: Editable) {
                // Mileage is required when a mark box is checked or text is present; if the format
                // check or the plausibility check fails, 0 is used instead of the typed number.
                val entered = checkMileageNeeded()
                val withError = isFieldWithError(etFuelMileage, entered, tilFuelMileage)
                val mileage = if (withError || isMileageWithLastError()) 0 else getField(etFuelMileage).roundAndConvertToInt()

                // Turns the typed number into an absolute odometer reading. In odometer mode the
                // number is used as is. In distance mode while adding, it is added to the last
                // known mileage: last 12000 plus typed 350 gives 12350. In distance mode while
                // editing, the stored distance is replaced by the new one: stored mileage 12350,
                // stored distance 350, typed 400 gives 12400.
                val mileageNew = if (!refill.milAdd && refill.addNoEdit) mileage
                else if (!refill.milAdd && !refill.addNoEdit) mileage
                else if (refill.milAdd && refill.addNoEdit)
                    AddData.calcFuel[TankNumber.BOTH.value].stat.mileageLastHint + mileage
                else if (refill.milAdd && !refill.addNoEdit) mileage + refill.mileageClone - refill.mileageAddClone
                else 0

                // Only a real change marks the record for recalculation, so rewriting the same
                // text leaves it clean.
                if (refill.mileage != mileageNew) {
                    refill.setChangedWithCalc()
                    refill.mileage = mileageNew
                }
            }
        })

        // Mileage type chooser
        alertDlgMileageInputType = AlertDialog.Builder(activity)
            .setMessage(R.string.veh_miladd_method_title)
            .setPositiveButton(R.string.mileage) { _, _ ->
                refill.milAdd = false
                updateMileageField()
            }
            .setNegativeButton(R.string.mileage_add) { _, _ ->
                refill.milAdd = true
                updateMileageField()
            }.create()
        // Draws the field once for the mode the record was loaded with.
        updateMileageField()

        // Tank chooser
        alertDlgUsedTank = AlertDialog.Builder(activity)
            .setMessage(R.string.switch_tank_title)
            .setPositiveButton(R.string.second_tank) { _, _ ->
                if (refill.usedTank != TankUsed.SECOND) {
                    refill.setChangedWithCalc()
                    refill.usedTank = TankUsed.SECOND
                    updateUsedTankField()
                }
            }
            .setNegativeButton(R.string.first_tank) { _, _ ->
                if (refill.usedTank != TankUsed.FIRST) {
                    refill.setChangedWithCalc()
                    refill.usedTank = TankUsed.FIRST
                    updateUsedTankField()
                }
            }
            .setNeutralButton(R.string.both_tank) { _, _ ->
                if (refill.usedTank != TankUsed.BOTH) {
                    refill.setChangedWithCalc()
                    refill.usedTank = TankUsed.BOTH
                    updateUsedTankField()
                }
            }.create()
        updateUsedTankField()

        // Both mileage-mode icons open the same chooser, and all three tank icons open the tank
        // chooser; updateMileageField and updateUsedTankField keep at most one icon of each group
        // visible.
        ivFuelOdometer.setOnClickListener { alertDlgMileageInputType.show() }
        ivFuelCounter.setOnClickListener { alertDlgMileageInputType.show() }
        ivUsedTankFirst.setOnClickListener { alertDlgUsedTank.show() }
        ivUsedTankSecond.setOnClickListener { alertDlgUsedTank.show() }
        ivUsedTankBoth.setOnClickListener { alertDlgUsedTank.show() }

        // Tire coefficient chooser
        dlgTirecalc = DialogTireCalc.getInstance(FactoryVehicle.getCurrentVeh(requireContext()), this)

        // The coefficient editor is built in code and reused by the dialog; the icon click below
        // refills it from refill before every showing.
        val etCoef = EditText(activity)
        val lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        val margin = resources.getDimension(R.dimen.dimen_medium).toInt()
        lp.setMargins(margin, 0, margin, 0)
        etCoef.layoutParams = lp
        etCoef.gravity = Gravity.CENTER_HORIZONTAL
        etCoef.setText(refill.mileageCoefficient.toString())

        alertDlgTireCalc = AlertDialog.Builder(activity)
            .setMessage(R.string.veh_mil_coef_title)
            .setView(etCoef)
            .setPositiveButton(R.string.ok) { _, _ ->
                val newCoefficient = UtilString.parseFloat(etCoef.text.toString(), 1F)
                if (refill.mileageCoefficient != newCoefficient) {
                    refill.setChangedWithCalc()
                    refill.mileageCoefficient = newCoefficient
                }
            }
            .setNegativeButton(R.string.calculator) { _, _ ->
                when (AppConfig.pro) {
                    true -> dlgTirecalc.show(requireFragmentManager(), "dlg_tire")
                    else -> {
                        interfaceItemEdit!!.tracker.send(
                            HitBuilders.EventBuilder()
                                .setCategory("r_GoPro")
                                .setAction("Fuel Tire")
                                .setValue(25L)
                                .build()
                        )
                        startActivity(Intent(activity, ActivityPro::class.java))
                    }
                }
            }.create()

        ivFuelTireCalc.setOnClickListener {
            etCoef.setText(refill.mileageCoefficient.toString())
            alertDlgTireCalc.show()
        }

        // Date
        val llFuelDate: View = view.findViewById(R.id.llFuelDate)
        llFuelDate.setOnClickListener {
            // A new picker is created on every click, seeded with the record's current date;
            // myCallBack writes the chosen date back.
            dialogDatePicker = DatePickerFragment.newInstance(refill.dateCalendar, myCallBack)
            dialogDatePicker.show(requireFragmentManager(), "datePicker")
        }
        etFuelDate.setText(UtilFormat.getAsDate(refill.dateCalendar))

        // Volume
        tilFuelVolume.hint = unitVolume
        tilFuelVolumerest.hint = unitVolumerest

        // Fuel type
        tvFuelCostUnit = view.findViewById(R.id.tvFuelCostUnit)
        spFuelType = view.findViewById(R.id.spFuelType)
        // Needs spFuelType and tvFuelCostUnit bound first, and fills etFuelVolumeCost through its
        // listener.
        updateFuelTypeFields()

        // Money type
        val llFuelCostUnit: LinearLayout = view.findViewById(R.id.llFuelCostUnit)
        val spFuelCostUnit: Spinner = view.findViewById(R.id.spFuelCostUnit)
        moneyTypes = FactoryMoneyType.getAll(requireContext(), true)

        val moneyTypesNames = FactoryMoneyType.getNames(moneyTypes)
        // With a single money type the currency is shown as plain text and the spinner row is
        // hidden.
        if (moneyTypesNames.size > 1) {
            llFuelCostUnit.visibility = View.VISIBLE
            tvFuelCostUnit.visibility = View.GONE
            spFuelCostUnit.adapter = CustomSpinnerAdapter(requireActivity(), moneyTypesNames)
        } else {
            llFuelCostUnit.visibility = View.GONE
            tvFuelCostUnit.visibility = View.VISIBLE
            tvFuelCostUnit.text = AppSett.unitCurrency
        }

        spFuelCostUnit.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // Converts the shown amounts from the previously selected money type to the newly
            // selected one. With the old type at equivalent 2 and equivalentOriginal 1, a shown
            // 100 becomes 100 × 1 / 2 = 50; with the new type at equivalent 3 and
            // equivalentOriginal 1 it is shown as 50 × 3 / 1 = 150. An empty field counts as 0.
            override fun onItemSelected(arg0: AdapterView<*>, arg1: View?, position: Int, id: Long) {
                var rawVolumeCost = if (etFuelVolumeCost.text.toString().isNotEmpty())
                    getField(etFuelVolumeCost) else 0F
                var rawFuelCost = if (etFuelCost.text.toString().isNotEmpty())
                    getField(etFuelCost) else 0F

                // Only undo the old conversion when the selection really moved; a repeat selection
                // of the same position converts from the shown value once.
                if (moneyTypeSelected != position) {
                    rawVolumeCost =
                        rawVolumeCost * moneyTypes[moneyTypeSelected].equivalentOriginal / moneyTypes[moneyTypeSelected].equivalent
                    rawFuelCost =
                        rawFuelCost * moneyTypes[moneyTypeSelected].equivalentOriginal / moneyTypes[moneyTypeSelected].equivalent
                }
                moneyTypeSelected = position
                var volumeCostNew =
                    rawVolumeCost * moneyTypes[moneyTypeSelected].equivalent / moneyTypes[moneyTypeSelected].equivalentOriginal
                var fuelCostNew =
                    rawFuelCost * moneyTypes[moneyTypeSelected].equivalent / moneyTypes[moneyTypeSelected].equivalentOriginal
                // Back in the base type, a result within 1% of the stored value snaps to that
                // value, so rounding from round trips is dropped: shown 49.8 against stored 50
                // gives 0.2 × 100 / 49.8 ≈ 0.4, under 1, so 50 is shown. A zero result divides by
                // 1 instead.
                if (position == 0) {
                    if ((abs(volumeCostNew - refill.price) * 100) / (if (volumeCostNew != 0F) volumeCostNew else 1F) < 1)
                        volumeCostNew = refill.price
                    if ((abs(fuelCostNew - refill.cost) * 100) / (if (fuelCostNew != 0F) fuelCostNew else 1F) < 1)
                        fuelCostNew = refill.cost
                }
                etFuelCost.setText(UtilFormat.getAsMoneyDefNotZero(fuelCostNew))
                etFuelVolumeCost.setText(UtilFormat.getAsMoneyDefNotZero(volumeCostNew))

                // The price label names the selected currency per volume unit.
                val tVal = resources.getString(R.string.volume_cost) + ", " + moneyTypes[position].unit + "/" +
                        AppSett.unitVolume
                tilFuelVolumeCost.hint = tVal
            }

            override fun onNothingSelected(arg0: AdapterView<*>?) {}
        }
        // Starts the money spinner on the base type.
        spFuelCostUnit.setSelection(0)

        // Volume with listener
        if (refill.volume > 0F) etFuelVolume.setText(refill.volume.toString())
        etFuelVolume.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
            override fun afterTextChanged(editable: Editable) {
                // Records the edit, may derive a linked field, then stores all three values.
                // Derived setText calls come back into these watchers, where
                // updateLastEnteredField returns early but updateCostValues still stores the new
                // numbers.
                updateLastEnteredField(EDIT_MARKER_VOLUME)
                updateCostValues()
            }
        })
        tilFuelVolume.hint = unitVolume

        // The remaining-fuel field is editable only for records whose tank rest is already known;
        // updateMarkValues later ties it to its checkbox.
        if (refill.isTankRestKnown) etFuelVolumeRest.setText(refill.volumeRest.toString())
        etFuelVolumeRest.isEnabled = refill.isTankRestKnown

        // Price with listener
        if (refill.price > 0F) etFuelVolumeCost.setText(refill.price.toString())
        etFuelVolumeCost.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
            override fun afterTextChanged(editable: Editable) {
                updateLastEnteredField(EDIT_MARKER_PRICE)
                updateCostValues()
            }
        })

        // Cost with listener
        if (refill.cost > 0F) etFuelCost.setText(refill.cost.toString())
        etFuelCost.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
            override fun afterTextChanged(editable: Editable) {
                updateLastEnteredField(EDIT_MARKER_COST)
                updateCostValues()
            }
        })

        // Must run after the note field is bound, because it attaches the suggestion adapter to
        // it.
        setAutoSubstitution()
        etFuelNote.setText(refill.note)
        etFuelNote.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
            override fun afterTextChanged(editable: Editable) {
                // A note change only flags the record as changed, while the numeric fields use
                // setChangedWithCalc.
                val newNote = UtilString.parseString(etFuelNote.text.toString())
                if (refill.note != newNote) {
                    refill.setChanged()
                    refill.note = newNote
                }
            }
        })

        // The keyboard's done action on the last field saves like the floating button does.
        etFuelNote.setOnEditorActionListener { _, actionId, _ ->
            when (actionId) {
                EditorInfo.IME_ACTION_DONE -> {
                    wantSave(); true
                }
                else -> false
            }
        }

        // Click listeners fire only for user taps, and chbBlocked skips them during
        // updateMarkValues as well.
        chbFuelFull.setOnClickListener { if (!chbBlocked) updateMarkValues() }
        chbFuelControlPoint.setOnClickListener { if (!chbBlocked) updateMarkValues() }
        chbFuelVolumerest.setOnClickListener { if (!chbBlocked) updateMarkValues() }

        // This listener also reacts when the box is set in code; the equality check keeps the
        // initial assignment below from marking the record changed.
        chbFuelMissed.setOnCheckedChangeListener { _, isChecked ->
            if (refill.isMissed != isChecked) {
                refill.setChangedWithCalc()
                refill.isMissed = isChecked
            }
        }

        etFuelVolumeRest.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
            override fun afterTextChanged(editable: Editable) {
                // The remaining fuel is optional; an empty or invalid entry is stored as 0.
                val newVolumeRest =
                    if (isFieldWithError(etFuelVolumeRest, false, tilFuelVolumerest)) 0F
                    else getField(etFuelVolumeRest)
                if (refill.volumeRest != newVolumeRest) {
                    refill.setChangedWithCalc()
                    refill.volumeRest = newVolumeRest
                }
            }
        })

        // A known tank rest overrides the full-tank and checkpoint flags when the boxes are
        // restored, in line with the exclusivity that updateMarkValues enforces.
        chbFuelVolumerest.isChecked = refill.isTankRestKnown
        chbFuelControlPoint.isChecked = refill.checkpoint && !refill.isTankRestKnown
        chbFuelFull.isChecked = refill.fullTank && !refill.isTankRestKnown
        chbFuelMissed.isChecked = refill.isMissed

        // Applies the exclusivity rules and derives the mark once from the restored state.
        updateMarkValues()
        // New records start with the cursor in the mileage field.
        if (refill.addNoEdit) etFuelMileage.requestFocus()
        return view
    }

    /**
     * Changes the date only when the picked day differs in milliseconds from the stored one, then
     * redraws the date text.
     */
    private val myCallBack = DatePickerDialog.OnDateSetListener { _, year, month, day ->
        val newDate = UtilCalendar.setDate(day, month, year)
        if (refill.dateCalendar.timeInMillis != newDate.timeInMillis) {
            refill.setChangedWithCalc()
            refill.dateCalendar = newDate
            etFuelDate.setText(UtilFormat.getAsDate(refill.dateCalendar))
        }
    }

    /**
     * Rebuilds the fuel-type spinner from the types filtered by whether the current vehicle is
     * bi-fuel, positions it on refill's type and wires selection. It runs at start and again after
     * the add-type dialog finishes or is cancelled, so a new type appears; refill.fuelType must be
     * non-null.
     */
    private fun updateFuelTypeFields() {
        fuelTypeList = FactoryFuelType.getFiltered(requireContext(), true,
            FactoryVehicle.getCurrentVeh(requireContext()).isBiFuel)

        val fuelTypeNames = FactoryFuelType.getNames(requireContext(), fuelTypeList, true)
        val fuelTypeAvatars = FactoryFuelType.getAvatars(fuelTypeList, true)
        val fuelTypeColors = FactoryFuelType.getColors(fuelTypeList, true)
        fuelTypeSelected = FactoryFuelType.getPosition(fuelTypeList, refill.fuelType!!.id)

        val adapter = CustomSpinnerAdapter(requireActivity(), fuelTypeNames, fuelTypeAvatars, fuelTypeColors)
        spFuelType.adapter = adapter
        // With a single entry there is nothing to choose, so the spinner is disabled.
        spFuelType.isEnabled = fuelTypeNames.size > 1

        spFuelType.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(arg0: AdapterView<*>, arg1: View?, position: Int, id: Long) {
                // The trailing entry past the last type opens the add dialog instead of selecting
                // a type.
                if (position == fuelTypeList.size) {
                    FactoryFuelType.setAddingTask()
                    val dialogFuelTypeAdd = DialogFuelTypeAdd.getInstance(this@FragmentRefill)
                    dialogFuelTypeAdd.show(fragmentManager!!, "dialogAddFuelType")
                } else {
                    // The previous position is kept so the price check below can compare against
                    // the type that was selected before.
                    val fuelTypeSelectedLast = fuelTypeSelected
                    fuelTypeSelected = position
                    if (refill.fuelType!!.id != fuelTypeList[position].id) {
                        refill.setChangedWithCalc()
                        refill.fuelType = fuelTypeList[position]
                        updateMileageHintField()
                    }
                    // A price the user entered that differs from the previous type's last price
                    // stays in the field; otherwise a new record takes the chosen type's last
                    // price, when it has one.
                    if (refill.price > 0 && fuelTypeList[fuelTypeSelectedLast].lastPrice != refill.price) {
                        etFuelVolumeCost.setText(refill.price.toString())
                    } else if (refill.fuelType!!.lastPrice > 0 && refill.addNoEdit) {
                        etFuelVolumeCost.setText(refill.fuelType!!.lastPrice.toString())
                    }
                    // From here on checkEdits may derive linked fields.
                    inited = true
                }
            }

            override fun onNothingSelected(arg0: AdapterView<*>?) {}
        }

        // Keeps the selection inside the adapter when the computed position is past its last
        // entry.
        spFuelType.setSelection(if (fuelTypeSelected < fuelTypeNames.size) fuelTypeSelected else fuelTypeNames.size - 1)
    }

    /**
     * Offers earlier notes as suggestions, taken from refills ordered by the sort string
     * "-date,-mileage,-_id" with repeats dropped. The note view must be a
     * CustomAutoCompleteTextView, or the cast below throws.
     */
    private fun setAutoSubstitution() {
        val cursor = FactoryRefill.getSorted(requireActivity(), "-date,-mileage,-_id")
        if (cursor.isNotEmpty()) {
            // msString is indexed like cursor; a repeated note leaves its slot null, so later
            // comparisons only match notes that were already added.
            val msString = arrayOfNulls<String>(cursor.size + 1)
            val fillMapsGeneral = ArrayList<HashMap<String, String?>>()
            for (i in cursor.indices) {
                var nonDupe = true
                for (j in 0 until i) {
                    if (cursor[i].note == msString[j]) {
                        nonDupe = false
                        break
                    }
                }
                if (nonDupe) {
                    val m = HashMap<String, String?>()
                    m["txt"] = cursor[i].note
                    msString[i] = cursor[i].note
                    fillMapsGeneral.add(m)
                }
            }

            val from = arrayOf("txt")
            val to = intArrayOf(R.id.txt)
            val adapter = SimpleAdapter(activity, fillMapsGeneral, R.layout.autocomplete, from, to)
            val autoCompleteName: CustomAutoCompleteTextView = etFuelNote as CustomAutoCompleteTextView

            autoCompleteName.onItemClickListener =
                AdapterView.OnItemClickListener { parent, _, pos, _ ->
                    @Suppress("UNCHECKED_CAST")
                    val selected = parent.adapter.getItem(pos) as HashMap<String, String?>
                }
            autoCompleteName.setAdapter(adapter)
        }
    }

    /**
     * Pushes a field onto the edit history unless checkEdits is running. Typing in volume and then
     * price gives changedPrev = VOLUME and changedLast = PRICE; further typing in price leaves the
     * history as it is, because only a change of field shifts it.
     */
    private fun updateLastEnteredField(field: Int) {
        if (change) return
        checkLastFieldEntered()
        change = true
        if (changedLast != field) {
            changedPrevPrev = changedPrev
            changedPrev = changedLast
            changedLast = field
        }
        if (inited) checkEdits()
        change = false
    }

    /**
     * If the newest field in the history has been cleared (its stored value is 0), it is dropped
     * and the older entries move up, so an emptied field no longer decides what gets derived.
     */
    private fun checkLastFieldEntered() {
        if (changedLast == EDIT_MARKER_VOLUME && refill.volume == 0F ||
            changedLast == EDIT_MARKER_PRICE && refill.price == 0F ||
            changedLast == EDIT_MARKER_COST && refill.cost == 0F
        ) {
            changedLast = changedPrev
            changedPrev = changedPrevPrev
        }
    }

    /**
     * Derives the third of volume, price and cost from the two most recently edited. After only
     * one edit, cost follows volume or price, and volume follows cost. After two edits: volume 40
     * and price 1.5 set cost to 60; price and cost 60 / 1.5 set volume to 40; volume and cost 60 /
     * 40 set price to 1.5. A zero divisor gives 0.
     */
    private fun checkEdits() {
        val volume = if (isFieldWithError(etFuelVolume, false, tilFuelVolume)) 0F else getField(etFuelVolume)
        val price = if (isFieldWithError(etFuelVolumeCost, false, tilFuelVolumeCost)) 0F else getField(etFuelVolumeCost)
        var cost = if (isFieldWithError(etFuelCost, false, tilFuelCost)) 0F else getField(etFuelCost)
        var volNew = volume
        var costNew = cost
        // The first edit of volume or price fills cost only when the other factor field already
        // holds text.
        if (changedPrev == EDIT_MARKER_NONE && changedLast == EDIT_MARKER_VOLUME &&
            etFuelVolumeCost.length() > 0
        ) {
            costNew = volume * price
            etFuelCost.setText(UtilFormat.getAsMoneyDefNotZero(costNew))
        }
        if (changedPrev == EDIT_MARKER_NONE && changedLast == EDIT_MARKER_PRICE
            && etFuelVolume.length() > 0
        ) {
            costNew = volume * price
            etFuelCost.setText(UtilFormat.getAsMoneyDefNotZero(costNew))
        }
        if (changedPrev == EDIT_MARKER_NONE && changedLast == EDIT_MARKER_COST
            && etFuelVolumeCost.length() > 0
        ) {
            // The first edit of cost derives volume only when a price is present.
            volNew = if (price == 0F) 0F else costNew / price
            etFuelVolume.setText(UtilFormat.getAsDigitDefNotZero(volNew))
        }
        if (changedPrev == EDIT_MARKER_VOLUME && changedLast == EDIT_MARKER_PRICE ||
            changedPrev == EDIT_MARKER_PRICE && changedLast == EDIT_MARKER_VOLUME
        ) {
            costNew = volNew * price
            etFuelCost.setText(UtilFormat.getAsMoneyDefNotZero(costNew))
        }
        if (changedPrev == EDIT_MARKER_PRICE && changedLast == EDIT_MARKER_COST ||
            changedPrev == EDIT_MARKER_COST && changedLast == EDIT_MARKER_PRICE
        ) {
            volNew = if (price == 0F) 0F else costNew / price
            etFuelVolume.setText(UtilFormat.getAsDigitDefNotZero(volNew))
        }
        if (changedPrev == EDIT_MARKER_COST && changedLast == EDIT_MARKER_VOLUME ||
            changedPrev == EDIT_MARKER_VOLUME && changedLast == EDIT_MARKER_COST
        ) {
            val priceNew = if (volNew == 0F) 0F else costNew / volNew
            etFuelVolumeCost.setText(UtilFormat.getAsDigitDefNotZero(priceNew))
        }
    }

    /**
     * Refreshes only the mileage hint after a fuel-type change; while adding in odometer mode it
     * previews the last mileage for the tank that fuel type belongs to. The field text is not
     * touched.
     */
    private fun updateMileageHintField() {
        when {
            !refill.milAdd && refill.addNoEdit -> {
                if (AddData.isCalcFuelInitialized()) {
                    mileageHintDigit =
                        UtilFormat.getAsMileage(AddData.calcFuel[TankNumber.BOTH.forFuelTypeTank(refill.fuelType!!.tankNumb).value].stat.mileageLastHint) +
                                "+  " + AppSett.unitMileage
                }
            }
            !refill.milAdd -> {
                mileageHintDigit = UtilFormat.getAsMileage(refill.mileage) + "+  " + AppSett.unitMileage
            }
            refill.milAdd && refill.addNoEdit -> {
                mileageHintDigit = "+ 000 " + AppSett.unitMileage
            }
            refill.milAdd -> {
                mileageHintDigit = "+ " + UtilFormat.getWithMileageUnit(refill.mileageAdd)
            }
        }
        tilFuelMileage.hint = mileageHintDigit
    }

    /**
     * Redraws the mileage field for the current mode: it sets the stored value (absolute mileage
     * or distance) and picks the hint and the odometer or counter icon. A value of 0 leaves the
     * text as it is and shows the numeric preview instead of the label.
     */
    private fun updateMileageField() {
        val value: Int

        when {
            !refill.milAdd && refill.addNoEdit -> {
                value = refill.mileage
                // The preview appears only once fuel statistics are ready; before that the
                // previous preview text is kept.
                if (AddData.isCalcFuelReady()) {
                    mileageHintDigit =
                        UtilFormat.getAsMileage(AddData.calcFuel[TankNumber.BOTH.value].stat.mileageLastHint) +
                                "+  " + AppSett.unitMileage
                }
                mileageHintBase = resources.getString(R.string.mileage) + ", " + AppSett.unitMileage
            }
            !refill.milAdd && !refill.addNoEdit -> {
                value = refill.mileage
                mileageHintDigit = UtilFormat.getAsMileage(refill.mileage) + "+  " + AppSett.unitMileage
                mileageHintBase = resources.getString(R.string.mileage) + ", " + AppSett.unitMileage
            }
            refill.milAdd && refill.addNoEdit -> {
                value = refill.mileageAdd
                mileageHintDigit = "+ 000 " + AppSett.unitMileage
                mileageHintBase = resources.getString(R.string.mileage_add) + ", " + AppSett.unitMileage
            }
            refill.milAdd && !refill.addNoEdit -> {
                value = refill.mileageAdd
                mileageHintDigit = "+ " + UtilFormat.getWithMileageUnit(refill.mileageAdd)
                mileageHintBase = resources.getString(R.string.mileage_add) + ", " + AppSett.unitMileage
            }
            else -> value = 0
        }
        if (value != 0) etFuelMileage.setText(value.toString())
        tilFuelMileage.hint = if (value == 0) mileageHintDigit else mileageHintBase

        ivFuelOdometer.visibility = if (!refill.milAdd) View.VISIBLE else View.GONE
        ivFuelCounter.visibility = if (!refill.milAdd) View.GONE else View.VISIBLE
    }

    /**
     * Tank icons appear only for bi-fuel vehicles, and then only the one matching usedTank; for
     * any other vehicle all three stay hidden and the tank chooser cannot be opened.
     */
    private fun updateUsedTankField() {
        ivUsedTankFirst.visibility =
            if (FactoryVehicle.getCurrentVeh(requireContext()).isBiFuel &&
                refill.usedTank == TankUsed.FIRST
            ) View.VISIBLE
            else View.GONE
        ivUsedTankSecond.visibility =
            if (FactoryVehicle.getCurrentVeh(requireContext()).isBiFuel &&
                refill.usedTank == TankUsed.SECOND
            ) View.VISIBLE
            else View.GONE
        ivUsedTankBoth.visibility =
            if (!FactoryVehicle.getCurrentVeh(requireContext()).isBiFuel ||
                refill.usedTank != TankUsed.BOTH
            ) View.GONE
            else View.VISIBLE
    }

    /**
     * Reads the three money and volume fields, fills in what can be computed, and stores the
     * values in refill. Price and cost are converted to the base money type, and a missing price
     * or cost is derived from volume only when the base type is selected.
     */
    private fun updateCostValues() {
        var volume = if (isFieldWithError(etFuelVolume, false, tilFuelVolume)) 0F else getField(etFuelVolume)
        var price = if (isFieldWithError(etFuelVolumeCost, false, tilFuelVolumeCost)) 0F else getField(etFuelVolumeCost)
        var cost = if (isFieldWithError(etFuelCost, false, tilFuelCost)) 0F else getField(etFuelCost)

        // A missing volume is computed from cost and price: cost 50 at price 2 gives volume 25.
        if (volume == 0F && price > 0F && cost > 0F) volume = cost / price

        // A non-base selection converts by equivalentOriginal / equivalent: 150 shown at
        // equivalent 3 and equivalentOriginal 1 is stored as 50.
        if (moneyTypeSelected > 0) {
            price =
                price * moneyTypes[moneyTypeSelected].equivalentOriginal / moneyTypes[moneyTypeSelected].equivalent
            cost =
                cost * moneyTypes[moneyTypeSelected].equivalentOriginal / moneyTypes[moneyTypeSelected].equivalent
        } else {
            if (volume > 0F) {
                if (price == 0F && cost > 0F) price = cost / volume
                else if (price > 0F && cost == 0F) cost = price * volume
            }
        }

        if (refill.volume != volume) {
            refill.setChangedWithCalc()
            refill.volume = volume
        }
        if (refill.price != price) {
            // A price equal to the fuel type's last price is stored without marking the record for
            // recalculation.
            if (price != refill.fuelType!!.lastPrice) refill.setChangedWithCalc()
            refill.price = price
        }
        if (refill.cost != cost) {
            refill.setChangedWithCalc()
            refill.cost = cost
        }
    }

    /**
     * Keeps the full-tank, checkpoint and tank-rest boxes mutually exclusive: a checked box clears
     * the other two and disables them, so only one can be checked at a time. The rest-volume row
     * stays visible while its box is checked or the record already has a known rest.
     */
    private fun updateMarkValues() {
        chbBlocked = true
        if (chbFuelFull.isChecked) {
            chbFuelControlPoint.isChecked = false
            chbFuelVolumerest.isChecked = false
        }
        if (chbFuelControlPoint.isChecked) {
            chbFuelFull.isChecked = false
            chbFuelVolumerest.isChecked = false
        }
        if (chbFuelVolumerest.isChecked) {
            chbFuelFull.isChecked = false
            chbFuelControlPoint.isChecked = false
        }
        chbFuelFull.isEnabled = !chbFuelControlPoint.isChecked && !chbFuelVolumerest.isChecked
        chbFuelControlPoint.isEnabled = !chbFuelFull.isChecked && !chbFuelVolumerest.isChecked
        chbFuelVolumerest.isEnabled = !chbFuelFull.isChecked && !chbFuelControlPoint.isChecked
        etFuelVolumeRest.isEnabled = chbFuelVolumerest.isChecked
        llFuelVolumerest.visibility = if (chbFuelVolumerest.isChecked || refill.isTankRestKnown) View.VISIBLE else View.GONE
        chbBlocked = false
        checkMarkFields()
    }

    /**
     * Derives the refill mark from the boxes and the stored numbers, then sets the three flags
     * from it. With no mileage every mark is NONE. A full tank needs a volume; a checkpoint is
     * CHECKPOINT_DM with no volume and CHECKPOINT_DMV with one.
     */
    private fun checkMarkFields() {
        val mark =
            if (refill.mileage > 0) {
                when {
                    chbFuelFull.isChecked ->
                        if (!chbFuelControlPoint.isChecked && !chbFuelVolumerest.isChecked && refill.volume > 0F)
                            RefillMark.FULL_DMV
                        else RefillMark.NONE
                    chbFuelControlPoint.isChecked ->
                        if (chbFuelVolumerest.isChecked) RefillMark.NONE
                        else if (refill.volume == 0F) RefillMark.CHECKPOINT_DM
                        else if (refill.volume > 0F) RefillMark.CHECKPOINT_DMV
                        else RefillMark.NONE
                    chbFuelVolumerest.isChecked -> RefillMark.VOLUME_REST
                    else -> RefillMark.NONE
                }
            } else {
                RefillMark.NONE
            }

        refill.fullTank = mark == RefillMark.FULL_DMV
        refill.checkpoint = mark == RefillMark.CHECKPOINT_DM || mark == RefillMark.CHECKPOINT_DMV
        refill.isTankRestKnown = mark == RefillMark.VOLUME_REST

        // Without a flag the mark comes from the data alone: mileage only gives WAYPOINT_DM,
        // volume only gives REFILL_DV, both give REFILL_DMV, and neither keeps NONE.
        val newMark =
            if (!refill.fullTank && !refill.checkpoint && !refill.isTankRestKnown) {
                when {
                    refill.volume == 0F && refill.mileage > 0 -> RefillMark.WAYPOINT_DM
                    refill.volume > 0F && refill.mileage == 0 -> RefillMark.REFILL_DV
                    refill.volume > 0F && refill.mileage > 0 -> RefillMark.REFILL_DMV
                    else -> mark
                }
            } else {
                mark
            }
        if (refill.mark != newMark) {
            refill.setChangedWithCalc()
            refill.mark = newMark
        }
    }

    /**
     * Starts from a correct record; each check below reports into refill through mergeCorrect, and
     * the save is passed to FragmentSingle only if isCorrect still holds. The mileage plausibility
     * check runs only when the basic mileage check passes.
     */
    override fun wantSave() {
        refill.isCorrect = true
        checkMarkFields()
        if (!isFieldWithError(etFuelMileage, checkMileageNeeded(), tilFuelMileage)) isMileageWithLastError()
        isFieldWithError(etFuelVolume, checkVolumeNeeded(), tilFuelVolume)
        isFieldWithError(etFuelVolumeRest, false, tilFuelVolumerest)
        if (refill.isCorrect) super.wantSave()
    }

    /**
     * Validates one numeric field and reports whether it is in error, showing the message on its
     * layout and moving focus there. checkZero makes the field required. Empty and required gives
     * need_enter; d stays -1, so need_valid is not added. A leading dot or comma gives need_check;
     * a value of 0 that is required gives need_valid.
     */
    private fun isFieldWithError(et: EditText?, checkZero: Boolean, til: TextInputLayout?): Boolean {
        @Suppress("NAME_SHADOWING") val et = et!!
        val text = et.text.toString()
        val len = text.length
        var st = 0
        var error = false
        var d = -1F
        var off = 0
        var len1 = len - 1

        // trim whitespace from both ends
        while (st <= len1) {
            val ch = if (off == 0) text[st] else text[len1]
            if (ch.code <= ' '.code) {
                if (off == 0)
                    st++
                else
                    len1--
            } else {
                if (off == 0)
                    off = 1
                else
                    break
            }
        }
        val processed = text.subSequence(st, len1 + 1).toString()

        if (processed.isEmpty() && checkZero) {
            til!!.error = resources.getString(R.string.need_enter)
            error = true
        }
        if (processed.isNotEmpty()) {
            if (processed.isNotEmpty() && !processed.startsWith(".") && !processed.startsWith(",")) {
                d = 0F
                try {
                    d = processed.toFloat()
                } catch (e: NumberFormatException) {
                    error = true
                }
            } else {
                til!!.error = resources.getString(R.string.need_check)
                error = true
            }
        }
        if (d == 0F && checkZero) {
            til!!.error = resources.getString(R.string.need_valid)
            error = true
        }

        til!!.isErrorEnabled = error
        if (error) et.requestFocus()
        refill.mergeCorrect(!error)
        return error
    }

    /**
     * Flags a typed odometer reading that does not fit the last known one; it applies only while
     * adding in odometer mode with data checking on, a known last mileage above 0, and a last
     * mileage different from the record's stored one. Moving backwards with a later date, or
     * forwards with an earlier date, is an error.
     */
    fun isMileageWithLastError(): Boolean {
        val mileage = getField(etFuelMileage)
        var error = false
        if (AddData.isCalcFuelInitialized() && refill.addNoEdit && AppSett.checkEnteredData &&
            AddData.calcFuel[TankNumber.BOTH.value].stat.mileageLastHint > 0 &&
            mileage > 0F &&
            AddData.calcFuel[TankNumber.BOTH.value].stat.mileageLastHint != refill.mileageClone &&
            !refill.milAdd
        ) {
            if (AddData.calcFuel[TankNumber.BOTH.value].stat.dateLastHint > 0) {
                val daydiff = UtilCalendar.calculateDayDiff(
                    AddData.calcFuel[TankNumber.BOTH.value].stat.dateLastHint, UtilCalendar.getDate(refill.dateCalendar)
                )
                val diff = mileage - AddData.calcFuel[TankNumber.BOTH.value].stat.mileageLastHint
                if (diff < 0 && daydiff > 0) error = true
                if (diff > 0 && daydiff < 0) error = true
                // The change may be at most 2000 per day plus one day: a 3-day gap allows up to (3
                // + 1) × 2000 = 8000.
                if (abs(diff) > (abs(daydiff) + 1) * 2000) error = true
            }
            // A reading more than five times a last mileage above 1000 is an error: with a last
            // mileage of 20000, any reading over 100000 fails.
            if (AddData.calcFuel[TankNumber.BOTH.value].stat.mileageLastHint > 1000 &&
                mileage > AddData.calcFuel[TankNumber.BOTH.value].stat.mileageLastHint * 5
            ) error = true
        }

        if (error) tilFuelMileage.error = resources.getString(R.string.need_check)
        tilFuelMileage.isErrorEnabled = error
        if (error) etFuelMileage.requestFocus()
        refill.mergeCorrect(!error)
        return error
    }

    /**
     * Parses a field the same way isFieldWithError does, but without messages: an empty entry, a
     * leading dot or comma, or a number that cannot be parsed (such as "3,5") all give 0.
     */
    private fun getField(et: EditText?): Float {
        @Suppress("NAME_SHADOWING") val et = et!!
        val text = et.text.toString()
        var st = 0
        var off = 0
        var len1 = text.length - 1

        // trim whitespace from both ends
        while (st <= len1) {
            val ch = if (off == 0) text[st] else text[len1]
            if (ch.code <= ' '.code) {
                if (off == 0)
                    st++
                else
                    len1--
            } else {
                if (off == 0)
                    off = 1
                else
                    break
            }
        }
        val processed = text.subSequence(st, len1 + 1).toString()

        return try {
            if (processed.isNotEmpty() && processed.isNotEmpty()
                && !processed.startsWith(".") && !processed.startsWith(",")
            ) {
                processed.toFloat()
            } else {
                0F
            }
        } catch (e: NumberFormatException) {
            0F
        }
    }

    /**
     * Mileage is required when any mark box is checked or the field already has text.
     */
    private fun checkMileageNeeded() = !(!chbFuelFull.isChecked &&
            !chbFuelControlPoint.isChecked &&
            !chbFuelVolumerest.isChecked &&
            etFuelMileage.text!!.isEmpty())

    /**
     * Volume is required when the full-tank box is checked or the field already has text.
     */
    private fun checkVolumeNeeded() = !(!chbFuelFull.isChecked && etFuelVolume.text!!.isEmpty())

    /**
     * Writes the new id into the record's current fuel-type object, then rebuilds the spinner so
     * the new type is listed and selected.
     */
    override fun addingFuelTypePerformedForId(id: Int) {
        if (refill.fuelType!!.id != id) {
            refill.setChangedWithCalc()
            refill.fuelType!!.id = id
            updateFuelTypeFields()
        }
    }

    /**
     * The spinner still points at the add entry after a cancel, so it is rebuilt to go back to the
     * record's type.
     */
    override fun addingFuelTypeCanceled() {
        updateFuelTypeFields()
    }

    /**
     * Stores the calculator's coefficient, marking the record for recalculation only when it
     * changed.
     */
    override fun onCofficientSetted(coef: Float) {
        if (refill.mileageCoefficient == coef) return
        refill.setChangedWithCalc()
        refill.mileageCoefficient = coef
    }

    /**
     * Unregistered before the fragment pauses, matching the registration in onResume.
     */
    override fun onPause() {
        if (brRegistered) {
            requireActivity().unregisterReceiver(br)
            brRegistered = false
        }
        super.onPause()
    }

    /**
     * A new receiver is registered for the fuel broadcast action on each resume; it redraws the
     * mileage field only while the user has not entered a mileage.
     */
    override fun onResume() {
        super.onResume()
        if (!brRegistered) {
            br = object : BroadcastReceiver() {
                override fun onReceive(contxt: Context, intent: Intent) {
                    if (mileageFieldNotChangedYet()) updateMileageField()
                }
            }
            val iFilter = IntentFilter("kb2.soft.carexpenses.service_back_broadcast_fuel")
            requireActivity().registerReceiver(br!!, iFilter, Context.RECEIVER_EXPORTED)
            brRegistered = true
        }
    }

    /**
     * True while the record has no mileage and the preview still reads zero, which is the state
     * the field was drawn in before fuel statistics were available.
     */
    private fun mileageFieldNotChangedYet(): Boolean {
        return refill.mileage == 0 &&
                mileageHintDigit.equals("0+  " + AppSett.unitMileage, ignoreCase = true)
    }
}
