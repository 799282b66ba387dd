/*
 * Runs the main calendar screen: a scrollable month grid with a weekday header, a list of events
 * for the selected day or the whole month, two popup menus, and a banner ad container. Events for
 * the shown month come from EventViewModel as LiveData; each emission is grouped by day into
 * mDataMap off the UI thread, then handed to the CustomizedDayBinder and read by updateEventsList
 * through selectDate. Dialog listeners insert, replace or delete events through the DAO on
 * background threads and then start AlarmSchedulerService on the UI thread; none of them touch
 * mDataMap directly. Preference changes arrive through the CustomizationListener callbacks and are
 * applied to the toolbar, weekday header, day binder and adapter. The shown month lives in the
 * companion's selectedMonth, and the calendar keeps a 25-month window centred on it.
 */
package com.lanretec

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Typeface
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RoundRectShape
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.widget.PopupMenu
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.kizitonwose.calendarview.CalendarView
import com.kizitonwose.calendarview.model.CalendarMonth
import com.lanretec.activity.EventsActivity
import com.lanretec.activity.MoreAppsActivity
import com.lanretec.activity.SettingsActivity
import com.lanretec.adapter.EventsAdapter
import com.lanretec.calendar.CustomizedDayBinder
import com.lanretec.database.DBHelper
import com.lanretec.database.EventEntity
import com.lanretec.dialog.ConfirmEditEventDialog
import com.lanretec.dialog.CreateEventDialog
import com.lanretec.dialog.DeleteEventDialog
import com.lanretec.dialog.DownloadAppDialog
import com.lanretec.dialog.EditEventDialog
import com.lanretec.dialog.ExitDialog
import com.lanretec.dialog.MonthPickerDialog
import com.lanretec.dialog.RemoveAdsDialog
import com.lanretec.sync.AlarmSchedulerService
import com.lanretec.sync.AlarmSchedulerService.Companion.startWidgetUpdateAlarm
import com.lanretec.sync.ScheduleAlarmsWorker
import com.lanretec.sync.StartSyncService
import com.lanretec.sync.StartSyncServiceOnBothServerDown
import com.lanretec.util.AdmobHelper
import com.lanretec.util.Constants.Companion.currentCountry
import com.lanretec.util.CustomizationHelper
import com.lanretec.util.CustomizationHelper.Companion.getBackgroundColor
import com.lanretec.util.CustomizationHelper.Companion.getBackgroundImage
import com.lanretec.util.CustomizationHelper.Companion.getCurrentThemeResId
import com.lanretec.util.CustomizationHelper.Companion.getFetchAdminEventsStatus
import com.lanretec.util.CustomizationHelper.Companion.getFirstDayOfWeek
import com.lanretec.util.CustomizationHelper.Companion.getFontColor
import com.lanretec.util.CustomizationHelper.Companion.getFontPref
import com.lanretec.util.CustomizationHelper.Companion.getShowWeekNumber
import com.lanretec.util.CustomizationHelper.Companion.getSubStatus
import com.lanretec.util.CustomizationHelper.Companion.isBannerEnabled
import com.lanretec.util.CustomizationHelper.Companion.isDownloadAppActive
import com.lanretec.util.CustomizationHelper.Companion.isRewardActive
import com.lanretec.util.CustomizationHelper.Companion.setRemindDownloadApp
import com.lanretec.util.CustomizationHelper.Companion.setRewardWatched
import com.lanretec.util.CustomizationHelper.Companion.setShowWeekNumber
import com.lanretec.util.CustomizationHelper.Companion.shouldShowExitDialog
import com.lanretec.util.CustomizationHelper.Companion.updateRewardWatchedStatus
import com.lanretec.util.CustomizationListener
import com.lanretec.util.FormatUtils
import com.lanretec.util.PlayBillingClient
import com.lanretec.viewmodel.EventViewModel
import com.lanretec.widget.CalendarWidget

import org.threeten.bp.DayOfWeek
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalTime
import org.threeten.bp.YearMonth
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.format.TextStyle

/**
 * Acts as its own CustomizationListener, so preference changes are applied here, and as the click
 * listener for the edit_menu and settings_menu icons wired in onCreate.
 */
class MainActivity : AppCompatActivity(), CustomizationListener, View.OnClickListener {

    /**
     * Created in onCreate with this activity as the listener; its preference listener is
     * registered there and unregistered in onDestroy.
     */
    var mCustomizationHelper: CustomizationHelper? = null

    var mBtnPrev: ImageView? = null
    var mBtnNext: ImageView? = null
    var mMonthTitle: TextView? = null
    var currentDateTitleView: TextView? = null
    var mCalendarBgView: View? = null
    var mCalendarImageBg: ImageView? = null

    var mCalendarView: CalendarView? = null
    var mEventsList: RecyclerView? = null
    var mAdapter: EventsAdapter? = null
    var mToolbar: Toolbar? = null
    /**
     * Day the screen was last drawn for; onResume compares it with the current date to redraw
     * titles and the today cell after the date has changed, and updateTodayOnCalendar moves it
     * forward.
     */
    var mToday = LocalDate.now()
    /**
     * Null means no single day is selected, and updateEventsList then shows the whole month's
     * events instead of one day's list. Saved as ISO_LOCAL_DATE text across recreation.
     */
    var mSelectedDate: LocalDate? = null

    /**
     * Obtained through ViewModelProviders in onCreate, so the same view model instance is returned
     * to a recreated activity.
     */
    var vmEvents: EventViewModel? = null

    /**
     * Bounds passed to CalendarView.setup, twelve months either side of the centre month. Being
     * lateinit, they must be set by setupCalendar before jumpToMonth, changeMonthArrayIfNeeded or
     * onFirstWeekDayChanged read them.
     */
    lateinit var mStartMonth: YearMonth
    lateinit var mEndMonth: YearMonth

    private var mAdmobHelper: AdmobHelper? = null
    var mBannerContainer: FrameLayout? = null


    var mShowWeekNumberMenuItem: MenuItem? = null
    var mRemoveAdsMenuItem: MenuItem? = null


    /**
     * Events of the observed month keyed by every day they cover. The day binder is given this
     * same reference, so replacing it requires passing the new map to the binder again, as
     * observeEvents does.
     */
    var mDataMap: HashMap<LocalDate, ArrayList<EventEntity>>? = null
    /**
     * Adapter position of the event last chosen for editing or deleting, -1 when none. It is saved
     * across recreation so that restored confirm and delete dialogs act on the same row.
     */
    private var mEditEventPosition = -1
    /**
     * Counts month-event emissions; each background map build keeps its own number, and only the
     * build whose number still matches when it reaches the UI thread may publish.
     */
    private var mEventsEmission = 0

