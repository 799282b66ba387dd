// Stand-in for the month and day models of the third-party calendar view library.
package com.kizitonwose.calendarview.model

import org.threeten.bp.LocalDate
import org.threeten.bp.YearMonth

/** One cell of a month page; inMonth is false for the leading and trailing days of neighbouring months. */
data class CalendarDay(val date: LocalDate, val inMonth: Boolean)

/** One month page: 6 weeks of 7 days. */
data class CalendarMonth(val yearMonth: YearMonth, val weekDays: List<List<CalendarDay>>)
