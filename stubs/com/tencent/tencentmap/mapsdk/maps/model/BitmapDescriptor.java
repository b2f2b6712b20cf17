// Stand-in for the Tencent map SDK's com.tencent.tencentmap.mapsdk.maps.model.BitmapDescriptor: an icon handle;
// nothing is drawn, so it keeps nothing of what it was made from.
package com.tencent.tencentmap.mapsdk.maps.model;

public final class BitmapDescriptor {
    BitmapDescriptor() {
    }
}