    /**
     * Set when shared text has been stored as an event; the next month scroll then selects today
     * instead of clearing the selection, and resets the flag.
     */
    private var mShareAction = false

    /**
     * The picker reports a month number and a year, which jumpToMonth turns into a YearMonth.
     */
    private val monthPickerListener = object : MonthPickerDialog.OnClickListener {
        override fun onSubmit(month: Int, year: Int) {
            jumpToMonth(month, year)
        }

    }

    /**
     * Second step of editing: once the user has chosen whether to change every repeat, it opens
     * EditEventDialog for the row stored in mEditEventPosition. That dialog is tagged with
     * CreateEventDialog's class name, which is why onCreate looks up both edit and create dialogs
     * under one tag.
     */
    private val confirmEditEventListener = object : ConfirmEditEventDialog.OnClickListener {
        override fun onSubmit(updateAll: Boolean) {
            mAdapter?.let { adapter ->
                if (mEditEventPosition > -1) {
                    adapter.getEvent(mEditEventPosition)?.let { event ->
                        val dialog = EditEventDialog(event, updateAll, editEventListener)
                        dialog.show(supportFragmentManager, CreateEventDialog::class.java.name)
                    }
                }
            }
        }
    }

    /**
     * Passes the edited event and the all-repeats choice to updateEvents, which does the database
     * work off the UI thread.
     */
    private val editEventListener = object : EditEventDialog.OnClickListener {
        override fun onSubmit(event: EventEntity, updateAll: Boolean) {
            updateEvents(event, updateAll)
        }
    }

    /**
     * Expands the new event with EventEntity.getRecurringEventsFrom and inserts the whole list off
     * the UI thread; the alarm service is started on the UI thread only after insertAll has
     * returned.
     */
    private val createEventListener = object : CreateEventDialog.OnClickListener {
        override fun onSubmit(event: EventEntity) {
            Thread(Runnable {
                val events = EventEntity.getRecurringEventsFrom(event)
                DBHelper.getInstance(this@MainActivity)?.db?.eventDAO()?.insertAll(events.toList())
                runOnUiThread {
                    AlarmSchedulerService.startService(this@MainActivity)
                }
            }).start()
        }
    }

    var mEditEventsMenuItem: MenuItem? = null

    /**
     * The event is looked up on the UI thread, which is also where the list changes; the delete runs
     * on a background thread because the DAO does database work. Alarms are rescheduled on the UI
     * thread afterwards whether or not anything was deleted.
     */
    private val confirmDeleteListener = object : DeleteEventDialog.OnClickListener {
        override fun onSubmit(deleteAll: Boolean) {
            val event = if (mEditEventPosition > -1) mAdapter?.getEvent(mEditEventPosition) else null
            Thread(Runnable {
                event?.let { event ->
                    if (deleteAll) {
                        // Deleting every repeat needs a repeat_event_id; an event without one is
                        // left in the database in this branch.
                        event.repeat_event_id?.let { eventId ->
                            DBHelper.getInstance(this@MainActivity)?.db?.eventDAO()?.deleteAllRecurringEventsBy(eventId)
                        }
                    } else {
                        DBHelper.getInstance(this@MainActivity)?.db?.eventDAO()?.deleteSingleEvent(event)
                    }
                }
                runOnUiThread {
                    AlarmSchedulerService.startService(this@MainActivity)
                }
            }).start()
        }

    }



    /**
     * Both answers from RemoveAdsDialog are passed on; each handler acts only when its own flag is
     * true, so one submit can start a rewarded ad, a purchase, both or neither.
     */
    private val removeAdsListener = object : RemoveAdsDialog.OnClickListener {
        override fun onSubmit(removeAds: Boolean, watchVideoAd: Boolean) {
            handleRewardedAd(watchVideoAd)
            handleRemoveAds(removeAds)
        }
    }

    /**
     * Added in onStart and removed in onStop, so the helper can rebuild or clear the banner only
     * while this callback is registered.
     */
    private val mAdmobHelperCallback = object : AdmobHelper.AdmobHelperCallback {
        override fun onCreateAdmobInstance() {
            setupBannerView()
        }

        override fun onDestroyAdmobInstance() {
            mBannerContainer?.removeAllViews()
        }

    }

    private val mAdmobIntCallback = object : AdmobHelper.AdmobInterstitialCallback {
        override fun onAdInitialized() {
        }

    }

    /**
     * Each value is written only when it is set, and onCreate reads each only when its key exists,
     * so a missing key leaves the field at its default of -1 or null.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (mEditEventPosition > -1) {
            outState.putInt("editEventPosition", mEditEventPosition)
        }
        if (mSelectedDate != null) {
            outState.putString("selectedDate", mSelectedDate!!.format(DateTimeFormatter.ISO_LOCAL_DATE))
        }
    }

    override fun onCreateView(name: String, context: Context, attrs: AttributeSet): View? {
        return super.onCreateView(name, context, attrs)
    }

    override fun onCreateView(parent: View?, name: String, context: Context, attrs: AttributeSet): View? {
        return super.onCreateView(parent, name, context, attrs)
    }

    /**
     * The exit dialog takes the place of the normal back action only when the preference asks for
     * it, no subscription is active, no reward is active and banners are enabled; in every other
     * case back behaves as usual.
     */
    override fun onBackPressed() {
        val isRewardActive = isRewardActive(this)
        val isBannerEnabled = isBannerEnabled(this)
        val isSubEnabled = getSubStatus(this)
        if (shouldShowExitDialog(this) && !isSubEnabled && !isRewardActive && isBannerEnabled) {
            ExitDialog.getInstance().show(supportFragmentManager, ExitDialog::class.java.name)
        } else {
            super.onBackPressed()
        }
    }

    private fun getRippleMask(color: Int): ShapeDrawable {
        val outerRadii = floatArrayOf(3f, 3f, 3f, 3f, 3f, 3f, 3f, 3f)
        val r = RoundRectShape(outerRadii, null, null)
        val shapeDrawable = ShapeDrawable(r)
        shapeDrawable.paint.color = color
        return shapeDrawable
    }

