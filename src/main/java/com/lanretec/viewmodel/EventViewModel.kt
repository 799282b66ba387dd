package com.lanretec.viewmodel

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Transformations

import com.lanretec.database.DBHelper
import com.lanretec.database.EventEntity

import org.threeten.bp.YearMonth

class EventViewModel(application: Application) : AndroidViewModel(application) {

    private val dao = DBHelper.getInstance(application)!!.db.eventDAO()
    private val handedOut = ArrayList<LiveData<List<EventEntity>>>()

    /** The list last delivered for the month observed through getEventsForMonth. */
    var allEventsForCurrentMonth: List<EventEntity>? = null
        private set

    val userEvents: LiveData<List<EventEntity>> = dao.getUserEvents()

    /** The events that touch the month, from its first to its last day. */
    fun getEventsForMonth(month: YearMonth): LiveData<List<EventEntity>> =
        Transformations.map(dao.getEventsBetween(month.atDay(1), month.atEndOfMonth())) { events ->
            allEventsForCurrentMonth = events
            events
        }.also { handedOut.add(it) }

    fun getAllEvents(): LiveData<List<EventEntity>> = dao.getAllEvents().also { handedOut.add(it) }

    /** Removes the owner's observers from every LiveData handed out by the two calls above. */
    fun clearPreviousObservers(owner: LifecycleOwner) {
        handedOut.forEach { it.removeObservers(owner) }
        handedOut.clear()
    }
}
