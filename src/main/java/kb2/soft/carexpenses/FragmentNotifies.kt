/*
 * A settings screen for three reminder kinds (popup, push and calendar) that writes each control
 * change straight into AppSett and shows an approve menu item once anything has changed.
 * onCreateView attaches the listeners first and then loads AppSett into the switches and
 * checkboxes while manual is false, so the checkbox and calendar-switch listeners ignore those
 * writes; manual becomes true at the end. Turning calendar reminders on goes through
 * UtilPermissions and starts ServiceCalPreparing. Two broadcast receivers, registered in onResume
 * and removed in onPause, resync the calendar switch and fill the calendar spinner. Saving sets
 * AddData flags, and leaving with unapproved edits brings up a save prompt.
 */
package kb2.soft.carexpenses

import android.app.AlertDialog
import android.app.TimePickerDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker

import kb2.soft.carexpenses.common.AddData
import kb2.soft.carexpenses.common.AppSett
import kb2.soft.carexpenses.custom.CustomSpinnerAdapter
import kb2.soft.carexpenses.obj.calendar.FactoryCalendar
import kb2.soft.carexpenses.obj.calendar.ItemCalendar
import kb2.soft.carexpenses.services.ServiceCalPreparing
import kb2.soft.carexpenses.tool.UtilPermissions

class FragmentNotifies : Fragment() {
    /**
     * Spinner position of the chosen calendar: first taken from the stored idCalendar, then from
     * each user selection.
     */
    private var selectedCal = 0
    /**
     * True while AppSett holds edits the user has not approved; it drives the visibility of the
     * approve menu item.
     */
    private var needApprove = false
    /**
     * False during programmatic updates (view setup and the notify broadcast), so listeners that
     * check it do not record those updates as user edits.
     */
    private var manual = false
    private lateinit var mTracker: Tracker
    /**
     * Nullable because edits can happen before the options menu exists; updateMenuVisibility uses
     * a safe call and onCreateOptionsMenu reapplies the state.
     */
    private var menuItemApproveChanges: MenuItem? = null
    /**
     * Receivers are created and registered in onResume and unregistered in onPause; brRegistered
     * tracks which of those happened last.
     */
    private lateinit var br : BroadcastReceiver
    private lateinit var brList : BroadcastReceiver
    /**
     * Stops onResume from registering twice and onPause from unregistering receivers that were
     * never registered.
     */
    private var brRegistered = false

    private lateinit var swReminderPopup: Switch
    private lateinit var swReminderPush: Switch
    private lateinit var swReminderCalendar: Switch

    private lateinit var chbReminderPopupDay: CheckBox
    private lateinit var chbReminderPopupWeek: CheckBox
    private lateinit var chbReminderPopupMonth: CheckBox

    private lateinit var chbReminderPushDay: CheckBox
    private lateinit var chbReminderPushWeek: CheckBox
    private lateinit var chbReminderPushMonth: CheckBox

    private lateinit var tvReminderPushTime: TextView
    private lateinit var spCalendar: Spinner
    /**
     * Null until the first list broadcast reaches initCalendarList, which assigns it before any
     * use.
     */
    var calendarList: List<ItemCalendar>? = null

