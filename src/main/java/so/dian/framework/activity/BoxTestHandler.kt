/*
 * A bridge handler that ignores its payload and callback and starts a code scan through the
 * registered box-test module.
 */
package so.dian.framework.activity

import com.github.lzyzsd.jsbridge.BridgeHandler
import com.github.lzyzsd.jsbridge.CallBackFunction
import so.dian.framework.module.ModuleManager

internal object BoxTestHandler : BridgeHandler {

    override fun handler(s: String, function: CallBackFunction) {
        val module = ModuleManager.getInstance().boxTestModule
        module!!.scanCode()
    }
}
