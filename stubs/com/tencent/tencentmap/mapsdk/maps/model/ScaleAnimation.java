// Stand-in for the Tencent map SDK's com.tencent.tencentmap.mapsdk.maps.model.ScaleAnimation (marker scale animation).
package com.tencent.tencentmap.mapsdk.maps.model;

public class ScaleAnimation extends Animation {
    public final float fromX, toX, fromY, toY;

    public ScaleAnimation(float fromX, float toX, float fromY, float toY) {
        this.fromX = fromX;
        this.toX = toX;
        this.fromY = fromY;
        this.toY = toY;
    }
}
