/*
 * Shows the user's stored events in a list, either for one chosen month or for all months. Each
 * tap on edit or delete in the list opens a dialog, and that dialog's answer leads to a database
 * write. The activity uses one of two adapters: one with ads when the user has neither an active
 * reward nor a subscription, and one without ads otherwise. Preference callbacks can swap between
 * them at runtime. The tapped row position, the chosen month and the scroll position are stored in
 * fields and saved across recreation, so dialog listeners re-attached in onCreate can still find
 * the event they act on.
 */
package com.lanretec.activity

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.lanretec.R
import com.lanretec.adapter.EventAdapterNoAds
import com.lanretec.adapter.EventAdapterWithAds
import com.lanretec.adapter.EventsAdapter
import com.lanretec.database.DBHelper
import com.lanretec.database.EventEntity
import com.lanretec.dialog.ConfirmEditEventDialog
import com.lanretec.dialog.CreateEventDialog
import com.lanretec.dialog.DeleteEventDialog
import com.lanretec.dialog.EditEventDialog
import com.lanretec.dialog.MonthPickerDialog
import com.lanretec.dialog.RemoveAdsDialog
import com.lanretec.sync.AlarmSchedulerService
import com.lanretec.util.AdmobHelper
import com.lanretec.util.CustomizationHelper
import com.lanretec.util.CustomizationListener
import com.lanretec.util.PlayBillingClient
import com.lanretec.viewmodel.EventViewModel

import java.util.ArrayList

import org.threeten.bp.DayOfWeek
import org.threeten.bp.YearMonth

class EventsActivity : AppCompatActivity(), CustomizationListener {

    private var mEventsList: RecyclerView? = null
    /**
     * The month whose events are listed; null means the list falls back to all events.
     */
    private var mSelectedMonth: YearMonth? = null
    private var mAdapter: EventAdapterWithAds? = null
    private var mAdapterNoAds: EventAdapterNoAds? = null
    private var mToolbar: Toolbar? = null
    private var mRemoveAdsMenuItem: MenuItem? = null
    private var vmEvents: EventViewModel? = null
    private var mAdmobHelper: AdmobHelper? = null
    private var mCustomizationHelper: CustomizationHelper? = null

