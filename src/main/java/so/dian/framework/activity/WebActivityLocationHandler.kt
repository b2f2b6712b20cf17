/*
 * Bridge handler that answers a page's location request by starting a location update for the web
 * activity.
 */
package so.dian.framework.activity

import com.github.lzyzsd.jsbridge.BridgeHandler
import com.github.lzyzsd.jsbridge.CallBackFunction
import so.dian.framework.utils.LocationUtils

internal class WebActivityLocationHandler(private val activity: WebActivity) : BridgeHandler {

    override fun handler(data: String?, callback: CallBackFunction?) {
        // The request is dropped once the activity is closing.
        if (!activity.isDestroyed && !activity.isFinishing) {
            LocationUtils.updateLocation(activity, LocationListener(this, callback))
        }
    }
}
