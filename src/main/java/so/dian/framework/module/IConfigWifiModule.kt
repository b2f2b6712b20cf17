/*
 * Contract for WiFi picking, testing and reconnecting, plus a four-step configuration sequence,
 * kept in ModuleManager's configWifiModule slot. Steps 2 and 3 share one signature that carries
 * both tokens, while step 4 takes a start type and a single token; nothing here enforces the step
 * order.
 */
package so.dian.framework.module

import android.app.Activity
import android.os.Parcelable

import java.io.Serializable

interface IConfigWifiModule : IModule {

    fun pickTestWifi(requestCode: Int, activity: Activity, shopInfo: Serializable?, openType: Int, obj: Serializable?, app_type: Int)

    fun openWifiTest(selectWifi: Parcelable, minFrequency: Int, pwd: String, shopInfo: Serializable, openType: Int, obj: Serializable)

    fun reconnWifi(selectWifi: Parcelable, minFrequency: Int, pwd: String, shopInfo: Serializable, openType: Int, obj: Serializable)


    fun configWifiStep1(ssid: String, pwd: String, shopInfo: Serializable)
    fun configWifiStep2(ssid: String, pwd: String, newToken: String, tuyaToken: String, shopInfo: Serializable)
    fun configWifiStep3(ssid: String, pwd: String, newToken: String, tuyaToken: String, shopInfo: Serializable)
    fun configWifiStep4(startConfigType: Int, token: String, shopInfo: Serializable)
}
