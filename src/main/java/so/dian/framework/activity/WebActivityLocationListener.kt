/*
 * Turns a location result into a bridge reply. A fix is sent through the activity's genCallBack as
 * "latitude,longitude", for example "30.27,120.15". A failed update sends a failure message with
 * the false flag.
 */
package so.dian.framework.activity

import com.github.lzyzsd.jsbridge.CallBackFunction
import so.dian.framework.map.location.AMapLocationManager
import so.dian.framework.map.location.LocationInfo

internal class WebActivityLocationListener(private val handler: WebActivityLocationHandler, private val function: CallBackFunction) : AMapLocationManager.LocationChangedListener {
    override fun onLocationChanged(locationInfo: LocationInfo) {
        function.onCallBack(handler.webActivity.genCallBack(locationInfo.latitude.toString() + "," + locationInfo.longitude))
    }

    override fun onLocationUpdateFailed() {
        function.onCallBack(handler.webActivity.genCallBack("定位失败", false))
    }
}
