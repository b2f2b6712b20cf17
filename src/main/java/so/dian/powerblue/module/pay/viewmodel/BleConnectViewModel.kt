/*
 * Drives a Bluetooth LE exchange with one device for the pay flow and reports progress to the UI
 * through stateLiveData. A system receiver tracks the adapter being switched on or off.
 * startConnect or forceConnect lead to writeToDevice, which scans for deviceInfo's MAC; once
 * services are discovered, writeDataAndNotify writes the command and sends the device's notified
 * reply to the server, whose answer picks the next screen. openDeviceByData runs a separate scan,
 * write and notify sequence from explicit arguments and only syncs the reply to the server.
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
import android.os.Build
import android.support.v4.content.LocalBroadcastManager
import android.util.Log
import com.alibaba.fastjson.JSONObject
import com.clj.fastble.conn.BleGattCallback
import com.clj.fastble.exception.BleException
import com.javalong.rr.api.RetrofitHelper
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import java.util.concurrent.TimeUnit
import so.dian.framework.AppManager
import so.dian.framework.ble.BluetoothManager
import so.dian.framework.ble.OnBluetoothNotifyListener
import so.dian.framework.module.ModuleManager
import so.dian.powerblue.api.PayApi
import so.dian.powerblue.constant.DeviceError
import so.dian.powerblue.vo.DeviceInfo

/**
 * The receiver is registered at construction and released in dettachFromActivity, so each instance
 * must be detached exactly once.
 */
class BleConnectViewModel(application: Application) : CheckStatusViewModel(application) {

    /**
     * Read by dealBle and openDeviceByData: when false, dealBle does not request enabling and
     * openDeviceByData reports no connection failures.
     */
    var needBluetooth = false
    /**
     * Set by dealBle to match needBluetooth at the time it runs.
     */
    var needOpenBluetooth = false
    /**
     * Supplies mac, cmd, cmdType and deviceNo to writeToDevice and writeDataAndNotify, where they
     * are force-unwrapped, so any of them being null throws once the write starts.
     */
    var deviceInfo: DeviceInfo? = null

    // 0 = bluetooth off, 1 = bluetooth on / connecting, 2 = connection failed
    var stateLiveData: MutableLiveData<Int> = MutableLiveData()

    /**
     * Maps STATE_ON to 1 and STATE_OFF to 0 and only logs the transitional states; it updates the
     * state but never starts a connection itself.
     */
    private val mBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action// 得到广播的Action

