/*
 * Runs the payment screen for a waybill purchase. start() packs the order fields and prices into
 * intent extras, and initData reads them back, checks them and closes the screen when any is
 * missing or not positive. Confirming the dialog opened by the pay button pays the id passed in on
 * the first attempt; later confirms create a new order through WayBillApi and then pay the id it
 * returns. payOrder picks a PayHelper method from the channel checked in payChannelAdapter, and
 * onActivityResult hands results back to PayHelper.
 */
package com.evdara.pay

import android.content.Context
import android.content.Intent
import android.support.v4.content.ContextCompat
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.Theme
import com.evdara.R
import com.evdara.api.WayBillApi
import com.evdara.base.optInt
import com.evdara.base.optString
import com.evdara.base.postOrderException
import com.evdara.base.postPayException
import com.evdara.base.toast
import com.evdara.bean.Card
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * <pre>
 *     activity : 支付回邮单
 * </pre>
 */

class PayWayBillActivity : PayBaseActivity() {

    /**
     * Starts true so that the first confirmed payment reuses the order id from the intent, which
     * initData has already checked.
     */
    var isFirst = true

    /**
     * The callback given to show runs only when the dialog's positive button is pressed.
     * Cancelling leaves isFirst and the order untouched.
     */
    override fun initView() {
        super.initView()
        findViewById<TextView>(R.id.id_recharge_pay_tv).setOnClickListener {
            show { _, _ ->

                if (isFirst) { // 第一次用已有订单支付；之后重新生成订单
                    // mPayId holds the intent's pay id at this point. payOrder overwrites it with
                    // whichever id it submits.
                    payOrder(mPayId)
                } else {
                    createOrder()
                }

                // This is cleared after the first confirm with a channel whatever the outcome, so
                // every later confirm creates a new order rather than reusing the passed-in pay id.
                isFirst = isFirst && payChannelAdapter.checkedIndex < 0
            }

        }
    }

    /**
     * These waybill fields are filled once by initData from the extras. createOrder then resends
     * them unchanged each time it builds a new order.
     */
    var countInt = 0
    var type = ""
    var first_name = ""
    var last_name = ""
    var street = ""
    var street_nr = ""
    var city = ""
    var postal_code = ""

    companion object {
        /**
         * The extra keys written here must match the ones initData reads. Prices go in as whole
         * Int values, and initData rejects zero or negative ones.
         */
        fun start(context: Context,
                  eur_price: Int,
                  rmb_price: Int,
                  pay_id: String,
                  countInt: Int,
                  type: String,
                  first_name: String,
                  last_name: String,
                  street: String,
                  street_nr: String,
                  city: String,
                  postal_code: String
        ) {
            val intent = Intent(context, PayWayBillActivity::class.java)
            intent.putExtra("eur_price", eur_price)
            intent.putExtra("rmb_price", rmb_price)
            intent.putExtra("pay_id", pay_id)
            intent.putExtra("countInt", countInt)
            intent.putExtra("type", type)
            intent.putExtra("first_name", first_name)
            intent.putExtra("last_name", last_name)
            intent.putExtra("street", street)
            intent.putExtra("street_nr", street_nr)
            intent.putExtra("city", city)
            intent.putExtra("postal_code", postal_code)
            context.startActivity(intent)
        }
    }

    /**
     * The order fields are checked before the payment extras. A missing string extra becomes "",
     * and a missing int extra becomes 0, so either one makes its check fail.
     */
    override fun initData() {
        super.initData()

        countInt = intent.getIntExtra("countInt", 0)
        type = intent.getStringExtra("type") ?: ""
        first_name = intent.getStringExtra("first_name") ?: ""
        last_name = intent.getStringExtra("last_name") ?: ""
        street = intent.getStringExtra("street") ?: ""
        street_nr = intent.getStringExtra("street_nr") ?: ""
        city = intent.getStringExtra("city") ?: ""
        postal_code = intent.getStringExtra("postal_code") ?: ""

        // For example, with no postal_code extra, postal_code is "" and checkParams returns false.
        // The screen then shows a toast, reports the error and finishes before any price is read.
        if (!checkParams()) {
            toast("订单错误，请重新下单")
            this@PayWayBillActivity.postOrderException("PayWayBillActivity::initData 订单参数错误")
            finish()
            return
        }

        mPayId = intent.getStringExtra("pay_id") ?: ""
        mEur = intent.getIntExtra("eur_price", 0)
        mRmb = intent.getIntExtra("rmb_price", 0)
        if (mPayId.isEmpty() || mEur <= 0 || mRmb <= 0) {
            toast("订单错误，请重新下单")
            this@PayWayBillActivity.postOrderException("PayWayBillActivity::initData 支付参数错误 id[$mPayId] eur[$mEur] rmb[$mRmb]")
            finish()
        }
        // Hands the euro and yuan amounts from the intent to initPrice in the base activity.
        initPrice(mEur, mRmb)
    }

    /**
     * 支付
     */
    fun pay() {

    }

