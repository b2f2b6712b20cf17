// Stand-in for the Tencent map SDK's com.tencent.tencentmap.mapsdk.maps.CameraUpdateFactory. Bounds are fitted on
// the Web Mercator scale (256 px world at zoom 0) within the map view's size less the padding.
package com.tencent.tencentmap.mapsdk.maps;

import com.tencent.tencentmap.mapsdk.maps.model.CameraPosition;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.tencent.tencentmap.mapsdk.maps.model.LatLngBounds;

/**
 * Has only four of the SDK factory's methods; the SDK's factory also offers zoomIn, zoomOut and
 * newCameraPosition.
 */
public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(final LatLng latLng) {
        return new CameraUpdate((c, w, h) -> new CameraPosition(latLng, c.zoom, c.tilt, c.bearing));
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate((c, w, h) -> new CameraPosition(latLng, zoom, c.tilt, c.bearing));
    }

    public static CameraUpdate zoomTo(final float zoom) {
        return new CameraUpdate((c, w, h) -> new CameraPosition(c.target, zoom, c.tilt, c.bearing));
    }

    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate((c, w, h) -> {
            LatLng center = new LatLng((bounds.southwest.latitude + bounds.northeast.latitude) / 2,
                    (bounds.southwest.longitude + bounds.northeast.longitude) / 2);
            double availW = Math.max(w - 2.0 * padding, 1);
            double availH = Math.max(h - 2.0 * padding, 1);
            double lngFrac = (bounds.northeast.longitude - bounds.southwest.longitude) / 360.0;
            double latFrac = (mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude)) / (2 * Math.PI);
            double zoomW = lngFrac <= 0 ? Double.MAX_VALUE : log2(availW / (256 * lngFrac));
            double zoomH = latFrac <= 0 ? Double.MAX_VALUE : log2(availH / (256 * latFrac));
            double zoom = Math.min(zoomW, zoomH);
            if (zoom == Double.MAX_VALUE) zoom = c.zoom;
            return new CameraPosition(center, (float) zoom, c.tilt, c.bearing);
        });
    }

    private static double mercatorY(double latitude) {
        double rad = Math.toRadians(Math.max(-85.0, Math.min(85.0, latitude)));
        return Math.log(Math.tan(Math.PI / 4 + rad / 2));
    }

    private static double log2(double v) {
        return Math.log(v) / Math.log(2);
    }
}
