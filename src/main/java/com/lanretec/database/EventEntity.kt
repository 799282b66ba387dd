package com.lanretec.database

import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.TypeConverter
import androidx.room.TypeConverters

import com.lanretec.web.EventGsonModel

import org.threeten.bp.LocalDate
import org.threeten.bp.LocalTime
import org.threeten.bp.temporal.ChronoUnit

import java.io.Serializable
import java.util.UUID

/**
 * One stored event. A recurring event is stored as one row per occurrence, all sharing
 * repeat_event_id.
 */
@Entity(tableName = "events")
@TypeConverters(EventEntity.Converters::class)
class EventEntity(
    @PrimaryKey(autoGenerate = true) var event_id: Long? = null,
    var repeat_event_id: Long? = null,
    var title: String? = null,
    var start_date: LocalDate,
    var end_date: LocalDate,
    var event_time: LocalTime? = null,
    var alarm_time: LocalTime? = null,
    var repeat: Int = REPEAT_NONE,
    var event_type: Int = TYPE_USER
) : Serializable {

    val isRecurring: Boolean get() = repeat != REPEAT_NONE
    val isUserEvent: Boolean get() = event_type == TYPE_USER
    val isHolidayEvent: Boolean get() = event_type == TYPE_HOLIDAY
    val isGoogleEvent: Boolean get() = event_type == TYPE_GOOGLE
    val isBirthdayEvent: Boolean get() = event_type == TYPE_BIRTHDAY

    /**
     * The null id makes Room insert it as a new row. The copy keeps the repeat_event_id of this
     * event.
     */
    fun copy(startDate: LocalDate, endDate: LocalDate) =
        EventEntity(null, repeat_event_id, title, startDate, endDate, event_time, alarm_time, repeat, event_type)

    /** Dates are stored as epoch days and times as seconds of the day, so SQL can compare them. */
    class Converters {
        @TypeConverter fun fromDate(date: LocalDate?): Long? = date?.toEpochDay()
        @TypeConverter fun toDate(epochDay: Long?): LocalDate? = epochDay?.let { LocalDate.ofEpochDay(it) }
        // Seconds of the day: 09:30 is stored as 34200.
        @TypeConverter fun fromTime(time: LocalTime?): Int? = time?.toSecondOfDay()
        // ofSecondOfDay throws for values outside 0..86399.
        @TypeConverter fun toTime(seconds: Int?): LocalTime? = seconds?.let { LocalTime.ofSecondOfDay(it.toLong()) }
    }

    companion object {
        const val REPEAT_NONE = 0
        const val REPEAT_DAILY = 1
        const val REPEAT_WEEKLY = 2
        const val REPEAT_MONTHLY = 3
        const val REPEAT_YEARLY = 4

        const val TYPE_USER = 0
        const val TYPE_HOLIDAY = 1
        const val TYPE_GOOGLE = 2
        const val TYPE_BIRTHDAY = 3

        /** How many occurrences each repeat kind is stored for: a year of days, weeks and months, ten years. */
        private val OCCURRENCES = mapOf(REPEAT_DAILY to 365, REPEAT_WEEKLY to 52, REPEAT_MONTHLY to 12, REPEAT_YEARLY to 10)

        /**
         * The event and its repeats, all under one repeat_event_id (a new one when the event has
         * none). A non-repeating event gives a list of itself alone. Each copy keeps the length of
         * the first; monthly and yearly copies are counted from the first start, so 31 January
         * repeats on the last day of shorter months.
         */
        fun getRecurringEventsFrom(event: EventEntity): List<EventEntity> {
            // Changes the event passed in, even when it does not repeat. The id is a random 64-bit
            // value and is not checked against existing rows.
            if (event.repeat_event_id == null) event.repeat_event_id = UUID.randomUUID().mostSignificantBits
            val start = event.start_date
            // An unknown repeat value also gives the event alone.
            val count = OCCURRENCES[event.repeat] ?: return listOf(event)
            // Length in days: a one-day event has length 0, so each copy also ends on its start
            // day.
            val length = ChronoUnit.DAYS.between(start, event.end_date)
            return List(count) { i ->
                val n = i.toLong()
                val copyStart = when (event.repeat) {
                    REPEAT_DAILY -> start.plusDays(n)
                    REPEAT_WEEKLY -> start.plusWeeks(n)
                    // plusMonths(n) clamps to the month's last day, counted from the first start:
                    // 31 January gives 28 or 29 February and then 31 March, not 28 March.
                    REPEAT_MONTHLY -> start.plusMonths(n)
                    else -> start.plusYears(n)
                }
                // The first element is the event itself, not a copy, so it keeps its event_id.
                if (i == 0) event else event.copy(copyStart, copyStart.plusDays(length))
            }
        }

        fun getUserManualEventFrom(title: String, startDate: LocalDate, endDate: LocalDate, eventTime: LocalTime,
                                   alarmTime: LocalTime?, repeat: Int) =
            EventEntity(null, null, title, startDate, endDate, eventTime, alarmTime, repeat, TYPE_USER)

        /** Orders by event time; events without a time come first. */
        fun getEventTimeComparator(): Comparator<EventEntity> = compareBy(nullsFirst()) { it.event_time }

        /** A holiday from the server, or null when its title or dates are missing or malformed. */
        fun from(model: EventGsonModel): EventEntity? = try {
            val start = LocalDate.parse(model.start_date)
            // A missing end date makes a one-day holiday.
            val end = model.end_date?.let { LocalDate.parse(it) } ?: start
            // Dates and times are parsed before the title check. A malformed string throws
            // DateTimeParseException, a RuntimeException, which the catch below turns into null.
            model.title?.let { EventEntity(null, null, it, start, end, model.event_time?.let { t -> LocalTime.parse(t) },
                model.alarm_time?.let { t -> LocalTime.parse(t) }, REPEAT_NONE, TYPE_HOLIDAY) }
        } catch (e: RuntimeException) {
            null
        }
    }
}
