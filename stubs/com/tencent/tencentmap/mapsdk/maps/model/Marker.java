// Stand-in for the Tencent map SDK's com.tencent.tencentmap.mapsdk.maps.model.Marker: a marker kept in its map's list
// with its position, snippet and tag; nothing is drawn, so its icon is taken and not kept.
package com.tencent.tencentmap.mapsdk.maps.model;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

public final class Marker {
    /** What a marker asks of the map that holds it (the stand-in map implements it). */
    public interface Owner {
        void removeMarker(Marker marker);

        View infoWindowFor(Marker marker);
    }

    private final Owner owner;
    private LatLng position;
    private String snippet;
    private Object tag;
    private boolean infoWindowEnable;
    private boolean removed;
    private Animation animation;

    public Marker(MarkerOptions options, Owner owner) {
        this.owner = owner;
        this.position = options.getPosition();
        this.snippet = options.getSnippet();
        this.infoWindowEnable = options.isViewInfoWindow();
    }

    public void remove() {
        if (removed) return;
        removed = true;
        if (owner != null) owner.removeMarker(this);
    }

    /** Stand-in: true once remove() ran or the map cleared its overlays. */
    public boolean isRemoved() {
        return removed;
    }

    /** Called by the stand-in map when it clears its overlays. */
    public void markRemoved() {
        removed = true;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public void setIcon(BitmapDescriptor icon) {
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void setInfoWindowEnable(boolean enable) {
        this.infoWindowEnable = enable;
    }

    /** Builds the info window through the map's InfoWindowAdapter (getInfoWindow, else getInfoContents); draws nothing. */
    public void showInfoWindow() {
        if (!removed && infoWindowEnable && owner != null) owner.infoWindowFor(this);
    }

    public void hideInfoWindow() {
    }

    public void setAnimation(Animation animation) {
        this.animation = animation;
    }

    /** Reports start at once and end after the duration on the main looper. */
    public boolean startAnimation() {
        final Animation a = animation;
        if (a == null) return false;
        final AnimationListener l = a.getAnimationListener();
        if (l != null) l.onAnimationStart();
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (l != null) l.onAnimationEnd();
            }
        }, a.getDuration());
        return true;
    }

    @Override
    public String toString() {
        return "Marker(" + position + ")";
    }
}
