package com.lanretec.util

import com.lanretec.R

/** Fired the day before an event (ScheduleRemindAlarmsWorker): posts "tomorrow" for the event in "extraEventId". */
class RemindEventReceiver : NoAlarmEventReceiver() {

    override val textRes: Int = R.string.notification_event_tomorrow

    override fun notificationId(eventId: Long): Int = (eventId * 2 + 1).toInt()
}
