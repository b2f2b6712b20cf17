// Stand-in for the Tencent map SDK's com.tencent.tencentmap.mapsdk.maps.model.BitmapDescriptorFactory.
package com.tencent.tencentmap.mapsdk.maps.model;

import android.graphics.Bitmap;
import android.view.View;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor defaultMarker() {
        return new BitmapDescriptor(null, 0, null, null, true);
    }

    public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
        return new BitmapDescriptor(bitmap, 0, null, null, false);
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(null, resourceId, null, null, false);
    }

    public static BitmapDescriptor fromAsset(String assetName) {
        return new BitmapDescriptor(null, 0, assetName, null, false);
    }

    public static BitmapDescriptor fromView(View view) {
        return new BitmapDescriptor(null, 0, null, view, false);
    }
}
