/*
 * Shows the goods of an order being created, lets the user change quantities or remove rows, and
 * asks the server to price the order after each change. Goods arrive as JSON strings through
 * EventBus from the picker screens and go into OrderGoodsAdapter. The adapter's id-to-amount map
 * is the quantity source that estimationOrder sends. A successful estimate is stored in
 * OrderCreateManager and passed to updateInfo, which replaces the adapter rows with the server's
 * items and refreshes the channel, tax and error views. The channel and localized_message fields
 * left by the last estimate decide whether Next may open OrderCreateInfoActivity.
 */
package com.evdara.ordercreate

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.Theme
import com.evdara.GoodsListActivity
import com.evdara.GoodsScanActivity
import com.evdara.LuxuryListActivity
import com.evdara.R
import com.evdara.api.OrderApi
import com.evdara.base.BaseActivity
import com.evdara.base.OrderCreateManager
import com.evdara.base.optArrayString
import com.evdara.base.optDouble
import com.evdara.base.optInt
import com.evdara.base.optString
import com.evdara.base.startActivity
import com.evdara.base.toDividedBy100
import com.evdara.base.toTheString
import com.evdara.base.toast
import com.evdara.event.CreateOrderEvent
import com.evdara.event.GoodsEvent
import com.evdara.event.LuxuryGoodsEvent
import com.evdara.event.SaveOrderDraftEvent

import kotlinx.android.synthetic.main.activity_order_create_confirm.*

import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.ResponseBody

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONArray
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * NORMAL and LUXURY orders share this screen; the type decides which picker buttons show, how rows
 * bind and which request field carries the goods.
 */
class OrderCreateConfirmActivity : BaseActivity() {

    /**
     * Created with the activity as its context, so row buttons can call back into estimationOrder.
     */
    val adapter = OrderGoodsAdapter(this)
    var mOrderCreateType = OrderCreateType.NORMAL
    /**
     * Channel from the latest order info; while empty, Next shows a dialog instead of continuing.
     */
    var channel = ""
    /**
     * Non-empty after an estimate the server refused with a message; while set, Next only toasts
     * it. The next estimate that returns an empty message clears it.
     */
    var localized_message = ""

    companion object {
        /**
         * type defaults to NORMAL; the extra is needed because onCreate casts it without a null
         * check.
         */
        fun start(context: Context, type: OrderCreateType = OrderCreateType.NORMAL) {
            context.startActivity(Intent(context, OrderCreateConfirmActivity::class.java).apply {
                putExtra(OrderCreateCommon.ARG_ORDER_CREATE_TYPE, type)
            })
        }
    }

