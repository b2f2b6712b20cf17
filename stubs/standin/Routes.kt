// Plain stand-in for the rental backend's API (part of the stand-in server, see StandinServer.kt): the path tables.
// Each answer is computed from the request and StandinState; none is canned per path where the request matters.
// Error codes: 206 needs login, 301 unknown device, 302 device offline, 303 deposit needed, 304 unpaid order,
// 305 order in progress, 308/309 deposit, 310 unknown shop, 311 no such order, 350 desktop failed to open,
// 401/410 redeem code invalid/used, 402/403 coupon, 404 unknown item, 405/406 phone/SMS code, 407 sign-in,
// 501 wallet short, 502 pay way, 601 no power bank to lend, 603 no free slot.
package standin

import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import standin.StandinState.Companion.cents
import standin.StandinState.Companion.distance
import standin.StandinState.Companion.md5
import standin.StandinState.Companion.time
import standin.StandinState.Companion.yuan

object Routes {
    /** Answers wrapped in the app's envelope {"success","code","msg","data"}. */
    val envelope = HashMap<String, (Req) -> Any?>()
    /** Answers in another service's own shape (WeChat web API, Tencent WebService). */
    val plain = HashMap<String, (Req) -> Any?>()

    private fun on(vararg paths: String, h: (Req) -> Any?) = paths.forEach { envelope[it] = h }
    private fun raw(vararg paths: String, h: (Req) -> Any?) = paths.forEach { plain[it] = h }
    private fun obj(vararg kv: Pair<String, Any?>) = JSONObject(true).apply { kv.forEach { put(it.first, it.second) } }
    private fun <T> page(list: List<T>, r: Req, size: Int = 20): List<T> =
            list.drop(r.str("offset")?.let { r.int("offset") } ?: ((r.int("page", 1) - 1) * r.int("pageSize", size))).take(r.int("pageSize", size))

    init {
        users(); shops(); devices(); boxes(); desktops(); payments(); lists(); feedback(); members(); common(); maps(); wechat()
    }

    // ---------------- users ----------------
    private fun userResp(st: StandinState, u: JSONObject) = obj("userId" to u["userId"], "mobile" to u["mobile"], "nick" to u["nick"],
            "isMember" to st.isMember(u), "memberType" to (if (st.isMember(u)) u.getIntValue("memberType") else 0),
            "deviceNo" to st.activeBox(u)?.get("powerbankNo"), "budge" to st.objs("messages").count { it["userId"] == u["userId"] && it.getIntValue("status") == 0 },
            "picUrl" to u["picUrl"], "startTime" to 0L, "endTime" to u.getLongValue("memberEnd"), "currentTime" to st.now(), "growGrade" to u["growGrade"])

    private fun login(st: StandinState, u: JSONObject) = userResp(st, u).fluentPut("returnToken", u["token"])

    private fun users() {
        on("1.0/user/loginWx") { r ->
            val openid = r.need("openid")
            val u = r.state.userBy("wxOpenid", openid) ?: r.state.newUser(r.str("nickname") ?: "微信用户", r.str("headimgurl") ?: "")
                    .fluentPut("wxOpenid", openid).fluentPut("wxUnionid", r.str("unionid"))
            login(r.state, u)
        }
        on("1.0/user/loginAli") { r ->
            val codes = r.state.db.getJSONObject("alipay").getJSONObject("authCodes")
            val aliId = r.str("alipayUserId")?.takeIf { it.isNotEmpty() } ?: codes.getString(r.str("authCode") ?: "")
            ?: throw ApiError(407, "支付宝授权失败")
            login(r.state, r.state.userBy("alipayUserId", aliId) ?: r.state.newUser("支付宝用户", "").fluentPut("alipayUserId", aliId))
        }
        on("1.0/user/info") { r -> userResp(r.state, r.user) }
        on("1.0/user/sendSmsToken") { r ->
            val u = r.user
            val mobile = r.need("mobile")
            if (!Regex("1\\d{10}").matches(mobile)) throw ApiError(405, "手机号格式不正确")
            val bound = r.state.objs("users").any { it["mobile"] == mobile && it !== u }
            if (!bound) u.fluentPut("smsMobile", mobile).fluentPut("smsCode", r.state.db.getJSONObject("sms")["code"])
            obj("hasBinded" to bound)
        }
        on("1.0/user/bindMobile") { r ->
            val u = r.user
            if (u["smsMobile"] != r.need("mobile") || u["smsCode"] != r.need("code")) throw ApiError(406, "验证码错误")
            u.fluentPut("mobile", u.remove("smsMobile")).remove("smsCode")
            obj("mobile" to u["mobile"])
        }
        on("1.0/user/msgList") { r ->
            val uid = r.user["userId"]
            page(r.state.objs("messages").filter { it["userId"] == uid }, r)
        }
        on("1.0/user/readMsg") { r ->
            val uid = r.user["userId"]
            val m = r.state.objs("messages").firstOrNull { it["msgId"] == r.need("msgId") && it["userId"] == uid } ?: throw ApiError(404, "消息不存在")
            m["status"] = 1
            obj("msgId" to m["msgId"], "status" to 1)
        }
        on("1.0/user/readAllMsg") { r ->
            val uid = r.user["userId"]
            val mine = r.state.objs("messages").filter { it["userId"] == uid && it.getIntValue("status") == 0 }
            mine.forEach { it["status"] = 1 }
            obj("count" to mine.size)
        }
        on("1.0/user/balanceList") { r ->
            val uid = r.user["userId"]
            val type = r.int("balanceType")
            page(r.state.objs("balance").filter { it["userId"] == uid && (type == 0 || it.getIntValue("balanceType") == type) }, r)
        }
        on("1.0/user/wallet") { r -> depositInfo(r.state, r.user) }
    }

    /** The deposit as the wallet screen reads it: exactly "0" when none is paid. */
    private fun depositText(st: StandinState, u: JSONObject) = if (st.deposit(u) == 0) "0" else yuan(st.deposit(u))

    private fun depositInfo(st: StandinState, u: JSONObject) = obj("walletAmount" to u["wallet"], "depositAmount" to depositText(st, u),
            "returnAmount" to depositText(st, u), "isHasOrder" to (st.activeBox(u) != null || st.debt(u) > 0))

    // ---------------- shops ----------------
    private fun shopJson(st: StandinState, s: JSONObject, uLat: Double?, uLng: Double?): JSONObject {
        val id = s.getString("id")
        val boxes = st.objs("boxes").filter { it["shopId"] == id && it.getBooleanValue("online") }
        val borrow = boxes.sumOf { st.batteries(it) }
        val slots = boxes.sumOf { st.slots(it).size }
        val lat = s.getDoubleValue("latitude")
        val lng = s.getDoubleValue("longitude")
        return obj("id" to id, "shopName" to s["shopName"], "address" to s["address"], "latitude" to lat, "longitude" to lng,
                "distance" to (if (uLat == null || uLng == null) 0.0 else Math.round(distance(uLat, uLng, lat, lng)) / 1000.0), // km, as the app reads it
                "shopDeviceType" to st.shopDeviceType(id), "borrowNum" to borrow, "returnNum" to slots - borrow,
                "tableSupport" to st.objs("desktops").any { it["shopId"] == id }, "mobile" to s["mobile"], "bizTime" to s["bizTime"],
                "picUrl" to s["picUrl"], "detail" to obj("available" to borrow, "total" to slots))
    }

