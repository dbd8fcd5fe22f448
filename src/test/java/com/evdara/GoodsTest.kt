/*
 * Drives the goods screens against StubServer: the brand-grouped list with review notes, search,
 * side-bar jump and delete. It also covers picking items or luxury types for the order confirm
 * screen, which receives them as GoodsEvent posts, and the scanner's found, unknown and typed-code
 * paths into the detail screen. Create and update are checked with prices in hundredths and with a
 * resend after a stale timestamp. Items are seeded through GoodsApi with the server's current
 * timestamp, and each test uses a fresh user.
 */
package com.evdara

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.evdara.api.GoodsApi
import com.evdara.base.VoltooHelper
import com.evdara.base.optArrayString
import com.evdara.base.optInt
import com.evdara.base.optString
import com.evdara.event.GoodsEvent
import com.evdara.ordercreate.OrderCreateCommon
import com.evdara.ordercreate.OrderCreateConfirmActivity
import com.evdara.ordercreate.OrderCreateType
import com.evdara.weight.NavBar
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

class GoodsTest : AppTest() {

    /**
     * While registered with the default EventBus, collects the item JSON of every GoodsEvent, so a
     * test can read what a screen posted.
     */
    class Events {
        val goods = ArrayList<String>()
        @Subscribe fun on(e: GoodsEvent) { goods.add(e.goods) }
    }

    private fun serverGoods() = GoodsApi.instance.loadGoods(0).execute().body()!!.string()

    /**
     * Prices are in hundredths: the default 1250 shows as ￥12.50. The default barcode differs per
     * brand, and passing an empty one gives an item without a barcode.
     */
    private fun addItem(brand: String, name: String = "Ware", price: Int = 1250, barcode: String = "400$brand"): String {
        val ts = serverGoods().optInt("timestamp")
        return GoodsApi.instance.createGoods(barcode, 0.5, name, brand, "1", price, "个", ts).execute().body()!!.string().optString("item")
    }

    private fun idle(ms: Long = 1000) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun rows(rv: RecyclerView): List<String> {
        idle()
        return (0 until rv.childCount).map { texts(rv.getChildAt(it)).joinToString(" ") }
    }


    /**
     * True when the newest dialog is a MaterialDialog that is still showing, as after an unknown
     * barcode.
     */
    private fun asked() = ShadowDialog.getLatestDialog().let { it is MaterialDialog && it.isShowing }

    private fun click(dlg: MaterialDialog, which: DialogAction) = dlg.getActionButton(which).performClick()

    private fun <T : Activity> build(cls: Class<T>, intent: Intent?) = Robolectric.buildActivity(cls, intent).setup().get()

    private fun desc(intent: Intent?) = build(GoodsDescActivity::class.java, intent)

    private fun save(act: Activity) = act.findViewById<NavBar>(R.id.nav_bar).rightLayout!!.performClick()

    private fun fill(act: Activity, price: String, name: String = "Tee") {
        listOf(R.id.id_goods_item_name to name, R.id.id_goods_brand to "Teekanne", R.id.id_goods_unit to "盒",
                R.id.id_goods_standard to "20袋", R.id.id_goods_price to price, R.id.id_goods_weight to "0.1")
                .forEach { (id, text) -> act.findViewById<EditText>(id).setText(text) }
    }

    private fun scanScreen(): GoodsScanActivity {
        val list = start(GoodsListActivity::class.java).get()
        list.findViewById<NavBar>(R.id.nav_bar).rightLayout!!.performClick()
        return build(GoodsScanActivity::class.java, nextStarted(list))
    }

    /**
     * findViewsWithText matches text that contains the query, so single keeps the one view whose
     * text is exactly that label, and fails if there is none or several.
     */
    private fun rightButton(scan: Activity) =
            ArrayList<View>().also { scan.window.decorView.findViewsWithText(it, "输入条码", View.FIND_VIEWS_WITH_TEXT) }
                    .single { (it as TextView).text == "输入条码" }

    private fun confirm(type: OrderCreateType) = Robolectric.buildActivity(OrderCreateConfirmActivity::class.java,
            Intent().putExtra(OrderCreateCommon.ARG_ORDER_CREATE_TYPE, type)).setup()

