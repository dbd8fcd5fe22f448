package com.evdara.weight

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

class MarqueeTextView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : TextView(context, attrs, defStyleAttr) {
    // Always report focus so the marquee keeps running
    override fun isFocused(): Boolean {
        // Every instance claims focus, so several marquees can run together.
        return true
    }
}