    companion object {
        const val TAG = "EventsActivity"

        /**
         * Launches this screen without extras; all list state starts from defaults and is not
         * taken from the caller.
         */
        fun startActivity(context: Context) {
            val intent = Intent(context, EventsActivity::class.java)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_events)

        // The activity is both context and listener, so preference changes arrive through the
        // CustomizationListener callbacks below until onDestroy unregisters them.
        mCustomizationHelper = CustomizationHelper(this, this).apply { registerPrefListener() }
        mAdmobHelper = AdmobHelper.getInstance(this)

        vmEvents = ViewModelProviders.of(this).get(EventViewModel::class.java)

        mToolbar = findViewById(R.id.toolbar)
        setupToolbar()

        mEventsList = findViewById(R.id.listEvents)

        if (savedInstanceState != null) {
            // The month is restored only when both keys are present; onSaveInstanceState always
            // writes the two together. For example, a saved month 3 and its year rebuild that same
            // YearMonth.
            if (savedInstanceState.containsKey("selectedMonth") && savedInstanceState.containsKey("selectedYear")) {
                mSelectedMonth = YearMonth.of(savedInstanceState.getInt("selectedYear"), savedInstanceState.getInt("selectedMonth"))
            }
            // Dialog fragments survive recreation, but their listeners belong to the old activity.
            // Each one is found by the tag it was shown with and pointed at this instance's
            // listener objects.
            supportFragmentManager.findFragmentByTag(MonthPickerDialog::class.java.name)?.let {
                (it as MonthPickerDialog).setListener(monthPickerListener)
            }
            supportFragmentManager.findFragmentByTag(ConfirmEditEventDialog::class.java.name)?.let {
                (it as ConfirmEditEventDialog).setListener(confirmEditEventListener)
            }
            (supportFragmentManager.findFragmentByTag(CreateEventDialog::class.java.name) as? EditEventDialog)
                ?.setListener(editEventListener)
            supportFragmentManager.findFragmentByTag(DeleteEventDialog::class.java.name)?.let {
                (it as DeleteEventDialog).setListener(deleteDialogListener)
            }
            supportFragmentManager.findFragmentByTag(RemoveAdsDialog::class.java.name)?.let {
                (it as RemoveAdsDialog).setListener(removeAdsListener)
            }
            // Without this, a confirm or delete dialog answered after rotation would see -1 and do
            // nothing.
            if (savedInstanceState.containsKey("editEventPosition")) {
                mEditEventPosition = savedInstanceState.getInt("editEventPosition")
            }
            if (savedInstanceState.containsKey("scrollPosition")) {
                mScrollPosition = savedInstanceState.getInt("scrollPosition")
            }
        }

        // The ads adapter is used only if neither a reward nor a subscription is active; either
        // one alone selects the no-ads adapter.
        if (!CustomizationHelper.isRewardActive(this) && !CustomizationHelper.getSubStatus(this)) {
            setupAdsAdapter()
        } else {
            setupNoAdsAdapter()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mSelectedMonth?.let {
            outState.putInt("selectedMonth", it.monthValue)
            outState.putInt("selectedYear", it.year)
        }
        // Nothing is saved for -1, so on restore the field keeps its -1 default.
        if (mEditEventPosition > -1) {
            outState.putInt("editEventPosition", mEditEventPosition)
        }
        mEventsList?.layoutManager?.let {
            // This can return -1 when the list is empty; the > -1 checks before scrolling then
            // skip the restore.
            val topPosition = (it as LinearLayoutManager).findFirstVisibleItemPosition()
            outState.putInt("scrollPosition", topPosition)
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so a subscription bought or lapsed while away is checked again
        // when the user returns.
        PlayBillingClient.getInstance(application)?.checkSubscriptionStatus()
    }

    override fun onDestroy() {
        // Unregistered before super.onDestroy so no preference callback reaches a destroyed
        // activity; only the ads adapter is cleared.
        mCustomizationHelper?.unregisterPrefListener()
        mAdapter?.clear()
        super.onDestroy()
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, before onResume, so the reward state is refreshed before the screen
        // is used.
        updateRewardedAdStatus()
    }

    private fun updateRewardedAdStatus() {
        CustomizationHelper.updateRewardWatchedStatus(this)
    }

    /**
     * Both setup methods leave the tapped position in mEditEventPosition before opening a dialog;
     * the dialog listeners later read the event back from the adapter at that position.
     */
    private fun setupAdsAdapter() {
        mAdapter = EventAdapterWithAds(this, object : EventsAdapter.OnEventClickListener {

            override fun onEditEvent(event: EventEntity?, position: Int) {
                event?.let {
                    mEditEventPosition = position
                    editEvent(event)
                }
            }

            override fun onDeleteEvent(event: EventEntity?, position: Int) {
                event?.let {
                    mEditEventPosition = position
                    deleteEvent(event)
                }
            }

        }).apply {
            // Configures the ads adapter before it is attached to the list.
            setOffset(5)
        }
        mEventsList?.adapter = mAdapter
        mEventsList?.layoutManager = LinearLayoutManager(this)
        // Observing starts only after the adapter is attached, so the first emission has somewhere
        // to go.
        observeEvents()
    }

    private fun setupNoAdsAdapter() {
        mAdapterNoAds = EventAdapterNoAds(this, object : EventsAdapter.OnEventClickListener {

            override fun onEditEvent(event: EventEntity?, position: Int) {
                event?.let {
                    mEditEventPosition = position
                    editEvent(event)
                }
            }

            override fun onDeleteEvent(event: EventEntity?, position: Int) {
                event?.let {
                    mEditEventPosition = position
                    deleteEvent(event)
                }
            }

        })
        mEventsList?.adapter = mAdapterNoAds
        mEventsList?.layoutManager = LinearLayoutManager(this)

        // Restores the saved top row at once; observeEvents repeats this after each list update,
        // because an empty adapter cannot scroll yet.
        if (mScrollPosition > -1) {
            mEventsList?.layoutManager?.scrollToPosition(mScrollPosition)
        }

        observeEvents()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.edit_events_menu, menu)
        mRemoveAdsMenuItem = menu?.findItem(R.id.actionRemoveAds)
        // Visibility depends only on the subscription. An active reward still leaves the item
        // visible, and onSubStatusChanged uses the stored item to update it later.
        mRemoveAdsMenuItem?.isVisible = !CustomizationHelper.getSubStatus(this)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.actionRemoveAds -> {
                val dialog = RemoveAdsDialog.getInstance(removeAdsListener)
                dialog.show(supportFragmentManager, RemoveAdsDialog::class.java.name)
            }
            R.id.actionSearch -> {
                val dialog = MonthPickerDialog.getInstance(monthPickerListener)
                dialog.show(supportFragmentManager, MonthPickerDialog::class.java.name)
            }
        }
        // Returns true for every item, including ids not handled above.
        return true
    }