    /**
     * Order matters here: restored dialogs are reconnected to this instance's listeners, the theme
     * is set before the layout is inflated, views are looked up after setContentView, and
     * setupCalendar installs the CustomizedDayBinder that the observeEvents callback casts.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated activity gets the same intent again; its shared text was stored the first time.
        if (savedInstanceState == null) handleShareAction(intent)
        // Each restored dialog is found by the tag it was shown with and given the listener object
        // of this new activity instance.
        if (savedInstanceState != null) {
            val monthPickerFragment = supportFragmentManager.findFragmentByTag(MonthPickerDialog::class.java.name)
            if (monthPickerFragment != null) {
                (monthPickerFragment as MonthPickerDialog).setListener(monthPickerListener)
            }

            val confirmEventFragment = supportFragmentManager.findFragmentByTag(ConfirmEditEventDialog::class.java.name)
            if (confirmEventFragment != null) {
                (confirmEventFragment as ConfirmEditEventDialog).setListener(confirmEditEventListener)
            }

            if (savedInstanceState.containsKey("editEventPosition")) {
                mEditEventPosition = savedInstanceState.getInt("editEventPosition")
            }

            // Edit and create dialogs share one tag, and the listener type is chosen by the
            // runtime type of the fragment found.
            when (val eventFragment = supportFragmentManager.findFragmentByTag(CreateEventDialog::class.java.name)) {
                is EditEventDialog -> eventFragment.setListener(editEventListener)
                is CreateEventDialog -> eventFragment.setListener(createEventListener)
            }

            val deleteEventFragment = supportFragmentManager.findFragmentByTag(DeleteEventDialog::class.java.name)
            if (deleteEventFragment != null) {
                (deleteEventFragment as DeleteEventDialog).setListener(confirmDeleteListener)
            }

            val removeAdsFragment = supportFragmentManager.findFragmentByTag(RemoveAdsDialog::class.java.name)
            if (removeAdsFragment != null) {
                (removeAdsFragment as RemoveAdsDialog).setListener(removeAdsListener)
            }
            // Parsed with the same ISO_LOCAL_DATE format that onSaveInstanceState used to write
            // it.
            if (savedInstanceState.containsKey("selectedDate")) {
                this.mSelectedDate = LocalDate.parse(savedInstanceState.getString("selectedDate"), DateTimeFormatter.ISO_LOCAL_DATE)
            }
        }

        // Applied before setContentView so the inflated views take this theme.
        setTheme(getCurrentThemeResId(this))
        setContentView(R.layout.activity_main)

        vmEvents = ViewModelProviders.of(this).get(EventViewModel::class.java)

        // Runs on every create, including recreation, so the work requests and alarms it enqueues
        // are requested again each time.
        setupSystemProcesses()

        ScheduleAlarmsWorker.enqueueAlarmScheduleRequest(this)

        mCustomizationHelper = CustomizationHelper(this, this)
        mCustomizationHelper!!.registerPrefListener()

        mToolbar = findViewById(R.id.toolbar)

        mBtnPrev = findViewById(R.id.left_arrow)
        mBtnNext = findViewById(R.id.right_arrow)
        mMonthTitle = findViewById(R.id.top_month_title)
        currentDateTitleView = findViewById(R.id.current_date_title)

        mCalendarBgView = findViewById(R.id.viewCalendarBg)
        mCalendarImageBg = findViewById(R.id.imageCalendarBg)

        mCalendarView = findViewById(R.id.calendarView)
        mEventsList = findViewById(R.id.listEvents)
        mBannerContainer = findViewById(R.id.adBannerContainer)

        findViewById<ImageView>(R.id.edit_menu).setOnClickListener(this)
        findViewById<ImageView>(R.id.settings_menu).setOnClickListener(this)

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            mEventsList?.isNestedScrollingEnabled = false
        }

        // Toolbar, weekday header, calendar and list must be set up before events are observed,
        // since the observer writes to the calendar's binder and the list adapter.
        setupToolbar()
        setupWeekDaysHeader()
        setupCalendar()
        setupEventsList()

        // The first observation is for the current calendar month, even when setupCalendar has
        // scrolled to another stored selectedMonth.
        val yearMonth = YearMonth.of(LocalDate.now().year, LocalDate.now().monthValue)
        observeEvents(yearMonth)

        setupAdmobHelper()

        invalidateOptionsMenu()

        val locale = currentCountry
        // Full date with weekday name, day number, month name and four-digit year, in the locale
        // held by currentCountry.
        currentDateTitleView?.text = LocalDate.now().format(DateTimeFormatter.ofPattern("EEEE, d MMMM yyyy", locale))

        currentDateTitleView?.setTextColor(getFontColor(this))

        showForceUpdateDialog()
    }

    /**
     * With the SINGLE_TOP and CLEAR_TOP flags used by startActivity, a running instance receives
     * later shares here instead of through onCreate.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        handleShareAction(intent)
    }

    /**
     * Only ACTION_SEND intents with type text/plain become events; any other intent, or a null
     * one, is ignored.
     */
    private fun handleShareAction(intent: Intent?) {
        if (intent != null) {
            val action = intent.action
            val type = intent.type
            if (Intent.ACTION_SEND == action && "text/plain" == type) {
                handleSendText(intent)
            }
        }
    }

    /**
     * The shared text becomes the title of an event for today at the current time; the insert runs
     * off the UI thread and alarms are rescheduled after it.
     */
    private fun handleSendText(intent: Intent) {
        val sharedText = intent.getStringExtra(Intent.EXTRA_TEXT)
        val event = formEvent(sharedText)
        if (event != null) {
            Thread(Runnable {
                mShareAction = true
                DBHelper.getInstance(this@MainActivity)?.db?.eventDAO()?.insert(event)
                runOnUiThread {
                    AlarmSchedulerService.startService(this@MainActivity)
                }

            }).start()
        }
    }

    /**
     * Returns null when no text was shared. Start and end date are both today; the null and 0
     * arguments are passed to getUserManualEventFrom as they stand.
     */
    private fun formEvent(title: String?): EventEntity? {

        val currentDate = LocalDate.now()
        val currentTime = LocalTime.now()

        return if (title != null && currentTime != null) {
            EventEntity.getUserManualEventFrom(title, currentDate, currentDate, currentTime, null, 0)
        } else null
    }


    private fun setupAdmobHelper() {
        mAdmobHelper = AdmobHelper.getInstance(this)

        setupBannerView()
    }

