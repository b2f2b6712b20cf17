/*
 * Handles the reconnection made after an upgrade. Once services are found, it tells the page
 * STATE_STOP_TRANSFER, asks the device for its version again and passes the reply to
 * checkUpdateVersion. Connection errors, disconnects and write errors all report STATE_FAIL to the
 * page.
 */
package so.dian.framework.utils

import android.bluetooth.BluetoothGatt
import com.clj.fastble.conn.BleGattCallback
import com.clj.fastble.exception.BleException
import so.dian.framework.ble.OnBluetoothNotifyListener

            class ReconnectAfterUpgradeCallback internal constructor(private val parent: ReconnectAfterUpgradeConsumer) : BleGattCallback() {
                override fun onConnectError(exception: BleException?) {
                    parent.helper.callJsBridge(parent.webView, parent.helper.STATE_FAIL, "蓝牙升级失败:" + exception?.description)
                }

                override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
                    parent.helper.callJsBridge(parent.webView, parent.helper.STATE_STOP_TRANSFER, null)
                    // Uses the same writeDataAndGetVersion request as the first pass, but sends
                    // the reply to checkUpdateVersion instead of the update-version download.
                    parent.helper.writeDataAndGetVersion(parent.webView, object : OnBluetoothNotifyListener {
                        override fun onNotify(notifyData: String) {
                            parent.helper.checkUpdateVersion(notifyData, parent.webView)
                        }

                        override fun onError(msg: String) {
                            parent.helper.callJsBridge(parent.webView, parent.helper.STATE_FAIL, "蓝牙写入失败:$msg")
                        }
                    })
                }

                override fun onDisConnected(gatt: BluetoothGatt?, status: Int, exception: BleException?) {
                    parent.helper.callJsBridge(parent.webView, parent.helper.STATE_FAIL, "蓝牙升级失败:" + exception?.description)
                }

                /**
                 * Nothing happens on connect; the work waits for service discovery.
                 */
                override fun onConnectSuccess(gatt: BluetoothGatt?, status: Int) {}
            }
