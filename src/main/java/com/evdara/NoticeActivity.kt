/*
 * Notice list screen that fetches notices from NoticeApi, shows them in a RecyclerView with
 * pull-to-refresh, and opens each notice's url in PdfActivity. Loading turns the refresh spinner
 * on, and both callbacks turn it off through the main looper. Read state lives in VoltooHelper,
 * keyed by notice id. Tapping a row marks it read, binding colours read titles gray and unread
 * ones black, and onResume relies on this to recolour rows after the user returns from the PDF.
 */
package com.evdara

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.evdara.api.NoticeApi
import com.evdara.base.BaseActivity
import com.evdara.base.VoltooHelper
import com.evdara.base.toast
import com.evdara.bean.Notice
import kotlinx.android.synthetic.main.activity_notice.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class NoticeActivity : BaseActivity() {

    /**
     * Built with the activity as its context; the adapter uses it to inflate rows, look up colours
     * and launch PdfActivity.
     */
    val noticeAdapter = NoticeAdapter(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notice)

        nav_bar.setTitle("公告")
        nav_bar.setLeftOnClickListener {
            finish()
        }

        // A pull re-runs the whole request and replaces the list on success.
        id_notice_srl.setOnRefreshListener {
            loadNotice()
        }

        id_notice_rv.layoutManager = LinearLayoutManager(this)
        id_notice_rv.adapter = noticeAdapter

        loadNotice()
    }


    override fun onResume() {
        super.onResume()
        // Rebinding every row re-reads the read flags, so a notice that was just opened shows gray
        // on return.
        noticeAdapter.notifyDataSetChanged()
    }

    private fun loadNotice() {

        // Set before the request so the first load also shows the spinner; both callbacks clear
        // it.
        id_notice_srl.isRefreshing = true

        NoticeApi.instance.getNotice().enqueue(object : Callback<NoticeApi.NoticeRespone> {

            override fun onFailure(call: Call<NoticeApi.NoticeRespone>?, t: Throwable?) {


                Handler(Looper.getMainLooper()).post {
                    id_notice_srl.isRefreshing = false
                }

                // On failure the current list is left as it was.
                toast("加载数据失败")
            }

            override fun onResponse(call: Call<NoticeApi.NoticeRespone>?, response: Response<NoticeApi.NoticeRespone>?) {

                Handler(Looper.getMainLooper()).post {
                    id_notice_srl.isRefreshing = false
                }

                // A null response, body or notice list leaves the previous items on screen; only a
                // non-null list replaces them.
                if (response != null) {
                    val body = response.body()
                    if (body != null) {
                        val noticeList = body.notice
                        if (noticeList != null) {
                            noticeAdapter.setData(noticeList)
                        }
                    }
                }
            }

        })
    }


    /**
     * Holds its items in list, which setData replaces wholesale before triggering a full redraw.
     */
    class NoticeAdapter(val context: Context) : RecyclerView.Adapter<NoticeViewHolder>() {

        val list = ArrayList<Notice>()


        override fun onBindViewHolder(holder: NoticeViewHolder, position: Int) {
            holder.titleTv.text = list[position].title
            holder.timeTv.text = list[position].create_time.toString()
            holder.layout.setOnClickListener {
                // The id is recorded as read before the PDF opens, so the gray colour appears on
                // the next bind.
                VoltooHelper.getInstance().saveHadReadNotice(list[position].id)
                PdfActivity.start(context, list[position].url)
            }

            if (VoltooHelper.getInstance().isNoticeHadRead(list[position].id)) {
                holder.titleTv.setTextColor(ContextCompat.getColor(context, R.color.text_gray))
            } else {
                holder.titleTv.setTextColor(ContextCompat.getColor(context, R.color.text_black))
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NoticeViewHolder {
            val view = LayoutInflater.from(context).inflate(R.layout.item_notice, parent, false)
            return NoticeViewHolder(view)
        }

        fun setData(data: List<Notice>) {
            list.clear()
            list.addAll(data)
            notifyDataSetChanged()
        }

        override fun getItemCount(): Int {
            return list.size
        }

    }

    class NoticeViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val layout = view.findViewById<View>(R.id.item_notice_layout)
        val titleTv = view.findViewById<TextView>(R.id.item_notice_title_tv)
        val timeTv = view.findViewById<TextView>(R.id.item_notice_time_tv)
    }
}
