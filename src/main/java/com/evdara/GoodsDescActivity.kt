/*
 * Shows one goods record in a form and submits it to the server through GoodsApi. onCreate fills
 * the form from an optional item JSON, locking its fields, or from a barcode extra. The right nav
 * button runs the form-level createGoods, which validates the input, scales the price by 100 to an
 * integer and calls the internal createGoods. That call sends the stored goods timestamp with
 * either the plain request or the id-carrying one, and createGoodsCallback handles the reply. Code
 * 302 routes through loadTimestampAndCreateGoods to store a fresh timestamp and resend; success
 * saves the returned timestamp, posts a GoodsEvent and closes the screen.
 */
package com.evdara

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.content.ContextCompat
import android.text.InputType
import android.text.TextUtils
import android.widget.EditText
import com.gyf.barlibrary.ImmersionBar
import com.evdara.api.GoodsApi
import com.evdara.base.CommonActivity
import com.evdara.base.emptyCheck
import com.evdara.base.optDouble
import com.evdara.base.optInt
import com.evdara.base.optString
import com.evdara.base.toDividedBy100
import com.evdara.base.toTheString
import com.evdara.base.toast
import com.evdara.base.VoltooHelper
import com.evdara.event.GoodsEvent
import kotlinx.android.synthetic.main.activity_goods_desc.*
import okhttp3.ResponseBody
import org.greenrobot.eventbus.EventBus
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 商品描述展示和录入
 */
class GoodsDescActivity : CommonActivity() {

