package so.dian.powerblue

import android.support.v4.content.LocalBroadcastManager
import so.dian.framework.AppManager
import so.dian.framework.ble.BluetoothManager
import so.dian.framework.constant.SP
import so.dian.framework.storage.PrefManager
import so.dian.framework.wechat.WxManager
import so.dian.powerblue.app.PowerApp
import standin.StandinServer

/**
 * The app as the tests and the start run it: PowerApp, with the env setting (what EnvSettingActivity saves:
 * type 4, a custom address) pointed at the stand-in server on 127.0.0.1, and WeChat's web API at the same server.
 * The server starts once per JVM; every app start gets a fresh state from its data file.
 */
class StandInApp : PowerApp() {

    override fun onCreate() {
        // every test is a fresh process start: drop what screens of an earlier test left in the libraries' singletons
        LocalBroadcastManager::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
        AppManager.instance.activities.clear()
        BluetoothManager::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
        val url = StandIn.url()
        PrefManager(this).apply {
            setInt(SP.ENV_TYPE, 4)
            setString(SP.ENV_CUSTOM_IP, url.trimEnd('/'))
        }
        WxManager.getInstance().apiBaseUrl = url
        super.onCreate()
    }
}

object StandIn {
    @Synchronized
    fun url(): String {
        if (StandinServer.baseUrl.isEmpty()) StandinServer.start() else StandinServer.reset()
        return StandinServer.baseUrl
    }
}
