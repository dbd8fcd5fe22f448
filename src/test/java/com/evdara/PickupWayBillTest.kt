/*
 * Robolectric tests for booking and paying a parcel pick-up, buying return way bills, paging
 * through both histories, and the order in which each form checks its fields. richUser() creates a
 * logged-in user with a full profile and € 100.00 on the balance, so payWithBalance() can finish
 * any payment. Dates and times are set through the DatePickerDialog and TimePickerDialog the
 * screen opens, and the looper is idled so the screen handles each pick before its text is read.
 * Lists are read through rows() after a forced layout, and pull() calls the SwipeRefreshLayout
 * listener directly.
 */
package com.evdara

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.afollestad.materialdialogs.*
import com.evdara.api.*
import com.evdara.pay.*
import com.evdara.weight.NavBar
import okhttp3.ResponseBody
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import retrofit2.Call

class PickupWayBillTest : AppTest() {

    private val app get() = RuntimeEnvironment.getApplication()
    private val pay get() = PayApi.instance

    private fun body(call: Call<ResponseBody>) = JSONObject(call.execute().body()!!.string())

    /** A new user (registered through UserApi) with a full profile and € 100 on the balance, logged in. */
    private fun richUser() {
        newUser("pick")
        // These profile fields fill the forms later: the phone on the reservation screen, and the
        // names and street on the way bill screen.
        UserApi.instance.updateUserInfo("Max", "Muster", "+4915112345678", "m@example.com", "Hauptstraße", "12", "Berlin", "10115", "", "").execute()
        val card = body(pay.createCard("DE89370400440532013000", "COBADEFFXXX")).getJSONObject("card").getString("id")
        // 10000 cents, that is € 100.00, are topped up by SEPA with a new card.
        pay.sepa(pay.recharge(10000).execute().body()!!.id, card).execute()
    }

    private fun <T : Activity> next(cls: Class<T>): Intent {
        var i: Intent? = null
        // Takes the first entry in the application's queue of started activities, and fails if it
        // is another screen.
        waitFor(cls.simpleName) { i = shadowOf(app).nextStartedActivity; i != null }
        assertEquals(cls.name, i!!.component!!.className)
        return i!!
    }

    /**
     * Unlike the pay tests, this returns the activity itself, not its controller.
     */
    private fun <T : Activity> open(cls: Class<T>) = Robolectric.buildActivity(cls, next(cls)).setup().get()

    private fun toastIs(text: String) {
        waitForToast(text)
        ShadowToast.reset()
    }

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    private fun set(a: Activity, id: Int, s: String) = a.findViewById<EditText>(id).setText(s)

    private fun click(a: Activity, id: Int) = a.findViewById<View>(id).performClick()

    private fun rows(rv: RecyclerView): List<View> {
        // Runs pending main-looper work, then lays the list out at 1920 by 1920; only the children
        // that fit in that height are returned.
        ShadowLooper.idleMainLooper()
        val spec = View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY)
        rv.measure(spec, spec)
        rv.layout(0, 0, 1920, 1920)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    /**
     * Calls the listener stored in SwipeRefreshLayout's private mListener field, as a pull would.
     */
    private fun pull(srl: SwipeRefreshLayout) = (SwipeRefreshLayout::class.java.getDeclaredField("mListener")
            .apply { isAccessible = true }.get(srl) as SwipeRefreshLayout.OnRefreshListener).onRefresh()

    /** Pays on a pay screen with the balance (channel row 2). */
    private fun payWithBalance(a: Activity) {
        val rv = a.findViewById<RecyclerView>(R.id.id_recharge_rv)
        // Waits until the channel rows are there, then picks row 2, the balance, and confirms in
        // the dialog.
        waitFor("channels") { rows(rv).size > 4 }
        rows(rv)[2].findViewById<View>(R.id.item_pay_channel_cb).performClick()
        click(a, R.id.id_recharge_pay_tv)
        dialog().getActionButton(DialogAction.POSITIVE).performClick()
    }

