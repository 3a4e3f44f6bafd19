/*
 * Shows and edits the reminder settings kept in AppSett: popup and push reminders with day, week
 * and month options, a push time, and a calendar reminder with a chosen calendar. onCreate
 * attaches listeners first, then loads stored values into the widgets while the manual flag is
 * still false, and sets manual to true only at its end. Turning on an option whose proCheck is set
 * while AppConfig.pro is false opens ActivityPro and switches it back off. The calendar spinner is
 * filled by initCalendarList whenever the receiver registered in onResume gets its broadcast.
 * Leaving by back or the toolbar arrow goes through saveChanges.
 */
package kb2.soft.carexpenses.settings

import android.app.Activity
import android.app.TimePickerDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker
import kb2.soft.carexpenses.ActivityBase
import kb2.soft.carexpenses.ActivityPro
import kb2.soft.carexpenses.AppConfig
import kb2.soft.carexpenses.ApplicationAnalytics
import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.common.AddData
import kb2.soft.carexpenses.common.AppSett
import kb2.soft.carexpenses.custom.CustomSpinnerAdapter
import kb2.soft.carexpenses.obj.calendar.FactoryCalendar
import kb2.soft.carexpenses.obj.calendar.ItemCalendar
import kb2.soft.carexpenses.services.ServiceCalPreparing
import kb2.soft.carexpenses.tool.UtilPermissions

/**
 * Implements OnRequestPermissionsResultCallback so the calendar permission answer reaches
 * onRequestPermissionsResult below.
 */
