/*
 * Builds GET query URLs for a place-search, reverse-geocoding, suggestion and walking-route web
 * service under host, and sends each one asynchronously through the OkHttpClient held by the
 * HttpClient. Callers normally use the shared instance, pick a method and get the outcome only
 * through the OkHttp Callback they pass in. Each method assembles its URL in a StringBuilder,
 * appends optional parameters only when present, hands the string to log, enqueues the call and
 * returns at once with no result.
 */
package com.pelnevex.flutter_tencentmap_base.common

import android.text.TextUtils
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request

class HttpClient {
    /**
     * Reused by every request from this instance, so those calls share its connection pool and
     * dispatcher.
     */
    private val okHttpClient: OkHttpClient = OkHttpClient()

    /**
     * host is read each time a URL is built, so reassigning it affects only requests started
     * afterwards.
     */
    companion object {
        // Created once on first access, under a lock, so concurrent first callers get the same
        // object; the JvmName and getInstance give Java callers a static-style accessor.
        @get:JvmName("instance")
        val instance: HttpClient by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
           HttpClient()
        }

        @JvmStatic
        fun getInstance(): HttpClient = instance

        /**
         * 腾讯位置服务WebService地址（测试与本地运行指向本机替身服务）
         */
        @JvmStatic
        var host = "https://apis.map.qq.com"
    }

    /**
     * 关键字搜索
     */
    fun searchBoundaryRegion(boundaryCity: String?,autoExtend: Int,keyWord: String?,pageSize: Int,pageIndex: Int,orderby: String,filter: String?,callback: Callback) {
        val httpBuilder = StringBuilder("$host/ws/place/v1/search?key=YOUR_TENCENT_MAP_KEY")

        // Restricts results to boundaryCity, with autoExtend passed as the second region argument,
        // e.g. Beijing and 1 give boundary=region(Beijing,1).
        httpBuilder.append("&boundary=region($boundaryCity,$autoExtend)")   //boundary	搜索区域，行政区划(region)
        httpBuilder.append("&keyword=$keyWord")          //keyword	检索关键字
        httpBuilder.append("&page_size=$pageSize")             //page_size	单页记录数
        httpBuilder.append("&page_index=$pageIndex")              //page_index	当前页码
        httpBuilder.append("&orderby=$orderby") //orderby	排序方式
        // An empty filter is treated the same as null and the parameter is left out.
        if(!filter.isNullOrEmpty()){                    //filter	条件查询语句

            httpBuilder.append("&filter=$filter")
        }
        log(httpBuilder.toString())
        val request=Request.Builder()
            .url(httpBuilder.toString())
            .get()
            .build()
        // enqueue returns immediately; the response or failure reaches callback on an OkHttp
        // worker thread, not the caller's thread.
        okHttpClient.newCall(request).enqueue(callback)
    }
    /**
     * 圆形区域搜索
     */
    fun searchBoundaryNearby(latitude: Double,longitude: Double,radius: Int,keyWord: String?,pageSize: Int,pageIndex: Int,orderby: String,filter: String?,callback: Callback) {
        val httpBuilder = StringBuilder("$host/ws/place/v1/search?key=YOUR_TENCENT_MAP_KEY")

        // A circle around one point, e.g. 39.9, 116.4 and radius 1000 give
        // boundary=nearby(39.9,116.4,1000).
        httpBuilder.append("&boundary=nearby($latitude,$longitude,$radius)")   //boundary	搜索区域，圆形区域(nearby)
        httpBuilder.append("&keyword=$keyWord")          //keyword	检索关键字
        httpBuilder.append("&page_size=$pageSize")             //page_size	单页记录数
        httpBuilder.append("&page_index=$pageIndex")              //page_index	当前页码
        httpBuilder.append("&orderby=$orderby") //orderby	排序方式
        if(!filter.isNullOrEmpty()){                    //filter	条件查询语句
            httpBuilder.append("&filter=$filter")
        }
        log(httpBuilder.toString())
        val request=Request.Builder()
            .url(httpBuilder.toString())
            .get()
            .build()
        okHttpClient.newCall(request).enqueue(callback)
    }

    /**
     * 地址反查
     */
    fun getPoiBound(latitude: Double, longitude: Double, getPoi: Int, poiOptions: String?, callback: Callback) {
        val httpBuilder = StringBuilder("$host/ws/geocoder/v1?key=YOUR_TENCENT_MAP_KEY")
        // The single coordinate is sent latitude first, then longitude, separated by a comma.
        httpBuilder.append("&location=$latitude,$longitude")             //location		坐标
        httpBuilder.append("&get_poi=$getPoi")             //get_poi
        // poi_options is sent only when it is neither null nor empty.
        if(!poiOptions.isNullOrEmpty()){                    //poi_options			检索参数
            httpBuilder.append("&poi_options=$poiOptions")
        }
        log(httpBuilder.toString())
        val request = Request.Builder()
            .url(httpBuilder.toString())
            .get()
            .build()
        okHttpClient.newCall(request).enqueue(callback)
    }

    /**
     * 自动补全
     */
    fun getSuggestPlaces(region: String?, keyWord: String,pageIndex: Int?,pageSize: Int?, callback: Callback) {
        val httpBuilder = StringBuilder("$host/ws/place/v1/suggestion?key=YOUR_TENCENT_MAP_KEY")

        // Only keyword is always sent; region, page_index and page_size are left out of the URL
        // entirely when absent.
        httpBuilder.append("&keyword=$keyWord")          //keyword	检索关键字
        if(!region.isNullOrEmpty()){               //region			城市限定
            httpBuilder.append("&region=$region")
        }
        if(pageIndex!=null){                         //page_index			第几页
            httpBuilder.append("&page_index=$pageIndex")
        }
        if(pageSize!=null){                         //page_size			单页记录数
            httpBuilder.append("&page_size=$pageSize")
        }

        log(httpBuilder.toString())
        val request=Request.Builder()
            .url(httpBuilder.toString())
            .get()
            .build()
        okHttpClient.newCall(request).enqueue(callback)
    }

    fun directionWalking(fromLatitude: Double, fromLongitude: Double, toLatitude: Double, toLongitude: Double, callback: Callback) {
        val httpBuilder = StringBuilder("$host/ws/direction/v1/walking/?key=YOUR_TENCENT_MAP_KEY")
        // Both endpoints are latitude,longitude pairs, e.g. from=39.9,116.4&to=39.91,116.41.
        httpBuilder.append("&from=$fromLatitude,$fromLongitude")
        httpBuilder.append("&to=$toLatitude,$toLongitude")
        log(httpBuilder.toString())
        val request=Request.Builder()
        .url(httpBuilder.toString())
            .get()
            .build()
        okHttpClient.newCall(request).enqueue(callback)
    }
    fun downFile(url: String, callback: Callback) {
        // Uses url as given, with no host prefix; Request.Builder defaults to GET, and url throws
        // IllegalArgumentException before anything is sent if the string is not a valid http or
        // https URL.
        val request=Request.Builder()
            .url(url)
            .build()
        okHttpClient.newCall(request).enqueue(callback)
    }
}
