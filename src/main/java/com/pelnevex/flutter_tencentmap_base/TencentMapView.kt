/*
 * Hosts a native map as a Flutter platform view and links it to Dart through method channels and
 * event channels. The constructor registers the channels, requires a FragmentActivity host, parses
 * the JSON creation settings, inflates the layout and builds a MethodChannelOption around the map.
 * getView then installs the camera, marker-click, info-window and map-click listeners. Method
 * calls create the AddMapAnnotations, AddMarkers and AddMapSearchMarkers helpers, and the click
 * listeners later walk their option lists to switch selection icons and push JSON strings to the
 * event sinks. Activity lifecycle events are forwarded to mapView, and ON_DESTROY ends in dispose.
 */
package com.pelnevex.flutter_tencentmap_base

import android.content.pm.PackageManager
import android.graphics.drawable.AnimationDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.tencent.tencentmap.mapsdk.maps.CameraUpdateFactory
import com.tencent.tencentmap.mapsdk.maps.TencentMap
import com.tencent.tencentmap.mapsdk.maps.TextureMapView
import com.tencent.tencentmap.mapsdk.maps.model.BitmapDescriptor
import com.tencent.tencentmap.mapsdk.maps.model.CameraPosition
import com.tencent.tencentmap.mapsdk.maps.model.LatLng
import com.tencent.tencentmap.mapsdk.maps.model.Marker
import com.tencent.tencentmap.mapsdk.maps.model.Polyline
import com.pelnevex.flutter_tencentmap_base.common.HttpClient
import com.pelnevex.flutter_tencentmap_base.common.gson
import com.pelnevex.flutter_tencentmap_base.common.log
import com.pelnevex.flutter_tencentmap_base.common.toFieldJson
import com.pelnevex.flutter_tencentmap_base.model.MapAnnotationItem
import com.pelnevex.flutter_tencentmap_base.model.MapSettingOption
import com.pelnevex.flutter_tencentmap_base.model.MethodChannelOption
import com.pelnevex.flutter_tencentmap_base.utils.MapNavigationUtil
import com.pelnevex.flutter_tencentmap_base.utils.UnifiedAssets
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import io.flutter.plugin.platform.PlatformView
import java.lang.ref.SoftReference
import java.util.HashMap

/**
 * One instance exists per Flutter view id; viewId is appended to the per-view channel names so
 * several maps can coexist on one messenger.
 */
