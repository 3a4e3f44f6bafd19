/*
 * Edits the first page of an expense: date, mileage, name, note and the part and work cost of its
 * first pattern entry. Every edit is written straight into the ItemExpense fetched from
 * FactoryExpense. onCreateView binds the views and attaches watchers that convert typed amounts
 * from the selected money type into the stored base value. It then fills the fields from the
 * expense. refresh and updateTotalCostField redraw the pattern summary and the cost fields on
 * resume and whenever the pager shows this page. The floating button restores the stored action,
 * reports success and finishes the activity.
 */
package kb2.soft.carexpenses.obj.expense

import android.app.DatePickerDialog
import android.graphics.PorterDuff
import android.os.Bundle
import android.text.Editable
import android.text.SpannableString
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.AdapterView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SimpleAdapter
import android.widget.Spinner
import android.widget.SpinnerAdapter
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.google.android.material.floatingactionbutton.FloatingActionButton

import java.util.HashMap

import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.common.AddData
import kb2.soft.carexpenses.common.AppConst
import kb2.soft.carexpenses.common.AppSett
import kb2.soft.carexpenses.common.fuel.TankNumber
import kb2.soft.carexpenses.custom.CustomAutoCompleteTextView
import kb2.soft.carexpenses.custom.CustomSpinnerAdapter
import kb2.soft.carexpenses.dialog.DatePickerFragment
import kb2.soft.carexpenses.dialog.DialogPatAdd
import kb2.soft.carexpenses.fragments_tab.FragmentSingle
import kb2.soft.carexpenses.fragments_tab.InterfaceItemEdit
import kb2.soft.carexpenses.obj.exppat.ItemExpPat
import kb2.soft.carexpenses.obj.moneytype.FactoryMoneyType
import kb2.soft.carexpenses.obj.moneytype.ItemMoneyType
import kb2.soft.carexpenses.obj.pattern.FactoryPattern
import kb2.soft.carexpenses.obj.vehicle.FactoryVehicle
import kb2.soft.carexpenses.tool.UtilCalendar
import kb2.soft.carexpenses.tool.UtilFormat
import kb2.soft.carexpenses.tool.UtilString

/**
 * Also acts as the click listener for ivNext and llItem, and both open the pattern dialog for the
 * first entry.
 */
class FragmentExpense0 : FragmentSingle(), View.OnClickListener {
    /**
     * Shared expense being edited, assigned at the start of onCreateView before any listener
     * exists. Every watcher, spinner handler and redraw reads or writes it, and each one assumes
     * expPatList has at least one entry.
     */
    lateinit var expense: ItemExpense

    private lateinit var etExpDate: EditText
    private lateinit var etExpTotalCost: EditText
    private lateinit var etExpCostPart: EditText
    private lateinit var etExpCostWork: EditText
    private lateinit var etExpMileage: EditText
    private lateinit var etExpName: EditText
    private lateinit var etExpNote: EditText
    private lateinit var spCostWorkUnit: Spinner
    private lateinit var spCostPartUnit: Spinner
    private lateinit var tvCostWorkUnit: TextView
    private lateinit var tvCostPartUnit: TextView
    private lateinit var rlExpCost: RelativeLayout
    private lateinit var llExpCostTouch: LinearLayout
    private lateinit var llExpCost: LinearLayout

    private var dialogDatePicker: DialogFragment? = null

    private lateinit var ivAvatar: ImageView
    private lateinit var tvName: TextView
    private lateinit var tvCategory: TextView
    private lateinit var tvComment: TextView
    private lateinit var tvCost: TextView
    private lateinit var tvPatternTotalCount: TextView
    private lateinit var tvPartAdditionalCount: TextView
    private lateinit var llAvatar: FrameLayout
    private lateinit var llPatternTotalCount: LinearLayout
    private lateinit var llPartAdditionalCount: LinearLayout
    /**
     * Set only at the very end of onCreateView, so setUserVisibleHint never touches lateinit views
     * that are not yet bound.
     */
    private var isViewInited = false
    private lateinit var fab: FloatingActionButton

