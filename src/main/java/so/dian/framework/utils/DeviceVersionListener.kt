/*
 * Receives the device's reply to the version request started by BlueToothInfoConsumer and forwards
 * it, with the helper's mDeviceNo, to the update check. On error it reports STATE_FAIL to the
 * page.
 */
package so.dian.framework.utils

import so.dian.framework.ble.OnBluetoothNotifyListener

                class DeviceVersionListener internal constructor(private val parent: BlueToothInfoConsumer) : OnBluetoothNotifyListener {
                    override fun onNotify(notifyData: String) {
                        parent.helper.getUpdateDeviceVersion(parent.helper.mDeviceNo!!, notifyData, parent.webView)
                    }

                    override fun onError(msg: String) {
                        parent.helper.callJsBridge(parent.webView, parent.helper.STATE_FAIL, "蓝牙写入失败:$msg")
                    }
                }
