package com.lanretec.sync

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

import androidx.core.app.AlarmManagerCompat
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

import com.lanretec.activity.AlarmDialogActivity
import com.lanretec.database.DBHelper
import com.lanretec.database.EventEntity
import com.lanretec.util.AlarmNotificationService
import com.lanretec.util.AudioAlarmService

import java.util.ArrayList
import java.util.Date
import java.util.TreeMap

import org.threeten.bp.LocalDate
import org.threeten.bp.LocalDateTime
import org.threeten.bp.LocalTime
import org.threeten.bp.ZoneId

/**
 * Worker which will check for the upcoming events in database and schedule alarms/notifications for them.
 *
 * ScheduleAlarmsWorker checks for alarm events (upcoming event that have the smallest alarm time to fire) in database.
 * Then it tries to schedule alarms/notifications for it using Android AlarmManager.
 *
 * @param context - passed from extended class
 * @param workerParams - passed from extended class
 */
class ScheduleAlarmsWorker(private val mContext: Context, workerParams: WorkerParameters) :
    Worker(mContext, workerParams) {

    /**
     * Only the earliest alarm instant is scheduled per run; later alarms depend on this worker
     * being enqueued again after it fires.
     */
    override fun doWork(): Result {
        Log.d("threads", "ScheduleAlarmsWorker::doWork")

        // find db instance and get alarm events from it
        val eventDAO = DBHelper.getInstance(mContext)?.db?.eventDAO()

        val nearestEvents = eventDAO?.getNearestEvent(LocalTime.now(), LocalDate.now())
        if (nearestEvents != null) {
            // TreeMap keeps alarm instants sorted, so firstEntry() is the soonest one. Events
            // whose alarms share the exact same LocalDateTime are grouped under one key.
            val alarmsToEventsMap: TreeMap<LocalDateTime, ArrayList<EventEntity>> = TreeMap()
            for (ev in nearestEvents) {
                val eventStartDate = ev.start_date
                val eventEndDate = ev.end_date
                val eventAlarmTime = ev.alarm_time
                // Events missing a start date, end date or alarm time are skipped and never
                // scheduled.
                if (eventStartDate != null && eventEndDate != null && eventAlarmTime != null) {
                    val alarmDateTime =
                        getAlarmDateTime(eventStartDate, eventEndDate, eventAlarmTime)
                    // A null alarm time means the event's alarm window has passed or the event has
                    // ended.
                    if (alarmDateTime != null) {
                        if (alarmsToEventsMap.containsKey(alarmDateTime)) {
                            alarmsToEventsMap[alarmDateTime]?.add(ev)
                        } else {
                            alarmsToEventsMap[alarmDateTime] = ArrayList()
                            alarmsToEventsMap[alarmDateTime]?.add(ev)
                        }
                    }
                }
            }

            if (alarmsToEventsMap.isNotEmpty()) {
                val firstAlarmDateTime = alarmsToEventsMap.firstEntry()?.key

                // Only one alarm screen is launched per instant, even when several user events
                // share it. They all reuse RC_ALARM, so a second launch would only replace the
                // first.
                var launchActivity = false
                val firstAlarmEvents = alarmsToEventsMap.firstEntry()?.value
                if (firstAlarmEvents != null && firstAlarmDateTime != null) {
                    for (eventEntity in firstAlarmEvents) {

                        if (eventEntity.isUserEvent) {
                            if (!launchActivity) {
                                launchActivity = true
                                scheduleAlarmScreenLaunch(
                                    mContext,
                                    eventEntity,
                                    firstAlarmDateTime
                                )
                            }

                            // Below Oreo a backup notification is also scheduled for each user
                            // event, one second after the alarm screen.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                                scheduleSafeAlarmNotification(
                                    mContext,
                                    eventEntity,
                                    firstAlarmDateTime
                                )
                            }

                        } else {
                            // Non-user events (holiday, imported, birthday) only get a
                            // notification, never the alarm screen.
                            scheduleNotification(mContext, eventEntity, firstAlarmDateTime)
                        }
                    }
                }
            }
        } else {
            Log.d(TAG, "No events found")
        }

        Log.d("threads", "ScheduleAlarmsWorker::doWork -> finished")
        // Always reports success, even when nothing was scheduled, so WorkManager does not retry.
        return Result.success()
    }

    /**
     * Schedule safety notification using AlarmManager.
     *
     * This is safety alarm which serves as backup in case AlarmManager won't play alarm.
     *
     * @param context - application context
     * @param eventEntity
     * @param alarmDateTime alarm date and time related to event occurrence
     */
    private fun scheduleSafeAlarmNotification(
        context: Context,
        eventEntity: EventEntity,
        alarmDateTime: LocalDateTime?
    ) {
        val alarmManager =
            context.getSystemService(Context.ALARM_SERVICE) as AlarmManager?

        // pass info about eventEntity to alarm notification intent
        val intent = Intent(context, AlarmNotificationService::class.java)
        intent.putExtra("extraEventTitle", eventEntity.title)
        intent.putExtra(
            "extraIsHolidayEvent",
            eventEntity.isHolidayEvent
        )
        // Google and birthday events are both reported to the service as imported events.
        intent.putExtra(
            "extraIsImportedEvent",
            eventEntity.isGoogleEvent || eventEntity.isBirthdayEvent
        )
        intent.putExtra("extraIsUserEvent", eventEntity.isUserEvent)

        // set action based on eventEntity id so each event gets its own pending intent
        intent.action = "useless.action." + eventEntity.event_id

        // The request code is shared by all notifications. The per-event action keeps the pending
        // intents distinct, because PendingIntent matching compares the action but ignores extras.
        // start foreground service in case of Oreo and bigger
        // start as service for other versions
        // From Oreo on, background service starts are restricted, so a foreground-service
        // PendingIntent is used.
        val alarmPendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PendingIntent.getForegroundService(
                context,
                RC_NOTIFICATION,
                intent,
                PendingIntent.FLAG_IMMUTABLE
            )
        } else {
            PendingIntent.getService(
                context,
                RC_NOTIFICATION,
                intent,
                PendingIntent.FLAG_IMMUTABLE
            )
        }


        if (alarmManager != null) {
            val currentDateTime = LocalDateTime.now()
            // Past or null instants are skipped rather than firing immediately.
            if (alarmDateTime != null && alarmDateTime.isAfter(currentDateTime)) {
                // The 1000 ms offset makes the backup fire one second after the main alarm at the
                // same instant. For example, 08:00:00 becomes 08:00:01.
                val alarmTimestamp = getAlarmTimestamp(alarmDateTime) + 1000
                AlarmManagerCompat.setExactAndAllowWhileIdle(
                    alarmManager,
                    AlarmManager.RTC_WAKEUP,
                    alarmTimestamp,
                    alarmPendingIntent
                )
                Log.d(TAG, "Safe alarm notification set to " + Date(alarmTimestamp))
            } else {
                Log.e(TAG, "Trying to schedule safe alarm notification in past, skipping...")
            }
        }
    }

    /**
     * Schedule notification using AlarmManager.
     *
     * @param context - application context
     * @param eventEntity
     * @param alarmDateTime alarm date and time related to event occurrence
     */
    private fun scheduleNotification(
        context: Context,
        eventEntity: EventEntity,
        alarmDateTime: LocalDateTime?
    ) {
        val alarmManager =
            context.getSystemService(Context.ALARM_SERVICE) as AlarmManager?

        val intent = Intent(context, AlarmNotificationService::class.java)
        intent.putExtra("extraEventTitle", eventEntity.title)
        intent.putExtra("extraIsHolidayEvent", eventEntity.isHolidayEvent)
        intent.putExtra(
            "extraIsImportedEvent",
            eventEntity.isGoogleEvent || eventEntity.isBirthdayEvent
        )
        intent.putExtra("extraIsUserEvent", eventEntity.isUserEvent)

        intent.action = "useless.action." + eventEntity.event_id

        // The request code and action follow the same scheme as the safe notification, so a
        // notification and a safe notification for the same event resolve to the same
        // PendingIntent.
        val alarmPendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PendingIntent.getForegroundService(
                context,
                RC_NOTIFICATION,
                intent,
                PendingIntent.FLAG_IMMUTABLE
            )
        } else {
            PendingIntent.getService(
                context,
                RC_NOTIFICATION,
                intent,
                PendingIntent.FLAG_IMMUTABLE
            )
        }

        if (alarmManager != null) {
            val currentDateTime = LocalDateTime.now()
            // An alarm instant equal to now counts as past, because isAfter is strict.
            if (alarmDateTime != null && alarmDateTime.isAfter(currentDateTime)) {
                val alarmTimestamp = getAlarmTimestamp(alarmDateTime)

                AlarmManagerCompat.setExactAndAllowWhileIdle(
                    alarmManager,
                    AlarmManager.RTC_WAKEUP,
                    alarmTimestamp,
                    alarmPendingIntent
                )
                Log.d(TAG, "Notification set to " + Date(alarmTimestamp))
            } else {
                Log.e(TAG, "Trying to schedule notification in past, skipping...")
            }
        }
    }

    /**
     * Schedule alarm screen to launch using AlarmManager.
     *
     * On Android 10+ a foreground service is scheduled to play the alarm,
     * on older versions the alarm dialog activity is launched.
     *
     * @param context - application context
     * @param eventEntity
     * @param alarmDateTime alarm date and time related to event occurrence
     */
    private fun scheduleAlarmScreenLaunch(
        context: Context,
        eventEntity: EventEntity,
        alarmDateTime: LocalDateTime?
    ) {
        val alarmManager =
            context.getSystemService(Context.ALARM_SERVICE) as AlarmManager?

        lateinit var alarmIntent: Intent
        val alarmPendingIntent: PendingIntent
        // start foreground service in case of Android 10+
        // launch alarm dialog activity in case of older android versions
        // From Android 10 on, starting an activity from the background is restricted, so the alarm
        // runs as a foreground audio service instead of opening the dialog.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // When the title is null, the fallback text is "Alarming".
            val alarmText = eventEntity.title ?: "Alarming"
            alarmIntent = AudioAlarmService.getAlarmIntent(context, alarmText)
            alarmPendingIntent = PendingIntent.getForegroundService(
                context,
                RC_ALARM,
                alarmIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        } else {
            alarmIntent = Intent(context, AlarmDialogActivity::class.java)
            alarmIntent.putExtra("extraEventTitle", eventEntity.title)
            // NEW_TASK is required to start an activity from a non-activity context. CLEAR_TASK
            // drops any existing task for the dialog.
            alarmIntent.flags =
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            alarmPendingIntent = PendingIntent.getActivity(
                context,
                RC_ALARM, alarmIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        }

        if (alarmManager != null) {
            val currentDateTime = LocalDateTime.now()
            if (alarmDateTime != null && alarmDateTime.isAfter(currentDateTime)) {
                val alarmTimestamp = getAlarmTimestamp(alarmDateTime)
                AlarmManagerCompat.setExactAndAllowWhileIdle(
                    alarmManager,
                    AlarmManager.RTC_WAKEUP,
                    alarmTimestamp,
                    alarmPendingIntent
                )
                Log.d(TAG, "Alarm set to " + Date(alarmTimestamp))
            } else {
                Log.e(TAG, "Trying to schedule alarm in past, skipping...")
            }
        }
    }

    /**
     * Get the alarm datetime.
     *
     * Alarm datetime can differ from the event being ongoing. Adjust alarm according to event start and end dates and alarm
     * time. If the event starts in the future, the alarm date is the event start date.
     *
     * @param startDate  - date when event starts
     * @param endDate    - date when event ends
     * @param alarmTime  - time to fire alarm
     * @return - datetime when to fire alarm or null if it's too late to schedule alarm
     */
    private fun getAlarmDateTime(
        startDate: LocalDate,
        endDate: LocalDate,
        alarmTime: LocalTime
    ): LocalDateTime? {
        // Time and date are read as two separate now() calls; across midnight they can disagree.
        val currentTime = LocalTime.now()
        val currentDate = LocalDate.now()

        var alarmDateTime: LocalDateTime? = null
        // single-day event today: alarm time is not compared with the current time here
        if (startDate == currentDate && endDate == currentDate) {
            alarmDateTime = LocalDateTime.of(
                startDate.year,
                startDate.monthValue,
                startDate.dayOfMonth,
                alarmTime.hour,
                alarmTime.minute,
                alarmTime.second
            )
        } else if (startDate == currentDate && endDate > currentDate) {
            if (alarmTime.isAfter(currentTime)) {
                alarmDateTime = LocalDateTime.of(
                    startDate.year,
                    startDate.monthValue,
                    startDate.dayOfMonth,
                    alarmTime.hour,
                    alarmTime.minute,
                    alarmTime.second
                )
            } else {
                // if we are past the alarm time for today -> next day
                val tomorrow = startDate.plusDays(1)
                alarmDateTime = LocalDateTime.of(
                    tomorrow.year,
                    tomorrow.monthValue,
                    tomorrow.dayOfMonth,
                    alarmTime.hour,
                    alarmTime.minute,
                    alarmTime.second
                )
            }
        } else if (startDate < currentDate && endDate == currentDate) {
            // last day of the event: only if the alarm time is still ahead
            if (alarmTime.isAfter(currentTime)) {
                alarmDateTime = LocalDateTime.of(
                    endDate.year,
                    endDate.monthValue,
                    endDate.dayOfMonth,
                    alarmTime.hour,
                    alarmTime.minute,
                    alarmTime.second
                )
            }
        } else if (startDate < currentDate && endDate > currentDate) {
            if (alarmTime.isAfter(currentTime)) {
                alarmDateTime = LocalDateTime.of(
                    currentDate.year,
                    currentDate.monthValue,
                    currentDate.dayOfMonth,
                    alarmTime.hour,
                    alarmTime.minute,
                    alarmTime.second
                )
            } else {
                // if we are past the alarm time for today -> next day
                val tomorrow = currentDate.plusDays(1)
                alarmDateTime = LocalDateTime.of(
                    tomorrow.year,
                    tomorrow.monthValue,
                    tomorrow.dayOfMonth,
                    alarmTime.hour,
                    alarmTime.minute,
                    alarmTime.second
                )
            }
        } else if (startDate > currentDate) {
            alarmDateTime = LocalDateTime.of(
                startDate.year,
                startDate.monthValue,
                startDate.dayOfMonth,
                alarmTime.hour,
                alarmTime.minute,
                alarmTime.second
            )
        }
        return alarmDateTime
    }

    /**
     * Get alarm timestamp in milliseconds according to device's timezone.
     *
     * @param datetime - datetime for which to calculate timestamp
     * @return timestamp in milliseconds according to device's timezone
     */
    private fun getAlarmTimestamp(datetime: LocalDateTime): Long {
        // The wall-clock time is interpreted in the device's current zone. A DST gap or overlap is
        // resolved by threeten's atZone rules.
        return datetime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
    }

    companion object {
        const val TAG = "ScheduleAlarmsWorker"

        /**
         * This tag equals TAG, so work can be found or cancelled by the class name.
         */
        const val ALARM_SCHEDULER_TAG = "ScheduleAlarmsWorker"
        /**
         * Fixed request codes mean each new schedule overwrites the previous alarm screen
         * registration.
         */
        const val RC_ALARM = 888
        const val RC_NOTIFICATION = 889

        /**
         * Enqueued as plain one-time work, so repeated calls can queue several runs. Each run
         * simply re-registers the same pending intents.
         */
        fun enqueueAlarmScheduleRequest(context: Context) {
            Log.d("threads", "enqueueAlarmScheduleRequest")

            val scheduleAlarmsRequest = OneTimeWorkRequest.Builder(
                ScheduleAlarmsWorker::class.java
            )
                .addTag(ALARM_SCHEDULER_TAG)
                .build()

            val workManager = WorkManager.getInstance(context)
            workManager.enqueue(scheduleAlarmsRequest)
        }
    }
}
