/*
 * A bridge handler that reads the mac field from the JSON payload, stores the callback on the web
 * activity for a later reply, and asks the shared BluetoothManager to scan for that address and
 * connect. Below Android 4.3 it answers at once with an error.
 */
package so.dian.framework.activity

import android.os.Build
import com.alibaba.fastjson.JSONObject
import com.github.lzyzsd.jsbridge.BridgeHandler
import com.github.lzyzsd.jsbridge.CallBackFunction
import so.dian.framework.ble.BluetoothManager

internal class CreateBleConnectionHandler(val webActivity: WebActivity) : BridgeHandler {

    override fun handler(s: String, function: CallBackFunction) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            function.onCallBack(webActivity.genErrorCallBack("android 系统版本低，不支持ble"))
            return
        }
        val mac = JSONObject.parseObject(s).getString("mac")
        webActivity.connBle = function
        BluetoothManager.instance.scanMacAndConnect(mac, BleConnectCallback(this))
    }
}
