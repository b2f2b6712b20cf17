/*
 * Handles the map location method. It finds the current activity through the plugin's shared
 * Instances and checks location-related runtime permissions. It then either requests them with
 * code 88 or starts the lookup with the option given to with(). with() must run before
 * onMethodCall, since option is lateinit.
 */
package com.pelnevex.flutter_tencentmap_base

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import com.pelnevex.flutter_tencentmap_base.model.MethodChannelOption
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class GetLocation: MapMethodHandler {
    private val LOCATION_PERMISSIONS: Array<String> = arrayOf(
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    ).filter { Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || it != Manifest.permission.WRITE_EXTERNAL_STORAGE }.toTypedArray()

    /**
     * Read anew on each access, so it follows attach and detach of the activity.
     */
    private val activity: Activity? get() = FlutterTencentmapBasePlugin.Instances.bindingWeak?.get()?.activity
    private var result: MethodChannel.Result? = null

    /**
     * Set by with(); reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var option: MethodChannelOption

    override fun with(option: MethodChannelOption): MapMethodHandler {
        this.option = option
        return this
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // With no attached activity it returns without answering result.
        val activity = this.activity ?: return

        // 查看权限是否已经全部获得，如果没有，去申请
        val permissions = LOCATION_PERMISSIONS.filter { ActivityCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED }
        // 如果有未获得的权限，去申请
        if(permissions.isNotEmpty()) {
            this.result = result
            ActivityCompat.requestPermissions(activity, LOCATION_PERMISSIONS, 88)
        } else {
            // 已获取到全部权限，开始获取定位数据
            retrieveTencentLocation(option, result, activity)
        }
    }
}
