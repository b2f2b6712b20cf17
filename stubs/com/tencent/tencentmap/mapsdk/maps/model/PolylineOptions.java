// Stand-in for the Tencent map SDK's com.tencent.tencentmap.mapsdk.maps.model.PolylineOptions (a line's settings;
// nothing is drawn, so none is kept).
package com.tencent.tencentmap.mapsdk.maps.model;

public final class PolylineOptions {
    public PolylineOptions addAll(Iterable<LatLng> list) {
        return this;
    }

    public PolylineOptions color(int color) {
        return this;
    }

    public PolylineOptions arrow(boolean arrow) {
        return this;
    }

    public PolylineOptions arrowSpacing(int spacing) {
        return this;
    }

    public PolylineOptions arrowTexture(BitmapDescriptor texture) {
        return this;
    }

    public PolylineOptions width(float width) {
        return this;
    }
}
