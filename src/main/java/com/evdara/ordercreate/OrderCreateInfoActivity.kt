/*
 * Collects a parcel's weight, dimensions or volume and an insurance amount for an order being
 * created, and asks the server for a price estimate after each change. Text watchers on the input
 * fields update the activity's numeric fields; dimension edits recompute the volume through
 * calcVolume. Every change ends in estimationOrder, which combines those fields with the receiver
 * and items held by OrderCreateManager.instance into a JSON body and posts it through OrderApi.
 * The reply's "order" text is kept in `order` and on the manager, and updateOrderInfo shows its
 * weight and fees in the chosen currency. save copies the fields into the manager, and a draft is
 * read back in onCreate before the watchers are attached.
 */
package com.evdara.ordercreate

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.Editable
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import cn.refactor.library.SmoothCheckBox
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.Theme
import com.gyf.barlibrary.ImmersionBar
import com.evdara.R
import com.evdara.StaticActivity
import com.evdara.api.OrderApi
import com.evdara.api.VoltooApi
import com.evdara.base.OrderCreateManager
import com.evdara.base.TextWatcherWarp
import com.evdara.base.optDouble
import com.evdara.base.optInt
import com.evdara.base.optString
import com.evdara.base.toDividedBy100
import com.evdara.base.toTheString
import com.evdara.base.toast
import com.evdara.event.CreateOrderEvent
import com.evdara.event.SaveOrderDraftEvent
import com.evdara.weight.CurrencyBar
import com.evdara.weight.NavBar
import java.math.BigDecimal
import java.util.HashMap
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.ResponseBody
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class OrderCreateInfoActivity : AppCompatActivity(), CurrencyBar.CurrencyBarListener {

    /**
     * Entered weight; 0 means nothing has been entered, which the Next button rejects.
     */
    var weight: Double = 0.0
    var width: Double = 0.0
    var length: Double = 0.0
    var height: Double = 0.0
    /**
     * Either typed by the user or computed by calcVolume; the checks around it cap values whose
     * whole part exceeds 85.
     */
    var volume: Double = 0.0
    /**
     * Whole amount as typed; multiplied by 100 when sent or saved and divided by 100 on restore. 0
     * or less means the manager's default is sent.
     */
    var insurance_fee: Int = 0

    /**
     * Read from the intent in onCreate; LUXURY hides the volume inputs and skips volume
     * calculation.
     */
    var mOrderCreateType: OrderCreateType = OrderCreateType.NORMAL
    /**
     * Either "eur" or "rmb", set by the CurrencyBar callbacks; it only decides which reply fields
     * updateOrderInfo shows.
     */
    var currency = "eur"
    /**
     * JSON text of the latest estimate reply, handed to the next screen; empty until a reply
     * arrives.
     */
    var order: String = ""
    /**
     * Latest estimate request; onResponse compares against it to drop replies from older requests.
     */
    private var estimateCall: Call<ResponseBody>? = null

    /**
     * Returns "" and leaves volume unchanged when any dimension is within 0.000001 of zero;
     * otherwise stores the result in volume and returns it as plain text with nine decimals.
     */
    fun calcVolume(): String {
        var text = ""
        if (fequal(length, 0.0)) return text
        if (fequal(width, 0.0)) return text
        if (fequal(height, 0.0))  return text

        try{
            // Example: 60 × 50 × 40 = 120000, / 6000 = 20.0, returned as "20.000000000".
            volume = (length * width * height) / 6000
            // Compares the truncated value, so 85.7 is kept while 90 becomes 85.0.
            if(volume.toLong() > 85){
                volume = 85.0
                toast("重量不能超过85kg")
            }
            // Rounds half up to nine places; toPlainString keeps the text free of exponent
            // notation.
            text = BigDecimal(volume).setScale(9, BigDecimal.ROUND_HALF_UP).toPlainString()
            text = text.replace(",", "")
        }catch (e: Exception){
            e.printStackTrace()
            text = ""
        }
        return text
    }



    /**
     * Differences strictly inside ±0.000001 count as equal; used here for the "zero means empty"
     * checks.
     */
    fun fequal(a: Double, b: Double): Boolean {
        if (a - b > -0.000001
                && a - b < 0.000001) {
            //相等
            return true
        } else {
            return false
        }
    }

    /**
     * Reads the insurance checkbox at call time; toggling the checkbox itself only changes
     * visibility and does not request an estimate.
     */
    private fun estimationOrder() {
        estimationOrder(findViewById<SmoothCheckBox>(R.id.id_oc_insurance).isChecked, insurance_fee, currency)
    }

    fun estimationOrder(insurance: Boolean, insurance_fee: Int, currency: String) {
        // Local copy, so the luxury minimum below never changes the stored weight.
        var weight = this.weight

        findViewById<TextView>(R.id.id_oc_charged_weight)
                .text =  "正在计算..."
        findViewById<TextView>(R.id.id_oc_express_fee)
                .text =  "正在计算..."
        findViewById<TextView>(R.id.id_oc_insurance_fee)
                .text =  "正在估算价格..."

        when(mOrderCreateType){
            OrderCreateType.LUXURY -> {
                println("OrderCreateType.LUXURY weight $weight tolong ${weight.toLong()}" +
                        "  0.5 tolong ${(0.5).toLong()}"
                )
                // Luxury orders are charged at least 0.5; only the estimate is raised, the entered
                // weight stays as it is.
                if(weight < 0.5){
                    weight = 0.5
                }
            }
            OrderCreateType.NORMAL -> {}
        }
        val args: MutableMap<String, Any> = HashMap<String, Any>()

        // Also caps a typed volume before it is compared with the weight.
        if (volume.toLong() > 85) {
            volume = 85.0
        }
        // Sends the larger of weight and volume, with volume on a tie. Example: weight 3, volume
        // 20 sends 20; a luxury weight of 0.3 with volume 0 sends 0.5.
        if (weight > volume) {
            args.put("weight", weight)
            println("weight.toLong() > volume.toLong() $weight  $volume ${weight.toLong()}  ${volume.toLong()}")
        } else {
            args.put("weight", volume)
            println("weight.toLong() <= volume.toLong() $weight  $volume ${weight.toLong()}  ${volume.toLong()}")
        }
        args.put("insurance", insurance)
        // With no amount entered, luxury and normal orders take different defaults from the
        // manager, sent as returned. An entered 150 is sent as 15000.
        if (insurance_fee <= 0) {
            when(mOrderCreateType){
                OrderCreateType.LUXURY -> {
                    println("insurance_fee ${OrderCreateManager.instance.getInsuranceFeeForLuxury()}")
                    args.put("insurance_fee", OrderCreateManager.instance.getInsuranceFeeForLuxury())
                }
                else -> {
                    println("insurance_fee ${OrderCreateManager.instance.getDefaultInsuranceFee()}")
                    args.put("insurance_fee", OrderCreateManager.instance.getDefaultInsuranceFee())
                }
            }
        } else {
            println("insurance_fee ${insurance_fee * 100}")
            args.put("insurance_fee", insurance_fee * 100)
        }
        args.put("receiver_id", OrderCreateManager.instance.receiverId())

        // The request always names "rmb"; the displayed currency is chosen locally from the
        // reply's fields.
        args.put("currency", "rmb")

        // NORMAL sends items with an empty e_express_items; LUXURY sends the reverse plus a fixed
        // channel.
        when(mOrderCreateType){
            OrderCreateType.NORMAL -> {
                args.put("items", OrderCreateManager.instance.items())
                args.put("e_express_items", "")
            }
            OrderCreateType.LUXURY -> {
                args.put("items", "")
                args.put("e_express_items", OrderCreateManager.instance.eitems())
                args.put("channel", "hongkong")
            }
        }

        val requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                JSONObject(args).toString())
        println("estimationOrder args")
        println(JSONObject(args).toString())
        // The call is stored before enqueue so onResponse can recognise it. A failure shows a
        // toast whichever request it belongs to.
        OrderApi.instance.estimationOrder(requestBody).also { estimateCall = it }.enqueue(object : Callback<ResponseBody> {
            override fun onFailure(call: Call<ResponseBody>?, t: Throwable?) {
                toast("失败")
            }
            override fun onResponse(call: Call<ResponseBody>?,
                                    response: Response<ResponseBody>?) {
                // Only the latest request's answer counts; an older one arriving later is dropped.
                if (call != estimateCall) return
                // An error status is read from its error body; a missing body is treated as an
                // empty string, so the optString lookups below get empty text.
                var data: String = response?.body()?.string() ?: response?.errorBody()?.string() ?: ""
                // A non-empty localized_message is shown as the error and leaves `order`
                // unchanged.
                val localized_message = data.optString("localized_message")
                if (localized_message.length > 0) {
                    toast(localized_message)
                } else {
                    // Replaced even when empty, but only a non-empty value is pushed to the
                    // manager.
                    order = data.optString("order")
                    if(order.length > 0){

                        OrderCreateManager.instance.orderInfo = order
                    }

                    updateOrderInfo()
                }

            }
        })
    }

    /**
     * Fills the three result views from `order`. A missing or non-numeric weight gives NaN and
     * shows the "pending" text; fees are integer fields formatted through toDividedBy100.
     */
    private fun updateOrderInfo() {
        val weight = order.optDouble("weight")
        if(weight.isNaN()){
            findViewById<TextView>(R.id.id_oc_charged_weight)
                    .text = "待计算"
        }else{
            findViewById<TextView>(R.id.id_oc_charged_weight)
                    .text = "%s kg".format(weight.toTheString())
        }
        // "rmb" reads the _rmb keys; any other currency reads the _eur keys.
        if (TextUtils.equals(currency, "rmb")) {
            val insurance_fee = order.optInt("insurance_rmb")
            findViewById<TextView>(R.id.id_oc_insurance_fee)
                    .text = "￥%s".format(insurance_fee.toDividedBy100())


            val express_fee = order.optInt("express_lower_rmb")
            findViewById<TextView>(R.id.id_oc_express_fee)
                    .text = "￥ %s".format(express_fee.toDividedBy100())

        } else {

            val insurance_fee = order.optInt("insurance_eur")
            findViewById<TextView>(R.id.id_oc_insurance_fee)
                    .text = "€%s".format(insurance_fee.toDividedBy100())

            val express_fee = order.optInt("express_lower_eur")
            findViewById<TextView>(R.id.id_oc_express_fee)
                    .text = "€ %s".format(express_fee.toDividedBy100())

        }
    }

    /**
     * Wires the Next button, the insurance checkbox and the two info links. Next checks, in this
     * order, that a weight is entered and, for NORMAL only, that the volume field has text. It
     * then goes on only when the insurance text is not an integer above 20000. Before starting the
     * description screen it saves, and it passes whatever `order` currently holds.
     */
    private fun init() {
        findViewById<CurrencyBar>(R.id.id_currency_bar).listener = this
        findViewById<TextView>(R.id.id_oc_next).setOnClickListener {
            if (fequal(weight, 0.0)) {
                toast("请输入包裹重量")
            } else if (mOrderCreateType == OrderCreateType.NORMAL
                    && findViewById<EditText>(R.id.id_oc_volume).text.length == 0) {
                toast("请输入输入长宽高或体积重量")
            } else {
                val insurance_fee = findViewById<TextView>(R.id.id_oc_for_insurance)
                        .text.toString().toIntOrNull()
                if (insurance_fee != null
                        && insurance_fee > 20000) {

                } else {
                    save()
                    var channel = OrderCreateManager.instance.orderChannel()
                    OrderCreateDescActivity.start(this@OrderCreateInfoActivity,
                        order, channel, mOrderCreateType
                    )
                }
            }
        }
        // Checked before the listener is set, so this initial state does not run the visibility
        // change.
        findViewById<SmoothCheckBox>(R.id.id_oc_insurance).setChecked(true)
        findViewById<SmoothCheckBox>(R.id.id_oc_insurance).setOnCheckedChangeListener(object : SmoothCheckBox.OnCheckedChangeListener {
            override fun onCheckedChanged(checkBox: SmoothCheckBox?,
                                          isChecked: Boolean) {
                if (isChecked) {
                    findViewById<RelativeLayout>(R.id.id_oc_insurance_layout1).setVisibility(View.VISIBLE)
                    findViewById<RelativeLayout>(R.id.id_oc_insurance_layout2).setVisibility(View.VISIBLE)

                } else {

                    findViewById<RelativeLayout>(R.id.id_oc_insurance_layout1).setVisibility(View.GONE)
                    findViewById<RelativeLayout>(R.id.id_oc_insurance_layout2).setVisibility(View.GONE)

                }
            }

        })
        findViewById<TextView>(R.id.id_oc_express_explain).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                MaterialDialog.Builder(this@OrderCreateInfoActivity)
                        .theme(Theme.LIGHT)
                        .title("快递费说明")
                        .content("这里显示的是欧中门到门全程的物流费用，但不包括关税和保险费。" +
                                "物流费资费表见公告栏。")
                        .positiveText("好的")
                        .show()
            }
        })
        // Opens a static page built from the API host.
        findViewById<LinearLayout>(R.id.id_oc_express_info_layout).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                StaticActivity.start(this@OrderCreateInfoActivity,
                        VoltooApi.instance.host + "/static/insurance.html")
            }
        })

    }

    /**
     * Copies the screen's fields into the shared manager without persisting them; the draft button
     * calls the manager's save afterwards. The fee is stored ×100, matching the estimate request.
     */
    private fun save() {
        println("save ==== here insurance_fee ${insurance_fee} weight $weight")
        OrderCreateManager.instance.weight = weight
        OrderCreateManager.instance.insurance = findViewById<SmoothCheckBox>(R.id.id_oc_insurance).isChecked
        OrderCreateManager.instance.insurance_fee = insurance_fee * 100
        OrderCreateManager.instance.currency = currency
        OrderCreateManager.instance.length = length
        OrderCreateManager.instance.width = width
        OrderCreateManager.instance.height = height
        OrderCreateManager.instance.volume = volume

    }

    /**
     * The order-type extra must be present, as start always puts it, because the cast fails on a
     * missing value.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_create_info)
        EventBus.getDefault().register(this)
        mOrderCreateType = intent.getSerializableExtra(OrderCreateCommon.ARG_ORDER_CREATE_TYPE) as OrderCreateType
        when(mOrderCreateType){
            OrderCreateType.LUXURY ->{
                findViewById<TextView>(R.id.id_oc_volume_text1).visibility = View.GONE
                findViewById<TextView>(R.id.id_oc_volume_text2).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.id_oc_volume_layout1).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.id_oc_volume_layout2).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.id_oc_volume_layout3).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.id_oc_volume_layout4).visibility = View.GONE
                findViewById<View>(R.id.id_oc_volume_line1).visibility = View.GONE
                findViewById<View>(R.id.id_oc_volume_line2).visibility = View.GONE
                findViewById<EditText>(R.id.id_oc_for_insurance).hint = "不填则五倍运费"

            }
            OrderCreateType.NORMAL -> {}
        }


        ImmersionBar.with(this)
                .statusBarAlpha(0.9f).init()
        initNav()
        init()

        // A non-empty manager id marks a draft to restore; fields equal to zero stay blank.
        if(OrderCreateManager.instance.id.length > 0){
            length = OrderCreateManager.instance.length
            width = OrderCreateManager.instance.width
            height = OrderCreateManager.instance.height
            volume = OrderCreateManager.instance.volume
            weight = OrderCreateManager.instance.weight
            // Integer division drops any remainder: 15050 becomes 150.
            insurance_fee = OrderCreateManager.instance.insurance_fee / 100
            currency = OrderCreateManager.instance.currency
            if(!fequal(weight, 0.0)){
                findViewById<EditText>(R.id.id_oc_weight).setText(weight.toString())
            }
            if(!fequal(length, 0.0)){
                findViewById<EditText>(R.id.id_oc_length).setText(length.toString())
            }
            if(!fequal(width, 0.0)){
                findViewById<EditText>(R.id.id_oc_width).setText(width.toString())
            }
            if(!fequal(height, 0.0)){
                findViewById<EditText>(R.id.id_oc_height).setText(height.toString())
            }
            if(!fequal(volume, 0.0)){
                findViewById<EditText>(R.id.id_oc_volume).setText(volume.toString())
            }
            if(insurance_fee != 0){
                findViewById<EditText>(R.id.id_oc_for_insurance).setText(insurance_fee.toString())
            }
            // The watchers of the restored fields may already have estimated; this call requests an
            // estimate for every draft, keeping the restored volume.
            estimationOrder()
        }



        // Watchers are attached only after the draft values are written, so restoring does not
        // fire them.
        findViewById<EditText>(R.id.id_oc_weight)
                .addTextChangedListener(object : TextWatcherWarp() {
                    override fun afterTextChanged(s: Editable?) {
                        // Text that does not parse, such as an empty field, is ignored and the
                        // last weight is kept.
                        val rst: Double? = s.toString().toDoubleOrNull()
                        if (rst != null) {
                            weight = rst
                            println("id_oc_weight $s | ${weight}")
                            if(weight.toLong() > 85){
                                weight = 85.0
                                // Writing "85.0" runs this watcher again, so two estimates are
                                // sent; the first reply is then dropped by the estimateCall check.
                                findViewById<EditText>(R.id.id_oc_weight)
                                        .setText(weight.toString())
                                toast("重量不能超过85kg")
                            }
                            estimationOrder()
                        }
                    }
                })
        findViewById<EditText>(R.id.id_oc_for_insurance)
                .addTextChangedListener(object : TextWatcherWarp() {
                    override fun afterTextChanged(s: Editable?) {
                        // Parsed as a float and truncated, so 12.7 becomes 12. Empty text is 0, the
                        // default insurance.
                        val rst: Float? = s.toString().ifEmpty { "0" }.toFloatOrNull()
                        if (rst != null) {
                            insurance_fee = rst.toInt()
                            println("id_oc_for_insurance $s | ${insurance_fee}")

                            estimationOrder()
                        }
                    }
                })
        findViewById<EditText>(R.id.id_oc_length).addTextChangedListener(object : TextWatcherWarp() {
            // A dimension change rewrites the volume field, which fires the volume watcher's
            // estimate, and then updateVolume estimates again.
            override fun afterTextChanged(s: Editable) {
                val rst: Double? = s.toString().toDoubleOrNull()
                if (rst != null) {
                    length = rst
                    println("id_oc_length $s | ${length}")
                    updateVolume()
                }

            }
        })
        findViewById<EditText>(R.id.id_oc_width).addTextChangedListener(object : TextWatcherWarp() {
            override fun afterTextChanged(s: Editable?) {
                val rst: Double? = s.toString().toDoubleOrNull()
                if (rst != null) {
                    width = rst
                    println("id_oc_width $s | ${width}")
                    updateVolume()
                }
            }
        })
        findViewById<EditText>(R.id.id_oc_height).addTextChangedListener(object : TextWatcherWarp() {
            override fun afterTextChanged(s: Editable?) {
                val rst: Double? = s.toString().toDoubleOrNull()
                if (rst != null) {
                    height = rst
                    println("id_oc_height $s | ${height}")

                    updateVolume()
                }
            }
        })
        // When calcVolume returned "", this text does not parse, so volume keeps its previous
        // value.
        findViewById<EditText>(R.id.id_oc_volume).addTextChangedListener(object : TextWatcherWarp() {
            override fun afterTextChanged(s: Editable?) {
                val rst: Double? = s.toString().toDoubleOrNull()
                if (rst != null) {

                    volume = rst
                    println("id_oc_volume $s | ${volume}")
                    if(volume.toLong() > 85){
                        volume = 85.0
                        toast("重量不能超过85kg")
                        findViewById<EditText>(R.id.id_oc_volume)
                                .setText(volume.toString())
                    }
                    estimationOrder()


                }
            }
        })


    }

    /**
     * Skipped for LUXURY, where the volume inputs are hidden and only the weight is used.
     */
    private fun updateVolume() {
        if(mOrderCreateType  != OrderCreateType.LUXURY){
            findViewById<EditText>(R.id.id_oc_volume).setText(calcVolume())
            estimationOrder()
        }
    }


    /**
     * Back closes without saving. The right button copies the fields into the manager and then
     * saves the draft through it.
     */
    private fun initNav() {
        findViewById<NavBar>(R.id.nav_bar).setTitle("重量与保险")
        findViewById<NavBar>(R.id.nav_bar).setLeftOnClickListener {
            finish()
        }
        findViewById<NavBar>(R.id.nav_bar).setRightText("保存草稿")
        findViewById<NavBar>(R.id.nav_bar).setRightOnClickListener {
            save()
            OrderCreateManager.instance.save()
        }
    }


    /**
     * Currency changes send a new estimate request, so the views are redrawn from the new reply.
     */
    override fun onEurClick() {
        currency = "eur"
        estimationOrder()

    }

    override fun onRmbClick() {
        currency = "rmb"
        estimationOrder()
    }

    /**
     * Both events close this screen on the main thread, after a draft is saved or an order is
     * created.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: SaveOrderDraftEvent) {
        finish()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: CreateOrderEvent) {
        finish()
    }


    /**
     * Pairs with the registration in onCreate, so a destroyed activity receives no more events.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    companion object{
        /**
         * Puts the order type as a serializable extra, which onCreate casts back; NORMAL is used
         * when no type is given.
         */
        fun start(context: Context,
                  type: OrderCreateType = OrderCreateType.NORMAL
        ) {
            val intent = Intent(context, OrderCreateInfoActivity::class.java)
            intent.putExtra(OrderCreateCommon.ARG_ORDER_CREATE_TYPE, type)
            context.startActivity(intent)
        }
    }

}
