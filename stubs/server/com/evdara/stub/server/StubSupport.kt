// Stands in for the app's real backend server: its state holders, tariff rules, paging, and the
// HTML pages and notice PDFs it serves.
package com.evdara.stub.server

import org.json.JSONArray
import org.json.JSONObject
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

internal class User(val name: String, var pw: String, val info: JSONObject) {
    var balance = 0
    var contactTs = 0
    var goodsTs = 0
    var noticeSeen = 0L
    val contacts = ArrayList<JSONObject>()
    val items = ArrayList<JSONObject>()
    val orders = ArrayList<JSONObject>()
    val expresses = ArrayList<JSONObject>()
    val pickups = ArrayList<JSONObject>()
    val bills = ArrayList<JSONObject>()
    val cards = ArrayList<JSONObject>()
    val pays = ArrayList<JSONObject>()
    val payments = HashMap<String, JSONObject>()
}

internal class Notice(val id: String, val time: Int, val title: String, val lines: List<String>)

internal class Fail(val code: String, msg: String, val http: Int) : RuntimeException(msg)

internal fun fail(msg: String, code: String = "100", http: Int = 200): Nothing = throw Fail(code, msg, http)

internal class Req(private val q: Map<String, String>, private val f: Map<String, String>, private val body: String, private val isJson: Boolean) {
    lateinit var u: User
    fun s(k: String) = f[k] ?: q[k] ?: ""
    fun i(k: String) = s(k).trim().toIntOrNull() ?: 0
    /** A JSON body, which the request must declare as application/json. */
    val json: JSONObject by lazy {
        if (!isJson) fail("不支持的请求类型", "415", 415)
        try { JSONObject(body) } catch (e: Exception) { JSONObject() }
    }
}

/** Form or query text, URL-decoded; a repeated name keeps its last value. */
internal fun form(s: String?): Map<String, String> = (s ?: "").split("&").filter { it.isNotEmpty() }.associate {
    URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
}

/** Ten rows after the row whose [key] is [after] (from the top when none is). */
internal fun page(list: List<JSONObject>, after: String, key: String, name: String): JSONObject {
    val from = list.indexOfFirst { it.optString(key) == after } + 1
    val part = list.subList(from, min(list.size, from + 10))
    return JSONObject().put(name, JSONArray(part)).put("has_more", from + part.size < list.size)
}

internal fun ok(): JSONObject = JSONObject().put("status", "success")

internal fun nowSec() = (System.currentTimeMillis() / 1000).toInt()

internal fun fmt(millis: Long, pattern: String = "yyyy-MM-dd HH:mm"): String = SimpleDateFormat(pattern, Locale.US).format(Date(millis))

// Money: integers in hundredths; euro prices, rmb at a fixed rate.
internal const val RMB_PER_EUR = 7.8
internal const val INSURANCE_RATE = 0.003
internal const val CROSS_TAX_RATE = 0.091
internal const val WAY_BILL_EUR = 500

internal fun r(x: Double) = Math.round(x).toInt()
internal fun rmb(eur: Int) = r(eur * RMB_PER_EUR)
internal fun eur(rmb: Int) = r(rmb / RMB_PER_EUR)

/** Express fee before discount: normal channels per started kg, the Hong Kong packet per started 0.5 kg. */
internal fun expressEur(kg: Double, hk: Boolean): Int =
    if (hk) 1200 + 400 * ceil(max(kg, 0.5) / 0.5).toInt() else 700 + 350 * max(1, ceil(kg).toInt())

internal fun discount(kg: Double, hk: Boolean) = if (!hk && kg >= 10) 0.9 else 1.0

internal fun pickupEur(packages: Int) = 600 + 100 * (packages - 1)

