/*
 * Robolectric tests for managing orders and shipments after they are created: the order list and
 * its check mode, shipment lists and detail, paging, payment, cancelling, and logistics. seed
 * builds all server state through the app's own APIs and keeps the new order and shipment ids
 * newest first. A test then opens a screen directly or follows the intent started from the lazily
 * built host activity, waits for the lists to load, and checks rows, toasts, started intents and
 * server counts. The lists page ten items at a time, and their item count includes one footer row.
 */
package com.evdara

import android.app.Activity
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.View.MeasureSpec.EXACTLY
import android.view.View.MeasureSpec.makeMeasureSpec
import android.widget.*
import com.afollestad.materialdialogs.*
import com.evdara.R.id.*
import com.evdara.api.*
import com.evdara.base.OrderCreateManager
import com.evdara.event.PaySuccessEvent
import com.evdara.ordercreate.OrderCreateContactActivity
import com.evdara.pay.PayExpressActivity
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.ResponseBody
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import retrofit2.Call
import java.text.SimpleDateFormat
import java.util.Date

class OrderTest : AppTest() {

    private val ex get() = ExpressApi.instance
    private var ids = listOf<String>()
    private var exs = listOf<String>()

    /**
     * Runs the call at once and parses the response body as a single JSON object.
     */
    private fun body(c: Call<ResponseBody>) = JSONObject(c.execute().body()!!.string())

    /**
     * Through the app's APIs: a fresh user, logged in, with unpaid orders (2 kg, € 14.01, the body
     * OrderCreateDescActivity sends), unreviewed ones (item without barcode), unpaid shipments (the
     * newest holding them if [filled]), and [paid]: one more order in a shipment paid by SEPA card.
     * [ids], [exs]: newest first.
     */
    private fun seed(orders: Int = 0, unreviewed: Int = 0, expresses: Int = 0, filled: Boolean = false, paid: Boolean = false) {
        // Creates and signs in a fresh user before anything else, so every later API call belongs
        // to that user.
        newUser("ox")
        val ts = body(ContactApi.instance.getContact()).getInt("timestamp")
        val receiver = body(ContactApi.instance.createContact(ts, "310101199001011234", "韩梅梅", "13900139000", "北京", "", "", "路2号"))
                .getJSONObject("contact")["id"]
        // Each createGoods returns a new timestamp, and the next call must send it. item keeps
        // this value up to date in gts.
        var gts = body(GoodsApi.instance.loadGoods(0)).getInt("timestamp")
        fun item(code: String) = body(GoodsApi.instance.createGoods(code, 1.0, "咖啡", "Tchibo", "500g", 1500, "袋", gts))
                .also { gts = it.getInt("timestamp") }.getJSONObject("item")["id"]
        // An item with a barcode makes reviewed orders. The item with an empty code makes the
        // unreviewed ones.
        val coded = item("4006")
        val uncoded = item("")
        fun order(item: Any) = body(OrderApi.instance.createOrder(RequestBody.create(MediaType.parse("application/json"), "{weight:2.0," +
                "actual_weight:2.0,insurance:true,insurance_fee:1500,receiver_id:'$receiver',currency:eur,items:[{id:'$item',amount:1}]," +
                "e_express_items:'',channel:personal,is_sms:false,ref1:'',ref2:''}"))).getJSONObject("order").getString("order_id")
        fun express(name: String) = body(ex.createExpress(name)).getJSONObject("express").getString("id")
        // Unreviewed orders are created first, so their ids are never stored.
        repeat(unreviewed) { order(uncoded) }
        // The ids are created oldest first and reversed, so index 0 is the newest, which matches
        // the order the lists show.
        ids = List(orders) { order(coded) }.reversed()
        exs = List(expresses) { express("发货$it") }.reversed()
        // All the seeded orders go into the newest shipment in one call, with their ids joined by
        // "@".
        if (filled) ex.addOrderToExpress(ids.joinToString("@"), exs[0]).execute()
        if (paid) {
            // The paid order and the paid shipment are created last and put at index 0. With
            // filled, the filled shipment then moves to exs[1].
            ids = listOf(order(coded)) + ids
            exs = listOf(express("已付发货")) + exs
            ex.addOrderToExpress(ids[0], exs[0]).execute()
            val pay = PayApi.instance
            val card = body(pay.createCard("DE89370400440532013000", "COBADEFFXXX")).getJSONObject("card")["id"].toString()
            // A payment is opened for the shipment, and its id is paid with the new card.
            pay.sepa(body(pay.expressPay(exs[0])).getString("id"), card).execute()
        }
    }

