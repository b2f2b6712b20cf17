/*
 * serverHost pulls the host out of the configured server url. pingTest pings that host, or returns
 * a message when no server is set. ping runs the system ping command and gathers its output plus a
 * verdict.
 */
package so.dian.framework.utils

import android.net.Uri
import android.text.TextUtils

import java.io.BufferedReader
import java.io.InputStreamReader

import so.dian.powerblue.app.PowerApp

/** Pings the server of the current env setting and returns ping's report. */
object PingUtils {

    /** Host of the server the env setting (AppConfig.ENV_TYPE) points at, null when none is set. */
    @JvmStatic
    fun serverHost(): String? {
        val url = PowerApp.serverUrl()
        if (TextUtils.isEmpty(url)) {
            return null
        }
        return Uri.parse(if (url!!.contains("://")) url else "http://$url").host
    }

    @JvmStatic
    fun pingTest(): String {
        val host = serverHost() ?: return "未设置服务器地址"
        return ping(host)
    }

    @JvmStatic
    fun ping(host: String): String {
        val result = StringBuilder()
        try {
            // Sends three packets with a five-second deadline and merges error output into the
            // same stream.
            val process = ProcessBuilder("ping", "-c", "3", "-w", "5", host).redirectErrorStream(true).start()
            BufferedReader(InputStreamReader(process.inputStream)).use { reader ->
                var line = reader.readLine()
                while (line != null) {
                    result.append(line).append('\n')
                    line = reader.readLine()
                }
            }
            // Output is read to the end before waiting, and exit code 0 counts as success.
            val exit = process.waitFor()
            result.append(if (exit == 0) "ping $host 成功" else "ping $host 失败")
        } catch (e: Exception) {
            result.append("ping $host 失败: ").append(e.message)
        }
        return result.toString()
    }
}
