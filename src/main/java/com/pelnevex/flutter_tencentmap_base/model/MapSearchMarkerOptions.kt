/*
 * Ties a drawn Marker to its PoiOption, its SearchOptionsIcon and a markType (default 1).
 */
package com.pelnevex.flutter_tencentmap_base.model

import com.tencent.tencentmap.mapsdk.maps.model.Marker

class MapSearchMarkerOptions {
    var marker: Marker? = null
    var poiItem: PoiOption? = null
    var iconOption: SearchOptionsIcon? = null
    var markType = 1
}
