/*
 * Drives the recharge screen's network calls. Each method calls PayApi through RetrofitHelper and
 * posts the reply into LiveData for the screen to observe. recharge loads the ChargeInfo to show.
 * getPayOrder and doRecharge both create a pay order with the pay way held in the inherited
 * paywayLiveData, then publish it to the inherited orderRespLiveData or put the error message in
 * errorLiveData. An HttpError is first passed to checkGlobalError.
 */
package so.dian.powerblue.module.pay.viewmodel

import android.app.Application
import android.arch.lifecycle.MutableLiveData

import com.javalong.rr.api.RetrofitHelper
import com.javalong.rr.lib.HttpError

import so.dian.framework.map.location.LocationManager
import so.dian.powerblue.api.PayApi
import so.dian.powerblue.constant.PayConstant
import so.dian.powerblue.vo.ChargeInfo
import so.dian.powerblue.vo.DeviceInfo

class RechargeViewModel(application: Application) : PayViewModel(application) {

    var chargeInfoLiveData = MutableLiveData<ChargeInfo>()

    var errorLiveData = MutableLiveData<String>()

    var deviceInfoLiveData = MutableLiveData<DeviceInfo>()

    init {
        // The screen offers Alipay and WeChat only and shows WeChat checked until one is tapped
        paywayLiveData.value = PayConstant.PAY_TYPE_WE_CHAT_APP
    }

    /**
     * Needs a current location and a deviceInfoLiveData value with a device number before it is
     * called, because the !! calls throw otherwise.
     */
    fun getPayOrder() {
        val latitude = LocationManager.getInstance().locationInfo!!.latitude
        val longitude = LocationManager.getInstance().locationInfo!!.longitude

        RetrofitHelper.getInstance()
            .getApi(PayApi::class.java)
            .getPayOrder(paywayLiveData.value!!, deviceInfoLiveData.value!!.deviceNo!!, latitude, longitude)
            .subscribe({
                orderRespLiveData.value = it
            }, {
                if (it is HttpError) {
                    checkGlobalError(it)
                }
                errorLiveData.value = it.message
            })
    }

    /**
     * Failures here only reach checkGlobalError when they are an HttpError, and errorLiveData is
     * left unchanged.
     */
    fun recharge() {
        RetrofitHelper.getInstance()
            .getApi(PayApi::class.java)
            .recharge()
            .subscribe({
                chargeInfoLiveData.value = it
            }, {
                if (it is HttpError) {
                    checkGlobalError(it)
                }
            })
    }

    /**
     * Sends rechargeCode with the selected pay way in place of a device number and location.
     */
    fun doRecharge(rechargeCode: String) {
        RetrofitHelper.getInstance()
            .getApi(PayApi::class.java)
            .doRecharge(paywayLiveData.value!!, rechargeCode)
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
