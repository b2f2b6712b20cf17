/*
 * Retrofit declarations for two market GET endpoints. The annotations sit on the property getters,
 * and each getter returns LiveData of the server's wrapped list.
 */
package so.dian.powerblue.api

import android.arch.lifecycle.LiveData
import retrofit2.http.GET
import so.dian.powerblue.repository.network.GenericResponse
import so.dian.powerblue.vo.MemberBuyOption
import so.dian.powerblue.vo.MemberRights

/**
 * 营销接口（会员权益、会员购买项），base = BaseUrlConstants.URL_MARKET
 */
interface MarketApi {

    @get:GET("1.0/member/rights")
    val memberRights: LiveData<GenericResponse<List<MemberRights>>>

    @get:GET("1.0/member/buyList")
    val memberBuyList: LiveData<GenericResponse<List<MemberBuyOption>>>
}