@Suppress("DEPRECATION")
class ActivityNotify : ActivityBase(), ActivityCompat.OnRequestPermissionsResultCallback {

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
     * False while onCreate fills the widgets from AppSett; chbListener and the calendar switch
     * listener do nothing until it turns true, so those programmatic isChecked changes don't write
     * settings back.
     */
    private var manual: Boolean = false
    /**
     * Created in onResume and unregistered in onPause; brRegistered keeps either step from running
     * twice in a row.
     */
    private var br: BroadcastReceiver? = null
    private var brRegistered: Boolean = false
    /**
     * Spinner index of the chosen calendar in calendarList; stays 0 until initCalendarList runs.
     */
    private var selectedCal: Int = 0
    /**
     * Null until the first broadcast reaches initCalendarList, then replaced on every later
     * broadcast.
     */
    var calendarList: List<ItemCalendar>? = null
    private lateinit var tracker: Tracker

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sett_notifies)
        tracker = (application as ApplicationAnalytics).defaultTracker
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        if (toolbar != null) {
            setSupportActionBar(toolbar)
            val actionBar = supportActionBar
            if (actionBar != null) {
                supportActionBar?.setTitle(R.string.reminders_settings_title)
                supportActionBar?.setHomeButtonEnabled(true)
                supportActionBar?.setDisplayHomeAsUpEnabled(true)
                supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_toolbar_revers)
            }
        }
        swReminderPopup = findViewById(R.id.swReminderPopup)
        swReminderPush = findViewById(R.id.swReminderPush)
        swReminderCalendar = findViewById(R.id.swReminderCalendar)
        chbReminderPopupDay = findViewById(R.id.chbReminderPopupDay)
        chbReminderPopupWeek = findViewById(R.id.chbReminderPopupWeek)
        chbReminderPopupMonth = findViewById(R.id.chbReminderPopupMonth)
        chbReminderPushDay = findViewById(R.id.chbReminderPushDay)
        chbReminderPushWeek = findViewById(R.id.chbReminderPushWeek)
        chbReminderPushMonth = findViewById(R.id.chbReminderPushMonth)
        tvReminderPushTime = findViewById(R.id.tvReminderPushTime)
        spCalendar = findViewById(R.id.spCalendar)
        // Hidden until the calendar reminder is enabled or a non-empty calendar list arrives.
        spCalendar.visibility = View.GONE
        // Not gated by manual, so it also runs when onCreate sets the switch from AppSett; the !=
        // check then leaves the stored value as it is.
        swReminderPopup.setOnCheckedChangeListener { compoundButton, wantEnable ->
            var needEnable = wantEnable
            // Example: proCheck true and pro false, user switches on: an analytics event is sent,
            // ActivityPro opens, and isChecked = false re-enters this listener with wantEnable
            // false, which stores false and clears the boxes.
            if (wantEnable && AppSett.reminderPopup.proCheck && !AppConfig.pro) {
                tracker.send(HitBuilders.EventBuilder().setCategory("r_GoPro").setAction("Enable Popup").setValue(25).build())
                startActivity(Intent(baseContext, ActivityPro::class.java))
                needEnable = false
                swReminderPopup.isChecked = false
            }
            if (AppSett.reminderPopup.enabled != needEnable) {
                AppSett.reminderPopup.enabled = needEnable
            }
            chbReminderPopupDay.isEnabled = needEnable
            chbReminderPopupWeek.isEnabled = needEnable
            chbReminderPopupMonth.isEnabled = needEnable
            // Clearing the boxes fires chbListener, which, once manual is true, writes false for
            // each option because enabled was already stored as false.
            if (!needEnable) {
                chbReminderPopupDay.isChecked = false
                chbReminderPopupWeek.isChecked = false
                chbReminderPopupMonth.isChecked = false
            }
        }
        swReminderPush.setOnCheckedChangeListener { compoundButton, wantEnable ->
            var needEnable = wantEnable
            if (wantEnable && AppSett.reminderPush.proCheck && !AppConfig.pro) {
                tracker.send(HitBuilders.EventBuilder().setCategory("r_GoPro").setAction("Enable Push").setValue(25).build())
                startActivity(Intent(baseContext, ActivityPro::class.java))
                needEnable = false
                swReminderPush.isChecked = false
            }
            if (AppSett.reminderPush.enabled != needEnable) {
                AppSett.reminderPush.enabled = needEnable
            }
            chbReminderPushDay.isEnabled = needEnable
            chbReminderPushWeek.isEnabled = needEnable
            chbReminderPushMonth.isEnabled = needEnable
            // The push time row is shown only while push reminders are on.
            tvReminderPushTime.visibility = if (needEnable) View.VISIBLE else View.GONE
            if (!needEnable) {
                chbReminderPushDay.isChecked = false
                chbReminderPushWeek.isChecked = false
                chbReminderPushMonth.isChecked = false
            }
        }
        // Acts only after onCreate. Switching off stores false at once; switching on passes the
        // pro check and then calls wantCalendarEnable, which is where the enabled flag is set to
        // true.
        swReminderCalendar.setOnCheckedChangeListener { compoundButton, wantEnable ->
            if (manual) {
                if (wantEnable) {
                    var needEnable = wantEnable
                    if (AppSett.reminderCalendar.proCheck && !AppConfig.pro) {
                        tracker.send(HitBuilders.EventBuilder().setCategory("r_GoPro").setAction("Enable Calendar").setValue(25).build())
                        startActivity(Intent(baseContext, ActivityPro::class.java))
                        needEnable = false
                        AppSett.reminderCalendar.enabled = needEnable
                        swReminderCalendar.isChecked = false
                    }
                    // wantCalendarEnable is called only while the stored flag is still false, so
                    // its own isChecked = true re-entering this listener stops here.
                    if (AppSett.reminderCalendar.enabled != needEnable) {
                        if (needEnable) {
                            wantCalendarEnable()
                        }
                        return@setOnCheckedChangeListener
                    }
                } else {
                    AppSett.reminderCalendar.enabled = false
                    swReminderCalendar.isChecked = false
                }
            }
        }
        // Shared by all six checkboxes and ignores which one changed: each call recomputes every
        // option as its group's enabled flag AND its box, and writes only values that differ.
        val chbListener = CompoundButton.OnCheckedChangeListener { compoundButton, b ->
            if (manual) {
                if (AppSett.reminderPopup.day != (AppSett.reminderPopup.enabled && chbReminderPopupDay.isChecked)) {
                    AppSett.reminderPopup.day = (AppSett.reminderPopup.enabled && chbReminderPopupDay.isChecked)
                }
                if (AppSett.reminderPopup.week != (AppSett.reminderPopup.enabled && chbReminderPopupWeek.isChecked)) {
                    AppSett.reminderPopup.week = (AppSett.reminderPopup.enabled && chbReminderPopupWeek.isChecked)
                }
                if (AppSett.reminderPopup.month != (AppSett.reminderPopup.enabled && chbReminderPopupMonth.isChecked)) {
                    AppSett.reminderPopup.month = (AppSett.reminderPopup.enabled && chbReminderPopupMonth.isChecked)
                }
                if (AppSett.reminderPush.day != (AppSett.reminderPush.enabled && chbReminderPushDay.isChecked)) {
                    AppSett.reminderPush.day = (AppSett.reminderPush.enabled && chbReminderPushDay.isChecked)
                }
                if (AppSett.reminderPush.week != (AppSett.reminderPush.enabled && chbReminderPushWeek.isChecked)) {
                    AppSett.reminderPush.week = (AppSett.reminderPush.enabled && chbReminderPushWeek.isChecked)
                }
                if (AppSett.reminderPush.month != (AppSett.reminderPush.enabled && chbReminderPushMonth.isChecked)) {
                    AppSett.reminderPush.month = (AppSett.reminderPush.enabled && chbReminderPushMonth.isChecked)
                }
            }
        }
        chbReminderPopupDay.setOnCheckedChangeListener(chbListener)
        chbReminderPopupWeek.setOnCheckedChangeListener(chbListener)
        chbReminderPopupMonth.setOnCheckedChangeListener(chbListener)
        chbReminderPushDay.setOnCheckedChangeListener(chbListener)
        chbReminderPushWeek.setOnCheckedChangeListener(chbListener)
        chbReminderPushMonth.setOnCheckedChangeListener(chbListener)
        // The popup and push switch listeners fire here for any switch that turns on; chbListener
        // and the calendar listener ignore these changes because manual is still false.
        swReminderPopup.isChecked = AppSett.reminderPopup.enabled
        swReminderPush.isChecked = AppSett.reminderPush.enabled
        swReminderCalendar.isChecked = AppSett.reminderCalendar.enabled
        chbReminderPopupDay.isEnabled = AppSett.reminderPopup.enabled
        chbReminderPopupWeek.isEnabled = AppSett.reminderPopup.enabled
        chbReminderPopupMonth.isEnabled = AppSett.reminderPopup.enabled
        chbReminderPushDay.isEnabled = AppSett.reminderPush.enabled
        chbReminderPushWeek.isEnabled = AppSett.reminderPush.enabled
        chbReminderPushMonth.isEnabled = AppSett.reminderPush.enabled
        tvReminderPushTime.visibility = if (AppSett.reminderPush.enabled) View.VISIBLE else View.GONE
        // A box is ticked only when its group is enabled and its stored option is true, matching
        // what chbListener would write.
        chbReminderPopupDay.isChecked = chbReminderPopupDay.isEnabled && AppSett.reminderPopup.day
        chbReminderPopupWeek.isChecked = chbReminderPopupWeek.isEnabled && AppSett.reminderPopup.week
        chbReminderPopupMonth.isChecked = chbReminderPopupMonth.isEnabled && AppSett.reminderPopup.month
        chbReminderPushDay.isChecked = chbReminderPushDay.isEnabled && AppSett.reminderPush.day
        chbReminderPushWeek.isChecked = chbReminderPushWeek.isEnabled && AppSett.reminderPush.week
        chbReminderPushMonth.isChecked = chbReminderPushMonth.isEnabled && AppSett.reminderPush.month
        updateTimeView()
        // Opens a 24-hour picker preset to the stored push time; myCallBack receives the chosen
        // time.
        tvReminderPushTime.setOnClickListener { TimePickerDialog(this, myCallBack, AppSett.reminderPush.hour, AppSett.reminderPush.minute, true).show() }
        // A calendar reminder that is already on goes through the permission check again and
        // starts the list service so the spinner can be filled.
        if (AppSett.reminderCalendar.enabled) {
            wantCalendarEnable()
        }
        // Set last so the loading above never passes through the manual-gated listeners.
        manual = true
    }

    /**
     * The block is handed to UtilPermissions.checkCalendarPermissionsAndDo, which decides whether
     * it runs; after a grant, onRequestPermissionsResult calls this method again. Inside, the flag
     * is stored before the switch is checked, so the re-entered calendar listener sees enabled
     * true and stops.
     */
    private fun wantCalendarEnable() {
        UtilPermissions.checkCalendarPermissionsAndDo(this as Activity) {
            AppSett.reminderCalendar.enabled = true
            swReminderCalendar.isChecked = AppSett.reminderCalendar.enabled
            if (AppSett.reminderCalendar.enabled) {
                // The spinner becomes visible here even before initCalendarList has given it an
                // adapter.
                spCalendar.visibility = View.VISIBLE
                startService(Intent(this, ServiceCalPreparing::class.java).putExtra("calendar_task", 0))
            } else {
                spCalendar.visibility = View.GONE
            }
        }
    }

    /**
     * Writes hour and minute straight into AppSett and refreshes the label.
     */
    private val myCallBack = TimePickerDialog.OnTimeSetListener { _, hourOfDay: Int, min: Int ->
        AppSett.reminderPush.hour = hourOfDay
        AppSett.reminderPush.minute = min
        updateTimeView()
    }

    /**
     * Zero-pads each part to two digits, e.g. hour 7 and minute 5 give "07:05" after the
     * reminder_push_time text and a dash.
     */
    private fun updateTimeView() {
        val h: String = if (AppSett.reminderPush.hour < 10) "0${AppSett.reminderPush.hour}" else AppSett.reminderPush.hour.toString()
        val m: String = if (AppSett.reminderPush.minute < 10) "0${AppSett.reminderPush.minute}" else AppSett.reminderPush.minute.toString()
        val tv = "${resources.getString(R.string.reminder_push_time)} - $h:$m"
        tvReminderPushTime.text = tv
    }

    /**
     * Runs on each broadcast. Loads calendars sorted by account type then display name, preselects
     * the one matching the stored idCalendar, and hides the spinner when the list is empty.
     */
    private fun initCalendarList() {
        calendarList = FactoryCalendar.getSorted(this /*Activity*/, "account_type, calendar_display_name")
        if (!calendarList!!.isEmpty()) {
            val nameList = FactoryCalendar.getNames(calendarList!!)
            selectedCal = FactoryCalendar.getPosition(calendarList!!, AppSett.reminderCalendar.idCalendar)
            val adapter = CustomSpinnerAdapter(this /*Activity*/, nameList, false)
            spCalendar.adapter = adapter
            spCalendar.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    selectedCal = position
                    // setSelection below can also trigger this, which stores the id at that
                    // position again.
                    AppSett.reminderCalendar.idCalendar = calendarList!![selectedCal].idCal
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }
            spCalendar.visibility = View.VISIBLE
            spCalendar.setSelection(selectedCal)
        } else spCalendar.visibility = View.GONE
    }

    /**
     * Sets the AddData flags for rewriting settings and recalculating notifications and marks the
     * result successful before handing this activity to AddData.result; both exits call it before
     * the activity closes.
     */
    private fun saveChanges() {
        AddData.needSettRewrite = true
        AddData.needRecalcNotify = true
        AddData.resultSuccessful = true
        AddData.result(this)
    }


    public override fun onBackPressed() {
        saveChanges()
        super.onBackPressed()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // The toolbar arrow saves the same way as back; every other item returns false.
        if (id == android.R.id.home) {
            saveChanges()
            finish()
            return true
        }
        return false
    }

    // The answer to the calendar permission request of wantCalendarEnable: a grant carries on
    // with enabling, a denial turns the switch back off.
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == UtilPermissions.REQUEST_CALENDAR) {
            UtilPermissions.onRequestPermissionsResult(grantResults, this, { wantCalendarEnable() }, { swReminderCalendar.isChecked = false })
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * The receiver exists only while the activity is resumed, so broadcasts sent while paused
     * never reach initCalendarList.
     */
    override fun onResume() {
        super.onResume()
        if (!brRegistered) {
            br = object : BroadcastReceiver() {

                override fun onReceive(context: Context, intent: Intent) {
                    initCalendarList()
                }
            }
            // Each broadcast with this action rebuilds the calendar spinner.
            val filter = IntentFilter("kb2.soft.carexpenses.service_back_broadcast_cal_list_preparing")
            this.registerReceiver(br, filter, Context.RECEIVER_EXPORTED)
            brRegistered = true
        }
    }

    /**
     * Unregisters before super.onPause so each resume pairs with one registration.
     */
    override fun onPause() {
        if (brRegistered) {
            unregisterReceiver(br)
            brRegistered = false
        }
        super.onPause()
    }
}