    private fun shops() {
        // Shops within "distance" metres of (latitude, longitude), by device type (0 all, 1 desktop chargers, 2 boxes),
        // keywords and shop types, nearest to the user first, "page" (from 1) of "pageSize". The sign is not checked.
        on("2.0/shop/gets") { r ->
            val st = r.state
            val lat = r.dbl("latitude") ?: throw ApiError(400, "缺少参数latitude")
            val lng = r.dbl("longitude") ?: throw ApiError(400, "缺少参数longitude")
            val uLat = r.dbl("userLatitude") ?: lat
            val uLng = r.dbl("userLongitude") ?: lng
            val within = r.dbl("distance") ?: 2000.0
            val type = r.int("deviceType")
            val keywords = r.str("keywords")?.trim()?.takeIf { it.isNotEmpty() && it != "null" }
            val pri = r.int("priShopType")
            val sec = r.int("secShopType").takeIf { it > 0 }
            val found = st.objs("shops").filter { s ->
                val sdt = st.shopDeviceType(s.getString("id"))
                distance(lat, lng, s.getDoubleValue("latitude"), s.getDoubleValue("longitude")) <= within &&
                        (type == 0 || sdt and type != 0) &&
                        (keywords == null || s.getString("shopName").contains(keywords) || s.getString("address").contains(keywords)) &&
                        (pri == 0 || s.getIntValue("priShopType") == pri) && (sec == null || s.getIntValue("secShopType") == sec)
            }.sortedBy { distance(uLat, uLng, it.getDoubleValue("latitude"), it.getDoubleValue("longitude")) }
            val size = r.int("pageSize", 50)
            val city = nearestCity(st, lat, lng)
            obj("id" to 1, "filters" to st.db["filters"], "shops" to found.drop((r.int("page", 1) - 1) * size).take(size).map { shopJson(st, it, uLat, uLng) },
                    "cityCode" to city["code"], "cityName" to city["name"])
        }
        on("1.0/shop/detail") { r ->
            val s = r.state.shop(r.need("shopId")) ?: throw ApiError(310, "门店不存在")
            shopJson(r.state, s, r.dbl("userLatitude"), r.dbl("userLongitude"))
        }
    }

    // ---------------- devices (scan) ----------------
    private fun payways(st: StandinState, u: JSONObject, wallet: Boolean) = st.objs("payways")
            .filter { wallet || it.getIntValue("payway") != PAY_WALLET }
            .mapIndexed { i, p -> JSONObject(true).fluentPutAll(p).fluentPut("select", i == 0).fluentPut("walletAmount", u["wallet"]) }

    /** What the user can do at a box or with a power bank (DeviceInfo.BOX_ORDER_* codes). */
    private fun leaseAction(st: StandinState, u: JSONObject): Int {
        st.activeBox(u)?.let { return when (it["phase"]) { "unlock" -> 6; "take" -> 7; else -> 8 } }
        val unpaid = st.unpaidBox(u)
        if (unpaid.any { it.getIntValue("compensation") > 0 }) return 2
        if (unpaid.isNotEmpty()) return 10
        if (!st.isMember(u) && st.deposit(u) < cents(st.rates["deposit"])) return 1
        return 3
    }

    private fun deviceBase(st: StandinState, u: JSONObject, type: String, no: String, shopId: String?): JSONObject {
        val s = st.shop(shopId)
        val rates = st.rates
        return obj("type" to type, "deviceNo" to no, "shopId" to shopId, "shopName" to s?.get("shopName"), "shopAddress" to s?.get("address"),
                "shopPic" to s?.get("picUrl"), "shopMobile" to s?.get("mobile"), "devicePic" to "{base}img/device-$type.png",
                "walletAmount" to u["wallet"], "isMember" to st.isMember(u), "currentTime" to st.now(), "owner" to 1,
                "rates" to rates["text"], "price" to rates["unitPrice"], "time" to "${rates["unitMinutes"]}分钟",
                "freeTimeTitle" to "前${rates["freeMinutes"]}分钟免费", "memberPrice" to yuan(cents(rates["unitPrice"]) / 2),
                "memberModelCardFree" to yuan(cents(rates["unitPrice"]) / 2), "memberPayAmount" to memberModel(st, "3")["price"],
                "memberModelFree" to "${rates.getIntValue("memberFreeMinutes") / 60}小时", "memberModelId" to 3,
                "memberModelDesc" to "会员${rates.getIntValue("memberFreeMinutes") / 60}小时内免费，超时费减半",
                "useCouponNum" to st.objs("coupons").count { it["userId"] == u["userId"] && st.couponState(it, "box") == 1 },
                "depositInfo" to obj("depositAmount" to rates["deposit"], "walletAmount" to u["wallet"]),
                "loanInfo" to obj("tips" to st.db["promotionTips"], "originalPrice" to rates["unitPrice"], "currentPrice" to rates["unitPrice"],
                        "promotionTips" to rates["text"]),
                "payways" to payways(st, u, true))
    }

    private fun deviceInfo(r: Req, no: String, letter: String): JSONObject {
        val st = r.state
        val u = r.user
        st.box(no)?.let { box ->
            val action = leaseAction(st, u).let { if ((it == 1 || it == 3) && st.busyFor(box, u)) 12 else it }
            val info = deviceBase(st, u, "b", no, box.getString("shopId"))
                    .fluentPut("deviceType", box["deviceType"]).fluentPut("mac", box["mac"]).fluentPut("action", action).fluentPut("status", 0)
            if (action == 1 || action == 3) {
                if (!box.getBooleanValue("online")) throw ApiError(302, "设备不在线")
                if (st.batteries(box) == 0) throw ApiError(601, "暂无可借充电宝")
            }
            st.activeBox(u)?.let { o -> info.fluentPut("deviceNo", o["boxNo"]).fluentPut("slot", o["slot"]).fluentPut("startTime", o["loanTime"]) }
            return info
        }
        st.desktop(no)?.let { d ->
            val running = st.runningDesktop(u, no)
            val ble = d.getIntValue("deviceType") == 16
            val status = if (letter == "l" && ble && running == null) 2 else if (running != null) 1 else 0
            if (!d.getBooleanValue("online")) throw ApiError(302, "设备不在线")
            return deviceBase(st, u, if (letter == "l") "l" else "d", no, d.getString("shopId"))
                    .fluentPut("deviceType", d["deviceType"]).fluentPut("mac", d["mac"]).fluentPut("cmd", d["cmd"]).fluentPut("cmdType", d["cmdType"])
                    .fluentPut("needPay", running == null).fluentPut("status", status)
                    .fluentPut("action", if (running == null) 0 else if (ble && !running.getBooleanValue("opened")) 13 else 14)
                    .fluentPut("startTime", running?.get("startTime") ?: 0L).fluentPut("endTime", running?.get("endTime") ?: 0L)
                    .fluentPut("sku", st.objs("skus").mapIndexed { i, s -> JSONObject(true).fluentPutAll(s).fluentPut("select", if (i == 0) 1 else 0) })
        }
        if (!st.powerbankKnown(no)) throw ApiError(301, "设备不存在")
        val holder = st.holderOrder(no)
        val info = deviceBase(st, u, "p", no, holder?.getString("loanShopId") ?: st.findPowerbank(no)?.first?.getString("shopId"))
                .fluentPut("deviceType", 2).fluentPut("status", if (holder != null) 1 else 0)
        if (holder != null && holder["userId"] != u["userId"]) {
            val other = st.userById(holder.getString("userId"))!!
            return info.fluentPut("action", 5).fluentPut("owner", 0).fluentPut("currentUserInfo", obj("nick" to other["nick"], "avatarUrl" to other["picUrl"]))
        }
        return info.fluentPut("action", leaseAction(st, u))
    }

