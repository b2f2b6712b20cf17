/*
 * Connects the app's screens to a shared router and offers one navigation method for each
 * destination. init stores the context and registers this instance with ModuleManager. addRouter
 * maps route names to activity classes. Each open or goto method packs its arguments into a Bundle
 * under fixed string keys and asks the router to open a route by name. Those keys must match what
 * the target activity reads. The literal route names appear both in addRouter and at their open
 * calls, so renaming a route means changing both places.
 */
package so.dian.powerblue.app

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.os.Bundle
import android.widget.Toast

import com.tencent.tencentmap.mapsdk.maps.model.LatLng

import java.io.Serializable
import java.util.ArrayList

import org.jetbrains.anko.bundleOf

import so.dian.common.utils.AppUtils
import so.dian.framework.activity.WebActivity
import so.dian.framework.module.IPowerModule
import so.dian.framework.module.ModuleManager
import so.dian.framework.module.Router
import so.dian.powerblue.constant.PowerConstant
import so.dian.powerblue.module.charge.activity.ChargeDetailActivity
import so.dian.powerblue.module.charge.activity.ChargeTimeActivity
import so.dian.powerblue.module.charge.activity.ChargingActivity
import so.dian.powerblue.module.charge.activity.NotBorrowActivity
import so.dian.powerblue.module.charge.activity.NotChargingActivity
import so.dian.powerblue.module.charge.activity.NotReturnActivity
import so.dian.powerblue.module.charge.activity.OldChargingActivity
import so.dian.powerblue.module.charge.activity.OtherBorrowConfirmActivity
import so.dian.powerblue.module.charge.activity.ReturnChargeActivity
import so.dian.powerblue.module.charge.activity.ReturnCommitSuccessActivity
import so.dian.powerblue.module.charge.activity.ScanToExceptionActivity
import so.dian.powerblue.module.common.activity.ToolbarWebActivity
import so.dian.powerblue.module.home.activity.DeviceErrorActivity
import so.dian.powerblue.module.home.activity.MapActivity
import so.dian.powerblue.module.home.activity.ScanActivity
import so.dian.powerblue.module.home.activity.SearchActivity
import so.dian.powerblue.module.home.activity.ShopDetailActivity
import so.dian.powerblue.module.home.activity.ShopListActivity
import so.dian.powerblue.module.user.activity.FeedbackExceptionActivity
import so.dian.powerblue.module.user.activity.FeedbackQuestionnaireActivity
import so.dian.powerblue.module.user.activity.MessageListActivity
import so.dian.powerblue.module.user.activity.UserActivity

/**
 * Singleton with a private constructor: callers obtain the one instance through the companion's
 * getInstance instead of constructing it.
 */
class PowerModule private constructor() : IPowerModule {

    /**
     * Stays null until init runs. openUrl uses it for its toast, and gotoAboutUs dereferences it
     * with a non-null assertion.
     */
    override var context: Context? = null

    /**
     * Stores the context before passing this instance to ModuleManager.register, so the context is
     * already set when registration happens.
     */
    override fun init(context: Context) {
        this.context = context
        ModuleManager.getInstance().register(this)
    }

    /**
     * Most routes use the activity's ROUTE_PATH constant. shop_detail, not_return, not_charging,
     * user, message_list, charge_time and charge_detail are plain literals instead, and the goto
     * methods below repeat each one exactly.
     */
    override fun addRouter() {
        Router.sharedRouter().map(MapActivity.ROUTE_PATH, MapActivity::class.java)
        Router.sharedRouter().map(WebActivity.ROUTE_PATH, WebActivity::class.java)
        Router.sharedRouter().map(ShopListActivity.ROUTE_PATH, ShopListActivity::class.java)
        Router.sharedRouter().map("shop_detail", ShopDetailActivity::class.java)
        Router.sharedRouter().map(ScanActivity.ROUTE_PATH, ScanActivity::class.java)
        Router.sharedRouter().map(ToolbarWebActivity.ROUTE_PATH, ToolbarWebActivity::class.java)
        Router.sharedRouter().map(DeviceErrorActivity.ROUTE_PATH, DeviceErrorActivity::class.java)
        Router.sharedRouter().map(OldChargingActivity.ROUTE_PATH, OldChargingActivity::class.java)
        Router.sharedRouter().map(FeedbackExceptionActivity.ROUTE_PATH, FeedbackExceptionActivity::class.java)
        Router.sharedRouter().map(FeedbackQuestionnaireActivity.ROUTE_PATH, FeedbackQuestionnaireActivity::class.java)
        Router.sharedRouter().map(ReturnCommitSuccessActivity.ROUTE_PATH, ReturnCommitSuccessActivity::class.java)
        Router.sharedRouter().map("not_return", NotReturnActivity::class.java)
        Router.sharedRouter().map(NotBorrowActivity.ROUTE_PATH, NotBorrowActivity::class.java)
        Router.sharedRouter().map("not_charging", NotChargingActivity::class.java)
        Router.sharedRouter().map(ScanToExceptionActivity.ROUTE_PATH, ScanToExceptionActivity::class.java)
        Router.sharedRouter().map(OtherBorrowConfirmActivity.ROUTE_PATH, OtherBorrowConfirmActivity::class.java)
        Router.sharedRouter().map(ReturnChargeActivity.ROUTE_PATH, ReturnChargeActivity::class.java)
        Router.sharedRouter().map(ChargingActivity.ROUTE_PATH, ChargingActivity::class.java)
        Router.sharedRouter().map(SearchActivity.ROUTE_PATH, SearchActivity::class.java)
        Router.sharedRouter().map("user", UserActivity::class.java)
        Router.sharedRouter().map("message_list", MessageListActivity::class.java)
        Router.sharedRouter().map("charge_time", ChargeTimeActivity::class.java)
        Router.sharedRouter().map("charge_detail", ChargeDetailActivity::class.java)
    }

