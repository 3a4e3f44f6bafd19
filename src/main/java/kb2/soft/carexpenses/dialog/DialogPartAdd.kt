/*
 * Builds a dialog that edits one part entry of the current expense: picking an existing part or
 * typing a new part name, in and out counts, part and work costs in a chosen money type, install
 * state and a comment. onCreateView binds the views, loads the vehicle's parts and the money
 * types, and attaches text watchers that write each edit straight into expPart and refresh the
 * total. Cost fields show amounts in the selected money type, and the watchers convert them back
 * with that type's factors before storing. onClick saves or deletes against the expense's part
 * list, recalculates cost, notifies the target fragment and dismisses.
 */
package kb2.soft.carexpenses.dialog

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.google.android.material.textfield.TextInputLayout

import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.common.AppConst
import kb2.soft.carexpenses.common.AppSett
import kb2.soft.carexpenses.custom.CustomSpinnerAdapter
import kb2.soft.carexpenses.obj.expense.FactoryExpense
import kb2.soft.carexpenses.obj.expense.ItemExpense
import kb2.soft.carexpenses.obj.exppart.ItemExpPart
import kb2.soft.carexpenses.obj.moneytype.FactoryMoneyType
import kb2.soft.carexpenses.obj.moneytype.ItemMoneyType
import kb2.soft.carexpenses.obj.part.FactoryPart
import kb2.soft.carexpenses.obj.part.ItemPart
import kb2.soft.carexpenses.obj.vehicle.FactoryVehicle
import kb2.soft.carexpenses.tool.UtilFormat
import kb2.soft.carexpenses.tool.UtilString

import kotlin.math.abs

class DialogPartAdd : DialogFragment(), View.OnClickListener {

    /**
     * Expense being edited, taken from FactoryExpense in onCreateView; its partAddNoEdit flag
     * decides whether saving appends expPart and whether the delete button is shown.
     */
    lateinit var expense: ItemExpense

    private lateinit var llPart: LinearLayout
    private lateinit var llPartName: LinearLayout
    private lateinit var llInstalled: LinearLayout
    private lateinit var spPart: Spinner
    private lateinit var spPartCostWorkUnit: Spinner
    private lateinit var spPartCostPartUnit: Spinner
    private lateinit var tvPartCostTotal: TextView
    private lateinit var tvPartCostWorkUnit: TextView
    private lateinit var tvPartCostPartUnit: TextView
    private lateinit var etPartComment: EditText
    private lateinit var etPartCostPart: EditText
    private lateinit var etPartCostWork: EditText
    private lateinit var etPartCountIn: EditText
    private lateinit var etPartCountOut: EditText
    private lateinit var etPartName: EditText
    private lateinit var ilPartName: TextInputLayout
    private lateinit var rbPartInstalled: RadioButton
    private lateinit var rbPartReinstalled: RadioButton
    private lateinit var rbPartRemoved: RadioButton
    private lateinit var rbPartNotChanged: RadioButton
    private lateinit var ibtnPartList: ImageButton
    private lateinit var ibtnPartAdd: ImageButton
    /**
     * Part entry being edited, read from the arguments under the key that newInstance writes.
     */
    private lateinit var expPart: ItemExpPart
    /**
     * True shows the new-name input instead of the part spinner; it starts true only when no parts
     * were loaded.
     */
    private var createNewPart = false
    /**
     * Blank part that receives the typed name and is stored only when saving in new-part mode.
     */
    private lateinit var part: ItemPart
    /**
     * Index into partList of the part shown in spPart.
     */
    private var partSelected = 0

    lateinit var partList: MutableList<ItemPart>

    /**
     * Money types in spinner order; index 0 is treated as the base type, since a zero selection
     * skips conversion in the cost watchers.
     */
    var moneyTypeList: List<ItemMoneyType>? = null
    /**
     * Index of the money type that the part cost field is currently shown in; the cost watcher
     * reads it, so it must be set before the field text is rewritten.
     */
    private var selectedMoneyTypePart = 0
    private var selectedMoneyTypeWork = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Uses dialog!!, so the fragment must be shown as a dialog; the window feature is
        // requested before any content is attached to the window.
        dialog!!.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        expense = FactoryExpense.getItem(requireActivity())
        expPart = requireArguments().getSerializable("MOVE_IN_PART_KEY") as ItemExpPart