    private fun devices() {
        on("1.0/device/state") { r -> deviceInfo(r, r.need("deviceNo"), r.str("type") ?: "") }
        on("1.0/device/checkAction") { r -> deviceInfo(r, r.need("deviceNo"), "p") }
        // Firmware update of a Bluetooth device (framework BluetoothUpdateFirewareHelper): its commands, then the newer version.
        on("2.0/device/getBlueToothInfo") { r ->
            val d = r.state.desktop(r.need("deviceNo")) ?: r.state.box(r.str("deviceNo")) ?: throw ApiError(301, "设备不存在")
            fun cmd(code: Int) = obj("bluetoothCmdType" to 2, "bluetoothCmdEncrypt" to java.util.Base64.getEncoder().encodeToString(
                    byteArrayOf(0x55, 0xAA.toByte(), code.toByte()) + d.getString("deviceNo").toByteArray()))
            obj("mac" to d["mac"], "deviceNo" to d["deviceNo"], "syncCMD" to cmd(0x10), "timeCMD" to cmd(0x11), "upgradeCMD" to cmd(0x12))
        }
        on("2.0/device/getUpdateDeviceVersion") { r ->
            val d = r.state.desktop(r.need("deviceNo")) ?: r.state.box(r.str("deviceNo")) ?: throw ApiError(301, "设备不存在")
            if (r.str("encryptData").isNullOrBlank()) throw ApiError(400, "缺少参数encryptData")
            val latest = r.state.db.getJSONObject("firmware").getString("latest")
            obj("deviceNo" to d["deviceNo"], "currentVersion" to d["firmware"], "needUpgrade" to (d["firmware"] != latest),
                    "upGrade" to obj("version" to latest, "url" to "{base}firmware/$latest.bin"))
        }
        on("1.0/device/syncBtStatus") { r ->
            val u = r.user
            val no = r.need("deviceNo")
            val o = r.state.runningDesktop(u, no)
            if (o != null && r.str("notifyData").orEmpty().isNotBlank()) o["opened"] = true
            obj("deviceNo" to no, "status" to if (o?.getBooleanValue("opened") == true) 1 else 0)
        }
    }

    // ---------------- boxes and power banks ----------------
    private fun boxOrderJson(st: StandinState, o: JSONObject): JSONObject {
        val u = st.userById(o.getString("userId"))!!
        val rates = st.rates
        val inUse = o["phase"] == "use"
        val end = if (inUse) st.now() else o.getLongValue("returnTime")
        val cost = if (o.getIntValue("status") == 2) st.boxCost(o, st.isMember(u)) else o.getIntValue("amount")
        return obj("orderNo" to o["orderNo"], "boxNo" to o["boxNo"], "slot" to o["slot"], "type" to "b",
                "action" to when (o["phase"]) { "unlock" -> 6; "take" -> 7; "use" -> 8; else -> if (o.getIntValue("status") == 3) 10 else 0 },
                "cost" to yuan(cost), "compensation" to yuan(o.getIntValue("compensation")), "price" to rates["unitPrice"],
                "loanShopName" to st.shop(o.getString("loanShopId"))?.get("shopName"), "loanTime" to time(o.getLongValue("loanTime")),
                "returnShopName" to (st.shop(o.getString("returnShopId"))?.get("shopName") ?: ""), "hasException" to false,
                "usedTime" to (if (o.getLongValue("loanTime") > 0) (end - o.getLongValue("loanTime")) / 1000 else 0L),
                "priceInfo" to obj("originPrice" to rates["unitPrice"], "currentPrice" to rates["unitPrice"], "freeTime" to "${rates["freeMinutes"]}分钟",
                        "dayLimit" to rates["dayLimit"], "totalLimit" to rates["totalLimit"]),
                "loanInfo" to obj("tips" to st.db["promotionTips"], "originalPrice" to rates["unitPrice"], "currentPrice" to rates["unitPrice"]))
    }

    /** BoxBill / BoxBillResult of a finished box order. */
    private fun bill(st: StandinState, o: JSONObject): JSONObject {
        val u = st.userById(o.getString("userId"))!!
        val memberCost = st.boxCost(o, true, o.getLongValue("returnTime").takeIf { it > 0 } ?: st.now()) + o.getIntValue("compensation")
        val modelPrice = cents(st.db.getJSONObject("member").getJSONObject("models").getJSONObject("3")["price"])
        return boxOrderJson(st, o).fluentPut("status", o["status"]).fluentPut("walletAmount", u["wallet"]).fluentPut("depositAmount", depositText(st, u))
                .fluentPut("payAmount", yuan(o.getIntValue("amount"))).fluentPut("originalAmount", yuan(o.getIntValue("amount")))
                .fluentPut("loseAmount", yuan(o.getIntValue("compensation"))).fluentPut("isMember", st.isMember(u))
                .fluentPut("memberPrice", yuan(cents(st.rates["unitPrice"]) / 2)).fluentPut("memberPayAmount", yuan(memberCost + modelPrice))
                .fluentPut("memberModelCardFree", yuan(memberCost)).fluentPut("memberModelFree", "${st.rates.getIntValue("memberFreeMinutes") / 60}小时")
                .fluentPut("memberModelDesc", "开通会员本单仅需${yuan(memberCost + modelPrice)}元").fluentPut("memberModelId", 3)
                .fluentPut("useCouponNum", st.objs("coupons").count { it["userId"] == u["userId"] && st.couponState(it, "box") == 1 })
    }

    private fun checkCanLease(st: StandinState, u: JSONObject) {
        if (st.activeBox(u) != null) throw ApiError(305, "您有进行中的订单")
        if (st.unpaidBox(u).isNotEmpty()) throw ApiError(304, "请先支付未完成的订单")
        if (!st.isMember(u) && st.deposit(u) < cents(st.rates["deposit"])) throw ApiError(303, "请先支付押金")
    }

    private fun newBoxOrder(st: StandinState, u: JSONObject, box: JSONObject?, slot: JSONObject?, pb: String, shopId: String?, phase: String) =
            obj("orderNo" to st.next("B"), "kind" to "box", "userId" to u["userId"], "boxNo" to (box?.get("deviceNo") ?: ""),
                    "slot" to (slot?.get("slot") ?: 0), "powerbankNo" to pb, "power" to (slot?.get("power") ?: 60), "loanShopId" to shopId, "phase" to phase, "status" to 2,
                    "createTime" to st.now(), "loanTime" to (if (phase == "use") st.now() else 0L), "amount" to 0, "compensation" to 0, "takePolls" to 0)
                    .also { st.arr("orders").add(it) }

