/*
 * Handles a walking route response for one annotation. The first route's distance and duration go
 * into the marker's info window when the item is selected. The polyline array is expanded into
 * absolute coordinates and drawn as an arrowed line that replaces the view's previous polyline,
 * and the camera is fitted to the route. All map work is posted to the map view's thread. Parse
 * errors are printed and stop the remaining steps, and transport failures are ignored.
 */
package com.pelnevex.flutter_tencentmap_base

import android.graphics.Color
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.tencent.tencentmap.mapsdk.maps.CameraUpdateFactory
import com.tencent.tencentmap.mapsdk.maps.model.BitmapDescriptorFactory
import com.tencent.tencentmap.mapsdk.maps.model.LatLng
import com.tencent.tencentmap.mapsdk.maps.model.LatLngBounds
import com.tencent.tencentmap.mapsdk.maps.model.PolylineOptions
import com.pelnevex.flutter_tencentmap_base.common.gson
import com.pelnevex.flutter_tencentmap_base.model.MapAnnotationItem
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class WalkDirectionCallback internal constructor(
    private val view: TencentMapView,
    private val toLatitude: Double,
    private val toLongitude: Double,
    private val item: MapAnnotationItem
) : Callback {
    override fun onResponse(call: Call, response: Response) {
        val jsonStr = (response.body()?.string())
        //路径坐标集
        val endList: MutableList<LatLng> = ArrayList()
        try {
            //解析返回
            val jsonObj = JsonParser().parse(jsonStr).asJsonObject
            // A missing result object or an empty routes array throws here or at routes[0], and
            // the outer catch prints it, so nothing is drawn.
            val result = jsonObj.getAsJsonObject("result")
            //取第一条路线
            val routes = result.getAsJsonArray("routes")
            val route = routes[0].asJsonObject
            //路径时间
            val duration = route["duration"].asInt
            //路径总里程
            val distance = route["distance"].asInt
            // The snippet is the distance, then m, a slash and the duration, for example 850m/12.
            // It is shown only for a selected item.
            if (item.isSelect) {
                view.mapView?.post {
                    item.marker?.snippet = "${distance}m/${duration}"
                    item.marker?.showInfoWindow()
                }
            }

            //轨迹坐标依次压缩，把其存进数组
            val polylineArray = route.getAsJsonArray("polyline")
            var coors: MutableList<Double>?=null
            // Without a polyline array coors stays null, and the !! below throws into the outer
            // catch.
            if (polylineArray != null) {
                coors = polylineArray.map { gson.fromJson<Double>(it, object : TypeToken<Double>() {}.type) }.toMutableList()
            }
            coors!!.let {
                // i starts at 2 because the first pair is already absolute and forms the start
                // point.
                var i = 2
                val size = it.size
                try {
                    // A list with fewer than two values throws here and is caught by the inner
                    // catch.
                    val start = LatLng(it[0],it[1])
                    endList.add(0,start)
                    while (i < size) {
                        //差分解压：当前值 = 前一个同类坐标 + 偏移量 / 1000000
                        it[i] = it[i - 2] + it[i] / 1000000.0
                        // An odd i completes a latitude and longitude pair, which goes at index
                        // (i-1)/2. Example: [39.9, 116.4, 1000, -2000] gives 39.901, 116.398 at
                        // index 1.
                        if ((i - 1) % 2 == 0) {
                            endList.add((i - 1) / 2, LatLng(it[i - 1], it[i]))
                        }
                        i++
                    }

                    val polylineOptions = PolylineOptions().addAll(endList).color(Color.WHITE)
                        .arrow(true).arrowSpacing(70)
                        .arrowTexture(BitmapDescriptorFactory.fromAsset("icon_navigation.png"))
                        .width(20f)

                    // Drawing and the camera move are posted to the map view's thread. The !! on
                    // tencentMap expects the map to still exist when the post runs.
                    view.mapView?.post {
                        view.polyline?.remove()
                        view.polyline = view.tencentMap!!.addPolyline(polylineOptions)
                        view.tencentMap!!.moveCamera(
                            CameraUpdateFactory.newLatLngBounds(
                                LatLngBounds.Builder().include(endList).build(),
                                600
                            )
                        )
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Transport failures are dropped with no log and no change to the map.
     */
    override fun onFailure(call: Call, e: IOException) {}
}
