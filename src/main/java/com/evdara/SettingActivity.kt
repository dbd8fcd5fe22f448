/*
 * Shows the user's balance and links to the profile, recharge, FAQ and about pages. The balance is
 * fetched again each time the screen resumes. The activity registers on the default EventBus in
 * onCreate and unregisters in onDestroy, so that while it exists a LogoutEvent closes it.
 */
package com.evdara

import android.os.Bundle
import android.widget.RelativeLayout
import android.widget.TextView

import com.evdara.api.PayApi
import com.evdara.api.VoltooApi
import com.evdara.base.BaseActivity
import com.evdara.base.optInt
import com.evdara.base.startActivity
import com.evdara.event.LogoutEvent
import com.evdara.weight.NavBar

import okhttp3.ResponseBody

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SettingActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        EventBus.getDefault().register(this)
        init()
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume means a balance changed on the recharge screen shows up when
        // the user comes back.
        loadBalance()
    }

    private fun loadBalance() {
        PayApi.instance.getBalance().enqueue(object : Callback<ResponseBody> {
            // Failures are ignored, so the balance text keeps whatever it last showed.
            override fun onFailure(call: Call<ResponseBody>?, t: Throwable?) {
            }

            override fun onResponse(call: Call<ResponseBody>?, response: Response<ResponseBody>?) {
                val res = response?.body()?.string() ?: ""
                initBalance(res)
            }

        })
    }

    private fun initBalance(res: String) {
        // The integer is divided by 100.0, so 1250 is shown as "12.5" and 1234 as "12.34", with no
        // fixed two decimals.
        val balance = res.optInt("balance")
        findViewById<TextView>(R.id.id_setting_balance_tv).text = "余额：€ ${balance / 100.0}"
    }

    fun init() {
        findViewById<NavBar>(R.id.nav_bar).setTitle("信息")
        findViewById<NavBar>(R.id.nav_bar).setLeftOnClickListener {
            finish()
        }
        findViewById<RelativeLayout>(R.id.id_setting_user_info_layout).setOnClickListener {
            startActivity(this@SettingActivity, UserInfoActivity::class.java)
        }
        findViewById<RelativeLayout>(R.id.id_setting_balance_layout).setOnClickListener {
            startActivity(this@SettingActivity, BalanceRechargeActivity::class.java)
        }
        findViewById<RelativeLayout>(R.id.id_setting_question_layout).setOnClickListener {
            // The FAQ and about pages are web pages built from VoltooApi's host and opened in
            // StaticActivity.
            StaticActivity.start(this@SettingActivity, "${VoltooApi.instance.host}/faq/slug/")
        }
        findViewById<RelativeLayout>(R.id.id_setting_about_layout).setOnClickListener {
            StaticActivity.start(this@SettingActivity, "${VoltooApi.instance.host}/static/about_voltoo.html")
        }
    }

    /**
     * MAIN thread mode delivers the event on the main thread, where calling finish is allowed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: LogoutEvent) {
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Matches the register call in onCreate, so the bus no longer sends events to a destroyed
        // activity.
        EventBus.getDefault().unregister(this)
    }
}
