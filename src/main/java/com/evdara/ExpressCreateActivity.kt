/*
 * Creates a shipment batch from a typed name, or from today's date when the name is empty, and
 * closes the screen once the server reports success.
 */
package com.evdara

import android.os.Bundle
import android.text.TextUtils
import com.evdara.api.ExpressApi
import com.evdara.base.CommonActivity
import com.evdara.base.isStatusSuccess
import com.evdara.base.toast
import kotlinx.android.synthetic.main.activity_express_create.*
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.Calendar

class ExpressCreateActivity : CommonActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_express_create)
        id_express_create_tv.setOnClickListener {
            var name = id_express_name_et.text.toString()
            if (TextUtils.isEmpty(name)) {
                // Calendar.MONTH counts from 0, hence the +1. Month and day are zero-padded, so
                // month 3 and day 5 give "-03-05", followed by "日发货".
                val calendar = Calendar.getInstance()
                val year = calendar.get(Calendar.YEAR)
                val month = calendar.get(Calendar.MONTH) + 1
                val day = calendar.get(Calendar.DAY_OF_MONTH)
                name = year.toString() + "-"
                if (month < 10) name += "0"
                name += "$month-"
                if (day < 10) name += "0"
                name += day.toString()
                name += "日发货"
            }

            // The dialog is dismissed in both callbacks, whether the request fails or gets a
            // reply.
            showLoadingDialog()
            ExpressApi.instance
                .createExpress(name).enqueue(object : Callback<ResponseBody> {
                    override fun onFailure(call: Call<ResponseBody>?, t: Throwable?) {
                        dismissLoadingDialog()
                        toast("创建失败")
                    }

                    override fun onResponse(
                        call: Call<ResponseBody>?,
                        response: Response<ResponseBody>?
                    ) {
                        dismissLoadingDialog()
                        // An empty or missing body becomes "", which isStatusSuccess is then given
                        // to judge. A failure keeps the screen open for another attempt.
                        val responseStr = response?.body()?.string() ?: ""
                        if (isStatusSuccess(responseStr)) {
                            finish()
                        }else{
                            toast("创建失败")
                        }
                    }
                })
        }

    }


}
