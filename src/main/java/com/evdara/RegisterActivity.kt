/*
 * Runs the first registration step: the user enters a phone number, requests a code and submits it
 * for verification before moving on to RegisterUserInfoActivity. The send button calls sendCode
 * and starts updateTimeInfo. That countdown ticks on handler once a second and, together with
 * sendCode's failure path, uses the shared isSendStatus and time to block repeat sends until it
 * resets. The next button checks both fields and calls verifyPhone with the "+49"-prefixed number.
 * On a success status it passes the unprefixed number and code forward. onDestroy clears any
 * pending handler posts.
 */
package com.evdara

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.support.v4.content.ContextCompat
import com.gyf.barlibrary.ImmersionBar
import com.evdara.api.UserApi
import com.evdara.base.CommonActivity
import com.evdara.base.checkPhone
import com.evdara.base.isStatusSuccess
import com.evdara.base.toast
import kotlinx.android.synthetic.main.activity_register.*
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RegisterActivity : CommonActivity() {

    /**
     * Main-thread handler that drives the countdown; its queued ticks are dropped in onDestroy so
     * they do not touch views after the activity is gone.
     */
    val handler = Handler()

    /**
     * True from a send request until the countdown resets; while set, further taps on the send
     * button do nothing.
     */
    var isSendStatus = false

    /**
     * Seconds left before a new code may be requested; set back to 60 when the countdown ends.
     */
    var time = 60

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
        initNav()

        id_register_send_code.setOnClickListener {
            val phone = id_register_phone_et.text.toString()
            if (phone.isEmpty()) {
                toast("请输入手机号码")
            } else {
                if (!checkPhone(phone)) {
                    toast("手机格式错误")
                } else {
                    if (!isSendStatus) {
                        sendCode("+49${phone}")
                        isSendStatus = true
                        // The countdown starts without waiting for the send result, so a failure
                        // reply may arrive after the first tick.
                        updateTimeInfo()
                    }
                }
            }
        }


        id_register_next.setOnClickListener {
            val phone = id_register_phone_et.text.toString()
            val code = id_register_code_et.text.toString()
            if (phone.isEmpty()) {
                toast("请输入手机号码")
            } else {
                if (!checkPhone(phone)) {
                    toast("手机格式错误")
                } else {
                    if (code.isEmpty()) {
                        toast("请输入验证码")
                    } else {
                        showLoadingDialog()
                        // The number carries the same "+49" prefix as the code request; the code
                        // itself is only checked for being non-empty here.
                        UserApi.instance.verifyPhone("+49${phone}", code).enqueue(object : Callback<ResponseBody>{
                            override fun onFailure(call: Call<ResponseBody>?, t: Throwable?) {
                                dismissLoadingDialog()
                                toast("验证失败")
                            }

                            override fun onResponse(call: Call<ResponseBody>?, response: Response<ResponseBody>?) {
                                dismissLoadingDialog()
                                // The body is read once into a string; a missing response or body
                                // becomes an empty string before the status check.
                                val str = response?.body()?.string() ?: ""
                                if (isStatusSuccess(str)) {
                                    // The unprefixed phone is passed on, and the next screen adds
                                    // the prefix again when registering.
                                    RegisterUserInfoActivity.start(this@RegisterActivity, phone, code)
                                    finish()
                                } else {
                                    toast("验证失败")
                                }
                            }

                        })
                    }
                }
            }
        }
    }

    /**
     * 调用发送验证码接口
     */
    private fun sendCode(phone : String) {
        // A failed send is told, and the countdown ends at its next tick so a new code can be
        // requested.
        UserApi.instance.loadCaptcha(phone).enqueue(object : Callback<ResponseBody>{
            override fun onFailure(call: Call<ResponseBody>?, t: Throwable?) {
                toast("发送失败")
                time = 1
            }

            override fun onResponse(call: Call<ResponseBody>?, response: Response<ResponseBody>?) {
                // A reply whose status is not a success is handled like a network failure, with a
                // null throwable.
                if (!isStatusSuccess(response?.body()?.string() ?: "")) onFailure(call, null)
            }

        })
    }

    /**
     * 刷新时间
     */
    fun updateTimeInfo() {
        // Each tick decrements first, so from 60 the label shows 59 down to 0. On reaching 0 the
        // label is replaced by the send prompt, time returns to 60 and sends are allowed again.
        // After a failure sets time to 1, the next tick goes from 1 to 0 and resets at once.
        handler.post {
            time--
            if (time >= 0) {
                id_register_send_code.text = String.format("%d秒后重发", time)
            }
            if (time > 0) {
                handler.postDelayed({
                    updateTimeInfo()
                }, 1000)
            } else {
                time = 60
                isSendStatus = false
                id_register_send_code.text = "发送验证码"
            }
        }
    }

    private fun initNav() {
        ImmersionBar.with(this)
                .titleBar(nav_bar)
                .statusBarAlpha(0.2F)
                .init()
        nav_bar.setBaseBackgroundColor(Color.WHITE)
        nav_bar.setTitleColor(ContextCompat.getColor(this, R.color.text_black))
        nav_bar.setLeftIconGone()
        nav_bar.setLeftInfo("取消")
        nav_bar.setLeftTextColor(ContextCompat.getColor(this, R.color.colorMain))
        nav_bar.setLeftOnClickListener {
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Passing null removes every pending post, which stops the self-rescheduling countdown.
        handler.removeCallbacksAndMessages(null)
    }
}
