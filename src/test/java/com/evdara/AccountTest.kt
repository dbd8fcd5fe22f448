/*
 * Runs the account flows end to end against the test server: login, registration with a captcha,
 * token refresh and forced relogin, and the settings, profile and profile-edit screens. Each test
 * starts real activities under Robolectric, drives them through the view helpers below and waits
 * for asynchronous callbacks with waitFor or waitForToast. Results are checked on screen and by
 * calling the APIs directly. server.failing and server.expireTokens switch the server into failure
 * modes mid-test, and newUser registers a fresh account so tests share no data.
 */
package com.evdara

import android.app.Activity
import android.content.ComponentName
import android.content.pm.ActivityInfo
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.evdara.api.HomeApi
import com.evdara.api.UserApi
import com.evdara.api.VoltooApi
import com.evdara.base.checkPhone
import com.evdara.base.emptyCheck
import com.evdara.weight.NavBar
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Random

class AccountTest : AppTest() {

    /**
     * A getter, so each use reads the current instance rather than one captured when the test was
     * built.
     */
    private val api get() = VoltooApi.instance

    /**
     * Eleven digits starting with 15, e.g. 15000000000 + 123456789 gives "15123456789". The number
     * is random, so each run registers a new one.
     */
    private fun phone() = (15000000000L + Random().nextInt(999999999)).toString()

    private fun Activity.edit(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    /**
     * Throws a NullPointerException if the nav bar has no right layout.
     */
    private fun Activity.navRight() = findViewById<NavBar>(R.id.nav_bar).rightLayout!!.performClick()

    @Test
    fun logInSavesTokenPairAndNameAndPrefillsTheNameNextTime() {
        val c = start(LoginActivity::class.java)
        c.get().edit(R.id.id_login_name_et, "demo")
        c.get().edit(R.id.id_login_pw_et, "demo1234")
        c.get().click(R.id.id_login_btn)
        // Login counts as done when the login screen starts finishing. A stored refresh token and
        // an authorised home request then show that the token pair was saved.
        waitFor("login") { c.get().isFinishing }
        assertNotEquals("", api.getRefreshToken())
        assertTrue(HomeApi.instance.getHomeInfo().execute().isSuccessful)
        val next = start(LoginActivity::class.java)
        // The name is prefilled on the next start but the password is not, and no value in the
        // "user" preferences equals the password.
        assertEquals("demo", next.get().text(R.id.id_login_name_et))
        assertEquals("", next.get().text(R.id.id_login_pw_et))
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("user", 0).all.values.contains("demo1234"))
        c.destroy(); next.destroy()
    }

    @Test
    fun logInRefusesEmptyFieldsAndToastsTheServersMessage() {
        val c = start(LoginActivity::class.java)
        val a = c.get()
        // The empty-field checks toast at once without a request, so lastToast is read without
        // waiting.
        a.click(R.id.id_login_btn)
        assertEquals("请输入用户名", lastToast())
        a.edit(R.id.id_login_name_et, "demo")
        a.click(R.id.id_login_btn)
        assertEquals("请输入密码", lastToast())
        a.edit(R.id.id_login_pw_et, "wrong-pw")
        a.click(R.id.id_login_btn)
        waitForToast("用户名或密码错误")
        assertFalse(a.isFinishing)
        assertEquals("", api.getToken())
        // From here the server fails the login request, and the screen must show the error toast
        // and still store no token.
        server.failing = "POST /user/login/"
        a.edit(R.id.id_login_pw_et, "demo1234")
        a.click(R.id.id_login_btn)
        waitForToast("服务器错误")
        assertFalse(a.isFinishing)
        assertEquals("", api.getToken())
        c.destroy()
    }

    @Test
    fun registerSendsCaptchaVerifiesRegistersAndLoginShowsItsDialog() {
        val login = start(LoginActivity::class.java)
        login.get().click(R.id.id_register_btn)
        val reg = Robolectric.buildActivity(RegisterActivity::class.java, nextStarted(login.get())).setup().get()
        val phone = phone()
        reg.edit(R.id.id_register_phone_et, phone)
        reg.click(R.id.id_register_send_code)
        var code: String? = null
        // The captcha is read from the test server's record for the number with the "+49" prefix,
        // polled until one appears.
        waitFor("captcha") { code = server.captchaFor("+49$phone"); code != null }
        // Right after sending, the button shows the countdown starting at 59.
        assertEquals("59秒后重发", reg.text(R.id.id_register_send_code))
        reg.edit(R.id.id_register_code_et, code!!)
        reg.click(R.id.id_register_next)
        waitFor("second screen") { reg.isFinishing }
        val next = nextStarted(reg)!!
        // The second registration screen receives exactly the phone and captcha that were verified
        // on the first.
        assertEquals(phone to code, next.getStringExtra("phone") to next.getStringExtra("captcha"))
        val info = Robolectric.buildActivity(RegisterUserInfoActivity::class.java, next).setup().get()
        val name = "reg${System.nanoTime()}"
        info.edit(R.id.id_register_info_name, name)
        info.edit(R.id.id_register_info_email, "$name@example.com")
        info.edit(R.id.id_register_info_pw, "secret99")
        info.navRight()
        waitFor("registered") { info.isFinishing }
        // Finishing registration starts no further activity and shows only the success dialog, and
        // the new credentials then log in.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
        assertEquals("注册成功", dialog().titleView.text.toString())
        assertTrue(UserApi.instance.login(name, "secret99", "").execute().body()!!.string().contains("refresh_token"))
        login.destroy()
    }

