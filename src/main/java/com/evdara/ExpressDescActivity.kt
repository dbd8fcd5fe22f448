/*
 * Shows one shipment batch, chosen by the "id" intent extra. It lets the user remove orders from
 * the batch, pay for it, or cancel it. loadExpress fetches the batch and initExpress stores its
 * "express" JSON string in the express field. That string feeds the summary views (EUR or RMB, per
 * the adapter's isEur flag) and the nested adapter's order list. The adapter keeps each order as a
 * JSON string, with a parallel checkList of selection flags that edit mode reads when removing
 * orders. The activity is registered with EventBus from onCreate to onDestroy, so a
 * PaySuccessEvent closes it.
 */
package com.evdara

import android.content.Context
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import cn.refactor.library.SmoothCheckBox

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.Theme
import com.evdara.api.ExpressApi
import com.evdara.api.PayApi
import com.evdara.base.BaseActivity
import com.evdara.base.isIndexOk
import com.evdara.base.isStatusSuccess
import com.evdara.base.optArrayKey
import com.evdara.base.optArrayString
import com.evdara.base.optDouble
import com.evdara.base.optInt
import com.evdara.base.optString
import com.evdara.base.toDividedBy100
import com.evdara.base.toTheString
import com.evdara.base.toast
import com.evdara.event.PaySuccessEvent
import com.evdara.pay.PayExpressActivity
import com.evdara.weight.CurrencyBar

import kotlinx.android.synthetic.main.activity_express_desc.*

import okhttp3.ResponseBody

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Every network call here goes through an enqueued Retrofit callback, and each handler reads the
 * whole body into a string. A null response or body becomes an empty string, which then goes down
 * the failure or empty-data branch.
 */
class ExpressDescActivity: BaseActivity() {

    /**
     * Shipment batch id from the intent. Loading, removing, cancelling and paying all do nothing,
     * or send this id, so it must be set before loadExpress runs.
     */
    var id = ""
    /**
     * Raw JSON of the loaded "express" object. It stays empty until the first load answers, and
     * the pay button checks it to know that the batch has loaded.
     */
    var express = ""
    /**
     * Built at field initialisation with the activity as context, so init can attach it before any
     * data arrives.
     */
    val adapter = ExpressDescAdapter(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout is set before init because the synthetic view properties used there resolve
        // against it.
        setContentView(R.layout.activity_express_desc)
        EventBus.getDefault().register(this)
        initNav()
        init()
        // The id is read after init but before loadExpress. The click listeners read the field at
        // click time, so this order still works for them.
        id = intent.getStringExtra("id") ?: ""
        loadExpress()
    }

