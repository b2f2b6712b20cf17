/*
 * Turns a JSON list of annotation items from a Flutter method call into markers on the map held by
 * the shared MethodChannelOption. It keeps the placed items in optionsList so that later calls can
 * compare against them, and with() must run before onMethodCall because option is lateinit. When
 * clear is set and there is no earlier list, the map is wiped, a user-location marker is added
 * again and every item is drawn. When clear is set and an earlier list exists, items are matched
 * by id: kept markers stay, missing ones are removed and new ones are added. Without clear, items
 * are appended.
 */
package com.pelnevex.flutter_tencentmap_base

import android.app.Activity

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.TypeReference
import com.tencent.tencentmap.mapsdk.maps.model.LatLng
import com.tencent.tencentmap.mapsdk.maps.model.MarkerOptions
import com.pelnevex.flutter_tencentmap_base.model.MapAnnotationItem
import com.pelnevex.flutter_tencentmap_base.model.MethodChannelOption

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class AddMapAnnotations (): MapMethodHandler {
    /**
     * Resolved once, at construction, from the plugin's weak binding. It is null if no activity
     * was attached at that moment, and that value is what getMarkerIcon receives on every call.
     */
    private val activity: Activity? = FlutterTencentmapBasePlugin.Instances.bindingWeak?.get()?.activity
    /**
     * Null until the first call. After that it holds the items whose markers are on the map, and
     * each item carries its marker so it can be removed later.
     */
    var optionsList: ArrayList<MapAnnotationItem>? = null
    lateinit var option: MethodChannelOption
    override fun with(option: MethodChannelOption): MapMethodHandler {
        this.option = option
        return this
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Missing arguments fall back to no clearing and markType 1, and that markType is stamped
        // on every item drawn in this call.
        val clear = call.argument<Boolean>("clear") ?: false
        val markType = call.argument<Int>("markType") ?: 1

        //绘制多个点
        var markerOptionsList = call.argument<String>("markerOptionsList") ?: "[]"
        val array = JSON.parseObject<List<MapAnnotationItem>>(
            markerOptionsList,
            object : TypeReference<List<MapAnnotationItem>>() {}.type
        )
        // A mutable copy, so that matched items can be taken out during reconciliation and only
        // new ones remain.
        val callOptionsList = ArrayList<MapAnnotationItem>(array)
        if (clear) {
            if (optionsList == null) {
                option.tencentMap.clearAllOverlays()
                optionsList = callOptionsList
                //添加用户定位
                option.settingOption?.let {
                    if (it.showsUserLocation) {
                        val markerOption = MarkerOptions(
                            LatLng(
                                option.mapLatLng?.userLatitude ?: 0.0,
                                option.mapLatLng?.userLongitude ?: 0.0
                            )
                        ).anchor(0.5f, 0.5f)
                        option.userMarker = option.tencentMap.addMarker(markerOption)
                    }
                } ?: run {
                    val markerOption = MarkerOptions(
                        LatLng(
                            option.mapLatLng?.userLatitude ?: 0.0,
                            option.mapLatLng?.userLongitude ?: 0.0
                        )
                    ).anchor(0.5f, 0.5f)
                    option.userMarker = option.tencentMap.addMarker(markerOption)
                }
                this.optionsList?.forEachIndexed { _, it ->
                    it.markType = markType
                    // A missing latitude or longitude becomes 0.0, so such an item is drawn at 0,0
                    // rather than skipped.
                    val markerOption = MarkerOptions(LatLng(it.latitude?.toDouble() ?: 0.0, it.longitude?.toDouble() ?: 0.0))
                        .anchor(0.5f, 0.5f)
                        .viewInfoWindow(true)
                    val marker = option.tencentMap.addMarker(markerOption)
                    marker.setInfoWindowEnable(true)
                    option.getMarkerIcon(activity, it.icon, false, marker)
                    it.marker = marker
                }
            } else {
                val tempOptionsList = ArrayList<MapAnnotationItem>()
                // Example: earlier ids A,B and incoming ids A,C. The earlier A object and its
                // marker are kept, B's marker is removed, incoming A is dropped from the copy, and
                // only C is drawn below.
                this.optionsList?.forEachIndexed { _, it ->
                    val itemInChannel = containsMarker(it.id ?: "",  callOptionsList)
                    if (itemInChannel == null) {
                        it.marker?.remove()
                    } else {
                        tempOptionsList.add(it)
                        // Removing the match leaves callOptionsList holding only ids that were not
                        // on the map before.
                        callOptionsList.remove(itemInChannel)
                    }
                }
                callOptionsList.forEachIndexed { _, it ->
                    it.markType = markType
                    val markerOption = MarkerOptions(LatLng(it.latitude?.toDouble() ?: 0.0, it.longitude?.toDouble() ?: 0.0))
                        .anchor(0.5f, 0.5f)
                        .viewInfoWindow(true)
                    val marker = option.tencentMap.addMarker(markerOption)
                    option.getMarkerIcon(activity, it.icon, false, marker)
                    it.marker = marker
                    tempOptionsList.add(it)
                }
                this.optionsList = tempOptionsList
            }
        } else {
            if (optionsList == null) {
                // Without clear, nothing is removed or matched, so sending an id again adds a
                // second marker for it.
                optionsList = ArrayList()
            }
            callOptionsList.forEachIndexed { _, it ->
                it.markType = markType
                val markerOption = MarkerOptions(LatLng(it.latitude?.toDouble() ?: 0.0, it.longitude?.toDouble() ?: 0.0))
                    .anchor(0.5f, 0.5f)
                    .viewInfoWindow(true)
                val marker = option.tencentMap.addMarker(markerOption)
                option.getMarkerIcon(activity, it.icon, false, marker)
                it.marker = marker
                optionsList?.add(it)
            }
        }
    }

    /**
     * Returns the first item whose id equals markerId, or null when none does.
     */
    private fun  containsMarker(markerId: String, list:  List<MapAnnotationItem>): MapAnnotationItem? {
        return list.filter { it.id == markerId }.getOrNull(0)
    }
}
