/*
 * Carries one shop's data as nullable strings, counts and flags, and can tell whether a map Marker
 * sits at its coordinates. Coordinates stay strings until compared, so a malformed value surfaces
 * as an exception from compareToMarker, not at assignment.
 */
package com.pelnevex.flutter_tencentmap_base.model

import com.tencent.tencentmap.mapsdk.maps.model.Marker
import java.math.BigDecimal

class MarkerItem {
    var  id: String? = null
    var  shopName: String? = null
    var  uid: String? = null
    var  bizTime: String? = null  //营业时间
    var  address: String? = null  //地址
    var  latitude: String? = null    //纬度
    var  longitude: String? = null    //经度
    var  distance: String? = null    //距离
    var  picUrl: String? = null
    var  specialShop: Boolean = false    //是否特殊的Marker
    var  shopDeviceType:Int? = null
    var  tableSupport:Boolean? = null    //支持大台
    var  showBox:Boolean? = null
    var  borrowNum:Int? = null
    var  returnNum:Int? = null
    var  cityCode:Int? = null
    var  contentShop:Boolean? = null
    var pTotalAmount:Int? = null
    var  pavailableAmount:Int? = null
    var  redPacketType:String? = null

    /**
     * Both values are rounded half up to six decimals before comparing, e.g. "116.3974721" and
     * 116.39747249 both give 116.397472 and match. A null latitude or longitude returns false, and
     * longitude is only checked once latitude matches.
     */
    fun compareToMarker(marker: Marker): Boolean {
        val myLatitude = BigDecimal((latitude ?: return false).toDouble()).setScale(6, BigDecimal.ROUND_HALF_UP).toDouble()
        val markerLatitude = BigDecimal(marker.position.latitude).setScale(6, BigDecimal.ROUND_HALF_UP).toDouble()
        if(myLatitude!=markerLatitude){
            return false
        }
        val myLongitude = BigDecimal((longitude ?: return false).toDouble()).setScale(6, BigDecimal.ROUND_HALF_UP).toDouble()

        val markerLongitude = BigDecimal(marker.position.longitude).setScale(6, BigDecimal.ROUND_HALF_UP).toDouble()
        if(myLongitude!=markerLongitude){
            return false
        }
        return true
    }
    /**
     * One-line dump of the data fields; specialShop is not included.
     */
    override fun toString(): String {
        return "MarkerItem(id=$id, shopName=$shopName, uid=$uid, bizTime=$bizTime, address=$address, picUrl=$picUrl, latitude=$latitude, longitude=$longitude, distance=$distance, shopDeviceType=$shopDeviceType, tableSupport=$tableSupport, showBox=$showBox, borrowNum=$borrowNum, returnNum=$returnNum, cityCode=$cityCode, contentShop=$contentShop, pTotalAmount=$pTotalAmount, pavailableAmount=$pavailableAmount, redPacketType=$redPacketType)"
    }


}