        val view = inflater.inflate(R.layout.popup_part_add, null)
        tvPartCostTotal = view.findViewById(R.id.tvPartCostTotal)
        etPartComment = view.findViewById(R.id.etPartComment)
        etPartCostPart = view.findViewById(R.id.etPartCostPart)
        etPartCostWork = view.findViewById(R.id.etPartCostWork)
        etPartCountIn = view.findViewById(R.id.etPartCountIn)
        etPartCountOut = view.findViewById(R.id.etPartCountOut)
        llInstalled = view.findViewById(R.id.llInstalled)
        rbPartInstalled = view.findViewById(R.id.rbPartInstalled)
        rbPartReinstalled = view.findViewById(R.id.rbPartReinstalled)
        rbPartRemoved = view.findViewById(R.id.rbPartRemoved)
        rbPartNotChanged = view.findViewById(R.id.rbPartNotChanged)
        spPartCostWorkUnit = view.findViewById(R.id.spPartCostWorkUnit)
        spPartCostPartUnit = view.findViewById(R.id.spPartCostPartUnit)
        tvPartCostWorkUnit = view.findViewById(R.id.tvPartCostWorkUnit)
        tvPartCostPartUnit = view.findViewById(R.id.tvPartCostPartUnit)
        ibtnPartAdd = view.findViewById(R.id.ibtnPartAdd)
        ibtnPartList = view.findViewById(R.id.ibtnPartList)
        ilPartName = view.findViewById(R.id.ilPartName)
        etPartName = view.findViewById(R.id.etPartName)
        llPart = view.findViewById(R.id.llPart)
        llPartName = view.findViewById(R.id.llPartName)

        part = ItemPart(requireActivity())

        ibtnPartAdd.setOnClickListener {
            createNewPart = true
            updatePartVisibility()
        }
        ibtnPartList.setOnClickListener {
            createNewPart = false
            updatePartVisibility()
        }

