/*
 * Backs the desktop payment screen: getBoxBill loads the outstanding box bill from the repayment
 * endpoint, and getPayOrder builds a pay order from the stored payway, device number and current
 * location. Each result goes to its own LiveData. Failures from both methods go to errorLiveData,
 * after any HttpError is passed to checkGlobalError.
 */
package so.dian.powerblue.module.pay.viewmodel

import android.app.Application
import android.arch.lifecycle.MutableLiveData

import com.javalong.rr.api.RetrofitHelper
import com.javalong.rr.lib.HttpError

import io.reactivex.functions.Consumer

import so.dian.framework.map.location.LocationManager
import so.dian.powerblue.api.PayApi
import so.dian.powerblue.vo.BoxBillResult
import so.dian.powerblue.vo.DeviceInfo
import so.dian.powerblue.vo.OrderResp

class PayDesktopViewModel(application: Application) : PayViewModel(application) {

    var boxBillResultLiveData = MutableLiveData<BoxBillResult>()
    var errorLiveData = MutableLiveData<String>()
    var deviceInfoLiveData = MutableLiveData<DeviceInfo>()


    /**
     * Takes no arguments; the bill comes from repayment() alone and does not depend on
     * deviceInfoLiveData.
     */
    fun getBoxBill() {
        val payApi = RetrofitHelper.getInstance().getApi(PayApi::class.java)
        payApi
            .repayment()
            .subscribe(
                Consumer {
                    boxBillResultLiveData.value = it
                },
                Consumer {
                    if (it is  HttpError) {
                        checkGlobalError(it)
                    }
                    errorLiveData.value = it.message
                }
            )
    }


    fun getPayOrder() {
        // The location, payway and deviceNo must all be set; if any is missing, a
        // NullPointerException is thrown before the request is made.
        val currentLat = LocationManager.getInstance().locationInfo!!.latitude
        val currentLng = LocationManager.getInstance().locationInfo!!.longitude
        val payApi = RetrofitHelper.getInstance().getApi(PayApi::class.java)
        payApi
            .getPayOrder(paywayLiveData.value!!, deviceInfoLiveData.value!!.deviceNo!!, currentLat, currentLng)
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

}
