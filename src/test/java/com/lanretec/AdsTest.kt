/*
 * Robolectric tests of how ads are shown and removed: the banner and the exit prompt following ad
 * settings, rewarded video, the subscription, the download prompt and the worker that fetches ad
 * settings. Helpers check whether the banner container holds an AdView, and they find dialogs by
 * the fragment tag that equals the dialog class name. sync writes a temporary JSON file, serves it
 * with ApiServer, runs UpdateAdPrefsWorker once and returns its final state. tearDown marks the
 * subscription unpaid again, so a paid state set in one test does not carry over.
 */
package com.lanretec

import android.app.Application
import android.content.DialogInterface.*
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo.State.*
import androidx.work.WorkManager
import apiserver.ApiServer
import com.android.billingclient.api.BillingClient
import com.google.android.gms.ads.AdView
import com.lanretec.activity.EventsActivity
import com.lanretec.database.EventEntity
import com.lanretec.dialog.*
import com.lanretec.sync.UpdateAdPrefsWorker
import com.lanretec.util.Constants
import com.lanretec.util.CustomizationHelper.Companion as C
import com.lanretec.util.PlayBillingClient.Companion.SUBSCRIPTION_ID
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalTime
import java.io.File

@RunWith(AndroidJUnit4::class)
class AdsTest {
    private lateinit var app: Application
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)

    @Before fun setUp() { app = TestSupport.init() }
    @After fun tearDown() {
        BillingClient.setPaidForTest(SUBSCRIPTION_ID, false)
        TestSupport.tearDown()
    }

    /**
     * An empty container counts as no banner, because getChildAt(0) then returns null.
     */
    private fun banner(a: MainActivity) = a.mBannerContainer!!.getChildAt(0) is AdView
    /**
     * Null when no dialog of that class is showing.
     */
    private fun dialog(a: AppCompatActivity, c: Class<*>) = a.supportFragmentManager.findFragmentByTag(c.name) as DialogFragment?
    private fun click(a: AppCompatActivity, c: Class<*>, b: Int) {
        // Settling before the lookup lets a just-requested dialog appear, and settling after lets
        // the click's work finish before any assertion.
        TestSupport.settle()
        (dialog(a, c)!!.dialog as AlertDialog).getButton(b).performClick()
        TestSupport.settle()
    }

    @Test fun bannerFollowsAdPrefs() {
        val a = startMain()
        assertTrue(banner(a))
        // The arguments line up with the ad-settings fields: app id, banner id, banner status,
        // interstitial id, interstitial status; banner status 0 removes the banner without a
        // restart, and 1 brings it back.
        C.setAdsPref("a", "b", 0, "i", 1, app)
        assertFalse(banner(a))
        C.setAdsPref("a", "b", 1, "i", 1, app)
        assertTrue(banner(a))
    }

    @Test fun watchedVideoRemovesAds() {
        val a = startMain()
        settingsPopup(a, R.id.removeAds)
        click(a, RemoveAdsDialog::class.java, BUTTON_NEUTRAL)
        // Confirms the alert that the neutral button opened; afterwards the reward counts as
        // active and the banner is gone.
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick()
        TestSupport.settle()
        assertTrue(C.isRewardActive(app))
        assertFalse(banner(a))
    }

    @Test fun rewardEndsOnStartWhenItsTimeIsOver() {
        for (over in listOf(false, true)) {
            // The stored reward start is either 1 ms beyond REWARD_DURATION_MS ago or still 60 000
            // ms short of it; on start an expired reward must lose its key and bring the banner
            // back, and a live one must keep both the key and the missing banner.
            prefs.edit().putLong(C.KEY_REWARD_TIME, System.currentTimeMillis() - C.REWARD_DURATION_MS + if (over) -1 else 60_000).commit()
            assertEquals(over, banner(startMain()))
            assertEquals(!over, prefs.contains(C.KEY_REWARD_TIME))
        }
    }

    @Test fun subscribingUnpaidShowsStoreError() {
        // Stored as true, yet only creating EventsActivity resets it to false, because billing
        // reports the subscription as unpaid.
        C.setSubStatus(app, true)
        val e = Robolectric.buildActivity(EventsActivity::class.java).setup().get()
        assertFalse(C.getSubStatus(app))
        shadowOf(e).clickMenuItem(R.id.actionRemoveAds)
        click(e, RemoveAdsDialog::class.java, BUTTON_POSITIVE)
        // The failed purchase surfaces as a toast with the billing_unavailable text and leaves the
        // status false.
        assertEquals(app.getString(R.string.billing_unavailable), ShadowToast.getTextOfLatestToast())
        assertFalse(C.getSubStatus(app))
    }

    @Test fun paidSubscriptionHidesRemoveAdsAndAdRows() {
        val day = LocalDate.now()
        // Five user events today give six rows, with one ad row after the fifth event.
        TestSupport.onDb { it.insertAll(List(5) { EventEntity.getUserManualEventFrom("e", day, day, LocalTime.NOON, null, 0) }) }
        val c = Robolectric.buildActivity(EventsActivity::class.java).setup()
        val list = c.get().findViewById<RecyclerView>(R.id.listEvents)
        TestSupport.idleUntil { list.adapter!!.itemCount == 6 }
        BillingClient.setPaidForTest(SUBSCRIPTION_ID, true)
        // Pausing and resuming makes the screen check the now-paid subscription again; the ad row
        // goes, so 6 rows become 5.
        c.pause().resume()
        TestSupport.idleUntil { list.adapter!!.itemCount == 5 }
        assertFalse(c.get().findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.actionRemoveAds).isVisible)
    }

    @Test fun backAsksBeforeLeavingOnlyWhileAdsShow() {
        val a = startMain()
        // With banner and interstitial both on, back first asks through ExitDialog, and its
        // positive button finishes the activity.
        a.onBackPressed()
        click(a, ExitDialog::class.java, BUTTON_POSITIVE)
        assertTrue(a.isFinishing)
        // Each case turns off one condition on a fresh start: interstitial off, banner off,
        // subscribed, or reward watched; any one of them makes back finish at once with no dialog.
        for (set in listOf<() -> Unit>({ C.setAdsPref("a", "b", 1, "i", 0, app) }, { C.setAdsPref("a", "b", 0, "i", 1, app) },
                { C.setSubStatus(app, true) }, { C.setRewardWatched(app) })) {
            // Cleared first, so that only this round's setting applies.
            prefs.edit().clear().commit()
            val b = startMain()
            set()
            b.onBackPressed()
            TestSupport.settle()
            assertNull(dialog(b, ExitDialog::class.java))
            assertTrue(b.isFinishing)
        }
    }

    @Test fun downloadDialogOpensStoreOrRemindsForItsTime() {
        val a = startMain()
        // Shown on first start and not dismissable by back or an outside tap.
        assertFalse(dialog(a, DownloadAppDialog::class.java)!!.isCancelable)
        click(a, DownloadAppDialog::class.java, BUTTON_POSITIVE)
        assertEquals("market://details?id=" + app.getString(R.string.new_app_package_name), shadowOf(app).nextStartedActivity.dataString)
        assertNull(dialog(startMain(), DownloadAppDialog::class.java))
        // A remind time 1 ms older than DOWNLOAD_REMIND_DURATION_MS brings the prompt back; the
        // negative button then starts a new wait, so the next start shows nothing.
        prefs.edit().putLong(C.KEY_DOWNLOAD_REMIND_TIME, System.currentTimeMillis() - C.DOWNLOAD_REMIND_DURATION_MS - 1).commit()
        click(startMain(), DownloadAppDialog::class.java, BUTTON_NEGATIVE)
        assertNull(dialog(startMain(), DownloadAppDialog::class.java))
    }

    /** Runs UpdateAdPrefsWorker, the stand-in server (primary or secondary) serving [adPrefs] for US. */
    private fun sync(adPrefs: String?, primary: Boolean): Any {
        // With null the file is an empty object and has no US entry; otherwise adPrefs is nested
        // under US.ad_prefs.
        val data = File.createTempFile("ads", ".json").apply { deleteOnExit(); writeText(if (adPrefs == null) "{}" else """{"US":{"ad_prefs":$adPrefs}}""") }
        val server = ApiServer(data).start()
        try {
            // Only the chosen URL is pointed at this server; the other keeps its current value.
            if (primary) Constants.adPrefsApiUrl1 = server.baseUrl + "p/" else Constants.adPrefsApiUrl2 = server.baseUrl + "s/"
            val r = OneTimeWorkRequest.from(UpdateAdPrefsWorker::class.java)
            val wm = WorkManager.getInstance(app).apply { enqueue(r) }
            // Polls until the work reaches a finished state, then reads that state once more to
            // return it.
            TestSupport.idleUntil { wm.getWorkInfoById(r.id).get().state.isFinished }
            return wm.getWorkInfoById(r.id).get().state
        } finally {
            // Stops the server even when the wait or the work throws.
            server.stop()
        }
    }

    /**
     * Complete settings with the banner off (0) and the interstitial on (1).
     */
    private val full = """{"app_id":"a","banner_ad_id":"b","banner_status":"0","inertial_ads_id":"i","inertial_status":"1"}"""

    @Test fun syncStoresTheCountrysAdPrefs() {
        assertEquals(SUCCEEDED, sync(full, true))
        assertEquals("b", C.getBannerId(app))
        // A stored result also sets the flag that getFetchAdminEventsStatus reads.
        assertTrue(C.getFetchAdminEventsStatus(app))
    }

    @Test fun syncFallsBackToTheSecondaryServer() {
        // A missing US entry fails the work and clears the flag; a later good answer from the same
        // secondary URL succeeds and sets it again.
        assertEquals(FAILED, sync(null, false))
        assertFalse(C.getFetchAdminEventsStatus(app))
        assertEquals(SUCCEEDED, sync(full, false))
        assertEquals("b", C.getBannerId(app))
        assertTrue(C.getFetchAdminEventsStatus(app))
    }

    @Test fun syncRefusesPartialPrefs() {
        // Three bad inputs: banner id missing, banner status not a number, banner status -1; each
        // run still succeeds but stores no banner id.
        for (p in listOf(full.replace("\"banner_ad_id\":\"b\",", ""), full.replace("\"0\"", "\"x\""), full.replace("\"0\"", "\"-1\""))) {
            assertEquals(SUCCEEDED, sync(p, true))
            assertNull(C.getBannerId(app))
        }
    }
}
