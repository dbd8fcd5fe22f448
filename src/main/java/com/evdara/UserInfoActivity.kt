/*
 * Shows the signed-in user's profile from UserApi and lets the user set a new password or log out.
 * onResume fetches the profile on each visit, and initUserInfo fills the labels from the answer's
 * user_info object. changePw checks the two password fields locally before it sends one request,
 * and the loading dialog covers that request. Logout only posts a LogoutEvent and finishes, so the
 * clearing is left to subscribers.
 */
package com.evdara

import android.content.Intent
import android.os.Bundle
import com.evdara.api.UserApi
import com.evdara.api.VoltooApi
import com.evdara.base.BaseActivity
import com.evdara.base.optString
import com.evdara.base.toast
import com.evdara.event.LogoutEvent
import kotlinx.android.synthetic.main.activity_user_info.*
import okhttp3.ResponseBody
import org.greenrobot.eventbus.EventBus
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The profile: shows the user info, leads to UserInfoEditActivity, changes the password and logs
 * out.
 */
class UserInfoActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_info)
        nav_bar.setTitle("个人信息")
        nav_bar.setLeftOnClickListener {
            finish()
        }
        id_user_info_edit_layout.setOnClickListener {
            startActivity(Intent(this, UserInfoEditActivity::class.java))
        }
        id_user_info_change_pw_btn.setOnClickListener {
            changePw()
        }
        // MainActivity clears the token and credentials and opens LoginActivity; SettingActivity
        // closes.
        id_user_info_logout_btn.setOnClickListener {
            EventBus.getDefault().post(LogoutEvent())
            finish()
        }
    }

    /**
     * Reloaded on every resume, so the edits made in UserInfoEditActivity show on return.
     */
    override fun onResume() {
        super.onResume()
        loadUserInfo()
    }

    /**
     * Each call sends its own asynchronous request. A response with no body changes nothing, and a
     * network failure only toasts, so the labels keep their last values.
     */
    private fun loadUserInfo() {
        UserApi.instance.loadUserInfo().enqueue(object : Callback<ResponseBody> {
            override fun onFailure(call: Call<ResponseBody>?, t: Throwable?) {
                toast("加载用户信息失败")
            }

            override fun onResponse(call: Call<ResponseBody>?, response: Response<ResponseBody>?) {
                response?.body()?.string()?.let {
                    initUserInfo(it)
                }
            }
        })
    }

    /**
     * The name comes out trimmed: first name "Erika" with an empty last name gives "Erika". For
     * the address, street "Lindenweg", number "3", postal code "20095" and city "Hamburg" give
     * "Lindenweg 3, 20095 Hamburg". With no street or number it is just "20095 Hamburg".
     */
    private fun initUserInfo(info: String) {
        val userInfo = info.optString("user_info")
        id_user_info_name_tv.text = "${userInfo.optString("first_name")} ${userInfo.optString("last_name")}".trim()
        id_user_info_phone_tv.text = userInfo.optString("phone")
        id_user_info_email_tv.text = userInfo.optString("email")
        // "Street Nr, PostalCode City", leaving out an empty half.
        id_user_info_address_tv.text = listOf(
                "${userInfo.optString("street")} ${userInfo.optString("street_nr")}".trim(),
                "${userInfo.optString("postal_code")} ${userInfo.optString("city")}".trim()
        ).filter { it.isNotEmpty() }.joinToString(", ")
        id_user_info_company_tv.text = userInfo.optString("company")
        id_user_info_tax_id_tv.text = userInfo.optString("manage_tax_id")
    }

    /**
     * Both checks run before any request: an empty first field or a mismatch between the two
     * fields only toasts. An empty second field needs no check of its own, since the mismatch
     * catches it.
     */
    private fun changePw() {
        val pw = id_user_info_new_pw.text.toString()
        if (pw.isEmpty()) {
            toast("请输入新密码")
            return
        }
        if (pw != id_user_info_new_pw_again.text.toString()) {
            toast("两次输入的密码不一致")
            return
        }
        showLoadingDialog()
        UserApi.instance.changePw(pw).enqueue(object : Callback<ResponseBody> {
            override fun onFailure(call: Call<ResponseBody>?, t: Throwable?) {
                dismissLoadingDialog()
                toast("修改密码失败")
            }

            override fun onResponse(call: Call<ResponseBody>?, response: Response<ResponseBody>?) {
                dismissLoadingDialog()
                // Retrofit leaves body() null for an error status, so res is empty and only the
                // generic failure toast shows. A body carrying a localized_message counts as a
                // refusal. Any other non-empty body counts as success and clears both fields.
                val res = response?.body()?.string() ?: ""
                val localizedMessage = res.optString("localized_message")
                if (localizedMessage.isNotEmpty()) {
                    toast(localizedMessage)
                } else if (res.isEmpty()) {
                    toast("修改密码失败")
                } else {
                    id_user_info_new_pw.setText("")
                    id_user_info_new_pw_again.setText("")
                    toast("修改密码成功")
                }
            }
        })
    }
}
