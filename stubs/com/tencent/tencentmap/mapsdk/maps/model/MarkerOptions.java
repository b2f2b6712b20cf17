// Stand-in for the Tencent map SDK's com.tencent.tencentmap.mapsdk.maps.model.MarkerOptions (a marker's settings;
// only those the stand-in Marker keeps are kept: position, snippet and the info-window switch).
package com.tencent.tencentmap.mapsdk.maps.model;

/**
 * anchor, title, draggable and icon ignore their argument and keep nothing, while the SDK keeps
 * them for the marker.
 */
public final class MarkerOptions {
    private LatLng position;
    private String snippet;
    private boolean viewInfoWindow;

    public MarkerOptions() {
    }

    public MarkerOptions(LatLng position) {
        this.position = position;
    }

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        return this;
    }

    public MarkerOptions title(String title) {
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    public MarkerOptions draggable(boolean draggable) {
        return this;
    }

    public MarkerOptions viewInfoWindow(boolean viewInfoWindow) {
        this.viewInfoWindow = viewInfoWindow;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        return this;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getSnippet() {
        return snippet;
    }

    public boolean isViewInfoWindow() {
        return viewInfoWindow;
    }
}
