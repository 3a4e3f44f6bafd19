/*
 * Lets the user enter a vehicle's default and fitted tire sizes, compares their outer diameters
 * and hands the ratio back as a mileage coefficient. getInstance stores the vehicle and a
 * callback. onCreateView fills six fields from the vehicle and attaches a watcher to each, which
 * writes the parsed number back into the vehicle, calls setChanged on it and recomputes through
 * calcTire. The button recomputes once more, passes the coefficient to the callback and closes the
 * dialog, and dismissal hides the keyboard. calcTire reads the view fields, so it must only run
 * after onCreateView has assigned them.
 */
package kb2.soft.carexpenses.dialog

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.obj.vehicle.ItemVehicle
import kb2.soft.carexpenses.tool.UtilString

/**
 * Registers itself as the click listener, and onClick acts only on the calculate button's id.
 */
class DialogTireCalc : DialogFragment(), View.OnClickListener {

    /**
     * Receives the coefficient only when the calculate button is pressed, not on every edit.
     */
    interface TireCoefficientSettingInterface {
        fun onCofficientSetted(coef: Float)
    }

    private lateinit var tireCoefficientSettingInterface: TireCoefficientSettingInterface
    private lateinit var vehicle: ItemVehicle
    private lateinit var btnTireCalc: Button
    private lateinit var tvTireDefault: TextView
    private lateinit var tvTireUsed: TextView
    /**
     * Holds the last value from calcTire, and starts at 1.0 until calcTire first runs.
     */
    private var mileageCoef: Float = 1.0f

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The system rebuilds a shown dialog without its vehicle and callback (after a rotation), so
        // that copy closes.
        if (!::vehicle.isInitialized) dismiss()
    }

    public override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The no-title feature has to be requested before the dialog's content is set, which is
        // why this comes first.
        dialog!!.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        val v: View = inflater.inflate(R.layout.popup_tire_calc, null)
        btnTireCalc = v.findViewById<View>(R.id.btnTireCalc) as Button
        btnTireCalc.setOnClickListener(this)
        tvTireDefault = v.findViewById<View>(R.id.tvTireDefault) as TextView
        tvTireUsed = v.findViewById<View>(R.id.tvTireUsed) as TextView

        val etTireWDef = v.findViewById<View>(R.id.etTireWidthDefault) as EditText
        val etTireHDef = v.findViewById<View>(R.id.etTireHeightDefault) as EditText
        val etTireRDef = v.findViewById<View>(R.id.etTireDiskDefault) as EditText
        val etTireWSet = v.findViewById<View>(R.id.etTireWidthUsed) as EditText
        val etTireHSet = v.findViewById<View>(R.id.etTireHeightUsed) as EditText
        val etTireRSet = v.findViewById<View>(R.id.etTireDiskUsed) as EditText

        // The texts are set before any watcher is attached, so filling the form does not mark the
        // vehicle changed.
        etTireWDef.setText(vehicle.tireWDef.toString())
        etTireHDef.setText(vehicle.tireHDef.toString())
        etTireRDef.setText(vehicle.tireRDef.toString())
        etTireWSet.setText(vehicle.tireWSet.toString())
        etTireHSet.setText(vehicle.tireHSet.toString())
        etTireRSet.setText(vehicle.tireRSet.toString())

        // Runs once so both labels and the button show a coefficient before the user edits
        // anything.
        calcTire()

        etTireWDef.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // 185, 55 and 15 are passed as parseInt's second argument in the width, height and
                // rim watchers, matching the 185/55 R15 example in calcTire.
                val t = UtilString.parseInt(s.toString(), 185)
                // The comparison skips setChanged and the recompute when the parsed number is the
                // same as the stored one, for example when "185" is retyped.
                if (vehicle.tireWDef != t) {
                    vehicle.setChanged()
                    vehicle.tireWDef = t
                    calcTire()
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun afterTextChanged(arg0: Editable) {}
        })

        etTireHDef.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val t = UtilString.parseInt(s.toString(), 55)
                if (vehicle.tireHDef != t) {
                    vehicle.setChanged()
                    vehicle.tireHDef = t
                    calcTire()
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun afterTextChanged(arg0: Editable) {}
        })

        etTireRDef.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val t = UtilString.parseInt(s.toString(), 15)
                if (vehicle.tireRDef != t) {
                    vehicle.setChanged()
                    vehicle.tireRDef = t
                    calcTire()
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun afterTextChanged(arg0: Editable) {}
        })

        etTireWSet.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val t = UtilString.parseInt(s.toString(), 185)
                if (vehicle.tireWSet != t) {
                    vehicle.setChanged()
                    vehicle.tireWSet = t
                    calcTire()
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun afterTextChanged(arg0: Editable) {}
        })

        etTireHSet.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val t = UtilString.parseInt(s.toString(), 55)
                if (vehicle.tireHSet != t) {
                    vehicle.setChanged()
                    vehicle.tireHSet = t
                    calcTire()
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun afterTextChanged(arg0: Editable) {}
        })

        etTireRSet.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val t = UtilString.parseInt(s.toString(), 15)
                if (vehicle.tireRSet != t) {
                    vehicle.setChanged()
                    vehicle.tireRSet = t
                    calcTire()
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun afterTextChanged(arg0: Editable) {}
        })

        return v
    }

    /**
     * Diameter in mm. Width, height and rim are Int; the sidewall term is divided as a Double. For
     * 185/55 R15: 15*25.4 + 20350/100.0 = 381 + 203.5 = 584.5.
     */
    private fun calcTire() {
        // Outer tire diameter in mm: rim (inches) plus two sidewalls (width * profile %)
        val default = vehicle.tireRDef * 25.4 + 2 * vehicle.tireWDef * vehicle.tireHDef / 100.0
        // Here 195/65 R15 gives 381 + 25350/100.0 = 634.5.
        val set = vehicle.tireRSet * 25.4 + 2 * vehicle.tireWSet * vehicle.tireHSet / 100.0
        // Ratio truncated to three decimals
        val mc: Int = (set.div(default.let { if (it > 0.0) it.toFloat() else 1.0f }) * 1000).toInt()
        // With 634.5 over 584.5 the ratio is about 1.0855, so mc is 1085 and the coefficient is
        // 1.085. If the default diameter is not positive the divisor becomes 1, so the coefficient
        // equals the fitted diameter in mm.
        mileageCoef = mc / 1000.0f
        tvTireDefault.text = vehicle.tireWDef.toString() + " / " + vehicle.tireHDef + " R " + vehicle.tireRDef
        tvTireUsed.text = vehicle.tireWSet.toString() + " / " + vehicle.tireHSet + " R " + vehicle.tireRSet

        // The button label doubles as the live result, so it changes with every accepted edit.
        btnTireCalc.text = resources.getString(R.string.veh_mil_coef_title) + " = " + mileageCoef
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btnTireCalc -> {
                // Recomputes from the vehicle's current sizes so the callback gets the value
                // matching the fields.
                calcTire()
                tireCoefficientSettingInterface.onCofficientSetted(mileageCoef)
                dismiss()
            }
            else -> {}
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Runs on every dismissal, including the one in onCreate and the one after the button is
        // pressed.
        hideSoftKeyboard()
    }

    private fun hideSoftKeyboard() {
        val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // The hide request is sent only when the input method manager reports itself active.
        if (imm.isActive) {
            imm.hideSoftInputFromWindow(view?.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }

    companion object {
        /**
         * This is the only place vehicle and the callback are set. Both are lateinit and read in
         * onCreateView, so an instance made any other way closes in onCreate.
         */
        fun getInstance(vehicle: ItemVehicle, settingInterface: TireCoefficientSettingInterface): DialogTireCalc {
            // Both fields are assigned before the fragment is shown, so onCreate sees vehicle as
            // initialized and keeps the dialog open.
            return DialogTireCalc().apply {
                this.vehicle = vehicle
                this.tireCoefficientSettingInterface = settingInterface
            }
        }
    }
}