    private fun boxes() {
        // Lease from a box: the fullest power bank's slot unlocks (phase unlock -> waitUnlock -> take -> waitTake -> use).
        on("1.0/box/loan") { r ->
            val st = r.state
            val u = r.user
            val box = st.box(r.need("deviceNo")) ?: throw ApiError(301, "设备不存在")
            checkCanLease(st, u)
            if (!box.getBooleanValue("online")) throw ApiError(302, "设备不在线")
            val slot = st.slots(box).filter { it.getString("powerbankNo") != null }.maxByOrNull { it.getIntValue("power") }
                    ?: throw ApiError(601, "暂无可借充电宝")
            val o = newBoxOrder(st, u, box, slot, slot.getString("powerbankNo"), box.getString("shopId"), "unlock")
            slot["powerbankNo"] = null
            obj("action" to 6, "slot" to o["slot"], "leftSecond" to st.rates["takeSeconds"])
        }
        on("1.0/box/waitUnlock") { r ->
            val o = r.state.activeBox(r.user)?.takeIf { it["boxNo"] == r.need("boxNo") } ?: return@on obj("action" to 0)
            if (o["phase"] == "unlock") o["phase"] = "take"
            obj("orderNo" to o["orderNo"], "slot" to o["slot"], "action" to 7, "leftSecond" to r.state.rates["takeSeconds"])
        }
        // The user takes the power bank at the second poll; a final poll before that relocks the slot and cancels.
        on("1.0/box/waitTake") { r ->
            val st = r.state
            val boxNo = r.need("boxNo")
            val o = st.activeBox(r.user) ?: st.userOrders(r.user, "box").lastOrNull { it["boxNo"] == boxNo && it["phase"] == "cancel" }
            ?: return@on obj("action" to 0)
            val left = st.rates["takeSeconds"]
            if (o["phase"] == "take") {
                o["takePolls"] = o.getIntValue("takePolls") + 1
                if (o.getIntValue("takePolls") >= 2) o.fluentPut("phase", "use").fluentPut("loanTime", st.now())
                else if (r.int("isFinal") == 1) st.cancelBox(o)
                else return@on obj("action" to 7, "slot" to o["slot"], "leftSecond" to left)
            }
            obj("orderNo" to o["orderNo"], "slot" to o["slot"], "leftSecond" to left, "action" to if (o["phase"] == "cancel") 9 else 8)
        }
        // Not taken yet: the box relocks and the order is cancelled (action 9); taken: in use (8).
        on("1.0/box/waitLock") { r ->
            val o = r.state.activeBox(r.user) ?: return@on obj("action" to 0)
            if (o["phase"] != "use") r.state.cancelBox(o)
            obj("orderNo" to o["orderNo"], "slot" to o["slot"], "action" to if (o["phase"] == "cancel") 9 else 8)
        }
        on("1.0/box/waitUserLock") { r ->
            val box = r.state.box(r.need("deviceNo")) ?: throw ApiError(301, "设备不存在")
            val free = box.getBooleanValue("online") && r.state.batteries(box) > 0 && r.state.activeBox(r.user) == null && !r.state.busyFor(box, r.user)
            obj("unlock" to free, "leftSecond" to if (free) 0 else r.state.rates["queueSeconds"])
        }
        on("1.0/box/order") { r ->
            val st = r.state
            val o = st.activeBox(r.user)?.takeIf { it["phase"] == "use" } ?: st.unpaidBox(r.user).lastOrNull() ?: throw ApiError(311, "暂无租借订单")
            boxOrderJson(st, o)
        }
        // Lost power bank: compensation, taken from the deposit first; the rest (and the rent) is due.
        on("1.0/box/lose") { r ->
            val st = r.state
            val u = r.user
            val o = st.activeBox(u)?.takeIf { it["phase"] == "use" } ?: throw ApiError(311, "暂无租借订单")
            val comp = cents(st.rates["loseAmount"])
            val fromDeposit = minOf(st.deposit(u), comp)
            u["deposit"] = yuan(st.deposit(u) - fromDeposit)
            val due = st.boxCost(o, st.isMember(u)) + comp - fromDeposit
            o.fluentPut("phase", "lost").fluentPut("returnTime", st.now()).fluentPut("compensation", comp).fluentPut("amount", due)
                    .fluentPut("status", if (due > 0) 3 else 4)
            "ok"
        }
        on("1.0/box/bill") { r ->
            val unpaid = r.state.unpaidBox(r.user)
            bill(r.state, unpaid.lastOrNull { it.getIntValue("compensation") == 0 } ?: unpaid.lastOrNull() ?: throw ApiError(311, "暂无待支付订单"))
        }
        // id -1: the power bank never came out (cancel); other reasons: it was returned to boxNo (end the order).
        on("1.0/box/submitUnreturn") { r ->
            val st = r.state
            val u = r.user
            st.arr("feedbackLog").add(obj("kind" to "unreturn", "userId" to u["userId"], "boxNo" to r.str("boxNo"), "orderNo" to r.str("orderNo"),
                    "id" to r.int("id"), "comment" to r.str("comment"), "mobile" to r.str("mobile"), "pic" to r.str("pic")))
            val o = st.order(r.str("orderNo"))?.takeIf { it["userId"] == u["userId"] && it.getString("phase") in StandinState.ACTIVE }
                    ?: st.activeBox(u) ?: return@on obj("orderNo" to r.str("orderNo"), "result" to "recorded")
            if (r.int("id") == -1 && o["phase"] != "use") st.cancelBox(o)
            else if (o["phase"] == "use") st.returnBox(o, st.box(r.str("boxNo")) ?: st.box(o.getString("boxNo")) ?: throw ApiError(301, "设备不存在"))
            else st.cancelBox(o)
            obj("orderNo" to o["orderNo"], "result" to o["phase"], "amount" to yuan(o.getIntValue("amount")))
        }
        on("1.0/box/unreturnReasons") { r -> r.state.db.getJSONObject("feedback")["unreturn"] }
        // Lease a power bank by its own number: from a slot, or handed over by the user who holds it (their order ends).
        on("1.0/powerbank/loan") { r ->
            val st = r.state
            val u = r.user
            val no = r.need("deviceNo")
            if (!st.powerbankKnown(no)) throw ApiError(301, "设备不存在")
            checkCanLease(st, u)
            val holder = st.holderOrder(no)
            val o = if (holder != null) {
                val other = st.userById(holder.getString("userId"))!!
                val amount = st.boxCost(holder, st.isMember(other))
                holder.fluentPut("phase", "done").fluentPut("returnTime", st.now()).fluentPut("amount", amount).fluentPut("status", if (amount == 0) 4 else 3)
                newBoxOrder(st, u, null, obj("slot" to 0, "power" to holder["power"]), no, holder.getString("loanShopId"), "use")
            } else {
                val (box, slot) = st.findPowerbank(no)!!
                if (!box.getBooleanValue("online")) throw ApiError(302, "设备不在线")
                slot["powerbankNo"] = null
                newBoxOrder(st, u, box, slot, no, box.getString("shopId"), "use")
            }
            obj("orderNo" to o["orderNo"], "slot" to o["slot"], "action" to 8, "leftSecond" to 0)
        }
    }

