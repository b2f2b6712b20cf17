// Stand-in for the Tencent map SDK's com.tencent.tencentmap.mapsdk.maps.model.MarkerOptions (a marker's settings).
package com.tencent.tencentmap.mapsdk.maps.model;

public final class MarkerOptions {
    private LatLng position;
    private float anchorU = 0.5f, anchorV = 1f;
    private String title;
    private String snippet;
    private boolean draggable;
    private boolean viewInfoWindow;
    private BitmapDescriptor icon;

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
        this.anchorU = u;
        this.anchorV = v;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    public MarkerOptions draggable(boolean draggable) {
        this.draggable = draggable;
        return this;
    }

    public MarkerOptions viewInfoWindow(boolean viewInfoWindow) {
        this.viewInfoWindow = viewInfoWindow;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }

    public float getAnchorU() {
        return anchorU;
    }

    public float getAnchorV() {
        return anchorV;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public boolean isDraggable() {
        return draggable;
    }

    public boolean isViewInfoWindow() {
        return viewInfoWindow;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }
}
