// Stand-in for the Tencent map SDK's com.tencent.tencentmap.mapsdk.maps.model.PolylineOptions (a line's settings).
package com.tencent.tencentmap.mapsdk.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {
    private final List<LatLng> points = new ArrayList<>();
    private int color = 0xff000000;
    private boolean arrow;
    private int arrowSpacing;
    private BitmapDescriptor arrowTexture;
    private float width = 10f;

    public PolylineOptions add(LatLng point) {
        points.add(point);
        return this;
    }

    public PolylineOptions addAll(Iterable<LatLng> list) {
        if (list != null) for (LatLng p : list) points.add(p);
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public PolylineOptions arrow(boolean arrow) {
        this.arrow = arrow;
        return this;
    }

    public PolylineOptions arrowSpacing(int spacing) {
        this.arrowSpacing = spacing;
        return this;
    }

    public PolylineOptions arrowTexture(BitmapDescriptor texture) {
        this.arrowTexture = texture;
        return this;
    }

    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public int getColor() {
        return color;
    }

    public boolean isArrow() {
        return arrow;
    }

    public int getArrowSpacing() {
        return arrowSpacing;
    }

    public BitmapDescriptor getArrowTexture() {
        return arrowTexture;
    }

    public float getWidth() {
        return width;
    }
}
