/*
 * Presents the final confirmation of a new shipment and submits it. onCreate reads the estimate
 * JSON, the channel and the order type from the intent and syncs the channel into the shared
 * OrderCreateManager singleton. It then fills the receiver, goods, weight, channel and fee labels
 * and wires the SMS switch and reference fields straight into the manager. createOrder builds a
 * JSON body from the manager plus this screen's channel and posts it. On success it clears the
 * manager, posts a CreateOrderEvent, opens the order list and closes this screen; EventBus
 * registration lasts from onCreate to onDestroy.
 */
package com.evdara.ordercreate

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import com.evdara.OrderManagerActivity
import com.evdara.R
import com.evdara.api.OrderApi
import com.evdara.base.BaseActivity
import com.evdara.base.OrderCreateManager
import com.evdara.base.TextWatcherWarp
import com.evdara.base.optArrayString
import com.evdara.base.optDouble
import com.evdara.base.optInt
import com.evdara.base.optString
import com.evdara.base.toDividedBy100
import com.evdara.base.toTheString
import com.evdara.base.toast
import com.evdara.event.CreateOrderEvent
import com.evdara.event.SaveOrderDraftEvent
import kotlinx.android.synthetic.main.activity_order_create_desc.*
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.ResponseBody
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.HashMap

/**
 * The last order-creation step: shows the estimated order for its channel, takes the SMS notice
 * and the two references into OrderCreateManager, and creates the order.
 */
class OrderCreateDescActivity : BaseActivity() {

