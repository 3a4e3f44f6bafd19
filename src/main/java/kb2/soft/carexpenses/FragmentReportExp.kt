/*
 * Builds an expense report: the user picks a date range, a step, a sort order and expense
 * categories, and the report data is computed in the background before a report activity opens.
 * onCreateView sets the default range from the first recorded expense to today and fills one
 * checkbox per category. The date pickers, radio button and spinner then update the fields and
 * companion values that the report task reads. The floating button saves the checked categories to
 * the filter and, for pro users, starts ReportExpTask. That task fills the shared
 * AddData.reportExpensesDatas list, and onPostExecute either opens ActivityReportExp or shows a
 * toast.
 */
package kb2.soft.carexpenses

import android.app.DatePickerDialog
import android.app.ProgressDialog
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.util.ArrayList
import java.util.Calendar
import kb2.soft.carexpenses.common.AddData
import kb2.soft.carexpenses.common.AppSett
import kb2.soft.carexpenses.custom.CustomSpinnerAdapter
import kb2.soft.carexpenses.dialog.DatePickerFragment
import kb2.soft.carexpenses.obj.category.FactoryCategory
import kb2.soft.carexpenses.obj.menu.Place
import kb2.soft.carexpenses.obj.sett.FactorySett
import kb2.soft.carexpenses.obj.sett.ItemSettFilter
import kb2.soft.carexpenses.obj.vehicle.FactoryVehicle
import kb2.soft.carexpenses.tool.UtilCalendar
import kb2.soft.carexpenses.tool.UtilString

class FragmentReportExp : Fragment() {

    /**
     * startDate and endDate hold dates in the Int form returned by UtilCalendar.getDate and are
     * the range bounds passed to getReportData; onCreateView overwrites both before the screen is
     * used.
     */
    private var startDate: Int = 0
    private var endDate = 20200000
    private lateinit var dialogDatePickerStart: DialogFragment
    private lateinit var dialogDatePickerFinal: DialogFragment
    private lateinit var btnReportFirst: Button
    private lateinit var btnReportFinal: Button
    /**
     * Created in onCreateView, shown in the task's onPreExecute, and dismissed either when the
     * task finishes or in onDestroyView.
     */
    private var dialogWait: ProgressDialog? = null

    /**
     * These four live in the companion object, so they are shared by every instance and outlast
     * the fragment; the step chosen last time comes back when the screen is rebuilt, and the sort
     * order is taken from the radio button the screen shows.
     */
    companion object {
        private lateinit var firstDate: Calendar
        private lateinit var finalDate: Calendar
        var sortUpNotDown = true
        var selectedStep = 0
    }

    private lateinit var tracker: Tracker
    /**
     * One checkbox per category, in the same order as FactoryCategory.getCategories; each box's
     * tag holds the category id that the floating button reads back.
     */
    private lateinit var chbCats: Array<CheckBox?>
    /**
     * Created in onCreateView so that the status check in the floating button has an object to
     * test. An AsyncTask can be executed only once, so each run gets a new instance.
     */
    private var mReportExpTask: ReportExpTask? = null
    private lateinit var rbUp: RadioButton
    private lateinit var filter: ItemSettFilter