    /**
     * Money types loaded in onCreateView. Spinner positions index into this list, and the text
     * watchers leave amounts unconverted at position 0.
     */
    var moneyTypeList = listOf<ItemMoneyType>()
    /**
     * Spinner positions for the part and work amounts. They start at 0 and change only in the
     * spinner handlers, so the amount shown is always expressed in this type.
     */
    private var selectedMoneyTypePart = 0
    private var selectedMoneyTypeWork = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.fragment_add_expense_0, container, false)
        expense = FactoryExpense.getItem(requireActivity())

        fab = v.findViewById(R.id.fab)
        fab.setOnClickListener { successAdd() }
        // The same setting decides whether setUserVisibleHint shows or hides the button later.
        if (AppSett.showFabAdd) fab.show() else fab.hide()

        val tvMileageUnit = v.findViewById<TextView>(R.id.tvExpMileageUnit)
        etExpDate = v.findViewById(R.id.etExpDate)
        etExpTotalCost = v.findViewById(R.id.etExpTotalCost)
        etExpCostPart = v.findViewById(R.id.etExpCostPart)
        etExpCostWork = v.findViewById(R.id.etExpCostWork)
        etExpMileage = v.findViewById(R.id.etExpMileage)
        etExpName = v.findViewById(R.id.etExpName)
        etExpNote = v.findViewById(R.id.etExpNote)
        spCostWorkUnit = v.findViewById(R.id.spCostWorkUnit)
        spCostPartUnit = v.findViewById(R.id.spCostPartUnit)
        tvCostWorkUnit = v.findViewById(R.id.tvCostWorkUnit)
        tvCostPartUnit = v.findViewById(R.id.tvCostPartUnit)
        rlExpCost = v.findViewById(R.id.rlExpCost)
        llExpCostTouch = v.findViewById(R.id.llExpCostTouch)
        val ivNext = v.findViewById<View>(R.id.ivNext)
        ivNext.setOnClickListener(this)
        val llItem = v.findViewById<LinearLayout>(R.id.llItem)
        llItem.setOnClickListener(this)
        // Stores the current action before switching to editing the pattern of the first entry.
        // Returning true consumes the long press, so no normal click follows.
        llItem.setOnLongClickListener {
            expense.storeCurrentAction()

            FactoryPattern.setEditingTask(expense.expPatList[0].idPattern)
            AddData.doAction(requireActivity(), 19, 6)

            true
        }
        ivAvatar = v.findViewById(R.id.ivAvatar)
        tvName = v.findViewById(R.id.tvName)
        tvComment = v.findViewById(R.id.tvComment)
        tvCategory = v.findViewById(R.id.tvCategory)
        llAvatar = v.findViewById(R.id.llAvatar)
        tvCost = v.findViewById(R.id.tvCost)
        tvPatternTotalCount = v.findViewById(R.id.tvPatternTotalCount)
        tvPartAdditionalCount = v.findViewById(R.id.tvPartAdditionalCount)
        llPatternTotalCount = v.findViewById(R.id.llPatternTotalCount)
        // Tapping either counter moves the host pager to position 1, but only when the activity
        // implements InterfaceItemEdit. Otherwise the tap does nothing.
        llPatternTotalCount.setOnClickListener {
            if (activity is InterfaceItemEdit) {
                (activity as InterfaceItemEdit).setPagerPosition(1)
            }
        }
        llPartAdditionalCount = v.findViewById(R.id.llPartAdditionalCount)
        llPartAdditionalCount.setOnClickListener {
            if (activity is InterfaceItemEdit) {
                (activity as InterfaceItemEdit).setPagerPosition(1)
            }
        }
        llExpCost = v.findViewById(R.id.llExpCost)

        // For an existing expense (addNoEdit false), the mileage is replaced by what the current
        // vehicle's getMileageEntered returns for the stored mileage and date. This happens before
        // the field is filled.
        if (!expense.addNoEdit) expense.mileage = FactoryVehicle.getCurrentVeh(requireContext()).getMileageEntered(expense.mileage, expense.date)

        val llExpDate = v.findViewById<View>(R.id.llExpDate)
        llExpDate.setOnClickListener {
            // Checking fragmentManager first keeps requireFragmentManager from throwing while the
            // fragment is detached.
            if (fragmentManager != null) {
                // The picker opens on the expense date and reports the chosen day through
                // myCallBack.
                dialogDatePicker = DatePickerFragment.newInstance(expense.dateCalendar, myCallBack)
                dialogDatePicker!!.show(requireFragmentManager(), "datePicker")
            }
        }

        // Parses the part amount and, when a non-base money type is selected, converts it to the
        // base value as amount × equivalentOriginal / equivalent. For example, 10 with
        // equivalentOriginal 2 and equivalent 1 is stored as 20. An unchanged value returns early,
        // so re-setting the same text does not mark the expense changed.
        etExpCostPart.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                var temp = UtilString.parseFloat(s.toString())
                if (selectedMoneyTypePart > 0) temp = temp * moneyTypeList[selectedMoneyTypePart].equivalentOriginal / moneyTypeList[selectedMoneyTypePart].equivalent
                if (expense.expPatList[0].costPart == temp) return
                // The expense is flagged for recalculation before the cost is stored. calcCost
                // then recomputes the totals from the new value.
                expense.setChangedWithCalc()
                expense.expPatList[0].costPart = temp
                expense.calcCost()
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable) {}
        })
        // Same conversion and change check as the part watcher, applied to the work amount and its
        // own spinner position.
        etExpCostWork.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                var temp = UtilString.parseFloat(s.toString())
                if (selectedMoneyTypeWork > 0) temp = temp * moneyTypeList[selectedMoneyTypeWork].equivalentOriginal / moneyTypeList[selectedMoneyTypeWork].equivalent
                if (expense.expPatList[0].costWork == temp) return
                expense.setChangedWithCalc()
                expense.expPatList[0].costWork = temp
                expense.calcCost()
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable) {}
        })
        etExpMileage.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // enteredMileage is -1 only when mileage prediction is enabled and the field is
                // empty. In every other case it is 0.
                expense.enteredMileage = if (AppSett.expToPredicateMileage && s.toString().isEmpty()) -1 else 0
                val i = UtilString.parseInt(s.toString())
                // The handler returns only when the parsed value equals the stored mileage and
                // either the field was emptied under prediction or the value is non-zero. So text
                // that parses to 0 with enteredMileage 0 still marks the expense changed even when
                // the mileage is already 0.
                if (expense.mileage == i && (expense.enteredMileage == -1 || i != 0)) return
                expense.setChangedWithCalc()
                expense.mileage = i
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable) {}
        })
        // Name and note edits call setChanged rather than setChangedWithCalc, unlike the cost,
        // mileage and date handlers.
        etExpName.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val temp = UtilString.parseString(s.toString())
                if (expense.name == temp) return
                expense.setChanged()
                expense.name = temp
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable) {}
        })
        etExpNote.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val temp = UtilString.parseString(s.toString())
                if (expense.note == temp) return
                expense.setChanged()
                expense.note = temp
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable) {}
        })

        moneyTypeList = FactoryMoneyType.getAll(requireActivity(), true)
        val moneyTypesList = FactoryMoneyType.getNames(moneyTypeList)
        // With more than one money type, both spinners share one adapter and the fixed currency
        // labels are hidden. With a single type, the spinners stay hidden without an adapter, so
        // both positions keep their initial 0 and AppSett.unitCurrency is shown instead.
        if (moneyTypesList.size > 1) {
            spCostPartUnit.visibility = View.VISIBLE
            spCostWorkUnit.visibility = View.VISIBLE
            tvCostWorkUnit.visibility = View.GONE
            tvCostPartUnit.visibility = View.GONE
            val moneyTypeAdapter: SpinnerAdapter = CustomSpinnerAdapter(requireActivity(), moneyTypesList)
            spCostPartUnit.adapter = moneyTypeAdapter
            spCostWorkUnit.adapter = moneyTypeAdapter
        } else {
            spCostPartUnit.visibility = View.GONE
            spCostWorkUnit.visibility = View.GONE
            tvCostWorkUnit.visibility = View.VISIBLE
            tvCostPartUnit.visibility = View.VISIBLE
            tvCostWorkUnit.text = AppSett.unitCurrency
            tvCostPartUnit.text = AppSett.unitCurrency
        }
        // On a type change, the shown amount is converted from the old type to the base value
        // (only if the position differs), then from the base to the new type. For example, 10 at a
        // type with equivalentOriginal 3 and equivalent 1 gives a base of 30. setText then fires
        // the part watcher, which stores the base value again.
        spCostPartUnit.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, newPosition: Int, id: Long) {
                var temp = if (etExpCostPart.text.toString().isEmpty()) 0.0f else UtilString.parseFloat(etExpCostPart.text.toString())
                if (selectedMoneyTypePart != newPosition) temp = temp * moneyTypeList[selectedMoneyTypePart].equivalentOriginal / moneyTypeList[selectedMoneyTypePart].equivalent
                selectedMoneyTypePart = newPosition
                temp = temp * moneyTypeList[selectedMoneyTypePart].equivalent / moneyTypeList[selectedMoneyTypePart].equivalentOriginal
                // When switching back to position 0, a result within 1% of costPartOrig is
                // replaced by costPartOrig itself. For example, 30 against 30.1 gives |−0.1| × 100
                // / 30 ≈ 0.33, which is under 1, so 30.1 is shown. Zero is divided as 1 to avoid
                // dividing by zero.
                if (newPosition == 0 && (Math.abs(temp - expense.expPatList[0].costPartOrig)) * 100 / (if (temp == 0f) 1f else temp) < 1f) temp = expense.expPatList[0].costPartOrig
                etExpCostPart.setText(UtilFormat.getAsMoneyDefNotZero(temp))
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        // Same two-step conversion and 1% snap as the part spinner, using the work amount,
        // selectedMoneyTypeWork and costWorkOrig.
        spCostWorkUnit.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, newPosition: Int, id: Long) {
                var temp = if (etExpCostWork.text.toString().isEmpty()) 0.0f else UtilString.parseFloat(etExpCostWork.text.toString())
                if (selectedMoneyTypeWork != newPosition) temp = temp * moneyTypeList[selectedMoneyTypeWork].equivalentOriginal / moneyTypeList[selectedMoneyTypeWork].equivalent
                selectedMoneyTypeWork = newPosition
                temp = temp * moneyTypeList[selectedMoneyTypeWork].equivalent / moneyTypeList[selectedMoneyTypeWork].equivalentOriginal
                if (newPosition == 0 && (Math.abs(temp - expense.expPatList[0].costWorkOrig)) * 100 / (if (temp == 0f) 1f else temp) < 1f) temp = expense.expPatList[0].costWorkOrig
                etExpCostWork.setText(UtilFormat.getAsMoneyDefNotZero(temp))
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        tvMileageUnit.text = AppSett.unitMileage
        etExpDate.setText(UtilFormat.getAsDate(expense.dateCalendar))

        // The mileage field is filled by priority. A positive mileage sets both the text and the
        // hint. Failing that, with prediction enabled, a positive predicted mileage becomes a hint
        // prefixed with "≈". Otherwise, if fuel statistics exist, the last mileage hint followed
        // by " +" is used. Setting the text here runs the mileage watcher.
        if (expense.mileage > 0) {
            etExpMileage.setText(expense.mileage.toString())
            etExpMileage.hint = UtilFormat.getAsMileage(expense.mileage)
        } else if (AppSett.expToPredicateMileage && expense.predicatedMileage > 0) {
            etExpMileage.hint = "\u2248 " + UtilFormat.getAsMileage(expense.predicatedMileage)
        } else if (AddData.isCalcFuelInitialized()) {
            etExpMileage.hint = UtilFormat.getAsMileage(AddData.calcFuel[TankNumber.BOTH.value].stat.mileageLastHint) + " +"
        }

        etExpName.setText(expense.name)
        // A note that passes any of the three URL checks is shown as a linkified spannable that
        // can be tapped, with a zero-width space appended after it. Any other note is set as plain
        // text.
        if (URLUtil.isHttpUrl(expense.note) || URLUtil.isHttpsUrl(expense.note) || URLUtil.isValidUrl(expense.note)) {
            etExpNote.movementMethod = LinkMovementMethod.getInstance()
            val spannable = SpannableString(expense.note)
            Linkify.addLinks(spannable, Linkify.WEB_URLS)
            etExpNote.setText(TextUtils.concat(spannable, "\u200B"))
        } else {
            etExpNote.setText(expense.note)
        }
        // Suggestions are attached after the name and note already hold their stored text.
        setAutoSubstitutionName()
        setAutoSubstitutionNote()
        updateTotalCostField()
        isViewInited = true
        // A newly added expense starts with focus on mileage.
        if (expense.addNoEdit) etExpMileage.requestFocus()
        return v
    }

    /**
     * Loads existing expense names sorted by "-date,-mileage" and feeds them to the name field
     * under the "txt" key. The cast requires the layout's etExpName to be a
     * CustomAutoCompleteTextView. An empty list leaves the field without suggestions.
     */
    private fun setAutoSubstitutionName() {
        val autoNameList = FactoryExpense.getSortedNamesForString(requireActivity(), "-date,-mileage")
        if (autoNameList.isNotEmpty()) {
            val adapter = SimpleAdapter(activity, autoNameList, R.layout.autocomplete, arrayOf("txt"), intArrayOf(R.id.txt))
            val autoCompleteTextView = etExpName as CustomAutoCompleteTextView
            autoCompleteTextView.onItemClickListener = AdapterView.OnItemClickListener { arg0, arg1, arg2, arg3 ->
                val selectedItem = arg0.adapter.getItem(arg2) as HashMap<String, String>
            }
            autoCompleteTextView.setAdapter(adapter)
        }
    }

    /**
     * Same as the name suggestions, but fed from existing notes into etExpNote, which must also be
     * a CustomAutoCompleteTextView.
     */
    private fun setAutoSubstitutionNote() {
        val autoNoteList = FactoryExpense.getSortedNotesForString(requireActivity(), "-date,-mileage")
        if (autoNoteList.isNotEmpty()) {
            val adapter = SimpleAdapter(activity, autoNoteList, R.layout.autocomplete, arrayOf("txt"), intArrayOf(R.id.txt))
            val autoCompleteTextView = etExpNote as CustomAutoCompleteTextView
            autoCompleteTextView.onItemClickListener = AdapterView.OnItemClickListener { arg0, arg1, arg2, arg3 ->
                val selectedItem = arg0.adapter.getItem(arg2) as HashMap<String, String>
            }
            autoCompleteTextView.setAdapter(adapter)
        }
    }

    /**
     * Order matters here: the stored action is restored and the success flag is set before
     * AddData.result reads it, and only then does the activity finish.
     */
    private fun successAdd() {
        expense.restoreCurrentAction()
        AddData.resultSuccessful = true
        AddData.result(requireActivity())
        requireActivity().finish()
    }

    /**
     * Shows the editable part and work fields only for a single pattern with no parts. Otherwise
     * the read-only total row rlExpCost is shown. With no patterns and no parts, both stay hidden.
     * calcCost runs first so the totals written below are current.
     */
    private fun updateTotalCostField() {
        llExpCost.visibility = if (expense.expPartList.isEmpty() && expense.expPatList.size == 1) View.VISIBLE else View.GONE
        rlExpCost.visibility = if (expense.expPartList.isNotEmpty() || expense.expPatList.size > 1) View.VISIBLE else View.GONE
        expense.calcCost()
        // Only positive costs are written, so a zero cost leaves the field empty. The stored base
        // value is shown in the money type selected in the spinner, as the watchers read it.
        if (expense.expPatList.size > 0 && expense.expPatList[0].costPart > 0) etExpCostPart.setText(UtilFormat.getAsMoneyDefNotZero(expense.expPatList[0].costPart * moneyTypeList[selectedMoneyTypePart].equivalent / moneyTypeList[selectedMoneyTypePart].equivalentOriginal))
        if (expense.expPatList.size > 0 && expense.expPatList[0].costWork > 0) etExpCostWork.setText(UtilFormat.getAsMoneyDefNotZero(expense.expPatList[0].costWork * moneyTypeList[selectedMoneyTypeWork].equivalent / moneyTypeList[selectedMoneyTypeWork].equivalentOriginal))
        // The touch area is re-wired on every call and sends taps to pager position 1 when the
        // activity supports it.
        llExpCostTouch.setOnClickListener {
            if (activity is InterfaceItemEdit) {
                (activity as InterfaceItemEdit).setPagerPosition(1)
            }
        }
        // The total field always shows part plus work totals with the currency, whichever layout
        // is visible.
        etExpTotalCost.setText(UtilFormat.getWithCurrency(expense.totalCostPart + expense.totalCostWork))
    }

    /**
     * Called by the pager when this page gains or loses visibility. Before the view exists, only
     * super runs. On show, the fab and all cost and summary views are redrawn, because the expense
     * may have changed elsewhere. On hide, only the fab is hidden.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        if (isViewInited) {
            if (isVisibleToUser) {
                if (AppSett.showFabAdd) fab.show()
                updateTotalCostField()
                refresh()
            } else {
                if (AppSett.showFabAdd) fab.hide()
            }
        }
        super.setUserVisibleHint(isVisibleToUser)
    }

    /**
     * On resume, the summary, the date text (in the configured format and separator) and the cost
     * fields are redrawn from the expense.
     */
    override fun onResume() {
        super.onResume()
        refresh()
        etExpDate.setText(UtilString.formatDate(expense.dateCalendar, AppSett.dateFormat, AppSett.dateSeparator))
        updateTotalCostField()
    }

    /**
     * Redraws the summary card from the first entry. updatePatInfo and updateCatInfo run before
     * pattern and category are read, and both are then dereferenced with !!, so a missing pattern
     * or category throws here.
     */
    private fun refresh() {
        val expPat = expense.expPatList[0]

        expPat.updatePatInfo()
        expPat.pattern!!.updateCatInfo()
        val avatarResId = expPat.pattern!!.avatarResId
        val colorIndex = expPat.pattern!!.category!!.colorCode
        val uri = requireActivity().packageName
        // avatar drawables are addressed as an offset from ic_cat_000
        val img = resources.getIdentifier("ic_cat_000", "drawable", uri)
        // The avatar id is the resolved id of ic_cat_000 plus avatarResId. This assumes the avatar
        // drawables have consecutive ids.
        ivAvatar.setImageResource(img + avatarResId)
        tvName.text = expPat.pattern!!.title
        tvCategory.text = expPat.pattern!!.category!!.title
        tvComment.text = expPat.note
        // The round background is tinted with the category color through SRC_ATOP, so only its
        // opaque pixels take the color.
        val bg = resources.getDrawable(R.drawable.round_layout)
        if (bg != null) {
            bg.setColorFilter(AppConst.colorList[colorIndex], PorterDuff.Mode.SRC_ATOP)
            llAvatar.background = bg
        }

        // The first entry's own cost is shown only when other entries exist. A lone entry's cost
        // already appears in the edit fields.
        if ((expense.expPatList.size > 1 || expense.expPartList.size > 0)) {
            tvCost.visibility = View.VISIBLE
            tvCost.text = UtilFormat.getWithCurrency(expPat.costPart + expPat.costWork)
        } else tvCost.visibility = View.GONE
        if (expense.expPatList.size > 1) {
            llPatternTotalCount.visibility = View.VISIBLE
            // Counts the other patterns, so an expense with 3 patterns shows "+2".
            tvPatternTotalCount.text = "+" + (expense.expPatList.size - 1)
            val bgPat = resources.getDrawable(R.drawable.round_layout)
            if (bgPat != null) {
                bgPat.setColorFilter(AppConst.colorList[colorIndex], PorterDuff.Mode.SRC_ATOP)
                llPatternTotalCount.background = bgPat
                llPatternTotalCount.background.alpha = AppConst.colorAlphaExpPatPart
            }
        } else llPatternTotalCount.visibility = View.GONE
        if (expense.expPartList.size > 0) {
            llPartAdditionalCount.visibility = View.VISIBLE
            // Counts every part entry, so 2 parts show "+2". The square background uses the
            // selection color at the same alpha as the pattern counter.
            tvPartAdditionalCount.text = "+" + expense.expPartList.size
            val bgPart = resources.getDrawable(R.drawable.square_layout)
            if (bgPart != null) {
                bgPart.setColorFilter(AppConst.colorSelection, PorterDuff.Mode.SRC_ATOP)
                llPartAdditionalCount.background = bgPart
                llPartAdditionalCount.background.alpha = AppConst.colorAlphaExpPatPart
            }
        } else llPartAdditionalCount.visibility = View.GONE
    }

    /**
     * Both views open DialogPatAdd for entry 0 after clearing patAddNoEdit and setting patIndex to
     * 0. The second flag is therefore false, and the third tells the dialog whether the expense
     * has other patterns or parts.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.ivNext, R.id.llItem -> {
                if (fragmentManager == null) return
                expense.patAddNoEdit = false
                expense.patIndex = 0
                val dialog = DialogPatAdd.newInstance(expense.expPatList[expense.patIndex], expense.patIndex > 0, expense.expPatList.size > 1 || expense.expPartList.size > 0)
                // This fragment is registered as the dialog's target with request code 0.
                dialog.setTargetFragment(this, 0)
                dialog.show(requireFragmentManager(), "dlgPopupPatAdd")
            }
        }
    }

    /**
     * Builds a calendar from the picked day, month and year through UtilCalendar.setDate. Only a
     * date whose millis differ from the stored one marks the expense for recalculation, replaces
     * dateCalendar and rewrites the date field. Picking the same day changes nothing.
     */
    private val myCallBack = DatePickerDialog.OnDateSetListener { picker, year, monthOfYear, dayOfMonth ->
        val tempCal = UtilCalendar.setDate(dayOfMonth, monthOfYear, year)
        if (expense.dateCalendar.timeInMillis != tempCal.timeInMillis) {
            expense.setChangedWithCalc()
            expense.dateCalendar = tempCal
            etExpDate.setText(UtilString.formatDate(expense.dateCalendar, AppSett.dateFormat, AppSett.dateSeparator))
        }
    }
}
