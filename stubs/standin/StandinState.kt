// Plain stand-in for the rental backend's data (part of the stand-in server, see StandinServer.kt): the state
// loaded from stubs/standin/data.json - users with wallet and deposit, shops, boxes with slots and power banks,
// desktop chargers, orders, payments, coupons, messages - and the rules that change it (lease, return, pay).
package standin

import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.sqrt

/** Pay ways as the app sends them (PayConstant): 2 WeChat app, 4 Alipay app, 6 wallet; 1/3 are the H5 forms. */
const val PAY_WALLET = 6

class StandinState(val db: JSONObject) {

    init {
        // Times in the data file are relative to the start: "-3d", "+20d", "-90m", "-2h".
        val rel = Regex("([+-])(\\d+)([dhm])")
        fun at(v: Any?): Long? = (v as? String)?.let { rel.matchEntire(it) }?.let { m ->
            now() + (if (m.groupValues[1] == "-") -1 else 1) * m.groupValues[2].toLong() *
                    when (m.groupValues[3]) { "d" -> 86_400_000L; "h" -> 3_600_000L; else -> 60_000L }
        }
        listOf("users", "orders", "coupons").forEach { name -> objs(name).forEach { o -> o.keys.toList().forEach { k -> at(o[k])?.let { o[k] = it } } } }
        listOf("balance", "messages").forEach { name -> objs(name).forEach { o -> o.keys.toList().forEach { k -> at(o[k])?.let { o[k] = time(it) } } } }
    }

    fun arr(name: String): JSONArray = db.getJSONArray(name) ?: JSONArray().also { db[name] = it }
    fun objs(name: String): List<JSONObject> = arr(name).map { it as JSONObject }
    val rates: JSONObject get() = db.getJSONObject("rates")

    fun now() = System.currentTimeMillis()
    fun next(prefix: String): String {
        val n = db.getIntValue("seq") + 1
        db["seq"] = n
        return prefix + SimpleDateFormat("yyyyMMdd", Locale.US).format(Date()) + String.format("%04d", n)
    }

    // ---- users ----
    fun userByToken(token: String?): JSONObject? = token?.takeIf { it.isNotEmpty() }?.let { t -> objs("users").firstOrNull { it.getString("token") == t } }
    fun userById(id: String?): JSONObject? = objs("users").firstOrNull { it.getString("userId") == id }
    fun userBy(key: String, value: String?): JSONObject? = value?.takeIf { it.isNotEmpty() }?.let { v -> objs("users").firstOrNull { it.getString(key) == v } }

    fun newUser(nick: String, picUrl: String): JSONObject {
        val id = (objs("users").maxOfOrNull { it.getString("userId").toInt() } ?: 10000) + 1
        val u = JSONObject(true).fluentPut("userId", "$id").fluentPut("token", "tok-$id").fluentPut("nick", nick)
                .fluentPut("picUrl", picUrl).fluentPut("mobile", "").fluentPut("wallet", "0.00").fluentPut("deposit", "0.00")
                .fluentPut("memberType", 0).fluentPut("memberEnd", 0L).fluentPut("growGrade", 1)
        arr("users").add(u)
        return u
    }

    fun isMember(u: JSONObject) = u.getLongValue("memberEnd") > now()
    fun memberDays(u: JSONObject) = if (isMember(u)) ceil((u.getLongValue("memberEnd") - now()) / 86_400_000.0).toInt() else 0
    fun wallet(u: JSONObject) = cents(u["wallet"])
    fun deposit(u: JSONObject) = cents(u["deposit"])

    /** Moves the wallet by delta cents and writes the balance record the wallet list shows. */
    fun walletMove(u: JSONObject, delta: Int, title: String, mark: String) {
        u["wallet"] = yuan(wallet(u) + delta)
        arr("balance").add(0, JSONObject(true).fluentPut("userId", u["userId"]).fluentPut("balanceType", if (delta < 0) 1 else 2)
                .fluentPut("balanceTitle", title).fluentPut("balanceAmount", (if (delta < 0) "-" else "+") + yuan(Math.abs(delta)))
                .fluentPut("balanceTime", time(now())).fluentPut("balanceMark", mark).fluentPut("payTime", time(now()))
                .fluentPut("walletAmount", u["wallet"]))
    }

