/*
 * Moves the map camera to the latitude and longitude sent from Flutter. It uses the configured
 * zoom level, or 18 when none is set, and answers null.
 */
package com.pelnevex.flutter_tencentmap_base

import com.tencent.tencentmap.mapsdk.maps.CameraUpdateFactory
import com.tencent.tencentmap.mapsdk.maps.model.LatLng
import com.pelnevex.flutter_tencentmap_base.model.MethodChannelOption
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class SetCenterCoordinate: MapMethodHandler {
    lateinit var option: MethodChannelOption
    override fun with(option: MethodChannelOption): MapMethodHandler {
        this.option = option
        return this;
    }
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val latitude = call.argument<Double>("latitude")
        val longitude = call.argument<Double>("longitude")
        // Both coordinates must be present, and if either is missing the camera stays put. with
        // must set option first, or the lateinit access throws.
        if (latitude != null && longitude != null
        ) {
            option.tencentMap.moveCamera(
                CameraUpdateFactory.newLatLngZoom(
                    LatLng(
                        latitude,
                        longitude
                    ),
                    option.settingOption?.zoomLevel?.toFloat() ?: 18f
                )
            )
        }
        result.success(null)
    }
}
