/*
 * Runs one-shot location requests through TencentLocationManager and hands each result to the
 * listeners waiting for it. updateLocation queues a listener and starts a request only if no
 * request is in flight. For each request, a 15-second AsyncTask watchdog and the location callback
 * each either try once more or end the cycle. A good fix is copied into LocationManager's shared
 * LocationInfo, and a message on the main-looper Handler then runs drainCallbacks. drainCallbacks
 * clears the in-flight flag, gives every queued listener success or failure once, and sends a
 * local broadcast; init must be called first, because the broadcast uses the stored Context.
 */
package so.dian.framework.map.location

import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.support.v4.content.LocalBroadcastManager
import android.util.Log

import com.tencent.map.geolocation.TencentLocation
import com.tencent.map.geolocation.TencentLocationListener
import com.tencent.map.geolocation.TencentLocationManager
import com.tencent.map.geolocation.TencentLocationRequest

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantReadWriteLock

import org.json.JSONException
import org.json.JSONObject

/**
 * AMAP定位管理器
 */
class AMapLocationManager private constructor() : Handler.Callback {
    /**
     * Counts the requests started in the current cycle. The first request sets it to 1, and a
     * failed one is retried, setting it to 2; the next failure gives up. A good fix, or giving up,
     * resets it to 0.
     */
    private var retry = 0

    /**
     * Set by updateLocation's compareAndSet and cleared only in drainCallbacks, so only one
     * request cycle runs at a time.
     */
    private val mIsUpdating = AtomicBoolean(false)

    private var mAMapLocationClient: TencentLocationManager? = null

    /**
     * Watchdog for the current request; it is cancelled once a reply arrives, and its cancelled
     * state tells the location callback whether a reply is still wanted.
     */
    private var mTimerKiller: AsyncTask<Void, Void, Void>? = null



    private var mContext: Context? = null

    /**
     * Bound to the main looper, so handleMessage, and with it every listener call and the
     * broadcast, runs on the main thread.
     */
    private val mHandler = Handler(Looper.getMainLooper(), this)

    val isLocating: Boolean
        get() = mIsUpdating.get()

    interface LocationChangedListener {
        fun onLocationChanged(location: LocationInfo)
        fun onLocationUpdateFailed()
    }

    /**
     * Listeners waiting for the current cycle; each is called once and then dropped, so a caller
     * must register again for every update.
     */
    private val mLocationChangedListeners = ArrayList<LocationChangedListener>()

    fun addLocationChangedListener(listener: LocationChangedListener) {
        mListenerListLock.writeLock().lock()
        try {
            mLocationChangedListeners.add(listener)
        } finally {
            mListenerListLock.writeLock().unlock()
        }
    }

    fun removeLocationChangedListener(listener: LocationChangedListener) {
        mListenerListLock.writeLock().lock()
        try {
            mLocationChangedListeners.remove(listener)
        } finally {
            mListenerListLock.writeLock().unlock()
        }
    }

    private fun drainCallbacks(success: Boolean) {
        mListenerListLock.writeLock().lock()
        try {
            disableLocation()
        } finally {
            mListenerListLock.writeLock().unlock()
        }
        // the listeners are called outside the lock, on a copy: one may remove itself or ask for a new location
        val listeners: List<LocationChangedListener>
        mListenerListLock.writeLock().lock()
        try {
            listeners = ArrayList(mLocationChangedListeners)
            mLocationChangedListeners.clear()
        } finally {
            mListenerListLock.writeLock().unlock()
        }
        val count = listeners.size
        // Listeners added while this loop runs go into the just-cleared list and wait for the next
        // cycle.
        for (i in 0..count - 1) {
            if (success) {
                // apply makes locationInfo resolve to LocationManager's current info, the object
                // that updateLocationInfo has just filled.
                LocationManager.instance.apply {
                    listeners[i].onLocationChanged(locationInfo!!)
                }
            } else {
                listeners[i].onLocationUpdateFailed()
            }
        }
        // Sent for both outcomes, after the listeners have been called, with the success flag as
        // an extra; it needs init to have stored a Context.
        LocalBroadcastManager.getInstance(mContext!!).sendBroadcast(Intent(LOCATION_BROAD_ACTION).putExtra(LOCATION_BROAD_ACTION_EXTRA_IS_SUCCESS, success))
    }


