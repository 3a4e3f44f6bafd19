/*
 * A dialog that lets the user enter the current odometer reading and date for the current vehicle.
 * The reading is saved either as a waypoint refill record or as the vehicle's last known mileage.
 * onCreateView wires the views and prefills today's date and the vehicle's last entered mileage.
 * Listeners keep the mileage, date and saveAsWaypoint fields current, so onClick reads those
 * fields rather than the views. A broadcast receiver, registered only while AddData.needRecalcExp
 * is set, refreshes the mileage hint and is unregistered in onPause.
 */
package kb2.soft.carexpenses.dialog

import android.app.DatePickerDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import com.google.android.material.textfield.TextInputLayout
import java.util.Calendar
import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.common.AddData
import kb2.soft.carexpenses.common.AppSett
import kb2.soft.carexpenses.common.fuel.RefillMark
import kb2.soft.carexpenses.common.fuel.TankNumber
import kb2.soft.carexpenses.obj.refill.ItemRefill
import kb2.soft.carexpenses.obj.vehicle.FactoryVehicle
import kb2.soft.carexpenses.tool.UtilCalendar
import kb2.soft.carexpenses.tool.UtilFormat
import kb2.soft.carexpenses.tool.UtilString

class DialogWaypointAdd : DialogFragment(), View.OnClickListener {
    private var saveAsWaypoint = false
    /**
     * Holds the value last parsed from etMileage by the text watcher, with 0 passed to parseInt as
     * the fallback.
     */
    private var mileage = 0
    private lateinit var tilMileage: TextInputLayout
    private lateinit var etMileage: EditText
    private lateinit var etDate: EditText
    /**
     * Replaced by a new Calendar whenever the picker reports a date; it is first set in
     * onCreateView, before the date row can open the picker.
     */
    private lateinit var date: Calendar
    private lateinit var dialogDatePicker: DialogFragment
    private lateinit var br: BroadcastReceiver
    /**
     * Guards both registration and unregistration, because unregisterReceiver throws for a
     * receiver that is not registered.
     */
    private var brRegistered = false

    companion object {
        /**
         * Only sets the initial checkbox state; onCreateView copies it into chbSaveAsWaypoint.
         */
        fun newInstance(saveAsWaypoint: Boolean): DialogWaypointAdd {
            val f = DialogWaypointAdd()
            f.saveAsWaypoint = saveAsWaypoint
            return f
        }
    }

