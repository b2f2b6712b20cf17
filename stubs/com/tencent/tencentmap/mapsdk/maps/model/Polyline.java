// Stand-in for the Tencent map SDK's com.tencent.tencentmap.mapsdk.maps.model.Polyline: a line kept in its map's list.
package com.tencent.tencentmap.mapsdk.maps.model;

public final class Polyline {
    /** What a polyline asks of the map that holds it (the stand-in map implements it). */
    public interface Owner {
        void removePolyline(Polyline polyline);
    }

    private final Owner owner;
    private boolean removed;

    public Polyline(Owner owner) {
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
}
