/*
 * Turns BLE connection events into replies for the web page. Connect errors and finished service
 * discovery answer the pending connBle bridge callback, while a disconnect is pushed to the page
 * through the onBLEConnectionStateChange handler. Each reply is posted through the activity's
 * handler instead of being sent directly from the callback.
 */
package so.dian.framework.activity

import android.bluetooth.BluetoothGatt
import com.alibaba.fastjson.JSONObject
import com.clj.fastble.conn.BleGattCallback
import com.clj.fastble.exception.BleException
import so.dian.framework.R
import so.dian.framework.ble.BluetoothManager
import so.dian.framework.web.VideoEnabledWebView

internal class BleConnectCallback(private val handler: CreateBleConnectionHandler) : BleGattCallback() {
    // mac连接失败
    override fun onConnectError(exception: BleException) {
        handler.webActivity.handler.post {
                handler.webActivity.connBle!!.onCallBack(handler.webActivity.genErrorCallBack(exception.description))
        }
    }

    override fun onDisConnected(gatt: BluetoothGatt, status: Int, exception: BleException) {
        val jsonObject = JSONObject()
        // The page only gets {"connected": false}; neither status nor exception is passed on.
        jsonObject.put("connected", false)
        handler.webActivity.handler.post {
            handler.webActivity.findViewById<VideoEnabledWebView>(R.id.webView).callHandler("onBLEConnectionStateChange", handler.webActivity.genCallBack(jsonObject), null)
        }
    }

    // mac连接成功
    override fun onConnectSuccess(gatt: BluetoothGatt, status: Int) {

    }

    override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
        super.onServicesDiscovered(gatt, status)
        // Notification is enabled before success is reported to connBle.
        BluetoothManager.instance.enableNotfiy()
        handler.webActivity.handler.post {
            handler.webActivity.connBle!!.onCallBack(handler.webActivity.genCallBack(null))
        }
    }

}
