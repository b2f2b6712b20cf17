/*
 * Retrofit declarations for the main business calls: device checks, messages, feedback, mobile
 * binding, sign-in, user info, shops, orders, box return, map search and member purchase. Each
 * returns an RxJava Observable. A few calls take a full or relative @Url or a map of query values
 * instead of fixed parameters, and two are exposed as property getters.
 */
package so.dian.powerblue.api

import com.alibaba.fastjson.JSONObject
import io.reactivex.Observable
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.QueryMap
import retrofit2.http.Url
import so.dian.powerblue.vo.BoxChargingOrder
import so.dian.powerblue.vo.BoxLoan
import so.dian.powerblue.vo.ChargeDetail
import so.dian.powerblue.vo.ChargeTime
import so.dian.powerblue.vo.DeviceInfo
import so.dian.powerblue.vo.FeedbackText
import so.dian.powerblue.vo.GlobalCharge
import so.dian.powerblue.vo.LoginResp
import so.dian.powerblue.vo.MapBannerAd
import so.dian.powerblue.vo.NotReturnItem
import so.dian.powerblue.vo.OrderResp
import so.dian.powerblue.vo.PoiInfo
import so.dian.powerblue.vo.Shop
import so.dian.powerblue.vo.ShopListInfo
import so.dian.powerblue.vo.UserInfoResp

/**
 * 主业务接口（设备、订单、用户、门店）
 */
interface ServerApi {

    /**
     * Looks up a device by number and returns its DeviceInfo.
     */
    @GET("1.0/device/checkAction")
    fun checkAction(@Query("deviceNo") deviceNo: String): Observable<DeviceInfo>

    /**
     * All three values are required query parameters.
     */
    @GET("1.0/device/state")
    fun getDeviceState(@Query("scanUrl") scanUrl: String, @Query("deviceNo") deviceNo: String,
                       @Query("type") type: String): Observable<DeviceInfo>

    @FormUrlEncoded
    @POST("1.0/device/syncBtStatus")
    fun syncBtDeviceStatus(@Field("deviceNo") deviceNo: String, @Field("notifyData") notifyData: String): Observable<JSONObject>

    @FormUrlEncoded
    @POST("1.0/user/readMsg")
    fun readMsg(@Field("msgId") msgId: String): Observable<String>

    /**
     * There is no body annotation, so Retrofit sends the POST with an empty body.
     */
    @POST("1.0/user/readAllMsg")
    fun readAllMsg(): Observable<String>

    @GET("1.0/feedback/exception")
    fun exception(@Query("deviceType") deviceType: Int): Observable<List<FeedbackText>>

    /**
     * Every field here is non-null; callers must pass "" for any value they lack.
     */
    @FormUrlEncoded
    @POST("1.0/feedback/submitException")
    fun submitException(@Field("phone") phone: String, @Field("deviceNo") deviceNo: String,
                        @Field("comment") comment: String, @Field("id") id: Int,
                        @Field("pic") pic: String, @Field("orderNo") orderNo: String): Observable<JSONObject>

    @GET("1.0/feedback/questionnaire")
    fun questionnaire(): Observable<List<FeedbackText>>

    @FormUrlEncoded
    @POST("1.0/feedback/submitQuestionnaire")
    fun submitQuestionnaire(@Field("deviceNo") deviceNo: String, @Field("comment") comment: String,
                            @Field("ids") ids: ArrayList<String>): Observable<JSONObject>

    @FormUrlEncoded
    @POST("1.0/user/bindMobile")
    fun checkAndUpdateMobile(@Field("code") code: String, @Field("mobile") phone: String): Observable<String>

    @FormUrlEncoded
    @POST("1.0/user/sendSmsToken")
    fun sendSmsToken(@Field("mobile") phone: String): Observable<String>

    /**
     * The WxUserInfo fields are nullable, but these parameters are not; callers must turn null
     * into a string before calling.
     */
    @FormUrlEncoded
    @POST("1.0/user/loginWx")
    fun loginWx(@Field("openid") openid: String, @Field("unionid") unionid: String,
                @Field("nickname") nickname: String, @Field("headimgurl") headimgurl: String): Observable<LoginResp>

    @FormUrlEncoded
    @POST("1.0/user/loginAli")
    fun loginAli(@Field("alipayUserId") alipayUserId: String, @Field("authCode") authCode: String): Observable<LoginResp>

    @GET("1.0/user/info")
    fun getUserInfo(): Observable<UserInfoResp>

    /** url: "2.0/shop/gets?data=…&t=…&sign=…&st=1" */
    @GET
    fun getShops(@Url url: String): Observable<ShopListInfo>

    /**
     * The user's coordinates go out as decimal query values next to the shop id.
     */
    @GET("1.0/shop/detail")
    fun getShopDetail(@Query("shopId") shopId: String, @Query("userLatitude") userLat: Double,
                      @Query("userLongitude") userLon: Double): Observable<Shop>

    @GET("1.0/desktop/leftTime")
    fun leftTime(): Observable<ChargeTime>

    @GET("1.0/box/order")
    fun boxOrder(): Observable<BoxChargingOrder>

    @POST("1.0/box/lose")
    fun boxLose(): Observable<String>

    /**
     * type is an Int query value sent alongside the order number.
     */
    @GET("1.0/order/detail")
    fun getOrderDetail(@Query("type") type: Int, @Query("orderNo") orderNo: String): Observable<ChargeDetail>

    @FormUrlEncoded
    @POST("1.0/box/submitUnreturn")
    fun submitUnreturn(@Field("boxNo") boxNo: String, @Field("comment") comment: String, @Field("id") id: Int,
                       @Field("mobile") mobile: String, @Field("orderNo") orderNo: String,
                       @Field("pic") pic: String?): Observable<JSONObject>

    @GET("1.0/box/unreturnReasons")
    fun unreturn(): Observable<List<NotReturnItem>>

    @GET("1.0/box/waitLock")
    fun waitLock(@Query("isFinal") isFinal: Int): Observable<BoxLoan>

    @GET("1.0/box/waitUserLock")
    fun waitUserLock(@Query("deviceNo") deviceNo: String): Observable<JSONObject>

    /** 启动页配置 */
    @GET
    fun loadConfig(@Url url: String): Observable<JSONObject>

    /** 逆地址解析 {location, key, get_poi} */
    @GET("1.0/map/geocoder")
    fun getSearchPlaces(@QueryMap params: Map<String, String>): Observable<JSONObject>

    /** 关键词提示 {keyword, region, key} */
    @GET("1.0/map/suggestion")
    fun getSuggestPlaces(@QueryMap params: Map<String, String>): Observable<List<PoiInfo>>

    /**
     * The annotation sits on the getter, so each read of the property creates a new Observable.
     */
    @get:GET("1.0/order/current")
    val currentOrder: Observable<GlobalCharge>

    @get:GET("1.0/ad/mapBanner")
    val bannerAdOfMap: Observable<MapBannerAd>

    /** {modelId, ref, payway, deviceNo, deviceType} */
    @FormUrlEncoded
    @POST("1.0/member/buyWithLease")
    fun buyMember(@FieldMap params: Map<String, String?>): Observable<OrderResp>
}
