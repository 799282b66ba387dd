/*
 * Locale-aware text helpers that all take Constants.currentCountry as the locale.
 */
package com.lanretec.util

import org.threeten.bp.Month
import org.threeten.bp.format.TextStyle

object FormatUtils {

    /**
     * Day without padding, full month name and four-digit year.
     */
    const val toolbarDateFormatPattern = "d MMMM yyyy"

    fun getMonthName(month: Month): String = month.getDisplayName(TextStyle.FULL, Constants.currentCountry)

    /**
     * Only the first character changes; an empty string comes back unchanged.
     */
    fun firstLetterUpperCase(text: String): String =
        text.replaceFirstChar { it.titlecase(Constants.currentCountry) }
}
