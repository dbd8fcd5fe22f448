/*
 * Stores the application instance in a static context field and starts Bugly crash reporting when
 * the process starts.
 */
package com.evdara

import android.app.Application
import android.content.Context
import com.tencent.bugly.crashreport.CrashReport

class WotuApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        context = this
        CrashReport.initCrashReport(applicationContext, "YOUR_BUGLY_APP_ID", false)
    }

    companion object {
        var context: Context? = null
    }
}
