/*
 * Shows the form for entering or changing one fuel type and writes each user edit straight into
 * the shared item from FactoryFuelType.getItem. Because of that, the factory's task must be set
 * before the view is created. Two text fields hold the name and the parse text, and two radio
 * buttons pick tank one or two. Each listener marks the item changed only when the new value
 * differs from the stored one. The listeners are attached before the fields are filled from the
 * item, so the initial fill passes through them too.
 */
package kb2.soft.carexpenses.obj.fueltype

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RadioButton

import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.common.AppSett
import kb2.soft.carexpenses.common.fuel.TankFuelType
import kb2.soft.carexpenses.fragments_tab.FragmentSingle
import kb2.soft.carexpenses.tool.UtilString

class FragmentFuelType : FragmentSingle() {
    private lateinit var etFuelTypeName: EditText
    private lateinit var etFuelTypeParse: EditText
    /**
     * Not private, and assigned only in onCreateView; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var fuelType: ItemFuelType

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_add_fueltype, container, false)

        // Returns the factory's cached draft, so rebuilding the view shows unsaved edits rather
        // than reloading the row.
        fuelType = FactoryFuelType.getItem(requireActivity())
        
        AppSett.readPreference(requireActivity())

        etFuelTypeName = v.findViewById<View>(R.id.etFuelTypeName) as EditText
        etFuelTypeParse = v.findViewById<View>(R.id.etFuelTypeParse) as EditText
        val tankNumb0 = v.findViewById<View>(R.id.rbTank_1) as RadioButton
        val tankNumb1 = v.findViewById<View>(R.id.rbTank_2) as RadioButton

        etFuelTypeName.addTextChangedListener(object : TextWatcher {

            override fun beforeTextChanged (s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged (s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(arg0: Editable) {
                // The field's text goes through parseStringHidingNewLine with an empty
                // replacement, and the stored title is compared with that result, not with the raw
                // text.
                val newValue = UtilString.parseStringHidingNewLine(etFuelTypeName.text.toString(), "")
                // The comparison is exact, so an edit that only changes letter case is
                // recorded.
                if (fuelType.title != newValue) {
                    fuelType.setChanged()
                    fuelType.title = newValue
                }
            }
        })

        etFuelTypeParse.addTextChangedListener(object : TextWatcher {

            override fun beforeTextChanged (s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged (s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(arg0: Editable) {
                val newValue = UtilString.parseStringHidingNewLine(etFuelTypeParse.text.toString(), "")
                if (fuelType.subTitle != newValue) {
                    fuelType.setChanged()
                    fuelType.subTitle = newValue
                }
            }
        })
        
        // An unchecked first button means the second tank, so in a switch where both buttons fire,
        // both listeners compute the same value. Whichever runs first stores it, the other sees no
        // difference, and setChangedWithCalc runs once.
        tankNumb0.setOnCheckedChangeListener { _, isChecked ->
            val newValue = if (isChecked) TankFuelType.FIRST else TankFuelType.SECOND
            if (fuelType.tankNumb != newValue) {
                fuelType.setChangedWithCalc()
                fuelType.tankNumb = newValue
            }
        }

        tankNumb1.setOnCheckedChangeListener { _, isChecked ->
            val newValue = if (!isChecked) TankFuelType.FIRST else TankFuelType.SECOND
            if (fuelType.tankNumb != newValue) {
                fuelType.setChangedWithCalc()
                fuelType.tankNumb = newValue
            }
        }

        // Filling the fields runs the watchers and radio listeners attached above; they mark a
        // change only if the value they derive differs from what the item already holds.
        etFuelTypeName.setText(fuelType.title)
        etFuelTypeParse.setText(fuelType.subTitle)
        tankNumb0.isChecked = fuelType.tankNumb == TankFuelType.FIRST
        tankNumb1.isChecked = fuelType.tankNumb == TankFuelType.SECOND

        return v
    }
}
