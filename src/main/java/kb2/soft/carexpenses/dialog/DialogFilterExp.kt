/*
 * Shows a dialog for editing the expense filter of one screen place, with sections for categories,
 * vehicle scope and date period. newInstance decides which sections exist and stores those flags
 * in the arguments. onCreateView reads the flags back, loads the ItemSettFilter for the place and
 * the current vehicle, and builds the controls. The period spinner and the date pickers write to
 * the filter as soon as they change. Category and vehicle choices are written only when the
 * approve button is pressed; it then updates the filter, calls the target fragment's onResume and
 * dismisses.
 */
package kb2.soft.carexpenses.dialog

import android.app.DatePickerDialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.common.AppSett
import kb2.soft.carexpenses.common.exp.StageType
import kb2.soft.carexpenses.custom.CustomSpinnerAdapter
import kb2.soft.carexpenses.obj.menu.Place
import kb2.soft.carexpenses.obj.sett.DbSett
import kb2.soft.carexpenses.obj.sett.FactorySett
import kb2.soft.carexpenses.obj.sett.ItemSettFilter
import kb2.soft.carexpenses.obj.vehicle.FactoryVehicle
import kb2.soft.carexpenses.tool.UtilCalendar
import kb2.soft.carexpenses.tool.UtilString
import java.util.ArrayList
import java.util.Locale

class DialogFilterExp : DialogFragment(), View.OnClickListener {
    /**
     * These flags are set by newInstance and then reassigned from the arguments in onCreateView,
     * so both sources must agree.
     */
    private var place = Place.NONE
    /**
     * When true, a checkbox is built for each category. fullCatFilter additionally shows the extra
     * "not defined" box, whose value is 0.
     */
    private var catFilter = false
    private var fullCatFilter = false
    private var vehFilter = false
    private var dateFilter = false
    /**
     * Assigned in onCreateView, and the spinner, date callbacks and onClick all read it. Any use
     * before the view is created throws.
     */
    lateinit var filter: ItemSettFilter
    /**
     * titles and values are parallel by index: titles[i] is the label for the category value
     * values[i].
     */
    private lateinit var titles: ArrayList<String>
    private lateinit var values: ArrayList<Int>
    /**
     * Holds the stored selected values at first; onClick replaces it with the values of the
     * checked boxes.
     */
    private lateinit var selections: ArrayList<Int>
    private lateinit var dialogDatePickerStart: DialogFragment
    private lateinit var dialogDatePickerFinal: DialogFragment
    /**
     * Re-entrancy guard. While it is true, the aggregate listeners and checkCommonCheckboxes skip
     * their work, so changing one box in code does not set off the others in a loop.
     */
    private var manual = false
    private lateinit var chbFilterVoid: CheckBox
    private lateinit var chbFilterAll: CheckBox
    /**
     * Index 0 is the "not defined" box with tag 0, and index i + 1 is the box for titles[i]. It is
     * only initialized when catFilter is true.
     */
    private lateinit var chbFilterCat: Array<CheckBox?>

    private lateinit var tvPeriod: TextView
    private lateinit var spPeriod: Spinner
    private lateinit var llPeriodRange: LinearLayout
    private lateinit var btnPeriodRangeStart: Button
    private lateinit var btnPeriodRangeFinal: Button

