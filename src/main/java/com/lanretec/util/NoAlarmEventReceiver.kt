package com.lanretec.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.lanretec.R
import com.lanretec.database.DBHelper

/**
 * Fired at the time of an event without alarm (ScheduleNoAlarmEventsWorker): reads the event given by
 * "extraEventId" off the main thread and posts its notification.
 */
open class NoAlarmEventReceiver : BroadcastReceiver() {

    /** Text of the notification. */
    protected open val textRes: Int = R.string.notification_event_now

    /** Notification id: even for this receiver, odd for RemindEventReceiver; event ids start at 1, so never 0 or 1. */
    protected open fun notificationId(eventId: Long): Int = (eventId * 2).toInt()

    override fun onReceive(context: Context, intent: Intent) {
        val eventId = intent.getLongExtra("extraEventId", -1)
        val pendingResult = goAsync()
        Thread {
            try {
                DBHelper.getInstance(context)?.db?.eventDAO()?.getEventById(eventId)?.let {
                    AlarmNotificationService.notify(context, notificationId(eventId), it.title, context.getString(textRes))
                }
            } finally {
                pendingResult.finish()
            }
        }.start()
    }
}
