/*
 * Robolectric tests that start the app from its launcher intent and check the home screen.
 * launch() resolves the launcher activity from the package manager and keeps its controller, so
 * each one is destroyed after the test. Without a login, home starts LoginActivity; after login()
 * it fills in its counts.
 */
package com.evdara

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.evdara.weight.NavBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

class StartTest : AppTest() {

    private val launched = ArrayList<ActivityController<*>>()

    @After
    fun destroyLaunched() = launched.forEach { it.destroy() }

    private fun launch(): Activity {
        val app = RuntimeEnvironment.getApplication()
        // Uses the launcher intent from the package manager, so the test follows the app's
        // declared start screen.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(cls, intent).setup().also { launched.add(it) }.get()
    }

    @Test
    fun launcherShowsHomeAndSendsAStartWithoutTokenToLogin() {
        val main = launch()
        assertTrue(main is MainActivity)
        assertTrue(main.findViewById<View>(R.id.nav_bar) is NavBar)
        assertTrue(texts(main.window.decorView).containsAll(listOf("草稿箱", "订单管理", "联系人")))

        val app = shadowOf(RuntimeEnvironment.getApplication())
        var started: Intent? = null
        // With no token, the home screen is shown first and LoginActivity is started afterwards.
        waitFor("LoginActivity") { started = app.nextStartedActivity; started != null }
        assertEquals(LoginActivity::class.java.name, started!!.component!!.className)
    }

    @Test
    fun afterLoginHomeShowsTheCountsTheServerComputed() {
        login()
        val main = launch()
        // The counts arrive after the screen opens, so the test waits for non-empty text before
        // asserting "0" for a new user.
        waitFor("counts") { main.findViewById<TextView>(R.id.id_main_parcel_tv).text.isNotEmpty() }
        assertEquals("0", main.findViewById<TextView>(R.id.id_main_parcel_tv).text.toString())
        assertEquals("0", main.findViewById<TextView>(R.id.id_main_delivery_tv).text.toString())
    }
}
