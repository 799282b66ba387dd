/*
 * Builds an untitled AlertDialog whose only handler is on the positive button, which finishes the
 * host activity through requireActivity().
 */
package com.lanretec.dialog

import android.app.Dialog
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import com.lanretec.R

/** Asks before leaving: yes finishes the activity, no closes the dialog. */
class ExitDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = AlertDialog.Builder(requireContext())
        .setMessage(R.string.dialog_exit_message)
        .setPositiveButton(R.string.dialog_yes) { _, _ -> requireActivity().finish() }
        .setNegativeButton(R.string.dialog_no, null)
        .create()

    companion object {
        fun getInstance() = ExitDialog()
    }
}
