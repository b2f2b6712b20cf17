/*
 * Backs a charging screen with three independent server calls: remaining charge time, the current
 * box charging order, and a box-loss report. Each call writes its result to its own LiveData. All
 * three share errorLiveData for failure text, so an observer cannot tell from that value alone
 * which request failed. HttpError failures are also passed to the base class's checkGlobalError
 * before the message is published.
 */
package so.dian.powerblue.module.charge.viewmodel

import android.app.Application
import android.arch.lifecycle.MutableLiveData

import com.javalong.rr.api.RetrofitHelper
import com.javalong.rr.lib.HttpError

import io.reactivex.functions.Consumer

import so.dian.powerblue.api.ServerApi
import so.dian.powerblue.app.BaseViewModel
import so.dian.powerblue.vo.BoxChargingOrder
import so.dian.powerblue.vo.ChargeTime

class ChargeTimeViewModel(application: Application) : BaseViewModel(application) {
    var type: Int = 0
    var errorLiveData: MutableLiveData<String> = MutableLiveData()
    /**
     * Set to true after each successful loss report; this class never sets it to false.
     */
    var loseRequestLiveData: MutableLiveData<Boolean> = MutableLiveData()
    var chargeTimeLiveData: MutableLiveData<ChargeTime> = MutableLiveData()
    var boxChargingOrderLiveData: MutableLiveData<BoxChargingOrder> = MutableLiveData()

    /**
     * Each successful response overwrites chargeTimeLiveData; nothing here repeats the request, so
     * callers must call again to refresh.
     */
    fun requestLeftTime() {
        RetrofitHelper.getInstance().getApi(ServerApi::class.java)
                .leftTime().subscribe(object : Consumer<ChargeTime> {

                    override fun accept(chargeTime: ChargeTime) {
                        chargeTimeLiveData.value = chargeTime
                    }
                }, object : Consumer<Throwable> {
                    override fun accept(throwable: Throwable?) {
                        if (throwable is HttpError) {
                            checkGlobalError(throwable)
                        }
                        // Falls back to a fixed message when the throwable or its message is null,
                        // so errorLiveData always receives a non-null string.
                        errorLiveData.value = throwable?.message ?: "服务器异常"
                    }
                })
    }

    fun requestBoxOrder() {
        RetrofitHelper.getInstance().getApi(ServerApi::class.java)
                .boxOrder().subscribe(object : Consumer<BoxChargingOrder> {
                    override fun accept(boxChargingOrder: BoxChargingOrder) {
                        boxChargingOrderLiveData?.value = boxChargingOrder
                    }
                }, object : Consumer<Throwable> {
                    override fun accept(throwable: Throwable?) {
                        if (throwable is HttpError) {
                            checkGlobalError(throwable)
                        }
                        errorLiveData.value = throwable?.message ?: "服务器异常"
                    }
                })
    }

    fun requestBoxLose() {
        RetrofitHelper.getInstance().getApi(ServerApi::class.java)
                .boxLose().subscribe(object : Consumer<String> {
                    // The response body is ignored, even when null; only the success itself is
                    // reported.
                    override fun accept(result: String?) {
                        loseRequestLiveData.value = true
                    }
                }, object : Consumer<Throwable> {
                    override fun accept(throwable: Throwable?) {
                        if (throwable is HttpError) {
                            checkGlobalError(throwable)
                        }
                        errorLiveData.value = throwable?.message ?: "服务器异常"
                    }
                })
    }
}
