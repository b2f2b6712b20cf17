/*
 * Fetches the device position once through TencentLocationManager and applies it to the map held
 * in a MethodChannelOption. The position is stored as the option's MapLatLng, the camera moves
 * onto it and, unless the settings turn it off, a centered user marker replaces the previous one.
 * When a Flutter Result is given, it receives the coordinates as a map. The listener acts only on
 * its first callback and then unregisters, so each request gives at most one reply. Two private
 * helpers format a location and a POI as comma-separated text.
 */
package com.pelnevex.flutter_tencentmap_base

import android.app.Activity
import com.tencent.map.geolocation.TencentLocation
import com.tencent.map.geolocation.TencentLocationListener
import com.tencent.map.geolocation.TencentLocationManager
import com.tencent.map.geolocation.TencentLocationRequest
import com.tencent.map.geolocation.TencentPoi
import com.tencent.tencentmap.mapsdk.maps.CameraUpdateFactory
import com.tencent.tencentmap.mapsdk.maps.model.LatLng
import com.tencent.tencentmap.mapsdk.maps.model.MarkerOptions
import com.pelnevex.flutter_tencentmap_base.model.MapLatLng
import com.pelnevex.flutter_tencentmap_base.model.MethodChannelOption
import io.flutter.plugin.common.MethodChannel

/**
 * Starts the request and returns at once, and all later work happens in the listener. result may
 * be null when the caller only wants the map updated.
 */
fun retrieveTencentLocation(
    option: MethodChannelOption,
    result: MethodChannel.Result?,
    activity: Activity
) {
    val manager = TencentLocationManager.getInstance(activity);
    val request =
        TencentLocationRequest.create() //创建定位请求，修改部分定位参数
    request.setRequestLevel(4)
    request.setAllowGPS(true)
    request.setAllowDirection(true)
    val locationListener = object : TencentLocationListener {
        // A Flutter Result may be answered only once, and this flag makes every callback after the
        // first skip all work.
        var hasSetResult = false;

        override fun onLocationChanged(tencentLocation: TencentLocation?, error: Int, reason: String) {
            if (!hasSetResult) {
                if (tencentLocation != null && error == TencentLocation.ERROR_OK) {
                    /* **************************设置用户位置信息**************************** */
                    val userLocation = MapLatLng()
                    // The user fields and the plain latitude and longitude get the same fix, so
                    // the stored center starts out equal to the user position.
                    userLocation.userLatitude = tencentLocation.latitude
                    userLocation.userLongitude = tencentLocation.longitude
                    userLocation.latitude = tencentLocation.latitude
                    userLocation.longitude = tencentLocation.longitude
                    // The zoom for the camera move comes from the setting option's zoom level. It
                    // falls back to 18 when the setting option or its zoom level is null.
                    option.mapLatLng = userLocation

                    //设置当前定位点为中心点
                    option.tencentMap.moveCamera(
                        CameraUpdateFactory.newLatLngZoom(
                            LatLng(
                                tencentLocation.getLatitude(),
                                tencentLocation.getLongitude()
                            ),
                            option.settingOption?.zoomLevel?.toFloat() ?: 18f

                        )
                    )

                    // The same coordinate is sent twice. For example, a fix at 39.9, 116.4 replies
                    // userLatitude=39.9, userLongitude=116.4, latitude=39.9, longitude=116.4.
                    if (result != null) {
                        result.success(
                            mapOf(
                                "userLatitude" to tencentLocation.latitude,
                                "userLongitude" to tencentLocation.longitude,
                                "latitude" to tencentLocation.latitude,
                                "longitude" to tencentLocation.longitude
                            )
                        )
                    }
                    //设置位置标注
                    if (
                        option.settingOption?.showsUserLocation == null ||  //默认需要添加位置标注点
                        option.settingOption?.showsUserLocation == true
                    ){
                        // A null showsUserLocation counts as true. Removing the old marker first
                        // keeps at most one user marker. Anchor 0.5, 0.5 centers the marker image
                        // on the fix.
                        option.userMarker?.remove()
                        val markerOptions = MarkerOptions(
                            LatLng(
                                tencentLocation.getLatitude(),
                                tencentLocation.getLongitude()
                            )
                        ).anchor(0.5f,0.5f);
                        option.userMarker = (
                            option.tencentMap.addMarker(
                                markerOptions
                            )
                        )
                    }

                } else {
                // On a null location or any error other than ERROR_OK, the reply holds only
                // userLatitude set to 0, with no other keys.
                if (result != null) {
                    result.success(
                        mapOf(
                            "userLatitude" to 0
                        )
                    )
                }
            }
            // This is set on both branches, so a failed first fix also ends the request instead of
            // waiting for a later success.
            hasSetResult = true
        }

        // The listener unregisters after whatever the SDK reports first.
        manager.removeUpdates(this)
    }

        override fun onStatusUpdate(name: String?, status: Int, desc: String?) {
        }
    }
    //启动定位
    manager.requestLocationUpdates(request, locationListener);
}