    @Test
    fun listGroupsByBrandShowsReviewFiltersJumpsAndDeletes() {
        newUser("g")
        addItem("Apple", "Phone", 600000)
        listOf("Bose", "Braun", "Canon", "Dyson", "Edeka", "Lego", "Sony", "Zara", "3M").forEach { addItem(it) }
        addItem("adidas", "Ball", barcode = "")
        val act = start(GoodsListActivity::class.java).get()
        val rv = act.findViewById<RecyclerView>(R.id.id_goods_list_rv)
        waitFor("items") { act.adapter.itemCount == 11 }
        // Both A rows carry a review status and note, and only the first shows the header letter.
        // A price of 600000 shows as ￥6000.00.
        assertEquals(listOf("A 品牌：adidas 渠道限定 Ball 1 单价：￥12.50 审核意见： 无条形码，仅限行邮渠道，订单需人工审核",
                "品牌：Apple 未通过 Phone 1 单价：￥6000.00 审核意见： 单价超过5000元，不能寄送"), rows(rv).take(2))

        val search = act.findViewById<EditText>(R.id.id_goods_list_search_et)
        // Search ignores case and matches item names as well as brands, and a lone result shows
        // its own header letter.
        search.setText("PHONE")
        assertTrue(rows(rv).single().startsWith("A 品牌：Apple 未通过 Phone"))
        search.setText("bose")
        assertTrue(rows(rv).single().startsWith("B 品牌：Bose Ware"))
        search.setText("")

        val bar = act.findViewById<View>(R.id.id_goods_list_slide_bar)
        // 'D' - 'A' is 3, so 3.5/27 of the bar's height is the middle of the D slot.
        val y = bar.height * ('D' - 'A' + 0.5f) / 27
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
            bar.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), it, 10f, y, 0))
        }
        assertEquals("D 品牌：Dyson Ware 1 单价：￥12.50", rows(rv).first())

        rv.getChildAt(0).performLongClick()
        assertEquals("是否确定删除该商品", dialog().contentView!!.text.toString())
        click(dialog(), DialogAction.POSITIVE)
        waitForToast("删除成功")
        assertFalse(rows(rv).any { it.contains("Dyson") })
        // After a filter is set and cleared, 10 items remain, so the deleted item is gone from the
        // full list and not only from the visible rows.
        search.setText("D")
        search.setText("")
        assertEquals(10, act.adapter.itemCount)
        assertFalse(serverGoods().contains("Dyson"))
    }

    @Test
    fun pickingFromTheListPostsGoodsEventToTheOrder() {
        newUser("g")
        addItem("Rossmann", "Creme")
        val order = confirm(OrderCreateType.NORMAL)
        order.get().findViewById<View>(R.id.id_oc_goods_select_layout).performClick()
        val pick = build(GoodsListActivity::class.java, nextStarted(order.get()))
        // Opened from the order screen, the list hides its add action, and a tap finishes it.
        assertEquals(View.GONE, pick.findViewById<NavBar>(R.id.nav_bar).rightLayout!!.visibility)
        val rv = pick.findViewById<RecyclerView>(R.id.id_goods_list_rv)
        waitFor("items") { rows(rv).isNotEmpty() }
        rv.getChildAt(0).performClick()
        assertTrue(pick.isFinishing)
        // The order screen has the item without any activity result being handed back.
        assertEquals("Creme", order.get().adapter.list.single().optString("item_name"))
        order.destroy()
    }

    @Test
    fun scanOpensFoundItemsReadOnlyAndOffersEntryForUnknownCodes() {
        newUser("g")
        addItem("Nivea", "Creme", barcode = "4005808")
        var scan = scanScreen()
        scan.handleResult("4005808")
        waitFor("found") { scan.isFinishing }
        val found = desc(nextStarted(scan))
        assertEquals("4005808", found.findViewById<TextView>(R.id.id_goods_barcode).text.toString())
        assertEquals("Creme", found.findViewById<EditText>(R.id.id_goods_item_name).text.toString())
        // A found item opens read-only: its price field cannot take focus.
        assertFalse(found.findViewById<EditText>(R.id.id_goods_price).isFocusable)

        scan = scanScreen()
        scan.handleResult("999")
        waitFor("not found") { asked() }
        assertEquals("没有对应条码的商品信息", dialog().titleView.text.toString())
        // Declining keeps the scanner open, so the same code can be scanned again.
        click(dialog(), DialogAction.NEGATIVE)
        assertFalse(scan.isFinishing)
        scan.handleResult("999")
        waitFor("not found again") { asked() }
        click(dialog(), DialogAction.POSITIVE)
        val manual = desc(nextStarted(scan))
        assertEquals("999", manual.findViewById<TextView>(R.id.id_goods_barcode).text.toString())
        // Accepting opens an editable form with the scanned code filled in.
        assertTrue(manual.findViewById<EditText>(R.id.id_goods_price).isFocusable)

        scan = scanScreen()
        rightButton(scan).performClick()
        dialog().inputEditText!!.setText("4005808")
        click(dialog(), DialogAction.POSITIVE)
        waitFor("typed code found") { scan.isFinishing }
        assertEquals("Creme", desc(nextStarted(scan)).findViewById<EditText>(R.id.id_goods_item_name).text.toString())

        scan = scanScreen()
        rightButton(scan).performClick()
        // Cancelling the typed-code dialog opens a form whose barcode shows 无 and whose name is
        // empty.
        click(dialog(), DialogAction.NEGATIVE)
        val none = desc(nextStarted(scan))
        assertEquals("无", none.findViewById<TextView>(R.id.id_goods_barcode).text.toString())
        assertEquals("", none.findViewById<EditText>(R.id.id_goods_item_name).text.toString())
    }

    @Test
    fun createsWithPriceInHundredthsAndUpdatesAFoundItem() {
        newUser("g")
        val events = Events().also { EventBus.getDefault().register(it) }
        val scan = scanScreen()
        GoodsDescActivity.startWithBarcode(scan, "4711")
        val create = desc(nextStarted(scan))
        fill(create, "19.99")
        save(create)
        waitFor("created") { create.isFinishing }
        val item = events.goods.single()
        // The 19.99 typed is stored as 1999.
        assertEquals(1999, item.optInt("price"))
        assertEquals("approved", item.optString("review_status"))
        // After creating, the goods timestamp stored on the device equals the server's.
        assertEquals(serverGoods().optInt("timestamp"), VoltooHelper.getInstance().loadGoodsTimestamp())

        GoodsDescActivity.startWithItem(scan, item)
        val update = desc(nextStarted(scan))
        assertEquals("19.99", update.findViewById<EditText>(R.id.id_goods_price).text.toString())
        save(update)
        waitFor("updated") { update.isFinishing }
        assertEquals(item.optString("id"), events.goods.last().optString("id"))
        // The update kept the id, and the server still holds a single item.
        assertEquals(1, serverGoods().optArrayString("items").size)
        EventBus.getDefault().unregister(events)
    }

    @Test
    fun staleTimestampGets302AndTheItemIsResentOnceOtherRefusalsEndTheScreen() {
        newUser("g")
        // The stored timestamp is made stale by the add that follows.
        VoltooHelper.getInstance().saveGoodsTimestamp(serverGoods().optInt("timestamp"))
        addItem("Milka")
        val create = desc(Intent())
        fill(create, "3.5", "Tee ohne Code")
        save(create)
        waitFor("resent") { create.isFinishing }
        val items = serverGoods().optArrayString("items").filter { it.optString("item_name") == "Tee ohne Code" }
        // 3.5 becomes 350, and with no barcode the status is limited.
        assertEquals(350, items.single().optInt("price"))
        assertEquals("limited", items.single().optString("review_status"))

        // A timestamp fetch that fails ends the resending.
        addItem("Ritter")
        // Once the stale timestamp can no longer be reloaded, the create fails with a toast
        // instead of being resent.
        server.failing = "GET /item/"
        val failed = desc(Intent())
        fill(failed, "2")
        save(failed)
        waitForToast("添加失败")
        server.failing = null

        val refused = desc(Intent())
        fill(refused, "0")
        save(refused)
        // A zero price is refused with a toast, and the screen finishes.
        waitForToast("请输入单价")
        assertTrue(refused.isFinishing)
    }

    @Test
    fun handleGoodsListGroupsByLetterWithHashLastAndTheLetterIndex() {
        newUser("g")
        val act = start(GoodsListActivity::class.java).get()
        waitFor("empty list loaded") { act.allList != null }
        val brands = listOf("zara", "3M", "Apple", "耐克", "", "adidas", "Bose")
        val grouped = act.handleGoodsList(brands.map { "{\"brand\":\"$it\"}" })
        // Groups go by first letter regardless of case, and a Chinese brand files under the letter
        // of its pinyin. Brands starting with a digit and empty brands come last.
        assertEquals(listOf("Apple", "adidas", "Bose", "耐克", "zara", "3M", ""), grouped.map { it.optString("brand") })
        act.adapter.setData(grouped)
        // First index per letter: A is 0, B is 2, N is 3 and Z is 4; Q has no items and gives -1.
        assertEquals(0, act.adapter.onLetterFirstIndex("A"))
        assertEquals(2, act.adapter.onLetterFirstIndex("B"))
        assertEquals(3, act.adapter.onLetterFirstIndex("N"))
        assertEquals(4, act.adapter.onLetterFirstIndex("Z"))
        assertEquals(-1, act.adapter.onLetterFirstIndex("Q"))
    }

    @Test
    fun luxuryTypesShowWithLimitsAndATapPostsTheEvent() {
        newUser("g")
        val order = confirm(OrderCreateType.LUXURY)
        order.get().findViewById<View>(R.id.id_oc_goods_select_luxury_layout).performClick()
        val luxury = build(LuxuryListActivity::class.java, nextStarted(order.get()))
        val rv = luxury.findViewById<RecyclerView>(R.id.id_eexpress_manager_rv)
        waitFor("types") { rows(rv).isNotEmpty() }
        // Both rows share a category, so only the first shows the header, and each ends with its
        // own per-item count.
        assertEquals(listOf("手表 机械手表 类别：手表 本商品每个包裹限1件", "石英手表 类别：手表 本商品每个包裹限2件"),
                rows(rv).take(2).map { it.trim() })
        // Tapping the second type sends it to the order screen as a goods item named after the
        // type.
        rv.getChildAt(1).performClick()
        assertTrue(luxury.isFinishing)
        assertEquals("石英手表", order.get().adapter.list.single().optString("item_name"))
        order.destroy()
    }
}
