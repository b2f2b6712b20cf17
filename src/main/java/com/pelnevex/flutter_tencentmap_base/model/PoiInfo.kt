/*
 * A mutable point-of-interest shape whose fields are all nullable, with nested location and
 * administrative-area objects; a field-name mapper such as the shared Gson reads keys matching
 * these names as written, underscores included.
 */
package com.pelnevex.flutter_tencentmap_base.model

/**
 * 腾讯位置服务WebService返回的兴趣点
 */
class PoiInfo {
    var id: String? = null
    var title: String? = null
    var category: String? = null
    var address: String? = null
    var location: Location? = null
    var _distance: Double? = null
    var ad_info: AdInfo? = null

    class Location {
        var lat: Double? = null
        var lng: Double? = null
    }

    class AdInfo {
        var city: String? = null
        var province: String? = null
        var district: String? = null
    }
}
