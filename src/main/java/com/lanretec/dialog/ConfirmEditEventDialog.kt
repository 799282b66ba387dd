/*
 * Builds an AlertDialog whose buttons depend on the recurring argument and routes every choice
 * through submit. By default, submit calls the listener given to getInstance or setListener.
 * Subclasses change only the open resource ids and may override submit.
 */
package com.lanretec.dialog

import android.app.Dialog
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import com.lanretec.R

/**
 * Asks before an event is edited. For a recurring event the positive button means only this
 * occurrence and the neutral one all its repeats; otherwise the positive button confirms.
 * [DeleteEventDialog] reuses it with its own texts and listener.
 */
open class ConfirmEditEventDialog : DialogFragment() {

    interface OnClickListener {
        fun onSubmit(updateAll: Boolean)
    }

    /**
     * Not stored in the arguments, so after the fragment is recreated it stays null until
     * setListener is called again.
     */
    private var listener: OnClickListener? = null

    protected open val titleRes = R.string.dialog_edit_event
    protected open val messageRes = R.string.dialog_edit_message
    protected open val recurringMessageRes = R.string.dialog_edit_recurring_message
    protected open val confirmRes = android.R.string.ok

    fun setListener(listener: OnClickListener?) {
        this.listener = listener
    }

    protected open fun submit(all: Boolean) {
        listener?.onSubmit(all)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireContext()).setTitle(titleRes)
            .setNegativeButton(android.R.string.cancel, null)
        // Missing arguments count as not recurring.
        if (arguments?.getBoolean(ARG_RECURRING) == true) {
            builder.setMessage(recurringMessageRes)
                .setPositiveButton(R.string.dialog_only_this) { _, _ -> submit(false) }
                .setNeutralButton(R.string.dialog_all_repeats) { _, _ -> submit(true) }
        } else {
            builder.setMessage(messageRes).setPositiveButton(confirmRes) { _, _ -> submit(false) }
        }
        return builder.create()
    }

    companion object {
        private const val ARG_RECURRING = "isRecurring"

        /**
         * Internal, so a subclass in this module can build the same argument bundle.
         */
        internal fun recurringArgs(isRecurring: Boolean) = Bundle().apply { putBoolean(ARG_RECURRING, isRecurring) }

        fun getInstance(isRecurring: Boolean, listener: OnClickListener) = ConfirmEditEventDialog().also {
            it.arguments = recurringArgs(isRecurring)
            it.listener = listener
        }
    }
}
