// Stand-in for the third-party payment SDK (billing) that PayHelper hands Wechat/Alipay charges to.
// Nothing is charged here: the payment answers unpaid ("fail") unless a test sets nextResult,
// and the answer reaches the caller's onActivityResult as a real SDK's would.
package com.evdara.stub.pay

import android.app.Activity
import android.content.Intent
import android.os.Bundle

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
        val result = if (intent.getStringExtra(PaySdk.EXTRA_CHARGE).isNullOrEmpty()) "invalid" else PaySdk.nextResult
        PaySdk.nextResult = "fail"
        setResult(RESULT_OK, Intent().putExtra(PaySdk.EXTRA_PAY_RESULT, result))
        finish()
    }
}
