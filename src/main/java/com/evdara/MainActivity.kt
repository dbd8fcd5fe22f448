/*
 * Home screen that routes the user to each feature screen and shows live figures on resume.
 * onCreate inflates the layout, registers with EventBus and wires each tile to an activity. Every
 * onResume then fetches home info over the network and counts saved drafts on a worker thread, and
 * both write back into views. A LogoutEvent posted anywhere clears credentials and opens the login
 * screen, so registration must stay paired with the unregister in onDestroy.
 */
package com.evdara

import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.Theme
import com.evdara.api.HomeApi
import com.evdara.api.VoltooApi
import com.evdara.base.BaseActivity
import com.evdara.base.VoltooSqLiteOpenHelper
import com.evdara.base.optBool
import com.evdara.base.optString
import com.evdara.base.startActivity
import com.evdara.event.LogoutEvent
import com.evdara.ordercreate.OrderCreateContactActivity
import com.evdara.ordercreate.OrderCreateType
import kotlin.concurrent.thread
import kotlinx.android.synthetic.main.activity_main.*
import okhttp3.ResponseBody
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MainActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Registration is what lets onMessageEvent receive LogoutEvent; it is undone in onDestroy,
        // so the two calls must stay paired.
        EventBus.getDefault().register(this)
        init()

        id_main_op_order_draft.setOnClickListener {
            startActivity(this, OrderDraftListActivity::class.java)
        }
        id_main_op_goods_layout.setOnClickListener {
            startActivity(this, GoodsListActivity::class.java)
        }
        id_main_order_manager_layout.setOnClickListener {
            startActivity(this, OrderManagerActivity::class.java)
        }
        id_main_express_manager_layout.setOnClickListener {
            startActivity(this, ExpressManagerActivity::class.java)
        }
        id_main_op_reservation.setOnClickListener {
            startActivity(this, ReservationActivity::class.java)
        }
        id_main_op_contact.setOnClickListener {
            startActivity(this, ContactActivity::class.java)
        }
        id_main_op_pay_history.setOnClickListener {
            startActivity(this, PayHistoryActivity::class.java)
        }
        id_main_op_notice.setOnClickListener {
            startActivity(this, NoticeActivity::class.java)
        }
        // Both create-order buttons open the same contact step; this one passes no type, while the
        // one below passes OrderCreateType.LUXURY.
        id_main_create_order.setOnClickListener {

            OrderCreateContactActivity.start(this)

        }
        id_main_create_order2.setOnClickListener {

            OrderCreateContactActivity.start(this, OrderCreateType.LUXURY)

        }
        id_main_op_way_bill_layout.setOnClickListener {
            startActivity(this, WayBillActivity::class.java)
        }
    }

    override fun onResume() {
        super.onResume()

        // Both loads run on every resume, so the counters and the draft badge are refreshed after
        // returning from any screen that changed them.
        loadHomeInfo()
        loadDraftCount()
    }

    private fun loadDraftCount() {
        // Count the saved drafts off the main thread, then update the badge on the UI thread
        thread {
            val userName = VoltooApi.instance.getUserName()
            // Only the drafts loaded for the current user name are counted.
            val count = VoltooSqLiteOpenHelper.getInstance(this@MainActivity).loadOrderInfoList(userName).size
            runOnUiThread {
                // With 3 drafts the badge reads 已有 3 篇; a count of 0 hides the badge instead of
                // showing zero.
                if (count > 0) {
                    id_main_op_draft_count.text = String.format("已有 %d 篇", count)
                    id_main_op_draft_count.visibility = View.VISIBLE
                } else {
                    id_main_op_draft_count.visibility = View.GONE
                }
            }
        }

    }

    private fun loadHomeInfo() {
        HomeApi.instance.getHomeInfo().enqueue(object : Callback<ResponseBody> {
            // A failed request is ignored, and the counters and notice keep whatever they showed
            // before.
            override fun onFailure(call: Call<ResponseBody>?, t: Throwable?) {

            }

            override fun onResponse(call: Call<ResponseBody>?, response: Response<ResponseBody>?) {
                // A missing response or body becomes an empty string, which is still passed on to
                // initHomeInfo.
                val homeInfo = response?.body()?.string() ?: ""
                initHomeInfo(homeInfo)
            }

        })
    }

    private fun initHomeInfo(homeInfo: String) {
        id_main_parcel_tv.text = homeInfo.optString("wait_for_express")
        id_main_delivery_tv.text = homeInfo.optString("express")

        // The notice line is hidden when the value read is empty and shown only when it has text.
        val notice = homeInfo.optString("index_notice")
        if (TextUtils.isEmpty(notice)) {
            id_main_index_notice_tv.visibility = View.GONE
        } else {
            id_main_index_notice_tv.visibility = View.VISIBLE
            id_main_index_notice_tv.text = notice
        }

        val newNotice = homeInfo.optBool("new_notice")
        val alertInfo = homeInfo.optString("alert_info")


        // The popup appears only when new_notice is true and alert_info has text, and it offers
        // just a confirm button.
        if (newNotice && alertInfo.isNotEmpty()) {
            MaterialDialog.Builder(this)
                    .theme(Theme.LIGHT)
                    .content(alertInfo)
                    .positiveText("确认")
                    .positiveColor(ContextCompat.getColor(this, R.color.colorMain))
                    .show()
        }

    }

    private fun init() {
        nav_bar.setRightIcon()
        nav_bar.setRightOnClickListener {
            startActivity(this, SettingActivity::class.java)
        }
    }

    /**
     * Runs on the main thread whichever thread posted the event; it clears the token and user info
     * before opening the login screen, and this activity is not finished here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: LogoutEvent) {
        //退出登录
        VoltooApi.instance.clearToken()
        VoltooApi.instance.cleanUserInfo()

        startActivity(this, LoginActivity::class.java)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

}
