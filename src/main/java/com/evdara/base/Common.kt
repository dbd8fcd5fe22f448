/*
 * Top-level helpers shared across the app: list index checks, toasts and activity launches through
 * the application context, blank-field and phone checks, and parsing a JSON "status" reply. It
 * also holds error reporting to Bugly crash reporting with a matching log line, and a pre-themed
 * MaterialDialog builder.
 */
package com.evdara.base

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.Toast

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.Theme
import com.tencent.bugly.crashreport.CrashReport
import com.evdara.R
import com.evdara.WotuApplication
import com.evdara.exception.VoltooException
import com.evdara.pay.OrderException
import com.evdara.pay.PayException

import org.json.JSONObject

/**
 * True only for 0 <= pos < size. For example, size 2 accepts 0 and 1 but not 2, and an empty list
 * accepts nothing.
 */
fun List<*>.isIndexOk(pos:Int) : Boolean {
    return pos >= 0 && isNotEmpty() && pos < size
}

fun toast(msg: String, time: Int = Toast.LENGTH_SHORT) {
    // Empty messages are dropped, so no blank toast shows.
    if (msg.isEmpty())
        return
    Toast.makeText(WotuApplication.context, msg, time).show()
}

fun Activity.startForResult(cls: Class<*>, requestCode: Int) {
    val intent = Intent(this@startForResult, cls)
    startActivityForResult(intent, requestCode)
}

/**
 * The application context is not an activity, so NEW_TASK is needed to start from it; if that
 * context is null, nothing starts.
 */
fun Any.startActivity(cls: Class<*>) {
    val ctx = WotuApplication.context
    ctx?.let {
        val intent = Intent(it, cls)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        it.startActivity(intent)
    }
}

fun startActivity(context: Context, cls: Class<*>) {
    context.startActivity(Intent(context, cls))
}

/**
 * Returns true as soon as any value is null or empty; called with no values, it returns false.
 */
fun Any.emptyCheck(vararg values:String?) :Boolean {
    var isEmptyRecord = false
    for(value in values) {
        if(TextUtils.isEmpty(value)) {
            isEmptyRecord = true
            break
        }
    }
    return isEmptyRecord
}

fun Any.isStatusSuccess(str:String?) :Boolean {
    // Only a JSON object whose "status" is exactly "success" counts; a missing status, non-JSON
    // text or a parse error gives false.
    return if(TextUtils.isEmpty(str)) false
    else {
        try {
            val json = JSONObject(str)
            val status = json.optString("status")
            TextUtils.equals(status,"success")
        } catch (e:Exception) {
            e.printStackTrace()
            false
        }
    }
}

fun Any.postException(msg:String) {
    Log.e("Exception Post",msg)
    CrashReport.postCatchedException(VoltooException(msg))
}

fun Any.postOrderException(msg: String) {
    Log.e("Order Exception Post",msg)
    CrashReport.postCatchedException(OrderException(msg))
}

fun Any.postPayException(msg: String) {
    Log.e("Pay Exception Post",msg)
    CrashReport.postCatchedException(PayException(msg))
}

/**
 * Only the length and a leading plus are checked: any 11 characters pass, and so does "+" followed
 * by 13 more (length 14).
 */
fun Any.checkPhone(phone:String) : Boolean {
    return if(TextUtils.isEmpty(phone)) false
    else {
        when {
            phone.length == 11 -> true
            phone.startsWith("+") && phone.length == 14 -> true
            else -> false
        }
    }
}

fun Any.dialog(context: Context) : MaterialDialog.Builder{
    return MaterialDialog.Builder(context)
            .theme(Theme.LIGHT)
            .positiveColor(ContextCompat.getColor(context, R.color.colorMain))
            .negativeColor(ContextCompat.getColor(context, R.color.text_gray))
}

fun Any.visibilityOf(string:String) : Int {
    return if(TextUtils.isEmpty(string))
        View.GONE
    else
        View.VISIBLE
}
