/*
 * Lets the user pick a date range, a grouping step and a sort direction for a fuel report, then
 * builds the report off the UI thread and opens the report screen. The date picker callbacks
 * update two things: the Calendar fields in the companion object, which the background task reads,
 * and int dates that label the buttons and seed the next picker. The spinner and radio button also
 * write into the companion object, so those choices outlive this fragment. Tapping the floating
 * button shows a toast if neither tank has refills. In pro mode it runs ReportFuelTask, which
 * fills the shared calcReport and starts ActivityReportFuel; otherwise it logs an analytics event
 * and opens ActivityPro.
 */
package kb2.soft.carexpenses

import android.app.DatePickerDialog
import android.app.ProgressDialog
import android.content.Context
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
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.util.Calendar
import kb2.soft.carexpenses.common.AddData
import kb2.soft.carexpenses.common.AppSett
import kb2.soft.carexpenses.common.CalcReport
import kb2.soft.carexpenses.common.fuel.TankNumber
import kb2.soft.carexpenses.custom.CustomSpinnerAdapter
import kb2.soft.carexpenses.dialog.DatePickerFragment
import kb2.soft.carexpenses.tool.UtilCalendar
import kb2.soft.carexpenses.tool.UtilString

class FragmentReportFuel : Fragment() {

    /**
     * A fresh picker is built on every button click, so these only hold the most recently shown
     * dialog.
     */
    private lateinit var dialogDatePickerStart: DialogFragment
    private lateinit var dialogDatePickerFinal: DialogFragment
    private lateinit var btnReportFirst: Button
    private lateinit var btnReportFinal: Button
    private lateinit var rbUp: RadioButton
    /**
     * Nullable so that onDestroyView and the task can dismiss it with a safe call.
     */
    private var dialogWait: ProgressDialog? = null
    /**
     * Int-encoded dates used only for button labels and to seed the pickers; onCreateView replaces
     * both initial values before either picker can open.
     */
    private var startDate = 0
    private var endDate = 20300000
    private lateinit var tracker: Tracker
    /**
     * AsyncTask instances can run only once, so the button replaces this with a new task whenever
     * the old one is not running.
     */
    private lateinit var reportFuelTask: ReportFuelTask

