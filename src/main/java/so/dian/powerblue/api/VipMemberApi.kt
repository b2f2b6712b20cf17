/*
 * Retrofit declarations for buying a membership and reading member info. Both return LiveData of
 * the server's wrapped response.
 */
package so.dian.powerblue.api

import android.arch.lifecycle.LiveData
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import so.dian.powerblue.repository.network.GenericResponse
import so.dian.powerblue.vo.MemberInfo
import so.dian.powerblue.vo.OrderResp

/**
 * 会员接口，base = BaseUrlConstants.URL_VIP_MEMBER
 */
interface VipMemberApi {

    @FormUrlEncoded
    @POST("1.0/member/buy")
    fun buyMember(@Field("modelId") modelId: String, @Field("payway") payWay: String,
                  @Field("ref") ref: String): LiveData<GenericResponse<OrderResp>>

    /**
     * The Boolean is sent as "true" or "false".
     */
    @GET("1.0/member/info")
    fun getMemberInfo(@Query("detail") detail: Boolean): LiveData<GenericResponse<MemberInfo>>
}
