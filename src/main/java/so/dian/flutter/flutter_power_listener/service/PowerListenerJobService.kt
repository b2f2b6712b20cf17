/*
 * A JobScheduler job that reads the battery percentage and charging state from BatteryManager,
 * logs them, and finishes on the calling thread.
 */
package so.dian.flutter.flutter_power_listener.service

import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Context
import android.os.BatteryManager
import android.util.Log

/**
 * 电量监听任务：充电且连接非计量网络时由JobScheduler周期执行，读取当前电量与充电状态
 */
class PowerListenerJobService : JobService() {

    override fun onStartJob(params: JobParameters?): Boolean {
        val batteryManager = getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        val level = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        Log.d(TAG, "job ${params?.jobId}: battery $level%, charging ${batteryManager.isCharging}")
        // Returning false tells JobScheduler that the work is already done, so jobFinished need
        // not be called.
        return false
    }

    override fun onStopJob(params: JobParameters?): Boolean {
        // Returning false means a job stopped early is not rescheduled.
        return false
    }

    companion object {
        private const val TAG = "PowerListenerJobService"
    }
}
