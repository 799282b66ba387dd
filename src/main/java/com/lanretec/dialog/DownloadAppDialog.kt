/*
 * Builds a titled two-button AlertDialog and sends each button to its own listener method. Apart
 * from the listener, the dialog keeps no state, so the caller decides what each choice does, such
 * as storing a remind time.
 */
package com.lanretec.dialog

import android.app.Dialog
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import com.lanretec.R

/** Tells that a new app is available: download it (positive) or be reminded later (negative). */
class DownloadAppDialog : DialogFragment() {

    interface OnClickListener {
        fun onDownloadClick()
        fun onRemindClick()
    }

    /**
     * Until it is set, either button only closes the dialog.
     */
    private var listener: OnClickListener? = null

    fun setListener(listener: OnClickListener?) {
        this.listener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = AlertDialog.Builder(requireContext())
        .setTitle(R.string.dialog_new_app_title)
        .setMessage(R.string.dialog_new_app_message)
        .setPositiveButton(R.string.dialog_download) { _, _ -> listener?.onDownloadClick() }
        .setNegativeButton(R.string.dialog_remind_later) { _, _ -> listener?.onRemindClick() }
        .create()

    companion object {
        // Sets the field directly, the same as calling setListener.
        fun getInstance(listener: OnClickListener) = DownloadAppDialog().also { it.listener = listener }
    }
}
