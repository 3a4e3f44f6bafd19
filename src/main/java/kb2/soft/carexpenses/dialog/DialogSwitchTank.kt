/*
 * Records a tank switch as a waypoint refill entry for the current vehicle. onCreateView builds
 * three tinted tank tiles, a mileage field and a date field, prefilled with the vehicle's last
 * mileage and today's date. A text watcher keeps `mileage` in step with the field, and the date
 * picker callback replaces `date`. Tapping any tile or icon in onClick stores the chosen tank
 * pair, saves an ItemRefill built from `date` and `mileage`, runs AddData.doAction, calls the
 * target fragment's onResume and closes the dialog. While AddData.needRecalcExp is set, a
 * broadcast receiver refreshes the mileage hint until onPause unregisters it.
 */
package kb2.soft.carexpenses.dialog

import android.annotation.SuppressLint
import android.app.DatePickerDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment

import com.google.android.material.textfield.TextInputLayout

import java.util.Calendar

import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.common.AddData
import kb2.soft.carexpenses.common.AppSett
import kb2.soft.carexpenses.common.fuel.RefillMark
import kb2.soft.carexpenses.common.fuel.TankNumber
import kb2.soft.carexpenses.common.fuel.TankUsed
import kb2.soft.carexpenses.obj.refill.ItemRefill
import kb2.soft.carexpenses.obj.vehicle.FactoryVehicle
import kb2.soft.carexpenses.tool.UtilCalendar
import kb2.soft.carexpenses.tool.UtilFormat
import kb2.soft.carexpenses.tool.UtilString

class DialogSwitchTank : DialogFragment(), View.OnClickListener {
    /**
     * Both start as BOTH; newInstance sets only usedTank, and onClick overwrites both before
     * anything is saved.
     */
    var usedTank = TankUsed.BOTH
    var currentTank = TankNumber.BOTH

    private lateinit var etMileage: EditText
    private lateinit var tilMileage: TextInputLayout
    /**
     * Kept in step by the watcher in afterTextChanged, with 0 passed to parseInt as the fallback
     * value. Because the watcher is attached before the field is prefilled, it already holds the
     * prefilled mileage before the user types.
     */
    private var mileage = 0
    private lateinit var date: Calendar
    private lateinit var etDate: EditText
    private lateinit var dialogDatePicker: DialogFragment

    /**
     * Ensures the receiver is registered at most once and unregistered only when it was
     * registered.
     */
    private var brRegistered = false
    private lateinit var br: BroadcastReceiver

