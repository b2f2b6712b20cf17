/*
 * Builds and submits a pay order for a desktop SKU. The order draws on the current location, the
 * device in deviceInfoLiveData, an optional promotion, the selected coupon and the member flag,
 * and it is posted to orderRespLiveData, or an error message to errorLiveData.
 */
package so.dian.powerblue.module.pay.viewmodel

import android.app.Application
import android.arch.lifecycle.MutableLiveData
import android.text.TextUtils

import com.javalong.rr.api.RetrofitHelper
import com.javalong.rr.lib.HttpError

import so.dian.framework.map.location.LocationManager
import so.dian.powerblue.api.PayApi
import so.dian.powerblue.vo.CouponInfo
import so.dian.powerblue.vo.DeviceInfo

class DesktopSkuViewModel(application: Application) : PayViewModel(application) {

    val errorLiveData = MutableLiveData<String>()
    val deviceInfoLiveData = MutableLiveData<DeviceInfo>()
    var checkMember: Boolean = false

    val selectCouponLiveData = MutableLiveData<CouponInfo>()

    /**
     * 获取下单的参数
     */
    fun getPayOrderBySku(skuId: Int, payway: Int, promotionId: String) {
        // Location and device number must already be present; if any is missing, the assertions
        // throw before any request is sent.
        val latitude = LocationManager.getInstance().locationInfo!!.latitude
        val longitude = LocationManager.getInstance().locationInfo!!.longitude
        val deviceNo = deviceInfoLiveData.value!!.deviceNo!!
        // Numbers are sent as strings; for example, skuId 5 and payway 1 become "5" and "1".
        val map = mutableMapOf<String, Any?>(
                "skuId" to "$skuId",
                "payway" to payway.toString(),
                "deviceNo" to deviceNo,
                "latitude" to latitude.toString(),
                "longitude" to longitude.toString()
        )
        // A null or empty promotionId leaves the key out entirely.
        if (!TextUtils.isEmpty(promotionId)) {
            map["promotionId"] = promotionId//促销活动ID
        }

        if (selectCouponLiveData.value != null) {
            map["couponCaseId"] = selectCouponLiveData.value!!.couponCaseId
        }

        if (checkMember) {
            map["memberModelId"] = 3.toString()
        }

        RetrofitHelper.getInstance().getApi(PayApi::class.java)
                .getPayOrderBySku(map)
                .subscribe({
                    orderRespLiveData.value = it
                }, {
                    if (it is HttpError) {
                        checkGlobalError(it)
                    }

                    errorLiveData.value = it.message
                })

    }

}
