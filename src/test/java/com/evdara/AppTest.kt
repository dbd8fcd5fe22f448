/*
 * Gives the app's Robolectric tests a shared base: one lazily started StubServer per JVM, which
 * the app reaches through the api.host system property, and helpers that start activities and read
 * dialogs, toasts and visible texts. The helpers also create and log in users through the app's
 * own API objects. Subclasses touch the server in their init, so the host is set before any of
 * their fields or tests use an API. After each test `failing` is cleared, so a refused route never
 * carries into the next test. waitFor pumps the main looper while network calls finish on other
 * threads.
 */
package com.evdara

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.evdara.api.UserApi
import com.evdara.api.VoltooApi
import com.evdara.stub.server.StubServer
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/**
 * Runs each test against one backend replacement on loopback, which the app reaches through the
 * api.host setting, with the app's callbacks delivered on the main looper as on a device.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    companion object {
        /**
         * Created once per JVM and shared by every subclass. The VM-name property is set before
         * the server is built, and the value start() returns becomes api.host.
         */
        val server: StubServer by lazy {
            System.setProperty("java.vm.name", "Dalvik")
            StubServer().also { System.setProperty("api.host", it.start()) }
        }
    }

    // Runs before the subclass's fields, so none of them can reach an api before host is set.
    init {
        server
    }

    @After
    fun serverWorksAgain() {
        server.failing = null
    }

    /** Idles the main looper until the condition holds, while the app's calls run on their threads. */
    fun waitFor(what: String = "condition", condition: () -> Boolean) {
        // Polls every 20 ms for up to 10 s. The condition is checked after each idle, so one that
        // already holds returns at once, and the label names the wait in the timeout error.
        val end = System.currentTimeMillis() + 10000
        while (true) {
            ShadowLooper.idleMainLooper()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /** Registers a new user through the app's API, with the captcha the replacement sent, and logs in as them. */
    fun newUser(prefix: String): Pair<String, String> {
        val n = System.nanoTime()
        // The nanoTime suffix keeps names apart between calls. n % 999999999 stays below
        // 999999999, so a remainder of 123 gives +4915000000123, which is always eleven digits
        // after +49.
        val (name, phone) = "$prefix$n" to "+49" + (15000000000L + n % 999999999L)
        UserApi.instance.loadCaptcha(phone).execute().body()?.close()
        UserApi.instance.register(name, "pass1234", phone, "$name@example.com", server.captchaFor(phone)!!, "DE").execute().body()?.close()
        login(name, "pass1234")
        return name to phone
    }

    /** Logs in through the app's own login call and token store, as LoginActivity does. */
    fun login(name: String = "demo", pw: String = "demo1234") {
        val res = UserApi.instance.login(name, pw, "v3.0.4").execute().body()!!.string()
        VoltooApi.instance.saveToken(res)
        VoltooApi.instance.saveUserInfo(name, pw)
    }

    fun <T : Activity> start(cls: Class<T>, intent: Intent? = null): ActivityController<T> =
            Robolectric.buildActivity(cls, intent ?: Intent()).setup()

    fun nextStarted(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity

    /** The latest MaterialDialog shown; the loading dialog may have come after it. */
    fun dialog(): MaterialDialog = ShadowDialog.getShownDialogs().filterIsInstance<MaterialDialog>().last()

    fun lastToast(): String? = ShadowToast.getTextOfLatestToast()

    fun waitForToast(text: String) = waitFor("toast $text") { lastToast() == text }

    /** Every visible text under the view, in order. */
    fun texts(view: View): List<String> {
        // A view that is not VISIBLE drops its whole subtree. TextView subclasses such as EditText
        // and Button count as text, and children are walked depth-first in order.
        if (view.visibility != View.VISIBLE) return emptyList()
        if (view is TextView) return listOf(view.text.toString())
        if (view is ViewGroup) return (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        return emptyList()
    }
}
