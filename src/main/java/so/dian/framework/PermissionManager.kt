/*
 * Checks runtime permissions for one activity and starts the system request flow when any are
 * missing. Each public check returns true when everything is already granted and false after it
 * has launched a request, so a false result means the answer arrives later through the activity's
 * permission callback. Each kind of request uses its own request code so
 * onRequestPermissionsResult can tell them apart; only the location request code is handled there.
 * The GPS path may also show a dialog that sends the user to location settings.
 */
package so.dian.framework

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.util.Log
import so.dian.common.utils.ListUtils

/**
 * 权限检查
 */
class PermissionManager(private val mActivity: Activity) {
    /**
     * The location pair checked and requested by pickLocatePermission.
     */
    private val PERMISSTIONS = arrayOf(
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION")
    private val mContext: Context

    init {
        // The same activity serves as the Context for permission checks, system services and
        // dialogs.
        this.mContext = mActivity
    }

    /**
     * 检查单个权限
     */
    private fun checkPermission(permission: String): Boolean {
        return ContextCompat.checkSelfPermission(mContext, permission) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * 获取已拒绝的权限列表
     */
    private fun checkPermissions(permission: Array<String>): List<String> {
        // Keeps input order and returns only the permissions not yet granted; an empty input gives
        // an empty list.
        val denyPermission = ArrayList<String>()
        val stringArr = permission
        val length = stringArr.size
        for (i in 0 until length) {
            if (!checkPermission(stringArr[i])) {
                denyPermission.add(stringArr[i])
            }
        }
        return denyPermission
    }

    /**
     * 检查一组权限，如果有不通过则弹窗
     */
    fun checkAndRequestPermission(permissions: Array<String>): Boolean {
        val denyPermission = checkPermissions(permissions)
        // When ListUtils reports the denied list non-empty, the whole input array is requested
        // under code 1000, including permissions already granted, and false is returned.
        if (ListUtils.isNotEmpty(denyPermission)) {
            ActivityCompat.requestPermissions(mActivity, permissions, REQUEST_CODE_MULTI_PERMISSION)
            return false
        }
        return true
    }

    /**
     * 检查单个权限，如果没有则弹窗
     */
    private fun checkAndRequestPermission(requestCode: Int, permission: String): Boolean {
        // Requests just this one permission under the caller's request code; true means granted
        // now, false means the dialog has been launched.
        if (!checkPermission(permission)) {
            ActivityCompat.requestPermissions(mActivity, arrayOf(permission), requestCode)
            return false
        }
        return true
    }

    /**
     * 读手机状态/通讯录权限
     */
    fun readPhoneStatePermission(): Boolean {
        return checkAndRequestPermission(REQUEST_CODE_READ_PHONE_STATE, Manifest.permission.READ_PHONE_STATE)
    }

    /**
     * 写文件权限
     */
    fun writeExternalStoragePermission(): Boolean {
        return checkAndRequestPermission(REQUEST_CODE_WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    /**
     * 摄像头权限
     */
    fun cameraPermission(): Boolean {
        return checkAndRequestPermission(REQUEST_CODE_CAMERA, Manifest.permission.CAMERA)
    }

    fun pickLocatePermission(): Boolean {
        val list = checkPermissions(PERMISSTIONS)
        // Unlike the array overload of checkAndRequestPermission, only the denied subset is
        // requested, under code 1002.
        if (list.size > 0) {
            ActivityCompat.requestPermissions(mContext as Activity, list.toTypedArray(), REQUEST_CODE_PICK_WIFI)
            return false
        }
        return true
    }

    /**
     * 扫GPS
     */
    fun pickWifiPermission(): Boolean {
        // On Android M or later the GPS prompt is checked first; the dialog does not block, so the
        // return value reflects only the location permissions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            initGPS()
        }
        return pickLocatePermission()
    }

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Only results for the location request are examined: the returned permissions are checked
        // again and each still not granted is logged.
        if (requestCode == REQUEST_CODE_PICK_WIFI) {
            val hasPermissions = checkPermissions(permissions)
            for (i in hasPermissions.indices) {
                Log.e("permission", "has not " + hasPermissions[i])
            }
        }
    }

    private fun initGPS() {
        val locationManager = mContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        //判断GPS模块是否开启，如果没有则开启
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            val builder = AlertDialog.Builder(mContext)
            builder.setMessage("请打开GPS")
            builder.setPositiveButton("确定"
            ) { _, _ ->
                //转到GPS设置界面
                val intent = Intent(
                        android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                mContext.startActivity(intent)
            }
            builder.setNeutralButton("取消"
            ) { dialog, _ -> dialog.dismiss() }
            builder.show()
        }
    }

    private fun checkAllPermission(): Boolean {
        return true
    }

    companion object {
        /**
         * Distinct values let one result callback tell the request sources apart.
         */
        private var REQUEST_CODE_MULTI_PERMISSION = 1000
        private var REQUEST_CODE_WRITE_EXTERNAL_STORAGE = 1001
        private var REQUEST_CODE_PICK_WIFI = 1002
        private var REQUEST_CODE_CAMERA = 1003
        private var REQUEST_CODE_READ_PHONE_STATE = 1004
    }
}