    override fun openUrl(url: String) {
        // Web links open WebActivity with the full URL under the "url" key. Any prefix other than
        // http, https or powerblue is ignored.
        if (url.startsWith("http://") || url.startsWith("https://")) {
            val bundle = Bundle()
            bundle.putString("url", url)
            Router.sharedRouter().open(WebActivity.ROUTE_PATH, bundle)
        } else if (url.startsWith("powerblue://")) {
            val route = url.substring("powerblue://".length)
            try {
                Router.sharedRouter().open(route)
            } catch (e1: ActivityNotFoundException) {
                Toast.makeText(context, "无法打开", Toast.LENGTH_SHORT).show()
                e1.printStackTrace()
            }
        }
    }

    override fun openShopList(shopList: ArrayList<*>, requestCode: Int, activity: Activity) {}

    /**
     * Opens ToolbarWebActivity with the keys url, title and canClose. gotoUserAgreement, gotoHelp
     * and gotoAboutUs all go through here.
     */
    override fun openToolWeb(url: String, title: String, canClose: Boolean) {
        val bundle = Bundle()
        bundle.putString("url", url)
        bundle.putString("title", title)
        bundle.putBoolean("canClose", canClose)
        Router.sharedRouter().open(ToolbarWebActivity.ROUTE_PATH, bundle)
    }

    override fun gotoCharging(deviceInfo: Serializable) {
        val bundle = Bundle()
        // The "type" value selects the ChargeTimeActivity mode. Both gotoCharging overloads send
        // DESKTOP; gotoBatteryCharging sends BATTERY.
        bundle.putInt("type", ChargeTimeActivity.DESKTOP)
        Router.sharedRouter().open("charge_time", bundle)
    }

    override fun gotoCharging() {
        val bundle = Bundle()
        bundle.putInt("type", ChargeTimeActivity.DESKTOP)
        Router.sharedRouter().open("charge_time", bundle)
    }

    /**
     * Sends two coordinate pairs under separate keys: latitude/longitude, and
     * userLatitude/userLongitude.
     */
    override fun openShopList(lat: Double, lon: Double, userLat: Double, userLon: Double) {
        val bundle = Bundle()
        bundle.putDouble("latitude", lat)
        bundle.putDouble("longitude", lon)
        bundle.putDouble("userLatitude", userLat)
        bundle.putDouble("userLongitude", userLon)
        Router.sharedRouter().open(ShopListActivity.ROUTE_PATH, bundle)
    }


    /**
     * Uses the literal "shop_detail", which must match the name mapped in addRouter.
     */
    override fun gotoShopDetail(shopId: String, userLat: Double, userLon: Double) {
        val argv = Bundle()
        argv.putString("shopId", shopId)
        argv.putDouble("userLatitude", userLat)
        argv.putDouble("userLongitude", userLon)
        Router.sharedRouter().open("shop_detail", argv)
    }

    /**
     * actionType is passed through unchanged to ReturnCommitSuccessActivity.
     */
    override fun gotoReturnCommit(actionType: Int) {
        val argv = Bundle()
        argv.putInt("actionType", actionType)
        Router.sharedRouter().open(ReturnCommitSuccessActivity.ROUTE_PATH, argv)
    }

    /**
     * 打开设备故障提示页
     *
     * @param error    故障类型
     * @param deviceNo 设备ID
     */
    override fun gotoDeviceError(error: Serializable, deviceNo: String?) {
        val argv = Bundle()
        // Bundle.putSerializable stores the error object under "deviceError". deviceNo may be
        // null, and putString accepts a null value.
        argv.putSerializable("deviceError", error)
        argv.putString("deviceNo", deviceNo)
        Router.sharedRouter().open(DeviceErrorActivity.ROUTE_PATH, argv)
    }

    override fun gotoScanCharge() {
        Router.sharedRouter().open(ScanActivity.ROUTE_PATH)
    }

    override fun gotoUserAgreement() {
        openToolWeb("http://www.vendor.example/support/app_agreement.html", "用户协议", true)
    }

    override fun gotoReportError(deviceType: Int, deviceNo: String, requestCode: Int, activity: Activity) {
        val bundle = Bundle()
        bundle.putString("deviceNo", deviceNo)
        bundle.putInt("deviceType", deviceType)
        // Unlike open, this call gives the router the request code and the calling activity
        // through openFormResult.
        Router.sharedRouter().openFormResult(FeedbackExceptionActivity.ROUTE_PATH, bundle, requestCode, activity)
    }

