// Stand-in for the Tencent map SDK's com.tencent.tencentmap.mapsdk.maps.model.Animation: a marker animation that is
// timed (start at once, end after its duration on the main looper) but draws nothing.
package com.tencent.tencentmap.mapsdk.maps.model;

import android.view.animation.Interpolator;

public abstract class Animation {
    private long duration;
    private Interpolator interpolator;
    private AnimationListener animationListener;

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    /** Read by nothing; the app sets the interpolator as a Kotlin property, which needs this getter. */
    public Interpolator getInterpolator() {
        return interpolator;
    }

    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    public AnimationListener getAnimationListener() {
        return animationListener;
    }

    public void setAnimationListener(AnimationListener listener) {
        this.animationListener = listener;
    }
}