    /** Picks through the TimePickerBuilder stand-in's own dialogs, as a user sets and confirms them. */
    private fun pickDate(a: Activity, year: Int, month: Int, day: Int) {
        // Opens the date picker from the date field, sets the date and confirms it; the month
        // starts at 0, so 0 is January.
        click(a, R.id.id_reservation_time)
        val d = ShadowDialog.getLatestDialog() as DatePickerDialog
        d.updateDate(year, month, day)
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
    }

    /**
     * Returns the time as the field shows it after the screen has checked it, for example 0805 for
     * a 7:05 start.
     */
    private fun pickTime(a: Activity, id: Int, hour: Int, minute: Int): String {
        click(a, id)
        val d = ShadowDialog.getLatestDialog() as TimePickerDialog
        d.updateTime(hour, minute)
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        return text(a.window.decorView, id)
    }

    /**
     * Books the same date and hours with the given postal code and returns the pay order's id.
     */
    private fun appointment(postalCode: String) = body(ExpressApi.instance.appointment("20300107", "0900", "1300", 1,
            "12 Weg", "Berlin", "BW", postalCode, "DE", "01511234567", 0)).getString("pay_id")

    @Test
    fun bookAPickUpAndPayIt() {
        richUser()
        val r = start(ReservationActivity::class.java).get()
        // The phone comes from the profile, which loads after the screen opens.
        waitFor("profile") { text(r.window.decorView, R.id.id_reservation_phone_et) == "+4915112345678" }
        pickDate(r, 2030, 0, 7)
        pickTime(r, R.id.id_reservation_start_time, 9, 0)
        pickTime(r, R.id.id_reservation_end_time, 13, 0)
        set(r, R.id.id_reservation_floor_et, "2")
        set(r, R.id.id_reservation_package_count_et, "3")
        click(r, R.id.id_reservation_pay)
        val p = open(ReservationPayActivity::class.java)
        // Three packages cost € 8.00, shown with ￥ 62.40, that is 7.8 yuan per euro.
        assertEquals("€ 8.00/￥ 62.40", text(p.window.decorView, R.id.id_recharge_tv))
        payWithBalance(p)
        toastIs("预约成功！请在预约时间段内留意UPS。")
        next(PaySuccessActivity::class.java)
        val pk = body(ExpressApi.instance.getPickUpList()).getJSONArray("pick_ups").getJSONObject(0)
        // The stored pick-up takes its address from the profile (street number and street, postal
        // code) and its package count from the form.
        assertEquals(listOf("success", "20300107", "0900", "1300", "12 Hauptstraße", "10115", "3"),
                listOf("status", "date", "ready_time", "close_time", "AddressLine", "PostalCode", "goods_amount").map { pk.optString(it) })
    }

