/*
 * Shows a grouped list of goods and hands the tapped one back through EventBus. loadData requests
 * item types from GoodsApi; each type entry carries an item_type name and an items array.
 * LuxuryAdapter flattens all items into one list and builds a tax_id to item_type map. Rows use
 * that map both for their category text and to decide where a group heading appears. Tapping a row
 * posts a LuxuryGoodsEvent with that item's string and then closes the screen.
 */
package com.evdara

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.evdara.api.GoodsApi
import com.evdara.base.BaseActivity
import com.evdara.base.optArrayString
import com.evdara.base.optInt
import com.evdara.base.optString
import com.evdara.base.toast
import com.evdara.event.LuxuryGoodsEvent
import com.evdara.weight.NavBar
import okhttp3.ResponseBody
import org.greenrobot.eventbus.EventBus
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LuxuryListActivity : BaseActivity() {
    val adapter = LuxuryAdapter(this)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_luxury_list)
        initNav()
        findViewById<RecyclerView>(R.id.id_eexpress_manager_rv)
            .setLayoutManager(LinearLayoutManager(this))
        findViewById<RecyclerView>(R.id.id_eexpress_manager_rv).setAdapter(adapter)

        loadData()
    }

    /**
     * Replaces the adapter's data with the item_types array on success; on failure the old rows
     * stay and only a toast appears.
     */
    fun loadData() {
        showLoadingDialog()
        GoodsApi.instance.loadEExpressItems().enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>?, response: Response<ResponseBody>?) {
                dismissLoadingDialog()
                // A null response or body falls back to empty text before optArrayString reads
                // item_types from it.
                val data = response?.body()?.string() ?: ""
                val list = data.optArrayString("item_types")
                adapter.setData(list)
            }

            override fun onFailure(call: Call<ResponseBody>?, t: Throwable?) {
                dismissLoadingDialog()
                toast("加载数据失败")
            }

        })
    }

    private fun initNav() {
        findViewById<NavBar>(R.id.nav_bar).setTitle("商品清单")
        findViewById<NavBar>(R.id.nav_bar).setLeftInfo("取消")
        findViewById<NavBar>(R.id.nav_bar).setLeftOnClickListener {
            finish()
        }
    }

    class LuxuryViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val item_type: TextView = view.findViewById(R.id.item_luxury_goods_item_type)
        val type: TextView = view.findViewById(R.id.item_luxury_goods_type)
        val name: TextView = view.findViewById(R.id.item_luxury_goods_name)
        val count: TextView = view.findViewById(R.id.item_luxury_goods_count)
    }

    class LuxuryAdapter(val context: Context) : RecyclerView.Adapter<LuxuryViewHolder>() {
        var typeCount = 0
        //先铺第三层数据，再铺第二层map
        //商品清单 list
        val list = arrayListOf<String>()
        //key:tax_id value:item_type
        val map = hashMapOf<String, String>()

        /**
         * Makes two passes over the same entries: the first appends every type's items in order,
         * the second maps each item's tax_id to its type name. For type A with items x and y and
         * type B with item z, list becomes x, y, z, and the map gives x and y type A and z type B.
         */
        fun setData(data: List<String>) {
            typeCount = data.size
            list.clear()
            data.forEach {
                val itemList = it.optArrayString("items")
                if (itemList.isNotEmpty()) {
                    list.addAll(itemList)
                }
            }

            map.clear()
            data.forEach {
                val itemType = it.optString("item_type")
                val itemList = it.optArrayString("items")
                itemList.forEach {
                    val key = it.optString("tax_id")
                    // HashMap.put overwrites, so a tax_id found under two types keeps the later
                    // type, and items sharing a tax_id, empty ones included, share one entry.
                    map.put(key, itemType)
                }
            }

            notifyDataSetChanged()
        }

        /**
         * The category comes from the map, not from the item itself, so an item whose tax_id maps
         * to another type shows that type.
         */
        override fun onBindViewHolder(holder: LuxuryViewHolder, position: Int) {
            val item = list[position]
            val key = item.optString("tax_id")
            val itemType = map.get(key) ?: ""
            holder.type.setText(String.format("类别：%s", itemType))
            holder.name.setText(item.optString("item_name"))
            holder.count.setText(String.format("本商品每个包裹限%d件", item.optInt("limit")))

            if (isPositionIsFirst(position)) {
                holder.item_type.setVisibility(View.VISIBLE)
                holder.item_type.setText(itemType)
            } else {
                holder.item_type.setVisibility(View.GONE)
                holder.item_type.setText("")
            }

            // The event is posted before finish, and finish only runs when the adapter holds an
            // Activity context, as the one built by LuxuryListActivity does.
            holder.itemView.setOnClickListener {
                EventBus.getDefault().post(LuxuryGoodsEvent(item))
                if (context is Activity) {
                    context.finish()
                }
            }
        }

        /**
         * True when this row starts a new type group: row 0 always, and any later row whose type
         * differs from the previous row's. With rows typed A, A, B, A the headings show at
         * positions 0, 2 and 3, since only neighbours are compared.
         */
        private fun isPositionIsFirst(position: Int): Boolean {
            if (list.isEmpty()) {
                return false
            }

            if (position == 0) {
                return true
            }

            // Keeps list access in range, so a position outside the list returns false instead of
            // throwing.
            if (position in 1..(list.size - 1)) {
                val currentItem = list[position]
                val prevItem = list[position - 1]
                val currentTaxId = currentItem.optString("tax_id")
                val prevTaxId = prevItem.optString("tax_id")
                val currentItemType = map.get(currentTaxId) ?: ""
                val prevItemType = map.get(prevTaxId) ?: ""
                return !TextUtils.equals(currentItemType, prevItemType)
            }
            return false
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LuxuryViewHolder {
            val view = LayoutInflater.from(context)
                .inflate(R.layout.item_luxury_goods, parent, false)
            return LuxuryViewHolder(view)

        }

        override fun getItemCount(): Int {
            return list.size
        }
    }
}