// Luxury item types for the Hong Kong packet: type, tax rate, items (name, declared value, limit per parcel).
internal val luxury = HashMap<String, Triple<String, Double, JSONObject>>()
internal val luxuryTypes = JSONArray().also { arr ->
    var n = 0
    listOf(
        Triple("手表", 0.3, listOf(Triple("机械手表", 500000, 1), Triple("石英手表", 150000, 2))),
        Triple("箱包", 0.15, listOf(Triple("手提包", 300000, 2), Triple("钱包", 100000, 3))),
        Triple("首饰", 0.2, listOf(Triple("项链", 200000, 2), Triple("戒指", 150000, 2))),
        Triple("化妆品", 0.5, listOf(Triple("香水", 80000, 3), Triple("口红", 30000, 5)))
    ).forEachIndexed { t, (type, rate, items) ->
        arr.put(JSONObject().put("item_type", type).put("items", JSONArray(items.map { (name, price, limit) ->
            JSONObject().put("id", "e${++n}").put("tax_id", "%02d%06d".format(t + 1, n)).put("item_name", name)
                .put("price", price).put("limit", limit).also { luxury[it.getString("id")] = Triple(type, rate, it) }
        })))
    }
}

internal fun priceListLines(): List<String> =
    listOf("Voltoo shipping price list (EUR / RMB, rate $RMB_PER_EUR)", "", "Personal and cross-border channels:") +
        listOf(1.0, 2.0, 5.0, 10.0, 20.0, 30.0).map { kg ->
            val e = r(expressEur(kg, false) * discount(kg, false))
            "  %4.1f kg   EUR %6.2f   RMB %7.2f".format(Locale.US, kg, e / 100.0, rmb(e) / 100.0)
        } + listOf("", "Hong Kong packet (luxury goods, up to 2 kg):") +
        listOf(0.5, 1.0, 2.0).map { kg ->
            "  %4.1f kg   EUR %6.2f   RMB %7.2f".format(Locale.US, kg, expressEur(kg, true) / 100.0, rmb(expressEur(kg, true)) / 100.0)
        } + listOf("", "10% off from 10 kg. Insurance ${INSURANCE_RATE * 100}% of the declared value.")

internal val pages = mapOf(
    "/faq/slug/" to ("常见问题" to listOf(
        "运费如何计算？按实际重量与体积重量（长×宽×高÷6000）中较大者计费，10kg起九折。",
        "有哪些渠道？远航行邮渠道（包裹物品总值不超过2000元）、远航电商渠道（需条形码，总值不超过5000元）、香港邮政小包（仅限奢侈品，不超过2kg）。",
        "回邮单多少钱？每张5欧元。")),
    "/static/about_voltoo.html" to ("关于我们" to listOf("示例快递提供从欧洲到中国的门到门包裹寄送服务。")),
    "/static/insurance.html" to ("保险与渠道说明" to listOf(
        "保价费率为申报价值的0.3%，保价金额最高20000元。",
        "行邮渠道税额不超过50元时免征。电商渠道综合税率9.1%。")),
    "/static/agreements.html" to ("示例快递服务协议" to listOf(
        "用户应如实申报包裹内物品及价值。", "禁止寄送违禁物品。", "已支付的发货取消后，费用退回账户余额。"))
)

internal fun html(page: Pair<String, List<String>>): String =
    "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>${page.first}</title></head><body><h1>${page.first}</h1>" +
        page.second.joinToString("") { "<p>$it</p>" } + "</body></html>"

/** A one-page PDF (Helvetica, ASCII text) with correct object offsets. */
internal fun pdf(lines: List<String>): ByteArray {
    val text = lines.mapIndexed { i, l ->
        val t = l.map { if (it.code in 32..126) it else '?' }.joinToString("").replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")
        "BT /F1 12 Tf 50 ${790 - i * 18} Td ($t) Tj ET"
    }.joinToString("\n")
    val objects = listOf(
        "<< /Type /Catalog /Pages 2 0 R >>",
        "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
        "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
        "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
        "<< /Length ${text.length} >>\nstream\n$text\nendstream"
    )
    val sb = StringBuilder("%PDF-1.4\n")
    val offsets = objects.mapIndexed { i, o -> sb.length.also { sb.append("${i + 1} 0 obj\n$o\nendobj\n") } }
    val xref = sb.length
    sb.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
    offsets.forEach { sb.append("%010d 00000 n \n".format(it)) }
    sb.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
    return sb.toString().toByteArray(Charsets.ISO_8859_1)
}
