/*
 * Ties a drawn Marker to its MarkerItem, its OptionsIcon and a markType (default 1).
 */
package com.pelnevex.flutter_tencentmap_base.model

import com.tencent.tencentmap.mapsdk.maps.model.Marker

class MapMarkerOptions {
    var marker: Marker? = null
    var item: MarkerItem? = null
    var iconItem: OptionsIcon? = null
    var markType = 1
}