    // ---------------- desktop chargers ----------------
    private fun chargeTime(st: StandinState, o: JSONObject) = obj("currentTime" to st.now(), "startTime" to o["startTime"], "endTime" to o["endTime"],
            "gapTime" to 0L, "deviceNo" to o["deviceNo"], "status" to if (o.getLongValue("endTime") > st.now()) 1 else 2,
            "deviceType" to st.desktop(o.getString("deviceNo"))?.get("deviceType"), "secret" to o["secret"])

    private fun desktopOrder(r: Req, skuId: Int?): JSONObject {
        val st = r.state
        val u = r.user
        val no = r.need("deviceNo")
        val d = st.desktop(no) ?: throw ApiError(301, "设备不存在")
        if (st.runningDesktop(u, no) != null) throw ApiError(305, "该设备正在为您充电")
        val sku = st.objs("skus").firstOrNull { skuId == null || it.getIntValue("skuId") == skuId } ?: throw ApiError(404, "套餐不存在")
        val buyMember = r.str("memberModelId") != null
        val models = st.db.getJSONObject("member").getJSONObject("models")
        val model = if (buyMember) models.getJSONObject(r.str("memberModelId")) ?: throw ApiError(404, "会员类型不存在") else null
        var price = cents(if (sku.getString("promotionId") == r.str("promotionId") && r.str("promotionId") != null) sku["promotionPrice"] else sku["price"])
        if (st.isMember(u) || buyMember) price = cents(sku["memberPrice"])
        val coupon = st.coupon(u, r.str("couponCaseId"), "desktop")
        val amount = st.afterCoupon(price, coupon)
        val o = obj("orderNo" to st.next("D"), "kind" to "desktop", "userId" to u["userId"], "deviceNo" to no, "shopId" to d["shopId"],
                "skuId" to sku["skuId"], "minutes" to sku["minutes"], "amount" to amount, "status" to 1, "createTime" to st.now(),
                "couponCaseId" to coupon?.get("couponCaseId"), "latitude" to r.dbl("latitude"), "longitude" to r.dbl("longitude"))
        st.arr("orders").add(o)
        return st.pay(u, o.getString("orderNo"), r.int("payway"), amount + (model?.let { cents(it["price"]) } ?: 0), "desktop",
                obj("orders" to JSONArray(listOf(o["orderNo"])), "memberDays" to (model?.getIntValue("days") ?: 0)))
    }

    private fun desktops() {
        on("1.0/pay/skuOrder") { r -> desktopOrder(r, r.int("skuId")) }
        on("1.0/pay/desktopOrder") { r -> desktopOrder(r, null) }
        // Paid and running: 14 opened; a Bluetooth charger (type 16) first answers 13 with the command to open it.
        on("1.0/desktop/checkState") { r ->
            val st = r.state
            val d = st.desktop(r.need("deviceNo")) ?: throw ApiError(301, "设备不存在")
            if (!d.getBooleanValue("online")) throw ApiError(350, "设备开启失败")
            val o = st.runningDesktop(r.user, d.getString("deviceNo")) ?: return@on obj("action" to 0, "deviceNo" to d["deviceNo"])
            if (d.getIntValue("deviceType") == 16 && !o.getBooleanValue("opened"))
                obj("action" to 13, "deviceNo" to d["deviceNo"], "cmd" to d["cmd"], "cmdType" to d["cmdType"], "mac" to d["mac"], "openBle" to 1 - r.int("btEnabled", 1)) // 1: the app asks to turn Bluetooth on
            else obj("action" to 14, "deviceNo" to d["deviceNo"], "endTime" to o["endTime"])
        }
        // The charger's notify data (hex or base64) says it is powered: status 1; nothing read (or an error text): 0.
        on("1.0/desktop/btStatus") { r ->
            val st = r.state
            val d = st.desktop(r.need("deviceNo")) ?: throw ApiError(301, "设备不存在")
            val ok = Regex("[0-9A-Za-z+/=]+").matches(r.str("notifyData").orEmpty().trim())
            if (ok) st.runningDesktop(r.user, d.getString("deviceNo"))?.put("opened", true)
            obj("deviceNo" to d["deviceNo"], "status" to if (ok) 1 else 0)
        }
        on("1.0/desktop/leftTime") { r ->
            val st = r.state
            val o = st.runningDesktop(r.user) ?: st.userOrders(r.user, "desktop").lastOrNull { it.getIntValue("status") == 2 }
            ?: throw ApiError(311, "暂无充电订单")
            chargeTime(st, o)
        }
    }

    // ---------------- payments, wallet, deposit, coupons ----------------
    private fun memberModel(st: StandinState, id: String?): JSONObject =
            st.db.getJSONObject("member").getJSONObject("models").getJSONObject(id ?: "") ?: throw ApiError(404, "会员类型不存在")

    private fun chargeInfo(st: StandinState, u: JSONObject, wallet: Boolean, types: Any?) =
            obj("payways" to payways(st, u, wallet), "rechargeTypes" to types)

