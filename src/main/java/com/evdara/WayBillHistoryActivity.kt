/*
 * Shows a paged history of bought waybills. onCreate wires pull-to-refresh and the adapter's
 * footer click to loadData, which requests the first page when no id is given, or the page after a
 * given bill id. The callback then replaces or appends the parsed "bills" JSON strings in the
 * adapter. The shared has_more flag, set from each response, decides whether a footer click
 * fetches another page. It is also copied into the adapter's hasMore so the footer text follows
 * it, and the adapter draws one row per bill plus a trailing footer.
 */
package com.evdara

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.evdara.api.WayBillApi
import com.evdara.base.BaseActivity
import com.evdara.base.optArrayString
import com.evdara.base.optBool
import com.evdara.base.optLong
import com.evdara.base.optString
import com.evdara.base.toast
import com.evdara.weight.NavBar
import java.text.SimpleDateFormat
import kotlinx.android.synthetic.main.activity_way_bill_history.*
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class WayBillHistoryActivity : BaseActivity() {

    /**
     * Created along with the activity and given it as its context; each bill is kept as a raw JSON
     * string.
     */
    val adapter = WayBillHistoryAdapter(this)

    /**
     * Written only by server responses, so until the first response it is false and a footer tap
     * just switches the footer to its no-more text.
     */
    var has_more = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_way_bill_history)
        initNav()
        id_way_bill_history_srl.setOnRefreshListener { loadData() }
        id_way_bill_history_rv.layoutManager = LinearLayoutManager(this)
        id_way_bill_history_rv.adapter = adapter
        adapter.listener = object : LoadMoreListener {
            override fun onLoadMore() {
                if (has_more) {
                    if (adapter.list.isNotEmpty()) {
                        // The id of the last loaded bill is the paging cursor; for example, if the
                        // last bill has id "57", loadData("57") asks for the bills after it.
                        val last = adapter.list[adapter.list.lastIndex]
                        val lastId = last.optString("id")
                        loadData(lastId)
                    } else {
                        loadData()
                    }
                } else {
                    // Turning hasMore off rebinds the footer so it shows the no-more text and is
                    // not given a new click listener.
                    adapter.hasMore = false
                }
            }
        }
        loadData()
    }

    /**
     * An empty lastId means a first-page load whose result replaces the list; any other value must
     * parse as an Int, or toInt throws NumberFormatException.
     */
    fun loadData(lastId: String = "") {
        // The spinner is shown for both refresh and load-more, and both callback branches clear
        // it.
        id_way_bill_history_srl.isRefreshing = true
        (if (lastId.isEmpty()) WayBillApi.instance.loadWayBillHistory()
        else WayBillApi.instance.loadWayBillHistory(lastId.toInt())).enqueue(createCallBack(lastId))
    }

    /**
     * lastId is captured so the response knows whether to replace the list or append to it.
     */
    private fun createCallBack(lastId: String): Callback<ResponseBody> {
        return object : Callback<ResponseBody> {
            override fun onFailure(call: Call<ResponseBody>?, t: Throwable?) {
                Handler(Looper.getMainLooper()).post { id_way_bill_history_srl.isRefreshing = false }
                toast("加载数据失败")
            }

            override fun onResponse(call: Call<ResponseBody>?, response: Response<ResponseBody>?) {
                Handler(Looper.getMainLooper()).post { id_way_bill_history_srl.isRefreshing = false }
                // A missing response or body is treated as an empty string before the fields are
                // read.
                val str = response?.body()?.string() ?: ""
                has_more = str.optBool("has_more")
                val list = str.optArrayString("bills")
                // hasMore is set before the new data, so its setter refreshes the footer position
                // of the list as it was before this page.
                adapter.hasMore = has_more
                if (lastId.isEmpty()) {
                    adapter.setData(list)
                } else {
                    adapter.appendData(list)
                }
            }
        }
    }

    private fun initNav() {
        nav_bar.setTitle("购买历史")
        nav_bar.setLeftInfo("购买回邮单")
        nav_bar.setLeftOnClickListener {
            finish()
        }
    }

    class WayBillHistoryAdapter(val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        var listener: LoadMoreListener? = null

        val list = ArrayList<String>()

        /**
         * The setter refreshes the footer row at index list.size, and does nothing when the list
         * is empty because there is no footer then.
         */
        var hasMore = true
            set(value) {
                field = value
                if (list.isNotEmpty()) {
                    notifyItemChanged(list.size)
                }
            }

        override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
            // viewType 0 is a bill row and anything else is the footer, matching getItemViewType.
            return if (viewType == 0) {
                val view = LayoutInflater.from(context).inflate(R.layout.item_way_bill_history, parent, false)
                WayBillHistoryViewHolder(view)
            } else {
                val view = LayoutInflater.from(context).inflate(R.layout.item_foot_view, parent, false)
                FootViewHolder(view)
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is FootViewHolder) {
                if (hasMore) {
                    holder.info.text = "点击加载更多~"
                    holder.itemView.setOnClickListener {
                        listener?.onLoadMore()
                    }
                } else holder.info.text = "已经没有东西可以加载啦~"
            }
            if (holder is WayBillHistoryViewHolder) {
                // Only positions below list.size reach here, because the footer position gets type
                // 1.
                val item = list[position]
                val create_time = item.optLong("create_time")
                val timeStr = toTime(create_time)
                holder.line1.text = "$timeStr 承运商：${item.optString("type")}"
                holder.line2.text = "单号：${item.optString("way_bill_id")}"

            }
        }


        fun setData(data: List<String>) {
            list.clear()
            list.addAll(data)
            notifyDataSetChanged()
        }

        fun appendData(data: List<String>) {
            list.addAll(data)
            notifyDataSetChanged()
        }

        // The last position holds the footer view
        override fun getItemViewType(position: Int): Int {
            // For example, with three bills, positions 0 to 2 are bill rows and position 3 is the
            // footer.
            return if (list.isNotEmpty() && position == list.size) 1 else 0
        }

        override fun getItemCount(): Int {
            // The footer appears only when at least one bill exists.
            return if (list.isEmpty()) 0 else list.size + 1
        }

        // timestamp is in seconds
        fun toTime(timestamp: Long): String {
            val format = SimpleDateFormat("yyyy-MM-dd HH:mm")
            // Seconds become milliseconds, e.g. 1500000000 becomes 1500000000000, formatted in the
            // device's default time zone.
            return format.format(timestamp * 1000)
        }
    }

    /**
     * Holds a bill row's two text lines: the time with the carrier type, and the waybill number.
     */
    class WayBillHistoryViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val line1: TextView
        val line2: TextView

        init {
            line1 = view.findViewById(R.id.item_way_bill_history_line1) as TextView
            line2 = view.findViewById(R.id.item_way_bill_history_line2) as TextView
        }

    }

    class FootViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val info: TextView
        init {
            info = view.findViewById(R.id.item_foot_tv) as TextView
        }
    }

    /**
     * Implemented in onCreate to fetch the next page when the footer is tapped.
     */
    interface LoadMoreListener {
        fun onLoadMore()
    }
}