    /**
     * Views of one item_oc_goods row; each cast to TextView throws if its id is not found in the
     * inflated row.
     */
    class OrderGoodsViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name = view.findViewById(R.id.item_oc_name) as TextView
        val desc = view.findViewById(R.id.item_oc_desc) as TextView
        val close = view.findViewById<View>(R.id.item_oc_close)
        val numberLeft = view.findViewById<View>(R.id.item_oc_number_left)
        val numberRight = view.findViewById<View>(R.id.item_oc_number_right)
        val number = view.findViewById(R.id.item_oc_number) as TextView
        val price = view.findViewById(R.id.item_oc_price) as TextView
        val taxRate = view.findViewById(R.id.item_oc_tax_rate) as TextView
        val tax = view.findViewById(R.id.item_oc_tax) as TextView
        val status = view.findViewById(R.id.item_oc_status) as TextView
        val layout = view.findViewById<View>(R.id.item_oc_layout)
        val priceLayout = view.findViewById<View>(R.id.item_oc_price_layout)
    }

    /**
     * list keeps rows in display order as JSON strings, while map holds one quantity per goods id,
     * so rows sharing an id share one count. The activity copies channel and mOrderCreateType in
     * before rows bind.
     */
    class OrderGoodsAdapter(val context: OrderCreateConfirmActivity) : RecyclerView.Adapter<OrderGoodsViewHolder>() {
        val list = arrayListOf<String>()
        val map = hashMapOf<String, Int>()
        var channel = ""
        var mOrderCreateType = OrderCreateType.NORMAL

        /**
         * Sums amount times the item's price over rows whose id has a quantity. For example, rows
         * priced 500 and 200 with amounts 2 and 1 give 1200; rows whose id is absent from map add
         * nothing.
         */
        fun calcInsuranceFee(): Int {
            return list.fold<String, Int>(initial = 0, operation = { insuranceNumber, item ->
                val id = item.optString("id")
                val amount = map.get(id)
                if (amount != null) {
                    insuranceNumber + amount * item.optInt("price")
                } else {
                    insuranceNumber
                }
            })
        }

        /**
         * Built from map, not list, so each id appears once with its current amount, in HashMap
         * iteration order; for example, map {a=2} yields [{"id":"a","amount":2}].
         */
        fun getOrderItemJson(): Any {
            return JSONArray().apply {
                map.forEach { entry ->
                    put(JSONObject(hashMapOf<String, Any>().apply {
                        put("id", entry.key)
                        put("amount", entry.value)
                    }))
                }
            }.apply { println("dazz = size " + this) }
        }

        /**
         * Replaces every row and reseeds quantities from each item's amount field; if two items
         * share an id, the later one's amount wins.
         */
        fun setData(data: List<String>) {
            list.clear()
            list.addAll(data)
            map.clear()
            list.forEach {
                val id = it.optString("id")
                val amount = it.optInt("amount")
                map.put(id, amount)
            }
            notifyDataSetChanged()
        }

        /**
         * A new row starts at quantity 1; appending an id already present adds a second row and
         * resets the shared count to 1.
         */
        fun appendData(data: String) {
            list.add(data)
            val id = data.optString("id")
            map.put(id, 1)
            notifyDataSetChanged()
        }

        /**
         * Binds type-specific text first, then overwrites the number field, so for rows with an id
         * the quantity shown comes from map rather than from the item's own amount.
         */
        override fun onBindViewHolder(holder: OrderGoodsViewHolder, position: Int) {
            when (mOrderCreateType) {
                OrderCreateType.LUXURY -> {
                    onBindOrderLuxuryGoodsViewHolder(holder, position)
                }
                else -> {
                    onBindOrderGoodsViewHolder(holder, position)
                }
            }
            val item = list.get(position)
            val id = item.optString("id")
            // Rows without an id get no map entry: they show 1, and their plus and minus buttons
            // return early.
            if (id.length > 0) {
                // Seeds a missing quantity at 1, so a row appended or bound before setData still
                // has a count the buttons can change.
                if (!map.containsKey(id)) {
                    map.put(id, 1)
                }
                holder?.number?.text = map.get(id).toString()
            } else {
                holder?.number?.text = "1"
            }
            // Minus stops at 1; dropping a row to zero is left to the close button.
            holder?.numberLeft?.setOnClickListener {
                if (id.length == 0) {
                    return@setOnClickListener
                }
                val value = map.get(id) ?: return@setOnClickListener
                if (value == 1) {
                    return@setOnClickListener
                }
                map.put(id, value - 1)
                holder?.number?.text = map.get(id).toString()
                // Every quantity change re-prices the whole order, and a successful reply then
                // reloads rows through setData.
                context.estimationOrder()
            }
            // Plus has no upper bound here.
            holder?.numberRight?.setOnClickListener {
                if (id.length == 0) {
                    return@setOnClickListener
                }
                val value = map.get(id) ?: return@setOnClickListener
                map.put(id, value + 1)
                holder?.number?.text = map.get(id).toString()
                context.estimationOrder()
            }
            holder?.close?.setOnClickListener {
                val handler = Handler(Looper.getMainLooper())
                // The removal is posted to the main looper, so it runs after the current click
                // dispatch. It removes the item bound to this row, wherever it now stands.
                handler.post(Runnable {
                    map.remove(id)
                    list.remove(item)
                    notifyDataSetChanged()
                    context.estimationOrder()
                })
            }
        }

        /**
         * Luxury rows hide layout and priceLayout with INVISIBLE, which keeps their space, and
         * show type and limit in desc; for example, item_type bag with limit 2 gives
         * 种类：bag，件数限制：2.
         */
        private fun onBindOrderLuxuryGoodsViewHolder(holder: OrderGoodsViewHolder?, position: Int) {
            val item = list.get(position)
            holder?.layout?.visibility = View.INVISIBLE
            holder?.priceLayout?.visibility = View.INVISIBLE
            holder?.name?.text = item.optString("item_name")
            holder?.number?.text = item.optString("amount")
            holder?.desc?.text = String.format("种类：%s，件数限制：%d", item.optString("item_type"), item.optInt("limit"))
        }

        /**
         * Price, tax and rate are read from fields named after the adapter's channel; any other
         * channel, including empty, shows all three as unknown.
         */
        private fun onBindOrderGoodsViewHolder(holder: OrderGoodsViewHolder?, position: Int) {
            val item = list.get(position)
            holder?.layout?.visibility = View.VISIBLE
            holder?.priceLayout?.visibility = View.VISIBLE
            holder?.name?.text = item.optString("item_name")
            holder?.desc?.text = String.format("%s，%s", item.optString("brand"), item.optString("standard"))
            // An empty status text hides the badge with GONE, so approved or unrecognised items
            // take no space for it.
            val status = statusText(item.optString("review_status"))
            if (status.length > 0) {
                holder?.status?.text = status
                holder?.status?.visibility = View.VISIBLE
            } else {
                holder?.status?.text = ""
                holder?.status?.visibility = View.GONE
            }
            if (TextUtils.equals(channel, "personal")) {
                // A rate of 0.5 becomes 50.0 before toTheString formats it, shown after 税率 with a
                // percent sign; a NaN rate is shown as unknown.
                val doubleRate = item.optDouble("personal_tax_rate")
                if (!doubleRate.isNaN()) {
                    holder?.taxRate?.text = String.format("税率 %s%%", (doubleRate * 100).toTheString())
                } else {
                    holder?.taxRate?.text = "未知税率"
                }
                holder?.tax?.text = String.format("￥%s", item.optInt("personal_tax").toDividedBy100())
                holder?.price?.text = String.format("￥%s", item.optInt("personal_price", "price").toDividedBy100())
            } else if (TextUtils.equals(channel, "cross_border")) {
                // Same steps as the personal branch, using the cross_ prefixed fields.
                val doubleRate = item.optDouble("cross_tax_rate")
                if (!doubleRate.isNaN()) {
                    holder?.taxRate?.text = String.format("税率 %s%%", (doubleRate * 100).toTheString())
                } else {
                    holder?.taxRate?.text = "未知税率"
                }
                holder?.tax?.text = String.format("￥%s", item.optInt("cross_tax").toDividedBy100())
                holder?.price?.text = String.format("￥%s", item.optInt("cross_price", "price").toDividedBy100())
            } else {
                holder?.taxRate?.text = "未知税率"
                holder?.price?.text = "未知"
                holder?.tax?.text = "未知"
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrderGoodsViewHolder {
            val view = LayoutInflater.from(context).inflate(R.layout.item_oc_goods, parent, false)
            return OrderGoodsViewHolder(view)
        }

        override fun getItemCount(): Int {
            return list.size
        }

        /**
         * Maps review_status to a badge text; approved and any unlisted value give an empty
         * string.
         */
        private fun statusText(status: String): String {
            return when (status) {
                "unreviewed" -> return "审核中"
                "unapproved" -> return "未通过"
                "approved" -> return ""
                "limited" -> return "渠道限定"
                else -> {
                    return ""
                }
            }
        }
    }

    /**
     * Registers with EventBus before any goods event can be delivered, and unregisters in
     * onDestroy. If OrderCreateManager already holds an order id, its stored order info refills
     * the list without a new estimate.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_create_confirm)
        EventBus.getDefault().register(this)
        mOrderCreateType = intent.getSerializableExtra(OrderCreateCommon.ARG_ORDER_CREATE_TYPE) as OrderCreateType
        // Must be set before the first bind, since onBindViewHolder switches on it.
        adapter.mOrderCreateType = mOrderCreateType
        initNav()
        init()
        if (OrderCreateManager.instance.id.length > 0) {
            updateInfo(OrderCreateManager.instance.orderInfo)
        }
    }

    private fun init() {
        // Only NORMAL orders offer the goods list and scan buttons; LUXURY offers only the luxury
        // list.
        when (mOrderCreateType) {
            OrderCreateType.NORMAL -> {
                id_oc_goods_select_layout.visibility = View.VISIBLE
                id_oc_goods_create_layout.visibility = View.VISIBLE
                id_oc_goods_select_center_line.visibility = View.VISIBLE
                id_oc_goods_select_luxury_layout.visibility = View.GONE
            }
            OrderCreateType.LUXURY -> {
                id_oc_goods_select_layout.visibility = View.GONE
                id_oc_goods_create_layout.visibility = View.GONE
                id_oc_goods_select_center_line.visibility = View.GONE
                id_oc_goods_select_luxury_layout.visibility = View.VISIBLE
            }
        }
        id_oc_goods_rv.layoutManager = LinearLayoutManager(this)
        id_oc_goods_rv.adapter = adapter
        id_oc_goods_select_layout.setOnClickListener {
            GoodsListActivity.startForResult(this)
        }
        id_oc_goods_select_luxury_layout.setOnClickListener {
            startActivity(this, LuxuryListActivity::class.java)
        }
        id_oc_goods_create_layout.setOnClickListener {
            GoodsScanActivity.start(this)
        }
        // Checks run in order: a pending server message, then an empty list, then a missing
        // channel. The info screen opens only when all three pass.
        id_oc_next_layout.setOnClickListener {
            if (localized_message.length > 0) {
                toast(localized_message)
            } else {
                if (adapter.list.size == 0) {
                    MaterialDialog.Builder(this)
                            .theme(Theme.LIGHT)
                            .content("不能提交空订单")
                            .positiveText("好的")
                            .show()
                } else {
                    if (channel.length == 0) {
                        MaterialDialog.Builder(this)
                                .theme(Theme.LIGHT)
                                .content("两种渠道均不可用，请调整订单内容")
                                .positiveText("好的")
                                .show()
                    } else {
                        OrderCreateInfoActivity.start(this, mOrderCreateType)
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: GoodsEvent) {
        println("onMessageEvent " + event.goods)
        if (!TextUtils.isEmpty(event.goods)) {
            adapter.appendData(event.goods)
            estimationOrder()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: LuxuryGoodsEvent) {
        println("onMessageEvent LuxuryGoodsEvent " + event.goods)
        if (!TextUtils.isEmpty(event.goods)) {
            adapter.appendData(event.goods)
            estimationOrder()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: SaveOrderDraftEvent) {
        finish()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: CreateOrderEvent) {
        finish()
    }

    /**
     * Shows a pending label, then either restores the default channel text for an empty list or
     * posts the goods for pricing. The body carries weight 0, insurance true, the receiver id and
     * currency. NORMAL sends goods in items; LUXURY sends them in e_express_items with channel
     * fixed to hongkong, and the unused field is an empty string.
     */
    fun estimationOrder() {
        id_oc_channel.text = "正在更新..."
        id_oc_channel_tax.text = "正在更新..."
        id_oc_error_message.visibility = View.GONE
        // An empty list sends no request, so channel and localized_message keep their values from
        // the last estimate.
        if (adapter.list.isEmpty()) {
            id_oc_channel.text = "远航行邮渠道"
            id_oc_channel_tax.text = "免征关税"
            id_oc_error_message.visibility = View.GONE
        } else {
            val map = hashMapOf<String, Any>()
            map.put("weight", 0f)
            map.put("insurance", true)
            when (mOrderCreateType) {
                OrderCreateType.NORMAL -> {
                    map.put("items", adapter.getOrderItemJson())
                    map.put("e_express_items", "")
                }
                OrderCreateType.LUXURY -> {
                    map.put("items", "")
                    map.put("e_express_items", adapter.getOrderItemJson())
                    map.put("channel", "hongkong")
                }
            }
            map.put("receiver_id", OrderCreateManager.instance.receiverId())
            map.put("currency", OrderCreateManager.instance.currency)
            // JSONObject(map) nests the items JSONArray as an array in the JSON body.
            val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), JSONObject(map).toString())
            OrderApi.instance.estimationOrder(body).enqueue(object : Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>?, response: Response<ResponseBody>?) {
                    // A missing or empty body counts as failure and leaves the rows and channel
                    // views as they were.
                    val json = response?.body()?.string() ?: ""
                    if (json.length == 0) {
                        toast("更新失败")
                    } else {
                        // A non-empty message means the estimate was refused: the stored order
                        // info is not replaced, and Next stays blocked until a later estimate
                        // clears it.
                        localized_message = json.optString("localized_message")
                        if (localized_message.length > 0) {
                            toast(localized_message)
                            id_oc_error_message.text = localized_message
                            id_oc_error_message.visibility = View.VISIBLE
                        } else {
                            id_oc_error_message.text = ""
                            id_oc_error_message.visibility = View.GONE
                            val order = json.optString("order")
                            // Stored so that reopening the screen for the same order id restores
                            // this estimate.
                            OrderCreateManager.instance.orderInfo = order
                            updateInfo(order)
                        }
                    }
                }

                override fun onFailure(call: Call<ResponseBody>?, t: Throwable?) {
                    toast("更新失败")
                }
            })
        }
    }

    private fun updateInfo(order: String) {
        // The channel is read from OrderCreateManager, not parsed from the order argument here.
        channel = OrderCreateManager.instance.orderChannel()
        adapter.channel = channel
        when (mOrderCreateType) {
            OrderCreateType.LUXURY -> {
                val items = order.optArrayString("e_express_items")
                // LUXURY keeps the current rows when the reply has no e_express_items; NORMAL
                // always replaces them, even with an empty list.
                if (!items.isEmpty()) {
                    adapter.setData(items)
                }
            }
            else -> {
                val items = order.optArrayString("items")
                adapter.setData(items)
            }
        }
        // Channel text must be set before initErrorInfo, which only touches the error banner.
        updateChannelInfo(channel, order)
        initErrorInfo(channel, order)
    }

    /**
     * Reads the tax fields for the given channel and passes them through toDividedBy100. A zero
     * RMB tax shows as duty-free; otherwise both RMB and euro show, for example from cross_tax_rmb
     * and cross_tax_eur. An unknown channel shows 待计算.
     */
    private fun updateChannelInfo(channel: String, order: String) {
        id_oc_channel.text = channelText(channel)
        when (channel) {
            "hongkong" -> {
                if (order.optInt("hongkong_tax_rmb") == 0) {
                    id_oc_channel_tax.text = "免征关税"
                } else {
                    id_oc_channel_tax.text = String.format("￥ %s / € %s", order.optInt("hongkong_tax_rmb").toDividedBy100(), order.optInt("hongkong_tax_eur").toDividedBy100())
                }
            }
            "cross_border" -> {
                if (order.optInt("cross_tax_rmb") == 0) {
                    id_oc_channel_tax.text = "免征关税"
                } else {
                    id_oc_channel_tax.text = String.format("￥ %s / € %s", order.optInt("cross_tax_rmb").toDividedBy100(), order.optInt("cross_tax_eur").toDividedBy100())
                }
            }
            "personal" -> {
                if (order.optInt("personal_tax_rmb") == 0) {
                    id_oc_channel_tax.text = "免征关税"
                } else {
                    id_oc_channel_tax.text = String.format("￥ %s / € %s", order.optInt("personal_tax_rmb").toDividedBy100(), order.optInt("personal_tax_eur").toDividedBy100())
                }
            }
            else -> {
                id_oc_channel_tax.text = "待计算"
            }
        }
    }

    /**
     * For hongkong, the banner mirrors localized_message. For other channels it shows only when
     * both the personal and cross-border messages are non-empty, joined by a space; one message
     * alone hides it.
     */
    private fun initErrorInfo(channel: String, order: String) {
        when (channel) {
            "hongkong" -> {
                if (localized_message.length > 0) {
                    toast(localized_message)
                    id_oc_error_message.text = localized_message
                    id_oc_error_message.visibility = View.VISIBLE
                } else {
                    id_oc_error_message.text = ""
                    id_oc_error_message.visibility = View.GONE
                }
            }
            else -> {
                val personal_error_message = order.optString("personal_error_message")
                val cross_border_error_message = order.optString("cross_border_error_message")
                if (personal_error_message.length > 0 && cross_border_error_message.length > 0) {
                    id_oc_error_message.text = personal_error_message + " " + cross_border_error_message
                    id_oc_error_message.visibility = View.VISIBLE
                } else {
                    id_oc_error_message.text = ""
                    id_oc_error_message.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Any unlisted value, including an empty channel, maps to the no-channel label.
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
     * Saving the draft does not close the screen here; finishing happens in the
     * SaveOrderDraftEvent handler.
     */
    private fun initNav() {
        nav_bar.setTitle("订单明细确认")
        nav_bar.setLeftOnClickListener {
            finish()
        }
        nav_bar.setRightText("保存草稿")
        nav_bar.setRightOnClickListener {
            OrderCreateManager.instance.save()
        }
    }
}
