/*
 * Holds two coordinate pairs, the user position and the map centre, each defaulting to 0.0.
 */
package com.pelnevex.flutter_tencentmap_base.model

/**
 * 用户定位点与地图中心点
 */
class MapLatLng {
    var userLatitude: Double = 0.0
    var userLongitude: Double = 0.0
    var latitude: Double = 0.0
    var longitude: Double = 0.0
}
