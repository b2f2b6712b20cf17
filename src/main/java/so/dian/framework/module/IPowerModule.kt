/*
 * Contract for the user-facing screens: charging, shop search and lists, messages, help,
 * agreements, error reports, return and borrow states, and web pages. It is stored in
 * ModuleManager's powerModule slot and read from Java through getPowerModule. Three methods take a
 * request code with an activity: gotoReportError, gotoSearch and the list form of openShopList.
 */
package so.dian.framework.module

import android.app.Activity

import com.tencent.tencentmap.mapsdk.maps.model.LatLng

import java.io.Serializable
import java.util.ArrayList

interface IPowerModule: IModule {
    fun gotoBatteryCharging(userLat:Double, userLon:Double)

    fun gotoMessageList()

    fun gotoHelp()

    fun gotoUserAgreement()

    fun gotoAboutUs()

    fun gotoUserInfo()

    fun gotoReportError(deviceType:Int, deviceNo: String, requestCode:Int, activity:Activity)

    fun gotoScanCode(boxNo:String, orderNo: String, type:Int)

    fun gotoSearch(userPoi: LatLng, requestCode: Int, activity: Activity)

    fun gotoShopDetail(shopId: String, userLat:Double, userLon:Double)

    fun gotoCharging()

    fun gotoNotCharging()

    fun gotoScanCharge()

    fun gotoChargeDetail(type:Int, orderNo: String)

    fun gotoNotReturn(boxNo: String, orderNo: String)

    fun gotoNotBorrow(boxNo: String, orderNo: String)

    fun gotoReturnCommit( actionType: Int)

    fun gotoDeviceError(error:Serializable, deviceNo: String?)

    /**
     * Overloaded below with a coordinate form that takes no request code.
     */
    fun openShopList(shopList:ArrayList<*>,requestCode:Int,  activity:Activity)

    fun gotoMarketSurvey(deviceNo: String)

    fun gotoReturnCharge(deviceNo: String, orderNo: String, failed: Boolean)

    fun gotoMap()

    fun gotoCharging(deviceInfo:Serializable)

    fun gotoOtherBorrowConfirm( deviceInfo:Serializable)

    fun openShopList(lat: Double, lon: Double, userLat: Double,userLon: Double)

    fun openUrl(url: String)

    /**简易webView*/
    fun openToolWeb(url: String, title: String, canClose: Boolean)
}