    private lateinit var rgFilterVeh: RadioGroup
    private lateinit var rbFilterVeh0: RadioButton
    private lateinit var rbFilterVeh1: RadioButton
    private lateinit var rbFilterVeh2: RadioButton
    private lateinit var rbFilterVeh3: RadioButton

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The flags and place are read back from the arguments because a recreated fragment loses
        // the fields set in newInstance, while its arguments are kept.
        arguments?.let { args ->
            place = args.getSerializable("place") as Place
            catFilter = args.getBoolean("catFilter")
            fullCatFilter = args.getBoolean("fullCatFilter")
            vehFilter = args.getBoolean("vehFilter")
            dateFilter = args.getBoolean("dateFilter")
        }
        val window = dialog!!.window
        // Removes the dialog's title bar; this is done before the content view is inflated.
        window!!.requestFeature(Window.FEATURE_NO_TITLE)
        val v = inflater.inflate(R.layout.popup_filter_exp, null)
        filter = FactorySett.getSettFilterForPlace(
            requireContext(), place,
            FactoryVehicle.getCurrentVeh(requireContext()).id
        )
        // These casts require the filter to return ArrayList instances; any other List type throws
        // ClassCastException here.
        titles = filter.getTitles() as ArrayList<String>
        values = filter.getValues() as ArrayList<Int>
        selections = filter.getSelections() as ArrayList<Int>
        //Category
        val llFilterCat = v.findViewById<View>(R.id.llFilterCat) as LinearLayout
        val tvFilterCat = v.findViewById<View>(R.id.tvFilterCat) as TextView
        //Vehicle
        val tvFilterVeh = v.findViewById<View>(R.id.tvFilterVeh) as TextView
        rgFilterVeh = v.findViewById<View>(R.id.rgFilterVeh) as RadioGroup
        rbFilterVeh0 = v.findViewById<View>(R.id.rbFilterVeh0) as RadioButton
        rbFilterVeh1 = v.findViewById<View>(R.id.rbFilterVeh1) as RadioButton
        rbFilterVeh2 = v.findViewById<View>(R.id.rbFilterVeh2) as RadioButton
        rbFilterVeh3 = v.findViewById<View>(R.id.rbFilterVeh3) as RadioButton
        v.findViewById<View>(R.id.btnFilterApprove).setOnClickListener(this)
        //Period
        tvPeriod = v.findViewById<View>(R.id.tvPeriod) as TextView
        spPeriod = v.findViewById<View>(R.id.spPeriod) as Spinner
        btnPeriodRangeStart = v.findViewById<View>(R.id.btnPeriodRangeStart) as Button
        btnPeriodRangeFinal = v.findViewById<View>(R.id.btnPeriodRangeFinal) as Button
        llPeriodRange = v.findViewById<View>(R.id.llPeriodRange) as LinearLayout
        //Category
        chbFilterAll = CheckBox(activity)
        chbFilterAll.setText(R.string.show_all)
        chbFilterVoid = CheckBox(activity)
        chbFilterVoid.setText(R.string.show_nothing)
        // Shared by every category box: any single change recomputes the "show all" and "show
        // nothing" boxes.
        val listenerCheckedChange = CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
            if (catFilter) {
                checkCommonCheckboxes()
            }
        }

        // Checking "show all" unchecks "show nothing" and checks every category box; unchecking it
        // does the reverse. manual is held true so the listeners fired by these changes return
        // early.
        chbFilterAll.setOnCheckedChangeListener { buttonView, isChecked ->
            if (!manual) {
                manual = true
                chbFilterVoid.isChecked = !isChecked
                for (i in titles.indices) {
                    chbFilterCat[i + 1]!!.isChecked = isChecked
                }
                // Box 0 follows the bulk change only when it is visible; a hidden box 0 keeps its
                // loaded state.
                if (fullCatFilter) chbFilterCat[0]!!.isChecked = isChecked
                manual = false
            }
        }
        // Mirror of the "show all" listener: checking "show nothing" clears every category box and
        // checks "show all" off.
        chbFilterVoid.setOnCheckedChangeListener { buttonView, isChecked ->
            if (!manual) {
                manual = true
                chbFilterAll.isChecked = !isChecked
                for (i in titles.indices) {
                    chbFilterCat[i + 1]!!.isChecked = !isChecked
                }
                if (fullCatFilter) chbFilterCat[0]!!.isChecked = !isChecked
                manual = false
            }
        }
        // The resulting order is: "show all", box 0, the category boxes, then "show nothing" at
        // the bottom.
        llFilterCat.addView(chbFilterAll)
        if (catFilter) {
            chbFilterCat = arrayOfNulls(titles.size + 1)
            val chbCategory0 = CheckBox(activity)
            var filterString = resources.getString(R.string.show_not_defined)
            // On the event places the "not defined" label also names notes and parts, e.g. "Not
            // defined (notes, parts)".
            if (place == Place.F_SUB_EVENTS_AT_HOME || place == Place.F_MENU_EVENTS) {
                val note = resources.getString(R.string.notes).lowercase(Locale.getDefault())
                val part = resources.getString(R.string.parts).lowercase(Locale.getDefault())
                filterString = "$filterString ($note, $part)"
            }
            chbCategory0.text = filterString
            // Box 0 takes its state from the filter's own check for value 0, while the other boxes
            // take theirs from the selections list.
            chbCategory0.isChecked = filter!!.checkFilterIncludesValue(0)
            chbCategory0.tag = 0
            chbCategory0.setOnCheckedChangeListener(listenerCheckedChange)
            llFilterCat.addView(chbCategory0)
            chbFilterCat[0] = chbCategory0
            for (i in titles.indices) {
                val chbCategory = CheckBox(activity)
                chbCategory.text = titles[i]
                chbCategory.isChecked = selections.contains(values[i])
                chbCategory.tag = values[i]
                chbCategory.setOnCheckedChangeListener(listenerCheckedChange)
                llFilterCat.addView(chbCategory)
                chbFilterCat[i + 1] = chbCategory
            }
            chbFilterCat[0]!!.visibility = if (fullCatFilter) View.VISIBLE else View.GONE
        }
        llFilterCat.addView(chbFilterVoid)
        // Runs only after every category box exists, so the aggregate boxes start out matching the
        // loaded selection.
        if (catFilter) checkCommonCheckboxes()
        //Vehicle
        if (vehFilter) {
            // vehicleModulator values 0 to 3 map to the four radio buttons; any other value leaves
            // all four unchecked.
            rbFilterVeh0!!.isChecked = filter!!.vehicleModulator == 0
            rbFilterVeh1!!.isChecked = filter!!.vehicleModulator == 1
            rbFilterVeh2!!.isChecked = filter!!.vehicleModulator == 2
            rbFilterVeh3!!.isChecked = filter!!.vehicleModulator == 3
            // The label of option 2 gets the current vehicle's title appended.
            rbFilterVeh2!!.text =
                rbFilterVeh2.text.toString() + " " + FactoryVehicle.getCurrentVeh(
                    requireContext()
                ).title
        }
        tvFilterCat.visibility = if (catFilter) View.VISIBLE else View.GONE
        llFilterCat.visibility = if (catFilter) View.VISIBLE else View.GONE
        tvFilterVeh.visibility = if (vehFilter) View.VISIBLE else View.GONE
        rgFilterVeh.visibility = if (vehFilter) View.VISIBLE else View.GONE
        //Period
        if (dateFilter) {
            tvPeriod.visibility = View.VISIBLE
            spPeriod.visibility = View.VISIBLE
            llPeriodRange.visibility = View.GONE
            spPeriod.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parentView: AdapterView<*>?, selectedItemView: View?, position: Int,
                    id: Long
                ) {
                    // Spinner positions are mapped to period types by index, so this value array
                    // must have the same order and length as exp_period_filter_array.
                    val types = resources.getIntArray(R.array.exp_period_filter_array_value)
                        .map { value -> StageType.ALL.forValue(value) }
                    filter.setDateFilterType(types[position])
                    filter!!.setNeedUpdated()
                    // Only the custom period shows the date range buttons. Any other type clears
                    // the stored start and final dates to 0.
                    if (filter.dateFilterType == StageType.CUSTOM_PERIOD) {
                        llPeriodRange.visibility = View.VISIBLE
                        btnPeriodRangeStart.text = UtilString.formatDate(
                            filter.dateFilterStartDate,
                            AppSett.dateFormat, AppSett.dateSeparator
                        )
                        btnPeriodRangeFinal.text = UtilString.formatDate(
                            filter.dateFilterFinalDate,
                            AppSett.dateFormat, AppSett.dateSeparator
                        )
                    } else {
                        llPeriodRange.visibility = View.GONE
                        filter.setDateFilterStart(0)
                        filter.setDateFilterFinal(0)
                    }
                }

                override fun onNothingSelected(parentView: AdapterView<*>?) {}
            }
            val periods = resources.getStringArray(R.array.exp_period_filter_array).toList()
            val types = resources.getIntArray(R.array.exp_period_filter_array_value)
                .map { value -> StageType.ALL.forValue(value) }
            var position = 0
            // Finds the spinner position of the stored period type; if no type matches, the first
            // entry is kept.
            for (i in types.indices) if (types[i] == filter!!.dateFilterType) position = i
            val dataAdapter = CustomSpinnerAdapter(
                requireActivity(), periods
            )
            spPeriod!!.setAdapter(dataAdapter)
            spPeriod!!.setSelection(position)
            // Each button opens a picker at the stored date. The chosen date comes back through
            // myCallBackStart or myCallBackFinal.
            btnPeriodRangeStart.setOnClickListener {
                dialogDatePickerStart = DatePickerFragment.newInstance(
                    UtilCalendar.getDate(filter.dateFilterStartDate),
                    myCallBackStart
                )
                dialogDatePickerStart.show(
                    requireFragmentManager(),
                    "datePicker"
                )
            }
            btnPeriodRangeFinal.setOnClickListener {
                dialogDatePickerFinal = DatePickerFragment.newInstance(
                    UtilCalendar.getDate(filter.dateFilterFinalDate),
                    myCallBackFinal
                )
                dialogDatePickerFinal.show(
                    requireFragmentManager(),
                    "datePicker"
                )
            }
        } else {
            tvPeriod.visibility = View.GONE
            spPeriod.visibility = View.GONE
            llPeriodRange.visibility = View.GONE
        }
        return v
    }

    /**
     * Sets "show all" only if every visible category box is checked, and "show nothing" only if
     * none is. With 3 categories of which 2 are checked, both end up false. It sets manual itself
     * so that updating the two aggregate boxes does not re-check the category boxes.
     */
    private fun checkCommonCheckboxes() {
        if (!manual) {
            manual = true
            var allChecked = true
            var voidChecked = true
            for (i in titles.indices) {
                // chbFilterCat.size is titles.size + 1, so the size test passes for every i and
                // each box i + 1 is read.
                allChecked = if (allChecked && chbFilterCat.size >= i + 1) chbFilterCat[i + 1]!!.isChecked else false
                voidChecked = voidChecked && chbFilterCat.size >= i + 1 && !chbFilterCat[i + 1]!!.isChecked
            }
            if (fullCatFilter) {
                // Box 0 takes part in the result only when fullCatFilter makes it visible.
                allChecked = if (allChecked) chbFilterCat[0]!!.isChecked else false
                voidChecked = voidChecked && !chbFilterCat[0]!!.isChecked
            }
            chbFilterAll.isChecked = allChecked
            chbFilterVoid.isChecked = voidChecked
            manual = false
        }
    }

    /**
     * The chosen start date is written to the filter at once rather than waiting for approve, and
     * the button label is refreshed from the stored value.
     */
    private val myCallBackStart =
        DatePickerDialog.OnDateSetListener { view, year, month, day ->
            val date = UtilCalendar.setDate(day, month, year)
            filter.setDateFilterStart(UtilCalendar.getDate(date))
            filter!!.setNeedUpdated()
            btnPeriodRangeStart.text = UtilString.formatDate(
                filter.dateFilterStartDate,
                AppSett.dateFormat, AppSett.dateSeparator
            )
        }
    /**
     * Same as the start callback, but for the end of the custom period.
     */
    private val myCallBackFinal = DatePickerDialog.OnDateSetListener { view, year, month, day ->
        val date = UtilCalendar.setDate(day, month, year)
        filter.setDateFilterFinal(UtilCalendar.getDate(date))
        filter!!.setNeedUpdated()
        btnPeriodRangeFinal.text = UtilString.formatDate(
            filter.dateFilterFinalDate,
            AppSett.dateFormat, AppSett.dateSeparator
        )
    }

    override fun onClick(v: View) {
        if (v.id == R.id.btnFilterApprove) {
            if (catFilter) {
                // Selections are rebuilt from the tags of the checked boxes. This includes box 0
                // (tag 0), even when it is hidden, using its loaded state.
                selections = ArrayList()
                for (checkBox in chbFilterCat) {
                    if (checkBox!!.isChecked) selections.add(checkBox.tag as Int)
                }
                filter.setCategoriesFilter(selections)
            }
            if (vehFilter) {
                // two id ranges: [firstFrom, firstTo] and [secondFrom, secondTo]
                var firstFrom = -1
                var firstTo = 1000
                var secondFrom = -1
                var secondTo = 1000
                var vehicleModulator = 0
                if (rbFilterVeh0.isChecked) {
                    firstFrom = -1
                    firstTo = 1000
                    secondFrom = -1
                    secondTo = 1000
                    vehicleModulator = 0
                }
                if (rbFilterVeh1.isChecked) {
                    firstFrom = 0
                    firstTo = 0
                    secondFrom = 0
                    secondTo = 0
                    vehicleModulator = 1
                }
                if (rbFilterVeh2.isChecked) {
                    firstFrom = FactoryVehicle.getCurrentVeh(requireContext()).id
                    firstTo = FactoryVehicle.getCurrentVeh(requireContext()).id
                    secondFrom = FactoryVehicle.getCurrentVeh(requireContext()).id
                    secondTo = FactoryVehicle.getCurrentVeh(requireContext()).id
                    vehicleModulator = 2
                }
                // All ids except the current one: with current id 5, the ranges become [1, 4] and
                // [6, 1000].
                if (rbFilterVeh3.isChecked) {
                    firstFrom = 1
                    firstTo = FactoryVehicle.getCurrentVeh(requireContext()).id - 1
                    secondFrom = FactoryVehicle.getCurrentVeh(requireContext()).id + 1
                    secondTo = 1000
                    vehicleModulator = 3
                }
                // The list order is fixed: firstFrom, firstTo, secondFrom, secondTo, then the
                // modulator. onCreateView later reads the modulator back to choose a radio button.
                val vehicles = ArrayList<Int>()
                vehicles.add(firstFrom)
                vehicles.add(firstTo)
                vehicles.add(secondFrom)
                vehicles.add(secondTo)
                vehicles.add(vehicleModulator)
                filter.setVehiclesFilter(vehicles)
            } else {
                // With no vehicle section, the filter is pinned to the current vehicle, using the
                // same shape as option 2.
                val vehicles = ArrayList<Int>()
                vehicles.add(FactoryVehicle.getCurrentVeh(requireContext()).id)
                vehicles.add(FactoryVehicle.getCurrentVeh(requireContext()).id)
                vehicles.add(FactoryVehicle.getCurrentVeh(requireContext()).id)
                vehicles.add(FactoryVehicle.getCurrentVeh(requireContext()).id)
                vehicles.add(2)
                filter.setVehiclesFilter(vehicles)
            }
            // The filter is updated before the target fragment's onResume is called, so that
            // fragment can read the new state when it reloads.
            filter!!.setNeedUpdated()
            filter.update()
            if (targetFragment != null) targetFragment!!.onResume()
            dismiss()
        }
    }

    companion object {
        /**
         * Works out which sections the place supports and copies the flags into the arguments as
         * well as the fields. The context is force-unwrapped, so a null context throws.
         */
        fun newInstance(context: Context?, place: Place): DialogFilterExp {
            val frag = DialogFilterExp()
            frag.place = place
            frag.catFilter = DbSett.existCategoryFilter(place)
            frag.fullCatFilter = DbSett.existCategoryUnsettedFilter(place)
            frag.vehFilter = DbSett.existVehicleFilter(context!!, place)
            frag.dateFilter = DbSett.existDateFilter(place)
            val args = Bundle()
            args.putSerializable("place", place)
            args.putBoolean("catFilter", frag.catFilter)
            args.putBoolean("fullCatFilter", frag.fullCatFilter)
            args.putBoolean("vehFilter", frag.vehFilter)
            args.putBoolean("dateFilter", frag.dateFilter)
            frag.arguments = args
            return frag
        }
    }
}