    @Test
    fun registerRefusesAMalformedPhoneAndAWrongCaptcha() {
        val reg = start(RegisterActivity::class.java).get()
        // A seven-digit number is refused before any request, so the button keeps its send text
        // and no countdown starts.
        reg.edit(R.id.id_register_phone_et, "0151123")
        reg.click(R.id.id_register_send_code)
        assertEquals("手机格式错误", lastToast())
        assertEquals("发送验证码", reg.text(R.id.id_register_send_code))
        reg.edit(R.id.id_register_phone_et, phone())
        // A wrong code gets the server's refusal toast, and the next screen is never started.
        reg.edit(R.id.id_register_code_et, "000000")
        reg.click(R.id.id_register_next)
        waitForToast("验证失败")
        assertNull(nextStarted(reg))
    }

    @Test
    fun anExpiredTokenIsRefreshedAndTheRequestRetried() {
        newUser("acc")
        val token = api.getToken()
        val refresh = api.getRefreshToken()
        // Every issued token is made stale, so SettingActivity's first request must refresh the
        // pair and retry; the balance arriving shows that it did.
        server.expireTokens()
        val c = start(SettingActivity::class.java)
        waitFor("balance") { c.get().text(R.id.id_setting_balance_tv) == "余额：€ 0.0" }
        assertNotEquals(token, api.getToken())
        assertNotEquals(refresh, api.getRefreshToken())
        // A second call that failed at the same time refreshes with the same token.
        assertEquals(200, UserApi.instance.refreshToken(refresh, "v3.0.4").execute().code())
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
        c.destroy()
    }

