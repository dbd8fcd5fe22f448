/*
 * Collects a sender address and a number of return waybills, creates an order through WayBillApi,
 * and passes the returned order id and totals to PayWayBillActivity for payment. The address
 * fields are prefilled from UserApi's user info when the screen opens. The carrier code is kept in
 * type and switched by a two-option bar, while the count field drives a local price label. The
 * activity registers with EventBus in onCreate and unregisters in onDestroy, so during that span a
 * PaySuccessEvent delivered on the main thread shows a success dialog.
 */
package com.evdara

import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.text.Editable
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.Theme
import com.evdara.api.UserApi
import com.evdara.api.WayBillApi
import com.evdara.base.BaseActivity
import com.evdara.base.TextWatcherWarp
import com.evdara.base.emptyCheck
import com.evdara.base.optInt
import com.evdara.base.optString
import com.evdara.base.startActivity
import com.evdara.base.toast
import com.evdara.event.PaySuccessEvent
import com.evdara.pay.PayWayBillActivity
import com.evdara.weight.CurrencyBar
import kotlinx.android.synthetic.main.activity_way_bill.*
import okhttp3.ResponseBody
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class WayBillActivity : BaseActivity() {
    /**
     * Carrier code sent with the order; it is "dhl" until the bar's callbacks change it.
     */
    var type = "dhl"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_way_bill)
        EventBus.getDefault().register(this)
        initNav()
        loadUserInfo()
        init()
        id_way_bill_pay.setOnClickListener {
            createWayBill()
        }
    }

    private fun init() {
        id_way_bill_type_bar.setText("DHL", "UPS")
        id_way_bill_type_bar.listener = object : CurrencyBar.CurrencyBarListener {
            override fun onRmbClick() {
                // The bar's callbacks carry currency names but are used here to choose the carrier
                // code.
                type = "ups"
            }

            override fun onEurClick() {
                type = "dhl"
            }

        }
        id_way_bill_count_et.addTextChangedListener(object : TextWatcherWarp() {
            override fun afterTextChanged(s: Editable?) {
                var count = s?.toString() ?: ""
                // Empty or non-numeric input counts as 0; for example "3" gives 3 * 5 = 15 in the
                // label. The label is only an estimate, since the amounts charged come from the
                // server's order response.
                id_way_bill_price_tv.text = String.format("总价 %d 欧元", (count.toIntOrNull()
                        ?: 0) * 5)
            }
        })
    }

    private fun createWayBill() {
        var first_name = id_way_bill_first_name_et.text.toString()
        var last_name = id_way_bill_last_name_et.text.toString()
        var street = id_way_bill_street_et.text.toString()
        var street_nr = id_way_bill_street_nr_et.text.toString()
        var city = id_way_bill_city_et.text.toString()
        var postal_code = id_way_bill_postal_code_et.text.toString()
        var count = id_way_bill_count_et.text.toString()
        // Any input that does not parse, including an empty field or a number too large for Int,
        // becomes 0, which dataCheck then rejects as a missing count.
        var countInt = try {
            count.toInt()
        } catch (e: Exception) {
            0
        }
        // dataCheck returns true when it has found a problem and already shown its toast; city is
        // not checked, so it may be sent empty.
        if (dataCheck(first_name, last_name, street, street_nr, postal_code, countInt)) {
            return
        }
        showLoadingDialog()
        WayBillApi.instance.createWayBill(countInt, type, first_name, last_name, street, street_nr, city, postal_code).enqueue(object : Callback<ResponseBody> {
            override fun onFailure(call: Call<ResponseBody>?, t: Throwable?) {
                dismissLoadingDialog()
                toast("购买回邮单失败")
            }

            override fun onResponse(call: Call<ResponseBody>?, response: Response<ResponseBody>?) {
                dismissLoadingDialog()
                var orderInfo = response?.body()?.string() ?: ""
                var id = orderInfo.optString("id")
                var total_eur = orderInfo.optInt("total_eur")
                var total_rmb = orderInfo.optInt("total_rmb")
                // The order is accepted only when the id is non-empty and both totals are above
                // zero; an error response has no body, so it ends in the failure toast.
                if (id.isNotEmpty() && total_eur > 0 && total_rmb > 0) {
                    // The values entered on this screen and the chosen type travel with the order
                    // to the payment screen.
                    PayWayBillActivity.start(this@WayBillActivity, total_eur, total_rmb, id, countInt, type, first_name, last_name, street, street_nr, city, postal_code)
                } else {
                    toast("下单失败，请重试")
                }
            }
        })
    }

    private fun dataCheck(first_name: String, last_name: String, street: String, street_nr: String, postal_code: String, countInt: Int): Boolean {
        // The checks run in this order and stop at the first failure, so only one field is named
        // per tap.
        return when {
            emptyCheck(first_name) -> {
                toast("请填写发件人名")
                true
            }
            emptyCheck(last_name) -> {
                toast("请填写发件人姓")
                true
            }
            emptyCheck(street) -> {
                toast("请填写街道名")
                true
            }
            emptyCheck(street_nr) -> {
                toast("请填写街道号")
                true
            }
            emptyCheck(postal_code) -> {
                toast("请填写邮编")
                true
            }
            type.isEmpty() -> {
                toast("请选择境内物流")
                true
            }
            countInt == 0 -> {
                toast("请输入回邮单数量")
                true
            }
            else -> {
                false
            }
        }
    }

    private fun initNav() {
        nav_bar.setTitle("购买回邮单")
        nav_bar.setLeftOnClickListener {
            finish()
        }
        nav_bar.setRightText("购买历史")
        nav_bar.setRightOnClickListener {
            startActivity(this, WayBillHistoryActivity::class.java)
        }
    }

    private fun loadUserInfo() {
        UserApi.instance.loadUserInfo().enqueue(object : Callback<ResponseBody> {
            // A failed load is ignored, and the address fields stay empty for the user to fill in.
            override fun onFailure(call: Call<ResponseBody>?, t: Throwable?) {

            }

            override fun onResponse(call: Call<ResponseBody>?, response: Response<ResponseBody>?) {
                // A missing body still reaches initUserInfo, as an empty string.
                var userInfo = response?.body()?.string() ?: ""
                initUserInfo(userInfo)
            }

        })
    }

    /**
     * Only the six address fields are prefilled; phone and email from the profile are not used
     * here.
     */
    private fun initUserInfo(user_info: String) {
        var userInfo = user_info.optString("user_info")
        id_way_bill_first_name_et.setText(userInfo.optString("first_name"))
        id_way_bill_last_name_et.setText(userInfo.optString("last_name"))
        id_way_bill_street_et.setText(userInfo.optString("street"))
        id_way_bill_street_nr_et.setText(userInfo.optString("street_nr"))
        id_way_bill_city_et.setText(userInfo.optString("city"))
        id_way_bill_postal_code_et.setText(userInfo.optString("postal_code"))
    }

    /**
     * Delivered only while the activity is registered, and the event's contents are not read.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: PaySuccessEvent) {
        MaterialDialog.Builder(this)
                .theme(Theme.LIGHT)
                .content("回邮单购买成功！请稍后在购买历史中查看")
                .positiveText("确定")
                .contentColor(ContextCompat.getColor(this, R.color.text_black))
                .positiveColor(ContextCompat.getColor(this, R.color.colorMain))
                .negativeColor(ContextCompat.getColor(this, R.color.text_gray))
                .show()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregistering here stops the bus from holding a reference to a finished activity.
        EventBus.getDefault().unregister(this)
    }
}
