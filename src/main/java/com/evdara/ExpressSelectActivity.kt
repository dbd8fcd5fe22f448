/*
 * Shows a paged list of unpaid express shipments and lets the user add one order, whose id arrives
 * in the intent, to a chosen shipment. onResume and pull-to-refresh reload the first page, and the
 * footer row asks for the next page, keyed by the last item's id, through LoadMoreListener. One
 * shared callback replaces the adapter's list when lastId is empty and appends to it otherwise,
 * copying has_more into both the activity and the adapter. Tapping a row posts the order and
 * shipment ids, and on success opens ExpressManagerActivity and closes this screen.
 */
package com.evdara

import android.content.Context
import android.content.Intent
import android.os.Bundle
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
import com.evdara.base.isStatusSuccess
import com.evdara.base.optArrayString
import com.evdara.base.optBool
import com.evdara.base.optInt
import com.evdara.base.optString
import com.evdara.base.startActivity
import com.evdara.base.toast
import com.evdara.weight.NavBar

import kotlinx.android.synthetic.main.activity_express_select.*

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ExpressSelectActivity : BaseActivity() {

    /**
     * Holds the has_more flag from the latest response and gates onLoadMore; it stays false until
     * the first response arrives.
     */
    var has_more = false
    val adapter: ExpressAdapter = ExpressAdapter(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_express_select)
        initNav()
        // With an empty ordersId every row tap is ignored by the check in onBindViewHolder.
        adapter.ordersId = intent.getStringExtra("ordersId") ?: ""

        id_express_select_srl.setOnRefreshListener {
            loadData()
        }

        adapter.listener = object : LoadMoreListener {
            override fun onLoadMore() {
                // When the server reports no more pages, flipping adapter.hasMore redraws the
                // footer with the "nothing more" text instead of issuing a request.
                if (has_more) {
                    if (adapter.list.isNotEmpty()) {
                        // Paging uses a cursor: the last item's id becomes lastId, and a non-empty
                        // lastId makes the callback append rather than replace.
                        loadData(adapter.list.last().optString("id"))
                    } else {
                        loadData()
                    }
                } else {
                    adapter.hasMore = false
                }
            }
        }
        id_express_select_rv.layoutManager = LinearLayoutManager(this)
        id_express_select_rv.adapter = adapter
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the screen, for example after creating a shipment from the nav
        // bar, so any appended pages are replaced by a fresh first page.
        loadData()
    }

    private fun loadData(lastId: String = "") {
        // The refresh spinner also shows for footer loads; both callback paths clear it.
        id_express_select_srl.isRefreshing = true
        loadUnPaidExpress(lastId)
    }

    private fun loadUnPaidExpress(lastId: String = "") {
        // An empty lastId selects the no-argument call, which fetches the first page.
        if (TextUtils.isEmpty(lastId)) {
            ExpressApi.instance.getUnPaidExpress().enqueue(loadCallback(lastId))
        } else {
            ExpressApi.instance.getUnPaidExpress(lastId).enqueue(loadCallback(lastId))
        }
    }

    /**
     * Each request gets its own callback that captures lastId, so the response knows whether it
     * answers a first-page load or a next-page load.
     */
    private fun loadCallback(lastId: String = "") = object : Callback<ResponseBody> {
        override fun onFailure(call: Call<ResponseBody>?, t: Throwable?) {
            toast("加载失败")
            id_express_select_srl.isRefreshing = false
        }

        override fun onResponse(call: Call<ResponseBody>?, response: Response<ResponseBody>?) {
            id_express_select_srl.isRefreshing = false
            val data = response?.body()?.string() ?: ""
            has_more = data.optBool("has_more")
            adapter.hasMore = has_more
            val list = data.optArrayString("express")
            if (TextUtils.isEmpty(lastId)) {
                adapter.setData(list)
            } else {
                adapter.appendData(list)
            }
        }
    }

    private fun initNav() {
        nav_bar.setTitle("选择发货收入")
        nav_bar.setLeftInfo("订单管理")
        nav_bar.setLeftOnClickListener { finish() }
        nav_bar.setRightText("新建")
        nav_bar.setRightOnClickListener { startActivity(this, ExpressCreateActivity::class.java) }
    }

    class ExpressAdapter(val context: ExpressSelectActivity) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        var listener: LoadMoreListener? = null
        val list = arrayListOf<String>()
        var ordersId = ""
        /**
         * The setter redraws only the footer, which sits at index list.size. It skips the redraw
         * when the list is empty because no footer row exists then.
         */
        var hasMore = true
            set(value) {
                field = value
                if (list.isNotEmpty()) {
                    notifyItemChanged(list.size)
                }

            }

        fun setData(data: List<String>) {
            list.clear()
            list.addAll(data)
            notifyDataSetChanged()
        }

        fun appendData(data: List<String>) {
            list.addAll(data)
            // Redraws every row, not only the inserted range.
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
            if (viewType == 0) {
                val view = LayoutInflater.from(context).inflate(R.layout.item_express, parent, false)
                return ExpressViewHolder(view)
            } else {
                val view = LayoutInflater.from(context).inflate(R.layout.item_foot_view, parent, false)
                return FootViewHolder(view)
            }
        }

        // the row after the last item is the footer
        override fun getItemViewType(position: Int) = if (list.isNotEmpty() && position == list.size) 1 else 0

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is FootViewHolder) {
                // The footer is clickable only while more pages exist. Its click goes through the
                // activity's listener.
                if (hasMore) {
                    holder.info.text = "点击加载更多~"
                    holder.itemView.setOnClickListener {
                        listener?.onLoadMore()
                    }
                } else {
                    holder.info.text = "已经没有东西可以加载啦~"
                }
            }
            if (holder is ExpressViewHolder) {
                val item = list[position]
                val id = item.optString("id")
                holder.name.text = item.optString("name")
                holder.info.text = String.format("包裹数 %d  交寄时间 尚无", item.optInt("order_amount"))
                holder.time.text = String.format("创建时间 %s", item.optString("create_time"))
                holder.itemView.setOnClickListener {
                    // Taps do nothing unless both the shipment id and the order id are present.
                    if (TextUtils.isEmpty(id) || TextUtils.isEmpty(ordersId)) {
                        return@setOnClickListener
                    }
                    // The loading dialog is dismissed in both onResponse and onFailure.
                    context.showLoadingDialog()
                    ExpressApi.instance.addOrderToExpress(ordersId, id).enqueue(object : Callback<ResponseBody> {
                        override fun onResponse(call: Call<ResponseBody>?, response: Response<ResponseBody>?) {
                            context.dismissLoadingDialog()
                            val data = response?.body()?.string() ?: ""
                            // On success the screen finishes after opening the manager, so Back
                            // does not lead back to this list.
                            if (isStatusSuccess(data)) {
                                toast("加入发货成功")
                                startActivity(context, ExpressManagerActivity::class.java)
                                context.finish()
                            } else {
                                toast("加入发货失败")
                            }
                        }

                        override fun onFailure(call: Call<ResponseBody>?, t: Throwable?) {
                            context.dismissLoadingDialog()
                            toast("加入发货失败")
                        }
                    })
                }
            }
        }

        override fun getItemCount(): Int {
            // Example: 3 shipments give 4 rows, with the footer at position 3. An empty list shows
            // no rows and no footer, so load-more cannot be reached until a refresh returns items.
            return if (list.isEmpty()) 0 else list.size + 1
        }
    }

    class ExpressViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.item_express_name_tv)
        val info: TextView = view.findViewById(R.id.item_express_info_tv)
        val time: TextView = view.findViewById(R.id.item_express_time_tv)
    }

    class FootViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val info: TextView = view.findViewById(R.id.item_foot_tv)
    }

    interface LoadMoreListener {
        fun onLoadMore()
    }

    companion object {
        /**
         * Puts ordersId under the same key that onCreate reads.
         */
        fun start(context: Context, ordersId: String) {
            val intent = Intent(context, ExpressSelectActivity::class.java)
            intent.putExtra("ordersId", ordersId)
            context.startActivity(intent)
        }
    }
}
