// Stand-in for the Tencent map SDK's com.tencent.tencentmap.mapsdk.maps.TencentMap (the map behind a MapView).
// The SDK draws with a native engine no JVM loads; this stand-in keeps markers, polylines, the camera and the
// listeners it calls, and fires the camera-change callbacks when code moves the camera. The members marked "stand-in"
// are not the SDK's: they let a test see the markers and tap them the way a user's touch would.
package com.tencent.tencentmap.mapsdk.maps;

import android.view.View;

import com.tencent.tencentmap.mapsdk.maps.model.CameraPosition;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.tencent.tencentmap.mapsdk.maps.model.Marker;
import com.tencent.tencentmap.mapsdk.maps.model.MarkerOptions;
import com.tencent.tencentmap.mapsdk.maps.model.Polyline;
import com.tencent.tencentmap.mapsdk.maps.model.PolylineOptions;

import java.util.List;

public interface TencentMap {
    interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinished(CameraPosition position);
    }

    interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    Marker addMarker(MarkerOptions options);

    Polyline addPolyline(PolylineOptions options);

    void clearAllOverlays();

    void moveCamera(CameraUpdate update);

    void animateCamera(CameraUpdate update);

    CameraPosition getCameraPosition();

    float getMaxZoomLevel();

    UiSettings getUiSettings();

    void setOnCameraChangeListener(OnCameraChangeListener listener);

    void setOnMarkerClickListener(OnMarkerClickListener listener);

    void setOnMapClickListener(OnMapClickListener listener);

    void setInfoWindowAdapter(InfoWindowAdapter adapter);

    void setOnTapMapViewInfoWindowHidden(boolean hidden);

    /** Stand-in: the markers now on the map, in the order they were added. */
    List<Marker> getMarkers();

    /** Stand-in: the polylines now on the map. */
    List<Polyline> getPolylines();

    /** Stand-in: a user's tap on a marker; returns what the OnMarkerClickListener returned (false without one). */
    boolean performMarkerClick(Marker marker);
}
