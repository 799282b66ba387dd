/*
 * Supplies the delete wording to the confirmation dialog's four string slots and passes the
 * dialog's submit(all) on to the delete listener. getInstance puts the recurring flag into the
 * arguments through recurringArgs before it sets the listener.
 */
package com.lanretec.dialog

import com.lanretec.R

/** [ConfirmEditEventDialog] with delete wording: only this occurrence, or all repeats. */
class DeleteEventDialog : ConfirmEditEventDialog() {

    interface OnClickListener {
        fun onSubmit(deleteAll: Boolean)
    }

    private var deleteListener: DeleteEventDialog.OnClickListener? = null

    override val titleRes = R.string.dialog_delete_event
    override val messageRes = R.string.dialog_delete_message
    override val recurringMessageRes = R.string.dialog_delete_recurring_message
    override val confirmRes = R.string.dialog_delete

    fun setListener(listener: DeleteEventDialog.OnClickListener?) {
        deleteListener = listener
    }

    /**
     * Receives the user's choice from the base dialog: true for all repeats, false for this
     * occurrence only. If no listener was set, the choice is dropped.
     */
    override fun submit(all: Boolean) {
        deleteListener?.onSubmit(all)
    }

    companion object {
        /**
         * Sets the arguments first, so the flag is in place whenever the base dialog reads it.
         */
        fun getInstance(isRecurring: Boolean, listener: DeleteEventDialog.OnClickListener) = DeleteEventDialog().also {
            it.arguments = ConfirmEditEventDialog.recurringArgs(isRecurring)
            it.setListener(listener)
        }
    }
}
