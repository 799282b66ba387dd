package com.lanretec.dialog

import android.os.Bundle

import com.lanretec.R
import com.lanretec.database.EventEntity

/**
 * The event form filled from [event]. Save writes the form into that same object (its ids and
 * kind are kept) and hands it to [listener] with [updateAll]. A copy recreated by the system has
 * no event, so it closes itself.
 */
class EditEventDialog(
    private val event: EventEntity? = null,
    private val updateAll: Boolean = false,
    private val listener: EditEventDialog.OnClickListener? = null
) : CreateEventDialog() {

    interface OnClickListener {
        fun onSubmit(event: EventEntity, updateAll: Boolean)
    }

    override val titleRes = R.string.dialog_edit_event

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (event == null) dismissAllowingStateLoss()
    }

    override fun initialEvent() = event ?: super.initialEvent()

    override fun submit(event: EventEntity) {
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
        listener?.onSubmit(target, updateAll)
    }
}
