/*
 * Loads one shop's details by passing shopLiveData, the shop id and the user's coordinates to an
 * injected ShopRepository.
 */
package so.dian.powerblue.module.home.viewmodel

import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import android.arch.lifecycle.MutableLiveData
import javax.inject.Inject
import kotlin.jvm.JvmField
import so.dian.powerblue.repository.ShopRepository
import so.dian.powerblue.vo.Shop

class ShopDetailViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Set by injection, which has to happen before getShopDetail is called, or the !! there
     * throws.
     */
    @Inject
    @JvmField
    var shopRespository: ShopRepository? = null

    var shopLiveData: MutableLiveData<Shop> = MutableLiveData()

    fun getShopDetail(shopId: String, userLat: Double, userLon: Double) {
        shopRespository!!.getShopDetail(shopLiveData, shopId, userLat, userLon)
    }
}
