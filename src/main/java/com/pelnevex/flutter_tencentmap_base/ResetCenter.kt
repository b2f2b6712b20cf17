/*
 * Recenters the map on the user. If the plugin's activity is available and every listed permission
 * is granted, it fetches the location through retrieveTencentLocation. Otherwise it requests the
 * permissions and keeps the Flutter result.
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

class ResetCenter : MapMethodHandler {
    lateinit var option: MethodChannelOption //地图配置项
    private var result: MethodChannel.Result? = null  //  请求定位权限时保存的回调

    private val LOCATION_PERMISSIONS: Array<String> =
        arrayOf(
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        ).filter { Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || it != Manifest.permission.WRITE_EXTERNAL_STORAGE }.toTypedArray()

    /**
     * Read at each use from the plugin's weak binding. If it is null when a call comes,
     * onMethodCall does nothing and never answers.
     */
    private val activity: Activity? get() =
        FlutterTencentmapBasePlugin.Instances.bindingWeak?.get()?.activity

    override fun with(option: MethodChannelOption): MapMethodHandler {
        this.option = option
        return this;
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val activity = this.activity
        if (activity != null) {
            // 筛选出尚未授予的权限
            val array = LOCATION_PERMISSIONS.filter {
                ActivityCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
            }
            // If even one permission is missing, all listed ones are requested with code 88. The result
            // is then stored in the field instead of being answered here.
            if (array.isNotEmpty()) {
                this.result = result;
                ActivityCompat.requestPermissions(activity, this.LOCATION_PERMISSIONS, 88)
                return
            }
            retrieveTencentLocation(option, result, activity);
        }
    }


}
