/*
 * Renders each day cell of the calendar view. Colours, the week-number switch and the first day of
 * the week are read from settings once, at construction. The event map and the selected date are
 * pushed in by the owner. The setters only store values and trigger no redraw, so a change shows
 * only when the calendar rebinds the affected cells. Taps on days of the shown month are reported
 * to the listener; cells of other months get no listener.
 */
package com.lanretec.calendar

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.kizitonwose.calendarview.model.CalendarDay
import com.kizitonwose.calendarview.ui.DayBinder
import com.lanretec.R
import com.lanretec.database.EventEntity
import com.lanretec.util.CustomizationHelper.Companion.getEventColor
import com.lanretec.util.CustomizationHelper.Companion.getFirstDayOfWeek
import com.lanretec.util.CustomizationHelper.Companion.getFontColor
import com.lanretec.util.CustomizationHelper.Companion.getShowWeekNumber

import org.threeten.bp.DayOfWeek
import org.threeten.bp.LocalDate
import org.threeten.bp.temporal.WeekFields

/**
 * Fills a day cell: the day number in the font colour, today and the selected date marked, a mark
 * in the event colour on days with events, and the week number on the week's first day when
 * shown. Days of neighbouring months show only the week number and take no taps.
 */
class CustomizedDayBinder(
    context: Context,
    private var dataMap: HashMap<LocalDate, ArrayList<EventEntity>>?,
    private val listener: OnSelectDateListener
) : DayBinder {

    interface OnSelectDateListener {
        fun onSelectDate(date: LocalDate)
    }

    private var selectedDate: LocalDate? = null
    private var fontColor = getFontColor(context)
    private var showWeekNumber = getShowWeekNumber(context)
    /**
     * A minimum of 4 days makes week 1 the first week that has at least four days in the new year,
     * as in ISO numbering. The start day comes from the settings.
     */
    private var weekFields = WeekFields.of(getFirstDayOfWeek(context), 4)
    private val eventColor = getEventColor(context)
    private val todayColor = ContextCompat.getColor(context, R.color.calendar_today)
    private val selectedColor = ContextCompat.getColor(context, R.color.calendar_selected)

    /**
     * Stores the value only; the caller must have the calendar rebind the old and new dates for
     * the marks to move.
     */
    fun setSelectedDate(date: LocalDate?) { selectedDate = date }

    /**
     * A null map counts as no events, so no marks are shown.
     */
    fun setDataMap(map: HashMap<LocalDate, ArrayList<EventEntity>>?) { dataMap = map }

    fun setFontColor(color: Int) { fontColor = color }

    fun setShowWeekNumber(show: Boolean) { showWeekNumber = show }

    fun setWeekStart(day: DayOfWeek) { weekFields = WeekFields.of(day, 4) }

    override fun create(parent: ViewGroup): View =
        LayoutInflater.from(parent.context).inflate(R.layout.calendar_day, parent, false)

    override fun bind(view: View, day: CalendarDay) {
        val date = day.date
        val inMonth = day.inMonth
        // The ?. calls let a day layout without one of these views still bind.
        view.findViewById<TextView>(R.id.dayText)?.apply {
            text = date.dayOfMonth.toString()
            setTextColor(fontColor)
            // INVISIBLE rather than GONE keeps the cell's size for days outside the month.
            visibility = if (inMonth) View.VISIBLE else View.INVISIBLE
        }
        view.findViewById<View>(R.id.eventMark)?.apply {
            setBackgroundColor(eventColor)
            // A null map, a missing date or an empty list all show no mark.
            visibility = if (inMonth && !dataMap?.get(date).isNullOrEmpty()) View.VISIBLE else View.GONE
        }
        view.findViewById<TextView>(R.id.weekNumber)?.apply {
            // This is the week of the week-based year, so the first days of January can show the
            // previous year's last week and the last days of December can show week 1.
            text = date.get(weekFields.weekOfWeekBasedYear()).toString()
            setTextColor(fontColor)
            // Shown for days outside the month too, so a row that starts in the previous month
            // still gets its number.
            visibility = if (showWeekNumber && date.dayOfWeek == weekFields.firstDayOfWeek) View.VISIBLE else View.GONE
        }
        when {
            // The selection takes precedence over today when both fall on the same date.
            inMonth && date == selectedDate -> view.setBackgroundColor(selectedColor)
            // LocalDate.now() is read on each bind, so a cell bound before midnight keeps its mark
            // until it is rebound.
            inMonth && date == LocalDate.now() -> view.setBackgroundColor(todayColor)
            else -> view.background = null
        }
        // Views are recycled between in-month and out-of-month days, so the listener and the
        // clickable flag are reset on every bind.
        view.setOnClickListener(if (inMonth) View.OnClickListener { listener.onSelectDate(date) } else null)
        view.isClickable = inMonth
    }
}
