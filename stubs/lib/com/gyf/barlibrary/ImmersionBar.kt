// Stand-in for the ImmersionBar status-bar library (com.gyf.barlibrary): keeps the settings
// and on init() only tints the status bar black at the given alpha.
package com.gyf.barlibrary

import android.app.Activity
import android.graphics.Color
import android.view.View

class ImmersionBar private constructor(private var activity: Activity?) {

    private var titleBar: View? = null
    private var alpha = 0f

    fun titleBar(view: View?): ImmersionBar {
        titleBar = view
        return this
    }

    fun statusBarAlpha(alpha: Float): ImmersionBar {
        this.alpha = alpha
        return this
    }

    fun init() {
        activity?.window?.statusBarColor = Color.argb((alpha * 255).toInt(), 0, 0, 0)
    }

    fun destroy() {
        activity = null
        titleBar = null
    }

    companion object {
        @JvmStatic
        fun with(activity: Activity): ImmersionBar = ImmersionBar(activity)
    }
}
