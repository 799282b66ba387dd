/*
 * Keeps a private copy of the events and binds each row from getEvent, so every position lookup,
 * both for binding and for clicks, passes through that one overridable method. Click handlers are
 * attached once per holder when it is created. They read the holder's current position only at tap
 * time, so they stay correct as rows move or are recycled.
 */
package com.lanretec.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lanretec.R
import com.lanretec.database.EventEntity
import com.lanretec.util.Constants
import com.lanretec.util.CustomizationHelper

import org.threeten.bp.format.DateTimeFormatter

/**
 * The list of events, one row each. Rows read their event through [getEvent], so a subclass can
 * put other rows between them by remapping positions.
 */
open class EventsAdapter(private val listener: OnEventClickListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * setEvents copies into this list, so later changes to the caller's list do not reach the
     * adapter.
     */
    private val events = ArrayList<EventEntity>()

    /**
     * Both callbacks get the event, which is null when the row holds none, and the adapter
     * position at the time of the tap.
     */
    interface OnEventClickListener {
        fun onEditEvent(event: EventEntity?, position: Int)
        fun onDeleteEvent(event: EventEntity?, position: Int)
    }

    class EventViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val color: View = view.findViewById(R.id.eventColor)
        val title: TextView = view.findViewById(R.id.eventTitle)
        val dates: TextView = view.findViewById(R.id.eventDates)
        val time: TextView = view.findViewById(R.id.eventTime)
    }

    fun setEvents(events: ArrayList<EventEntity>) {
        this.events.clear()
        this.events.addAll(events)
        // No diff is computed, so every row is rebound without item animations.
        notifyDataSetChanged()
    }

    fun resetEvents() = setEvents(ArrayList())

    /** The event shown at [position], or null when no event is there. */
    open fun getEvent(position: Int): EventEntity? = events.getOrNull(position)

    override fun getItemCount() = events.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder = EventViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_event, parent, false))
        holder.itemView.findViewById<View>(R.id.editEvent).setOnClickListener {
            // bindingAdapterPosition is -1 (NO_POSITION) while the row is being removed; getEvent
            // then returns null, which the listener must accept.
            listener.onEditEvent(getEvent(holder.bindingAdapterPosition), holder.bindingAdapterPosition)
        }
        holder.itemView.findViewById<View>(R.id.deleteEvent).setOnClickListener {
            listener.onDeleteEvent(getEvent(holder.bindingAdapterPosition), holder.bindingAdapterPosition)
        }
        return holder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Rows without an event return before the cast, so only event rows must be
        // EventViewHolder.
        val event = getEvent(position) ?: return
        val h = holder as EventViewHolder
        val context = holder.itemView.context
        h.color.setBackgroundColor(CustomizationHelper.getEventColor(context))
        h.title.text = event.title
        // Built on each bind, so a change to Constants.currentCountry shows from the next bind on.
        val dateFormat = DateTimeFormatter.ofPattern("d MMM yyyy", Constants.currentCountry)
        val start = event.start_date.format(dateFormat)
        val end = event.end_date.format(dateFormat)
        // A one-day event shows a single date. An event running from the 5th to the 7th goes
        // through event_row_dates with both dates.
        h.dates.text = if (start == end) start else context.getString(R.string.event_row_dates, start, end)
        val timePattern = if (CustomizationHelper.is24HourFormat(context)) "HH:mm" else "h:mm a"
        val timeFormat = DateTimeFormatter.ofPattern(timePattern, Constants.currentCountry)
        // listOfNotNull drops a missing event time or alarm. The text then holds both, one or
        // neither, and an empty text hides the view.
        val time = listOfNotNull(event.event_time?.format(timeFormat),
            event.alarm_time?.let { context.getString(R.string.event_row_alarm, it.format(timeFormat)) }).joinToString(" ")
        h.time.text = time
        h.time.visibility = if (time.isEmpty()) View.GONE else View.VISIBLE
    }
}
