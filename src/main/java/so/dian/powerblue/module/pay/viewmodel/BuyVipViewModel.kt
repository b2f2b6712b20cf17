/*
 * Exposes membership purchase data to the UI as LiveData. Each method builds its request through
 * the shared ApiProvider instance when it is called, so every call yields a new, independent
 * LiveData rather than a cached one.
 */
package so.dian.powerblue.module.pay.viewmodel

import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import android.arch.lifecycle.LiveData
import android.arch.lifecycle.Transformations

import so.dian.powerblue.repository.ApiProvider
import so.dian.powerblue.repository.network.unwrap
import so.dian.powerblue.vo.MemberBuyOption
import so.dian.powerblue.vo.MemberInfo
import so.dian.powerblue.vo.MemberRights
import so.dian.powerblue.vo.OrderResp

class BuyVipViewModel(app: Application) : AndroidViewModel(app) {

    fun getVipRights(): LiveData<List<MemberRights>> = ApiProvider.instance().marketApi.memberRights.unwrap()

    fun buyVip(modelId: String, payWay: String, ref: String): LiveData<OrderResp> =
            ApiProvider.instance().vipMemberApi.buyMember(modelId, payWay, ref).unwrap()

    fun getVipBuyOptions(): LiveData<List<MemberBuyOption>> =
            Transformations.map(ApiProvider.instance().marketApi.memberBuyList) {
                // Copies the response data into a mutable list before filtering; a null response
                // or null data maps to null rather than to an empty list.
                it?.data?.toMutableList()?.apply {
                    // options of type 2 are not offered here
                    removeAll { item -> item.type == MemberBuyOption.TYPE_AUTO_RENEW }
                }
            }

    fun getVipInfo(): LiveData<MemberInfo> = ApiProvider.instance().vipMemberApi.getMemberInfo(true).unwrap()

    companion object {
        private const val TAG = "BuyVipViewModel"
    }

}
