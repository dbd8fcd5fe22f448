/*
 * Scans a barcode, or takes one typed in, and looks up the matching goods on the server, then
 * hands the result to GoodsDescActivity and closes itself. A code from the scanner through
 * handleResult and a code typed into the input dialog from onRightViewClick both reach
 * searchGoods. searchGoods shows a modal loading dialog while the request runs and dismisses it in
 * both callbacks. A found item opens the detail screen with it. A miss asks whether to enter the
 * goods by hand or to scan again, and a network failure goes back to scanning. The for_result
 * flag, read from the launch intent, is passed on to every GoodsDescActivity launch.
 */
package com.evdara

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.text.InputType
import android.text.TextUtils
import android.view.View
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.Theme
import com.evdara.api.GoodsApi
import com.evdara.base.optString
import com.evdara.base.startActivity
import com.evdara.base.toast
import io.github.xudaojie.qrcodelib.CaptureActivity
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 扫一扫 查询商品信息
 */
class GoodsScanActivity : CaptureActivity() {

    /**
     * Loading dialog, built lazily by showLoadingDialog and reused on later searches; null until
     * the first search or after a failed dismiss.
     */
    var dialog: Dialog? = null

    /**
     * Read once in onCreate from the launching intent and forwarded unchanged to
     * GoodsDescActivity.
     */
    var for_result = false

    /**
     * Opens an input dialog for typing a barcode; its negative button skips the lookup entirely
     * and opens an empty detail screen.
     */
    override fun onRightViewClick(view: View?) {
        super.onRightViewClick(view)
        MaterialDialog.Builder(this@GoodsScanActivity)
                .theme(Theme.LIGHT)
                .title("请输入商品条形码")
                .positiveText("确定")
                .negativeText("物品没有条形码")
                .inputType(InputType.TYPE_CLASS_TEXT)
                .contentColor(ContextCompat.getColor(this@GoodsScanActivity, R.color.text_black))
                .positiveColor(ContextCompat.getColor(this@GoodsScanActivity, R.color.text_black))
                .negativeColor(ContextCompat.getColor(this@GoodsScanActivity, R.color.text_black))
                .input("", "", object : MaterialDialog.InputCallback {
                    override fun onInput(dialog: MaterialDialog, input: CharSequence?) {
                        // Blank input closes the dialog without searching.
                        if (!TextUtils.isEmpty(input)) {
                            searchGoods(input.toString())
                        }
                    }
                })
                .onNegative(object : MaterialDialog.SingleButtonCallback {
                    override fun onClick(dialog: MaterialDialog, which: DialogAction) {
                        // Finishing here takes this screen off the back stack, so going back from
                        // the detail screen does not return to the scanner.
                        startActivity(this@GoodsScanActivity, GoodsDescActivity::class.java)
                        finish()
                    }
                })
                .show()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        for_result = intent.getBooleanExtra("for_result", false)
    }

    /**
     * An empty scan result restarts the camera preview instead of sending an empty barcode to the
     * server.
     */
    override fun handleResult(resultString: String) {
        if (resultString.length == 0) {
            restartPreview()
        } else {
            searchGoods(resultString)
        }
    }

    /**
     * resultString is kept by the no-match dialog's positive button so the detail screen can start
     * with the barcode already filled in.
     */
    private fun searchGoods(resultString: String) {
        println("search goods | $resultString")
        showLoadingDialog()
        GoodsApi.instance.searchGoodsByBarCode(resultString)
                .enqueue(object : Callback<ResponseBody> {
                    override fun onResponse(call: Call<ResponseBody>?, response: Response<ResponseBody>?) {
                        dismissLoadingDialog()
                        // A missing response or body becomes an empty string, which then takes the
                        // no-match branch below.
                        val res = response?.body()?.string() ?: ""
                        val item = res.optString("item")
                        println("search item $item")
                        // Empty text and the literal text null both count as no match.
                        if (item.length != 0 && !TextUtils.equals(item, "null")) {
                            GoodsDescActivity.startWithItem(this@GoodsScanActivity, item, for_result)
                            finish()
                        } else {
                            MaterialDialog.Builder(this@GoodsScanActivity)
                                    .theme(Theme.LIGHT)
                                    .title("没有对应条码的商品信息")
                                    .positiveText("手动输入商品信息")
                                    .negativeText("重新扫码")
                                    .cancelable(false)
                                    .contentColor(ContextCompat.getColor(this@GoodsScanActivity, R.color.text_black))
                                    .positiveColor(ContextCompat.getColor(this@GoodsScanActivity, R.color.text_black))
                                    .negativeColor(ContextCompat.getColor(this@GoodsScanActivity, R.color.text_black))
                                    .onPositive(object : MaterialDialog.SingleButtonCallback {
                                        override fun onClick(dialog: MaterialDialog, which: DialogAction) {
                                            GoodsDescActivity.startWithBarcode(this@GoodsScanActivity, resultString, for_result)
                                            finish()
                                        }
                                    })
                                    .onNegative(object : MaterialDialog.SingleButtonCallback {
                                        override fun onClick(dialog: MaterialDialog, which: DialogAction) {
                                            // Scanning continues in this same activity, and the
                                            // next result goes through handleResult again.
                                            restartPreview()
                                        }
                                    })
                                    .show()
                        }
                    }

                    // The toast and restartPreview mean a network error never leaves the scanner
                    // stuck on a frozen frame.
                    override fun onFailure(call: Call<ResponseBody>?, t: Throwable?) {
                        dismissLoadingDialog()
                        toast("查询商品失败")
                        restartPreview()
                    }
                })
    }


    /**
     * Uses a transparent, non-cancelable window, so the user cannot dismiss it while a request is
     * pending.
     */
    fun showLoadingDialog() {
        if (dialog == null) {
            dialog = Dialog(this, R.style.progress_dialog)
            dialog?.setContentView(R.layout.component_dialog)
            dialog?.setCancelable(false)
            dialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
        }
        dialog?.show()
    }

    /**
     * If dismiss throws, the field is cleared so the next showLoadingDialog builds a fresh dialog
     * instead of reusing the broken one.
     */
    fun dismissLoadingDialog() {
        try {
            dialog?.dismiss()
        } catch (e: Exception) {
            dialog = null
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // Closes a dialog still showing when the activity is destroyed mid-request.
        dismissLoadingDialog()
    }


    companion object {

        /**
         * Sets the for_result extra to true, but still starts the activity with plain
         * startActivity.
         */
        fun startForResult(context: Context) {
            val intent = Intent(context, GoodsScanActivity::class.java)
            intent.putExtra("for_result", true)
            context.startActivity(intent)
        }

        /**
         * Leaves the extra unset, so onCreate falls back to false.
         */
        fun start(context: Context) {
            val intent = Intent(context, GoodsScanActivity::class.java)
            context.startActivity(intent)
        }
    }
}
