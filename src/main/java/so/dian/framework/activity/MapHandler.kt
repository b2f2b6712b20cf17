/*
 * A bridge handler that opens addresses through the operator module. A payload starting with { is
 * read as one place, one starting with [ is passed on as an array, and anything else is ignored
 * without answering the callback.
 */
package so.dian.framework.activity

import com.alibaba.fastjson.JSON
import com.github.lzyzsd.jsbridge.BridgeHandler
import com.github.lzyzsd.jsbridge.CallBackFunction
import so.dian.framework.module.ModuleManager

internal object MapHandler : BridgeHandler {
    public override fun handler(s: String, function: CallBackFunction) {
        if (s.startsWith("{")) {
            val json = JSON.parseObject(s)
            val name = json.getString("name")
            val address = json.getString("address")
            var latitude: Double
            var longitude = 120.0
            // Any parse failure, including a missing key, gives (30.0, 120.0): the catch resets
            // latitude, and longitude keeps its initial value because its own parse either threw
            // or never ran.
            try {
                latitude = java.lang.Double.parseDouble(json.getString("latitude"))
                longitude = java.lang.Double.parseDouble(json.getString("longitude"))
            } catch (e: Exception) {
                latitude = 30.0
            }

            val module = ModuleManager.getInstance().operatorModule
            module!!.openAddress(name, address, latitude, longitude)
        } else if (s.startsWith("[")) {
            val array = JSON.parseArray(s)
            val module = ModuleManager.getInstance().operatorModule
            module!!.openAddressList(array)
        }
    }
}
