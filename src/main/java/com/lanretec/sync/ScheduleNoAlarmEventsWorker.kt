package com.lanretec.sync

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.core.app.AlarmManagerCompat
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

import com.lanretec.database.DBHelper
import com.lanretec.database.EventDAO
import com.lanretec.database.EventEntity
import com.lanretec.util.NoAlarmEventReceiver

import java.util.ArrayList
import java.util.Date
import java.util.TreeMap

import org.threeten.bp.LocalDate
import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZoneId

/**
 * Worker which will check for the upcoming events without alarms in database and schedule alarms/notifications for them.
 *
 * ScheduleNoAlarmEventsWorker checks for events without alarms in database.
 * Then it tries to schedule alarms/notifications for it using Android AlarmManager.
 *
 * @param context - passed from extended class
 * @param workerParams - passed from extended class
 */
class ScheduleNoAlarmEventsWorker(private val context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {

    private lateinit var dao: EventDAO

    override fun doWork(): Result {
        Log.d(TAG, "ScheduleNoAlarmEventsWorker::doWork")

        // find db instance and get no-alarm events from it
        val eventDAO = DBHelper.getInstance(context)?.db?.eventDAO()
        // A missing database is treated as success, so there is nothing to retry.
        if (eventDAO == null) {
            return Result.success()
        }

        dao = eventDAO

        val onlyNoAlarmEvents: List<EventEntity> =
            eventDAO.getNearestNoAlarmEvents(LocalDate.now())

        setRemindAlarms(onlyNoAlarmEvents)

        return Result.success()
    }

    /**
     * Groups upcoming no-alarm events by start date and event time
     * and schedules a notification for each of them.
     */
    private fun setRemindAlarms(onlyNoAlarmEvents: List<EventEntity>) {
        val alarmsToEventsMap: TreeMap<LocalDateTime, ArrayList<EventEntity>> =
            TreeMap()

        val currentDateTime = LocalDateTime.now()
        for (ev in onlyNoAlarmEvents) {
            val eventStartDate = ev.start_date
            val eventEndDate = ev.end_date
            val eventTime = ev.event_time

            // Events without a start date, end date or event time are ignored.
            if (eventStartDate != null && eventEndDate != null && eventTime != null){

                // The reminder is set for the event's start date at its event time; the end date
                // plays no part.
                val alarmDateTime = LocalDateTime.of(
                    eventStartDate.year,
                    eventStartDate.monthValue,
                    eventStartDate.dayOfMonth,
                    eventTime.hour,
                    eventTime.minute,
                    eventTime.second
                )

                // Only strictly future instants are scheduled. Unlike the alarm worker, every
                // future event gets its own reminder, not just the earliest.
                if (alarmDateTime.isAfter(currentDateTime)) {
                    if (alarmsToEventsMap.containsKey(alarmDateTime)) {
                        alarmsToEventsMap[alarmDateTime]?.add(ev)
                    } else {
                        alarmsToEventsMap[alarmDateTime] = ArrayList()
                        alarmsToEventsMap[alarmDateTime]?.add(ev)
                    }
                }
            }
        }

        Log.d(TAG, "noAlarmEvents map size: ${alarmsToEventsMap.size}")

        for ((key, value) in alarmsToEventsMap) {
            value.forEach { eventEntity ->
                scheduleNoAlarmNotification(eventEntity, key)
            }
        }

        Log.d(TAG, "noAlarmEvents end")
    }

    private fun scheduleNoAlarmNotification(
        eventEntity: EventEntity,
        alarmDateTime: LocalDateTime
    ) {
        val alarmIntent = Intent(context, NoAlarmEventReceiver::class.java)
        alarmIntent.action = "action_no_alarm_events"
        // The receiver gets only the event id, not the title or flags.
        alarmIntent.putExtra("extraEventId", eventEntity.event_id)

        // request code is the event id offset by 2000
        val requestCode = (eventEntity.event_id?.toInt() ?: 0) + 2000
        val noAlarmEventPendingIntent = PendingIntent.getBroadcast(
            context,
            requestCode,
            alarmIntent,
            PendingIntent.FLAG_IMMUTABLE
        )

        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager?

        if (alarmManager != null) {
            // fire one second after the event time
            val alarmTimestamp = getAlarmTimestamp(alarmDateTime) + 1000
            // Unlike the alarm worker, there is no past check here; callers pass only future
            // instants.
            AlarmManagerCompat.setExactAndAllowWhileIdle(
                alarmManager,
                AlarmManager.RTC_WAKEUP,
                alarmTimestamp,
                noAlarmEventPendingIntent
            )

            Log.d(
                TAG,
                "Safe noAlarmEvents notification set to " + Date(alarmTimestamp)
            )
        }
    }

    /**
     * Get alarm timestamp in milliseconds according to device's timezone.
     *
     * @param datetime - datetime for which to calculate timestamp
     * @return timestamp in milliseconds according to device's timezone
     */
    private fun getAlarmTimestamp(datetime: LocalDateTime): Long {
        return datetime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
    }

    companion object {
        private const val TAG = "ScheduleNoAlarmWorker"

        fun enqueueAlarmScheduleRequest(context: Context) {
            Log.d("threads", "enqueueScheduleNoAlarmEventsWorkerRequest")

            val scheduleAlarmsRequest = OneTimeWorkRequest.Builder(
                ScheduleNoAlarmEventsWorker::class.java
            )
                .addTag(TAG)
                .build()

            val workManager = WorkManager.getInstance(context)
            workManager.enqueue(scheduleAlarmsRequest)
        }
    }

}
