/*
 * Forwards a page's request to write a hex message to a BLE device. It hands msg, msgType and mac,
 * with a BleWriteListener around the callback, to BluetoothManager.
 */
package so.dian.framework.activity

import com.alibaba.fastjson.JSONObject
import com.github.lzyzsd.jsbridge.BridgeHandler
import com.github.lzyzsd.jsbridge.CallBackFunction
import so.dian.framework.ble.BluetoothManager

internal class SendDataViaBleHandler(val webActivity: WebActivity) : BridgeHandler {
    override fun handler(s: String, function: CallBackFunction) {
        val obj = JSONObject.parseObject(s)
        val hex = obj.getString("msg")
        // getIntValue gives 0 when msgType is absent.
        val msgType = obj.getIntValue("msgType")
        val mac = obj.getString("mac")

        // Without a message or an address nothing is sent and the callback is never called.
        if (hex == null || mac == null) {
            return
        }
        BluetoothManager.instance.writeDeivice(mac, hex, msgType, BleWriteListener(this, function))
    }
}
