/*
 * Builds OkHttp clients with 15-second connect and read timeouts. The configure callback runs on
 * the builder just before build, so its settings can override these.
 */
package so.dian.powerblue.repository.network

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

object NetworkUtils {

    /** 创建OkHttpClient（连接和读取超时15秒），再交给configure补充设置；log不打印任何内容 */
    fun createOkHttpClient(log: Boolean, configure: (OkHttpClient.Builder) -> Unit): OkHttpClient {
        val builder = OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
        configure(builder)
        return builder.build()
    }
}
