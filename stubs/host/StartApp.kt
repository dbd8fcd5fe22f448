// The start command's host run (not a test of the app): starts the backend replacement and the app in
// Robolectric, the way a user first meets it, and shows each screen as text and as a PNG under target/.
// Run: mvn -B --no-transfer-progress test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
package com.evdara

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.evdara.stub.server.StubServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        System.setProperty("java.vm.name", "Dalvik")
        val server = StubServer()
        System.setProperty("api.host", server.start())
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val main = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup()

        val toLogin = waitFor { shadowOf(app).nextStartedActivity }
        val login = Robolectric.buildActivity(LoginActivity::class.java, toLogin).setup().get()
        show(login, "start-login")
        login.findViewById<EditText>(R.id.id_login_name_et).setText("demo")
        login.findViewById<EditText>(R.id.id_login_pw_et).setText("demo1234")
        login.findViewById<Button>(R.id.id_login_btn).performClick()
        waitFor { if (login.isFinishing) true else null }

        main.pause().resume()
        waitFor { main.get().findViewById<TextView>(R.id.id_main_parcel_tv).text.toString().ifEmpty { null } }
        show(main.get(), "start-main")
        server.stop()
    }

    private fun <T> waitFor(value: () -> T?): T {
        val end = System.currentTimeMillis() + 15000
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            value()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("the app did not get there in time")
    }

    private fun show(activity: Activity, name: String) {
        val decor = activity.window.decorView
        decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY))
        decor.layout(0, 0, 720, 1280)
        println("==== ${activity.javaClass.simpleName}")
        texts(decor).forEach { println("  $it") }
        val bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        val file = File("target/$name.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  (saved ${file.path})")
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