    private fun handleRewardedAd(watchVideoAd: Boolean) {
        if (watchVideoAd) {
            // The reward flag is set only inside the earned-reward callback, so closing the ad
            // early leaves it unset.
            mAdmobHelper?.showRewardedAd(this, OnUserEarnedRewardListener {
                Log.d("MainActivity", "User earned a reward!")
                CustomizationHelper.setRewardWatched(this)
            })
        }
    }

    private fun handleRemoveAds(removeAds: Boolean) {
        if (removeAds) {
            // Failures are shown to the user as a long toast with the message the billing client
            // supplies.
            PlayBillingClient.getInstance(application)?.buySubscription(this) { errorMessage ->
                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show()
            }
        }
    }

    val monthPickerListener = object : MonthPickerDialog.OnClickListener {

        // The dialog gives month then year, and YearMonth.of takes year first. Re-observing
        // replaces the current list source with this month.
        override fun onSubmit(month: Int, year: Int) {
            mSelectedMonth = YearMonth.of(year, month)
            observeEvents()
        }

    }

    /**
     * Adapter position of the last row tapped for edit or delete; -1 means none. The listeners
     * below act only when it is above -1.
     */
    private var mEditEventPosition = -1

    private val editEventListener = object : EditEventDialog.OnClickListener {

        override fun onSubmit(event: EventEntity, updateAllEvents: Boolean) {
            // Only the event is passed on; updateAllEvents is not read here.
            updateEvents(event)
        }

    }

    private val confirmEditEventListener = object : ConfirmEditEventDialog.OnClickListener {

        override fun onSubmit(updateAll: Boolean) {
            // The adapter is chosen by the current reward and subscription state, the same test
            // used in onCreate and handleAdsSubStatus, so the position is read from the adapter
            // that is shown.
            if (CustomizationHelper.isRewardActive(this@EventsActivity) || CustomizationHelper.getSubStatus(this@EventsActivity)) {
                if (mAdapterNoAds != null && mEditEventPosition > -1) {
                    val event = mAdapterNoAds?.getEvent(mEditEventPosition)
                    event?.let {
                        val dialog = EditEventDialog(it, updateAll, editEventListener)
                        // Shown under the CreateEventDialog tag, where onCreate looks it up to
                        // re-attach its listener after recreation.
                        dialog.show(supportFragmentManager, CreateEventDialog::class.java.name)
                    }
                }
            } else {
                if (mAdapter != null && mEditEventPosition > -1) {
                    val event = mAdapter?.getEvent(mEditEventPosition)
                    event?.let {
                        val dialog = EditEventDialog(it, updateAll, editEventListener)
                        dialog.show(supportFragmentManager, CreateEventDialog::class.java.name)
                    }
                }
            }
        }

    }

    /**
     * Top visible row to restore after recreation; -1 means none saved.
     */
    private var mScrollPosition = -1

