/*
 * Keeps the application Context in a process-wide singleton and, in init, passes the same Context
 * to LocationManager and AMapLocationManager; init must run before AMapLocationManager reports a
 * location.
 */
package so.dian.framework.map

import android.content.Context

import so.dian.framework.map.location.AMapLocationManager
import so.dian.framework.map.location.LocationManager

class MapModule private constructor() {

    /**
     * 获取Context
     * @return Context
     */
    var context: Context? = null
        private set
    companion object {

        /**
         * 单例
         */
        @JvmStatic
        val instance = MapModule()
    }

    /**
     * 初始化
     * @param context Context
     */
    fun init(context: Context) {
        this.context = context
        LocationManager.instance.init(context)
        AMapLocationManager.instance.init(context)
    }

}