    fun message(u: JSONObject, type: Int, title: String, content: String) {
        arr("messages").add(0, JSONObject(true).fluentPut("msgId", next("MSG")).fluentPut("userId", u["userId"]).fluentPut("type", type)
                .fluentPut("title", title).fluentPut("content", content).fluentPut("createTime", time(now()))
                .fluentPut("status", 0).fluentPut("url", "{base}h5/msg"))
    }

    // ---- shops and devices ----
    fun shop(id: String?): JSONObject? = objs("shops").firstOrNull { it.getString("id") == id }
    fun box(no: String?): JSONObject? = objs("boxes").firstOrNull { it.getString("deviceNo") == no }
    fun desktop(no: String?): JSONObject? = objs("desktops").firstOrNull { it.getString("deviceNo") == no }
    fun slots(box: JSONObject): List<JSONObject> = box.getJSONArray("slots").map { it as JSONObject }
    fun batteries(box: JSONObject) = slots(box).count { it.getString("powerbankNo") != null }

    /** Where a power bank is: its box slot, or the order of whoever holds it. */
    fun findPowerbank(no: String): Pair<JSONObject, JSONObject>? {
        objs("boxes").forEach { b -> slots(b).firstOrNull { it.getString("powerbankNo") == no }?.let { return b to it } }
        return null
    }
    /** Another user's unlock (unlocking, or open for the power bank to be taken) holds the box: the user queues. */
    fun busyFor(box: JSONObject, u: JSONObject) = objs("orders").any {
        it["boxNo"] == box["deviceNo"] && it["userId"] != u["userId"] && it["phase"] in listOf("unlock", "take")
    }
    fun holderOrder(powerbankNo: String): JSONObject? = objs("orders").firstOrNull {
        it["kind"] == "box" && it["powerbankNo"] == powerbankNo && it.getString("phase") in ACTIVE
    }
    fun powerbankKnown(no: String) = findPowerbank(no) != null || objs("orders").any { it["powerbankNo"] == no && it["phase"] != "lost" }

    /** Shop device type as the map draws it: 1 desktop chargers, 2 boxes, 3 both, 0 none. */
    fun shopDeviceType(shopId: String): Int =
            (if (objs("desktops").any { it["shopId"] == shopId }) 1 else 0) + (if (objs("boxes").any { it["shopId"] == shopId }) 2 else 0)

    // ---- orders ----
    fun order(no: String?): JSONObject? = objs("orders").firstOrNull { it.getString("orderNo") == no }
    fun userOrders(u: JSONObject, kind: String) = objs("orders").filter { it["userId"] == u["userId"] && it["kind"] == kind }
    /** The box order in progress: unlocking, waiting to be taken, or in use. */
    fun activeBox(u: JSONObject) = userOrders(u, "box").firstOrNull { it.getString("phase") in ACTIVE }
    /** Finished box orders not paid yet (status 3); lost ones carry a compensation. */
    fun unpaidBox(u: JSONObject) = userOrders(u, "box").filter { it.getIntValue("status") == 3 }
    fun debt(u: JSONObject) = unpaidBox(u).sumOf { it.getIntValue("amount") }
    fun runningDesktop(u: JSONObject, deviceNo: String? = null) = userOrders(u, "desktop").firstOrNull {
        it.getIntValue("status") == 2 && it.getLongValue("endTime") > now() && (deviceNo == null || it["deviceNo"] == deviceNo)
    }

    /** Box rent in cents: free minutes (members get more), then unit price per started unit, capped per day and in total. */
    fun boxCost(o: JSONObject, member: Boolean, end: Long = now()): Int {
        val start = o.getLongValue("loanTime").takeIf { it > 0 } ?: return 0
        val minutes = ceil((end - start) / 60_000.0).toInt()
        val free = rates.getIntValue(if (member) "memberFreeMinutes" else "freeMinutes")
        if (minutes <= free) return 0
        val unitPrice = cents(rates["unitPrice"]) / (if (member) 2 else 1)
        val units = ceil((minutes - free) / rates.getDoubleValue("unitMinutes")).toInt()
        val days = ceil(minutes / 1440.0).toInt()
        return minOf(units * unitPrice, days * cents(rates["dayLimit"]), cents(rates["totalLimit"]))
    }

