// Stands in for the app's real backend server at VoltooApi.host: serves the endpoints of the api/
// Retrofit interfaces, the static pages and the notice PDFs on 127.0.0.1, from its own state.
package com.evdara.stub.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.math.BigInteger
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.Random
import java.util.UUID
import kotlin.math.max

class StubServer {
    private var http: HttpServer? = null
    private var base = ""
    private var seq = 1000
    private val random = Random()
    private val users = HashMap<String, User>()
    private val captchas = HashMap<String, String>()
    private val tokens = HashMap<String, Pair<User, Long>>()
    private val refreshTokens = HashMap<String, User>()
    private val notices = ArrayList<Notice>()
    private val routes = HashMap<String, Req.() -> JSONObject>()

    /** Starts on a free port of 127.0.0.1 and returns the base url, e.g. "http://127.0.0.1:40123". */
    fun start(): String {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { handle(it) }
        server.start()
        http = server
        base = "http://127.0.0.1:${server.address.port}"
        return base
    }

    fun stop() {
        http?.stop(0)
        http = null
    }

    /** The last captcha sent to [phone] (as the SMS would carry it). */
    @Synchronized
    fun captchaFor(phone: String): String? = captchas[phone]

    /** Ends the lifetime of every token issued so far, so their next use gets code 106. */
    @Synchronized
    fun expireTokens() {
        tokens.entries.forEach { it.setValue(it.value.first to 0L) }
    }

    /** While set (e.g. "GET /item/"), every such request gets an HTTP 500 reply, as a failing server gives. */
    @Volatile
    var failing: String? = null

