/*
 * Recharges an account by a whole-number amount passed in the launching Intent. On creation it
 * requests a recharge order from PayApi, shows the order's fee, and lists payment channels plus
 * saved cards in a single-choice RecyclerView. The pay button asks for confirmation, then pay()
 * requests the order again and hands its id to PayHelper for the chosen channel: Alipay, WeChat,
 * balance or a SEPA card. The adapter's checkedIndex is the state the activity reads, and its row
 * layout fixes which index means which channel: four channel rows, then the cards, then one
 * add-card row.
 */
package com.evdara.pay

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import cn.refactor.library.SmoothCheckBox
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.Theme
import com.gyf.barlibrary.ImmersionBar
import com.evdara.CardsActivity
import com.evdara.R
import com.evdara.api.PayApi
import com.evdara.base.CommonActivity
import com.evdara.base.postException
import com.evdara.base.startActivity
import com.evdara.base.toDividedBy100
import com.evdara.base.toast
import com.evdara.bean.Card
import kotlinx.android.synthetic.main.activity_recharge.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RechargeActivity : CommonActivity() {
    /**
     * Amount read from the "balance" extra and sent unchanged with every recharge request.
     */
    var balanceInt = 0
    /**
     * Latest recharge order. Its id is what the pay helpers charge, and it stays null until a
     * response arrives, so the helpers do nothing before then.
     */
    var recharge: PayApi.RechargeResponse? = null
    val payChannelAdapter = PayChannelAdapter(this)
    /**
     * True until the first onResume. That resume comes right after onCreate has already started
     * loading, so it skips the card reload.
     */
    var isFirst = true
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recharge)
        initNav()
        id_recharge_rv.layoutManager = LinearLayoutManager(this)
        id_recharge_rv.adapter = payChannelAdapter
        //获取充值金额
        this.balanceInt = intent.getIntExtra("balance", 0)
        // finish() only schedules closing, so a zero or negative amount returns before the setup
        // below.
        if (balanceInt <= 0) {
            finish()
            return
        }
        //加载充值
        loadRecharge()
        // The click only proceeds when a row is selected and that row is not index 3. Index 3 is
        // the euro bank card heading, and actual cards start at index 4.
        id_recharge_pay_tv.setOnClickListener {
            val index = payChannelAdapter.checkedIndex
            if (index != -1 && index != 3) {
                // Only the dialog's positive button starts pay(); cancelling leaves the selection
                // as it is.
                MaterialDialog.Builder(this).theme(Theme.LIGHT).title("注意事项").content("支付完成后，请一次性从一个地点发出本次付款的所有包裹，不同时发出包裹会导致包裹丢失或补交运费！谢谢！由于同一批发货的包裹没有同时发出导致的包裹丢失，概不赔偿。由于未同时发出包裹而导致的丢失，概不赔偿。").positiveText("确定支付").negativeText("取消").positiveColor(ContextCompat.getColor(this, R.color.colorMain)).negativeColor(ContextCompat.getColor(this, R.color.text_gray)).onPositive { _, _ ->
                    pay()
                }.show()
            } else {
                toast("请选择支付渠道")
            }
        }
    }

    fun pay() {
        //充值
        showLoadingDialog()
        // A fresh order is requested at pay time rather than reusing the one from loadRecharge,
        // and recharge is overwritten with it.
        PayApi.instance.recharge(balanceInt).enqueue(object : Callback<PayApi.RechargeResponse> {
            override fun onResponse(call: Call<PayApi.RechargeResponse>?, response: Response<PayApi.RechargeResponse>?) {
                dismissLoadingDialog()
                val temp = response?.body()
                recharge = temp
                if (temp != null) {
                    id_recharge_tv.text = "€ %s".format(temp.fee.toDividedBy100())
                    val list = ArrayList<Any>()
                    if (temp.cards.isNotEmpty()) {
                        list.addAll(temp.cards)
                    }
                    // setData rebuilds the rows but leaves checkedIndex untouched, so the
                    // selection survives by position. With two cards, index 5 still points at the
                    // second card.
                    payChannelAdapter.setData(list)
                    val index = payChannelAdapter.checkedIndex
                    if (index != -1 && index != 3) {
                        if (index == 0) {
                            aliPay()
                        } else if (index == 1) {
                            wechatPay()
                        } else if (index == 2) {
                            // Balance payment passes the success and failure messages straight to
                            // PayHelper.
                            PayHelper.instance.balancePay(this@RechargeActivity, temp.id, "充值成功", "充值失败", "充值成功")
                        } else {
                            // Indices from 4 on map to list entries, and only a Card entry starts
                            // a SEPA payment.
                            if (index in 0..(payChannelAdapter.list.size - 1)) {
                                val item = payChannelAdapter.list[index]
                                if (item is Card) {
                                    sepaPay(item)
                                }
                            } else {
                                //此时的index不符合现实
                                postException("RechargeActivity pay fail with pay_id:${recharge?.id ?: ""} pay_index:$index")
                            }
                        }
                    } else {
                        toast("请选择支付渠道")
                    }
                } else {
                    // A null body (an error status) is handled as a failure.
                    onFailure(call, null)
                }
            }

            // Any failure here closes the screen, including the null-body case routed from
            // onResponse.
            override fun onFailure(call: Call<PayApi.RechargeResponse>?, t: Throwable?) {
                dismissLoadingDialog()
                toast("余额充值失败")
                finish()
            }
        })
    }

    /**
     * Reloads saved cards, for instance after CardsActivity was opened from the add-card row. On
     * success the rows are rebuilt with the fresh cards; on failure the old rows stay.
     */
    private fun loadCards() {
        isFirst = false
        PayApi.instance.getCards().enqueue(object : Callback<PayApi.CardsResponse> {
            override fun onResponse(call: Call<PayApi.CardsResponse>?, response: Response<PayApi.CardsResponse>?) {
                val res = response?.body()?.cards
                println(res)
                if (res != null) {
                    payChannelAdapter.setData(res)
                }
            }

            override fun onFailure(call: Call<PayApi.CardsResponse>?, t: Throwable?) {
                toast("加载银行卡失败")
            }
        })
    }

    /**
     * Initial order request, whose response fills in the fee and the cards. A missing body or a
     * network failure shows a toast and finishes the activity.
     */
    private fun loadRecharge() {
        showLoadingDialog()
        PayApi.instance.recharge(balanceInt).enqueue(object : Callback<PayApi.RechargeResponse> {
            override fun onResponse(call: Call<PayApi.RechargeResponse>?, response: Response<PayApi.RechargeResponse>?) {
                dismissLoadingDialog()
                // The elvis branch calls onFailure and leaves onResponse, so initRecharge only
                // runs with a non-null order.
                recharge = response?.body() ?: return onFailure(call, null)
                initRecharge()
            }

            override fun onFailure(call: Call<PayApi.RechargeResponse>?, t: Throwable?) {
                dismissLoadingDialog()
                toast("余额充值失败")
                finish()
            }
        })
    }

    /**
     * Shows the fee divided by 100 after the euro sign, so a fee of 1250 appears as € with the
     * value 1250/100. The order's cards are listed after the four channel rows.
     */
    private fun initRecharge() {
        val temp = recharge
        if (temp != null) {
            id_recharge_tv.text = "€ %s".format(temp.fee.toDividedBy100())
            val list = ArrayList<Any>()
            if (temp.cards.isNotEmpty()) {
                list.addAll(temp.cards)
            }
            payChannelAdapter.setData(list)
        }
    }


    /**
     * Both wallet helpers are skipped while no order has loaded.
     */
    private fun wechatPay() {
        val temp = recharge
        if (temp != null) {
            PayHelper.instance.wechatpay(this, temp.id, "充值失败")
        }
    }

    private fun aliPay() {
        val temp = recharge
        if (temp != null) {
            PayHelper.instance.alipay(this, temp.id, "充值失败")
        }
    }

    /**
     * Charges the current order against the chosen card's id.
     */
    private fun sepaPay(card: Card) {
        val temp = recharge
        if (temp != null) {
            PayHelper.instance.sepaPay(this, temp.id, card.id, "充值成功", "充值失败", "充值成功")
        }
    }

    /**
     * The first resume follows onCreate, which already loads the order and its cards. Every later
     * resume fetches the card list again.
     */
    override fun onResume() {
        super.onResume()
        if (!isFirst) {
            loadCards()
        } else {
            isFirst = false
        }
    }

    /**
     * Results from payment screens started by PayHelper are forwarded to it with the same messages
     * used for direct payments.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        PayHelper.instance.onPingxxActivityResult(this, "充值成功", "充值失败", "充值成功", requestCode, resultCode, data)
    }


    data class PayChannel(val channelName: String, val channelIcon: Drawable?)

    /**
     * Single-choice list whose positions carry meaning: 0 Alipay, 1 WeChat, 2 balance, 3 euro bank
     * card heading, then one row per card, then an add-card row.
     */
    class PayChannelAdapter(val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private var preCheckedIndex = -1
        /**
         * Selected position, or -1 for none. The activity reads it to pick the payment channel.
         */
        var checkedIndex = -1
        val list = ArrayList<Any>()

        /**
         * Each call clears and rebuilds every row, so the fixed rows are never duplicated. An
         * empty data list leaves five rows, with the add-card row at position 4.
         */
        fun setData(data: List<Any>) {
            list.clear()
            list.add(PayChannel("支付宝", ContextCompat.getDrawable(context, R.drawable.alipay)))
            list.add(PayChannel("微信支付", ContextCompat.getDrawable(context, R.drawable.wechat)))
            list.add(PayChannel("余额支付", ContextCompat.getDrawable(context, R.drawable.balance)))
            list.add(PayChannel("欧元银行卡", ContextCompat.getDrawable(context, R.drawable.sepa)))
            list.addAll(data)
            // A plain object marks the add-card row, and getItemViewType recognises it only by
            // being last.
            list.add(Any())
            this.notifyDataSetChanged()
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            println("checkedIndex:${checkedIndex} | position:${position}")
            val temp = list[position]
            if (holder is PayChannelHolder && temp is PayChannel) {
                holder.icon.background = temp.channelIcon
                holder.name.text = temp.channelName
                // The listener is removed before setting the box, so binding a recycled row does
                // not fire the previous row's callback and change the selection.
                holder.cb.setOnCheckedChangeListener(null)
                // A row is checked exactly when its position equals checkedIndex, which keeps a
                // single selection across all rows.
                holder.cb.setChecked(checkedIndex == position, checkedIndex == position)
                holder.cb.setOnCheckedChangeListener { checkBox, isChecked ->
                    println("PayChannelHolder isChecked:${isChecked} | checkedIndex:${checkedIndex} | position:${position}")
                    if (isChecked) {
                        preCheckedIndex = checkedIndex
                        checkedIndex = position
                        // The refresh is posted rather than run inside the checkbox callback. It
                        // runs after the callback returns and rebinds every row, which unchecks
                        // the previous choice.
                        Handler(Looper.getMainLooper()).post {
                            notifyDataSetChanged()
                        }
                    } else {
                        // Unchecking a row clears the selection only if that row was the selected
                        // one.
                        if (checkedIndex == position) {
                            checkedIndex = -1
                            Handler(Looper.getMainLooper()).post {
                                notifyDataSetChanged()
                            }
                        }
                    }
                }
            } else if (holder is CardHolder && temp is Card) {
                // Shows the BIC with the last four IBAN digits in brackets, for example
                // ABCDEFGH(1234).
                holder.tv.text = "${temp.bic}(${temp.iban_last_four})".format()
                holder.cb.setOnCheckedChangeListener(null)
                holder.cb.setChecked(checkedIndex == position, checkedIndex == position)
                // Shares checkedIndex with the channel rows, so a card and a channel are never
                // selected together.
                holder.cb.setOnCheckedChangeListener { checkBox, isChecked ->
                    println("CardHolder isChecked:${isChecked} | checkedIndex:${checkedIndex} | position:${position}")
                    if (isChecked) {
                        preCheckedIndex = checkedIndex
                        checkedIndex = position
                        Handler(Looper.getMainLooper()).post {
                            notifyDataSetChanged()
                        }
                    } else {
                        if (checkedIndex == position) {
                            checkedIndex = -1
                            Handler(Looper.getMainLooper()).post {
                                notifyDataSetChanged()
                            }
                        }
                    }
                }
            } else if (position == itemCount - 1) {
                holder.itemView.setOnClickListener {
                    startActivity(CardsActivity::class.java)
                }
            }
        }

        /**
         * Types 11 and 22 get the channel and card layouts; any other type gets the add-card
         * layout.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            if (viewType == 11) {
                val view = LayoutInflater.from(context).inflate(R.layout.item_pay_channel, parent, false)
                return PayChannelHolder(view)
            } else if (viewType == 22) {
                val view = LayoutInflater.from(context).inflate(R.layout.item_cart_channel, parent, false)
                return CardHolder(view)
            } else {
                val view = LayoutInflater.from(context).inflate(R.layout.item_card_edit, parent, false)
                return CardEditHolder(view)
            }
        }

        override fun getItemCount(): Int {
            return list.size
        }

        /**
         * The type depends only on position: the first four rows are channels, the last row is the
         * add-card row, and everything between is a card. With no cards, position 4 is last and
         * gets 33.
         */
        override fun getItemViewType(position: Int): Int {
            return if (position < 4) {
                11
            } else if (position != itemCount - 1) {
                22
            } else {
                33
            }
        }

    }

    class PayChannelHolder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: ImageView = view.findViewById(R.id.item_pay_channel_iv)
        val name: TextView = view.findViewById(R.id.item_pay_channel_tv)
        val cb: SmoothCheckBox = view.findViewById(R.id.item_pay_channel_cb)
    }

    class CardHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tv: TextView = view.findViewById(R.id.item_card_channel_tv)
        val cb: SmoothCheckBox = view.findViewById(R.id.item_card_channel_cb)
    }

    class CardEditHolder(view: View) : RecyclerView.ViewHolder(view) {

    }

    private fun initNav() {
        // The left slot shows a cancel text instead of an icon, and tapping it goes through
        // PayHelper.showFinish, the same as back.
        ImmersionBar.with(this).titleBar(nav_bar).statusBarAlpha(0.2f).init();
        nav_bar.setBaseBackgroundColor(Color.WHITE)
        nav_bar.setTitleGone()
        nav_bar.setLeftIconGone()
        nav_bar.setLeftInfo("取消")
        nav_bar.setLeftTextColor(ContextCompat.getColor(this, R.color.colorMain))
        nav_bar.setLeftOnClickListener {
            PayHelper.instance.showFinish(this)
        }
    }

    companion object {
        /**
         * The amount is passed as an Int extra, and onCreate closes the screen again if it is zero
         * or less.
         */
        fun start(context: Context, balance: Int) {
            val intent = Intent(context, RechargeActivity::class.java)
            intent.putExtra("balance", balance)
            context.startActivity(intent)
        }
    }

    /**
     * super is not called, so back never closes the screen directly; closing is left to
     * PayHelper.showFinish.
     */
    override fun onBackPressed() {
        PayHelper.instance.showFinish(this)
    }
}
