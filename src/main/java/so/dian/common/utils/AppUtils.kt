/*
 * Holds app and device lookups that read package info, system services and, through reflection,
 * hidden framework classes. The version name, version code, app name, device id and status bar
 * height are cached in private fields after the first lookup. Emptiness is tested by an empty
 * string or zero, so an empty or zero result is looked up again on the next call. Reflection and
 * lookup failures are printed and give null, or zero for the cached numbers.
 */
package so.dian.common.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Process
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.Log
import java.lang.reflect.InvocationTargetException

object AppUtils {

    /**
     * 获取App当前打开的页面代码
     */
    val firstActivity: Activity?
        get() {
            // Reads ActivityThread's private mActivities map by reflection and returns the
            // activity of the first record whose paused flag is false; the map's iteration order
            // picks among several. It returns null when none is found or one of the caught
            // reflection exceptions occurs.
            try {
                val activityThreadClass = Class.forName("android.app.ActivityThread")
                val activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null)
                val activitiesField = activityThreadClass.getDeclaredField("mActivities")
                activitiesField.isAccessible = true
                val activities = activitiesField.get(activityThread) as Map<*, *>
                for (activityRecord in activities.values) {
                    val activityRecordClass = activityRecord!!.javaClass
                    val pausedField = activityRecordClass.getDeclaredField("paused")
                    pausedField.isAccessible = true
                    if (!pausedField.getBoolean(activityRecord)) {
                        val activityField = activityRecordClass.getDeclaredField("activity")
                        activityField.isAccessible = true
                        return activityField.get(activityRecord) as Activity
                    }
                }
            } catch (e: ClassNotFoundException) {
                e.printStackTrace()
            } catch (e: NoSuchMethodException) {
                e.printStackTrace()
            } catch (e: IllegalAccessException) {
                e.printStackTrace()
            } catch (e: InvocationTargetException) {
                e.printStackTrace()
            } catch (e: NoSuchFieldException) {
                e.printStackTrace()
            }

            return null
        }

    @JvmStatic
    fun isPackageExist(context: Context, packageName: String): Boolean {
        // An empty or null name returns false before the installed package list is scanned.
        if (TextUtils.isEmpty(packageName)) {
            return false
        }
        context.packageManager.getInstalledPackages(0).forEach {
            if (packageName == it.packageName) {
                return true
            }
        }

        return false
    }

    private var sVersionName: String? = null
    private var sVersionCode: Int = 0
    private var sAppName: String? = null
    private var deviceId: String? = null
    @JvmStatic
    fun getVersionName(context: Context): String? {
        try {
            // A null or empty cached name triggers a fresh lookup; the result is stored even if it
            // is null.
            if (!TextUtils.isEmpty(sVersionName)) {
                return sVersionName
            }
            val info = context.packageManager.getPackageInfo(context.packageName, 0)
            sVersionName = info.versionName

        } catch (e: Exception) {
            e.printStackTrace()
        }

        return sVersionName
    }

    @JvmStatic
    fun getVersionCode(context: Context): Int {
        try {
            // Zero means "not loaded", so an app whose versionCode is 0 queries the package
            // manager on every call.
            if (sVersionCode != 0) {
                return sVersionCode
            }
            val info = context.packageManager.getPackageInfo(context.packageName, 0)
            sVersionCode = info.versionCode

        } catch (e: Exception) {
            Log.e("SHZApplication", "get app versionCode fail", e)
        }

        return sVersionCode
    }

    @JvmStatic
    fun getAppName(context: Context) :String? {
        try {
            // The label is loaded once and then cached as a String.
            if (!TextUtils.isEmpty(sAppName)) {
                return sAppName
            }
            val packageManager = context.packageManager
            val applicationInfo = context.applicationInfo
            sAppName = applicationInfo.loadLabel(packageManager).toString()

        } catch (e: Exception) {
            e.printStackTrace()
        }

        return sAppName
    }

    @JvmStatic
    fun getAppPackageName(context: Context): String {
        return context.packageName
    }

    fun getAppLauncherIcon(context: Context): Drawable? {
        try {
            // The icon is not cached and is loaded again on each call.
            val packageManager = context.packageManager
            val applicationInfo = context.applicationInfo
            return applicationInfo.loadIcon(packageManager)

        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }

    fun getProcessName(context: Context): String {
        val pid = Process.myPid()
        var processName = ""
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Returns the name of the running process whose pid matches this process; the result is ""
        // if none matches or the list is null.
        if (manager.runningAppProcesses != null) {
            for (process in manager.runningAppProcesses) {
                if (process.pid == pid) {
                    processName = process.processName
                    return processName
                }
            }
        }

        return processName
    }

    fun getBuildConfigValue(context: Context, fieldName: String): Any? {
        try {
            // Reads a public static field of the class named package name plus ".BuildConfig"; the
            // result is null if the class or field is missing.
            val clazz = Class.forName(context.packageName + ".BuildConfig")
            val field = clazz.getField(fieldName)
            return field.get(null)
        } catch (e: ClassNotFoundException) {
            e.printStackTrace()
        } catch (e: NoSuchFieldException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        }

        return null
    }

    private var statusBarHeight: Int = 0
    @JvmStatic
    fun getStatusBarHeight(context: Context): Int {
        if (statusBarHeight != 0) {
            return statusBarHeight
        }
        try {
            // Gets the id of the hidden status_bar_height dimen by reflection and resolves it to
            // pixels. On failure this gives 0, which is retried on the next call.
            val c = Class.forName("com.android.internal.R\$dimen")
            val obj = c.newInstance()
            val field = c.getField("status_bar_height")
            val x = Integer.parseInt(field.get(obj).toString())
            statusBarHeight = context.resources.getDimensionPixelSize(x)

        } catch (e: Exception) {
            e.printStackTrace()
        }

        return statusBarHeight
    }

    @SuppressLint("MissingPermission")
    fun getDeviceId(context: Context): String? {
        // The value is cached once non-empty; a null or empty id is requested again each time.
        if (TextUtils.isEmpty(deviceId)) {
            val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            deviceId = telephonyManager.deviceId
        }

        return deviceId
    }

    @JvmStatic
    fun getResourceUri(context: Context, resId: Int): Uri {
        return Uri.parse("res://" + getAppPackageName(context) + "/" + resId)
    }

}
