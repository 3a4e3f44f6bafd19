/*
 * Merges a vehicle's expenses that fall in the same calendar period and share a pattern, name and
 * note, after the user picks a date range, a period step and categories. onCreateView reads the
 * vehicle and range from the arguments, fills in missing dates, and builds the date buttons, the
 * step spinner and one category checkbox per filter title. The OK button runs consolidate, which
 * writes the checked category values into the shared filter, checks the range and starts
 * ConsolidateTask. The task walks the date-sorted expenses bucket by bucket, adds duplicate costs
 * onto the first match, deletes the rest, then reports the before and after counts.
 */
package kb2.soft.carexpenses.dialog

import android.app.DatePickerDialog
import android.app.ProgressDialog
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.Toast

import androidx.fragment.app.DialogFragment

import java.util.ArrayList
import java.util.Calendar

import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.common.AddData
import kb2.soft.carexpenses.common.AppSett
import kb2.soft.carexpenses.custom.CustomSpinnerAdapter
import kb2.soft.carexpenses.obj.expense.FactoryExpense
import kb2.soft.carexpenses.obj.expense.ItemExpense
import kb2.soft.carexpenses.obj.menu.Place
import kb2.soft.carexpenses.obj.sett.FactorySett
import kb2.soft.carexpenses.obj.sett.ItemSettFilter
import kb2.soft.carexpenses.obj.vehicle.FactoryVehicle
import kb2.soft.carexpenses.tool.UtilCalendar
import kb2.soft.carexpenses.tool.UtilString

/**
 * The listener methods, the task and the date callbacks all share its mutable fields (dates, step,
 * filter, counters), so the task reads whatever values the user left when OK was pressed.
 */
class DialogVehArchive : DialogFragment(), View.OnClickListener {

    // Replaced from the arguments in onCreateView
    var selectedVehicle: Int = 0
    /**
     * Set by the task to the number of all expenses loaded for the vehicle, before any category
     * filtering; used as the "before" figure in the result toast.
     */
    var countTotal = 0
    /**
     * Incremented once for each expense the task deletes, so countTotal minus this value is the
     * "after" figure.
     */
    var countConsolidated = 0
    var startDate: Int = 0
    var finalDate: Int = 0
    // 0 - year, 1 - quarter, 2 - month, 3 - week, 4 - day
    var selectedStep: Int = 1
    /**
     * Re-entry guard for checkCommonCheckboxes, which runs from every checkbox change listener.
     */
    private var manual = false
    /**
     * Created in onCreateView, shown by the task before it starts and set to null after it
     * finishes.
     */
    private var dialogWait: ProgressDialog? = null
    private lateinit var consolidateTask: ConsolidateTask
    private lateinit var dialogDatePickerStart: DialogFragment
    private lateinit var dialogDatePickerFinal: DialogFragment
    /**
     * Loaded for place and the current vehicle; consolidate rewrites its category selection, and
     * the task uses it to decide which expenses take part.
     */
    lateinit var filter: ItemSettFilter
    private lateinit var selections: MutableList<Int>
    private lateinit var titles: List<String>
    private lateinit var values: List<Int>
    private lateinit var btnArchivePeriodRangeStart: Button
    private lateinit var btnArchivePeriodRangeFinal: Button
    /**
     * Slot 0 holds the hidden "not defined" box (tag 0) and slots 1..n hold one box per filter
     * title, each tagged with its category value.
     */
    private lateinit var chbFilterCat: Array<CheckBox?>
    /**
     * Menu place whose saved filter settings this dialog reads and changes.
     */
    private val place = Place.C_SUB_HOME_EXP