    override fun gotoMarketSurvey(deviceNo: String) {
        // Sends only the device number under "deviceNo".
        var argv = Bundle()
        argv.putString("deviceNo", deviceNo)
        Router.sharedRouter().open(FeedbackQuestionnaireActivity.ROUTE_PATH, argv)
    }

    override fun gotoMap() {
        Router.sharedRouter().open(MapActivity.ROUTE_PATH)
    }

    override fun gotoBatteryCharging(userLat: Double, userLon: Double) {
        val bundle = Bundle()
        bundle.putDouble("userLatitude", userLat)
        bundle.putDouble("userLongitude", userLon)
        // The battery mode also sends the user's coordinates, which the DESKTOP calls above do
        // not.
        bundle.putInt("type", ChargeTimeActivity.BATTERY)
        Router.sharedRouter().open("charge_time", bundle)
    }

    override fun gotoHelp() {
        // The base URL and "common/help" are joined with no separator, so WEB_BASE_URL must end in
        // a slash for the path to come out right.
        openToolWeb(PowerConstant.WEB_BASE_URL + "common/help", "帮助", true)
    }

    override fun gotoNotReturn(boxNo: String, orderNo: String) {
        // gotoNotReturn and gotoNotBorrow send the same boxNo and orderNo keys and differ only in
        // the route they open.
        val bundle = Bundle()
        bundle.putString("boxNo", boxNo)
        bundle.putString("orderNo", orderNo)
        Router.sharedRouter().open("not_return", bundle)
    }

    override fun gotoNotBorrow(boxNo: String, orderNo: String) {
        val bundle = Bundle()
        bundle.putString("boxNo", boxNo)
        bundle.putString("orderNo", orderNo)
        Router.sharedRouter().open(NotBorrowActivity.ROUTE_PATH, bundle)
    }

    override fun gotoNotCharging() {
        // Opens the route with no arguments.
        Router.sharedRouter().open("not_charging")
    }

    /**
     * type is passed through unchanged alongside boxNo and orderNo.
     */
    override fun gotoScanCode(boxNo: String, orderNo: String, type: Int) {
        val bundle = Bundle()
        bundle.putString("boxNo", boxNo)
        bundle.putString("orderNo", orderNo)
        bundle.putInt("type", type)
        Router.sharedRouter().open(ScanToExceptionActivity.ROUTE_PATH, bundle)
    }

    override fun gotoOtherBorrowConfirm(deviceInfo: Serializable) {
        val bundle = Bundle()
        // The device object is stored as Serializable under "deviceInfo".
        bundle.putSerializable("deviceInfo", deviceInfo)
        Router.sharedRouter().open(OtherBorrowConfirmActivity.ROUTE_PATH, bundle)
    }

    /**
     * failed is passed as a Boolean together with the device and order numbers.
     */
    override fun gotoReturnCharge(deviceNo: String, orderNo: String, failed: Boolean) {
        val bundle = Bundle()
        bundle.putString("deviceNo", deviceNo)
        bundle.putString("orderNo", orderNo)
        bundle.putBoolean("failed", failed)
        Router.sharedRouter().open(ReturnChargeActivity.ROUTE_PATH, bundle)
    }

    override fun gotoAboutUs() {
        // Appends the app version name as a query parameter. init must have run first, because a
        // null context makes the assertion throw.
        var url = "${PowerConstant.WEB_BASE_URL}common/about?version=${AppUtils.getVersionName(context!!)}"
        openToolWeb(url, "关于", true)
    }

    override fun gotoSearch(userPoi: LatLng, requestCode: Int, activity: Activity) {
        // Anko's bundleOf builds the Bundle from Double pairs under "lat" and "lng", which differ
        // from the userLatitude keys used elsewhere. The result path goes through openFormResult.
        Router.sharedRouter().openFormResult(SearchActivity.ROUTE_PATH, bundleOf(
                "lat" to userPoi.latitude,
                "lng" to userPoi.longitude
        ), requestCode, activity)
    }

    override fun gotoUserInfo() {
        Router.sharedRouter().open("user")
    }

    override fun gotoMessageList() {
        Router.sharedRouter().open("message_list")
    }

    /**
     * Sends type and orderNo to the literal "charge_detail" route.
     */
    override fun gotoChargeDetail(type: Int, orderNo: String) {
        var bundle = Bundle()
        bundle.putInt("type", type)
        bundle.putString("orderNo", orderNo)
        Router.sharedRouter().open("charge_detail", bundle)
    }

    companion object {
        /**
         * Holds the single instance; it is null before the first getInstance call.
         */
        private var sInstance: PowerModule? = null

        /**
         * Creates the instance on the first call and returns that same instance on every later
         * call.
         */
        fun getInstance(): PowerModule {
            if (null == sInstance) {
                sInstance = PowerModule()
            }
            return sInstance!!
        }
    }
}