    @Test
    fun anUnknownUnrefreshableOrMissingTokenOpensLogin() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        val toLogin = { app.nextStartedActivity?.component?.className == LoginActivity::class.java.name }
        // Three cases open login in turn: a token the server does not know, a stale token with an
        // empty refresh token, and no token at all.
        api.saveToken("""{"token":"unknown","refresh_token":"unknown"}""")
        val c = start(SettingActivity::class.java)
        waitFor("login after 104", toLogin)
        login()
        api.saveToken("""{"token":"${api.getToken()}","refresh_token":""}""")
        server.expireTokens()
        // The wait below relies on resume sending a new request under the changed tokens.
        c.pause().resume()
        waitFor("login after 106 without refresh token", toLogin)
        api.clearToken()
        c.pause().resume()
        waitFor("login without token", toLogin)
        // Two starts are awaited here: one for the missing token and one for the server's answer
        // to the tokenless request.
        waitFor("login after the tokenless request's 104", toLogin)
        // Those repeated starts reuse the one login screen on top.
        val login = ComponentName(RuntimeEnvironment.getApplication(), LoginActivity::class.java)
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, RuntimeEnvironment.getApplication().packageManager.getActivityInfo(login, 0).launchMode)
        c.destroy()
    }

    @Test
    fun settingsShowsTheBalanceAndOpensProfileRechargeFaqAndAbout() {
        newUser("acc")
        val c = start(SettingActivity::class.java)
        val s = c.get()
        waitFor("balance") { s.text(R.id.id_setting_balance_tv) == "余额：€ 0.0" }
        // Each click is matched with the activity it starts: profile, recharge, and two
        // StaticActivity pages.
        val opened = listOf(R.id.id_setting_user_info_layout, R.id.id_setting_balance_layout,
                R.id.id_setting_question_layout, R.id.id_setting_about_layout).map { s.click(it); nextStarted(s)!! }
        assertEquals(listOf(UserInfoActivity::class.java, BalanceRechargeActivity::class.java, StaticActivity::class.java,
                StaticActivity::class.java).map { it.name }, opened.map { it.component!!.className })
        val host = api.host
        assertEquals("$host/faq/slug/", opened[2].getStringExtra("url"))
        val page = Robolectric.buildActivity(StaticActivity::class.java, opened[3]).setup().get()
        val url = shadowOf(page.findViewById<WebView>(R.id.id_static_web_view)).lastLoadedUrl
        assertEquals("$host/static/about_voltoo.html", url)
        // The about page is fetched directly to check its title, which StaticActivity puts in its
        // nav bar once the page loads.
        val html = OkHttpClient().newCall(Request.Builder().url(url).build()).execute().body()!!.string()
        assertTrue(html.contains("<title>关于我们</title>"))
        c.destroy()
    }

    @Test
    fun profileShowsInfoChangesPasswordOpensEditAndLogsOut() {
        val (name, phone) = newUser("acc")
        val setting = start(SettingActivity::class.java)
        setting.get().click(R.id.id_setting_user_info_layout)
        val c = Robolectric.buildActivity(UserInfoActivity::class.java, nextStarted(setting.get())).setup()
        val p = c.get()
        // The profile loads asynchronously, so the phone label is polled before the email is read.
        waitFor("info") { p.text(R.id.id_user_info_phone_tv) == phone }
        assertEquals("$name@example.com", p.text(R.id.id_user_info_email_tv))
        p.edit(R.id.id_user_info_new_pw, "newpass1")
        p.edit(R.id.id_user_info_new_pw_again, "newpass1")
        p.click(R.id.id_user_info_change_pw_btn)
        waitForToast("修改密码成功")
        // Logging in directly through UserApi with the new password shows that the change reached
        // the server.
        assertTrue(UserApi.instance.login(name, "newpass1", "").execute().body()!!.string().contains("refresh_token"))
        p.click(R.id.id_user_info_edit_layout)
        assertEquals(UserInfoEditActivity::class.java.name, nextStarted(p)!!.component!!.className)
        p.click(R.id.id_user_info_logout_btn)
        // Logout finishes both the profile and the settings screen beneath it.
        assertTrue(p.isFinishing && setting.get().isFinishing)
        setting.destroy(); c.destroy()
    }

    @Test
    fun editProfileSendsTheFieldsAndBackAsksBeforeLeaving() {
        val (_, phone) = newUser("acc")
        val e = start(UserInfoEditActivity::class.java).get()
        waitFor("fields") { e.text(R.id.id_user_info_phone) == phone }
        mapOf(R.id.id_user_info_first_name to "Erika", R.id.id_user_info_last_name to "Musterfrau", R.id.id_user_info_street to "Lindenweg",
                R.id.id_user_info_street_nr to "3", R.id.id_user_info_city to "Hamburg", R.id.id_user_info_postal_code to "20095")
                .forEach { (id, v) -> e.edit(id, v) }
        e.navRight()
        waitFor("saved") { e.isFinishing }
        assertEquals("更新成功", lastToast())
        val info = JSONObject(UserApi.instance.loadUserInfo().execute().body()!!.string()).getJSONObject("user_info")
        // The company field was not edited, so it stays empty after the save.
        assertEquals(listOf("Erika", "Hamburg", "20095", ""), listOf("first_name", "city", "postal_code", "company").map { info.getString(it) })

        val again = start(UserInfoEditActivity::class.java).get()
        waitFor("fields again") { again.text(R.id.id_user_info_city) == "Hamburg" }
        // With the save failing, the screen must stay open; back then asks for confirmation and
        // leaves only on the positive button.
        server.failing = "PATCH /user/info/"
        again.navRight()
        waitForToast("服务器错误")
        assertFalse(again.isFinishing)
        again.onBackPressed()
        assertFalse(again.isFinishing)
        assertEquals("确定返回吗？您的修改将不会保存", dialog().contentView!!.text.toString())
        dialog().getActionButton(DialogAction.POSITIVE).performClick()
        assertTrue(again.isFinishing)
    }

    @Test
    fun emptyCheckAndCheckPhoneGuardTheProfile() {
        // emptyCheck is true when any argument is empty or null, and false when all are filled or
        // none are given.
        assertTrue(this.emptyCheck("a", "", "b") && this.emptyCheck("a", null))
        assertFalse(this.emptyCheck("a", "b") || this.emptyCheck())
        // These checkPhone cases pass: 11 digits with a leading 0, and a + followed by 13 digits.
        // These fail: 10 digits, no leading +, a + followed by 12 digits, and an empty string.
        assertTrue(this.checkPhone("01511234567") && this.checkPhone("+4915112345678"))
        assertFalse(this.checkPhone("0151123456") || this.checkPhone("4915112345678") || this.checkPhone("+491511234567") || this.checkPhone(""))

        val (_, phone) = newUser("acc")
        val e = start(UserInfoEditActivity::class.java).get()
        waitFor("fields") { e.text(R.id.id_user_info_phone) == phone }
        // A new user's empty name and address fields block the save with a toast before any
        // request.
        e.navRight()
        assertEquals("基本信息不能留空", lastToast())
        listOf(R.id.id_user_info_first_name, R.id.id_user_info_last_name, R.id.id_user_info_street, R.id.id_user_info_street_nr,
                R.id.id_user_info_city, R.id.id_user_info_postal_code).forEach { e.edit(it, "x") }
        // With every other field filled, only the malformed phone is left to refuse the save, and
        // the screen stays open.
        e.edit(R.id.id_user_info_phone, "0151123")
        e.navRight()
        assertEquals("手机格式错误", lastToast())
        assertFalse(e.isFinishing)
    }
}
