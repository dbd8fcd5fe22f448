/*
 * Collects a bank card's IBAN and BIC and registers the card through PayApi.createCard. An
 * 8-character BIC is padded with "XXX" to 11 characters in two places: when its field loses focus
 * and again on submit. Submitting starts from the nav bar's right button. A loading dialog is
 * shown before the request and dismissed in both callbacks. The JSON reply either carries a
 * localized_message, which is shown as is, or a card object whose non-empty id means success and
 * closes the screen.
 */
package com.evdara

import android.graphics.Color
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.text.TextUtils

import com.gyf.barlibrary.ImmersionBar
import com.evdara.api.PayApi
import com.evdara.base.CommonActivity
import com.evdara.base.toast

import kotlinx.android.synthetic.main.activity_card_desc.*

import okhttp3.ResponseBody

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CardDescActivity : CommonActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_card_desc)

        initNav()

        // An 8-character BIC is padded with "XXX" when the field loses focus
        id_card_bic_et.setOnFocusChangeListener { _, hasFocus ->
            if(!hasFocus){
                val bic = id_card_bic_et.text.toString()
                // Valid lengths do nothing here, so the toast is shown only for other lengths,
                // including an empty field.
                if(bic.length == 8 || bic.length == 11){

                }else{
                    toast("亲输入8位或11位的BIC")
                }

                if(bic.length == 8){
                    // For example, "ABCDEFGH" becomes "ABCDEFGHXXX". An 11-character value is left
                    // unchanged.
                    id_card_bic_et.setText(String.format("%sXXX", bic))
                }
            }
        }
    }

    private fun initNav() {
        // Uses nav_bar as the title bar under a status bar drawn at 0.2 alpha.
        ImmersionBar.with(this)
            .titleBar(nav_bar)
            .statusBarAlpha(0.2f)
            .init()

        nav_bar.setTitle("银行卡信息")
        nav_bar.setBaseBackgroundColor(Color.WHITE)
        nav_bar.setTitleColor(ContextCompat.getColor(this, R.color.text_black))
        nav_bar.setLeftInfo("银行卡")
        nav_bar.setLeftIcon(ContextCompat.getDrawable(this, R.drawable.arrow_left_main))
        nav_bar.setLeftOnClickListener {
            finish()
        }
        nav_bar.setLeftTextColor(ContextCompat.getColor(this, R.color.colorMain))

        nav_bar.setRightText("完成")
        nav_bar.setRightOnClickListener {
            createCard()
        }
        nav_bar.setRightTextColor(ContextCompat.getColor(this, R.color.colorMain))
    }

    private fun createCard() {
        var bic = id_card_bic_et.text.toString()
        // The field may still hold focus, so an 8-character BIC is padded here as well.
        if (bic.length == 8) bic = String.format("%sXXX", bic)
        val iban = id_card_iban_et.text.toString()

        // Checked before the length test, so an empty BIC gets the incomplete-information message
        // rather than the BIC one.
        if(TextUtils.isEmpty(bic) || TextUtils.isEmpty(iban)){
            toast("请填写完整信息")
        }else{
            // Only 11 characters pass; an 8-character BIC has been padded to 11 above.
            if (bic.length != 11) {
                toast("亲输入8位或11位的BIC")
                return
            }

            showLoadingDialog()
            PayApi.instance.createCard(iban, bic).enqueue(object : Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>?, response: Response<ResponseBody>?) {
                    dismissLoadingDialog()
                    // A missing response or body yields "", which JSONObject rejects, so the catch
                    // below shows the failure toast.
                    val res = response?.body()?.string() ?: ""
                    try {
                        val obj = JSONObject(res)
                        val localized_message = obj.optString("localized_message")
                        when {
                            // A server-supplied message takes priority and leaves the screen open.
                            !TextUtils.isEmpty(localized_message) -> toast(localized_message)
                            else -> {
                                // If "card" is absent this is null and the next call throws, which
                                // also ends in the catch's failure toast.
                                val card = obj.optJSONObject("card")
                                val cardId = card.optString("id")
                                when {
                                    !TextUtils.isEmpty(cardId) -> {
                                        toast("添加成功")
                                        finish()
                                    }
                                    else -> toast("添加失败")
                                }
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        toast("添加失败")
                    }
                }

                // Network or request errors land here and leave the entered values in place for
                // another attempt.
                override fun onFailure(call: Call<ResponseBody>?, t: Throwable?) {
                    dismissLoadingDialog()
                    toast("添加失败")
                }
            })
        }
    }

}
