/*
 * Shows a date-picker dialog that opens on today's date and passes the chosen year, month and day
 * to the optional onDateSetListener callback, if one is set.
 */
package com.lorlelor.findlocation.fragment

import android.app.DatePickerDialog
import android.app.Dialog
import android.os.Bundle
import android.widget.DatePicker
import androidx.fragment.app.DialogFragment
import java.util.Calendar

/**
 * 选择日期视图
 */
class DatePickerFragment : DialogFragment(), DatePickerDialog.OnDateSetListener {

    var onDateSetListener: ((year: Int, month: Int, day: Int) -> Unit)? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // 获取当前日期
        val calendar = Calendar.getInstance()
        val year = calendar.get(Calendar.YEAR)
        // Calendar.MONTH is zero-based (January is 0), and that same zero-based month reaches the
        // callback unchanged.
        val month = calendar.get(Calendar.MONTH)
        val day = calendar.get(Calendar.DAY_OF_MONTH)

        // 创建 DatePickerDialog
        return DatePickerDialog(requireContext(), this, year, month, day)

    }

    override fun onDateSet(view: DatePicker, year: Int, month: Int, day: Int) {
        onDateSetListener?.invoke(year, month, day)
    }

}
