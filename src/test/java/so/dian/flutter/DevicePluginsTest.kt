/*
 * Robolectric tests that start a plugin host activity and call the device-info, power-listener and
 * trace device-info plug-ins over their method channels. Each test checks the replies against what
 * the shadowed system services were set to report. Permission prompts are answered by hand through
 * onRequestPermissionsResult. Calls that wait on a permission therefore have no reply until the
 * test answers the request.
 */
package so.dian.flutter

import android.Manifest
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.BatteryManager
import android.provider.Settings
import android.telephony.TelephonyManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import so.dian.dian_device_info.DianDeviceInfoPlugin
import so.dian.flutter.flutter_power_listener.service.PowerListenerJobService
import so.dian.flutter.trace.device_info.DeviceInfoPlugin
import so.dian.powerblue.waitFor

/** dian_device_info, flutter_power_listener and flutter_dian_trace_device_info on their channels. */
@RunWith(RobolectricTestRunner::class)
class DevicePluginsTest {
    private val app = RuntimeEnvironment.getApplication()
    private fun androidId() = Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID)

    @Before
    fun device() {
        // A fixed ANDROID_ID gives the id-based fields a known value to compare against.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
    }

    @Test
    fun getDeviceInfoDescribesTheDevice() {
        val host = startHost()
        val metrics = host.resources.displayMetrics
        val info = host.call("dian_device_info", "getDeviceInfo").map
        assertEquals("Android", info["os"])
        // version is the package's versionCode as text, and resolution is width*height in pixels.
        assertEquals(app.packageManager.getPackageInfo(app.packageName, 0).versionCode.toString(), info["version"])
        assertEquals("${metrics.widthPixels}*${metrics.heightPixels}", info["resolution"])
        assertEquals(androidId(), info["idfa"])
        // An unknown method gets the not-implemented reply.
        assertTrue(host.call("dian_device_info", "nothing").notImplemented)
    }

    @Test
    fun startPowerListenerSchedulesThePeriodicJob() {
        val host = startHost()
        assertEquals("电量监听成功", host.call("flutter_power_listener", "startPowerListener").value)
        // The job is looked up by the id 900000 it is scheduled under. If no such job is pending,
        // the !! fails the test.
        val job = (app.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).getPendingJob(900000)!!
        assertEquals(ComponentName(app, PowerListenerJobService::class.java), job.service)
        assertTrue(job.isRequireCharging && job.isPersisted && job.isPeriodic)
        assertEquals(JobInfo.NETWORK_TYPE_UNMETERED, job.networkType)
    }

    @Test
    fun getConstantInfoAsksForPhoneStateThenAnswers() {
        val host = startHost()
        val answer = host.call("flutter_dian_trace_device_info", "getConstantInfo")
        // No reply comes while the phone-state request with code 83 is pending. A denial still
        // gets an answer, with ANDROID_ID as uniqueId.
        assertEquals(0, answer.replies)
        host.onRequestPermissionsResult(83, arrayOf(Manifest.permission.READ_PHONE_STATE), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Android", answer.map["os"])
        assertEquals(androidId(), answer.map["uniqueId"])
        val metrics = host.resources.displayMetrics
        // Screen sizes come back as doubles, not ints.
        assertEquals(mapOf("width" to metrics.widthPixels.toDouble(), "height" to metrics.heightPixels.toDouble()), answer.map["screenSize"])
    }

    @Test
    fun getConstantInfoGivesTheImeiWhenThePhoneHasOne() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setImei("861234567890123")
        val host = startHost()
        assertEquals("861234567890123", host.call("flutter_dian_trace_device_info", "getConstantInfo").map["uniqueId"])
    }

    @Test
    fun getBatteryLevelReadsTheBattery() {
        shadowOf(app.getSystemService(BatteryManager::class.java)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 42)
        // A capacity of 42 comes back as the double 42.0.
        assertEquals(42.0, startHost().call("flutter_dian_trace_device_info", "getBatteryLevel").value)
    }

    @Test
    fun getLocationAnswersTheNetworkFixOrNullWithoutPermission() {
        val host = startHost()
        // Without location permission the call answers null.
        assertEquals(null, host.call("flutter_dian_trace_device_info", "getLocation").value)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply {
            latitude = 30.2746; longitude = 120.1622; time = System.currentTimeMillis()
        })
        val answer = host.call("flutter_dian_trace_device_info", "getLocation")
        // The network location is read asynchronously, so the test waits for a reply. The
        // coordinates are tagged WGS84.
        waitFor { answer.replies > 0 }
        assertEquals(mapOf("latitude" to 30.2746, "longitude" to 120.1622, "coordinate" to "WGS84"), answer.value)
    }

    @Test
    fun getDeviceInfoWithNoActivityAnswersAnError() {
        val host = startHost()
        host.plugins.filterIsInstance<DianDeviceInfoPlugin>().single().onDetachedFromActivity()
        // With no activity attached, the plug-in answers with an error whose code starts with
        // NO_ACTIVITY.
        assertTrue(host.call("dian_device_info", "getDeviceInfo").error!!.startsWith("NO_ACTIVITY"))
    }

    @Test
    fun getConstantInfoFallsBackToTheAndroidIdWhenTheImeiIsRefused() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setReadPhoneStatePermission(false) // newer Android: IMEI needs a privileged permission
        val host = startHost()
        assertEquals(androidId(), host.call("flutter_dian_trace_device_info", "getConstantInfo").map["uniqueId"])
    }

    @Test
    fun getConstantInfoAfterTheActivityChangedHearsTheNewActivitysPermissionResult() {
        val host = startHost()
        val plugin = host.plugins.filterIsInstance<DeviceInfoPlugin>().single()
        host.call("flutter_dian_trace_device_info", "getConstantInfo")
        // The first host's result answers the first call, so the request made later starts fresh.
        host.onRequestPermissionsResult(83, arrayOf(Manifest.permission.READ_PHONE_STATE), intArrayOf(PackageManager.PERMISSION_DENIED))
        val next = startHost()
        plugin.onDetachedFromActivity()
        plugin.onAttachedToActivity(next.activityPluginBinding)
        val answer = host.call("flutter_dian_trace_device_info", "getConstantInfo")
        // The pending call is answered by the result the newly attached activity receives, not by
        // the first host's.
        next.onRequestPermissionsResult(83, arrayOf(Manifest.permission.READ_PHONE_STATE), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(androidId(), answer.map["uniqueId"])
    }
}
