package com.lanretec.sync

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent

import com.lanretec.widget.CalendarWidget

import org.threeten.bp.LocalDate
import org.threeten.bp.ZoneId

/** Entry points that (re)arm the app's alarms: event alarms/notifications and the widget's daily refresh. */
class AlarmSchedulerService {
    companion object {
        /**
         * Request code for this PendingIntent. With the same intent, repeated calls reach the same
         * PendingIntent.
         */
        private const val RC_WIDGET_UPDATE = 3000

        /** Enqueues the three workers that schedule alarms, no-alarm notifications and day-before reminders. */
        fun startService(context: Context) {
            ScheduleAlarmsWorker.enqueueAlarmScheduleRequest(context)
            ScheduleNoAlarmEventsWorker.enqueueAlarmScheduleRequest(context)
            ScheduleRemindAlarmsWorker.enqueueAlarmScheduleRequest(context)
        }

        /** Sets an inexact daily alarm, first at the next midnight, that refreshes every placed CalendarWidget. */
        fun startWidgetUpdateAlarm(context: Context) {
            // With no alarm service, no refresh is scheduled.
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager? ?: return
            val intent = Intent(context, CalendarWidget::class.java).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
            // FLAG_UPDATE_CURRENT reuses the matching PendingIntent, so calling again replaces the
            // alarm instead of adding a second one.
            val pendingIntent = PendingIntent.getBroadcast(
                context, RC_WIDGET_UPDATE, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            // Start of tomorrow in the device zone. If called at 15:00, the first refresh comes at
            // the next 00:00, or later, since the alarm is inexact.
            val midnight = LocalDate.now().plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
            // RTC does not wake the device. A refresh due while asleep is delivered on the next
            // wake.
            alarmManager.setInexactRepeating(AlarmManager.RTC, midnight, AlarmManager.INTERVAL_DAY, pendingIntent)
        }
    }
}
