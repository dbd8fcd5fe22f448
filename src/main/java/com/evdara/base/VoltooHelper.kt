/*
 * Keeps small pieces of app state in one private SharedPreferences file: the last goods and
 * contact timestamps and the ids of notices already read. Each call opens the file through the
 * application context; loads fall back to 0 or an empty string when the context is null, and saves
 * swallow the resulting exception. Read notice ids live in a single space-separated string that
 * saveHadReadNotice appends to and isNoticeHadRead splits.
 */
package com.evdara.base

import android.content.Context
import android.text.TextUtils

import com.evdara.WotuApplication

class VoltooHelper {

    private val CONFIG_NAME = "CONFIG"

    fun saveGoodsTimestamp(timestamp: Int) {
        // Zero is never written, so a stored timestamp cannot be reset to 0 here; apply commits
        // asynchronously.
        if (timestamp == 0) return
        try {
            WotuApplication.context!!
                .getSharedPreferences(CONFIG_NAME, Context.MODE_PRIVATE)
                .edit()
                .putInt("goods_timestamp", timestamp)
                .apply()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    fun loadGoodsTimestamp(): Int {
        WotuApplication.context?.apply {
            getSharedPreferences(CONFIG_NAME, Context.MODE_PRIVATE)?.apply {
                return getInt("goods_timestamp", 0)
            }
        }
        return 0
    }

    fun saveContactTimestamp(timestamp: Int) {
        if (timestamp == 0) return
        try {
            WotuApplication.context!!
                .getSharedPreferences(CONFIG_NAME, Context.MODE_PRIVATE)
                .edit()
                .putInt("contact_timestamp", timestamp)
                .apply()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun loadContactTimestamp(): Int {
        WotuApplication.context?.apply {
            getSharedPreferences(CONFIG_NAME, Context.MODE_PRIVATE)?.apply {
                return getInt("contact_timestamp", 0)
            }
        }
        return 0
    }

    fun isNoticeHadRead(id: String): Boolean {
        if (id.isEmpty()) {
            return false
        }
        // The stored text starts with a space, so splitting " 12 34" gives "", "12" and "34"; only
        // whole ids match, so "3" does not.
        val array = loadHadReadNotice().split(" ")
        array.forEach {
            if (TextUtils.equals(it, id)) {
                return true
            }
        }
        return false
    }

    fun saveHadReadNotice(id: String) {
        if (id.isEmpty()) {
            return
        }
        try {
            // Ids are appended without checking for duplicates, and an id containing a space would
            // be split on reading.
            val readIds = loadHadReadNotice() + " " + id
            WotuApplication.context!!
                    .getSharedPreferences(CONFIG_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .putString("notice_has_read", readIds)
                    .apply()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun loadHadReadNotice(): String {
        WotuApplication.context?.apply {
            getSharedPreferences(CONFIG_NAME, Context.MODE_PRIVATE)?.apply {
                return getString("notice_has_read", "") ?: ""
            }
        }
        return ""
    }

    companion object {
        private val instance = VoltooHelper()

        fun getInstance(): VoltooHelper {
            return instance
        }
    }
}
