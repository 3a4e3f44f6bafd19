/*
 * Shows a dialog for editing one pattern entry of the current expense, or for adding a new one.
 * The entry, a deletable flag and a cost-visibility flag come in through the fragment arguments.
 * The category spinner fills the pattern spinner, and the pattern spinner updates expPat. The cost
 * fields show amounts in the chosen money type, but their watchers store them in expPat as base
 * amounts. Save or Delete writes the result into expense.expPatList, recalculates the expense,
 * calls onResume and onActivityResult on the target fragment, and closes the dialog.
 */
package kb2.soft.carexpenses.dialog

import android.app.AlertDialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.AdapterView.OnItemSelectedListener
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.google.android.material.textfield.TextInputLayout
import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.common.AddData
import kb2.soft.carexpenses.common.AppSett
import kb2.soft.carexpenses.custom.CustomSpinnerAdapter
import kb2.soft.carexpenses.obj.category.FactoryCategory
import kb2.soft.carexpenses.obj.category.ItemCategory
import kb2.soft.carexpenses.obj.expense.FactoryExpense
import kb2.soft.carexpenses.obj.expense.ItemExpense
import kb2.soft.carexpenses.obj.exppat.ItemExpPat
import kb2.soft.carexpenses.obj.moneytype.FactoryMoneyType
import kb2.soft.carexpenses.obj.moneytype.ItemMoneyType
import kb2.soft.carexpenses.obj.pattern.FactoryPattern
import kb2.soft.carexpenses.obj.pattern.ItemPattern
import kb2.soft.carexpenses.obj.refill.FactoryRefill
import kb2.soft.carexpenses.tool.UtilFormat
import kb2.soft.carexpenses.tool.UtilString
import kotlin.math.abs

class DialogPatAdd : DialogFragment(), View.OnClickListener {
    lateinit var expense: ItemExpense
    private lateinit var expPat: ItemExpPat
    private lateinit var pattern: ItemPattern
    private lateinit var ibtnPatAdd: ImageButton
    private lateinit var ilPatName: TextInputLayout
    private lateinit var etPatName: EditText
    private lateinit var etPatNote: EditText
    private lateinit var spPat: Spinner
    private lateinit var spCat: Spinner
    private lateinit var etPatCostPart: EditText
    private lateinit var etPatCostWork: EditText
    private lateinit var spPatCostWorkUnit: Spinner
    private lateinit var spPatCostPartUnit: Spinner
    private lateinit var tvPatCostWorkUnit: TextView
    private lateinit var tvPatCostPartUnit: TextView
    private lateinit var llPatCostWork: LinearLayout
    private lateinit var llPatCostPart: LinearLayout
    /**
     * Index into moneyTypeList of the unit the part cost text is shown in. At 0 the field text is
     * stored without conversion.
     */
    private var selectedMoneyTypePart = 0
    private var selectedMoneyTypeWork = 0
    private lateinit var llPat: LinearLayout
    lateinit var categoryList: List<ItemCategory>;
    lateinit var patternList: List<ItemPattern>;
    /**
     * Positions in categoryList and patternList. Spinner listeners and the refill alert change
     * them, and onClick reads them.
     */
    private var categorySelected = 0
    private var patternSelected = 0
    private var deletable = false
    /**
     * Set by the add button. When true, Save stores the typed pattern instead of the one picked in
     * spPat.
     */
    private var createNewPat = false
    private var costFieldsVisible = false
    var moneyTypeList: List<ItemMoneyType>? = null

