/*
 * Backs the device-exception feedback screen through four LiveData fields that the UI observes.
 * The two request methods call the server API; success goes to the list or submit LiveData, and
 * any failure goes to errorLiveData. closeDeviceByCmd runs a Bluetooth sequence: connect by MAC,
 * enable notifications once services are discovered, wait one second, write the command, and on
 * the device's reply sync its status to the server. A connect error, a write error and a
 * notification each call gotoReturnCommit(2) and set finishFlagLiveData to true, so observers get
 * the same completion signal whatever the outcome.
 */
package so.dian.powerblue.module.user.viewmodel

import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import android.arch.lifecycle.MutableLiveData
import android.bluetooth.BluetoothGatt
import android.text.TextUtils

import com.alibaba.fastjson.JSONObject
import com.clj.fastble.conn.BleGattCallback
import com.clj.fastble.exception.BleException
import com.javalong.rr.api.RetrofitHelper

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

import java.util.concurrent.TimeUnit

import so.dian.framework.ble.BluetoothManager
import so.dian.framework.ble.OnBluetoothNotifyListener
import so.dian.framework.module.ModuleManager
import so.dian.powerblue.api.ServerApi
import so.dian.powerblue.vo.FeedbackText

class ExceptionViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * 错误信息
     */
    var errorLiveData: MutableLiveData<String>? = MutableLiveData()
    /**
     * 反馈列表
     */
    var exceptionListLiveData: MutableLiveData<List<FeedbackText>>? = MutableLiveData()
    /**
     * 提交结果
     */
    var submitLiveData: MutableLiveData<JSONObject>? = MutableLiveData()
    /**
     * 完成标记
     */
    var finishFlagLiveData: MutableLiveData<Boolean>? = MutableLiveData()


    /**
     * 请求反馈意见列表
     */
    fun requestExceptionList(deviceType: Int) {
        // When the throwable carries no message, the fixed fallback text is posted to
        // errorLiveData instead of null.
        RetrofitHelper
                .getInstance()
                .getApi(ServerApi::class.java)
                .exception(deviceType)
                .subscribe(
                        { exceptionListLiveData?.value = it },
                        { errorLiveData?.value = if (it?.message != null) it.message!! else "服务器异常" }
                )
    }

    /**
     * 提交问题反馈
     */
    fun submit(phone: String, comment: String, deviceNo: String, id: Int) {
        // The API takes deviceNo before comment, the reverse of this method's parameter order; the
        // two trailing arguments are always empty strings.
        RetrofitHelper
                .getInstance()
                .getApi(ServerApi::class.java)
                .submitException(phone, deviceNo, comment, id, "", "")
                .subscribe(
                        { submitLiveData?.value = it },
                        { errorLiveData?.value = if (it?.message != null) it.message!! else "提交失败，请重试" }
                )
    }


    /**
     * 通过命令关闭电源
     */
    fun closeDeviceByCmd(deviceNo: String, mac: String, cmd: String, cmdType: Int) {
        // An empty MAC returns before any connection attempt, so finishFlagLiveData is not set and
        // observers receive no completion signal.
        if (TextUtils.isEmpty(mac)) return

        BluetoothManager.getInstance().scanMacAndConnect(mac, object : BleGattCallback() {
            // A failed connection skips the command entirely and ends the flow the same way a
            // successful reply does.
            override fun onConnectError(exception: BleException) {
                //没有连接上，直接跳转结束页面

                ModuleManager.getInstance().powerModule?.gotoReturnCommit(2)
                finishFlagLiveData?.value = true
            }

            // Nothing happens here; the sequence only moves forward from onServicesDiscovered.
            override fun onConnectSuccess(gatt: BluetoothGatt, status: Int) {
            }

            override fun onDisConnected(gatt: BluetoothGatt, status: Int, exception: BleException) {
            }

            override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
                // Notifications are enabled before the write so that the device's reply can arrive
                // through onNotify.
                BluetoothManager.getInstance().enableNotfiy()

                // Waits 1000 ms after notifications are enabled, then issues the write on the main
                // thread.
                Observable.timer(1000, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe {
                            BluetoothManager.getInstance().writeDeivice(mac, cmd, cmdType, object : OnBluetoothNotifyListener {
                                // A write error ends the flow without sending any status to the
                                // server.
                                override fun onError(erroMsg: String) {
                                    //没有进行关闭操作，直接跳转结束页面

                                    ModuleManager.getInstance().powerModule?.gotoReturnCommit(2)
                                    finishFlagLiveData?.value = true
                                }

                                override fun onNotify(notifyData: String) {
                                    // Sends the raw notification data with deviceNo to the server.
                                    // The result and any error are ignored, and navigation
                                    // continues without waiting for the call.
                                    RetrofitHelper.getInstance().getApi(ServerApi::class.java).syncBtDeviceStatus(deviceNo, notifyData).subscribe({}, { })

                                    ModuleManager.getInstance().powerModule?.gotoReturnCommit(2)
                                    finishFlagLiveData?.value = true
                                }
                            })
                        }
            }
        })

    }


}