    /**
     * A bare activity that is built once per test and used as the context for static start helpers
     * and adapters.
     */
    private val ctx by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }

    /**
     * Builds the activity of the given class from the next intent that from started.
     */
    private fun <T : Activity> follow(cls: Class<T>, from: Activity = ctx) = start(cls, nextStarted(from)).get()

    /**
     * The list is laid out 9000 pixels tall, so all eleven rows and the footer of a full page
     * exist as view holders.
     */
    private fun row(rv: RecyclerView, i: Int): View {
        rv.measure(makeMeasureSpec(1080, EXACTLY), makeMeasureSpec(9000, EXACTLY))
        rv.layout(0, 0, 1080, 9000)
        return rv.findViewHolderForAdapterPosition(i)!!.itemView
    }

    private fun Activity.rv(id: Int) = findViewById<RecyclerView>(id)
    private fun Activity.tv(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    private inline fun <reified T> assertStarted(i: Intent?) = assertEquals(T::class.java.name, i!!.component!!.className)
    private fun positive() = dialog().getActionButton(DialogAction.POSITIVE).performClick()
    /**
     * Reads order_amount, the number of orders in the shipment, from the server.
     */
    private fun amount(express: String) = body(ex.loadExpress(express)).getJSONObject("express").getInt("order_amount")
    /**
     * Opens the order manager on its to_un_express view, the same way the description step opens
     * it after an order is created.
     */
    private fun unExpressList() = start(OrderManagerActivity::class.java, Intent().putExtra("to_un_express", true)).get()

    @Test
    fun orderListSendsPickedOrdersToTheShipmentTappedOnExpressSelect() {
        seed(orders = 2, unreviewed = 1, expresses = 1)
        OrderManagerActivity.startToUnExpress(ctx)
        val a = follow(OrderManagerActivity::class.java)
        val rv = a.rv(id_order_manager_rv)
        // Three rows are the two reviewed orders plus the footer. The count in the right bar must
        // read 2.
        waitFor("list and count") { rv.adapter!!.itemCount == 3 && a.tv(id_bar_right_count_tv) == "2" }
        assertTrue(texts(row(rv, 0)).containsAll(listOf("单号 ${ids[0]}", "咖啡", "收件人 韩梅梅", "2.00 kg", "€ 14.00", "€ 0.00")))

        // The right button of the nav bar turns check mode on. Sending with nothing checked only
        // shows a toast.
        a.click(id_nav_right_layout)
        a.click(id_order_manager_express)
        assertEquals("请至少选择一个发货", lastToast())
        row(rv, 1).findViewById<View>(item_order_cb).performClick()
        a.click(id_order_manager_express)
        // Only the checked second row is sent, as the ordersId extra.
        assertEquals(ids[1], nextStarted(a)!!.getStringExtra("ordersId"))
        // A reload starts unchecked.
        a.loadData()
        waitFor("reloaded") { a.dialog?.isShowing == false }
        a.click(id_order_manager_express)
        assertEquals("请至少选择一个发货", lastToast())
        // Check all marks every order, so the selection screen opens.
        a.click(id_order_manager_check_all)
        a.click(id_order_manager_express)
        val select = follow(ExpressSelectActivity::class.java, a)

        val srv = select.rv(id_express_select_rv)
        waitFor { srv.adapter!!.itemCount == 2 }
        // The seeded shipment holds no orders yet and has never been handed in.
        assertEquals(listOf("发货0", "包裹数 0  交寄时间 尚无"), texts(row(srv, 0)).take(2))
        row(srv, 0).performClick()
        waitForToast("加入发货成功")
        assertStarted<ExpressManagerActivity>(nextStarted(select))
        assertTrue(select.isFinishing)
        // Both orders are now in the shipment.
        assertEquals(2, amount(exs[0]))
        // The unreviewed tab leaves check mode.
        a.click(id_bar_left_layout)
        assertEquals(View.GONE, a.findViewById<View>(id_order_manager_bottom_layout).visibility)
    }

    @Test
    fun aRecycledCheckBoxKeepsTheFlagOfTheRowItShowedBefore() {
        val orders = listOf("{order_id:A}", "{order_id:B}")
        // Two orders in check mode. One view holder is bound to A, checked, and then bound again
        // to B.
        val om = OrderManagerActivity.OrderAdapter(ctx).apply { setData(orders); setCheckMode(true) }
        val h = om.createViewHolder(FrameLayout(ctx), 0) as OrderManagerActivity.OrderViewHolder
        om.bindViewHolder(h, 0)
        h.cb.performClick()
        om.bindViewHolder(h, 1)
        // Only A is reported as checked, so the flag belongs to the row position and not to the
        // recycled check box.
        assertEquals("A", om.getCheckedOrders())

        val ed = ExpressDescActivity.ExpressDescAdapter(ctx).apply { setData(orders); setCheckMode(true) }
        val eh = ed.createViewHolder(FrameLayout(ctx), 0)
        ed.bindViewHolder(eh, 0)
        eh.cb.performClick()
        ed.bindViewHolder(eh, 1)
        assertEquals("A", ed.getCheckedOrders())
    }

    @Test
    fun listsPageByTenWhileHasMore() {
        // Eleven orders and eleven shipments fill one page of ten plus one more.
        seed(orders = 11, expresses = 11)
        fun pages(a: Activity, rvId: Int, last: String) {
            val rv = a.rv(rvId)
            waitFor { rv.adapter!!.itemCount == 11 }
            // After the first page, the footer at position 10 offers to load more. A tap on it
            // loads the second page.
            assertEquals(listOf("点击加载更多~"), texts(row(rv, 10)))
            row(rv, 10).performClick()
            waitFor { rv.adapter!!.itemCount == 12 }
            // The eleventh row is the oldest one. The footer after it then says there is nothing
            // more to load.
            assertEquals(last, texts(row(rv, 10))[0])
            assertEquals(listOf("已经没有东西可以加载啦~"), texts(row(rv, 11)))
        }
        pages(unExpressList(), id_order_manager_rv, "单号 ${ids[10]}")
        pages(start(ExpressManagerActivity::class.java).get(), id_express_manager_rv, "发货0")
        pages(start(ExpressSelectActivity::class.java).get(), id_express_select_rv, "发货0")
    }

    @Test
    fun shipmentListCreatesNamedOrDatedAndDeletesOnlyUnpaid() {
        // One unpaid shipment and one paid shipment.
        seed(expresses = 1, paid = true)
        val ctl = start(ExpressManagerActivity::class.java)
        val a = ctl.get()
        val rv = a.rv(id_express_manager_rv)
        waitFor { rv.adapter!!.itemCount == 2 }
        // One shipment is created with a name and one with an empty name. The empty name gets a
        // name made from today's date.
        for (name in listOf("柏林一批", "")) {
            a.click(id_nav_right_layout)
            val create = follow(ExpressCreateActivity::class.java, a)
            create.findViewById<EditText>(id_express_name_et).setText(name)
            create.click(id_express_create_tv)
            waitFor { create.isFinishing }
        }
        ctl.pause().resume()
        waitFor { rv.adapter!!.itemCount == 4 }
        val dated = SimpleDateFormat("yyyy-MM-dd").format(Date()) + "日发货"
        // Newest first: the dated one, then the named one, then the seeded one. The list holds
        // four rows with the footer.
        assertEquals(listOf(dated, "柏林一批", "发货0"), (0..2).map { texts(row(rv, it))[0] })

        // Long-pressing the unpaid seeded shipment and confirming deletes it. Two unpaid shipments
        // remain on the server.
        row(rv, 2).performLongClick()
        positive()
        waitFor { rv.adapter!!.itemCount == 3 }
        assertEquals(2, body(ex.getUnPaidExpress()).getJSONArray("express").length())

        // The right tab lists paid shipments. Confirming a delete there only shows a toast.
        a.click(id_bar_right_layout)
        waitFor { rv.adapter!!.itemCount == 2 && texts(row(rv, 0))[0] == "已付发货" }
        row(rv, 0).performLongClick()
        positive()
        assertEquals("只能删除未支付的发货", lastToast())
    }

    @Test
    fun orderDetailShowsEurOrRmbAndAddsCancelsOrReeditsTheOrder() {
        seed(orders = 2, unreviewed = 1, expresses = 1)
        val list = unExpressList()
        val rv = list.rv(id_order_manager_rv)
        waitFor { rv.adapter!!.itemCount == 3 }
        row(rv, 0).performClick()
        val a = follow(OrderDescActivity::class.java, list)
        val shown = listOf(id_order_receiver_name, id_order_weight, id_order_channel_left_info_tv, id_order_total_price)
        // The shown values are the receiver, the weight, a fee of € 0.00 and a total of € 14.01
        // for the seeded order.
        assertEquals("韩梅梅 2.00 kg € 0.00 € 14.01", shown.joinToString(" ") { a.tv(it) })
        assertEquals("保险费率： 0.30 %", a.tv(id_order_insurance_rate))
        assertTrue(texts(a.findViewById<View>(id_order_goods_layout)).contains("咖啡"))
        // The currency bar switches every shown amount to rmb.
        a.click(id_currency_bar_rmb)
        assertEquals("韩梅梅 2.00 kg ￥ 0.00 ￥ 109.25", shown.joinToString(" ") { a.tv(it) })
        a.click(id_order_express_tv)
        // Adding to a shipment is refused until the agreement is ticked.
        assertEquals("请先阅读并同意《示例快递服务协议》", lastToast())
        a.click(id_order_agreement)
        a.click(id_order_express_tv)
        waitForToast("加入发货成功")
        assertStarted<ExpressManagerActivity>(nextStarted(a))
        // This order is added straight to the only shipment, so it holds one order.
        assertEquals(1, amount(exs[0]))

        row(rv, 1).performClick()
        val b = follow(OrderDescActivity::class.java, list)
        // Cancelling the second order closes its detail screen.
        b.click(id_order_cancel_tv)
        waitFor { b.isFinishing }

        // The left tab lists the unreviewed order, which shows as one row plus the footer.
        list.click(id_bar_left_layout)
        waitFor { rv.adapter!!.itemCount == 2 }
        row(rv, 0).performClick()
        val c = follow(OrderDescActivity::class.java, list)
        assertEquals(View.VISIBLE, c.findViewById<View>(id_order_unreviewed_layout).visibility)
        // The re-edit button loads the order and its receiver into the manager and starts the
        // first step of the flow again.
        c.click(id_order_unreviewed_ce_tv)
        val m = OrderCreateManager.instance
        assertEquals("unreviewed 韩梅梅", "${JSONObject(m.orderInfo)["status"]} ${JSONObject(m.receiverInfo)["name"]}")
        // The manager is a singleton, so it is cleared here to keep this order out of other tests.
        m.clear()
        assertStarted<OrderCreateContactActivity>(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
        waitFor { c.isFinishing }
    }

    @Test
    fun shipmentDetailRemovesOrdersPaysAndCancelsAPaidOne() {
        // exs[1] is the unpaid shipment that holds the two seeded orders. exs[0] is the paid
        // shipment holding one order.
        seed(orders = 2, expresses = 1, filled = true, paid = true)
        val ctl = start(ExpressDescActivity::class.java, Intent().putExtra("id", exs[1]))
        val a = ctl.get()
        val rv = a.rv(id_express_desc_rv)
        waitFor { rv.adapter!!.itemCount == 2 }
        // The total is the sum of two orders, 2 × 1401 = 2802 cents in eur. In rmb it is 2 × 10925
        // = 21850 cents.
        assertEquals("总计金额 €28.02", a.tv(id_express_desc_pay_total_fee_tv))
        a.click(id_currency_bar_rmb)
        assertEquals("总计金额 ￥218.50", a.tv(id_express_desc_pay_total_fee_tv))
        // The right button of the nav bar enters check mode, so the first row can be checked and
        // removed.
        a.click(id_nav_right_layout)
        row(rv, 0).findViewById<View>(item_express_order_cb).performClick()
        a.click(id_express_desc_remove_express)
        waitForToast("移除成功")
        waitFor { rv.adapter!!.itemCount == 1 }
        a.click(id_express_desc_pay_tv)
        var pay: Intent? = null
        // The pay screen is started after an asynchronous step, so the test polls until an intent
        // appears.
        waitFor { pay = nextStarted(a); pay != null }
        assertStarted<PayExpressActivity>(pay)
        // After the removal, the single order left gives 1401 eur cents and 10925 rmb cents.
        assertEquals("1401 10925 ${exs[1]}", pay!!.run { "${getIntExtra("eur_price", 0)} ${getIntExtra("rmb_price", 0)} ${getStringExtra("express_id")}" })
        // The pay success event closes the shipment detail.
        EventBus.getDefault().post(PaySuccessEvent())
        assertTrue(a.isFinishing)
        ctl.destroy()

        val paid = start(ExpressDescActivity::class.java, Intent().putExtra("id", exs[0]))
        val p = paid.get()
        waitFor { p.tv(id_express_status_tv) == "当前发货状态  已完成" }
        assertEquals("总费用  €14.01", p.tv(id_express_desc_total_fee_tv))
        p.click(id_express_cancel_tv)
        positive()
        waitFor { dialog().titleView.text.toString() == "取消成功" }
        positive()
        assertTrue(p.isFinishing)
        // Cancelling the paid shipment puts its 1401 cents back into the user's balance.
        assertEquals(1401, body(PayApi.instance.getBalance()).getInt("balance"))
        paid.destroy()
    }

    @Test
    fun overweightFeeIsActualLessQuotedExpressFee() {
        val ad = ExpressDescActivity.ExpressDescAdapter(ctx)
        // The first order has an actual weight above its weight, with actual and quoted fees. The
        // second has the same weight and no rmb fees.
        ad.setData(listOf("{weight:2,actual_weight:3,express_eur:1400,actual_express_eur:1750,express_rmb:10920,actual_express_rmb:13650}",
                "{weight:2,actual_weight:2,express_eur:1400,actual_express_eur:1750}"))
        val h = ad.createViewHolder(FrameLayout(ctx), 0)
        fun fee(i: Int): String { ad.bindViewHolder(h, i); return h.tv4.text.toString() }
        // For the first order, 1750 − 1400 = 350 eur cents, shown as € 3.50. The second order,
        // whose weight did not change, shows a pending text instead.
        assertEquals(listOf("€ 3.50", "待核验"), (0..1).map { fee(it) })
        ad.isEur(false)
        // In rmb the fee is 13650 − 10920 = 2730, shown as ￥ 27.30.
        assertEquals("￥ 27.30", fee(0))
    }

    @Test
    fun logisticsOfAShippedOrderShowEventsAndStatus() {
        // ids[0] is the order in the paid shipment. ids[1] is an order that was never put in a
        // shipment.
        seed(orders = 1, paid = true)
        // The order JSON is taken from the shipment, as the shipment detail passes it on.
        val sent = body(ex.loadExpress(exs[0])).getJSONObject("express").getJSONArray("orders").getString(0)
        OrderDescActivity.startExpressOrderDesc(ctx, sent, "已付发货", "paid")
        val shipped = follow(OrderDescActivity::class.java)
        // A shipped order hides its add-to-shipment section.
        assertEquals(View.GONE, shipped.findViewById<View>(id_order_unexpress_layout).visibility)
        shipped.click(id_order_logistics_layout)
        val a = follow(LogisticsActivity::class.java, shipped)
        waitFor { a.tv(id_logistics_status) == "在途中" }
        val first = row(a.rv(id_logistics_rv), 0)
        // The first two texts of the row are skipped, and the rest are the place and the event.
        assertEquals(listOf("包裹位置：Berlin", "快递员已揽收包裹"), texts(first).drop(2))
        // The first event row hides its upper line.
        assertEquals(View.GONE, first.findViewById<View>(item_logistics_line1).visibility)

        // An order that has not been shipped has no logistics, so the status shows its empty text.
        LogisticsActivity.start(ctx, ids[1])
        val b = follow(LogisticsActivity::class.java)
        waitFor { b.tv(id_logistics_status) == "尚无状态" }
        // New rows are set by hand, and then the private status update is invoked by reflection to
        // recompute the status from them.
        b.adapter.setData(listOf("{state:0}", "{state:1}", "{state:0}"))
        LogisticsActivity::class.java.getDeclaredMethod("updateLogisticsStatus").apply { isAccessible = true }.invoke(b)
        assertEquals("已签收", b.tv(id_logistics_status))
    }
}
