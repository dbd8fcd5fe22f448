/*
 * Shows the contacts fetched through ContactApi, sorted by the pinyin of each name character, with
 * a letter header above each group, a side letter bar for jumping and a search box that filters
 * locally. onResume calls loadContact, which sorts the response, keeps the full result in allList
 * and hands it to the adapter; searches filter allList into the adapter without a new request.
 * When started through startForResult, tapping a row returns that row's string as the "contact"
 * extra and finishes. Otherwise tapping opens ContactDescActivity and a long press offers
 * deletion, which sends the saved contact timestamp and stores the one returned.
 */
package com.evdara

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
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
import com.evdara.api.ContactApi
import com.evdara.base.BaseActivity
import com.evdara.base.PyHelper
import com.evdara.base.VoltooHelper
import com.evdara.base.isStatusSuccess
import com.evdara.base.optArrayString
import com.evdara.base.optInt
import com.evdara.base.optString
import com.evdara.base.startActivity
import com.evdara.base.toast
import com.evdara.ordercreate.OrderCreateType
import com.evdara.weight.NavBar

import kotlinx.android.synthetic.main.activity_contact.*

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import java.util.ArrayList
import java.util.Comparator

class ContactActivity : BaseActivity() {

    /**
     * The adapter keeps the activity so it can set the result, finish, show the loading dialog and
     * update allList after a delete.
     */
    val contactAdapter = ContactAdapter(this)
    /**
     * Full sorted list from the last successful load, or null before the first response; while it
     * is null, typing in the search box changes nothing.
     */
    var allList: List<String>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact)
        initNav()

        // The flag comes from startForResult; in picker mode the right nav button is hidden, so
        // rows can only be picked.
        intent.getBooleanExtra("for_result", false).apply {
            contactAdapter.isForResult = this
            if (this) {
                nav_bar.setRightLayoutGone()
            }
        }
        id_contact_rv.layoutManager = LinearLayoutManager(this)
        id_contact_rv.adapter = contactAdapter
        // Pull to refresh reuses loadContact, and both of its callbacks turn the spinner off
        // again.
        id_contact_srl.setOnRefreshListener(object: SwipeRefreshLayout.OnRefreshListener{
            override fun onRefresh() {
                loadContact()
            }
        })

        // Second stage of smoothMoveToPosition: when the target was below the visible rows, the
        // first scroll only brings it on screen, and the next state change calls it again to align
        // the row to the top. The flag is cleared first so this happens once.
        id_contact_rv.addOnScrollListener(object: RecyclerView.OnScrollListener(){
            override fun onScrollStateChanged(recyclerView: RecyclerView?, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)

                if (mShouldScroll) {
                    mShouldScroll = false
                    smoothMoveToPosition(id_contact_rv, mToPosition)
                }
            }
        })

        id_contact_slide_bar.setOnTouchLetterChangeListenner(object : SlideBar.OnTouchLetterChangeListenner {
            override fun onTouchLetterChange(isTouch: Boolean, letter: String) {
                // Indexes refer to the adapter's current list, which may be filtered by the
                // search; -1 means no row matches and nothing scrolls.
                contactAdapter.onLetterFirstIndex(letter).apply {
                    if (this != -1) {
                        smoothMoveToPosition(id_contact_rv, this)
                    }
                }

            }
        })

        id_contact_search_et.addTextChangedListener(object: TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                // Case-insensitive substring match on the name; an empty query matches every item
                // and so restores the full list. Order stays sorted because allList is sorted.
                s.toString().toLowerCase().apply {
                    allList?.let { list ->
                        val newList = arrayListOf<String>()
                        list.forEach {
                            if (it.optString("name").toLowerCase().contains(this)) {
                                newList.add(it)
                            }
                        }
                        contactAdapter.setData(newList)
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })

    }


    /**
     * Reloads every time the screen comes back, such as after returning from ContactDescActivity,
     * and also gives the first load after onCreate.
     */
    override fun onResume() {
        super.onResume()
        loadContact()
    }



    /**
     * Target kept for the second scroll stage triggered by the scroll listener.
     */
    private var mToPosition: Int = 0
    private var mShouldScroll: Boolean = false
    /**
     * Scrolls so that position ends at the top of the list. With rows 10..20 visible, target 15
     * gives movePosition 5 and scrolls by the top of child 5; target 3 scrolls straight there;
     * target 30 scrolls there and records a pending alignment.
     */
    private fun smoothMoveToPosition(mRecyclerView: RecyclerView, position: Int) {
        // 第一个可见位置
        val firstItem = mRecyclerView.getChildLayoutPosition(mRecyclerView.getChildAt(0))
        // 最后一个可见位置
        val lastItem = mRecyclerView.getChildLayoutPosition(mRecyclerView.getChildAt(mRecyclerView.childCount - 1))

        if (position < firstItem) {
            // 目标位置在第一个可见位置之前，直接滚动过去
            mRecyclerView.smoothScrollToPosition(position)
        } else if (position <= lastItem) {
            // 目标位置在可见范围内，按偏移滚动到顶部
            val movePosition = position - firstItem
            // Only children currently attached can be measured, so the offset must fall inside
            // them.
            if (movePosition in 0..(mRecyclerView.childCount - 1)) {
                val top = mRecyclerView.getChildAt(movePosition).top
                mRecyclerView.smoothScrollBy(0, top)
            }
        } else { // 目标位置在最后一个可见位置之后，先滚动过去，滚动状态变化后再位移
            mRecyclerView.smoothScrollToPosition(position)
            mToPosition = position
            mShouldScroll = true
        }
    }

    private fun loadContact() {
        // Both callbacks dismiss this dialog.
        showLoadingDialog()
        ContactApi.instance.getContact().enqueue(object: Callback<ResponseBody>{
            override fun onFailure(call: Call<ResponseBody>?, t: Throwable?) {
                dismissLoadingDialog()
                toast("加载数据失败")
                runOnUiThread {
                    id_contact_srl.isRefreshing = false
                }
            }

            override fun onResponse(call: Call<ResponseBody>?, response: Response<ResponseBody>?) {
                dismissLoadingDialog()
                // An error status has no body and is handled as a failure.
                var rsp = response?.body()?.string() ?: return onFailure(call, null)
                // The returned timestamp is stored and later sent with each delete request.
                VoltooHelper.getInstance().saveContactTimestamp(rsp.optInt("timestamp"))

                var list = rsp.optArrayString("contacts")
                // Sorting before storing keeps allList, and every search result filtered from it,
                // in order.
                list = handleContactList(list)
                allList = list
                contactAdapter.setData(list)
                runOnUiThread {
                    id_contact_srl.isRefreshing = false
                }
            }
        })
    }

    /**
     * Compares names character by character by the pinyin of each character, ignoring case, and
     * the first difference decides. For "Li" and "Lin" the first two positions tie, then the
     * missing third character of "Li" is passed to pinyin as null and compared with the pinyin of
     * "n". sortedWith returns a new stable list, so equal names keep their response order.
     */
    fun handleContactList(list: List<String>): List<String> {
        return list.sortedWith(Comparator { o1, o2 ->
            var name1 = o1.optString("name")
            var name2 = o2.optString("name")
            var i = 0
            while (i < name1.length || i < name2.length) {
                var pinyin1 = PyHelper.getInstance().pinyin(name1.getOrNull(i))
                var pinyin2 = PyHelper.getInstance().pinyin(name2.getOrNull(i))

                if (pinyin1.compareTo(pinyin2, true) != 0) {
                    return@Comparator pinyin1.compareTo(pinyin2, true)
                }
                i++
            }
            return@Comparator 0
        })
    }

    private fun initNav() {
        nav_bar.setTitle("联系人")
        nav_bar.setLeftOnClickListener { finish() }
        nav_bar.setRightIcon(ContextCompat.getDrawable(this, R.drawable.nav_add))
        // The add icon opens ContactDescActivity without an item.
        nav_bar.setRightOnClickListener {
            startActivity(ContactDescActivity::class.java)
        }
    }

    /**
     * Caches the three text views of a row; letterTv is shown only on the first row of each letter
     * group.
     */
    class ContactViewHolder(view: View): RecyclerView.ViewHolder(view){
        val nameTv = view.findViewById<View>(R.id.item_contact_name_tv) as TextView
        val phoneTv = view.findViewById<View>(R.id.item_contact_phone_tv) as TextView
        val letterTv = view.findViewById<View>(R.id.item_contact_letter_tv) as TextView
    }

    class ContactAdapter(val context: ContactActivity): RecyclerView.Adapter<ContactViewHolder>() {

        /**
         * Rows currently shown, either all of allList or a search-filtered subset.
         */
        val list: ArrayList<String> = ArrayList()
        /**
         * Set in onCreate from the for_result extra.
         */
        var isForResult = false

        fun setData(data: List<String>) {
            // The data is copied into the adapter's own list. A delete removes the item from both
            // lists.
            list.clear()
            list.addAll(data)
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContactViewHolder {
            val view = LayoutInflater.from(context).inflate(R.layout.item_contact, parent, false)
            return ContactViewHolder(view)
        }

        override fun getItemCount(): Int {
            return list.size
        }

        override fun onBindViewHolder(holder: ContactViewHolder, position: Int) {
            // The item string, not the position, is captured by the listeners, so a delete removes
            // that same entry even if rows have moved.
            val item = list[position]
            holder.nameTv.text = item.optString("name")
            holder.phoneTv.text = item.optString("phone")
            holder.itemView.setOnClickListener {
                // Picker mode returns the raw item string to the caller with RESULT_OK.
                if (isForResult) {
                    val intent = Intent().apply {
                        putExtra("contact", item)
                    }
                    context.setResult(Activity.RESULT_OK, intent)
                    context.finish()
                }else{
                    ContactDescActivity.start(context, item, OrderCreateType.NORMAL)
                }

            }
            // Returning true consumes the long press in both modes, so it never also triggers the
            // click; the delete dialog appears only outside picker mode.
            holder.itemView.setOnLongClickListener {
                if (!isForResult) {
                    MaterialDialog.Builder(context)
                            .theme(Theme.LIGHT)
                            .content("是否确定删除该联系人")
                            .positiveText("确定")
                            .negativeText("取消")
                            .contentColor(ContextCompat.getColor(context, R.color.text_black))
                            .positiveColor(ContextCompat.getColor(context, R.color.text_red))
                            .negativeColor(ContextCompat.getColor(context, R.color.text_gray))
                            .onPositive { _, _ ->
                                context.showLoadingDialog()
                                // The delete request carries the contact id and the last saved
                                // timestamp.
                                val id = item.optString("id")
                                val timestamp = VoltooHelper.getInstance().loadContactTimestamp()
                                ContactApi.instance.deleteContact(id, timestamp).enqueue(object: Callback<ResponseBody>{
                                    override fun onFailure(call: Call<ResponseBody>?, t: Throwable?) {
                                        context.dismissLoadingDialog()
                                        toast("删除失败")
                                    }

                                    override fun onResponse(call: Call<ResponseBody>?, response: Response<ResponseBody>?) {
                                        context.dismissLoadingDialog()
                                        val rsp = response?.body()?.string() ?: ""
                                        // A non-empty localized_message is shown and takes
                                        // priority over the status; only a success without a
                                        // message changes the list.
                                        val msg = rsp.optString("localized_message")
                                        if (msg.length > 0) {
                                            toast(msg)
                                        }else if (rsp.isStatusSuccess()) {
                                            VoltooHelper.getInstance().saveContactTimestamp(rsp.optInt("timestamp"))
                                            // remove and minus each drop only the first equal
                                            // string; removing from allList keeps a later search
                                            // from bringing the row back, and no reload is made.
                                            list.remove(item)
                                            context.allList = context.allList?.minus(item)
                                            notifyDataSetChanged()
                                        }else{
                                            toast("删除失败")
                                        }
                                    }

                                })
                            }.show()
                }

                return@setOnLongClickListener true
            }

            // Headers come from formatAlpha of the name, the same value isPositionIsFirst
            // compares.
            if (isPositionIsFirst(position)) {
                holder.letterTv.visibility = View.VISIBLE
                holder.letterTv.text = PyHelper.getInstance().formatAlpha(list[position].optString("name"))
            }else{
                holder.letterTv.visibility = View.GONE
            }


        }

        /**
         * A row starts a group at position 0 or when its formatAlpha differs from the previous
         * row's; if rows 0..2 give A, A, B, headers appear at 0 and 2.
         */
        private fun isPositionIsFirst(position: Int): Boolean {
            if (list.isEmpty()) {
                return false
            }
            if (position == 0) {
                return true
            }
            if (position > 0 && position < list.size) {
                val alpha = PyHelper.getInstance().formatAlpha(list[position].optString("name"))
                val pre = PyHelper.getInstance().formatAlpha(list[position - 1].optString("name"))
                return !TextUtils.equals(alpha, pre)
            }
            return false
        }

        /**
         * Linear scan returning the first row whose formatAlpha equals the letter; an empty list
         * makes the range 0..-1 empty and yields -1.
         */
        fun onLetterFirstIndex(letter: String = ""): Int {
            if (letter.isEmpty()) {
                return -1
            }
            for (i in 0..(list.size - 1)) {
                val name = list[i].optString("name")
                val py = PyHelper.getInstance().formatAlpha(name)
                if (TextUtils.equals(py, letter)) {
                    return i
                }
            }
            return -1
        }

    }

    companion object {
        /**
         * Opens this screen in picker mode with request code 543; the picked item comes back in
         * the "contact" extra of the result intent.
         */
        fun startForResult(context: Activity) {
            val intent = Intent().apply {
                setClass(context, ContactActivity::class.java)
                putExtra("for_result", true)
            }
            context.startActivityForResult(intent, 543)
        }
    }

}
