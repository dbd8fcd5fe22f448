/*
 * Shows a list of shipments in two tabs, unpaid and paid, and fetches them page by page from
 * ExpressApi. The selected tab decides which endpoint loadData calls, and each response either
 * replaces the list or is appended to it. Pull-to-refresh and every resume reload the first page.
 * The adapter renders one row per JSON item plus a footer row, and a tap on the footer asks for
 * the page after the last item's "id". A long press deletes an unpaid entry and then removes its
 * row.
 */
package com.evdara

import android.content.Intent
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
import com.evdara.api.ExpressApi
import com.evdara.base.BaseActivity
import com.evdara.base.isStatusSuccess
import com.evdara.base.optArrayString
import com.evdara.base.optBool
import com.evdara.base.optInt
import com.evdara.base.optString
import com.evdara.base.startActivity
import com.evdara.base.toast
import com.evdara.weight.StatusBar
import kotlinx.android.synthetic.main.activity_express_manager.*
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ExpressManagerActivity : BaseActivity() {
    /**
     * Tab selector: 0 loads unpaid shipments and any other value loads paid ones; only the status
     * bar clicks change it.
     */
    var index = 0
    val adapter = ExpressAdapter(this)

    /**
     * Copied from the most recent response's "has_more" flag and checked before another page is
     * requested.
     */
    var has_more = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_express_manager)
        initNav()
        initBar()

        id_express_manager_srl.setOnRefreshListener {
            loadData()
        }
        adapter.listener = object : LoadMoreListener {
            override fun onLoadMore() {
                if (has_more) {
                    if (!adapter.list.isEmpty()) {
                        // The last loaded item's id is the cursor; a non-empty lastId also makes
                        // the callback append rather than replace.
                        val lastId = adapter.list[adapter.list.lastIndex].optString("id")
                        loadData(lastId)
                    } else {
                        loadData()
                    }
                } else {
                    // Setting hasMore to false redraws the footer so it shows the end-of-list text
                    // instead of requesting a page.
                    adapter.hasMore = false
                }
            }
        }
        id_express_manager_rv.layoutManager = LinearLayoutManager(this)
        id_express_manager_rv.adapter = adapter
    }

    override fun onResume() {
        super.onResume()
        // Returning to this screen, for example from the create screen, reloads page one and
        // replaces the current list.
        loadData()
    }

    /**
     * An empty lastId means the first page; any other value asks for items after that id.
     */
    private fun loadData(lastId: String = "") {
        if (index == 0) {
            loadUnPaidExpress(lastId)
        } else {
            loadPaidExpress(lastId)
        }
    }

    private fun loadPaidExpress(lastId: String = "") {
        // Without a cursor, the overload that takes no argument is called.
        if (TextUtils.isEmpty(lastId)) {
            ExpressApi.instance.getPaidExpress().enqueue(loadCallback(lastId))
        } else {
            ExpressApi.instance.getPaidExpress(lastId).enqueue(loadCallback(lastId))
        }
    }

    private fun loadUnPaidExpress(lastId: String = "") {
        if (TextUtils.isEmpty(lastId)) {
            ExpressApi.instance.getUnPaidExpress().enqueue(loadCallback(lastId))
        } else {
            ExpressApi.instance.getUnPaidExpress(lastId).enqueue(loadCallback(lastId))
        }
    }

    /**
     * The loading dialog is shown while the callback is built, just before enqueue, and both
     * callback paths dismiss it. The captured lastId later decides whether the result replaces or
     * extends the list.
     */
    private fun loadCallback(lastId: String = ""): Callback<ResponseBody> {
        showLoadingDialog()
        return object : Callback<ResponseBody> {
            override fun onFailure(call: Call<ResponseBody>?, t: Throwable?) {
                dismissLoadingDialog()
                toast("加载失败")
                // The refresh spinner must be stopped here too, or a failed pull-to-refresh would
                // spin forever.
                id_express_manager_srl.isRefreshing = false
            }

            override fun onResponse(call: Call<ResponseBody>?, response: Response<ResponseBody>?) {
                dismissLoadingDialog()
                id_express_manager_srl.isRefreshing = false
                // A null response or body leaves the list and hasMore untouched.
                response?.body()?.string()?.let { body ->
                    has_more = body.optBool("has_more")
                    // This runs before the new items are added, so the setter redraws the footer
                    // at the old size.
                    adapter.hasMore = has_more
                    val list = body.optArrayString("express")
                    // A first-page load clears the old rows, so switching tabs never mixes paid
                    // and unpaid items.
                    if (TextUtils.isEmpty(lastId)) {
                        adapter.setData(list)
                    } else {
                        adapter.appendData(list)
                    }
                }
            }
        }
    }

    private fun initBar() {
        id_express_status_bar.initText("待支付", "已支付")
        id_express_status_bar.listener = object : StatusBar.OnStatusClickListener {
            override fun onLeftClick() {
                // Storing the tab keeps refresh and load-more on the same endpoint; the "新建"
                // action is shown only on the unpaid tab.
                index = 0
                nav_bar.setRightLayoutVisibility()
                loadUnPaidExpress()
            }

            override fun onRightClick() {
                index = 1
                nav_bar.setRightLayoutGone()
                loadPaidExpress()
            }

        }
    }

    private fun initNav() {
        nav_bar.setTitle("发货列表")
        nav_bar.setLeftOnClickListener { finish() }
        nav_bar.setRightText("新建")
        nav_bar.setRightOnClickListener {
            startActivity(this, ExpressCreateActivity::class.java)
        }
    }

    /**
     * Lets the adapter's footer ask the activity for the next page without knowing which endpoint
     * is active.
     */
    interface LoadMoreListener {
        fun onLoadMore()
    }

    /**
     * Positions 0 to list.size-1 are shipments and position list.size is the footer. An empty list
     * shows no rows at all, not even a footer.
     */
    class ExpressAdapter(val context: ExpressManagerActivity) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        var listener: LoadMoreListener? = null
        val list = ArrayList<String>()
        /**
         * The footer sits at index list.size, so with 10 items position 10 is redrawn. It is
         * skipped when the list is empty because no footer exists then.
         */
        var hasMore: Boolean = true
            set(value) {
                field = value
                if (!list.isEmpty()) {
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
            notifyDataSetChanged()
        }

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

            if (holder is ExpressViewHolder) {
                val item = list[position]
                // An item without an id can be neither opened nor deleted; its taps do nothing.
                val id = item.optString("id")

                holder.name.text = item.optString("name")
                // "order_amount" is read as an int and shown as the package count.
                holder.info.text = String.format("包裹数 %d  交寄时间 尚无", item.optInt("order_amount"))
                holder.time.text = String.format("创建时间 %s", item.optString("create_time"))
                holder.itemView.setOnClickListener {
                    if (!TextUtils.isEmpty(id)) {
                        val intent = Intent(context, ExpressDescActivity::class.java)
                        intent.putExtra("id", id)
                        context.startActivity(intent)
                    }
                }

                holder.itemView.setOnLongClickListener {
                    val builder = MaterialDialog.Builder(context)
                            .theme(Theme.LIGHT)
                            .content("删除发货")
                            .positiveText("确定")
                            .negativeText("取消")
                    builder.contentColor(ContextCompat.getColor(context, R.color.text_black))
                    builder.positiveColor(ContextCompat.getColor(context, R.color.text_red))
                    builder.negativeColor(ContextCompat.getColor(context, R.color.text_gray))

                    // A "paid" status is refused locally with a toast, and no delete request is
                    // sent.
                    builder.onPositive { _, _ ->
                        if (!TextUtils.isEmpty(id)) {
                            val status = item.optString("status")
                            if (TextUtils.equals(status, "paid")) {
                                toast("只能删除未支付的发货")
                            } else {
                                // The position comes from bind time, so deleteExpress later
                                // removes whatever row is at that index.
                                deleteExpress(id, position)
                            }

                        }
                    }.show()
                    true
                }
            }
        }

        /**
         * The server's "localized_message", when non-empty, is shown as is and the list is left
         * unchanged. Otherwise isStatusSuccess on the raw body decides between removing the row
         * and a failure toast.
         */
        fun deleteExpress(id: String, position: Int) {
            context.showLoadingDialog()
            ExpressApi.instance.deleteExpress(id).enqueue(object : Callback<ResponseBody> {
                override fun onFailure(call: Call<ResponseBody>?, t: Throwable?) {
                    context.dismissLoadingDialog()
                    toast("删除失败")
                }

                override fun onResponse(call: Call<ResponseBody>?, response: Response<ResponseBody>?) {
                    context.dismissLoadingDialog()
                    // A missing body becomes an empty string, so the branches below work on ""
                    // instead of null.
                    val str = response?.body()?.string() ?: ""
                    val localized_message = str.optString("localized_message")
                    if (localized_message.length > 0) {
                        toast(localized_message)
                    } else {
                        if (isStatusSuccess(str)) {
                            // The list change and the notify are posted together to the main
                            // looper, so the adapter sees them on the UI thread.
                            Handler(Looper.getMainLooper()).post {
                                list.removeAt(position)
                                // A full refresh rebinds every row, so rows after the removed one
                                // get new positions for later deletes.
                                notifyDataSetChanged()
                            }
                        } else {
                            toast("删除失败")
                        }
                    }
                }
            })

        }

        /**
         * View type 0 inflates a shipment row and any other type inflates the footer;
         * getItemViewType returns only 0 or 1.
         */
        override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
            return if (viewType == 0) {
                val view = LayoutInflater.from(context).inflate(R.layout.item_express, parent, false)
                ExpressViewHolder(view)
            } else {
                val view = LayoutInflater.from(context).inflate(R.layout.item_foot_view, parent, false)
                FootViewHolder(view)
            }
        }

        override fun getItemCount(): Int {
            // One extra slot for the footer: 5 items give a count of 6.
            return if (list.isEmpty()) 0 else list.size + 1
        }

        override fun getItemViewType(position: Int): Int {
            // Only the slot just past the last item is the footer; every other position is a
            // shipment.
            return if (!list.isEmpty() && position == list.size) 1 else 0
        }
    }

    /**
     * Holds the footer's single text view, which shows either the load-more prompt or the
     * end-of-list text.
     */
    class FootViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val info = view.findViewById<View>(R.id.item_foot_tv) as TextView
    }

    /**
     * Caches the three text views of a shipment row, so binding does not look them up again.
     */
    class ExpressViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name = view.findViewById<View>(R.id.item_express_name_tv) as TextView
        val info = view.findViewById<View>(R.id.item_express_info_tv) as TextView
        val time = view.findViewById<View>(R.id.item_express_time_tv) as TextView
    }
}
