/*
 * Loads shop lists and shop details into caller-supplied LiveData through RetrofitHelper's
 * ServerApi. On success the subscriber sets the value; on error it prints the stack trace. List
 * requests are signed: the parameters go into a JSON payload and into a key=value string that
 * RSAUtils signs. Both are then URL encoded into a relative query.
 */
package so.dian.powerblue.repository

import android.arch.lifecycle.MutableLiveData

import com.alibaba.fastjson.JSONObject
import com.javalong.rr.api.RetrofitHelper

import io.reactivex.functions.Consumer

import java.net.URLEncoder

import so.dian.powerblue.api.ServerApi
import so.dian.powerblue.utils.RSAUtils
import so.dian.powerblue.vo.Shop
import so.dian.powerblue.vo.ShopListInfo

class ShopRepository {

    fun getShopListInfo(data: MutableLiveData<ShopListInfo>, deviceType: Int, distance: Int, page: Int, latitude: Double, longitude: Double,
                        userLatitude: Double, userLongitude: Double) {
        val tm = System.currentTimeMillis()
        val jsonParams = JSONObject()
        jsonParams.put("distance", distance)
        jsonParams.put("deviceType", deviceType)
        jsonParams.put("latitude", latitude)
        jsonParams.put("longitude", longitude)
        jsonParams.put("page", page)
        // The page size is fixed at 50 and must match the 50 hardcoded in the signed string below.
        jsonParams.put("pageSize", 50)
        jsonParams.put("userLatitude", userLatitude)
        jsonParams.put("userLongitude", userLongitude)

        val jsonData = jsonParams.toString()
        // The keys are in alphabetical order and include t, which the JSON lacks; the same tm
        // value is sent as the t query parameter.
        val params = "deviceType=" + deviceType +
                "&" +
                "distance=" + distance +
                "&" +
                "latitude=" + latitude +
                "&" +
                "longitude=" + longitude +
                "&" +
                "page=" + page +
                "&" +
                "pageSize=" + 50 +
                "&" +
                "t=" + tm +
                "&" +
                "userLatitude=" + userLatitude +
                "&" +
                "userLongitude=" + userLongitude
        val sign = RSAUtils.signShopGetRequest(params)
        // An exception from encoding or from starting the call is only printed, and data keeps its
        // old value.
        try {
            val newURL = URLEncoder.encode(jsonData, "UTF-8")
            val newSign = URLEncoder.encode(sign, "UTF-8")
            // For example, with tm 1700 the query becomes data=<encoded json>&t=1700&sign=<encoded
            // sign>&st=1, relative to RetrofitHelper's base URL.
            val url = "2.0/shop/gets?data=" + newURL + "&t=" + tm + "&sign=" + newSign + "&st=1"
            RetrofitHelper.getInstance().getApi(ServerApi::class.java)
                    .getShops(url).subscribe(Consumer { info ->
                        data.value = info
                    }, Consumer { it.printStackTrace() })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Detail requests are unsigned: shopId and the user's coordinates are passed straight through,
     * and the result replaces data's value.
     */
    fun getShopDetail(data: MutableLiveData<Shop>, shopId: String, userLat: Double, userLon: Double) {
        RetrofitHelper.getInstance().getApi(ServerApi::class.java)
                .getShopDetail(shopId, userLat, userLon).subscribe(Consumer { data.value = it }, Consumer { it.printStackTrace() })
    }

}
