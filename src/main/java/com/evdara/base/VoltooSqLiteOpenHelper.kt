/*
 * Keeps order drafts in a local SQLite table, one row per saved draft, each with an autoincrement
 * id and the owning user name. Callers get the shared helper through getInstance and write a draft
 * with saveOrderInfo. They read back every draft for one user with loadOrderInfoList, which
 * returns rows as string maps, and remove one with deleteOrderInfo, passing the id string from
 * such a map. onCreate builds the table the first time the database file is created. Booleans are
 * stored as 0/1 integers and come back as "0"/"1" strings.
 */
package com.evdara.base

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class VoltooSqLiteOpenHelper(context: Context) : SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {
    companion object {
        /**
         * Single shared helper, created on the first getInstance call and reused by every later
         * call.
         */
        private var instance: VoltooSqLiteOpenHelper? = null
        val DB_NAME = "voltoo_db"
        val DB_VERSION = 1
        /**
         * Dimensions, weight and volume are text columns, so they keep exactly the string the
         * caller passes. insurance and isSms hold 0 or 1, and insurance_fee holds an integer.
         */
        val CREATE_TABLE_ORDER_DRAFT = "create table if not exists order_draft(id integer primary key AUTOINCREMENT,user_name text,time text,user_info text,receiver_info text,order_info text,weight text,length text,width text,height text,volume text,insurance integer,insurance_fee integer,currency text,isSms integer,ref1 text,ref2 text,channel text);"


        /**
         * Creation happens under a lock on the class, so two threads calling at once end up with
         * the same helper. Once an instance exists, the context passed on later calls is not used.
         */
        fun getInstance(context: Context): VoltooSqLiteOpenHelper {
            synchronized(VoltooSqLiteOpenHelper::class.java) {
                if (instance == null) {
                    instance = VoltooSqLiteOpenHelper(context)
                }
            }
            return instance!!
        }
    }


    /**
     * Runs only when the database file is first created, and builds the single draft table.
     */
    override fun onCreate(db: SQLiteDatabase?) {
        db?.execSQL(CREATE_TABLE_ORDER_DRAFT)
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
    }

    fun saveOrderInfo(userName: String, user_info: String, receiver_info: String, order_info: String, length: String, width: String, height: String, volume: String, weight: String, insurance: Boolean, insurance_fee: Int, currency: String, isSms: Boolean, ref1: String, ref2: String, channel: String) {
        val values = ContentValues()
        values.put("user_name", userName)
        // The save moment is stored as epoch milliseconds turned into a string, not as a number.
        values.put("time", "" + System.currentTimeMillis())
        values.put("user_info", user_info)
        values.put("receiver_info", receiver_info)
        values.put("order_info", order_info)
        values.put("length", length)
        values.put("width", width)
        values.put("height", height)
        values.put("weight", weight)
        values.put("volume", volume)
        // The Boolean is stored as 1 or 0 because the column is an integer. loadOrderInfoList
        // hands it back as "1" or "0".
        if (insurance) {
            values.put("insurance", 1)
        } else {
            values.put("insurance", 0)
        }
        values.put("insurance_fee", insurance_fee)
        values.put("currency", currency)
        if (isSms) {
            values.put("isSms", 1)
        } else {
            values.put("isSms", 0)
        }
        values.put("ref1", ref1)
        values.put("ref2", ref2)
        values.put("channel", channel)
        // Each call adds a new row, so saving the same draft twice gives two rows with different
        // ids.
        writableDatabase.insert("order_draft", null, values)
    }

    fun loadOrderInfoList(userName: String): ArrayList<Map<String, String>> {
        val list = ArrayList<Map<String, String>>()
        // An empty name skips the query entirely, and the method returns an empty list.
        if (userName.isNotEmpty()) {
            try {
                // Passing null for the columns selects all of them. No ordering is given, so rows
                // come back in whatever order SQLite returns them.
                val cursor = readableDatabase.query("order_draft", null, "user_name=?", arrayOf(userName), null, null, null)
                while (cursor.moveToNext()) {
                    val id_index = cursor.getColumnIndex("id")
                    val user_name_index = cursor.getColumnIndex("user_name")
                    val time_index = cursor.getColumnIndex("time")
                    val user_info_index = cursor.getColumnIndex("user_info")
                    val receiver_info_index = cursor.getColumnIndex("receiver_info")
                    val order_info_index = cursor.getColumnIndex("order_info")
                    val weight_index = cursor.getColumnIndex("weight")
                    val insurance_index = cursor.getColumnIndex("insurance")
                    val insurance_fee_index = cursor.getColumnIndex("insurance_fee")
                    val currency_index = cursor.getColumnIndex("currency")
                    val length_index = cursor.getColumnIndex("length")
                    val width_index = cursor.getColumnIndex("width")
                    val height_index = cursor.getColumnIndex("height")
                    val volume_index = cursor.getColumnIndex("volume")
                    val isSms_index = cursor.getColumnIndex("isSms")
                    val ref1_index = cursor.getColumnIndex("ref1")
                    val ref2_index = cursor.getColumnIndex("ref2")
                    val channel_index = cursor.getColumnIndex("channel")

                    val map = HashMap<String, String>()
                    // Integer columns are read with getInt and prefixed with "" to become strings,
                    // so an insurance value of 1 becomes "1".
                    map["id"] = "" + cursor.getInt(id_index)
                    map["user_name"] = cursor.getString(user_name_index)
                    map["time"] = cursor.getString(time_index)
                    map["user_info"] = cursor.getString(user_info_index)
                    map["receiver_info"] = cursor.getString(receiver_info_index)
                    map["order_info"] = cursor.getString(order_info_index)
                    map["weight"] = cursor.getString(weight_index)
                    map["insurance"] = "" + cursor.getInt(insurance_index)
                    map["insurance_fee"] = "" + cursor.getInt(insurance_fee_index)
                    map["currency"] = cursor.getString(currency_index)
                    map["length"] = cursor.getString(length_index)
                    map["width"] = cursor.getString(width_index)
                    map["height"] = cursor.getString(height_index)
                    map["volume"] = cursor.getString(volume_index)
                    map["isSms"] = "" + cursor.getInt(isSms_index)
                    map["ref1"] = cursor.getString(ref1_index)
                    map["ref2"] = cursor.getString(ref2_index)
                    map["channel"] = cursor.getString(channel_index)
                    list.add(map)
                }
                cursor.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        return list
    }

    /**
     * The id is bound as a string argument. An id that matches no row deletes nothing.
     */
    fun deleteOrderInfo(id: String) {
        writableDatabase.delete("order_draft", "id=?", arrayOf(id))
    }
}
