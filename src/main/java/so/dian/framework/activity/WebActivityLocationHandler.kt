/*
 * Bridge handler that answers a page's location request by starting a location update for the web
 * activity.
 */
package so.dian.framework.activity

import com.github.lzyzsd.jsbridge.BridgeHandler
import com.github.lzyzsd.jsbridge.CallBackFunction
import so.dian.framework.utils.LocationUtils

internal class WebActivityLocationHandler(val webActivity: WebActivity) : BridgeHandler {

    override fun handler(data: String?, callback: CallBackFunction?) {
        // The request is dropped once the activity is closing.
        if (!webActivity.isDestroyed && !webActivity.isFinishing) {
            LocationUtils.updateLocation(webActivity, WebActivityLocationListener(this, callback!!))
        }
    }
}
