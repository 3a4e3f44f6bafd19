/*
 * Shows a dialog that adds a new statistics card, or edits or deletes one in
 * AddData.itemSettCards, through three linked spinners: kind, type and param. Picking a kind
 * rebuilds the type spinner, and picking a type rebuilds the param spinner. The param choice shows
 * the custom date range row or the event range field. Every listener writes into the one shared
 * card object. Save appends it in add mode, Delete removes the entry at selectedCard, and either
 * way the collection is updated and flagged before the listener hears the result and the dialog
 * closes.
 */
package kb2.soft.carexpenses.dialog

import android.app.DatePickerDialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import java.util.Calendar

import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.cardview.CardKind
import kb2.soft.carexpenses.cardview.CardTypeEvent
import kb2.soft.carexpenses.cardview.CardTypeExp
import kb2.soft.carexpenses.cardview.CardTypeFuel
import kb2.soft.carexpenses.common.AddData
import kb2.soft.carexpenses.common.AppSett
import kb2.soft.carexpenses.common.exp.StageType
import kb2.soft.carexpenses.custom.CustomSpinnerAdapter
import kb2.soft.carexpenses.obj.menu.Place
import kb2.soft.carexpenses.obj.sett.ItemSettCard
import kb2.soft.carexpenses.tool.UtilCalendar
import kb2.soft.carexpenses.tool.UtilString

/**
 * Acts as the click listener only for the Save and Delete buttons wired up at the end of
 * onCreateView.
 */
class DialogCardAdd : DialogFragment(), View.OnClickListener {
    private var mListener: CardChangeDialogListener? = null
    /**
     * Index into AddData.itemSettCards.cards: in edit mode it picks the card shown, on Delete it
     * is the index removed, and it is always passed back to the listener.
     */
    private var selectedCard = 0
    private lateinit var spCardKind: Spinner
    private lateinit var spCardType: Spinner
    private lateinit var spCardParam: Spinner
    private lateinit var tvCardKind: TextView
    private lateinit var tvCardParam: TextView
    private lateinit var btnCardPeriodRangeStart: Button
    private lateinit var btnCardPeriodRangeFinal: Button
    private lateinit var llCardPeriodRange: LinearLayout
    private lateinit var llCardEventRange: LinearLayout
    private lateinit var etEventRange: EditText
    private lateinit var dialogDatePickerStart: DialogFragment
    private lateinit var dialogDatePickerFinal: DialogFragment
    /**
     * In add mode a fresh ItemSettCard, in edit mode the entry taken from the cards list; every
     * spinner, text and date listener writes into it.
     */
    private var card: ItemSettCard? = null
    private lateinit var kindTitles: List<String>
    private lateinit var fuelTypeTitles: List<String>
    private lateinit var fuelTypeParamTankValues: List<String>
    private lateinit var expTypeTitles: List<String>
    /**
     * Mutable because onCreateView appends a unit word to two of its entries after loading the
     * array.
     */
    private lateinit var expTypeParamPeriodValues: MutableList<String>
    private lateinit var eventTypeTitles: List<String>
    private lateinit var eventTypeParamPeriodValues: List<String>
    /**
     * True creates a new card and hides Delete; false edits the card at selectedCard.
     */
    private var addNoEdit = true
    /**
     * Constant true, so the param row's visibility depends only on existParam.
     */
    private val showParamValue = true
    /**
     * Label texts for the param row; initSpinnerParam puts the one matching the card's kind into
     * tvCardParam.
     */
    private var fuelTypeParamTankTitles = ""
    private var expTypeParamPeriodTitles = ""
    private var eventTypeParamPeriodTitles = ""