    /** Ends a box order: the power bank goes into the box's first free slot; the rent is due (status 3) unless it is 0. */
    fun returnBox(o: JSONObject, box: JSONObject) {
        val slot = slots(box).firstOrNull { it.getString("powerbankNo") == null } ?: throw ApiError(603, "该机柜没有空余的归还口")
        slot.fluentPut("powerbankNo", o["powerbankNo"]).fluentPut("power", o["power"])
        val u = userById(o.getString("userId"))!!
        val amount = boxCost(o, isMember(u))
        o.fluentPut("phase", "done").fluentPut("returnTime", now()).fluentPut("returnBoxNo", box["deviceNo"])
                .fluentPut("returnShopId", box["shopId"]).fluentPut("amount", amount).fluentPut("status", if (amount == 0) 4 else 3)
        if (amount == 0) o["payTime"] = now()
        message(u, 3, "归还成功", "充电宝已归还至${shop(box.getString("shopId"))?.getString("shopName")}，费用${yuan(amount)}元")
    }

    /** Puts the power bank of an order that never left the box back into its slot and cancels the order. */
    fun cancelBox(o: JSONObject) {
        box(o.getString("boxNo"))?.let { b -> slots(b).first { it.getIntValue("slot") == o.getIntValue("slot") }
                .fluentPut("powerbankNo", o["powerbankNo"]).fluentPut("power", o["power"]) }
        o.fluentPut("phase", "cancel").fluentPut("status", 0).fluentPut("amount", 0)
    }

    // ---- payments ----
    /**
     * Pays [amount] cents for [purpose] ("box", "desktop", "recharge", "deposit", "member", "repay") by pay way:
     * 0 cents is settled at once (zero pay), the wallet (6) is charged at once or answers 501 when short,
     * WeChat (1/2) and Alipay (3/4) give the SDK parameters and stay pending: no channel confirms them here (only a
     * test may, by calling [settle] from test code).
     * OrderResp.payType is the pay way in PayConstant's codes (what BuyVipActivity compares it with), 0 for zero pay.
     */
    fun pay(u: JSONObject, payNo: String, payway: Int, amount: Int, purpose: String, extra: JSONObject = JSONObject()): JSONObject {
        if (payway !in listOf(1, 2, 3, 4, PAY_WALLET)) throw ApiError(502, "不支持的支付方式")
        arr("payments").removeIf { (it as JSONObject)["payNo"] == payNo && it["status"] == "pending" }
        val p = JSONObject(true).fluentPut("payNo", payNo).fluentPut("userId", u["userId"]).fluentPut("payway", payway)
                .fluentPut("amount", amount).fluentPut("purpose", purpose).fluentPut("status", "pending")
        p.putAll(extra)
        arr("payments").add(p)
        val resp = JSONObject(true).fluentPut("orderNo", payNo).fluentPut("alipayUrl", "").fluentPut("isZeropay", false)
                .fluentPut("xiaodianPay", "").fluentPut("payMap", null)
        when {
            amount == 0 -> { settle(p); resp.fluentPut("isZeropay", true).fluentPut("payType", 0) }
            payway == PAY_WALLET -> {
                if (purpose == "recharge") throw ApiError(502, "不支持的支付方式")
                if (wallet(u) < amount) throw ApiError(501, "余额不足")
                walletMove(u, -amount, TITLES[purpose] ?: purpose, payNo)
                settle(p)
                resp["payType"] = PAY_WALLET
            }
            payway <= 2 -> resp.fluentPut("payType", payway).fluentPut("payMap", JSONObject(true).fluentPut("appid", db.getJSONObject("wechat")["appId"])
                    .fluentPut("partnerid", "1900000109").fluentPut("prepayid", "wx$payNo").fluentPut("package", "Sign=WXPay")
                    .fluentPut("noncestr", md5(payNo).take(16)).fluentPut("timestamp", "${now() / 1000}")
                    .fluentPut("sign", md5("$payNo$amount").uppercase()).fluentPut("signType", "MD5"))
            else -> resp.fluentPut("payType", payway).fluentPut("alipayUrl", "app_id=${db.getJSONObject("alipay")["appId"]}&method=alipay.trade.app.pay" +
                    "&out_trade_no=$payNo&total_amount=${yuan(amount)}&subject=${purpose}&sign_type=RSA2&sign=standin")
        }
        return resp
    }

