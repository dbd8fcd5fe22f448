/*
 * Collects the sender's profile and a receiver contact for a new order, then passes control to the
 * confirmation screen. The sender profile is fetched from UserApi on each resume. The receiver
 * arrives from activity results, a ContactUpdateEvent, or what OrderCreateManager already holds.
 * Both are kept here as JSON strings and copied into OrderCreateManager, the shared state that
 * draft saving and the confirmation step work from. EventBus registration in onCreate is paired
 * with unregistering in onDestroy, and SaveOrderDraftEvent or CreateOrderEvent closes the screen.
 * The next button proceeds only with complete sender fields and a receiver, and NORMAL orders also
 * require the receiver's id_number.
 */
package com.evdara.ordercreate

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.Theme
import com.evdara.ContactActivity
import com.evdara.ContactDescActivity
import com.evdara.R
import com.evdara.UserInfoEditActivity
import com.evdara.api.UserApi
import com.evdara.base.BaseActivity
import com.evdara.base.OrderCreateManager
import com.evdara.base.emptyCheck
import com.evdara.base.optString
import com.evdara.base.startActivity
import com.evdara.base.toast
import com.evdara.event.ContactUpdateEvent
import com.evdara.event.CreateOrderEvent
import com.evdara.event.SaveOrderDraftEvent
import com.evdara.weight.NavBar
import okhttp3.ResponseBody
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class OrderCreateContactActivity : BaseActivity() {

    /**
     * JSON text of the sender profile taken from the user_info member of the API response; while
     * empty, isUserInfoOk returns false.
     */
    var userInfo: String = ""

    /**
     * JSON text of the chosen receiver; while empty, the next button does nothing and the edit
     * option in the receiver dialog is ignored.
     */
    var receiver: String = ""

    /**
     * Read from the launch intent in onCreate, then forwarded to ContactDescActivity and the
     * confirmation screen; it also decides whether the receiver must have an id_number.
     */
    var mOrderCreateType: OrderCreateType = OrderCreateType.NORMAL

    companion object {

        /**
         * FLAG_ACTIVITY_NEW_TASK lets a non-Activity context, such as the application, start this
         * screen; type defaults to NORMAL.
         */
        fun start(context: Context, type: OrderCreateType = OrderCreateType.NORMAL) {
            val intent = Intent(context, OrderCreateContactActivity::class.java)
            intent.putExtra(OrderCreateCommon.ARG_ORDER_CREATE_TYPE, type)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_create_contact)

        EventBus.getDefault().register(this)

        // A missing extra or one of another type fails the safe cast and falls back to NORMAL.
        mOrderCreateType = intent.getSerializableExtra(OrderCreateCommon.ARG_ORDER_CREATE_TYPE) as? OrderCreateType ?: OrderCreateType.NORMAL
        initNav()

        init()

        // When OrderCreateManager already holds an id, its stored receiverInfo is shown;
        // initReceiverInfo ignores an empty value, so the receiver-choice layout then stays
        // visible.
        if (!OrderCreateManager.instance.id.isEmpty()) {
            initReceiverInfo(OrderCreateManager.instance.receiverInfo)
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the return from UserInfoEditActivity, so profile edits
        // made there are fetched again.
        loadUserInfo()
    }

    private fun init() {
        findViewById<LinearLayout>(R.id.id_oc_contact_layout).setOnClickListener {
            startActivity(UserInfoEditActivity::class.java)
        }

        findViewById<LinearLayout>(R.id.id_oc_create_receiver_layout).setOnClickListener {
            val intent = Intent(this, ContactDescActivity::class.java)
            intent.putExtra(OrderCreateCommon.ARG_ORDER_CREATE_TYPE, mOrderCreateType)
            // 987 is one of the two request codes that onActivityResult reads a contact from.
            startActivityForResult(intent, 987)
        }

        findViewById<LinearLayout>(R.id.id_oc_select_receiver_layout).setOnClickListener {
            ContactActivity.startForResult(this)
        }

        findViewById<LinearLayout>(R.id.id_oc_receiver_info_layout).setOnClickListener {
            // The first two items reuse the create and select click handlers through performClick,
            // so both entry points lead to the same flows.
            MaterialDialog.Builder(this)
                    .theme(Theme.LIGHT)
                    .items("创建新收件人", "从联系人中选择",
                            "编辑联系人信息")
                    .itemsCallback { dialog, itemView, which, text ->
                        when (which) {
                            0 -> {
                                // 创建新收件人
                                findViewById<LinearLayout>(R.id.id_oc_create_receiver_layout).performClick()
                            }
                            1 -> {
                                // 从联系人中选择
                                findViewById<LinearLayout>(R.id.id_oc_select_receiver_layout).performClick()
                            }
                            2 -> {
                                // 编辑联系人信息
                                if (!receiver.isEmpty()) {
                                    ContactDescActivity.start(this, receiver, mOrderCreateType)
                                }

                            }
                        }
                    }
                    .show()
        }

        findViewById<TextView>(R.id.id_order_create_next).setOnClickListener {
            // Both the sender check and a non-empty receiver must pass; otherwise the tap is
            // silently ignored.
            if (isUserInfoOk() && !receiver.isEmpty()) {
                if (mOrderCreateType == OrderCreateType.NORMAL) {
                    // Only NORMAL orders require the receiver's id_number; LUXURY orders skip this
                    // check and go straight to confirmation.
                    if (receiver.optString("id_number").isEmpty()) {
                        MaterialDialog.Builder(this)
                            .theme(Theme.LIGHT)
                            .content("需要添加收件人身份证信息，请修改联系人信息。")
                            .positiveText("好的")
                            .positiveColor(ContextCompat.getColor(this, R.color.colorMain))
                            .show()
                        return@setOnClickListener
                    }
                }
                OrderCreateConfirmActivity.start(this, mOrderCreateType)
            }
        }

    }

    /**
     * Passes eight sender fields to emptyCheck and returns its negation; initUserInfo's display
     * test does not look at email or postal_code, so a profile can be shown as filled while this
     * check still fails.
     */
    private fun isUserInfoOk(): Boolean {
        if (userInfo.isNotEmpty()) {
            val firstname = userInfo.optString("first_name")
            val lastname = userInfo.optString("last_name")
            val phone = userInfo.optString("phone")
            val email = userInfo.optString("email")
            val street = userInfo.optString("street")
            val streetNr = userInfo.optString("street_nr")
            val city = userInfo.optString("city")
            val postalCode = userInfo.optString("postal_code")

            return !emptyCheck(firstname, lastname, phone, email, street, streetNr, city, postalCode)
        }

        return false
    }

    /**
     * Saving a draft closes this screen; MAIN delivery keeps finish on the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: SaveOrderDraftEvent) {
        finish()
    }

    /**
     * Once the order is created, this screen closes as well.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: CreateOrderEvent) {
        finish()
    }

    /**
     * A receiver changed elsewhere, for example through ContactDescActivity, replaces the one
     * shown here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: ContactUpdateEvent) {
        initReceiverInfo(event.contact)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK results are used; a cancelled result, or one without a contact extra,
        // leaves the current receiver in place.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {

                // Both requests return the receiver as JSON under the "contact" extra.
                543, 987 -> {
                    val contactJson = data?.getStringExtra("contact")
                    if (contactJson != null) {
                        initReceiverInfo(contactJson)
                    }
                }
            }
        }
    }

    private fun loadUserInfo() {
        // The request is asynchronous; on failure only a toast is shown, and the previously loaded
        // userInfo stays unchanged.
        UserApi.instance.loadUserInfo().enqueue(object : Callback<ResponseBody> {
            override fun onFailure(call: Call<ResponseBody>?, t: Throwable?) {
                toast("加载用户信息失败")
            }

            override fun onResponse(call: Call<ResponseBody>?, response: Response<ResponseBody>?) {
                // A null response or null body (non-2xx responses have one) is handled as a failure,
                // so the loaded info stays.
                val body = response?.body()?.string() ?: return onFailure(call, null)
                val userInfoStr = body.optString("user_info")
                initUserInfo(userInfoStr)
            }

        })
    }

    /**
     * Stores the profile here and in OrderCreateManager even when it is incomplete, so
     * completeness is checked again later, in isUserInfoOk.
     */
    private fun initUserInfo(info: String) {
        userInfo = info

        OrderCreateManager.instance.userInfo = userInfo

        val lastName = info.optString("last_name")
        val firstName = info.optString("first_name")

        val phone = info.optString("phone")

        val street = info.optString("street")
        val streetNr = info.optString("street_nr")

        val city = info.optString("city")

        // All six fields must be non-empty before they are shown; if any one is missing, the phone
        // line shows a prompt to complete the info and the name and address lines are cleared.
        if (lastName.isNotEmpty() && firstName.isNotEmpty() && phone.isNotEmpty() &&
                street.isNotEmpty() && streetNr.isNotEmpty() && city.isNotEmpty()) {
            findViewById<TextView>(R.id.id_oc_contact_name).text = String.format("%s %s", firstName, lastName)
            findViewById<TextView>(R.id.id_oc_contact_phone).text = phone
            findViewById<TextView>(R.id.id_oc_contact_address).text = String.format("%s %s %s", street, streetNr, city)
        } else {

            findViewById<TextView>(R.id.id_oc_contact_name).text = ""

            findViewById<TextView>(R.id.id_oc_contact_phone).text = "点击补全您的信息"

            findViewById<TextView>(R.id.id_oc_contact_address).text = ""


        }


    }

    private fun initReceiverInfo(receiver: String) {

        // An empty string is ignored, so the previous receiver, the shared state and the layouts
        // all stay as they were.
        if (!receiver.isEmpty()) {

            this.receiver = receiver

            OrderCreateManager.instance.receiverInfo = receiver

            val name = receiver.optString("name")

            val phone = receiver.optString("phone")

            val province = receiver.optString("province")
            val city = receiver.optString("city")
            val district = receiver.optString("district")
            val address = receiver.optString("address")

            findViewById<TextView>(R.id.id_oc_receiver_name).text = name
            findViewById<TextView>(R.id.id_oc_receiver_phone).text = phone
            findViewById<TextView>(R.id.id_oc_receiver_address).text = String.format("%s %s %s %s", province, city, district, address)

            // Swaps the receiver-choice layout for the filled card, whose click opens the create,
            // select or edit dialog.
            findViewById<LinearLayout>(R.id.id_oc_receiver_layout).visibility = View.GONE
            findViewById<LinearLayout>(R.id.id_oc_receiver_info_layout).visibility = View.VISIBLE

        }

    }

    private fun initNav() {
        findViewById<NavBar>(R.id.nav_bar).setTitle("订单信息录入")

        findViewById<NavBar>(R.id.nav_bar).setLeftInfo("取消")
        findViewById<NavBar>(R.id.nav_bar).setLeftOnClickListener {
            showFinish()
        }

        findViewById<NavBar>(R.id.nav_bar).setRightText("保存草稿")
        findViewById<NavBar>(R.id.nav_bar).setRightOnClickListener {
            // The screen stays open after this call; it closes only if a SaveOrderDraftEvent is
            // delivered to the subscriber below.
            OrderCreateManager.instance.save()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Back does not finish directly; it goes through the same confirmation as the cancel button.
     */
    override fun onBackPressed() {
        showFinish()
    }

    private fun showFinish() {
        MaterialDialog.Builder(this)
            .theme(Theme.LIGHT)
            .content("确定要退出订单创建？退出后当前已填写的信息不回被保留。")
            .positiveText("确定")
            .negativeText("取消")
            .contentColor(ContextCompat.getColor(this, R.color.text_black))
            .positiveColor(ContextCompat.getColor(this, R.color.text_red))
            .negativeColor(ContextCompat.getColor(this, R.color.text_gray))
            .onPositive { _, _ ->
                OrderCreateManager.instance.clear()
                // OrderCreateManager is cleared before finishing so the discarded sender and
                // receiver data do not carry over into the next order.
                finish()
            }
            .show()
    }
}
