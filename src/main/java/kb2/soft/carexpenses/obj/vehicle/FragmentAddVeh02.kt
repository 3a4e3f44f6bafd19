/*
 * Binds this vehicle-editor page to the shared vehicle in both directions: listeners installed in
 * onCreateView copy each edit into the item, and updateView, run on every resume and on
 * onVehicleChanged, copies the item back into the views. The setText and setSelection calls in
 * updateView fire those same listeners, so each listener compares the incoming value with the
 * stored one and returns early on a match, and only a real edit calls setChanged. The plain text
 * fields share one watcher built by watchText, while engine volume, the three spinners and the
 * date picker have their own handlers.
 */
package kb2.soft.carexpenses.obj.vehicle

import android.app.DatePickerDialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.Spinner

import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.common.AppSett
import kb2.soft.carexpenses.custom.CustomSpinnerAdapter
import kb2.soft.carexpenses.dialog.DatePickerFragment
import kb2.soft.carexpenses.tool.UtilCalendar
import kb2.soft.carexpenses.tool.UtilString

/**
 * Vehicle-editor page for the general details: names, codes, liquids, engine, transmission, colour,
 * tyre pressures and the date of manufacture. Every edit is written straight into the shared
 * vehicle item and marked with setChanged, since none of these fields takes part in the
 * calculations.
 */
class FragmentAddVeh02 : FragmentSingleVehicle() {
    /**
     * All views are bound in onCreateView; reading any of them earlier throws, because they are
     * lateinit.
     */
    private lateinit var etManufacturer: EditText
    private lateinit var etModel: EditText
    private lateinit var etModification: EditText
    private lateinit var etEquipment: EditText
    private lateinit var etVin: EditText
    private lateinit var etKeyCode: EditText
    private lateinit var etMMSCode: EditText
    private lateinit var etOil: EditText
    private lateinit var etBrakeFluid: EditText
    private lateinit var etCoolant: EditText
    private lateinit var etEngineVolume: EditText
    private lateinit var etTirePressureBefore: EditText
    private lateinit var etTirePressureBehind: EditText
    private lateinit var etDateBirthday: EditText
    private lateinit var spColor: Spinner
    private lateinit var spEngineType: Spinner
    private lateinit var spTmType: Spinner

    /**
     * Set in onCreateView, so any call to updateView, or the date callback, before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var vehicle: ItemVehicle

    /**
     * The month from DatePickerDialog is zero-based and is passed to UtilCalendar.setDate
     * unchanged.
     */
    private val myCallBackBirthday = DatePickerDialog.OnDateSetListener { _, year, month, day ->
        vehicle.birthdayCalendar = UtilCalendar.setDate(day, month, year)
        // The flag is set together with the date, because updateView shows the date only when it
        // is true.
        vehicle.birthdayExist = true
        // Picking a date always marks the vehicle changed, even if the same day is chosen again,
        // since this handler has no equality check.
        vehicle.setChanged()
        // The date field has no watcher, so writing it here does not feed back into the vehicle.
        etDateBirthday.setText(
            UtilString.formatDate(vehicle.birthdayCalendar, AppSett.dateFormat, AppSett.dateSeparator)
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view: View = inflater.inflate(R.layout.fragment_add_veh_02, container, false)

        // All watchers and spinners below read and write this one object, so each field change is
        // seen by the other pages that use it.
        vehicle = FactoryVehicle.getItem(requireActivity())

        etManufacturer = view.findViewById(R.id.etManufacturer)
        etModel = view.findViewById(R.id.etModel)
        etModification = view.findViewById(R.id.etModification)
        etEquipment = view.findViewById(R.id.etEquipment)
        etVin = view.findViewById(R.id.etVin)
        etKeyCode = view.findViewById(R.id.etKeyCode)
        etMMSCode = view.findViewById(R.id.etMMSCode)
        etOil = view.findViewById(R.id.etOil)
        etBrakeFluid = view.findViewById(R.id.etBrakeFluid)
        etCoolant = view.findViewById(R.id.etCoolant)
        etEngineVolume = view.findViewById(R.id.etEngineVolume)
        etTirePressureBefore = view.findViewById(R.id.etTirePressureBefore)
        etTirePressureBehind = view.findViewById(R.id.etTirePressureBehind)
        etDateBirthday = view.findViewById(R.id.etDateBirthday)

        // The lambdas read the vehicle property when the watcher fires, not when it is built, so
        // they always act on whatever object vehicle holds at that moment.
        watchText(etManufacturer, { vehicle.manufacturer }, { vehicle.manufacturer = it })
        watchText(etModel, { vehicle.model }, { vehicle.model = it })
        watchText(etModification, { vehicle.modification }, { vehicle.modification = it })
        watchText(etEquipment, { vehicle.equipment }, { vehicle.equipment = it })
        watchText(etVin, { vehicle.vin }, { vehicle.vin = it })
        watchText(etKeyCode, { vehicle.keyCode }, { vehicle.keyCode = it })
        watchText(etMMSCode, { vehicle.mmsCode }, { vehicle.mmsCode = it })
        watchText(etOil, { vehicle.oil }, { vehicle.oil = it })
        watchText(etBrakeFluid, { vehicle.brakeFluid }, { vehicle.brakeFluid = it })
        watchText(etCoolant, { vehicle.coolant }, { vehicle.coolant = it })
        watchText(etTirePressureBefore, { vehicle.tirePressureBefore }, { vehicle.tirePressureBefore = it })
        watchText(etTirePressureBehind, { vehicle.tirePressureBehind }, { vehicle.tirePressureBehind = it })

        etEngineVolume.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Engine volume is stored as an Int, so this field is parsed with
                // UtilString.parseInt instead of going through watchText.
                val value = UtilString.parseInt(s.toString(), 2000)
                // updateView rewrites this field, which fires this watcher with the stored value.
                // The early return keeps that from marking the vehicle as changed.
                if (vehicle.engineVolume == value) return
                vehicle.setChanged()
                vehicle.engineVolume = value
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(arg0: Editable) {}
        })