    /** Applies a payment's effect and marks it paid. */
    fun settle(p: JSONObject) {
        if (p["status"] == "paid") return
        p["status"] = "paid"
        val u = userById(p.getString("userId"))!!
        val amount = p.getIntValue("amount")
        when (p["purpose"]) {
            "recharge" -> walletMove(u, amount + p.getIntValue("bonus"), "充值", p.getString("payNo"))
            "deposit" -> u["deposit"] = yuan(deposit(u) + amount)
            "member" -> addMember(u, p.getIntValue("days"))
            "box", "repay", "desktop" -> p.getJSONArray("orders").forEach { no ->
                val o = order(no as String)!!
                // a payment for several orders (arrears) pays each its own amount
                o.fluentPut("payTime", now()).fluentPut("paid", if (p.getJSONArray("orders").size > 1) o.getIntValue("amount") else amount)
                        .fluentPut("payway", p["payway"])
                if (o["kind"] == "desktop") {
                    val minutes = o.getIntValue("minutes")
                    o.fluentPut("status", 2).fluentPut("startTime", now()).fluentPut("endTime", now() + minutes * 60_000L)
                            .fluentPut("secret", (1000 + Math.floorMod(no.hashCode(), 9000)).toString())
                } else o["status"] = 4
                o.getString("couponCaseId")?.let { c -> objs("coupons").firstOrNull { it["couponCaseId"] == c }?.put("used", true) }
                if (p.getIntValue("memberDays") > 0) addMember(u, p.getIntValue("memberDays"))
            }
        }
        message(u, 1, "支付成功", "${TITLES[p["purpose"]] ?: p["purpose"]}已支付${yuan(amount)}元")
    }

    fun addMember(u: JSONObject, days: Int) {
        u["memberEnd"] = maxOf(now(), u.getLongValue("memberEnd")) + days * 86_400_000L
        if (u.getIntValue("memberType") == 0) u["memberType"] = 2
    }

    // ---- coupons ----
    /** 1 usable, 2 expired, 3 used, 0 not for this device kind ("box"/"desktop"; null = any). */
    fun couponState(c: JSONObject, kind: String?): Int = when {
        c.getBooleanValue("used") -> 3
        c.getLongValue("endTimems") < now() -> 2
        kind != null && c.getIntValue("deviceType") != 0 && c.getIntValue("deviceType") != (if (kind == "box") 1 else 2) -> 0
        else -> 1
    }

    /** The user's coupon by couponCaseId, usable for this kind, or an error. */
    fun coupon(u: JSONObject, caseId: String?, kind: String): JSONObject? {
        if (caseId.isNullOrEmpty()) return null
        val c = objs("coupons").firstOrNull { it["couponCaseId"] == caseId && it["userId"] == u["userId"] } ?: throw ApiError(402, "优惠券不存在")
        if (couponState(c, kind) != 1) throw ApiError(403, "优惠券不可用")
        return c
    }

    fun afterCoupon(amount: Int, c: JSONObject?): Int =
            if (c == null || amount < cents(c["minimumLimit"])) amount else maxOf(0, amount - cents(c["amount"]))

    companion object {
        val ACTIVE = listOf("unlock", "take", "use")
        val TITLES = mapOf("box" to "充电宝租借", "desktop" to "座充充电", "recharge" to "充值", "deposit" to "押金",
                "member" to "会员", "repay" to "欠费补缴")

        fun cents(v: Any?): Int = Math.round((v?.toString()?.toDoubleOrNull() ?: 0.0) * 100).toInt()
        fun yuan(c: Int): String = String.format(Locale.US, "%s%d.%02d", if (c < 0) "-" else "", Math.abs(c / 100), Math.abs(c % 100))
        fun time(ms: Long): String = if (ms <= 0) "" else SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(ms))
        fun md5(s: String): String = MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

        /** Metres between two points (equirectangular; the stand-in's shops are a few km apart). */
        fun distance(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
            val x = Math.toRadians(lng2 - lng1) * cos(Math.toRadians((lat1 + lat2) / 2))
            val y = Math.toRadians(lat2 - lat1)
            return sqrt(x * x + y * y) * 6_371_000
        }
    }
}
