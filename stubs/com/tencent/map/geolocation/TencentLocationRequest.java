// Stand-in for the Tencent location SDK's com.tencent.map.geolocation.TencentLocationRequest: keeps its settings.
package com.tencent.map.geolocation;

public final class TencentLocationRequest {
    public static final int REQUEST_LEVEL_GEO = 0;
    public static final int REQUEST_LEVEL_NAME = 1;
    public static final int REQUEST_LEVEL_ADMIN_AREA = 3;
    public static final int REQUEST_LEVEL_POI = 4;

    private int requestLevel = REQUEST_LEVEL_GEO;
    private boolean allowGPS = true;
    private boolean allowDirection;
    private long interval = 10000;

    private TencentLocationRequest() {
    }

    public static TencentLocationRequest create() {
        return new TencentLocationRequest();
    }

    public TencentLocationRequest setRequestLevel(int level) {
        this.requestLevel = level;
        return this;
    }

    public TencentLocationRequest setAllowGPS(boolean allow) {
        this.allowGPS = allow;
        return this;
    }

    public TencentLocationRequest setAllowDirection(boolean allow) {
        this.allowDirection = allow;
        return this;
    }

    public TencentLocationRequest setInterval(long interval) {
        this.interval = interval;
        return this;
    }

    public int getRequestLevel() {
        return requestLevel;
    }

    public boolean isAllowGPS() {
        return allowGPS;
    }

    public boolean isAllowDirection() {
        return allowDirection;
    }

    public long getInterval() {
        return interval;
    }
}