    /**
     * The block is handed to UtilPermissions.checkCalendarPermissionsAndDo. When it runs, it turns
     * the calendar setting on, syncs the switch, shows the spinner and starts ServiceCalPreparing
     * with calendar_task 0. The spinner is only filled later, when brList receives its broadcast.
     */
    private fun wantCalendarEnable(){
        UtilPermissions.checkCalendarPermissionsAndDo(
            requireActivity()
        ) {
            AppSett.reminderCalendar.enabled = true
            // If this changes the switch, its listener runs again; the setting is already true, so
            // that listener's enable check fails and this method is not called a second time.
            swReminderCalendar.isChecked = AppSett.reminderCalendar.enabled
            if (AppSett.reminderCalendar.enabled) {
                spCalendar.visibility = View.VISIBLE
                requireActivity().startService(
                    Intent(
                        requireActivity(),
                        ServiceCalPreparing::class.java
                    ).putExtra("calendar_task", 0)
                )
            } else {
                spCalendar.visibility = View.GONE
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super so the fragment adds its approve item to the host's options menu.
        setHasOptionsMenu(true)
        super.onCreate(savedInstanceState)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.fragment_notifies_menu, menu)
        menuItemApproveChanges = menu.findItem(R.id.fragment_notifies_menu_ok)
        // Applies needApprove here because a switch listener may have set it during view setup,
        // before the item existed.
        updateMenuVisibility()
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Stores the new approve state and touches the menu only when it differs; a repeat call with
     * true after the first one does nothing.
     */
    private fun updateMenuVisibility(newValue: Boolean) {
        if (needApprove != newValue) {
            needApprove = newValue
            updateMenuVisibility()
        }
    }

    private fun updateMenuVisibility() {
        menuItemApproveChanges?.isVisible = needApprove
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Home finishes the host activity; any prompt about unsaved edits comes from onPause.
            android.R.id.home -> {
                requireActivity().finish()
                true
            }
            // Returns false even after saving, so the selection still goes on to the other menu
            // handlers.
            R.id.fragment_notifies_menu_ok -> {
                if (needApprove) {
                    saveChanges()
                }
                false
            }
            else -> false
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val result:View = inflater.inflate(R.layout.fragment_reminders,container,false)

        // The application object must be an ApplicationAnalytics, or this cast throws
        // ClassCastException.
        val application = requireActivity().application as ApplicationAnalytics
        mTracker = application.defaultTracker

        swReminderPopup = result.findViewById(R.id.swReminderPopup)
        swReminderPush = result.findViewById(R.id.swReminderPush)
        swReminderCalendar = result.findViewById(R.id.swReminderCalendar)

        chbReminderPopupDay = result.findViewById(R.id.chbReminderPopupDay)
        chbReminderPopupWeek = result.findViewById(R.id.chbReminderPopupWeek)
        chbReminderPopupMonth = result.findViewById(R.id.chbReminderPopupMonth)

        chbReminderPushDay = result.findViewById(R.id.chbReminderPushDay)
        chbReminderPushWeek = result.findViewById(R.id.chbReminderPushWeek)
        chbReminderPushMonth = result.findViewById(R.id.chbReminderPushMonth)

        tvReminderPushTime = result.findViewById(R.id.tvReminderPushTime)
        spCalendar = result.findViewById(R.id.spCalendar)
        // Stays hidden until calendar reminders are on and a calendar list has been loaded.
        spCalendar.visibility = View.GONE

        swReminderPopup.setOnCheckedChangeListener { _, isChecked ->
            var isCheckedInternal:Boolean = isChecked
            // If popup reminders are pro-gated and the app is not pro, this sends a GoPro
            // analytics event, opens ActivityPro and forces the switch off. The nested
            // setChecked(false) runs this listener again with false before the outer call goes on.
            if(isCheckedInternal && AppSett.reminderPopup.proCheck && !AppConfig.pro){
                mTracker.send(HitBuilders.EventBuilder().setCategory("r_GoPro").setAction("Enable Popup").setValue(25).build())
                startActivity(Intent(requireActivity(), ActivityPro::class.java))
                isCheckedInternal = false
                swReminderPopup.isChecked = false
            }

            if (AppSett.reminderPopup.enabled != isCheckedInternal) {
                AppSett.reminderPopup.enabled = isCheckedInternal
                updateMenuVisibility(true)
            }

            chbReminderPopupDay.isEnabled = isCheckedInternal
            chbReminderPopupWeek.isEnabled = isCheckedInternal
            chbReminderPopupMonth.isEnabled = isCheckedInternal
            // Turning the type off clears its period boxes and always marks the screen unsaved,
            // even when nothing changed. For example, the re-entrant call from the pro branch
            // above ends up here.
            if(!isCheckedInternal) {
                chbReminderPopupDay.isChecked = false
                chbReminderPopupWeek.isChecked = false
                chbReminderPopupMonth.isChecked = false
                updateMenuVisibility(true)
            }
        }
        // Same flow as the popup switch, but for push reminders; it also shows or hides the time
        // row.
        swReminderPush.setOnCheckedChangeListener{ _, isChecked ->
            var isCheckedInternal:Boolean = isChecked
            if(isCheckedInternal && AppSett.reminderPush.proCheck && !AppConfig.pro){
                mTracker.send(HitBuilders.EventBuilder().setCategory("r_GoPro").setAction("Enable Push").setValue(25).build())
                startActivity(Intent(requireActivity(), ActivityPro::class.java))
                isCheckedInternal = false
                swReminderPush.isChecked = false
            }

            if (AppSett.reminderPush.enabled != isCheckedInternal) {
                AppSett.reminderPush.enabled = isCheckedInternal
                updateMenuVisibility(true)
            }

            chbReminderPushDay.isEnabled = isCheckedInternal
            chbReminderPushWeek.isEnabled = isCheckedInternal
            chbReminderPushMonth.isEnabled = isCheckedInternal
            tvReminderPushTime.visibility = if(isCheckedInternal){
                View.VISIBLE
            }else{
                View.GONE
            }
            if(!isCheckedInternal) {
                chbReminderPushDay.isChecked = false
                chbReminderPushWeek.isChecked = false
                chbReminderPushMonth.isChecked = false
                updateMenuVisibility(true)
            }
        }
        // Ignored while manual is false, so setup and the notify broadcast can set this switch
        // without side effects.
        swReminderCalendar.setOnCheckedChangeListener { _, isChecked ->
            if(manual) {
                var isCheckedInternal:Boolean = isChecked
                // The pro branch stores false and unchecks the switch. The nested call takes the
                // else branch below, which writes false again and marks the screen unsaved.
                if(isCheckedInternal && AppSett.reminderCalendar.proCheck && !AppConfig.pro){
                    mTracker.send(HitBuilders.EventBuilder().setCategory("r_GoPro").setAction("Enable Calendar").setValue(25).build())
                    startActivity(Intent(requireActivity(), ActivityPro::class.java))
                    isCheckedInternal = false
                    AppSett.reminderCalendar.enabled = isCheckedInternal
                    swReminderCalendar.isChecked = isCheckedInternal
                }

                // Branches on the raw isChecked. After the pro branch, isCheckedInternal is false,
                // so the enable condition cannot pass.
                if(isChecked){
                    // Only acts when the stored setting is currently off. The setting itself
                    // becomes true inside wantCalendarEnable's block, not here.
                    if(AppSett.reminderCalendar.enabled != isCheckedInternal && isCheckedInternal){
                        wantCalendarEnable()
                        updateMenuVisibility(true)
                    }
                }else{
                    AppSett.reminderCalendar.enabled = false
                    swReminderCalendar.isChecked = false
                    updateMenuVisibility(true)
                }
            }
        }

        // A reminder period counts as set only while its reminder type is enabled
        val myListener =
            CompoundButton.OnCheckedChangeListener { _: CompoundButton, _: Boolean ->
                if (manual) {
                    // Shared by all six checkboxes, and every change recomputes all six periods.
                    // Each stored period is (type enabled AND box checked): with popup enabled and
                    // its week box ticked, week becomes true; with popup disabled, it is false
                    // whatever the box shows.
                    if (AppSett.reminderPopup.day != (AppSett.reminderPopup.enabled && chbReminderPopupDay.isChecked)) {
                        AppSett.reminderPopup.day = AppSett.reminderPopup.enabled && chbReminderPopupDay.isChecked
                        updateMenuVisibility(true)
                    }
                    if (AppSett.reminderPopup.week != (AppSett.reminderPopup.enabled && chbReminderPopupWeek.isChecked)) {
                        AppSett.reminderPopup.week = AppSett.reminderPopup.enabled && chbReminderPopupWeek.isChecked
                        updateMenuVisibility(true)
                    }
                    if (AppSett.reminderPopup.month != (AppSett.reminderPopup.enabled && chbReminderPopupMonth.isChecked)) {
                        AppSett.reminderPopup.month = AppSett.reminderPopup.enabled && chbReminderPopupMonth.isChecked
                        updateMenuVisibility(true)
                    }
                    if (AppSett.reminderPush.day != (AppSett.reminderPush.enabled && chbReminderPushDay.isChecked)) {
                        AppSett.reminderPush.day = AppSett.reminderPush.enabled && chbReminderPushDay.isChecked
                        updateMenuVisibility(true)
                    }
                    if (AppSett.reminderPush.week != (AppSett.reminderPush.enabled && chbReminderPushWeek.isChecked)) {
                        AppSett.reminderPush.week = AppSett.reminderPush.enabled && chbReminderPushWeek.isChecked
                        updateMenuVisibility(true)
                    }
                    if (AppSett.reminderPush.month != (AppSett.reminderPush.enabled && chbReminderPushMonth.isChecked)) {
                        AppSett.reminderPush.month = AppSett.reminderPush.enabled && chbReminderPushMonth.isChecked
                        updateMenuVisibility(true)
                    }
                }
            }
        chbReminderPopupDay.setOnCheckedChangeListener(myListener)
        chbReminderPopupWeek.setOnCheckedChangeListener(myListener)
        chbReminderPopupMonth.setOnCheckedChangeListener(myListener)
        chbReminderPushDay.setOnCheckedChangeListener(myListener)
        chbReminderPushWeek.setOnCheckedChangeListener(myListener)
        chbReminderPushMonth.setOnCheckedChangeListener(myListener)
        // Loads the stored state. The popup and push switch listeners run only if this changes the
        // switch; the calendar listener ignores it because manual is still false.
        swReminderPopup.isChecked = AppSett.reminderPopup.enabled
        swReminderPush.isChecked = AppSett.reminderPush.enabled
        swReminderCalendar.isChecked = AppSett.reminderCalendar.enabled

        chbReminderPopupDay.isEnabled = AppSett.reminderPopup.enabled
        chbReminderPopupWeek.isEnabled = AppSett.reminderPopup.enabled
        chbReminderPopupMonth.isEnabled = AppSett.reminderPopup.enabled

        chbReminderPushDay.isEnabled = AppSett.reminderPush.enabled
        chbReminderPushWeek.isEnabled = AppSett.reminderPush.enabled
        chbReminderPushMonth.isEnabled = AppSett.reminderPush.enabled

        tvReminderPushTime.visibility = if(AppSett.reminderPush.enabled){
            View.VISIBLE
        }else{
            View.GONE
        }

        // A box shows as ticked only when its type is enabled and the period is stored; myListener
        // skips these writes because manual is false.
        chbReminderPopupDay.isChecked = chbReminderPopupDay.isEnabled && AppSett.reminderPopup.day
        chbReminderPopupWeek.isChecked = chbReminderPopupWeek.isEnabled && AppSett.reminderPopup.week
        chbReminderPopupMonth.isChecked = chbReminderPopupMonth.isEnabled && AppSett.reminderPopup.month

        chbReminderPushDay.isChecked = chbReminderPushDay.isEnabled && AppSett.reminderPush.day
        chbReminderPushWeek.isChecked = chbReminderPushWeek.isEnabled && AppSett.reminderPush.week
        chbReminderPushMonth.isChecked = chbReminderPushMonth.isEnabled && AppSett.reminderPush.month

        updateTimeView()
        tvReminderPushTime.setOnClickListener {
            // Opens a 24-hour picker seeded with the stored push time; myCallBack handles the
            // result.
            TimePickerDialog(
                requireActivity(),
                myCallBack,
                AppSett.reminderPush.hour,
                AppSett.reminderPush.minute,
                true
            ).show()
        }
        // When calendar reminders are already on, opening the screen runs the enable path again,
        // so the permission check and the service start happen on every creation.
        if(AppSett.reminderCalendar.enabled){
            wantCalendarEnable()
        }
        // From here on, the gated listeners treat changes as user edits.
        manual = true
        return result
    }

    override fun onResume() {
        super.onResume()
        if(!brRegistered){
            br = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    // Cleared while the switch is synced, so the calendar listener neither marks
                    // the screen unsaved nor calls wantCalendarEnable.
                    manual = false
                    swReminderCalendar.isChecked = AppSett.reminderCalendar.enabled
                    if(AppSett.reminderCalendar.enabled){
                        spCalendar.visibility = View.VISIBLE
                        // Restarts the calendar service only through the permission helper, the
                        // same way wantCalendarEnable does.
                        UtilPermissions.checkCalendarPermissionsAndDo(
                            requireActivity()
                        ) {
                            requireActivity().startService(
                                Intent(
                                    requireActivity(),
                                    ServiceCalPreparing::class.java
                                ).putExtra("calendar_task", 0)
                            )
                        }
                    }else{
                        spCalendar.visibility = View.GONE
                    }
                    manual = true
                }
            }
            var intFilter = IntentFilter("kb2.soft.carexpenses.service_back_broadcast_notify")
            requireActivity().registerReceiver(br, intFilter, Context.RECEIVER_EXPORTED)

            // Rebuilds the calendar spinner every time the list broadcast arrives.
            brList = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    initCalendarList()
                }
            }
            intFilter = IntentFilter("kb2.soft.carexpenses.service_back_broadcast_cal_list_preparing")
            requireActivity().registerReceiver(brList, intFilter, Context.RECEIVER_EXPORTED)

