/*
 * Extension helpers that format numbers to two decimals and read single fields from JSON text with
 * org.json. Every reader parses the receiver afresh on each call and turns any parse failure into
 * a fixed default (0, false, "", NaN or an empty list) instead of throwing, so callers cannot tell
 * a missing key from bad JSON.
 */
package com.evdara.base

import android.text.TextUtils

import org.json.JSONArray
import org.json.JSONObject

fun Double.toTheString(): String {
    return try {
        // NaN, as optDouble returns on failure, prints as an empty string.
        if (this.isNaN()) {
            ""
        } else {
            var str = String.format("%.2f", this)
            if (str.isNotEmpty()) {
                // String.format会根据操作系统的设置而变化
                str = str.replace(",", ".")
            }
            str
        }
    } catch (err: Exception) {
        ""
    }
}

fun Int.toDividedBy100(): String {
    return try {
        // Integer cents to two decimals: 1234 gives "12.34", -5 gives "-0.05".
        var str = String.format("%.2f", this / 100.0)
        if (str.isNotEmpty()) {
            // String.format会根据操作系统的设置而变化
            str = str.replace(",", ".")
        }
        str
    } catch (err: Exception) {
        ""
    }
}

fun String.isStatusSuccess(): Boolean {
    if (this.isEmpty()) return false
    return try {
        val json = JSONObject(this@isStatusSuccess)
        val status = json.optString("status")
        // True only when the top-level "status" is exactly "success"; empty or unparsable text
        // gives false.
        TextUtils.equals(status, "success")
    } catch (e: Exception) {
        e.printStackTrace()
        false
    }
}

fun String.optArrayString(key: String): List<String> {
    val list = mutableListOf<String>()
    try {
        val jsonArray = JSONObject(this@optArrayString).optJSONArray(key)
        jsonArray?.let { array ->
            var i = 0
            val len = array.length()
            while (i < len) {
                // Elements that are not objects are skipped; each kept object is serialised back
                // to JSON text.
                val tempJSONObject = array.optJSONObject(i++)
                if (tempJSONObject != null) {
                    list.add(tempJSONObject.toString())
                }
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return list
}

fun String.optBool(key: String): Boolean {
    return try {
        JSONObject(this).optBoolean(key)
    } catch (e: Exception) {
        e.printStackTrace()
        false
    }
}

/**
 * Receiver must be a JSON array; non-empty values of key are joined with a full-width comma, so
 * [{"n":"a"},{"n":""},{"n":"b"}] gives "a，b".
 */
fun String.optArrayKey(key: String): String {
    var str = ""
    return try {
        val jsonArray = JSONArray(this)
        val len = jsonArray.length()
        var i = 0
        while (i < len) {
            val json = jsonArray.optJSONObject(i)
            val tempStr = json.optString(key)
            if (!TextUtils.isEmpty(tempStr)) {
                if (!TextUtils.isEmpty(str)) {
                    str += "，"
                }
                str += tempStr
            }
            i++
        }
        str
    } catch (e: Exception) {
        e.printStackTrace()
        ""
    }
}

fun String.optInt(key: String): Int {
    return try {
        JSONObject(this).optInt(key)
    } catch (e: Exception) {
        e.printStackTrace()
        0
    }
}

fun String.optInt(key: String, thenKey: String): Int {
    return try {
        val json = JSONObject(this)
        try {
            // isNull is true for a missing key or JSON null, giving 0; a value getInt cannot
            // convert, such as "x", falls back to thenKey, so {"a":"x","b":5} gives 5.
            if (json.isNull(key)) {
                0
            } else {
                json.getInt(key)
            }
        } catch (e: Exception) {
            optInt(thenKey)
        }
    } catch (e: Exception) {
        0
    }
}

fun String.optDouble(key: String): Double {
    return try {
        JSONObject(this).optDouble(key)
    } catch (e: Exception) {
        e.printStackTrace()
        Double.NaN
    }
}

fun String.optLong(key: String): Long {
    if (this.isEmpty()) return 0L
    return try {
        JSONObject(this).optLong(key)
    } catch (e: Exception) {
        e.printStackTrace()
        0L
    }
}

fun String.optString(key: String): String {
    if (this.isEmpty()) return ""
    return try {
        val json = JSONObject(this)
        // A JSON null is treated like a missing key and returns empty.
        if (json.isNull(key)) {
            ""
        } else {
            json.optString(key)
        }
    } catch (e: Exception) {
        e.printStackTrace()
        ""
    }
}

fun String.hasKey(key: String): Boolean {
    if (this.isEmpty()) return false
    return try {
        val json = JSONObject(this)
        // A key present with a null value still counts.
        json.has(key)
    } catch (e: Exception) {
        e.printStackTrace()
        false
    }
}
