/*
 * Reads the device's calendar list on a background thread, but only when the service is started
 * with task 0 or with no task at all. Each cursor row is loaded into an ItemCalendar and stored.
 * The thread then clears AddData.needRecalcEvent, broadcasts that the list is ready and stops the
 * service. onStartCommand only launches the thread, which does the permission check, the query and
 * the shutdown itself.
 */
package kb2.soft.carexpenses.services

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.provider.CalendarContract
import kb2.soft.carexpenses.common.AddData
import kb2.soft.carexpenses.obj.calendar.ItemCalendar
import kb2.soft.carexpenses.tool.UtilPermissions

class ServiceCalPreparing : Service() {

    /**
     * Set again from every start intent; any value other than 0 starts no work.
     */
    private var calendarTask= 0

    companion object {
        /**
         * Passed as the query projection, so each cursor row holds these five columns in this
         * order, at indices 0 to 4.
         */
        val EVENT_PROJECTION = arrayOf(
                CalendarContract.Calendars._ID, // 0
                CalendarContract.Calendars.ACCOUNT_NAME, // 1
                CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, // 2
                CalendarContract.Calendars.OWNER_ACCOUNT, // 3
                CalendarContract.Calendars.ACCOUNT_TYPE
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        calendarTask = intent?.getIntExtra("calendar_task", 0) ?: 0
        // task 0 (or no task given): load the device calendar list
        if (calendarTask== 0) {
            val getList = GetList(this)
            getList.start()
        }
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    private inner class GetList(var context: Context): Thread() {

        override fun run() {
            // Without calendar permission nothing is read, the flag stays set, no broadcast is
            // sent and stopSelf is not reached from this thread.
            if(!UtilPermissions.checkPermissions(context, UtilPermissions.PERMISSIONS_CALENDAR)) {
                return
            }
            // If the query returns null, the loop and close are skipped, but the flag, the
            // broadcast and stopSelf still run.
            context.contentResolver.query(CalendarContract.Calendars.CONTENT_URI, EVENT_PROJECTION, null, null, null)?.apply {
                while (moveToNext()) {
                    val item = ItemCalendar(context)
                    item.readContent(this)
                    item.addWithCheck()
                }
                close()
            }
            AddData.needRecalcEvent=false
            sendBroadcast(Intent("kb2.soft.carexpenses.service_back_broadcast_cal_list_preparing"))
            stopSelf()
        }

    }
}