    /**
     * Receives the zero-based month from DatePickerDialog and shows the chosen date in the app's
     * date format.
     */
    private val myCallBack =
        DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
            date =
                UtilCalendar.setDate(dayOfMonth, monthOfYear, year)
            etDate.setText(UtilString.formatDate(date, (AppSett.dateFormat), (AppSett.dateSeparator)))
        }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Must run before the content view is added, which is why it precedes inflating the
        // layout.
        dialog!!.window!!.requestFeature(STYLE_NO_TITLE)
        val v = inflater.inflate(R.layout.popup_add_waypoint, null)
        val chbSaveAsWaypoint: CheckBox = v.findViewById<View>(R.id.chbSaveAsWaypoint) as CheckBox
        val btnSave: Button = v.findViewById<View>(R.id.btnSave) as Button
        btnSave.setOnClickListener(this)
        val btnDelete: Button = v.findViewById<View>(R.id.btnDelete) as Button
        btnDelete.setOnClickListener(this)
        etMileage = v.findViewById<View>(R.id.etMileage) as EditText
        etDate = v.findViewById<View>(R.id.etDate) as EditText
        tilMileage = v.findViewById<View>(R.id.tilMileage) as TextInputLayout
        etMileage.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(arg0: Editable) {
                // Reparses on every edit so the save button always sees the latest number.
                mileage = UtilString.parseInt(etMileage.text.toString(), 0)
            }
        })
        val llDate: View = v.findViewById<View>(R.id.llDate)
        llDate.setOnClickListener {
            dialogDatePicker =
                DatePickerFragment.newInstance(date, myCallBack)
            dialogDatePicker.show(requireFragmentManager(), "datePicker")
        }
        chbSaveAsWaypoint.setOnCheckedChangeListener { buttonView, isChecked ->
            saveAsWaypoint = isChecked
        }

        // Must be set here, because the date row's click handler passes date to the picker.
        date = Calendar.getInstance()
        etDate.setText(UtilString.formatDate(date, (AppSett.dateFormat), (AppSett.dateSeparator)))
        val currentMileage = FactoryVehicle.getCurrentVeh(requireActivity()).getMileageEntered(FactoryVehicle.getCurrentVeh(requireActivity()).mileageLast, FactoryVehicle.getCurrentVeh(requireActivity()).dateLast)
        var fuelMileage = FactoryVehicle.getCurrentVeh(requireActivity()).getMileageEntered(AddData.calcFuel[TankNumber.BOTH.value].stat.lastMileage, AddData.calcFuel[TankNumber.BOTH.value].stat.dateLast)
        // The hint shows the larger of the two readings. For example, last entered 12000 with fuel
        // statistics at 12500 gives a hint of 12500; fuel at 11800 gives 12000. The text field
        // itself always starts at currentMileage.
        if (fuelMileage < currentMileage) {
            fuelMileage = currentMileage
        }
        etMileage.setText(currentMileage.toString())
        tilMileage.hint = UtilFormat.getWithMileageUnit(fuelMileage)
        chbSaveAsWaypoint.isChecked = saveAsWaypoint

        // The receiver is needed only while expenses are awaiting recalculation, whose finishing
        // broadcast updates the hint.
        if (!brRegistered && AddData.needRecalcExp) {
            br = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    updateMileageView()
                }
            }
            val intFilt = IntentFilter("kb2.soft.carexpenses.service_back_broadcast_exp")
            requireContext().registerReceiver(br, intFilt, Context.RECEIVER_NOT_EXPORTED)
            brRegistered = true
        }

        dialog!!.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        return v
    }

    override fun onPause() {
        super.onPause()
        if (brRegistered) {
            requireActivity().unregisterReceiver(br)
            brRegistered = false
        }

    }

    /**
     * Builds the hint from the fuel-statistics mileage alone, followed by "+ " and the mileage
     * unit.
     */
    private fun updateMileageView() {
        tilMileage.hint = UtilFormat.getAsMileage(
            FactoryVehicle.getCurrentVeh(requireActivity()).getMileageEntered(
                AddData.calcFuel[TankNumber.BOTH.value].stat.lastMileage,
                AddData.calcFuel[TankNumber.BOTH.value].stat.dateLast
            )
        ) + "+ " + AppSett.unitMileage

    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btnSave -> {
                // A waypoint becomes its own refill record, so the vehicle's stored last mileage
                // is cleared to 0 and its date reset to now.
                if (saveAsWaypoint) {
                    val newRecord = ItemRefill(requireContext())
                    newRecord.dateCalendar = date
                    newRecord.mileage = FactoryVehicle.getCurrentVeh(requireActivity()).getMileageToSave(
                        mileage,
                        UtilCalendar.getDate(date)
                    )
                    newRecord.mark = RefillMark.WAYPOINT_DM
                    newRecord.idFuelType = AddData.lastRefillIdFuelType
                    newRecord.add()
                    FactoryVehicle.getCurrentVeh(requireActivity()).mileageLast = 0
                    FactoryVehicle.getCurrentVeh(requireActivity()).dateLastCalendar = Calendar.getInstance()
                } else {
                    // Without a waypoint, the converted reading and chosen date are kept on the
                    // vehicle instead.
                    FactoryVehicle.getCurrentVeh(requireActivity()).mileageLast = FactoryVehicle.getCurrentVeh(requireActivity()).getMileageToSave(mileage, UtilCalendar.getDate(date))
                    FactoryVehicle.getCurrentVeh(requireActivity()).dateLastCalendar = date
                }
            }
            // Clears the stored reading the same way the waypoint branch does.
            R.id.btnDelete -> {
                FactoryVehicle.getCurrentVeh(requireActivity()).mileageLast = 0
                FactoryVehicle.getCurrentVeh(requireActivity()).dateLastCalendar = Calendar.getInstance()
            }

        }
        // Runs after every button, and update() stores the changed vehicle fields.
        FactoryVehicle.getCurrentVeh(requireActivity()).lastDateExist = true
        FactoryVehicle.getCurrentVeh(requireActivity()).update()
        AddData.doAction(requireActivity(), 0, 20)
        // Lets the calling fragment redisplay the new mileage.
        if (targetFragment != null) {
            targetFragment!!.onResume()
        }
        val imm = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // The dialog requested a visible soft keyboard, so it is hidden before dismissing.
        imm.hideSoftInputFromWindow(etMileage.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        dismiss()
    }

}
