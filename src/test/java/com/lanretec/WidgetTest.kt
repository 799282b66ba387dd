/*
 * Checks the home-screen widget through Robolectric's AppWidgetManager shadow. A placed widget
 * must show today's date after a data-change notice, and a click on it must start MainActivity.
 * The alarm from startWidgetUpdateAlarm must fire at the next local midnight and repeat daily. Its
 * intent, delivered to CalendarWidget, must redraw the date. The date text is cleared before each
 * refresh, so only a redraw can bring it back.
 */
package com.lanretec

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.widget.TextView

import androidx.test.ext.junit.runners.AndroidJUnit4

import com.lanretec.sync.AlarmSchedulerService
import com.lanretec.widget.CalendarWidget

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.threeten.bp.LocalDate
import org.threeten.bp.ZoneId
import org.threeten.bp.format.DateTimeFormatter

@RunWith(AndroidJUnit4::class)
class WidgetTest {
    @Test fun placedWidgetShowsTodayOpensTheAppAndIsRefreshedAfterMidnight() {
        val app = RuntimeEnvironment.getApplication()
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val id = widgets.createWidget(CalendarWidget::class.java, R.layout.widget_calendar)
        val date = { widgets.getViewFor(id).findViewById<TextView>(R.id.widgetDate) }
        val today = LocalDate.now().format(DateTimeFormatter.ofPattern("d MMMM"))
        date().text = ""
        CalendarWidget.notifyWidgetDataChanged(app)
        assertEquals(today, date().text.toString())
        widgets.getViewFor(id).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        AlarmSchedulerService.startWidgetUpdateAlarm(app)
        // single() requires exactly one scheduled alarm.
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.single()
        assertEquals(LocalDate.now().plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli(), alarm.triggerAtTime)
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval)
        val intent = shadowOf(alarm.operation).savedIntent
        // The alarm's PendingIntent must resolve to the manifest's CalendarWidget receiver, the
        // one then called directly.
        assertEquals(CalendarWidget::class.java.name, app.packageManager.queryBroadcastReceivers(intent, 0).single().activityInfo.name)
        date().text = ""
        CalendarWidget().onReceive(app, intent)
        assertEquals(today, date().text.toString())
    }
}