    /**
     * Clears the container, then asks the helper for a banner sized by getBannerWidth. A banner
     * still attached to another parent is detached first, because a view can have only one parent
     * and addView throws otherwise.
     */
    private fun setupBannerView() {
        mBannerContainer?.removeAllViews()
        val bannerWidth = getBannerWidth()
        if (mAdmobHelper != null) {
            val adView = mAdmobHelper!!.getBannerView(bannerWidth, this)
            if (adView != null) {
                val container = adView.parent
                if (container != null && container is ViewGroup) {
                    container.removeView(adView)
                }
                mBannerContainer?.addView(adView)
            }
        }

    }

    /**
     * Returns the width in density-independent pixels: the container's width, or the screen width
     * when the container is missing or not laid out yet (width 0), divided by density. Example:
     * 1080 px at density 2.75 gives 392.7, truncated to 392.
     */
    private fun getBannerWidth(): Int {
        val display = windowManager.defaultDisplay
        val displayMetrics = DisplayMetrics()
        display.getMetrics(displayMetrics)
        val density = displayMetrics.density
        var adViewWidth = if (mBannerContainer == null) null else mBannerContainer!!.width.toFloat()
        if (adViewWidth == null || adViewWidth == 0f) {
            adViewWidth = displayMetrics.widthPixels.toFloat()
        }
        return (adViewWidth / density).toInt()
    }

    override fun onDestroy() {
        mCustomizationHelper?.unregisterPrefListener()
        super.onDestroy()
    }


    /**
     * Rechecks the subscription and rebuilds the banner every time the screen returns. If the date
     * has changed since mToday was set, titles, calendar and the today cell are redrawn and the
     * widget is notified; otherwise the calendar only scrolls back to selectedMonth.
     */
    override fun onResume() {
        super.onResume()

        PlayBillingClient.getInstance(application)?.checkSubscriptionStatus()
        setupBannerView()

        val currentDate = LocalDate.now()
        // mToday still holds the old day here; updateTodayOnCalendar needs it to redraw the old
        // cell, and the assignment after it sets the same value again.
        if (mToday != currentDate) {
            updateToolbarTitle()
            setupCalendar()
            updateTodayOnCalendar()
            mToday = currentDate
            CalendarWidget.notifyWidgetDataChanged(this)
        } else {
            selectedMonth?.let {
                mCalendarView?.scrollToMonth(it)
            }
        }

    }

    /**
     * Shown on every create unless isDownloadAppActive is true. Both buttons record a reminder
     * through setRemindDownloadApp, and with isCancelable false the dialog cannot be dismissed by
     * back or an outside tap.
     */
    private fun showForceUpdateDialog() {
        if (isDownloadAppActive(this)) return

        val listener = object : DownloadAppDialog.OnClickListener {
            override fun onDownloadClick() {
                showNewAppInPlayMarket()
                setRemindDownloadApp(this@MainActivity)
            }

            override fun onRemindClick() {
                setRemindDownloadApp(this@MainActivity)
            }
        }
        // After recreation the restored dialog takes the listener instead of a second dialog.
        val restoredDialog = supportFragmentManager.findFragmentByTag(DownloadAppDialog::class.java.name) as DownloadAppDialog?
        if (restoredDialog != null) {
            restoredDialog.setListener(listener)
            return
        }
        val downloadDialog = DownloadAppDialog.getInstance(listener)
        downloadDialog.isCancelable = false
        downloadDialog.show(supportFragmentManager, DownloadAppDialog::class.java.name)
    }

