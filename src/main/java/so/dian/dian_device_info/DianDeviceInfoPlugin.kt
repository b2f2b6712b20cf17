/*
 * Answers getDeviceInfo on the "dian_device_info" channel with a map of device and app facts, all
 * strings except the rooted flag and total memory. The activity lifecycle callbacks store the
 * current activity in the shared Instances object, and the handler reads it from there, so a call
 * succeeds only while an activity is attached. Root check, IP address, device ID and memory come
 * from DeviceUtils; the rest is read here.
 */
package so.dian.dian_device_info

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Point
import android.os.Build
import android.preference.PreferenceManager
import android.view.Display
import android.view.WindowManager
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry.Registrar
import java.lang.ref.WeakReference
import java.util.Locale

class DianDeviceInfoPlugin: FlutterPlugin, MethodCallHandler, ActivityAware {
  /**
   * A process-wide singleton, so the new handler instances created in onAttachedToEngine and
   * registerWith see the activity stored by the instance that received the lifecycle callbacks.
   */
  object Instances {
    var activityWeak: WeakReference<Activity>? = null
  }

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    val channel = MethodChannel(flutterPluginBinding.binaryMessenger, "dian_device_info")
    channel.setMethodCallHandler(DianDeviceInfoPlugin())
  }

  companion object {
    @JvmStatic
    fun registerWith(registrar: Registrar) {
      val channel = MethodChannel(registrar.messenger(), "dian_device_info")
      channel.setMethodCallHandler(DianDeviceInfoPlugin())
    }
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    if (call.method == "getDeviceInfo") {
      // The activity is the Context for most lookups and is needed by getResolution; if it is
      // missing or already collected, the caller gets a NO_ACTIVITY error instead of a partial
      // map.
      Instances.activityWeak?.get()?.let {
        result.success(mapOf(
            "version" to getVersionCode(it).toString(),
            "deviceName" to getPhoneModel(),
            "deviceModel" to getPhoneModel(),
            "os" to "Android",
            "buildNumber" to "",
            "osVersion" to Build.VERSION.RELEASE,
            "lang" to getSystemLanguage(it),
            "rooted" to isDeviceRooted(),
            "totalMemory" to getTotalMemory(),
            "idfa" to getDeviceId(it),
            "ipAddress" to getIpAddress(it),
            "resolution" to getResolution(it),
            "deviceToken" to getDeviceToken(it)
        ))
      } ?: result.error("NO_ACTIVITY", "getDeviceInfo needs an attached activity", null)
    } else {
      result.notImplemented()
    }
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {}
  override fun onDetachedFromActivity() {
    Instances.activityWeak = null
  }

  /**
   * Keeps the old reference until onReattachedToActivityForConfigChanges replaces it.
   */
  override fun onDetachedFromActivityForConfigChanges() {

  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    Instances.activityWeak = WeakReference(binding.activity)
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    Instances.activityWeak = WeakReference(binding.activity)
  }

  /**
   * Returns the bare language code, for example "en", but splits Chinese by country: "zh" with
   * "CN" gives "zh-hans", and "zh" with "TW" or any other country gives "zh-hant".
   */
  private fun getSystemLanguage(context: Context): String {
    val locale = getCurrentLocale(context)
    if ("zh" == locale.language) {
      return if ("CN" == getCurrentLocale(context).country) {
        "zh-hans"
      } else {
        "zh-hant"
      }
    }
    return locale.language
  }

  private fun isDeviceRooted(): Boolean {
    return DeviceUtils.isDeviceRooted()
  }

  private fun getIpAddress(context: Context): String {
    return DeviceUtils.getIpAddress(context)
  }

  private fun getDeviceId(context: Context): String {
    return DeviceUtils.getDeviceId(context)
  }

  private fun getTotalMemory(): Int? {
    return DeviceUtils.getTotalMemorySize()
  }

  /**
   * Android N and later hold a list of locales, so the first, highest-priority one is used; older
   * versions expose a single locale.
   */
  private fun getCurrentLocale(context: Context): Locale {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      context.resources.configuration.locales[0]
    } else {
      context.resources.configuration.locale
    }
  }

  /**
   * Falls back to 0 when the package lookup throws NameNotFoundException.
   */
  private fun getVersionCode(context: Context): Int {
    val packageManager: PackageManager = context.packageManager
    var versionCode: Int = 0  // initial version
    try {
      versionCode = packageManager.getPackageInfo(context.packageName, 0).versionCode
    } catch (e: PackageManager.NameNotFoundException) {
      e.printStackTrace()
    }
    return versionCode
  }
  /**
   * Joins brand and model with two spaces, so brand "abc" and model "X1" give "abc  X1"; the map
   * uses this for both deviceName and deviceModel.
   */
  private fun getPhoneModel(): String {
    return Build.BRAND + "  " + Build.MODEL
  }

  /**
   * Formats width, then height, in pixels with an asterisk, so 1080 by 2340 gives "1080*2340".
   */
  private fun getResolution(activity: Activity): String {
    val wm: WindowManager = activity.windowManager
    val display: Display = wm.defaultDisplay
    val size = Point()
    display.getSize(size)
    return size.x.toString() + "*" + size.y
  }

  /**
   * Reads the "deviceToken" key from the default shared preferences and returns an empty string
   * when it is unset.
   */
  private fun getDeviceToken(context: Context): String {
    val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
    return sharedPreferences.getString("deviceToken", "") ?: ""
  }
}
