/*
 * Process-wide singleton holding the order draft being edited: user, receiver and order info as
 * strings, plus dimensions, weights and options. save stores the draft in SQLite under the
 * logged-in user name, replacing the row for id when one is set, then clears the fields and posts
 * SaveOrderDraftEvent. The other methods read orderInfo to pick a shipping channel, build
 * id/amount lists and compute default insurance amounts. start opens the contact screen suited to
 * the channel.
 */
package com.evdara.base

import android.text.TextUtils

import com.evdara.WotuApplication
import com.evdara.api.VoltooApi
import com.evdara.event.SaveOrderDraftEvent
import com.evdara.ordercreate.OrderCreateContactActivity
import com.evdara.ordercreate.OrderCreateType

import org.greenrobot.eventbus.EventBus
import org.json.JSONArray
import org.json.JSONObject

class OrderCreateManager {

    companion object {
        val instance = OrderCreateManager()
    }

    //用于修改订单时的订单号
    var id = ""
    var userInfo = ""
    var receiverInfo = ""
    var orderInfo = ""
    //原长 宽 高
    var length = 0.0
    var width = 0.0
    var height = 0.0
    //体积重
    var volume = 0.0
    //重量
    var weight = 0.0
    var insurance = false
    var insurance_fee = 0
    var currency = "eur"
    var isSms = false
    var ref1 = ""
    var ref2 = ""
    var channel = ""

    fun save() {
        val username = VoltooApi.instance.getUserName()
        // Without a user name, nothing is stored and the draft stays in memory.
        if (username.isEmpty()) {
            toast("请先登录")
        } else {
            try {
                // When editing an existing draft, its old row is deleted first so saving does not
                // leave two; a failed delete is ignored and the save still runs.
                if (id.length > 0) {
                    VoltooSqLiteOpenHelper.getInstance(WotuApplication.context!!).deleteOrderInfo(id)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            try {
                VoltooSqLiteOpenHelper.getInstance(WotuApplication.context!!).saveOrderInfo(username, userInfo, receiverInfo, orderInfo,
                        length.toString(), width.toString(), height.toString(), volume.toString(),
                        weight.toString(), insurance, insurance_fee, currency, isSms, ref1, ref2, channel)
                // The fields are cleared and the event posted only after saveOrderInfo returns. A
                // thrown error, including one from a null application context, leaves the draft
                // intact.
                clear()
                EventBus.getDefault().post(SaveOrderDraftEvent())
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    fun clear() {
        id = ""
        userInfo = ""
        receiverInfo = ""
        orderInfo = ""
        length = 0.0
        width = 0.0
        height = 0.0
        volume = 0.0
        weight = 0.0
        insurance = false
        insurance_fee = 0
        currency = "eur"
        isSms = false
        ref1 = ""
        ref2 = ""
        channel = ""
    }

    fun receiverId(): String {
        return receiverInfo.optString("id")
    }

    fun items(): Any {
        // Each entry is reduced to just its id and amount; an entry with id, price and amount
        // becomes {id, amount}.
        val arr = orderInfo.optArrayString("items")
        val result = JSONArray()
        for (item in arr) {
            val map = HashMap<String, Any>()
            map.put("id", item.optString("id"))
            map.put("amount", item.optInt("amount"))
            result.put(JSONObject(map))
        }
        return result
    }

    fun eitems(): Any {
        // Same reduction as items, applied to the "e_express_items" list.
        val arr = orderInfo.optArrayString("e_express_items")
        val result = JSONArray()
        for (item in arr) {
            val map = HashMap<String, Any>()
            map.put("id", item.optString("id"))
            map.put("amount", item.optInt("amount"))
            result.put(JSONObject(map))
        }
        return result
    }

    fun orderChannel(): String {
        val order = orderInfo
        val channel = order.optString("channel")
        // A "hongkong" order keeps that channel; otherwise the channel without an error message
        // wins.
        if (TextUtils.equals(channel, "hongkong")) {
            return "hongkong"
        } else {
            val personal_error_message = order.optString("personal_error_message")
            val cross_border_error_message = order.optString("cross_border_error_message")
            if (personal_error_message.isEmpty() && cross_border_error_message.isNotEmpty()) {
                return "personal"
            } else if (personal_error_message.isNotEmpty() && cross_border_error_message.isEmpty()) {
                return "cross_border"
            } else if (personal_error_message.isEmpty() && cross_border_error_message.isEmpty()) {
                // With no errors, the lower tax wins and ties go to personal. Cross 3 with
                // personal 5 gives cross_border, while 0 and 0 or 5 and 5 give personal.
                val cross_tax_eur = order.optInt("cross_tax_eur")
                val personal_tax_eur = order.optInt("personal_tax_eur")
                if ((cross_tax_eur == 0) && (personal_tax_eur == 0)) {
                    return "personal"
                } else if (cross_tax_eur < personal_tax_eur) {
                    return "cross_border"
                } else {
                    return "personal"
                }
            } else {
                // When both channels report errors, the channel is empty.
                return ""
            }
        }
    }

    /**
     * 获取默认保价金额
     */
    fun getDefaultInsuranceFee(): Int {
        val channel = orderChannel()
        var items: List<String> = ArrayList()
        when (channel) {
            "hongkong" -> {
                // Hong Kong orders price their e_express_items list; every other channel,
                // including an empty one, uses items.
                items = orderInfo.optArrayString("e_express_items")
            }
            else -> {
                items = orderInfo.optArrayString("items")
            }
        }
        var insuranceFee = 0
        for (item in items) {
            val amount = item.optInt("amount")
            val fee = when (channel) {
                "hongkong" -> {
                    item.optInt("price")
                }
                "cross_border" -> {
                    item.optInt("cross_price")
                }
                "personal" -> {
                    item.optInt("personal_price")
                }
                else -> {
                    item.optInt("price")
                }
            }
            // Sums amount times the channel's price. For example, 2 at 30 plus 1 at 40 gives 100;
            // an empty channel falls back to price.
            insuranceFee += (amount * fee)
        }
        println("getDefaultInsuranceFee $insuranceFee $items ")
        return insuranceFee
    }

    /**
     * 获取奢华货包裹默认保价金额
     */
    fun getInsuranceFeeForLuxury(): Int {
        val price = orderInfo.optInt("express_lower_rmb")
        // For example, an express_lower_rmb of 40 gives 200.
        return price * 5
    }

    /**
     * 获取订单体积重或重量
     */
    fun getTheWeight(): Double {
        // Returns the larger of weight and volume; on a tie, volume is returned, which is the same
        // value.
        return if (weight > volume) {
            weight
        } else {
            volume
        }
    }

    fun start() {
        // Uses the raw "channel" field, not orderChannel(); if the application context is null, no
        // screen opens.
        WotuApplication.context?.let { ctx ->
            val channel = orderInfo.optString("channel")
            when (channel) {
                "hongkong" -> {
                    OrderCreateContactActivity.start(ctx, OrderCreateType.LUXURY)
                }
                else -> {
                    OrderCreateContactActivity.start(ctx)
                }
            }
        }
    }
}
