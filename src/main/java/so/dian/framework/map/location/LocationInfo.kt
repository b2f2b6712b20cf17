/*
 * Holds one location fix and its city details as a Serializable record. It can render itself as a
 * comma-separated latitude,longitude string, with the city code appended when there is one.
 */
package so.dian.framework.map.location

import android.text.TextUtils
import java.io.Serializable

class LocationInfo : Serializable {
    var cityCode = ""// 城市编码
    var cityName: String? = null // 城市中文
    var address = ""// 城市详细定位地址
    var isSupportDD = 1//1：支持 0：不支持
    var pinyin = ""//城市拼音
    var longitude: Double = 0.toDouble()
    var latitude: Double = 0.toDouble()
    /**
     * Stays 0 until a caller assigns it; nothing in this class sets it.
     */
    var timeStamp: Long = 0

    fun lbsString(): String {
        // For latitude 30.5, longitude 120.25 and cityCode "A1" this gives "30.5,120.25,A1"; an
        // empty cityCode gives "30.5,120.25".
        return if (!TextUtils.isEmpty(cityCode)) {
            "" + latitude + "," + longitude + "," + cityCode
        } else "" + latitude + "," + longitude
    }

    override fun toString(): String {
        return "LocationInfo{" +
                "cityCode='" + cityCode + '\''.toString() +
                ", cityName='" + cityName + '\''.toString() +
                ", address='" + address + '\''.toString() +
                ", isSupportDD=" + isSupportDD +
                ", pinyin='" + pinyin + '\''.toString() +
                ", longitude=" + longitude +
                ", latitude=" + latitude +
                ", timeStamp=" + timeStamp +
                '}'.toString()
    }
}
