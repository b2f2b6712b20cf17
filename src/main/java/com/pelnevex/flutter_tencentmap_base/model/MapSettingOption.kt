/*
 * Holds mutable map display settings with defaults: zooming on at level 18, scale and user
 * location shown, annotation and center windows hidden.
 */
package com.pelnevex.flutter_tencentmap_base.model

class MapSettingOption {
    var zoomEnabled: Boolean = true
    var showAnnotationWindow: Boolean = false
    var zoomLevel: Double = 18.0
    var maxZoomLevel: Double? = null
    var minZoomLevel: Double? = null
    /**
     * Inferred as Double from the 0.0 literal.
     */
    var distance = 0.0
    var showsScale: Boolean = true //是否显示比例尺
    var showsUserLocation: Boolean = true //是否显示当前用户位置
    var showCenterWindow: Boolean = false
    var centerWindowTitle: String = "搜索门店"
    var walkLineWidth: Double? = 10.0 // 步行路线宽度
}
