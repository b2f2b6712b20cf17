/*
 * Declares Retrofit endpoints, each returning an RxJava Observable for the response. Fixed paths
 * resolve against the Retrofit base URL, while the methods taking a @Url argument get their
 * address from the caller.
 */
package so.dian.framework.api

import com.alibaba.fastjson.JSONObject

import io.reactivex.Observable

import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.PartMap
import retrofit2.http.Query
import retrofit2.http.QueryMap
import retrofit2.http.Url

import so.dian.framework.bean.UpdateInfo
import so.dian.framework.user.UserInfo

interface CommonApi {
    /**
     * Sends a single image part, plus the t value as a query parameter.
     */
    @Multipart
    @POST("1.1/image/upload")
    fun imageUpload(@Query("t") t: Float, @Part img: MultipartBody.Part): Observable<String>

    /**
     * Each map entry becomes one multipart part, named by its key.
     */
    @Multipart
    @POST("1.1/image/upload")
    fun imageUpload(@PartMap imgs: Map<String, RequestBody>): Observable<String>

    @POST
    fun checkUpdate(@Url url: String): Observable<UpdateInfo>

    /**
     * Each map entry becomes one form field. JvmSuppressWildcards keeps the value type as plain
     * Object for Retrofit.
     */
    @FormUrlEncoded
    @POST("1.0/admin/employee/bind")
    fun bind(@FieldMap param: Map<String, @JvmSuppressWildcards Any>): Observable<UserInfo>

    @POST("1.0/admin/employee/bindDetail")
    fun getBindDetail(): Observable<List<UserInfo>>

    @POST("1.0/getAlipayLoginUrl")
    fun getAlipayLoginUrl(): Observable<String>

    /**
     * JSONObject is a Map, so each entry becomes one query parameter.
     */
    @GET
    operator fun get(@Url url: String, @QueryMap params: JSONObject): Observable<String>

    /**
     * Each JSONObject entry is sent as a form field.
     */
    @FormUrlEncoded
    @POST
    fun post(@Url url: String, @FieldMap params: JSONObject): Observable<String>

    @FormUrlEncoded
    @POST("1.0/debug/upload")
    fun logUpload(@Field("content") content: String): Observable<Int>
}
