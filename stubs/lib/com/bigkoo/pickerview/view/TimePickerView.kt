// Stand-in for com.bigkoo.pickerview.view.TimePickerView (Android-PickerView): shows
// android.app.DatePickerDialog and/or TimePickerDialog by the type flags, then reports the
// picked Date; fields not shown keep today's values.
package com.bigkoo.pickerview.view

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import java.util.Calendar

class TimePickerView(private val context: Context, private val listener: OnTimeSelectListener,
                     private val type: BooleanArray, private val title: String) {

    private val calendar = Calendar.getInstance()

    fun show() {
        if (type[0] || type[1] || type[2]) {
            DatePickerDialog(context, { _, year, month, day ->
                calendar.set(year, month, day)
                pickTime()
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
                    .apply { setTitle(title) }.show()
        } else {
            pickTime()
        }
    }

    private fun pickTime() {
        if (type[3] || type[4]) {
            TimePickerDialog(context, { _, hour, minute ->
                calendar.set(Calendar.HOUR_OF_DAY, hour)
                calendar.set(Calendar.MINUTE, minute)
                listener.onTimeSelect(calendar.time, null)
            }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true)
                    .apply { setTitle(title) }.show()
        } else {
            listener.onTimeSelect(calendar.time, null)
        }
    }
}
