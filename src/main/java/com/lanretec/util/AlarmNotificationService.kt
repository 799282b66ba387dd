package com.lanretec.util

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat

import com.lanretec.MainActivity
import com.lanretec.R
import com.lanretec.sync.ScheduleAlarmsWorker

/**
 * Started by an alarm of ScheduleAlarmsWorker: posts the event's notification (left in place after the
 * service stops) and schedules the next alarm. The companion holds the notification code of all alarm classes.
 */
class AlarmNotificationService : Service() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val text = getString(
            when {
                // Holiday wins when both flags are set.
                intent?.getBooleanExtra("extraIsHolidayEvent", false) == true -> R.string.notification_holiday
                // Missing extras read as false, giving the plain event text.
                intent?.getBooleanExtra("extraIsImportedEvent", false) == true -> R.string.notification_imported
                else -> R.string.notification_event
            }
        )
        // The action carries the event id ("useless.action.<id>"), so each event keeps its own notification.
        val id = (intent?.action ?: startId.toString()).hashCode().let { if (it in 0..1) it + 2 else it }
        // On Android 8+ the channel must exist before the notification is posted.
        createChannel(this)
        // startForeground rejects id 0, and id 1 belongs to AudioAlarmService. That is why hashes
        // 0 and 1 become 2 and 3.
        startForeground(id, buildNotification(this, intent?.getStringExtra("extraEventTitle"), text))
        // DETACH leaves the notification on screen once the service is no longer in the
        // foreground.
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_DETACH)
        // Arms the next alarm now that this one has fired.
        ScheduleAlarmsWorker.enqueueAlarmScheduleRequest(this)
        // stopSelf(startId) does not stop the service while a later start is still pending.
        stopSelf(startId)
        // Not restarted with a null intent if the process dies.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val CHANNEL_ID = "events"

        /** Creates the app's one notification channel (Android 8+; repeated calls are harmless). */
        fun createChannel(context: Context) {
            // Channels exist only from Android 8. Below that, the notification's own priority
            // applies.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = NotificationChannel(
                    CHANNEL_ID, context.getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_HIGH
                )
                // An existing channel with this id is kept. Later calls do not raise the
                // importance the user has set.
                context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
            }
        }

        /** An event notification that opens MainActivity when tapped; [action] is an optional button. */
        fun buildNotification(
            context: Context,
            title: String?,
            text: String,
            action: NotificationCompat.Action? = null
        ): Notification {
            // Request code 0 and no extras, so every notification shares this one PendingIntent.
            val openApp = PendingIntent.getActivity(
                context, 0, Intent(context, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE
            )
            // PRIORITY_HIGH matters below Android 8, where there is no channel importance.
            // AutoCancel removes the notification on tap.
            val builder = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(text)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(openApp)
                .setAutoCancel(true)
            action?.let { builder.addAction(it) }
            return builder.build()
        }

        /** Creates the channel and posts an event notification under [id]. */
        fun notify(context: Context, id: Int, title: String?, text: String) {
            createChannel(context)
            // Replaces any notification already shown with the same id.
            NotificationManagerCompat.from(context).notify(id, buildNotification(context, title, text))
        }
    }
}