    /** Counts the list emissions; a copied list is shown only if no newer one came since. */
    private var mEventsEmission = 0

    private val deleteDialogListener = object : DeleteEventDialog.OnClickListener {
        override fun onSubmit(deleteAll: Boolean) {
            val context = this@EventsActivity
            // The event is read from the adapter on the main thread, where the list changes; only the
            // database delete runs off it. deleteAll is not read: only the single chosen event is
            // deleted.
            if (CustomizationHelper.isRewardActive(context) || CustomizationHelper.getSubStatus(context)) {
                if (mAdapterNoAds != null && mEditEventPosition > -1) {
                    val eventEntity = mAdapterNoAds?.getEvent(mEditEventPosition)
                    eventEntity?.let {
                        Thread { DBHelper.getInstance(context)?.db?.eventDAO()?.deleteSingleEvent(it) }.start()
                    }
                }
            } else {
                if (mAdapter != null && mEditEventPosition > -1) {
                    val eventEntity = mAdapter?.getEvent(mEditEventPosition)
                    eventEntity?.let {
                        Thread { DBHelper.getInstance(context)?.db?.eventDAO()?.deleteSingleEvent(it) }.start()
                    }
                }
            }
        }
    }

    private val removeAdsListener = object : RemoveAdsDialog.OnClickListener {

        // The two flags are handled independently, so one answer can both start a rewarded ad and
        // start a subscription purchase.
        override fun onSubmit(removeAds: Boolean, watchVideoAd: Boolean) {
            handleRewardedAd(watchVideoAd)
            handleRemoveAds(removeAds)
        }

    }

    private fun editEvent(event: EventEntity) {
        // The tapped event is not passed to the dialog; confirmEditEventListener later reads it
        // back through mEditEventPosition.
        val dialog = ConfirmEditEventDialog.getInstance(false, confirmEditEventListener)
        dialog.show(supportFragmentManager, ConfirmEditEventDialog::class.java.name)
    }

    private fun deleteEvent(event: EventEntity) {
        // As with editing, the event is found again by position when the dialog is confirmed.
        val dialog = DeleteEventDialog.getInstance(false, deleteDialogListener)
        dialog.show(supportFragmentManager, DeleteEventDialog::class.java.name)
    }

    private fun closeActivityAfterAd() {
        finish()
    }

    private fun setupToolbar() {
        setSupportActionBar(mToolbar)
        // The toolbar color is read once here; onBackgroundColorChanged does nothing, so a later
        // change does not appear until the activity is rebuilt.
        mToolbar?.setBackgroundColor(CustomizationHelper.getBackgroundColor(this))
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        mToolbar?.setNavigationOnClickListener {
            onBackPressed()
        }

        updateToolbarFont()
    }

    private fun updateToolbarFont() {
        val fontPath = CustomizationHelper.getFontPref(this)
        // The stored font preference is used as the family name. Typeface.create picks the family
        // by that string.
        val font = Typeface.create(fontPath, Typeface.NORMAL)

        mToolbar?.let { toolbar ->
            for (i in 0 until toolbar.childCount) {
                val toolbarChild = toolbar.getChildAt(i)

                // Only TextView children are changed, which covers the title and subtitle views
                // that Toolbar adds.
                if (toolbarChild is TextView) toolbarChild.typeface = font
            }
        }
    }

    private fun showInterstitialAfterAddEditEvent() {
        mAdmobHelper?.showInterstitialAd(this)
    }

