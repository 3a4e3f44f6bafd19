/*
 * Builds the editing screen for one money type. It obtains the item from FactoryMoneyType,
 * attaches a watcher to each of the four text fields and a listener to the order spinner, then
 * fills the widgets from the item. Each watcher writes its parsed value back into the shared
 * moneyType. It calls setChanged only when the value differs, so the item records whether anything
 * was edited. The listeners are attached before the setText calls at the end, so filling the
 * fields runs each watcher once with the stored value. That value normally matches and leaves the
 * item unchanged.
 */
package kb2.soft.carexpenses.obj.moneytype

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView

import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.common.AppSett
import kb2.soft.carexpenses.custom.CustomSpinnerAdapter
import kb2.soft.carexpenses.fragments_tab.FragmentSingle
import kb2.soft.carexpenses.tool.UtilString

class FragmentMoneyType : FragmentSingle() {

    /**
     * Not private and assigned only in onCreateView, so reading it before the view is created
     * throws UninitializedPropertyAccessException.
     */
    lateinit var moneyType: ItemMoneyType
    private lateinit var etMoneyTypeName: EditText
    private lateinit var etMoneyTypeUnit: EditText
    private lateinit var etMoneyTypeEqual: EditText
    private lateinit var etMoneyTypeEqualOrig: EditText
    private lateinit var tvMoneyTypeEqualUnit: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_add_moneytype, container, false)
        moneyType = FactoryMoneyType.getItem(requireActivity())
        // Runs before the widgets are filled, because the last label reads AppSett.unitCurrency.
        AppSett.readPreference(requireActivity())

        etMoneyTypeName = view.findViewById(R.id.etMoneyTypeName)
        etMoneyTypeUnit = view.findViewById(R.id.etMoneyTypeUnit)
        etMoneyTypeEqual = view.findViewById(R.id.etMoneyTypeEqual)
        etMoneyTypeEqualOrig = view.findViewById(R.id.etMoneyTypeEqualOrig)
        tvMoneyTypeEqualUnit = view.findViewById(R.id.tvMoneyTypeEqualUnit)
        // Kept local because it is set once below and no watcher updates it.
        val tvMoneyTypeEqualOrigUnit: TextView = view.findViewById(R.id.tvMoneyTypeEqualOrigUnit)

        etMoneyTypeName.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(editable: Editable) {
                var str = etMoneyTypeName.text.toString()
                // Both the name and unit watchers pass the default currency string from resources
                // as the second argument here, so the comparison below sees the processed text,
                // not the raw field.
                str = UtilString.parseStringHidingNewLine(str, resources.getString(R.string.veh_currency_def))
                // The comparison is case-sensitive, so changing only letter case also updates the
                // title and marks the item changed.
                if (!moneyType.title.equals(str)) {
                    moneyType.setChanged()
                    moneyType.title = str
                }
            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })

        etMoneyTypeUnit.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(editable: Editable) {
                var str = etMoneyTypeUnit.text.toString()
                str = UtilString.parseStringHidingNewLine(str, resources.getString(R.string.veh_currency_def))
                // avatarString is the getter that ItemMoneyType backs with unit, so this compares
                // against the stored unit before overwriting it.
                if (!moneyType.avatarString.equals(str)) {
                    moneyType.setChanged()
                    moneyType.unit = str
                }
                // Runs on every edit, even when the unit is unchanged, so the equivalence label
                // always tracks the field, with a leading space.
                tvMoneyTypeEqualUnit.text = " " + moneyType.avatarString + " = "
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })

        etMoneyTypeEqual.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(editable: Editable) {
                // Equality is an exact float comparison, so an edit that parses to the stored
                // value, such as retyping the same number, does not mark the item changed.
                val value = UtilString.parseFloat(etMoneyTypeEqual.text.toString(), 1.0f)
                if (moneyType.equivalent == value) return
                moneyType.setChanged()
                moneyType.equivalent = value
            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })

        etMoneyTypeEqualOrig.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(editable: Editable) {
                // Same pattern as the field above, but for equivalentOriginal, whose label shows
                // AppSett.unitCurrency.
                val value = UtilString.parseFloat(etMoneyTypeEqualOrig.text.toString(), 1.0f)
                if (moneyType.equivalentOriginal == value) return
                moneyType.setChanged()
                moneyType.equivalentOriginal = value
            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })

        val spMoneyTypeCurrencyOrder = view.findViewById<Spinner>(R.id.spMoneyTypeCurrencyOrder)
        val currencyVar = resources.getStringArray(R.array.veh_currency_order_array)
        spMoneyTypeCurrencyOrder.setAdapter(CustomSpinnerAdapter(requireActivity(), currencyVar.toList()))
        // The selection is set before the listener exists, but the spinner can still report its
        // first selection later. The inequality check in onItemSelected keeps that from marking
        // the item changed.
        spMoneyTypeCurrencyOrder.setSelection(moneyType.order)

        spMoneyTypeCurrencyOrder.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The position index is stored as is; ItemMoneyType.subTitle reads 0 as unit
                // before the amount and 1 as unit after.
                if (moneyType.order != position) {
                    moneyType.order = position
                    moneyType.setChanged()
                }
            }
            override fun onNothingSelected(adapterView: AdapterView<*>?) {}
        }

        // These calls fire the watchers above. For example, an equivalent of 1.0f is written as
        // "1.0" and parsed back, which normally matches and leaves the item unchanged.
        etMoneyTypeName.setText(moneyType.title)
        etMoneyTypeUnit.setText(moneyType.avatarString)
        etMoneyTypeEqual.setText(moneyType.equivalent.toString())
        etMoneyTypeEqualOrig.setText(moneyType.equivalentOriginal.toString())
        // Overwrites the label that the unit watcher has just set, this time without the leading
        // space.
        tvMoneyTypeEqualUnit.text = moneyType.avatarString + " = "
        tvMoneyTypeEqualOrigUnit.text = " " + AppSett.unitCurrency

        return view
    }
}
