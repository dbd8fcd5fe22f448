// Stand-in for com.bigkoo.pickerview.builder.TimePickerBuilder (Android-PickerView): collects
// the settings for a TimePickerView that picks with Android's own date and time dialogs.
package com.bigkoo.pickerview.builder

import android.content.Context
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import com.bigkoo.pickerview.view.TimePickerView

class TimePickerBuilder(private val context: Context, private val listener: OnTimeSelectListener) {

    private var type = booleanArrayOf(true, true, true, false, false, false)
    private var title = ""

    fun setType(type: BooleanArray): TimePickerBuilder {
        this.type = type
        return this
    }

    fun setTitleText(title: String): TimePickerBuilder {
        this.title = title
        return this
    }

    fun build() = TimePickerView(context, listener, type, title)
}
