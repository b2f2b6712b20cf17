// Plain stand-in for the app's backend (the rental service that commands the power-bank boxes and desktop
// chargers), for runs and tests on this machine only. It is not that service: an HTTP server on 127.0.0.1
// (the JDK's com.sun.net.httpserver) answering the paths of so.dian.powerblue.api.* and framework CommonApi in the
// app's envelope {"success","code","msg","data"}, computed from the request and a small state loaded from
// stubs/standin/data.json (see StandinState.kt); also WeChat's web API and Tencent WebService paths (plain JSON).
package standin

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** An answer with a code other than success: {"success":false,"code":code,"msg":msg}. */
class ApiError(val code: Int, msg: String) : Exception(msg)

/** One request: merged parameters (query, form, data JSON), the caller's token and the state. */
class Req(val params: JSONObject, private val token: String?, val state: StandinState) {
    fun str(key: String): String? = params[key]?.let { if (it is JSONArray) it.joinToString(",") else it.toString() }
    fun need(key: String): String = str(key)?.takeIf { it.isNotEmpty() } ?: throw ApiError(400, "缺少参数$key")
    fun int(key: String, def: Int = 0): Int = str(key)?.toDoubleOrNull()?.toInt() ?: def
    fun dbl(key: String): Double? = str(key)?.toDoubleOrNull()
    fun list(key: String): List<String> = when (val v = params[key]) {
        null -> emptyList()
        is JSONArray -> v.map { it.toString() }
        else -> v.toString().split(',').filter { it.isNotEmpty() }
    }

    /** The signed-in user; a missing or unknown X-LHC-Token answers code 206 (needs login). */
    val user: JSONObject get() = state.userByToken(token) ?: throw ApiError(206, "登录已失效，请重新登录")
}

object StandinServer {
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null

    /** The running state (read it in tests; change it only while holding its lock). */
    @JvmStatic
    var state: StandinState? = null
        private set

    /** "http://127.0.0.1:<port>/" while running. */
    @JvmStatic
    var baseUrl: String = ""
        private set

    /** The data file beside this source: stubs/standin/data.json (from the project root), or -Dstandin.data. */
    @JvmStatic
    fun defaultDataFile(): File = File(System.getProperty("standin.data") ?: "stubs/standin/data.json")

    private var dataFile: File = defaultDataFile()

    /** Starts on 127.0.0.1 (port 0 = any free port) with a fresh state from the data file; returns the base URL. */
    @JvmStatic
    @JvmOverloads
    @Synchronized
    fun start(port: Int = 0, dataFile: File = defaultDataFile()): String {
        stop()
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        baseUrl = "http://127.0.0.1:${http.address.port}/"
        this.dataFile = dataFile
        reset()
        http.createContext("/") { handle(it) }
        pool = Executors.newCachedThreadPool { r -> Thread(r, "standin-http").apply { isDaemon = true } }
        http.executor = pool
        http.start()
        server = http
        return baseUrl
    }

    /** A fresh state from the data file (as at start), keeping the server and its port. */
    @JvmStatic
    @Synchronized
    fun reset() {
        state = StandinState(JSON.parseObject(dataFile.readText()))
    }

    @JvmStatic
    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
        pool?.shutdownNow()
        pool = null
    }

    private fun handle(ex: HttpExchange) {
        val st = state ?: return ex.close()
        try {
            val segments = ex.requestURI.rawPath.split('/').filter { it.isNotEmpty() }.map { decode(it) }
            val params = JSONObject(true)
            parseQuery(ex.requestURI.rawQuery, params)
            val body = ex.requestBody.readBytes()
            val type = ex.requestHeaders.getFirst("Content-Type") ?: ""
            when {
                type.startsWith("application/x-www-form-urlencoded") -> parseQuery(String(body, Charsets.UTF_8), params)
                type.startsWith("application/json") && body.isNotEmpty() -> JSON.parse(String(body, Charsets.UTF_8))
                        .let { if (it is JSONObject) params.putAll(it) }
                type.startsWith("multipart/") -> params["uploadSize"] = body.size
            }
            val token = ex.requestHeaders.getFirst("X-LHC-Token")
            // The route is the longest tail of the path that the tables know ("/lhc/1.0/user/info" -> "1.0/user/info").
            for (i in segments.indices) {
                val key = segments.subList(i, segments.size).joinToString("/")
                val req = Req(params, token, st)
                Routes.envelope[key]?.let { h -> return reply(ex, 200, envelope(st, req, h), "application/json") }
                Routes.plain[key]?.let { h -> return reply(ex, 200, synchronized(st) { JSON.toJSONString(h(req)) }, "application/json") }
                if (segments[i] == "img") return if (segments.last().endsWith(".gif")) reply(ex, 200, GIF, "image/gif") else reply(ex, 200, PNG, "image/png")
                if (segments[i] == "firmware") return reply(ex, 200, ByteArray(2048) { (it % 251).toByte() }, "application/octet-stream")
                if (segments[i] == "h5") return reply(ex, 200, "<html><body><h1>${segments.last()}</h1></body></html>", "text/html")
            }
            reply(ex, 404, JSON.toJSONString(fail(404, "no such path: ${ex.requestURI.path}")), "application/json")
        } catch (e: Exception) {
            reply(ex, 500, JSON.toJSONString(fail(500, e.toString())), "application/json")
        }
    }

    private fun envelope(st: StandinState, req: Req, handler: (Req) -> Any?): String {
        val out = try {
            val data = synchronized(st) { handler(req) }
            JSONObject(true).fluentPut("success", true).fluentPut("code", 0).fluentPut("msg", "ok").fluentPut("data", data)
        } catch (e: ApiError) {
            fail(e.code, e.message ?: "")
        }
        return JSON.toJSONString(out)
    }

    private fun fail(code: Int, msg: String) =
            JSONObject(true).fluentPut("success", false).fluentPut("code", code).fluentPut("msg", msg).fluentPut("data", null)

    private fun reply(ex: HttpExchange, status: Int, text: String, type: String) =
            reply(ex, status, text.replace("{base}", baseUrl).toByteArray(Charsets.UTF_8), "$type; charset=utf-8")

    private fun reply(ex: HttpExchange, status: Int, bytes: ByteArray, type: String) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    /** k=v&k=v into params; a repeated key becomes a JSON array. */
    private fun parseQuery(query: String?, params: JSONObject) {
        query?.split('&')?.filter { it.isNotEmpty() }?.forEach { pair ->
            val k = decode(pair.substringBefore('='))
            val v = decode(pair.substringAfter('=', ""))
            // The app's interceptor wraps the form fields into one field "data" (JSON); shop lists put it in the query.
            if (k == "data" && v.startsWith("{")) return@forEach params.putAll(JSON.parseObject(v))
            when (val old = params[k]) {
                null -> params[k] = v
                is JSONArray -> old.add(v)
                else -> params[k] = JSONArray().apply { add(old); add(v) }
            }
        }
    }

    private fun decode(s: String): String = URLDecoder.decode(s, "UTF-8")

    /** Every picture the stand-in names ("{base}img/...") is this one grey pixel... */
    private val PNG: ByteArray = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==")

    /** ...but one named .gif, which is an animated pixel, grey then black. */
    private val GIF: ByteArray = Base64.getDecoder().decode(
            "R0lGODlhAQABAIAAAICAgAAAACH/C05FVFNDQVBFMi4wAwEAAAAh+QQACgAAACwAAAAAAQABAAACAkQBACH5BAAKAAAALAAAAAABAAEAAAICTAEAOw==")
}
