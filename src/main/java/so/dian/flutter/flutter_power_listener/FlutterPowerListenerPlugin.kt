/*
 * Schedules a periodic background job that runs PowerListenerJobService when Flutter calls
 * "startPowerListener" on the "flutter_power_listener" channel. The activity that
 * onAttachedToActivity records in the shared Instances object supplies the Context for scheduling,
 * and the reply is a text saying whether scheduling worked.
 */
package so.dian.flutter.flutter_power_listener

import android.app.Activity
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.lang.ref.WeakReference
import so.dian.flutter.flutter_power_listener.service.PowerListenerJobService

/**
 * A fixed job ID, so scheduling again replaces the existing job with this ID instead of adding a
 * second one.
 */
const val JOB_Id = 900000

class FlutterPowerListenerPlugin: FlutterPlugin, MethodCallHandler, ActivityAware {
  /**
   * Assigned in onAttachedToEngine; onDetachedFromEngine reads it, so the detach must not run
   * first.
   */
  private lateinit var channel : MethodChannel

  object Instances {
    var activityWeak: WeakReference<Activity>? = null
  }

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "flutter_power_listener")
    channel.setMethodCallHandler(this)
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    if (call.method == "startPowerListener") {
      result.success(startPowerListener())
    } else {
      result.notImplemented()
    }
  }

  /**
   * Returns the success text only when schedule returns RESULT_SUCCESS; with no activity, or when
   * the scheduler refuses, it returns the failure text.
   */
  private fun startPowerListener(): String {
    var powerListener = "电量监听失败"
    Instances.activityWeak?.get()?.let {
      // The job built below runs only while charging and on an unmetered network, persists across
      // reboots, and repeats every 3600 * 1000 / 18 = 200000 ms, that is, 200 seconds.
      val componentName = ComponentName(it, PowerListenerJobService::class.java)
      // JobInfo对象封装着我们任务定时的各种信息
      val jobInfo = JobInfo.Builder(JOB_Id, componentName)
          .setRequiresCharging(true)
          .setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED)
          .setPersisted(true)
          .setPeriodic((3600 * 1000 / 18).toLong())
          .build()
      val jobScheduler: JobScheduler = it.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
      val result: Int = jobScheduler.schedule(jobInfo)
      if (result == JobScheduler.RESULT_SUCCESS) {
        powerListener = "电量监听成功"
      }
    }
    return powerListener
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    Instances.activityWeak = WeakReference(binding.activity)
  }

  /**
   * Leaves activityWeak set; because the reference is weak, it does not keep the detached activity
   * alive, and startPowerListener returns the failure text once get() yields null.
   */
  override fun onDetachedFromActivity() {
  }

  override fun onDetachedFromActivityForConfigChanges() {
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
  }
}