        // Each watcher below copies its field into expPart or part on every edit, so no separate
        // read-back step is needed when saving.
        etPartName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(arg0: Editable) {
                part.title = etPartName.text.toString().trim { it <= ' ' }
            }
        })
        etPartComment.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(arg0: Editable) {
                expPart.comment = etPartComment.text.toString().trim { it <= ' ' }
            }
        })
        etPartCountIn.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(arg0: Editable) {
                // The old counts are read before countIn is updated: while in and out are equal,
                // the new in value is mirrored into the out field. Its setText runs the out
                // watcher at once. Example: both counts are 1 and the user types 2, so both become
                // 2; after the user sets out to 3, the two fields stop following each other.
                val newCountIn = UtilString.parseFloat(etPartCountIn.text.toString())
                val oldCountIn = expPart.countIn
                val oldCountOut = expPart.countOut
                if (oldCountIn == oldCountOut) {
                    etPartCountOut.setText(newCountIn.toString())
                }
                expPart.countIn = newCountIn
                updateTotalCostField()
            }
        })
        etPartCountOut.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(arg0: Editable) {
                expPart.countOut = UtilString.parseFloat(etPartCountOut.text.toString())
                updateTotalCostField()
            }
        })
        etPartCostPart.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(arg0: Editable) {
                // The field shows the amount in the selected money type; for any type but index 0
                // it is scaled by equivalentOriginal / equivalent before being stored. Example:
                // type 1 with equivalent 2 and equivalentOriginal 1, and a field showing 20,
                // stores 10.
                var costPart = UtilString.parseFloat(etPartCostPart.text.toString())
                if (selectedMoneyTypePart > 0) {
                    costPart *= moneyTypeList!![selectedMoneyTypePart].equivalentOriginal
                    costPart /= moneyTypeList!![selectedMoneyTypePart].equivalent
                }
                expPart.costPart = costPart
                updateTotalCostField()
            }
        })
        etPartCostWork.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(arg0: Editable) {
                var costWork = UtilString.parseFloat(etPartCostWork.text.toString())
                if (selectedMoneyTypeWork > 0) {
                    costWork *= moneyTypeList!![selectedMoneyTypeWork].equivalentOriginal
                    costWork /= moneyTypeList!![selectedMoneyTypeWork].equivalent
                }
                expPart.costWork = costWork
                updateTotalCostField()
            }
        })

        // Maps the checked radio button to the install code (3 installed, 2 reinstalled, 1
        // removed, 0 not changed); buttons that are not checked write nothing.
        val listener = CompoundButton.OnCheckedChangeListener { _, _ ->
            if (rbPartInstalled.isChecked)
                expPart.isInstalled = 3
            if (rbPartReinstalled.isChecked)
                expPart.isInstalled = 2
            if (rbPartRemoved.isChecked)
                expPart.isInstalled = 1
            if (rbPartNotChanged.isChecked)
                expPart.isInstalled = 0
        }
        rbPartInstalled.setOnCheckedChangeListener(listener)
        rbPartReinstalled.setOnCheckedChangeListener(listener)
        rbPartRemoved.setOnCheckedChangeListener(listener)
        rbPartNotChanged.setOnCheckedChangeListener(listener)

        spPart = view.findViewById(R.id.spPart)

        // Loads, sorted by name, the parts whose vehicle column is either the current vehicle's id
        // or 0.
        val idVeh = FactoryVehicle.getCurrentVeh(requireActivity()).id
        val idStr = arrayOf(idVeh.toString(), "0")
        partList = FactoryPart.getFilteredSorted(requireActivity(), "name", "vehicle =? OR vehicle =? ", idStr).toMutableList()
        if (!partList.isEmpty()) {
            val partNames = FactoryPart.getNames(partList)
            val partAvatars = FactoryPart.getAvatars(partList)
            // The spinner starts on the position FactoryPart reports for the entry's idPart, and
            // expPart.part is set to match before the install section is shown.
            partSelected = FactoryPart.getPosition(partList, expPart.idPart)
            expPart.part = partList[partSelected]
            updateInstallVisibility()
            // Resolves the fallback drawable by name at runtime; getIdentifier returns 0 when no
            // such resource exists.
            val defaultIcon = resources.getIdentifier("ic_cat_000", "drawable", requireActivity().packageName)
            val adapter = CustomSpinnerAdapter(requireActivity(), partNames, partAvatars, defaultIcon, AppConst.colorSelection, true)
            spPart.adapter = adapter
            spPart.setSelection(partSelected)
        } else {
            // With no parts, the spinner is hidden; the new-name input is shown later, because
            // createNewPart is set from the empty list.
            spPart.visibility = View.GONE
        }

        moneyTypeList = FactoryMoneyType.getAll(requireActivity(), true)
        val unitList = moneyTypeList!!.map { moneyType -> moneyType.title }
        // Picking a part updates both the part object and its id on the entry, then shows or hides
        // the install choices for that part.
        spPart.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, v: View?, position: Int, id: Long) {
                partSelected = position
                expPart.part = partList[partSelected]
                expPart.idPart = partList[partSelected].id
                updateInstallVisibility()
            }

            override fun onNothingSelected(parent: AdapterView<*>) {}
        }

        // With more than one money type, both cost fields get a unit spinner sharing one adapter;
        // otherwise they show the fixed currency label from AppSett.
        if (unitList.size > 1) {
            spPartCostPartUnit.visibility = View.VISIBLE
            spPartCostWorkUnit.visibility = View.VISIBLE
            tvPartCostWorkUnit.visibility = View.GONE
            tvPartCostPartUnit.visibility = View.GONE
            val partCostAdapter = CustomSpinnerAdapter(requireActivity(), unitList)
            spPartCostPartUnit.adapter = partCostAdapter
            spPartCostWorkUnit.adapter = partCostAdapter
        } else {
            spPartCostPartUnit.visibility = View.GONE
            spPartCostWorkUnit.visibility = View.GONE
            tvPartCostWorkUnit.visibility = View.VISIBLE
            tvPartCostPartUnit.visibility = View.VISIBLE
            tvPartCostWorkUnit.text = AppSett.unitCurrency
            tvPartCostPartUnit.text = AppSett.unitCurrency
        }

        spPartCostPartUnit.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, arg1: View?, position: Int, id: Long) {
                // Empty text, or text starting with a separator, counts as 0 instead of being
                // parsed.
                val value = etPartCostPart.text.toString().trim { it <= ' ' }
                var costPart = if (value == "" ||
                    value.startsWith(".") ||
                    value.startsWith(",")
                ) {
                    0.0f
                } else {
                    UtilString.parseFloat(value)
                }
                // Converts the shown amount back to base using the previously selected type, then
                // into the newly chosen type. Example: if index 0 has both factors equal to 1 and
                // type 1 has equivalent 2 and equivalentOriginal 1, a field showing 10 with index
                // 0 selected becomes 20 after picking type 1.
                if (selectedMoneyTypePart != position) {
                    costPart *= moneyTypeList!![selectedMoneyTypePart].equivalentOriginal
                    costPart /= moneyTypeList!![selectedMoneyTypePart].equivalent
                }
                // The new index is stored before setText, so the cost watcher triggered by the
                // rewrite divides by the same type: 20 is stored back as 10.
                selectedMoneyTypePart = position
                costPart *= moneyTypeList!![selectedMoneyTypePart].equivalent
                costPart /= moneyTypeList!![selectedMoneyTypePart].equivalentOriginal

                // back in the base currency, keep the stored original cost when the round trip differs by under 1%
                if (position == 0) {
                    // A zero cost uses 1 as the divisor so the percentage stays finite. Example:
                    // costPartOrig 10 and a round trip of 9.95 give about 0.5 percent, so the
                    // field shows 10.
                    val base = if (costPart == 0f) 1f else costPart
                    val percent = abs(costPart - expPart.costPartOrig) * 100 / base
                    if (percent < 1f) costPart = expPart.costPartOrig
                }
                etPartCostPart.setText(UtilFormat.getAsMoneyDefNotZero(costPart))
            }

            override fun onNothingSelected(arg0: AdapterView<*>) {}
        }
        // Same conversion as the part cost spinner, applied to the work cost with
        // selectedMoneyTypeWork and costWorkOrig.
        spPartCostWorkUnit.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, arg1: View?, position: Int, id: Long) {
                val value = etPartCostWork.text.toString().trim { it <= ' ' }
                var costWork = if (value == "" ||
                    value.startsWith(".") ||
                    value.startsWith(",")
                ) {
                    0.0f
                } else {
                    UtilString.parseFloat(value)
                }
                if (selectedMoneyTypeWork != position) {
                    costWork *= moneyTypeList!![selectedMoneyTypeWork].equivalentOriginal
                    costWork /= moneyTypeList!![selectedMoneyTypeWork].equivalent
                }
                selectedMoneyTypeWork = position
                costWork *= moneyTypeList!![selectedMoneyTypeWork].equivalent
                costWork /= moneyTypeList!![selectedMoneyTypeWork].equivalentOriginal

                if (position == 0) {
                    val base = if (costWork == 0f) 1f else costWork
                    val percent = abs(costWork - expPart.costWorkOrig) * 100 / base
                    if (percent < 1f) costWork = expPart.costWorkOrig
                }
                etPartCostWork.setText(UtilFormat.getAsMoneyDefNotZero(costWork))
            }

            override fun onNothingSelected(arg0: AdapterView<*>) {}
        }

        // Fills the fields only when parts exist. Each setText runs its watcher, so expPart is
        // rewritten from the formatted text, and the cost watchers read the money type indexes
        // still at 0.
        if (!partList.isEmpty()) {
            etPartCostPart.setText(UtilFormat.getAsMoneyDef(expPart.costPart))
            etPartCostWork.setText(UtilFormat.getAsMoneyDef(expPart.costWork))
            etPartComment.setText(expPart.comment)
            etPartCountIn.setText(expPart.countIn.toString())
            etPartCountOut.setText(expPart.countOut.toString())
            spPart.requestFocus()
        }

        view.findViewById<View>(R.id.btnPartSave).setOnClickListener(this)
        // In add mode (partAddNoEdit) there is nothing to delete yet, so the delete button is
        // hidden.
        view.findViewById<View>(R.id.btnPartDelete).visibility = if (expense.partAddNoEdit) View.GONE else View.VISIBLE
        view.findViewById<View>(R.id.btnPartDelete).setOnClickListener(this)
        // The visibility helpers run last, after createNewPart and expPart.part have their
        // starting values.
        createNewPart = partList.isEmpty()
        updatePartVisibility()
        updateInstallVisibility()

        return view
    }

    /**
     * Switches between the part spinner row and the name input; the button back to the list is
     * visible only while the name input is.
     */
    private fun updatePartVisibility() {
        llPart.visibility = if (createNewPart) View.GONE else View.VISIBLE
        llPartName.visibility = if (createNewPart) View.VISIBLE else View.GONE
        ibtnPartList.visibility = if (createNewPart) View.VISIBLE else View.GONE
    }

    /**
     * Shows the install choices only for parts whose isReusable is 1, then checks the radio button
     * that matches the stored code. Setting isChecked can run the radio listener above.
     */
    private fun updateInstallVisibility() {
        val isReusable = expPart.part?.isReusable == 1
        llInstalled.visibility = if (isReusable) View.VISIBLE else View.GONE
        rbPartInstalled.isChecked = expPart.isInstalled == 3
        rbPartReinstalled.isChecked = expPart.isInstalled == 2
        rbPartRemoved.isChecked = expPart.isInstalled == 1
        rbPartNotChanged.isChecked = expPart.isInstalled == 0
    }

    /**
     * Total is countIn times the part cost plus the work cost once; countOut does not enter it.
     * Example: 2 × 15 + 10 = 40. The total stays 0 when no parts were loaded.
     */
    private fun updateTotalCostField() {
        var total = 0f
        if (!partList.isEmpty()) {
            val countIn = expPart.countIn
            val costPart = expPart.costPart
            val costWork = expPart.costWork
            total = countIn * costPart + costWork
        }
        tvPartCostTotal.text = UtilFormat.getWithCurrency(total)
    }

    /**
     * Both buttons end with the same steps below the when: mark the expense changed, refresh the
     * target fragment through onResume and onActivityResult, then dismiss.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.btnPartSave -> {
                // Only in add mode is expPart appended to the expense's list; otherwise saving
                // just recalculates the cost.
                if (expense.partAddNoEdit) {
                    // An empty list receives the unsaved part, so the identity check below skips
                    // appending when that part is the only entry.
                    if (partList.isEmpty()) {
                        partList.add(part)
                    }
                    if (createNewPart) {
                        // New-part mode needs at least one entry in expPatList with a non-null
                        // pattern, whose avatar is copied to the new part before part.add.
                        val pattern = expense.expPatList[0].pattern!!
                        part.avatarResId = pattern.avatarResId
                        part.add()
                        expPart.part = part
                        expPart.idPart = part.id
                        expPart.idExpense = expense.id
                        expense.expPartList.add(expPart)
                    } else if (partList.size > 0 && partList[0] !== part) {
                        expPart.idExpense = expense.id
                        expPart.idExpense = expense.id
                        expense.expPartList.add(expPart)
                    }
                }
                expense.calcCost()
            }
            R.id.btnPartDelete -> {
                // Removes the entry at expense.partIndex, so that index must point at this part's
                // position in expPartList.
                expense.expPartList.removeAt(expense.partIndex)
                expense.calcCost()
            }
        }
        expense.setChangedWithCalc()
        targetFragment!!.onResume()
        targetFragment!!.onActivityResult(0, 0, null)
        dismiss()
    }

    companion object {

        /**
         * Passes the entry in the arguments bundle under the key that onCreateView reads;
         * ItemExpPart must be Serializable for putSerializable.
         */
        fun newInstance(expPart: ItemExpPart): DialogPartAdd {
            val dialog = DialogPartAdd()
            val bundle = Bundle()
            bundle.putSerializable("MOVE_IN_PART_KEY", expPart)
            dialog.arguments = bundle
            return dialog
        }
    }
}
