// Stand-in for the Tencent location SDK's com.tencent.map.geolocation.TencentLocationRequest: keeps the GPS switch
// the stand-in manager reads; the other settings change nothing here (no reverse geocoding, no direction).
package com.tencent.map.geolocation;

public final class TencentLocationRequest {
    private boolean allowGPS = true;

    private TencentLocationRequest() {
    }

    public static TencentLocationRequest create() {
        return new TencentLocationRequest();
    }

    public TencentLocationRequest setRequestLevel(int level) {
        return this;
    }

    public TencentLocationRequest setAllowGPS(boolean allow) {
        this.allowGPS = allow;
        return this;
    }

    public TencentLocationRequest setAllowDirection(boolean allow) {
        return this;
    }

    public boolean isAllowGPS() {
        return allowGPS;
    }
}
