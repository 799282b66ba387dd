package com.lanretec.database

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.TypeConverters

import org.threeten.bp.LocalDate
import org.threeten.bp.LocalTime

@Dao
@TypeConverters(EventEntity.Converters::class)
interface EventDAO {

    @Insert
    fun insert(event: EventEntity): Long

    @Insert
    fun insertAll(events: List<EventEntity>)

    @Delete
    fun deleteSingleEvent(event: EventEntity)

    /**
     * Each occurrence is its own row, so this removes every occurrence of the recurring event.
     */
    @Query("DELETE FROM events WHERE repeat_event_id = :repeatId")
    fun deleteAllRecurringEventsBy(repeatId: Long)

    /** The server's events (holidays), replaced on every successful sync. */
    @Query("DELETE FROM events WHERE event_type = ${EventEntity.TYPE_HOLIDAY}")
    fun deleteAllAdminEvents()

    @Query("SELECT * FROM events WHERE event_id = :id")
    fun getEventById(id: Long): EventEntity?

    /** Events with an alarm that is not over yet: they end after today, or today with the alarm still ahead. */
    @Query("SELECT * FROM events WHERE alarm_time IS NOT NULL AND (end_date > :date OR (end_date = :date AND alarm_time > :time))")
    fun getNearestEvent(time: LocalTime, date: LocalDate): List<EventEntity>

    /** Upcoming events without an alarm that have an event time. */
    @Query("SELECT * FROM events WHERE alarm_time IS NULL AND event_time IS NOT NULL AND start_date >= :date")
    fun getNearestNoAlarmEvents(date: LocalDate): List<EventEntity>

    /** Events from that date on, nearest first. */
    @Query("SELECT * FROM events WHERE start_date >= :date ORDER BY start_date, event_time")
    fun getRemindEvents(date: LocalDate): List<EventEntity>

    /** Events starting on that date whose alarm time, or event time when there is no alarm, is that time. */
    @Query("SELECT * FROM events WHERE start_date = :date AND COALESCE(alarm_time, event_time) = :time")
    fun getEventBy(date: LocalDate, time: LocalTime): List<EventEntity>

    /** Events that touch the period from start to end, both included. */
    @Query("SELECT * FROM events WHERE start_date <= :end AND end_date >= :start ORDER BY start_date, event_time")
    fun getEventsBetween(start: LocalDate, end: LocalDate): LiveData<List<EventEntity>>

    /**
     * SQLite sorts NULL first in ascending order, so events without a time come first within a
     * day.
     */
    @Query("SELECT * FROM events ORDER BY start_date, event_time")
    fun getAllEvents(): LiveData<List<EventEntity>>

    @Query("SELECT * FROM events WHERE event_type = ${EventEntity.TYPE_USER}")
    fun getUserEvents(): LiveData<List<EventEntity>>
}
