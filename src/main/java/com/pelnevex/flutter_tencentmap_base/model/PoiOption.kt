/*
 * A search-result marker with flat, nullable fields. compareToMarker decides whether a map Marker
 * stands at the same spot by comparing both coordinates rounded to six decimals.
 */
package com.pelnevex.flutter_tencentmap_base.model

import com.tencent.tencentmap.mapsdk.maps.model.Marker
import java.math.BigDecimal

/**
 * 搜索结果标注点（字段同map_search返回的poiList项）
 */
class PoiOption {
    var poiId: String? = null
    var title: String? = null
    var category: String? = null
    var address: String? = null
    var city: String? = null
    var province: String? = null
    var district: String? = null
    var latitude: Double? = null
    var longitude: Double? = null
    var distance: Double? = null

    /**
     * Rounds each side half up to six decimals before an exact compare, so 30.12345649 and
     * 30.1234561 both become 30.123456 and match. A null latitude or longitude returns false at
     * once. Two values very close together can still differ if they fall on either side of a
     * rounding boundary.
     */
    fun compareToMarker(marker: Marker): Boolean {
        val myLatitude = BigDecimal(latitude ?: return false).setScale(6, BigDecimal.ROUND_HALF_UP).toDouble()
        val markerLatitude = BigDecimal(marker.position.latitude).setScale(6, BigDecimal.ROUND_HALF_UP).toDouble()
        if (myLatitude != markerLatitude) {
            return false
        }
        val myLongitude = BigDecimal(longitude ?: return false).setScale(6, BigDecimal.ROUND_HALF_UP).toDouble()
        val markerLongitude = BigDecimal(marker.position.longitude).setScale(6, BigDecimal.ROUND_HALF_UP).toDouble()
        if (myLongitude != markerLongitude) {
            return false
        }
        return true
    }
}
