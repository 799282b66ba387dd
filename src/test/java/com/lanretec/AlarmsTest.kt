/*
 * Robolectric tests of alarm and notification scheduling: events are inserted,
 * AlarmSchedulerService runs its workers, and the alarms held by AlarmManager's shadow are
 * filtered by the class their PendingIntent targets. setUp moves the default zone so that local
 * time is past noon, which makes 08:00 always past and 17:00, 18:00 and later always ahead. An
 * alarm is delivered either by building the target service from the alarm's saved intent or by
 * registering the receiver and sending the PendingIntent. Posted notifications are then read as
 * "title: text".
 */
package com.lanretec

import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.TimePickerDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.IntentFilter
import android.view.MenuItem
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView

import androidx.fragment.app.DialogFragment
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkManager

import com.lanretec.database.EventEntity
import com.lanretec.dialog.CreateEventDialog
import com.lanretec.sync.AlarmSchedulerService
import com.lanretec.sync.ScheduleRemindAlarmsWorker
import com.lanretec.util.AlarmNotificationService
import com.lanretec.util.AudioAlarmService
import com.lanretec.util.NoAlarmEventReceiver
import com.lanretec.util.RemindEventReceiver

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm
import org.robolectric.shadows.ShadowDialog
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalTime
import org.threeten.bp.ZoneId
import org.threeten.bp.ZoneOffset
import org.threeten.bp.ZonedDateTime

import java.util.TimeZone

/** The default zone is chosen so that it is about noon there: times of day before and after now are fixed. */
@RunWith(AndroidJUnit4::class)
class AlarmsTest {
    private lateinit var app: Application
    private lateinit var zone: TimeZone
    private lateinit var am: AlarmManager
    private lateinit var today: LocalDate

    @Before fun setUp() {
        zone = TimeZone.getDefault()
        app = TestSupport.init()
        am = app.getSystemService(AlarmManager::class.java) // first: its shadow resets the zone to the one it first saw
        // The offset is 12 minus the UTC hour, so the local clock reads between 12:00 and 12:59;
        // at 05:xx UTC the zone becomes GMT+07:00 and reads 12:xx, and the offsets stay within -11
        // to +12.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT%+03d:00".format(12 - ZonedDateTime.now(ZoneOffset.UTC).hour)))
        // Read after the zone change, so that it is the local date there.
        today = LocalDate.now()
    }
    @After fun tearDown() { TestSupport.tearDown(); TimeZone.setDefault(zone) }

    /**
     * Epoch millis of a date and an HH:mm time in the adjusted default zone, in the same unit as
     * the alarms' trigger times.
     */
    private fun ms(d: LocalDate, t: String) = d.atTime(LocalTime.parse(t)).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
    /**
     * Times are parsed from HH:mm strings, and a null time or alarm means none.
     */
    private fun ev(title: String, start: LocalDate, end: LocalDate = start, time: String? = null, alarm: String? = null, type: Int = 0) =
        EventEntity(null, null, title, start, end, time?.let { LocalTime.parse(it) }, alarm?.let { LocalTime.parse(it) }, 0, type)
    /**
     * Keeps only the alarms whose PendingIntent targets class c, compared by full class name.
     */
    private fun alarms(c: Class<*>) = shadowOf(am).scheduledAlarms
        .filter { shadowOf(it.operation).savedIntent.component?.className == c.name }
    /** Stores the events, runs the three workers (the last enqueued ends last) and gives the alarms set for [c]. */
    private fun schedule(c: Class<*>, vararg events: EventEntity): List<ScheduledAlarm> {
        TestSupport.onDb { it.insertAll(events.toList()) }
        AlarmSchedulerService.startService(app)
        // Waits until every work tagged ScheduleRemindAlarmsWorker has finished, which by the
        // comment above is the last of the three to end.
        TestSupport.idleUntil { WorkManager.getInstance(app).getWorkInfosByTag(ScheduleRemindAlarmsWorker::class.java.name).get().all { it.state.isFinished } }
        return alarms(c)
    }
    private fun notified() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .map { it.extras.getString(Notification.EXTRA_TITLE) + ": " + it.extras.getString(Notification.EXTRA_TEXT) }
    /** Delivers the alarm's broadcast: Robolectric sends explicit broadcasts only to receivers registered with a matching filter. */
    private fun send(c: Class<*>) = alarms(c).single().operation!!.let {
        // The filter takes the action of the alarm's own saved intent, so the sent broadcast
        // matches it.
        app.registerReceiver(c.newInstance() as BroadcastReceiver, IntentFilter(shadowOf(it).savedIntent.action), Context.RECEIVER_NOT_EXPORTED)
        it.send()
        // Returns once at least one notification has been posted.
        TestSupport.idleUntil { notified().isNotEmpty() }
    }

