/*
 * Inflates a layout that holds two NumberPickers. It fills the month picker with names and the
 * year picker with a range around the current year, and it keeps both pickers in fields so
 * onSaveInstanceState can store their values. On recreation onCreateDialog reads those values back
 * instead of the current month, and OK passes the shown values to the listener.
 */
package com.lanretec.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.NumberPicker

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import com.lanretec.R
import com.lanretec.util.FormatUtils

import org.threeten.bp.Month
import org.threeten.bp.YearMonth

/** Picks a month (1..12, shown by name) and a year within [YEARS] of the current one. */
class MonthPickerDialog : DialogFragment() {

    interface OnClickListener {
        fun onSubmit(month: Int, year: Int)
    }

    private var listener: OnClickListener? = null
    /**
     * Set only once onCreateDialog has run, and read only by onSaveInstanceState.
     */
    private var monthPicker: NumberPicker? = null
    private var yearPicker: NumberPicker? = null

    fun setListener(listener: OnClickListener?) {
        this.listener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireContext())
        val view = LayoutInflater.from(builder.context).inflate(R.layout.dialog_month_picker, null)
        val now = YearMonth.now()
        val months = view.findViewById<NumberPicker>(R.id.monthPicker).apply {
            minValue = 1
            maxValue = 12
            // Index i of the displayed names is Month.of(i + 1), which lines it up with values
            // 1..12. For example, value 3 shows the third name.
            displayedValues = Array(12) { FormatUtils.firstLetterUpperCase(FormatUtils.getMonthName(Month.of(it + 1))) }
            // A saved value takes priority. With no bundle, or no key in it, the current month is
            // used.
            value = savedInstanceState?.getInt(MONTH, now.monthValue) ?: now.monthValue
        }
        val years = view.findViewById<NumberPicker>(R.id.yearPicker).apply {
            // If the current year is Y, the range is Y-50 to Y+50, which gives 101 selectable
            // years.
            minValue = now.year - YEARS
            maxValue = now.year + YEARS
            // Keeps the wheel from jumping from the last year back to the first.
            wrapSelectorWheel = false
            value = savedInstanceState?.getInt(YEAR, now.year) ?: now.year
        }
        monthPicker = months
        yearPicker = years
        return builder.setTitle(R.string.dialog_pick_month).setView(view)
            .setPositiveButton(android.R.string.ok) { _, _ -> listener?.onSubmit(months.value, years.value) }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }

    /**
     * Each value is written only if its picker exists, so a save that comes before onCreateDialog
     * stores nothing.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        monthPicker?.let { outState.putInt(MONTH, it.value) }
        yearPicker?.let { outState.putInt(YEAR, it.value) }
    }

    companion object {
        /**
         * Half the width of the year range, measured from the current year.
         */
        const val YEARS = 50
        private const val MONTH = "month"
        private const val YEAR = "year"

        fun getInstance(listener: OnClickListener) = MonthPickerDialog().also { it.listener = listener }
    }
}
