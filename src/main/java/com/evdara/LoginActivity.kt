/*
 * Logs a user in with a name and password, prefilling both from what VoltooApi saved after the
 * last successful login. The login button checks both fields, shows a modal progress dialog and
 * posts the credentials through UserApi. A success stores the raw response as the token along with
 * the credentials, then closes the screen. The activity also listens on EventBus for
 * RegisterSuccessEvent and shows a confirmation dialog when registration finishes elsewhere.
 */
package com.evdara

import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.widget.Button
import android.widget.EditText
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.Theme
import com.evdara.api.UserApi
import com.evdara.api.VoltooApi
import com.evdara.base.BaseActivity
import com.evdara.base.optString
import com.evdara.base.startActivity
import com.evdara.base.toast
import com.evdara.event.RegisterSuccessEvent
import okhttp3.ResponseBody
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 登录页面
 */
class LoginActivity : BaseActivity() {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        // Registration has to happen in onCreate so the event is received while RegisterActivity
        // is on top; it is paired with unregister in onDestroy.
        EventBus.getDefault().register(this)
        init()
        val userName = VoltooApi.instance.getUserName()
        val pw = VoltooApi.instance.getUserPw()
        // Empty saved values leave the fields untouched, so any hint text stays visible.
        if (userName.length > 0) findViewById<EditText>(R.id.id_login_name_et).setText(userName)
        if (pw.length > 0) findViewById<EditText>(R.id.id_login_pw_et).setText(pw)

    }

    private fun init() {
        findViewById<Button>(R.id.id_login_btn).setOnClickListener {
            val name = findViewById<EditText>(R.id.id_login_name_et).text.toString()
            val pw = findViewById<EditText>(R.id.id_login_pw_et).text.toString()
            // The name is checked first, so with both fields empty only the name prompt is shown.
            if (TextUtils.isEmpty(name)) {
                toast("请输入用户名")
                return@setOnClickListener
            }
            if (TextUtils.isEmpty(pw)) {
                toast("请输入密码")
                return@setOnClickListener
            }
            val dialog = MaterialDialog.Builder(this@LoginActivity)
                    .theme(Theme.LIGHT)
                    .title("登录中")
                    .content("请等待")
                    .progress(true, 0)
                    .cancelable(false)
                    .show()
            // Sent as the third argument of every login call.
            val hash = "v3.0.4"
            VoltooApi.instance.create(UserApi::class.java)
                    .login(name, pw, hash)
                    .enqueue(object : Callback<ResponseBody> {
                        override fun onResponse(call: Call<ResponseBody>?, response: Response<ResponseBody>?) {
                            dialog.dismiss()
                            // Retrofit gives a null body for non-2xx responses, so the error body
                            // is read instead, letting a server message come through on failures
                            // too.
                            val res = response?.body()?.string() ?: response?.errorBody()?.string() ?: ""
                            val localizedMessage = res.optString("localized_message")
                            // A localized_message from the server wins over the HTTP status, so
                            // even a 2xx response that carries one is treated as a failure and is
                            // not saved.
                            if (localizedMessage.length > 0) {
                                toast(localizedMessage)
                            } else if (response?.isSuccessful != true) {
                                toast("登录失败")
                            } else {
                                // The whole raw response text is passed to saveToken, not a single
                                // extracted field.
                                VoltooApi.instance.saveToken(res)
                                VoltooApi.instance.saveUserInfo(name, pw)
                                // Closing only on success leaves the user on the form to retry
                                // after any error.
                                finish()
                            }
                        }

                        override fun onFailure(call: Call<ResponseBody>?, t: Throwable?) {
                            dialog.dismiss()
                            toast("登录失败")
                        }
                    })
        }

        findViewById<Button>(R.id.id_register_btn).setOnClickListener {
            startActivity(this@LoginActivity, RegisterActivity::class.java)
        }
    }


    /**
     * ThreadMode.MAIN delivers the event on the UI thread, which the dialog requires.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: RegisterSuccessEvent) {
        MaterialDialog.Builder(this)
                .theme(Theme.LIGHT)
                .title("注册成功")
                .content("请到邮箱确认是否收到欢迎邮件 若未收到请检查邮箱是否正确")
                .positiveText("好的")
                .positiveColor(ContextCompat.getColor(this, R.color.colorMain))
                .show()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Without this, EventBus would keep a reference to the destroyed activity and keep
        // delivering events to it.
        EventBus.getDefault().unregister(this)
    }
}