    /**
     * Checks the fields again before it calls the network. The loading dialog opened here is
     * dismissed first in both callbacks, so a failure never leaves it showing.
     */
    fun createOrder() {

        if (!checkParams()) {
            toast("订单错误，请重新下单")
            this@PayWayBillActivity.postOrderException("PayWayBillActivity::createOrder::checkParams 订单参数错误")
            finish()
            return
        }
        showLoadingDialog()
        WayBillApi.instance.createWayBill(countInt, type, first_name, last_name, street, street_nr, city, postal_code)
                .enqueue(object : Callback<ResponseBody> {
                    override fun onFailure(call: Call<ResponseBody>?, t: Throwable?) {
                        dismissLoadingDialog()
                        postOrderException("PayWayBillActivity::createOrder::WayBillApi.instance.createWayBill::onFailure 生成订单失败")
                        toast("支付失败")
                    }

                    override fun onResponse(call: Call<ResponseBody>?, response: Response<ResponseBody>?) {
                        dismissLoadingDialog()
                        // A null response or a null body falls back to an empty string before the
                        // fields are parsed.
                        var str = response?.body()?.string() ?: ""
                        val id = str.optString("id")
                        val total_eur = str.optInt("total_eur")
                        val total_rmb = str.optInt("total_rmb")
                        // A new order is accepted only when it has a non-empty id and both totals
                        // are positive. The totals are used only for this check and are not passed
                        // to initPrice.
                        if (id.isNotEmpty() && total_eur > 0 && total_rmb > 0) {
                            payOrder(id)
                        } else {
                            postOrderException("PayWayBillActivity::createOrder::WayBillApi.instance.createWayBill::onResponse 生成订单失败 id[${id}] eur[${total_eur}] rmb[${total_rmb}]")
                            toast("支付失败")
                        }
                    }
                })
    }

    /**
     * All eight order values must be present, and countInt must be greater than zero. One empty
     * field rejects the whole order.
     */
    private fun checkParams(): Boolean {
        return countInt > 0
                && type.isNotEmpty()
                && first_name.isNotEmpty()
                && last_name.isNotEmpty()
                && street.isNotEmpty()
                && street_nr.isNotEmpty()
                && city.isNotEmpty()
                && postal_code.isNotEmpty()
    }

    /**
     * 提交支付
     */
    fun payOrder(pay_id: String) {
        // 检查pay_id

        if (pay_id.isEmpty()) {
            this@PayWayBillActivity.postPayException("PayWayBillActivity::createOrder::payOrder pay_id{${pay_id}] is empty")
            return
        }

        // A negative index means no channel is selected. Positions 0 to 2 are fixed channels,
        // position 3 only asks the user to pick a channel, and from 4 upward the adapter's list
        // item is looked up.
        val payIndex = payChannelAdapter.checkedIndex
        if (payIndex < 0) {
            toast("请选择支付渠道")
        } else {
            // Records the id now being paid, so mPayId follows the order most recently handed to a
            // channel.
            mPayId = pay_id
            when (payIndex) {
                0 -> PayHelper.instance.alipay(this, pay_id, "支付失败") // 支付宝
                1 -> PayHelper.instance.wechatpay(this, pay_id, "支付失败") // 微信
                2 -> PayHelper.instance.balancePay(this, pay_id, "支付成功", "支付失败", "支付成功") // 余额
                3 -> toast("请选择支付渠道")
                else // 银行卡
                -> {
                    val list = payChannelAdapter.list
                    // For example, if the list has 5 items and payIndex is 6, no payment starts
                    // and the index is reported through postPayException.
                    if (payIndex >= 0 && payIndex < list.size) {
                        val item = payChannelAdapter.list[payIndex]
                        // An in-range item that is not a Card starts no payment and shows no
                        // message.
                        if (item is Card) {
                            PayHelper.instance.sepaPay(this, pay_id, item.id, "支付成功", "支付失败", "支付成功")
                        }
                    } else {
                        this@PayWayBillActivity.postPayException("PayWayBillActivity::payOrder pay fail because payIndex error with pay_id:$pay_id payIndex:$payIndex");
                    }
                }
            }
        }
    }

    /**
     * Only the positive button calls listener. The negative button just closes the dialog.
     */
    fun show(listener: (MaterialDialog, DialogAction) -> Unit) {
        MaterialDialog.Builder(this)
                .theme(Theme.LIGHT)
                .title("注意事项")
                .content("确定购买回邮单？")
                .positiveText("确定支付")
                .negativeText("取消")
                .contentColor(ContextCompat.getColor(this, R.color.text_black))
                .positiveColor(ContextCompat.getColor(this, R.color.colorMain))
                .negativeColor(ContextCompat.getColor(this, R.color.text_gray))
                .onPositive { dialog, which -> listener(dialog, which) }
                .show()
    }

    /**
     * Calls loadCards on every resume, including the first one after the activity is created.
     */
    override fun onResume() {
        super.onResume()
        loadCards()
    }

    /**
     * Forwards every activity result to PayHelper with the same success and failure texts used by
     * the balance and SEPA paths.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        PayHelper.instance.onPingxxActivityResult(this,
                "支付成功", "支付失败", "支付成功", requestCode, resultCode, data)
    }

}
