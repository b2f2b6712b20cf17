/*
 * Drives the first command after a connection. When services are found, it schedules notification
 * enabling at 1 s and the command write at 2 s on the main thread, both added to helper.subs.
 * Connect errors and disconnects report STATE_FAIL to the page, and a successful connect alone
 * does nothing.
 */
package so.dian.framework.utils

import android.bluetooth.BluetoothGatt
import com.clj.fastble.conn.BleGattCallback
import com.clj.fastble.exception.BleException
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit
import so.dian.framework.ble.OnBluetoothNotifyListener
import so.dian.framework.web.VideoEnabledWebView

                /**
                 * cmd and cmdType may be null here, but SyncCmdWriteConsumer throws if either is
                 * still null when it fires.
                 */
                class SyncCmdGattCallback internal constructor(internal val helper: BluetoothUpdateFirewareHelper, internal val webView: VideoEnabledWebView, internal val cmd: String?, internal val cmdType: Int?, internal val listener: OnBluetoothNotifyListener) : BleGattCallback() {
                    override fun onConnectSuccess(gatt: BluetoothGatt?, status: Int) {}

                    override fun onConnectError(exception: BleException?) {
                        helper.callJsBridge(webView, helper.STATE_FAIL, "蓝牙连接错误:" + exception?.description)
                    }

                    override fun onDisConnected(gatt: BluetoothGatt?, status: Int, exception: BleException?) {
                        helper.callJsBridge(webView, helper.STATE_FAIL, "蓝牙断开" + exception?.description)
                    }

                    override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
                        helper.subs.add(Observable.timer(1, TimeUnit.SECONDS)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(EnableNotifyConsumer))


                        // The one-second gap lets notifications be on before the write, so the
                        // device's reply reaches the listener.
                        helper.subs.add(Observable.timer(2, TimeUnit.SECONDS)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(SyncCmdWriteConsumer(this)))
                    }
                }
