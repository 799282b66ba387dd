// Stand-in for the day binder interface of the third-party calendar view library.
package com.kizitonwose.calendarview.ui

import android.view.View
import android.view.ViewGroup

import com.kizitonwose.calendarview.model.CalendarDay

/** Creates the view of one day cell and fills it for a day. */
interface DayBinder {
    fun create(parent: ViewGroup): View
    fun bind(view: View, day: CalendarDay)
}
