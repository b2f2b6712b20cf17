// Stand-in for the Tencent map SDK's com.tencent.tencentmap.mapsdk.maps.model.Polyline: a line kept in its map's list.
package com.tencent.tencentmap.mapsdk.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    /** What a polyline asks of the map that holds it (the stand-in map implements it). */
    public interface Owner {
        void removePolyline(Polyline polyline);
    }

    private final PolylineOptions options;
    private final Owner owner;
    private boolean removed;

    public Polyline(PolylineOptions options, Owner owner) {
        this.options = options;
        this.owner = owner;
    }

    public void remove() {
        if (removed) return;
        removed = true;
        if (owner != null) owner.removePolyline(this);
    }

    /** Called by the stand-in map when it clears its overlays. */
    public void markRemoved() {
        removed = true;
    }

    public boolean isRemoved() {
        return removed;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(options.getPoints());
    }

    public int getColor() {
        return options.getColor();
    }

    public float getWidth() {
        return options.getWidth();
    }

    public PolylineOptions getOptions() {
        return options;
    }
}
