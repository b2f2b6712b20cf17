/*
 * Drives the lease screen: it holds the scanned device's info, refreshes it from ServerApi, and
 * starts a membership purchase whose order lands in the inherited orderRespLiveData.
 * purchaseMember needs deviceInfoLiveData to hold a value first, so refreshDeviceInfo or the
 * screen must fill it. Failures go to errorLiveData.
 */
package so.dian.powerblue.module.pay.viewmodel

import android.app.Application
import android.arch.lifecycle.MutableLiveData
import android.text.TextUtils

import com.javalong.rr.api.RetrofitHelper
import com.javalong.rr.lib.HttpError

import io.reactivex.functions.Consumer

import kotlin.collections.mapOf

import so.dian.powerblue.api.ServerApi
import so.dian.powerblue.constant.PayConstant
import so.dian.powerblue.vo.DeviceInfo
import so.dian.powerblue.vo.OrderResp

class LeaseViewModel(application: Application) : PayViewModel(application) {

    var deviceInfoLiveData = MutableLiveData<DeviceInfo>()
    var errorLiveData = MutableLiveData<String>()
    var needDeposit = false

    fun purchaseMember(payType: Int) {
        // Without device info nothing is sent, and paywayLiveData stays unchanged.
        val deviceInfo = deviceInfoLiveData.value ?: return
        val serverApi = RetrofitHelper.getInstance().getApi(ServerApi::class.java)
        var payway = 0
        // Only 0 picks PAY_TYPE_WE_CHAT_APP; any other value, such as 1 or -1, falls through to
        // PAY_TYPE_ALI_PAY_APP.
        if (payType == 0) {
            payway = PayConstant.PAY_TYPE_WE_CHAT_APP
        } else {
            payway = PayConstant.PAY_TYPE_ALI_PAY_APP
        }
        // This is published before the request, so observers learn the chosen method even if
        // buyMember fails.
        paywayLiveData.value = payway
        val paramMap = mapOf<String, String?>(
            "modelId" to "3",
            "ref" to "1010",
            "payway" to payway.toString(),
            "deviceNo" to deviceInfo.deviceNo,
            "deviceType" to deviceInfo.deviceType.toString()
        )
        serverApi.buyMember(paramMap)
            .subscribe(
                Consumer {
                    orderRespLiveData.value = it
                },
                Consumer {
                    if (it is HttpError) {
                        checkGlobalError(it)
                    }
                    errorLiveData.value = it.message
                }
            )
    }

    fun refreshDeviceInfo() {
        val deviceNo = deviceInfoLiveData.value?.deviceNo
        val type = deviceInfoLiveData.value?.type
        // TextUtils.isEmpty is also true for null, so passing this check is what makes the later
        // !! assertions hold.
        if (TextUtils.isEmpty(deviceNo) || TextUtils.isEmpty(type)) {
            return
        }

        val serverApi = RetrofitHelper.getInstance().getApi(ServerApi::class.java)
        serverApi.getDeviceState("", deviceNo!!, type!!)
            .subscribe(
                Consumer {
                    deviceInfoLiveData.value = it
                },
                Consumer {
                    // Only HttpError failures are published here. Other throwables are dropped,
                    // and unlike purchaseMember, no checkGlobalError call is made.
                    if (it is HttpError) {
                        errorLiveData.value = it.message
                    }
                }
            )
    }
}
