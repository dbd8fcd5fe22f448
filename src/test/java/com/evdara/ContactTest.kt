/*
 * Drives the contact screens end to end against StubServer: the pinyin-sorted list with letter
 * headers, search, side-bar jump, long-press delete and pull-to-refresh. It also covers picking or
 * creating a receiver for the order screen and handing the activity result back, editing with the
 * region picker, ID-number checks, and resending after a stale timestamp. Contacts are seeded
 * through ContactApi with the server's current timestamp. Assertions read what rows show through
 * texts(), and each test starts with a fresh user, so server lists hold only that test's contacts.
 */
package com.evdara

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.EditText
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.evdara.api.ContactApi
import com.evdara.base.optArrayString
import com.evdara.base.optInt
import com.evdara.base.optString
import com.evdara.ordercreate.OrderCreateCommon
import com.evdara.ordercreate.OrderCreateContactActivity
import com.evdara.ordercreate.OrderCreateType
import com.evdara.weight.NavBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO

class ContactTest : AppTest() {

    private fun serverContacts() = ContactApi.instance.getContact().execute().body()!!.string()

    private fun addContact(name: String): String {
        // Writes carry the list timestamp, so the current one is fetched first. The returned
        // string is the new contact's JSON, in the form ContactDescActivity.start takes.
        val ts = serverContacts().optInt("timestamp")
        return ContactApi.instance.createContact(ts, "110101199003071234", name, "13800000000", "北京市", "北京市", "", "长安街1号")
                .execute().body()!!.string().optString("contact")
    }

    /**
     * Advances the main looper's fake clock and runs tasks posted or delayed within that time, so
     * list updates after a text change or click have been applied.
     */
    private fun idle(ms: Long = 1000) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun rows(rv: RecyclerView, wait: Boolean = true): List<String> {
        if (wait) idle()
        // Only laid-out children are read, so this is what the screen shows rather than the
        // adapter's whole list. Each row's visible texts are joined with spaces.
        return (0 until rv.childCount).map { texts(rv.getChildAt(it)).joinToString(" ") }
    }

