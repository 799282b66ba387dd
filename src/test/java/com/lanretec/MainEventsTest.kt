/*
 * Drives MainActivity through Robolectric to check the event workflow. It covers adding through
 * the edit popup and form, form checks, month and day lists, editing and deleting one or all
 * repeats, shared text, saving after recreation, and repeat expansion. Events are seeded straight
 * into the database and read back through getRemindEvents from LocalDate.MIN, the earliest
 * possible date. Saving and loading run off the main thread, so each UI action is followed by
 * settle() or idleUntil. These drain the shared worker and the main looper before anything is
 * asserted.
 */
package com.lanretec

import android.app.AlarmManager
import android.app.DatePickerDialog
import android.content.DialogInterface.*
import android.content.Intent
import android.view.Menu
import android.view.View
import android.widget.*
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lanretec.TestSupport.idleUntil
import com.lanretec.TestSupport.onDb
import com.lanretec.TestSupport.settle
import com.lanretec.database.EventEntity
import com.lanretec.database.EventEntity.Companion.REPEAT_WEEKLY
import com.lanretec.database.EventEntity.Companion.getRecurringEventsFrom as expand
import com.lanretec.dialog.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.threeten.bp.*

@RunWith(AndroidJUnit4::class)
class MainEventsTest {
    // d1, the first day of the current month, anchors the repeat tests; days 10 and 20 used below
    // exist in every month.
    private val now = YearMonth.now()
    private val d1 = now.atDay(1)

    @Before fun setUp() { TestSupport.init() }
    @After fun tearDown() = TestSupport.tearDown()

    // setup() runs create, start, resume and the first layout; settle() then lets the initial
    // database load reach the list.
    private fun start(i: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, i).setup().get().also { settle() }
    // The event starts at h:00; end defaults to start, and rep 0 gives a single occurrence (one
    // row in repeatsExpandPerKindUnderOneRepeatId).
    private fun ev(t: String, s: LocalDate, e: LocalDate = s, h: Int = 12, rep: Int = 0) =
        EventEntity.getUserManualEventFrom(t, s, e, LocalTime.of(h, 0), null, rep)
    // Room refuses main-thread queries, so seeding and reading go through onDb.
    private fun store(e: List<EventEntity>) = onDb { it.insertAll(e) }
    private fun all() = onDb { it.getRemindEvents(LocalDate.MIN) }
    // Titles in adapter order, so list comparisons also check the sort; a null event at any
    // position fails through !!.
    private fun titles(a: MainActivity) = a.mAdapter!!.let { ad -> (0 until ad.itemCount).map { ad.getEvent(it)!!.title } }
    // The form is looked up by a tag equal to CreateEventDialog's class name; if none is shown,
    // the cast of null fails the test.
    private fun form(a: MainActivity) = (a.supportFragmentManager.findFragmentByTag(CreateEventDialog::class.java.name) as DialogFragment).requireView()
    private fun View.click(id: Int) = findViewById<View>(id).performClick()
    private fun tap(a: MainActivity, d: LocalDate) { TestSupport.dayCell(a, d).performClick(); settle() }
    // isShown is true only when the mark and every ancestor are visible, so a hidden cell also
    // reads false.
    private fun mark(a: MainActivity, d: LocalDate) = TestSupport.dayCell(a, d).findViewById<View>(R.id.eventMark).isShown

    /** The first row's button [id], then [which] in its dialog. */
    private fun row(a: MainActivity, id: Int, dialog: Class<*>, which: Int) {
        // Row 0 must be laid out, else findViewHolderForAdapterPosition gives null and !! fails.
        a.mEventsList!!.findViewHolderForAdapterPosition(0)!!.itemView.click(id)
        settle()
        ((a.supportFragmentManager.findFragmentByTag(dialog.name) as DialogFragment).dialog as AlertDialog).getButton(which).performClick()
        // Lets the work started by the dialog button finish before the caller checks anything.
        settle()
    }

    /** "add event" picked through the edit icon's popup. */
    private fun addForm(a: MainActivity): View {
        // Opening the popup and then firing add_event through the item's private mMenu, read by
        // reflection, skips tapping the popup row; getDeclaredField searches only the item's exact
        // class.
        a.findViewById<View>(R.id.edit_menu).performClick()
        val item = a.mEditEventsMenuItem!!
        (item.javaClass.getDeclaredField("mMenu").apply { isAccessible = true }.get(item) as Menu).performIdentifierAction(R.id.add_event, 0)
        settle()
        return form(a)
    }

