/*
 * Registers a map platform view and two method channels with the Flutter engine, and answers Dart
 * location requests by checking runtime permissions and then asking the Tencent location SDK for
 * one fix. The shared Instances object holds the activity and engine bindings as weak references.
 * The attach callbacks set them and the detach callbacks clear them, so the location handler only
 * acts while an activity is attached. When permissions are missing, request code 89 links the
 * dialog's answer to a one-shot listener. That listener either starts retrieveTencentLocation or
 * replies with zero coordinates and locationAuthorize false.
 */
package com.pelnevex.flutter_tencentmap_base

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.annotation.NonNull
import androidx.core.app.ActivityCompat
import com.tencent.map.geolocation.TencentLocation
import com.tencent.map.geolocation.TencentLocationListener
import com.tencent.map.geolocation.TencentLocationManager
import com.tencent.map.geolocation.TencentLocationRequest
import com.pelnevex.flutter_tencentmap_base.common.log
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry
import java.lang.ref.WeakReference

@Suppress("unchecked_cast")
class FlutterTencentmapBasePlugin : FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler {
    /**
     * Shared across classes: GetLocation reads bindingWeak here to find the current activity.
     * Holding weak references means this object does not keep a binding alive on its own.
     */
    object Instances {
        var bindingWeak: WeakReference<ActivityPluginBinding>? = null
        var flutterPluginBindingWeak: WeakReference<FlutterPlugin.FlutterPluginBinding>? = null
    }

    private val viewTypeMap = "plugins.dian.so/tencentMapView"
    private var result: Result? = null
    private val ANTI_GEOGRAPHY_METHOD_CHANNEL = "plugins.dian.so/anti_geography"
    private val TENCENT_MAP_LOCATION_METHOD_CHANNEL = "plugins.dian.so/tencent_map_location"
    /**
     * On Android 13 (TIRAMISU) and later, WRITE_EXTERNAL_STORAGE is filtered out, so the array
     * holds two entries there and three on older versions.
     */
    private val LOCATION_PERMISSIONS: Array<String> = arrayOf(
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    ).filter { Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || it != Manifest.permission.WRITE_EXTERNAL_STORAGE }.toTypedArray()
    private lateinit var channel : MethodChannel

    override fun onAttachedToEngine(@NonNull flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        Instances.flutterPluginBindingWeak = WeakReference(flutterPluginBinding)
        flutterPluginBinding
                .platformViewRegistry
                .registerViewFactory(viewTypeMap, TencentMapViewFactory(flutterPluginBinding.binaryMessenger))

        // Kept in a field because this handler is the plugin's own onMethodCall; the location
        // channel below uses an inline lambda instead.
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, ANTI_GEOGRAPHY_METHOD_CHANNEL)
        channel.setMethodCallHandler(this)