    /**
     * Must be called before the dialog is shown, or onCreate dismisses it and onClick would fail
     * on the null listener.
     */
    fun setCardChangeDialogListener(listener: CardChangeDialogListener) {
        mListener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The system rebuilds a shown dialog without its card, mode and listener (after a
        // rotation), so that copy closes.
        if (mListener == null) dismiss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // requestFeature has to run before the window gets its content, so it comes before
        // anything else here.
        dialog!!.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        val view = inflater.inflate(R.layout.popup_card_add, null)
        // Edit mode requires itemSettCards to be loaded and selectedCard to be a valid index, or
        // this throws.
        card = if (addNoEdit) ItemSettCard() else AddData.itemSettCards!!.cards[selectedCard]

        kindTitles = resources.getStringArray(R.array.stat_home_card_kind).toList()

        fuelTypeTitles = CardTypeFuel.getTitles(requireContext(), true)
        fuelTypeParamTankTitles =  resources.getString(R.string.tank)
        fuelTypeParamTankValues = resources.getStringArray(R.array.stat_home_card_kind_0_param).toList()

        expTypeTitles = CardTypeExp.getTitles(requireContext(), true)
        expTypeParamPeriodTitles = resources.getString(R.string.report_period)
        expTypeParamPeriodValues = resources.getStringArray(R.array.stat_exp_stage_titles_array).toMutableList()
        // Indexes 5 and 7 get a unit word appended, so the array must hold at least eight entries.
        expTypeParamPeriodValues[5] = expTypeParamPeriodValues[5] + " " + getString(R.string.month)
        expTypeParamPeriodValues[7] = expTypeParamPeriodValues[7] + " " + getString(R.string.year)

        eventTypeTitles = CardTypeEvent.getTitles(requireContext(), true)
        eventTypeParamPeriodTitles = resources.getString(R.string.filter)
        eventTypeParamPeriodValues = resources.getStringArray(R.array.stat_event_period_titles_array).toList()

        spCardKind = view.findViewById(R.id.spCardKind)
        spCardType = view.findViewById(R.id.spCardType)
        spCardParam = view.findViewById(R.id.spCardParam)
        tvCardKind = view.findViewById(R.id.tvCardKind)
        tvCardParam = view.findViewById(R.id.tvCardParam)
        llCardPeriodRange = view.findViewById(R.id.llCardPeriodRange)
        llCardEventRange = view.findViewById(R.id.llCardEventRange)
        btnCardPeriodRangeStart = view.findViewById(R.id.btnCardPeriodRangeStart)
        btnCardPeriodRangeFinal = view.findViewById(R.id.btnCardPeriodRangeFinal)
        // Each click builds a new picker seeded with the card's current start date, and the chosen
        // date comes back through myCallBackStart.
        btnCardPeriodRangeStart.setOnClickListener {
             dialogDatePickerStart = DatePickerFragment.newInstance(UtilCalendar.getDate(card!!.startDate), myCallBackStart)
            dialogDatePickerStart.show(requireFragmentManager(), "datePicker")
        }
        btnCardPeriodRangeFinal.setOnClickListener {
             dialogDatePickerFinal = DatePickerFragment.newInstance(UtilCalendar.getDate(card!!.finalDate), myCallBackFinal)
            dialogDatePickerFinal.show(requireFragmentManager(), "datePicker")
        }
        etEventRange = view.findViewById(R.id.etEventRange)
        etEventRange.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            // Empty text counts as 0, and the comparison skips the write when the param listener's
            // setText puts back the same number.
            override fun afterTextChanged(s: Editable) {
                // For event cards the range value is stored in the start date field
                val t = if (etEventRange.text.toString().isNotEmpty()) etEventRange.text.toString().toInt() else 0
                if (card!!.startDate != t) card!!.startDate = t
            }
        })

