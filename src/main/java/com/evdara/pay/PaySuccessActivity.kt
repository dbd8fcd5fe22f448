/*
 * Shows a payment-success screen whose message comes from the "content" extra set by start.
 * Pressing the nav bar's right button posts a PaySuccessEvent on the default EventBus and closes
 * the screen.
 */
package com.evdara.pay

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.widget.TextView
import com.gyf.barlibrary.ImmersionBar
import com.evdara.R
import com.evdara.event.PaySuccessEvent
import com.evdara.weight.NavBar
import org.greenrobot.eventbus.EventBus

class PaySuccessActivity : AppCompatActivity() {

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_pay_success)
		initNav()
		// A missing extra shows empty text.
		findViewById<TextView>(R.id.id_pay_success_content).text = intent.getStringExtra("content")?:""
	}

	private fun initNav() {
		val navBar = findViewById<NavBar>(R.id.nav_bar)
		// 沉浸式状态栏
		ImmersionBar.with(this).titleBar(navBar).statusBarAlpha(0.2f).init()
		navBar.setBaseBackgroundColor(Color.WHITE)
		navBar.setTitleColor(ContextCompat.getColor(this, R.color.text_black))
		navBar.setRightTextColor(ContextCompat.getColor(this, R.color.colorMain))
		navBar.setRightText("确定")
		navBar.setRightOnClickListener {
			// The event is posted before finish so that subscribers can react to the confirmed
			// payment, and leaving with the back key posts nothing.
			EventBus.getDefault().post(PaySuccessEvent())
			finish()
		}
	}

	companion object {
		fun start(context: Context, content: String) {
			val i = Intent(context, PaySuccessActivity::class.java)
			i.putExtra("content", content)
			context.startActivity(i)
		}
	}
}
