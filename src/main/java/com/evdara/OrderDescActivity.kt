/*
 * Shows one order, passed in as a JSON string, as a read-only detail screen and offers the actions
 * that fit its state: cancel, cancel-and-edit, or adding it to the newest unpaid shipment.
 * onCreate reads the launch extras, picks which action panels to show from the order's status or
 * from whether the screen was opened from a shipment, wires the buttons, then fills each section
 * through the init methods. Every init method reads the single `order` string field, which is the
 * only state they share. Prices start in euros, and the CurrencyBar callbacks redraw only the
 * channel panel and the price summary in euros or yuan, overwriting the same views. Network
 * actions use Retrofit callbacks that show a toast when a request fails and finish the screen when
 * a cancel or add succeeds.
 */
package com.evdara

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import com.evdara.api.ExpressApi
import com.evdara.api.OrderApi
import com.evdara.api.VoltooApi
import com.evdara.base.BaseActivity
import com.evdara.base.OrderCreateManager
import com.evdara.base.visibilityOf
import com.evdara.base.optArrayString
import com.evdara.base.optBool
import com.evdara.base.optDouble
import com.evdara.base.optInt
import com.evdara.base.optString
import com.evdara.base.isStatusSuccess
import com.evdara.base.toDividedBy100
import com.evdara.base.toTheString
import com.evdara.base.toast
import com.evdara.base.startActivity
import com.evdara.weight.CurrencyBar

import kotlinx.android.synthetic.main.activity_order_desc.*

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Also acts as the CurrencyBar listener, so the currency toggle calls back into this activity to
 * switch the price display.
 */