        spCardKind.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The position becomes a CardKind, then the type spinner is rebuilt, and its own
                // selection listener goes on to rebuild the param spinner.
                card!!.kind = CardKind.EXP.forValue(position)
                initSpinnerType()
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        spCardType.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                card!!.type = position
                initSpinnerParam()
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        spCardParam.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                card!!.param = position
                // Only an EXP card on the custom period shows the date buttons; a date still 0
                // counts as unset and becomes today, so a new card opens with today as both ends.
                if (card!!.kind == CardKind.EXP && card!!.param == StageType.CUSTOM_PERIOD.value) {
                    llCardPeriodRange.visibility = View.VISIBLE
                    if (card!!.startDate == 0) card!!.startDate = UtilCalendar.getDate(Calendar.getInstance())
                    if (card!!.finalDate == 0) card!!.finalDate = UtilCalendar.getDate(Calendar.getInstance())
                    btnCardPeriodRangeStart.text = UtilString.formatDate(card!!.startDate, AppSett.dateFormat, AppSett.dateSeparator)
                    btnCardPeriodRangeFinal.text = UtilString.formatDate(card!!.finalDate, AppSett.dateFormat, AppSett.dateSeparator)
                } else {
                    llCardPeriodRange.visibility = View.GONE
                }
                // An EVENT card shows the range field only for the last filter entry; with four
                // entries, param 3 shows it and params 0 to 2 hide it.
                if (card!!.kind == CardKind.EVENT && card!!.param >= eventTypeParamPeriodValues.size - 1){
                    llCardEventRange.visibility = View.VISIBLE
                    etEventRange.setText(card!!.startDate.toString())
                } else {
                    llCardEventRange.visibility = View.GONE
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        // Sets the param row from the card as loaded, before the place rules below can change its
        // kind.
        initParamVisibility()
        // The collection's place decides whether the kind is fixed: the stat screens force EXP or
        // FUEL and copy settings from the collection, and this runs in edit mode too, overwriting
        // the stored values.
        when (AddData.itemSettCards!!.place) {
            Place.T_MENU_STAT_EXP -> {
                spCardKind.visibility = View.GONE
                tvCardKind.visibility = View.GONE
                card!!.kind = CardKind.EXP
                card!!.param = AddData.itemSettCards!!.param
                // Copies both ends of the period from the collection, so a custom period card here
                // starts with the screen's range.
                card!!.startDate = AddData.itemSettCards!!.startDate
                card!!.finalDate = AddData.itemSettCards!!.finalDate
            }
            Place.T_MENU_STAT_FUEL -> {
                spCardKind.visibility = View.GONE
                tvCardKind.visibility = View.GONE
                card!!.kind = CardKind.FUEL
                card!!.param = AddData.itemSettCards!!.param
            }
            Place.C_SUB_HOME_FUEL -> {
                spCardKind.visibility = View.GONE
                tvCardKind.visibility = View.GONE
                card!!.kind = CardKind.FUEL
            }
            Place.C_SUB_HOME_EXP -> {
                spCardKind.visibility = View.VISIBLE
                tvCardKind.visibility = View.VISIBLE
            }
            else -> {}
        }
        // Runs kind, then type, then param, so each clamp and adapter is based on the kind and
        // type already settled.
        initSpinnerKind()
        initSpinnerType()
        initSpinnerParam()

        view.findViewById<View>(R.id.btnCardSave).setOnClickListener(this)
        view.findViewById<View>(R.id.btnCardDelete).visibility = if (addNoEdit) View.GONE else View.VISIBLE
        view.findViewById<View>(R.id.btnCardDelete).setOnClickListener(this)
        return view
    }

    private fun initParamVisibility(){
        // existParam is checked again on every type and param rebuild, because a kind change can
        // add or remove the param row.
        spCardParam.visibility = if (showParamValue && card!!.existParam(activity)) View.VISIBLE else View.GONE
        tvCardParam.visibility = if (showParamValue && card!!.existParam(activity)) View.VISIBLE else View.GONE
    }

    private fun initSpinnerKind() {
        val kindTitleAdapter = CustomSpinnerAdapter(requireActivity(), kindTitles)
        spCardKind.adapter = kindTitleAdapter
        spCardKind.setSelection(card!!.kind.value)
    }

    /**
     * When the stored type does not fit the new kind's list, both type and param reset to 0; a
     * card with type 5 switched to a kind with three titles ends with type 0 and param 0.
     */
    private fun initSpinnerType() {
        initParamVisibility()
        val typeTitleAdapter = when (card!!.kind) {
            CardKind.FUEL -> {
                val ad = CustomSpinnerAdapter(requireActivity(), fuelTypeTitles)
                if (card!!.type >= fuelTypeTitles.size) {
                    card!!.type = 0
                    card!!.param = 0
                }
                ad
            }
            CardKind.EXP -> {
                val ad = CustomSpinnerAdapter(requireActivity(), expTypeTitles)
                if (card!!.type >= expTypeTitles.size) {
                    card!!.type = 0
                    card!!.param = 0
                }
                ad
            }
            else -> {
                val ad = CustomSpinnerAdapter(requireActivity(), eventTypeTitles)
                if (card!!.type >= eventTypeTitles.size) {
                    card!!.type = 0
                    card!!.param = 0
                }
                ad
            }
        }
        spCardType.adapter = typeTitleAdapter
        spCardType.setSelection(card!!.type)
    }

