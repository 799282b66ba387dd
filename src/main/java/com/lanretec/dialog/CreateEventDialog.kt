/*
 * Builds the form in onCreateView. Each of the four values is taken from the saved state first,
 * then from initialEvent, so a rotation keeps edits while a first show uses the argument date.
 * Each picker writes one field and then calls showValues, which rewrites all four labels. save
 * validates the form, builds a user event through getUserManualEventFrom, passes it to submit and
 * dismisses the dialog.
 */
package com.lanretec.dialog

import android.app.DatePickerDialog
import android.app.Dialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AppCompatDialogFragment

import com.lanretec.R
import com.lanretec.database.EventEntity
import com.lanretec.util.CustomizationHelper

import org.threeten.bp.LocalDate
import org.threeten.bp.LocalTime
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.format.FormatStyle
import org.threeten.bp.temporal.ChronoUnit

/**
 * The new-event form. Dates and times are kept here (and in the saved state) and shown on their
 * buttons, which open the pickers. Save refuses a blank title or an end before the start on the
 * form; otherwise it hands the event to [submit] and closes. [EditEventDialog] reuses the form.
 */
open class CreateEventDialog : AppCompatDialogFragment() {

    interface OnClickListener {
        fun onSubmit(event: EventEntity)
    }

    /**
     * Not kept in the arguments, so it is null after the fragment is recreated unless setListener
     * is called again.
     */
    private var listener: OnClickListener? = null
    private lateinit var form: View
    /**
     * These lateinit fields are set in onCreateView, where alarm is the last one assigned;
     * onSaveInstanceState checks alarm before writing any of them.
     */
    private lateinit var start: LocalDate
    private lateinit var end: LocalDate
    private lateinit var time: LocalTime
    private lateinit var alarm: LocalTime

    protected open val titleRes = R.string.dialog_new_event

    /** What a new (not restored) form shows: the date argument or today, and the current minute. */
    protected open fun initialEvent(): EventEntity {
        // getInstance stores LocalDate.toString(), which parse reads back. A null date stores
        // nothing, so today is used.
        val date = arguments?.getString(ARG_DATE)?.let { LocalDate.parse(it) } ?: LocalDate.now()
        // Truncating to minutes drops the seconds, so the label and the time picker agree.
        return EventEntity(start_date = date, end_date = date, event_time = LocalTime.now().truncatedTo(ChronoUnit.MINUTES))
    }

    fun setListener(listener: OnClickListener?) {
        this.listener = listener
    }

    protected open fun submit(event: EventEntity) {
        listener?.onSubmit(event)
    }

