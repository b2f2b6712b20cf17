/*
 * Starts a firmware update requested by the page. It makes sure the activity holds a
 * BluetoothUpdateFirewareHelper and parses the request. It then asks for fine and coarse location
 * permission through RxPermissions and passes the outcome, with the parsed request, to
 * FirewareUpdateConsumer.
 */
package so.dian.framework.activity

import android.Manifest
import com.alibaba.fastjson.JSONObject
import com.github.lzyzsd.jsbridge.BridgeHandler
import com.github.lzyzsd.jsbridge.CallBackFunction
import com.tbruyelle.rxpermissions2.RxPermissions
import java.util.concurrent.atomic.AtomicReference
import so.dian.framework.utils.BluetoothUpdateFirewareHelper

internal class UpdateFirewareHandler(val webActivity: WebActivity) : BridgeHandler {

    override fun handler(s: String, function: CallBackFunction) {
        // Created on the first request and reused by later ones.
        if (webActivity.bluetoothUpdateFirewareHelper == null) webActivity.bluetoothUpdateFirewareHelper = BluetoothUpdateFirewareHelper()
        // The parsed request is handed to the consumer inside this holder rather than as a plain
        // value.
        val obj = AtomicReference<JSONObject?>()
        obj.set(JSONObject.parseObject(s))
        val rxPermission = RxPermissions(webActivity)
        rxPermission
                .request(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                .subscribe(FirewareUpdateConsumer(this, obj))
    }
}
