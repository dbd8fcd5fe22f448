/*
 * Robolectric tests that walk through the order-creation flow: receiver, goods, parcel info and
 * description screens, then saved drafts and the channel and insurance rules of
 * OrderCreateManager. The manager is a shared singleton that carries the order across the screens,
 * so it is cleared before each test. Tests then seed a user, a receiver and an item through the
 * APIs, and sometimes an estimated order. Screens are started directly with their type extra, or
 * by following the intent the previous screen started. Later steps read what earlier steps wrote
 * into the manager.
 */
package com.evdara

import android.app.Activity
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.View.MeasureSpec.EXACTLY
import android.view.View.MeasureSpec.makeMeasureSpec
import android.widget.EditText
import android.widget.TextView
import com.afollestad.materialdialogs.*
import com.evdara.R.id.*
import com.evdara.api.*
import com.evdara.base.OrderCreateManager
import com.evdara.base.optInt
import com.evdara.base.VoltooSqLiteOpenHelper
import com.evdara.event.GoodsEvent
import com.evdara.ordercreate.*
import okhttp3.MediaType
import okhttp3.RequestBody
import org.greenrobot.eventbus.EventBus
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class OrderCreateTest : AppTest() {

    /**
     * Read through a getter on every access, so each test sees the current singleton instance
     * rather than a copy kept from an earlier test.
     */
    private val m get() = OrderCreateManager.instance
    private val idNo = "310101199001011234"
    /**
     * These are filled by newUser. contact and item hold the JSON strings the server returned, and
     * the later steps pass them on as extras and events.
     */
    private var name = ""
    private var phone = ""
    private var contact = ""
    private var item = ""

    /**
     * The manager outlives each test, so any receiver, order or draft id left over from an earlier
     * test would leak into the next one without this clear.
     */
    @Before
    fun freshManager() = m.clear()

    /** A fresh user, logged in, with receiver (also in the manager) and item; [estimate]: the goods step's order. */
    private fun newUser(profile: Boolean = true, idNumber: String = idNo, price: Int = 2000, estimate: Boolean = false) {
        // The shared helper returns the name and the phone. The phone is later sent again with the
        // profile.
        newUser("oc").let { name = it.first; phone = it.second }
        if (profile) profile()
        // Runs the call at once and parses the raw body as one JSON object.
        fun body(c: retrofit2.Call<okhttp3.ResponseBody>) = JSONObject(c.execute().body()!!.string())
        // The contact list's timestamp goes with the create call. A fresh one is fetched again
        // before goods are created.
        var ts = body(ContactApi.instance.getContact()).getInt("timestamp")
        contact = body(ContactApi.instance.createContact(ts, idNumber, "李雷", "13800138000", "上海", "", "", "路1号")).getString("contact")
        ts = body(GoodsApi.instance.loadGoods(0)).getInt("timestamp")
        // The barcode is "400" followed by the price. For example, a price of 2000 gives
        // "4002000", so each price gets its own code.
        item = body(GoodsApi.instance.createGoods("400$price", 0.5, "奶粉", "Aptamil", "800g", price, "罐", ts)).getString("item")
        m.receiverInfo = contact
        if (estimate) {
            // Declared at 300 rmb, as an earlier estimate's default may have been.
            val o = JSONObject().put("weight", 0).put("insurance", true).put("insurance_fee", 30000).put("receiver_id", JSONObject(contact)["id"]).put("currency", "eur")
                    .put("items", JSONArray().put(JSONObject().put("id", JSONObject(item)["id"]).put("amount", 1))).put("e_express_items", "")
            // The estimate's JSON order is stored as the manager's orderInfo, which is where the
            // info and description steps read from.
            m.orderInfo = body(OrderApi.instance.estimationOrder(RequestBody.create(MediaType.parse("application/json"), o.toString())))
                    .getString("order")
        }
    }

    /** The sender's profile as UserInfoEditActivity sends it. */
    private fun profile() = UserApi.instance.updateUserInfo("Anna", "Schmidt", phone, "$name@ex.com", "Ring", "5", "Köln", "50667", "", "").execute()

    /**
     * Lays the list out at 1080 by 1920 so that a view holder exists for position i. The call
     * fails with a null error if that row is not laid out.
     */
    private fun row(rv: RecyclerView, i: Int): View {
        rv.measure(makeMeasureSpec(1080, EXACTLY), makeMeasureSpec(1920, EXACTLY))
        rv.layout(0, 0, 1080, 1920)
        return rv.findViewHolderForAdapterPosition(i)!!.itemView
    }

    private fun Activity.tv(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.rv(id: Int) = findViewById<RecyclerView>(id)
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    private fun Activity.type(id: Int, s: String) = findViewById<EditText>(id).setText(s)
    /**
     * Fails when no activity was started, and otherwise compares the class name of the started
     * component with T.
     */
    private inline fun <reified T> assertStarted(i: Intent?) = assertEquals(T::class.java.name, i!!.component!!.className)
    private fun dialogText() = dialog().contentView!!.text.toString()

    /** Starts a flow screen with the type extra its start() puts. */
    private inline fun <reified T : Activity> step(type: OrderCreateType = OrderCreateType.NORMAL) =
            start(T::class.java, Intent().putExtra(OrderCreateCommon.ARG_ORDER_CREATE_TYPE, type))

    /**
     * A start made for a result is kept in both shadow lists. Taking it from both means a later
     * nextStarted only returns newer starts.
     */
    private fun forResult(a: Activity) = shadowOf(a).nextStartedActivityForResult.also { nextStarted(a) } // off both lists

    @Test
    fun receiverStepNeedsTheSendersInfoAndTheReceiversIdNumber() {
        // There is no sender profile and the receiver has an empty id number, so both checks of
        // the receiver step must fail in turn.
        newUser(profile = false, idNumber = "")
        val main = start(MainActivity::class.java)
        main.get().click(id_main_create_order)
        val ctl = start(OrderCreateContactActivity::class.java, nextStarted(main.get()))
        val a = ctl.get()
        // The sender row shows a prompt text instead of a phone while the profile is missing. A
        // tap on it opens the profile editor.
        waitFor { a.tv(id_oc_contact_phone) == "点击补全您的信息" }
        a.click(id_oc_contact_layout)
        assertStarted<UserInfoEditActivity>(nextStarted(a))

        a.click(id_oc_select_receiver_layout)
        val pick = forResult(a)
        // The receiver picker is started for a result with request code 543. Its reply is fed back
        // as the contact extra.
        assertEquals(543 to ContactActivity::class.java.name, pick.requestCode to pick.intent.component!!.className)
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().putExtra("contact", contact))
        assertEquals("李雷", a.tv(id_oc_receiver_name))
        a.click(id_order_create_next)
        // Next starts nothing while the sender profile is still missing.
        assertNull(nextStarted(a))

        profile()
        // Resuming the screen reloads the sender, which now has the profile saved just before.
        ctl.pause().resume()
        waitFor { a.tv(id_oc_contact_name) == "Anna Schmidt" }
        a.click(id_order_create_next)
        // With the sender in place, the empty id number of the receiver is refused with a dialog.
        assertEquals("需要添加收件人身份证信息，请修改联系人信息。", dialogText())
        assertNull(nextStarted(a))

        a.click(id_oc_create_receiver_layout)
        val create = forResult(a)
        // Creating a receiver uses request code 987. The reply holds the same contact with the id
        // number filled in, which lets next go on.
        assertEquals(987, create.requestCode)
        val withId = JSONObject(contact).put("id_number", idNo).toString()
        shadowOf(a).receiveResult(create.intent, Activity.RESULT_OK, Intent().putExtra("contact", withId))
        a.click(id_order_create_next)
        assertStarted<OrderCreateConfirmActivity>(nextStarted(a))
        ctl.destroy()
        main.destroy()
    }

    @Test
    fun goodsStepEstimatesOnEveryChangeAndShowsTheChosenChannel() {
        // One unit at 20000 cents, that is 200 rmb, goes through the personal channel free of tax.
        // The increase to two units further down changes the channel.
        newUser(price = 20000)
        val ctl = step<OrderCreateConfirmActivity>()
        val a = ctl.get()
        a.click(id_oc_goods_select_layout)
        // The goods list is started from the confirm screen's intent. A tap on its only row hands
        // the item back to the confirm screen.
        val grv = start(GoodsListActivity::class.java, nextStarted(a)).get().rv(id_goods_list_rv)
        waitFor { grv.adapter!!.itemCount == 1 }
        row(grv, 0).performClick()
        waitFor { a.tv(id_oc_channel) == "远航行邮渠道" }
        assertEquals("免征关税", a.tv(id_oc_channel_tax))

        // Two at 200 rmb: 60 rmb personal tax is due, 36.40 cross-border tax is less.
        val rv = a.rv(id_oc_goods_rv)
        // The right number control raises the row's amount to 2, which sets off a new estimate.
        row(rv, 0).findViewById<View>(item_oc_number_right).performClick()
        waitFor { a.tv(id_oc_channel) == "远航电商渠道" }
        assertEquals("￥ 36.40 / € 4.67", a.tv(id_oc_channel_tax))
        a.click(id_oc_next_layout)
        assertStarted<OrderCreateInfoActivity>(nextStarted(a))

        // Tapped twice before the list is rebound: the row goes once.
        row(rv, 0).findViewById<View>(item_oc_close).run { performClick(); performClick() }
        waitFor { rv.adapter!!.itemCount == 0 }
        a.click(id_oc_next_layout)
        // With the list empty, next shows a dialog instead of starting the info step.
        assertEquals("不能提交空订单", dialogText())
        ctl.destroy()
    }

    @Test
    fun goodsWithNoChannelAreRefusedAndLuxuryGoesByHongkong() {
        // An item at 600000 cents is refused by both channels.
        newUser(price = 600000)
        val ctl = step<OrderCreateConfirmActivity>()
        val a = ctl.get()
        // Posting the event adds the item to the confirm screen directly, without opening the
        // goods list.
        EventBus.getDefault().post(GoodsEvent(item))
        waitFor { a.tv(id_oc_channel) == "无可用渠道" }
        // The error line joins the two channels' messages with a space, and here both messages are
        // the same text.
        assertEquals("包含未通过审核的物品 包含未通过审核的物品", a.tv(id_oc_error_message))
        a.click(id_oc_next_layout)
        assertEquals("两种渠道均不可用，请调整订单内容", dialogText())
        ctl.destroy()

        // The luxury type uses a different goods picker. Choosing its first row picks the Hongkong
        // channel.
        val lux = step<OrderCreateConfirmActivity>(OrderCreateType.LUXURY)
        val l = lux.get()
        l.click(id_oc_goods_select_luxury_layout)
        val rv = start(LuxuryListActivity::class.java, nextStarted(l)).get().rv(id_eexpress_manager_rv)
        waitFor { rv.adapter!!.itemCount > 0 }
        row(rv, 0).performClick()
        waitFor { l.tv(id_oc_channel) == "香港邮政小包" }
        lux.destroy()
    }

    @Test
    fun infoStepComputesVolumeShowsChargedWeightAndFeesAndHandsTheOrderOn() {
        // Starts from an estimated order already in the manager, declared at 30000 cents of
        // insurance.
        newUser(estimate = true)
        val ctl = step<OrderCreateInfoActivity>()
        val a = ctl.get()
        listOf(id_oc_weight to "3", id_oc_length to "60", id_oc_width to "40").forEach { (id, v) -> a.type(id, v) }
        // The volume stays empty until all three sides are filled in.
        assertEquals("", a.tv(id_oc_volume))
        a.type(id_oc_height, "300")
        // The volume is length times width times height over 6000. 60 by 40 by 300 gives 120,
        // which is shown capped at 85 together with a toast.
        assertEquals("85.000000000 重量不能超过85kg", a.tv(id_oc_volume) + " " + lastToast())
        a.type(id_oc_height, "50")
        // 60 by 40 by 50 is 120000, and 120000 over 6000 gives 20.
        assertEquals("20.000000000", a.tv(id_oc_volume))
        // The charged weight is the 20 kg from the volume, not the typed 3 kg.
        waitFor { a.tv(id_oc_charged_weight) == "20.00 kg" }
        a.click(id_currency_bar_rmb)
        // (700 + 20 x 350) x 0.9 (from 10 kg) = 6930 eur cents, x 7.8 = 54054 rmb cents.
        waitFor { a.tv(id_oc_express_fee) == "￥ 540.54" }
        // Insurance above 20000 does not go on; an emptied field is the default again.
        a.type(id_oc_for_insurance, "20001")
        // With insurance over the limit, next starts nothing.
        a.click(id_oc_next)
        assertNull(nextStarted(a))
        a.type(id_oc_for_insurance, "")

        a.click(id_oc_next)
        val next = nextStarted(a)!!
        assertStarted<OrderCreateDescActivity>(next)
        // The description step gets the channel and the estimated order as extras, and the order
        // carries the charged weight of 20.
        assertEquals("personal", next.getStringExtra("channel"))
        assertEquals(20.0, JSONObject(next.getStringExtra("order")).getDouble("weight"), 0.0)
        // The manager keeps the typed weight 3.0 and the volume 20.0, the currency chosen on the
        // bar, and an insurance fee of 0 after the field was emptied.
        assertEquals("3.0 20.0 rmb 0", "${m.weight} ${m.volume} ${m.currency} ${m.insurance_fee}")
        ctl.destroy()
    }

    @Test
    fun aDraftWithOnlyAVolumeReopensWithItAndGoesOn() {
        newUser(estimate = true)
        // Setting an id marks the manager as holding a reopened draft. There is a volume but no
        // length, width or height.
        m.id = "1"; m.weight = 2.0; m.volume = 12.0
        val ctl = step<OrderCreateInfoActivity>()
        val a = ctl.get()
        // The stored volume is shown as it is, without the nine decimals a computed volume gets.
        assertEquals("12.0", a.tv(id_oc_volume))
        waitFor { a.tv(id_oc_charged_weight) == "12.00 kg" }
        a.click(id_oc_next)
        assertStarted<OrderCreateDescActivity>(nextStarted(a))
        ctl.destroy()
    }

    @Test
    fun descStepCreatesTheOrderWithSmsAndReferencesAndClosesTheFlow() {
        newUser(estimate = true)
        // The weight and the insurance flag are set by hand, because the info step is skipped in
        // this test.
        m.weight = 1.0; m.insurance = true
        val confirm = step<OrderCreateConfirmActivity>()
        // Started from the confirm screen, so the test can check afterwards that the confirm
        // screen is closed too when the order is made.
        OrderCreateDescActivity.start(confirm.get(), m.orderInfo, "personal", OrderCreateType.NORMAL)
        val ctl = start(OrderCreateDescActivity::class.java, nextStarted(confirm.get()))
        val a = ctl.get()
        assertEquals("李雷 奶粉 x 1 远航行邮渠道", "${a.tv(id_ocd_receiver_name)} ${a.tv(id_ocd_goods)} ${a.tv(id_ocd_channel)}")
        a.click(id_ocd_sms)
        a.type(id_ocd_ref1, "R-1")
        a.type(id_ocd_ref2, "R-2")

        // Read before the submit, because creating the order ends the flow and clears the manager.
        val total = JSONObject(m.orderInfo).getInt("personal_total_lower_eur")
        a.click(id_ocd_submit)
        waitFor { a.isFinishing }
        val next = nextStarted(a)!!
        assertStarted<OrderManagerActivity>(next)
        assertTrue(next.getBooleanExtra("to_un_express", false))
        assertTrue(confirm.get().isFinishing)
        // The receiver is emptied, which shows the flow's state was cleared.
        assertEquals("", m.receiverInfo)
        val order = JSONObject(OrderApi.instance.getUnExpressOrders().execute().body()!!.string()).getJSONArray("orders").getJSONObject(0)
        // The created order carries the typed references, the sms flag, the channel, the 30000
        // insurance from the estimate and the estimate's lower personal total.
        assertEquals("R-1 R-2 true personal 30000 $total",
                "${order["ref1"]} ${order["ref2"]} ${order["is_sms"]} ${order["channel"]} ${order["insurance_fee"]} ${order["total_eur"]}")
        confirm.destroy()
        ctl.destroy()
    }

    @Test
    fun savedDraftIsCountedListedRestoredFieldByFieldAndDeleted() {
        newUser(estimate = true)
        // These fields cannot be typed on the info screen, so they are set on the manager to check
        // that the draft stores them too.
        m.isSms = true; m.ref1 = "R-1"; m.ref2 = "R-2"; m.channel = "personal"
        val main = start(MainActivity::class.java)
        val ctl = step<OrderCreateInfoActivity>()
        val a = ctl.get()
        // The sides 10, 20 and 30 give a volume of 6000 over 6000, that is 1.0. An insurance of 30
        // is held as 3000 cents.
        listOf(id_oc_weight to "2.5", id_oc_length to "10", id_oc_width to "20", id_oc_height to "30", id_oc_for_insurance to "30")
                .forEach { (id, v) -> a.type(id, v) }
        a.click(id_currency_bar_rmb)
        waitFor { a.tv(id_oc_express_fee).startsWith("￥") }
        // Taken once the fee has been estimated, so it is the same order string the draft must
        // hand back.
        val order = m.orderInfo
        // The right button of the nav bar saves the draft and closes the screen.
        a.click(id_nav_right_layout)
        assertTrue(a.isFinishing)
        // Resuming home counts the drafts again, which now include the new one.
        main.pause().resume()
        waitFor { main.get().tv(id_main_op_draft_count) == "已有 1 篇" }

        val rv = start(OrderDraftListActivity::class.java).get().rv(id_order_draft_rv)
        val item = row(rv, 0)
        // The first text is an edit time, and only its prefix up to the century is fixed.
        assertTrue(texts(item)[0].startsWith("上次修改时间：20"))
        assertEquals(listOf("收件人：李雷", "商品列表：奶粉"), texts(item).drop(1))
        item.performClick()
        // A tap restores every stored field into the manager, in the order listed, and starts the
        // first step of the flow.
        assertEquals(listOf(contact, order, 2.5, 10.0, 20.0, 30.0, 1.0, true, 3000, "rmb", true, "R-1", "R-2", "personal"),
                listOf(m.receiverInfo, m.orderInfo, m.weight, m.length, m.width, m.height, m.volume, m.insurance,
                        m.insurance_fee, m.currency, m.isSms, m.ref1, m.ref2, m.channel))
        // The first step is started through the application context, so its intent is read from
        // the application's shadow and not from the draft list's.
        assertStarted<OrderCreateContactActivity>(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)

        // A long press asks for confirmation. The positive button deletes the draft from both the
        // list and the database.
        item.performLongClick()
        dialog().getActionButton(DialogAction.POSITIVE).performClick()
        waitFor { rv.adapter!!.itemCount == 0 }
        assertTrue(VoltooSqLiteOpenHelper.getInstance(a).loadOrderInfoList(VoltooApi.instance.getUserName()).isEmpty())
        ctl.destroy()
        main.destroy()
    }

    @Test
    fun orderChannelPicksTheChannelWithoutErrorThenTheLowerTax() {
        // Builds a minimal orderInfo in lenient JSON with the two error messages, the two taxes in
        // eur and an optional explicit channel. It then asks the manager which channel it picks.
        fun channel(pe: String, ce: String, pt: Int, ct: Int, ch: String = "") = m.apply { orderInfo = "{channel:'$ch'," +
                "personal_error_message:'$pe',cross_border_error_message:'$ce',personal_tax_eur:$pt,cross_tax_eur:$ct}" }.orderChannel()
        // A channel set in the order is returned as it is, whatever the errors and taxes say.
        assertEquals("hongkong", channel("x", "x", 0, 0, "hongkong"))
        // A channel with an error is never picked, even when the other one has the higher tax.
        assertEquals("personal", channel("", "x", 9, 1))
        assertEquals("cross_border", channel("x", "", 1, 9))
        assertEquals("", channel("x", "x", 1, 9))
        // With both channels open, the lower tax wins: 3 beats 5 for cross-border. On a tie of 3
        // and 3, personal is picked.
        assertEquals("cross_border personal", channel("", "", 5, 3) + " " + channel("", "", 3, 3))
    }

    @Test
    fun insuranceDefaultsSumTheChannelsPricesAndLuxuryTakesFiveTimesTheFee() {
        // Two units at personal 30 and cross 40, and one unit at personal 50 and cross 60.
        val items = JSONArray("[{amount:2,personal_price:30,cross_price:40,price:1},{amount:1,personal_price:50,cross_price:60,price:1}]")
        val o = JSONObject("{personal_error_message:'',cross_border_error_message:''}").put("items", items)
        m.orderInfo = o.put("personal_tax_eur", 0).put("cross_tax_eur", 0).toString()
        // The taxes tie at 0, so personal is used: 2 × 30 + 50 = 110.
        assertEquals(110, m.getDefaultInsuranceFee())
        m.orderInfo = o.put("personal_tax_eur", 5).put("cross_tax_eur", 3).toString()
        // Cross-border has the lower tax, 3 against 5, so its prices are used: 2 × 40 + 60 = 140.
        assertEquals(140, m.getDefaultInsuranceFee())
        m.orderInfo = "{channel:hongkong,express_lower_rmb:200,e_express_items:[{amount:3,price:70}]}"
        // The Hongkong order sums the e_express_items, 3 × 70 = 210. The luxury fee is five times
        // express_lower_rmb, 5 × 200 = 1000.
        assertEquals(210, m.getDefaultInsuranceFee())
        assertEquals(1000, m.getInsuranceFeeForLuxury())
        // A row's price falls back to "price" where the channel's price is not a number.
        assertEquals(7, "{personal_price:'-',price:7}".optInt("personal_price", "price"))
    }

}