    private fun handle(ex: HttpExchange) {
        val (code, type, bytes) = try {
            synchronized(this) { serve(ex) }
        } catch (e: Exception) {
            e.printStackTrace()
            Triple(500, JSON_TYPE, JSONObject().put("code", "500").put("localized_message", "服务器错误").toString().toByteArray())
        }
        ex.responseHeaders.add("Content-Type", type)
        if (type == PDF_TYPE) ex.responseHeaders.add("Content-Disposition", "attachment; filename=\"${ex.requestURI.path.substringAfterLast('/')}\"")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun serve(ex: HttpExchange): Triple<Int, String, ByteArray> {
        val method = ex.requestMethod.uppercase()
        val path = ex.requestURI.rawPath
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        if (method == "GET") {
            pages[path]?.let { return Triple(200, "text/html; charset=utf-8", html(it).toByteArray()) }
            val notice = notices.firstOrNull { path == "/static/notice/${it.id}.pdf" }
            if (notice != null) return Triple(200, PDF_TYPE, pdf(notice.lines))
        }
        if ("$method $path" == failing) return json(500, JSONObject().put("code", "500").put("localized_message", "服务器错误"))
        val route = routes["$method $path"] ?: return json(404, JSONObject().put("code", "404").put("localized_message", "接口不存在"))
        val isForm = ex.requestHeaders.getFirst("Content-Type")?.contains("form-urlencoded") == true
        val isJson = ex.requestHeaders.getFirst("Content-Type")?.startsWith("application/json") == true
        val req = Req(form(ex.requestURI.rawQuery), if (isForm) form(body) else emptyMap(), body, isJson)
        return try {
            if (path !in OPEN) req.u = auth(ex.requestHeaders.getFirst("token"))
            json(200, route(req))
        } catch (e: Fail) {
            json(e.http, JSONObject().put("code", e.code).put("localized_message", e.message))
        }
    }

    private fun json(code: Int, o: JSONObject) = Triple(code, JSON_TYPE, o.toString().toByteArray())

    private fun auth(token: String?): User {
        val (user, until) = tokens[token ?: ""] ?: fail("请先登录", "104", 401)
        if (until <= System.currentTimeMillis()) fail("登录已过期", "106", 401)
        return user
    }

    private fun issue(u: User): JSONObject {
        val token = UUID.randomUUID().toString().replace("-", "")
        val refresh = UUID.randomUUID().toString().replace("-", "")
        tokens[token] = u to System.currentTimeMillis() + TOKEN_LIFETIME_MS
        refreshTokens[refresh] = u
        return ok().put("token", token).put("refresh_token", refresh).put("expires_in", TOKEN_LIFETIME_MS / 1000)
    }

    private fun nextId() = (++seq).toString()

    /** A timestamp that always moves on, even for two writes within one second. */
    private fun stamp(prev: Int) = max(nowSec(), prev + 1)

    private fun newUser(name: String, pw: String, info: JSONObject): User {
        INFO_KEYS.forEach { if (!info.has(it)) info.put(it, "") }
        return User(name, pw, info.put("username", name)).apply { contactTs = stamp(0); goodsTs = stamp(0) }
    }

    private fun checkCaptcha(phone: String, captcha: String) {
        if (captcha.isEmpty() || captchas[phone] != captcha) fail("验证码错误")
    }

    private fun find(list: List<JSONObject>, key: String, value: String, msg: String) =
        list.firstOrNull { it.optString(key) == value } ?: fail(msg)

    private fun unexpressed(u: User) = u.orders.filter { it.optString("status") == "unpaid" && !it.has("express_id") }

    private fun ordersOf(u: User, e: JSONObject) = u.orders.filter { it.optString("express_id") == e.optString("id") }

    private fun expressJson(u: User, e: JSONObject, withOrders: Boolean): JSONObject {
        val orders = ordersOf(u, e)
        val j = JSONObject(e.toString()).put("order_amount", orders.size)
            .put("total_fee_eur", orders.sumOf { it.optInt("total_eur") }).put("total_fee_rmb", orders.sumOf { it.optInt("total_rmb") })
        return if (withOrders) j.put("orders", JSONArray(orders)) else j
    }

    private fun Req.express(id: String) = find(u.expresses, "id", id, "发货不存在")

    private fun Req.unpaidExpress(id: String) =
        express(id).also { if (it.optString("status") != "unpaid") fail("已支付的发货不能修改") }

    private fun Req.orderIds() = s("orders").split("@").filter { it.isNotBlank() }

    private fun Req.contactWrite(old: JSONObject?, stale: String): JSONObject {
        if (i("timestamp") != u.contactTs) fail("联系人信息已更新，请刷新后重试", stale)
        when {
            s("name").isBlank() -> fail("请输入姓名")
            s("phone").isBlank() -> fail("请输入电话")
            s("address").isBlank() -> fail("请输入详细地址")
            s("id_number").isNotEmpty() && !ID_NUMBER.matches(s("id_number")) -> fail("身份证号码格式错误")
        }
        val contact = old ?: JSONObject().put("id", nextId()).also { u.contacts.add(0, it) }
        listOf("name", "phone", "id_number", "province", "city", "district", "address").forEach { contact.put(it, s(it)) }
        u.contactTs = stamp(u.contactTs)
        return ok().put("timestamp", u.contactTs).put("contact", contact)
    }

    private fun newPayment(u: User, type: String, related: String, eur: Int, totalRmb: Int = rmb(eur)): JSONObject {
        val p = JSONObject().put("id", nextId()).put("type", type).put("related_id", related)
            .put("total_eur", eur).put("total_rmb", totalRmb).put("status", "unpaid")
        u.payments[p.getString("id")] = p
        return p
    }

    /** The payment named by payment_id, if it can still be paid. */
    private fun Req.payable(): JSONObject {
        val p = u.payments[s("payment_id")] ?: fail("支付单不存在")
        if (p.optString("status") != "unpaid") fail("该支付单已支付")
        val rel = p.getString("related_id")
        when (p.getString("type")) {
            "express" -> {
                val e = unpaidExpress(rel)
                if (ordersOf(u, e).sumOf { it.optInt("total_eur") } != p.getInt("total_eur")) fail("发货内容已变更，请重新发起支付")
            }
            "pickup" -> if (find(u.pickups, "id", rel, "预约不存在").optString("status") != "unpaid") fail("该预约已支付")
        }
        return p
    }

    private fun history(u: User, type: String, related: String, eur: Int, rmb: Int, channel: String) {
        u.pays.add(0, JSONObject().put("id", nextId()).put("pay_type", type).put("related_id", related)
            .put("update_time", fmt(System.currentTimeMillis())).put("total_eur", eur).put("total_rmb", rmb).put("pay_channel", channel))
    }

    private fun settle(u: User, p: JSONObject, channel: String) {
        val type = p.getString("type")
        val rel = p.getString("related_id")
        val eur = p.getInt("total_eur")
        val rmb = p.getInt("total_rmb")
        val sign = if (type == "recharge") 1 else -1
        p.put("status", "paid")
        history(u, PAY_TYPES.getValue(type), rel.ifEmpty { p.getString("id") }, sign * eur, sign * rmb, channel)
        val now = System.currentTimeMillis()
        when (type) {
            "recharge" -> u.balance += eur
            "express" -> {
                val e = find(u.expresses, "id", rel, "发货不存在").put("status", "paid").put("paid_eur", eur).put("paid_rmb", rmb)
                ordersOf(u, e).forEach { it.put("status", "sent").put("sent_time", now) }
            }
            "way_bill" -> repeat(p.getInt("count")) {
                val carrier = p.getString("carrier")
                val no = if (carrier == "DHL") "JJD%014d".format(seq + 1) else "1Z%016d".format(seq + 1)
                u.bills.add(0, JSONObject().put("id", nextId()).put("create_time", now / 1000).put("type", carrier).put("way_bill_id", no))
            }
            "pickup" -> {
                val pk = find(u.pickups, "id", rel, "预约不存在")
                val taken = u.pickups.any {
                    it !== pk && it.optString("status") == "success" && it.optString("date") == pk.optString("date") &&
                        it.optString("PostalCode") == pk.optString("PostalCode")
                }
                if (!taken) pk.put("status", "success") else {
                    pk.put("status", "failure").put("failed_message", "该地址当天已有取件预约，费用已退回余额")
                    u.balance += eur
                    history(u, "退款", rel, eur, rmb, "余额支付")
                }
            }
        }
    }

    private fun checkPickupTime(date: String, ready: String, close: String) {
        val day = try {
            SimpleDateFormat("yyyyMMdd").apply { isLenient = false }.parse(date)
        } catch (e: Exception) {
            fail("预约日期格式错误")
        }
        val weekday = Calendar.getInstance().apply { time = day }.get(Calendar.DAY_OF_WEEK)
        fun minutes(t: String) = if (Regex("\\d{4}").matches(t)) t.take(2).toInt() * 60 + t.drop(2).toInt() else -1
        when {
            weekday == Calendar.SATURDAY || weekday == Calendar.SUNDAY -> fail("预约日期不能为周末")
            date < fmt(System.currentTimeMillis(), "yyyyMMdd") -> fail("预约日期不能早于今天")
            minutes(ready) !in 480..900 -> fail("开始时间须在08:00-15:00之间")
            minutes(close) !in 780..1020 -> fail("结束时间须在13:00-17:00之间")
            minutes(close) - minutes(ready) < 120 -> fail("时间至少间隔2个小时")
        }
    }

    /** Prices an order from its JSON body: charged weight, express fee, insurance, per-channel taxes and totals. */
    private fun estimate(u: User, b: JSONObject): JSONObject {
        val lux = b.optJSONArray("e_express_items")
        val hk = lux != null && lux.length() > 0
        val src = if (hk) lux!! else b.optJSONArray("items") ?: JSONArray()
        val want = b.optString("channel")
        if (hk && (b.optJSONArray("items")?.length() ?: 0) > 0) fail("奢侈品不能与普通物品同单寄送")
        if (src.length() == 0) fail("订单中没有物品")
        if (hk && want != "hongkong" && want.isNotEmpty()) fail("奢侈品只能通过香港邮政小包寄送")
        if (!hk && want !in listOf("", "personal", "cross_border")) fail("香港邮政小包只接受奢侈品")
        val lines = JSONArray()
        var value = 0
        var goodsKg = 0.0
        var personalTax = 0
        var crossTax = 0
        var hkTax = 0
        val reviews = HashSet<String>()
        for (k in 0 until src.length()) {
            val ref = src.optJSONObject(k) ?: continue
            val amount = max(1, ref.optInt("amount"))
            val line: JSONObject
            if (hk) {
                val (type, rate, item) = luxury[ref.optString("id")] ?: fail("物品不存在")
                if (amount > item.getInt("limit")) fail("${item.getString("item_name")}每个包裹限${item.getInt("limit")}件")
                line = JSONObject(item.toString()).put("item_type", type)
                hkTax += r(item.getInt("price") * amount * rate)
            } else {
                val item = find(u.items, "id", ref.optString("id"), "物品不存在")
                val price = item.getInt("price")
                val rate = if (price > 100000) 0.3 else 0.15
                val pt = r(price * amount * rate)
                val ct = r(price * amount * CROSS_TAX_RATE)
                line = JSONObject(item.toString()).put("personal_price", price).put("personal_tax_rate", rate).put("personal_tax", pt)
                    .put("cross_price", price).put("cross_tax_rate", CROSS_TAX_RATE).put("cross_tax", ct)
                personalTax += pt
                crossTax += ct
                goodsKg += item.optDouble("weight", 0.0) * amount
                reviews += item.optString("review_status")
            }
            value += line.getInt("price") * amount
            lines.put(line.put("amount", amount))
        }
        var kg = max(b.optDouble("weight", 0.0), b.optDouble("volume", 0.0))
        if (kg <= 0) kg = goodsKg
        if (hk) kg = max(kg, 0.5)
        kg = Math.round(kg * 100) / 100.0
        val insured = b.optBoolean("insurance")
        val declared = b.optInt("insurance_fee").let { if (it > 0) it else value }
        if (insured && declared > 2000000) fail("保价金额不能超过20000元")
        val insRmb = if (insured) r(declared * INSURANCE_RATE) else 0
        val ori = expressEur(kg, hk)
        val disc = discount(kg, hk)
        val fee = r(ori * disc)
        val o = JSONObject().put("weight", kg).put("items", if (hk) JSONArray() else lines).put("e_express_items", if (hk) lines else JSONArray())
            .put("insurance", insured).put("insurance_fee", declared).put("insurance_rate", INSURANCE_RATE)
            .put("insurance_rmb", insRmb).put("insurance_eur", eur(insRmb)).put("express_discount", disc)
            .put("express_ori_lower_eur", ori).put("express_ori_lower_rmb", rmb(ori)).put("express_lower_eur", fee).put("express_lower_rmb", rmb(fee))
        fun channel(p: String, taxRmb: Int) {
            o.put("${p}_tax_rmb", taxRmb).put("${p}_tax_eur", eur(taxRmb))
                .put("${p}_total_lower_eur", fee + eur(taxRmb) + eur(insRmb)).put("${p}_total_lower_rmb", rmb(fee) + taxRmb + insRmb)
        }
        if (hk) {
            if (kg > 2.0) fail("香港邮政小包重量不能超过2kg")
            channel("hongkong", hkTax)
            o.put("channel", "hongkong")
        } else {
            channel("personal", if (personalTax <= 5000) 0 else personalTax)
            channel("cross", crossTax)
            val bad = if ("unapproved" in reviews) "包含未通过审核的物品" else null
            val pe = bad ?: when {
                kg > 30 -> "行邮渠道包裹重量不能超过30kg"
                value > 200000 -> "行邮渠道包裹物品总价值不能超过2000元"
                else -> ""
            }
            val ce = bad ?: when {
                kg > 30 -> "电商渠道包裹重量不能超过30kg"
                "limited" in reviews -> "电商渠道只接受有条形码的物品"
                value > 500000 -> "电商渠道包裹物品总价值不能超过5000元"
                else -> ""
            }
            val best = when {
                pe.isEmpty() && (ce.isNotEmpty() || o.getInt("personal_tax_eur") <= o.getInt("cross_tax_eur")) -> "personal"
                ce.isEmpty() -> "cross_border"
                else -> ""
            }
            o.put("personal_error_message", pe).put("cross_border_error_message", ce).put("channel", want.ifEmpty { best })
        }
        val ch = o.getString("channel")
        if (ch.isNotEmpty()) {
            val p = if (ch == "cross_border") "cross" else ch
            o.put("total_eur", o.getInt("${p}_total_lower_eur")).put("total_rmb", o.getInt("${p}_total_lower_rmb"))
                .put("express_eur", fee).put("express_rmb", rmb(fee))
        }
        return o
    }

    /** Shipment events of a sent order, newest first; the last one (state 1) is the signature. */
    private fun logistics(o: JSONObject): JSONArray {
        val sent = o.optLong("sent_time", 0)
        if (sent == 0L) return JSONArray()
        val city = o.optJSONObject("receiver")?.optString("city") ?: ""
        val steps = listOf(0 to ("Berlin" to "快递员已揽收包裹"), 1 to ("Frankfurt" to "包裹已离开法兰克福转运中心"),
            3 to ("上海" to "包裹已到达上海，正在清关"), 5 to (city to "包裹已签收"))
        return JSONArray(steps.filter { sent + it.first * DAY_MS <= System.currentTimeMillis() }.map { (d, s) ->
            JSONObject().put("time", fmt(sent + d * DAY_MS)).put("location", s.first).put("context", s.second).put("state", if (d == 5) 1 else 0)
        }.reversed())
    }

    private fun on(key: String, handler: Req.() -> JSONObject) {
        routes[key] = handler
    }

    init {
        // Users and tokens (captcha, verify, login, register and refresh need no token).
        on("POST /user/captcha/") {
            val phone = s("phone")
            if (!PHONE.matches(phone)) fail("手机号码格式错误")
            val code = (100000 + random.nextInt(900000)).toString()
            captchas[phone] = code
            println("[stub server] SMS to $phone: 验证码 $code")
            ok()
        }
        on("POST /user/verify/") { checkCaptcha(s("phone"), s("captcha")); ok() }
        on("POST /user/register/") {
            checkCaptcha(s("phone"), s("captcha"))
            when {
                s("username").isBlank() -> fail("请输入用户名")
                users.containsKey(s("username")) -> fail("用户名已存在")
                s("password").length < 6 -> fail("密码至少6位")
                !s("email").contains("@") -> fail("邮箱格式错误")
            }
            users[s("username")] = newUser(s("username"), s("password"), JSONObject().put("phone", s("phone")).put("email", s("email")))
            captchas.remove(s("phone"))
            ok()
        }
        on("POST /user/login/") {
            val user = users[s("username")]
            if (user == null || user.pw != s("password")) fail("用户名或密码错误", "101")
            issue(user)
        }
        on("POST /user/refresh/") { issue(refreshTokens[s("refresh_token")] ?: fail("登录已失效，请重新登录", "104", 401)) }
        on("GET /user/info/") { JSONObject().put("user_info", u.info) }
        on("PATCH /user/info/") {
            if (INFO_KEYS.take(8).any { s(it).isBlank() }) fail("基本信息不能留空")
            if (!PHONE.matches(s("phone"))) fail("手机格式错误")
            INFO_KEYS.forEach { u.info.put(it, s(it)) }
            ok().put("user_info", u.info)
        }
        on("POST /user/change_password/") {
            if (s("new_psw").length < 6) fail("密码至少6位")
            u.pw = s("new_psw")
            ok()
        }

        // Contacts: every write must carry the current timestamp and moves it on.
        on("GET /contact/") { JSONObject().put("timestamp", u.contactTs).put("contacts", JSONArray(u.contacts)) }
        on("POST /contact/") { contactWrite(null, "501") }
        on("PATCH /contact/") { contactWrite(find(u.contacts, "id", s("id"), "联系人不存在"), "501") }
        on("DELETE /contact/") {
            if (i("timestamp") != u.contactTs) fail("联系人信息已更新，请刷新后重试", "502")
            u.contacts.remove(find(u.contacts, "id", s("id"), "联系人不存在"))
            u.contactTs = stamp(u.contactTs)
            ok().put("timestamp", u.contactTs)
        }

        // Goods: the same timestamp rule, code 302 when stale.
        on("GET /item/") { JSONObject().put("timestamp", u.goodsTs).put("items", JSONArray(u.items)) }
        on("POST /item/") {
            if (i("timestamp") != u.goodsTs) fail("物品信息已更新，请刷新后重试", "302")
            val price = i("price")
            val weight = s("weight").toDoubleOrNull() ?: 0.0
            when {
                s("item_name").isBlank() -> fail("请输入物品名称")
                s("brand").isBlank() -> fail("请输入品牌")
                price <= 0 -> fail("请输入单价")
                !(weight > 0) -> fail("请输入重量")
            }
            val item = if (s("id").isEmpty()) JSONObject().put("id", nextId()).also { u.items.add(0, it) }
            else find(u.items, "id", s("id"), "物品不存在")
            listOf("barcode", "item_name", "brand", "standard", "unit").forEach { item.put(it, s(it)) }
            val (status, comment) = when {
                price > 500000 -> "unapproved" to "单价超过5000元，不能寄送"
                s("barcode").isBlank() || s("barcode") == "1" -> "limited" to "无条形码，仅限行邮渠道，订单需人工审核"
                else -> "approved" to ""
            }
            item.put("price", price).put("weight", weight).put("review_status", status).put("review_comment", comment)
            u.goodsTs = stamp(u.goodsTs)
            ok().put("timestamp", u.goodsTs).put("item", item)
        }
        on("DELETE /item/") {
            if (i("timestamp") != u.goodsTs) fail("物品信息已更新，请刷新后重试", "302")
            u.items.remove(find(u.items, "id", s("id"), "物品不存在"))
            u.goodsTs = stamp(u.goodsTs)
            ok().put("timestamp", u.goodsTs)
        }
        on("GET /item/search/") {
            JSONObject().put("item", u.items.firstOrNull { s("barcode").isNotEmpty() && it.optString("barcode") == s("barcode") } ?: JSONObject.NULL)
        }
        on("GET /e-express/items/") { JSONObject().put("item_types", luxuryTypes) }

        // Orders.
        on("POST /order/estimation/") { JSONObject().put("order", estimate(u, json)) }
        on("POST /order/") {
            val o = estimate(u, json)
            val ch = o.getString("channel")
            if (ch.isEmpty()) fail("两种渠道均不可用，请调整订单内容")
            o.optString("${ch}_error_message").let { if (it.isNotEmpty()) fail(it) }
            val receiver = find(u.contacts, "id", json.optString("receiver_id"), "请选择收件人")
            if (ch != "hongkong" && receiver.optString("id_number").isEmpty()) fail("收件人缺少身份证号码")
            val limited = (0 until o.getJSONArray("items").length()).any { o.getJSONArray("items").getJSONObject(it).optString("review_status") == "limited" }
            o.put("order_id", nextId()).put("status", if (limited) "unreviewed" else "unpaid").put("create_time", fmt(System.currentTimeMillis()))
                .put("receiver", JSONObject(receiver.toString())).put("sender", JSONObject(u.info.toString()))
                .put("is_sms", json.optBoolean("is_sms")).put("ref1", json.optString("ref1")).put("ref2", json.optString("ref2"))
            u.orders.add(0, o)
            ok().put("order", o)
        }
        on("POST /order/cancel/") {
            val o = find(u.orders, "order_id", s("order_id"), "订单不存在")
            val e = u.expresses.firstOrNull { it.optString("id") == o.optString("express_id") }
            if (o.optString("status") !in listOf("unreviewed", "unpaid") || (e != null && e.optString("status") != "unpaid")) fail("该订单不能取消")
            o.remove("express_id")
            o.put("status", "canceled")
            ok()
        }
        on("GET /order/unreviewed/") { page(u.orders.filter { it.optString("status") == "unreviewed" }, s("starting_after"), "order_id", "orders") }
        on("GET /order/unexpress/") { page(unexpressed(u), s("starting_after"), "order_id", "orders") }
        on("GET /order/count/") { JSONObject().put("unexpress", unexpressed(u).size) }

        // Shipments (expresses), pick-ups and logistics.
        on("GET /express/") { JSONObject().put("express", expressJson(u, express(s("express_id")), true)) }
        on("POST /express/") {
            if (s("name").isBlank()) fail("请输入发货名称")
            val e = JSONObject().put("id", nextId()).put("name", s("name")).put("status", "unpaid").put("create_time", fmt(System.currentTimeMillis()))
            u.expresses.add(0, e)
            ok().put("express", expressJson(u, e, false))
        }
        on("DELETE /express/") {
            val e = express(s("express_id"))
            if (e.optString("status") != "unpaid") fail("已支付的发货不能删除")
            ordersOf(u, e).forEach { it.remove("express_id") }
            u.expresses.remove(e)
            ok()
        }
        on("GET /express/unpaid/") {
            page(u.expresses.filter { it.optString("status") == "unpaid" }.map { expressJson(u, it, false) }, s("starting_after"), "id", "express")
        }
        on("GET /express/paid/") {
            page(u.expresses.filter { it.optString("status") != "unpaid" }.map { expressJson(u, it, false) }, s("starting_after"), "id", "express")
        }
        on("POST /express/orders/") {
            val e = unpaidExpress(s("express_id"))
            val orders = orderIds().map { find(u.orders, "order_id", it, "订单不存在") }
            if (orders.isEmpty()) fail("请选择订单")
            orders.forEach {
                if (it.optString("status") != "unpaid") fail("订单${it.optString("order_id")}不能加入发货")
                if (it.has("express_id") && it.optString("express_id") != e.optString("id")) fail("订单${it.optString("order_id")}已在其他发货中")
            }
            orders.forEach { it.put("express_id", e.optString("id")) }
            ok().put("express", expressJson(u, e, false))
        }
        on("DELETE /express/orders/") {
            val e = unpaidExpress(s("express_id"))
            val orders = orderIds().map { find(ordersOf(u, e), "order_id", it, "订单不在该发货中") }
            if (orders.isEmpty()) fail("请选择订单")
            orders.forEach { it.remove("express_id") }
            ok()
        }
        on("POST /express/cancel/") {
            val e = express(s("express_id"))
            if (e.optString("status") != "paid") fail("只有已支付的发货可以取消")
            e.put("status", "canceled")
            ordersOf(u, e).forEach { it.put("status", "canceled").remove("sent_time") }
            u.balance += e.getInt("paid_eur")
            history(u, "退款", e.getString("id"), e.getInt("paid_eur"), e.getInt("paid_rmb"), "余额支付")
            ok().put("balance", u.balance)
        }
        on("POST /express/appointment/") {
            checkPickupTime(s("date"), s("ready_time"), s("close_time"))
            val n = i("goods_amount")
            if (n !in 1..50) fail("包裹数量须在1到50之间")
            if (listOf("AddressLine", "City", "PostalCode", "phone").any { s(it).isBlank() }) fail("请输入完整信息")
            val price = pickupEur(n)
            val pk = JSONObject().put("id", nextId()).put("status", "unpaid").put("goods_amount", n).put("floor", i("floor"))
                .put("eur_price", price).put("rmb_price", rmb(price))
            listOf("date", "ready_time", "close_time", "AddressLine", "City", "StateProvince", "PostalCode", "CountryCode", "phone")
                .forEach { pk.put(it, s(it)) }
            u.pickups.add(0, pk)
            JSONObject().put("pay_id", newPayment(u, "pickup", pk.getString("id"), price).getString("id"))
                .put("eur_price", price).put("rmb_price", rmb(price))
        }
        on("GET /express/appointment/") {
            checkPickupTime(s("date"), s("ready_time").padStart(4, '0'), s("close_time").padStart(4, '0'))
            JSONObject().put("eur_price", pickupEur(1)).put("rmb_price", rmb(pickupEur(1)))
        }
        on("GET /express/pickup/") { page(u.pickups.filter { it.optString("status") != "unpaid" }, s("starting_after"), "id", "pick_ups") }
        on("GET /transfer/") { JSONObject().put("data", logistics(find(u.orders, "order_id", s("nu"), "订单不存在"))) }

        // Payments.
        on("POST /pay/recharge/") {
            if (i("fee") <= 0) fail("请填写充值金额", http = 400)
            val p = newPayment(u, "recharge", "", i("fee"))
            JSONObject().put("id", p.getString("id")).put("fee", i("fee")).put("cards", JSONArray(u.cards))
        }
        on("GET /pay/balance/") { JSONObject().put("balance", u.balance) }
        on("POST /pay/balance/") {
            val p = payable()
            if (p.getString("type") == "recharge") fail("充值不能使用余额支付")
            if (u.balance < p.getInt("total_eur")) fail("余额不足（当前余额 € %.2f），请先充值".format(Locale.US, u.balance / 100.0))
            u.balance -= p.getInt("total_eur")
            settle(u, p, "余额支付")
            ok().put("balance", u.balance)
        }
        on("GET /pay/card/") { JSONObject().put("cards", JSONArray(u.cards)) }
        on("POST /pay/card/") {
            val iban = s("iban").replace(" ", "").uppercase()
            val bic = s("bic").uppercase()
            if (!IBAN.matches(iban) || BigInteger((iban.drop(4) + iban.take(4)).map { if (it.isDigit()) "$it" else "${it - 'A' + 10}" }
                    .joinToString("")).mod(BigInteger.valueOf(97)).toInt() != 1) fail("IBAN格式错误")
            if (!BIC.matches(bic)) fail("BIC格式错误")
            val card = JSONObject().put("id", nextId()).put("iban_last_four", iban.takeLast(4)).put("bic", bic)
            u.cards.add(card)
            ok().put("card", card)
        }
        on("DELETE /pay/card/") {
            u.cards.remove(find(u.cards, "id", s("card_id"), "银行卡不存在"))
            ok()
        }
        on("POST /pay/express/") {
            val e = unpaidExpress(s("express"))
            val total = ordersOf(u, e).sumOf { it.optInt("total_eur") }
            if (total <= 0) fail("发货中没有订单")
            val p = newPayment(u, "express", e.getString("id"), total, ordersOf(u, e).sumOf { it.optInt("total_rmb") })
            JSONObject().put("id", p.getString("id")).put("total_eur", total).put("total_rmb", p.getInt("total_rmb"))
        }
        on("POST /pay/pingxx/") {
            val p = payable()
            if (s("channel").isBlank()) fail("请选择支付渠道")
            JSONObject().put("id", "ch_" + UUID.randomUUID().toString().replace("-", "").take(24)).put("object", "charge")
                .put("created", nowSec()).put("livemode", false).put("paid", false).put("channel", s("channel"))
                .put("order_no", p.getString("id")).put("amount", p.getInt("total_rmb")).put("currency", "cny")
                .put("subject", PAY_TYPES.getValue(p.getString("type"))).put("body", "Voltoo ${p.getString("id")}")
        }
        // The payment service's notice of a paid charge: settles its pay order once.
        on("POST /pay/notify/") {
            val id = json.optString("order_no")
            val (owner, p) = users.values.firstNotNullOfOrNull { o -> o.payments[id]?.let { o to it } } ?: fail("支付单不存在")
            if (p.optString("status") == "unpaid") settle(owner, p, if (json.optString("channel") == "wx") "微信支付" else "支付宝")
            ok()
        }
        on("POST /pay/sepa/") {
            val p = payable()
            find(u.cards, "id", s("card_id"), "银行卡不存在")
            settle(u, p, "欧洲信用卡支付")
            ok()
        }
        on("GET /pay/history/") { page(u.pays, s("starting_after"), "id", "pays") }

        // Return waybills: 5 euro a bill, numbers issued once paid.
        on("POST /way_bill/") {
            val n = i("count")
            val carrier = s("type").uppercase()
            when {
                n !in 1..20 -> fail("回邮单数量须在1到20之间")
                carrier !in listOf("DHL", "UPS") -> fail("请选择承运商")
                listOf("first_name", "last_name", "street", "street_nr", "postal_code").any { s(it).isBlank() } -> fail("请输入完整信息")
            }
            val p = newPayment(u, "way_bill", "", n * WAY_BILL_EUR).put("count", n).put("carrier", carrier)
            JSONObject().put("id", p.getString("id")).put("total_eur", n * WAY_BILL_EUR).put("total_rmb", p.getInt("total_rmb")).put("balance", u.balance)
        }
        on("GET /way_bill/") { page(u.bills, s("starting_after"), "id", "bills") }

        // Home counts and notices.
        on("GET /home/") {
            val latest = notices.firstOrNull()
            val fresh = latest != null && latest.time * 1000L > u.noticeSeen
            JSONObject().put("wait_for_express", unexpressed(u).size).put("express", u.expresses.count { it.optString("status") == "unpaid" })
                .put("index_notice", latest?.title ?: "").put("new_notice", fresh).put("alert_info", if (fresh) "新公告：${latest!!.title}" else "")
        }
        on("GET /notice") {
            u.noticeSeen = System.currentTimeMillis()
            JSONObject().put("notice", JSONArray(notices.map {
                JSONObject().put("id", it.id).put("create_time", it.time).put("title", it.title).put("url", "$base/static/notice/${it.id}.pdf")
            }))
        }

        // Seed: one user with a complete profile, two notices.
        users["demo"] = newUser("demo", "demo1234", JSONObject().put("first_name", "Max").put("last_name", "Mustermann")
            .put("phone", "+4915112345678").put("email", "demo@example.com").put("street", "Hauptstraße").put("street_nr", "12")
            .put("city", "Berlin").put("postal_code", "10115"))
        notices += Notice(nextId(), nowSec() - 3600, "运费价格表更新通知", priceListLines())
        notices += Notice(nextId(), nowSec() - 3 * 86400, "周末及节假日取件安排", listOf("Pick-up schedule",
            "Pick-ups run Monday to Friday, 08:00-17:00, in slots of at least two hours.",
            "No pick-ups on weekends. Book at least one day ahead.", "Price: EUR 6.00 for one parcel, EUR 1.00 for each further parcel."))
    }

    private companion object {
        const val JSON_TYPE = "application/json; charset=utf-8"
        const val PDF_TYPE = "application/pdf"
        const val TOKEN_LIFETIME_MS = 3600_000L
        const val DAY_MS = 86400_000L
        val OPEN = setOf("/user/captcha/", "/user/verify/", "/user/login/", "/user/register/", "/user/refresh/", "/pay/notify/")
        val INFO_KEYS = listOf("first_name", "last_name", "phone", "email", "street", "street_nr", "city", "postal_code", "manage_tax_id", "company")
        val PAY_TYPES = mapOf("recharge" to "充值", "express" to "发货", "way_bill" to "回邮单", "pickup" to "预约取件")
        val PHONE = Regex("\\+?\\d{10,15}")
        val ID_NUMBER = Regex("\\d{15}|\\d{17}[\\dXx]")
        val IBAN = Regex("[A-Z]{2}\\d{2}[A-Z0-9]{11,30}")
        val BIC = Regex("[A-Z]{6}[A-Z0-9]{2}([A-Z0-9]{3})?")
    }
}

/** Start command: runs the server until the process ends. */
fun main() {
    val url = StubServer().start()
    println("StubServer running at $url (user demo / demo1234)")
    Thread.sleep(Long.MAX_VALUE)
}
