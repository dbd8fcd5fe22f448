/*
 * Edits an existing contact or creates a new one, covering ID number, name, phone, region and
 * street address. start() passes the contact as a string plus an OrderCreateType. onCreate reads
 * both, fills the fields through initContact and sends the nav bar's right button to
 * updateOrCreateContact. That method validates the input, then calls updateContact when the passed
 * contact has an "id" and createContact otherwise. Both send the stored contact timestamp and save
 * the one returned. On success an update is posted as a ContactUpdateEvent, while a new contact is
 * handed back as the activity result under "contact".
 */
package com.evdara

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import com.gyf.barlibrary.ImmersionBar
import com.evdara.api.ContactApi
import com.evdara.base.CommonActivity
import com.evdara.base.checkPhone
import com.evdara.base.optInt
import com.evdara.base.optString
import com.evdara.base.toast
import com.evdara.base.VoltooHelper
import com.evdara.base.citypicker.CityPickerHelper
import com.evdara.event.ContactUpdateEvent
import com.evdara.ordercreate.OrderCreateCommon
import com.evdara.ordercreate.OrderCreateType
import kotlinx.android.synthetic.main.activity_contact_desc.*
import okhttp3.ResponseBody
import org.greenrobot.eventbus.EventBus
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.regex.Pattern

/**
 * Registered with CityPickerHelper in onCreate, so the picker reports the chosen region back
 * through onCityPickerSelect.
 */
class ContactDescActivity : CommonActivity(), CityPickerHelper.OnCityPickerSelectListener {

    companion object {
        fun start(context: Context, contact: String, orderCreateType: OrderCreateType = OrderCreateType.NORMAL) {
            val intent = Intent(context, ContactDescActivity::class.java)
            intent.putExtra("contact", contact)
            intent.putExtra(OrderCreateCommon.ARG_ORDER_CREATE_TYPE, orderCreateType)
            context.startActivity(intent)
        }
    }

    /**
     * Stays NORMAL unless onCreate finds the extra. NORMAL requires a valid ID number, while
     * LUXURY only changes its hint.
     */
    var mOrderCreateType = OrderCreateType.NORMAL
    var mCityPickerHelper: CityPickerHelper? = null
    /**
     * Raw contact text from the intent, read by key with optString. It stays empty for a new
     * contact, and its "id" decides between update and create.
     */
    var contact = ""

