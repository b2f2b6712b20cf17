/*
 * Answers calls on one method channel from the Flutter side with device facts: a map of constant
 * device info, the battery level and the last network location. onMethodCall picks a branch by
 * method name. For getConstantInfo it may first request the phone-state permission, and a listener
 * then builds the map through getDeviceInfo once the outcome arrives. Listeners are created
 * lazily, kept in fields, and added again or removed as the activity binding attaches, detaches or
 * is recreated for a configuration change. ResultWrap and pendingResultWrap let the direct path
 * and the listener path share one reply, which getDeviceInfo sends at most once.
 */
package so.dian.flutter.trace.device_info

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager.NameNotFoundException
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.location.LocationManager
import android.os.BatteryManager
import android.os.Build
import android.os.Build.VERSION
import android.os.Build.VERSION_CODES
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.Log

import androidx.annotation.NonNull
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry.Registrar
import io.flutter.plugin.common.PluginRegistry.RequestPermissionsResultListener

class DeviceInfoPlugin : FlutterPlugin, MethodCallHandler, ActivityAware {
    private lateinit var channel: MethodChannel
    /**
     * Set in onAttachedToActivity and cleared in onDetachedFromActivity; every step that needs an
     * activity is skipped while this is null.
     */
    private var activityPluginBinding: ActivityPluginBinding? = null

    /**
     * Created on the first call that needs it and then reused, so the same instance can be added
     * to a new binding after reattachment and removed on detach.
     */
    private var requestPermissionsResultListener: RequestPermissionsResultListener? = null
    private var requestLocationPermissionsResultListener: RequestPermissionsResultListener? = null
    private var localResult: Result? = null

    // Result of the latest getConstantInfo call, answered once the permission request completes
    private var pendingResultWrap: ResultWrap? = null

    /**
     * Each entry is checked with checkSelfPermission, and the whole array is passed to
     * requestPermissions when any entry is missing.
     */
    private val READ_PHONE_STATE_PERMISSIONS = arrayOf(Manifest.permission.READ_PHONE_STATE)