    /**
     * Without setHasOptionsMenu the fragment's onCreateOptionsMenu and onOptionsItemSelected would
     * not be called.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        setHasOptionsMenu(true)
        super.onCreate(savedInstanceState)
    }

    /**
     * Keeps the calendar, the Int date and the button label for the range start in step; year,
     * month and day are passed to UtilCalendar.setDate exactly as the picker delivers them.
     */
    private val myCallBackStart = DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
        firstDate = UtilCalendar.setDate(dayOfMonth, month, year)
        startDate = UtilCalendar.getDate(firstDate)
        btnReportFirst.text = UtilString.formatDate(startDate, AppSett.dateFormat, AppSett.dateSeparator)
    }

    private val myCallBackFinal = DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
        finalDate = UtilCalendar.setDate(dayOfMonth, month, year)
        endDate = UtilCalendar.getDate(finalDate)
        btnReportFinal.text = UtilString.formatDate(endDate, AppSett.dateFormat, AppSett.dateSeparator)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_report_exp, container, false)
        tracker = (ApplicationAnalytics.application as ApplicationAnalytics).defaultTracker
        mReportExpTask = ReportExpTask()

        // setCanceledOnTouchOutside(false) keeps a tap outside the dialog from closing it while
        // the report is being built.
        dialogWait = ProgressDialog(activity)
        dialogWait!!.setProgressStyle(ProgressDialog.STYLE_SPINNER)
        dialogWait!!.setMessage(resources.getString(R.string.wait))
        dialogWait!!.isIndeterminate = true
        dialogWait!!.setCanceledOnTouchOutside(false)

        btnReportFirst = rootView.findViewById(R.id.btnReportFirst)
        btnReportFinal = rootView.findViewById(R.id.btnReportFinal)

        btnReportFirst.setOnClickListener {
            // The picker opens on the current start date; both pickers share the tag "datePicker".
            dialogDatePickerStart = DatePickerFragment.newInstance(UtilCalendar.getDate(startDate), myCallBackStart)
            dialogDatePickerStart.show(requireFragmentManager(), "datePicker")
        }

        btnReportFinal.setOnClickListener {
            dialogDatePickerFinal = DatePickerFragment.newInstance(UtilCalendar.getDate(endDate), myCallBackFinal)
            dialogDatePickerFinal.show(requireFragmentManager(), "datePicker")
        }

        // The default range runs from the first expense date known to calcExp up to today.
        firstDate = AddData.calcExp.allFirstDateCalendar
        startDate = UtilCalendar.getDate(firstDate)

        btnReportFirst.text = UtilString.formatDate(startDate, AppSett.dateFormat, AppSett.dateSeparator)

        finalDate = Calendar.getInstance()
        endDate = UtilCalendar.getDate(finalDate)

        btnReportFinal.text = UtilString.formatDate(endDate, AppSett.dateFormat, AppSett.dateSeparator)

        // The flag is taken from rbUp when the view is built. The listener fires whenever rbUp's
        // checked state changes, so the flag follows the button in both directions.
        rbUp = rootView.findViewById<RadioButton>(R.id.rbUp).apply {
            sortUpNotDown = isChecked
            setOnCheckedChangeListener { checkButtom, _ ->
                sortUpNotDown = checkButtom.isChecked
            }
        }

        rootView.findViewById<Spinner>(R.id.spReportStep).apply {
            this.adapter = CustomSpinnerAdapter(requireActivity(), this@FragmentReportExp.resources.getStringArray(R.array.report_step).toList())
            this.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    selectedStep = position
                    val stepNamesList = this@FragmentReportExp.resources.getStringArray(R.array.report_step)
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }
            // Restores the step kept in the companion object; the selection listener then writes
            // the chosen position back to selectedStep.
            this.setSelection(selectedStep)
        }

        val llRCats = rootView.findViewById<LinearLayout>(R.id.llReportExpCategoris)

        // The filter is stored per place and per current vehicle id. It decides which category
        // boxes start checked, and the floating button writes the new choice back into it.
        filter = FactorySett.getSettFilterForPlace(requireActivity(), Place.F_SUB_EXPENSES_AT_REPORT, FactoryVehicle.getCurrentVeh(requireActivity()).id)

        // The list is fetched again at each use; index i of that list always pairs with
        // chbCats[i].
        chbCats = arrayOfNulls(FactoryCategory.getCategories(requireActivity()).size)
        for (i in 0 until FactoryCategory.getCategories(requireActivity()).size) {
            val chb = CheckBox(activity)
            chb.text = FactoryCategory.getCategories(requireActivity())[i].title
            chb.isChecked = filter.checkFilterIncludesValue(FactoryCategory.getCategories(requireActivity())[i].id)
            chb.tag = FactoryCategory.getCategories(requireActivity())[i].id
            llRCats.addView(chb)
            chbCats[i] = chb
        }

        rootView.findViewById<FloatingActionButton>(R.id.fab_next).apply {
            this.setOnClickListener {

                // The category choice is saved through filter.update before the pro check, so it
                // persists even when a non-pro user is sent to ActivityPro.
                val catIds = mutableListOf<Int>()
                for (ch in chbCats) {
                    if (ch!!.isChecked)
                        catIds.add(ch.tag as Int)
                }
                filter.setCategoriesFilter(catIds)
                filter.update()
                if (AppConfig.pro) {
                    // A click while a task is running is ignored; a finished or never-started task
                    // is replaced by a fresh one.
                    if (mReportExpTask!!.status != AsyncTask.Status.RUNNING) {
                        mReportExpTask = ReportExpTask()
                        mReportExpTask!!.execute()
                    }
                } else {
                    // Non-pro users get an analytics event and are taken to the ActivityPro screen
                    // instead of the report.
                    tracker.send(HitBuilders.EventBuilder().setCategory("r_GoPro").setAction("Exp Rep Next").setValue(25).build())
                    startActivity(Intent(activity, ActivityPro::class.java))
                }
            }
        }
        return rootView
    }

    override fun onResume() {
        tracker.setScreenName("FragmentReportExp")
        tracker.send(HitBuilders.ScreenViewBuilder().build())
        super.onResume()
    }

    /**
     * Cancelling the task means AsyncTask skips onPostExecute, so no activity or toast is started
     * for a view that is gone.
     */
    override fun onDestroyView() {
        mReportExpTask?.cancel(true)
        dialogWait?.dismiss()
        super.onDestroyView()
    }

    /**
     * Only the item that switches to the other report type is visible, depending on
     * AppSett.selectedReportExp.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.fragment_report_menu, menu)
        val fuel = menu.findItem(R.id.fragment_report_menu_fuel)
        val exp = menu.findItem(R.id.fragment_report_menu_exp)
        fuel.isVisible = AppSett.selectedReportExp
        exp.isVisible = !AppSett.selectedReportExp
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Switching records the choice in AppSett, replaces the fragment in frame_container
            // and adds the change to the back stack; picking the report type already shown does
            // nothing.
            R.id.fragment_report_menu_exp -> {
                if (!AppSett.selectedReportExp) {
                    AppSett.selectedReportExp = true
                    (activity as ActivityMain).appFragmentTransaction
                            .beginTransaction()
                            .setCustomAnimations(R.anim.slide_in_top, R.anim.slide_out_bottom)
                            .replace(R.id.frame_container, FragmentReportExp())
                            .addToBackStack(null)
                            .commit()
                }
            }
            R.id.fragment_report_menu_fuel -> {
                if (AppSett.selectedReportExp) {
                    AppSett.selectedReportExp = false
                    (activity as ActivityMain).appFragmentTransaction
                            .beginTransaction()
                            .setCustomAnimations(R.anim.slide_in_top, R.anim.slide_out_bottom)
                            .replace(R.id.frame_container, FragmentReportFuel())
                            .addToBackStack(null)
                            .commit()
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private inner class ReportExpTask : AsyncTask<Void, Void, Void>() {

        override fun onPreExecute() {
            super.onPreExecute()
            dialogWait?.show()
        }

        /**
         * Entry 0 is the summary for the whole range, followed by one entry per step period. Any
         * result with a zero count or zero total cost is left out of the list.
         */
        override fun doInBackground(vararg params: Void?): Void? {
            AddData.reportExpensesDatas = ArrayList()
            var reportExpensesData = AddData.calcExp.getReportData(requireContext(), startDate, endDate)
            if (reportExpensesData.countTotal > 0 && reportExpensesData.costTotal != 0.0f)
                AddData.reportExpensesDatas.add(reportExpensesData)

            // The result is a flat list of begin/end pairs, [b0, e0, b1, e1, ...], and pair i is
            // read at 2*i and 2*i+1. For example, a size of 6 gives 3 periods; a trailing odd
            // element would be skipped by the integer division.
            val dateForReport = UtilCalendar.getDateForDatesAndStepCode(startDate, endDate, selectedStep, sortUpNotDown)
            for (i in 0 until dateForReport.size / 2) {
                reportExpensesData = AddData.calcExp.getReportData(requireContext(), dateForReport[2 * i], dateForReport[2 * i + 1])
                if (reportExpensesData.countTotal > 0 && reportExpensesData.costTotal != 0.0f)
                    AddData.reportExpensesDatas.add(reportExpensesData)
            }
            return null
        }

        override fun onPostExecute(result: Void?) {
            super.onPostExecute(result)
            dialogWait?.dismiss()
            // The report opens only if the list holds an entry and its first entry has a positive
            // count. The data itself travels through AddData.reportExpensesDatas; only the sort
            // order goes as the "ascending" extra.
            if (AddData.reportExpensesDatas.size > 0 && AddData.reportExpensesDatas[0].countTotal > 0) {
                val intent = Intent(activity, ActivityReportExp::class.java)
                intent.putExtra("ascending", sortUpNotDown)
                startActivity(intent)
            } else {
                // If there is nothing to report, a long toast is shown in the centre of the
                // screen.
                val toast = Toast.makeText(activity, resources.getText(R.string.data_full_array_error_item_1), Toast.LENGTH_LONG)
                toast.setGravity(Gravity.CENTER, 0, 0)
                toast.show()
            }
        }
    }
}
