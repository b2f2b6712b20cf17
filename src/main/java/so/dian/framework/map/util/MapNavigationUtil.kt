/*
 * Builds deep-link URIs for the AMap, Baidu and Tencent map apps. It either launches them with an
 * ACTION_VIEW intent or, for the web variants, returns the URL string for the caller to open. Most
 * app launchers first check installation through isInstallByRead and show a long toast instead of
 * launching when the target package is absent; naviByAMap launches directly. The three
 * package-name fields are shared by the launchers, which pin each intent to one package, and by
 * the two listing methods, which filter installed packages against them. Parameter values are
 * concatenated into the query string as given.
 */
package so.dian.framework.map.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import android.widget.Toast

import so.dian.common.utils.AppUtils

/**
 * 地图导航
 *
 * 如需验证应用坐标系可使用Map APP开发者功能
 */
object MapNavigationUtil {

    /**
     * Readable from outside but assignable only inside this object. Every launcher and both list
     * methods compare against these three values, so changing one redirects all of them.
     */
    var PKG_AMAP = "com.autonavi.minimap" //高德地图
        private set
    var PKG_BD = "com.baidu.BaiduMap" //百度地图
        private set
    var PKG_TX = "com.tencent.map" //腾讯地图
        private set

    /**
     * 调用高德地图路径规划(驾车、公交、步行、骑行)
     *
     * @param sourceApplication 必填	第三方调用应用名称。
     * @param slat              选填	起点纬度
     * @param slon              选填	起点经度注：当slat、slon同时存在时有效
     * @param sname             选填	起点名称返回结果展示使用
     * @param dlat              必填(除dev=1的情况下) 终点纬度
     * @param dlon              必填(除dev=1的情况下) 终点经度注：dlat、dlon同时存在时有效
     * @param dname             选填	终点名称
     * @param dev               必填 	0表示上述参数为GPS坐标系；1表示上述参数为火星坐标系；
     * @param t                 必填 	路径规划方式(驾车--> 0、公交--> 1、步行--> 2，骑行 -->3，4，火车，5，长途客车)
     */
    fun routeByAMap(context: Context, sourceApplication: String, slat: Double, slon: Double, sname: String, dlat: Double, dlon: Double, dname: String, dev: String, t: String) {
        // The check runs first, so a missing app yields a toast and an early return rather than a
        // startActivity call with no matching handler.
        if (!isInstallByRead(context, PKG_AMAP)) {
            Toast.makeText(context, "未安装高德地图", Toast.LENGTH_LONG).show()
            return
        }

        // Doubles are appended in their string form: slat=39.9 and dlon=116.4 give
        // "...&slat=39.9...&dlon=116.4...". String parameters are inserted as given.
        val locationBuffer = StringBuffer("androidamap://route?")
        locationBuffer.append("sourceApplication=").append(sourceApplication)
                .append("&slat=").append(slat)
                .append("&slon=").append(slon)
                .append("&sname=").append(sname)
                .append("&dlat=").append(dlat)
                .append("&dlon=").append(dlon)
                .append("&dname=").append(dname)
                .append("&dev=").append(dev)
                .append("&t=").append(t)

        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(locationBuffer.toString()))
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        // Pinning the package makes AMap the only handler for the androidamap scheme, so no
        // chooser appears and no other app receives the intent.
        intent.setPackage(PKG_AMAP)
        context.startActivity(intent)
    }

    /**
     * 调用高德地图导航
     *
     * @param sourceApplication 必填		第三方调用应用名称(用于标识来源)
     * @param poiname           选填		终点名称，POI名称，用于展示
     * @param lat               必填		终点纬度
     * @param lon               必填		终点经度  注：第三方应用调用poi搜索接口获取的经纬度坐标均为火星坐标，可直接使用，无需转换。
     * @param dev               必填		取值：0（对参数中的lat、lon进行坐标转换），1（对参数中的lat、lon不进行转换）
     * @param style             必填		导航方式(0：速度快；1：费用少；2：路程短；3：不走高速；4：躲避拥堵；5：不走高速且避免收费；6：不走高速且躲避拥堵；
     * 7：躲避收费和拥堵；8：不走高速躲避收费和拥堵)
     */
    fun naviByAMap(context: Context, sourceApplication: String, poiname: String, lat: Double, lon: Double, dev: String, style: String) {
        // Precondition: AMap must be installed. No install check runs here, and startActivity
        // throws ActivityNotFoundException when nothing resolves the intent.
        val locBuffer = StringBuffer("androidamap://navi?")
        locBuffer.append("sourceApplication=").append(sourceApplication)
        // An empty or null poiname drops the poiname key entirely; lat, lon, dev and style are
        // always appended.
        if (!TextUtils.isEmpty(poiname)) {
            locBuffer.append("&poiname=").append(poiname)
        }
        locBuffer.append("&lat=").append(lat)
                .append("&lon=").append(lon)
                .append("&dev=").append(dev)
                .append("&style=").append(style)
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(locBuffer.toString()))
        intent.setPackage(PKG_AMAP)
        context.startActivity(intent)
    }

    /**
     * 百度地图路线规划（驾车、公交、步行）
     *
     * @param region     必填	检索城市名称 (服务器对城市名称模糊查询，不需要传入精确省市区名称) 默认“全国”
     * @param slat       选填	起点纬度,origin为name时，可不传；否则，需要与slon同时传入
     * @param slon       选填	起点经度,origin为name时，可不传；否则，需要与slat同时传入
     * @param sname      必填	起点名称，当origin为name时，为必传项；否则，为选传项都需要传入
     * @param dlat       必填	终点纬度,destination为name时，可不传；否则，需要与dlon同时传入
     * @param dlon       必填	终点经度，destination为name时，可不传；否则，需要与dlat同时传入
     * @param dname      必填	终点，当destination为name时，为必传项；否则，为选传项都需要传入
     * @param mode       选填	公交路线规划方式transit(公交)、driving(驾车)、walking(步骑行)默认为transit
     */
    fun routeByBaiduMap(context: Context, region: String, slat: Double, slon: Double, sname: String, dlat: Double, dlon: Double, dname: String, mode: String) {
        if (!isInstallByRead(context, PKG_BD)) {
            Toast.makeText(context, "未安装百度地图", Toast.LENGTH_LONG).show()
            return
        }

        val locationBuffer = StringBuffer("baidumap://map/direction?")
        // When region is empty the query begins with "?&origin=", because the origin segment
        // always carries its own leading ampersand.
        if (!TextUtils.isEmpty(region)) {
            locationBuffer.append("region=").append(region)
        }
        // Each endpoint is written as latlng:lat,lon|name:label. For example, slat=30.1,
        // slon=120.2 and sname="A" yield "&origin=latlng:30.1,120.2|name:A".
        locationBuffer.append("&origin=latlng:").append(slat)
        locationBuffer.append(",").append(slon)
        locationBuffer.append("|name:").append(sname)
        locationBuffer.append("&destination=latlng:").append(dlat)
        locationBuffer.append(",").append(dlon)
        locationBuffer.append("|name:").append(dname)

        locationBuffer.append("&mode=").append(mode)
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(locationBuffer.toString()))
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        intent.setPackage(PKG_BD)
        intent.data = Uri.parse(locationBuffer.toString())
        context.startActivity(intent)
    }

    /**
     * 生成百度网页版地图的路线规划地址
     */
    fun routeByBaiduWebMap(context: Context, appName: String, region: String, slat: Double, slon: Double, sname: String, dlat: Double, dlon: Double, dname: String, mode: String): String {
        // This only builds a string: context is not read and nothing is launched, so the caller
        // must load the result itself. Region comes last here and only when non-empty, and
        // output=html plus src are always added.
        val locationBuffer = StringBuffer("http://api.map.baidu.com/direction?")
        locationBuffer.append("origin=latlng:").append(slat)
        locationBuffer.append(",").append(slon)
        locationBuffer.append("|name:").append(sname)
        locationBuffer.append("&destination=latlng:").append(dlat)
        locationBuffer.append(",").append(dlon)
        locationBuffer.append("|name:").append(dname)
        locationBuffer.append("&mode=").append(mode)
        locationBuffer.append("&output=html")
        locationBuffer.append("&src=").append(appName)
        if (!TextUtils.isEmpty(region)) {
            locationBuffer.append("&region=").append(region)
        }

        return locationBuffer.toString()
    }

    /**
     * 腾讯地图路线规划（驾车、公交、步行、骑行）
     *
     * @param appname  appname
     * @param slat     起点纬度
     * @param slon     起点经度注：当slat、slon同时存在时有效
     * @param from     定位出发点的地址，默认值“我的位置”
     * @param dlat     终点纬度
     * @param dlon     终点经度注：dlat、dlon同时存在时有效
     * @param to       终点名称
     * @param type     开发者可以指定路线规划方式（"drive"，"bus"，"walk"，"bike"），有缺省值
     */
    fun routeByQQWebMap(context: Context, appname: String, slat: Double, slon: Double, from: String, dlat: Double, dlon: Double, to: String, type: String): String {
        // Like the Baidu web variant, this only returns the URL and never reads context. Each
        // coordinate pair is joined as lat,lon, for example 31.2 and 121.5 give
        // fromcoord=31.2,121.5. coord_type and referer are appended on every call.
        val locationBuffer = StringBuffer("http://apis.map.qq.com/uri/v1/routeplan?")
        locationBuffer.append("from=").append(from)
        locationBuffer.append("&fromcoord=").append(slat).append(",").append(slon)
        locationBuffer.append("&to=").append(to)
        locationBuffer.append("&tocoord=").append(dlat).append(",").append(dlon)
        locationBuffer.append("&type=").append(type)
        locationBuffer.append("&coord_type=").append("1")
        locationBuffer.append("&referer=").append(appname)
        return locationBuffer.toString()
    }

    /**
     * Shared install gate for the launchers; the answer comes entirely from
     * AppUtils.isPackageExist.
     */
    private fun isInstallByRead(context: Context, packageName: String): Boolean {
        return AppUtils.isPackageExist(context, packageName)
    }

    /**
     * 获取系统中安装了的地图应用
     *
     * @param  context
     * @return [
     * {"name", 应用程序的名字
     * "package", 应用程序的包名
     * "drawable", 图标
     * }, {...}, ...
     * ]
     */
    fun getMapAppList(context: Context): List<Map<String, Any?>> {
        val packageManager = context.packageManager
        // Flags 0 request only basic PackageInfo. The loop keeps installed packages matching any
        // of the three map package names, in the order the package manager returns them.
        val packageInfoList = packageManager.getInstalledPackages(0)
        val nameList = ArrayList<Map<String, Any?>>()
        var found = false
        for (value in packageInfoList) {
            if (PKG_BD == value.packageName || PKG_AMAP == value.packageName || PKG_TX == value.packageName) {
                val appInfo = HashMap<String, Any?>()
                // Icon and label are loaded for each match from applicationInfo, so "name" holds
                // the app's display label, not its package name.
                val icon = value.applicationInfo.loadIcon(packageManager)
                val appName = value.applicationInfo.loadLabel(packageManager).toString()
                appInfo["drawable"] = icon
                appInfo["name"] = appName
                appInfo["package"] = value.packageName
                nameList.add(appInfo)
                found = true
            }
        }
        // The result is never empty. When none of the three apps is installed, a single
        // placeholder for the Tencent web map is added with null drawable and null package, and
        // that null package is what marks it apart from real apps.
        if (!found) {
            val appInfo = HashMap<String, Any?>()
            appInfo["drawable"] = null
            appInfo["name"] = "腾讯网页版地图"
            appInfo["package"] = null
            nameList.add(appInfo)
        }
        return nameList
    }

    /**
     * 获取系统中安装了的地图应用名称
     *
     * @param  context
     * @return [应用名, 应用名, ...]
     */
    fun getNameList(context: Context): List<String> {
        // Uses the same filter and fallback as getMapAppList but returns labels only. Its indices
        // therefore line up with getMapAppList's entries as long as the installed-package list is
        // unchanged between the two calls.
        val packageManager = context.packageManager
        val packageInfoList = packageManager.getInstalledPackages(0)
        val nameList = ArrayList<String>()
        var found = false
        for (value in packageInfoList) {
            if (PKG_BD == value.packageName || PKG_AMAP == value.packageName || PKG_TX == value.packageName) {
                nameList.add(value.applicationInfo.loadLabel(packageManager).toString())
                found = true
            }
        }
        if (!found) {
            nameList.add("腾讯网页版地图")
        }
        return nameList
    }

    //腾讯地图的路线规划地址
    fun routeByTencentMap(context: Context, toLatitude: Double, toLongitude: Double, shopName: String) {
        // Same install gate as the other launchers; the else branch runs only when the Tencent map
        // package exists.
        if (!isInstallByRead(context, MapNavigationUtil.PKG_TX)) {
            Toast.makeText(context, "未安装腾讯地图", Toast.LENGTH_LONG).show()
            return
        } else {
            val locationBuffer = StringBuffer("qqmap://map/routeplan?")
            // type, coor_type and policy are fixed, and only the destination varies. For example,
            // 31.2, 121.5 and "Shop" give "...&tocoord=31.2,121.5&to=Shop...". No start point is
            // sent.
            locationBuffer.append("type=").append("walkin")
            locationBuffer.append("&tocoord=").append(toLatitude).append(",").append(toLongitude)
            locationBuffer.append("&to=").append(shopName)
            locationBuffer.append("&coor_type=").append("1")
            locationBuffer.append("&policy=").append("0")
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(locationBuffer.toString()))
            intent.addCategory(Intent.CATEGORY_DEFAULT)
            // Restricting the intent to PKG_TX keeps the qqmap scheme from resolving to any other
            // app.
            intent.setPackage(PKG_TX)
            intent.data = Uri.parse(locationBuffer.toString())
            context.startActivity(intent)
        }
    }
}
