/*
 * Schedules exact wake-up alarms that broadcast reminders for upcoming events, and runs as one-off
 * WorkManager work. doWork opens the database, asks the DAO for reminder events relative to
 * tomorrow and hands them to setRemindAlarms. setRemindAlarms keeps only the events that share the
 * first event's start date, works out a reminder moment one day before each start, and groups the
 * moments that are still in the future in a sorted map. Each grouped event then goes to
 * scheduleRemindAlarmNotification, which builds a broadcast PendingIntent for RemindEventReceiver
 * and registers it with AlarmManager.
 */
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
import com.lanretec.util.RemindEventReceiver

import java.util.Date
import java.util.TreeMap

import org.threeten.bp.LocalDate
import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZoneId

class ScheduleRemindAlarmsWorker(private val context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {

	/**
	 * Assigned at the start of doWork; reading it earlier throws
	 * UninitializedPropertyAccessException, and setRemindAlarms queries it again for every event.
	 */
	private lateinit var dao: EventDAO

	override fun doWork(): Result {
		Log.d(TAG, "ScheduleRemindAlarmsWorker::doWork")
		// Without a database helper the work still reports success, so WorkManager does not retry
		// and no alarm is set.
		val db = DBHelper.getInstance(context)?.db ?: return Result.success()
		dao = db.eventDAO()
		val tomorrow = LocalDate.now().plusDays(1)
		setRemindAlarms(dao.getRemindEvents(tomorrow))
		return Result.success()
	}

	private fun setRemindAlarms(eventEntitiesToInform: List<EventEntity>) {
		// A TreeMap keeps alarm moments in ascending order, so alarms are registered earliest
		// first; events with the same moment share one list.
		val alarmsToEventsMap: MutableMap<LocalDateTime, ArrayList<EventEntity>> = TreeMap()
		val now = LocalDateTime.now()

		// keep only the events starting on the same date as the first one
		val eventsOnFirstDate = eventEntitiesToInform.filter {
			// Throws IndexOutOfBounds only if the list were empty, but filter runs no predicate on
			// an empty list, so an empty input simply schedules nothing.
			it.start_date == eventEntitiesToInform[0].start_date
		}

		eventsOnFirstDate.forEach { event ->
			val startDate = event.start_date
			val endDate = event.end_date
			var remindTime = event.alarm_time
			// Falls back to the event's own time when no separate alarm time is stored.
			if (remindTime == null) remindTime = event.event_time
			if (startDate != null && endDate != null && remindTime != null) { // if it is a correct date event
				val remindDate = startDate.minusDays(1)
				// An event is skipped when the DAO returns anything for the reminder date and
				// time; for example, a start of 12 June with remind time 08:30 checks 11 June at
				// 08:30.
				val remindEntitiesBeforeCurrentEvent = dao.getEventBy(remindDate, remindTime)
				if (remindEntitiesBeforeCurrentEvent.isEmpty()) {
					// Seconds are kept but nanoseconds are dropped, so the alarm falls on a whole
					// second.
					val alarm = LocalDateTime.of(
						remindDate.year,
						remindDate.monthValue,
						remindDate.dayOfMonth,
						remindTime.hour,
						remindTime.minute,
						remindTime.second
					)
					// Every event is compared against the single now taken before the loop, so all
					// of them are judged against the same moment.
					if (alarm.isAfter(now)) { // if alarm date time is not in the past
						if (alarmsToEventsMap.containsKey(alarm))
							alarmsToEventsMap[alarm]?.add(event)
						else {
							alarmsToEventsMap[alarm] = ArrayList()
							alarmsToEventsMap[alarm]?.add(event)
						}
					}
				}
			}
		}
		Log.d(TAG, "remind alarms map size: ${alarmsToEventsMap.size}")
		alarmsToEventsMap.forEach { (dateTime, events) ->
			events.forEach { event ->
				scheduleRemindAlarmNotification(event, dateTime)
			}
		}
		Log.d(TAG, "remind alarms end")
	}

	private fun scheduleRemindAlarmNotification(eventEntity: EventEntity, alarmDateTime: LocalDateTime) {
		val notifyIntent = Intent(context, RemindEventReceiver::class.java)
		notifyIntent.action = "action_remind_events"
		notifyIntent.putExtra("extraEventId", eventEntity.event_id)
		// request code is the event id offset by 1000
		val requestCode = (eventEntity.event_id?.toInt() ?: 0) + 1000
		val remindPendingIntent = PendingIntent.getBroadcast(context, requestCode, notifyIntent, PendingIntent.FLAG_IMMUTABLE)
		val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager?
		if (alarmManager != null) {
			// One second is added, so a reminder computed for 08:30:00 fires at 08:30:01 local
			// time.
			val alarmTimestamp = getAlarmTimestamp(alarmDateTime) + 1000
			// RTC_WAKEUP together with allow-while-idle lets the alarm wake the device even while
			// it is idle in Doze.
			AlarmManagerCompat.setExactAndAllowWhileIdle(alarmManager, AlarmManager.RTC_WAKEUP, alarmTimestamp, remindPendingIntent)
			Log.d(TAG, "Safe remind alarm notification set to ${Date(alarmTimestamp)}")
		}
	}

	private fun getAlarmTimestamp(dateTime: LocalDateTime): Long {
		// The time is read in the device's current zone; a local time inside a daylight-saving gap
		// is moved later by the length of the gap.
		return dateTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
	}

	companion object {
		private const val TAG = "ScheduleRemindAlarms"

		/**
		 * Uses plain enqueue, so each call adds another run instead of replacing a pending one.
		 */
		fun enqueueAlarmScheduleRequest(context: Context) {
			Log.d("threads", "enqueueAlarmScheduleRequest")
			val instance = WorkManager.getInstance(context)
			val updateWorkRequest: OneTimeWorkRequest = OneTimeWorkRequest.Builder(ScheduleRemindAlarmsWorker::class.java)
					.addTag(TAG)
					.build()
			instance.enqueue(updateWorkRequest)
		}
	}
}
