/*
 * Wraps a Tencent MapView found in an Activity and exposes its TencentMap to subclasses and to an
 * AMapView callback. setup finds the view and fetches the map once, turns off the zoom controls
 * and then calls onSetupAMap, which notifies mvpView. If no map comes back, it shows a short toast
 * and finishes the Activity. onResume, onPause and onDestroy pass the host's lifecycle on to the
 * MapView. The marker helpers delegate to AMapUtil, and notifyLocationChanged centres the camera
 * on LocationManager's stored location.
 */
package so.dian.framework.map

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.support.annotation.DrawableRes
import android.support.annotation.IdRes
import android.view.View
import android.widget.Toast

import com.tencent.tencentmap.mapsdk.maps.CameraUpdateFactory
import com.tencent.tencentmap.mapsdk.maps.MapView
import com.tencent.tencentmap.mapsdk.maps.TencentMap
import com.tencent.tencentmap.mapsdk.maps.model.LatLng
import com.tencent.tencentmap.mapsdk.maps.model.Marker

import so.dian.framework.map.location.LocationManager
import so.dian.framework.map.util.AMapUtil

abstract class AMapPresenter(protected var mContext: Context, var mvpView: AMapView?) {

    /**
     * Stays null until setup succeeds and becomes null again after onDestroy; the marker, camera
     * and listener methods assert it with !!, so they need setup to have run first.
     */
    var aMap: TencentMap? = null
        protected set
    protected var mMapView: MapView? = null

    interface AMapView {
        fun onSetUpAMap()
        fun onTagPosChanged(tagPos: LatLng, curPos: LatLng)
    }

    fun setup(activity: Activity?, @IdRes mapResId: Int, savedInstanceState: Bundle?) {
        if (activity == null) return
        // The cast throws if the id names a view that is not a MapView.
        mMapView = activity.findViewById(mapResId) as MapView
        if (!setUpMapIfNeeded()) {
            activity.finish()
            return
        }
    }

    private fun setUpMapIfNeeded(): Boolean {
        // Only the first successful call fetches and configures the map; later calls return true
        // and do nothing.
        if (aMap == null && mMapView != null) {
            aMap = mMapView!!.map
            if (aMap == null) {
                Toast.makeText(mContext, "地图初始化失败", Toast.LENGTH_SHORT).show()
                return false
            }
            val mUiSettings = aMap!!.uiSettings
            mUiSettings.isZoomControlsEnabled = false
            onSetupAMap()
        }
        return true
    }

    protected open fun onSetupAMap() {
        if (mvpView != null) mvpView!!.onSetUpAMap()
    }

    fun onResume() {
        if (mMapView != null) {
            mMapView!!.onResume()
        }
    }

    fun onPause() {
        if (mMapView != null) {
            mMapView!!.onPause()
        }
    }

    fun onSaveInstanceState(outState: Bundle) {
    }

    /**
     * If MapView.onDestroy throws, the error is dropped and mMapView stays set, but aMap is
     * cleared either way.
     */
    fun onDestroy() {
        if (mMapView != null) {
            try {
                mMapView!!.onDestroy()
                mMapView = null
            } catch (e: Throwable) {
            }

        }
        aMap = null
    }

    fun addMark(lat: Double?, lon: Double?, descripe: String, snippet: String, view: View): Marker {
        return AMapUtil.addMark(aMap!!, lat!!, lon!!, descripe, snippet, view, true)!!
    }

    fun addMark(lat: Double?, lon: Double?, descripe: String, snippet: String, @DrawableRes markDrawableId: Int): Marker {
        return AMapUtil.addMark(aMap!!, lat!!, lon!!, descripe, snippet, markDrawableId, true)!!
    }

    fun setOnCameraChangeListener(inListener: TencentMap.OnCameraChangeListener) {
        aMap!!.setOnCameraChangeListener(inListener)
    }

    fun notifyLocationChanged() {
        val locationInfo = LocationManager.instance.locationInfo
        val loc = LatLng(locationInfo!!.latitude, locationInfo!!.longitude)
        aMap!!.moveCamera(CameraUpdateFactory.newLatLng(loc))
        // Zooms to five levels below the map's maximum; with a maximum of 19, this gives 14.
        aMap!!.moveCamera(CameraUpdateFactory.zoomTo(aMap!!.maxZoomLevel - 5))
    }
}