    private fun payments() {
        on("1.0/pay/boxOrder") { r ->
            val st = r.state
            val u = r.user
            val o = st.order(r.need("orderNo"))?.takeIf { it["userId"] == u["userId"] && it.getIntValue("status") == 3 } ?: throw ApiError(311, "订单不存在或已支付")
            val model = r.str("memberModelId")?.let { memberModel(st, it) }
            var amount = if (model != null) st.boxCost(o, true, o.getLongValue("returnTime")) + o.getIntValue("compensation") else o.getIntValue("amount")
            val coupon = st.coupon(u, r.str("couponCaseId"), "box")
            amount = st.afterCoupon(amount, coupon) + (model?.let { cents(it["price"]) } ?: 0)
            o["couponCaseId"] = coupon?.get("couponCaseId")
            st.pay(u, o.getString("orderNo"), r.int("payway"), amount, "box",
                    obj("orders" to JSONArray(listOf(o["orderNo"])), "memberDays" to (model?.getIntValue("days") ?: 0)))
        }
        on("1.0/pay/amountWithCoupon") { r ->
            val st = r.state
            val u = r.user
            val o = st.order(r.need("orderNo"))?.takeIf { it["userId"] == u["userId"] } ?: throw ApiError(311, "订单不存在")
            val coupon = st.coupon(u, r.str("couponCaseId"), "box")
            val memberCost = st.boxCost(o, true, o.getLongValue("returnTime")) + o.getIntValue("compensation")
            obj("payAmount" to yuan(st.afterCoupon(o.getIntValue("amount"), coupon)),
                    "memberPayAmount" to yuan(st.afterCoupon(memberCost, coupon) + cents(memberModel(st, "3")["price"])))
        }
        on("1.0/pay/validate") { r ->
            val o = r.state.order(r.need("orderNo"))?.takeIf { it["userId"] == r.user["userId"] } ?: throw ApiError(311, "订单不存在")
            bill(r.state, o).fluentPut("payAmount", yuan(if (o.getIntValue("status") == 4) o.getIntValue("paid") else o.getIntValue("amount")))
        }
        on("1.0/order/debt") { r ->
            val st = r.state
            val u = r.user
            val debt = st.debt(u)
            // the arrears screen reads the debt as a negative wallet ("钱包欠款", and 需支付 = it without the sign)
            obj("payAmount" to yuan(debt), "walletAmount" to yuan(-debt), "depositAmount" to depositText(st, u), "status" to if (debt > 0) 3 else 4,
                    "usedTime" to st.unpaidBox(u).sumOf { (it.getLongValue("returnTime") - it.getLongValue("loanTime")) / 1000 })
        }
        on("1.0/order/repay") { r ->
            val st = r.state
            val u = r.user
            val unpaid = st.unpaidBox(u).takeIf { it.isNotEmpty() } ?: throw ApiError(311, "暂无欠费")
            st.pay(u, st.next("P"), r.int("payway"), st.debt(u), "repay", obj("orders" to JSONArray(unpaid.map { it["orderNo"] })))
        }
        on("1.0/wallet/rechargeInfo") { r -> chargeInfo(r.state, r.user, false, r.state.db["rechargeTypes"]) }
        on("1.0/wallet/recharge") { r ->
            val st = r.state
            val t = st.objs("rechargeTypes").firstOrNull { it["rechargeCode"] == r.need("rechargeCode") } ?: throw ApiError(404, "充值金额不存在")
            st.pay(r.user, st.next("R"), r.int("payway"), cents(t["rechargeAmount"]), "recharge", obj("bonus" to cents(t["bonus"])))
        }
        on("1.0/deposit/info") { r ->
            chargeInfo(r.state, r.user, true, listOf(obj("rechargeCode" to "DEPOSIT", "rechargeAmount" to r.state.rates["deposit"])))
        }
        on("1.0/deposit/recharge") { r ->
            val st = r.state
            val u = r.user
            val missing = cents(st.rates["deposit"]) - st.deposit(u)
            if (missing <= 0) throw ApiError(309, "押金已支付")
            st.pay(u, st.next("Y"), r.int("payway"), missing, "deposit")
        }
        on("1.0/deposit/returnInfo") { r -> depositInfo(r.state, r.user).fluentPut("reasons", r.state.db["depositReturnReasons"]) }
        // The deposit goes back into the wallet.
        on("1.0/deposit/return") { r ->
            val st = r.state
            val u = r.user
            if (st.activeBox(u) != null || st.debt(u) > 0) throw ApiError(308, "您有未完成的订单，暂不能退押金")
            val amount = st.deposit(u).takeIf { it > 0 } ?: throw ApiError(309, "暂无可退押金")
            val reason = st.objs("depositReturnReasons").firstOrNull { it["code"] == r.str("code") }?.getString("reasonDesc") ?: ""
            u["deposit"] = "0.00"
            st.walletMove(u, amount, "押金退还", reason)
            obj("returnAmount" to yuan(amount), "walletAmount" to u["wallet"])
        }
        // A redeem code gives its coupon once.
        on("1.0/coupon/exchange") { r ->
            val st = r.state
            val u = r.user
            val code = st.objs("couponCodes").firstOrNull { it["code"] == r.need("redeemCode").trim() } ?: throw ApiError(401, "兑换码无效")
            if (code.getBooleanValue("used")) throw ApiError(410, "兑换码已被使用")
            code.fluentPut("used", true).fluentPut("usedBy", u["userId"])
            val c = obj("id" to code["couponId"], "couponCaseId" to st.next("CC"), "userId" to u["userId"], "activityCode" to code["code"],
                    "activityName" to code["activityName"], "couponName" to code["couponName"], "amount" to code["amount"],
                    "minimumLimit" to code["minimumLimit"], "deviceType" to code["deviceType"], "scope" to code["scope"],
                    "startTimems" to st.now(), "endTimems" to st.now() + code.getIntValue("days") * 86_400_000L, "used" to false)
            st.arr("coupons").add(c)
            c
        }
    }

    // ---------------- lists ----------------
    private fun lists() {
        on("1.0/shop/getCouponList") { r ->
            val st = r.state
            val uid = r.user["userId"]
            val kind = r.str("deviceNo")?.let { if (st.desktop(it) != null) "desktop" else "box" }
            page(st.objs("coupons").filter { it["userId"] == uid }.map { JSONObject(true).fluentPutAll(it).fluentPut("canUse", st.couponState(it, kind)) }
                    .sortedBy { if (it.getIntValue("canUse") == 1) 0 else 1 }, r)
        }
        // type 0 desktop chargers, 1 power banks; {"list": [...]}
        on("1.0/order/list") { r ->
            val st = r.state
            val u = r.user
            val orders = st.userOrders(u, if (r.int("type") == 0) "desktop" else "box").filter { it.getIntValue("status") >= 2 }.reversed()
            obj("list" to page(orders, r).map { o ->
                val s = st.shop(o.getString("shopId") ?: o.getString("loanShopId"))
                obj("orderNo" to o["orderNo"], "status" to o["status"], "payTime" to time(o.getLongValue("payTime")),
                        "orderAmount" to o.getIntValue("amount") / 100.0, "loanTime" to time(o.getLongValue("loanTime").takeIf { it > 0 } ?: o.getLongValue("createTime")),
                        "loanAddress" to "${s?.get("shopName") ?: ""} ${s?.get("address") ?: ""}".trim())
            })
        }
        on("1.0/order/detail") { r ->
            val st = r.state
            val u = r.user
            val o = st.order(r.need("orderNo"))?.takeIf { it["userId"] == u["userId"] } ?: throw ApiError(311, "订单不存在")
            fun item(name: String, i: Int, value: Any?, red: Boolean = false) = obj("name" to name, "order" to i, "value" to value, "red" to red)
            val s = st.shop(o.getString("shopId") ?: o.getString("loanShopId"))
            val box = o["kind"] == "box"
            val amount = if (o.getIntValue("status") == 2) st.boxCost(o, st.isMember(u)) else o.getIntValue("amount")
            val cost = mutableListOf(item("订单金额", 1, "${yuan(amount)}元"))
            if (o.getIntValue("compensation") > 0) cost += item("赔偿金额", 2, "${yuan(o.getIntValue("compensation"))}元", true)
            o.getString("couponCaseId")?.let { c -> cost += item("优惠券", 3, "-${st.objs("coupons").firstOrNull { it["couponCaseId"] == c }?.get("amount")}元", true) }
            if (o.getLongValue("payTime") > 0) cost += item("实付金额", 4, "${yuan(o.getIntValue("paid"))}元")
            val usage = mutableListOf(item("使用地点", 1, s?.get("shopName")), item(if (box) "租借时间" else "开始时间", 2,
                    time(if (box) o.getLongValue("loanTime") else o.getLongValue("startTime"))))
            if (box) usage += item("归还时间", 3, time(o.getLongValue("returnTime"))) else usage += item("结束时间", 3, time(o.getLongValue("endTime")))
            obj("cost" to cost, "usage" to usage, "isMember" to st.isMember(u), "status" to o["status"], "orderNo" to o["orderNo"],
                    "payAmount" to yuan(o.getIntValue("paid")), "orderAmount" to yuan(amount))
        }
        on("1.0/order/current") { r ->
            val st = r.state
            val u = r.user
            obj("box" to (st.activeBox(u) ?: st.unpaidBox(u).lastOrNull { it.getIntValue("compensation") == 0 })?.let { boxOrderJson(st, it) },
                    "desktop" to st.runningDesktop(u)?.let { chargeTime(st, it) })
        }
    }

