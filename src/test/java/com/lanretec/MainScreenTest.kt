/*
 * Checks the main screen right after launch. The action bar must show today's weekday and full
 * date, and the month title the current month. The first column header is expected to be Monday,
 * the visible month the current one, and today's cell painted with the calendar_today colour.
 */
package com.lanretec

import android.widget.TextView

import androidx.test.ext.junit.runners.AndroidJUnit4

import com.lanretec.util.CustomizationHelper

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.threeten.bp.LocalDate
import org.threeten.bp.YearMonth
import org.threeten.bp.format.DateTimeFormatter

@RunWith(AndroidJUnit4::class)
class MainScreenTest {
    @Before fun setUp() { TestSupport.init() }
    @After fun tearDown() = TestSupport.tearDown()

    @Test fun startsOnTheMonthCalendarWithTodayMarked() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestSupport.settle()
        val today = LocalDate.now()
        assertEquals(today.format(DateTimeFormatter.ofPattern("EEEE")), activity.supportActionBar!!.title)
        assertEquals(today.format(DateTimeFormatter.ofPattern("d MMMM yyyy")), activity.supportActionBar!!.subtitle)
        assertEquals(today.format(DateTimeFormatter.ofPattern("MMMM yyyy")), activity.mMonthTitle!!.text.toString())
        // With no setting stored, the week is expected to start on Monday; SettingsTest switches
        // it to Sunday.
        assertEquals("Mon", activity.findViewById<TextView>(R.id.day1Title).text)
        assertEquals(YearMonth.now(), activity.mCalendarView!!.findFirstVisibleMonth()!!.yearMonth)
        val todayCell = TestSupport.dayCell(activity, today)
        // The today cell's background must be a plain ColorDrawable, or the cast fails.
        assertEquals(activity.getColor(R.color.calendar_today), (todayCell.background as android.graphics.drawable.ColorDrawable).color)
    }
}
