/*
 * Converts the response of a region search into a Flutter reply of POI maps. The data array is
 * parsed with Gson, and the reply is posted through the map view, so it is skipped when the view
 * has no map view.
 */
package com.pelnevex.flutter_tencentmap_base

import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.pelnevex.flutter_tencentmap_base.common.gson
import com.pelnevex.flutter_tencentmap_base.model.PoiInfo
import io.flutter.plugin.common.MethodChannel
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

// 解析 "data" 中的兴趣点列表，每项附带所在城市
class BoundaryRegionCallback(private val searchHandler: MapSearchHandler, private val result: MethodChannel.Result) : Callback {
    /**
     * A network failure replies NETWORK_ERROR with the exception message.
     */
    override fun onFailure(call: Call, e: IOException) {
        searchHandler.view.mapView?.post {
            result.error("NETWORK_ERROR", e.message, null)
        }
    }

    override fun onResponse(call: Call, response: Response) {
        val body = response.body()?.string()
        var poiList: List<PoiInfo>? = null
        // An exception from parsing, for example from a null or non-object body, is printed and
        // leaves poiList null.
        try {
            val jsonRes = JsonParser().parse(body)
            val jsonDataArray = jsonRes.asJsonObject.getAsJsonArray("data")
            poiList = jsonDataArray?.map {
                gson.fromJson<PoiInfo>(it, object : TypeToken<PoiInfo>() {}.type)
            }?.toList()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Only city is read from ad_info here. A null poiList becomes an empty list, so the reply
        // is still success.
        val dataList = poiList?.map {
            mapOf(
                    "poiId" to it.id,
                    "title" to it.title,
                    "category" to it.category,
                    "address" to it.address,
                    "city" to it.ad_info?.city,
                    "latitude" to it.location?.lat,
                    "longitude" to it.location?.lng,
                    "distance" to it._distance
            )
        }?.toList() ?: emptyList()
        searchHandler.view.mapView?.post {
            result.success(mapOf( "poiList" to dataList))
        }
    }

}
