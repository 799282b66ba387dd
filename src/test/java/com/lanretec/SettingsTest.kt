/*
 * Tests how settings reach the app. Changes made on the settings screen must show on the main
 * calendar. The popup's toggle must show or hide week numbers. Each preference key
 * CustomizationHelper watches must reach its CustomizationListener callback. The callback test
 * writes preferences directly and records calls through a dynamic proxy, so it needs no activity.
 */
package com.lanretec

import android.app.Application
import android.graphics.Color
import android.view.MenuItem
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.preference.ListPreference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import com.lanretec.activity.SettingsActivity
import com.lanretec.util.CustomizationHelper
import com.lanretec.util.CustomizationHelper.Companion as C
import com.lanretec.util.CustomizationListener
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.threeten.bp.DayOfWeek
import org.threeten.bp.LocalDate
import org.threeten.bp.temporal.*
import java.lang.reflect.Proxy

/**
 * Launches MainActivity and lets its startup work finish before returning it.
 */
fun startMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { TestSupport.settle() }

/** Opens the settings popup, picks [id] if given; returns the ids it offered. */
fun settingsPopup(a: MainActivity, id: Int? = null): List<Int> {
    a.findViewById<View>(R.id.settings_menu).performClick()
    // The last PopupWindow shown holds a ListView whose adapter items are MenuItems; their ids are
    // what the popup offered.
    val list = shadowOf(a.application).latestPopupWindow.contentView as ListView
    val ids = (0 until list.adapter.count).map { (list.adapter.getItem(it) as MenuItem).itemId }
    // Items are clicked by position, so the wanted id is mapped to its row first.
    id?.let { list.performItemClick(null, ids.indexOf(it), 0) }
    TestSupport.settle()
    return ids
}

@RunWith(AndroidJUnit4::class)
class SettingsTest {
    private lateinit var app: Application

    @Before fun setUp() { app = TestSupport.init() }
    @After fun tearDown() = TestSupport.tearDown()

    @Test fun settingChangedInSettingsShowsOnMainScreen() {
        settingsPopup(startMain(), R.id.settings)
        // The Settings entry starts an activity; that intent, taken from the shadow application,
        // builds SettingsActivity, whose first fragment is the preference screen.
        val f = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
            .supportFragmentManager.fragments[0] as PreferenceFragmentCompat
        for ((key, v) in listOf(C.KEY_FIRST_DAY_OF_WEEK to "SUNDAY", C.KEY_FONT_COLOR to "#FFEB3B"))
            // callChangeListener runs the preference's listener, and the value is stored only if
            // it accepts, as a user's pick would be.
            f.findPreference<ListPreference>(key)!!.run { if (callChangeListener(v)) value = v }
        TestSupport.settle()
        // Showing settings stores its defaults; the font key recreates the main screen.
        val main = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).filterIsInstance<MainActivity>().single()
        val head = main.findViewById<TextView>(R.id.day1Title)
        assertEquals("Sun", head.text)
        assertEquals(Color.parseColor("#FFEB3B"), head.currentTextColor)
        // The first cell of the first visible month must fall on a Sunday once the setting
        // applies.
        assertEquals(DayOfWeek.SUNDAY, main.mCalendarView!!.findFirstVisibleMonth()!!.weekDays[0][0].date.dayOfWeek)
    }

    @Test fun popupTogglesWeekNumbers() {
        val main = startMain()
        // The first Monday on or after the 1st lies within the first seven days, so it is always
        // an in-month cell dayCell can find.
        val monday = LocalDate.now().withDayOfMonth(1).with(TemporalAdjusters.nextOrSame(DayOfWeek.MONDAY))
        fun weekNumber() = TestSupport.dayCell(main, monday).findViewById<TextView>(R.id.weekNumber)
        // "more apps" is hidden.
        assertEquals(listOf(R.id.settings, R.id.share, R.id.weekNumberOn, R.id.removeAds), settingsPopup(main, R.id.weekNumberOn))
        assertTrue(weekNumber().isShown)
        // The number shown must be that Monday's ISO week, which can differ from a locale's own
        // week count.
        assertEquals(monday.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR).toString(), weekNumber().text)
        settingsPopup(main, R.id.weekNumberOff)
        assertFalse(weekNumber().isShown)
    }

    @Test fun eachKeyReachesItsCallback() {
        val calls = ArrayList<String>()
        // Each callback is recorded as its name plus its argument list, e.g.
        // onTextColorChanged[-65536]; with no arguments, args is null and only the name is kept.
        val listener = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(CustomizationListener::class.java)) { _, m, a ->
            calls += m.name + (a?.toList() ?: ""); null
        } as CustomizationListener
        // The helper's listener is expected to watch the default shared preferences, which every
        // write below goes through.
        val helper = CustomizationHelper(app, listener).apply { registerPrefListener() }
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        fun check(key: String, v: Any, call: String?) {
            calls.clear()
            val e = prefs.edit()
            // The value's type picks the editor call; anything else is cast to Boolean.
            when (v) { is String -> e.putString(key, v); is Long -> e.putLong(key, v); is Int -> e.putInt(key, v); else -> e.putBoolean(key, v as Boolean) }
            e.commit()
            // listOfNotNull makes a null expected call an empty list: that key must trigger
            // nothing.
            assertEquals(listOfNotNull(call), calls)
        }
        // Colours arrive as ARGB ints: #000000 becomes 0xFF000000, or -16777216; likewise #FF0000
        // gives -65536 and #0000FF gives -16776961.
        check(C.KEY_BACKGROUND_COLOR, "#000000", "onBackgroundColorChanged[-16777216]")
        check(C.KEY_BACKGROUND_IMAGE, "content://i", "onBackgroundImageChanged[content://i]")
        check(C.KEY_FONT_COLOR, "#FF0000", "onTextColorChanged[-65536]")
        check(C.KEY_FONT, "serif", "onTextFontChanged[serif]")
        check(C.KEY_EVENT_COLOR, "#0000FF", "onEventColorChanged[-16776961]")
        check(C.KEY_FIRST_DAY_OF_WEEK, "SUNDAY", "onFirstWeekDayChanged[SUNDAY]")
        check(C.KEY_SHOW_WEEK_NUMBER, true, "onShowWeekNumberChanged[true]")
        // The time-format callback takes no arguments, so only its name is recorded.
        check(C.KEY_TIME_FORMAT, false, "onTimeFormatChanged")
        // A reward time of now is expected to reach the listener as true.
        check(C.KEY_REWARD_TIME, System.currentTimeMillis(), "onRewardWatchedStatusChanged[true]")
        check(C.KEY_SUB_STATUS, true, "onSubStatusChanged[true]")
        for (k in listOf(C.KEY_AD_APP_ID, C.KEY_BANNER_ID, C.KEY_INTERSTITIAL_ID)) check(k, "x", "onAdmobPrefsChanged")
        // The three ad ids are strings and the two statuses ints, yet all five keys give the same
        // no-argument callback.
        for (k in listOf(C.KEY_BANNER_STATUS, C.KEY_INTERSTITIAL_STATUS)) check(k, 0, "onAdmobPrefsChanged")
        // This key is written but must cause no callback.
        check(C.KEY_DOWNLOAD_REMIND_TIME, 1L, null)
        helper.unregisterPrefListener()
        // After unregistering, even a watched key must reach no callback.
        check(C.KEY_FONT, "monospace", null)
    }
}
