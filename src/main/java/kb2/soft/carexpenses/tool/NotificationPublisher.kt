package kb2.soft.carexpenses.tool

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

/**
 * Receives the alarm set by ItemNotify.createPush and posts the reminder notification it carries
 * under the reminder's notify id (so a later alarm of the same reminder replaces it).
 */
class NotificationPublisher : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // deletePush puts "" here; only a built Notification is posted.
        val notification = intent.getParcelableExtra<Notification>(NOTIFICATION) ?: return
        val id = intent.getIntExtra(NOTIFICATION_ID, 0)
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.notify(id, withChannel(context, manager, notification))
    }

    /**
     * From Android 8 a notification is only shown through a channel. The reminder is built without
     * one, so it is given the reminders channel, which is created on first use.
     */
    private fun withChannel(context: Context, manager: NotificationManager, notification: Notification): Notification {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return notification
        val channelId = notification.channelId ?: CHANNEL_ID
        if (manager.getNotificationChannel(channelId) == null) {
            val name = context.applicationInfo.loadLabel(context.packageManager)
            manager.createNotificationChannel(NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_DEFAULT))
        }
        if (notification.channelId != null) return notification
        return Notification.Builder.recoverBuilder(context, notification).setChannelId(channelId).build()
    }

    companion object {
        const val NOTIFICATION_ID = "kb2.soft.carexpenses.EXTRA_NOTIFICATION_ID"
        const val NOTIFICATION = "kb2.soft.carexpenses.EXTRA_NOTIFICATION"
        private const val CHANNEL_ID = "kb2.soft.carexpenses.reminders"
    }
}
