/*
 * Runs the second registration step: it receives the verified phone and code through start,
 * collects name, email and password, and submits them with the register call. initData runs after
 * setContentView because it fills the phone view, and it closes the screen if either extra is
 * missing. The right nav button triggers registerUser. On a success status, registerUser posts
 * RegisterSuccessEvent on the default EventBus and finishes.
 */
package com.evdara

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v4.content.ContextCompat
import com.gyf.barlibrary.ImmersionBar
import com.evdara.api.UserApi
import com.evdara.base.CommonActivity
import com.evdara.base.checkPhone
import com.evdara.base.isStatusSuccess
import com.evdara.base.toast
import com.evdara.event.RegisterSuccessEvent
import kotlinx.android.synthetic.main.activity_register_user_info.*
import okhttp3.ResponseBody
import org.greenrobot.eventbus.EventBus
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RegisterUserInfoActivity : CommonActivity() {

    /**
     * Phone without the "+49" prefix and the verification code, copied from the intent extras in
     * initData; both stay empty until then.
     */
    var phone = ""
    var captcha = ""

    companion object {
        /**
         * @param phone - 手机号
         * @param captcha - 验证码
         */
        fun start(context : Context, phone : String, captcha : String) {
            // The extra keys "phone" and "captcha" must match the ones read in initData.
            val intent = Intent(context, RegisterUserInfoActivity::class.java)
            intent.putExtra("phone", phone)
            intent.putExtra("captcha", captcha)
            context.startActivity(intent)
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register_user_info)
        initNav()
        initData()
    }

    private fun initData() {
        phone = intent.getStringExtra("phone") ?: ""
        captcha = intent.getStringExtra("captcha") ?: ""

        // finish() does not return from this method, so the phone view is still filled before the
        // activity closes.
        if (phone.isEmpty() || captcha.isEmpty()) {
            finish()
        }

        id_register_info_phone.text = phone
    }


    private fun initNav() {
        ImmersionBar.with(this)
                .titleBar(nav_bar)
                .statusBarAlpha(0.2F)
                .init()
        nav_bar.setBaseBackgroundColor(Color.WHITE)
        nav_bar.setTitleColor(ContextCompat.getColor(this, R.color.text_black))
        nav_bar.setTitle("注册新用户")
        nav_bar.setLeftIconGone()
        nav_bar.setLeftInfo("取消")
        nav_bar.setLeftTextColor(ContextCompat.getColor(this, R.color.colorMain))
        nav_bar.setLeftOnClickListener {
            finish()
        }
        nav_bar.setRightText("注册")
        nav_bar.setRightTextColor(ContextCompat.getColor(this, R.color.colorMain))
        nav_bar.setRightOnClickListener {
            // 注册
            registerUser()
        }
    }

    private fun registerUser() {
        val name = id_register_info_name.text.toString()
        val email = id_register_info_email.text.toString()
        val pw = id_register_info_pw.text.toString()

        // The stored phone and captcha are required as well, and the phone is validated again with
        // checkPhone before any request.
        if (name.isNotEmpty() && email.isNotEmpty() && pw.isNotEmpty() && phone.isNotEmpty() && captcha.isNotEmpty()) {
            if (!checkPhone(phone)) {
                toast("手机格式错误")
            } else {
                showLoadingDialog()
                // The prefix is added here and "DE" is sent alongside; the captcha already
                // verified on the previous screen is submitted again.
                UserApi.instance.register(name, pw, "+49${phone}", email, captcha, "DE").enqueue(object : Callback<ResponseBody>{
                    override fun onFailure(call: Call<ResponseBody>?, t: Throwable?) {
                        dismissLoadingDialog()
                        toast("注册失败")
                    }

                    override fun onResponse(call: Call<ResponseBody>?, response: Response<ResponseBody>?) {
                        dismissLoadingDialog()
                        // Any reply that isStatusSuccess rejects shows the same toast as a network
                        // failure.
                        val str = response?.body()?.string() ?: ""
                        if (isStatusSuccess(str)) {
                            // 注册成功，通知其他界面进行更新
                            EventBus.getDefault().post(RegisterSuccessEvent())
                            finish()
                        } else {
                            toast("注册失败")
                        }
                    }

                })
            }
        } else {
            toast("请确保信息填写完整")
        }
    }
}
