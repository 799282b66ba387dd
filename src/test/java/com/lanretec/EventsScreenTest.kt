/*
 * Robolectric tests of the events list screen and the menu entry that opens it: deleting a row,
 * filtering by month, keeping an edit across recreation, and the ad rows that EventAdapterWithAds
 * places among the events until the subscription is active. open seeds E1..E12 on days 1 to 12 of
 * this month and N on the first day of next month. It then waits for 15 rows: the 13 events plus
 * one ad row after each full group of five. Dialogs are reached through their fragment, whose tag
 * is the dialog class name.
 */
package com.lanretec

import android.content.DialogInterface.BUTTON_POSITIVE
import android.view.Menu
import android.view.View
import android.widget.*
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lanretec.TestSupport.idleUntil
import com.lanretec.TestSupport.onDb
import com.lanretec.TestSupport.settle
import com.lanretec.activity.EventsActivity
import com.lanretec.adapter.*
import com.lanretec.database.EventEntity
import com.lanretec.dialog.*
import com.lanretec.util.CustomizationHelper
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.threeten.bp.*

@RunWith(AndroidJUnit4::class)
class EventsScreenTest {
    private val m = YearMonth.now()
    private val n = m.plusMonths(1)
    // Titles in list order: E1..E12, then N.
    private val names = (1..12).map { "E$it" } + "N"

    @Before fun setUp() { TestSupport.init() }
    @After fun tearDown() = TestSupport.tearDown()

    private fun ev(t: String, d: LocalDate, type: Int = EventEntity.TYPE_USER) =
        EventEntity(title = t, start_date = d, end_date = d, event_time = LocalTime.NOON, event_type = type)
    // Fails with a cast error when no such dialog fragment is showing.
    private fun dialog(a: EventsActivity, c: Class<*>) = (a.supportFragmentManager.findFragmentByTag(c.name) as DialogFragment).dialog as AlertDialog

    /** The events screen over E1..E12 this month and N next month; its list once all are shown. */
    private fun open(): Pair<EventsActivity, RecyclerView> {
        onDb { it.insertAll((1..12).map { i -> ev("E$i", m.atDay(i)) } + ev("N", n.atDay(1))) }
        val a = Robolectric.buildActivity(EventsActivity::class.java).setup().get()
        val list = a.findViewById<RecyclerView>(R.id.listEvents)
        idleUntil { list.adapter!!.itemCount == 15 }
        return a to list
    }

    @Test fun editEventsItemShowsOnlyWithUserEventsAndOpensTheEventsScreen() {
        // At first only a holiday exists, so the edit-events item must be hidden; adding a user
        // event must show it.
        onDb { it.insert(ev("Holiday", m.atDay(1), EventEntity.TYPE_HOLIDAY)) }
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        a.findViewById<View>(R.id.edit_menu).performClick()
        val item = a.mEditEventsMenuItem!!
        idleUntil { !item.isVisible }
        onDb { it.insert(ev("Mine", m.atDay(1))) }
        idleUntil { item.isVisible }
        (item.javaClass.getDeclaredField("mMenu").apply { isAccessible = true }.get(item) as Menu).performIdentifierAction(R.id.edit_event, 0)
        assertEquals(EventsActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test fun eventsScreenDeletesTheTappedRowPastAnAdAndFiltersByMonth() {
        val (a, list) = open()
        // Position 6 holds E6: positions 0 to 4 hold E1..E5, and position 5 is the ad row.
        list.scrollToPosition(6)
        settle()
        list.findViewHolderForAdapterPosition(6)!!.itemView.findViewById<View>(R.id.deleteEvent).performClick()
        settle()
        dialog(a, DeleteEventDialog::class.java).getButton(BUTTON_POSITIVE).performClick()
        idleUntil { list.adapter!!.itemCount == 14 }
        // Reading the stored events back shows E6 gone and every other title still present.
        assertEquals(names - "E6", onDb { it.getRemindEvents(LocalDate.MIN) }.map { it.title })
        a.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.actionSearch, 0)
        settle()
        val picker = dialog(a, MonthPickerDialog::class.java)
        // Choosing next month leaves only N: one row and no ad row, since no group of five is
        // full.
        picker.findViewById<NumberPicker>(R.id.monthPicker)!!.value = n.monthValue
        picker.findViewById<NumberPicker>(R.id.yearPicker)!!.value = n.year
        picker.getButton(BUTTON_POSITIVE).performClick()
        idleUntil { list.adapter!!.itemCount == 1 }
        assertEquals("N", (list.adapter as EventsAdapter).getEvent(0)!!.title)
    }

    /** A rotation with the edit form open: the restored form still saves the edit. */
    @Test fun editFormStillSavesAfterRecreation() {
        onDb { it.insert(ev("Old", m.atDay(1))) }
        val c = Robolectric.buildActivity(EventsActivity::class.java).setup()
        val list = c.get().findViewById<RecyclerView>(R.id.listEvents)
        idleUntil { list.adapter!!.itemCount == 1 }
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.editEvent).performClick()
        settle()
        dialog(c.get(), ConfirmEditEventDialog::class.java).getButton(BUTTON_POSITIVE).performClick()
        settle()
        // Destroys and rebuilds the activity; the edit form comes back from saved state, and its
        // save must still apply.
        c.recreate()
        settle()
        val form = (c.get().supportFragmentManager.findFragmentByTag(CreateEventDialog::class.java.name) as DialogFragment).requireView()
        form.findViewById<EditText>(R.id.eventTitle).setText("New")
        form.findViewById<View>(R.id.save).performClick()
        // The edit replaces the event rather than adding one, so only New remains.
        idleUntil { onDb { it.getRemindEvents(LocalDate.MIN) }.map { it.title } == listOf("New") }
    }

    @Test fun adRowsSitAfterEveryFiveEventsUntilSubscribed() {
        val (a, list) = open()
        val ad = list.adapter as EventAdapterWithAds
        // Builds and binds every position by hand instead of relying on what is on screen; ad rows
        // have no eventTitle, so they yield null.
        val shown = (0 until 15).map { p ->
            ad.createViewHolder(list, ad.getItemViewType(p)).also { ad.bindViewHolder(it, p) }
                .itemView.findViewById<TextView>(R.id.eventTitle)?.text?.toString()
        }
        // Expected: a null after each full group of five, which gives E1..E5, null, E6..E10, null,
        // E11, E12, N.
        assertEquals(names.chunked(5).flatMap { if (it.size == 5) it + null else it }, shown)
        // getEvent maps positions the same way and gives null at the ad rows.
        assertEquals(shown, (0 until 15).map { ad.getEvent(it)?.title })
        val removeAds = a.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.actionRemoveAds)
        assertTrue(removeAds.isVisible)
        CustomizationHelper.setSubStatus(a, true)
        // Subscribing swaps in EventAdapterNoAds, which shows only the 13 events.
        idleUntil { list.adapter is EventAdapterNoAds && list.adapter!!.itemCount == 13 }
        assertFalse(removeAds.isVisible)
    }
}
