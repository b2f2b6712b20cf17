/*
 * Relays device replies for one data-sending bridge call: each notification or error answers the
 * CallBackFunction given at construction, posted through the activity's handler.
 */
package so.dian.framework.activity

import com.alibaba.fastjson.JSONObject
import com.github.lzyzsd.jsbridge.CallBackFunction
import so.dian.framework.ble.OnBluetoothNotifyListener

internal class BleWriteListener(private val handler: SendDataViaBleHandler, private val function: CallBackFunction) : OnBluetoothNotifyListener {

    override fun onNotify(notifyData: String) {
        val jsonObject = JSONObject()
        // Characters at or below space are stripped from both ends, so " ok\r\n" becomes "ok".
        jsonObject.put("msg", notifyData.trim { it <= ' ' })
        handler.webActivity.handler.post {
                function.onCallBack(handler.webActivity.genCallBack(jsonObject))
        }
    }

    override fun onError(erroMsg: String) {
        handler.webActivity.handler.post { function.onCallBack(handler.webActivity.genErrorCallBack(erroMsg)) }
    }
}
