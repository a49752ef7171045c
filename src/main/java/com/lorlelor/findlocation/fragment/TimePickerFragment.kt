/*
 * Shows a 24-hour time picker dialog that starts at the current time and hands the chosen hour and
 * minute to the listener set by the caller; with no listener set, a chosen time is dropped.
 */
package com.lorlelor.findlocation.fragment

import android.app.Dialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.widget.TimePicker
import androidx.fragment.app.DialogFragment
import java.util.Calendar

/**
 * 选择时间视图
 */
class TimePickerFragment : DialogFragment(), TimePickerDialog.OnTimeSetListener {

    private var timeSetListener: ((hourOfDay: Int, minute: Int) -> Unit)? = null

    fun setOnTimeSetListener(listener: (hourOfDay: Int, minute: Int) -> Unit) {
        timeSetListener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // For example, opened at 14:05 the dialog starts at hour 14, minute 5.
        val calendar = Calendar.getInstance()
        return TimePickerDialog(
            requireContext(), this,
            calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true
        )
    }

    override fun onTimeSet(view: TimePicker, hourOfDay: Int, minute: Int) {
        timeSetListener?.invoke(hourOfDay, minute)
    }
}
