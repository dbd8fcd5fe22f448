/*
 * Pays a charge id over one of four routes and reports the outcome with toasts and
 * PaySuccessActivity. The server-settled routes call PayApi directly and end in payCallback. The
 * SDK routes first fetch a charge from PayApi and hand it to PaySdk from the paying activity,
 * which must pass its onActivityResult on to onPingxxActivityResult. Every request shows the
 * activity's loading dialog before it is sent and dismisses it in both callbacks.
 */
package com.evdara.pay

import android.app.Activity
import android.content.Context
import android.content.Intent

import com.evdara.api.PayApi
import com.evdara.base.CommonActivity
import com.evdara.base.dialog
import com.evdara.base.isStatusSuccess
import com.evdara.base.optString
import com.evdara.base.toast
import com.evdara.stub.pay.PaySdk

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Pays a payment order: balance and SEPA on the server, Wechat and Alipay through the payment SDK,
 * whose answer comes back through the activity's onActivityResult to onPingxxActivityResult.
 */
class PayHelper private constructor() {

    /**
     * wechatpay and alipay differ only in the channel string, "wx" or "alipay", sent with the
     * charge request.
     */
    fun wechatpay(context: CommonActivity, chargeId: String, payFailTips: String) {
        pingxx(context, "wx", chargeId, payFailTips)
    }

    fun alipay(context: CommonActivity, chargeId: String, payFailTips: String) {
        pingxx(context, "alipay", chargeId, payFailTips)
    }

    /**
     * balancePay and sepaPay are settled by the server in a single request and share payCallback;
     * sepaPay also names the card to charge.
     */
    fun balancePay(context: CommonActivity, chargeId: String, paySuccessTips: String, payFailTips: String, paySuccessContent: String) {
        context.showLoadingDialog()
        PayApi.instance.balancePay(chargeId)
                .enqueue(payCallback(context, paySuccessTips, payFailTips, paySuccessContent))
    }

    fun sepaPay(context: CommonActivity, chargeId: String, channelCardId: String, paySuccessTips: String, payFailTips: String, paySuccessContent: String) {
        context.showLoadingDialog()
        PayApi.instance.sepa(chargeId, channelCardId)
                .enqueue(payCallback(context, paySuccessTips, payFailTips, paySuccessContent))
    }

    /**
     * Results of other request codes are left to the activity. On success the paying activity
     * closes, so PaySuccessActivity's 确定 lands on the screen beneath it.
     */
    fun onPingxxActivityResult(context: Context, paySuccessTips: String, payFailTips: String, paySuccessContent: String,
                               requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != PaySdk.REQUEST_CODE_PAYMENT)
            return
        // Success needs both RESULT_OK and the SDK's result extra equal to "success"; a cancel, a
        // missing intent or any other result shows the failure text.
        if (resultCode == Activity.RESULT_OK && data?.getStringExtra(PaySdk.EXTRA_PAY_RESULT) == "success") {
            toast(paySuccessTips)
            PaySuccessActivity.start(context, paySuccessContent)
            (context as? Activity)?.finish()
        } else {
            toast(payFailTips)
        }
    }

    /**
     * Asks before leaving a payment screen: only the positive button finishes the activity, and
     * the negative one leaves it open.
     */
    fun showFinish(activity: Activity) {
        dialog(activity)
                .content("确定要放弃支付吗？")
                .positiveText("确定")
                .negativeText("取消")
                .onPositive { _, _ -> activity.finish() }
                .show()
    }

    /**
     * The server answers with the charge, which the SDK needs the activity to pay.
     */
    private fun pingxx(context: CommonActivity, channel: String, chargeId: String, payFailTips: String) {
        context.showLoadingDialog()
        PayApi.instance.pingxx(channel, chargeId).enqueue(object : Callback<ResponseBody> {
            override fun onFailure(call: Call<ResponseBody>?, t: Throwable?) {
                context.dismissLoadingDialog()
                toast(payFailTips)
            }

            override fun onResponse(call: Call<ResponseBody>?, response: Response<ResponseBody>?) {
                context.dismissLoadingDialog()
                val charge = response?.body()?.string() ?: ""
                // An answer without an id is treated as a failed charge and PaySdk is never
                // called. This includes an error status, whose body is null.
                if (charge.optString("id").isEmpty()) {
                    toast(payFailTips)
                } else {
                    PaySdk.createPayment(context, charge)
                }
            }
        })
    }

    /**
     * Success is a "success" status, which closes the paying activity; otherwise the server's
     * localized_message is shown, or the failure text when there is none.
     */
    private fun payCallback(context: CommonActivity, paySuccessTips: String, payFailTips: String, paySuccessContent: String) =
            object : Callback<ResponseBody> {
                override fun onFailure(call: Call<ResponseBody>?, t: Throwable?) {
                    context.dismissLoadingDialog()
                    toast(payFailTips)
                }

                override fun onResponse(call: Call<ResponseBody>?, response: Response<ResponseBody>?) {
                    context.dismissLoadingDialog()
                    // The error body is the fallback, so a refused payment still shows the
                    // server's localized_message.
                    val str = response?.body()?.string() ?: response?.errorBody()?.string() ?: ""
                    if (str.isStatusSuccess()) {
                        toast(paySuccessTips)
                        PaySuccessActivity.start(context, paySuccessContent)
                        context.finish()
                    } else {
                        toast(str.optString("localized_message").ifEmpty { payFailTips })
                    }
                }
            }

    companion object {
        /**
         * One shared instance that holds no state, so every call works only with the activity and
         * texts passed to it.
         */
        val instance = PayHelper()
    }
}