    /**
     * Copied from the "for_result" intent extra in onCreate and defaults to false; both companion
     * starters set it.
     */
    var for_result: Boolean = false    // 返回值
    /**
     * Raw JSON of an existing goods record, or empty when the intent carried none; its "id" later
     * decides which API overload createGoods uses.
     */
    var item: String = ""     // 商品JSON

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_goods_desc)
        // Read before anything else so the field is set no matter which extras follow.
        for_result = intent.getBooleanExtra("for_result", false)
        ImmersionBar.with(this).statusBarAlpha(0.2f).init()
        //初始化标题栏
        nav_bar.setBaseBackgroundColor(Color.WHITE)
        nav_bar.setTitle("商品明细录入")
        nav_bar.setTitleColor(ContextCompat.getColor(this, R.color.text_black))
        nav_bar.setLeftOnClickListener { finish() }
        nav_bar.setLeftTextColor(ContextCompat.getColor(this, R.color.colorMain))
        nav_bar.setLeftIcon(ContextCompat.getDrawable(this, R.drawable.arrow_left_main))
        nav_bar.setRightText("完成")
        // Tapping the right button runs the no-argument createGoods, which validates the form
        // before any request is sent.
        nav_bar.setRightOnClickListener { createGoods() }
        nav_bar.setRightTextColor(ContextCompat.getColor(this, R.color.colorMain))
        //赋值
        val barcode = intent.getStringExtra("barcode") ?: "无"
        id_goods_barcode.text = barcode
        item = intent.getStringExtra("item") ?: ""
        // Runs after the barcode is set, so a non-empty item overwrites the barcode shown from the
        // extra.
        initGoods(item)
    }

    /**
     * Reads every form field, rejects empty or non-numeric input with a toast, and passes the
     * parsed values to the internal createGoods overload.
     */
    private fun createGoods() {
        //条码
        var barcode = id_goods_barcode.text.toString()
        // The placeholder shown when no barcode was passed is never sent; the request carries "1"
        // instead.
        if (TextUtils.equals(barcode, "无")) {
            barcode = "1"
        }
        //商品名称
        val item_name = id_goods_item_name.text.toString()
        //品牌
        val brand = id_goods_brand.text.toString()
        //单位
            val unit = id_goods_unit.text.toString()
        //规格
        val standard = id_goods_standard.text.toString()
        //单价
        val price = id_goods_price.text.toString()
        //净重
        val weight = id_goods_weight.text.toString()
        //全部合法才行
        if (emptyCheck(item_name, brand, unit, standard, price, weight)) {
            // Any blank field stops here before parsing, so no request or loading dialog starts.
            toast("商品信息不能留空")
            return
        }
        // Non-numeric weight such as "1,5" gives null and ends the method with a toast.
        val dWeight = weight.toDoubleOrNull() ?: run {
            toast("净重信息不合法")
            return
        }
        val dPrice = price.toDoubleOrNull() ?: run {
            toast("单价不合法")
            return
        }
        // The price goes out as an integer in hundredths: "12.34" becomes 1234, and "12.345"
        // becomes 1234.5, whose fraction toInt drops, giving 1234.
        val iPrice = dPrice.toBigDecimal().movePointRight(2).toInt()
        //已有商品的id
        var id = item.optString("id")
        println("barcode $barcode")
        createGoods(id,
                    barcode,
                    dWeight,
                    item_name,
                    brand,
                    standard,
                    iPrice,
                    unit)
    }

    // 请求timestamp
    private fun loadTimestampAndCreateGoods(id: String,
                                            barcode: String,
                                            weight: Double,
                                            item_name: String,
                                            brand: String,
                                            standard: String,
                                            price: Int,
                                            unit: String) {
        // Used here only to obtain a current timestamp from the reply body; the goods data in it
        // is ignored.
        GoodsApi.instance.loadGoods(0).enqueue(object: Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>?, response: Response<ResponseBody>?) {
                val result = response?.body()?.string() ?: ""
                // A reply that is empty or has no timestamp gives 0, handled on the next line.
                val timestamp = result.optInt("timestamp")
                // Without a fresh timestamp the resend would only get 302 again.
                if (timestamp == 0) {
                    toast("添加失败")
                    return
                }
                // Stored first because the resent createGoods reads the timestamp from
                // VoltooHelper, not from its parameters.
                VoltooHelper.getInstance().saveGoodsTimestamp(timestamp)
                // The resend runs on the main looper because it shows the loading dialog and later
                // touches views.
                Handler(Looper.getMainLooper()).post {
                    createGoods(id,
                                barcode,
                                weight,
                                item_name,
                                brand,
                                standard,
                                price,
                                unit)
                }

            }

            // Network failure ends the flow with a toast; nothing is resent.
            override fun onFailure(call: Call<ResponseBody>?, t: Throwable?) {
                //失败提示
                toast("添加失败")
            }
        })
    }

    // 新建商品ITEM
    // timestamp有了，之后商品创建
    internal fun createGoods(id: String,
                                     barcode: String,
                                     weight: Double,
                                     item_name: String,
                                     brand: String,
                                     standard: String,
                                     price: Int,
                                     unit: String) {
        // Holds the value saved by the last successful reply or by loadTimestampAndCreateGoods.
        val timestamp = VoltooHelper.getInstance().loadGoodsTimestamp()

        //loading
        showLoadingDialog()
        // An empty id sends the request without an id; any other id uses the overload that carries
        // it. Both callbacks get the same id so a retry keeps the same branch.
        if (TextUtils.isEmpty(id)) {
            GoodsApi.instance.createGoods(barcode,
                                             weight,
                                             item_name,
                                             brand,
                                             standard,
                                             price,
                                             unit,
                                             timestamp).enqueue(createGoodsCallback("",
                                                                                   barcode,
                                                                                   weight,
                                                                                   item_name,
                                                                                   brand,
                                                                                   standard,
                                                                                   price,
                                                                                   unit))
        } else {
            GoodsApi.instance.createGoods(id,
                                             barcode,
                                             weight,
                                             item_name,
                                             brand,
                                             standard,
                                             price,
                                             unit,
                                             timestamp).enqueue(createGoodsCallback(id,
                                                                                   barcode,
                                                                                   weight,
                                                                                   item_name,
                                                                                   brand,
                                                                                   standard,
                                                                                   price,
                                                                                   unit))
        }
    }

    // 返回的结果
    private fun createGoodsCallback(id: String,
                                    barcode: String,
                                    weight: Double,
                                    item_name: String,
                                    brand: String,
                                    standard: String,
                                    price: Int,
                                    unit: String): Callback<ResponseBody> {
        // Keeps all form values so a 302 reply can resend the same data without reading the form
        // again.
        return object: Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>?, response: Response<ResponseBody>?) {
                //loading消失
                dismissLoadingDialog()
                val result = response?.body()?.string() ?: ""
                val tip = result.optString("localized_message")
                // A non-empty localized_message is treated as an error reply, and nothing below it
                // runs.
                if (tip.length > 0) {
                    val code = result.optInt("code")
                    // 302 means the timestamp was refused: a new one is fetched and the same
                    // values are sent again, with no limit on how many times.
                    if (code == 302) {
                        //请求timestamp
                        loadTimestampAndCreateGoods(id,
                                                  barcode,
                                                  weight,
                                                  item_name,
                                                  brand,
                                                  standard,
                                                  price,
                                                  unit)
                    } else {
                        // Any other error shows the server's message and closes the screen, so the
                        // user must reopen the form to retry.
                        toast(tip)
                        //需要退出
                        finish()
                    }
                    // Stops so the error reply never reaches the timestamp save and item check
                    // below.
                    return
                }
                // Saved before the item is checked, so even a reply without an item updates the
                // stored timestamp.
                val timestamp = result.optInt("timestamp")
                //保存timestamp
                VoltooHelper.getInstance().saveGoodsTimestamp(timestamp)
                val newItem = result.optString("item")
                if (newItem.isEmpty()) {
                    //失败提示
                    toast("添加失败")
                } else {
                    // Listeners get the item JSON returned by the server, not the form values.
                    //发送商品事件
                    EventBus.getDefault().post(GoodsEvent(newItem))
                    // The screen closes only after the event is posted, so listeners get the item
                    // while this activity still exists.
                    finish()
                }
            }

            override fun onFailure(call: Call<ResponseBody>?, t: Throwable?) {
                //loading消失
                dismissLoadingDialog()
                //失败提示
                toast("添加失败")
            }
        }
    }

    /**
     * Only a non-empty item fills the form; then every editable field is locked so an existing
     * record is shown read-only.
     */
    private fun initGoods(item: String) {
        if (item.isNotEmpty()) {
            // The barcode view takes text, not setText on an EditText, and is left out of the lock
            // below.
            id_goods_barcode.text = item.optString("barcode")
            id_goods_item_name.setText(item.optString("item_name"))
            id_goods_brand.setText(item.optString("brand"))
            id_goods_unit.setText(item.optString("unit"))
            id_goods_standard.setText(item.optString("standard"))
            // A price of 0 leaves the field untouched instead of writing a value; otherwise the
            // stored hundredths are passed through toDividedBy100.
            if (item.optInt("price") != 0) {
                id_goods_price.setText(item.optInt("price").toDividedBy100())
            }
            // A NaN weight leaves the field as it was.
            if (!item.optDouble("weight").isNaN()) {
                id_goods_weight.setText(String.format("%s", item.optDouble("weight").toTheString()))
            }
            //所有选项都不能修改
            disableEdittext(id_goods_item_name,
                id_goods_brand,
                id_goods_unit,
                id_goods_standard,
                id_goods_price,
                id_goods_weight)
        }
    }

    /**
     * Turning off focus, long press and input type together stops typing, the soft keyboard and
     * the paste menu.
     */
    private fun disableEdittext(vararg ets: EditText) {
        ets.forEach {
            it.isFocusable = false
            it.isFocusableInTouchMode = false
            it.isLongClickable = false
            it.setInputType(InputType.TYPE_NULL)
        }
    }


    companion object {

        /**
         * Opens the form for a new record; the barcode is shown as given and sent unless it is
         * "无".
         */
        fun startWithBarcode(context: Context, barcode: String, for_result: Boolean = false) {
            val intent = Intent(context, GoodsDescActivity::class.java)
            intent.putExtra("barcode", barcode)
            intent.putExtra("for_result", for_result)
            context.startActivity(intent)
        }

        /**
         * An empty item starts nothing, since the screen would then have neither data nor a
         * barcode.
         */
        fun startWithItem(context: Context, item: String, for_result: Boolean = false) {
            if (item.isNotEmpty()) {
                val intent = Intent(context, GoodsDescActivity::class.java)
                intent.putExtra("item", item)
                intent.putExtra("for_result", for_result)
                context.startActivity(intent)
            }
        }
    }
}
