// Stand-in implementation of the Tencent map SDK's TencentMap for the stand-in MapView: markers, polylines, camera
// and the listeners it calls in memory (no tap reaches the map itself, so its click listener is not kept). Moving
// the camera by code calls OnCameraChangeListener.onCameraChange with the position the move starts from, then
// onCameraChangeFinished with the new one, at once on the calling thread. Zoom is kept within 3..20; the camera
// starts on Beijing at zoom 10.
package com.tencent.tencentmap.mapsdk.maps;

import android.util.DisplayMetrics;
import android.view.View;

import com.tencent.tencentmap.mapsdk.maps.model.CameraPosition;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.tencent.tencentmap.mapsdk.maps.model.Marker;
import com.tencent.tencentmap.mapsdk.maps.model.MarkerOptions;
import com.tencent.tencentmap.mapsdk.maps.model.Polyline;
import com.tencent.tencentmap.mapsdk.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps markers and polylines only in lists and draws nothing, unlike the SDK, which renders them
 * on a native map; camera listeners fire at once on the calling thread.
 */
public class StandInTencentMap implements TencentMap, Marker.Owner, Polyline.Owner {
    static final float MIN_ZOOM = 3f;
    static final float MAX_ZOOM = 20f;

    private final MapView view;
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(39.908823, 116.39747), 10f, 0f, 0f);
    private OnCameraChangeListener cameraChangeListener;
    private OnMarkerClickListener markerClickListener;
    private InfoWindowAdapter infoWindowAdapter;

    StandInTencentMap(MapView view) {
        this.view = view;
    }

    @Override
    public synchronized Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, this);
        markers.add(marker);
        return marker;
    }

    @Override
    public synchronized Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(this);
        polylines.add(polyline);
        return polyline;
    }

    @Override
    public synchronized void clearAllOverlays() {
        for (Marker m : markers) m.markRemoved();
        for (Polyline p : polylines) p.markRemoved();
        markers.clear();
        polylines.clear();
    }

    @Override
    public void moveCamera(CameraUpdate update) {
        if (update == null) return;
        CameraPosition from = camera;
        int w = view.getWidth(), h = view.getHeight();
        if (w <= 0 || h <= 0) {
            DisplayMetrics dm = view.getResources().getDisplayMetrics();
            w = dm.widthPixels;
            h = dm.heightPixels;
        }
        CameraPosition to = update.apply(from, w, h);
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, to.zoom));
        camera = new CameraPosition(to.target, zoom, to.tilt, to.bearing);
        OnCameraChangeListener l = cameraChangeListener;
        if (l != null) {
            l.onCameraChange(from);
            l.onCameraChangeFinished(camera);
        }
    }

    @Override
    public void animateCamera(CameraUpdate update) {
        // Jumps at once through moveCamera, unlike the SDK, which moves the camera over time.
        moveCamera(update);
    }

    @Override
    public CameraPosition getCameraPosition() {
        return camera;
    }

    @Override
    public float getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    @Override
    public UiSettings getUiSettings() {
        return uiSettings;
    }

    @Override
    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    @Override
    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    /**
     * The listener is dropped, so map taps are never reported; the SDK keeps it and calls it on
     * each tap.
     */
    @Override
    public void setOnMapClickListener(OnMapClickListener listener) {
    }

    @Override
    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    @Override
    public void setOnTapMapViewInfoWindowHidden(boolean hidden) {
    }

    @Override
    public synchronized List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    @Override
    public synchronized List<Polyline> getPolylines() {
        return new ArrayList<>(polylines);
    }

    @Override
    public boolean performMarkerClick(Marker marker) {
        if (marker == null || marker.isRemoved()) return false;
        OnMarkerClickListener l = markerClickListener;
        return l != null && l.onMarkerClick(marker);
    }

    @Override
    public synchronized void removeMarker(Marker marker) {
        markers.remove(marker);
    }

    @Override
    public View infoWindowFor(Marker marker) {
        InfoWindowAdapter a = infoWindowAdapter;
        if (a == null) return null;
        View v = a.getInfoWindow(marker);
        return v != null ? v : a.getInfoContents(marker);
    }

    @Override
    public synchronized void removePolyline(Polyline polyline) {
        polylines.remove(polyline);
    }
}