    /**
     * Only the title is set here; the form content comes from onCreateView.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        super.onCreateDialog(savedInstanceState).apply { setTitle(titleRes) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        form = inflater.inflate(R.layout.dialog_event, container, false)
        val e = initialEvent()
        start = savedInstanceState?.getString(START)?.let { LocalDate.parse(it) } ?: e.start_date
        end = savedInstanceState?.getString(END)?.let { LocalDate.parse(it) } ?: e.end_date
        // Falls back to the current minute when the initial event has no event time.
        time = savedInstanceState?.getString(TIME)?.let { LocalTime.parse(it) } ?: e.event_time
            ?: LocalTime.now().truncatedTo(ChronoUnit.MINUTES)
        // The alarm defaults to the event time, so ticking the box without picking a time rings at
        // the event time.
        alarm = savedInstanceState?.getString(ALARM)?.let { LocalTime.parse(it) } ?: e.alarm_time ?: time
        val alarmButton = find<View>(R.id.alarmTime)
        // Attached before isChecked is set below, so a change there updates the alarm button. A
        // box that stays unchecked fires nothing and leaves the button as the layout defines it.
        find<CheckBox>(R.id.alarmEnabled).setOnCheckedChangeListener { _, on -> alarmButton.isEnabled = on }
        // Only on first show; on recreation, the EditText, CheckBox and Spinner restore their own
        // state.
        if (savedInstanceState == null) {
            find<EditText>(R.id.eventTitle).setText(e.title)
            find<CheckBox>(R.id.alarmEnabled).isChecked = e.alarm_time != null
            // The repeat constant is used as the spinner index, so the spinner entries must follow
            // the REPEAT_* order, 0 to 4.
            find<Spinner>(R.id.repeatSpinner).setSelection(e.repeat)
        }
        // Each lambda reads its field at tap time, so a picker opens on the current value.
        find<View>(R.id.startDate).setOnClickListener { pickDate(start) { start = it } }
        find<View>(R.id.endDate).setOnClickListener { pickDate(end) { end = it } }
        find<View>(R.id.eventTime).setOnClickListener { pickTime(time) { time = it } }
        alarmButton.setOnClickListener { pickTime(alarm) { alarm = it } }
        find<View>(R.id.save).setOnClickListener { save() }
        find<View>(R.id.cancel).setOnClickListener { dismiss() }
        showValues()
        return form
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // If the view was never created, the fields are unset and reading them would throw, so
        // only the base state is saved.
        if (!::alarm.isInitialized) return
        outState.putString(START, start.toString())
        outState.putString(END, end.toString())
        outState.putString(TIME, time.toString())
        outState.putString(ALARM, alarm.toString())
    }

    private fun <T : View> find(id: Int): T = form.findViewById(id)

    private fun showValues() {
        val date = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
        // ofPattern without a locale uses the default locale for the am/pm text.
        val clock = DateTimeFormatter.ofPattern(if (CustomizationHelper.is24HourFormat(requireContext())) "HH:mm" else "h:mm a")
        find<TextView>(R.id.startDate).text = getString(R.string.dialog_starts, start.format(date))
        find<TextView>(R.id.endDate).text = getString(R.string.dialog_ends, end.format(date))
        find<TextView>(R.id.eventTime).text = getString(R.string.dialog_time, time.format(clock))
        find<TextView>(R.id.alarmTime).text = alarm.format(clock)
    }

    private fun pickDate(date: LocalDate, set: (LocalDate) -> Unit) =
        DatePickerDialog(requireContext(), { _, y, m, d -> set(LocalDate.of(y, m + 1, d)); showValues() },
            date.year, date.monthValue - 1, date.dayOfMonth).show()

    private fun pickTime(time: LocalTime, set: (LocalTime) -> Unit) =
        TimePickerDialog(requireContext(), { _, h, m -> set(LocalTime.of(h, m)); showValues() },
            time.hour, time.minute, CustomizationHelper.is24HourFormat(requireContext())).show()

    private fun save() {
        val titleView = find<EditText>(R.id.eventTitle)
        val title = titleView.text.toString().trim()
        // The blank title is checked first. With both problems, the form line shows the title
        // error, and the date error appears only once the title is filled.
        val error = when {
            title.isEmpty() -> R.string.dialog_error_title
            end.isBefore(start) -> R.string.dialog_error_dates
            else -> 0
        }
        // The field error follows the title alone, so it clears as soon as the title is fixed,
        // even if the dates are still wrong.
        titleView.error = if (title.isEmpty()) getString(R.string.dialog_error_title) else null
        find<TextView>(R.id.formError).apply {
            visibility = if (error == 0) View.GONE else View.VISIBLE
            if (error != 0) setText(error)
        }
        if (error != 0) return
        // An unchecked box saves no alarm, even when an alarm time was picked.
        val alarmTime = if (find<CheckBox>(R.id.alarmEnabled).isChecked) alarm else null
        // The spinner position becomes the repeat constant, mirroring setSelection above.
        val repeat = find<Spinner>(R.id.repeatSpinner).selectedItemPosition
        // The event has no id and no repeat id yet; getRecurringEventsFrom assigns a repeat id
        // when it expands the event.
        submit(EventEntity.getUserManualEventFrom(title, start, end, time, alarmTime, repeat))
        // Dismissed only after submit returns, so the listener runs while the dialog still exists.
        dismiss()
    }

    companion object {
        private const val ARG_DATE = "date"
        private const val START = "start"
        private const val END = "end"
        private const val TIME = "time"
        private const val ALARM = "alarm"

        fun getInstance(date: LocalDate?, listener: OnClickListener) = CreateEventDialog().also {
            // A null date is stored as a null string, which initialEvent turns into today.
            it.arguments = Bundle().apply { putString(ARG_DATE, date?.toString()) }
            it.listener = listener
        }
    }
}
