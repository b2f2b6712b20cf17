/*
 * Handles a method-channel call that removes every overlay from the map. Unless settingOption
 * turns the user location off, it then re-adds the user-location marker. with() must be called
 * first to bind the lateinit option. The new marker replaces option.userMarker and is anchored at
 * its center. It is placed at 0,0 when the stored user coordinates are missing.
 */
package com.pelnevex.flutter_tencentmap_base

import com.tencent.tencentmap.mapsdk.maps.model.LatLng
import com.tencent.tencentmap.mapsdk.maps.model.MarkerOptions
import com.pelnevex.flutter_tencentmap_base.model.MethodChannelOption
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class ClearMarkers : MapMethodHandler {
    override fun with(option: MethodChannelOption): MapMethodHandler {
        this.option = option
        return this
    }

    lateinit var option: MethodChannelOption
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        option.apply {
            tencentMap.clearAllOverlays()
            // An exception while re-adding the user marker is printed rather than thrown, so the
            // call still reports success.
            try {
                if (settingOption?.showsUserLocation != false) {
                    tencentMap.clearAllOverlays()
                    if (settingOption?.showsUserLocation != false) {
                        userMarker = tencentMap.addMarker(
                                MarkerOptions(
                                        LatLng(
                                                mapLatLng?.userLatitude
                                                        ?: 0.toDouble(),
                                                mapLatLng?.userLongitude
                                                        ?: 0.toDouble()
                                        )
                                ).anchor(0.5f, 0.5f)
                        )
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // Reached only if the first clearAllOverlays, which sits outside the try block, did not
        // throw.
        result.success(true)
    }
}