    // ---------------- feedback ----------------
    private fun feedback() {
        on("1.0/feedback/exception") { r ->
            val lists = r.state.db.getJSONObject("feedback").getJSONObject("exception")
            lists[r.str("deviceType")] ?: lists["default"]
        }
        // For a Bluetooth charger (16/19) the answer carries the command that switches it off; its order ends.
        on("1.0/feedback/submitException") { r ->
            val st = r.state
            val u = r.user
            st.arr("feedbackLog").add(obj("kind" to "exception", "userId" to u["userId"], "deviceNo" to r.str("deviceNo"), "id" to r.int("id"),
                    "comment" to r.str("comment"), "phone" to r.str("phone")))
            val d = st.desktop(r.str("deviceNo"))
            if (d != null && d.getIntValue("deviceType") in listOf(16, 19)) {
                st.runningDesktop(u, d.getString("deviceNo"))?.put("endTime", st.now())
                obj("cmdType" to d["cmdType"], "cmd" to d["closeCmd"], "mac" to d["mac"])
            } else obj("cmdType" to 0)
        }
        on("1.0/feedback/questionnaire") { r -> r.state.db.getJSONObject("feedback")["questionnaire"] }
        on("1.0/feedback/submitQuestionnaire") { r ->
            val ids = r.list("ids")
            r.state.arr("feedbackLog").add(obj("kind" to "questionnaire", "userId" to r.user["userId"], "deviceNo" to r.str("deviceNo"),
                    "ids" to ids, "comment" to r.str("comment")))
            obj("count" to ids.size)
        }
    }

    // ---------------- members, ads, promotions ----------------
    private fun members() {
        on("1.0/member/rights") { r -> r.state.db.getJSONObject("member")["rights"] }
        on("1.0/member/buyList") { r -> r.state.db.getJSONObject("member")["buyList"] }
        on("1.0/member/buy", "1.0/member/buyWithLease") { r ->
            val st = r.state
            val model = memberModel(st, r.need("modelId"))
            st.pay(r.user, st.next("M"), r.int("payway"), cents(model["price"]), "member", obj("days" to model["days"], "ref" to r.str("ref")))
        }
        on("1.0/member/info") { r ->
            val st = r.state
            val u = r.user
            obj("hasMonthMember" to st.isMember(u), "days" to st.memberDays(u), "nick" to u["nick"], "gender" to 0, "scope" to "全国",
                    "userId" to u["userId"], "picUrl" to u["picUrl"], "hasMobile" to u.getString("mobile").isNotEmpty(),
                    "useCouponNum" to st.objs("coupons").count { it["userId"] == u["userId"] && st.couponState(it, null) == 1 },
                    "hasRenewal" to st.isMember(u), "hasShopRenewal" to false, "hasShopTip" to false)
        }
        on("1.0/promotion/tips") { r -> r.state.db["promotionTips"] }
        on("1.0/ad/get") { r -> r.state.db.getJSONObject("ads")[r.need("positionId")] ?: throw ApiError(404, "暂无广告") }
        on("1.0/ad/track") { r ->
            obj("type" to r.need("type"), "positionId" to r.str("positionId"))
        }
        on("1.0/ad/mapBanner") { r -> r.state.db["mapBanner"] }
    }

    // ---------------- framework CommonApi and start-up files ----------------
    private fun common() {
        on("1.0/getAlipayLoginUrl") { r ->
            val a = r.state.db.getJSONObject("alipay")
            "apiname=com.alipay.account.auth&app_id=${a["appId"]}&app_name=mc&auth_type=AUTHACCOUNT&biz_type=openservice&method=alipay.open.auth.sdk.code.get" +
                    "&pid=${a["pid"]}&product_id=APP_FAST_LOGIN&scope=kuaijie&target_id=${r.state.next("T")}&sign_type=RSA2&sign=standin"
        }
        on("1.1/image/upload") { r -> "{base}img/upload/${r.state.next("I")}.jpg" }
        on("1.0/debug/upload") { r -> r.str("content")?.length ?: 0 }
        on("1.0/admin/employee/bind") { r -> r.user.let { obj("id" to it["userId"], "nick" to it["nick"], "mobile" to it["mobile"], "avatar" to it["picUrl"]) } }
        on("1.0/admin/employee/bindDetail") { r -> listOf(r.user.let { obj("id" to it["userId"], "nick" to it["nick"], "mobile" to it["mobile"]) }) }
        on("support/applaunch.json") { r -> r.state.db["launch"] }
        on("version/android.json", "version/android_rt.json") { r -> r.state.db["update"] }
    }

    // ---------------- places (Tencent WebService shapes) ----------------
    private fun nearestCity(st: StandinState, lat: Double, lng: Double): JSONObject =
            st.objs("cities").minByOrNull { distance(lat, lng, it.getDoubleValue("lat"), it.getDoubleValue("lng")) }!!

    private fun point(text: String): Pair<Double, Double> = text.split(',').map { it.trim().toDouble() }.let { it[0] to it[1] }

    /**
     * Places and shops as POIs {id, title, category, address, location{lat,lng}, ad_info{province,city,district,adcode},
     * _distance (metres from [from], when given)}.
     */
    private fun pois(st: StandinState, from: Pair<Double, Double>?): List<JSONObject> = (st.objs("places") + st.objs("shops").map {
        obj("title" to it["shopName"], "category" to it["category"], "address" to it["address"], "location" to obj("lat" to it["latitude"], "lng" to it["longitude"]))
    }).map {
        val loc = it.getJSONObject("location")
        val (lat, lng) = loc.getDoubleValue("lat") to loc.getDoubleValue("lng")
        val city = nearestCity(st, lat, lng)
        JSONObject(true).fluentPut("id", md5(it.getString("title")).take(12)).fluentPutAll(it)
                .fluentPut("ad_info", obj("province" to city["province"], "city" to city["name"], "district" to city["district"], "adcode" to city["code"]))
                .fluentPut("_distance", from?.let { f -> Math.round(distance(f.first, f.second, lat, lng)).toDouble() } ?: 0.0)
    }

    private fun matches(p: JSONObject, keyword: String?) = keyword.isNullOrEmpty() ||
            listOf("title", "address", "category").any { p.getString(it)?.contains(keyword, true) == true }

    private fun inCity(p: JSONObject, region: String?) = region.isNullOrEmpty() || region == "null" ||
            p.getJSONObject("ad_info").getString("city").contains(region.removeSuffix("市")) || p.getString("address").contains(region.removeSuffix("市"))

    /** page_index (from 1) of page_size (default 10, at most 20). */
    private fun <T> tencentPage(list: List<T>, r: Req): List<T> {
        val size = r.int("page_size", 10).coerceIn(1, 20)
        return list.drop((r.int("page_index", 1).coerceAtLeast(1) - 1) * size).take(size)
    }

