// Stand-in for the third-party payment SDK (billing) that PayHelper hands Wechat/Alipay charges to.
// Nothing is charged here: the payment answers unpaid ("fail") unless a test sets nextResult,
// and the answer reaches the caller's onActivityResult as a real SDK's would. A "success" is first
// told to the backend at api.host (POST /pay/notify/ with the charge), as the payment service's
// notice would be.
package com.evdara.stub.pay

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.evdara.api.VoltooApi
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

object PaySdk {
    const val REQUEST_CODE_PAYMENT = 0x5d1
    const val EXTRA_CHARGE = "charge"
    const val EXTRA_PAY_RESULT = "pay_result"

    /** The answer of the next payment, then back to "fail"; only tests set "success". */
    @JvmStatic
    var nextResult = "fail"

    fun createPayment(activity: Activity, charge: String) {
        val intent = Intent(activity, PaySdkActivity::class.java)
        intent.putExtra(EXTRA_CHARGE, charge)
        activity.startActivityForResult(intent, REQUEST_CODE_PAYMENT)
    }
}

class PaySdkActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A charge without content cannot be paid.
        val charge = intent.getStringExtra(PaySdk.EXTRA_CHARGE)
        val result = if (charge.isNullOrEmpty()) "invalid" else PaySdk.nextResult
        PaySdk.nextResult = "fail"
        Thread {
            if (result == "success") runCatching { notifyBackend(charge!!) }.onFailure { it.printStackTrace() }
            runOnUiThread {
                setResult(RESULT_OK, Intent().putExtra(PaySdk.EXTRA_PAY_RESULT, result))
                finish()
            }
        }.start()
    }

    private fun notifyBackend(charge: String) {
        val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), charge)
        OkHttpClient().newCall(Request.Builder().url(VoltooApi.instance.host + "/pay/notify/").post(body).build()).execute().close()
    }
}
