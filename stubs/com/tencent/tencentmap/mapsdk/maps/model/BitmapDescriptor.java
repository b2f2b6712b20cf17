// Stand-in for the Tencent map SDK's com.tencent.tencentmap.mapsdk.maps.model.BitmapDescriptor: an icon handle that
// keeps what it was made from (bitmap, resource id, asset name or view); nothing is drawn.
package com.tencent.tencentmap.mapsdk.maps.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import java.io.InputStream;

public final class BitmapDescriptor {
    private final Bitmap bitmap;
    private final int resourceId;
    private final String assetName;
    private final View view;
    private final boolean defaultMarker;

    BitmapDescriptor(Bitmap bitmap, int resourceId, String assetName, View view, boolean defaultMarker) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
        this.assetName = assetName;
        this.view = view;
        this.defaultMarker = defaultMarker;
    }

    /** The bitmap of a fromBitmap icon, or the resource / asset decoded with the given context; null otherwise. */
    public Bitmap getBitmap(Context context) {
        if (bitmap != null) return bitmap;
        try {
            if (resourceId != 0 && context != null) return BitmapFactory.decodeResource(context.getResources(), resourceId);
            if (assetName != null && context != null) {
                try (InputStream in = context.getAssets().open(assetName)) {
                    return BitmapFactory.decodeStream(in);
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getResourceId() {
        return resourceId;
    }

    public String getAssetName() {
        return assetName;
    }

    public View getView() {
        return view;
    }

    public boolean isDefaultMarker() {
        return defaultMarker;
    }
}