    fun init(cxt: Context) {
        mContext = cxt
    }


    /**
     * Synchronized so that adding the listener and checking the in-flight flag happen as one step;
     * a second caller during a running cycle only joins the queue. Adding the same listener twice
     * means it is called twice.
     */
    @Synchronized
    fun updateLocation(listener: LocationChangedListener?) {
        if (listener != null) {
            addLocationChangedListener(listener)
        }

        if (mIsUpdating.compareAndSet(false, true)) {
            startLocation()
        }
    }

    private val mListenerListLock = ReentrantReadWriteLock()


    private fun startLocation() {
        // The watchdog starts before the request is made, so a client that never answers still
        // ends the cycle.
        setTimerKiller(15)
        try {
            val  request = TencentLocationRequest.create()

            if (mAMapLocationClient == null) {
                mAMapLocationClient = TencentLocationManager.getInstance(mContext)
                if (mAMapLocationClient != null) {
                    retry++
                    mAMapLocationClient!!.requestLocationUpdates(request, mAmapListener)
                }
            } else {
                mAMapLocationClient!!.requestLocationUpdates(request,mAmapListener)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun startLocationAsync() {
        object : AsyncTask<Void, Void, TencentLocationManager>() {
            override fun doInBackground(vararg params: Void): TencentLocationManager? {
                try {
                    Log.d(TAG, "Get LocationManagerProxy Async...")
                    return TencentLocationManager.getInstance(mContext)
                } catch (e: Exception) {
                    e.printStackTrace()
                    return null
                }

            }

            override fun onPostExecute(amapLocationProxy: TencentLocationManager) {
                mAMapLocationClient = amapLocationProxy
                if (mAMapLocationClient != null) {
                    Log.d(TAG, "requestLocationData...")
                    retry++
                }
            }
        }.execute()
    }

    /**
     * Dropping the client makes the next startLocation fetch it again and count another attempt.
     */
    private fun stopLocate() {
        if (mAMapLocationClient != null) {
            mAMapLocationClient!!.removeUpdates(mAmapListener)
            mAMapLocationClient = null
        }
    }
    private val mAmapListener = object : TencentLocationListener {

        override fun onLocationChanged(location: TencentLocation?, error: Int, reason: String) {
            // Updates are removed on the first reply, so each request yields one handled callback.
            stopLocate()//移除定位请求
            // A cancelled or absent watchdog means this cycle has already ended, so a late reply
            // is ignored.
            if (isTimerKillerCanceled()) {
                return
            }

            cancelTimerKiller()
            Log.d(TAG, "locate status:" + if (location == null) -1 else error)
            // A fix counts only if its latitude and longitude both exceed 0.05; for example, 0.0,
            // 0.0 is treated as a failure.
            if (location != null && location.latitude > 0.05 && location.longitude > 0.05) {
                retry = 0
                Log.d(TAG, "loc: ${location.longitude},${location.latitude}")
                updateLocationInfo(location)
            } else {
                // With retry at 1 after the first attempt, one more request is made; at 2, the
                // cycle ends as a failure through a handler message with what 1.
                if (retry < 2) {
                    startLocation()
                } else {
                    retry = 0
                    mHandler.sendMessage(mHandler.obtainMessage(1))
                }
            }
        }

        override fun onStatusUpdate(name: String, status: Int, desc: String) {
        }

    }


    private fun setTimerKiller(seconds: Int) {
        cancelTimerKiller()
        mTimerKiller = object : AsyncTask<Void, Void, Void>() {
            // Sleeps in one-second steps and checks isCancelled between them, so a cancel stops it
            // within about a second; after 15 steps, onPostExecute runs.
            override fun doInBackground(vararg voids: Void): Void? {
                var i = 0
                while (i < seconds) {
                    if (isCancelled) break
                    SystemClock.sleep(1000)
                    i++
                }
                return null
            }

            override fun onPostExecute(aVoid: Void?) {
                if (isCancelled) return
                // Only a cycle that is still in flight times out; if drainCallbacks has already
                // run, nothing happens.
                if (mIsUpdating.get()) {
                    Log.d(TAG, "LocationManager >> time out!")
                    stopLocate()
                    if (retry < 2) {
                        startLocation()
                    } else {
                        retry = 0
                        // Called directly, because onPostExecute already runs on the main thread.
                        drainCallbacks(false)
                    }
                }
            }

            override fun onCancelled() {

            }
        }
        Log.d(TAG, "TimeKiller >> start!")
        mTimerKiller!!.execute(null, null)
    }

    @Synchronized private fun cancelTimerKiller() {
        if (mTimerKiller != null) {
            mTimerKiller!!.cancel(true)
            Log.d(TAG, "TimeKiller >> canceled!")
        }
    }

    /**
     * If no watchdog has ever been created, this reports cancelled, so any reply before the first
     * request is ignored.
     */
    @Synchronized private fun isTimerKillerCanceled(): Boolean {
        if (mTimerKiller != null) {
            Log.d(TAG, "TimeKiller >> canceled=" + mTimerKiller!!.isCancelled)
            return mTimerKiller!!.isCancelled
        }
        return true
    }

    @Synchronized private fun disableLocation() {
        mIsUpdating.set(false)
    }

    /**
     * 实时更新LocationInfo
     */
    private fun updateLocationInfo(amapLocation: TencentLocation) {
        // Writes into LocationManager's shared LocationInfo in place, so every holder of that
        // object sees the new position.
        val info = LocationManager.instance.locationInfo
        Log.i(TAG, "updateLocationInfo: $info")
        info!!.longitude = amapLocation.longitude
        info.latitude = amapLocation.latitude
        info.cityCode = amapLocation.cityCode
        info.cityName = amapLocation.city
        LocationManager.instance.saveLocation()
        Log.i(TAG, "updateLocationInfo: $info")

        val payload = JSONObject()
        try {
            payload.put("poiLongitude", "" + amapLocation.longitude)
            payload.put("poiLatitude", "" + amapLocation.latitude)
            payload.put("gdCityCode", "" + amapLocation.cityCode)
            payload.put("gdCityName", "" + amapLocation.city)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        // A what value of 0 marks success for handleMessage; posting it runs the listener calls on
        // the main thread.
        mHandler.sendMessage(mHandler.obtainMessage(0))
    }


    override fun handleMessage(msg: Message): Boolean {
        // Removes any remaining request before reporting; a what value of 0 means success, and any
        // other value means failure.
        stopLocate()
        if (msg.what == 0) {
            drainCallbacks(true)
        } else {
            drainCallbacks(false)
        }
        return true
    }

    companion object {
        private var TAG = "AMapLocationManager"

        val LOCATION_BROAD_ACTION = "LocationManager.ACTION_LOCATION"
        val LOCATION_BROAD_ACTION_EXTRA_IS_SUCCESS = "LocationManager.ACTION_LOCATION.EXTRA.IS.SUCCESS"

        private var sInstance: AMapLocationManager? = null


        /**
         * 获取AMAP定位单例
         * @return AMAPLocationManager
         */
        @get:JvmName("sharedInstance")
        val instance: AMapLocationManager
            get() {
                // Created on first access and reused afterwards; getInstance returns the same
                // object to Java callers.
                if (sInstance == null) {
                    sInstance = AMapLocationManager()
                }
                return sInstance!!
            }

        @JvmStatic
        fun getInstance(): AMapLocationManager {
            return instance
        }

    }

}
