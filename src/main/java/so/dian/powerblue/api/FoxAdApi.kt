/*
 * Reaches the ad service in two ways. askForAd goes through a Retrofit service on the market base
 * URL and yields LiveData of the wrapped ad. directCall fetches any tracking URL with a shared
 * plain OkHttp client and yields the response text.
 */
package so.dian.powerblue.api

import android.arch.lifecycle.LiveData
import okhttp3.OkHttpClient
import okhttp3.Request
import retrofit2.http.GET
import retrofit2.http.Query
import so.dian.powerblue.repository.ApiProvider
import so.dian.powerblue.repository.BaseUrlConstants
import so.dian.powerblue.repository.DefaultApiProvider
import so.dian.powerblue.repository.network.GenericResponse
import so.dian.powerblue.repository.network.executeOnIOAsLiveData
import so.dian.powerblue.vo.FoxAdInfo

/**
 * 广告位接口：按广告位取广告，曝光/点击回调直接请求广告给出的地址
 */
class FoxAdApi {

    /**
     * Built on first use. The cast needs ApiProvider.instance() to be a DefaultApiProvider, and
     * otherwise throws ClassCastException.
     */
    internal val service: FoxAdService by lazy {
        (ApiProvider.instance() as DefaultApiProvider).createRetrofit(BaseUrlConstants.URL_MARKET)
                .create(FoxAdService::class.java)
    }

    /** 请求曝光/点击回调地址，返回响应文本（失败时为错误信息） */
    fun directCall(url: String): LiveData<String> = executeOnIOAsLiveData {
        try {
            // A null body gives "". Any exception, including one from a malformed url, is returned
            // as its toString() instead of an error.
            client.newCall(Request.Builder().url(url).build()).execute().use { it.body()?.string() ?: "" }
        } catch (e: Exception) {
            e.toString()
        }
    }

    companion object {
        private val client: OkHttpClient by lazy { OkHttpClient() }
    }
}

internal interface FoxAdService {
    @GET("1.0/ad/get")
    fun askForAd(@Query("positionId") positionId: String): LiveData<GenericResponse<FoxAdInfo>>
}

/** 取广告位 positionId（44 地图横幅，45 地图图标）的广告 */
fun askForAd(api: FoxAdApi, positionId: String): LiveData<GenericResponse<FoxAdInfo>> = api.service.askForAd(positionId)