    /**
     * Opens the store app through the market URI and falls back to the store web page when no
     * activity handles that scheme; the package name comes from a string resource.
     */
    private fun showNewAppInPlayMarket() {

        val packageName = getString(R.string.new_app_package_name)
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
        } catch (ex: android.content.ActivityNotFoundException) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
        }

    }

    /**
     * Registers the banner callback and refreshes the reward-watched state every time the screen
     * becomes visible; onStop removes the callback again.
     */
    override fun onStart() {
        super.onStart()

        mAdmobHelper?.addAdmobHelperCallback(mAdmobHelperCallback)
        updateRewardedAdStatus()
    }

    override fun onStop() {
        mAdmobHelper?.removeAdmobHelperCallback(mAdmobHelperCallback)
        super.onStop()
    }


    /**
     * Shows the edit item only while the user-event list is non-empty; a null or empty list hides
     * it.
     */
    private fun observeUserEvent() {
        // The observer of the menu opened before is replaced, not kept beside the new one.
        vmEvents?.userEvents?.removeObservers(this)
        vmEvents?.userEvents?.observe(this, Observer { eventList ->
            mEditEventsMenuItem?.isVisible = eventList != null && eventList.isNotEmpty()
        })
    }

    /**
     * Called for the current month from onCreate and again from the scroll listener for each
     * settled month. Each emission leads to the same steps: build the day map, publish it to the
     * binder, redraw the month, and apply the selection again so the events list is refilled from
     * the new map.
     */
    private fun observeEvents(month: YearMonth) {
        vmEvents?.clearPreviousObservers(this)
        vmEvents?.getEventsForMonth(month)?.observe(this, Observer { events ->
            // The map is built off the UI thread but set on it, where the binder reads it, and only
            // for the newest emission, so a thread that ends late cannot bring back older events.
            val emission = ++mEventsEmission
            Thread(Runnable {
                // A null list leaves dataMap null, which below clears the current map in place
                // instead of replacing it.
                val dataMap = if (events != null) buildMap(events) else null
                runOnUiThread {
                    if (emission != mEventsEmission) return@runOnUiThread
                    if (dataMap != null) {
                        mDataMap = dataMap
                    } else {
                        // Clearing in place keeps the map object the binder already holds.
                        mDataMap?.clear()
                    }
                    (mCalendarView!!.dayBinder as CustomizedDayBinder).setDataMap(mDataMap)
                    mCalendarView?.notifyMonthChanged(month)
                    // Selecting the same date again refreshes the events list, which reads
                    // mDataMap.
                    selectDate(mSelectedDate)
                }
            }).start()
        })
    }

    /**
     * Adds each event to every day from start_date to end_date, both included. Events with a null
     * date or an end before the start are left out. Example: an event running from the 3rd to the
     * 5th goes into three lists, for the 3rd, 4th and 5th, so a day's list can hold events that
     * began earlier.
     */
    private fun buildMap(events: List<EventEntity>): HashMap<LocalDate, ArrayList<EventEntity>> {

        val dataMap = HashMap<LocalDate, ArrayList<EventEntity>>()

        events.forEach { event ->
            val startDate = event.start_date
            val endDate = event.end_date
            if (startDate != null && endDate != null) {
                // Equal or later end date, that is, the end is not before the start.
                if (startDate == endDate || endDate.isAfter(startDate)) {
                    var date = startDate
                    while (date == endDate || date.isBefore(endDate)) {
                        if (dataMap.containsKey(date)) {
                            dataMap[date]?.add(event)
                        } else {
                            dataMap[date] = ArrayList()
                            dataMap[date]?.add(event)
                        }
                        date = date.plusDays(1)
                    }
                }
            }
        }
        return dataMap
    }


    private fun updateRewardedAdStatus() {
        updateRewardWatchedStatus(this)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * Tags match those looked up in onCreate, so these dialogs can be reconnected after
     * recreation.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.actionSearch -> {
                val frag = MonthPickerDialog.getInstance(monthPickerListener)
                frag.show(supportFragmentManager, MonthPickerDialog::class.java.name)
                return true
            }
            R.id.actionRemoveAds -> {
                val removeAdsDialog = RemoveAdsDialog.getInstance(removeAdsListener)
                removeAdsDialog.show(supportFragmentManager, RemoveAdsDialog::class.java.name)
                return true
            }
        }
        return false
    }

    /**
     * The reward is stored only when the ad reports an earned reward, not when it is merely shown
     * or closed.
     */
    private fun handleRewardedAd(watchVideoAd: Boolean) {
        if (watchVideoAd) {
            mAdmobHelper?.showRewardedAd(this, object : com.google.android.gms.ads.OnUserEarnedRewardListener {
                override fun onUserEarnedReward(rewardItem: com.google.android.gms.ads.rewarded.RewardItem) {
                    Log.d(TAG, "User earned a reward!")
                    setRewardWatched(this@MainActivity)
                }
            })
        }
    }

    /**
     * Starts the subscription purchase; any error message from the billing client is shown as a
     * long toast.
     */
    private fun handleRemoveAds(removeAds: Boolean) {
        if (removeAds) {
            PlayBillingClient.getInstance(application)?.buySubscription(this) { errorMessage ->
                Toast.makeText(this@MainActivity, errorMessage, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Enqueues the sync work, sets the widget update alarm and refreshes the widget; the second
     * sync request is enqueued only while getFetchAdminEventsStatus returns false.
     */
    private fun setupSystemProcesses() {

        StartSyncService.enqueueUpdateWorkRequest(this)
        startWidgetUpdateAlarm(this)
        CalendarWidget.notifyWidgetDataChanged(this)
        if (!getFetchAdminEventsStatus(this)) {
            StartSyncServiceOnBothServerDown.enqueueUpdateWorkRequest(this)
        }


    }

    /**
     * setSupportActionBar comes first because updateToolbarTitle writes through supportActionBar,
     * which is null until then.
     */
    private fun setupToolbar() {
        setSupportActionBar(mToolbar)
        updateToolbarTitle()
        mToolbar?.setBackgroundColor(getBackgroundColor(this))
        updateToolbarFont()
    }

    /**
     * Only the toolbar's direct children are visited, so TextViews added later or nested deeper
     * keep their font until this runs again.
     */
    private fun updateToolbarFont() {

        val textColor = getFontColor(this)

        mToolbar?.setTitleTextColor(textColor)
        mToolbar?.setSubtitleTextColor(textColor)

        val currentFont = getFontPref(this)
        val customFont = Typeface.create(currentFont, Typeface.NORMAL)

        mToolbar?.let { toolbar ->
            for (i in 0 until toolbar.childCount) {
                val child = toolbar.getChildAt(i)
                // Set the font if it is a TextView.
                if (child is TextView) {
                    child.typeface = customFont
                }
            }
        }

    }

    /**
     * Portrait shows the weekday as title and the date as subtitle; landscape joins them as
     * weekday, comma, date in the title and empties the subtitle.
     */
    private fun updateToolbarTitle() {
        val locale = currentCountry
        val currentDate = LocalDate.now()
        val title = currentDate.format(DateTimeFormatter.ofPattern("EEEE", locale))
        val subtitle = currentDate.format(DateTimeFormatter.ofPattern(FormatUtils.toolbarDateFormatPattern, locale))

        if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            supportActionBar?.title = FormatUtils.firstLetterUpperCase(title)
            supportActionBar?.subtitle = subtitle
        } else {
            supportActionBar?.title = FormatUtils.firstLetterUpperCase(title) + ", " + subtitle
            supportActionBar?.subtitle = ""
        }
    }

    /**
     * Only Monday is told apart from the rest: every other first-day setting gives a Sunday-first
     * header. The seven short localized names fill day1Title to day7Title in order, each with its
     * first letter upper-cased.
     */
    private fun setupWeekDaysHeader() {
        val weekdayDateList = ArrayList<String>(7)

        val defaultFirstDayOfWeek = getFirstDayOfWeek(this)
        val locale = currentCountry

        if (defaultFirstDayOfWeek === DayOfWeek.MONDAY) {
            var weekday = DayOfWeek.MONDAY.getDisplayName(TextStyle.SHORT, locale)
            weekdayDateList.add(0, FormatUtils.firstLetterUpperCase(weekday))

            weekday = DayOfWeek.TUESDAY.getDisplayName(TextStyle.SHORT, locale)
            weekdayDateList.add(1, FormatUtils.firstLetterUpperCase(weekday))

            weekday = DayOfWeek.WEDNESDAY.getDisplayName(TextStyle.SHORT, locale)
            weekdayDateList.add(2, FormatUtils.firstLetterUpperCase(weekday))

            weekday = DayOfWeek.THURSDAY.getDisplayName(TextStyle.SHORT, locale)
            weekdayDateList.add(3, FormatUtils.firstLetterUpperCase(weekday))

            weekday = DayOfWeek.FRIDAY.getDisplayName(TextStyle.SHORT, locale)
            weekdayDateList.add(4, FormatUtils.firstLetterUpperCase(weekday))

            weekday = DayOfWeek.SATURDAY.getDisplayName(TextStyle.SHORT, locale)
            weekdayDateList.add(5, FormatUtils.firstLetterUpperCase(weekday))

            weekday = DayOfWeek.SUNDAY.getDisplayName(TextStyle.SHORT, locale)
            weekdayDateList.add(6, FormatUtils.firstLetterUpperCase(weekday))
        } else {
            var weekday = DayOfWeek.SUNDAY.getDisplayName(TextStyle.SHORT, locale)
            weekdayDateList.add(0, FormatUtils.firstLetterUpperCase(weekday))

            weekday = DayOfWeek.MONDAY.getDisplayName(TextStyle.SHORT, locale)
            weekdayDateList.add(1, FormatUtils.firstLetterUpperCase(weekday))

            weekday = DayOfWeek.TUESDAY.getDisplayName(TextStyle.SHORT, locale)
            weekdayDateList.add(2, FormatUtils.firstLetterUpperCase(weekday))

            weekday = DayOfWeek.WEDNESDAY.getDisplayName(TextStyle.SHORT, locale)
            weekdayDateList.add(3, FormatUtils.firstLetterUpperCase(weekday))

            weekday = DayOfWeek.THURSDAY.getDisplayName(TextStyle.SHORT, locale)
            weekdayDateList.add(4, FormatUtils.firstLetterUpperCase(weekday))

            weekday = DayOfWeek.FRIDAY.getDisplayName(TextStyle.SHORT, locale)
            weekdayDateList.add(5, FormatUtils.firstLetterUpperCase(weekday))

            weekday = DayOfWeek.SATURDAY.getDisplayName(TextStyle.SHORT, locale)
            weekdayDateList.add(6, FormatUtils.firstLetterUpperCase(weekday))
        }

        findViewById<TextView>(R.id.day1Title).text = weekdayDateList[0]
        findViewById<TextView>(R.id.day2Title).text = weekdayDateList[1]
        findViewById<TextView>(R.id.day3Title).text = weekdayDateList[2]
        findViewById<TextView>(R.id.day4Title).text = weekdayDateList[3]
        findViewById<TextView>(R.id.day5Title).text = weekdayDateList[4]
        findViewById<TextView>(R.id.day6Title).text = weekdayDateList[5]
        findViewById<TextView>(R.id.day7Title).text = weekdayDateList[6]

        val titlesColor = getFontColor(this)

        setWeekDaysHeaderTextColor(titlesColor)

    }

    private fun setWeekDaysHeaderTextColor(titlesColor: Int) {

        findViewById<TextView>(R.id.day1Title).setTextColor(titlesColor)
        findViewById<TextView>(R.id.day2Title).setTextColor(titlesColor)
        findViewById<TextView>(R.id.day3Title).setTextColor(titlesColor)
        findViewById<TextView>(R.id.day4Title).setTextColor(titlesColor)
        findViewById<TextView>(R.id.day5Title).setTextColor(titlesColor)
        findViewById<TextView>(R.id.day6Title).setTextColor(titlesColor)
        findViewById<TextView>(R.id.day7Title).setTextColor(titlesColor)
    }

    /**
     * Builds a fresh binder over the current mDataMap reference, with day taps routed to
     * selectDate. Callbacks that change a setting apply it to the new binder before assigning it
     * to the calendar.
     */
    private fun getDefaultDayBinder(): CustomizedDayBinder {
        return CustomizedDayBinder(this, mDataMap, object : CustomizedDayBinder.OnSelectDateListener {
            override fun onSelectDate(date: LocalDate) {
                selectDate(date)
            }
        })
    }

    /**
     * Centres a 25-month range, twelve months before and twelve after, on selectedMonth or on the
     * current month when none is stored, then scrolls there. Example: centred on month M, the
     * range runs from M minus 12 to M plus 12.
     */
    private fun setupCalendar() {

        val defaultFirstDayOfWeek = getFirstDayOfWeek(this)

        mCalendarView?.dayBinder = getDefaultDayBinder()

        val currentMonth = selectedMonth ?: YearMonth.now()

        mStartMonth = currentMonth.minusMonths(12)
        mEndMonth = currentMonth.plusMonths(12)
        mCalendarView?.setup(mStartMonth, mEndMonth, defaultFirstDayOfWeek)

        selectedMonth = currentMonth
        mCalendarView?.scrollToMonth(currentMonth)
        updateMonthHeaderText(currentMonth)

        mCalendarBgView?.setBackgroundColor(getBackgroundColor(this))
        setCalendarImageBg()


        // For each settled month: store it, update the header, widen the range at an edge month,
        // observe that month's events, and clear the selection unless a share has just happened,
        // in which case today is selected.
        mCalendarView?.monthScrollListener = { calendarMonth ->
            selectedMonth = calendarMonth.yearMonth
            updateMonthHeaderText(calendarMonth.yearMonth)
            changeMonthArrayIfNeeded(calendarMonth)
            observeEvents(calendarMonth.yearMonth)
            if (mShareAction) {
                selectDate(LocalDate.now())
                mShareAction = false
            } else {
                selectDate(null)
            }
        }

        // The arrows step from the first visible month, not from selectedMonth; selectedMonth is
        // set before the smooth scroll so it already holds the target.
        mBtnPrev?.setOnClickListener {
            val previousMonth = mCalendarView?.findFirstVisibleMonth()?.yearMonth?.minusMonths(1)
            if (previousMonth != null) {
                selectedMonth = previousMonth
                mCalendarView?.smoothScrollToMonth(previousMonth)
            }
        }
        mBtnNext?.setOnClickListener {
            val nextMonth = mCalendarView?.findFirstVisibleMonth()?.yearMonth?.plusMonths(1)
            if (nextMonth != null) {
                selectedMonth = nextMonth
                mCalendarView?.smoothScrollToMonth(nextMonth)
            }
        }

    }

    /**
     * With a stored image, Glide loads it centre-cropped into the background view; without one,
     * the previous bitmap is cleared so an old image does not stay shown.
     */
    private fun setCalendarImageBg() {

        val imageUri = getBackgroundImage(this)

        val target = if (imageUri == null || mCalendarImageBg == null) {
            null
        } else {
            Glide.with(this)
                    .setDefaultRequestOptions(RequestOptions.centerCropTransform())
                    .load(imageUri)
                    .into(mCalendarImageBg!!)
        }

        if (target == null) {
            mCalendarImageBg?.setImageBitmap(null)
        }
    }


    /**
     * The create dialog is given the selected day, which is null when no day is selected.
     */
    private fun addEvent() {
        val fragment = CreateEventDialog.getInstance(mSelectedDate, createEventListener)
        fragment.show(supportFragmentManager, CreateEventDialog::class.java.name)

    }

    /**
     * Reaching the first or last month of the range rebuilds it around that month, so scrolling
     * can go on. Example: with a range from M minus 12 to M plus 12, arriving at M plus 12
     * recentres there and the new end becomes M plus 24.
     */
    private fun changeMonthArrayIfNeeded(calendarMonth: CalendarMonth) {
        val yearMonth = calendarMonth.yearMonth
        if (yearMonth == mStartMonth || yearMonth == mEndMonth) {
            resetupCalendar(yearMonth)
        }
    }


    /**
     * Both the old and the new today cells are redrawn so the today marking moves from one to the
     * other.
     */
    private fun updateTodayOnCalendar() {

        val oldToday = mToday

        mToday = LocalDate.now()
        mCalendarView?.notifyDateChanged(oldToday)
        mCalendarView?.notifyDateChanged(mToday)
    }


    /**
     * Edit and delete both store the row's position first, which the confirm and delete listeners
     * read later, and pass the event's isRecurring flag to their dialog. A null event opens
     * nothing.
     */
    private fun setupEventsList() {
        mAdapter = EventsAdapter(object : EventsAdapter.OnEventClickListener {
            override fun onEditEvent(event: EventEntity?, position: Int) {
                if (event != null) {
                    mEditEventPosition = position
                    ConfirmEditEventDialog.getInstance(event.isRecurring, confirmEditEventListener).show(supportFragmentManager, ConfirmEditEventDialog::class.java.name)
                }
            }

            override fun onDeleteEvent(event: EventEntity?, position: Int) {
                if (event != null) {
                    mEditEventPosition = position
                    DeleteEventDialog.getInstance(event.isRecurring, confirmDeleteListener).show(supportFragmentManager, DeleteEventDialog::class.java.name)
                }
            }

        })
        mEventsList?.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        mEventsList?.adapter = mAdapter
        // The first fill uses the view model's month list or the map, depending on whether a day
        // is selected.
        updateEventsList()
    }

    /**
     * Edits replace rows instead of updating them: the single event, or every event sharing its
     * repeat_event_id, is deleted, event_id is set to null, and the edited event is expanded by
     * getRecurringEventsFrom and inserted again.
     */
    internal fun updateEvents(event: EventEntity, all: Boolean) {
        Thread(Runnable {
            val eventDAO = DBHelper.getInstance(this@MainActivity)?.db?.eventDAO()

            if (!all) {
                eventDAO?.deleteSingleEvent(event)
                event.event_id = null
                val newRecurringEvents = EventEntity.getRecurringEventsFrom(event)
                eventDAO?.insertAll(newRecurringEvents)
            } else {
                // Without a repeat_event_id this branch changes nothing, yet alarms are still
                // rescheduled below.
                val eventId = event.repeat_event_id
                if (eventId != null) {
                    eventDAO?.deleteAllRecurringEventsBy(eventId)
                    event.event_id = null
                    val newRecurringEvents = EventEntity.getRecurringEventsFrom(event)
                    eventDAO?.insertAll(newRecurringEvents)
                }
            }
            Log.d("threads", "events were updated")
            runOnUiThread {
                Log.d("threads", "scheduling alarms on UI thread...")
                AlarmSchedulerService.startService(this@MainActivity)
            }
        }).start()
        Log.d("threads", "update event thread started")
    }

    /**
     * With no selected day the month's events from the view model are shown; with a day, that
     * day's list from mDataMap. The events are sorted with the time comparator into a new list, so
     * the adapter does not hold the map's own list; a missing list resets the adapter.
     */
    private fun updateEventsList() {

        val events: List<EventEntity>?

        if (mSelectedDate == null) {
            events = vmEvents?.allEventsForCurrentMonth
        } else {
            events = mDataMap?.get(mSelectedDate!!)
        }

        if (events != null) {
            val sorted = events.sortedWith(EventEntity.getEventTimeComparator())
            val list = ArrayList<EventEntity>()
            list.addAll(sorted)
            mAdapter?.setEvents(list)
        } else {
            mAdapter?.resetEvents()
        }


    }

    /**
     * The new date goes to the binder before the old and new cells are redrawn, so both draw with
     * the updated selection; null clears it. The list is refreshed even if the binder cast throws.
     */
    private fun selectDate(date: LocalDate?) {
        try {
            val oldDate = mSelectedDate
            mSelectedDate = date
            (mCalendarView!!.dayBinder as CustomizedDayBinder).setSelectedDate(mSelectedDate)
            oldDate?.let {
                mCalendarView?.notifyDateChanged(it)
            }
            mSelectedDate?.let {
                mCalendarView?.notifyDateChanged(it)
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        updateEventsList()
    }

    private fun updateMenuItemTitle() {

        val isWeekNumberShowed = getShowWeekNumber(this)
        if (isWeekNumberShowed) {
            mShowWeekNumberMenuItem?.setTitle(R.string.week_number_off)
        } else {
            mShowWeekNumberMenuItem?.setTitle(R.string.week_number_on)
        }
    }

    /**
     * Month name from FormatUtils followed by the year, with the first letter upper-cased.
     */
    private fun updateMonthHeaderText(currentMonth: YearMonth) {

        val month = FormatUtils.getMonthName(currentMonth.month)
        val monthAndYear = month + " " + currentMonth.year

        mMonthTitle?.text = FormatUtils.firstLetterUpperCase(monthAndYear)
    }

    private fun shareAppLink() {
        val sendIntent = Intent()
        sendIntent.action = Intent.ACTION_SEND
        sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_name) + "\n" + "https://play.google.com/store/apps/details?id=com.lanretec")
        sendIntent.type = "text/plain"
        startActivity(Intent.createChooser(sendIntent, resources.getText(R.string.share_via)))
    }

    /**
     * Months outside the current range rebuild the range around the target, which also scrolls
     * there; months inside it are scrolled to directly. The companion property is named in full
     * because the local value shadows it.
     */
    private fun jumpToMonth(month: Int, year: Int) {

        val selectedMonth = YearMonth.of(year, month)
        MainActivity.selectedMonth = selectedMonth

        if (selectedMonth.isAfter(mEndMonth) || selectedMonth.isBefore(mStartMonth)) {
            resetupCalendar(selectedMonth)
            return
        }

        mCalendarView?.scrollToMonth(selectedMonth)
    }

    /**
     * The stored bounds change only after setup succeeds; an exception is printed and the old
     * bounds and scroll position stay in place.
     */
    private fun resetupCalendar(centeredMonth: YearMonth) {
        val startYearMonth = centeredMonth.minusMonths(12)
        val endYearMonth = centeredMonth.plusMonths(12)

        val firstDayOfWeek = getFirstDayOfWeek(this)

        try {
            mCalendarView?.setup(startYearMonth, endYearMonth, firstDayOfWeek)
            mStartMonth = startYearMonth
            mEndMonth = endYearMonth
            mCalendarView?.scrollToMonth(centeredMonth)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

    }


    /**
     * Toolbar and calendar background take the new colour directly, without rebuilding the
     * calendar.
     */
    override fun onBackgroundColorChanged(color: Int) {
        mToolbar?.setBackgroundColor(color)
        mCalendarBgView?.setBackgroundColor(color)
    }

    override fun onBackgroundImageChanged(image: Uri?) {
        Log.d(TAG, "bg image changed to " + image?.toString())
        setCalendarImageBg()
    }

    /**
     * A new binder carrying the colour replaces the old one, and the weekday header, toolbar text
     * and date title take the same colour.
     */
    override fun onTextColorChanged(color: Int) {
        val dayBinder = getDefaultDayBinder()
        dayBinder.setFontColor(color)
        mCalendarView?.dayBinder = dayBinder
        setWeekDaysHeaderTextColor(color)
        updateToolbarFont()
        currentDateTitleView?.setTextColor(color)
    }

    /**
     * Recreating the activity runs onCreate again, where the toolbar font is read from the
     * preference.
     */
    override fun onTextFontChanged(fontName: String) {
        recreate()
    }

    /**
     * The setting is carried by a new binder that replaces the calendar's current one.
     */
    override fun onShowWeekNumberChanged(state: Boolean) {
        val dayBinder = getDefaultDayBinder()
        dayBinder.setShowWeekNumber(state)
        mCalendarView?.dayBinder = dayBinder
    }

    /**
     * The calendar is set up again over the same range with the new first day; the header and a
     * new binder with the same week start follow.
     */
    override fun onFirstWeekDayChanged(day: DayOfWeek) {

        mCalendarView?.setup(mStartMonth, mEndMonth, day)
        setupWeekDaysHeader()
        val dayBinder = getDefaultDayBinder()
        dayBinder.setWeekStart(day)
        mCalendarView?.dayBinder = dayBinder
    }

    /**
     * Rows are rebound so the adapter draws them with the new event colour.
     */
    override fun onEventColorChanged(color: Int) {
        mAdapter?.notifyDataSetChanged()
    }

    /**
     * Both reward and ad preference changes make the helper reload its preferences for this
     * activity.
     */
    override fun onRewardWatchedStatusChanged(status: Boolean) {
        mAdmobHelper?.updateAdmobPrefs(this)
    }

    override fun onAdmobPrefsChanged() {
        mAdmobHelper?.updateAdmobPrefs(this)
    }

    override fun onSubStatusChanged(status: Boolean) {
        mRemoveAdsMenuItem?.isVisible = !status
    }

    /**
     * Rows are rebound so event times are drawn in the new format.
     */
    override fun onTimeFormatChanged() {
        mAdapter?.notifyDataSetChanged()
    }

    override fun onClick(view: View?) {
        when(view?.id) {
            R.id.edit_menu -> {
                displayEventMenu(view)
            }
            R.id.settings_menu -> {
                displaySettingsMenu(view)
            }
        }
    }

    /**
     * Exactly one of the two week-number items is visible, matching the current setting, and
     * either item stores the opposite of that setting. Optional icons are enabled through
     * MenuBuilder when the popup's menu is one.
     */
    private fun displaySettingsMenu(view: View?) {

        val isWeekNumberShowed = getShowWeekNumber(this)
        val isSubEnabled = getSubStatus(this)

        val menu = PopupMenu(this, view)
        menu.menuInflater.inflate(R.menu.settings_event, menu.menu)
        menu.menu.findItem(R.id.weekNumberOn).isVisible = !isWeekNumberShowed
        menu.menu.findItem(R.id.weekNumberOff).isVisible = isWeekNumberShowed
        menu.menu.findItem(R.id.actionMoreApps)?.isVisible = false
        menu.menu.findItem(R.id.removeAds).isVisible = true

        if (menu.menu is MenuBuilder) {
            val menuBuilder = menu.menu as MenuBuilder
            menuBuilder.setOptionalIconsVisible(true)
        }

        menu.show()
        menu.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.settings -> {
                    SettingsActivity.startActivity(this)
                }
                R.id.share -> {
                    shareAppLink()
                }
                R.id.weekNumberOn -> {
                    setShowWeekNumber(!isWeekNumberShowed, this)
                }
                R.id.weekNumberOff -> {
                    setShowWeekNumber(!isWeekNumberShowed, this)
                }
                R.id.actionMoreApps -> {
                    MoreAppsActivity.startActivity(this)
                }
                R.id.removeAds -> {
                    RemoveAdsDialog.getInstance(removeAdsListener).show(supportFragmentManager, RemoveAdsDialog::class.java.name)
                }
            }
            return@setOnMenuItemClickListener false
        }

    }

    /**
     * The edit item is kept in a field so observeUserEvent can show it only while user events
     * exist.
     */
    private fun displayEventMenu(view: View?) {

        val menu = PopupMenu(this, view)
        menu.menuInflater.inflate(R.menu.edit_event, menu.menu)
        mEditEventsMenuItem = menu.menu.findItem(R.id.edit_event)
        observeUserEvent()
        menu.show()
        menu.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.add_event -> {
                    addEvent()
                }
                R.id.edit_event -> {
                    EventsActivity.startActivity(this)
                }
            }

            return@setOnMenuItemClickListener true
        }

    }

    companion object {

        const val TAG = "MainActivity"

        /**
         * Shared by every instance and kept for as long as the process lives, so the shown month
         * outlasts recreation; null until setupCalendar stores one.
         */
        var selectedMonth: YearMonth? = null

        /**
         * CLEAR_TOP with SINGLE_TOP brings an existing instance to the front, closes activities
         * above it, and delivers the intent to onNewIntent instead of creating another instance.
         */
        fun startActivity(context: Context) {
            val intent = Intent(context, MainActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            context.startActivity(intent)
        }
    }

}
