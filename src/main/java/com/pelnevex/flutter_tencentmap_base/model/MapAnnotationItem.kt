/*
 * Holds one annotation as strings plus the Marker it is drawn as, and can tell whether a Marker
 * sits at its coordinates. toJsonMap returns only the five descriptive fields and leaves out
 * markType, isSelect and marker.
 */
package com.pelnevex.flutter_tencentmap_base.model

import com.tencent.tencentmap.mapsdk.maps.model.Marker
import java.math.BigDecimal

class MapAnnotationItem {
    var id:String? = null;
    var latitude: String? = null
    var longitude: String? = null
    var icon: String? = null
    var selectedIcon: String? = null
    var markType = 1

    var isSelect = false
    var marker: Marker? = null


    /**
     * Rounds both sides half up to six decimals before comparing, so "39.9087214" and a marker at
     * 39.90872149 both become 39.908721 and match; a null coordinate returns false, a non-numeric
     * one throws NumberFormatException.
     */
    fun compareToMarker(marker: Marker): Boolean {
        val myLatitude = BigDecimal((latitude ?: return false).toDouble()).setScale(6, BigDecimal.ROUND_HALF_UP).toDouble()
        val markerLatitude = BigDecimal(marker.position.latitude).setScale(
            6,
            BigDecimal.ROUND_HALF_UP
        ).toDouble()
        if (myLatitude != markerLatitude) {
            return false
        }
        val myLongitude = BigDecimal((longitude ?: return false).toDouble()).setScale(6, BigDecimal.ROUND_HALF_UP).toDouble()

        val markerLongitude = BigDecimal(marker.position.longitude).setScale(
            6,
            BigDecimal.ROUND_HALF_UP
        ).toDouble()
        if (myLongitude != markerLongitude) {
            return false
        }
        return true
    }

    fun toJsonMap(): Map<String, String?> {
        return mapOf(
            "id" to id,
            "latitude" to latitude,
            "longitude" to longitude,
            "icon" to icon,
            "selectedIcon" to selectedIcon
        )
    }
}
