/*
 * Shows two paged order lists, unreviewed and not yet added to shipping, and lets the user pick
 * orders from the second list for shipping. The `index` field picks the tab, and `loadData` sends
 * the request to that tab's `OrderApi` call. `loadCallback` replaces the list when no cursor is
 * given and appends otherwise, using the last order's "order_id" as the cursor. The adapter holds
 * each order as a raw JSON string, keeps a check flag per row in `checkList` and adds one footer
 * row that asks for the next page. Checked order ids are joined and passed to
 * `ExpressSelectActivity`.
 */
package com.evdara

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import cn.refactor.library.SmoothCheckBox

import com.evdara.api.OrderApi
import com.evdara.base.BaseActivity
import com.evdara.base.optArrayKey
import com.evdara.base.optArrayString
import com.evdara.base.optBool
import com.evdara.base.optDouble
import com.evdara.base.optInt
import com.evdara.base.optString
import com.evdara.base.toDividedBy100
import com.evdara.base.toTheString
import com.evdara.base.toast
import com.evdara.weight.StatusBar

import kotlinx.android.synthetic.main.activity_order_manager.*
import kotlinx.android.synthetic.main.component_nav.*
import kotlinx.android.synthetic.main.component_status_bar.*

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import kotlin.math.min

class OrderManagerActivity : BaseActivity() {

    companion object {
        /**
         * Sets the "to_un_express" extra, which `onCreate` reads to open the shipping tab instead
         * of loading the default tab.
         */
        fun startToUnExpress(context: Context) {
            val intent = Intent(context, OrderManagerActivity::class.java)
            intent.putExtra("to_un_express", true)
            context.startActivity(intent)
        }
    }

    /**
     * Holds the "has_more" flag from the latest list response; `onLoadMore` reads it to decide
     * whether to request another page.
     */
    var hasMore = false
    var index = 0  // 0 未审核 1 未发货
    val adapter = OrderAdapter(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_manager)
        nav_bar.setTitle("订单管理")
        nav_bar.setLeftOnClickListener { finish() }

        // The button's own label holds the toggle state: "加入发货" means check mode is off, so a tap
        // shows the bottom bar and turns check mode on, and any other label turns it off again.
        nav_bar.setRightOnClickListener {
            if (TextUtils.equals(id_nav_right_tv.text, "加入发货")) {
                id_nav_right_tv.text = "取消选择"
                id_order_manager_bottom_layout.visibility = View.VISIBLE
                adapter.setCheckMode(true)
            } else {
                id_nav_right_tv.text = "加入发货"
                id_order_manager_bottom_layout.visibility = View.GONE
                adapter.setCheckMode(false)
            }
        }

        id_order_manager_check_all.setOnClickListener {
            adapter.allChecked()
        }

        // `getCheckedOrders` returns an empty string when no checked row has an id, so an empty
        // result means nothing was selected.
        id_order_manager_express.setOnClickListener {
            val ordersId = adapter.getCheckedOrders()
            if (TextUtils.isEmpty(ordersId)) {
                toast("请至少选择一个发货")
            } else {
                ExpressSelectActivity.start(this, ordersId)
            }
        }

        id_order_status_bar.initText("待审核", "待加入发货")
        id_order_status_bar.listener = object : StatusBar.OnStatusClickListener{
            // Leaves check mode and hides the selection controls, since selecting orders is only
            // offered on the shipping tab, then loads the first page with no cursor.
            override fun onLeftClick() {
                index = 0
                id_nav_right_tv.visibility = View.GONE
                nav_bar.setRightLayoutGone()
                id_order_manager_bottom_layout.visibility = View.GONE
                adapter.setCheckMode(false)
                loadUnReviewedOrders()
            }

            // Starts two separate requests, the count badge and the first page of the list, and
            // each one updates its own view when it returns.
            override fun onRightClick() {
                index = 1
                id_bar_right_count_tv.visibility = View.VISIBLE
                nav_bar.setRightText("加入发货")
                loadUnExpressOrdersCount()
                loadUnExpressOrders()
            }
        }

        // Pull-to-refresh always calls `loadData` with no cursor, so the current tab's list is
        // replaced and its check flags are reset.
        id_order_manager_srl.setOnRefreshListener {
            loadData()
        }

        adapter.listener = object : LoadMoreListener {
            override fun onLoadMore() {
                // With `hasMore` true and a last row whose "order_id" is "A12", the next request
                // passes "A12" as the cursor; an empty list falls back to the first page.
                if (hasMore) {
                    if (!adapter.list.isEmpty()) {
                        val lastId = adapter.list[adapter.list.lastIndex].optString("order_id")
                        loadData(lastId)
                    } else {
                        loadData()
                    }
                } else {
                    adapter.hasMore = false
                }
            }
        }

        id_order_manager_rv.layoutManager = LinearLayoutManager(this)
        id_order_manager_rv.adapter = adapter

