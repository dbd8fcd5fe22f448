/*
 * Robolectric tests that drive the pay screens (way bill, pick-up reservation, express, balance
 * recharge) from start to end against the API singletons. Each screen gets its data from a real
 * order created through PayApi, WayBillApi, ExpressApi and the others. It is started with its
 * static start() from host, and then rebuilt by open() from the intent that start() fired. A
 * payment is made by choose() on a channel row and then confirm(), which clicks the pay button and
 * the dialog's positive button. Each expected toast is reset after it is seen, so the next
 * waitForToast can only match a newer toast. Alipay and WeChat charges are answered by
 * PaySdkActivity through sdk().
 */
package com.evdara

import android.app.Activity
import android.content.Intent
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.*
import com.afollestad.materialdialogs.*
import com.evdara.api.*
import com.evdara.pay.*
import com.evdara.stub.pay.PaySdk
import com.evdara.stub.pay.PaySdkActivity
import com.evdara.weight.NavBar
import okhttp3.*
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import retrofit2.Call

class PayTest : AppTest() {

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The IBAN ends in 3000, and those four digits are what the card rows show:
     * "COBADEFFXXX(3000)" in the channel list and "****  ****  ****  3000" in the card list.
     */
    private val iban = "DE89370400440532013000"
    /** The caller whose context a pay screen's start() gets. */
    private val host by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }

    /**
     * Runs the call at once on the test thread and parses the whole body as one JSON object; a
     * null body fails on !! and a non-object body throws.
     */
    private fun body(call: Call<ResponseBody>) = JSONObject(call.execute().body()!!.string())

    private val pay get() = PayApi.instance

    /**
     * Creates a card with the test IBAN and the BIC, and returns the id from the nested "card"
     * object.
     */
    private fun addCard() = body(pay.createCard(iban, "COBADEFFXXX")).getJSONObject("card").getString("id")

    /**
     * Takes two calls in order: recharge(fee) creates a recharge order, and sepa pays that order's
     * id with the card. Amounts are in cents, so 800 adds € 8.00, which the balance test relies
     * on.
     */
    private fun topUp(card: String, fee: Int) = pay.sepa(pay.recharge(fee).execute().body()!!.id, card).execute()

    /**
     * Returns the balance in cents; 300 is shown by the app as € 3.00.
     */
    private fun balance() = body(pay.getBalance()).getInt("balance")

    /**
     * Polls the application's queue of started activities and takes the first entry. If an
     * unexpected screen is queued ahead of the expected one, the class assertion fails instead of
     * skipping it.
     */
    private fun <T : Activity> next(cls: Class<T>): Intent {
        var i: Intent? = null
        waitFor(cls.simpleName) { i = shadowOf(app).nextStartedActivity; i != null }
        assertEquals(cls.name, i!!.component!!.className)
        return i!!
    }

    /**
     * Returns the controller rather than the activity, so tests can pause, resume or destroy the
     * screen later.
     */
    private fun <T : Activity> open(cls: Class<T>) = Robolectric.buildActivity(cls, next(cls)).setup()

    private fun toastIs(text: String) {
        waitForToast(text)
        // Clears the toasts already shown, so a repeated message must really appear again before a
        // later toastIs passes.
        ShadowToast.reset()
    }

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    private fun click(a: Activity, id: Int) = a.findViewById<View>(id).performClick()

    /**
     * Clicks the right side of the NavBar, which the screens use as their save or next action;
     * rightLayout must not be null.
     */
    private fun navRight(a: Activity) = a.findViewById<NavBar>(R.id.nav_bar).rightLayout!!.performClick()

    /**
     * Runs pending main-looper work so adapter updates land, then lays the list out at 1920 by
     * 1920 so that child views exist. Only the children that fit in that height are returned, not
     * every adapter item.
     */
    private fun rows(rv: RecyclerView): List<View> {
        ShadowLooper.idleMainLooper()
        val spec = View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY)
        rv.measure(spec, spec)
        rv.layout(0, 0, 1920, 1920)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    private fun channels(a: Activity) = rows(a.findViewById(R.id.id_recharge_rv))

    /**
     * Channel rows and card rows use different checkbox ids, so both are tried; the result is null
     * for a row that has neither.
     */
    private fun box(row: View) = (row.findViewById<View>(R.id.item_pay_channel_cb) ?: row.findViewById(R.id.item_card_channel_cb)) as Checkable?

    private fun choose(a: Activity, pos: Int) = (box(channels(a)[pos]) as View).performClick()

    /**
     * Clicks the given action button of the dialog that dialog() returns.
     */
    private fun button(which: DialogAction) = dialog().getActionButton(which).performClick()

    /**
     * The pay button opens a confirm dialog, and only its positive button goes on to pay.
     */
    private fun confirm(a: Activity) {
        click(a, R.id.id_recharge_pay_tv)
        button(DialogAction.POSITIVE)
    }

    /** Runs the SDK stand-in on the charge, hands its answer to the screen. */
    private fun sdk(a: Activity): JSONObject {
        var req: ShadowActivity.IntentForResult? = null
        // Waits for a start-for-result that carries the PaySdk payment request code. Any other
        // start-for-result met on the way is taken off the queue and ignored.
        waitFor("payment SDK") { req = shadowOf(a).nextStartedActivityForResult; req?.requestCode == PaySdk.REQUEST_CODE_PAYMENT }
        // Builds PaySdkActivity from the same intent, so it reads the charge the pay screen sent.
        val answering = Robolectric.buildActivity(PaySdkActivity::class.java, req!!.intent).setup().get()
        // The activity has set its result once it is finishing.
        waitFor("SDK answer") { answering.isFinishing }
        val sdk = shadowOf(answering)
        // Takes one entry off the application's started-activity queue before the result is
        // delivered, so later next() calls begin after it.
        shadowOf(app).nextStartedActivity
        // Hands the result to the pay screen as onActivityResult would get it; the screen's toast
        // and follow-up screen come from this.
        shadowOf(a).receiveResult(req!!.intent, sdk.resultCode, sdk.resultIntent)
        // Returns the charge the screen sent, so tests can check its channel and order_no.
        return JSONObject(req!!.intent.getStringExtra(PaySdk.EXTRA_CHARGE)!!)
    }

    /**
     * Creates a way bill order for count bills with fixed DHL sender fields; the response holds
     * id, total_eur and total_rmb.
     */
    private fun wayBill(count: Int) = body(WayBillApi.instance.createWayBill(count, "dhl", "Max", "M", "Weg", "1", "Berlin", "10115"))

    private fun wayBillScreen(count: Int): PayWayBillActivity {
        val o = wayBill(count)
        PayWayBillActivity.start(host, o.getInt("total_eur"), o.getInt("total_rmb"), o.getString("id"), count, "dhl", "Max", "M", "Weg", "1", "Berlin", "10115")
        return open(PayWayBillActivity::class.java).get()
    }

    private fun reservationScreen(): ReservationPayActivity {
        val day = "20300107" // a Monday
        // Books a pick-up, then hands its eur_price, rmb_price and pay_id to the screen together
        // with the same date, times and address parts.
        val r = body(ExpressApi.instance.appointment(day, "0900", "1300", 1, "12 Weg", "Berlin", "BW", "10115", "DE", "01511234567", 0))
        ReservationPayActivity.start(host, r.getInt("eur_price"), r.getInt("rmb_price"), r.getString("pay_id"), day, "0900", "1300", "1", "12", "Weg", "Berlin", "10115", "01511234567", "0")
        return open(ReservationPayActivity::class.java).get()
    }

    /** A shipment with one order, and its pay order as ExpressDescActivity gets it. */
    private fun expressScreen(): PayExpressActivity {
        val (g, c) = GoodsApi.instance to ContactApi.instance
        // createGoods is given the timestamp read from loadGoods(0); the contact below is created
        // the same way with the timestamp from getContact().
        val item = body(g.createGoods("4006381333931", 1.0, "Tee", "T", "20", 500, "Stk", body(g.loadGoods(0)).getInt("timestamp")))
                .getJSONObject("item").getString("id")
        val rec = body(c.createContact(body(c.getContact()).getInt("timestamp"), "11010119900307447X", "Li", "13800138000", "", "", "", "路 1"))
                .getJSONObject("contact").getString("id")
        // One order of one unit of that item, sent to that receiver.
        val order = JSONObject().put("items", JSONArray().put(JSONObject().put("id", item).put("amount", 1))).put("receiver_id", rec)
        val oid = body(OrderApi.instance.createOrder(RequestBody.create(MediaType.parse("application/json"), order.toString())))
                .getJSONObject("order").getString("order_id")
        val e = body(ExpressApi.instance.createExpress("Paket")).getJSONObject("express").getString("id")
        // The order is added to the shipment before expressPay, so the pay order prices a shipment
        // that holds it; the result of this call is not checked.
        ExpressApi.instance.addOrderToExpress(oid, e).execute()
        val p = body(pay.expressPay(e))
        PayExpressActivity.start(host, p.getInt("total_eur"), p.getInt("total_rmb"), p.getString("id"), e)
        return open(PayExpressActivity::class.java).get()
    }

    @Test
    fun balancePayAndTooSmallABalance() {
        // € 8.00 is topped up and one bill costs € 5.00, leaving 300 cents. The second bill then
        // needs 500 against 300, so it is refused and the balance stays the same.
        newUser("pay")
        topUp(addCard(), 800)
        val a = wayBillScreen(1)
        // Row 2 is the balance channel. Rows 0 and 1 go through the SDK as alipay and wx, and a
        // saved card appears at row 4.
        choose(a, 2); confirm(a)
        toastIs("支付成功")
        assertEquals("支付成功", next(PaySuccessActivity::class.java).getStringExtra("content"))
        assertTrue("the paid screen closes", a.isFinishing)
        assertEquals(300, balance())

        val b = wayBillScreen(1)
        choose(b, 2); confirm(b)
        // The refusal shows the current balance, 300 cents as € 3.00, and keeps the screen open.
        toastIs("余额不足（当前余额 € 3.00），请先充值")
        assertFalse(b.isFinishing)
        assertEquals(300, balance())
    }

    @Test
    fun cardChosenInTheListPaysThroughSepa() {
        newUser("pay")
        addCard()
        val a = wayBillScreen(2)
        // The card row arrives later than the fixed channels, so the list is polled until it has
        // six rows.
        waitFor("card row") { channels(a).size == 6 }
        assertEquals("COBADEFFXXX(3000)", text(channels(a)[4], R.id.item_card_channel_tv))
        choose(a, 4); confirm(a)
        toastIs("支付成功")
        next(PaySuccessActivity::class.java)
        // One order for two bills paid by card gives two bills in the history.
        assertEquals(2, body(WayBillApi.instance.loadWayBillHistory()).getJSONArray("bills").length())
    }

    @Test
    fun alipayAndWechatGoThroughTheSdk() {
        newUser("pay")
        val a = wayBillScreen(1)
        // Before nextResult is set, the SDK's answer ends in 支付失败: no success screen is started,
        // the pay screen stays open and no bill is created.
        choose(a, 0); confirm(a)
        assertEquals("alipay", sdk(a).getString("channel"))
        toastIs("支付失败")
        assertNull(shadowOf(app).nextStartedActivity)
        assertFalse(a.isFinishing)
        fun bills() = body(WayBillApi.instance.loadWayBillHistory()).getJSONArray("bills").length()
        assertEquals(0, bills())

        // The next SDK answer is a success; the WeChat payment then finishes the screen, creates
        // one bill and is listed as 微信支付 in the pay history.
        PaySdk.nextResult = "success"
        choose(a, 1); confirm(a)
        assertEquals("wx", sdk(a).getString("channel"))
        toastIs("支付成功")
        next(PaySuccessActivity::class.java)
        assertTrue(a.isFinishing)
        assertEquals(1, bills())
        assertEquals("微信支付", body(pay.getPayHistory("")).getJSONArray("pays").getJSONObject(0).getString("pay_channel"))
    }

    @Test
    fun backAndCancelAskBeforeLeaving() {
        newUser("pay")
        val a = wayBillScreen(1)
        // Both back and the NavBar's left side ask the same question; the negative button stays on
        // the screen and the positive one closes it.
        a.onBackPressed()
        assertEquals("确定要放弃支付吗？", dialog().contentView!!.text.toString())
        button(DialogAction.NEGATIVE)
        assertFalse(a.isFinishing)
        a.findViewById<NavBar>(R.id.nav_bar).leftLayout!!.performClick()
        button(DialogAction.POSITIVE)
        assertTrue(a.isFinishing)
    }

    @Test
    fun rechargeFromSettings() {
        newUser("pay")
        addCard()
        // The settings screen shows the balance with one decimal: 0 as "€ 0.0", and 2.10 as "€
        // 2.1" after the recharge.
        val setting = start(SettingActivity::class.java)
        val shown = setting.get().findViewById<TextView>(R.id.id_setting_balance_tv)
        waitFor("balance") { shown.text.toString() == "余额：€ 0.0" }
        click(setting.get(), R.id.id_setting_balance_layout)
        val input = open(BalanceRechargeActivity::class.java)
        input.get().findViewById<EditText>(R.id.id_recharge_balance_et).setText("2.10")
        click(input.get(), R.id.id_recharge_balance_tv)
        // The amount typed on the input screen comes to the recharge screen as "€ 2.10".
        val r = open(RechargeActivity::class.java).get()
        waitFor("order") { text(r.window.decorView, R.id.id_recharge_tv) == "€ 2.10" }
        assertEquals(6, channels(r).size)
        // A recharge refuses the balance channel (row 2) but accepts the card at row 4.
        choose(r, 2); confirm(r)
        toastIs("充值不能使用余额支付")
        choose(r, 4); confirm(r)
        toastIs("充值成功")
        navRight(open(PaySuccessActivity::class.java).get())
        // After the success screen's right action, the amount input screen has finished as well.
        assertTrue(input.get().isFinishing)
        // Pausing and resuming the settings screen makes it load the balance again.
        setting.pause().resume()
        waitFor("new balance") { shown.text.toString() == "余额：€ 2.1" }
        input.destroy()
        setting.destroy()
    }

    @Test
    fun cardsListAddAndDelete() {
        newUser("pay")
        val c = start(CardsActivity::class.java)
        val rv = c.get().findViewById<RecyclerView>(R.id.id_cards_rv)
        click(c.get(), R.id.id_cards_tv)
        val desc = open(CardDescActivity::class.java).get()
        // Eight characters, the field still focused: padded on saving.
        desc.findViewById<EditText>(R.id.id_card_bic_et).apply { requestFocus(); setText("COBADEFF") }
        // Saving with the right action needs both fields; the card then exists on the server
        // before the list reloads.
        desc.findViewById<EditText>(R.id.id_card_iban_et).setText(iban)
        navRight(desc)
        toastIs("添加成功")
        assertTrue(desc.isFinishing)

        // The list loads again on resume, which is how the new card shows up.
        c.pause().resume()
        waitFor("card row") { rows(rv).size == 1 }
        assertEquals(listOf("COBADEFFXXX", "****  ****  ****  3000"), texts(rows(rv)[0]))
        // A long click asks before deleting; after the positive button the row goes away and the
        // server has no cards left.
        rows(rv)[0].performLongClick()
        button(DialogAction.POSITIVE)
        toastIs("删除成功")
        assertEquals(0, rows(rv).size)
        assertEquals(0, pay.getCards().execute().body()!!.cards.size)
    }

    @Test
    fun payHistoryPagesAndRefreshes() {
        newUser("pay")
        val card = addCard()
        // Eleven € 10.00 SEPA top-ups and one € 5.00 balance payment make twelve records, newest
        // first. At 7.8 yuan per euro, € 5.00 is listed as ￥39.00 with a minus sign and € 10.00 as
        // ￥78.00.
        repeat(11) { topUp(card, 1000) }
        pay.balancePay(wayBill(1).getString("id")).execute()
        val h = start(PayHistoryActivity::class.java).get()
        val rv = h.findViewById<RecyclerView>(R.id.id_pay_history_rv)
        // The first page shows ten records and a load-more footer as row 10; the second page adds
        // the last two, so 12 records plus the footer make 13 rows.
        waitFor("first page") { rows(rv).size == 11 }
        fun icon(i: Int) = shadowOf(rows(rv)[i].findViewById<View>(R.id.item_pay_history_icon).background).createdFromResId
        assertEquals("- € 5.00 / ￥39.00", text(rows(rv)[0], R.id.item_pay_history_price_tv))
        assertEquals(" € 10.00 / ￥78.00", text(rows(rv)[1], R.id.item_pay_history_price_tv))
        assertEquals(listOf(R.drawable.balance, R.drawable.sepa), listOf(icon(0), icon(1)))

        assertEquals(listOf("点击加载更多~"), texts(rows(rv)[10]))
        rows(rv)[10].performClick()
        waitFor("second page") { rows(rv).size == 13 }
        assertEquals(listOf("已经没有东西可以加载啦~"), texts(rows(rv)[12]))
        // Reads the refresh listener from SwipeRefreshLayout's private mListener field and calls
        // it, as a pull would; the list then goes back to the first page.
        val pull = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (pull.get(h.findViewById(R.id.id_pay_history_srl)) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitFor("refreshed") { rows(rv).size == 11 }
    }

    @Test
    fun orderPaymentsPayGivenIdFirstThenNewOrders() {
        newUser("pay")
        for (a in listOf(wayBillScreen(1), reservationScreen(), expressScreen())) {
            // Each screen's intent carries the pay order id it was started with.
            val given = a.intent.getStringExtra("pay_id")
            // A confirm without a channel keeps the given order for the next one.
            confirm(a)
            // The first SDK payment uses the given order id as order_no. A later confirm on the
            // same screen sends a different order_no.
            choose(a, 1); confirm(a)
            assertEquals(given, sdk(a).getString("order_no"))
            confirm(a)
            assertNotEquals(given, sdk(a).getString("order_no"))
        }
        // A screen started with an empty intent has no order to pay and finishes at once.
        for (cls in listOf(PayWayBillActivity::class.java, ReservationPayActivity::class.java, PayExpressActivity::class.java))
            assertTrue(Robolectric.buildActivity(cls, Intent()).setup().get().isFinishing)
    }

    @Test
    fun channelIndexRules() {
        newUser("pay")
        addCard()
        val a = wayBillScreen(1)
        waitFor("the card row") { channels(a).size > 5 }
        // Nothing is chosen at first, and row 3 cannot be chosen either, so both confirms show
        // 请选择支付渠道.
        confirm(a)
        toastIs("请选择支付渠道")
        choose(a, 3); confirm(a)
        toastIs("请选择支付渠道")
        // Choosing row 4 after row 0 leaves only row 4 checked, so one channel is selected at a
        // time.
        choose(a, 0)
        choose(a, 4)
        assertEquals(listOf(false, false, false, false, true), channels(a).take(5).map { box(it)!!.isChecked })
    }

    @Test
    fun amountWatcherAndEmptyOrZeroAmount() {
        val c = start(BalanceRechargeActivity::class.java)
        val et = c.get().findViewById<EditText>(R.id.id_recharge_balance_et)
        // The amount field keeps at most two decimals (1.234 becomes 1.23) and puts a 0 in front
        // of a leading dot.
        for ((typed, kept) in listOf("1.234" to "1.23", ".5" to "0.5", "12.5" to "12.5")) {
            et.setText(typed)
            assertEquals(kept, et.text.toString())
        }
        // An empty or zero amount is refused with 请填写充值金额, and no screen is started.
        for (amount in listOf("", "0", "0.00")) {
            et.setText(amount)
            click(c.get(), R.id.id_recharge_balance_tv)
            toastIs("请填写充值金额")
        }
        assertNull(shadowOf(app).nextStartedActivity)
        c.destroy()
    }

    @Test
    fun bicPadding() {
        val d = start(CardDescActivity::class.java).get()
        val bic = d.findViewById<EditText>(R.id.id_card_bic_et)
        val other = d.findViewById<EditText>(R.id.id_card_iban_et).apply { setText(iban) }
        // When the BIC field loses focus, eight characters are padded with XXX and eleven are
        // kept. Nine are kept as typed but refused with a toast, both on losing focus and on
        // saving.
        for ((typed, kept) in listOf("COBADEFF" to "COBADEFFXXX", "COBADEFFXXX" to "COBADEFFXXX", "COBADEFFX" to "COBADEFFX")) {
            bic.requestFocus(); bic.setText(typed); other.requestFocus()
            assertEquals(kept, bic.text.toString())
        }
        toastIs("亲输入8位或11位的BIC")
        navRight(d)
        toastIs("亲输入8位或11位的BIC")
        assertFalse(d.isFinishing)
    }
}
