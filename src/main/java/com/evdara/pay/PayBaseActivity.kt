/*
 * Base payment screen that shows the payment channel list and the price, and sends cancel and back
 * presses to a finish prompt. onCreate inflates the layout and sets up the nav bar. It then calls
 * the initView and initData hooks that subclasses override, and attaches a PayChannelAdapter. The
 * adapter's single checkedIndex records the chosen row across the fixed channels and the loaded
 * bank cards. loadCards refills the adapter from the cards API, and initPrice shows the amount.
 */
package com.evdara.pay

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.RecyclerView.ViewHolder
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import cn.refactor.library.SmoothCheckBox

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
import com.evdara.weight.NavBar

import kotlinx.android.synthetic.main.activity_recharge.*
import kotlinx.android.synthetic.main.item_cart_channel.view.*
import kotlinx.android.synthetic.main.item_pay_channel.view.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

open class PayBaseActivity : CommonActivity() {
    open val payChannelAdapter = PayChannelAdapter(this)

    var mPayId: String = ""
    var mEur: Int = 0
    var mRmb: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before initNav and the hooks, because the synthetic view
        // references such as nav_bar and id_recharge_rv only resolve after inflation.
        setContentView(R.layout.activity_recharge)
        initNav()
        initView()
        initData()
        id_recharge_rv.layoutManager = LinearLayoutManager(this)
        id_recharge_rv.adapter = payChannelAdapter
        // An empty list still yields the four fixed channels plus the trailing add-card row, so
        // the screen is usable before any cards load.
        payChannelAdapter.setData(mutableListOf())
    }

    open fun initData() {
    }

    open fun initView() {

    }

    /**
     * The loading dialog is dismissed on both callbacks. A failure only shows a toast and keeps
     * the current rows.
     */
    fun loadCards() {
        showLoadingDialog()
        PayApi.instance.getCards().enqueue(object : Callback<PayApi.CardsResponse> {
            override fun onFailure(call: Call<PayApi.CardsResponse>?, t: Throwable?) {
                dismissLoadingDialog()
                toast("加载银行卡失败")
            }

            override fun onResponse(call: Call<PayApi.CardsResponse>?, response: Response<PayApi.CardsResponse>?) {
                dismissLoadingDialog()
                // A null response or body leaves the list as it was. Otherwise setData rebuilds
                // the whole list, so the fixed channels are kept and any previous selection index
                // may now point at a different row.
                val res = response?.body()?.cards
                if (null != res) {
                    payChannelAdapter.setData(res)
                }
            }

        })
    }


    /**
     * These helpers pass this activity and the pay id to PayHelper, which runs the actual payment
     * flow.
     */
    private fun wechatPay(pay_id: String, msg: String) {
        PayHelper.instance.wechatpay(this, pay_id, msg)

    }

    private fun alipayPay(pay_id: String, msg: String) {
        PayHelper.instance.alipay(this, pay_id, msg)
    }

    private fun balancePay(pay_id: String, msgSuc: String, msgFail: String, content: String) {
        PayHelper.instance.balancePay(this, pay_id, msgSuc, msgFail, content)
    }

    @SuppressLint("SetTextI18n")
    open fun initPrice(eurPrice: Int, rmbPrice: Int) {
        if (eurPrice <= 0 || rmbPrice <= 0) {
            postException("PayBaseActivity::initPrice eur_price[$eurPrice] <= 0 || rmb_price[$rmbPrice] <= 0")
            finish()
        }
        id_recharge_tv.text = "€ ${eurPrice.toDividedBy100()}/￥ ${rmbPrice.toDividedBy100()}"

    }

    private fun initNav() {
        ImmersionBar.with(this)
                .titleBar(nav_bar)
                .statusBarAlpha(0.2f)
                .init()
        nav_bar.setBaseBackgroundColor(Color.WHITE)
        nav_bar.setTitleGone()
        nav_bar.setLeftIconGone()
        nav_bar.setLeftInfo("取消")
        nav_bar.setLeftTextColor(ContextCompat.getColor(this, R.color.colorMain))
        // Cancel and the back press both go to PayHelper.showFinish rather than closing the screen
        // directly.
        nav_bar.setLeftOnClickListener { PayHelper.instance.showFinish(this) }

    }


    override fun onBackPressed() {
        PayHelper.instance.showFinish(this)
    }

    class PayChannelAdapter(val context: Context) : RecyclerView.Adapter<ViewHolder>() {
        /**
         * checkedIndex is the adapter position of the single selected row across channels and
         * cards, or -1 when nothing is selected.
         */
        private var preCheckedIndex = -1
        var checkedIndex = -1
        /**
         * Row layout: positions 0–3 are the fixed PayChannel entries, then the cards, then one
         * plain Any() sentinel for the add-card row.
         */
        val list = arrayListOf<Any>()

        @SuppressLint("NotifyDataSetChanged")
        fun setData(data: List<Any>) {
            list.clear()
            list.add(PayChannel("支付宝", ContextCompat.getDrawable(context, R.drawable.alipay)))

            list.add(PayChannel("微信支付", ContextCompat.getDrawable(context, R.drawable.wechat)))

            list.add(PayChannel("余额支付", ContextCompat.getDrawable(context, R.drawable.balance)))

            list.add(PayChannel("欧元银行卡", ContextCompat.getDrawable(context, R.drawable.sepa)))

            list.addAll(data)
            list.add(Any())
            notifyDataSetChanged()
        }

        @SuppressLint("NotifyDataSetChanged")
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            println("checkedIndex:$checkedIndex | position:$position")

            val temp = list[position]
            if (holder is PayChannelHolder && temp is PayChannel) {
                holder.icon.background = temp.channelIcon
                holder.name.text = temp.channelName
                // The listener is cleared before setChecked so that setting a recycled holder's
                // state does not fire the listener left from its earlier position.
                holder.cb.setOnCheckedChangeListener(null)
                holder.cb.setChecked(checkedIndex == position, checkedIndex == position)
                holder.cb.setOnCheckedChangeListener { _, isChecked ->
                    println("PayChannelHolder isChecked:$isChecked | checkedIndex:$checkedIndex | position:$position")
                    if (isChecked) {
                        preCheckedIndex = checkedIndex
                        checkedIndex = position
                        // Checking a row makes it the only selection. The full refresh is posted
                        // to the main looper so it runs after this callback, and the rebind then
                        // unchecks the previously selected row.
                        Handler(Looper.getMainLooper()).post { notifyDataSetChanged() }
                    } else if (checkedIndex == position) {
                        checkedIndex = -1
                        Handler(Looper.getMainLooper()).post { notifyDataSetChanged() }
                    }
                }

            } else {
                // A card position whose item is not a Card binds nothing.
                if (holder is CardHolder && temp is Card) {
                    holder.tv.text =
                            String.format("${temp.bic}(${temp.iban_last_four})")
                    holder.cb.setOnCheckedChangeListener(null)
                    holder.cb.setChecked(checkedIndex == position, checkedIndex == position)
                    holder.cb.setOnCheckedChangeListener { _, isChecked ->
                        println("CardHolder isChecked:$isChecked | checkedIndex:$checkedIndex | position:$position")
                        if (isChecked) {
                            preCheckedIndex = checkedIndex
                            checkedIndex = position

                            Handler(Looper.getMainLooper()).post { notifyDataSetChanged() }
                        } else if (checkedIndex == position) {
                            checkedIndex = -1
                            Handler(Looper.getMainLooper()).post { notifyDataSetChanged() }
                        }
                    }

                } else if (position == itemCount - 1) {
                    holder.itemView.setOnClickListener { startActivity(CardsActivity::class.java) }
                }
            }

        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            // View types come from getItemViewType: 11 is a channel row and 22 is a card row. Any
            // other value, in practice 33, gets the card-edit layout.
            return when (viewType) {
                11 -> {
                    val view =
                            LayoutInflater.from(context)
                                    .inflate(R.layout.item_pay_channel, parent, false)
                    PayChannelHolder(view)
                }
                22 -> {
                    val view =
                            LayoutInflater.from(context)
                                    .inflate(R.layout.item_cart_channel, parent, false)
                    CardHolder(view)
                }
                else -> {
                    val view =
                            LayoutInflater.from(context)
                                    .inflate(R.layout.item_card_edit, parent, false)
                    CardEditHolder(view)
                }
            }
        }

        override fun getItemCount(): Int {
            return list.size
        }

        override fun getItemViewType(position: Int): Int {
            // The checks run in order, so positions below 4 are always channels. setData always
            // adds five items, so the last index is at least 4. Example: with no cards the size is
            // 5, and position 4 gets type 33.
            return if (position < 4) 11 else if (position == itemCount - 1) 33 else 22
        }
    }

    class PayChannelHolder(view: View) : ViewHolder(view) {
        val icon: ImageView = view.item_pay_channel_iv
        val name: TextView = view.item_pay_channel_tv
        val cb: SmoothCheckBox = view.item_pay_channel_cb
    }

    class CardHolder(view: View) : ViewHolder(view) {
        val tv: TextView = view.item_card_channel_tv
        val cb: SmoothCheckBox = view.item_card_channel_cb
    }

    class CardEditHolder(view: View) : ViewHolder(view)

    /**
     * The icon is nullable because ContextCompat.getDrawable may return null.
     */
    data class PayChannel(
        val channelName: String,
        val channelIcon: Drawable?
    )

}
