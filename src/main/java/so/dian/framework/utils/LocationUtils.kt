/*
 * Requests fine and coarse location permission through RxPermissions, then asks the shared
 * AMapLocationManager for a location update when granted, or reports failure to the listener.
 */
package so.dian.framework.utils

import android.Manifest
import android.app.Activity

import com.tbruyelle.rxpermissions2.RxPermissions

import so.dian.framework.map.location.AMapLocationManager

object LocationUtils {
    fun updateLocation(activity: Activity, listener: AMapLocationManager.LocationChangedListener) {
        RxPermissions(activity).request(Manifest.permission.ACCESS_FINE_LOCATION
                , Manifest.permission.ACCESS_COARSE_LOCATION)
                .subscribe { granted ->
                    if (granted!!) {
                        AMapLocationManager.getInstance().updateLocation(listener)
                    } else {
                        // When permission is refused, the listener gets the failure callback and
                        // no location request is made.
                        listener.onLocationUpdateFailed()
                    }
                }
    }
}
