/*
 * Lets the user enter a top-up amount in yuan and hands it to RechargeActivity in cents. A text
 * watcher on the amount field keeps its input to two decimal places while the user types. The
 * button handler validates the amount before starting the recharge screen. The activity is
 * registered on the default EventBus from onCreate to onDestroy so that a PaySuccessEvent posted
 * on completion closes it.
 */
package com.evdara

import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher

import com.evdara.base.BaseActivity
import com.evdara.base.toast
import com.evdara.event.PaySuccessEvent
import com.evdara.pay.RechargeActivity

import kotlinx.android.synthetic.main.activity_balance_recharge.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class BalanceRechargeActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_balance_recharge)
        // Paired with the unregister in onDestroy; without it onMessageEvent would never be
        // delivered.
        EventBus.getDefault().register(this)

        initNav()
        init()
    }

    private fun init() {
        id_recharge_balance_tv.setOnClickListener {
            val money = id_recharge_balance_et.text.toString()

            // amount is passed on in cents
            when {
                // The empty check comes first so toBigDecimal never sees an empty string. "12.34"
                // gives exactly 1234 cents, while "0.001" gives 0 and is rejected.
                TextUtils.isEmpty(money) -> toast("请填写充值金额")
                money.toBigDecimal().movePointRight(2).toInt() <= 0 -> toast("请填写充值金额")
                else -> {
                    // The cents value is recomputed the same way as in the check, so what is
                    // passed is exactly the positive amount just validated.
                    RechargeActivity.start(this, money.toBigDecimal().movePointRight(2).toInt())
                }
            }
        }

        // Keeps at most two decimal places and turns a leading "." into "0."
        id_recharge_balance_et.addTextChangedListener(object : TextWatcher {
            // Set in onTextChanged and read in afterTextChanged, so it carries the decision from
            // one callback to the next.
            var deleteLastChar = false

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.toString().contains(".")) {
                    // Counts the characters from the dot to the end. For "12.345" that is 6 - 2 =
                    // 4, which asks for a trim, while "12.34" gives 3 and is kept.
                    deleteLastChar = (s.length - s.toString()
                            .lastIndexOf(".") >= 4)
                }
            }

            override fun afterTextChanged(s: Editable?) {
                if (null != s) {
                    if (deleteLastChar) {
                        // setText fires the watcher again with the shorter text, which recomputes
                        // the flag for it.
                        id_recharge_balance_et.setText(s.toString().substring(0, s.toString().length - 1))
                        id_recharge_balance_et.setSelection(id_recharge_balance_et.text.length)
                    }

                    if (s.toString().startsWith(".")) {
                        id_recharge_balance_et.setText(String.format("0%s", s))
                        id_recharge_balance_et.setSelection(id_recharge_balance_et.text.length)
                    }
                }
            }
        })
    }

    private fun initNav() {
        nav_bar.setTitle("余额充值")
        nav_bar.setLeftInfo("信息")
        nav_bar.setLeftOnClickListener {
            finish()
        }
    }

    /**
     * Delivered on the main thread, so finish() runs there.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: PaySuccessEvent) {
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }
}
