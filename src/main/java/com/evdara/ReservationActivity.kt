/*
 * Collects a pickup reservation and submits it: a weekday date, a start and end time window, an
 * address, a phone number, a floor and a package count. onCreate wires the pickers and the pay
 * button, then fetches the user's saved address to prefill the form. Each picker writes its
 * formatted value straight into its TextView, so those view texts and the isWeekend flag are the
 * only state. pay() reads them back and validates completeness, phone, weekend and the two-hour
 * window in that order. Only then does it call ExpressApi.appointment and pass the priced result
 * to ReservationPayActivity.
 */
package com.evdara

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView

import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import com.evdara.api.ExpressApi
import com.evdara.api.UserApi
import com.evdara.base.BaseActivity
import com.evdara.base.checkPhone
import com.evdara.base.emptyCheck
import com.evdara.base.formatGet
import com.evdara.base.optInt
import com.evdara.base.optString
import com.evdara.base.startActivity
import com.evdara.base.toast
import com.evdara.pay.ReservationPayActivity
import com.evdara.weight.NavBar

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class ReservationActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reservation)
        // Listeners and the navigation bar are set up synchronously; loadUserInfo only fills the
        // EditTexts later, when its asynchronous callback arrives.
        init()
        loadUserInfo()
        findViewById<RelativeLayout>(R.id.id_reservation_self_layout).setOnClickListener {
        }
        findViewById<TextView>(R.id.id_reservation_pay).setOnClickListener { pay() }
    }

    private fun init() {
        findViewById<NavBar>(R.id.nav_bar).setTitle("预约取货")
        findViewById<NavBar>(R.id.nav_bar).setLeftOnClickListener { finish() }
        findViewById<NavBar>(R.id.nav_bar).setRightText("预约历史")
        findViewById<NavBar>(R.id.nav_bar).setRightOnClickListener { startActivity(ReservationHistoryActivity::class.java) }

        //时间选择器
        findViewById<TextView>(R.id.id_reservation_time).setOnClickListener {
            // This picker shows only year, month and day, as its type flags select. The text
            // becomes the year followed by timeFormat(month, day); for example, month 3 and day 7
            // append "0307".
            TimePickerBuilder(this, object : OnTimeSelectListener {
                override fun onTimeSelect(date: Date, v: View?) {
                    val year = date.formatGet("yyyy")
                    val month = date.formatGet("MM")
                    val day = date.formatGet("dd")
                    val dateStr = timeFormat(month, day)
                    // The date text is written before the weekend test, so a weekend date stays on
                    // screen. The isWeekend flag, checked again in pay(), is what blocks the
                    // booking.
                    findViewById<TextView>(R.id.id_reservation_time).text = String.format("%d%s", year, dateStr)
                    // 转化成Calendar,并判断其日期
                    val format = SimpleDateFormat("yyyyMMdd", Locale.getDefault())
                    // The same year and MMdd digits are parsed back into a Date only to read the
                    // day of the week from a Calendar.
                    val d = format.parse("" + year + dateStr)
                    val cal = Calendar.getInstance()
                    cal.time = d

                    isWeekend = cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || // 判断是否周六
                            cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY // 判断是否周日
                    if (isWeekend) {
                        toast("预约日期不能为周末")
                        return
                    }

                }
            })
                    .setType(booleanArrayOf(true, true, true, false, false, false))
                    .setTitleText("预约时间")
                    .build().show()
        }
        //开始时间选择
        findViewById<TextView>(R.id.id_reservation_start_time).setOnClickListener {
            TimePickerBuilder(this, object : OnTimeSelectListener {
                override fun onTimeSelect(date: Date, v: View?) {
                    val hour = date.formatGet("HH")
                    val min = date.formatGet("mm")
                    var h = hour
                    var m = min
                    // Start hours are clamped into the 0800–1500 range. An hour before 8 becomes 8
                    // and keeps its minutes, so 7:45 gives "0845". An hour after 14 becomes
                    // exactly "1500".
                    if (hour < 8) {
                        h = 8
                    }
                    if (hour > 14) {
                        h = 15
                        m = 0
                    }
                    findViewById<TextView>(R.id.id_reservation_start_time).text =
                            timeFormat(h, m)

                }
            })
                    .setType(booleanArrayOf(false, false, false, true, true, false))
                    .setTitleText("开始时间")
                    .build().show()
        }
        //结束时间选择
        findViewById<TextView>(R.id.id_reservation_end_time).setOnClickListener {
            TimePickerBuilder(this, object : OnTimeSelectListener {
                override fun onTimeSelect(date: Date, v: View?) {
                    val hour = date.formatGet("HH")
                    val min = date.formatGet("mm")
                    var h = hour
                    var m = min
                    // End hours are clamped into the 1300–1700 range. An hour before 13 becomes 13
                    // and keeps its minutes. An hour after 16 becomes exactly "1700".
                    if (hour < 13) {
                        h = 13
                    }
                    if (hour > 16) {
                        h = 17
                        m = 0
                    }

                    findViewById<TextView>(R.id.id_reservation_end_time).text =
                            timeFormat(h, m)


                }
            })
                    .setType(booleanArrayOf(false, false, false, true, true, false))
                    .setTitleText("结束时间")
                    .build().show()

        }

    }

    /**
     * 拼接时间
     */
    internal fun timeFormat(hour: Int, min: Int): String {
        // Zero-pads each part to two digits when hour / 10 is 0, which covers 0 to 9. For example,
        // (8, 5) gives "0805". It is used for both HHmm times and MMdd dates.
        var hourStr = hour.toString()
        var minStr = min.toString()
        if (hour / 10 == 0) {
            hourStr = "0" + hour
        }
        if (min / 10 == 0) {
            minStr = "0" + min
        }

        return hourStr + minStr
    }

    /**
     * 判断时间是否合理
     */
    private fun isTimeOk(): Boolean {
        // Both texts must parse as integers. While a picker still shows its placeholder text, the
        // parse throws and the method returns false.
        val s = findViewById<TextView>(R.id.id_reservation_start_time).text.toString()
        val e = findViewById<TextView>(R.id.id_reservation_end_time).text.toString()
        try {
            // The HHmm values are subtracted as plain integers. For times on the same day, a
            // result of at least 200 matches a real gap of at least two hours. For example, 0930
            // to 1130 gives 200 and passes, while 1030 to 1229 gives 199 and fails.
            val start = Integer.parseInt(s)
            val end = Integer.parseInt(e)
            // 判断两段的距离
            return end - start >= 200
        } catch (e1: Exception) {
            e1.printStackTrace()
            return false
        }

    }

    /**
     * 加载用户信息
     */
    private fun loadUserInfo() {
        // On failure, only a toast is shown and the fields stay empty for the user to fill in.
        UserApi.instance.loadUserInfo().enqueue(object : Callback<ResponseBody> {
            override fun onFailure(call: Call<ResponseBody>?, t: Throwable?) {
                toast("加载默认发货人失败")
            }

            override fun onResponse(call: Call<ResponseBody>?, response: Response<ResponseBody>?) {
                // The body is read as a string; if there is no body, nothing is prefilled.
                val userInfo = response?.body()?.string()
                if (userInfo != null) {
                    initUserInfo(userInfo)
                }
            }

        })

    }

    /**
     * 初始化用户信息
     */
    private fun initUserInfo(str: String) {
        // user_info is read as a nested JSON string, and each address field is then read from it.
        // Floor and package count are not prefilled.
        val user_info = str.optString("user_info")
        val phone = user_info.optString("phone")
        val street = user_info.optString("street")
        val street_nr = user_info.optString("street_nr")
        val city = user_info.optString("city")
        val postal_code = user_info.optString("postal_code")
        findViewById<EditText>(R.id.id_reservation_city_et).setText(city)
        findViewById<EditText>(R.id.id_reservation_street_et).setText(street)
        findViewById<EditText>(R.id.id_reservation_street_nr_et).setText(street_nr)
        findViewById<EditText>(R.id.id_reservation_phone_et).setText(phone)
        findViewById<EditText>(R.id.id_reservation_postal_code_et).setText(postal_code)
    }

    /**
     * 预约
     */
    private fun pay() {
        // Every input is read from the views at submit time, because the pickers keep no values of
        // their own.
        val street = findViewById<EditText>(R.id.id_reservation_street_et).text.toString()
        val streetNr = findViewById<EditText>(R.id.id_reservation_street_nr_et).text.toString()
        val city = findViewById<EditText>(R.id.id_reservation_city_et).text.toString()
        val postal_code = findViewById<EditText>(R.id.id_reservation_postal_code_et).text.toString()
        val phone = findViewById<EditText>(R.id.id_reservation_phone_et).text.toString()
        val floor = findViewById<EditText>(R.id.id_reservation_floor_et).text.toString()
        val packageCount = findViewById<EditText>(R.id.id_reservation_package_count_et).text.toString()
        val time = findViewById<TextView>(R.id.id_reservation_time).text.toString()
        val startTime = findViewById<TextView>(R.id.id_reservation_start_time).text.toString()
        val endTime = findViewById<TextView>(R.id.id_reservation_end_time).text.toString()
        // The form is refused when emptyCheck flags any field, or when any of the three pickers
        // still shows its placeholder text.
        if (emptyCheck(street, streetNr, city, postal_code, phone, floor, packageCount,
                        time, startTime, endTime) || TextUtils.equals("点击选择时间", time)
                || TextUtils.equals("点击选择时间", startTime) || TextUtils.equals("点击选择时间", endTime)) {
            toast("请输入完整信息")
            return
        }

        if (!checkPhone(phone)) {
            toast("手机格式错误")
            return
        }
        // Checked again here because the date picker records a weekend date without rejecting it.
        if (isWeekend) {
            toast("预约日期不能为周末")
            return
        }

        if (!isTimeOk()) {
            toast("时间至少间隔2个小时")
            return
        }

        showLoadingDialog()
        // Street number and street are joined with a space, for example "12 Main". The region and
        // country are passed as fixed literals. Package count and floor are converted with toInt.
        ExpressApi.instance.appointment(time, startTime, endTime, packageCount.toInt(),
                "$streetNr $street", city, "BW", postal_code, "DE", phone, floor.toInt()).enqueue(object : Callback<ResponseBody> {
            override fun onFailure(call: Call<ResponseBody>?, t: Throwable?) {
                dismissLoadingDialog()
                toast("预约失败")
            }

            override fun onResponse(call: Call<ResponseBody>?, response: Response<ResponseBody>?) {
                // The loading dialog opened before the call is closed first, on both the success
                // path and the failure path.
                dismissLoadingDialog()
                response?.body()?.string().run {
                    // A missing body is treated as an empty string, so it falls through to the
                    // price and pay_id check below and ends in the retry toast.
                    val str = this ?: ""
                    val errorMsg = str.optString("localized_message")
                    // A non-empty localized_message from the server takes priority and is shown as
                    // it is.
                    if (errorMsg.isNotEmpty()) {
                        toast(errorMsg)
                        return
                    }

                    val eurPrice = str.optInt("eur_price")
                    val rmbPrice = str.optInt("rmb_price")
                    val payId = str.optString("pay_id")
                    // A booking counts as valid only when it has a pay_id and both prices are
                    // positive.
                    if (payId.isEmpty() || eurPrice <= 0 || rmbPrice <= 0) {
                        toast("预约失败，请重试")
                        return
                    }
                    // Inside run, this refers to the response string, so the activity is named
                    // explicitly as the context. All form values are forwarded unchanged to the
                    // payment screen.
                    ReservationPayActivity.start(this@ReservationActivity, eurPrice, rmbPrice,
                            payId, time, startTime, endTime, packageCount, streetNr, street, city, postal_code, phone, floor)


                }
            }
        })


    }


    //预约周末
    var isWeekend = false

}