    /**
     * The estimate's order JSON as text: every item list, weight and amount shown comes from it,
     * and createOrder reuses its insurance_fee.
     */
    var order = ""
    var channel = ""
    var mOrderCreateType = OrderCreateType.NORMAL

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_create_desc)
        // Unregistered in onDestroy; saving a draft closes this screen like the other steps.
        EventBus.getDefault().register(this)
        order = intent.getStringExtra("order") ?: ""
        // start() always puts this extra, and the cast has nothing to fall back on without it.
        mOrderCreateType = intent.getSerializableExtra(OrderCreateCommon.ARG_ORDER_CREATE_TYPE) as OrderCreateType
        // The channel of the last estimate; a restored draft's channel when that is empty.
        channel = (intent.getStringExtra("channel") ?: "").ifEmpty { OrderCreateManager.instance.channel }
        // Written back so the manager, and any draft it saves, carries the channel this screen
        // shows.
        OrderCreateManager.instance.channel = channel
        initNav()
        initOrderInfo()
        initInput()
        id_ocd_submit.setOnClickListener {
            createOrder()
        }
    }

    private fun initNav() {
        nav_bar.setTitle("确认订单")
        nav_bar.setLeftOnClickListener {
            finish()
        }
        nav_bar.setRightText("保存草稿")
        nav_bar.setRightOnClickListener {
            OrderCreateManager.instance.save()
        }
    }

    /**
     * Amounts are in hundredths and shown in the currency chosen on the previous step. The
     * channel's tax and total fields are prefixed "personal", "cross" or "hongkong".
     */
    private fun initOrderInfo() {
        val receiver = OrderCreateManager.instance.receiverInfo
        id_ocd_receiver_name.text = receiver.optString("name")
        id_ocd_receiver_phone.text = receiver.optString("phone")
        // Parts are joined with no separator, so province, city, district and street address run
        // together as one string.
        id_ocd_receiver_address.text = receiver.optString("province") + receiver.optString("city") +
                receiver.optString("district") + receiver.optString("address")

        val items = when (mOrderCreateType) {
            OrderCreateType.LUXURY -> order.optArrayString("e_express_items")
            else -> order.optArrayString("items")
        }
        // One line per item, e.g. item_name "Shoes" with amount 2 gives "Shoes x 2".
        id_ocd_goods.text = items.joinToString("\n") { "${it.optString("item_name")} x ${it.optInt("amount")}" }

        val weight = order.optDouble("weight")
        // A NaN weight shows the pending text in place of kilograms.
        id_ocd_weight.text = if (weight.isNaN()) "待计算" else "${weight.toTheString()} kg"
        id_ocd_channel.text = channelText(channel)

        val currency = OrderCreateManager.instance.currency
        // Any currency other than "rmb" gets the euro sign, while the raw currency string still
        // forms the keys below.
        val sign = if (currency == "rmb") "￥" else "€"
        // Only cross_border is shortened for the keys. With currency rmb, channel cross_border
        // reads cross_tax_rmb and cross_total_lower_rmb, and channel personal reads
        // personal_tax_rmb and personal_total_lower_rmb. The express fee and insurance keys do not
        // depend on the channel.
        val prefix = if (channel == "cross_border") "cross" else channel
        id_ocd_express_fee.text = "$sign ${order.optInt("express_lower_$currency").toDividedBy100()}"
        id_ocd_tax.text = "$sign ${order.optInt("${prefix}_tax_$currency").toDividedBy100()}"
        id_ocd_insurance_fee.text = "$sign ${order.optInt("insurance_$currency").toDividedBy100()}"
        id_ocd_total.text = "$sign ${order.optInt("${prefix}_total_lower_$currency").toDividedBy100()}"
    }

    /**
     * Starts from what the manager holds (a restored draft or an edited order) and writes every
     * change straight back, so a saved draft keeps it.
     */
    private fun initInput() {
        // The fields are filled before the listeners are attached, so filling them writes nothing
        // back into the manager.
        id_ocd_sms.setChecked(OrderCreateManager.instance.isSms)
        id_ocd_ref1.setText(OrderCreateManager.instance.ref1)
        id_ocd_ref2.setText(OrderCreateManager.instance.ref2)
        id_ocd_sms.setOnCheckedChangeListener { _, isChecked ->
            OrderCreateManager.instance.isSms = isChecked
        }
        // afterTextChanged runs on every edit, which keeps ref1 in step with the field; clearing
        // the field stores an empty string.
        id_ocd_ref1.addTextChangedListener(object : TextWatcherWarp() {
            override fun afterTextChanged(s: Editable?) {
                OrderCreateManager.instance.ref1 = s?.toString() ?: ""
            }
        })
        id_ocd_ref2.addTextChangedListener(object : TextWatcherWarp() {
            override fun afterTextChanged(s: Editable?) {
                OrderCreateManager.instance.ref2 = s?.toString() ?: ""
            }
        })
    }

    /**
     * The body is the estimate's (OrderCreateInfoActivity) plus the channel, the SMS notice and
     * the references; weight is the charged one and actual_weight the weighed one.
     */
    private fun createOrder() {
        val manager = OrderCreateManager.instance
        // JSONObject's map constructor turns this map into the body, so each put is one top-level
        // JSON field.
        val args: MutableMap<String, Any> = HashMap<String, Any>()
        args.put("weight", manager.getTheWeight())
        args.put("actual_weight", manager.weight)
        args.put("insurance", manager.insurance)
        // insurance_fee is kept in hundredths; none entered takes the one of the estimate shown
        // here, so the order costs what the user confirmed.
        if (manager.insurance_fee > 0) {
            args.put("insurance_fee", manager.insurance_fee)
        } else {
            args.put("insurance_fee", order.optInt("insurance_fee"))
        }
        args.put("receiver_id", manager.receiverId())
        args.put("currency", manager.currency)
        // Only one of the two item lists carries data, and the other is sent as an empty string,
        // so both keys are always present.
        when (mOrderCreateType) {
            OrderCreateType.NORMAL -> {
                args.put("items", manager.items())
                args.put("e_express_items", "")
            }
            OrderCreateType.LUXURY -> {
                args.put("items", "")
                args.put("e_express_items", manager.eitems())
            }
        }
        args.put("channel", channel)
        args.put("is_sms", manager.isSms)
        args.put("ref1", manager.ref1)
        args.put("ref2", manager.ref2)

        val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), JSONObject(args).toString())
        showLoadingDialog()
        OrderApi.instance.createOrder(body).enqueue(object : Callback<ResponseBody> {
            override fun onFailure(call: Call<ResponseBody>?, t: Throwable?) {
                dismissLoadingDialog()
                toast("下单失败")
            }

            override fun onResponse(call: Call<ResponseBody>?, response: Response<ResponseBody>?) {
                dismissLoadingDialog()
                // The error body is read when the success body is missing, so a refusal with an
                // error status still shows the server's localized_message.
                val res = response?.body()?.string() ?: response?.errorBody()?.string() ?: ""
                val localizedMessage = res.optString("localized_message")
                if (localizedMessage.isNotEmpty()) {
                    toast(localizedMessage)
                } else if (res.isEmpty()) {
                    toast("下单失败")
                } else {
                    // Cleared before leaving, so the next order starts from an empty manager
                    // rather than this order's data.
                    OrderCreateManager.instance.clear()
                    // Closes the flow's other screens.
                    EventBus.getDefault().post(CreateOrderEvent())
                    OrderManagerActivity.startToUnExpress(this@OrderCreateDescActivity)
                    finish()
                }
            }
        })
    }

    /**
     * An unknown or empty channel shows the no-channel text, while createOrder still sends the
     * channel string as given.
     */
    private fun channelText(channel: String): String {
        return when (channel) {
            "cross_border" -> "远航电商渠道"
            "personal" -> "远航行邮渠道"
            "hongkong" -> "香港邮政小包"
            else -> "无可用渠道"
        }
    }

    /**
     * Delivered on the main thread, so finish runs on the UI thread whichever thread posted the
     * event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: SaveOrderDraftEvent) {
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    companion object {
        /**
         * order is the estimate's order JSON, channel the one OrderCreateManager.orderChannel()
         * picked.
         */
        fun start(context: Context, order: String, channel: String, type: OrderCreateType) {
            val intent = Intent(context, OrderCreateDescActivity::class.java)
            intent.putExtra("order", order)
            intent.putExtra("channel", channel)
            intent.putExtra(OrderCreateCommon.ARG_ORDER_CREATE_TYPE, type)
            context.startActivity(intent)
        }
    }
}
