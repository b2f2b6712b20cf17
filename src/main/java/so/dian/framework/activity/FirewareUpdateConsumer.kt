/*
 * When the Boolean result is true, starts a firmware update for the deviceNo held in the shared
 * AtomicReference, reporting into the page's web view.
 */
package so.dian.framework.activity

import com.alibaba.fastjson.JSONObject
import io.reactivex.functions.Consumer
import java.util.concurrent.atomic.AtomicReference
import so.dian.framework.R
import so.dian.framework.web.VideoEnabledWebView

internal class FirewareUpdateConsumer(private val handler: UpdateFirewareHandler, private val obj: AtomicReference<JSONObject?>) : Consumer<Boolean> {

    override fun accept(granted: Boolean?) {
        // A false result does nothing, so the page gets no reply.
        if (granted!!)
            handler.webActivity.bluetoothUpdateFirewareHelper!!.updateFireware(obj.get()!!.getString("deviceNo"), handler.webActivity.findViewById<VideoEnabledWebView>(R.id.webView))
    }
}
