/*
 * Contract for operator screens such as scanning, time, WiFi and address pickers, and shop search
 * and creation, held in ModuleManager's operatorModule slot. Most methods take a request code and
 * an activity, the same pair CommonModule passes to openFormResult.
 */
package so.dian.framework.module

import android.app.Activity
import android.content.Context

import com.alibaba.fastjson.JSONArray

import java.io.Serializable

interface IOperatorModule: IModule {

    /**
     * The default null for shopInfo is declared here, so callers using this type may omit it;
     * overriding functions cannot declare their own default.
     */
    fun scanCode( requestCode: Int, activity: Activity, shopInfo: Serializable? = null)

    fun multiScanCode(requestCode: Int, activity: Activity)

    fun scanStockCode( requestCode: Int, activity: Activity, serializable: Serializable)

    fun openEnvSetting(requestCode: Int, activity: Activity)

    fun wifiList()

    fun openPdf(context: Context,pdfUrl: String)

    fun pickTime(dateEnabled: Boolean, timeEnabled: Boolean, selectedTime: String, requestCode: Int, activity: Activity)

    fun pickWifi(activity: Activity, requestCode: Int, isFilter: Boolean)

    fun pickAddress(keyword: String, requestCode: Int, activity: Activity)

    fun searchShop(lat: Double, lon: Double, requestCode: Int, activity: Activity)

    fun addShop(lat: Double, lon: Double, requestCode: Int, activity: Activity)
    fun addShop(info: Serializable, lat: Double, lon: Double, requestCode: Int, activity: Activity)

    fun openAddress(name: String, address: String, lat: Double, lon: Double)
    fun openAddressList(addressList: JSONArray)
}
