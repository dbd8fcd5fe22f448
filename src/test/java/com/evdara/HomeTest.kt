/*
 * Robolectric tests for the home screen, the notice list, the read-notice store and the PDF
 * viewer. Each test seeds state first, through the app's own database helper or APIs, then starts
 * an activity, waits until its views show loaded data, and asserts on text, visibility and the
 * intents the activity starts. Started intents are consumed one at a time with nextStarted, so the
 * order of clicks and reads matters. Lists are forced through a measure and layout pass by rows,
 * so their child views can be read.
 */
package com.evdara

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.evdara.api.NoticeApi
import com.evdara.api.VoltooApi
import com.evdara.base.VoltooHelper
import com.evdara.base.VoltooSqLiteOpenHelper
import com.evdara.event.LogoutEvent
import com.evdara.ordercreate.OrderCreateCommon
import com.evdara.ordercreate.OrderCreateContactActivity
import com.evdara.ordercreate.OrderCreateType
import com.evdara.weight.NavBar
import com.liulishuo.filedownloader.services.FileDownloadService
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class HomeTest : AppTest() {

    /**
     * Stores one draft for the given user. Only the user argument matters to these tests, because
     * the draft badge counts drafts per user.
     */
    private fun saveDraft(user: String) = VoltooSqLiteOpenHelper.getInstance(RuntimeEnvironment.getApplication())
            .saveOrderInfo(user, "{}", "{}", "[]", "10", "10", "10", "1000", "1", false, 0, "eur", false, "", "", "")

    /**
     * A RecyclerView in a test is not laid out on its own, so it is measured and laid out at 1080
     * by 1920 pixels before its children are read. Only the rows that fit that height are
     * returned.
     */
    private fun rows(rv: RecyclerView): List<View> {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 1920)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    @Test
    fun homeShowsNoticeLineAlertAndDraftBadgeAndOpensEachScreen() {
        // Only the generated user name is kept. Drafts are counted against this name.
        val name = newUser("home").first
        // There are two drafts for this user and one for another user. The badge must read 2,
        // which shows the count only takes in the signed-in user's drafts.
        saveDraft(name); saveDraft(name); saveDraft("someone-else")
        val c = start(MainActivity::class.java)
        val main = c.get()
        val line = main.findViewById<TextView>(R.id.id_main_index_notice_tv)
        val badge = main.findViewById<TextView>(R.id.id_main_op_draft_count)
        // The notice line and the badge are filled from asynchronous loads, so the test waits for
        // both to be visible before it reads them.
        waitFor("notice line and badge") { line.visibility == View.VISIBLE && badge.visibility == View.VISIBLE }
        assertEquals("运费价格表更新通知", line.text.toString())
        // The newest notice also opens a dialog, and its body repeats the title after a prefix.
        assertEquals("新公告：运费价格表更新通知", dialog().contentView!!.text.toString())
        assertEquals("已有 2 篇", badge.text.toString())

        // Each pair maps a home view to the activity its click should start. The two create-order
        // buttons sit at index 8 and index 9.
        val screens = listOf(R.id.id_main_op_order_draft to OrderDraftListActivity::class.java, R.id.id_main_op_goods_layout to GoodsListActivity::class.java,
                R.id.id_main_order_manager_layout to OrderManagerActivity::class.java, R.id.id_main_express_manager_layout to ExpressManagerActivity::class.java,
                R.id.id_main_op_reservation to ReservationActivity::class.java, R.id.id_main_op_contact to ContactActivity::class.java,
                R.id.id_main_op_pay_history to PayHistoryActivity::class.java, R.id.id_main_op_notice to NoticeActivity::class.java,
                R.id.id_main_create_order to OrderCreateContactActivity::class.java, R.id.id_main_create_order2 to OrderCreateContactActivity::class.java,
                R.id.id_main_op_way_bill_layout to WayBillActivity::class.java)
        // Each click is paired with its own nextStarted call, so every started intent is taken off
        // the queue before the next click. The resulting list lines up index by index with the
        // screens.
        val opened = screens.map { main.findViewById<View>(it.first).performClick(); nextStarted(main)!! }
        assertEquals(screens.map { it.second.name }, opened.map { it.component!!.className })
        // The two create-order buttons start the same activity, and only the type extra tells them
        // apart: NORMAL for the first and LUXURY for the second.
        assertEquals(listOf(OrderCreateType.NORMAL, OrderCreateType.LUXURY),
                opened.subList(8, 10).map { it.getSerializableExtra(OrderCreateCommon.ARG_ORDER_CREATE_TYPE) })
        main.findViewById<NavBar>(R.id.nav_bar).rightLayout!!.performClick()
        assertEquals(SettingActivity::class.java.name, nextStarted(main)!!.component!!.className)
        c.destroy()
    }

    @Test
    fun logoutEventClearsTheLoginAndOpensLogin() {
        login()
        val c = start(MainActivity::class.java)
        // The test waits until the parcel text is filled, so the home screen has finished loading
        // before the logout is posted.
        waitFor("home info") { c.get().findViewById<TextView>(R.id.id_main_parcel_tv).text.isNotEmpty() }
        EventBus.getDefault().post(LogoutEvent())
        val api = VoltooApi.instance
        // After the event the token, refresh token, user name and password all read back as empty
        // strings.
        assertEquals(listOf("", "", "", ""), listOf(api.getToken(), api.getRefreshToken(), api.getUserName(), api.getUserPw()))
        assertEquals(LoginActivity::class.java.name, nextStarted(c.get())!!.component!!.className)
        c.destroy()
    }

    @Test
    fun draftBadgeHidesAtZeroAndIsRecountedOnResume() {
        val name = newUser("home").first
        saveDraft(name)
        val c = start(MainActivity::class.java)
        val badge = c.get().findViewById<TextView>(R.id.id_main_op_draft_count)
        waitFor("badge") { badge.visibility == View.VISIBLE }
        assertEquals("已有 1 篇", badge.text.toString())
        val helper = VoltooSqLiteOpenHelper.getInstance(c.get())
        helper.deleteOrderInfo(helper.loadOrderInfoList(name)[0]["id"]!!)
        // Pausing and resuming the activity makes it count the drafts again. With the only draft
        // deleted, the badge must be hidden.
        c.pause().resume()
        waitFor("badge hidden") { badge.visibility == View.GONE }
        c.destroy()
    }

    @Test
    fun readNoticesAreRememberedByTheirWholeId() {
        val helper = VoltooHelper.getInstance()
        assertFalse(helper.isNoticeHadRead("1001"))
        helper.saveHadReadNotice("1001")
        // Saving an empty id must not make any other id count as read.
        helper.saveHadReadNotice("")
        helper.saveHadReadNotice("1002")
        assertTrue(helper.isNoticeHadRead("1001") && helper.isNoticeHadRead("1002"))
        // Ids are compared whole. A prefix of a saved id, the empty string, and two saved ids
        // joined by a space all read as unread.
        assertFalse(helper.isNoticeHadRead("100") || helper.isNoticeHadRead("") || helper.isNoticeHadRead("1001 1002"))
    }

    @Test
    fun noticesListRefreshAndATapMarksReadAndOpensThePdf() {
        newUser("home").first
        // The notice list is fetched straight from the API, which gives the expected titles and
        // times to compare with the rows.
        val notices = NoticeApi.instance.getNotice().execute().body()!!.notice
        val c = start(NoticeActivity::class.java)
        val a = c.get()
        val rv = a.findViewById<RecyclerView>(R.id.id_notice_rv)
        waitFor("notices") { rv.adapter!!.itemCount == notices.size }
        // Each row must show the title and then the create_time of the notice at the same index,
        // in server order.
        assertEquals(notices.map { listOf(it.title, it.create_time.toString()) }, rows(rv).map { texts(it) })

        val srl = a.findViewById<SwipeRefreshLayout>(R.id.id_notice_srl)
        // The refresh listener is a private field, so it is read by reflection and invoked the
        // same way a pull-to-refresh gesture would invoke it.
        val pull = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (pull.get(srl) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // onRefresh sets the spinner at once. The test then waits for the reload to clear it, and
        // checks the row count is unchanged.
        assertTrue(srl.isRefreshing)
        waitFor("refreshed") { !srl.isRefreshing }
        assertEquals(notices.size, rows(rv).size)

        // A tap on the first row both marks that notice read and opens the PDF screen with that
        // notice's url.
        rows(rv)[0].performClick()
        val pdf = nextStarted(a)!!
        assertEquals(PdfActivity::class.java.name to notices[0].url, pdf.component!!.className to pdf.getStringExtra("url"))
        // The colors are only reread after a resume. By then the first, read row is gray and the
        // second, unread row is still black.
        c.pause().resume()
        val colors = rows(rv).map { it.findViewById<TextView>(R.id.item_notice_title_tv).currentTextColor }
        assertEquals(listOf(R.color.text_gray, R.color.text_black).map { ContextCompat.getColor(a, it) }, colors.take(2))
        c.destroy()
    }

    @Test
    fun pdfNoticeIsDownloadedFromTheServerAndShownAndAFailureIsToasted() {
        newUser("home").first
        val url = NoticeApi.instance.getNotice().execute().body()!!.notice[0].url
        // As Android would, bind FileDownloader's service (Robolectric otherwise hands out a null binder).
        val app = RuntimeEnvironment.getApplication()
        // A real service instance is built, and its binder is handed to the shadow application.
        val service = Robolectric.buildService(FileDownloadService.SeparateProcessService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
                ComponentName(app, FileDownloadService.SeparateProcessService::class.java), service.onBind(Intent()))
        // A bare activity hosts PdfActivity.start, so the intent it builds can be taken with
        // nextStarted and used to build the PDF activity.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        PdfActivity.start(host, url)
        val pdf = Robolectric.buildActivity(PdfActivity::class.java, nextStarted(host)).setup().get()
        val view = pdf.findViewById<TextView>(R.id.id_pdf_view)
        // FileDownloader hands its callbacks to the main looper 10 ms later, so the looper's clock must run on.
        val ticking = { cond: () -> Boolean -> { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); cond() } }
        waitFor("pdf shown", ticking { view.text.isNotEmpty() })
        // The view shows the file name, which is the url after its last slash, and then a
        // page-count line for the one-page file.
        assertEquals("${url.substringAfterLast('/')}\n共 1 页", view.text.toString())

        // Only the last path segment is replaced, so the host stays the same and the download
        // fails on a file the server does not have.
        PdfActivity.start(host, url.substringBeforeLast('/') + "/missing.pdf")
        Robolectric.buildActivity(PdfActivity::class.java, nextStarted(host)).setup()
        waitFor("failure toast", ticking { lastToast() == "加载失败" })
    }
}
