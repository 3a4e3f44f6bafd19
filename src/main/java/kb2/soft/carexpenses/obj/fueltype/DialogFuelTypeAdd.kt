/*
 * Shows a popup without a title for adding a fuel type. The name field and the tank radio buttons
 * write straight into the item taken from FactoryFuelType, and Save persists it. After saving, the
 * new id goes to the optional callback, the factory's list is requeried and successAdded is set.
 * Cancelling reports through the same callback. getInstance attaches the callback, and the
 * isInitialized checks let the dialog run without one.
 */
package kb2.soft.carexpenses.obj.fueltype

import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import android.widget.RadioButton
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.common.fuel.TankFuelType

class DialogFuelTypeAdd : DialogFragment(), View.OnClickListener {

    interface FuelTypeAddingInterface {
        fun addingFuelTypePerformedForId(id: Int)

        fun addingFuelTypeCanceled()
    }

    private lateinit var fuelType: ItemFuelType
    lateinit var fuelTypeAddingInterface: FuelTypeAddingInterface
    var successAdded: Boolean = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Window features must be requested before content is added, which is why this happens in
        // onCreateView.
        dialog!!.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        // The factory's current item is edited in place, not a copy made here.
        fuelType = FactoryFuelType.getItem(activity!!)

        val v = inflater.inflate(R.layout.popup_fuel_type_add, null)

        val etName = v.findViewById<EditText>(R.id.etName)
        val rbTank_1 = v.findViewById<RadioButton>(R.id.rbTank_1)
        val rbTank_2 = v.findViewById<RadioButton>(R.id.rbTank_2)

        etName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Leading and trailing characters up to space are dropped, so "  Diesel " becomes
                // "Diesel".
                fuelType.title = s.toString().trim { it <= ' ' }
            }

            override fun afterTextChanged(s: Editable) {

            }
        })
        // Each button also writes the other tank when it is unchecked, so both events of a switch
        // leave the same value.
        rbTank_1.setOnCheckedChangeListener { _, isChecked -> fuelType.tankNumb = if (isChecked) TankFuelType.FIRST else TankFuelType.SECOND }
        rbTank_2.setOnCheckedChangeListener { _, isChecked -> fuelType.apply { tankNumb = if (isChecked) TankFuelType.SECOND else TankFuelType.FIRST } }

        v.findViewById<View>(R.id.btnSave).setOnClickListener(this)
        return v
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btnSave -> {
                fuelType.add()
                // The id is read after generateLastId, so the callback receives the value set
                // there.
                fuelType.generateLastId()
                if (::fuelTypeAddingInterface.isInitialized) fuelTypeAddingInterface.addingFuelTypePerformedForId(fuelType.id)
                Toast.makeText(activity, resources.getText(R.string.added), Toast.LENGTH_LONG).show()

                FactoryFuelType.requeryFuelTypeList(activity!!)
                successAdded = true
            }
        }
        // Runs after any click handled here, so Save always closes the dialog.
        dismiss()
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        // onCancel fires for back or outside touches but not for dismiss(), so a saved item never
        // also reports a cancel.
        if (::fuelTypeAddingInterface.isInitialized) fuelTypeAddingInterface.addingFuelTypeCanceled()
    }

    companion object {

        fun getInstance(fuelTypeAddingInterface: FuelTypeAddingInterface): DialogFuelTypeAdd {
            return DialogFuelTypeAdd().apply { this.fuelTypeAddingInterface = fuelTypeAddingInterface }
        }
    }
}