class OrderDescActivity : BaseActivity(),CurrencyBar.CurrencyBarListener {
    /**
     * Raw JSON text of the order from the "order" extra, or an empty string when the extra is
     * absent. Fields are read from it with the opt helpers each time they are needed, so nothing
     * parsed is cached.
     */
    var order = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_desc)
        // The listener is set before any section is filled, so the first currency tap redraws
        // views that already hold their euro values.
        id_currency_bar.listener = this

        // The key "form_express" must match the one written in startExpressOrderDesc. When start
        // is used, the extra is absent and this falls back to false.
        var fromExpress = intent.getBooleanExtra("form_express", false)
        order = intent.getStringExtra("order")?:""
        println(order)
        nav_bar.setTitle("订单")
        nav_bar.setLeftInfo("订单管理")
        nav_bar.setLeftOnClickListener { finish() }

        // Opened from a shipment: the title and back label change, and the back label uses the
        // shipment name when one was passed, otherwise a generic label.
        if (fromExpress) {
            val expressName = intent.getStringExtra("express_name")?:""
            nav_bar.setTitle("支付订单")
            if (expressName.length > 0) {
                nav_bar.setLeftInfo(expressName)
            }else {
                nav_bar.setLeftInfo("返回")
            }
        }

        // Both widgets only display order data here; initInsuranceInfo sets the insurance check
        // state, and taps must not change it.
        id_order_receiver_sms.setClickable(false)
        id_order_insurance.setClickable(false)

        val status = order.optString("status")
        // Only orders opened from the order list get action panels, chosen by status. "unreviewed"
        // shows the unreviewed panel, "unpaid" shows the agreement and dispatch panels, and any
        // other status shows neither. Orders opened from a shipment skip the status check and show
        // only the logistics entry.
        if (!fromExpress) {
            if (status.equals("unreviewed")) {
                id_order_unreviewed_layout.visibility = View.VISIBLE
            }else if(status.equals("unpaid")) {
                id_order_agreement_layout.visibility = View.VISIBLE
                id_order_unexpress_layout.visibility = View.VISIBLE
            }
        }else {
             id_order_logistics_layout.visibility = View.VISIBLE
             id_order_logistics_layout.setOnClickListener {
                 LogisticsActivity.start(this,order.optString("order_id"))
             }
         }

        // Adding the order to a shipment is blocked until the agreement box is ticked; unchecked
        // taps only show a toast and send no request.
        id_order_express_tv.setOnClickListener {
            val isOk = id_order_agreement.isChecked
            if (!isOk) {
                toast("请先阅读并同意《示例快递服务协议》")
            }else {
                addOrderToTheLastExpress()
            }
        }
        // The unpaid panel and the unreviewed panel each have their own cancel and cancel-and-edit
        // buttons, and both sets run the same two methods.
        id_order_cancel_and_edit_tv.setOnClickListener { cancelAndEditOrder() }
        id_order_cancel_tv.setOnClickListener { cancelOrder() }
        id_order_unreviewed_ce_tv.setOnClickListener { cancelAndEditOrder() }
        id_order_unreviewed_c_tv.setOnClickListener { cancelOrder() }

        id_order_channel_info_layout.setOnClickListener { StaticActivity.start(this, VoltooApi.instance.host + "/static/insurance.html") }
        id_order_agreement_info_tv.setOnClickListener { StaticActivity.start(this, VoltooApi.instance.host +"/static/agreements.html") }
        // Each init writes a separate group of views. The euro pair (initChannelInfoEur and
        // initOrderPriceEur) runs last and sets the default currency display that onRmbClick later
        // replaces.
        initReceiverInfo()
        initGoodsInfo()
        initWeightInfo()
        initInsuranceInfo()
        initChannelInfoEur()
        initRefInfo()
        initOrderPriceEur()

    }

    /**
     * Two chained requests: first fetch the unpaid shipments, then add this order to the first one
     * in the returned "express" array. The order id is read before the first call so both steps
     * use the same value.
     */
    private fun  addOrderToTheLastExpress() {
        val orderId = order.optString("order_id")
        ExpressApi.instance.getUnPaidExpress().enqueue(object :Callback<ResponseBody>{
            override fun onFailure(call: Call<ResponseBody>?, t: Throwable?) {
                toast("获取最新发货失败")
            }

            override fun onResponse(call: Call<ResponseBody>?, response: Response<ResponseBody>?) {
                // A null response or body ends the callback silently, with no toast and no second
                // request.
                val body: String = response?.body()?.string() ?: return
                val expresses = body.optArrayString("express")
                // Only index 0 is used. For example, if the server returns three unpaid shipments,
                // the order goes to whichever comes first in that array, and an empty array shows
                // a toast instead.
                if (expresses.isNotEmpty()) {
                    addOrderToExpress(orderId,expresses[0].optString("id"))
                }else {
                    toast("无最新发货单")
                }
            }
        })
    }

    /**
     * Sends orderId and the shipment id to the server. On success it closes this screen and opens
     * the shipment manager; on a failed status or a network failure it shows the same failure
     * toast and the screen stays open.
     */
    private fun addOrderToExpress (orderId :String, id :String) {
        ExpressApi.instance.addOrderToExpress(orderId, id).enqueue(object : Callback<ResponseBody>{
            override fun onResponse(call: Call<ResponseBody>?, response: Response<ResponseBody>?) {
                val body :String = response?.body()?.string() ?: return
                if (isStatusSuccess(body)) {
                    toast("加入发货成功")
                    finish()
                    startActivity(ExpressManagerActivity::class.java)
                }else {
                    toast("加入发货失败")
                }
            }
            override fun onFailure(call: Call<ResponseBody>?, t: Throwable?) {
                toast("加入发货失败")
            }
        })
    }

    // Prefills a new order with this order's data, then cancels this one
    private fun  cancelAndEditOrder() {
        // orderInfo takes the whole order JSON, while receiverInfo takes only the nested
        // "receiver" object string.
        OrderCreateManager.instance.id = "10000"
        OrderCreateManager.instance.receiverInfo = order.optString("receiver")
        OrderCreateManager.instance.orderInfo = order
        OrderCreateManager.instance.insurance = order.optBool("insurance")
        OrderCreateManager.instance.insurance_fee = order.optInt("insurance_fee")
        OrderCreateManager.instance.ref1 = order.optString("ref1")
        OrderCreateManager.instance.ref2 = order.optString("ref2")
        // start() runs before the cancel request is sent, so the creation flow begins whether or
        // not the later cancel succeeds.
        OrderCreateManager.instance.start()
        cancelOrder()
    }

    /**
     * Cancels by the order's "order_id". The screen closes only when the server reports success; a
     * failed status or a network error shows a toast and keeps the screen open.
     */
    private fun cancelOrder() {
        var id = order.optString("order_id")
        OrderApi.instance.cancelOrder(id).enqueue(object :Callback<ResponseBody>{
            override fun onFailure(call: Call<ResponseBody>?, t: Throwable?) {
                toast("取消订单失败")
            }

            override fun onResponse(call: Call<ResponseBody>?, response: Response<ResponseBody>?) {
                val body: String = response?.body()?.string() ?: return
                if (isStatusSuccess(body)) {
                    finish()
                }else {
                    toast("取消订单失败")
                }
            }
        })
    }

    /**
     * Hong Kong orders list goods from "e_express_items" with the luxury item layout. Every other
     * channel, including an empty one, lists "items" with the standard layout.
     */
    private fun initGoodsInfo() {
        val channel = order.optString("channel")
        when (channel) {
            "hongkong" -> initHongKongGoodsInfo()
            else -> initDefaultGoodsInfo()
        }
    }

    /**
     * Rows are appended to id_order_goods_layout, so calling this more than once would add
     * duplicate rows. onCreate calls it once.
     */
    private fun initHongKongGoodsInfo() {
        val items = order.optArrayString("e_express_items")
        val layout = id_order_goods_layout
        for (item in items) {
            layout.addView(createHongKongGoodsView(item))
        }
    }

    private fun initDefaultGoodsInfo() {
        val items = order.optArrayString("items")
        val layout = id_order_goods_layout
        for (item in items) {
            layout.addView(createGoodsView(item))
        }
    }

    private fun createHongKongGoodsView(item :String) :View {
        // The row is inflated against the goods layout with attachToRoot false, so it gets that
        // parent's layout params, and the caller adds it with addView.
        val view = LayoutInflater
                .from(this)
                .inflate(R.layout.item_order_luxury_goods,id_order_goods_layout,false)
        val name = view.findViewById(R.id.item_order_luxury_goods_name) as TextView
        val count = view.findViewById(R.id.item_order_luxury_goods_count) as TextView
        val other = view.findViewById(R.id.item_order_luxury_goods_other) as TextView

        name.setText(item.optString("item_name"))
        count.setText(String.format("x %d",item.optInt("amount")))
        other.setText(String.format("种类：%s，件数限制：%d",item.optString("item_type"), item.optInt("limit")))

        return view
    }

    /**
     * Builds one standard goods row from an item JSON string. Price, tax and tax-rate texts depend
     * on the order's channel, not on the item.
     */
    private fun createGoodsView(item :String) :View {
        val view = LayoutInflater
                .from(this)
                .inflate(R.layout.item_order_goods,id_order_goods_layout,false)
        val itemTv = view.findViewById(R.id.item_order_goods_name) as TextView
        val countTv = view.findViewById(R.id.item_order_goods_count) as TextView
        val descTv = view.findViewById(R.id.item_order_goods_desc) as TextView
        val taxRateTv = view.findViewById(R.id.item_order_goods_tax_rate) as TextView
        val priceTv = view.findViewById(R.id.item_order_goods_price) as TextView
        val taxTv = view.findViewById(R.id.item_order_goods_tax) as TextView

        val statusTv = view.findViewById(R.id.item_order_goods_status) as TextView
        val reviewCommentTv = view.findViewById(R.id.item_order_goods_review_comment) as TextView

        itemTv.setText(item.optString("item_name"))
        countTv.setText(String.format("x %d",item.optInt("amount")))
        descTv.setText(String.format("%s，%s",item.optString("brand"),item.optString("standard")))

        // statusText returns an empty string for missing or unknown review statuses, and
        // visibilityOf then sets the view's visibility from that text. The review comment is
        // handled the same way.
        val statusTxt = statusText(item.optString("review_status"))
        statusTv.setText(statusTxt)
        statusTv.setVisibility(visibilityOf(statusTxt))

        val reviewCommentText = item.optString("review_comment")
        reviewCommentTv.setText(reviewCommentText)
        reviewCommentTv.setVisibility(visibilityOf(reviewCommentText))

        val channel = order.optString("channel")
        if (channel.equals("personal")) {
            priceTv.setText(String.format("￥ %s", item.optInt("personal_price").toDividedBy100()))
            taxTv.setText(String.format("￥ %s", item.optInt("personal_tax").toDividedBy100()))
            // The rate is stored as a fraction and scaled for display. For example, 0.13 becomes
            // 13 and, with the %% escape, shows as "税率 13%". A NaN rate is shown as 0.
            var taxRate = item.optDouble("personal_tax_rate")
            if (taxRate.isNaN()) {
                taxRate = 0.0
            }
            taxRateTv.setText(String.format("税率 %s%%", (taxRate * 100).toTheString()))
        } else if(channel.equals("cross_border")) {
            // Same as the personal branch but reads the cross_price, cross_tax and cross_tax_rate
            // fields.
            priceTv.setText(String.format("￥ %s", item.optInt("cross_price").toDividedBy100()))
            taxTv.setText(String.format("￥ %s", item.optInt("cross_tax").toDividedBy100()))
            var taxRate = item.optDouble("cross_tax_rate")
            if (taxRate.isNaN()) {
                taxRate = 0.0
            }
            taxRateTv.setText(String.format("税率 %s%%", (taxRate * 100).toTheString()))
        } else if (channel.equals("hongkong")) {
            // hongkong items keep the layout's default price and tax texts
        }else {
            // Any channel other than the three named ones shows zero price, tax and rate.
            priceTv.setText("￥ 0")
            taxTv.setText("￥ 0")
            taxRateTv.setText("税率 0")
        }
        return view
    }

    /**
     * Maps a review status to its display label. Empty, null-like or unrecognised values all give
     * "", and callers use that to hide the status view.
     */
    private fun statusText(status: String): String {
        return when {
            TextUtils.isEmpty(status) -> ""
            "unapproved" == status -> "审核不通过"
            "approved"  == status -> "审核通过"
            "unreviewed" == status -> "待审核"
            else -> ""
        }
    }

    /**
     * Highlights the chosen channel: "personal" selects the left panel and "cross_border" the
     * right. The chosen side shows its euro tax from the order, and the other side is greyed with
     * a placeholder. For "hongkong" the whole channel section is hidden. Any other channel leaves
     * the views as they are.
     */
    private fun initChannelInfoEur() {
        val channel = order.optString("channel")
        // Each branch sets the background and text colours of both panels, so switching currency
        // back and forth leaves no styling from the earlier call.
        if (channel.equals("personal")) {
            id_order_channel_left_layout.background = ContextCompat.getDrawable(this, R.drawable.bg_order_channel_selected)
            id_order_channel_left_tv.setTextColor(ContextCompat.getColor(this, R.color.white))
            id_order_channel_left_info_tv.setTextColor(ContextCompat.getColor(this, R.color.white))

            id_order_channel_right_layout.background = ContextCompat.getDrawable(this, R.drawable.bg_order_channel_unselected)
            id_order_channel_right_tv.setTextColor(ContextCompat.getColor(this, R.color.text_gray))
            id_order_channel_right_info_tv.setTextColor(ContextCompat.getColor(this, R.color.text_gray))

            val tax = order.optInt("personal_tax_eur")
            id_order_channel_left_info_tv.setText(String.format("€ %s", tax.toDividedBy100()))
            id_order_channel_right_info_tv.setText("已选择另一渠道")
        } else if (channel.equals("cross_border")) {
            id_order_channel_left_layout.background = ContextCompat.getDrawable(this, R.drawable.bg_order_channel_unselected)
            id_order_channel_left_tv.setTextColor(ContextCompat.getColor(this, R.color.text_gray))
            id_order_channel_left_info_tv.setTextColor(ContextCompat.getColor(this, R.color.text_gray))

            id_order_channel_right_layout.background = ContextCompat.getDrawable(this, R.drawable.bg_order_channel_selected)
            id_order_channel_right_tv.setTextColor(ContextCompat.getColor(this, R.color.white))
            id_order_channel_right_info_tv.setTextColor(ContextCompat.getColor(this, R.color.white))

            id_order_channel_left_info_tv.setText("已选择另一渠道")
            val tax = order.optInt("cross_tax_eur")
            id_order_channel_right_info_tv.setText(String.format("€ %s", tax.toDividedBy100()))
        } else if(channel.equals("hongkong")){
            id_order_channel_text_tv.setVisibility(View.GONE)
            id_order_channel_line1.setVisibility(View.GONE)
            id_order_channel_line2.setVisibility(View.GONE)
            id_order_channel_parent_layout.setVisibility(View.GONE)
        }
    }

    /**
     * Same layout logic as initChannelInfoEur but with the *_rmb tax fields and the ￥ sign. It
     * runs only from onRmbClick.
     */
    private fun initChannelInfoRmb() {
        val channel = order.optString("channel")
        if (channel.equals("personal")) {
            id_order_channel_left_layout.background = ContextCompat.getDrawable(this, R.drawable.bg_order_channel_selected)
            id_order_channel_left_tv.setTextColor(ContextCompat.getColor(this, R.color.white))
            id_order_channel_left_info_tv.setTextColor(ContextCompat.getColor(this, R.color.white))

            id_order_channel_right_layout.background = ContextCompat.getDrawable(this, R.drawable.bg_order_channel_unselected)
            id_order_channel_right_tv.setTextColor(ContextCompat.getColor(this, R.color.text_gray))
            id_order_channel_right_info_tv.setTextColor(ContextCompat.getColor(this, R.color.text_gray))

            val tax = order.optInt("personal_tax_rmb")
            id_order_channel_left_info_tv.setText(String.format("￥ %s", tax.toDividedBy100()))
            id_order_channel_right_info_tv.setText("已选择另一渠道")
        }else if (channel.equals("cross_border")) {
            id_order_channel_left_layout.background = ContextCompat.getDrawable(this, R.drawable.bg_order_channel_unselected)
            id_order_channel_left_tv.setTextColor(ContextCompat.getColor(this, R.color.text_gray))
            id_order_channel_left_info_tv.setTextColor(ContextCompat.getColor(this, R.color.text_gray))

            id_order_channel_right_layout.background = ContextCompat.getDrawable(this, R.drawable.bg_order_channel_selected)
            id_order_channel_right_tv.setTextColor(ContextCompat.getColor(this, R.color.white))
            id_order_channel_right_info_tv.setTextColor(ContextCompat.getColor(this, R.color.white))

            id_order_channel_left_info_tv.setText("已选择另一渠道")
            val tax = order.optInt("cross_tax_rmb")
            id_order_channel_right_info_tv.setText(String.format("￥ %s", tax.toDividedBy100()))
        }  else if (channel.equals("hongkong")) {
            id_order_channel_text_tv.setVisibility(View.GONE)
            id_order_channel_line1.setVisibility(View.GONE)
            id_order_channel_line2.setVisibility(View.GONE)
            id_order_channel_parent_layout.setVisibility(View.GONE)
        }
    }

    /**
     * Fills the price summary in euros: discount line, shipping price, then tax and total chosen
     * by channel, then insurance.
     */
    private fun initOrderPriceEur() {
        val discount = order.optDouble("express_discount")
        val orgTotalEur = order.optInt("express_ori_lower_eur")
        if (!discount.isNaN()) {
            // The discount fraction becomes a whole-number rate by truncation. For example, 0.85
            // gives 85 and shows "85折" with the pre-discount euro amount, while 0.855 also gives
            // 85. A value of 1.0 gives 100, which is shown as no discount, as is a NaN value.
            val int_discount = (discount * 100).toInt()
            if (int_discount == 100) {
                id_order_express_discount.setText("折扣：无")
            }else {
                id_order_express_discount.setText(String.format("折扣： %d折，折前金额：€%s" , int_discount,orgTotalEur.toDividedBy100()))
            }
        }else {
            id_order_express_discount.setText("折扣：无")
        }

        val priceEur = order.optInt("express_lower_eur")
        id_order_express_price.setText(String.format("€ %s",priceEur.toDividedBy100()))

        val channel = order.optString("channel")
        // Each channel has its own tax and total fields. For example, "personal" reads
        // personal_tax_eur and personal_total_lower_eur. An unknown channel shows zero for both.
        if (channel.equals("personal")) {
            val personalTaxEur = order.optInt("personal_tax_eur")
            id_order_tax.setText(String.format("€ %s",personalTaxEur.toDividedBy100()))
            val personalTotalEur = order.optInt("personal_total_lower_eur")
            id_order_total_price.setText(String.format("€ %s",personalTotalEur.toDividedBy100()))
        } else if (channel.equals("cross_border")) {
            val crossTaxEur = order.optInt("cross_tax_eur")
            id_order_tax.setText(String.format("€ %s",crossTaxEur.toDividedBy100()))
            val crossTotalEur = order.optInt("cross_total_lower_eur")
            id_order_total_price.setText(String.format("€ %s",crossTotalEur.toDividedBy100()))
        } else if(channel.equals("hongkong")){
            val hongTaxEur = order.optInt("hongkong_tax_eur")
            id_order_tax.setText(String.format("€ %s",hongTaxEur.toDividedBy100()))
            val hongTotalEur = order.optInt("hongkong_total_lower_eur")
            id_order_total_price.setText(String.format("€ %s",hongTotalEur.toDividedBy100()))
        } else {
            id_order_tax.setText("€ 0")
            id_order_total_price.setText("€ 0")
        }

        // Insurance in euros is always shown here, even when the order has no insurance.
        // initInsuranceInfo writes a different view.
        val insuranceEur = order.optInt("insurance_eur")
        id_order_logistics_insurance.setText(String.format("€ %s",insuranceEur.toDividedBy100()))
    }

    /**
     * Yuan version of initOrderPriceEur: the same steps and channel choice, but reading the *_rmb
     * fields and using the ￥ sign.
     */
    private fun  initOrderPriceRmb() {
        val discount = order.optDouble("express_discount")
        val orgTotalRmb = order.optInt("express_ori_lower_rmb")
        if (!discount.isNaN()) {
            // Same truncating conversion as in the euro version. For example, 0.9 gives 90, and
            // exactly 100 means no discount.
            val int_discount = (discount * 100).toInt()
            if (int_discount == 100) {
                id_order_express_discount.setText("折扣：无")
            }else {
                id_order_express_discount.setText(String.format( "折扣： %d折，折前金额：￥%s",int_discount,orgTotalRmb.toDividedBy100()))
            }
        }else {
            id_order_express_discount.setText("折扣：无")
        }

        val priceRmb = order.optInt("express_lower_rmb")
        id_order_express_price.setText(String.format("￥ %s",priceRmb.toDividedBy100()))
        val channel = order.optString("channel")

        if (channel.equals("personal")) {
            val personalTaxRmb = order.optInt("personal_tax_rmb")
            id_order_tax.setText(String.format("￥ %s",personalTaxRmb.toDividedBy100()))
            val personalTotalRmb = order.optInt("personal_total_lower_rmb")
            id_order_total_price.setText(String.format("￥ %s",personalTotalRmb.toDividedBy100()))
        }else if (channel.equals("cross_border")) {
            val crossTaxRmb = order.optInt("cross_tax_rmb")
            id_order_tax.setText(String.format("￥ %s",crossTaxRmb.toDividedBy100()))
            val crossTotalRmb = order.optInt("cross_total_lower_rmb")
            id_order_total_price.setText(String.format("￥ %s",crossTotalRmb.toDividedBy100()))
        }else if (channel.equals("hongkong")) {
            val hongTaxRmb = order.optInt("hongkong_tax_rmb")
            id_order_tax.setText(String.format("￥ %s",hongTaxRmb.toDividedBy100()))
            val hongTotalRmb = order.optInt("hongkong_total_lower_rmb")
            id_order_total_price.setText(String.format("￥ %s",hongTotalRmb.toDividedBy100()))
        } else {
            id_order_tax.setText("￥ 0")
            id_order_total_price.setText("￥ 0")
        }

        val insuranceRmb = order.optInt("insurance_rmb")
        id_order_logistics_insurance.setText(String.format("￥ %s",insuranceRmb.toDividedBy100()))
    }

    /**
     * The reference fields are copied as they are, so whatever optString returns for an absent key
     * is what gets displayed.
     */
    private fun initRefInfo() {
        val ref1 = order.optString("ref1")
        val ref2 = order.optString("ref2")
        id_order_ref1.setText(ref1)
        id_order_ref2.setText(ref2)
    }

    /**
     * Insured orders show a checked box, the rate line and the fee. The fee comes from
     * "insurance_fee" and always uses ￥, because this runs only in onCreate and is not redrawn on
     * a currency switch. Uninsured orders only uncheck the box and leave the rate and fee views
     * unchanged.
     */
    private fun initInsuranceInfo() {
        val insurance = order.optBool("insurance")
        if (insurance) {
            id_order_insurance.setChecked(true)
            val rate = order.optDouble("insurance_rate")
            if (!rate.isNaN()) {
                // The stored rate is multiplied by 100 for display, e.g. 0.003 shows as 0.3 %.
                id_order_insurance_rate.setText(String.format("保险费率： %s %%", (rate * 100).toTheString()))
            }else {
                id_order_insurance_rate.setText("")
            }
            val insuranceFee = order.optInt("insurance_fee")
            id_order_insurance_fee.setText(String.format("￥ %s", insuranceFee.toDividedBy100()))
        }else {
            id_order_insurance.setChecked(false)
        }
    }

    /**
     * Prefers the measured "actual_weight" over the declared "weight". For example, an actual
     * weight of 2.5 with a declared weight of 3 shows "2.5 kg". If both are NaN, the text is
     * cleared.
     */
    private fun  initWeightInfo() {
        val actualWeight = order.optDouble("actual_weight")
        val weight = order.optDouble("weight")
        if (!actualWeight.isNaN()) {
            id_order_weight.setText(String.format("%s kg",actualWeight.toTheString()))
        }else if (!weight.isNaN()){
            id_order_weight.setText(String.format("%s kg",weight.toTheString()))
        }else {
            id_order_weight.setText("")
        }
    }

    /**
     * "receiver" is a nested JSON object read as a string, and its fields are read from that
     * string.
     */
    private fun initReceiverInfo() {
        val receiver = order.optString("receiver")
        id_order_receiver_name.setText(receiver.optString("name"))
        id_order_receiver_phone.setText(receiver.optString("phone"))
        // Address parts are joined with no separator. For example, province "A", city "B",
        // district "C" and address "D" show as "ABCD".
        id_order_receiver_address.setText(String.format("%s%s%s%s",receiver.optString("province"),
                receiver.optString("city"),
                receiver.optString("district"),
                receiver.optString("address")
                ))
    }

    companion object {

        /**
         * Sets the "form_express" flag that onCreate reads to switch to the shipment view, along
         * with the shipment name used for the back label.
         */
        fun startExpressOrderDesc(context: Context, order: String, expressName :String, expressStatus :String) {
            val intent = Intent(context, OrderDescActivity::class.java)
            intent.putExtra("form_express", true)
            intent.putExtra("express_name", expressName)
            intent.putExtra("express_status", expressStatus)
            intent.putExtra("order", order)
            context.startActivity(intent)
        }

        /**
         * Opens the order-list variant: only the order is passed, so onCreate treats the flag as
         * false and shows the action panels chosen by status.
         */
        fun start(context: Context, order: String) {
            val intent = Intent(context, OrderDescActivity::class.java)
            intent.putExtra("order", order)
            context.startActivity(intent)
        }
    }

    /**
     * Redraws only the channel panel and the price summary in euros. The goods rows and the
     * insurance fee keep the values set in onCreate.
     */
    override fun onEurClick() {
        initChannelInfoEur()
        initOrderPriceEur()
    }

    /**
     * Counterpart of onEurClick for yuan. It writes the same views, so the last currency tapped
     * decides what is shown.
     */
    override fun onRmbClick() {
        initChannelInfoRmb()
        initOrderPriceRmb()
    }

}
