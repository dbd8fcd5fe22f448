/*
 * Base activity that turns on the ImmersionBar status bar at creation, fits it to the nav toolbar,
 * and destroys it with the activity.
 */
package com.evdara.base

import android.os.Bundle
import android.support.v7.widget.Toolbar

import com.gyf.barlibrary.ImmersionBar
import com.evdara.R

open class BaseActivity : CommonActivity() {

    var isTitleInit = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImmersionBar.with(this).init()
    }

    override fun onResume() {
        super.onResume()
        // The nav toolbar may be absent from a layout; the flag applies titleBar only once, on the
        // first resume that finds it.
        if (findViewById<Toolbar>(R.id.nav) != null && !isTitleInit) {
            isTitleInit = true
            ImmersionBar.with(this).titleBar(findViewById<Toolbar>(R.id.nav)).init()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        ImmersionBar.with(this).destroy()
    }
}
