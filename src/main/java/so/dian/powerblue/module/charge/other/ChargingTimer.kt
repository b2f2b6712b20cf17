/*
 * Sends MSG_UPDATE_TIME to the given Handler once a second from a Timer thread between start() and
 * end(). mStarted keeps start() from scheduling twice and stops messages once the timer is ended.
 * The task also stops itself when the Activity is finishing.
 */
package so.dian.powerblue.module.charge.other

import android.app.Activity
import android.os.Handler

import java.util.Timer
import java.util.TimerTask

class ChargingTimer(private val mActivity: Activity, private val mHandler: Handler?) {
    private var mTimerTask: TimerTask? = null
    private var mTimer: Timer? = null
    private var mStarted: Boolean = false

    fun start() {
        if (!mStarted) {
            mStarted = true
            // A daemon timer, so its thread does not keep the JVM alive.
            if (mTimer == null) mTimer = Timer(true)
            if (mTimerTask == null) {
                mTimerTask = object : TimerTask() {
                    override fun run() {
                        if (mActivity.isFinishing()) {
                            mStarted = false
                            try {
                                cancel()
                            } catch (e: IllegalStateException) {
                            }

                        }
                        // This still runs after the task cancels itself, but mStarted is false by
                        // then, so no message is sent.
                        updateTime()
                    }
                }
            }
            mTimer!!.schedule(mTimerTask, TIMER_INTERVAL, TIMER_INTERVAL)
        }
    }

    fun end() {
        if (mStarted) {
            mStarted = false
            try {
                mTimerTask = null
                mTimer!!.cancel()
                mTimer = null
            } catch (e: IllegalStateException) {
            }

        }
    }

    private fun updateTime() {
        if (mStarted) mHandler?.sendEmptyMessage(MSG_UPDATE_TIME)
    }

    companion object {

        // Delay and period of the timer, in milliseconds.
        val TIMER_INTERVAL: Long = 1000

        val MSG_UPDATE_TIME = 100
    }
}