/**
 * Always writes coordinates, altitude and accuracy, then adds fields by level. Level 1 adds name
 * and address. Levels 3, 4 and 7 add the administrative divisions, the POI count and poi[0]. Any
 * other level stops after accuracy. Every field ends with a comma, including the last.
 */
private fun locationToString(location: TencentLocation, level: Int): String {
    val buf = StringBuilder()
    buf.append("latitude=")
    buf.append(location.getLatitude())
    buf.append(",")
    buf.append("longitude=")
    buf.append(location.getLongitude())
    buf.append(",")
    buf.append("altitude=")
    buf.append(location.getAltitude())
    buf.append(",")
    buf.append("accuracy=")
    buf.append(location.getAccuracy())
    buf.append(",")
    when (level) {
        1 -> {
            buf.append("name=")
            buf.append(location.getName())
            buf.append(",")
            buf.append("address=")
            buf.append(location.getAddress())
            buf.append(",")
        }
        3, 4, 7 -> {
            buf.append("nation=")
            buf.append(location.getNation())
            buf.append(",")
            buf.append("province=")
            buf.append(location.getProvince())
            buf.append(",")
            buf.append("city=")
            buf.append(location.getCity())
            buf.append(",")
            buf.append("district=")
            buf.append(location.getDistrict())
            buf.append(",")
            buf.append("town=")
            buf.append(location.getTown())
            buf.append(",")
            buf.append("village=")
            buf.append(location.getVillage())
            buf.append(",")
            buf.append("street=")
            buf.append(location.getStreet())
            buf.append(",")
            buf.append("streetNo=")
            buf.append(location.getStreetNo())
            buf.append(",")
            buf.append("poiListSize=")
            buf.append(location.getPoiList().size)
            buf.append(",")
            buf.append("poi[0]=")
            buf.append(toString(location.getPoiList().get(0)))
            buf.append(",")
            // Level 4 also lists up to three POIs, each on a new line. With 5 POIs, the loop
            // writes poi[0], poi[1] and poi[2], so poi[0] appears twice.
            if (level == 4) {
                val size: Int = location.getPoiList().size
                var i = 0
                while (i < 3 && i < size) {
                    buf.append("\n")
                    buf.append("poi[$i]=")
                    buf.append(toString(location.getPoiList().get(i)))
                    buf.append(",")
                    ++i
                }
            }
        }
    }
    return buf.toString()
}

/**
 * Writes name, address, catalog, distance, latitude and longitude, each followed by a comma.
 */
private fun toString(poi: TencentPoi): String {
    val buf = StringBuilder()
    buf.append("name=")
        .append(poi.name)
        .append(",")
        .append("address=")
        .append(poi.address)
        .append(",")
        .append("catalog=")
        .append(poi.catalog)
        .append(",")
        .append("distance=")
        .append(poi.distance)
        .append(",")
        .append("latitude=")
        .append(poi.latitude)
        .append(",")
        .append("longitude=")
        .append(poi.longitude)
        .append(",")
    return buf.toString()
}
