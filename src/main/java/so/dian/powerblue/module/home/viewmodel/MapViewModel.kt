/*
 * Tracks the user's location, fetches shops near a chosen point, and loads banner and icon ads.
 * Location fixes arrive through the listener and fill locationLiveData. getShopListByLocationInfo
 * needs both a fix and a stored point before it asks the injected repository, which writes into
 * shopListInfoData. shopListLiveData maps that data and, while it is observed, splits each result
 * into newly shown and vanished shops as a side effect.
 */
package so.dian.powerblue.module.home.viewmodel

import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.Transformations
import com.javalong.rr.api.RetrofitHelper
import com.tencent.tencentmap.mapsdk.maps.model.LatLng
import io.reactivex.functions.Consumer
import javax.inject.Inject
import kotlin.jvm.JvmField
import so.dian.framework.map.location.AMapLocationManager
import so.dian.framework.map.location.LocationInfo
import so.dian.framework.user.UserManager
import so.dian.framework.utils.LogUtils
import so.dian.powerblue.api.FoxAdApi
import so.dian.powerblue.api.askForAd
import so.dian.powerblue.api.ServerApi
import so.dian.powerblue.repository.ShopRepository
import so.dian.powerblue.vo.FoxAdInfo
import so.dian.powerblue.vo.MapBannerAd
import so.dian.powerblue.vo.Shop
import so.dian.powerblue.vo.ShopListInfo

class MapViewModel(application: Application) : AndroidViewModel(application) {
    companion object {
        private const val TAG = "MapViewModel"
    }

    /**
     * Field injection leaves this null until an injector sets it, and getShopListByLocationInfo
     * dereferences it with !!.
     */
    @Inject
    @JvmField
    var shopRespository: ShopRepository? = null

    //用户的实时定位
    var locationLiveData: MutableLiveData<LocationInfo> = MutableLiveData()


    /**
     * The last requested point, used as the default by getShopListByLocationInfo.
     */
    private var dragPoi: LatLng? = null

    /**
     * The last requested device type, used as the default by getShopListByLocationInfo.
     */
    private var deviceType: Int = 0

    //被拖动的点的附近的商铺信息，目的获取到距离
    var shopListInfoData: MutableLiveData<ShopListInfo> = MutableLiveData()

    //当前的地图上消失的商铺信息
    var hideShopListLiveData : MutableLiveData<List<Shop>> = MutableLiveData()

    //当前地图上显示的商铺信息
    var showShopListLiveData : MutableLiveData<List<Shop>> = MutableLiveData()

    //手动选址的位置
    var tagPositionLiveData = MutableLiveData<LatLng>()

    val bannerAdLiveData : MutableLiveData<MapBannerAd> = MutableLiveData()

    //用来记录和上一次的商铺信息是否有变化
    var shopListLiveData : LiveData<List<Shop>?>? = Transformations.map(shopListInfoData) { input: ShopListInfo? ->

        //把新得到的model和原先的model做对比，获取到消失和新显示的数据
        val newShops = ArrayList<Shop>()
        // The list is copied so removeAll leaves input.shops intact. Inside the map function,
        // shopListLiveData.value still holds the previous output: previous [A, B] and new [B, C]
        // give shown [C] and hidden [A]. Removal relies on Shop equality.
        newShops.addAll(input!!.shops!!)

        // On the first emission there is no previous list, so every shop counts as shown and none
        // as hidden.
        if(shopListLiveData!!.value != null){
            //剩下的就是新增的
            newShops.removeAll(shopListLiveData!!.value!!)
        }

        //把新显示的商铺信息放进去
        showShopListLiveData.value = newShops

        val hideShops = ArrayList<Shop>()
        if(shopListLiveData!!.value != null){
            hideShops.addAll(shopListLiveData!!.value!!)
        }

        //剩下的就是要消失的
        hideShops.removeAll(input!!.shops!!)
        hideShopListLiveData.value = hideShops

        //继续传递符合正常数据结构的数据
        input!!.shops
    }



    /**
     * 高德sdk的位置回调监听器
     */
    val locationChangedListener: AMapLocationManager.LocationChangedListener = object : AMapLocationManager.LocationChangedListener {
        // Besides publishing the fix, this also stores its coordinates on the UserManager
        // singleton.
        override fun onLocationChanged(location: LocationInfo) {
            locationLiveData.value = location

            UserManager.getInstance().userLat = location.latitude
            UserManager.getInstance().userLon = location.longitude
        }

        // Failures are ignored, and locationLiveData keeps its last fix.
        override fun onLocationUpdateFailed() {
        }
    }



    /**
     * Both values are saved before the check. A call made before the first fix still records the
     * point, so a later call with no arguments can run the query.
     */
    fun getShopListByLocationInfo(poi: LatLng? = dragPoi, deviceType: Int = this.deviceType) {
        this.deviceType = deviceType
        this.dragPoi = poi
        if (locationLiveData.value != null && dragPoi != null) {
            shopRespository!!.getShopListInfo(shopListInfoData, deviceType, 2000, 1,
                    dragPoi!!.latitude, dragPoi!!.longitude,
                    locationLiveData.value!!.latitude, locationLiveData.value!!.longitude)
        }
    }



    /**
     * Errors only log their message and skip null messages; bannerAdLiveData is left as it was.
     */
    fun getBannerAdOfMap(){
        RetrofitHelper.getInstance().getApi(ServerApi::class.java)
                .bannerAdOfMap
                .subscribe(Consumer { bannerAdLiveData.value = it },
                        Consumer { throwable -> throwable.message?.let { LogUtils.i(TAG, it) } })
    }

    /**
     * Each call starts a new request and returns a new LiveData holding the response's data, or
     * null when the response is null.
     */
    fun getFoxBannerAdInfo() : LiveData<FoxAdInfo?> {
        return Transformations.map(askForAd(FoxAdApi(),"44")) {
            it?.data
        }
    }

    /**
     * Works like getFoxBannerAdInfo but passes "45", again building a fresh request and LiveData
     * on every call.
     */
    fun getFoxMapIconAdInfo(): LiveData<FoxAdInfo?> {
        return Transformations.map(askForAd(FoxAdApi(),"45")) {
            it?.data
        }
    }

    fun directCall(url: String) = FoxAdApi().directCall(url)
}
