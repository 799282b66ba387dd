package com.lanretec

import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.lifecycle.ViewModelProvider
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.constraints.trackers.Trackers
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor

import com.lanretec.database.DBHelper
import com.lanretec.database.EventDAO
import com.lanretec.util.Constants

import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.threeten.bp.LocalDate

import java.util.concurrent.Executors

/**
 * What each test shares: a fresh WorkManager (work-testing is not served here) whose workers run on
 * one background thread, since Room refuses the main thread; a fresh database; API URLs on a closed
 * local port unless a test starts the stand-in server.
 */
object TestSupport {
    private val worker = Executors.newSingleThreadExecutor()
    private const val CLOSED = "http://127.0.0.1:9/"

    fun init(): Application {
        val app = RuntimeEnvironment.getApplication()
        repeat(3) { worker.submit {}.get() } // the last test's work ends before its database is let go
        DBHelper.reset()
        Constants.holidaysApiUrl1 = CLOSED; Constants.holidaysApiUrl2 = CLOSED
        Constants.adPrefsApiUrl1 = CLOSED; Constants.adPrefsApiUrl2 = CLOSED
        // The previous instance's work database is closed before this test's instance replaces it.
        WorkManagerImpl.getInstance()?.workDatabase?.close()
        // Process-wide singletons that would keep an earlier test's application: WorkManager's constraint
        // trackers (its network state) and the view-model factory (its database).
        listOf(Trackers::class.java, ViewModelProvider.AndroidViewModelFactory::class.java)
            .forEach { it.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null) }
        // Its own tasks run on the worker thread too: run inline they held its serial lock across threads (deadlock).
        val config = Configuration.Builder().setExecutor(worker).setTaskExecutor(worker).build()
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, config, WorkManagerTaskExecutor(config.taskExecutor), true))
        return app
    }

    fun tearDown() {
        DBHelper.reset()
        // selectedMonth is static on MainActivity and would otherwise carry into the next test.
        MainActivity.selectedMonth = null
    }

    /** The day cell of an in-month date on the calendar's visible page. */
    fun dayCell(activity: MainActivity, date: LocalDate): View {
        val page = activity.mCalendarView!!.getChildAt(0) as ViewGroup
        // Six rows of seven cells, as a page is built. Matching by day number alone relies on
        // out-of-month cells hiding their text. A date not on the page throws
        // NoSuchElementException.
        return (0 until 6).flatMap { w -> (page.getChildAt(w) as ViewGroup).let { row -> (0 until 7).map { row.getChildAt(it) } } }
            .first { it.findViewById<TextView>(R.id.dayText).let { t -> t.isShown && t.text == date.dayOfMonth.toString() } }
    }

    fun dao(): EventDAO = DBHelper.getInstance(RuntimeEnvironment.getApplication())!!.db.eventDAO()

    /** Runs a database call off the main thread and waits for it. */
    fun <T> onDb(block: (EventDAO) -> T): T = Executors.newSingleThreadExecutor().submit<T> { block(dao()) }.get()

    /** Idles the main looper and lets background work finish until the condition holds (10 s at most). */
    fun idleUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            // An empty task on the single worker returns only after all work queued before it has
            // run.
            worker.submit {}.get()
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            // Throws IllegalStateException once 10 s pass without the condition holding.
            check(System.currentTimeMillis() < deadline) { "condition not met in time" }
            Thread.sleep(20)
        }
    }

    /** Lets pending work, threads and the main looper settle. */
    fun settle() {
        // Five fixed rounds, so work posted during one round's looper tasks is handled by a later
        // round.
        repeat(5) {
            worker.submit {}.get()
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(30)
        }
    }
}