    private fun geocoder(r: Req): JSONObject {
        val (lat, lng) = point(r.need("location"))
        val city = nearestCity(r.state, lat, lng)
        val near = pois(r.state, lat to lng).filter { it.getDoubleValue("_distance") <= 5000 }.sortedBy { it.getDoubleValue("_distance") }
        return obj("location" to obj("lat" to lat, "lng" to lng), "address" to (near.firstOrNull()?.get("address") ?: city["name"]),
                "address_component" to obj("nation" to "中国", "province" to city["province"], "city" to city["name"], "district" to city["district"]),
                "ad_info" to obj("adcode" to city["code"], "province" to city["province"], "city" to city["name"], "district" to city["district"]),
                "poi_count" to near.size, "pois" to if (r.str("get_poi") == "1") near else emptyList())
    }

    /** Titles, addresses or categories holding the keyword, within the region's city when given. */
    private fun suggestion(r: Req): List<JSONObject> {
        val keyword = r.need("keyword")
        return pois(r.state, r.str("location")?.let { point(it) }).filter { matches(it, keyword) && inCity(it, r.str("region")) }
    }

    /** boundary=region(<city>,<0|1>) or nearby(<lat>,<lng>,<radius m>), nearest first. */
    private fun search(r: Req): List<JSONObject> {
        val boundary = Regex("(region|nearby)\\((.*)\\)").matchEntire(r.need("boundary").trim()) ?: throw ApiError(310, "boundary")
        val args = boundary.groupValues[2].split(',').map { it.trim() }
        val keyword = r.str("keyword")
        return if (boundary.groupValues[1] == "nearby") {
            pois(r.state, args[0].toDouble() to args[1].toDouble())
                    .filter { matches(it, keyword) && it.getDoubleValue("_distance") <= (args.getOrNull(2)?.toDoubleOrNull() ?: 1000.0) }
        } else {
            val city = r.state.objs("cities").firstOrNull { it.getString("name").contains(args[0].removeSuffix("市")) }
            val all = pois(r.state, city?.let { it.getDoubleValue("lat") to it.getDoubleValue("lng") }).filter { matches(it, keyword) }
            all.filter { inCity(it, args[0]) }.ifEmpty { if (args.getOrNull(1) == "1") all else emptyList() }
        }.sortedBy { it.getDoubleValue("_distance") }
    }

    /** A walking route along the two sides of the rectangle between from and to (delta-compressed polyline). */
    private fun walking(r: Req): JSONObject {
        val from = point(r.need("from"))
        val to = point(r.need("to"))
        // The route is two straight legs: north-south to the target's latitude, then east-west.
        // There is no steps list. Tencent's walking answer follows streets and lists its steps.
        val points = listOf(from, to.first to from.second, to)
        val metres = points.zipWithNext { a, b -> distance(a.first, a.second, b.first, b.second) }.sum().let { Math.round(it).toInt() }
        val flat = points.flatMap { listOf(it.first, it.second) }
        val polyline = flat.mapIndexed { i, v -> if (i < 2) v else Math.round((v - flat[i - 2]) * 1_000_000).toDouble() }
        return obj("routes" to listOf(obj("mode" to "WALKING", "distance" to metres, "duration" to Math.ceil(metres / 75.0).toInt(),
                "direction" to "", "polyline" to polyline)))
    }

    /**
     * None of these Tencent paths reads the key parameter. Any exception becomes status 310.
     * Tencent's WebService answers a non-zero status to a request without a valid key.
     */
    private fun tencent(block: () -> JSONObject): JSONObject = try {
        JSONObject(true).fluentPut("status", 0).fluentPut("message", "query ok").fluentPutAll(block())
    } catch (e: Exception) {
        obj("status" to 310, "message" to "请求参数信息有误")
    }

    private fun maps() {
        // The app's own ServerApi paths (in the envelope), same answers as the WebService paths below.
        on("1.0/map/geocoder") { r -> obj("status" to 0, "message" to "query ok", "result" to geocoder(r)) }
        on("1.0/map/suggestion") { r -> suggestion(r) }
        raw("ws/geocoder/v1") { r -> tencent { obj("result" to geocoder(r)) } }
        raw("ws/place/v1/suggestion") { r -> tencent { suggestion(r).let { obj("count" to it.size, "data" to tencentPage(it, r)) } } }
        raw("ws/place/v1/search") { r -> tencent { search(r).let { obj("count" to it.size, "data" to tencentPage(it, r)) } } }
        raw("ws/direction/v1/walking") { r -> tencent { obj("result" to walking(r)) } }
    }

    // ---------------- WeChat web API (sign-in) ----------------
    private fun wechat() {
        // A code is good once: a known one maps to its user's openid, any other makes a new openid.
        raw("sns/oauth2/access_token") { r ->
            val st = r.state
            val wx = st.db.getJSONObject("wechat")
            val code = r.str("code").orEmpty()
            val used = wx.getJSONArray("usedCodes") ?: JSONArray().also { wx["usedCodes"] = it }
            when {
                code.isEmpty() -> obj("errcode" to 41008, "errmsg" to "missing code")
                // appid is checked only when it is sent, and secret and grant_type are never read.
                // WeChat's endpoint answers with an errcode when appid or secret is missing.
                r.str("appid") != null && r.str("appid") != wx["appId"] -> obj("errcode" to 40013, "errmsg" to "invalid appid")
                code in used -> obj("errcode" to 40163, "errmsg" to "code been used")
                else -> {
                    used.add(code)
                    val openid = wx.getJSONObject("codes").getString(code) ?: "wx-openid-${md5(code).take(10)}"
                    val token = "wxat-${md5(code + st.now()).take(16)}"
                    wx.getJSONObject("tokens")[token] = openid
                    val unionid = wx.getJSONObject("profiles").getJSONObject(openid)?.getString("unionid") ?: "wx-union-${openid.removePrefix("wx-openid-")}"
                    // The token kept in "tokens" never expires here, so sns/userinfo accepts it
                    // for good. WeChat's token stops working after its expires_in of 7200 seconds.
                    obj("access_token" to token, "expires_in" to 7200, "refresh_token" to "wxrt-${token.removePrefix("wxat-")}", "openid" to openid,
                            "scope" to "snsapi_userinfo", "unionid" to unionid)
                }
            }
        }
        raw("sns/userinfo") { r ->
            val wx = r.state.db.getJSONObject("wechat")
            val openid = wx.getJSONObject("tokens").getString(r.str("access_token") ?: "")
            if (openid == null || openid != r.str("openid")) obj("errcode" to 40001, "errmsg" to "invalid credential, access_token is invalid or not latest")
            else {
                val p = wx.getJSONObject("profiles").getJSONObject(openid) ?: obj("nickname" to "微信用户", "sex" to 0, "headimgurl" to "{base}img/wx-avatar.png",
                        "unionid" to "wx-union-${openid.removePrefix("wx-openid-")}")
                obj("openid" to openid, "country" to "CN", "province" to "", "city" to "", "privilege" to JSONArray()).fluentPutAll(p)
            }
        }
    }
}