    @Test fun addFromPopupStoresAllRepeatsMarksDaysAndSchedulesAlarms() {
        val a = start()
        val f = addForm(a)
        f.findViewById<EditText>(R.id.eventTitle).setText("Gym")
        f.findViewById<Spinner>(R.id.repeatSpinner).setSelection(REPEAT_WEEKLY)
        f.click(R.id.save)
        val today = LocalDate.now()
        // The form is expected to start today; with a weekly repeat, the month list holds each
        // weekly date left in this month. For example, today the 10th of a 30-day month gives the
        // 10th, 17th and 24th, so 3.
        idleUntil { a.mAdapter!!.itemCount == generateSequence(today) { it.plusWeeks(1) }.takeWhile { it.month == today.month }.count() }
        // Weekly saves 52 rows in all, and the next line requires they share one repeat_event_id.
        assertEquals(52, all().size)
        assertEquals(1, all().map { it.repeat_event_id }.toSet().size)
        assertTrue(mark(a, today))
        // Saving is expected to schedule more than one alarm; idleUntil waits because they may
        // come from background work.
        idleUntil { shadowOf(a.getSystemService(AlarmManager::class.java)).scheduledAlarms.size > 1 }
    }

    @Test fun formRefusesEmptyTitleAndEndBeforeStart() {
        val a = start()
        val f = addForm(a)
        val error = f.findViewById<TextView>(R.id.formError)
        // Saving with the title still empty must show the title error.
        f.click(R.id.save)
        assertEquals(a.getString(R.string.dialog_error_title), error.text)
        f.findViewById<EditText>(R.id.eventTitle).setText("X")
        f.click(R.id.startDate)
        // Tomorrow becomes the start while the end keeps its default, expected to be today, so end
        // falls before start; DatePickerDialog months are 0-based, hence monthValue - 1.
        val d = LocalDate.now().plusDays(1)
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(d.year, d.monthValue - 1, d.dayOfMonth) }
            .getButton(BUTTON_POSITIVE).performClick()
        settle()
        f.click(R.id.save)
        settle()
        assertEquals(a.getString(R.string.dialog_error_dates), error.text)
        // The same form view is still shown, so the dialog stayed open, and nothing was stored.
        assertSame(f, form(a))
        assertTrue(all().isEmpty())
    }

    @Test fun tappingADayListsItsEventsByTimeAndMultiDayEventsOnEachDay() {
        val d = now.atDay(10)
        // A at 9:00 and B at 8:00 on the 10th, M from the 11th to the 13th, and Z on the 20th.
        store(listOf(ev("A", d, h = 9), ev("B", d, h = 8), ev("M", d.plusDays(1), d.plusDays(3)), ev("Z", now.atDay(20))))
        val a = start()
        // Before any tap, the whole month lists by date, then time: B at 8:00 comes before A at
        // 9:00, then M, then Z.
        idleUntil { titles(a) == listOf("B", "A", "M", "Z") }
        tap(a, d)
        assertEquals(listOf("B", "A"), titles(a))
        // The 13th is M's last day; a multi-day event is listed on each day it covers.
        tap(a, d.plusDays(3))
        assertEquals(listOf("M"), titles(a))
        // The 11th to the 13th carry M's mark; the 14th has none.
        assertEquals(listOf(true, true, true, false), (1..4L).map { mark(a, d.plusDays(it)) })
    }

    @Test fun scrollingToAMonthLoadsTheEventsTouchingIt() {
        val m = now.plusMonths(1)
        val first = m.atDay(1)
        val last = m.atEndOfMonth()
        // "before" ends the day before m, "first" runs from the current month's last day into m's
        // 1st, "last" runs from m's last day into the next month, and "after" lies wholly past m.
        store(listOf(ev("before", first.minusDays(3), first.minusDays(1)), ev("first", first.minusDays(1), first),
            ev("last", last, last.plusDays(2)), ev("after", last.plusDays(1))))
        val a = start()
        // The current month lists only events touching it: before and first.
        idleUntil { titles(a) == listOf("before", "first") }
        a.mCalendarView!!.scrollToMonth(m)
        // After the scroll, m lists exactly the events overlapping it, even partly.
        idleUntil { titles(a) == listOf("first", "last") }
        tap(a, first)
        assertEquals(listOf("first"), titles(a))
    }

    // which picks the confirm dialog's button; the form must open holding the old title, and after
    // saving, the tapped day lists only the new one.
    private fun edit(a: MainActivity, which: Int, old: String, new: String) {
        row(a, R.id.editEvent, ConfirmEditEventDialog::class.java, which)
        val f = form(a)
        f.findViewById<EditText>(R.id.eventTitle).apply { assertEquals(old, text.toString()) }.setText(new)
        f.click(R.id.save)
        idleUntil { titles(a) == listOf(new) }
    }

    @Test fun editFromListReplacesAllRepeatsOrOnlyThisOne() {
        // expand turns one weekly event from d1 into 52 rows with one repeat id.
        store(expand(ev("Run", d1, rep = REPEAT_WEEKLY)))
        val a = start()
        tap(a, d1)
        idleUntil { titles(a) == listOf("Run") }
        // BUTTON_NEUTRAL is expected to change every repeat: all 52 titles become Swim.
        edit(a, BUTTON_NEUTRAL, "Run", "Swim")
        assertEquals(List(52) { "Swim" }, all().map { it.title })
        // BUTTON_POSITIVE changes only the tapped occurrence, leaving 51 Swim and 1 Walk; a
        // missing group gives null and fails.
        edit(a, BUTTON_POSITIVE, "Swim", "Walk")
        assertEquals(listOf(51, 1), all().groupBy { it.title }.let { g -> listOf("Swim", "Walk").map { g[it]?.size } })
    }

    @Test fun deleteFromListRemovesOnlyThisOneOrAllRepeats() {
        // 53 rows: 52 Run repeats at 12:00, plus Other at 13:00 on d1 only, so Run lists first
        // there.
        store(expand(ev("Run", d1, rep = REPEAT_WEEKLY)) + ev("Other", d1, h = 13))
        val a = start()
        tap(a, d1)
        idleUntil { titles(a) == listOf("Run", "Other") }
        // POSITIVE deletes only d1's Run; 51 Run repeats and Other remain, so 52 rows.
        row(a, R.id.deleteEvent, DeleteEventDialog::class.java, BUTTON_POSITIVE)
        idleUntil { titles(a) == listOf("Other") }
        assertEquals(52, all().size)
        // A week later, the only row is the next Run repeat, so row 0 is Run.
        tap(a, d1.plusWeeks(1))
        // NEUTRAL deletes every remaining Run repeat, leaving Other alone.
        row(a, R.id.deleteEvent, DeleteEventDialog::class.java, BUTTON_NEUTRAL)
        idleUntil { all().map { it.title } == listOf("Other") }
    }

    @Test fun sharedTextBecomesAnEventNowAndTodayIsSelected() {
        // A plain-text ACTION_SEND with EXTRA_TEXT, as another app's share sheet sends it.
        val c = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "Call Bob")).setup()
        val a = c.get()
        idleUntil { titles(a) == listOf("Call Bob") }
        assertEquals(LocalDate.now(), a.mSelectedDate)
        // The shared event must start and end on the selected date, today.
        all().single().let { assertEquals(listOf(a.mSelectedDate, a.mSelectedDate), listOf(it.start_date, it.end_date)) }
        // The recreated activity keeps the same intent; the count staying at 1 shows the share is
        // not stored again.
        c.recreate()
        settle()
        assertEquals(1, all().size)
    }

    /** A rotation with the edit or the new-event form open: its save still stores the event. */
    @Test fun eventFormsStillSaveAfterRecreation() {
        store(listOf(ev("Run", d1)))
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        settle()
        tap(c.get(), d1)
        idleUntil { titles(c.get()) == listOf("Run") }
        // With a single non-repeating event, POSITIVE opens the edit form for it.
        row(c.get(), R.id.editEvent, ConfirmEditEventDialog::class.java, BUTTON_POSITIVE)
        form(c.get()).findViewById<EditText>(R.id.eventTitle).setText("Swim")
        // After recreation, form() must find the restored dialog by its tag, with the typed title
        // kept.
        c.recreate()
        settle()
        form(c.get()).click(R.id.save)
        idleUntil { all().map { it.title } == listOf("Swim") }
        // The add form gets the same check; mapNotNull skips any null title before sorting.
        addForm(c.get()).findViewById<EditText>(R.id.eventTitle).setText("Gym")
        c.recreate()
        settle()
        form(c.get()).click(R.id.save)
        idleUntil { all().mapNotNull { it.title }.sorted() == listOf("Gym", "Swim") }
    }

    @Test fun repeatsExpandPerKindUnderOneRepeatId() {
        // s is the last day of January in a leap year. For example, 364 days on is 29 January of
        // the next year.
        val s = LocalDate.of(2024, 1, 31)
        val lastStarts = listOf(s, s.plusDays(364), s.plusWeeks(51), LocalDate.of(2024, 12, 31), s.plusYears(9))
        // rep indexes the repeat kinds 0 to 4, with expected counts 1, 365, 52, 12 and 10. Monthly
        // ending on the 31st of December (not the 29th, as chaining one month at a time through
        // February 29 would give) requires each occurrence to be counted from s.
        listOf(1, 365, 52, 12, 10).forEachIndexed { rep, n ->
            val list = expand(ev("R", s, s.plusDays(2), rep = rep))
            assertEquals(n, list.size)
            assertEquals(1, list.map { it.repeat_event_id!! }.toSet().size)
            // Each occurrence keeps the two-day span: end is start plus 2.
            assertEquals(listOf(lastStarts[rep], lastStarts[rep].plusDays(2)), list.last().let { listOf(it.start_date, it.end_date) })
        }
    }
}
