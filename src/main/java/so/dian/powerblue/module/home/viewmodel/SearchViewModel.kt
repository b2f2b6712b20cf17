/*
 * Backs a location search screen with four LiveData values: nearby POIs from a reverse geocode,
 * keyword suggestions, a selected coordinate and errors. A plain cityName field holds the current
 * city. getSearchPlaces sets cityName and the nearby list. getSuggestPlaces sends that cityName as
 * its region, so suggestions depend on the last reverse geocode and use an empty region before one
 * succeeds. Choosing a suggestion moves poiLiveData and runs getSearchPlaces again for that point.
 * Only HttpError failures reach errorLiveData; other errors are dropped.
 */
package so.dian.powerblue.module.home.viewmodel

import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import android.arch.lifecycle.MutableLiveData
import com.javalong.rr.api.RetrofitHelper
import com.javalong.rr.lib.HttpError
import com.javalong.rr.lib.ResponseMessageBean
import com.tencent.tencentmap.mapsdk.maps.model.LatLng
import so.dian.powerblue.api.ServerApi
import so.dian.powerblue.vo.PoiInfo

class SearchViewModel(application: Application) : AndroidViewModel(application) {
    var errorLiveData: MutableLiveData<ResponseMessageBean> = MutableLiveData()
    val keywordPoiInfosLiveData: MutableLiveData<List<PoiInfo>> = MutableLiveData()
    val searchPoiInfosLiveData: MutableLiveData<List<PoiInfo>> = MutableLiveData()
    var cityName: String = ""

    val poiLiveData: MutableLiveData<LatLng> = MutableLiveData()

    fun setPoi(latLng: LatLng) {
        this.poiLiveData.value = latLng
    }

    // Reverse-geocodes the location: updates the city name and the nearby POI list
    fun getSearchPlaces(latLng: LatLng) {
        // Location is sent latitude first as text, so LatLng(31.2, 121.5) becomes "31.2,121.5".
        val map = mapOf(
            Pair("location", "${latLng.latitude},${latLng.longitude}"),
            Pair("key", "YOUR_MAP_API_KEY"),
            Pair("get_poi", "1")
        )

        RetrofitHelper.getInstance()
            .getApi(ServerApi::class.java)
            .getSearchPlaces(map)
            .subscribe({
                it.getJSONObject("result").run {
                    this.getJSONObject("address_component").run {
                        // This city is later sent as the region of keyword suggestion requests.
                        this@SearchViewModel.cityName = this.getString("city")
                    }

                    this.getJSONArray("pois").toJavaList(PoiInfo::class.java).let {
                        this@SearchViewModel.searchPoiInfosLiveData.value = it
                    }
                }
            }, { e ->
                if (e is HttpError) {
                    errorLiveData?.let {
                        it.value = e.response
                    }
                }
            })
    }

    fun getSuggestPlaces(keyword: String?) {
        // A null or empty keyword sends no request, so the previous suggestion list stays
        // published.
        if (keyword.isNullOrEmpty()) return
        val service = RetrofitHelper.getInstance()
            .getApi(ServerApi::class.java)

        val map = mapOf(
            Pair("keyword", keyword!!),
            Pair("region", cityName),
            Pair("key", "YOUR_MAP_API_KEY")
        )
        service.getSuggestPlaces(map)
            .subscribe({
                this.keywordPoiInfosLiveData.value = it
            }, { e ->
                if (e is HttpError) {
                    errorLiveData?.let {
                        it.value = e.response
                    }
                }
            })
    }

    /**
     * Clears every nearby POI's selected flag, marks the one at position and moves poiLiveData to
     * it. A position past the end leaves all items unselected and poiLiveData unchanged. The items
     * change in place, so list observers are not notified again.
     */
    fun setPoiWithPosition(position: Int) {
        searchPoiInfosLiveData.value?.forEach {
            it.selected = false
        }
        searchPoiInfosLiveData.value.also {
            if (it != null && it.size > position) {
                it[position].selected = true
                it[position].location.let {
                    setPoi(LatLng(it.lat, it.lng))
                }
            }
        }
    }

    /**
     * Same selection rule for suggestions, but the chosen point is also reverse geocoded, which
     * replaces cityName and the nearby POI list.
     */
    fun setKeywordPoiPosition(position: Int) {
        keywordPoiInfosLiveData.value?.forEach {
            it.selected = false
        }
        keywordPoiInfosLiveData.value.also {
            if (it != null && it.size > position) {
                it[position].selected = true
                it[position].location.let {
                    val poi = LatLng(it.lat, it.lng)
                    setPoi(poi)
                    getSearchPlaces(poi)
                }
            }
        }
    }
}
