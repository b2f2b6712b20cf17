/*
 * Routes map search calls from Flutter to HTTP requests. Each method reads its arguments, fills
 * defaults for some missing ones and starts a request whose callback answers the Result later, so
 * onMethodCall returns before the reply. Only an empty keyword search answers at once, and unknown
 * methods reply notImplemented. Each callback gets this handler so it can reach view and post its
 * reply.
 */
package com.pelnevex.flutter_tencentmap_base

import android.text.TextUtils
import com.pelnevex.flutter_tencentmap_base.common.HttpClient
import com.pelnevex.flutter_tencentmap_base.common.log
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * view is public because the callbacks post their replies through view.mapView.
 */
class MapSearchHandler(val view: TencentMapView): MethodChannel.MethodCallHandler {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method == "map_search#searchPoiBound") {
            // Missing coordinates become 0.0 instead of failing the call.
            val latitude = call.argument<Double>("latitude") ?: 0.0
            val longitude = call.argument<Double>("longitude") ?: 0.0
            val getPoi = call.argument<Boolean>("getPoi")
            val poiOptions = call.argument<String>("poiOptions")
            // getPoi is sent as 1 only when it is true. Null and false both send 0.
            HttpClient.getInstance().getPoiBound(latitude,longitude,if (getPoi == true) 1 else 0,poiOptions,PoiBoundCallback(this,result))
        } else if (call.method == "map_search#searchPoiKeyWord") {
            val region = call.argument<String>("region")
            val keyWord = call.argument<String>("keyWord")
            // pageIndex and pageSize can reach the request as null here, while the boundary
            // searches default them.
            val pageIndex = call.argument<Int>("pageIndex")
            val pageSize = call.argument<Int>("pageSize")
            view.log("searchPoiKeyWord--->$region--$keyWord")

            // A null or empty keyword replies at once with an empty city and an empty poiList,
            // with no request. The !! below is reached only with a non-empty keyword.
            if (TextUtils.isEmpty(keyWord)) {
                result.success(mapOf("city" to "","poiList" to emptyMap<String, MutableMap<String, Any>>()))
            }else {
                HttpClient.getInstance().getSuggestPlaces(region,keyWord!!,pageIndex,pageSize, SuggestPlacesCallback(this,result))
            }


        } else if (call.method == "map_search#searchBoundary") {
            val boundaryCity = call.argument<String>("boundaryCity")
            // Defaults are autoExtend 0, pageSize 20, pageIndex 1 and ordering by _distance.
            // boundaryCity, keyWord and filter can stay null.
            val autoExtend = call.argument<Int>("autoExtend") ?: 0
            val keyWord = call.argument<String>("keyWord")
            val pageSize = call.argument<Int>("pageSize") ?: 20
            val pageIndex = call.argument<Int>("pageIndex") ?: 1
            val orderby = call.argument<String>("orderby") ?: "_distance"
            val filter = call.argument<String>("filter")
            HttpClient.getInstance().searchBoundaryRegion(
                boundaryCity,
                autoExtend,
                keyWord,
                pageSize,
                pageIndex,
                orderby,
                filter,
                BoundaryRegionCallback(this,result)
            )

        } else if (call.method == "map_search#searchNearby") {
            val userLatitude = call.argument<Double>("userLatitude") ?: 0.0
            val userLongitude = call.argument<Double>("userLongitude") ?: 0.0
            // radius defaults to 1000 when missing. Paging and ordering use the same defaults as
            // searchBoundary.
            val radius = call.argument<Int>("radius") ?: 1000
            val keyWord = call.argument<String>("keyWord")
            val pageSize = call.argument<Int>("pageSize") ?: 20
            val pageIndex = call.argument<Int>("pageIndex") ?: 1
            val orderby = call.argument<String>("orderby") ?: "_distance"
            val filter = call.argument<String>("filter")
            HttpClient.getInstance().searchBoundaryNearby(
                userLatitude,
                userLongitude,
                radius,
                keyWord,
                pageSize,
                pageIndex,
                orderby,
                filter,
                BoundaryNearbyCallback(this,result)
            )
        } else {
            result.notImplemented()
        }
    }
}
