/*
 * Rebuilds each outgoing OkHttp request and adds identifying headers before passing it on down the
 * chain. The User-Agent is built from the app version, device model and Android release. The other
 * headers carry a fixed app id and values read from the current user info: black box id, token,
 * device id, channel and IMEI. A timestamp header is added as well.
 */
package so.dian.powerblue.repository

import android.os.Build

import java.io.IOException

import okhttp3.Interceptor
import okhttp3.Response

import so.dian.common.utils.AppUtils
import so.dian.framework.user.UserManager
import so.dian.powerblue.app.PowerApp

/**
 * 老板接口加入用户帐号的验证
 */
internal class CustomHeaderInterceptor : Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val requestBuilder = chain.request().newBuilder()
        // addHeader appends rather than replaces, so a request that already has a User-Agent goes
        // out with two.
        requestBuilder.addHeader("User-Agent", "xiaodian/" + AppUtils.getVersionName(PowerApp.instance) + " ("
                + Build.MODEL + "; Android " + Build.VERSION.RELEASE + "; en_GB)")
        requestBuilder.addHeader("X-LHC-AppId", "2")
        requestBuilder.addHeader("X-LHC-BBId", UserManager.instance.userInfo.blackBoxId)
        requestBuilder.addHeader("X-LHC-Token", UserManager.instance.userInfo.userToken)
        // Built fresh for each request as epoch milliseconds.
        requestBuilder.addHeader("X-LHC-Timestamp", System.currentTimeMillis().toString())
        // A ":2" suffix is added, so a device id "abc" is sent as "abc:2".
        requestBuilder.addHeader("X-LHC-DeviceId", UserManager.instance.userInfo.deviceId + ":2")
        requestBuilder.addHeader("X-LHC-ChannelName", UserManager.instance.userInfo.channel)
        requestBuilder.addHeader("X-LHC-IMEI", UserManager.instance.userInfo.imei)
        return chain.proceed(requestBuilder.build())
    }
}