    /**
     * Replaces the shared `date` with the picked day and echoes it in the field, so a later tap in
     * onClick saves the chosen date.
     */
    private val myCallBack =
        DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
            date = UtilCalendar.setDate(dayOfMonth, month, year)
            etDate.setText(UtilString.formatDate(date, AppSett.dateFormat, AppSett.dateSeparator))
        }

    companion object {
        /**
         * Only usedTank is carried over; currentTank stays BOTH until a tile is tapped.
         */
        fun newInstance(usedTank: TankUsed): DialogSwitchTank {
            val f = DialogSwitchTank()
            f.usedTank = usedTank
            return f
        }
    }

    @SuppressLint("InflateParams")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The title feature is requested before the view is returned, since window features must
        // be requested before content is added.
        dialog!!.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        val v = inflater.inflate(R.layout.popup_switch_tank, null)

        val ivFirst = v.findViewById<ImageView>(R.id.ivFirst)
        val ivSecond = v.findViewById<ImageView>(R.id.ivSecond)
        val ivBoth = v.findViewById<ImageView>(R.id.ivBoth)

        var flFirst = v.findViewById<FrameLayout>(R.id.flFirst)
        var flSecond = v.findViewById<FrameLayout>(R.id.flSecond)
        var flBoth = v.findViewById<FrameLayout>(R.id.flBoth)

        // Each tile loads the same square shape and tints it with its own fuel colour; SRC_ATOP
        // keeps the shape's outline and alpha.
        val shape0: Drawable? = resources.getDrawable(R.drawable.square_layout)
        if (shape0 != null) {
            shape0.setColorFilter(resources.getColor(R.color.color_fuel_0), PorterDuff.Mode.SRC_ATOP)
            flFirst.background = shape0
        }
        val shape1: Drawable? = resources.getDrawable(R.drawable.square_layout)
        if (shape1 != null) {
            shape1.setColorFilter(resources.getColor(R.color.color_fuel_1), PorterDuff.Mode.SRC_ATOP)
            flSecond.background = shape1
        }
        val shape2: Drawable? = resources.getDrawable(R.drawable.square_layout)
        if (shape2 != null) {
            shape2.setColorFilter(resources.getColor(R.color.color_fuel_2), PorterDuff.Mode.SRC_ATOP)
            flBoth.background = shape2
        }

        // Each frame and its icon go to the same onClick, which maps either id to the same tank.
        flFirst.setOnClickListener(this)
        flSecond.setOnClickListener(this)
        flBoth.setOnClickListener(this)

        ivFirst.setOnClickListener(this)
        ivSecond.setOnClickListener(this)
        ivBoth.setOnClickListener(this)

        etMileage = v.findViewById(R.id.etMileage)
        etDate = v.findViewById(R.id.etDate)
        tilMileage = v.findViewById(R.id.tilMileage)

        etMileage.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) = Unit

            override fun onTextChanged(
                s: CharSequence,
                start: Int,
                before: Int,
                count: Int
            ) = Unit

            override fun afterTextChanged(arg0: Editable) {
                mileage =
                    UtilString.parseInt(etMileage.text.toString(), 0)
            }
        })

        v.findViewById<View>(R.id.llDate).setOnClickListener {
            // The picker opens at today's date, not at the currently chosen `date`.
            dialogDatePicker = DatePickerFragment
                .newInstance(Calendar.getInstance(), myCallBack)
            dialogDatePicker.show(requireFragmentManager(), "datePicker")
        }

        // Without a pick, the entry is saved with today's date.
        date = Calendar.getInstance()
        etDate.setText(UtilString.formatDate(date, AppSett.dateFormat, AppSett.dateSeparator))

        val mileageLast =
            FactoryVehicle.getCurrentVeh(requireActivity()).getMileageEntered(
                FactoryVehicle.getCurrentVeh(requireActivity()).mileageLast,
                FactoryVehicle.getCurrentVeh(requireActivity()).dateLast
            )

        // The hint uses the larger of the vehicle's last mileage and the last mileage from the
        // combined-tank fuel stats. For example, vehicle 12000 and stats 12500 give a hint of
        // 12500.
        var mileageLastExp = FactoryVehicle.getCurrentVeh(requireActivity()).getMileageEntered(
            AddData.calcFuel[TankNumber.BOTH.value].stat.lastMileage,
            AddData.calcFuel[TankNumber.BOTH.value].stat.dateLast
        )

        if (mileageLastExp < mileageLast)
            mileageLastExp = mileageLast

        // field shows the vehicle mileage, hint shows the highest known mileage
        etMileage.setText(mileageLast.toString())
        tilMileage.hint = UtilFormat.getWithMileageUnit(mileageLastExp)

        // Registered only while a recalculation is pending; each broadcast replaces the hint
        // through updateMileageView.
        if (!brRegistered && AddData.needRecalcExp) {
            br = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    updateMileageView()
                }
            }
            val intFil = IntentFilter("kb2.soft.carexpenses.service_back_broadcast_exp")
            requireActivity().registerReceiver(br, intFil, Context.RECEIVER_EXPORTED)
            brRegistered = true
        }

        dialog!!.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)

        return v
    }

    /**
     * Unregisters here so the receiver does not outlive the visible dialog.
     */
    override fun onPause() {
        super.onPause()
        if (brRegistered) {
            requireActivity().unregisterReceiver(br)
            brRegistered = false
        }
    }

    /**
     * Shows only the fuel-stat mileage as "value+ unit". Unlike onCreateView, it does not compare
     * this against the vehicle's own last mileage.
     */
    private fun updateMileageView() {
        val mileageLast =
            FactoryVehicle.getCurrentVeh(requireActivity()).getMileageEntered(
                AddData.calcFuel[TankNumber.BOTH.value].stat.lastMileage,
                AddData.calcFuel[TankNumber.BOTH.value].stat.dateLast
            )
        tilMileage.hint =
            UtilFormat.getAsMileage(mileageLast) + "+ " + AppSett.unitMileage
    }

    /**
     * Any tile tap both picks the tank and saves at once; there is no separate confirm step.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.flFirst, R.id.ivFirst -> {
                usedTank = TankUsed.FIRST
                currentTank = TankNumber.FIRST
            }
            R.id.flSecond, R.id.ivSecond -> {
                usedTank = TankUsed.SECOND
                currentTank = TankNumber.SECOND
            }
            R.id.flBoth, R.id.ivBoth -> {
                usedTank = TankUsed.BOTH
                currentTank = TankNumber.BOTH
            }
        }

        // The mileage typed for display is converted through getMileageToSave together with the
        // chosen date before it is stored.
        val i = ItemRefill(requireContext())
        i.dateCalendar = date
        i.mileage = FactoryVehicle.getCurrentVeh(requireActivity()).getMileageToSave(
            mileage, UtilCalendar.getDate(date)
        )

        // Marks the entry as a waypoint rather than a fill-up.
        i.mark = RefillMark.WAYPOINT_DM
        i.usedTank = usedTank
        i.currentTank = currentTank

        i.add()

        AddData.doAction(requireActivity(), 0, 20)

        // Called directly so the target fragment, if one is set, runs its resume logic after the
        // new entry exists.
        targetFragment?.onResume()

        (requireActivity().getSystemService(
            Context.INPUT_METHOD_SERVICE
        ) as InputMethodManager)
            .hideSoftInputFromWindow(
                etMileage.windowToken,
                InputMethodManager.HIDE_NOT_ALWAYS
            )
        // The keyboard shown by SOFT_INPUT_STATE_VISIBLE is hidden first, using the mileage
        // field's window token, so it does not stay open after dismissal.
        dismiss()
    }
}