    private fun touch(v: View, action: Int, y: Float) =
            v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 10f, y, 0))


    /**
     * Measuring and laying out at a fixed 1080 by 1920 makes the list bind its visible rows, which
     * findViewHolderForAdapterPosition needs in order to return a holder.
     */
    private fun layout(rv: RecyclerView) {
        val exactly = { px: Int -> View.MeasureSpec.makeMeasureSpec(px, View.MeasureSpec.EXACTLY) }
        rv.measure(exactly(1080), exactly(1920))
        rv.layout(0, 0, 1080, 1920)
    }

    private fun pick(text: String) {
        val dlg = dialog()
        val rv = dlg.recyclerView
        layout(rv)
        // The position comes from the dialog's item texts. A text not in the list gives -1, and
        // the !! then fails the test.
        rv.findViewHolderForAdapterPosition(dlg.items.map { it.toString() }.indexOf(text))!!.itemView.performClick()
        idle()
    }

    private fun contactDesc(intent: Intent) = Robolectric.buildActivity(ContactDescActivity::class.java, intent).setup().get()

    /**
     * Phone and address default to valid values, so a call can break one field at a time.
     */
    private fun fill(act: Activity, id: String, name: String, phone: String = "13912345678", address: String = "解放路8号") {
        mapOf(R.id.id_contact_id_number to id, R.id.id_contact_name to name, R.id.id_contact_phone to phone, R.id.id_contact_address to address)
                .forEach { (view, text) -> act.findViewById<EditText>(view).setText(text) }
    }

    private fun save(act: Activity) = act.findViewById<NavBar>(R.id.nav_bar).rightLayout!!.performClick()

    /**
     * Sixteen names with many different initials, so the list has several header groups and the
     * expected count below is 16.
     */
    private val names = listOf("周九", "阿明", "李四", "张三", "丁丁", "刘一", "白雪", "王五", "高峰", "陈晨", "赵八", "马六", "吴七", "何平", "范冰", "金星")

    @Test
    fun listSortsByPinyinWithHeadersFiltersJumpsDeletesAndRefreshes() {
        newUser("c")
        names.forEach { addContact(it) }
        val act = start(ContactActivity::class.java).get()
        val rv = act.findViewById<RecyclerView>(R.id.id_contact_rv)
        waitFor("contacts") { act.contactAdapter.itemCount == 16 }
        // A header letter appears only on a group's first row, and rows are ordered by the pinyin
        // of the name.
        assertEquals(listOf("A 阿明 13800000000", "B 白雪 13800000000", "C 陈晨 13800000000"), rows(rv).take(3))

        val search = act.findViewById<EditText>(R.id.id_contact_search_et)
        search.setText("王")
        assertEquals(listOf("W 王五 13800000000"), rows(rv))
        search.setText("")

        val bar = act.findViewById<View>(R.id.id_contact_slide_bar)
        // The bar is split into 27 equal slots. 'L' - 'A' is 11, so touching at 11.5/27 of its
        // height hits the middle of the L slot.
        val y = bar.height * ('L' - 'A' + 0.5f) / 27
        touch(bar, MotionEvent.ACTION_DOWN, y)
        touch(bar, MotionEvent.ACTION_UP, y)
        // The jump puts the L group's first row at the top, and its second row has no header.
        assertEquals(listOf("L 李四 13800000000", "刘一 13800000000"), rows(rv).take(2))

        rv.getChildAt(0).performLongClick()
        assertEquals("是否确定删除该联系人", dialog().contentView!!.text.toString())
        dialog().getActionButton(DialogAction.POSITIVE).performClick()
        waitFor("row removed") { act.contactAdapter.itemCount == 15 }
        assertFalse(rows(rv).any { it.contains("李四") })
        // The server copy is checked too, so the row is gone from the server and not only from the
        // screen.
        assertFalse(serverContacts().contains("李四"))

        addContact("孙悟空")
        val srl = act.findViewById<View>(R.id.id_contact_srl)
        rv.scrollToPosition(0)
        idle()
        // The touches drag from 10 to 600 px on the refresh layout with the list at its top, then
        // release at the end of the drag.
        listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 40f, MotionEvent.ACTION_MOVE to 600f, MotionEvent.ACTION_UP to 600f)
                .forEach { (action, y) -> touch(srl, action, y) }
        // Robolectric draws no frames: draw the spinner's frames so its animation ends.
        val circle = (srl as ViewGroup).getChildAt(1)
        // drawChild is protected in ViewGroup, so it is reached by reflection.
        val drawChild = ViewGroup::class.java.getDeclaredMethod("drawChild", Canvas::class.java, View::class.java, Long::class.java)
        drawChild.isAccessible = true
        val canvas = Canvas(Bitmap.createBitmap(srl.width, srl.height, Bitmap.Config.ARGB_8888))
        // Each call passes its own drawing time: the first is now and the last two are a second
        // ahead of the clock.
        listOf(0L, 1000L, 1000L).forEach { drawChild.invoke(srl, canvas, circle, SystemClock.uptimeMillis() + it) }
        waitFor("refreshed") { act.contactAdapter.list.any { it.contains("孙悟空") } }
        assertFalse((srl as SwipeRefreshLayout).isRefreshing)
    }

    @Test
    fun pickingAReceiverReturnsTheContactToOrderCreation() {
        newUser("c")
        addContact("张三")
        val intent = Intent().putExtra(OrderCreateCommon.ARG_ORDER_CREATE_TYPE, OrderCreateType.NORMAL)
        val order = Robolectric.buildActivity(OrderCreateContactActivity::class.java, intent).setup()
        order.get().findViewById<View>(R.id.id_oc_select_receiver_layout).performClick()
        val req = shadowOf(order.get()).nextStartedActivityForResult
        // The receiver selection goes out as a request for a result with code 543. Its intent is
        // what ContactActivity is started with below, where the add action is hidden.
        assertEquals(543, req.requestCode)

        val pick = start(ContactActivity::class.java, req.intent).get()
        assertEquals(View.GONE, pick.findViewById<NavBar>(R.id.nav_bar).rightLayout!!.visibility)
        val rv = pick.findViewById<RecyclerView>(R.id.id_contact_rv)
        waitFor("contacts") { rows(rv).isNotEmpty() }
        rv.getChildAt(0).performClick()
        assertTrue(pick.isFinishing)
        // Robolectric does not pass results between activities by itself, so the picker's result
        // code and intent are handed to the order screen here.
        shadowOf(order.get()).receiveResult(req.intent, shadowOf(pick).resultCode, shadowOf(pick).resultIntent)
        assertEquals("张三", order.get().findViewById<TextView>(R.id.id_oc_receiver_name).text.toString())
        assertEquals(View.VISIBLE, order.get().findViewById<View>(R.id.id_oc_receiver_info_layout).visibility)
        order.destroy()
    }

    @Test
    fun createsWithRegionPickerAndXKeyThenEditsAndPostsTheUpdate() {
        newUser("c")
        val order = Robolectric.buildActivity(OrderCreateContactActivity::class.java,
                Intent().putExtra(OrderCreateCommon.ARG_ORDER_CREATE_TYPE, OrderCreateType.NORMAL)).setup()
        order.get().findViewById<View>(R.id.id_oc_create_receiver_layout).performClick()
        val req = shadowOf(order.get()).nextStartedActivityForResult
        assertEquals(987, req.requestCode)

        val create = contactDesc(req.intent)
        // Its back arrow, here on a white bar and on the blue bars elsewhere, is darker than both.
        val arrow = ImageIO.read(File("src/main/res/drawable/arrow_left_main.png"))
        // Weights each channel by 299, 587 and 114, the Rec. 601 luma weights scaled by 1000. For
        // 0x2F80ED that is 47*299 + 128*587 + 237*114 = 116207, so every pixel must stay below
        // 58103.
        fun lum(c: Int) = (c shr 16 and 255) * 299 + (c shr 8 and 255) * 587 + (c and 255) * 114
        // Pixels are read row by row, and only fully opaque ones (alpha 255) are kept, so the
        // transparent background does not count.
        val shown = (0 until arrow.width * arrow.height).map { arrow.getRGB(it % arrow.width, it / arrow.width) }.filter { it ushr 24 == 255 }
        assertTrue(shown.isNotEmpty() && shown.all { lum(it) < lum(0x2F80ED) / 2 })
        fill(create, "11010119900307123", "钱七")
        create.findViewById<View>(R.id.id_contact_x).performClick()
        // The X key appends an X to the 17 digits typed, giving the 18-character form.
        assertEquals("11010119900307123X", create.findViewById<EditText>(R.id.id_contact_id_number).text.toString())
        create.findViewById<View>(R.id.id_contact_address_first).performClick()
        pick("河北省")
        pick("唐山市")
        // Province and city are picked in turn from successive dialogs and shown joined with a
        // hyphen.
        assertEquals("河北省-唐山市", create.findViewById<TextView>(R.id.id_contact_address_first).text.toString())
        save(create)
        waitFor("created") { create.isFinishing }
        val contact = shadowOf(create).resultIntent.getStringExtra("contact")!!
        assertEquals("唐山市", contact.optString("city"))
        assertTrue(serverContacts().contains("11010119900307123X"))
        // The created contact comes back as a JSON string in the contact extra, and the order
        // screen takes it as the receiver.
        shadowOf(order.get()).receiveResult(req.intent, Activity.RESULT_OK, shadowOf(create).resultIntent)
        assertEquals("钱七", order.get().findViewById<TextView>(R.id.id_oc_receiver_name).text.toString())

        order.get().findViewById<View>(R.id.id_oc_receiver_info_layout).performClick()
        pick("编辑联系人信息")
        val edit = contactDesc(nextStarted(order.get())!!)
        assertEquals("河北省-唐山市", edit.findViewById<TextView>(R.id.id_contact_address_first).text.toString())
        edit.findViewById<EditText>(R.id.id_contact_name).setText("钱八")
        save(edit)
        waitFor("updated") { edit.isFinishing }
        // No result is handed back here, yet the order screen shows the new name once the edit
        // finishes.
        assertEquals("钱八", order.get().findViewById<TextView>(R.id.id_oc_receiver_name).text.toString())
        assertTrue(serverContacts().contains("钱八"))
        order.destroy()
    }

    @Test
    fun editSendsProvinceCityAndDistrictAndAServerErrorKeepsTheScreen() {
        newUser("c")
        val ts = serverContacts().optInt("timestamp")
        val contact = ContactApi.instance.createContact(ts, "110101199003071234", "孙七", "13800000000", "河北省", "唐山市", "路南区", "新华道1号")
                .execute().body()!!.string().optString("contact")
        val list = start(ContactActivity::class.java).get()
        ContactDescActivity.start(list, contact)
        val edit = contactDesc(nextStarted(list)!!)
        assertEquals("河北省-唐山市-路南区", edit.findViewById<TextView>(R.id.id_contact_address_first).text.toString())
        // StubServer refuses requests matching this method and path, so the update fails until
        // failing is cleared.
        server.failing = "PATCH /contact/"
        save(edit)
        waitForToast("服务器错误")
        assertFalse(edit.isFinishing)
        server.failing = null
        edit.findViewById<EditText>(R.id.id_contact_name).setText("孙八")
        save(edit)
        waitFor("updated") { edit.isFinishing }
        // The user has exactly one contact, so single() also proves that the update did not add a
        // second.
        val saved = serverContacts().optArrayString("contacts").single()
        assertEquals(listOf("孙八", "河北省", "唐山市", "路南区"), listOf("name", "province", "city", "district").map { saved.optString(it) })
    }

    @Test
    fun staleTimestampIsReloadedAndTheWriteResent() {
        newUser("c")
        addContact("张三")
        val act = start(ContactActivity::class.java).get()
        val rv = act.findViewById<RecyclerView>(R.id.id_contact_rv)
        waitFor("contacts") { rows(rv).isNotEmpty() }
        // Adding after the list has loaded moves the server's timestamp past the one the app
        // holds, so the delete below goes out stale.
        val edited = addContact("李四")
        rv.getChildAt(0).performLongClick()
        dialog().getActionButton(DialogAction.POSITIVE).performClick()
        // The row must go, and the server copy with it, even though the delete was sent with an
        // outdated timestamp.
        waitFor("deleted after 502") { act.contactAdapter.itemCount == 0 }
        assertFalse(serverContacts().contains("张三"))

        // Another server-side add makes the held timestamp stale again before the update.
        addContact("王五")
        ContactDescActivity.start(act, edited)
        val edit = contactDesc(nextStarted(act)!!)
        edit.findViewById<EditText>(R.id.id_contact_name).setText("李五")
        save(edit)
        waitFor("updated after 501") { edit.isFinishing }
        assertTrue(serverContacts().contains("李五"))
    }

    @Test
    fun idNumberIsRequiredAndCheckedForNormalOrdersOnly() {
        newUser("c")
        val normal = contactDesc(Intent())
        // Each bad ID gives its own toast, empty first. The 16-digit number is neither 15 nor 18
        // characters long and fails the format check.
        listOf("" to "身份证不能为空", "0101011990030712" to "身份证格式错误").forEach { (id, msg) ->
            fill(normal, id, "甲")
            save(normal)
            assertEquals(msg, lastToast())
        }
        // A 15-digit ID passes, so the checks move on to the empty name.
        fill(normal, "110101199003071", "")
        save(normal)
        assertEquals("姓名不能为空", lastToast())
        fill(normal, "110101199003071", "甲", phone = "1391234")
        save(normal)
        assertEquals("手机号码格式错误", lastToast())
        fill(normal, "110101199003071", "甲", address = "")
        save(normal)
        assertEquals("地址不能为空", lastToast())
        // No dialog was shown, not even the loading one, so none of the invalid forms reached the
        // server.
        assertNull("nothing is sent", ShadowDialog.getLatestDialog())
        fill(normal, "110101199003071", "甲")
        save(normal)
        waitFor("created with a 15-digit id number") { normal.isFinishing }
        // Accepts 15 digits, or 17 digits plus a lowercase x. Rejects 14 digits, a leading space
        // and a 19-character value.
        assertTrue(normal.checkIdCard("110101199003071") && normal.checkIdCard("11010119900307123x"))
        assertFalse(normal.checkIdCard("11010119900307") || normal.checkIdCard(" 110101199003071") || normal.checkIdCard("11010119900307123Y1"))

        // For LUXURY orders the hint marks the ID as optional, and an empty one is saved as an
        // empty id_number.
        val luxury = contactDesc(Intent().putExtra(OrderCreateCommon.ARG_ORDER_CREATE_TYPE, OrderCreateType.LUXURY))
        assertEquals("身份证号（该渠道选填）", luxury.findViewById<EditText>(R.id.id_contact_id_number).hint.toString())
        fill(luxury, "", "乙")
        save(luxury)
        waitFor("created without id number") { luxury.isFinishing }
        assertEquals("", shadowOf(luxury).resultIntent.getStringExtra("contact")!!.optString("id_number"))
    }

    @Test
    fun pinyinOrderHeadersAndLetterIndex() {
        newUser("c")
        val act = start(ContactActivity::class.java).get()
        waitFor("empty list loaded") { act.allList != null }
        val json = { n: String -> "{\"name\":\"$n\"}" }
        // Sorting follows the pinyin character by character. Names sharing a first character are
        // ordered by the next one, and a name that extends another comes after it.
        val sorted = act.handleContactList(listOf("张三", "刘一", "张二", "李四", "阿明", "张三丰").map(json))
        assertEquals(listOf("阿明", "李四", "刘一", "张二", "张三", "张三丰"), sorted.map { it.optString("name") })
        act.contactAdapter.setData(sorted)
        val rv = act.findViewById<RecyclerView>(R.id.id_contact_rv)
        layout(rv)
        // Read right after the manual layout with no idle. A header appears only where the initial
        // letter changes.
        assertEquals(listOf("A 阿明", "L 李四", "刘一", "Z 张二", "张三", "张三丰"), rows(rv, false).map { it.trim() })
        // Gives the first position of a letter's group. L is 1 and Z is 3, because the second L
        // row sits at 2; a letter with no rows gives -1.
        assertEquals(1, act.contactAdapter.onLetterFirstIndex("L"))
        assertEquals(3, act.contactAdapter.onLetterFirstIndex("Z"))
        assertEquals(-1, act.contactAdapter.onLetterFirstIndex("B"))
    }
}