    @Test
    fun pickUpHistoryShowsStatusColoursPagesAndRefreshes() {
        richUser()
        // Postal codes run from 10000 to 10009, and the eleventh booking, i = 10, repeats 10000 on
        // the same day. That booking fails and its fee goes back to the balance.
        for (i in 0..10) pay.balancePay(appointment("1000${i % 10}")).execute()
        val h = start(ReservationHistoryActivity::class.java).get()
        val rv = h.findViewById<RecyclerView>(R.id.id_reservation_history_rv)
        waitFor("first page") { rows(rv).size == 11 }
        fun color(i: Int) = rows(rv)[i].findViewById<TextView>(R.id.item_reservation_status).currentTextColor
        // The newest record, the failed one, has an extra error line and a red status; a
        // successful one has four lines and a blue status. The floor shows as 0楼 because the
        // bookings pass 0.
        assertEquals(listOf("时间：20300107 0900-1300", "预约失败", "错误信息：该地址当天已有取件预约，费用已退回余额", "01511234567", "12 Weg 0楼 Berlin"),
                texts(rows(rv)[0]))
        assertEquals(ContextCompat.getColor(app, R.color.text_red), color(0))
        assertEquals(listOf("时间：20300107 0900-1300", "预约成功", "01511234567", "12 Weg 0楼 Berlin"), texts(rows(rv)[1]))
        assertEquals(ContextCompat.getColor(app, R.color.text_blue), color(1))

        // A second tap while the page loads asks for it once.
        rows(rv)[10].run { performClick(); performClick() }
        waitFor("second page") { rows(rv).size >= 12 }
        // Waits a little longer, so that a second load caused by the double tap would have arrived
        // before the rows are counted.
        Thread.sleep(300)
        assertEquals(12, rows(rv).size)
        // Once no more pages are left, tapping the footer changes nothing.
        rows(rv)[11].performClick()
        assertEquals(listOf("已经没有东西可以加载啦~"), texts(rows(rv)[11]))
        pull(h.findViewById(R.id.id_reservation_history_srl))
        waitFor("refreshed") { rows(rv).size == 11 }
        assertEquals(listOf("点击加载更多~"), texts(rows(rv)[10]))
    }

    @Test
    fun buyReturnWaybillsAndSeeThePurchaseDialog() {
        richUser()
        val c = start(WayBillActivity::class.java)
        val w = c.get()
        waitFor("profile") { text(w.window.decorView, R.id.id_way_bill_first_name_et) == "Max" }
        set(w, R.id.id_way_bill_count_et, "3")
        // Three bills at 5 euros each give a total of 15.
        assertEquals("总价 15 欧元", text(w.window.decorView, R.id.id_way_bill_price_tv))
        assertEquals(listOf("DHL", "UPS"), texts(w.findViewById(R.id.id_way_bill_type_bar)))
        click(w, R.id.id_currency_bar_rmb)
        click(w, R.id.id_way_bill_pay)
        val p = open(PayWayBillActivity::class.java)
        // The intent carries type "ups" and the last name and street from the profile.
        assertEquals(listOf("ups", "Muster", "Hauptstraße"), listOf("type", "last_name", "street").map { p.intent.getStringExtra(it) })
        payWithBalance(p)
        toastIs("支付成功")
        open(PaySuccessActivity::class.java).findViewById<NavBar>(R.id.nav_bar).rightLayout!!.performClick()
        // The success screen's right action shows this dialog, and the history then holds three
        // UPS bills.
        assertEquals("回邮单购买成功！请稍后在购买历史中查看", dialog().contentView!!.text.toString())
        val bills = body(WayBillApi.instance.loadWayBillHistory()).getJSONArray("bills")
        assertEquals(listOf("UPS", "UPS", "UPS"), (0 until bills.length()).map { bills.getJSONObject(it).getString("type") })
        c.destroy()
    }

    @Test
    fun wayBillHistoryPagesWithTheLastIdAndRefreshes() {
        richUser()
        // One order of eleven bills fills the first page with ten rows plus a footer; the second
        // page brings the eleventh.
        val o = body(WayBillApi.instance.createWayBill(11, "dhl", "Max", "M", "Weg", "1", "Berlin", "10115"))
        pay.balancePay(o.getString("id")).execute()
        val h = start(WayBillHistoryActivity::class.java).get()
        val rv = h.findViewById<RecyclerView>(R.id.id_way_bill_history_rv)
        waitFor("first page") { rows(rv).size == 11 }
        // A row shows date, time and carrier in its first line, and a number of JJD plus 14 digits
        // in its second.
        assertTrue(texts(rows(rv)[0])[0].matches(Regex("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d 承运商：DHL")))
        assertTrue(texts(rows(rv)[0])[1].matches(Regex("单号：JJD\\d{14}")))
        rows(rv)[10].performClick()
        waitFor("second page") { rows(rv).size >= 12 }
        assertEquals(12, rows(rv).size)
        // All eleven numbers differ, so the second page did not repeat a bill from the first.
        assertEquals(11, rows(rv).take(11).map { texts(it)[1] }.toSet().size)
        assertEquals(listOf("已经没有东西可以加载啦~"), texts(rows(rv)[11]))
        pull(h.findViewById(R.id.id_way_bill_history_srl))
        waitFor("refreshed") { rows(rv).size == 11 }
    }

