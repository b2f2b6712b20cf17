// Stand-in for the Tencent location SDK's com.tencent.map.geolocation.TencentLocationManager. A location is a
// device: this stand-in reports the newest last-known fix of Android's LocationManager (GPS only when the request
// allows it; under Robolectric a test sets it with ShadowLocationManager). Each requestLocationUpdates call answers
// its listener once, posted on the caller's looper (the main looper if it has none), unless removeUpdates ran first:
// ERROR_OK with the fix, or ERROR_UNKNOWN with latitude/longitude 0 and reason "permission denied" (neither
// ACCESS_FINE_LOCATION nor ACCESS_COARSE_LOCATION granted) or "no location" (no fix). No reverse geocoding: the
// address fields are empty strings and the POI list is empty. The fix is reported in the device's coordinates.
package com.tencent.map.geolocation;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

public final class TencentLocationManager {
    private static TencentLocationManager instance;

    private final Context context;
    private final Set<TencentLocationListener> active = Collections.newSetFromMap(new WeakHashMap<>());

    private TencentLocationManager(Context context) {
        this.context = context;
    }

    public static synchronized TencentLocationManager getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != app) {
            instance = new TencentLocationManager(app);
        }
        return instance;
    }

    /** Returns 0 (request accepted); the answer reaches the listener later. */
    public int requestLocationUpdates(final TencentLocationRequest request, final TencentLocationListener listener) {
        if (listener == null) return 0;
        synchronized (active) {
            active.add(listener);
        }
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        new Handler(looper).post(new Runnable() {
            @Override
            public void run() {
                synchronized (active) {
                    if (!active.remove(listener)) return;
                }
                deliver(request, listener);
            }
        });
        return 0;
    }

    public void removeUpdates(TencentLocationListener listener) {
        synchronized (active) {
            active.remove(listener);
        }
    }

    private void deliver(TencentLocationRequest request, TencentLocationListener listener) {
        if (!granted(Manifest.permission.ACCESS_FINE_LOCATION) && !granted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            listener.onLocationChanged(new Fix(null), TencentLocation.ERROR_UNKNOWN, "permission denied");
            return;
        }
        Location best = null;
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (lm != null) {
                for (String provider : lm.getAllProviders()) {
                    if (LocationManager.GPS_PROVIDER.equals(provider) && request != null && !request.isAllowGPS()) continue;
                    Location l = lm.getLastKnownLocation(provider);
                    if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
                }
            }
        } catch (SecurityException e) {
            listener.onLocationChanged(new Fix(null), TencentLocation.ERROR_UNKNOWN, "permission denied");
            return;
        }
        if (best == null) {
            listener.onLocationChanged(new Fix(null), TencentLocation.ERROR_UNKNOWN, "no location");
        } else {
            listener.onLocationChanged(new Fix(best), TencentLocation.ERROR_OK, "OK");
        }
    }

    private boolean granted(String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    private static final class Fix implements TencentLocation {
        private final Location l;

        Fix(Location l) {
            this.l = l;
        }

        public double getLatitude() {
            return l == null ? 0 : l.getLatitude();
        }

        public double getLongitude() {
            return l == null ? 0 : l.getLongitude();
        }

        public double getAltitude() {
            return l == null ? 0 : l.getAltitude();
        }

        public float getAccuracy() {
            return l == null ? 0 : l.getAccuracy();
        }

        public String getName() {
            return "";
        }

        public String getAddress() {
            return "";
        }

        public String getNation() {
            return "";
        }

        public String getProvince() {
            return "";
        }

        public String getCity() {
            return "";
        }

        public String getCityCode() {
            return "";
        }

        public String getDistrict() {
            return "";
        }

        public String getTown() {
            return "";
        }

        public String getVillage() {
            return "";
        }

        public String getStreet() {
            return "";
        }

        public String getStreetNo() {
            return "";
        }

        public List<TencentPoi> getPoiList() {
            return new ArrayList<>();
        }
    }
}
