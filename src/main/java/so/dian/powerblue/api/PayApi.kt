/*
 * Retrofit declarations, visible only inside the module, for the pay, deposit, wallet, debt,
 * coupon and lease calls; each returns an RxJava Observable. Form posts use @FormUrlEncoded with
 * named fields or a field map. Int and Double arguments go out as their decimal text. payway is an
 * Int in most calls but a String in payBoxOrder's map and in getAmountWithCoupon.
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
import so.dian.powerblue.vo.BoxBill
import so.dian.powerblue.vo.BoxBillResult
import so.dian.powerblue.vo.BoxLoan
import so.dian.powerblue.vo.ChargeInfo
import so.dian.powerblue.vo.CouponAmount
import so.dian.powerblue.vo.DepositInfo
import so.dian.powerblue.vo.OrderResp

/**
 * 支付、押金、钱包、租借接口
 */
internal interface PayApi {

    @GET("1.0/box/bill")
    fun boxBill(): Observable<BoxBill>

    /** {payway, orderNo, memberModelId?, couponCaseId?} */
    @FormUrlEncoded
    @POST("1.0/pay/boxOrder")
    fun payBoxOrder(@FieldMap params: Map<String, String>): Observable<OrderResp>

    @GET("1.0/pay/amountWithCoupon")
    fun getAmountWithCoupon(@Query("orderNo") orderNo: String, @Query("couponCaseId") couponCaseId: String,
                            @Query("payway") payway: String): Observable<CouponAmount>

    /**
     * isFinal and btEnabled are Int flags, sent as their number text.
     */
    @GET("1.0/desktop/checkState")
    fun checkDeviceState(@Query("deviceNo") deviceNo: String, @Query("isFinal") isFinal: Int,
                         @Query("btEnabled") btEnabled: Int): Observable<JSONObject>

    @FormUrlEncoded
    @POST("1.0/pay/desktopOrder")
    fun getPayOrder(@Field("payway") payway: Int, @Field("deviceNo") deviceNo: String,
                    @Field("latitude") lat: Double, @Field("longitude") lng: Double): Observable<OrderResp>

    @GET("1.0/wallet/rechargeInfo")
    fun recharge(): Observable<ChargeInfo>

    @FormUrlEncoded
    @POST("1.0/wallet/recharge")
    fun doRecharge(@Field("payway") payway: Int, @Field("rechargeCode") rechargeCode: String): Observable<OrderResp>

    @GET("1.0/deposit/info")
    fun rechargeDeposit(): Observable<ChargeInfo>

    @FormUrlEncoded
    @POST("1.0/deposit/recharge")
    fun doRechargeDeposit(@Field("payway") payway: Int): Observable<OrderResp>

    /**
     * Callers that leave type out send "p". loan below sends "b" by default for its type field.
     */
    @FormUrlEncoded
    @POST("1.0/powerbank/loan")
    fun loanPower(@Field("deviceNo") powerbankNo: String, @Field("type") type: String = "p"): Observable<BoxLoan>

    @GET("1.0/order/debt")
    fun repayment(): Observable<BoxBillResult>

    @FormUrlEncoded
    @POST("1.0/order/repay")
    fun doRepayment(@Field("payway") payway: Int): Observable<OrderResp>

    @GET("1.0/deposit/returnInfo")
    fun getReturnDeposit(): Observable<DepositInfo>

    @FormUrlEncoded
    @POST("1.0/deposit/return")
    fun doReturnDeposit(@Field("code") code: String): Observable<String>

    @FormUrlEncoded
    @POST("1.0/coupon/exchange")
    fun exchangeCoupon(@Field("redeemCode") redeemCode: String): Observable<String>

    @GET("1.0/user/wallet")
    fun userWallet(): Observable<DepositInfo>

    /**
     * Takes the order number from one of the order-creating posts and returns a BoxBillResult.
     */
    @GET("1.0/pay/validate")
    fun validatePay(@Query("orderNo") orderNo: String): Observable<BoxBillResult>

    /** {skuId, payway, deviceNo, latitude, longitude, promotionId?, couponCaseId?, memberModelId?} */
    @FormUrlEncoded
    @POST("1.0/pay/skuOrder")
    fun getPayOrderBySku(@FieldMap params: Map<String, @JvmSuppressWildcards Any?>): Observable<OrderResp>

    /**
     * This call and syncBtDeviceStatus below post the same two fields to different paths.
     */
    @FormUrlEncoded
    @POST("1.0/desktop/btStatus")
    fun getBtDeviceStatus(@Field("deviceNo") deviceNo: String, @Field("notifyData") notifyData: String): Observable<JSONObject>

    @FormUrlEncoded
    @POST("1.0/device/syncBtStatus")
    fun syncBtDeviceStatus(@Field("deviceNo") deviceNo: String, @Field("notifyData") notifyData: String): Observable<JSONObject>

    @GET("1.0/promotion/tips")
    fun promotionTips(): Observable<List<String>>

    @GET("1.0/box/waitTake")
    fun waitTake(@Query("boxNo") boxNo: String, @Query("isFinal") isFinal: Int): Observable<BoxLoan>

    @FormUrlEncoded
    @POST("1.0/box/loan")
    fun loan(@Field("deviceNo") boxNo: String, @Field("type") type: String = "b"): Observable<BoxLoan>

    /**
     * lastQuery is an Int query value, sent as its number text.
     */
    @GET("1.0/box/waitUnlock")
    fun waitUnlock(@Query("boxNo") boxNo: String, @Query("lastQuery") lastQuery: Int): Observable<BoxLoan>

    @GET("1.0/box/waitLock")
    fun waitLock(@Query("isFinal") isFinal: Int): Observable<BoxLoan>
}
