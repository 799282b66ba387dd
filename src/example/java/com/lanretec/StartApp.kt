/*
 * Runs the app under Robolectric against a local ApiServer. The test first points the four API URL
 * constants at the server, makes the network look connected and validated, and sets up the startup
 * provider so that WorkManager exists before MainActivity is built. It then pumps the main looper
 * until the events list has rows or 15 seconds pass. Next it prints the toolbar, month, weekday
 * and event texts and writes a PNG of the whole window. At the end it stops the server and resets
 * the database singleton.
 */
package com.lanretec

import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Looper
import android.widget.TextView

import androidx.startup.InitializationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4

import apiserver.ApiServer
import com.lanretec.database.DBHelper
import com.lanretec.util.Constants

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

import java.io.File

/** The host's part: a connected, validated network, which Robolectric starts without. */
fun connectNetwork() {
    // Both the active NetworkInfo and the capabilities are set, so code that checks either the
    // older NetworkInfo API or NetworkCapabilities sees a connected Wi-Fi network.
    val manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
    shadowOf(manager).setActiveNetworkInfo(
        ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true))
    shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
        // Without VALIDATED, a check that asks for a validated network would treat this one as
        // unusable.
        shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    })
}

/** The start example: the app opened as a user opens it, with the stand-in API server running. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test fun start() {
        val server = ApiServer().start()
        // These must be set before the activity is built, because the sync that the app starts
        // reads them.
        Constants.holidaysApiUrl1 = server.baseUrl + "primary/www/api/"
        Constants.holidaysApiUrl2 = server.baseUrl + "secondary/api/"
        Constants.adPrefsApiUrl1 = server.baseUrl + "primary/www/api/"
        Constants.adPrefsApiUrl2 = server.baseUrl + "secondary/api/"
        // The host's part: WorkManager started by the manifest's provider (Robolectric starts no providers).
        connectNetwork()
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        // setup() drives the activity through create, start, resume and visible, so the layout
        // exists and the sync has been started.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Let the holiday sync that the app starts arrive and be shown.
        val deadline = System.currentTimeMillis() + 15_000
        // The loop ends as soon as the adapter has any row. If none arrive within 15 s it falls
        // through, and the output shows "none". Each pass runs the work posted to the main looper,
        // then sleeps so that background threads can progress.
        while (System.currentTimeMillis() < deadline && (activity.mEventsList!!.adapter?.itemCount ?: 0) == 0) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        // A last idle runs anything posted after the loop's final check.
        shadowOf(Looper.getMainLooper()).idle()
        // getEvent returns null for rows that hold no event, so mapNotNull keeps only real events.
        val events = (activity.mEventsList!!.adapter as com.lanretec.adapter.EventsAdapter).let { adapter ->
            (0 until adapter.itemCount).mapNotNull { adapter.getEvent(it) }.map { "${it.start_date} ${it.title}" }
        }
        println("Toolbar:  ${activity.supportActionBar?.title} / ${activity.supportActionBar?.subtitle}")
        println("Month:    ${activity.mMonthTitle?.text}")
        println("Weekdays: " + (1..7).joinToString(" ") {
            // The weekday headers are found by resource name, day1Title to day7Title, because
            // their ids are built from the index.
            activity.findViewById<TextView>(activity.resources.getIdentifier("day${it}Title", "id", activity.packageName)).text
        })
        println("Events:   " + events.ifEmpty { listOf("none") }.joinToString("\n          "))
        val root = activity.window.decorView
        // createBitmap throws on a zero width or height, so this relies on the window having been
        // laid out by setup() and the idles.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory, and the stream fails to open if the
        // target directory is missing.
        File("target/main-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/main-screen.png")
        server.stop()
        DBHelper.reset()
    }
}
