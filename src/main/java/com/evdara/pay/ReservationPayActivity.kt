/*
 * Takes a pickup booking and a first payment order from the launching intent, asks the user to
 * confirm, and pays through the channel checked in the inherited channel adapter. start packs ten
 * booking strings, the order id and two prices into extras, and initData reads them back, closing
 * the screen when any is missing or invalid. The first confirmation pays the received order, and
 * later ones go through createOrder, which books a new appointment and pays the order the server
 * returns. payOrder sends every payment to PayHelper, and onActivityResult hands channel results
 * back to it.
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
import com.evdara.api.ExpressApi
import com.evdara.base.optInt
import com.evdara.base.optString
import com.evdara.base.postException
import com.evdara.base.postOrderException
import com.evdara.base.postPayException
import com.evdara.base.toast
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ReservationPayActivity : PayBaseActivity() {
    override fun initView() {
        super.initView()
        findViewById<TextView>(R.id.id_recharge_pay_tv).setOnClickListener {
            // Only a confirmed dialog reaches this block. The first confirmation with a channel
            // pays the order whose id came in the intent. Every later one books a new appointment.
            show { _, _ ->
                if (isFirst) {
                    payOrder(mPayId)
                } else {
                    createOrder()
                }
                // isFirst stays true only while no channel is checked. A confirmation without a
                // channel only makes payOrder show a toast, so it does not use up the payment of
                // the received order.
                isFirst = isFirst && payChannelAdapter.checkedIndex < 0
            }
        }
    }

    override fun initData() {
        super.initData()
        // Each missing extra becomes "", which checkParams then rejects.
        time = intent.getStringExtra("time") ?: ""
        startTime = intent.getStringExtra("startTime") ?: ""
        endTime = intent.getStringExtra("endTime") ?: ""
        count = intent.getStringExtra("count") ?: ""
        streetNr = intent.getStringExtra("streetNr") ?: ""
        street = intent.getStringExtra("street") ?: ""
        city = intent.getStringExtra("city") ?: ""
        postalCode = intent.getStringExtra("postalCode") ?: ""
        phone = intent.getStringExtra("phone") ?: ""
        floor = intent.getStringExtra("floor") ?: ""

        if (!checkParams()) {
            toast("订单错误，请重新下单")
            postOrderException("ReservationPayActivity::initData 订单参数错误")
            finish()
        } else {
            mPayId = intent.getStringExtra("pay_id") ?: ""
            // getIntExtra falls back to 0, so a missing price fails the > 0 test below.
            mEur = intent.getIntExtra("eur_price",0)
            mRmb = intent.getIntExtra("rmb_price",0)

            if (mPayId.isEmpty() || mEur <= 0 || mRmb <= 0) {
                toast("订单错误，请重新下单")
                postOrderException("ReservationPayActivity::initData 支付参数错误 id[$mPayId] eur[$mEur] rmb[$mRmb]")
                finish()
            }

            initPrice(mEur, mRmb)
        }
    }

    /**
     * Booking fields, filled once in initData and reused by every createOrder call. count and
     * floor are later parsed as integers.
     */
    var time: String = ""
    var startTime: String = ""
    var endTime: String = ""
    var count: String = ""
    var streetNr: String = ""
    var street: String = ""
    var city: String = ""
    var postalCode: String = ""
    var phone: String = ""
    var floor: String = ""

    /**
     * Cleared in the click listener after the first confirmation made with a channel checked.
     */
    var isFirst = true

    /**
     * Books a fresh appointment from the stored fields and, on a valid reply, pays its new order.
     * Parameters are checked again here because this runs on every later confirmation.
     */
    fun createOrder() {

        if (!checkParams()) {
            toast("订单错误，请重新下单")
            postOrderException("ReservationPayActivity::createOrder::checkParams 订单参数错误")
            finish()
        } else {
            showLoadingDialog()

            // The address line joins number and street with one space: streetNr "12" and street
            // "Hauptstr." give "12 Hauptstr.". "BW" and "DE" are always sent as fixed values.
            ExpressApi.instance.appointment(
                    time,
                    startTime,
                    endTime,
                    Integer.parseInt(count),
                    "$streetNr $street",
                    city,
                    "BW",
                    postalCode,
                    "DE",
                    phone,
                    Integer.parseInt(floor)).enqueue(object: Callback<ResponseBody> {
                override fun onFailure(call: Call<ResponseBody>?, t: Throwable?) {
                    dismissLoadingDialog()
                    postOrderException("ReservationPayActivity::createOrder::ExpressApi.instance.appointment::onFailure 生成订单失败")
                    toast("支付失败")
                }

                override fun onResponse(call: Call<ResponseBody>?, response: Response<ResponseBody>?) {
                    dismissLoadingDialog()

                    // A missing response or body becomes "", so no field is found and the code
                    // reaches the validity check below.
                    val str = response?.body()?.string() ?:""
                    //存在 localized_message 字段即为生成订单失败，直接提示此错误
                    val localized_message = str.optString("localized_message")
                    if (localized_message.length > 0) {
                        toast(localized_message)
                        postOrderException("ReservationPayActivity::createOrder::ExpressApi.instance.appointment::onResponse localized_message[$localized_message]")
                    } else {
                        // The same rule as initData: a non-empty pay_id and both prices above
                        // zero. Otherwise nothing is paid.
                        val eur_price = str.optInt("eur_price")
                        val rmb_price = str.optInt("rmb_price")
                        val pay_id = str.optString("pay_id")

                        if (pay_id.isEmpty() || eur_price <= 0 || rmb_price <= 0) {
                            postOrderException("ReservationPayActivity::createOrder::ExpressApi.instance.appointment::onResponse 生成订单失败 id[$pay_id] eur[$eur_price] rmb[$rmb_price]")
                        toast("支付失败")
                        } else {
                            payOrder(pay_id)
                        }
                    }
                }
            })
        }
    }

    /**
     * An empty id is only reported. A missing channel only shows a toast.
     */
    fun payOrder(pay_id: String) {
        if (pay_id.isEmpty()) {
            postPayException("ReservationPayActivity::createOrder::payOrder pay_id{$pay_id] is empty")
        } else {
            val payIndex = payChannelAdapter.checkedIndex
            if (payIndex < 0) {
                toast("请选择渠道")
            } else {
                // Kept in mPayId, the field the first-confirmation path pays.
                mPayId = pay_id
                // The channel list position decides the method: 0 alipay, 1 WeChat, 2 balance. Any
                // other index is reported and nothing is paid.
                when (payIndex) {
                    0 -> alipayPay(pay_id)
                    1 -> wechatPay(pay_id)
                    2 -> balancePay(pay_id)
                    else -> postException("ReservationPayActivity pay fail with pay_id:$pay_id pay_index:$payIndex")
                }
            }
        }
    }

    /**
     * Tests only that each of the ten fields is non-empty, not that count or floor are numeric.
     */
    private fun checkParams(): Boolean {
        return (time.isNotEmpty() &&
                startTime.isNotEmpty() &&
                endTime.isNotEmpty() &&
                count.isNotEmpty() &&
                streetNr.isNotEmpty() &&
                street.isNotEmpty() &&
                city.isNotEmpty() &&
                postalCode.isNotEmpty() &&
                phone.isNotEmpty() &&
                floor.isNotEmpty())
    }


    /**
     * Builds a light-themed notice about pickup conditions. Only the positive button calls
     * listener, and the negative button has no callback.
     */
    fun show(listener: (MaterialDialog, DialogAction) -> Unit) {

        MaterialDialog.Builder(this)
                .theme(Theme.LIGHT)
                .title("注意事项")
                .content("请确保取件地址的门铃上，显示有app账户里填写的姓名或者公司名，否则UPS快递员无法按门门铃，导致取件失败。取件时间间隔最小为2个小时，偏远地址建议预留更长的取件时间。")
                .positiveText("确定支付")
                .negativeText("取消")
                .contentColor(ContextCompat.getColor(this, R.color.text_black))
                .positiveColor(ContextCompat.getColor(this, R.color.colorMain))
                .negativeColor(ContextCompat.getColor(this, R.color.text_gray))
                .onPositive{ dialog, action -> listener(dialog, action) }
                .show()
    }

    /**
     * Every result is forwarded with this screen's success and failure texts, whatever the
     * requestCode.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        PayHelper.instance.onPingxxActivityResult(this, "预约成功！请在预约时间段内留意UPS。", "支付失败", "支付成功", requestCode, resultCode, data)
    }

    /**
     * WeChat and Alipay get only a failure text here, and their success texts go to PayHelper
     * through onActivityResult.
     */
    private fun wechatPay(pay_id: String) = PayHelper.instance.wechatpay(this, pay_id, "支付失败")

    private fun alipayPay(pay_id: String) = PayHelper.instance.alipay(this, pay_id, "支付失败")

    /**
     * Balance payment takes all three texts directly and does not go through onActivityResult.
     */
    private fun balancePay(pay_id: String) = PayHelper.instance.balancePay(this, pay_id, "预约成功！请在预约时间段内留意UPS。", "支付失败", "支付成功")

    companion object {
        // Extra keys must match the ones initData reads. Prices go in as Int extras and all other
        // values as strings.
        fun start(context: Context, eur_price: Int, rmb_price: Int,pay_id: String,
                   time: String,
                   startTime: String,
                   endTime: String,
                   count: String,
                   streetNr: String,
                   street: String,
                   city: String,
                   postalCode: String,
                   phone: String,
                   floor: String
        ) {
            val intent = Intent(context, ReservationPayActivity::class.java)
            intent.putExtra("eur_price", eur_price)
            intent.putExtra("rmb_price", rmb_price)
            intent.putExtra("pay_id", pay_id)

            intent.putExtra("time", time)
            intent.putExtra("startTime", startTime)
            intent.putExtra("endTime", endTime)
            intent.putExtra("count", count)
            intent.putExtra("streetNr", streetNr)
            intent.putExtra("street", street)
            intent.putExtra("city", city)
            intent.putExtra("postalCode", postalCode)
            intent.putExtra("phone", phone)
            intent.putExtra("floor", floor)
            context.startActivity(intent)
        }
    }
}
