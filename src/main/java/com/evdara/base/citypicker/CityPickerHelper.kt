/*
 * Runs a two-step choice from a bundled asset: a dialog of province names, then one of that
 * province's cities, and reports the pair to the listener. showPickerView opens the first dialog,
 * and its item callback opens the second through showCities. The listener is called only from that
 * second dialog, so dismissing either dialog reports nothing.
 */
package com.evdara.base.citypicker

import android.content.Context
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.Theme
import org.json.JSONArray
import org.json.JSONObject

/**
 * Picks a province, then one of its cities, from assets/city.json
 * ([{"name": province, "city": [city, ...]}, ...]) and hands back "province-city".
 */
class CityPickerHelper(val context: Context, val listener: OnCityPickerSelectListener) {

    interface OnCityPickerSelectListener {
        fun onCityPickerSelect(value: String?)
    }

    companion object {
        /**
         * A new helper for each screen, so no activity is kept after it closes.
         */
        fun getInstance(context: Context, listener: OnCityPickerSelectListener): CityPickerHelper {
            return CityPickerHelper(context, listener)
        }
    }

    /**
     * Parsed on first use and then kept for this helper's life, so reopening the picker reads the
     * asset once per helper.
     */
    private val provinces by lazy {
        JSONArray(context.assets.open("city.json").bufferedReader().use { it.readText() })
    }

    fun showPickerView() {
        val names = (0 until provinces.length()).map { provinces.optJSONObject(it).optString("name") }
        MaterialDialog.Builder(context)
                .theme(Theme.LIGHT)
                .title("选择省份")
                .items(names)
                .itemsCallback { _, _, position, _ -> showCities(provinces.optJSONObject(position)) }
                .show()
    }

    private fun showCities(province: JSONObject) {
        val name = province.optString("name")
        // A province without a city array shows an empty list, from which nothing can be chosen.
        val array = province.optJSONArray("city") ?: JSONArray()
        val cities = (0 until array.length()).map { array.optString(it) }
        MaterialDialog.Builder(context)
                .theme(Theme.LIGHT)
                .title(name)
                .items(cities)
                .itemsCallback { _, _, _, city -> listener.onCityPickerSelect("$name-$city") }
                .show()
    }
}
