package so.dian.powerblue.repository.network

import android.util.Log
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

object NetworkUtils {
    private const val TAG = "Network"

    /** 创建OkHttpClient，log为true时打印请求地址和返回码 */
    fun createOkHttpClient(log: Boolean, configure: (OkHttpClient.Builder) -> Unit): OkHttpClient {
        val builder = OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
        if (log) {
            builder.addInterceptor { chain ->
                val response = chain.proceed(chain.request())
                Log.d(TAG, "${chain.request().url()} -> ${response.code()}")
                response
            }
        }
        configure(builder)
        return builder.build()
    }
}
