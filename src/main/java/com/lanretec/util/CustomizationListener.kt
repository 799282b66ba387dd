/*
 * Callback set for settings changes; nine of its eleven methods carry the new value, while
 * onAdmobPrefsChanged and onTimeFormatChanged carry none.
 */
package com.lanretec.util

import android.net.Uri

import org.threeten.bp.DayOfWeek

/** What CustomizationHelper reports when a setting changes. */
interface CustomizationListener {
    fun onBackgroundColorChanged(color: Int)
    fun onBackgroundImageChanged(image: Uri?)
    fun onTextColorChanged(color: Int)
    fun onTextFontChanged(fontName: String)
    fun onShowWeekNumberChanged(state: Boolean)
    fun onFirstWeekDayChanged(day: DayOfWeek)
    fun onEventColorChanged(color: Int)
    fun onRewardWatchedStatusChanged(status: Boolean)
    /**
     * No arguments: nothing about the new ad settings arrives with the call.
     */
    fun onAdmobPrefsChanged()
    fun onSubStatusChanged(status: Boolean)
    fun onTimeFormatChanged()
}
