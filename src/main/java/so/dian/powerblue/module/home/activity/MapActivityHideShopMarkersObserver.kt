/*
 * Observer that receives a shop list, animates away every map marker whose tag is one of those
 * shops, and then removes those markers from the activity's shopMarkerList.
 */
package so.dian.powerblue.module.home.activity

import android.arch.lifecycle.Observer

import io.reactivex.Observable

import com.tencent.tencentmap.mapsdk.maps.model.Marker

import so.dian.powerblue.vo.Shop

class MapActivityHideShopMarkersObserver(val activity: MapActivity) : Observer<List<Shop>> {

    override fun onChanged(shopList: List<Shop>?) {
        val tempList = ArrayList<Marker>()
        // hide every marker whose tag is in the list and collect it for removal
        Observable.fromIterable(activity.shopMarkerList)
                .forEach { marker ->
                    if (shopList!!.contains(marker.tag)) {
                        tempList.add(marker)
                        activity.animHideShopMarker(marker)
                    }
                }

        // Observable.fromIterable without a scheduler emits synchronously, so tempList is complete
        // here. Removing after the loop avoids changing the list while it is being iterated.
        activity.shopMarkerList.removeAll(tempList)
    }

}