    private val LOCATION_PERMISSIONS =
        arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)

    override fun onAttachedToEngine(@NonNull flutterPluginBinding: FlutterPluginBinding) {
        // Dart code reaches this handler only if it uses the same channel name.
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "flutter_dian_trace_device_info")
        channel.setMethodCallHandler(this)
    }

    override fun onMethodCall(@NonNull call: MethodCall, @NonNull result: Result) {
        if (call.method == "getConstantInfo") {
            val resultWrap = ResultWrap()
            resultWrap.result = result
            // Each call replaces the pending wrap, so a permission outcome answers only the most
            // recent getConstantInfo call.
            pendingResultWrap = resultWrap
            if (requestPermissionsResultListener == null) {
                requestPermissionsResultListener =
                    RequestPermissionsResultListener { requestCode, permissions, grantResults ->
                        var handled = false
                        // 83 is the request code passed to requestPermissions below. Other codes
                        // return false so that other listeners can handle them.
                        if (requestCode == 83) {
                            handled = true
                            if (grantResults != null) {
                                activityPluginBinding?.activity?.let { activity ->
                                    var allGranted = true
                                    // A single denial is enough: for grantResults [GRANTED,
                                    // DENIED] the loop stops at index 1, and the map is built with
                                    // permissionGranted false.
                                    for (grantResult in grantResults) {
                                        if (grantResult != PERMISSION_GRANTED) {
                                            allGranted = false
                                            break
                                        }
                                    }
                                    if (allGranted) {
                                        getDeviceInfo(activity, true, pendingResultWrap)
                                    } else {
                                        getDeviceInfo(activity, false, pendingResultWrap)
                                    }
                                }
                            }
                        }
                        // Returning true tells the binding this listener consumed the result for
                        // code 83.
                        handled
                    }

                // Added to the current binding here; if no activity is attached yet,
                // onAttachedToActivity adds the stored listener later.
                activityPluginBinding?.addRequestPermissionsResultListener(requestPermissionsResultListener!!)
            }
            activityPluginBinding?.activity?.let { activity ->
                val missingPermissions = ArrayList<String>()
                for (permission in READ_PHONE_STATE_PERMISSIONS) {
                    if (ContextCompat.checkSelfPermission(activity, permission) != PERMISSION_GRANTED) {
                        missingPermissions.add(permission)
                    }
                }
                if (missingPermissions.isNotEmpty()) {
                    // The reply is deferred; the listener for code 83 sends it through
                    // pendingResultWrap.
                    ActivityCompat.requestPermissions(activity, READ_PHONE_STATE_PERMISSIONS, 83)
                } else {
                    // Permission is already held, so the map is built at once and uniqueId may use
                    // the IMEI.
                    getDeviceInfo(activity, true, resultWrap)
                }
            }
        } else if (call.method == "getBatteryLevel") {
            // Stays 100.0 below Lollipop, and also when no activity is attached or the service is
            // not a BatteryManager.
            var batteryLevel = 100.0
            if (VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP) {
                val batteryManager = activityPluginBinding?.activity?.getSystemService(Context.BATTERY_SERVICE)
                if (batteryManager is BatteryManager) {
                    // Capacity is a percentage, so a reading of 57 is sent as 57.0.
                    batteryLevel = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY).toDouble()
                }
            }
            result.success(batteryLevel)
        } else if (call.method == "getLocation") {
            if (requestLocationPermissionsResultListener == null) {
                requestLocationPermissionsResultListener =
                    RequestPermissionsResultListener { requestCode, permissions, grantResults ->
                        var handled = false
                        // 883 keeps location results apart from the phone-state code 83, because
                        // both listeners receive every permission result.
                        if (requestCode == 883) {
                            handled = true
                            if (grantResults != null) {
                                activityPluginBinding?.activity?.let { activity ->
                                    var allGranted = true
                                    for (grantResult in grantResults) {
                                        if (grantResult != PERMISSION_GRANTED) {
                                            allGranted = false
                                            break
                                        }
                                    }
                                    if (allGranted) {
                                        initLocation(activity, localResult)
                                    } else {
                                        localResult?.success(null)
                                    }
                                }
                            }
                        }
                        handled
                    }

                activityPluginBinding?.addRequestPermissionsResultListener(requestLocationPermissionsResultListener!!)
            }
            activityPluginBinding?.activity?.let { activity ->
                val missingPermissions = ArrayList<String>()
                for (permission in LOCATION_PERMISSIONS) {
                    if (ContextCompat.checkSelfPermission(activity, permission) != PERMISSION_GRANTED) {
                        missingPermissions.add(permission)
                    }
                }
                // Unless both location permissions are held, the reply here is null and no request
                // is made.
                if (missingPermissions.isNotEmpty()) {
                    result.success(null)
                } else {
                    initLocation(activity, result)
                }
            }
        } else {
            result.notImplemented()
        }
    }

    private fun getDeviceInfo(activity: Activity, permissionGranted: Boolean, result: ResultWrap?) {
        // Stops a second reply when both the direct path and the listener reach the same wrap.
        if (result != null && result.isApply) return
        result?.result?.let { res ->
            result.isApply = true
            val map = LinkedHashMap<String, Any?>()
            // The value under "appVersion" is the numeric version code as text, while
            // "buildNumber" holds the version name.
            map["appVersion"] = getAppVersion(activity)
            map["brand"] = getDeviceBrand()
            map["model"] = getDeviceModel()
            map["scale"] = getScale(activity)
            map["screenSize"] = getScreenSize(activity)
            map["uniqueId"] = getUniqueId(activity, permissionGranted)
            map["buildNumber"] = getBuildNumber(activity)
            map["os"] = getOs()
            map["osVersion"] = getOsVersion()
            res.success(map)
        }
    }

    override fun onDetachedFromEngine(@NonNull binding: FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    private fun getAppVersion(context: Context): String {
        // Stays 0 when the package lookup fails, so the method then returns "0".
        var versionCode: Long = 0
        try {
            val pi = context.applicationContext.packageManager.getPackageInfo(context.packageName, 0)
            // From Android P the long version code is read; older releases only expose the int
            // versionCode.
            versionCode = if (VERSION.SDK_INT >= VERSION_CODES.P) {
                pi.longVersionCode
            } else {
                pi.versionCode.toLong()
            }
        } catch (e: NameNotFoundException) {
            e.printStackTrace()
        }
        return versionCode.toString()
    }

    private fun getDeviceBrand(): String = Build.BRAND

    private fun getDeviceModel(): String = Build.MODEL

    /**
     * Density is a scale factor relative to 160 dpi, so a 440 dpi screen gives 2.75.
     */
    private fun getScale(activity: Activity): Double {
        val metrics = DisplayMetrics()
        val windowManager = activity.windowManager
        val display = windowManager.defaultDisplay
        display.getMetrics(metrics)
        return metrics.density.toDouble()
    }

    /**
     * Raw pixel sizes of the default display, for example {"width": 1080.0, "height": 2340.0}.
     */
    private fun getScreenSize(activity: Activity): Map<String, Double> {
        val displayMetrics = DisplayMetrics()
        val windowManager = activity.windowManager
        val display = windowManager.defaultDisplay
        display.getMetrics(displayMetrics)
        val width = displayMetrics.widthPixels.toDouble()
        val height = displayMetrics.heightPixels.toDouble()
        return mapOf("width" to width, "height" to height)
    }

    /**
     * Returns the IMEI when permission was granted and it can be read, otherwise the Android ID.
     * Any exception along the way leaves the empty string.
     */
    private fun getUniqueId(activity: Activity, permissionGranted: Boolean): String {
        var deviceId = ""
        try {
            val tm = activity.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            var imei: String? = null
            if (permissionGranted) {
                imei = try {
                    // getImei is used from Android O onward, and getDeviceId on older releases.
                    if (VERSION.SDK_INT >= VERSION_CODES.O) {
                        tm.imei
                    } else {
                        tm.deviceId
                    }
                } catch (e: SecurityException) {
                    e.printStackTrace()
                    null
                }
            }
            deviceId = imei ?: ""
            // The Android ID is only reported when no IMEI is available
            if (TextUtils.isEmpty(imei)) {
                deviceId = Settings.Secure.getString(
                    activity.applicationContext.contentResolver,
                    Settings.Secure.ANDROID_ID
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return deviceId
    }

    private fun getBuildNumber(context: Context): String {
        // Returned unchanged if the package lookup throws NameNotFoundException.
        var buildNumber = "0"
        try {
            val pi = context.applicationContext.packageManager.getPackageInfo(context.packageName, 0)
            buildNumber = pi.versionName
        } catch (e: NameNotFoundException) {
            e.printStackTrace()
        }
        return buildNumber
    }

    private fun getOsVersion(): String = Build.VERSION.RELEASE

    /**
     * The location lookup runs on a new thread, and the reply is posted back to the activity's UI
     * thread.
     */
    fun initLocation(activity: Activity, result: Result?) {
        Thread(Runnable {
            val locationManager =
                activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val location =
                locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            // Method channel replies are sent from the main thread, so the result is delivered
            // through runOnUiThread.
            activity.runOnUiThread(Runnable {
                Log.d("initLocation", "${location?.latitude}--- ${location?.longitude}")
                result?.let { res ->
                    res.success(mapOf("latitude" to location?.latitude, "longitude" to location?.longitude, "coordinate" to "WGS84"))
                }
            })
        }).start()
    }

    private fun getOs(): String = "Android"

    override fun onDetachedFromActivityForConfigChanges() {
        // Removes the listeners from the old binding; onReattachedToActivityForConfigChanges then
        // adds them to the new one.
        onDetachedFromActivity()
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        onAttachedToActivity(binding)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        this.activityPluginBinding = binding
        // Listeners created while an earlier activity was attached are added to the new binding so
        // that permission results keep arriving.
        requestPermissionsResultListener?.let { binding.addRequestPermissionsResultListener(it) }
        requestLocationPermissionsResultListener?.let { binding.addRequestPermissionsResultListener(it) }
    }

    override fun onDetachedFromActivity() {
        // Listeners are removed before the binding is dropped; after the binding is cleared they
        // could no longer be reached for removal.
        requestPermissionsResultListener?.let { activityPluginBinding?.removeRequestPermissionsResultListener(it) }
        requestLocationPermissionsResultListener?.let { activityPluginBinding?.removeRequestPermissionsResultListener(it) }
        activityPluginBinding = null
    }

    /**
     * Pairs a reply with an applied flag so that getDeviceInfo answers it at most once.
     */
    class ResultWrap {
        var result: Result? = null
        var isApply = false
    }

    // Registration for projects using the pre-1.12 Android embedding.
    companion object {
        @JvmStatic
        fun registerWith(registrar: Registrar) {
            // Builds a separate plugin instance on the same channel name through the registrar's
            // messenger.
            val channel = MethodChannel(registrar.messenger(), "flutter_dian_trace_device_info")
            channel.setMethodCallHandler(DeviceInfoPlugin())
        }
    }
}