    /**********************************/
    /** CREATE                       **/
    /**********************************/
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Window features must be requested before the dialog's content is added, so this comes
        // first in onCreateView.
        dialog!!.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        // Get Vars from Arguments
        selectedVehicle = (requireArguments().getSerializable("MOVE_IN_ARCHIVE_KEY_0") as Int?)!!
        startDate = (requireArguments().getSerializable("MOVE_IN_ARCHIVE_KEY_1") as Int?)!!
        finalDate = (requireArguments().getSerializable("MOVE_IN_ARCHIVE_KEY_2") as Int?)!!
        // Check/replace Date
        if (startDate == 0) {
            val calendar = Calendar.getInstance()
            calendar.add(Calendar.YEAR, -1)
            startDate = UtilCalendar.getDate(calendar)
        }
        if (finalDate == 0) {
            val calendar = Calendar.getInstance()
            finalDate = UtilCalendar.getDate(calendar)
        }
        //filter titles
        filter = FactorySett.getSettFilterForPlace(requireActivity(), place, FactoryVehicle.getCurrentVeh(requireActivity()).id)
        titles = filter.getTitles()
        values = filter.getValues()
        // The cast lets consolidate and the checkbox setup treat the selection as a list of
        // category values.
        selections = filter.getSelections() as MutableList<Int>
        // Create Tasks
        consolidateTask = ConsolidateTask()
        dialogWait = ProgressDialog(activity)
        dialogWait!!.setProgressStyle(ProgressDialog.STYLE_SPINNER)
        dialogWait?.setMessage(resources.getString(R.string.wait))
        dialogWait?.isIndeterminate = true
        dialogWait?.setCanceledOnTouchOutside(false)
        // create View
        val v = inflater.inflate(R.layout.popup_veh_archive, null)
        val spStep = v.findViewById<Spinner>(R.id.spArchivePeriod)
        // Each callback stores the picked date as the date integer and refreshes the button label,
        // so the next picker opens on the new date.
        val myCallBackStart = DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
            val calendar = UtilCalendar.setDate(dayOfMonth, monthOfYear, year)
            startDate = UtilCalendar.getDate(calendar)
            btnArchivePeriodRangeStart.text = UtilString.formatDate(startDate, AppSett.dateFormat, AppSett.dateSeparator)
        }
        val myCallBackFinal = DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
            val calendar = UtilCalendar.setDate(dayOfMonth, monthOfYear, year)
            finalDate = UtilCalendar.getDate(calendar)
            btnArchivePeriodRangeFinal.text = UtilString.formatDate(finalDate, AppSett.dateFormat, AppSett.dateSeparator)
        }
        btnArchivePeriodRangeStart = v.findViewById(R.id.btnArchivePeriodRangeStart)
        btnArchivePeriodRangeFinal = v.findViewById(R.id.btnArchivePeriodRangeFinal)
        btnArchivePeriodRangeStart.text = UtilString.formatDate(startDate, AppSett.dateFormat, AppSett.dateSeparator)
        btnArchivePeriodRangeFinal.text = UtilString.formatDate(finalDate, AppSett.dateFormat, AppSett.dateSeparator)
        btnArchivePeriodRangeStart.setOnClickListener {
            dialogDatePickerStart = DatePickerFragment.newInstance(UtilCalendar.getDate(startDate), myCallBackStart)
            dialogDatePickerStart.show(requireFragmentManager(), "datePicker")
        }
        btnArchivePeriodRangeFinal.setOnClickListener {
            dialogDatePickerFinal = DatePickerFragment.newInstance(UtilCalendar.getDate(finalDate), myCallBackFinal)
            dialogDatePickerFinal.show(requireFragmentManager(), "datePicker")
        }
        spStep.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                selectedStep = position
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        // Spinner positions match the step codes 0 to 4 used by the task, and the selection is
        // restored from selectedStep (quarter by default).
        spStep.adapter = CustomSpinnerAdapter(requireActivity(), resources.getStringArray(R.array.report_step).toList())
        spStep.setSelection(selectedStep)
        // Set Click Listeners
        v.findViewById<View>(R.id.btnArchiveOk).setOnClickListener(this)
        v.findViewById<View>(R.id.btnArchiveCancel).setOnClickListener(this)
        // Init category-view_menu
        val llCategory = v.findViewById<LinearLayout>(R.id.llFilterCat)
        // Every category box shares this listener, so any toggle re-runs checkCommonCheckboxes.
        val categoryMultiListener = CompoundButton.OnCheckedChangeListener { buttonView, isChecked -> checkCommonCheckboxes() }
        val categorySize = titles.size
        chbFilterCat = arrayOfNulls(categorySize + 1)
        val catAll = CheckBox(activity)
        catAll.text = resources.getString(R.string.show_not_defined)
        // The "not defined" box starts checked only if the saved filter includes value 0.
        catAll.isChecked = filter.checkFilterIncludesValue(0)
        catAll.tag = 0
        catAll.setOnCheckedChangeListener(categoryMultiListener)
        llCategory.addView(catAll)
        chbFilterCat[0] = catAll
        for (i in 0 until categorySize) {
            val catRaw = CheckBox(activity)
            catRaw.text = titles[i]
            // A category box starts checked when its value is among the filter's saved selections.
            catRaw.isChecked = selections.contains(values[i])
            catRaw.tag = values[i]
            catRaw.setOnCheckedChangeListener(categoryMultiListener)
            llCategory.addView(catRaw)
            chbFilterCat[i + 1] = catRaw
        }
        // The "not defined" box is hidden but kept in chbFilterCat, so its checked state still
        // reaches the filter in consolidate.
        if (chbFilterCat[0]!!.visibility != View.GONE)
            chbFilterCat[0]!!.visibility = View.GONE
        checkCommonCheckboxes()
        return v
    }

    /**********************************/
    /** VIEW_MENU BUTTONS LISTENER   **/
    /**********************************/
    private fun checkCommonCheckboxes() {
        if (!manual) {
            manual = true
            var allOn = true
            var allOff = true
            for (i in 0 until titles.size) {
                allOn = allOn && chbFilterCat.size >= i + 1 && chbFilterCat[i + 1]!!.isChecked
                allOff = allOff && chbFilterCat.size >= i + 1 && !chbFilterCat[i + 1]!!.isChecked
            }
            manual = false
        }
    }

    /**
     * OK starts consolidation; Cancel closes the dialog without changes.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.btnArchiveOk -> consolidate()
            R.id.btnArchiveCancel -> dismiss()
        }
    }

    /**********************************/
    /** CHECK CONDITIONS             **/
    /**********************************/
    private fun checkConditions(): Boolean {
        // The range must be non-empty: equal dates are rejected, and consolidate shows a toast
        // instead of running.
        return finalDate > startDate
    }

    /**********************************/
    /** CONSOLIDATE                  **/
    /**********************************/
    private fun consolidate() {
        // Rebuilds the selection from scratch using each checked box's tag, hidden box included,
        // then saves it in the filter the task reads.
        selections = ArrayList()
        for (i in chbFilterCat.indices)
            if (chbFilterCat[i]!!.isChecked) selections.add(chbFilterCat[i]!!.tag as Int)
        filter.setCategoriesFilter(selections)
        if (checkConditions()) {
            // An AsyncTask instance runs only once, so a new one is made each time, but never
            // while the previous one is still running.
            if (consolidateTask.status != AsyncTask.Status.RUNNING) {
                consolidateTask = ConsolidateTask()
                consolidateTask.execute()
            }
        } else {
            Toast.makeText(activity, requireActivity().resources.getString(R.string.data_check), Toast.LENGTH_LONG).show()
        }
    }

    /**********************************/
    /** ARCHIVE                      **/
    /**********************************/
    private inner class ConsolidateTask : AsyncTask<Void, Void, Void>() {

        override fun onPreExecute() {
            super.onPreExecute()
            dialogWait?.show()
        }

        /**
         * Runs off the main thread: it loads the expenses, builds period buckets, merges
         * duplicates inside each bucket, then writes the deletes and updates.
         */
        override fun doInBackground(vararg params: Void?): Void? {
            val where = "vehicle=? "
            val args = arrayOf(selectedVehicle.toString())
            val out_list: MutableList<ItemExpense> = ArrayList()
            // The expenses come sorted by date and then mileage; the bucket loop depends on this
            // date order when it resumes scanning from index i.
            val filter_list = FactoryExpense.getFilteredSorted(requireActivity(), "date,mileage", where, args, false)
            countTotal = filter_list.size
            for (e in filter_list) {
                // Only expenses with exactly one pattern whose category passes the filter become
                // candidates; expenses with several patterns are never touched.
                if (e.expPatList.size == 1)
                    if (filter.checkFilterIncludesValue(e.expPatList[0].pattern!!.category!!.id)) out_list.add(e)
            }
            // Both calendars start at startDate; start is aligned back to the period's beginning
            // and end to one step later, giving a half-open bucket [start, end).
            val start = UtilCalendar.getDate(startDate)
            val end = UtilCalendar.getDate(startDate)
            when (selectedStep) {
                0 -> {
                    start[Calendar.MONTH] = 0
                    start[Calendar.DAY_OF_MONTH] = 1
                    end[Calendar.MONTH] = 0
                    end[Calendar.DAY_OF_MONTH] = 1
                    end.add(Calendar.YEAR, 1)
                }
                1 -> {
                    // Quarter example: a May start (month index 4) becomes 4/3*3 = 3, i.e. 1
                    // April, and end becomes 1 July.
                    start[Calendar.MONTH] = start[Calendar.MONTH] / 3 * 3
                    start[Calendar.DAY_OF_MONTH] = 1
                    end[Calendar.MONTH] = end[Calendar.MONTH] / 3 * 3
                    end[Calendar.DAY_OF_MONTH] = 1
                    end.add(Calendar.MONTH, 3)
                }
                2 -> {
                    start[Calendar.DAY_OF_MONTH] = 1
                    end[Calendar.DAY_OF_MONTH] = 1
                    end.add(Calendar.MONTH, 1)
                }
                3 -> {
                    // Moves to the Sunday of the calendar's current week, and end is then moved 7
                    // days later.
                    start[Calendar.DAY_OF_WEEK] = Calendar.SUNDAY
                    end[Calendar.DAY_OF_WEEK] = Calendar.SUNDAY
                    end.add(Calendar.DATE, 6)
                    end.add(Calendar.DATE, 1)
                }
                4 -> {
                    end.add(Calendar.DATE, 1)
                }
            }
            var startStep = UtilCalendar.getDate(start)
            var endStep = UtilCalendar.getDate(end)
            Log.i("ARCHIVE", "action_date = $startStep - $endStep")
            var i = 0
            // Buckets advance until one starts on or after finalDate; since start is aligned
            // backwards and the last bucket can pass finalDate, expenses slightly outside the
            // picked range but inside a touched bucket are also merged.
            while (startStep < finalDate) {
                val res_list = ArrayList<ItemExpense>()

                // Scanning resumes at the last index that matched in the previous bucket; because
                // the list is date-sorted, earlier entries cannot fall in later buckets.
                for (j in i until out_list.size) {
                    if (out_list[j].date in startStep until endStep) {
                        var found = false
                        var n = 0
                        if (res_list.size != 0)
                            for (k in res_list.indices) {
                                // Two expenses count as duplicates when their pattern id, name and
                                // note all match; res_list only gets unmatched items, so each key
                                // appears in it at most once.
                                if (res_list[k].expPatList[0].pattern!!.id == out_list[j].expPatList[0].pattern!!.id && res_list[k].name == out_list[j].name && res_list[k].note == out_list[j].note) {
                                    found = true
                                    n = k
                                }
                            }
                        if (found) {
                            // Costs are added onto the earliest kept entry, e.g. costParts 10 and
                            // 15 in one month leave 25 on the first expense and mark the second
                            // for deletion.
                            res_list[n].expPatList[0].costPart = res_list[n].expPatList[0].costPart + out_list[j].expPatList[0].costPart
                            res_list[n].expPatList[0].costWork = res_list[n].expPatList[0].costWork + out_list[j].expPatList[0].costWork
                            res_list[n].needUpdate = true
                            out_list[j].needRemove = true
                        } else res_list.add(out_list[j])
                        i = j
                    }
                }
                // Start and end move by the same step, so each following bucket stays the same
                // length and aligned to the period.
                when (selectedStep) {
                    0 -> {
                        start.add(Calendar.YEAR, 1)
                        end.add(Calendar.YEAR, 1)
                    }
                    1 -> {
                        start.add(Calendar.MONTH, 3)
                        end.add(Calendar.MONTH, 3)
                    }
                    2 -> {
                        start.add(Calendar.MONTH, 1)
                        end.add(Calendar.MONTH, 1)
                    }
                    3 -> {
                        start.add(Calendar.DATE, 7)
                        end.add(Calendar.DATE, 7)
                    }
                    4 -> {
                        start.add(Calendar.DATE, 1)
                        end.add(Calendar.DATE, 1)
                    }
                }
                startStep = UtilCalendar.getDate(start)
                endStep = UtilCalendar.getDate(end)
                Log.i("ARCHIVE", "action_date = $startStep - $endStep")
            }
            // Changes are written only after every bucket has been processed; res_list holds the
            // same objects as out_list, so the flags set there show up here.
            for (e in out_list) {
                if (e.needRemove) {
                    countConsolidated++
                    e.delete()
                }
                if (e.needUpdate) {
                    e.update()
                }
            }
            return null
        }

        /**
         * Runs on the main thread; if the fragment is no longer attached it returns early, without
         * the toast or dismiss.
         */
        override fun onPostExecute(result: Void?) {
            super.onPostExecute(result)
            dialogWait?.dismiss()
            dialogWait = null
            val act = activity ?: return
            // Shows the counts as "total -> remaining", e.g. 5 expenses with one merge gives "5 ->
            // 4".
            Toast.makeText(act, "$countTotal -> ${countTotal - countConsolidated}", Toast.LENGTH_LONG).show()
            // The follow-up action runs only when at least one expense was deleted.
            if (countConsolidated > 0) AddData.doAction(act, 0, 16)
            dismiss()
        }
    }

    companion object {

        /**
         * Packs the vehicle and range into arguments that onCreateView reads back; pass 0 for a
         * date to get the default range.
         */
        fun newInstance(selected_vehicle: Int, start_date: Int, final_date: Int): DialogVehArchive {
            val f = DialogVehArchive()
            val args = Bundle()
            args.putSerializable("MOVE_IN_ARCHIVE_KEY_0", selected_vehicle)
            args.putSerializable("MOVE_IN_ARCHIVE_KEY_1", start_date)
            args.putSerializable("MOVE_IN_ARCHIVE_KEY_2", final_date)
            f.arguments = args
            return f
        }
    }
}