        // Clicks the status bar's right layout so the shipping tab opens the same way a user tap
        // opens it; if that layout is null, nothing is loaded.
        if (intent.getBooleanExtra("to_un_express", false)) {
            id_order_status_bar.rightLayout?.performClick()
        } else {
            loadData()
        }
    }

    /**
     * An empty `lastId` means the first page, and the callback then replaces the list instead of
     * appending to it.
     */
    fun loadData(lastId: String = "") {
        if (this.index == 0) {
            loadUnReviewedOrders(lastId)
        } else {
            loadUnExpressOrders(lastId)
        }
    }

    /**
     * An empty cursor calls the overload that takes no arguments; otherwise the last order id is
     * sent so the server returns the next page.
     */
    private fun loadUnExpressOrders(lastId: String = "") {
        if (TextUtils.isEmpty(lastId)) {
            OrderApi.instance.getUnExpressOrders().enqueue(loadCallback(lastId))
        } else {
            OrderApi.instance.getUnExpressOrders(lastId).enqueue(loadCallback(lastId))
        }
    }

    private fun loadUnReviewedOrders(lastId: String = "") {
        if (TextUtils.isEmpty(lastId)) {
            OrderApi.instance.getUnReviewedOrders().enqueue(loadCallback(lastId))
        } else {
            OrderApi.instance.getUnReviewedOrders(lastId).enqueue(loadCallback(lastId))
        }
    }

    /**
     * The loading dialog is shown as soon as the callback is built, which is at request time, and
     * both the success and failure paths dismiss it. `lastId` is captured so the response can
     * choose between `setData` and `appendData`.
     */
    private fun loadCallback(lastId: String = ""): Callback<ResponseBody> {
        showLoadingDialog()
        return object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>?, response: Response<ResponseBody>?) {
                dismissLoadingDialog()
                id_order_manager_srl.isRefreshing = false
                // A null response or body skips the list update, but the dialog and the refresh
                // spinner have already been stopped above.
                response?.body()?.string()?.let {
                    hasMore = it.optBool("has_more")
                    adapter.hasMore = hasMore
                    val list: List<String> = it.optArrayString("orders")
                    if (TextUtils.isEmpty(lastId)) {
                        adapter.setData(list)
                    } else {
                        adapter.appendData(list)
                    }
                }
            }

            override fun onFailure(call: Call<ResponseBody>?, t: Throwable?) {
                dismissLoadingDialog()
                toast("加载失败")
                id_order_manager_srl.isRefreshing = false
            }
        }
    }

    /**
     * A failed request shows 0 in the badge instead of leaving the old value.
     */
    private fun loadUnExpressOrdersCount() {
        OrderApi.instance.getUnExpressCount().enqueue(object: Callback<ResponseBody>{
            override fun onResponse(call: Call<ResponseBody>?, response: Response<ResponseBody>?) {
                response?.body()?.string()?.let {
                    setUnExpressOrdersCount(it.optInt("unexpress"))
                }
            }

            override fun onFailure(call: Call<ResponseBody>?, t: Throwable?) {
                setUnExpressOrdersCount(0)
            }

        })
    }

    private fun setUnExpressOrdersCount(count: Int) {
        id_bar_right_count_tv.text = count.toString()
    }

    interface LoadMoreListener {
        fun onLoadMore()
    }

    /**
     * Builds the rows: one per order string in `list`, then a single footer row at position
     * `list.size`, and only when the list is not empty.
     */
    class OrderAdapter(val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        val list: ArrayList<String> = ArrayList()
        var listener: LoadMoreListener? = null
        /**
         * Setting this refreshes only the footer row at `list.size` so its text matches; an empty
         * list has no footer to refresh.
         */
        var hasMore: Boolean = true
            set(value) {
                field = value
                if (!list.isEmpty()) {
                    notifyItemChanged(list.size)
                }
            }

        private var checkList = ArrayList<Boolean>()  // checked state per position in list
        private var isCheckMode = false

        /**
         * Turning check mode off clears every flag, so turning it on again starts with nothing
         * selected.
         */
        fun setCheckMode(isCheckMode: Boolean) {
            this.isCheckMode = isCheckMode
            if (!isCheckMode) {
                for (i in 0 until checkList.size) {
                    checkList[i] = false
                }
            }
            notifyDataSetChanged()
        }

        fun allChecked() {
            for (i in 0 until checkList.size) {
                checkList[i] = true
            }
            notifyDataSetChanged()
        }

        /**
         * Builds the result from the checked rows only: checked rows with ids "7" and "9" give
         * "7@9", and rows with an empty "order_id" are skipped.
         */
        fun getCheckedOrders(): String {
            var res = ""
            for (i in 0 until checkList.size) {
                if (checkList[i]) {
                    val id = list[i].optString("order_id")
                    if (!TextUtils.isEmpty(id)) {
                        if (!TextUtils.isEmpty(res)) {
                            res += "@"
                        }
                        res += id
                    }
                }
            }
            return res
        }

        fun setData(data: List<String>) {
            list.clear()
            list.addAll(data)
            // New data starts unchecked; only appended pages keep the flags of the rows above.
            checkList.clear()
            updateCheckList(data)
            notifyDataSetChanged()
        }

        fun appendData(data: List<String>) {
            list.addAll(data)
            updateCheckList(data)
            notifyDataSetChanged()
        }

        /**
         * Rebuilds `checkList` at `list.size` entries set to false, then copies the old flags for
         * the shared prefix. For example, appending 10 orders to 20 keeps the first 20 flags and
         * leaves the 10 new ones false. `data` is used only in the log line.
         */
        private fun updateCheckList(data: List<String>) {
            val oldCheckList = checkList
            checkList = ArrayList(list.size)
            for (i in 0 until list.size) {
                checkList.add(false)
            }
            for (i in 0 until min(oldCheckList.size, checkList.size)) {
                checkList[i] = oldCheckList[i]
            }
            println("updateCheckList " + data.size + " " + checkList.size)
        }

        /**
         * `getOrNull` treats a position past the end of `checkList` as unchecked instead of
         * throwing.
         */
        fun isPositionChecked(position: Int): Boolean {
            return checkList.getOrNull(position) ?: false
        }

        /**
         * The footer and order rows are told apart by holder type, and the footer's click triggers
         * `onLoadMore` only while `hasMore` is true.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is FootViewHolder) {
                if (hasMore) {
                    holder.info.text = "点击加载更多~"
                    holder.itemView.setOnClickListener {
                        listener?.onLoadMore()
                    }
                } else {
                    holder.info.text = "已经没有东西可以加载啦~"
                }
            }
            if (holder is OrderViewHolder) {
                val order = list[position]
                holder.id.text = "单号 ${order.optString("order_id")}"
                holder.receiver.text = "收件人 ${order.optString("receiver").optString("name")}"
                holder.weight.text = "${order.optDouble("weight").toTheString()} kg"
                holder.express.text = "€ ${order.optInt("express_lower_eur").toDividedBy100()}"

                // The channel picks where item names come from ("hongkong" reads
                // "e_express_items") and which tax field is shown; an unlisted channel shows a
                // fixed zero tax.
                val channel = order.optString("channel")
                holder.itemName.text = when(channel) {
                    "hongkong" -> order.optString("e_express_items").optArrayKey("item_name")
                    else -> order.optString("items").optArrayKey("item_name")
                }

                if (TextUtils.equals("cross_border", channel)) {
                    holder.tax.text = "€ ${order.optInt("cross_tax_eur").toDividedBy100()}"
                } else if (TextUtils.equals("personal", channel)) {
                    holder.tax.text = "€ ${order.optInt("personal_tax_eur").toDividedBy100()}"
                } else if (TextUtils.equals("hongkong", channel)) {
                    holder.tax.text = "€ ${order.optInt("hongkong_tax_eur").toDividedBy100()}"
                } else {
                    holder.tax.text = "€ 0.0"
                }

                if (isCheckMode) {
                    holder.cb.visibility = View.VISIBLE
                } else {
                    holder.cb.visibility = View.GONE
                }

                // The listener is removed before `isChecked` is set, so setting the flag on a
                // recycled view does not write that value into the flag of the row it showed
                // before.
                holder.cb.setOnCheckedChangeListener(null)
                holder.cb.isChecked = isPositionChecked(position)
                // Writes to the flag for the position captured at bind time; the bounds check
                // ignores positions that `checkList` no longer covers.
                holder.cb.setOnCheckedChangeListener { _, isChecked ->
                    if (position < checkList.size) {
                        checkList[position] = isChecked
                    }
                }
                // A tap opens the order detail only outside check mode, so tapping a row while
                // selecting does not leave the screen.
                holder.itemView.setOnClickListener {
                    if (!isCheckMode) {
                        OrderDescActivity.start(context, order)
                    }
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
            return if (viewType == 0) {
                val view = LayoutInflater.from(context).inflate(R.layout.item_order, parent, false)
                OrderViewHolder(view)
            } else {
                val view = LayoutInflater.from(context).inflate(R.layout.item_foot_view, parent, false)
                FootViewHolder(view)
            }

        }

        /**
         * An empty list reports zero rows, so no footer and no load-more prompt are shown until
         * the first page arrives.
         */
        override fun getItemCount(): Int {
            return if (list.isEmpty()) 0 else list.size + 1
        }

        /**
         * Returns 1 for the footer position and 0 for orders, which matches the branches in
         * `onCreateViewHolder`.
         */
        override fun getItemViewType(position: Int): Int {
            return if (list.isNotEmpty() && position == list.size) 1 else 0
        }
    }

    class FootViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val info: TextView = view.findViewById(R.id.item_foot_tv)
    }

    class OrderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val id: TextView = view.findViewById(R.id.item_order_id_tv)
        val itemName: TextView = view.findViewById(R.id.item_order_item_name_tv)
        val receiver: TextView = view.findViewById(R.id.item_order_receiver_tv)
        val weight: TextView = view.findViewById(R.id.item_order_weight_tv)
        val express: TextView = view.findViewById(R.id.item_order_express_tv)
        val tax: TextView = view.findViewById(R.id.item_order_tax_tv)
        val cb: SmoothCheckBox = view.findViewById(R.id.item_order_cb)
    }
}