    @Test
    fun pickerTimeFormatTimeWindowsWeekendGapAndFieldChecksInOrder() {
        login()
        val r = start(ReservationActivity::class.java).get()
        waitFor("profile") { text(r.window.decorView, R.id.id_reservation_city_et) == "Berlin" }
        val (s, e) = R.id.id_reservation_start_time to R.id.id_reservation_end_time
        // A start time is raised to 08:00 at the earliest, keeping its minutes, and lowered to
        // 15:00 at the latest. An end time is raised to 13:00 at the earliest and lowered to 17:00
        // at the latest; for example 17:45 becomes 1700.
        assertEquals(listOf("0805", "1500", "1459"), listOf(pickTime(r, s, 7, 5), pickTime(r, s, 15, 30), pickTime(r, s, 14, 59)))
        assertEquals(listOf("1310", "1700", "1658"), listOf(pickTime(r, e, 12, 10), pickTime(r, e, 17, 45), pickTime(r, e, 16, 58)))
        set(r, R.id.id_reservation_package_count_et, "1")
        click(r, R.id.id_reservation_pay)
        toastIs("请输入完整信息") // floor empty, date not picked
        set(r, R.id.id_reservation_floor_et, "0")
        click(r, R.id.id_reservation_pay)
        toastIs("请输入完整信息") // date not picked

        // The date is shown as yyyyMMdd, and the weekend warning comes as soon as the weekend day
        // is picked.
        pickDate(r, 2030, 0, 5)
        assertEquals("20300105", text(r.window.decorView, R.id.id_reservation_time))
        toastIs("预约日期不能为周末")
        set(r, R.id.id_reservation_phone_et, "12345")
        // The phone is checked before the date, so the weekend warning appears only after a valid
        // phone.
        click(r, R.id.id_reservation_pay)
        toastIs("手机格式错误")
        set(r, R.id.id_reservation_phone_et, "01511234567")
        click(r, R.id.id_reservation_pay)
        toastIs("预约日期不能为周末")
        pickDate(r, 2030, 0, 7)
        click(r, R.id.id_reservation_pay)
        // 14:59 to 16:58 is 1 hour 59 minutes, just short of the two hours needed.
        toastIs("时间至少间隔2个小时") // 14:59 to 16:58
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun wayBillFieldChecksRunInOrder() {
        login()
        val c = start(WayBillActivity::class.java)
        val w = c.get()
        waitFor("profile") { text(w.window.decorView, R.id.id_way_bill_first_name_et) == "Max" }
        val fields = listOf(R.id.id_way_bill_first_name_et, R.id.id_way_bill_last_name_et, R.id.id_way_bill_street_et,
                R.id.id_way_bill_street_nr_et, R.id.id_way_bill_postal_code_et, R.id.id_way_bill_count_et)
        // With every field cleared, the price shows a total of 0.
        fields.forEach { set(w, it, "") }
        assertEquals("总价 0 欧元", text(w.window.decorView, R.id.id_way_bill_price_tv))
        // Each click reports the first empty field in the order listed; setting that field to "0"
        // moves the message to the next field.
        for ((field, message) in fields.zip(listOf("请填写发件人名", "请填写发件人姓", "请填写街道名", "请填写街道号", "请填写邮编", "请输入回邮单数量"))) {
            click(w, R.id.id_way_bill_pay)
            toastIs(message)
            set(w, field, "0")
        }
        // A count of "0" is still refused with the count message.
        click(w, R.id.id_way_bill_pay)
        toastIs("请输入回邮单数量")
        c.destroy()
    }
}
