// Stand-in for the Tencent map SDK's com.tencent.tencentmap.mapsdk.maps.model.Marker: a marker kept in its map's list
// with its position, icon, texts, tag and info-window state; nothing is drawn.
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

    private static int nextId = 0;

    private final String id;
    private final Owner owner;
    private LatLng position;
    private BitmapDescriptor icon;
    private String title;
    private String snippet;
    private Object tag;
    private final float anchorU, anchorV;
    private final boolean draggable;
    private boolean infoWindowEnable;
    private boolean infoWindowShown;
    private View infoWindowView;
    private boolean removed;
    private Animation animation;
    private float scaleX = 1f, scaleY = 1f;

    public Marker(MarkerOptions options, Owner owner) {
        synchronized (Marker.class) {
            this.id = "marker_" + (nextId++);
        }
        this.owner = owner;
        this.position = options.getPosition();
        this.icon = options.getIcon() != null ? options.getIcon() : BitmapDescriptorFactory.defaultMarker();
        this.title = options.getTitle();
        this.snippet = options.getSnippet();
        this.anchorU = options.getAnchorU();
        this.anchorV = options.getAnchorV();
        this.draggable = options.isDraggable();
        this.infoWindowEnable = options.isViewInfoWindow();
    }

    public String getId() {
        return id;
    }

    public void remove() {
        if (removed) return;
        removed = true;
        infoWindowShown = false;
        if (owner != null) owner.removeMarker(this);
    }

    /** Stand-in: true once remove() ran or the map cleared its overlays. */
    public boolean isRemoved() {
        return removed;
    }

    /** Called by the stand-in map when it clears its overlays. */
    public void markRemoved() {
        removed = true;
        infoWindowShown = false;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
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

    public float getAnchorU() {
        return anchorU;
    }

    public float getAnchorV() {
        return anchorV;
    }

    public boolean isDraggable() {
        return draggable;
    }

    public void setInfoWindowEnable(boolean enable) {
        this.infoWindowEnable = enable;
        if (!enable) hideInfoWindow();
    }

    public boolean isInfoWindowEnable() {
        return infoWindowEnable;
    }

    /** Builds the info window through the map's InfoWindowAdapter (getInfoWindow, else getInfoContents) and keeps it. */
    public void showInfoWindow() {
        if (removed || !infoWindowEnable) return;
        infoWindowView = owner != null ? owner.infoWindowFor(this) : null;
        infoWindowShown = true;
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    /** Stand-in: the view the InfoWindowAdapter gave at the last showInfoWindow(). */
    public View getInfoWindowView() {
        return infoWindowView;
    }

    public void setAnimation(Animation animation) {
        this.animation = animation;
    }

    /** Reports start at once and end after the duration on the main looper; a scale animation leaves its end scale. */
    public boolean startAnimation() {
        final Animation a = animation;
        if (a == null) return false;
        final AnimationListener l = a.getAnimationListener();
        if (l != null) l.onAnimationStart();
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (a instanceof ScaleAnimation) {
                    scaleX = ((ScaleAnimation) a).toX;
                    scaleY = ((ScaleAnimation) a).toY;
                }
                if (l != null) l.onAnimationEnd();
            }
        }, a.getDuration());
        return true;
    }

    /** Stand-in: the scale left by the last finished ScaleAnimation (1 at first). */
    public float getScaleX() {
        return scaleX;
    }

    public float getScaleY() {
        return scaleY;
    }

    @Override
    public String toString() {
        return "Marker(" + id + ", " + position + ")";
    }
}
