/*
 * Shows goods, each held as a JSON string, in a list grouped under the key that
 * PyHelper.formatAlpha returns for its brand, with a letter side bar for jumping, a search box and
 * long-press delete. onResume calls loadData, which passes the server items through
 * handleGoodsList. The sorted result is stored in allList and also given to the adapter, whose own
 * list is what is shown. Search filters allList into the adapter, and a successful delete removes
 * the item from both lists. Every load and delete response updates a timestamp in VoltooHelper,
 * and deleteGoods sends the stored value back with its request.
 */
package com.evdara

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.Theme
import com.king.view.slidebar.SlideBar
import com.evdara.api.GoodsApi
import com.evdara.base.BaseActivity
import com.evdara.base.PyHelper
import com.evdara.base.isStatusSuccess
import com.evdara.base.optArrayString
import com.evdara.base.optInt
import com.evdara.base.optString
import com.evdara.base.toDividedBy100
import com.evdara.base.toast
import com.evdara.base.VoltooHelper
import com.evdara.event.GoodsEvent

import kotlinx.android.synthetic.main.activity_goods_list.*

import okhttp3.ResponseBody

import org.greenrobot.eventbus.EventBus

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GoodsListActivity : BaseActivity() {
    companion object {

        /**
         * Puts the "for_result" extra that onCreate reads into adapter.isForResult. The picked
         * item comes back through EventBus as a GoodsEvent, not as an activity result, so a plain
         * startActivity is enough.
         */
        fun startForResult(context: Context) {
            val intent = Intent(context, GoodsListActivity::class.java)
            intent.putExtra("for_result", true)
            context.startActivity(intent)
        }
    }

    /**
     * Built while the activity is constructed, with this activity as its context. It owns the list
     * currently on screen, which may be a search subset of allList.
     */
    val adapter = GoodsAdapter(this)

    /**
     * Holds the full sorted list from the last load, and search always filters this list. It stays
     * null until the first load finishes, so typing before then leaves the adapter unchanged.
     */
    var allList: List<String>? = null

    /**
     * Target of a pending second scroll step. It is only read while mShouldScroll is true.
     */
    private var mToPosition: Int = 0

    /**
     * Set when a jump target lies below the last visible child. The scroll listener then finishes
     * the jump.
     */
    private var mShouldScroll: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_goods_list)

        initNav()

        adapter.isForResult = intent.getBooleanExtra("for_result", false)
        if (adapter.isForResult) {
            // In pick mode the add-goods button in the nav bar is hidden.
            nav_bar.setRightLayoutGone()
        }
        id_goods_list_rv.layoutManager = LinearLayoutManager(this)
        id_goods_list_rv.adapter = adapter

        // The second step of a jump below the visible range, once the first scroll stops.
        id_goods_list_rv.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // This fires on every scroll-state change. The flag is cleared first, so a new step is
            // armed only if the target is still below the visible rows.
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (mShouldScroll) {
                    mShouldScroll = false
                    smoothMoveToPosition(id_goods_list_rv, mToPosition)
                }
            }
        })

        id_goods_list_slide_bar.setOnTouchLetterChangeListenner(object : SlideBar.OnTouchLetterChangeListenner {
            override fun onTouchLetterChange(isTouched: Boolean, letter: String) {
                // Returns -1 when no group matches the letter. The list then does not move.
                val index = adapter.onLetterFirstIndex(letter)
                if (index != -1) {
                    smoothMoveToPosition(id_goods_list_rv, index)
                }
            }
        })

        id_goods_list_search_et.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // An empty query matches every item, because contains("") is true, so clearing the
                // box restores allList. For example, "ap" keeps an item whose lowercased brand or
                // item_name contains "ap". The continue stops an item from being added twice when
                // both fields match, and allList order is kept, so the groups stay together.
                val text = s.toString().toLowerCase()
                allList?.let { items ->
                    val list = ArrayList<String>()
                    for (json in items) {
                        val brand = json.optString("brand").toLowerCase()
                        if (brand.contains(text)) {
                            list.add(json)
                            continue
                        }
                        val name = json.optString("item_name").toLowerCase()
                        if (name.contains(text)) {
                            list.add(json)
                            continue
                        }
                    }
                    adapter.setData(list)
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Reloads on every resume, so coming back from GoodsScanActivity shows newly added goods.
        loadData()
    }

    /**
     * Takes one of three paths, depending on where the target sits relative to the attached
     * children. If rows 5..12 are visible and the target is 8, then movePosition is 3 and the list
     * scrolls by that child's top, which brings row 8 to the top. A target of 2 is above the
     * visible rows, so smoothScrollToPosition is enough. A target of 20 is below them, and
     * smoothScrollToPosition only brings it to the bottom edge. The flag then makes the listener
     * call this method again, and the second call takes the middle path.
     */
    private fun smoothMoveToPosition(mRecyclerView: RecyclerView, position: Int) {
        val firstItem = mRecyclerView.getChildLayoutPosition(mRecyclerView.getChildAt(0))
        val lastItem = mRecyclerView.getChildLayoutPosition(mRecyclerView.getChildAt(mRecyclerView.childCount - 1))
        if (position < firstItem) {
            mRecyclerView.smoothScrollToPosition(position)
        } else if (position <= lastItem) {
            val movePosition = position - firstItem
            if (movePosition >= 0 && movePosition < mRecyclerView.childCount) {
                val top = mRecyclerView.getChildAt(movePosition).top
                mRecyclerView.smoothScrollBy(0, top)
            }
        } else {
            mRecyclerView.smoothScrollToPosition(position)
            mToPosition = position
            mShouldScroll = true
        }
    }

    private fun loadData() {
        showLoadingDialog()
        GoodsApi.instance.loadGoods(0).enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>?, response: Response<ResponseBody>?) {
                dismissLoadingDialog()
                val json = response?.body()?.string() ?: ""
                // Stores the server timestamp so that a later deleteGoods can send it.
                VoltooHelper.getInstance().saveGoodsTimestamp(json.optInt("timestamp"))

                val list = json.optArrayString("items")

                val sortedList = handleGoodsList(list)
                // allList keeps the sorted order, so search results remain grouped.
                allList = sortedList
                adapter.setData(sortedList)
            }

            override fun onFailure(call: Call<ResponseBody>?, t: Throwable?) {
                dismissLoadingDialog()
                toast("加载物品清单失败")
            }
        })
    }

    /**
     * Buckets items by the formatAlpha key of their brand and keeps input order inside each
     * bucket. The keys are then emitted in sorted order, with the "#" bucket appended at the end.
     * For example, items keyed B, A, #, A come out as A, A, B, #. HashMap iteration order does not
     * matter because the keys are sorted.
     */
    fun handleGoodsList(list: List<String>): ArrayList<String> {
        val temp = HashMap<String, ArrayList<String>>()
        for (json in list) {
            val brand = json.optString("brand")
            val py = PyHelper.getInstance().formatAlpha(brand)
            if (!temp.containsKey(py)) {
                temp[py] = ArrayList()
            }
            val result = temp[py]
            result?.let {
                result.add(json)
            }
        }

        // Groups sorted by initial letter, with "#" placed last
        val sortedList = ArrayList<String>()
        for (key in temp.keys.sorted()) {
            if (TextUtils.equals("#", key)) continue
            val list = temp[key]
            list?.let {
                sortedList.addAll(list)
            }
        }
        val list = temp["#"]
        list?.let {
            sortedList.addAll(list)
        }
        return sortedList
    }

    private fun initNav() {
        nav_bar.setTitle("物品清单")
        nav_bar.setLeftOnClickListener {
            finish()
        }
        nav_bar.setRightText("添加商品")
        nav_bar.setRightOnClickListener {
            GoodsScanActivity.start(this)
        }
    }

    /**
     * Holds the rows shown on screen. It reads allList and dialog helpers from the owning
     * activity.
     */
    class GoodsAdapter(val context: GoodsListActivity) : RecyclerView.Adapter<GoodsViewHolder>() {

        var isForResult = false

        val list = ArrayList<String>()

        /**
         * Copies the elements into the adapter's own list and then rebinds every row.
         */
        fun setData(data: List<String>) {
            this.list.clear()
            this.list.addAll(data)
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GoodsViewHolder {
            val view = LayoutInflater.from(context)
                    .inflate(R.layout.item_goods, parent, false)
            return GoodsViewHolder(view)
        }

        override fun getItemCount(): Int {
            return list.size
        }

        override fun onBindViewHolder(holder: GoodsViewHolder, position: Int) {
            val goods = list[position]
            holder.brand.text = String.format("品牌：%s", goods.optString("brand"))
            holder.name.text = String.format("%s %s", goods.optString("item_name"), goods.optString("standard"))
            holder.price.text = String.format("单价：￥%s", goods.optInt("price").toDividedBy100())

            // Both branches set visibility because holders are recycled. Without the GONE branch,
            // a reused row would keep another item's comment.
            if (goods.optString("review_comment").isNotEmpty()) {
                holder.reviewComment.text = goods.optString("review_comment")
                holder.reviewCommentLayout.visibility = View.VISIBLE
            } else {
                holder.reviewCommentLayout.visibility = View.GONE
            }

            // Only "limited", "unreviewed" and "unapproved" give a label. "approved" and any
            // unknown status hide it.
            val status = goodsStatusText(goods.optString("review_status"))
            if (status.isNotEmpty()) {
                holder.status.visibility = View.VISIBLE
                holder.status.text = status
            } else {
                holder.status.visibility = View.GONE
            }

            // The letter header appears only on the first row of each group.
            if (isPositionIsFirst(position)) {
                holder.letter.visibility = View.VISIBLE
                holder.letter.text = PyHelper.getInstance().formatAlpha(list[position].optString("brand"))
            } else {
                holder.letter.visibility = View.GONE
            }
            // Listeners are set again on each bind, so the captured goods always belong to the row
            // now bound. A tap does nothing unless the screen was opened in pick mode.
            holder.itemView.setOnClickListener {
                if (isForResult) {
                    EventBus.getDefault().post(GoodsEvent(goods))
                    context.finish()
                }
            }
            // Returning true consumes the long press, so no click follows it.
            holder.itemView.setOnLongClickListener {
                MaterialDialog.Builder(context)
                        .theme(Theme.LIGHT)
                        .content("是否确定删除该商品")
                        .positiveText("确定")
                        .negativeText("取消")
                        .contentColor(ContextCompat.getColor(context, R.color.text_black))
                        .positiveColor(ContextCompat.getColor(context, R.color.text_red))
                        .negativeColor(ContextCompat.getColor(context, R.color.text_gray))
                        .onPositive { _, _ ->
                            deleteGoods(goods, position)
                        }
                        .show()
                true
            }
        }

        /**
         * Does nothing when the item has no id. If the server reports success, it saves the new
         * timestamp and removes the item from both the shown list and allList. Otherwise only a
         * failure toast is shown and both lists stay as they were.
         */
        fun deleteGoods(goods: String, position: Int) {
            val id = goods.optString("id")
            if (id.isNotEmpty()) {
                val timestamp = VoltooHelper.getInstance().loadGoodsTimestamp()
                context.showLoadingDialog()
                GoodsApi.instance.deleteGoods(id, timestamp).enqueue(object : Callback<ResponseBody> {
                    override fun onResponse(call: Call<ResponseBody>?, response: Response<ResponseBody>?) {
                        context.dismissLoadingDialog()

                        val json = response?.body()?.string() ?: ""

                        if (json.isStatusSuccess()) {
                            VoltooHelper.getInstance().saveGoodsTimestamp(json.optInt("timestamp"))
                            // The lists are changed on the main looper, where the RecyclerView is
                            // notified.
                            Handler(Looper.getMainLooper()).post {
                                // Both remove calls drop only the first string equal to goods.
                                list.remove(goods)
                                context.allList = context.allList?.minus(goods)
                                notifyDataSetChanged()
                            }
                            toast("删除成功")
                        } else {
                            toast("删除物品失败")
                        }
                    }

                    override fun onFailure(call: Call<ResponseBody>?, t: Throwable?) {
                        context.dismissLoadingDialog()
                        toast("删除物品失败")
                    }
                })
            }
        }

        private fun goodsStatusText(status: String): String {
            // Maps review_status to the label shown on the row. An empty result hides the label.
            when (status) {
                "approved" -> return ""
                "limited" -> return "渠道限定"
                "unreviewed" -> return "审核中"
                "unapproved" -> return "未通过"
                else -> return ""
            }
        }

        /**
         * True for position 0 and for any row whose formatAlpha key differs from the previous
         * row's key. An empty list or an out-of-range position gives false.
         */
        private fun isPositionIsFirst(position: Int): Boolean {
            var result = false
            if (list.isNotEmpty()) {
                when {
                    position == 0 -> result = true
                    position > 0 && position < list.size -> {
                        val brand = list[position].optString("brand")
                        val brand2 = list[position - 1].optString("brand")
                        val py = PyHelper.getInstance().formatAlpha(brand)
                        val py2 = PyHelper.getInstance().formatAlpha(brand2)
                        if (!TextUtils.equals(py, py2)) {
                            result = true
                        }
                    }
                }
            }
            return result
        }

        /**
         * Matches on formatAlpha of the brand, the letter its header shows. The scan stops with -1
         * at the first item whose brand is empty, even if a later item would match.
         */
        fun onLetterFirstIndex(letter: String): Int {
            if (letter.isEmpty()) return -1
            var result = -1
            // Because handleGoodsList keeps groups contiguous, and search keeps that order, the
            // first match is the group's header row.
            for (i in 0..list.size - 1) {
                val brand = list[i].optString("brand")
                if (brand.isEmpty()) {
                    return -1
                }
                val py = PyHelper.getInstance().formatAlpha(brand)
                if (TextUtils.equals(py, letter)) {
                    return i
                }
            }
            return result
        }
    }

    /**
     * Looks up the row's views once per inflated row, so binding does no further lookups.
     */
    class GoodsViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val brand = view.findViewById(R.id.item_goods_tv1) as TextView
        val name = view.findViewById(R.id.item_goods_tv2) as TextView
        val price = view.findViewById(R.id.item_goods_tv3) as TextView
        val status = view.findViewById(R.id.item_goods_status) as TextView
        val letter = view.findViewById(R.id.item_goods_letter_tv) as TextView
        val reviewCommentLayout = view.findViewById(R.id.item_goods_review_comment_layout) as View
        val reviewComment = view.findViewById(R.id.item_goods_review_comment) as TextView
    }

}
