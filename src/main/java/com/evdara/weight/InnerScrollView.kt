package com.evdara.weight

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.ScrollView

class InnerScrollView : ScrollView {

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    // Keep the parent from stealing touch events so this view can scroll inside another scrolling view
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        // Renewed on every intercepted event, so each new gesture blocks the parent again, even
        // when this view cannot scroll further.
        parent.requestDisallowInterceptTouchEvent(true)
        return super.onInterceptTouchEvent(ev)
    }
}
