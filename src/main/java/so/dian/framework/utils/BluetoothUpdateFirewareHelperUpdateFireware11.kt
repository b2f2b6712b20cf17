package so.dian.framework.utils

import so.dian.framework.ble.OnBluetoothNotifyListener

                class BluetoothUpdateFirewareHelperUpdateFireware11 internal constructor(private val parent: BluetoothUpdateFirewareHelperUpdateFireware1) : OnBluetoothNotifyListener {
                    override fun onNotify(notifyData: String) {
                        parent.helper.getUpdateDeviceVersion(parent.helper.mDeviceNo!!, notifyData, parent.webView)
                    }

                    override fun onError(msg: String) {
                        parent.helper.callJsBridgecallJsBridge(parent.webView, parent.helper.STATE_6, "蓝牙写入失败:$msg")
                    }
                }
