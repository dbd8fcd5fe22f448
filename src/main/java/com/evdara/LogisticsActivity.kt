/*
 * Shows the tracking history for one id. start launches the screen only for a non-empty id, and
 * onCreate wires the list, shows the id and requests the records through ExpressApi. On a
 * response, the "data" array read from the body text fills LogisticsAdapter. updateLogisticsStatus
 * then derives the headline status from the adapter's list, so setData must run before it. On
 * failure the status is still computed, from a list that has not been filled on a first load.
 */
package com.evdara

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.evdara.api.ExpressApi
import com.evdara.base.BaseActivity
import com.evdara.base.optArrayString
import com.evdara.base.optInt
import com.evdara.base.optString
import com.evdara.base.toast
import com.evdara.weight.NavBar
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LogisticsActivity : BaseActivity() {

    companion object {
        /**
         * An empty id starts nothing; otherwise the id travels under the "id" extra that onCreate
         * reads back.
         */
        fun start(context: Context,id:String) {
            if (!TextUtils.isEmpty(id)) {
                val intent = Intent(context, LogisticsActivity::class.java)
                intent.putExtra("id",id)
                context.startActivity(intent)
            }
        }
    }

    /**
     * Built with the activity as context; its list is the only copy of the loaded records, read by
     * both the rows and updateLogisticsStatus.
     */
    val adapter = LogisticsAdapter(this)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_logistics)
        initNav()
        findViewById<RecyclerView>(R.id.id_logistics_rv)
            .setLayoutManager(LinearLayoutManager(this))
        findViewById<RecyclerView>(R.id.id_logistics_rv).setAdapter(adapter)

        // A missing extra becomes an empty string, which is still shown and still passed to
        // loadLogistics.
        val id = getIntent().getStringExtra("id") ?: ""
        findViewById<TextView>(R.id.id_logistics_id).setText(id)

        // Both callbacks dismiss the dialog first, so it closes whether the request succeeds or
        // fails.
        showLoadingDialog()
        ExpressApi.instance.loadLogistics(id).enqueue(object :Callback<ResponseBody>{
            override fun onFailure(call: Call<ResponseBody>?, t: Throwable?) {
                dismissLoadingDialog()
                // The adapter list has not been filled on this path during a first load, so the
                // status lands in the no-status branch.
                updateLogisticsStatus()
                toast("加载物流信息失败")
            }

            override fun onResponse(call: Call<ResponseBody>?, response: Response<ResponseBody>?) {
                dismissLoadingDialog()
                // A null response or body falls back to empty text; string() reads the whole body
                // in one go.
                val data = response?.body()?.string() ?: ""
                val list = data.optArrayString("data")
                // Filling the adapter before updating the status matters, because the status is
                // computed from adapter.list.
                adapter.setData(list)
                updateLogisticsStatus()
            }

        })
    }

    /**
     * Picks one of three labels: signed-for as soon as any record has state 1, in transit when
     * records exist but none has state 1, and no status when the list is empty. For example,
     * states 0, 0, 1 give signed-for, while 0, 0 give in transit.
     */
    private fun updateLogisticsStatus() {
        if (adapter.list.isNotEmpty()) {
            adapter.list.forEach {
                val state = it.optInt("state")
                if (state == 1) {
                    //签收
                    findViewById<TextView>(R.id.id_logistics_status).setText("已签收")
                    // Returns from the whole method, not just the forEach lambda, so the
                    // in-transit text below never overwrites the signed-for text.
                    return
                }
            }
            findViewById<TextView>(R.id.id_logistics_status).setText("在途中")
        } else {
            findViewById<TextView>(R.id.id_logistics_status).setText("尚无状态")
        }
    }

    private fun initNav() {
        findViewById<NavBar>(R.id.nav_bar).setTitle("包裹状态")
        findViewById<NavBar>(R.id.nav_bar).setLeftInfo("订单")
        findViewById<NavBar>(R.id.nav_bar).setLeftOnClickListener {
            finish()
        }
    }

    /**
     * Holds the views of one item_logistics row; line1 is the connector view that the adapter
     * hides on the first row.
     */
    class LogisticsViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val date: TextView = view.findViewById(R.id.item_logistics_date)
        val time: TextView = view.findViewById(R.id.item_logistics_time)
        val circle: ImageView = view.findViewById(R.id.item_logistics_circle)// R.drawable.logistics_circle_blue
        val location: TextView = view.findViewById(R.id.item_logistics_location)
        val context: TextView = view.findViewById(R.id.item_logistics_context)
        val line1: View = view.findViewById(R.id.item_logistics_line1)
    }

    class LogisticsAdapter(val context: Context) : RecyclerView.Adapter<LogisticsViewHolder>() {

        val list = arrayListOf<String>()

        /**
         * Each string in list is read field by field with optString; every branch sets its views
         * both ways because holders are reused across positions.
         */
        override fun onBindViewHolder(holder: LogisticsViewHolder, position: Int) {
            val logistics = list[position]
            // A time with exactly one space splits into two pieces for the date and time views. An
            // empty value gives one piece and a value with two spaces gives three, and both of
            // those clear the views.
            val timeArr = logistics.optString("time").split(" ")
            when (timeArr.size) {
                2 -> {
                    holder.date.setText(timeArr[0])
                    holder.time.setText(timeArr[1])
                }
                else -> {
                    holder.date.setText("")
                    holder.time.setText("")
                }
            }

            holder.location.setText(String.format("包裹位置：%s", logistics.optString("location")))
            holder.context.setText(logistics.optString("context"))

            // The first row gets the blue circle and no connector line; every later row gets the
            // gray circle with the line shown.
            when (position) {
                0 -> {
                    holder.line1.setVisibility(View.GONE)
                    holder.circle.setBackground(
                        ContextCompat.getDrawable(
                            context,
                            R.drawable.logistics_circle_blue
                        )
                    )
                }
                else -> {
                    holder.line1.setVisibility(View.VISIBLE)
                    holder.circle.setBackground(
                        ContextCompat.getDrawable(
                            context,
                            R.drawable.logistics_circle_gray
                        )
                    )
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LogisticsViewHolder {
            val view = LayoutInflater.from(context).inflate(R.layout.item_logistics, parent, false)
            return LogisticsViewHolder(view)
        }

        override fun getItemCount(): Int {
            return list.size
        }

        /**
         * Replaces the whole list rather than appending, then redraws every row; the activity
         * reads list right afterwards to set the status.
         */
        fun setData(data: List<String>) {
            list.clear()
            list.addAll(data)
            notifyDataSetChanged()
        }
    }
}
