/*
 * Tests the reminder settings screen, the push reminder alarm and the calendar chooser against a
 * database file of an older format that carries the reminder tables, with a Reminders drawer row
 * added to it. Each test calls olderDatabase before launching so the app opens that file, then
 * reaches the settings screen through openReminders. Pro-only switches go through proGate, which
 * expects them to stay off while the Pro screen opens. The calendar test registers the Calendars
 * provider for the system calendar authority and feeds a purchase to the billing listener, so that
 * the calendar switch opens instead of sending the user to the Pro screen.
 */
package kb2.soft.carexpenses

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.CalendarContract
import android.view.View
import android.widget.CheckBox
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.view.menu.MenuBuilder
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.google.android.material.navigation.NavigationView
import kb2.soft.carexpenses.billing.SkuRepository
import kb2.soft.carexpenses.common.AppSett
import kb2.soft.carexpenses.obj.menu.DbMenu
import kb2.soft.carexpenses.obj.menu.Place
import kb2.soft.carexpenses.obj.notify.ItemNotify
import kb2.soft.carexpenses.settings.ActivityNotify
import kb2.soft.carexpenses.tool.UtilCalendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

/**
 * Reminders and the calendar list service, as far as this build runs them. The
 * reminder tables and the drawer row of the reminder settings come only with a database of an
 * older version; this build's AddData.result never asks ServiceCalc to build reminders or
 * popups.
 */
