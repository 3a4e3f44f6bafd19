/*
 * Shows a dialog where the user picks which categories, and for some places which period, the list
 * at a given place should show. newInstance stores the place and whether it has a date filter in
 * the arguments. onCreateView reads them back, loads the filter settings for that place and the
 * current vehicle, and builds one checkbox per category between a "show all" box and a "show
 * nothing" box. The shared manual flag keeps the checkbox listeners from setting off one another
 * while code changes boxes. The approve button writes the checked values into the filter, updates
 * it, refreshes the target fragment and closes the dialog.
 */
package kb2.soft.carexpenses.dialog

import android.app.DatePickerDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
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

class DialogFilterFuel : DialogFragment(), View.OnClickListener {

    /**
     * titles and values are parallel lists: titles[i] labels box i, and values[i] is the category
     * value that box stands for.
     */
    private lateinit var titles: ArrayList<String>
    private lateinit var values: ArrayList<Int>
    /**
     * Values that were selected before the dialog opened; onClick replaces it with the new choice.
     */
    private lateinit var selections: ArrayList<Int>
    /**
     * Filled in onCreateView with one box per title, so its indices match titles and values.
     */
    private lateinit var chbFilter: Array<CheckBox?>
    private lateinit var llPeriodRange: LinearLayout
    private lateinit var chbFilterAll: CheckBox
    private lateinit var chbFilterVoid: CheckBox
    lateinit var filter: ItemSettFilter

    private lateinit var tvPeriod: TextView
    private lateinit var spPeriod: Spinner
    private lateinit var btnPeriodRangeStart: Button
    private lateinit var btnPeriodRangeFinal: Button
    private lateinit var dialogDatePickerStart: DialogFragment
    private lateinit var dialogDatePickerFinal: DialogFragment

    var place: Place = Place.NONE
    var dateFilter: Boolean = false
    /**
     * Set to true while code changes checkboxes, so their listeners skip their own syncing until
     * it is false again.
     */
    private var manual: Boolean = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        // Arguments survive recreation of the fragment, so the place and date flag are restored
        // from them rather than relying only on the fields set in newInstance.
        arguments?.let {
            place = it.getSerializable(ARG_PLACE) as Place
            dateFilter = it.getBoolean(ARG_DATE_FILTER)
        }
        val rootView = dialog!!.window!!
        // The title bar is removed here, before the view is returned, because Android window
        // features must be requested before content is set.
        rootView.requestFeature(Window.FEATURE_NO_TITLE)
        val view = inflater.inflate(R.layout.popup_filter_fuel, null)

        filter = FactorySett.getSettFilterForPlace(context!!, place, FactoryVehicle.getCurrentVeh(context!!).id)
        titles = filter.getTitles() as ArrayList<String>
        values = filter.getValues() as ArrayList<Int>
        selections = filter.getSelections() as ArrayList<Int>

        val llFilter = view.findViewById<LinearLayout>(R.id.llFilter)
        view.findViewById<View>(R.id.btnFilterApprove).setOnClickListener(this)

        tvPeriod = view.findViewById(R.id.tvPeriod)
        spPeriod = view.findViewById(R.id.spPeriod)
        btnPeriodRangeStart = view.findViewById(R.id.btnPeriodRangeStart)
        btnPeriodRangeFinal = view.findViewById(R.id.btnPeriodRangeFinal)
        llPeriodRange = view.findViewById(R.id.llPeriodRange)

        chbFilterAll = CheckBox(activity)
        chbFilterAll.setText(R.string.show_all)

        chbFilterVoid = CheckBox(activity)
        chbFilterVoid.setText(R.string.show_nothing)

        // Checking "show all" clears "show nothing" and sets every category box to match. manual
        // is raised first, so neither the void listener nor checkCommonCheckboxes reacts to these
        // changes.
        chbFilterAll.setOnCheckedChangeListener { _, isChecked ->
            if (!manual) {
                manual = true
                chbFilterVoid.isChecked = !isChecked
                for (i in titles.indices) {
                    chbFilter[i]!!.isChecked = isChecked
                }
                manual = false
            }
        }

        chbFilterVoid.setOnCheckedChangeListener { _, isChecked ->
            if (!manual) {
                // chbFilterAll is changed before manual is raised, so its listener also runs and
                // sets the category boxes. The loop below then applies the same state: all boxes
                // unchecked when "show nothing" is checked.
                chbFilterAll.isChecked = !isChecked
                manual = true
                for (i in titles.indices) {
                    chbFilter[i]!!.isChecked = !isChecked
                }
                manual = false
            }
        }

        // The layout order is "show all", then the categories, then "show nothing" (added after
        // the loop).
        llFilter.addView(chbFilterAll)

        chbFilter = arrayOfNulls(titles.size)
        for (i: Int in titles.indices) {
            val box = CheckBox(activity)
            box.setText(titles[i])
            // A box starts checked when its value is among the saved selections. The tag keeps
            // that value for onClick.
            box.isChecked = selections.contains(values[i])
            box.tag = values[i]
            box.setOnCheckedChangeListener { _, _ -> checkCommonCheckboxes() }
            llFilter.addView(box)
            chbFilter[i] = box
        }

        llFilter.addView(chbFilterVoid)