    @Test fun eventAddedWithAlarmRingsWithItsTitleUntilStoppedAndTheNextIsScheduled() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.edit_menu).performClick()
        val menu = shadowOf(app).latestPopupWindow.contentView as ListView
        // Finds the add_event row by its item id, not by its position.
        menu.performItemClick(null, (0 until menu.count).first { (menu.adapter.getItem(it) as MenuItem).itemId == R.id.add_event }, 0)
        TestSupport.settle()
        val form = (activity.supportFragmentManager.findFragmentByTag(CreateEventDialog::class.java.name) as DialogFragment).requireView()
        form.findViewById<EditText>(R.id.eventTitle).setText("Dentist")
        form.findViewById<CheckBox>(R.id.alarmEnabled).isChecked = true
        form.findViewById<View>(R.id.alarmTime).performClick()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(18, 0); getButton(BUTTON_POSITIVE).performClick() }
        form.findViewById<View>(R.id.save).performClick()
        val c = AudioAlarmService::class.java
        TestSupport.idleUntil { alarms(c).isNotEmpty() }
        val alarm = alarms(c).single()
        assertEquals(ms(today, "18:00"), alarm.triggerAtTime)

        // Cancelled first, so that an alarm appearing later can only be the next one, set by the
        // service.
        am.cancel(alarm.operation)
        // Starts the service with the alarm's own intent, as if the alarm had fired.
        val service = Robolectric.buildService(c, shadowOf(alarm.operation).savedIntent).create().startCommand(0, 1).get()
        val ringing = shadowOf(service).lastForegroundNotification
        assertEquals("Dentist", ringing.extras.getString(Notification.EXTRA_TITLE))
        TestSupport.idleUntil { alarms(c).isNotEmpty() }
        // Sends the intent of the ringing notification's only action, which stops the service.
        service.onStartCommand(shadowOf(ringing.actions.single().actionIntent).savedIntent, 0, 2)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    /** A user alarm that becomes the earliest rings with its own title, not the one set before it. */
    @Test fun newEarliestAlarmRingsWithItsOwnTitle() {
        val c = AudioAlarmService::class.java
        schedule(c, ev("First", today.plusDays(1), alarm = "09:00"))
        // First rings tomorrow at 09:00, and Second today at 18:00 is earlier, so the single alarm
        // moves to 18:00 and must carry Second's title.
        val alarm = schedule(c, ev("Second", today, alarm = "18:00")).single()
        assertEquals(ms(today, "18:00"), alarm.triggerAtTime)
        val service = Robolectric.buildService(c, shadowOf(alarm.operation).savedIntent).create().startCommand(0, 1).get()
        assertEquals("Second", shadowOf(service).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))
    }

    /** Only the earliest alarm is set; an ongoing event rings today unless its time is past, then tomorrow. */
    @Test fun otherEventsNotifyAtTheEarliestAlarmOfOngoingDays() {
        val c = AlarmNotificationService::class.java
        // Fair runs from yesterday to the day after tomorrow, and its 08:00 has already passed
        // today, so its next ring is tomorrow at 08:00; that beats Later's 09:00 tomorrow, and
        // only this one alarm is set.
        val a = schedule(c, ev("Fair", today.minusDays(1), today.plusDays(2), alarm = "08:00", type = EventEntity.TYPE_HOLIDAY),
            ev("Later", today.plusDays(1), alarm = "09:00", type = EventEntity.TYPE_BIRTHDAY))
        assertEquals(listOf(ms(today.plusDays(1), "08:00")), a.map { it.triggerAtTime })
        Robolectric.buildService(c, shadowOf(a[0].operation).savedIntent).create().startCommand(0, 1)
        assertEquals(listOf("Fair: Holiday"), notified())
        // Show is ongoing and its 20:00 is still ahead today; both trigger times are expected,
        // compared without order.
        val b = schedule(c, ev("Show", today.minusDays(1), today.plusDays(1), alarm = "20:00", type = EventEntity.TYPE_HOLIDAY))
        assertEquals(setOf(ms(today.plusDays(1), "08:00"), ms(today, "20:00")), b.map { it.triggerAtTime }.toSet())
    }

    /** Upcoming events without alarm are notified at their time; past ones are not. */
    @Test fun eventWithoutAlarmIsNotifiedAtItsTime() {
        val c = NoAlarmEventReceiver::class.java
        val a = schedule(c, ev("Call", today, time = "18:00"), ev("Gone", today, time = "08:00"))
        // Gone at 08:00 is already past and gets nothing; Call at 18:00 fires one second after its
        // time, at +1000 ms.
        assertEquals(listOf(ms(today, "18:00") + 1000), a.map { it.triggerAtTime })
        send(c)
        assertEquals(listOf("Call: The event starts now"), notified())
    }

    /** Tomorrow's events are reminded today at their alarm or event time, unless an event today has that time; later days wait. */
    @Test fun tomorrowsEventsAreRemindedTheDayBefore() {
        val c = RemindEventReceiver::class.java
        val t = today.plusDays(1)
        val a = schedule(c, ev("Exam", t, time = "17:00"), ev("Trip", t, time = "07:00", alarm = "19:00"),
            ev("Meet", today, time = "19:00"), ev("Far", t.plusDays(1), time = "16:00"))
        // Exam tomorrow at 17:00 is reminded today at 17:00. Trip's 19:00 alarm clashes with Meet
        // today at 19:00, so Trip is skipped. Far is two days out, so one alarm remains, at 17:00
        // plus one second.
        assertEquals(listOf(ms(today, "17:00") + 1000), a.map { it.triggerAtTime })
        send(c)
        assertEquals(listOf("Exam: The event is tomorrow"), notified())
    }
}