    companion object {
        /**
         * Bundles the three inputs as Serializable values, so onCreateView can cast them back to
         * ItemExpPat and Boolean.
         */
        fun newInstance(pat: ItemExpPat?, deletable: Boolean, cost_fields_visible: Boolean): DialogPatAdd {
            val patAdd = DialogPatAdd();
            val args = Bundle()
            args.putSerializable("MOVE_IN_PAT_KEY", pat)
            args.putSerializable("MOVE_IN_PAT_KEY_DELETE", deletable)
            args.putSerializable("MOVE_IN_PAT_KEY_COST", cost_fields_visible)
            patAdd.arguments = args
            return patAdd
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        dialog!!.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        // Reads the shared expense whose expPatList this dialog edits. Its patAddNoEdit flag picks
        // between appending a new entry and replacing the entry at patIndex.
        expense = FactoryExpense.getItem(requireContext())
        // Blank pattern that only gets a title, expense type and category when the user creates a
        // new pattern.
        pattern = ItemPattern(requireContext())
        if (arguments != null) {
            expPat = requireArguments().getSerializable("MOVE_IN_PAT_KEY") as ItemExpPat
            deletable = requireArguments().getSerializable("MOVE_IN_PAT_KEY_DELETE") as Boolean
            costFieldsVisible = requireArguments().getSerializable("MOVE_IN_PAT_KEY_COST") as Boolean
        }
        val view = inflater.inflate(R.layout.popup_pat_add, null)
        ibtnPatAdd = view.findViewById(R.id.ibtnPatAdd)
        ilPatName = view.findViewById(R.id.ilPatName)
        etPatName = view.findViewById(R.id.etPatName)
        etPatNote = view.findViewById(R.id.etPatNote)
        llPat = view.findViewById(R.id.llPat)

        etPatCostPart = view.findViewById(R.id.etPatCostPart)
        etPatCostWork = view.findViewById(R.id.etPatCostWork)
        spPatCostWorkUnit = view.findViewById(R.id.spPatCostWorkUnit)
        spPatCostPartUnit = view.findViewById(R.id.spPatCostPartUnit)
        tvPatCostWorkUnit = view.findViewById(R.id.tvPatCostWorkUnit)
        tvPatCostPartUnit = view.findViewById(R.id.tvPatCostPartUnit)
        llPatCostPart= view.findViewById(R.id.llPatCostPart)
        llPatCostWork= view.findViewById(R.id.llPatCostWork)

        llPatCostPart.visibility = if (costFieldsVisible) View.VISIBLE else View.GONE
        llPatCostWork.visibility = if (costFieldsVisible) View.VISIBLE else View.GONE

        // Swaps the pattern spinner for the name field. From then on Save creates and links a new
        // pattern.
        ibtnPatAdd.setOnClickListener {
            etPatName.requestFocus()
            llPat.visibility = View.GONE
            ilPatName.visibility = View.VISIBLE
            createNewPat = true
        }
        ilPatName.visibility = View.GONE

        // The cost field only becomes focusable once it is touched. The touch listeners below
        // return false so the touch is still handled normally.
        etPatCostPart.isFocusable = false
        spPatCostWorkUnit.isFocusable = false
        etPatCostPart.setOnTouchListener { v, event -> etPatCostPart.isFocusableInTouchMode = true;false }
        etPatCostWork.setOnTouchListener { v, event -> etPatCostWork.isFocusableInTouchMode = true;false }

        etPatName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(arg0: Editable) {
                // Keeps the new pattern's title in step with the name field, trimmed of leading
                // and trailing whitespace and control characters.
                pattern.title = etPatName.text.toString().trim { it <= ' ' }
            }
        })

