/*
 * Robolectric tests of fetching the country's holidays. An ApiServer serves a JSON file whose US
 * entry holds two events and ad settings. The tests point the holiday and ad-settings URLs either
 * at that server or at the URL saved right after TestSupport.init. A sync is started with
 * StartSyncServiceOnBothServerDown.enqueueUpdateWorkRequest and runs in UpdateHolidaysWorker, and
 * results are read from the database, the work states and the fetch status flag.
 */
package com.lanretec

import android.app.Application
import android.view.View

import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.test.ext.junit.runners.AndroidJUnit4

import apiserver.ApiServer
import com.lanretec.database.EventEntity
import com.lanretec.sync.ScheduleAlarmsWorker
import com.lanretec.sync.StartSyncServiceOnBothServerDown
import com.lanretec.sync.UpdateHolidaysWorker
import com.lanretec.util.Constants
import com.lanretec.util.CustomizationHelper.Companion.getFetchAdminEventsStatus
import com.lanretec.util.CustomizationHelper.Companion.onFetchAdminEventsStatus

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.threeten.bp.LocalDate

import java.io.File

@RunWith(AndroidJUnit4::class)
class HolidaySyncTest {
    private lateinit var app: Application
    private lateinit var closed: String
    private val today = LocalDate.now()
    private val server = ApiServer(File.createTempFile("api", ".json").apply {
        deleteOnExit()
        // Sync Day has a start date, while Bad has no dates at all; the expected lists show that
        // Bad is never stored.
        writeText("""{"US":{"events":[{"title":"Sync Day","start_date":"$today"},{"title":"Bad"}],"ad_prefs":{"id":"1",
            "app_id":"a","banner_ad_id":"b","banner_status":"1","inertial_ads_id":"i","inertial_status":"1"}}}""")
    }).start()

    @Before fun setUp() {
        app = TestSupport.init()
        // The URL that init leaves in place; the last test shows that the init URLs give no
        // answer, so this one stands for the server that is down.
        closed = Constants.holidaysApiUrl1
        connectNetwork()
    }
    @After fun tearDown() { server.stop(); TestSupport.tearDown() }

    private fun urls(primary: String, secondary: String) {
        // Holidays and ad settings share each base URL.
        Constants.holidaysApiUrl1 = primary; Constants.adPrefsApiUrl1 = primary
        Constants.holidaysApiUrl2 = secondary; Constants.adPrefsApiUrl2 = secondary
    }
    private fun work(c: Class<*>) = WorkManager.getInstance(app).getWorkInfosByTag(c.name).get()
    private fun syncStored(): List<String> {
        // Old is a server holiday and Mine a user event, both dated today.
        TestSupport.onDb { it.insertAll(listOf(EventEntity(title = "Old", start_date = today, end_date = today, event_type = EventEntity.TYPE_HOLIDAY),
            EventEntity(title = "Mine", start_date = today, end_date = today))) }
        StartSyncServiceOnBothServerDown.enqueueUpdateWorkRequest(app)
        TestSupport.idleUntil { work(UpdateHolidaysWorker::class.java).all { it.state.isFinished } }
        // Sorted, so the comparison does not depend on order.
        return TestSupport.onDb { it.getRemindEvents(today) }.map { it.title!! }.sorted()
    }

    @Test fun appStartPutsTheCountrysHolidaysOnTheCalendar() {
        urls(server.baseUrl + "primary/www/api/", closed)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val adapter = activity.mAdapter!!
        // Waits both for a shown event and for the fetch flag to be set.
        TestSupport.idleUntil { adapter.itemCount > 0 && getFetchAdminEventsStatus(app) }
        assertEquals(listOf("Sync Day"), (0 until adapter.itemCount).map { adapter.getEvent(it)!!.title })
        // Today's day cell shows the event mark.
        assertEquals(View.VISIBLE, TestSupport.dayCell(activity, today).findViewById<View>(R.id.eventMark).visibility)
    }

    @Test fun primaryDownFallsBackToSecondaryAndReplacesTheServerEvents() {
        urls(closed, server.baseUrl + "secondary/api/")
        // The served Sync Day replaces Old, while Mine stays.
        assertEquals(listOf("Mine", "Sync Day"), syncStored())
        assertEquals(WorkInfo.State.SUCCEEDED, work(UpdateHolidaysWorker::class.java).single().state)
        assertTrue(getFetchAdminEventsStatus(app))
        // A successful sync also leads to ScheduleAlarmsWorker being enqueued.
        TestSupport.idleUntil { work(ScheduleAlarmsWorker::class.java).isNotEmpty() }
    }

    @Test fun bothDownKeepsTheEventsAndRecordsTheFailure() {
        onFetchAdminEventsStatus(app, true)
        // With neither URL answering, Old survives, the work fails, and the flag set true just
        // before is cleared.
        assertEquals(listOf("Mine", "Old"), syncStored())
        assertEquals(WorkInfo.State.FAILED, work(UpdateHolidaysWorker::class.java).single().state)
        assertFalse(getFetchAdminEventsStatus(app))
    }
}
