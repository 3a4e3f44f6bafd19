/*
 * Shows pending popup reminders while ActivityMain is resumed: on each broadcast it opens
 * DialogNotify with AddData.calcNotify.notifiesPopup, but only when popup reminders are enabled
 * and the list is non-empty.
 */
package kb2.soft.carexpenses

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import kb2.soft.carexpenses.common.AddData
import kb2.soft.carexpenses.common.AppSett
import kb2.soft.carexpenses.dialog.DialogNotify

class PopupReminderReceiver(private val activity: ActivityMain) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (AppSett.reminderPopup.enabled
                && AddData.calcNotify.notifiesPopup.size > 0) {
            DialogNotify.newInstance(AddData.calcNotify.notifiesPopup).show(activity.supportFragmentManager, "dlgPopup")
        }
    }
}