            if (action == BluetoothAdapter.ACTION_STATE_CHANGED) {
                // The Int.MIN_VALUE default matches no branch below, so an intent without this
                // extra changes nothing.
                val blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Int.MIN_VALUE)
                when (blueState) {
                    BluetoothAdapter.STATE_TURNING_ON -> Log.d("aaa", "STATE_TURNING_ON 手机蓝牙正在开启")

                    BluetoothAdapter.STATE_ON -> {
                        stateLiveData.value = 1
                    }
                    BluetoothAdapter.STATE_TURNING_OFF -> Log.d("aaa", "STATE_TURNING_OFF 手机蓝牙正在关闭")

                    BluetoothAdapter.STATE_OFF -> {
                        stateLiveData.value = 0
                    }
                }
            }
        }
    }
    lateinit var mBroadcastManager: LocalBroadcastManager
    init {
        mBroadcastManager = LocalBroadcastManager.getInstance(application.applicationContext)
        val intentFilter = IntentFilter()
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
        // Registered on the application context because ACTION_STATE_CHANGED is a system
        // broadcast, which a LocalBroadcastManager would not deliver.
        application.registerReceiver(mBroadcastReceiver, intentFilter)
    }

    override fun dettachFromActivity() {
        super.dettachFromActivity()
        // Pairs with the registration in init; unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        getApplication<Application>().unregisterReceiver(mBroadcastReceiver)
        // Connection teardown is only attempted on API 18 and above, the first level with the BLE
        // GATT API.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            BluetoothManager.getInstance().closeConnectAndRemoveListener()
        }
    }

    fun writeToDevice() {
        BluetoothManager.getInstance().scanMacAndConnect(deviceInfo?.mac, object : BleGattCallback() {
            override fun onConnectError(exception: BleException) {
                // A failed connection and a later disconnection both map to 2, including a
                // disconnection after a successful exchange.
                stateLiveData.value = 2
            }

            override fun onConnectSuccess(gatt: BluetoothGatt, status: Int) {

            }

            override fun onDisConnected(gatt: BluetoothGatt, status: Int, exception: BleException) {
                stateLiveData.value = 2
            }

            override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
                super.onServicesDiscovered(gatt, status)
                // Moves onto the main thread before calling writeDataAndNotify, whatever thread
                // delivered this callback.
                Observable.just(1).observeOn(AndroidSchedulers.mainThread()).subscribe(object : Consumer<Int> {
                    override fun accept(integer: Int) {
                        writeDataAndNotify()
                    }
                })
            }
        })
    }


    fun writeDataAndNotify() {
        if (deviceInfo == null) return
        // Removes listeners left by earlier attempts before new notifications arrive.
        BluetoothManager.getInstance().removeAllNotifyListener()
        BluetoothManager.getInstance().enableNotfiy()
        // Waits one second after enabling notifications before writing; Observable.timer emits on
        // RxJava's computation scheduler, so the write is issued from there.
        Observable.timer(1, TimeUnit.SECONDS).subscribe(object : Consumer<Long?> {
            override fun accept(l: Long?) {
                BluetoothManager.getInstance().writeDeivice(deviceInfo?.mac!!, deviceInfo?.cmd!!, deviceInfo?.cmdType!!, object : OnBluetoothNotifyListener {
                    override fun onError(erroMsg: String) {
                        stateLiveData.value = 2
                    }

                    override fun onNotify(notifyData: String) {
                        RetrofitHelper.getInstance().getApi(PayApi::class.java)
                            .getBtDeviceStatus(deviceInfo!!.deviceNo!!, notifyData.trim())
                                .subscribe(object : Consumer<JSONObject> {
                                    override fun accept(jsonObject: JSONObject) {

                                        // A status of 1 opens the desktop SKU screen; any other
                                        // value, including a missing status (getIntValue gives 0),
                                        // shows the low-power error for this deviceNo.
                                        if (jsonObject.getIntValue("status") == 1) {
                                            ModuleManager.getInstance().payModule!!.gotoDesktopSku(deviceInfo!!)
                                        } else {
                                            ModuleManager.getInstance().powerModule!!.gotoDeviceError(DeviceError.LOWPOWER, deviceInfo!!.deviceNo!!)
                                        }
                                        // Runs after either navigation and closes whichever
                                        // activity is current at that moment.
                                        AppManager.getInstance().currentActivity!!.finish()
                                    }
                                }, object : Consumer<Throwable> {
                                    override fun accept(throwable: Throwable) {
                                        // A failed server call is reported the same as a failed
                                        // connection.
                                        stateLiveData.value = 2
                                    }
                                })

                    }

                })
            }
        }, object : Consumer<Throwable> {
            // A timer error is ignored and leaves the state unchanged.
            override fun accept(t: Throwable?) {

            }
        })
    }

    /**
     * When Bluetooth is off this only reports 0 so the UI can react; it does not turn the adapter
     * on.
     */
    fun startConnect() {
        if (BluetoothManager.getInstance().bleManager.isBlueEnable) {
            stateLiveData.value = 1
            writeToDevice()
        } else {
            stateLiveData.value = 0
        }
    }

    /**
     * Unlike startConnect, asks the system to enable Bluetooth; the receiver then sets 1 on
     * STATE_ON, but no write starts from here, so a later call is needed to connect.
     */
    fun forceConnect() {
        if (BluetoothManager.getInstance().bleManager.isBlueEnable) {
            stateLiveData.value = 1
            writeToDevice()
        } else {
            BluetoothManager.getInstance().bleManager.enableBluetooth()
        }
    }

    /**
     * With needBluetooth true this requests enabling without connecting; otherwise it only clears
     * needOpenBluetooth.
     */
    fun dealBle() {
        if (needBluetooth) {
            needOpenBluetooth = true
            BluetoothManager.getInstance().bleManager.enableBluetooth()
        } else {
            needOpenBluetooth = false
        }

    }

    /**
     * Uses only its arguments and not deviceInfo; unlike writeToDevice it neither clears old
     * notify listeners nor moves to the main thread before writing.
     */
    fun openDeviceByData(deviceNo: String, mac: String, openCmd: String, openCmdType: Int) {
        // 连接蓝牙
        Log.e("BleConnectViewModel", "openDeviceByData $deviceNo")
        BluetoothManager.getInstance().scanMacAndConnect(mac, object : BleGattCallback() {
            override fun onConnectSuccess(gatt: BluetoothGatt, status: Int) {

            }

            override fun onDisConnected(gatt: BluetoothGatt, status: Int, exception: BleException) {
                // Failures are reported only when needBluetooth is true; otherwise they pass
                // silently.
                if (needBluetooth) {
                    stateLiveData.value = 2
                }
            }

            override fun onConnectError(exception: BleException) {
                if (needBluetooth) {
                    stateLiveData.value = 2
                }
            }

            override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
                Log.e("BleConnectViewModel", "onServicesDiscovered")
                super.onServicesDiscovered(gatt, status)
                BluetoothManager.getInstance().enableNotfiy()
                // Same one-second delay between enabling notifications and writing as in
                // writeDataAndNotify.
                Observable.timer(1, TimeUnit.SECONDS).subscribe(object : Consumer<Long?> {
                    override fun accept(aLong: Long?) {
                        BluetoothManager.getInstance().writeDeivice(mac, openCmd, openCmdType, object : OnBluetoothNotifyListener {
                            // Write errors are dropped here, so the UI gets no state for them.
                            override fun onError(erroMsg: String) {

                            }

                            // The reply is forwarded untrimmed, unlike in writeDataAndNotify, and
                            // the server's answer is only logged, with no navigation.
                            override fun onNotify(notifyData: String) {
                                // 通知服务器
                                RetrofitHelper.getInstance().getApi(PayApi::class.java)
                                    .syncBtDeviceStatus(deviceNo, notifyData)
                                       .subscribe(object : Consumer<JSONObject> {
                                           override fun accept(jsonObject: JSONObject?) {
                                               Log.e("BleConnectViewModel", "success $jsonObject")
                                           }
                                       }, object : Consumer<Throwable> {
                                           override fun accept(throwable: Throwable?) {
                                               // The force-unwrap throws if a null Throwable is
                                               // ever passed in.
                                               throwable!!.printStackTrace()
                                               Log.e("BleConnectViewModel", "fail ${throwable.message}")
                                           }
                                       })
                            }

                        })
                    }
                })
            }

        })

    }

}
