/*
 * Checks a device over Bluetooth before payment. It watches the phone's Bluetooth adapter state,
 * connects to the device by MAC, enables notifications and writes the device's command, then sends
 * the notified reply to the server. The server's answer decides whether the SKU screen or a
 * low-power error screen opens. stateLiveData reports progress, and deviceInfo must be set before
 * startConnect or forceConnect. The receiver registered in init stays registered until
 * dettachFromActivity runs.
 */
package so.dian.powerblue.module.pay.viewmodel

import android.app.Application
import android.arch.lifecycle.MutableLiveData
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.support.v4.content.LocalBroadcastManager
import android.util.Log

import com.clj.fastble.conn.BleGattCallback
import com.clj.fastble.exception.BleException
import com.javalong.rr.api.RetrofitHelper

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

import java.util.concurrent.TimeUnit

import so.dian.framework.AppManager
import so.dian.framework.ble.BluetoothManager
import so.dian.framework.ble.OnBluetoothNotifyListener
import so.dian.framework.module.ModuleManager
import so.dian.powerblue.api.PayApi
import so.dian.powerblue.app.BaseViewModel
import so.dian.powerblue.constant.DeviceError
import so.dian.powerblue.vo.DeviceInfo

class BleBeforePayConnectViewModel(application: Application) : BaseViewModel(application) {
    var deviceInfo: DeviceInfo? = null
    /**
     * 0 means Bluetooth is off, 1 means connecting, and 2 means a connect, disconnect, write or
     * server failure.
     */
    var stateLiveData = MutableLiveData<Int>()
    lateinit var mBroadcastManager: LocalBroadcastManager
    //打开手机蓝牙的状态
    private val mBroadcastReceiver= object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (action == BluetoothAdapter.ACTION_STATE_CHANGED) {
                // The default of Int.MIN_VALUE matches no branch, so an intent without the extra
                // is ignored.
                val blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Int.MIN_VALUE)
                when (blueState) {
                    BluetoothAdapter.STATE_TURNING_ON -> Log.d("aaa", "STATE_TURNING_ON 手机蓝牙正在开启")
                    // Reached whenever the adapter turns on, including after forceConnect's enable
                    // request, so connecting resumes without another call.
                    BluetoothAdapter.STATE_ON -> {
                        stateLiveData.value=1
                        writeToDevice()
                    }
                    BluetoothAdapter.STATE_TURNING_OFF -> Log.d("aaa", "STATE_TURNING_OFF 手机蓝牙正在关闭")
                    BluetoothAdapter.STATE_OFF -> stateLiveData.value=0
                }
            }
        }
    }

    init {
        mBroadcastManager=LocalBroadcastManager.getInstance(application.applicationContext)
        val filter = IntentFilter()
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
        // Registered on the application context because ACTION_STATE_CHANGED is a system
        // broadcast, which LocalBroadcastManager would not deliver.
        application.registerReceiver(mBroadcastReceiver, filter)
    }

    /**
     * Must be called once the screen goes away; a second call makes unregisterReceiver throw.
     */
    fun dettachFromActivity(){
        getApplication<Application>().unregisterReceiver(mBroadcastReceiver)
    }


    fun writeToDevice() {
        BluetoothManager.getInstance().scanMacAndConnect(deviceInfo?.mac, object : BleGattCallback() {
            override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
                // Moves the write onto the Android main thread through a one-item Observable.
                Observable.just(1).observeOn(AndroidSchedulers.mainThread()).subscribe() {
                    writeDataAndNotify()
                }
            }

            override fun onConnectError(exception: BleException) {
                stateLiveData.value=2
            }

            override fun onDisConnected(gatt: BluetoothGatt, status: Int, exception: BleException) {
                stateLiveData.value=2
            }

            // Nothing happens here; the write waits for service discovery.
            override fun onConnectSuccess(gatt: BluetoothGatt, status: Int) {
            }
        })
    }

    /**
     * 往设备中写数据
     * */
    internal fun writeDataAndNotify() {
        if (deviceInfo==null) {
            return
        }
        // Clears listeners left by earlier writes so only this write's listener gets the reply.
        BluetoothManager.getInstance().removeAllNotifyListener()
        BluetoothManager.getInstance().enableNotfiy()
        // Waits one second after enabling notifications before writing the command.
        Observable.timer(1, TimeUnit.SECONDS).subscribe({
            BluetoothManager.getInstance().writeDeivice(deviceInfo?.mac!!,deviceInfo?.cmd!!, deviceInfo?.cmdType!!,object: OnBluetoothNotifyListener{
                override fun onError(erroMsg: String) {
                    stateLiveData.value=2
                }

                override fun onNotify(notifyData: String) {
                    // The reply is trimmed of whitespace and control characters, meaning every
                    // char up to ' ', before it goes to the server with the device number.
                    RetrofitHelper.getInstance().getApi(PayApi::class.java).getBtDeviceStatus(deviceInfo?.deviceNo!!,notifyData.trim { it <= ' ' }).subscribe({
                        // A status of 1 opens the desktop SKU screen and any other value opens the
                        // low-power error. In both cases the current activity then finishes.
                        if(it.getIntValue("status")==1){
                            ModuleManager.getInstance().payModule!!.gotoDesktopSku(deviceInfo!!)
                        }else{
                            ModuleManager.getInstance().powerModule!!.gotoDeviceError(DeviceError.LOWPOWER,deviceInfo?.deviceNo!!)
                        }
                        AppManager.getInstance().currentActivity!!.finish()
                    }, {
                        stateLiveData.value=2
                    })
                }

            })

        }, {})
    }

    /**
     * Only reports state 0 when Bluetooth is off, and leaves turning it on to the user.
     */
    fun startConnect(){
        if(BluetoothManager.getInstance().bleManager.isBlueEnable){
            stateLiveData.value=1
            writeToDevice()
        }else{
            stateLiveData.value=0
        }
    }
    /**
     * Asks the adapter to turn on. The receiver's STATE_ON branch then starts the connection.
     */
    fun forceConnect(){
        if(BluetoothManager.getInstance().bleManager.isBlueEnable){
            stateLiveData.value=1
            writeToDevice()
        }else{
            BluetoothManager.getInstance().bleManager.enableBluetooth();
        }
    }
}
