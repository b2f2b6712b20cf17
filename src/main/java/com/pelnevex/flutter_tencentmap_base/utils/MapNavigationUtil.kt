/*
 * Opens walking or driving routes in one of three installed map apps through their URI schemes,
 * builds web route URLs that callers open themselves, and reports which of those apps the device
 * has. Each app launcher first checks the installed package list through isPackageExist. If the
 * app is missing, it shows a long toast and returns. Otherwise it builds the query in a
 * StringBuffer and starts an ACTION_VIEW intent bound to that package with setPackage.
 * getMapAppList and getNameList scan the package list for the same three package names and add a
 * web-map entry when none match. getDistance stands apart and computes the great-circle distance
 * between two coordinates.
 */
package com.pelnevex.flutter_tencentmap_base.utils

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.text.TextUtils
import android.widget.Toast

object MapNavigationUtil {
    val PKG_AMAP = "com.autonavi.minimap"
    val PKG_BD = "com.baidu.BaiduMap"
    val PKG_TX = "com.tencent.map"

    val EARTH_RADIUS = 6371393.0 // 地球平均半径，单位：米

    fun routeByAMap(
        context: Context,
        sourceApplication: String,
        slat: Double,
        slon: Double,
        sname: String,
        dlat: Double,
        dlon: Double,
        dname: String,
        dev: String,
        t: String
    ) {
        if (!isInstallByRead(context, PKG_AMAP)) {
            Toast.makeText(context, "未安装高德地图", Toast.LENGTH_LONG).show()
            return
        }
        // Parameters go into the query in the order given, with each value appended unchanged.
        // Doubles use their default string form, so 30.5 becomes "30.5". dev and t are passed
        // through as strings, so the caller must already have them in the form the app expects.
        val uri = StringBuffer("amapuri://route/plan/?")
            .append("sourceApplication=").append(sourceApplication)
            .append("&slat=").append(slat)
            .append("&slon=").append(slon)
            .append("&sname=").append(sname)
            .append("&dlat=").append(dlat)
            .append("&dlon=").append(dlon)
            .append("&dname=").append(dname)
            .append("&dev=").append(dev)
            .append("&t=").append(t)

        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri.toString()))
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        // Binding the package keeps the system from offering any other app for the amapuri scheme.
        // If no activity in that package resolves the URI, startActivity throws
        // ActivityNotFoundException.
        intent.setPackage(PKG_AMAP)
        context.startActivity(intent)
    }


    // region选填，为空时不拼接
    fun routeByBaiduMap(
        context: Context,
        region: String,
        slat: Double,
        slon: Double,
        sname: String,
        dlat: Double,
        dlon: Double,
        dname: String,
        mode: String
    ) {
        if (!isInstallByRead(context, PKG_BD)) {
            Toast.makeText(context, "未安装百度地图", Toast.LENGTH_LONG).show()
            return
        }

        // The coordinate type is fixed in the URI, so the app reads slat/slon and dlat/dlon as
        // GCJ-02 coordinates, and callers should pass values in that system.
        val uri = StringBuffer("baidumap://map/direction?coord_type=gcj02")
        // TextUtils.isEmpty treats "" as absent, so with no region the query runs straight on,
        // e.g. coord_type=gcj02&origin=latlng:30.5,114.3|name:Home.
        if (!TextUtils.isEmpty(region)) {
            uri.append("&region=").append(region)
        }
        uri.append("&origin=latlng:").append(slat).append(",").append(slon)
            .append("|name:").append(sname)
            .append("&destination=latlng:").append(dlat).append(",").append(dlon)
            .append("|name:").append(dname)
            .append("&mode=").append(mode)
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri.toString()))
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        intent.setPackage(PKG_BD)
        intent.data = Uri.parse(uri.toString())
        context.startActivity(intent)
    }

    fun routeByBaiduWebMap(
        context: Context,
        appName: String,
        region: String,
        slat: Double,
        slon: Double,
        sname: String,
        dlat: Double,
        dlon: Double,
        dname: String,
        mode: String
    ) :String{

        // Nothing is launched and no install check is made; the finished URL is returned to the
        // caller. Here region goes after src, at the end of the query, and is again dropped when
        // empty.
        val uri = StringBuffer("http://api.map.baidu.com/direction?")
            .append("origin=latlng:").append(slat).append(",").append(slon)
            .append("|name:").append(sname)
            .append("&destination=latlng:").append(dlat).append(",").append(dlon)
            .append("|name:").append(dname)
            .append("&mode=").append(mode)
            .append("&output=html")
            .append("&src=").append(appName)

        if (!TextUtils.isEmpty(region)) {
            uri.append("&region=").append(region)
        }

        return uri.toString()


    }

    fun routeByQQWebMap(
        context: Context,
        appname: String,
        slat: Double,
        slon: Double,
        from: String,
        dlat: Double,
        dlon: Double,
        to: String,
        type: String
    ): String {
        // Returns a web route URL without checking for an app or starting an intent. coord_type is
        // always the fixed value 2, and appname is sent as referer.
        val uri = StringBuffer("https://apis.map.qq.com/uri/v1/routeplan?")
            .append("from=").append(from)
            .append("&fromcoord=").append(slat).append(",").append(slon)
            .append("&to=").append(to)
            .append("&tocoord=").append(dlat).append(",").append(dlon)
            .append("&type=").append(type)
            .append("&coord_type=").append("2")
            .append("&referer=").append(appname)

        return uri.toString()
    }

    private fun isInstallByRead(context: Context, packageName: String): Boolean {
        return isPackageExist(context, packageName)
    }


    /**
     * Checks by scanning every installed package rather than looking up one name, so the cost
     * grows with the number of installed apps. An empty name returns false before the
     * PackageManager is touched.
     */
    private fun isPackageExist(context: Context, packageName: String): Boolean {
        if (TextUtils.isEmpty(packageName))
            return false
        val pm = context.packageManager
        val pis = pm.getInstalledPackages(0)
        for (pi in pis) {
            if (packageName == pi.packageName)
                return true
        }

        return false
    }

    /**
     * Each matching package yields a map with the keys drawable (its icon), name (its label) and
     * package. Entries follow the order of getInstalledPackages, not the order of the constants.
     * If none of the three apps is installed, the list holds exactly one entry, named for the web
     * map, with null drawable and package. So the result is never empty, and a null package marks
     * the fallback entry.
     */
    fun getMapAppList(context: Context): MutableList<Map<String, Any?>> {
        val packageManager: PackageManager = context.packageManager
        var hasMapApp = false
        val packList = packageManager.getInstalledPackages(0)
        val packageList = ArrayList<Map<String, Any?>>()
        for (i in packList.indices) {
            val packInfo: PackageInfo = packList[i]
            if (packInfo.packageName == MapNavigationUtil.PKG_AMAP || packInfo.packageName == MapNavigationUtil.PKG_BD || packInfo.packageName == MapNavigationUtil.PKG_TX) {
                val map = HashMap<String, Any?>()
                val drawable = packInfo.applicationInfo.loadIcon(packageManager)
                val appName = packInfo.applicationInfo.loadLabel(packageManager)
                    .toString()
                map["drawable"] = drawable
                map["name"] = appName
                map["package"] = packInfo.packageName
                packageList.add(map)
                hasMapApp = true
                continue
            }
        }
        if (!hasMapApp) {
            val map = HashMap<String, Any?>()
            map["drawable"] = null
            map["name"] = "腾讯网页版地图"
            map["package"] = null
            packageList.add(map)
        }
        return packageList
    }

    /**
     * Applies the same three-package filter and the same web-map fallback as getMapAppList but
     * keeps only the labels, so it also never returns an empty list.
     */
    fun getNameList(context: Context): List<String> {
        val packageManager: PackageManager = context.packageManager
        var hasMapApp = false
        val packList = packageManager.getInstalledPackages(0)
        val appList = ArrayList<String>()
        for (i in packList.indices) {
            val packInfo: PackageInfo = packList[i]
            if (packInfo.packageName == PKG_AMAP || packInfo.packageName == PKG_BD || packInfo.packageName == PKG_TX) {
                hasMapApp = true
                val appName = packInfo.applicationInfo.loadLabel(packageManager)
                    .toString()
                appList.add(appName)
            }
        }
        if (!hasMapApp) {
            appList.add("腾讯网页版地图")
        }
        return appList
    }


    /**
     * 腾讯地图页面跳转
     */
    fun routeByTencentMap(
        context: Context,
        fromLatitude: Double,
        fromLongitude: Double,
        fromName: String,
        toLatitude: Double,
        toLongitude: Double,
        shopName: String
    ) {
        if (!isInstallByRead(context, PKG_TX)) {
            Toast.makeText(context, "未安装腾讯地图", Toast.LENGTH_LONG).show()
            return
        }
        val uri = StringBuffer("qqmap://map/routeplan?")
        // The travel mode is fixed to walk here, whereas the AMap and Baidu launchers take it from
        // the caller.
        val type = "walk"

        uri.append("type=").append(type)
            .append("&from=").append(fromName)
            .append("&fromcoord=").append(fromLatitude).append(",").append(fromLongitude)
            .append("&to=").append(shopName)
            .append("&tocoord=").append(toLatitude).append(",").append(toLongitude)

        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri.toString()))
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        intent.setPackage(PKG_TX)
        intent.data = Uri.parse(uri.toString())
        context.startActivity(intent)
    }

    /**
     * 计算两点之间的大地主线距离，单位：米
     *
     * @param lat1 第一个点的纬度，单位：度
     * @param lng1 第一个点的经度，单位：度
     * @param lat2 第二个点的纬度，单位：度
     * @param lng2 第二个点的经度，单位：度
     * @return 两点之间的大地主线距离，单位：米
     */
    fun getDistance(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val radLng1 = Math.toRadians(lng1)
        val radLat1 = Math.toRadians(lat1)
        val radLng2 = Math.toRadians(lng2)
        val radLat2 = Math.toRadians(lat2)

        // Spherical law of cosines: the central angle is acos(cosφ1·cosφ2·cosΔλ + sinφ1·sinφ2).
        // Example: (0,0) to (0,1) gives acos(cos 1°) ≈ 0.0174533 rad, and multiplying by 6371393
        // gives about 111,202 m.
        val cosValue = Math.cos(radLat1) * Math.cos(radLat2) * Math.cos(radLng1 - radLng2)
        val sinValue = Math.sin(radLat1) * Math.sin(radLat2)
        // Identical points give acos(1) = 0, so the distance is 0. The longitude difference enters
        // only through its cosine, so swapping the two points gives the same result.
        val acosed = Math.acos(cosValue + sinValue)

        return EARTH_RADIUS * acosed
    }
}