    private fun init(){
        id_express_desc_rv.layoutManager = LinearLayoutManager(this)
        id_express_desc_rv.adapter = adapter

        id_express_desc_check_all.setOnClickListener {
            adapter.allChecked()
        }

        // Removes the checked orders from the batch. On success it leaves edit mode and reloads,
        // so the list and totals come from the server again.
        id_express_desc_remove_express.setOnClickListener {
            if (id.isEmpty()) { return@setOnClickListener }
            // The result is the checked order ids joined with "@", so an empty string means
            // nothing usable is selected.
            val ordersId = adapter.getCheckedOrders()
            if (ordersId.isEmpty()) {
                toast("请至少选择一个包裹")
                return@setOnClickListener
            }
            //移除发货
            showLoadingDialog()
            ExpressApi.instance.deleteOrderFromExpress(ordersId, id).enqueue(object : Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>?, response: Response<ResponseBody>?) {
                    dismissLoadingDialog()
                    val str = response?.body()?.string() ?: ""
                    if (str.isStatusSuccess()) {
                        exitEditMode()
                        toast("移除成功")
                        loadExpress()
                    }else{
                        toast("移出发货失败")
                    }
                }
                override fun onFailure(call: Call<ResponseBody>?, t: Throwable?) {
                    dismissLoadingDialog()
                    toast("移出发货失败")
                }
            })
        }

        // The listener changes the summary first and then rebinds the rows, so both show the
        // chosen currency.
        id_express_desc_currency_bar.setBackground(ContextCompat.getDrawable(this,R.drawable.bar_background))
        id_express_desc_currency_bar.listener = object: CurrencyBar.CurrencyBarListener{
            override fun onRmbClick() {
                initExpressInfoRmb()
                adapter.isEur(false)
            }
            override fun onEurClick() {
                initExpressInfoEur()
                adapter.isEur(true)
            }
        }

        id_express_cancel_tv.setOnClickListener {
            //取消发货
            if (!TextUtils.isEmpty(id)) {
                // The cancel confirmation asks for an explicit positive action before
                // cancelExpress runs. The "keep" button does nothing.
                MaterialDialog.Builder(this)
                        .theme(Theme.LIGHT)
                        .title("注意事项！！！")
                        .content("这一步操作会将撤销已经付款过的一次发货！撤销后，" +
                                "已付款的金额将会推到账户余额里。该次发货内的所有包裹面单全部作废！不是一个包裹，" +
                                "而是这一整批发货的所有包裹面单全部作废！请务必撕毁已退款的面单，该次发货里每一个包裹的面单都都将作废。" +
                                "重新支付会生成一套全新的包裹面单。已退款的包裹单被寄出的话，有可能会产生丢包情况！该种情况下保险不予理赔！" +
                                "如有疑问请咨询客服，谢谢！")
                        .positiveText("取消发货")
                        .negativeText("不取消")
                        .positiveColor(ContextCompat.getColor(this@ExpressDescActivity,R.color.text_gray))
                        .negativeColor(ContextCompat.getColor(this,R.color.colorMain))
                        .onPositive { materialDialog, dialogAction ->
                            cancelExpress()
                        }
                      .show()
            }
        }

        // Payment needs the batch to have loaded (express is non-empty) and to hold at least one
        // order. Otherwise it silently does nothing, or shows a dialog.
        id_express_desc_pay_tv.setOnClickListener {
            //去付款
            if (!TextUtils.isEmpty(express)) {
                //确认列表里有包裹
                if (adapter.list.isEmpty()) {
                    MaterialDialog.Builder(this)
                            .theme(Theme.LIGHT)
                            .cancelable(false)
                            .content("请至少加入一个包裹")
                            .positiveText("好的")
                            .positiveColor(ContextCompat.getColor(this,R.color.colorMain))
                            .show()
                }else {
                    payExpress()
                }
            }
        }
    }

    //获取支付ID
    private fun payExpress(){
        // A non-empty localized_message in the reply is treated as a server error and shown as is.
        // Otherwise the pay id comes from this reply, but the two totals come from the loaded
        // express.
        PayApi.instance.expressPay(id).enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>?, response: Response<ResponseBody>?) {
                val str = response?.body()?.string() ?: ""
                val localized_message = str.optString("localized_message")
                if (localized_message.length > 0) {
                    MaterialDialog.Builder(this@ExpressDescActivity)
                            .theme(Theme.LIGHT)
                            .cancelable(false)
                            .content(localized_message)
                            .positiveText("好的")
                            .positiveColor(ContextCompat.getColor(this@ExpressDescActivity,R.color.colorMain))
                            .show()
                }else {
                    val pay_id = str.optString("id")
                    val total_fee_eur = express.optInt("total_fee_eur")
                    val total_fee_rmb = express.optInt("total_fee_rmb")
                    // All three values must be present and positive, so a batch whose EUR or RMB
                    // total reads as 0 cannot start payment.
                    if (pay_id.length > 0 && total_fee_eur > 0 && total_fee_rmb > 0) {
                        // PayExpressActivity gets both totals in the same integer units read from
                        // the batch, plus the pay id and this batch id.
                        PayExpressActivity.start(this@ExpressDescActivity,total_fee_eur, total_fee_rmb,pay_id,id)
                    }else {
                        toast("下单失败，请重试")
                    }
                }
            }

            override fun onFailure(call: Call<ResponseBody>?, t: Throwable?) {
                toast("发货生成支付单失败")
            }
        })
    }

    fun cancelExpress(){
        showLoadingDialog()
        // The server's localized_message takes priority over the status check. A success opens a
        // non-cancelable dialog whose confirm button closes the page, because the batch no longer
        // exists as unpaid.
        ExpressApi.instance.cancelExpress(id).enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>?, response: Response<ResponseBody>?) {
                dismissLoadingDialog()
                val str = response?.body()?.string() ?: ""
                val localized_message = str.optString("localized_message")
                if (localized_message.length > 0) {
                    toast(localized_message)
                }else if (str.isStatusSuccess()) {
                    MaterialDialog.Builder(this@ExpressDescActivity)
                            .theme(Theme.LIGHT)
                            .cancelable(false)
                            .title("取消成功")
                            .content("已支付金额将会退余额")
                            .positiveText("好的")
                            .positiveColor(ContextCompat.getColor(this@ExpressDescActivity,R.color.colorMain))
                            .onPositive { materialDialog, dialogAction ->
                                finish()
                            }
                            .show()
                }else {
                    toast("取消失败")
                }
            }

            override fun onFailure(call: Call<ResponseBody>?, t: Throwable?) {
                dismissLoadingDialog()
                toast("取消失败")
            }
        })
    }

    private fun initNav(){
        nav_bar.setTitle("订单详情")
        nav_bar.setLeftInfo("发货列表")
        // The left nav button just closes this page and returns to the shipment list.
        nav_bar.setLeftOnClickListener {
            finish()
        }
    }

    //加载发货
    fun loadExpress(){
        // An empty id skips the request, so the page keeps its empty layout.
        if (!TextUtils.isEmpty(id)) {
            showLoadingDialog()
            ExpressApi.instance.loadExpress(id).enqueue(object : Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>?, response: Response<ResponseBody>?) {
                    dismissLoadingDialog()
                    val s = response?.body()?.string() ?: ""
                    // An empty body still reaches initExpress, which then clears the order list.
                    initExpress(s)
                }

                override fun onFailure(call: Call<ResponseBody>?, t: Throwable?) {
                    dismissLoadingDialog()
                    toast("加载失败")
                }

            })
        }
    }

    private fun initExpress(str: String) {
        // Later summary and list code all parse this stored string, so a reload replaces every
        // value shown.
        express = str.optString("express")
        // The adapter's name and status are only overwritten when the new values are non-empty, so
        // earlier values stay otherwise. They are passed on to the order detail page.
        if (express.optString("name").length > 0) {
            adapter.expressName = express.optString("name")
        }
        if (express.optString("status").length > 0) {
            adapter.expressStatus = express.optString("status")
        }

        // After each load the summary is drawn in the currency the bar shows.
        if (adapter.getIsEur()) initExpressInfoEur() else initExpressInfoRmb()
        initExpressOrders()
    }

    private fun initExpressOrders(){
        // Each element of "orders" is kept as its own JSON string, one adapter row each.
        val list = express.optArrayString("orders")
        adapter.setData(list)
    }

    /**
     * Draws the batch summary in euros. Unpaid batches get the pay bar and the edit button. Any
     * other status gets the read-only total and status line.
     */
    private fun initExpressInfoEur(){
        val name = express.optString("name")
        val status = express.optString("status")
        // The integer total goes through toDividedBy100 for display, so the value passed on is
        // always the raw stored integer.
        val total_fee_eur = express.optInt("total_fee_eur")
        if (!TextUtils.isEmpty(name)) {
            nav_bar.setTitle(name)
        }

        when (status) {
            "unpaid" -> {
                id_express_desc_pay_layout.visibility = View.VISIBLE
                id_express_desc_pay_total_fee_tv.text = String.format("总计金额 €%s", total_fee_eur.toDividedBy100())
                // Edit mode is offered only while the batch is unpaid. This call also runs again
                // after every redraw of an unpaid summary, which resets the right button text to
                // "编辑发货".
                initEditMode()
            }
            else -> {
                id_express_desc_status_layout.visibility = View.VISIBLE
                id_express_desc_total_fee_tv.text = String.format("总费用  €%s", total_fee_eur.toDividedBy100())
                id_express_status_tv.text = String.format("当前发货状态  %s", expressStatusText(status))
            }
        }
    }

    /**
     * Same as initExpressInfoEur, but reads total_fee_rmb and prints the yuan sign.
     */
    private fun initExpressInfoRmb(){
        val name = express.optString("name")
        val status = express.optString("status")
        val total_fee_rmb= express.optInt("total_fee_rmb")
        if (!TextUtils.isEmpty(name)) {
            nav_bar.setTitle(name)
        }

        when (status) {
            "unpaid" -> {
                id_express_desc_pay_layout.visibility = View.VISIBLE
                id_express_desc_pay_total_fee_tv.text = String.format("总计金额 ￥%s", total_fee_rmb.toDividedBy100())
                initEditMode()
            }
            else -> {
                id_express_desc_status_layout.visibility = View.VISIBLE
                id_express_desc_total_fee_tv.text = String.format("总费用  ￥%s", total_fee_rmb.toDividedBy100())
                id_express_status_tv.text = String.format("当前发货状态  %s", expressStatusText(status))
            }
        }
    }

    //setting 编辑功能
    private fun initEditMode(){
        nav_bar.setRightText("编辑发货")
        // The right button's current text acts as the mode flag: "编辑发货" means not editing, so a
        // click enters edit mode, and any other text exits it.
        nav_bar.setRightOnClickListener {
            if (TextUtils.equals(nav_bar.rightText(), "编辑发货")) {
                // Entering edit mode swaps the bottom bars, showing the remove bar in place of the
                // pay and status bars. It also shows the row checkboxes.
                id_express_desc_edit_layout.visibility = View.VISIBLE
                id_express_desc_pay_layout.visibility = View.GONE
                id_express_desc_status_layout.visibility = View.GONE
                nav_bar.setRightText("取消")
                adapter.setCheckMode(true)
            }else {
                exitEditMode()
            }
        }
    }

    //退出编辑模式
    fun exitEditMode(){
        // Hides the edit bar and clears every selection through setCheckMode(false). Then it
        // redraws the summary in the current currency, which brings back the pay or status bar.
        id_express_desc_edit_layout.visibility = View.GONE
        nav_bar.setRightText("编辑发货")
        adapter.setCheckMode(false)
        if (adapter.getIsEur()) {
            initExpressInfoEur()
        }else{
            initExpressInfoRmb()
        }
    }

    /**
     * Maps server status codes to display labels. Both an empty status and an unknown code give an
     * empty label.
     */
    private fun expressStatusText(status: String) :String{
        if(TextUtils.isEmpty(status)) return ""
        when (status) {
            "unpaid" -> return "待支付"
            "paid" -> return "已完成"
            "canceled" -> return "已取消"
            "unapproved" -> return "审核未通过"
            "part_sent" -> return "部分发出"
            "sent" -> return "已发出"
            "unreviewed" -> return "未审核"
            "unconfirmed" -> return "待确认"
            "weight" -> return "已称重"
            else -> return ""
        }
    }

    //支付成功 会退出该页面
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: PaySuccessEvent) {
        // Closing here means a finished payment never leaves a stale unpaid view behind.
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregistering balances the register call in onCreate, so the bus stops delivering events
        // to a destroyed activity.
        EventBus.getDefault().unregister(this)
    }

    class ExpressDescViewHolder(view: View): RecyclerView.ViewHolder(view){
        val id = view.findViewById(R.id.item_express_order_id_tv) as TextView
        val receiver = view.findViewById(R.id.item_express_order_receiver_tv) as TextView
        val itemName= view.findViewById(R.id.item_express_order_item_name_tv) as TextView
        val weight = view.findViewById(R.id.item_express_order_weight_tv) as TextView
        val actualWeight = view.findViewById(R.id.item_express_order_actual_weight_tv) as TextView
        /**
         * tv3 shows the order price and tv4 shows the overweight fee, as bound in
         * onBindViewHolder.
         */
        val tv3 = view.findViewById(R.id.item_express_order_tv3) as TextView
        val tv4 = view.findViewById(R.id.item_express_order_tv4) as TextView
        val cb= view.findViewById(R.id.item_express_order_cb) as SmoothCheckBox
    }

    /**
     * One row per order JSON string in list. checkList holds one selection flag per row, by index,
     * and setData keeps the two the same length.
     */
    class ExpressDescAdapter(val context: Context) : RecyclerView.Adapter<ExpressDescViewHolder>() {

        val list = ArrayList<String>()
        var expressName = ""
        var expressStatus = ""
        private var checkMode = false
        /**
         * Starts as euros. The activity's summary code and the currency bar both read or set this
         * flag through isEur and getIsEur.
         */
        private var isEur = true
        private var checkList = ArrayList<Boolean>()

        fun isEur(isEur: Boolean){
            this.isEur = isEur
            // Rebinds every row so the prices and fees switch currency.
            notifyDataSetChanged()
        }

        fun getIsEur(): Boolean {
            return isEur
        }

        fun setCheckMode(mode: Boolean){
            checkMode = mode
            //退出编辑 清除checkList
            if (!checkMode) {
                // Leaving check mode clears every flag, so the next edit session starts with
                // nothing selected.
                for (i in 0..(checkList.size - 1)) {
                    checkList[i] = false
                }
            }

            notifyDataSetChanged()
        }

        fun allChecked(){
            // Sets every flag whether or not check mode is on, then rebinds so the checkboxes show
            // it.
            for (i in 0..(checkList.size - 1)) {
                checkList[i] = true
            }
            notifyDataSetChanged()
        }

        /**
         * Builds the remove request's id list from the checked rows in list order. For example,
         * flags [true,false,true] over ids A1, B2, C3 give "A1@C3". A checked row with an empty
         * order_id is skipped without adding a separator.
         */
        fun getCheckedOrders(): String {
            var res = ""
            for (i in 0..(checkList.size - 1)) {
                if (checkList[i]) {
                    val id = list[i].optString("order_id")
                    if (!TextUtils.isEmpty(id)) {
                        if (!TextUtils.isEmpty(res)) {
                            res = res + "@"
                        }

                        res = res + id
                    }
                }
            }

            return res
        }

        fun setData(data: List<String>) {
            list.clear()
            list.addAll(data)
            // The constructor argument only reserves capacity. The loop below adds one false flag
            // per order, so checkList.size matches list.size.
            checkList = ArrayList<Boolean>(data.size)

            for (i in 0..(list.size  - 1)) {
                checkList.add(false)
            }
            notifyDataSetChanged()
        }

        override fun getItemCount(): Int {
            return list.size
        }

        override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ExpressDescViewHolder {
            // The row is inflated against the parent without attaching it, because the
            // RecyclerView attaches it.
            val view = LayoutInflater.from(context).inflate(R.layout.item_express_order, parent, false)
            return ExpressDescViewHolder(view)
        }

        override fun onBindViewHolder(holder: ExpressDescViewHolder, position: Int) {
            val order = list[position]

            //单号
            holder.id.text = String.format("单号 %s", order.optString("order_id"))
            //收件人
            holder.receiver.text = String.format("收件人 %s", order.optString("receiver").optString("name"))
            //物品
            when (order.optString("channel")) {
                "hongkong" -> holder.itemName.text = order.optString("e_express_items").optArrayKey("item_name")
                else -> holder.itemName.text = order.optString("items").optArrayKey("item_name")
            }
            //重量
            val weight = order.optDouble("weight")
            // A weight that reads as NaN is shown as pending verification instead of a number.
            if (weight.isNaN()) {
                holder.weight.text = "待核验"
            }else {
                holder.weight.text = String.format("%s kg", weight.toTheString())
            }
            //实际重量
            val actualWeight = order.optDouble("actual_weight")
            if (actualWeight.isNaN()) {
                holder.actualWeight.text = "待核验"
            }else {
                holder.actualWeight.text = String.format("%s kg", actualWeight.toTheString())
            }

            if (isEur) {
                //价格
                holder.tv3.text = String.format("€ %s",order.optInt("total_eur").toDividedBy100())
            }else {
                holder.tv3.text = String.format("￥ %s",order.optInt("total_rmb").toDividedBy100())
            }
            //超重费
            if (weight.isNaN() || actualWeight.isNaN() || weight == actualWeight) {
                holder.tv4.text = "待核验"
            }else {
                if (isEur) {
                    val actualExpressEur = order.optInt("actual_express_eur")
                    val expressEur = order.optInt("express_eur")
                    // The fee is the actual shipping charge minus the quoted one. For example,
                    // 1250 − 1000 gives 250 before toDividedBy100. If the actual charge is lower,
                    // the result is negative.
                    val overweightFee = actualExpressEur - expressEur
                    holder.tv4.text = String.format("€ %s", overweightFee.toDividedBy100())
                }else{
                    val actualExpressRmb = order.optInt("actual_express_rmb")
                    val expressRmb = order.optInt("express_rmb")
                    val overweightFee = actualExpressRmb - expressRmb
                    holder.tv4.text = String.format("￥ %s", overweightFee.toDividedBy100())
                }
            }

            holder.itemView.setOnClickListener {
                // In check mode a row tap does nothing, so taps cannot open the detail page while
                // orders are being selected.
                if (!checkMode) {
                    OrderDescActivity.startExpressOrderDesc(context, order, expressName, expressStatus)
                }
            }

            //check框
            if (checkMode) {
                holder.cb.visibility = View.VISIBLE
            }else {
                holder.cb.visibility = View.GONE
            }

            // The guard keeps a bind from failing if checkList is shorter than list. A missing
            // flag shows as unchecked. The previous bind's listener is detached first, so setting
            // the state does not write to that row's flag.
            holder.cb.setOnCheckedChangeListener(null)
            if (checkList.isIndexOk(position)) {
                holder.cb.isChecked = checkList[position]
            }else {
                holder.cb.isChecked = false
            }

            // The listener captures this bind's position, so a recycled holder writes to its
            // current row.
            holder.cb.setOnCheckedChangeListener(object: SmoothCheckBox.OnCheckedChangeListener{
                override fun onCheckedChanged(checkBox: SmoothCheckBox?, isChecked: Boolean) {
                    if (checkList.isIndexOk(position)) {
                        checkList[position] = isChecked
                    }
                }
            })
        }
    }
 }
