/*
 * Polls the server every three seconds for a device's open state and reports the outcome through
 * LiveData. A caller sets deviceNo, calls checkDeviceStatus, observes actionLiveData and
 * errorCodeLiveData, and calls dettachFromActivity to stop. The timer lives in subs, but each
 * status request runs outside it.
 */
package so.dian.powerblue.module.pay.viewmodel

import android.app.Application
import android.arch.lifecycle.MutableLiveData

import com.alibaba.fastjson.JSONObject
import com.javalong.rr.api.RetrofitHelper
import com.javalong.rr.lib.HttpError

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable

import java.util.concurrent.TimeUnit

import so.dian.framework.ble.BluetoothManager
import so.dian.powerblue.api.PayApi
import so.dian.powerblue.app.BaseViewModel
import so.dian.powerblue.vo.DeviceInfo

open class CheckStatusViewModel(application: Application) : BaseViewModel(application) {

    private var subs = CompositeDisposable()
    val MAX_TIMES = 10
    var jsonData: JSONObject? = null
    var deviceNo: String? = null

    var errorCodeLiveData: MutableLiveData<Int> = MutableLiveData()
    var actionLiveData: MutableLiveData<Int> = MutableLiveData()

    /**
     * 轮询设备状态
     */
    fun checkDeviceStatus() {
        // The first tick fires after 3 s and counts from 0. Tick 10, about 33 s in, is the first
        // request flagged final, and every later tick is flagged final too.
        subs.add(Observable.interval(3000, 3000, TimeUnit.MILLISECONDS)
                .subscribe(
                        { t -> requestCurrentStatus(t >= MAX_TIMES) },
                        { })
        )
    }

    private fun requestCurrentStatus(isFinal: Boolean) {
        val isBluetoothEnable =
                BluetoothManager.getInstance().bleManager.isBlueEnable
        // deviceNo must be set before polling starts, or the non-null assertion throws here on
        // each tick.
        RetrofitHelper.getInstance().getApi(PayApi::class.java)
                .checkDeviceState(deviceNo!!, if (isFinal) 1 else 0, if (isBluetoothEnable) 1 else 0)
                .subscribe(
                        { jsonObject ->
                            jsonData = jsonObject
                            val action = jsonObject.getIntValue("action")
                            // Posts 0 when the desk has opened, 1 when the final request still
                            // reports no open, and 2 while polling should go on.
                            if (action == DeviceInfo.DESKTOP_OPEN_SUCCESS) {
                                actionLiveData.value = 0
                            } else if (isFinal && action != DeviceInfo.DESKTOP_OPEN_SUCCESS) {//开门失败了
                                actionLiveData.value = 1
                            } else {
                                actionLiveData.value = 2
                            }
                        },
                        {
                            // Only HttpError failures reach the UI; other errors are dropped and
                            // the timer keeps ticking.
                            if (it is HttpError) {
                                errorCodeLiveData.value = it.response.errorCode
                            }
                        })
    }

    /**
     * 停止轮询
     */
    open fun dettachFromActivity() {
        // After dispose, the composite also disposes anything added later, so checkDeviceStatus
        // does nothing once detached; a request already in flight still delivers.
        subs.dispose()
    }

}
