/*
 * Draws search-result markers from a JSON list passed in a Flutter method call onto the map in the
 * shared MethodChannelOption, which with() must set before onMethodCall runs. When clear is set,
 * the map is wiped and a user-location marker is added again first. The parsed list then replaces
 * mapSearchMarkerOptions, and each entry with a non-empty icon name gets a marker at its POI
 * position. The markers added here are not stored on the entries, so later calls do no id
 * matching.
 */
package com.pelnevex.flutter_tencentmap_base

import android.text.TextUtils

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.TypeReference
import com.tencent.tencentmap.mapsdk.maps.model.LatLng
import com.tencent.tencentmap.mapsdk.maps.model.MarkerOptions
import com.pelnevex.flutter_tencentmap_base.model.MapSearchMarkerOptions
import com.pelnevex.flutter_tencentmap_base.model.MethodChannelOption
import com.pelnevex.flutter_tencentmap_base.utils.UnifiedAssets

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class AddMapSearchMarkers(): MapMethodHandler {

    /**
     * Replaced as a whole on each call. It holds the last parsed list, not the markers.
     */
    var mapSearchMarkerOptions: List<MapSearchMarkerOptions>? = null
    lateinit var option: MethodChannelOption
    override fun with(option: MethodChannelOption): MapMethodHandler {
        this.option = option
        return this
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        //绘制多个点
        val markerOptionsList = call.argument<String>("markerOptionsList") ?: "[]"
        val clear = call.argument<Boolean>("clear") ?: false
        val markType = call.argument<Int>("markType") ?: 1
        if (clear) {
            option.tencentMap.clearAllOverlays()

            //添加用户定位
            option.settingOption?.let {
                if (it.showsUserLocation) {
                    option.tencentMap.clearAllOverlays()
                    val markerOption = MarkerOptions(
                        LatLng(
                            option.mapLatLng?.userLatitude ?: 0.0,
                            option.mapLatLng?.userLongitude ?: 0.0
                        )
                    ).anchor(0.5f, 0.5f)
                    option.userMarker = option.tencentMap.addMarker(markerOption)
                }
            } ?: run {
                option.tencentMap.clearAllOverlays()
                val markerOption = MarkerOptions(
                    LatLng(
                        option.mapLatLng?.userLatitude ?: 0.0,
                        option.mapLatLng?.userLongitude ?: 0.0
                    )
                ).anchor(0.5f, 0.5f)
                option.userMarker = option.tencentMap.addMarker(markerOption)
            }
        }
        val array = JSON.parseObject<List<MapSearchMarkerOptions>>(
            markerOptionsList,
            object : TypeReference<List<MapSearchMarkerOptions>>() {}.type
        )
        this.mapSearchMarkerOptions = ArrayList(array)
        this.mapSearchMarkerOptions?.forEachIndexed { _, it ->
            it.markType = markType
            // A missing poiItem or coordinate places the marker at 0,0.
            val markerOption = MarkerOptions(LatLng(it.poiItem?.latitude ?: 0.0,  it.poiItem?.longitude ?: 0.0))
                .anchor(0.5f, 0.5f)
            // Entries with an empty or missing icon name get no marker at all.
            if (!TextUtils.isEmpty(it.iconOption?.optionIcon)) {
                // If resolving the bitmap or adding the marker fails, the error is printed and
                // only that entry is skipped, so the loop continues.
                try {
                    it.iconOption?.showIcon = it.iconOption?.optionIcon!!
                    option.tencentMap.addMarker(markerOption.icon(UnifiedAssets.getBitmapDescriptor(it.iconOption?.showIcon!!)))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }
}
