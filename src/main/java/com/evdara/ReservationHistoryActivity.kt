/*
 * Shows a paged list of pickup reservations from ExpressApi.getPickUpList in a RecyclerView, with
 * pull-to-refresh and a footer row that loads the next page when tapped. onCreate wires the
 * refresh gesture and the adapter's LoadMoreListener, then loadReservationHistory turns the
 * spinner on and enqueues the request. The callback turns the spinner off, reads has_more and
 * pick_ups from the JSON body, and either replaces or appends the adapter's items. The "id" of the
 * last loaded item is the paging cursor. The spinner's refreshing state also marks a request in
 * flight, and has_more is copied into the adapter's hasMore so the footer can show the right text.
 */
package com.evdara

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.evdara.api.ExpressApi
import com.evdara.base.BaseActivity
import com.evdara.base.optArrayString
import com.evdara.base.optBool
import com.evdara.base.optString
import com.evdara.base.toast
import com.evdara.weight.NavBar

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ReservationHistoryActivity : BaseActivity() {

    /**
     * Built when the activity is constructed, with the activity as its Context for inflating rows
     * and resolving colors.
     */
    val reservationHistoryAdapter = ReservationHistoryAdapter(this)
    /**
     * Holds has_more from the latest response and starts false, while the adapter's own hasMore
     * starts true.
     */
    var has_more = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reservation_history)
        initNav()
        // Pulling down reloads from the first page, so the list is replaced rather than extended.
        findViewById<SwipeRefreshLayout>(R.id.id_reservation_history_srl).setOnRefreshListener {
            loadReservationHistory()
        }
        reservationHistoryAdapter.listener = object : LoadMoreListener {
            override fun onLoadMore() {
                // A page still loading is not asked for again.
                if (findViewById<SwipeRefreshLayout>(R.id.id_reservation_history_srl).isRefreshing) return
                // If the last response said nothing more is left, the footer is switched to its
                // end state instead of sending a request.
                if (has_more) {
                    if (reservationHistoryAdapter.list.isNotEmpty()) {
                        // The last item's "id" is the cursor; for example, if the loaded items
                        // have ids 7, 8 and 9, the next request passes "9".
                        val lastId = reservationHistoryAdapter.list[reservationHistoryAdapter.list.lastIndex].optString("id")
                        loadReservationHistory(lastId)
                    } else {
                        // With no items yet, there is no cursor, so the first page is requested
                        // instead.
                        loadReservationHistory()
                    }
                } else {
                    reservationHistoryAdapter.hasMore = false
                }
            }

        }
        findViewById<RecyclerView>(R.id.id_reservation_history_rv).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.id_reservation_history_rv).adapter = reservationHistoryAdapter
        loadReservationHistory()
    }

    /**
     * The empty default means "first page"; it is passed on to the callback so the response knows
     * whether to replace or append.
     */
    private fun loadReservationHistory(lastId: String = "") {
        // Turning the spinner on before enqueueing is what makes the isRefreshing check in
        // onLoadMore block a second request.
        findViewById<SwipeRefreshLayout>(R.id.id_reservation_history_srl).isRefreshing = true
        ExpressApi.instance.getPickUpList(lastId).enqueue(createLoadReservationHistoryCallback(lastId))
    }

    /**
     * Each request gets its own callback that captures lastId, so one callback type serves both
     * first-page loads and appends.
     */
    fun createLoadReservationHistoryCallback(lastId: String = ""): Callback<ResponseBody> = object : Callback<ResponseBody> {
        override fun onResponse(call: Call<ResponseBody>?, response: Response<ResponseBody>?) {
            // The spinner reset is posted to the main looper, because it touches a view.
            Handler(Looper.getMainLooper()).post(object : Runnable {
                override fun run() {
                    findViewById<SwipeRefreshLayout>(R.id.id_reservation_history_srl).isRefreshing = false
                }
            })
            // A null response or a missing body is treated as an empty string before it is parsed.
            val res = response?.body()?.string() ?: ""
            has_more = res.optBool("has_more")
            // Assigning hasMore runs the adapter's setter, which redraws the footer row.
            reservationHistoryAdapter.hasMore = has_more
            val list = res.optArrayString("pick_ups")
            // An empty lastId means the first page, which replaces the current items
            if (lastId.isEmpty()) {
                reservationHistoryAdapter.setData(list)
            } else {
                reservationHistoryAdapter.appendData(list)
            }
        }

        override fun onFailure(call: Call<ResponseBody>?, t: Throwable?) {
            Handler(Looper.getMainLooper()).post(object : Runnable {
                override fun run() {
                    findViewById<SwipeRefreshLayout>(R.id.id_reservation_history_srl).isRefreshing = false
                }
            })
            // On failure the current items stay as they are, and only the spinner is stopped and a
            // toast is shown.
            toast("加载数据失败")
        }

    }

    private fun initNav() {
        findViewById<NavBar>(R.id.nav_bar).setTitle("预约历史")
        findViewById<NavBar>(R.id.nav_bar).setLeftInfo("预约取货")
        findViewById<NavBar>(R.id.nav_bar).setLeftOnClickListener {
            finish()
        }
    }

    /**
     * Items are kept as raw JSON strings and read field by field when bound. When the list is
     * non-empty, the row count is the item count plus one footer row at the end.
     */
    class ReservationHistoryAdapter(val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        var listener: LoadMoreListener? = null

        val list = arrayListOf<String>()
        /**
         * The setter redraws only the footer, at position list.size, and skips this when the list
         * is empty because no footer row exists then.
         */
        var hasMore = true
            set(value) {
                field = value
                if (list.isNotEmpty()) {
                    notifyItemChanged(list.size)
                }
            }

        /**
         * Clears the list before adding, so a refresh never leaves rows from an earlier load.
         */
        fun setData(data: List<String>) {
            list.clear()
            list.addAll(data)
            notifyDataSetChanged()
        }

        fun appendData(data: List<String>) {
            list.addAll(data)
            // The full redraw also rebinds the footer, which now sits at the new end position.
            notifyDataSetChanged()
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is FootViewHolder) {
                if (hasMore) {
                    holder.info.text = "点击加载更多~"
                    // Only the footer calls back into the activity; the activity decides whether a
                    // page is actually requested.
                    holder.itemView.setOnClickListener {
                        listener?.onLoadMore()
                    }
                } else {
                    holder.info.text = "已经没有东西可以加载啦~"
                }
            }
            if (holder is ReservationHistoryViewHolder) {
                // Item rows only occur at positions below list.size, so this index is always
                // within the list.
                val item = list[position]
                holder.timeTv.text = String.format("时间：%s %s-%s", item.optString("date"),
                        item.optString("ready_time"), item.optString("close_time"))
                holder.statusTv.text = statusText(item.optString("status"))
                holder.line1Tv.text = item.optString("phone")
                holder.line2Tv.text = String.format("%s %s楼 %s", item.optString("AddressLine"),
                        item.optString("floor"), item.optString("City"))
                // Both branches set the colors and the error line's visibility, so a reused holder
                // does not keep the previous row's "failure" look.
                if (TextUtils.equals(item.optString("status"), "failure")) {
                    holder.timeTv.setTextColor(ContextCompat.getColor(context, R.color.text_red))
                    holder.statusTv.setTextColor(ContextCompat.getColor(context, R.color.text_red))
                    holder.errorInfo.text = String.format("错误信息：%s", item.optString("failed_message"))
                    holder.errorInfo.visibility = View.VISIBLE
                } else {
                    holder.timeTv.setTextColor(ContextCompat.getColor(context, R.color.text_blue))
                    holder.statusTv.setTextColor(ContextCompat.getColor(context, R.color.text_blue))
                    holder.errorInfo.visibility = View.GONE
                }
            }
        }

        /**
         * Only "success" and "failure" get display text; any other status code is shown as it is.
         */
        fun statusText(status: String) = when (status) {
            "success" -> "预约成功"
            "failure" -> "预约失败"
            else -> status
        }

        override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
            // Type 0 is an item row; every other type returns the footer holder.
            if (viewType == 0) {
                val view = LayoutInflater.from(context).inflate(R.layout.item_reservation_history, parent, false)
                return ReservationHistoryViewHolder(view)
            } else {
                val view = LayoutInflater.from(context).inflate(R.layout.item_foot_view, parent, false)
                return FootViewHolder(view)
            }
        }

        override fun getItemCount(): Int {
            if (list.isEmpty()) return 0
            // For example, 3 items give a count of 4, with the footer at position 3.
            return list.size + 1
        }

        // The position after the last item is the footer (type 1)
        override fun getItemViewType(position: Int): Int {
            if (!list.isEmpty() && position == list.size) return 1
            return 0
        }

    }

    /**
     * Looks up the row's TextViews once, when the holder is created, so binding does not search
     * the view tree again.
     */
    class ReservationHistoryViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val timeTv = view.findViewById<TextView>(R.id.item_reservation_time)
        val statusTv = view.findViewById<TextView>(R.id.item_reservation_status)
        val errorInfo = view.findViewById<TextView>(R.id.item_reservation_error_info)
        val line1Tv = view.findViewById<TextView>(R.id.item_reservation_line1)
        val line2Tv = view.findViewById<TextView>(R.id.item_reservation_line2)
    }

    class FootViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val info = view.findViewById<TextView>(R.id.item_foot_tv)
    }

    interface LoadMoreListener {
        fun onLoadMore()
    }
}
