package com.lanretec.dialog

import android.os.Bundle

import com.lanretec.R
import com.lanretec.database.EventEntity

/**
 * The event form filled from the event. Save writes the form into that same object (its ids and
 * kind are kept) and hands it to [listener] with updateAll. Both are kept in the arguments, so a
 * copy recreated by the system edits the same event once its activity sets the listener again.
 */
class EditEventDialog(
    event: EventEntity? = null,
    updateAll: Boolean = false,
    private var listener: EditEventDialog.OnClickListener? = null
) : CreateEventDialog() {

    interface OnClickListener {
        fun onSubmit(event: EventEntity, updateAll: Boolean)
    }

    /**
     * The system recreates the fragment through the no-argument constructor, where event is null,
     * so the restored arguments are left as they are.
     */
    init {
        if (event != null) arguments = Bundle().apply { putSerializable(ARG_EVENT, event); putBoolean(ARG_ALL, updateAll) }
    }

    private val event get() = arguments?.getSerializable(ARG_EVENT) as EventEntity?
    private val updateAll get() = arguments?.getBoolean(ARG_ALL) == true

    fun setListener(listener: OnClickListener?) {
        this.listener = listener
    }

    override val titleRes = R.string.dialog_edit_event

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without an event there is nothing to edit. This form of dismiss also works after the
        // state has been saved.
        if (event == null) dismissAllowingStateLoss()
    }

    override fun initialEvent() = event ?: super.initialEvent()

    override fun submit(event: EventEntity) {
        // With no event in the arguments nothing is written or submitted.
        val target = this.event ?: return
        target.apply {
            title = event.title
            start_date = event.start_date
            end_date = event.end_date
            event_time = event.event_time
            alarm_time = event.alarm_time
            // Only this occurrence of a series: it stands alone, or it would be expanded again.
            repeat = if (updateAll || !isRecurring) event.repeat else EventEntity.REPEAT_NONE
        }
        // The listener may be null after recreation, and then the edit goes nowhere.
        listener?.onSubmit(target, updateAll)
    }

    private companion object {
        const val ARG_EVENT = "event"
        const val ARG_ALL = "updateAll"
    }
}