@RunWith(AppRunner::class)
class ReminderTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The Robolectric shadow of the alarm service, read for the alarms scheduled so far.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))

    /** The database of an older version (OldDatabase: reminder and calendar tables), its drawer with a Reminders row. */
    private fun olderDatabase() {
        OldDatabase.write()
        // The row is inserted straight into the database file, so this must run before Host.launch
        // opens it.
        SQLiteDatabase.openDatabase(app.getDatabasePath("mydb").path, null, SQLiteDatabase.OPEN_READWRITE).use { db ->
            db.insert(DbMenu.DB_MENU_TABLE, null, ContentValues().apply {
                put(DbMenu.COLUMN_TYPE, DbMenu.MENU_TYPE_ACTIVITY); put(DbMenu.COLUMN_ACTION, Place.A_MENU_NOTIFIES.value)
                put(DbMenu.COLUMN_ENABLED, 1); put(DbMenu.COLUMN_VISIBLE, 1); put(DbMenu.COLUMN_POSITION, OldDatabase.menu.size)
                put(DbMenu.COLUMN_TITLE, "Reminders"); put(DbMenu.COLUMN_AVATAR, "ic_menu_settings")
            })
        }
    }

    private fun openReminders(main: ActivityMain): ActivityNotify {
        val menu = main.findViewById<NavigationView>(R.id.nav_view).menu as MenuBuilder
        // Finds the row by its title, so this needs the "Reminders" row from olderDatabase; first
        // throws when that row is missing.
        menu.performItemAction((0 until menu.size()).map { menu.getItem(it) }.first { it.title == "Reminders" }, 0)
        Host.idle()
        return Host.next(main, ActivityNotify::class.java)
    }

    /** Taps [switch]; a Pro-only one opens the Pro screen instead and stays off. */
    private fun proGate(screen: ActivityNotify, switch: Int): ActivityPro {
        Host.click(screen.findViewById(switch))
        // The tapped switch must still be off once the Pro screen has opened.
        assertFalse(screen.findViewById<Switch>(switch).isChecked)
        return Host.next(screen, ActivityPro::class.java)
    }

    @Test
    fun remindersScreenKeepsPopupChoicesAndSendsProOnesToPro() {
        olderDatabase()
        val main = Host.launch()
        var screen = openReminders(main)
        // Turns popups on and ticks the one-day popup box.
        Host.click(screen.findViewById(R.id.swReminderPopup))
        Host.click(screen.findViewById(R.id.chbReminderPopupDay))
        Host.close(proGate(screen, R.id.swReminderPush), screen)
        Host.close(proGate(screen, R.id.swReminderCalendar), screen)
        // Back is pressed before closing, and the screen opened again must show the choices that
        // were made.
        screen.onBackPressed()
        Host.close(screen, main)
        screen = openReminders(main)
        assertTrue(screen.findViewById<Switch>(R.id.swReminderPopup).isChecked)
        assertTrue(screen.findViewById<CheckBox>(R.id.chbReminderPopupDay).isChecked)
        assertFalse(screen.findViewById<CheckBox>(R.id.chbReminderPopupWeek).isChecked)
        assertFalse(screen.findViewById<Switch>(R.id.swReminderPush).isChecked)
        // With push still off, its time row stays hidden.
        assertEquals(View.GONE, screen.findViewById<TextView>(R.id.tvReminderPushTime).visibility)
        // Leaving ran the recalculation, which in this build builds no reminders (calc_notify is false).
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun pushReminderAlarmPostsTheNotification() {
        olderDatabase()
        val main = Host.launch()
        // The reminder falls due three days from now.
        val due = Calendar.getInstance().apply { add(Calendar.DATE, 3) }
        // What CalcNotify does for a push reminder one day ahead: ItemNotify schedules the alarm.
        val reminder = ItemNotify(main).apply {
            note = "Oil change"; mileage = 25000; date = UtilCalendar.getDate(due)
            notifyType = 1; notifyWhen = 1; notifyId = 7
            doTime()
            add()
        }
        val alarm = alarms.peekNextScheduledAlarm()!!
        // Expected trigger: the day before the due date at the push time from AppSett, with
        // seconds and milliseconds zeroed; due on day D+3, it fires on D+2 at that hour and
        // minute.
        val dayBefore = (due.clone() as Calendar).apply {
            add(Calendar.DATE, -1); set(Calendar.HOUR_OF_DAY, AppSett.reminderPush.hour)
            set(Calendar.MINUTE, AppSett.reminderPush.minute); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        }
        assertEquals(dayBefore.timeInMillis, alarm.triggerAtTime)

        alarm.operation!!.send() // the alarm goes off
        Host.idle()
        // The notification is looked up under the reminder's notifyId, 7.
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(7)
        assertEquals("Oil change", posted.extras.getString("android.title"))
        assertNotNull(posted.channelId)
        // Tapping the notification opens ActivityMain.
        assertEquals(ActivityMain::class.java.name, shadowOf(posted.contentIntent).savedIntent.component?.className)

        reminder.delete() // deleting the reminder cancels its alarm
        assertTrue(shadowOf(alarm.operation).isCanceled)
    }

    /** The device's calendar provider, holding one calendar. */
    class Calendars : ContentProvider() {
        /**
         * Mutable, so that a test can rename the calendar between two reads.
         */
        companion object { var name = "Car" }
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
            MatrixCursor(projection).apply { addRow(arrayOf<Any>(5, "me@example.org", name, "me@example.org", "LOCAL")) }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    @Test
    fun calendarReminderListsTheDeviceCalendars() {
        olderDatabase()
        // Registered before launch under the platform calendar authority, so the app's calendar
        // queries reach this provider.
        Robolectric.setupContentProvider(Calendars::class.java, CalendarContract.AUTHORITY)
        val main = Host.launch()
        // Reports a purchase of the premium product in state 0, not pending, to the billing
        // listener, as Play would.
        val ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build()
        val json = """{"orderId":"GPA.1","packageName":"${app.packageName}","productId":"${SkuRepository.PREMIUM_SKU}",""" +
            """"purchaseTime":1700000000000,"purchaseState":0,"purchaseToken":"t1","acknowledged":false}"""
        (app as ApplicationAnalytics).appContainer.billingDataSource.onPurchasesUpdated(ok, mutableListOf(Purchase(json, "")))
        Host.idle()
        val screen = openReminders(main)
        Host.close(proGate(screen, R.id.swReminderCalendar), screen) // the Pro screen takes the purchase in
        assertTrue(AppConfig.pro)

        Host.click(screen.findViewById(R.id.swReminderCalendar))
        // The switch asks for calendar permission; the test grants it and delivers the result
        // itself, since no permission dialog is shown.
        val asked = shadowOf(screen).lastRequestedPermission!!
        shadowOf(app).grantPermissions(*asked.requestedPermissions)
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        Host.idle() // ServiceCalPreparing reads the calendars into cal_table and tells the screen

        assertTrue(AppSett.reminderCalendar.enabled)
        val chooser = screen.findViewById<Spinner>(R.id.spCalendar)
        assertEquals(View.VISIBLE, chooser.visibility)
        assertEquals(1, chooser.adapter.count)
        // The chooser shows each calendar as its last column and its name, here "LOCAL: Car", and
        // stores the first column, 5, as the chosen calendar's id.
        assertEquals("LOCAL: Car", chooser.selectedView.findViewById<TextView>(R.id.ab_basemaps_subtitle).text.toString())
        assertEquals(5, AppSett.reminderCalendar.idCalendar)

        // renamed on the device, the calendar is listed again under its new name
        Calendars.name = "Family car"
        Host.click(screen.findViewById(R.id.swReminderCalendar)) // off
        Host.click(screen.findViewById(R.id.swReminderCalendar)) // on: the list is read again
        Host.idle()
        // The renamed calendar replaces the old entry instead of being added next to it.
        assertEquals(1, chooser.adapter.count)
        assertEquals("LOCAL: Family car", chooser.selectedView.findViewById<TextView>(R.id.ab_basemaps_subtitle).text.toString())
    }
}
