// Stand-in for the Tencent map SDK's com.tencent.tencentmap.mapsdk.maps.model.ScaleAnimation (marker scale animation;
// timed like any Animation, nothing is scaled).
package com.tencent.tencentmap.mapsdk.maps.model;

public class ScaleAnimation extends Animation {
    public ScaleAnimation(float fromX, float toX, float fromY, float toY) {
    }
}
