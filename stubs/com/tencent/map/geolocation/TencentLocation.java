// Stand-in for the Tencent location SDK's com.tencent.map.geolocation.TencentLocation (one location fix).
package com.tencent.map.geolocation;

import java.util.List;

/**
 * Lacks getTime, getSpeed and getBearing, which the SDK interface has.
 */
public interface TencentLocation {
    int ERROR_OK = 0;
    int ERROR_UNKNOWN = 404;

    double getLatitude();

    double getLongitude();

    double getAltitude();

    float getAccuracy();

    String getName();

    String getAddress();

    String getNation();

    String getProvince();

    String getCity();

    String getCityCode();

    String getDistrict();

    String getTown();

    String getVillage();

    String getStreet();

    String getStreetNo();

    List<TencentPoi> getPoiList();
}