        MethodChannel(flutterPluginBinding.binaryMessenger, TENCENT_MAP_LOCATION_METHOD_CHANNEL)
                .setMethodCallHandler { call, result ->
                    when (call.method) {
                        "tencent_map#location" -> {
                            // With no attached activity the let block is skipped, and this call's
                            // result gets no reply.
                            Instances.bindingWeak?.get()?.activity?.let { activity ->
                                var answered = false
                                val listener = object : PluginRegistry.RequestPermissionsResultListener { override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>?, grantResults: IntArray?): Boolean {
                                    // Results with another request code belong to other callers,
                                    // and returning false lets the engine offer them elsewhere.
                                    // The answered flag stops a second delivery from replying
                                    // twice.
                                    if (requestCode != 89 || answered) {
                                        return false
                                    }
                                    answered = true
                                    // 引擎正在遍历监听列表，遍历结束后再移除
                                    Handler(Looper.getMainLooper()).post { Instances.bindingWeak?.get()?.removeRequestPermissionsResultListener(this) }
                                    // A reply is sent only when grantResults is non-null; true is
                                    // returned either way.
                                    if (grantResults != null) {
                                        // all() on an empty array is true, so an empty
                                        // grantResults goes on to the location lookup.
                                        if (grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                                            retrieveTencentLocation(result, activity)
                                        } else {
                                            log("权限申请失败")
                                            result.success(mapOf(
                                                    "latitude" to 0,
                                                    "longitude" to 0,
                                                    "locationAuthorize" to false
                                            ))
                                        }
                                    }
                                    return true
                                }}
                                // 查看权限是否已经全部获得，如果没有，去申请
                                var permissions = LOCATION_PERMISSIONS.filter { ActivityCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED }
                                // 如果有未获得的权限，去申请
                                if(permissions.isNotEmpty()) {
                                    // Stored in the field as well, but the listener replies
                                    // through the result it captured.
                                    this.result = result
                                    // The listener is added before the dialog is requested, so it
                                    // is in place when the answer comes back.
                                    Instances.bindingWeak?.get()?.addRequestPermissionsResultListener(listener)
                                    // The full permission list is requested, not just the missing
                                    // ones. grantResults therefore covers every entry, and one
                                    // denial among them leads to the failure reply.
                                    ActivityCompat.requestPermissions(activity, LOCATION_PERMISSIONS, 89)
                                } else {
                                    // 已获取到全部权限，开始获取定位数据
                                    retrieveTencentLocation(result, activity)
                                }
                            }
                        }
                        else -> result.notImplemented()
                    }
                }
    }

    /**
     * Handles the anti-geography channel. Any method name other than the one branch replies
     * notImplemented.
     */
    override fun onMethodCall(@NonNull call: MethodCall, @NonNull result: Result) {
        when (call.method) {
            "location#anti_geography" -> {

            }

            else -> result.notImplemented()
        }
    }

    /**
     * Clears only the engine binding; bindingWeak is cleared separately by onDetachedFromActivity.
     */
    override fun onDetachedFromEngine(@NonNull binding: FlutterPlugin.FlutterPluginBinding) {
        Instances.flutterPluginBindingWeak = null
    }

    /**
     * bindingWeak is left in place during a configuration change and is replaced when
     * onReattachedToActivityForConfigChanges runs.
     */
    override fun onDetachedFromActivityForConfigChanges() {
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        Instances.bindingWeak = WeakReference(binding)
    }

    override fun onDetachedFromActivity() {
        Instances.bindingWeak = null
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        Instances.bindingWeak = WeakReference(binding)
    }

    /**
     * Starts location updates and answers result from the first callback only. If result is null,
     * updates still start and stop but nothing is replied.
     */
    fun retrieveTencentLocation(result: Result?, activity: Activity) {
        val mTencentLocationManager = TencentLocationManager.getInstance(activity)
        val mLocationRequest: TencentLocationRequest = TencentLocationRequest.create()
        mLocationRequest.setRequestLevel(4) // 设置定位level为4
        mLocationRequest.setAllowGPS(true) // 允许GPS定位
        mLocationRequest.setAllowDirection(true) // 允许方向传感器
        mTencentLocationManager.requestLocationUpdates(mLocationRequest, object : TencentLocationListener {
            // Guards against a second reply if another callback arrives before removeUpdates takes
            // effect.
            var hasSetResult = false

            override fun onStatusUpdate(name: String?, status: Int, desc: String?) {}

            override fun onLocationChanged(location: TencentLocation?, error: Int, reason: String) {
                if (!hasSetResult) {
                    if (location != null) {
                        // On an error code the reply is zeros with locationAuthorize true. Dart
                        // can thus tell a failed lookup (true, 0/0) from a denied permission
                        // (false, 0/0).
                        if (error == TencentLocation.ERROR_OK) {
                            // 定位成功
                            result?.success(mapOf(
                                    "latitude" to location.latitude,
                                    "longitude" to location.longitude,
                                    "locationAuthorize" to true
                            ))
                        } else {
                            // 定位失败
                            result?.success(mapOf(
                                    "latitude" to 0,
                                    "longitude" to 0,
                                    "locationAuthorize" to true
                            ))
                        }
                    } else {
                        result?.success(mapOf(
                                "latitude" to 0,
                                "longitude" to 0,
                                "locationAuthorize" to true
                        ))
                    }
                    hasSetResult = true
                }

                // Runs on every callback, so the listener stops after its first update whatever
                // the outcome.
                mTencentLocationManager.removeUpdates(this)
            }
        })
    }

    /**
     * Entry point for the Registrar-based embedding. It registers only the view factory, not the
     * two method channels.
     */
    companion object {
        private var VIEW_TYPE_MAP = "plugins.dian.so/tencentMapView"

        @JvmStatic
        fun registerWith(registrar: PluginRegistry.Registrar) {
            val registry = registrar.platformViewRegistry()
            val messenger = registrar.messenger()
            registry.registerViewFactory(
                VIEW_TYPE_MAP, TencentMapViewFactory(messenger)
            )
        }
    }
}