    /**
     * A null or empty pick leaves the region field unchanged. The shown text is later split on "-"
     * by updateOrCreateContact.
     */
    override fun onCityPickerSelect(value: String?) {
        if (!TextUtils.isEmpty(value)) {
            id_contact_address_first.text = value!!
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact_desc)
        // A missing extra, or one of another type, falls back to NORMAL.
        mOrderCreateType =
            (intent?.getSerializableExtra(OrderCreateCommon.ARG_ORDER_CREATE_TYPE) as? OrderCreateType)
                ?: OrderCreateType.NORMAL
        mCityPickerHelper = CityPickerHelper
            .getInstance(this, this)

        // Runs after setContentView, because it writes into the layout's views.
        initContact()

        ImmersionBar.with(this).statusBarAlpha(0.2f).init()
        nav_bar.setBaseBackgroundColor(Color.WHITE)
        nav_bar.setTitleColor(ContextCompat.getColor(this, R.color.text_black))
        nav_bar.setLeftOnClickListener {
            finish()
        }
        nav_bar.setLeftTextColor(ContextCompat.getColor(this, R.color.colorMain))
        nav_bar.setLeftIcon(ContextCompat.getDrawable(this, R.drawable.arrow_left_main))
        nav_bar.setRightText("完成")

        nav_bar.setRightTextColor(ContextCompat.getColor(this, R.color.colorMain))
        nav_bar.setRightOnClickListener {
            updateOrCreateContact()
        }
        // Only the hint changes here. The rule that makes the ID optional lives in
        // updateOrCreateContact.
        if (mOrderCreateType == OrderCreateType.LUXURY) {
            id_contact_id_number.hint = "身份证号（该渠道选填）"
        }

        id_contact_address_first.setOnClickListener {
            mCityPickerHelper?.showPickerView()
        }

        // Appends "X" to the ID number and moves the cursor to the end so typing continues after
        // it.
        id_contact_x.setOnClickListener {
            try {
                val idNumber = id_contact_id_number.text.toString()
                id_contact_id_number.setText(idNumber + "X")
                id_contact_id_number.setSelection(id_contact_id_number.text.length)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

    }

    /**
     * Rebuilds the region text in the same "-" joined form the picker field uses. For example,
     * province P, city C and district D show as "P-C-D", and an empty city or district is left out
     * with its dash.
     */
    private fun initContact() {
        val contactStr = intent.getStringExtra("contact")
        if (!TextUtils.isEmpty(contactStr)) {
            contact = contactStr!!
            id_contact_id_number.setText(contact.optString("id_number"))
            id_contact_name.setText(contact.optString("name"))
            id_contact_phone.setText(contact.optString("phone"))
            val provinceStr = contact.optString("province")
            val cityStr = contact.optString("city")
            val districtStr = contact.optString("district")
            var showStr = provinceStr
            if (cityStr.isNotEmpty()) showStr += "-$cityStr"
            if (districtStr.isNotEmpty()) showStr += "-$districtStr"
            id_contact_address_first.text = showStr
            id_contact_address.setText(contact.optString("address"))
        }
    }


    /**
     * Each failed check shows a toast and sends nothing. The checks run in this order: ID number
     * (NORMAL only), name, phone, street address.
     */
    private fun updateOrCreateContact() {
        val idNumber = id_contact_id_number.text.toString()
        val name = id_contact_name.text.toString()
        val phone = id_contact_phone.text.toString()
        val firstAddress = id_contact_address_first.text.toString()

        var province = ""
        var city = ""
        var district = ""
        if (!TextUtils.isEmpty(firstAddress)) {
            // Splits the "-" joined text that the picker or initContact put in the field back into
            // province, city and district; a missing part stays empty.
            val address = firstAddress.split("-")
            province = address[0]
            city = address.getOrElse(1) { "" }
            district = address.getOrElse(2) { "" }
        }

        val address = id_contact_address.text.toString()



        // Under LUXURY the ID number is neither required nor format-checked, so an empty one is
        // sent as is.
        if (mOrderCreateType == OrderCreateType.NORMAL) {
            if (TextUtils.isEmpty(idNumber)) {
                toast("身份证不能为空")
                return
            } else {
                if (!checkIdCard(idNumber)) {
                    toast("身份证格式错误")
                    return
                }
            }
        }
        if (TextUtils.isEmpty(name)) {
            toast("姓名不能为空")
        } else {
            if (!checkPhone(phone)) {
                toast("手机号码格式错误")
            } else {
                if (TextUtils.isEmpty(address)) {
                    toast("地址不能为空")
                    return
                }
                // A contact string with a non-empty "id" is edited in place. Without one,
                // including when no contact was passed, a new contact is created.
                if (contact.optString("id").isNotEmpty()) {
                    updateContact(idNumber, name, phone, province, city, district, address)
                } else {
                    createContact(idNumber, name, phone, province, city, district, address)
                }
            }
        }

    }


    /**
     * 共15至18位：首位为1-9的数字，中间为数字，末位为字母或数字
     */
    fun checkIdCard(idCard: String): Boolean {
        // Requires 15 to 18 characters in total: a digit 1-9, then 13 to 16 digits, then one
        // letter or digit. For example, "1" followed by 16 zeros and "X" has 18 characters and
        // matches. Pattern.matches tests the whole string, so extra characters fail.
        val regex = "[1-9]\\d{13,16}[a-zA-Z0-9]{1}"
        return Pattern.matches(regex, idCard)
    }


    private fun updateContact(
        idNumber: String,
        name: String,
        phone: String,
        province: String,
        city: String,
        district: String,
        address: String
    ) {
        // The locally saved timestamp is sent with the request and replaced only after a
        // successful reply.
        val timestamp = VoltooHelper.getInstance().loadContactTimestamp()
        showLoadingDialog()
        ContactApi.instance
            .updateContact(
                contact.optString("id"),
                timestamp,
                idNumber, name, phone,
                province, city, district, address
            )
            .enqueue(object : Callback<ResponseBody> {
                override fun onResponse(
                    call: Call<ResponseBody>?,
                    response: Response<ResponseBody>?
                ) {
                    dismissLoadingDialog()
                    // An error status is read from its error body; a missing response or body becomes
                    // "". The body is read only once here.
                    val responseStr = response?.body()?.string() ?: response?.errorBody()?.string() ?: ""
                    val errorMsg = responseStr.optString("localized_message")
                    // A non-empty localized_message or an error status is a server error. The
                    // screen stays open so the input can be corrected.
                    if (errorMsg.isNotEmpty()) {
                        toast(errorMsg)
                    } else if (response?.isSuccessful != true) {
                        toast("更新失败")
                    } else {
                        // The server's new timestamp and contact come from the same body that was
                        // checked for errors above.
                        val timestampNew = responseStr.optInt("timestamp")
                        VoltooHelper.getInstance().saveContactTimestamp(timestampNew)
                        val contactNew = responseStr.optString("contact")
                        // Listeners get the updated contact through EventBus rather than as an
                        // activity result.
                        EventBus.getDefault().post(ContactUpdateEvent(contactNew))
                        finish()
                    }
                }

                override fun onFailure(call: Call<ResponseBody>?, t: Throwable?) {
                    dismissLoadingDialog()
                    toast("更新失败")
                }
            })
    }

    /**
     * Follows the same flow as updateContact without a contact id. The result goes back to the
     * caller through setResult instead of EventBus.
     */
    private fun createContact(
        idNumber: String,
        name: String,
        phone: String,
        province: String,
        city: String,
        district: String,
        address: String
    ) {
        val timestamp = VoltooHelper.getInstance().loadContactTimestamp()
        showLoadingDialog()
        ContactApi.instance
            .createContact(
                timestamp,
                idNumber, name, phone,
                province, city, district, address
            )
            .enqueue(object : Callback<ResponseBody> {
                override fun onResponse(
                    call: Call<ResponseBody>?,
                    response: Response<ResponseBody>?
                ) {
                    dismissLoadingDialog()
                    val responseStr = response?.body()?.string() ?: response?.errorBody()?.string() ?: ""
                    val errorMsg = responseStr.optString("localized_message")
                    if (errorMsg.isNotEmpty()) {
                        toast(errorMsg)
                    } else {
                        val timestampNew = responseStr.optInt("timestamp")
                        VoltooHelper.getInstance().saveContactTimestamp(timestampNew)

                        val contactNew = responseStr.optString("contact")
                        // A reply without a "contact" value counts as a failure, and the screen
                        // stays open.
                        if (contactNew.isNotEmpty()) {
                            val backIntent = Intent()
                            backIntent.putExtra("contact", contactNew)
                            setResult(Activity.RESULT_OK, backIntent)
                            finish()
                        } else {
                            toast("创建失败")
                        }
                    }
                }

                override fun onFailure(call: Call<ResponseBody>?, t: Throwable?) {
                    dismissLoadingDialog()
                    toast("创建失败")
                }
            })
    }


}
