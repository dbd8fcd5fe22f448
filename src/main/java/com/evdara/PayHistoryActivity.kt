/*
 * Shows a payment history as a paged list with pull-to-refresh. loadPayHistory sends the request,
 * and its callback parses the reply, stores has_more in the activity, and either replaces or
 * extends the adapter's list depending on whether a cursor id was sent. The adapter draws one row
 * per entry plus a trailing footer row. Tapping the footer calls the LoadMoreListener, which asks
 * for the page after the last entry's id. The callback sets the activity's has_more and the
 * adapter's hasMore from the same reply, so the footer text and the listener's decision agree.
 */
package com.evdara

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.evdara.api.PayApi
import com.evdara.base.BaseActivity
import com.evdara.base.optArrayString
import com.evdara.base.optBool
import com.evdara.base.optInt
import com.evdara.base.optString
import com.evdara.base.toDividedBy100
import com.evdara.base.toast
import kotlinx.android.synthetic.main.activity_pay_history.*
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PayHistoryActivity : BaseActivity() {

    /**
     * Set from each reply; the footer listener reads it to decide whether to request another page.
     */
    var has_more = false
    val payHistoryAdapter = PayHistoryAdapter(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pay_history)
        nav_bar.setTitle("支付历史")
        nav_bar.setLeftOnClickListener { finish() }
        // A pull refresh sends no cursor, so the reply replaces the whole list.
        id_pay_history_srl.setOnRefreshListener { loadPayHistory() }
        payHistoryAdapter.listener = object : LoadMoreListener {
            override fun onLoadMore() {
                if (has_more) {
                    // With nothing loaded yet, the first page is requested instead of using a
                    // cursor.
                    if (payHistoryAdapter.list.isEmpty()) {
                        loadPayHistory()
                    } else {
                        // The last entry's id is the cursor, so the next page follows on from it.
                        val lastId = payHistoryAdapter.list.last().optString("id")
                        loadPayHistory(lastId)
                    }
                } else {
                    // The footer keeps its click handler after it switches to the end text, so a
                    // later tap lands here and only redraws the footer.
                    payHistoryAdapter.setHasMore(false)
                }
            }
        }
        id_pay_history_rv.layoutManager = LinearLayoutManager(this)
        id_pay_history_rv.adapter = payHistoryAdapter
        loadPayHistory()
    }

    /**
     * An empty lastId asks for the first page; any other value asks for entries after that id.
     */
    fun loadPayHistory(lastId: String = "") {
        id_pay_history_srl.isRefreshing = true
        PayApi.instance.getPayHistory(lastId).enqueue(createLoadPayHistoryCallback(lastId))
    }

    fun createLoadPayHistoryCallback(lastId: String = ""): Callback<ResponseBody> {
        return object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>?, response: Response<ResponseBody>?) {
                Handler(Looper.getMainLooper()).post {
                    id_pay_history_srl.isRefreshing = false
                }
                // A missing response or body is read as an empty string before parsing.
                val body = response?.body()?.string() ?: ""
                has_more = body.optBool("has_more")
                val pays = body.optArrayString("pays")
                payHistoryAdapter.setHasMore(has_more)
                // The lastId that was sent decides the merge: empty replaces, otherwise the page
                // is appended. For example, with 20 entries and a cursor set, a 10-entry reply
                // leaves 30.
                if (lastId.isEmpty()) {
                    payHistoryAdapter.setData(pays)
                } else {
                    payHistoryAdapter.appendData(pays)
                }
            }

            override fun onFailure(call: Call<ResponseBody>?, t: Throwable?) {
                Handler(Looper.getMainLooper()).post {
                    id_pay_history_srl.isRefreshing = false
                }
                toast("加载数据失败")
            }
        }
    }

    class PayHistoryAdapter(val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * Each entry is kept as a raw string, and its fields are read with the opt helpers each
         * time it is bound.
         */
        val list = ArrayList<String>()

        var listener : LoadMoreListener? = null

        /**
         * Starts true so the footer offers loading until a reply says otherwise.
         */
        private var hasMore = true

        fun setData(data: List<String>) {
            list.clear()
            list.addAll(data)
            notifyDataSetChanged()
        }

        fun setHasMore(more: Boolean) {
            hasMore = more
            if (list.isNotEmpty())
                // The footer sits at position list.size and exists only when the list has entries.
                notifyItemChanged(list.size)
        }

        fun appendData(data: List<String>) {
            list.addAll(data)
            notifyDataSetChanged()
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is FootViewHolder) {
                if (hasMore) {
                    holder.info.text = "点击加载更多~"
                    holder.itemView.setOnClickListener { listener?.onLoadMore() }
                } else {
                    holder.info.text = "已经没有东西可以加载啦~"
                }
            }

            if (holder is PayHistoryViewHolder) {
                val ph = list[position]
                holder.contentTv.text = String.format("%s - 发货 %s", ph.optString("pay_type"), ph.optString("related_id"))
                holder.timeTv.text = ph.optString("update_time")
                // The sign comes from total_eur only, and both amounts are shown as absolute
                // values so the minus is not repeated. For example, total_eur -1250 gives "-" and
                // passes 1250 to toDividedBy100.
                val s = if (ph.optInt("total_eur") < 0) {
                    "-"
                } else {
                    ""
                }
                holder.priceTv.text = String.format("%s € %s / ￥%s", s, (Math.abs(ph.optInt("total_eur"))).toDividedBy100(), (Math.abs(ph.optInt("total_rmb")).toDividedBy100()))
                // Channel names are matched exactly; any other value shows the balance icon.
                when (ph.optString("pay_channel")) {
                    "微信支付" -> holder.channelIcon.setBackgroundResource(R.drawable.wechat)
                    "支付宝" -> holder.channelIcon.setBackgroundResource(R.drawable.alipay)
                    "欧洲信用卡支付" -> holder.channelIcon.setBackgroundResource(R.drawable.sepa)
                    else -> holder.channelIcon.setBackgroundResource(R.drawable.balance)
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {

            return if (viewType == 0) {
                val view = LayoutInflater.from(context).inflate(R.layout.item_pay_history, parent, false)
                PayHistoryViewHolder(view)
            } else {
                val view = LayoutInflater.from(context).inflate(R.layout.item_foot_view, parent, false)
                FootViewHolder(view)
            }

        }

        override fun getItemCount(): Int {
            // One extra row for the footer, but none at all when the list is empty: 3 entries give
            // 4 rows, with the footer at position 3.
            return if (list.isEmpty()) 0 else list.size + 1
        }

        override fun getItemViewType(position: Int): Int {
            // Only the position just past the last entry is the footer.
            return if (list.isEmpty() || position != list.size) {
                0
            } else {
                1
            }
        }
    }

    class PayHistoryViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val contentTv = view.findViewById<TextView>(R.id.item_pay_history_content_tv)
        val timeTv = view.findViewById<TextView>(R.id.item_pay_history_time_tv)
        val priceTv = view.findViewById<TextView>(R.id.item_pay_history_price_tv)
        val channelIcon = view.findViewById<View>(R.id.item_pay_history_icon) as ImageView
    }

    class FootViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val info = view.findViewById<View>(R.id.item_foot_tv) as TextView
    }

    interface LoadMoreListener {
        fun onLoadMore()
    }
}
