/*
 * Binds one category's fields to an edit form and writes each user edit straight back into the
 * same ItemCategory object, flagging it through setChanged or setChangedWithCalc. onCreateView
 * loads the item, fills the widgets from it and only then attaches the listeners, so the initial
 * values do not trigger writes. The radio buttons are further guarded by the inherited manual
 * flag, which is switched on only at the end. Colour is picked in DialogColorSelect, which reports
 * back through selectItem because this fragment is passed to it as the listener, and updateColor
 * then repaints the swatch.
 */
package kb2.soft.carexpenses.obj.category

import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import java.util.Locale
import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.common.AppConst
import kb2.soft.carexpenses.common.AppSett
import kb2.soft.carexpenses.dialog.DialogColorSelect
import kb2.soft.carexpenses.fragments_tab.FragmentSingle
import kb2.soft.carexpenses.interfaces.SelectionListener
import kb2.soft.carexpenses.tool.UtilString

class FragmentCategory : FragmentSingle(), SelectionListener {
    /**
     * The item returned by FactoryCategory; every listener below edits this one object in place.
     */
    private lateinit var category: ItemCategory
    /**
     * Colour swatch that is both the click target for the colour dialog and the view whose
     * background gets tinted.
     */
    private lateinit var llCatColor: LinearLayout
    private lateinit var dialogColorSelect: DialogColorSelect

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_add_category, container, false)
        category = FactoryCategory.getItem(requireContext())
        AppSett.readPreference(requireContext())
        llCatColor = rootView.findViewById(R.id.llCatColor)

        val etName: EditText = rootView.findViewById(R.id.etCatName)
        val etComment:EditText = rootView.findViewById(R.id.etCatComment)
        val chbStatIncluded:CheckBox = rootView.findViewById(R.id.chbCatStatIncluded)
        val chbFuelIncludes:CheckBox = rootView.findViewById(R.id.chbCatFuelIncludes)
        val tvProfitNote:TextView = rootView.findViewById(R.id.tvCatProfitNote)
        val tvExpenseType:TextView = rootView.findViewById(R.id.tvExpenseType)
        val rbExpenseType0: RadioButton = rootView.findViewById(R.id.rbExpenseType0)
        val rbExpenseType1: RadioButton = rootView.findViewById(R.id.rbExpenseType1)

        etName.setText(category.title)
        etComment.setText(category.subTitle)
        // A fuel category (fuelIncludes 1) gets this box disabled, shown checked and hidden; it is
        // filled before its listener is attached at the statIncluded listener, so a stored
        // statIncluded of 0 is not overwritten.
        chbStatIncluded.isEnabled = category.fuelIncludes == 0
        chbStatIncluded.isChecked = category.statIncluded == 1 || category.fuelIncludes == 1
        chbStatIncluded.visibility = if (chbStatIncluded.isEnabled) View.VISIBLE else View.GONE

        chbFuelIncludes.isChecked = category.fuelIncludes == 1
        // The fuel box is visible only for a category already marked as fuel, and the visibility
        // of both boxes is decided once here, not when the boxes are later toggled.
        chbFuelIncludes.visibility = if (chbFuelIncludes.isChecked) View.VISIBLE else View.GONE

        // Builds a label of the form "title - note", with the note lowercased in the device
        // locale.
        tvProfitNote.text = getText(R.string.pat_exp_type_title).toString() + " - " +getText(R.string.cat_profit_note).toString().lowercase(Locale.getDefault())
        tvExpenseType.text = getText(R.string.pat_exp_type_title).toString() + " (" + getText(R.string.default_text) + ")"

        // The fragment passes itself, so the chosen colour arrives in selectItem.
        dialogColorSelect = DialogColorSelect.newInstance(this)
        llCatColor.setOnClickListener {
            dialogColorSelect.show(requireFragmentManager(), "dlg_color_select")
        }

        etName.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Runs on every keystroke; the title is written only when the parsed text differs,
                // so setting identical text records no change.
                val textParsed = UtilString.parseString(s.toString(), resources.getString(R.string.category_name_0))
                // The comparison respects case, so an edit that only changes letter case is
                // stored in the title.
                if (category.title != textParsed) {
                    category.setChangedWithCalc()
                    category.title = textParsed
                }
            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(arg0: Editable) {}
        })

        etComment.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // A comment edit calls setChanged, not setChangedWithCalc as the name and the
                // other fields do.
                val textParsed = UtilString.parseString(s.toString())
                if (category.subTitle != textParsed) {
                    category.setChanged()
                    category.subTitle = textParsed
                }
            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(arg0: Editable) {}
        })

        chbStatIncluded.setOnCheckedChangeListener { _, isChecked ->
            val isCheckedInt = if (isChecked) 1 else 0
            // The flags are stored as 0 or 1 ints, so the boolean is converted first and only a
            // real difference is written.
            if (category.statIncluded != isCheckedInt) {
                category.setChangedWithCalc()
                category.statIncluded = isCheckedInt
            }
        }

        chbFuelIncludes.setOnCheckedChangeListener { _, isChecked ->
            val isCheckedInt = if (isChecked) 1 else 0
            if (category.fuelIncludes != isCheckedInt ) {
                category.setChangedWithCalc()
                category.fuelIncludes = isCheckedInt
            }
        }

        // the first radio button stands for expense type 1 (spending), the second for 0 (income)
        rbExpenseType0.setOnCheckedChangeListener { _, isChecked ->
            val isCheckedInt = if (isChecked) 1 else 0
            // Switching the type fires both radio listeners. Moving from 1 to 0, this one maps the
            // uncheck to 0 and writes it, and the rb1 listener then sees 0 and does nothing.
            if (category.expenseType != isCheckedInt  && manual) {
                category.setChangedWithCalc()
                category.expenseType = isCheckedInt
            }
        }
        rbExpenseType1.setOnCheckedChangeListener { _, isChecked ->
            val isCheckedInt = if (isChecked) 0 else 1
            // Here the mapping is inverted: checked gives 0, unchecked gives 1. Checking this
            // button yields 0 here and also 0 from the other listener (unchecked gives 0), so both
            // agree on the new type whichever fires first.
            if (category.expenseType != isCheckedInt  && manual) {
                category.setChangedWithCalc()
                category.expenseType = isCheckedInt
            }
        }

        // Any positive type shows the first button; a stored 2 is displayed like 1, and toggling
        // away and back stores 1. These assignments fire the radio listeners, which write only if
        // manual is already true.
        rbExpenseType0.isChecked = category.expenseType > 0
        rbExpenseType1.isChecked = category.expenseType == 0

        updateColor()
        // From here on the radio listeners accept changes, so later clicks reach expenseType.
        manual = true

        return rootView
    }

    private fun updateColor () {
        @Suppress("DEPRECATION")
        val drawable: Drawable? = resources.getDrawable(R.drawable.round_layout)
        if (drawable != null) {
            // colorCode is an index into AppConst.colorList, the same position the dialog reports
            // to selectItem; SRC_ATOP tints the drawable's drawn area with that colour and leaves
            // transparent pixels clear.
            drawable.setColorFilter(AppConst.colorList[category.colorCode], PorterDuff.Mode.SRC_ATOP)
            llCatColor.background = drawable
        }
    }

    override fun selectItem(position: Int) {
        // Choosing the current colour again changes nothing and does not flag the item.
        if(category.colorCode != position){
            category.colorCode = position
            category.setChangedWithCalc()
            updateColor()
        }
    }

    override fun selectItemWithModulator(position: Int, modulator: Int) {
    }
}