            brRegistered = true
        }
    }

    /**
     * Stores the picked time and refreshes the label, then marks the screen unsaved even if the
     * same time was picked.
     */
    private val myCallBack = TimePickerDialog.OnTimeSetListener { _, hour, minute ->
        AppSett.reminderPush.hour = hour
        AppSett.reminderPush.minute = minute
        updateTimeView()
        updateMenuVisibility(true)
    }

    private fun updateTimeView() {
        // Zero-pads both parts. For hour 7 and minute 5, the label reads "<reminder_push_time
        // text> - 07:05".
        val h = if (AppSett.reminderPush.hour < 10)
            "0" + AppSett.reminderPush.hour
        else
            AppSett.reminderPush.hour.toString()
        val m = if (AppSett.reminderPush.minute < 10)
            "0" + AppSett.reminderPush.minute
        else
            AppSett.reminderPush.minute.toString()
        val timeText = "" + resources.getString(R.string.reminder_push_time) + " - $h:$m"
        tvReminderPushTime.text = timeText
    }

    private fun initCalendarList() {
        // Asks FactoryCalendar for calendars ordered by account type and then display name.
        calendarList = FactoryCalendar.getSorted(requireActivity(), "account_type, calendar_display_name")
        if(calendarList!!.isNotEmpty()) {
            val names = FactoryCalendar.getNames(calendarList!!)
            // Position of the calendar whose id is stored in AppSett, used to restore the
            // selection below.
            selectedCal = FactoryCalendar.getPosition(calendarList!!,AppSett.reminderCalendar.idCalendar)
            val spAdapter = CustomSpinnerAdapter(requireContext(), names,false)
            spCalendar.adapter = spAdapter

            // The listener is attached before setSelection, so restoring the stored position also
            // reaches onItemSelected. The id comparison stops that from marking the screen
            // unsaved.
            spCalendar.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    selectedCal = position
                    // Only a different calendar id counts as an edit.
                    if (AppSett.reminderCalendar.idCalendar != calendarList!![position].idCal) {
                        AppSett.reminderCalendar.idCalendar = calendarList!![position].idCal
                        updateMenuVisibility(true)
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {

                }

            }
            spCalendar.visibility = View.VISIBLE
            spCalendar.setSelection(selectedCal)
        }else{
            // An empty list hides the spinner even while calendar reminders are on.
            spCalendar.visibility = View.GONE
        }
    }

    private fun saveChanges(){
        // Clears the approve state first, so checkSave no longer prompts. It then flags a settings
        // rewrite and a notification recalculation for AddData.result to act on.
        updateMenuVisibility(false)
        AddData.needSettRewrite = true
        AddData.needRecalcNotify = true
        AddData.resultSuccessful = true
        AddData.result(requireActivity())
    }

    private fun checkSave() {
        // Prompts only when edits are pending. Save runs saveChanges; Cancel only shows a toast
        // and leaves the edits already written to AppSett in place.
        if (needApprove)
            AlertDialog.Builder(requireActivity())
                .setMessage(R.string.changes_not_saved)
                .setPositiveButton(R.string.save) { dialog: DialogInterface?, which: Int ->
                    saveChanges()
                    Toast.makeText(requireActivity(),
                        requireActivity().resources.getText(R.string.changes_saved),
                        Toast.LENGTH_LONG).show()
                }
                .setNegativeButton(R.string.cancel) { dialog: DialogInterface?, which: Int ->
                    Toast.makeText(requireActivity(),
                        requireActivity().resources.getText(R.string.changes_not_saved),
                        Toast.LENGTH_LONG).show()
                }
                .create()
                .show()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        // Offers to save when the fragment stops being visible to the user, but only after setup
        // has finished.
        if (manual && !isVisibleToUser) checkSave()
        super.setUserVisibleHint(isVisibleToUser)
    }

    override fun onPause() {
        // Prompts about unsaved edits, then unregisters both receivers so the next onResume
        // registers fresh ones.
        if (manual) checkSave()
        if (brRegistered){
            requireActivity().unregisterReceiver(br)
            requireActivity().unregisterReceiver(brList)
            brRegistered = false
        }
        super.onPause()
    }
}
