/*
 * Loads the signed-in user's profile from UserApi, fills ten text fields with it, and sends the
 * edited values back when the nav bar's right action is tapped. loadUserInfo runs once from
 * onCreate and passes the raw JSON body to initUserInfo, which reads the nested "user_info" object
 * field by field. saveUserInfo reads the same ten fields, stops early if a required field is empty
 * or the phone check fails, and otherwise shows a loading dialog that both network callbacks
 * dismiss. Leaving by the left nav action or the back key always goes through a confirmation
 * dialog first.
 */
package com.evdara

import android.os.Bundle
import android.support.v4.content.ContextCompat
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.Theme
import com.gyf.barlibrary.ImmersionBar
import com.evdara.api.UserApi
import com.evdara.base.CommonActivity
import com.evdara.base.checkPhone
import com.evdara.base.emptyCheck
import com.evdara.base.optString
import com.evdara.base.toast
import kotlinx.android.synthetic.main.activity_user_info_edit.*
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UserInfoEditActivity : CommonActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_info_edit)
        initNav()
        // The request is asynchronous, so the fields are filled only when the response arrives,
        // and anything typed before then is overwritten.
        loadUserInfo()
    }

    private fun saveUserInfo() {
        var first_name = id_user_info_first_name.text.toString()
        var last_name = id_user_info_last_name.text.toString()
        var phone = id_user_info_phone.text.toString()
        var email = id_user_info_email.text.toString()
        var street = id_user_info_street.text.toString()
        var street_nr = id_user_info_street_nr.text.toString()
        var city = id_user_info_city.text.toString()
        var postal_code = id_user_info_postal_code.text.toString()
        var manage_tax_id = id_user_info_manage_tax_id.text.toString()
        var company = id_user_info_company.text.toString()
        // Only eight fields are required; manage_tax_id and company may be sent empty.
        if (emptyCheck(first_name, last_name, phone, email, street, street_nr, city, postal_code)) {
            toast("基本信息不能留空")
            return
        }
        // The phone format is checked only after every required field is non-empty, so one toast
        // names a single problem at a time.
        if (!checkPhone(phone)) {
            toast("手机格式错误")
            return
        }
        showLoadingDialog()
        UserApi.instance.updateUserInfo(first_name, last_name, phone, email, street, street_nr, city, postal_code, manage_tax_id, company).enqueue(object : Callback<ResponseBody> {
            override fun onFailure(call: Call<ResponseBody>?, t: Throwable?) {
                dismissLoadingDialog()
                toast("更新失败")
            }

            // A localized_message or an error status keeps the screen open; otherwise the update
            // is shown as a success and the screen closes.
            override fun onResponse(call: Call<ResponseBody>?, response: Response<ResponseBody>?) {
                dismissLoadingDialog()
                // The success body is read if present, otherwise the error body, otherwise an
                // empty string; a rejected request such as a 400 whose error body carries
                // localized_message still shows the server's text.
                val res = response?.body()?.string() ?: response?.errorBody()?.string() ?: ""
                val localizedMessage = res.optString("localized_message")
                if (localizedMessage.isNotEmpty() || response?.isSuccessful != true) {
                    toast(localizedMessage.ifEmpty { "更新失败" })
                    return
                }
                toast("更新成功")
                finish()
            }
        })

    }

    private fun loadUserInfo() {
        UserApi.instance.loadUserInfo().enqueue(object : Callback<ResponseBody> {
            override fun onFailure(call: Call<ResponseBody>?, t: Throwable?) {
                toast("加载用户信息失败")
            }

            override fun onResponse(call: Call<ResponseBody>?, response: Response<ResponseBody>?) {
                // Retrofit gives a body only for successful responses, so on an error status the
                // fields stay as they are and no message appears.
                response?.body()?.string()?.let {
                    initUserInfo(it)
                }
            }
        })
    }

    private fun initUserInfo(info: String) {
        // The nested user_info object is taken out as a string and parsed again for each field
        // below.
        val userInfo = info.optString("user_info")

        val first_name = userInfo.optString("first_name")
        val last_name = userInfo.optString("last_name")
        val phone = userInfo.optString("phone")
        val email = userInfo.optString("email")
        val street = userInfo.optString("street")
        val street_nr = userInfo.optString("street_nr")
        val city = userInfo.optString("city")
        val postal_code = userInfo.optString("postal_code")
        val manage_tax_id = userInfo.optString("manage_tax_id")
        val company = userInfo.optString("company")

        id_user_info_first_name.setText(first_name)
        id_user_info_last_name.setText(last_name)
        id_user_info_phone.setText(phone)
        id_user_info_email.setText(email)
        id_user_info_street.setText(street)
        id_user_info_street_nr.setText(street_nr)
        id_user_info_city.setText(city)
        id_user_info_postal_code.setText(postal_code)
        id_user_info_manage_tax_id.setText(manage_tax_id)
        id_user_info_company.setText(company)
    }

    private fun initNav() {
        ImmersionBar.with(this)
                .statusBarAlpha(0.9f)
                .init()
        nav_bar.setTitle("编辑信息")
        nav_bar.setLeftInfo("取消")
        nav_bar.setLeftIconGone()
        nav_bar.setLeftOnClickListener {
            showFinish()
        }
        nav_bar.setRightText("完成")
        nav_bar.setRightOnClickListener {
            saveUserInfo()
        }
    }

    /**
     * The back key is routed through the same confirmation as the Cancel action, so it never
     * discards edits silently.
     */
    override fun onBackPressed() {
        showFinish()
    }

    private fun showFinish() {
        MaterialDialog.Builder(this)
                .theme(Theme.LIGHT)
                .content("确定返回吗？您的修改将不会保存")
                .positiveText("确定返回")
                .negativeText("取消")
                .contentColor(ContextCompat.getColor(this, R.color.text_black))
                .positiveColor(ContextCompat.getColor(this, R.color.colorMain))
                .negativeColor(ContextCompat.getColor(this, R.color.text_gray))
                .onPositive { _: MaterialDialog, _: DialogAction ->
                    finish()
                }
                .show()
    }

}
