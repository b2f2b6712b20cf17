// Stand-in for the Tencent map SDK's com.tencent.tencentmap.mapsdk.maps.MapView: a real android View (a FrameLayout)
// that holds a stand-in TencentMap keeping markers, camera and listeners; no tiles are drawn.
package com.tencent.tencentmap.mapsdk.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final StandInTencentMap map;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        map = new StandInTencentMap(this);
    }

    public TencentMap getMap() {
        return map;
    }

    public void onStart() {
    }

    public void onRestart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }
}