        etPatNote.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(arg0: Editable) {
                val note =
                        etPatNote.text.toString().trim { it <= ' ' }
                // Only a note that differs from expPat.note is copied into it.
                if (expPat.note != note) {
                    expPat.note = note
                }
            }
        })

        spPat = view.findViewById(R.id.spPat)
        spCat = view.findViewById(R.id.spCat)

        // Category list behind spCat. Its positions line up with categoryNames, so a spinner index
        // can be used directly with categoryList.
        categoryList = FactoryCategory.getCategoriesWithPatterns(requireActivity())
        // When editing, starts on the category of the entry's current pattern. This dereferences
        // expPat.pattern, so an entry being edited must already have its pattern set.
        if (!expense.patAddNoEdit) {
            categorySelected = FactoryCategory.getPosition(categoryList, expPat.pattern!!.idCategory)
        }

        val categoryNames: List<String> = FactoryCategory.getNames(categoryList)
        val adaptCat = CustomSpinnerAdapter(requireActivity(),
                categoryNames)
        spCat.adapter = adaptCat
        // Each category change sets the new pattern's expense type and reloads the pattern
        // spinner. The setSelection call below therefore builds the first pattern list.
        spCat.onItemSelectedListener = object : OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, i: Int, l: Long) {
                categorySelected = i
                pattern.expenseType = categoryList[categorySelected].expenseType
                initPatList()
            }

            override fun onNothingSelected(adapterView: AdapterView<*>?) {}
        }
        spCat.setSelection(categorySelected)


        // Money types for the cost unit spinners. Both spinners share one adapter, so an index
        // means the same money type in either one.
        moneyTypeList = FactoryMoneyType.getAll(requireActivity(), true)
        val moneyTypeNames = moneyTypeList!!.map { it.title;  }

        // Unit spinners appear only when there is a choice of money types. With one or none, fixed
        // labels show the app's currency unit instead.
        if (moneyTypeNames.size > 1) {
            spPatCostPartUnit.visibility = View.VISIBLE
            spPatCostWorkUnit.visibility = View.VISIBLE
            tvPatCostWorkUnit.visibility = View.GONE
            tvPatCostPartUnit.visibility = View.GONE

            val adapt = CustomSpinnerAdapter(requireActivity(),
                    moneyTypeNames)
            spPatCostPartUnit.adapter = adapt
            spPatCostWorkUnit.adapter = adapt

        } else {
            spPatCostPartUnit.visibility = View.GONE
            spPatCostWorkUnit.visibility = View.GONE
            tvPatCostWorkUnit.visibility = View.VISIBLE
            tvPatCostPartUnit.visibility = View.VISIBLE
            tvPatCostWorkUnit.setText(AppSett.unitCurrency)
            tvPatCostPartUnit.setText(AppSett.unitCurrency)

        }

        // Re-expresses the typed part cost in the newly selected money type so the field keeps the
        // same amount.
        spPatCostPartUnit.onItemSelectedListener = object : OnItemSelectedListener {
            override fun onItemSelected(arg0: AdapterView<*>?, arg1: View?, arg2: Int, arg3: Long) {
                val etPatCostPartStr: String = etPatCostPart.text.toString().trim { it <= ' ' }
                // An empty string, or one starting with a separator, counts as 0 rather than being
                // passed to the parser.
                var etPatCostPartValue = if (etPatCostPartStr.length <= 0 || etPatCostPartStr.startsWith(".") || etPatCostPartStr.startsWith(",")) 0f else UtilString.parseFloat(etPatCostPartStr)
                // On a unit change, the value is first converted out of the previous unit. It is
                // multiplied by that unit's equivalentOriginal and divided by its equivalent.
                if (selectedMoneyTypePart != arg2) {
                    etPatCostPartValue = etPatCostPartValue * moneyTypeList!![selectedMoneyTypePart].equivalentOriginal / moneyTypeList!![selectedMoneyTypePart].equivalent
                }
                selectedMoneyTypePart = arg2

                // Converts into the selected unit. For example, text 30 in a unit with equivalent
                // 3 and equivalentOriginal 1, switched to a unit with both set to 1, gives 30·1/3
                // = 10 and then 10·1/1 = 10.
                etPatCostPartValue = etPatCostPartValue * moneyTypeList!![selectedMoneyTypePart].equivalent / moneyTypeList!![selectedMoneyTypePart].equivalentOriginal
                if (arg2 == 0) {
                    // within 1% of the original cost: restore the exact original value
                    val coef =if (etPatCostPartValue == 0f) abs(etPatCostPartValue - expPat.costPartOrig) * 100 / 1f else abs(etPatCostPartValue - expPat.costPartOrig) * 100 / etPatCostPartValue
                    // If the value is 0, the divisor is 1, so the original is restored only when
                    // its absolute value is below 0.01. Example: a value of 10 against an original
                    // of 10.05 gives coef 0.05·100/10 = 0.5, so 10.05 is put back.
                    if (coef < 1) {
                        etPatCostPartValue = expPat.costPartOrig
                    }
                }
                // This setText fires the part cost watcher below, which converts the text back and
                // stores it in expPat.costPart.
                etPatCostPart.setText(UtilFormat.getAsMoneyDefNotZero(etPatCostPartValue))
            }

            override fun onNothingSelected(arg0: AdapterView<*>?) {
            }
        }

        spPatCostWorkUnit.onItemSelectedListener = object : OnItemSelectedListener {
            // Same steps as the part spinner, applied to the work cost, selectedMoneyTypeWork and
            // costWorkOrig.
            override fun onItemSelected(arg0: AdapterView<*>?, arg1: View?, arg2: Int, arg3: Long) {

                val etPatCostWorkStr: String = etPatCostWork.text.toString().trim { it <= ' ' }
                var etPatCostWorkValue = if (etPatCostWorkStr.length <= 0 || etPatCostWorkStr.startsWith(".") || etPatCostWorkStr.startsWith(",")) 0f else UtilString.parseFloat(etPatCostWorkStr)
                if (selectedMoneyTypeWork != arg2) {
                    etPatCostWorkValue = etPatCostWorkValue * moneyTypeList!![selectedMoneyTypeWork].equivalentOriginal / moneyTypeList!![selectedMoneyTypeWork].equivalent
                }
                selectedMoneyTypeWork = arg2

                etPatCostWorkValue = etPatCostWorkValue * moneyTypeList!![selectedMoneyTypeWork].equivalent / moneyTypeList!![selectedMoneyTypeWork].equivalentOriginal
                if (arg2 == 0) {
                    // within 1% of the original cost: restore the exact original value
                    val coef =if (etPatCostWorkValue == 0f) abs(etPatCostWorkValue - expPat.costWorkOrig) * 100 / 1f else abs(etPatCostWorkValue - expPat.costWorkOrig) * 100 / etPatCostWorkValue
                    // As with the part cost, a zero value is compared against a divisor of 1.
                    // Example: a value of 20 against an original of 19.9 gives coef 0.1·100/20 =
                    // 0.5, so 19.9 is restored.
                    if (coef < 1) {
                        etPatCostWorkValue = expPat.costWorkOrig
                    }
                }
                etPatCostWork.setText(UtilFormat.getAsMoneyDefNotZero(etPatCostWorkValue))

            }

            override fun onNothingSelected(arg0: AdapterView<*>?) {
            }
        }
        // These initial texts are set before the cost watchers are attached, so they do not write
        // back to expPat. The note watcher is already attached, so the note line runs it.
        etPatCostPart.setText(UtilFormat.getAsMoneyDef(expPat.costPart))
        etPatCostWork.setText(UtilFormat.getAsMoneyDef(expPat.costWork))
        etPatNote.setText(expPat.note)

        etPatCostPart.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(arg0: Editable) {
                // No empty-text or leading-separator guard here, unlike the spinner listeners.
                // Index 0 is stored as typed; any other unit is converted back with
                // equivalentOriginal/equivalent.
                var costValue = UtilString.parseFloat(etPatCostPart.text.toString())
                if (selectedMoneyTypePart > 0) {
                    costValue = costValue * moneyTypeList!![selectedMoneyTypePart].equivalentOriginal / moneyTypeList!![selectedMoneyTypePart].equivalent
                }
                expPat.costPart = costValue
            }
        })
        etPatCostWork.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(arg0: Editable) {
                var costValue = UtilString.parseFloat(etPatCostWork.text.toString())
                if (selectedMoneyTypeWork > 0) {
                    costValue = costValue * moneyTypeList!![selectedMoneyTypeWork].equivalentOriginal / moneyTypeList!![selectedMoneyTypeWork].equivalent
                }
                expPat.costWork = costValue
            }
        })

        view.findViewById<View>(R.id.btnPatSave).setOnClickListener(this)
        // Delete is offered only when an existing entry is being edited and the caller allowed
        // deletion.
        view.findViewById<View>(R.id.btnPatDelete).setVisibility(if (!expense.patAddNoEdit && deletable) View.VISIBLE else View.GONE)
        view.findViewById<View>(R.id.btnPatDelete).setOnClickListener(this)
        return view
    }

    /**
     * Rebuilds the pattern spinner for the selected category. It also sets patternList, which
     * Delete in onClick reads.
     */
    private fun initPatList() {

        // Loads the patterns for the selected category's id. The names and avatars come from this
        // list in the same order, so spinner positions index patternList.
        patternList = FactoryPattern.getFilteredForCatVeh(requireActivity(), categoryList[categorySelected].id)

        val patternNames = FactoryPattern.getNames(patternList)
        val patternAvatars = FactoryPattern.getAvatars(patternList)

        // When editing, preselects the entry's current pattern. It also sets expPat.pattern to the
        // list object, which means getPosition must return a valid index.
        if (!expense.patAddNoEdit) {
            patternSelected = FactoryPattern.getPosition(patternList, expPat.idPattern)
            expPat.pattern = patternList[patternSelected]
        }
        if (patternNames.isNotEmpty()) {
        // Default avatar resource, looked up by name, for patterns without their own avatar.
        val idDefAvatar = resources.getIdentifier("ic_cat_" + "000", "drawable", requireActivity().packageName)
        val adaptPat = CustomSpinnerAdapter(requireActivity(),
                patternNames, patternAvatars, idDefAvatar, categoryList[categorySelected].colorCode, false)
        spPat.adapter = adaptPat
        // Selecting a pattern rewrites both the entry's pattern object and its idPattern.
        spPat.onItemSelectedListener = object : OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, i: Int, l: Long) {
                patternSelected = i
                expPat.pattern = patternList[patternSelected]
                expPat.idPattern = patternList[patternSelected].id
                // The refill pattern is not kept as an ordinary entry. The alert either leaves for
                // the fuel flow, or moves the selection to another pattern. That is position 0, or
                // 1 if 0 was chosen, or, with a single pattern, the first category.
                if (expPat.idPattern == FactoryPattern.getPatternRefillId(requireActivity())) {
                    val alertDialogBuilder = AlertDialog.Builder(activity)
                    alertDialogBuilder.setTitle(R.string.dialog_exp_add_go_to_fuel_title)
                    alertDialogBuilder
                        .setMessage(R.string.dialog_exp_add_go_to_fuel_message)
                        .setCancelable(false)
                        .setPositiveButton(R.string.dialog_exp_add_go_to_fuel_yes) { dialog, id ->
                            dismiss()
                            // After dismissing, the host activity is finished, and the refill
                            // adding task is set before AddData.doAction starts the next step.
                            requireActivity().finish()
                            FactoryRefill.setAddingTask()
                            AddData.doAction(requireActivity(), 1, 4)
                        }
                        .setNegativeButton(R.string.dialog_exp_add_go_to_fuel_no) { dialog, id ->
                            if (patternSelected > 0) {
                                patternSelected = 0
                                spPat.setSelection(patternSelected)
                            } else {
                                if (patternNames.size > 1) {
                                    patternSelected = 1
                                    spPat.setSelection(patternSelected)
                                } else {
                                    // With only the refill pattern in this category, the category
                                    // spinner goes back to its first entry, which reloads the
                                    // pattern list.
                                    categorySelected = 0
                                    spCat.setSelection(categorySelected)
                                }
                            }
                        }
                    val alertDialog = alertDialogBuilder.create()
                    alertDialog.show()
                }
            }

            override fun onNothingSelected(adapterView: AdapterView<*>?) {}
        }
        // Shows the preselected pattern. It stays at the last stored position, or at 0 for a new
        // field.
        spPat.setSelection(patternSelected)
        spPat.visibility = View.VISIBLE
    } else {
        // With no patterns in the category the spinner is hidden. expPat then keeps whatever
        // pattern it already had.
        spPat.visibility = View.GONE
    }
    }

    /**
     * Save and Delete both finish the same way: the expense is marked changed and recalculated,
     * the target fragment is refreshed, and the dialog closes. A non-null targetFragment is
     * required.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.btnPatSave -> {
                // A new pattern gets the selected category, is added, and then its id links the
                // entry. pattern.add() therefore has to run before pattern.id is read.
                if (createNewPat) {
                    pattern.idCategory = categoryList.get(categorySelected).id
                    pattern.add()
                    expPat.pattern = pattern
                    expPat.idPattern = pattern.id
                }
                expPat.idExpense = expense.id
                // A refill-pattern entry is never written into expPat.expPatList on Save. Editing
                // replaces the item at patIndex in place; adding appends.
                if (expPat.idPattern != FactoryPattern.getPatternRefillId(requireActivity())) {
                    if (!expense.patAddNoEdit) {
                        expense.expPatList.removeAt(expense.patIndex)
                        expense.expPatList.add(expense.patIndex, expPat)
                    } else {
                        expense.expPatList.add(expPat)
                    }
                }
            }
            R.id.btnPatDelete -> {
                // Removes the entry at patIndex only if the current category listed patterns.
                // calcCost then recomputes the expense total.
                if (!patternList.isEmpty()) {
                    expense.expPatList.removeAt(expense.patIndex)
                }
                expense.calcCost()
            }
        }
        expense.setChangedWithCalc()
        // The target fragment is refreshed through onResume and then notified through
        // onActivityResult with request and result codes 0 and no data.
        targetFragment!!.onResume()
        targetFragment!!.onActivityResult(0, 0, null)
        dismiss()
    }
}
