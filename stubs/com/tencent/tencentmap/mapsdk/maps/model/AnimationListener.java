// Stand-in for the Tencent map SDK's com.tencent.tencentmap.mapsdk.maps.model.AnimationListener (marker animations).
package com.tencent.tencentmap.mapsdk.maps.model;

public interface AnimationListener {
    void onAnimationStart();

    void onAnimationEnd();
}
