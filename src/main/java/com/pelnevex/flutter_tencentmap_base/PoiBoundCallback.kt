/*
 * Works like the data-array callbacks but reads POIs from result.pois and also takes a city from
 * result.address_component. A network failure replies NETWORK_ERROR through the same post.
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

// 解析 "result" 中的兴趣点列表和城市，并在地图视图线程上返回结果
class PoiBoundCallback(private val searchHandler: MapSearchHandler, private val result: MethodChannel.Result) :Callback {



    override fun onFailure(okCall: Call, e: IOException) {
        searchHandler.view.mapView?.post {
            result.error("NETWORK_ERROR", e.message, null)
        }
    }

    override fun onResponse(okCall: Call, response: Response) {
        val body = response.body()?.string()
        var poiList: List<PoiInfo>? = null
        var city: String? = null
        try {
            val jsonRes = JsonParser().parse(body)
            // A missing result object makes the next call throw. The catch then leaves an empty
            // list and a null city.
            val jsonResultObject = jsonRes.asJsonObject.getAsJsonObject("result")
            val jsonPoiListArray = jsonResultObject.getAsJsonArray("pois")
            poiList = jsonPoiListArray?.map {
                gson.fromJson<PoiInfo>(it, object : TypeToken<PoiInfo>() {}.type)
            }?.toList()
            jsonResultObject["address_component"]?.asJsonObject?.let {
                // city stays null when address_component or its city key is absent. A non-string
                // city throws into the catch, but POIs parsed before it are kept.
                if (it["city"] != null) {
                    city = it["city"].asString
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        val dataList = poiList?.map {
            mapOf(
                "poiId" to it.id,
                "title" to it.title,
                "category" to it.category,
                "address" to it.address,
                "latitude" to it.location?.lat,
                "longitude" to it.location?.lng,
                "distance" to it._distance
            )
        }?.toList() ?: emptyList()
        searchHandler.view.mapView?.post {
            // city can be null in the reply, but dataList never is.
            result.success(mapOf("city" to city, "poiList" to dataList))
        }
    }

}