    /**
     * Sets the row label for the kind and clamps param into the list; param 7 on a fuel list of
     * three entries becomes 0.
     */
    private fun initSpinnerParam() {
        initParamVisibility()
        val paramTitleAdapter = when (card!!.kind) {
            CardKind.FUEL -> {
                val ad = CustomSpinnerAdapter(requireActivity(), fuelTypeParamTankValues)
                tvCardParam.text = fuelTypeParamTankTitles
                if (card!!.param >= fuelTypeParamTankValues.size) {
                    card!!.param = 0
                }
                ad
            }
            CardKind.EXP -> {
                val ad = CustomSpinnerAdapter(requireActivity(), expTypeParamPeriodValues)
                tvCardParam.text = expTypeParamPeriodTitles
                if (card!!.param >= expTypeParamPeriodValues.size) {
                    card!!.param = 0
                }
                ad
            }
            else -> {
                val ad = CustomSpinnerAdapter(requireActivity(), eventTypeParamPeriodValues)
                tvCardParam.text = eventTypeParamPeriodTitles
                if (card!!.param >= eventTypeParamPeriodValues.size) {
                    card!!.param = 0
                }
                ad
            }
        }
        spCardParam.adapter = paramTitleAdapter
        spCardParam.setSelection(card!!.param)
    }

    /**
     * Any click, including an unknown id, notifies the listener with need_update true and then
     * dismisses.
     */
    override fun onClick(v: View) {
        var isDelete = false
        when (v.id) {
            R.id.btnCardSave -> {
                // Only add mode appends, because in edit mode the card was taken from this list.
                if (addNoEdit && card != null) AddData.itemSettCards!!.cards.add(card!!)
                AddData.itemSettCards!!.update()
                AddData.itemSettCards!!.setNeedUpdated()
            }
            R.id.btnCardDelete -> {
                // The index is removed only when it is still inside the list, but update and the
                // listener run even when nothing was removed.
                if (AddData.itemSettCards!!.cards.size > selectedCard) AddData.itemSettCards!!.cards.removeAt(selectedCard)
                AddData.itemSettCards!!.update()
                AddData.itemSettCards!!.setNeedUpdated()
                isDelete = true
            }
        }
        mListener!!.onFinishDialog(true, card, isDelete, selectedCard)
        dismiss()
    }

    /**
     * The picker supplies year, month and day in that order, and they go to setDate as day, month,
     * year before the date is stored as an Int and the button relabeled.
     */
    private val myCallBackStart = DatePickerDialog.OnDateSetListener { _, i, i2, i3 ->
        val calendar = UtilCalendar.setDate(i3, i2, i)
        card!!.startDate = UtilCalendar.getDate(calendar)
        btnCardPeriodRangeStart.text = UtilString.formatDate(card!!.startDate, AppSett.dateFormat, AppSett.dateSeparator)
    }
    /**
     * Same as the start callback but for the end of the custom period.
     */
    private val myCallBackFinal = DatePickerDialog.OnDateSetListener { _, i, i2, i3 ->
        val calendar = UtilCalendar.setDate(i3, i2, i)
        card!!.finalDate = UtilCalendar.getDate(calendar)
        btnCardPeriodRangeFinal.text = UtilString.formatDate(card!!.finalDate, AppSett.dateFormat, AppSett.dateSeparator)
    }

    /**
     * Receives the edited card and, as deleted_postion, selectedCard after both Save and Delete.
     */
    interface CardChangeDialogListener {
        fun onFinishDialog(need_update: Boolean, card: ItemSettCard?, deleted: Boolean, deleted_postion: Int)
    }

    companion object {
        /**
         * Sets the index and mode as plain fields on the new instance; the listener must still be
         * attached with setCardChangeDialogListener.
         */
        fun newInstance(selected: Int, add_no_edit: Boolean): DialogCardAdd {
            return DialogCardAdd().apply {
                selectedCard = selected
                addNoEdit = add_no_edit
            }
        }
    }
}
