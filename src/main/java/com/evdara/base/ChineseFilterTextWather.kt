/*
 * Text watcher that removes every character InputTextHelper.isChinese accepts from the edited text
 * and writes what remains back into et.
 */
package com.evdara.base

import android.text.Editable
import android.widget.EditText

/**
 * 过滤中文字符
 */
class ChineseFilterTextWather(val et:EditText) : TextWatcherWarp() {

    override fun afterTextChanged(s: Editable?) {
        s?.let {
            it.toString().let {
                var mStringHasChinese = false
                var b: Char
                var mString: String
                val mStringBuilder = StringBuffer()
                for (index in 0..(it.length - 1)) {
                    b = it[index]
                    if (!InputTextHelper.isChinese(b)) {
                        mStringBuilder.append(b)
                    } else {
                        mStringHasChinese = true
                    }
                }
                // Text is written back only when something was removed. If this watcher is on et,
                // setText calls afterTextChanged again, that pass finds nothing to strip, and it
                // stops.
                if (mStringHasChinese) {
                    mString = mStringBuilder.toString()
                    et.setText(mString)
                }
            }
        }
    }
}
