/*
 * Keeps one process-wide LocationInfo and mirrors it as a JSON string in a private
 * SharedPreferences file. init must run first: it creates an empty LocationInfo, builds the
 * storage helper and copies any saved fields into that object. saveLocation later writes the
 * current object back, and the helper reaches the data through the singleton.
 */
package so.dian.framework.map.location

import android.content.Context
import android.content.SharedPreferences
import android.text.TextUtils
import com.alibaba.fastjson.JSON
import so.dian.framework.map.MapModule
import so.dian.framework.storage.PrefManager

class LocationManager private constructor() {

    private var mContext: Context? = null
    private var mLocationStorage: LocationStorage? = null
    //保存当前位置信息
    var locationInfo: LocationInfo? = null
        private set

    // 本地缓存管理类
    private inner class LocationStorage {

        private val mPrefManager: PrefManager


        init {
            // The context comes from MapModule rather than from init's argument, so MapModule must
            // already hold one or the !! throws.
            val sharedPreferences = MapModule.instance.context!!.getSharedPreferences("location_info", Context.MODE_PRIVATE)
            mPrefManager = PrefManager(MapModule.instance.context!!, sharedPreferences)
        }

        fun saveLocation() {
            val info = LocationManager.instance.locationInfo
            mPrefManager.setString(LocationManager.LOCATION_INFO, JSON.toJSONString(info))
        }

        internal fun loadLocation() {
            try {
                val data = mPrefManager.getString(LocationManager.LOCATION_INFO)
                if (!TextUtils.isEmpty(data)) {
                    val info = JSON.parseObject(data, LocationInfo::class.java)
                    // Fields are copied into the existing object instead of replacing it, so
                    // references to locationInfo taken earlier see the loaded values; empty data,
                    // a parse failure or any other exception leaves the defaults.
                    LocationManager.instance.locationInfo!!.longitude = info.longitude
                    LocationManager.instance.locationInfo!!.latitude = info.latitude
                    LocationManager.instance.locationInfo!!.cityCode = info.cityCode
                    LocationManager.instance.locationInfo!!.cityName = info.cityName
                    LocationManager.instance.locationInfo!!.address = info.address
                    LocationManager.instance.locationInfo!!.timeStamp = info.timeStamp
                    LocationManager.instance.locationInfo!!.isSupportDD = info.isSupportDD
                    LocationManager.instance.locationInfo!!.pinyin = info.pinyin
                }
            } catch (ignored: Exception) {
            }

        }
    }


    fun init(context: Context) {
        mContext = context
        // Created before the storage load, because the load writes into this object.
        locationInfo = LocationInfo()
        mLocationStorage = LocationStorage()
        loadLocation()
    }

    fun saveLocation() {
        mLocationStorage!!.saveLocation()
    }

    private fun loadLocation() {
        mLocationStorage!!.loadLocation()
    }

    companion object {

        private val LOCATION_INFO = "location"
        // 单例
        private var sInstance: LocationManager? = null

        @JvmStatic
        @get:JvmName("sharedInstance")
        val instance: LocationManager
            get() {
                // Created lazily on the first access.
                if (sInstance == null) {
                    sInstance = LocationManager()
                }
                return sInstance!!
            }

        /**
         * The property getter is renamed sharedInstance for Java, so it does not clash with this
         * explicit getInstance().
         */
        @JvmStatic
        fun getInstance(): LocationManager {
            return instance
        }
    }
}