class TencentMapView(messenger: BinaryMessenger, viewId: Int, args: Any?) : PlatformView,
    LifecycleEventObserver {
    /**
     * Read once from the plugin's weak binding at construction; if it is null or not a
     * FragmentActivity, the constructor throws before any view is built.
     */
    internal val activity = FlutterTencentmapBasePlugin.Instances.bindingWeak?.get()?.activity

    /**
     * Prefixes for event channel names; each gets viewId appended in init, so the Dart side must
     * listen on prefix plus id.
     */
    val TENCENTMAP_MAP_MARKECLICKED = "plugins.dian.so/map_clicked"

    val TENCENTMAP_MAP_REGIONDIDCHANGE = "plugins.dian.so/map_region_didChange"

    val TENCENTMAP_MAP_DESELECTANNOTATIONVIEW = "plugins.dian.so/map_deselectAnnotation"
    val TENCENTMAP_MAP_SEARCH_CLICK = "plugins.dian.so/map_search_clicked"
    val TENCENTMAP_MAP_CENTER_CLICK = "plugins.dian.so/center_window_clicked"

    /**
     * Holds the Result of the latest "map#maploaction" or "map#resetCenter" call, so the
     * permission listener can answer it after the request for code 88 returns.
     */
    private var result: MethodChannel.Result? = null
    /**
     * Kept only so dispose can unregister the same listener instance from the plugin binding.
     */
    private var permissionsListener: PluginRegistry.RequestPermissionsResultListener? = null

    /**
     * 图片缓存
     */
    internal val mImageCache = HashMap<String, SoftReference<Pair<BitmapDescriptor,BitmapDescriptor>>>()


    /**
     * Each sink is assigned in its stream's onListen and stays null until Dart listens, so events
     * sent earlier are dropped; onCancel does not reset them.
     */
    var onMarkerClickEventSink: EventChannel.EventSink? = null
    var onMarkerClickRemoveEventSink: EventChannel.EventSink? = null
    var onMapCameraChangeEventSink: EventChannel.EventSink? = null
    var onCenterWindowClickEventSink: EventChannel.EventSink? = null
    var onSearchMarkerClickEventSink: EventChannel.EventSink? = null

    internal var mapView: TextureMapView? = null

    internal var mapSettingOption: MapSettingOption? = null

    internal lateinit var contentView: View
    internal var centerIv: ImageView? = null
    internal var centerWindowTitleTv: TextView? = null
    internal var centerWindowLl: View? = null

    internal var tencentMap: TencentMap? = null

    /**
     * Null when mapView yields no map; every branch wrapped in methodChannelOption?.let then does
     * nothing.
     */
    internal var methodChannelOption: MethodChannelOption? = null

    var polyline: Polyline? = null
    var popupWindow: PopupWindow? = null

    /**
     * AddMarkers and AddMapSearchMarkers are replaced on every add call, while AddMapAnnotations
     * is created once and reused; the click listeners in getView read whichever instance is
     * current.
     */
    var addMapAnnotationsMethodChannel: AddMapAnnotations? = null
    var addMarkersMethodChannel: AddMarkers? = null
    var addMapSearchMarkersMethodChannel: AddMapSearchMarkers? = null

    init {
        // Known names are first looked up in MAP_METHOD_HANDLER; the when block below only runs
        // for names missing from that table.
        MethodChannel(messenger, "plugins.dian.so/map$viewId").setMethodCallHandler { call, result ->
            val handler = MAP_METHOD_HANDLER[call.method]
            if (handler != null) {
                // The Result is stored before dispatch, so a permission prompt raised by the
                // handler can still reply later through the listener registered in init.
                if (call.method == "map#maploaction" || call.method == "map#resetCenter") {
                    this.result = result
                }
                methodChannelOption?.let { option -> handler.with(option).onMethodCall(call, result) }
            } else {
                when {
                    // After ClearMarkers runs, the annotation list is emptied so later clicks
                    // don't toggle removed markers, and "{}" tells Dart that nothing is selected.
                    call.method == "marker#clear" -> {
                        methodChannelOption?.let {
                            ClearMarkers().with(it).onMethodCall(call, result)

                            addMapAnnotationsMethodChannel?.optionsList?.clear()
                            onMarkerClickRemoveEventSink?.success("{}")
                        }
                    }
                    // Shows the centre image unconditionally; the title window appears only when
                    // showCenterWindow is set, and the icon is replaced only if "indicatorIcon"
                    // was passed.
                    call.method == "map#centerIndicator" -> {
                        val indicatorIcon = call.argument<String>("indicatorIcon")

                        centerIv?.visibility = View.VISIBLE
                        mapSettingOption?.let {
                            if (it.showCenterWindow) {
                                centerWindowLl?.visibility = View.VISIBLE
                                centerWindowTitleTv?.text = mapSettingOption?.centerWindowTitle
                            }
                        }

                        indicatorIcon?.let {
                            centerIv?.setImageBitmap(UnifiedAssets.getBitmap(indicatorIcon))
                        }
                    }
                    call.method == "map#scontrolIndicatorHidden" -> {
                        val hidden = call.argument<Boolean>("hidden")
                        // A missing "hidden" argument is treated like false, so the indicator is
                        // shown.
                        if (hidden == true) {
                            //隐藏中心提示窗
                            centerIv?.visibility = View.GONE
                            centerWindowLl?.visibility = View.GONE
                        } else {
                            //显示中心提示窗
                            centerIv?.visibility = View.VISIBLE
                            mapSettingOption?.let {
                                if (it.showCenterWindow) {
                                    centerWindowLl?.visibility = View.VISIBLE
                                    centerWindowTitleTv?.text = mapSettingOption?.centerWindowTitle
                                }
                            }
                        }
                    }
                    call.method == "marker#addMarkers" -> {
                        methodChannelOption?.let {
                            addMarkersMethodChannel = AddMarkers()
                            addMarkersMethodChannel?.with(it)?.onMethodCall(call, result)
                        }
                    }
                    call.method == "marker#addMapSearchMarkers" -> {
                        methodChannelOption?.let {
                            addMapSearchMarkersMethodChannel = AddMapSearchMarkers()
                            addMapSearchMarkersMethodChannel?.with(it)?.onMethodCall(call, result)
                        }
                    }
                    // Annotations are re-iconed with the new picture and their selection flag
                    // flipped, so an item with isSelect false gets getMarkerIcon(pic, true,
                    // marker) and ends with isSelect true. Plain markers use the cached descriptor
                    // pair when the soft reference is still live; otherwise the picture is
                    // downloaded.
                    call.method == "map#updatePicUrl" -> {
                        val picUrl = call.argument<String>("picUrl")
                        picUrl?.let { pic ->
                            addMapAnnotationsMethodChannel?.optionsList?.forEach { options ->
                                options.marker?.let { marker ->
                                    methodChannelOption?.getMarkerIcon(activity, pic, !options.isSelect, marker)
                                    options.isSelect = !options.isSelect
                                }
                            }
                            addMarkersMethodChannel?.optionsList?.let { optionsList ->
                                if (mImageCache.containsKey(pic)) {
                                    mImageCache[pic]?.get()?.let {
                                        optionsList.forEach { option ->
                                            option.iconItem?.let { item ->
                                                if (item.isSelect) {
                                                    // The selected marker gets the second descriptor and
                                                    // the others the first; both are also stored on the
                                                    // item, and showIcon is blanked so later icon
                                                    // switches use the descriptors.
                                                    option.marker?.setIcon(it.second)
                                                } else {
                                                    option.marker?.setIcon(it.first)
                                                }
                                                item.showIcon = ""
                                                item.showBitmapDescriptor = it.first
                                                item.showBitmapDescriptorSelect = it.second
                                            }
                                        }
                                    } ?: run {
                                        getAdImage(pic)
                                    }
                                } else {
                                    getAdImage(pic)
                                }
                            }
                        }
                    }
                    call.method == "marker#addMapAnnotations" -> {
                        methodChannelOption?.let {
                            // Reusing the instance keeps its optionsList, which the marker and map
                            // click listeners walk; only "marker#clear" empties it.
                            if (addMapAnnotationsMethodChannel == null) {
                                addMapAnnotationsMethodChannel = AddMapAnnotations()
                            }
                            addMapAnnotationsMethodChannel?.with(it)?.onMethodCall(call, result)
                        }
                    }
                    call.method == "map#updateVisibilityRegion" -> {
                        // Missing arguments default to 0.0, so a call without zoomLevel moves the
                        // camera to zoom 0 at the given point.
                        val latitude = call.argument<Double>("latitude") ?: 0.0
                        val longitude = call.argument<Double>("longitude") ?: 0.0
                        val zoomLevel = call.argument<Double>("zoomLevel") ?: 0.0
                        tencentMap?.moveCamera(
                            CameraUpdateFactory.newLatLngZoom(
                                LatLng(
                                    latitude,
                                    longitude
                                ), zoomLevel.toFloat()
                            )
                        )
                    }
                    else -> {
                        // Unknown names, and names that are in neither the table nor this when,
                        // report notImplemented.
                        result.notImplemented()
                    }
                }
            }
        }

        // This channel name carries no viewId. The popup is shown at the bottom of the activity's
        // decor view and kept in popupWindow so dispose can dismiss it; with no activity, nothing
        // is shown.
        MethodChannel(messenger, "plugins.dian.so/map_access_external").setMethodCallHandler { call, result ->
            when (call.method) {
                "map_external#access" -> {
                    activity?.let {
                        popupWindow = MapNavigationPopup(it, call, result)

                        popupWindow?.showAtLocation(
                            it.window.decorView,
                            Gravity.BOTTOM,
                            0,
                            0
                        )
                    }
                }
                else -> {
                    result.notImplemented()
                }
            }
        }

        // The search channel also carries no viewId; MapSearchHandler gets this view so it can
        // reach the map and its sinks.
        MethodChannel(
            messenger,
            "plugins.dian.so/map_search"
        ).setMethodCallHandler(MapSearchHandler(this))

        // Stream for marker-selected events; payloads are JSON arrays holding one item.
        EventChannel(
            messenger,
            "${TENCENTMAP_MAP_MARKECLICKED}${viewId}"
        ).setStreamHandler(
            object : EventChannel.StreamHandler {
                override fun onListen(arguments: Any?, sink: EventChannel.EventSink?) {
                    this@TencentMapView.onMarkerClickEventSink = sink
                }

                override fun onCancel(arguments: Any?) {
                }
            }
        )

        // Stream for camera moves that pass the distance threshold checked in getView.
        EventChannel(
            messenger,
            "${TENCENTMAP_MAP_REGIONDIDCHANGE}${viewId}"
        ).setStreamHandler(
            object : EventChannel.StreamHandler {
                override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                    this@TencentMapView.onMapCameraChangeEventSink = events
                }

                override fun onCancel(arguments: Any?) {

                }
            }
        )

        // Stream for deselection; every payload sent on it in this class is the string "{}".
        EventChannel(
            messenger,
            "${TENCENTMAP_MAP_DESELECTANNOTATIONVIEW}${viewId}"
        ).setStreamHandler(
            object : EventChannel.StreamHandler {
                override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                    this@TencentMapView.onMarkerClickRemoveEventSink = events
                }

                override fun onCancel(arguments: Any?) {
                }
            }
        )

        // Stream for clicks on search-result markers.
        EventChannel(
            messenger,
            "${TENCENTMAP_MAP_SEARCH_CLICK}${viewId}"
        ).setStreamHandler(
            object : EventChannel.StreamHandler {
                override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                    this@TencentMapView.onSearchMarkerClickEventSink = events
                }

                override fun onCancel(arguments: Any?) {
                }
            }
        )

        // Stream for taps on the centre window; the click listener set in init sends true.
        EventChannel(
            messenger,
            "${TENCENTMAP_MAP_CENTER_CLICK}${viewId}"
        ).setStreamHandler(
            object : EventChannel.StreamHandler {
                override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                    this@TencentMapView.onCenterWindowClickEventSink = events
                }

                override fun onCancel(arguments: Any?) {

                }
            }
        )

        (activity as? FragmentActivity)?.apply {
            // With androidx lifecycle, an observer added late is replayed the events up to the
            // current state right away, but mapView is still null at this point, so those replays
            // do nothing.
            lifecycle.addObserver(this@TencentMapView)

            FlutterTencentmapBasePlugin.Instances.bindingWeak?.run {
                // Claims only request code 88 and returns false for other codes, so other
                // listeners still get them. If all results are granted, location is fetched and
                // answered through the stored result; an empty array also counts as all granted.
                // Any denial replies with userLatitude 0.
                val listener = PluginRegistry.RequestPermissionsResultListener { requestCode, _, grantResults ->
                    when (requestCode) {
                        88 -> {//定位权限回调
                            if (grantResults != null) {
                                if (grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                                    methodChannelOption?.let {
                                        retrieveTencentLocation(it, result, activity)
                                    }
                                } else {
                                    this@TencentMapView.log("权限申请失败")
                                    result?.success(mapOf("userLatitude" to 0))
                                }
                            }
                        }
                        else -> {
                            return@RequestPermissionsResultListener false
                        }
                    }

                    return@RequestPermissionsResultListener true
                }

                get()?.addRequestPermissionsResultListener(listener)
                // Stored for removal in dispose; the listener keeps working until then.
                permissionsListener = listener
            }

        } ?: throw IllegalStateException("宿主activity必须是${FragmentActivity::class.java.canonicalName}的实例")

        // args must be a JSON string; a non-String value throws ClassCastException, which is
        // caught here too. mapSettingOption then stays null, so zoom gestures default on, the
        // distance threshold is 0.0 and the centre window stays hidden.
        try {
            mapSettingOption =
                gson.fromJson<MapSettingOption>(args as String, MapSettingOptionType().type)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Inflated without a parent; the Flutter engine attaches the view it gets from getView.
        contentView = LayoutInflater.from(activity).inflate(R.layout.view_map, null)
        mapView = contentView.findViewById(R.id.mapView)
        centerIv = contentView.findViewById(R.id.centerIv)
        centerWindowTitleTv = contentView.findViewById(R.id.centerWindowTitleTv)
        centerWindowLl = contentView.findViewById(R.id.centerWindowLl)
        // Each tap on the centre window sends true to the centre-click stream, if Dart is
        // listening.
        centerWindowLl?.setOnClickListener {
            onCenterWindowClickEventSink?.success(true)
        }

        mapSettingOption?.let {
            if (it.showCenterWindow) {
                centerWindowLl?.visibility = View.VISIBLE
                centerWindowTitleTv?.text = it.centerWindowTitle
            }
        }

        tencentMap = mapView?.map
        // Built only when the map exists; it also carries the settings that the handlers use.
        methodChannelOption = tencentMap?.let { MethodChannelOption(it, mapSettingOption) }

        // Called directly because the lifecycle replay at registration time happened while mapView
        // was null.
        mapView?.onStart()
        mapView?.onResume()
    }

    /**
     * 获取广告图片
     */
    private fun getAdImage(pic: String) {
        // The download result goes to AdImageCallback with this view and the URL, outside the
        // method-call handler.
        HttpClient.getInstance().downFile(pic, AdImageCallback(this, pic))
    }

    /**
     * Listeners are set here rather than in init, so they take effect only once the engine asks
     * for the view; each setter replaces any earlier listener.
     */
    override fun getView(): View {
        tencentMap?.setOnCameraChangeListener(
            object : TencentMap.OnCameraChangeListener {
                // Records the zoom at the first change of a camera move; it is reset to null when
                // the move finishes, ready for the next move.
                var zoom: Float? = null

                override fun onCameraChange(position: CameraPosition?) {
                    zoom ?: run {
                        zoom = position?.zoom
                    }
                }

                override fun onCameraChangeFinished(position: CameraPosition) {
                    // Reports only moves whose zoom matches at start and end, that is, pans. The
                    // stored centre is updated after every pan, even when no event is sent.
                    // Example: with a distance setting of 500, two pans of 300 each send nothing,
                    // because each pan is measured from the previous centre. A null mapLatLng is
                    // measured from 0,0.
                    if (position.zoom == zoom) {//避免缩放触发事件
                        val distance = MapNavigationUtil.getDistance(
                            methodChannelOption?.mapLatLng?.latitude ?: 0.0,
                            methodChannelOption?.mapLatLng?.longitude ?: 0.0,
                            position.target.latitude,
                            position.target.longitude
                        )

                        methodChannelOption?.mapLatLng?.latitude = position.target.latitude
                        methodChannelOption?.mapLatLng?.longitude = position.target.longitude

                        if (distance > (mapSettingOption?.distance ?: 0.0)) {// 如果地图移动超过设置距离
                            onMapCameraChangeEventSink?.success(methodChannelOption?.mapLatLng?.toFieldJson())
                        }
                    }

                    zoom = null
                }
            }
        )

        // Walks all three helper lists and handles only entries with markType 1. Returns false, so
        // this listener does not consume the click.
        tencentMap?.setOnMarkerClickListener { marker ->
            addMapAnnotationsMethodChannel?.optionsList?.forEach { options ->
                if (options.markType == 1) {
                    // Toggles the clicked annotation: the icon is chosen from the current state
                    // and the flag flipped afterwards. With showAnnotationWindow, selecting
                    // requests a walking route; deselecting removes the polyline and hides the
                    // info window after 500 ms.
                    if (options.compareToMarker(marker)) {//点击的是当前Marker
                        methodChannelOption?.getMarkerIcon(
                            activity,
                            if (options.isSelect) options.icon else options.selectedIcon,
                            !options.isSelect,
                            marker
                        )
                        options.isSelect = !options.isSelect

                        mapSettingOption?.let {
                            if (it.showAnnotationWindow) {
                                if (options.isSelect) {
                                    //需要显示步行时间和绘制plolyline的代码
                                    showWalkDirection(marker.position.latitude, marker.position.longitude, options)
                                } else {
                                    polyline?.remove()

                                    contentView.postDelayed(HideInfoWindowRunnable(options), 500)
                                }
                            }
                        }

                        if (options.isSelect) {
                            // Wrapped in brackets so Dart always receives a JSON array, here
                            // holding one item.
                            onMarkerClickEventSink?.success("[" + options.toJsonMap().toFieldJson() + "]")
                        } else {
                            onMarkerClickRemoveEventSink?.success("{}")
                        }
                    } else {//点击的其他Marker,当前Marker需要取消选中状态
                        // Every other annotation is reset to its normal icon and marked
                        // unselected, even if it was not selected, so only the clicked one can
                        // stay selected.
                        options.marker?.let { mark ->
                            methodChannelOption?.getMarkerIcon(
                                activity,
                                options.icon,
                                false,
                                mark
                            )
                            options.isSelect = false
                        }

                        mapSettingOption?.let {
                            if (it.showAnnotationWindow) {
                                options.marker?.hideInfoWindow()
                                polyline?.remove()
                            }
                        }
                    }
                }
            }

            addMarkersMethodChannel?.optionsList?.forEach { options ->
                if (options.markType == 1) {
                    // The selection flag lives on iconItem; switchShowIcon changes it and the
                    // marker's icon, and the new flag decides which stream is notified.
                    if (options.item?.compareToMarker(marker) == true) {//点击的是当前Marker
                        options.iconItem?.let {
                            it.switchShowIcon(marker)

                            if (it.isSelect) {
                                onMarkerClickEventSink?.success("[" + options.item?.toFieldJson() + "]")
                            } else {
                                onMarkerClickRemoveEventSink?.success("{}")
                            }
                        }
                    } else {//点击的其他Marker,当前Marker需要取消选中状态
                        options.iconItem?.let {
                            // Wrapped so an exception from one marker does not stop the loop from
                            // resetting the rest.
                            try {
                                options.marker?.let { mark ->
                                    it.initShowIcon(mark)
                                }
                            } catch (e: java.lang.Exception) {
                                e.printStackTrace()
                            }
                        }
                    }
                }
            }

            addMapSearchMarkersMethodChannel?.mapSearchMarkerOptions?.forEach { options ->
                if (options.markType == 1) {
                    if (options.poiItem?.compareToMarker(marker) == true) {//点击的是当前Marker
                        options.iconOption?.let {
                            // A true return from switchShowIcon sends "{}" on the deselect stream;
                            // false sends the POI JSON on the search-click stream. The icon is
                            // then taken from showIcon.
                            val isSelect = it.switchShowIcon()
                            marker.setIcon(UnifiedAssets.getBitmapDescriptor(it.showIcon))
                            if (isSelect) {
                                onMarkerClickRemoveEventSink?.success("{}")
                            } else {
                                onSearchMarkerClickEventSink?.success("[" + options.poiItem?.toFieldJson() + "]")
                            }
                        }
                    } else {//点击的其他Marker,当前Marker需要取消选中状态
                        options.iconOption?.let {
                            try {
                                options.marker?.let { mark ->
                                    it.initShowIcon(mark)
                                }
                            } catch (e: java.lang.Exception) {
                                e.printStackTrace()
                            }
                        }
                    }
                }
            }

            false
        }

        // Both callbacks inflate a new view_info_window each time, run the walking frame animation
        // and show the marker's snippet as the text.
        tencentMap?.setInfoWindowAdapter(
            object : TencentMap.InfoWindowAdapter {
                override fun getInfoContents(marker: Marker?): View {
                    val itemView =
                        View.inflate(activity, R.layout.view_info_window, null)
                    val walkingIv = itemView.findViewById<ImageView>(R.id.iv_walking)
                    walkingIv.setImageResource(R.drawable.walking_list)
                    val animation = walkingIv.drawable as? AnimationDrawable
                    animation?.start()

                    val walkingTv =
                        itemView.findViewById<TextView>(R.id.tv_walking)
                    walkingTv.text = marker?.snippet
                    return itemView
                }

                override fun getInfoWindow(marker: Marker?): View {
                    val itemView =
                        View.inflate(activity, R.layout.view_info_window, null)
                    val walkingIv = itemView.findViewById<ImageView>(R.id.iv_walking)
                    walkingIv.setImageResource(R.drawable.walking_list)
                    val animation = walkingIv.drawable as? AnimationDrawable
                    // Stopping a running animation before start makes it replay from its first
                    // frame.
                    animation?.let {
                        if (it.isRunning) {
                            it.stop()
                        }

                        it.start()
                    }

                    val walkingTv =
                        itemView.findViewById<TextView>(R.id.tv_walking)
                    walkingTv.text = marker?.snippet
                    return itemView
                }
            }
        )

        tencentMap?.uiSettings?.apply {
            // Zoom gestures stay enabled unless the settings explicitly turn them off.
            setZoomGesturesEnabled(mapSettingOption?.zoomEnabled ?: true)
        }


        // 地图点击（标注点选中取消事件回调）
        tencentMap?.setOnMapClickListener {
            // Clears selection only for annotations; plain and search markers keep their state.
            // "{}" is sent once for each annotation that was selected, so several can go out for
            // one tap.
            addMapAnnotationsMethodChannel?.optionsList?.forEach { options ->
                if (options.markType == 1) {
                    if (options.isSelect) {
                        onMarkerClickRemoveEventSink?.success("{}")
                    }

                    options.marker?.let { marker ->
                        methodChannelOption?.getMarkerIcon(activity, options.icon, false, marker)
                        options.isSelect = false
                    }

                    mapSettingOption?.let {
                        if (it.showAnnotationWindow) {
                            options.marker?.hideInfoWindow()
                            polyline?.remove()
                            // Set to null here, unlike the marker-click paths, which only call
                            // remove.
                            polyline = null
                        }

                    }
                }
            }
        }

        // The same inflated view is returned on every call.
        return contentView
    }

    /**
     * 定位点到标注点步行时间
     */
    private fun showWalkDirection(
        toLatitude: Double,
        toLongitude: Double,
        mapAnnotationItem: MapAnnotationItem
    ) {
        // Uses the user's last position from mapLatLng, or 0,0 if it is unknown. The target and
        // the item go to WalkDirectionCallback for the response.
        methodChannelOption?.let {
            HttpClient.getInstance().directionWalking(
                it.mapLatLng?.userLatitude ?: 0.0,
                it.mapLatLng?.userLongitude ?: 0.0,
                toLatitude,
                toLongitude,
                WalkDirectionCallback(this, toLatitude, toLongitude, mapAnnotationItem)
            )
        }
    }

    /**
     * The observer is removed first so no further lifecycle calls reach mapView; then the
     * permission listener is removed, the map destroyed and any open popup dismissed and released.
     */
    override fun dispose() {
        (activity as? FragmentActivity)?.lifecycle?.removeObserver(this)
        permissionsListener?.let { FlutterTencentmapBasePlugin.Instances.bindingWeak?.get()?.removeRequestPermissionsResultListener(it) }
        mapView?.onDestroy()
        popupWindow?.dismiss()
        popupWindow = null
    }

    /**
     * Forwards the host activity's lifecycle to mapView; ON_DESTROY releases everything through
     * dispose.
     */
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_START -> {
                mapView?.onStart()
            }
            Lifecycle.Event.ON_RESUME -> {
                mapView?.onResume()
            }
            Lifecycle.Event.ON_PAUSE -> {
                mapView?.onPause()
            }

            Lifecycle.Event.ON_STOP -> {
                mapView?.onStop()
            }

            Lifecycle.Event.ON_DESTROY -> {
                dispose()
            }
            else -> {

            }
        }
    }
}