    private fun observeEvents() {
        // Clearing first keeps a month switch from leaving the old source still feeding the
        // adapters.
        vmEvents?.clearPreviousObservers(this)
        var observed = false
        if (mSelectedMonth != null) {
            // If getEventsForMonth gives null, observed stays false and the all-events source
            // below is used.
            vmEvents?.getEventsForMonth(mSelectedMonth!!)?.let {
                it.observe(this, Observer { events ->
                    // Only the newest emission reaches the list: a thread that ends late is dropped.
                    val emission = ++mEventsEmission
                    // The list is copied off the main thread; the adapters are only touched inside
                    // runOnUiThread. Example: emissions 1 and 2 start threads, and thread 1
                    // finishes last. mEventsEmission is then 2, so list 1 is dropped.
                    Thread {
                        val newList = ArrayList<EventEntity>()
                        // A null emission becomes an empty list, so the adapters are cleared
                        // rather than left as they were.
                        if (events != null) newList.addAll(events)
                        runOnUiThread {
                            if (emission != mEventsEmission) return@runOnUiThread
                            // Both adapters are updated; whichever field is null is skipped.
                            mAdapter?.setEvents(newList)
                            mAdapterNoAds?.setEvents(newList)

                            if (mScrollPosition > -1) {
                                mEventsList?.layoutManager?.scrollToPosition(mScrollPosition)
                            }
                        }
                    }.start()
                })
                observed = true
            }
        }

        // No month selected (or no month data available): show all events
        if (!observed) {
            vmEvents?.getAllEvents()?.observe(this, Observer { events ->
                val emission = ++mEventsEmission
                Thread {
                    val newList = ArrayList<EventEntity>()
                    if (events != null) newList.addAll(events)
                    runOnUiThread {
                        if (emission != mEventsEmission) return@runOnUiThread
                        mAdapter?.setEvents(newList)
                        mAdapterNoAds?.setEvents(newList)

                        if (mScrollPosition > -1) {
                            mEventsList?.layoutManager?.scrollToPosition(mScrollPosition)
                        }
                    }
                }.start()
            })
        }
    }

    // Replaces the stored event with its regenerated recurrences, then reschedules alarms
    fun updateEvents(event: EventEntity) {
        Thread {
            val eventDao = DBHelper.getInstance(this@EventsActivity)?.db?.eventDAO()
            // The old row is deleted before the new rows are inserted, on the same background
            // thread.
            eventDao?.deleteSingleEvent(event)
            // The id is cleared before the recurrences are built from this event, so they do not
            // carry the deleted row's id.
            event.event_id = null

            val eventsList = EventEntity.getRecurringEventsFrom(event)
            eventDao?.insertAll(eventsList)

            runOnUiThread {
                // Alarms are rescheduled only after the insert has finished, so they are based on
                // the new rows.
                AlarmSchedulerService.startService(this@EventsActivity)
            }
        }.start()
    }

    /**
     * These customization changes get no reaction here; toolbar color and font stay as set in
     * setupToolbar.
     */
    override fun onBackgroundColorChanged(color: Int) {}

    override fun onTextColorChanged(color: Int) {}

    override fun onEventColorChanged(color: Int) {}

    override fun onTextFontChanged(fontName: String) {}

    override fun onBackgroundImageChanged(image: Uri?) {}

    override fun onFirstWeekDayChanged(day: DayOfWeek) {}

    override fun onShowWeekNumberChanged(state: Boolean) {}

    override fun onRewardWatchedStatusChanged(status: Boolean) {
        // Gaining or losing a reward can switch between the ads and no-ads adapters.
        handleAdsSubStatus()
    }

    override fun onAdmobPrefsChanged() {
        mAdmobHelper?.updateAdmobPrefs(this)
    }

    override fun onSubStatusChanged(status: Boolean) {
        // Hides the remove-ads item while subscribed; the adapter choice also takes the reward
        // state into account.
        mRemoveAdsMenuItem?.isVisible = !status
        handleAdsSubStatus()
    }

    override fun onTimeFormatChanged() {
        // Forces every visible row to bind again so times show in the new format.
        mAdapter?.notifyDataSetChanged()
        mAdapterNoAds?.notifyDataSetChanged()
    }

    /**
     * Builds a fresh adapter on each call and observes again. The list is refilled by the next
     * emission, not copied from the adapter being replaced.
     */
    private fun handleAdsSubStatus() {
        if (!CustomizationHelper.isRewardActive(this) && !CustomizationHelper.getSubStatus(this)) {
            setupAdsAdapter()
        } else {
            setupNoAdsAdapter()
        }
    }

}