        view.findViewById<View>(R.id.llDateBirthday).setOnClickListener {
            DatePickerFragment.newInstance(vehicle.birthdayCalendar, myCallBackBirthday)
                .show(requireFragmentManager(), "datePicker")
        }

        // The spinner position is stored as the value, so each array's order must follow the
        // stored values.
        spColor = view.findViewById(R.id.spColor)
        // The spinner's entries are the veh_color_array strings in resource order.
        spColor.adapter = CustomSpinnerAdapter(requireActivity(), resources.getStringArray(R.array.veh_color_array).toList())
        spColor.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(arg0: AdapterView<*>?, arg1: View?, selectedItemPosition: Int, selectedId: Long) {
                // The listener also fires after setSelection, both the first one below and the
                // ones in updateView; the equality check keeps those from counting as an edit.
                if (vehicle.bodyColor == selectedItemPosition) return
                vehicle.setChanged()
                vehicle.bodyColor = selectedItemPosition
            }

            override fun onNothingSelected(arg0: AdapterView<*>?) {}
        }
        // The stored value is selected right after the listener is attached, and again by
        // updateView on each resume.
        spColor.setSelection(vehicle.bodyColor)

        spEngineType = view.findViewById(R.id.spEngineType)
        spEngineType.adapter = CustomSpinnerAdapter(requireActivity(), resources.getStringArray(R.array.veh_engine_type_array).toList())
        spEngineType.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(arg0: AdapterView<*>?, arg1: View?, selectedItemPosition: Int, selectedId: Long) {
                if (vehicle.engineType == selectedItemPosition) return
                vehicle.setChanged()
                vehicle.engineType = selectedItemPosition
            }

            override fun onNothingSelected(arg0: AdapterView<*>?) {}
        }
        spEngineType.setSelection(vehicle.engineType)

        spTmType = view.findViewById(R.id.spTmType)
        spTmType.adapter = CustomSpinnerAdapter(requireActivity(), resources.getStringArray(R.array.veh_tm_type_array).toList())
        spTmType.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(arg0: AdapterView<*>?, arg1: View?, selectedItemPosition: Int, selectedId: Long) {
                if (vehicle.tmType == selectedItemPosition) return
                vehicle.setChanged()
                vehicle.tmType = selectedItemPosition
            }

            override fun onNothingSelected(arg0: AdapterView<*>?) {}
        }
        spTmType.setSelection(vehicle.tmType)

        // This is set only after every view and listener is bound.
        inited = true
        return view
    }

    /**
     * Writes the trimmed text into the vehicle through set. The equality check keeps the refill
     * done by updateView from marking the vehicle as changed.
     */
    private fun watchText(editText: EditText, get: () -> String, set: (String) -> Unit) {
        // watchText is called only from onCreateView, so each text field gets one new watcher
        // every time the view is created.
        editText.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val value = UtilString.parseString(s.toString())
                // get() is read on every change, so the comparison is against the current stored
                // value; for example, with "Audi" stored, typing a trailing space trims back to
                // "Audi", the values match, and setChanged is not called.
                if (get() == value) return
                vehicle.setChanged()
                set(value)
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(arg0: Editable) {}
        })
    }

    /**
     * The refill on each resume picks up changes made to the shared vehicle while this page was
     * off screen.
     */
    override fun onResume() {
        super.onResume()
        updateView()
    }

    /**
     * Writes every bound view from vehicle, so it may run only after onCreateView has bound them.
     */
    private fun updateView() {
        etManufacturer.setText(vehicle.manufacturer)
        etModel.setText(vehicle.model)
        etModification.setText(vehicle.modification)
        etEquipment.setText(vehicle.equipment)
        etVin.setText(vehicle.vin)
        etKeyCode.setText(vehicle.keyCode)
        etMMSCode.setText(vehicle.mmsCode)
        etOil.setText(vehicle.oil)
        etBrakeFluid.setText(vehicle.brakeFluid)
        etCoolant.setText(vehicle.coolant)
        // The Int is written with toString, so the engine volume watcher parses back the same
        // number and returns early.
        etEngineVolume.setText(vehicle.engineVolume.toString())
        etTirePressureBefore.setText(vehicle.tirePressureBefore)
        etTirePressureBehind.setText(vehicle.tirePressureBehind)
        spColor.setSelection(vehicle.bodyColor)
        spEngineType.setSelection(vehicle.engineType)
        spTmType.setSelection(vehicle.tmType)
        // Without a stored date the field stays empty.
        etDateBirthday.setText(
            if (vehicle.birthdayExist)
                UtilString.formatDate(vehicle.birthdayCalendar, AppSett.dateFormat, AppSett.dateSeparator)
            else ""
        )
    }

    /**
     * Redraw when the shared vehicle is changed elsewhere. The id is not used.
     */
    override fun onVehicleChanged(id: Int) {
        updateView()
    }
}