        // The period controls are shown only for places that have a date filter; otherwise all
        // three are hidden.
        if (dateFilter) {
            tvPeriod.visibility = View.VISIBLE
            spPeriod.visibility = View.VISIBLE
            llPeriodRange.visibility = View.GONE
            spPeriod.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // The display strings and this int array are parallel, so the spinner position
                    // indexes straight into the StageType list.
                    val values = resources.getIntArray(R.array.exp_period_filter_array_value)
                            .map { StageType.ALL.forValue(it) }
                            .toList()
                    filter.setDateFilterType(values[position])
                    filter.setNeedUpdated()
                    // A custom period shows the range buttons labelled with the stored dates. Any
                    // other type hides them and resets the start and final dates to 0.
                    if (filter.dateFilterType == StageType.CUSTOM_PERIOD) {
                        llPeriodRange.visibility = View.VISIBLE
                        btnPeriodRangeStart.text = UtilString.formatDate(filter.dateFilterStartDate, AppSett.dateFormat, AppSett.dateSeparator)
                        btnPeriodRangeFinal.text = UtilString.formatDate(filter.dateFilterFinalDate, AppSett.dateFormat, AppSett.dateSeparator)
                    } else {
                        llPeriodRange.visibility = View.GONE
                        filter.setDateFilterStart(0)
                        filter.setDateFilterFinal(0)
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }
            val values = resources.getStringArray(R.array.exp_period_filter_array).toList()
            val valuesType = resources.getIntArray(R.array.exp_period_filter_array_value)
                    .map { StageType.ALL.forValue(it) }
                    .toList()
            // The spinner starts at the last position whose type equals the stored one, or at 0 if
            // none matches.
            var currentPosition = 0
            for (i in valuesType.indices) {
                if (valuesType[i] == filter.dateFilterType)
                    currentPosition = i
            }

            val adapter = CustomSpinnerAdapter(activity!!, values)
            spPeriod.adapter = adapter
            spPeriod.setSelection(currentPosition)

            // The picked day, month and year pass through UtilCalendar into the filter's start
            // date. The button label is then redrawn from the stored value.
            val myCallBackStart = DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
                val date = UtilCalendar.setDate(dayOfMonth, monthOfYear, year)
                filter.setDateFilterStart(UtilCalendar.getDate(date))
                filter.setNeedUpdated()
                btnPeriodRangeStart.text = UtilString.formatDate(filter.dateFilterStartDate, AppSett.dateFormat, AppSett.dateSeparator)
            }

            btnPeriodRangeStart.setOnClickListener {
                // The picker opens on the filter's current start date. Both pickers are shown
                // under the same "datePicker" tag.
                dialogDatePickerStart = DatePickerFragment.newInstance(UtilCalendar.getDate(filter.dateFilterStartDate), myCallBackStart)
                dialogDatePickerStart.show(fragmentManager!!, "datePicker")
            }

            val myCallBackFinal = DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
                val date = UtilCalendar.setDate(dayOfMonth, monthOfYear, year)
                filter.setDateFilterFinal(UtilCalendar.getDate(date))
                filter.setNeedUpdated()
                btnPeriodRangeFinal.text = UtilString.formatDate(filter.dateFilterFinalDate, AppSett.dateFormat, AppSett.dateSeparator)
            }

            btnPeriodRangeFinal.setOnClickListener {
                dialogDatePickerFinal = DatePickerFragment.newInstance(UtilCalendar.getDate(filter.dateFilterFinalDate), myCallBackFinal)
                dialogDatePickerFinal.show(fragmentManager!!, "datePicker")
            }
        } else {
            tvPeriod.visibility = View.GONE
            spPeriod.visibility = View.GONE
            llPeriodRange.visibility = View.GONE
        }

        // Brings the "show all" and "show nothing" boxes in line with the initial category states.
        checkCommonCheckboxes()
        manual = false
        return view
    }

    companion object {

        private const val ARG_PLACE = "place"
        private const val ARG_DATE_FILTER = "date_filter"

        /**
         * Sets the fields directly and also copies them into the arguments bundle that
         * onCreateView reads back.
         */
        fun newInstance(place: Place): DialogFilterFuel {
            val f = DialogFilterFuel()
            f.place = place
            f.dateFilter = DbSett.existDateFilter(place)
            val args = Bundle()
            args.putSerializable(ARG_PLACE, place)
            args.putBoolean(ARG_DATE_FILTER, f.dateFilter)
            f.arguments = args
            return f
        }
    }

    // Keeps the "show all" and "show nothing" boxes in step with the category boxes
    private fun checkCommonCheckboxes() {
        // Example: three boxes checked T, F, T. checkNull turns false at index 0 and checkAll at
        // index 1, so both common boxes end up unchecked. With no titles, both end up checked.
        if (!manual) {
            manual = true
            var checkAll = true
            var checkNull = true
            for (i in titles.indices) {
                // Once one box is unchecked, checkAll stays false for the rest of the loop.
                checkAll = if (checkAll) chbFilter[i]!!.isChecked else false
                if (checkNull && chbFilter[i]!!.isChecked) checkNull = false
            }
            chbFilterAll.isChecked = checkAll
            chbFilterVoid.isChecked = checkNull
            manual = false
        }
    }

    override fun onClick(v: View) {
        if (v.id == R.id.btnFilterApprove) {
            // A fresh list is built, so values whose boxes are now unchecked are dropped. Values
            // are read from the tags in box order.
            selections = ArrayList()
            for (box in chbFilter) {
                if (box!!.isChecked) {
                    selections.add(box.tag as Int)
                }
            }
            filter.setCategoriesFilter(selections)
            filter.setNeedUpdated()
            // After the filter is updated, the target fragment's onResume is called so it can
            // redraw with the new filter. Without a target, the dialog just closes.
            filter.update()
            if (targetFragment != null) {
                targetFragment!!.onResume()
            }
            dismiss()
        }
    }
}
