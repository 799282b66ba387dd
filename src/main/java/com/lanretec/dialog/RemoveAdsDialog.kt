/*
 * Builds a three-button AlertDialog. The positive and neutral buttons each report their choice to
 * the listener as two flags, and cancel has no handler.
 */
package com.lanretec.dialog

import android.app.Dialog
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import com.lanretec.R

/** Offers to remove the ads: subscribe (positive) or watch a video ad (neutral). */
class RemoveAdsDialog : DialogFragment() {

    interface OnClickListener {
        /**
         * On each call exactly one flag is true: subscribe gives (true, false) and watch video
         * gives (false, true). Cancel makes no call at all.
         */
        fun onSubmit(removeAds: Boolean, watchVideoAd: Boolean)
    }

    private var listener: OnClickListener? = null

    fun setListener(listener: OnClickListener?) {
        this.listener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = AlertDialog.Builder(requireContext())
        .setTitle(R.string.dialog_remove_ads_title)
        .setMessage(R.string.dialog_remove_ads_message)
        .setPositiveButton(R.string.dialog_subscribe) { _, _ -> listener?.onSubmit(true, false) }
        .setNeutralButton(R.string.dialog_watch_video) { _, _ -> listener?.onSubmit(false, true) }
        .setNegativeButton(android.R.string.cancel, null)
        .create()

    companion object {
        fun getInstance(listener: OnClickListener) = RemoveAdsDialog().also { it.listener = listener }
    }
}
