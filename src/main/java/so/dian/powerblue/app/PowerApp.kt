/*
 * Starts the app process. onCreate first fills AppConfig from the package's debuggable flag, fixed
 * base addresses and the environment saved in preferences. It then initialises the framework,
 * modules, Retrofit, map, Bluetooth, timer and WeChat. initConfig must run before
 * RetrofitHelper.init, because apiUrl() builds the base URL from the AppConfig values it sets. The
 * companion object exposes the application context and the current server address to other code.
 */
package so.dian.powerblue.app

import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo

import com.bugtags.library.Bugtags
import com.javalong.rr.api.RetrofitHelper

import so.dian.framework.ble.BluetoothManager
import so.dian.framework.config.AppConfig
import so.dian.framework.constant.SP
import so.dian.framework.map.MapModule
import so.dian.framework.module.Framework
import so.dian.framework.storage.PrefManager
import so.dian.framework.user.UserManager
import so.dian.framework.wechat.WxManager
import so.dian.powerblue.R
import so.dian.powerblue.module.home.timer.GlobalTimer
import so.dian.powerblue.repository.CustomHeaderInterceptor
import so.dian.powerblue.repository.network.DealRequestDataInterceptor
import so.dian.powerblue.repository.network.UserTokenProvider

/**
 * 应用入口：恢复环境设置，初始化框架、各模块、网络、定位、蓝牙和全局计时
 */
open class PowerApp : Application() {

    companion object {
        @JvmStatic
        lateinit var instance: Context
            private set

        /** 当前环境的服务器地址（自定义地址未设置时为null） */
        @JvmStatic
        fun serverUrl(): String? = when (AppConfig.ENV_TYPE) {
            1 -> AppConfig.PRODUCT_URL
            3 -> AppConfig.YF_URL
            4 -> AppConfig.ENV_CUSTOM_IP
            else -> AppConfig.DEBUG_URL
        }
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        initConfig()
        Framework.instance!!.init(this)
        PowerModule.getInstance().init(this)
        PayModule.getInstance().init(this)
        MainModule.getInstance().init(this)
        // The token is read through the provider each time a request is signed, so a user who logs
        // in later is still covered.
        RetrofitHelper.getInstance().init(this, apiUrl(), AppConfig.DEBUG,
                CustomHeaderInterceptor(), DealRequestDataInterceptor(object : UserTokenProvider {
                    override fun getUserToken() = UserManager.instance.userInfo.userToken
                }))
        MapModule.instance.init(this)
        BluetoothManager.instance.init(this)
        GlobalTimer.getInstance().init(this)
        WxManager.getInstance().init(this, getString(R.string.wx_app_id))
        if (AppConfig.DEBUG) {
            // Bug reporting is started only in debuggable builds, as decided in initConfig.
            Bugtags.start(this)
        }
    }

    /** 环境：1 生产 2 测试 3 预发 4 自定义地址（EnvSettingActivity 保存） */
    private fun initConfig() {
        // DEBUG comes from the installed package's debuggable flag rather than from a build
        // constant.
        AppConfig.DEBUG = applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
        AppConfig.PRODUCT_URL = "https://base.example"
        AppConfig.DEBUG_URL = "http://base-dev.example"
        AppConfig.YF_URL = "https://base-pre.example"
        AppConfig.API_PROJECT = "/lhc/"
        AppConfig.WEB_PROJECT = "/"
        val pref = PrefManager(this)
        // A stored value wins. If nothing is stored, ENV_TYPE keeps whatever value AppConfig
        // already held.
        AppConfig.ENV_TYPE = pref.getInt(SP.ENV_TYPE, AppConfig.ENV_TYPE)
        if (AppConfig.ENV_TYPE == 4) {
            AppConfig.ENV_CUSTOM_IP = pref.getString(SP.ENV_CUSTOM_IP)
        }
    }

    private fun apiUrl(): String {
        // Example: with ENV_TYPE 3 the Retrofit base becomes YF_URL followed by "/lhc/".
        return serverUrl() + AppConfig.API_PROJECT
    }
}
