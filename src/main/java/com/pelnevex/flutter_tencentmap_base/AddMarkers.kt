/*
 * Handles a map method-channel call that places shop markers on the Tencent map. with() must run
 * before onMethodCall, because it binds the lateinit option that holds the map, the settings and
 * the user coordinates. onMethodCall can first clear all overlays and re-add the user-location
 * marker. It then parses a JSON list of marker options and stamps each one with the requested
 * markType. For each option it picks an icon path from the shop's flags and adds a marker only
 * when a path was chosen, storing that marker back on its MapMarkerOptions.
 */
package com.pelnevex.flutter_tencentmap_base

import android.text.TextUtils
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.TypeReference
import com.tencent.tencentmap.mapsdk.maps.model.LatLng
import com.tencent.tencentmap.mapsdk.maps.model.MarkerOptions
import com.pelnevex.flutter_tencentmap_base.common.log
import com.pelnevex.flutter_tencentmap_base.model.MapMarkerOptions
import com.pelnevex.flutter_tencentmap_base.model.MethodChannelOption
import com.pelnevex.flutter_tencentmap_base.model.ShopDeviceType
import com.pelnevex.flutter_tencentmap_base.utils.UnifiedAssets
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class AddMarkers : MapMethodHandler {
    override fun with(option: MethodChannelOption): MapMethodHandler {
        this.option = option
        return this
    }

    /**
     * Replaced on every call by the newly parsed list, so it holds only the most recent batch.
     */
    var optionsList: List<MapMarkerOptions>? = null
    lateinit var option: MethodChannelOption
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val moveToCenter = call.argument<Boolean>("moveToCenter")
        val markerOptionsList = call.argument<String>("markerOptionsList")
        val clear = call.argument<Boolean>("clear")
        // Defaults to 1 when the argument is absent, and is copied onto every parsed marker
        // option.
        val markType = call.argument<Int>("markType") ?: 1
        //根据[clear]是否需要清理之前的marker
        if (clear == true) {
            option.tencentMap.clearAllOverlays()
            // A null settingOption or a null flag both count as showing the user location. Missing
            // user coordinates place that marker at 0,0.
            if (option.settingOption?.showsUserLocation != false) {
                option.userMarker = option.tencentMap.addMarker(
                        MarkerOptions(
                                LatLng(
                                        option.mapLatLng?.userLatitude ?: 0.toDouble(),
                                        option.mapLatLng?.userLongitude ?: 0.toDouble()
                                )
                        ).anchor(0.5f, 0.5f)
                )
            }
        }
        // A missing argument is parsed as an empty JSON array, so no markers are added.
        optionsList = ArrayList(JSON.parseObject(markerOptionsList ?: "[]", object : TypeReference<List<MapMarkerOptions>>() {}))
        optionsList?.map { mapMarkerOptions ->
            mapMarkerOptions.markType = markType
            //布局marker位置
            val item = mapMarkerOptions.item
            val markerOptions = MarkerOptions(
                    LatLng(
                            item?.latitude?.toDouble() ?: 0.toDouble(),
                            item?.longitude?.toDouble() ?: 0.toDouble()
                    )
            ).anchor(0.5f, 0.5f)
            //配置iconPath
            mapMarkerOptions.iconItem?.let { iconItem ->
                var iconPath = ""
                mapMarkerOptions.item?.run {
                    // The first matching branch wins, so a content shop gets mapChickenIcon even
                    // when specialShop is also true. Any other device type gives an empty path and
                    // therefore no marker.
                    iconPath = when {
                        contentShop == true -> iconItem.mapChickenIcon
                        specialShop -> iconItem.skinPinIcon
                        shopDeviceType == ShopDeviceType.MAP_ALL_DEVICE_IN_SHOP
                                || shopDeviceType == ShopDeviceType.MAP_POWERBANK_DEVICE_IN_SHOP
                        -> when {
                            // Within the in-shop device types, a LOAN or RETURN red-packet type
                            // takes priority over a city code of 440900.
                            redPacketType == "LOAN"
                                    || redPacketType == "RETURN"
                            -> iconItem.redPacketIcon
                            cityCode == 440900 -> iconItem.mapActivityIcon
                            else -> iconItem.pinBatteryIcon
                        }
                        shopDeviceType == ShopDeviceType.MAP_DESKTOP_DEVICE_IN_SHOP ->
                            when (cityCode) {
                                440900 -> iconItem.mapActivityIcon
                                else -> iconItem.pinIcon
                            }
                        else -> ""
                    }
                    // The chosen path is recorded on the icon item even when it is empty.
                    iconItem.showIcon = iconPath
                }
                //设置marker
                if (!TextUtils.isEmpty(iconPath)) {
                    // If loading the bitmap or adding the marker throws, the item is logged and
                    // skipped, and the remaining options are still processed.
                    try {
                        mapMarkerOptions.marker = option.tencentMap.addMarker(markerOptions.icon(UnifiedAssets.getBitmapDescriptor(iconPath)))
                    } catch (e: Exception) {
                        log("iconPath--${mapMarkerOptions.item}")
                        e.printStackTrace()
                    }
                }
            }
        }
    }
}
