/*
 * Lists the signed-in user's saved order drafts from the local SQLite helper and lets the user
 * reopen or delete them. The activity attaches the adapter in onCreate and reloads its rows in
 * every onResume, so drafts saved or removed on other screens appear when this one returns. Each
 * draft is a map of string fields. The adapter shows three of those fields per row, copies the
 * whole set into the OrderCreateManager singleton on a tap, and deletes the draft from the
 * database and the list after a confirmed long press.
 */
package com.evdara

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.Theme
import com.evdara.api.VoltooApi
import com.evdara.base.BaseActivity
import com.evdara.base.OrderCreateManager
import com.evdara.base.VoltooSqLiteOpenHelper
import com.evdara.base.optArrayKey
import com.evdara.base.optString
import kotlinx.android.synthetic.main.activity_order_draft_list.*
import java.text.SimpleDateFormat

class OrderDraftListActivity: BaseActivity() {

    /**
     * Created once with the activity and kept across reloads; setData replaces its contents rather
     * than attaching a new adapter.
     */
    val adapter: OrderDraftAdapter = OrderDraftAdapter(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_draft_list)
        initNav()
        id_order_draft_rv.layoutManager = LinearLayoutManager(this)
        id_order_draft_rv.adapter = adapter
    }

    override fun onResume() {
        super.onResume()
        loadOrderDraft()
    }

    /**
     * Queries only the drafts stored under the current user name, synchronously on the main
     * thread, since it is called from onResume.
     */
    private fun loadOrderDraft() {
        val userName: String = VoltooApi.instance.getUserName()
        val helper: VoltooSqLiteOpenHelper = VoltooSqLiteOpenHelper.getInstance(this)
        val list: ArrayList<Map<String, String>> = helper.loadOrderInfoList(userName)
        adapter.setData(list)
    }

    /**
     * The left button finishes the activity, returning to whichever screen opened it.
     */
    private fun initNav() {
        nav_bar.setTitle("草稿箱")
        nav_bar.setLeftInfo("返回")
        nav_bar.setLeftOnClickListener {
            finish()
        }
    }

    class OrderDraftAdapter(val context: Context): RecyclerView.Adapter<OrderDraftHolder>() {

        /**
         * The adapter's own copy of the rows, so clearing it in setData never empties the list the
         * caller passed in.
         */
        val list: ArrayList<Map<String, String>> = ArrayList()

        /**
         * Clearing before copying keeps rows from piling up as duplicates across reloads; the
         * whole list is redrawn because no per-item difference is computed.
         */
        fun setData(data: ArrayList<Map<String, String>>) {
            list.clear()
            list.addAll(data)
            notifyDataSetChanged()
        }

        @SuppressLint("SetTextI18n")
        override fun onBindViewHolder(holder: OrderDraftHolder, position: Int) {
            val item: Map<String, String> = list[position]
            // An empty id switches off both the tap and the long-press actions below, since
            // nothing then identifies the draft to load or delete.
            val id: String = item["id"]?:""
            // Any failure while formatting falls back to the bare label, so one bad row cannot
            // stop the list from binding.
            try {
                val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                val time: String = getMapForString(item, "time")
                if (time.isEmpty()) {
                    holder.time.text = "上次修改时间："
                } else {
                    // A non-numeric time such as "abc" becomes 0, which SimpleDateFormat treats as
                    // milliseconds since the epoch and prints as the epoch start in the device
                    // time zone.
                    val timeL: Long = time.toLongOrNull()?:0
                    holder.time.text = String.format("上次修改时间：%s", sdf.format(timeL))
                }
            } catch (e: Exception) {
                e.printStackTrace()
                holder.time.text = "上次修改时间："
            }
            // Shows whatever optString extracts for "name" from the stored receiver_info string.
            holder.receiver.text =
                    String.format("收件人：%s", getMapForString(item, "receiver_info").optString("name"))
            // Drafts whose channel is "hongkong" keep their goods under "e_express_items"; every
            // other channel, including a missing one, reads "items". Both branches show the label
            // alone when that entry is empty.
            when(getMapForString(item, "channel")) {
                "hongkong" -> {
                    val order: String = getMapForString(item, "order_info")
                    val expressItems: String = order.optString("e_express_items")
                    if (expressItems.isNotEmpty()) {
                        holder.goods.text = String.format("商品列表：%s", expressItems.optArrayKey("item_name"))
                    } else {
                        holder.goods.text = "商品列表："
                    }
                }
                else -> {
                    val order: String = getMapForString(item, "order_info")
                    val items: String = order.optString("items")
                    if (items.isNotEmpty()) {
                        holder.goods.text = String.format("商品列表：%s", items.optArrayKey("item_name"))
                    } else {
                        holder.goods.text = "商品列表："
                    }
                }
            }
            // Listeners are set on every bind because row views are recycled; each bind replaces
            // the handlers left by the previous row with ones that use this row's id and item.
            holder.itemView.setOnClickListener {
                if (id.isNotEmpty()) {
                    // Loads the draft into the shared OrderCreateManager field by field, and every
                    // assignment runs before start(). Missing or unparsable numbers become 0 or
                    // 0.0 and flags become false, while currency defaults to "eur" and ref1, ref2
                    // and channel default to an empty string.
                    OrderCreateManager.instance.id = id
                    OrderCreateManager.instance.receiverInfo =
                            getMapForString(item, "receiver_info")
                    OrderCreateManager.instance.orderInfo =
                            getMapForString(item, "order_info")
                    OrderCreateManager.instance.weight =
                            getMapForDouble(item, "weight")
                    OrderCreateManager.instance.length =
                            getMapForDouble(item, "length")
                    OrderCreateManager.instance.width =
                            getMapForDouble(item, "width")
                    OrderCreateManager.instance.height =
                            getMapForDouble(item, "height")
                    OrderCreateManager.instance.volume =
                            getMapForDouble(item, "volume")
                    OrderCreateManager.instance.insurance_fee =
                            getMapForInt(item, "insurance_fee")
                    OrderCreateManager.instance.insurance =
                            getMapForBoolean(item, "insurance")
                    OrderCreateManager.instance.currency =
                            item["currency"]?:"eur"
                    OrderCreateManager.instance.isSms =
                            getMapForBoolean(item, "isSms")
                    OrderCreateManager.instance.ref1 =
                            item["ref1"]?:""
                    OrderCreateManager.instance.ref2 =
                            item["ref2"]?:""
                    OrderCreateManager.instance.channel =
                            item["channel"]?:""
                    OrderCreateManager.instance.start()
                }
            }
            // Long press asks for confirmation, then deletes the draft from the database and the list
            holder.itemView.setOnLongClickListener {
                if (id.isNotEmpty()) {
                    MaterialDialog.Builder(context)
                            .theme(Theme.LIGHT)
                            .content("是否确认删除？")
                            .positiveText("确认")
                            .negativeText("取消")
                            .contentColor(ContextCompat.getColor(context, R.color.text_black))
                            .positiveColor(ContextCompat.getColor(context, R.color.colorMain))
                            .negativeColor(ContextCompat.getColor(context, R.color.text_gray))
                            .onPositive { _, _ ->
                                VoltooSqLiteOpenHelper.getInstance(context).deleteOrderInfo(id)
                                // The removal and the notification are posted to the main looper,
                                // so the adapter's list changes on the UI thread and only after
                                // the database delete has run.
                                Handler(Looper.getMainLooper()).post {
                                    println("remove pos $position")
                                    list.removeAt(position)
                                    notifyDataSetChanged()
                                }
                            }
                            .show()
                }
                // Returning true consumes the long press, so the tap listener does not also fire.
                true
            }
        }

        /**
         * Inflating with attachToRoot false leaves it to RecyclerView to attach the row to the
         * parent.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrderDraftHolder {
            return OrderDraftHolder(LayoutInflater.from(context)
                    .inflate(R.layout.item_order_draft, parent, false))
        }

        override fun getItemCount(): Int {
            return list.size
        }

        /**
         * An absent key gives an empty string, which the callers treat as no value.
         */
        fun getMapForString(map: Map<String, String>, key: String): String {
            return try {
                map[key]?:""
            } catch (e: Exception) {
                ""
            }
        }

        /**
         * For example, "2.5" gives 2.5, while "", "abc" or a missing key give 0.0.
         */
        fun getMapForDouble(map: Map<String, String>, key: String): Double {
            return try {
                map[key]?.toDoubleOrNull()?:0.0
            } catch (e: Exception) {
                0.0
            }
        }

        /**
         * For example, "10" gives 10, while "10.5" gives 0 because toIntOrNull rejects decimals.
         */
        fun getMapForInt(map: Map<String, String>, key: String): Int {
            return try {
                map[key]?.toIntOrNull()?:0
            } catch (e: Exception) {
                0
            }
        }

        /**
         * Only the exact string "1" is true; "true", "0" or a missing key all give false.
         */
        fun getMapForBoolean(map: Map<String, String>, key: String): Boolean {
            return try {
                map[key]?.let { TextUtils.equals(it, "1") }?: false
            } catch (e: Exception) {
                false
            }
        }

    }

    /**
     * Looks up the three text views once per inflated row, so binding does not repeat
     * findViewById.
     */
    class OrderDraftHolder(view: View): RecyclerView.ViewHolder(view) {
        val time: TextView = view.findViewById(R.id.item_order_draft_time)
        val receiver: TextView = view.findViewById(R.id.item_order_draft_receiver)
        val goods: TextView = view.findViewById(R.id.item_order_draft_goods)
    }

}
