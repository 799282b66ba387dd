// Stand-in for the third-party calendar view library's CalendarView (served by no registry here).
package com.kizitonwose.calendarview

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.LinearLayout

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView

import com.kizitonwose.calendarview.model.CalendarDay
import com.kizitonwose.calendarview.model.CalendarMonth
import com.kizitonwose.calendarview.ui.DayBinder

import org.threeten.bp.DayOfWeek
import org.threeten.bp.LocalDate
import org.threeten.bp.YearMonth
import org.threeten.bp.temporal.TemporalAdjusters

/**
 * Horizontally paged list of month pages, each a grid of 6 weeks by 7 days whose cells
 * [dayBinder] creates and binds. [monthScrollListener] hears of each new month that settles.
 */
class CalendarView(context: Context, attrs: AttributeSet? = null) : RecyclerView(context, attrs) {

    var dayBinder: DayBinder? = null
        set(value) {
            field = value
            adapter?.notifyDataSetChanged()
        }

    var monthScrollListener: ((CalendarMonth) -> Unit)? = null

    private var months = emptyList<CalendarMonth>()
    private var position = 0
    private var lastReported: YearMonth? = null
    private val lm = LinearLayoutManager(context, HORIZONTAL, false)

    /**
     * Always a horizontal pager with one month per page snapped into place; the library instead
     * reads orientation and scroll mode from its own layout attributes, which this stub ignores.
     */
    init {
        layoutManager = lm
        itemAnimator = null
        PagerSnapHelper().attachToRecyclerView(this)
        adapter = MonthAdapter()
    }

    fun setup(startMonth: YearMonth, endMonth: YearMonth, firstDayOfWeek: DayOfWeek) {
        months = generateSequence(startMonth) { it.plusMonths(1) }.takeWhile { !it.isAfter(endMonth) }.map { ym ->
            val first = ym.atDay(1).with(TemporalAdjusters.previousOrSame(firstDayOfWeek))
            // Every month gets six full weeks, padded with neighbouring months' days; by default
            // the library ends the grid after the month's last row.
            CalendarMonth(ym, List(6) { w ->
                List(7) { d -> first.plusDays(w * 7L + d).let { CalendarDay(it, YearMonth.from(it) == ym) } }
            })
        }.toList()
        lastReported = null
        adapter?.notifyDataSetChanged()
    }

    fun scrollToMonth(month: YearMonth) {
        position = indexOf(month).takeIf { it >= 0 } ?: return
        scrollToPosition(position)
        post { report() }
    }

    /** Animates when the pages are laid out; otherwise jumps like [scrollToMonth]. */
    fun smoothScrollToMonth(month: YearMonth) {
        if (lm.childCount == 0) return scrollToMonth(month)
        position = indexOf(month).takeIf { it >= 0 } ?: return
        smoothScrollToPosition(position)
    }

    fun findFirstVisibleMonth(): CalendarMonth? = months.getOrNull(current())

    fun notifyDateChanged(date: LocalDate) = months.forEachIndexed { i, m ->
        if (m.weekDays.any { week -> week.any { it.date == date } }) adapter?.notifyItemChanged(i)
    }

    fun notifyMonthChanged(month: YearMonth) = indexOf(month).let { if (it >= 0) adapter?.notifyItemChanged(it) }

    override fun onScrollStateChanged(state: Int) {
        super.onScrollStateChanged(state)
        if (state == SCROLL_STATE_IDLE) report()
    }

    private fun indexOf(month: YearMonth) = months.indexOfFirst { it.yearMonth == month }

    /** The laid-out first page, or the page last scrolled to while a layout is pending. */
    private fun current(): Int {
        val p = lm.findFirstVisibleItemPosition()
        return if (p >= 0 && !isLayoutRequested) p else position
    }

    private fun report() {
        position = current()
        val month = months.getOrNull(position) ?: return
        if (month.yearMonth == lastReported) return
        lastReported = month.yearMonth
        monthScrollListener?.invoke(month)
    }

    private inner class MonthAdapter : Adapter<ViewHolder>() {
        override fun getItemCount() = months.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val page = LinearLayout(context).apply { orientation = VERTICAL }
            page.layoutParams = LayoutParams(MATCH_PARENT, MATCH_PARENT)
            return object : ViewHolder(page) {}
        }

        /** Cells are made by the binder that binds them, so a new binder gets new cells. */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val page = holder.itemView as LinearLayout
            val binder = dayBinder
            if (page.tag !== binder) {
                page.removeAllViews()
                page.tag = binder
                if (binder != null) repeat(6) {
                    val row = LinearLayout(context)
                    page.addView(row, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
                    repeat(7) { row.addView(binder.create(row), LinearLayout.LayoutParams(0, MATCH_PARENT, 1f)) }
                }
            }
            if (binder == null) return
            months[position].weekDays.forEachIndexed { w, week ->
                val row = page.getChildAt(w) as ViewGroup
                week.forEachIndexed { d, day -> binder.bind(row.getChildAt(d), day) }
            }
        }
    }
}