    /**
     * Updates the companion firstDate, which the report is built from, and keeps startDate in step
     * with it for the label and the next picker.
     */
    private val myCallBackStart =
        DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
            firstDate = UtilCalendar.setDate(dayOfMonth, monthOfYear, year)
            startDate = UtilCalendar.getDate(firstDate)
            btnReportFirst.text =
                UtilString.formatDate(startDate, AppSett.dateFormat, AppSett.dateSeparator)
        }

    private val myCallBackFinal =
        DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
            finalDate = UtilCalendar.setDate(dayOfMonth, monthOfYear, year)
            endDate = UtilCalendar.getDate(finalDate)
            btnReportFinal.text =
                UtilString.formatDate(endDate, AppSett.dateFormat, AppSett.dateSeparator)
        }

    //-----------------------------------------------------------------
    //- Fragment ------------------------------------------------------
    //-----------------------------------------------------------------

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_reports_fuel, container, false)
        val application = ApplicationAnalytics.application as ApplicationAnalytics
        tracker = application.defaultTracker
        // This first task is never executed; it exists so the status check on the button and the
        // cancel in onDestroyView always have an initialized task, which starts in PENDING state.
        reportFuelTask = ReportFuelTask(activity)
        dialogWait = ProgressDialog(activity)
        dialogWait!!.setProgressStyle(ProgressDialog.STYLE_SPINNER)
        dialogWait!!.setMessage(resources.getString(R.string.wait))
        dialogWait!!.isIndeterminate = true
        dialogWait!!.setCanceledOnTouchOutside(false)
        btnReportFirst = view.findViewById(R.id.btnReportFirst) as Button
        btnReportFinal = view.findViewById(R.id.btnReportFinal) as Button

        btnReportFirst.setOnClickListener { _ ->
            dialogDatePickerStart =
                DatePickerFragment.newInstance(UtilCalendar.getDate(startDate), myCallBackStart)
            // Both pickers share the same tag.
            dialogDatePickerStart.show(requireFragmentManager(), "datePicker")

        }

        btnReportFinal.setOnClickListener { _ ->
            dialogDatePickerFinal =
                DatePickerFragment.newInstance(UtilCalendar.getDate(endDate), myCallBackFinal)
            dialogDatePickerFinal.show(requireFragmentManager(), "datePicker")

        }
        // The range is reset on every view creation: start becomes the first day in the combined
        // BOTH-tank statistics and end becomes today. Step and sort direction, by contrast, are
        // kept from the last visit.
        firstDate = AddData.calcFuel[TankNumber.BOTH.value].stat.dayFirst
        startDate = UtilCalendar.getDate(firstDate)
        btnReportFirst.text = UtilString.formatDate(startDate, AppSett.dateFormat, AppSett.dateSeparator)
        finalDate = Calendar.getInstance()
        endDate = UtilCalendar.getDate(finalDate)
        btnReportFinal.text = UtilString.formatDate(endDate, AppSett.dateFormat, AppSett.dateSeparator)
        rbUp = view.findViewById(R.id.rbUp) as RadioButton
        val spinner = view.findViewById(R.id.spReportStep) as Spinner
        val dataAdapter = CustomSpinnerAdapter(requireActivity(), resources.getStringArray(R.array.report_step).toList())
        spinner.adapter = dataAdapter
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                selectedView: View?,
                position: Int,
                id: Long
            ) {
                // Stored in the companion object so the spinner can be restored to it below and
                // the task can read it.
                selectedStep = position
                val sText = resources.getStringArray(R.array.report_step)
                reportStep = sText[selectedStep]
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }
        // Restores the step chosen on an earlier visit, defaulting to the first entry.
        spinner.setSelection(selectedStep)
        val fab_next = view.findViewById(R.id.fab_next) as FloatingActionButton
        fab_next.setOnClickListener { _ ->
            sortUpNotDown = rbUp.isChecked
            // The error appears only when both tanks have no refills; refills in either tank are
            // enough to continue.
            if (AddData.calcFuel[TankNumber.FIRST.value].refills.size <= 0 && AddData.calcFuel[TankNumber.SECOND.value].refills.size <= 0) {
                val toast = Toast.makeText(activity, resources.getText(R.string.data_full_array_error_item_1), Toast.LENGTH_LONG)
                toast.setGravity(Gravity.CENTER, 0, 0)
                toast.show()
            } else {
                if (AppConfig.pro) {
                    // Guards against starting a second report while one is running; a finished or
                    // never-run task is replaced by a new one.
                    if (reportFuelTask.status != AsyncTask.Status.RUNNING) {
                        reportFuelTask = ReportFuelTask(activity)
                        reportFuelTask.execute()
                    }
                } else {
                    // Non-pro users get an analytics event and are sent to the upgrade screen
                    // instead of the report.
                    tracker.send(
                        HitBuilders.EventBuilder()
                            .setCategory("r_GoPro")
                            .setAction("Fuel Rep Next")
                            .setValue(25)
                            .build()
                    )
                    val intent = Intent(activity, ActivityPro::class.java)
                    startActivity(intent)
                }
            }
        }
        return view
    }

    /*
     * appears when the activity is executed again
     */
    override fun onResume() {
        tracker.setScreenName("FragmentReportFuel")
        tracker.send(HitBuilders.ScreenViewBuilder().build())
        super.onResume()
    }

    /**
     * Cancelling means AsyncTask skips onPostExecute, so the wait dialog is dismissed here to
     * avoid leaving it on screen.
     */
    override fun onDestroyView() {
        reportFuelTask.cancel(true)
        dialogWait?.dismiss()
        super.onDestroyView()
    }

    /*
     * settings menu
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
    }

    /*
     * menu actions
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // selectedReportExp records which report fragment is shown, so choosing the report
            // that is already displayed does nothing.
            R.id.fragment_report_menu_exp -> if (!AppSett.selectedReportExp) {
                AppSett.selectedReportExp = true
                (activity as ActivityMain).appFragmentTransaction.beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_top, R.anim.slide_out_bottom)
                    .replace(R.id.frame_container, FragmentReportExp()).addToBackStack(null)
                    .commit()
            }
            R.id.fragment_report_menu_fuel -> if (AppSett.selectedReportExp) {
                AppSett.selectedReportExp = false
                (activity as ActivityMain).appFragmentTransaction.beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_top, R.anim.slide_out_bottom)
                    .replace(R.id.frame_container, FragmentReportFuel()).addToBackStack(null)
                    .commit()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /*
     * AsyncTask make calc and create Report
     */
    private inner class ReportFuelTask(var context: Context?) : AsyncTask<Void?, Void?, Void?>() {

        /**
         * Runs on the UI thread before doInBackground, so the wait dialog is visible for the whole
         * calculation.
         */
        public override fun onPreExecute() {
            super.onPreExecute()
            dialogWait?.show()
        }

        override fun doInBackground(vararg params: Void?): Void? {
            // A new CalcReport is created on each run and published through the companion object.
            // It uses the range, step and sort values as they are when the task starts.
            calcReport = CalcReport()
            calcReport.create(context!!,
                firstDate,
                finalDate,
                selectedStep,
                sortUpNotDown)
            calcReport.calc()
            return null
        }

        public override fun onPostExecute(result: Void?) {
            super.onPostExecute(result)
            dialogWait?.dismiss()
            // The dialog is dismissed before this check so it closes even when navigation is
            // skipped because the task was cancelled or the fragment is no longer attached.
            if (isCancelled || !isAdded) return
            val intent = Intent(activity, ActivityReportFuel::class.java)
            startActivity(intent)
        }
    }

    companion object {

        /**
         * Written by ReportFuelTask before ActivityReportFuel is started; it is uninitialized
         * until the first report is built.
         */
        lateinit var calcReport: CalcReport

        var selectedStep = 0
        lateinit var reportStep: String
        /**
         * Both start as the current time and are replaced in onCreateView and by the date pickers.
         */
        var firstDate: Calendar = Calendar.getInstance()
        var finalDate: Calendar = Calendar.getInstance()
        var sortUpNotDown = true
    }

}
