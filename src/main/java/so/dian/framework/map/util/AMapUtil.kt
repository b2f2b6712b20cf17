/*
 * Builds marker options, adds markers to a TencentMap, moves the camera, repositions markers and
 * formats distances for display. The three createMarker overloads differ only in how the icon is
 * supplied: a descriptor, a drawable resource or a view. Each anchors the icon at its horizontal
 * middle and bottom edge, so the bottom of the image sits on the given coordinate. The addMark
 * variants wrap the matching createMarker and return null if building or adding throws, so callers
 * must handle a missing marker.
 */
package so.dian.framework.map.util

import android.support.annotation.DrawableRes
import android.view.View
import com.tencent.tencentmap.mapsdk.maps.CameraUpdateFactory
import com.tencent.tencentmap.mapsdk.maps.TencentMap
import com.tencent.tencentmap.mapsdk.maps.model.BitmapDescriptor
import com.tencent.tencentmap.mapsdk.maps.model.BitmapDescriptorFactory
import com.tencent.tencentmap.mapsdk.maps.model.LatLng
import com.tencent.tencentmap.mapsdk.maps.model.Marker
import com.tencent.tencentmap.mapsdk.maps.model.MarkerOptions

object AMapUtil {

    /**
     * 创建MarkerOptions
     *
     * @param lat               纬度
     * @param lng               经度
     * @param name              标题内容
     * @param snippet           描述内容
     * @param bitmapDescriptor  icon的描述
     * @param draggable         是否可拖拽
     * @return MarkerOptions
     */
    fun createMarker(lat: Double, lng: Double, name: String, snippet: String,
                     bitmapDescriptor: BitmapDescriptor, draggable: Boolean): MarkerOptions {
        val options = MarkerOptions()
        // LatLng takes latitude first, matching the parameter order here.
        options.title(name).anchor(0.5f, 1f).snippet(snippet).position(LatLng(lat, lng)).draggable(draggable).icon(bitmapDescriptor)
        return options
    }

    /**
     * 创建MarkerOptions
     *
     * @param lat               纬度
     * @param lng               经度
     * @param name              标题内容
     * @param snippet           描述内容
     * @param resId             icon的drawable
     * @param draggable         是否可拖拽
     * @return MarkerOptions
     */
    fun createMarker(lat: Double, lng: Double, name: String, snippet: String,
                     @DrawableRes resId: Int, draggable: Boolean): MarkerOptions {
        val options = MarkerOptions()
        options.title(name).anchor(0.5f, 1f).snippet(snippet).position(LatLng(lat, lng)).draggable(draggable)
                .icon(BitmapDescriptorFactory.fromResource(resId))
        return options
    }


    /**
     * 创建MarkerOptions
     *
     * @param lat               纬度
     * @param lng               经度
     * @param name              标题内容
     * @param snippet           描述内容
     * @param view              icon的view
     * @param draggable         是否可拖拽
     * @return MarkerOptions
     */
    fun createMarker(lat: Double, lng: Double, name: String, snippet: String,
                     view: View, draggable: Boolean): MarkerOptions {
        val options = MarkerOptions()
        options.title(name).anchor(0.5f, 1f).snippet(snippet).position(LatLng(lat, lng)).draggable(draggable)
                .icon(BitmapDescriptorFactory.fromView(view))
        return options
    }

    /**
     * 添加Marker到map中,可指定title/snippet/icon的代码
     */
    fun addMark(aMap: TencentMap, lat: Double, lng: Double, name: String, snippet: String, @DrawableRes resId: Int, draggable: Boolean): Marker? {
        try {
            // Kotlin picks the drawable overload from the Int type of resId.
            return aMap.addMarker(createMarker(lat, lng, name, snippet, resId, draggable))
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * 添加Marker到map中,可指定title/snippet/icon的代码
     */
    fun addMark(aMap: TencentMap, lat: Double, lng: Double, name: String, snippet: String, view: View, draggable: Boolean): Marker? {
        try {
            // Kotlin picks the View overload from the parameter type.
            return aMap.addMarker(createMarker(lat, lng, name, snippet, view, draggable))
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * 移动地图到制定经纬度点的代码
     */
    fun moveCamera(aMap: TencentMap?, latitude: Double, longitude: Double, isZoom: Boolean) {
        // A null map makes the whole call a no-op.
        if (aMap == null) {
            return
        }
        // 位置点
        aMap.moveCamera(CameraUpdateFactory.newLatLng(LatLng(latitude, longitude)))
        // 缩放等级
        if (isZoom)
            // Zoom is set five levels below the map's maximum, so a maximum of 20 gives 15; it is
            // applied as a second camera move after the centre change.
            aMap.moveCamera(CameraUpdateFactory.zoomTo(aMap.getMaxZoomLevel() - 5))
    }


    /**
     * 更新指定Marker的纬度和经度
     */
    fun updateMarker(marker: Marker?, lat: Double, lng: Double) {
        try {
            // A null marker is skipped, and an exception from setPosition is only printed, so the
            // marker may stay where it was.
            marker?.setPosition(LatLng(lat, lng))
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * 格式化数量显示，单位千米，不足0.01千米时单位米
     */
    fun getDistance(distance: Double): String {
        // The input is in kilometres: below 0.01 it is shown in metres, so 0.005 becomes "5.00米 "
        // while 0.01 stays "0.01千米 ". Both strings end with a space, and the default locale
        // decides the decimal separator.
        return if (distance < 0.01) {
            String.format("%.2f米 ", distance * 1000)
        } else String.format("%.2f千米 ", distance)

    }
}
