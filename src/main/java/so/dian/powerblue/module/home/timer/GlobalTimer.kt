/*
 * Polls the server every five seconds for the user's current charging order and turns differences
 * between consecutive responses into local broadcasts. start() runs requestGlobalCharge on a
 * Timer. Each successful response moves the previous value into lastGCharge before storing the new
 * one, and analyseGlobalCharge then compares the desktop and box parts of the two. init must
 * supply a Context first, or no broadcasts are sent. On the first response only, a box order
 * waiting to be opened or picked up also calls into AppManager and the pay module.
 */
package so.dian.powerblue.module.home.timer

import android.content.Context
import android.content.Intent
import android.support.v4.content.LocalBroadcastManager
import android.text.TextUtils

import com.javalong.rr.api.RetrofitHelper

import io.reactivex.functions.Consumer

import java.util.Timer
import java.util.TimerTask

import so.dian.framework.AppManager
import so.dian.framework.module.ModuleManager
import so.dian.powerblue.api.ServerApi
import so.dian.powerblue.constant.PowerConstant
import so.dian.powerblue.vo.DeviceInfo
import so.dian.powerblue.vo.GlobalCharge

class GlobalTimer {
    private var mContext : Context? = null
    private var timer: Timer? = null
    /**
     * Stays true until the first successful response has been analysed, so the block at the end of
     * analyseBoxStatus runs for that response only.
     */
    private var isFirst: Boolean = true
    /**
     * Guards start and stop, so repeated calls never create a second timer.
     */
    var isStarting: Boolean = false
    /**
     * JvmName renames the generated getter so it does not clash with the explicit getGlobalCharge
     * below, which has the same JVM signature.
     */
    @get:JvmName("globalCharge0") var globalCharge: GlobalCharge? = null
    fun getGlobalCharge() = globalCharge
    private var lastGCharge: GlobalCharge? = null

    companion object {
        /**
         * Period between polls in milliseconds; the first poll runs with no delay.
         */
        const val INTERVAL_TIME = 5000
        private var mInstance: GlobalTimer? = null

        /**
         * The second null check inside the lock stops two threads that both passed the first check
         * from each creating an instance.
         */
        fun getInstance(): GlobalTimer {
            if (mInstance == null) {
                synchronized(GlobalTimer::class.java) {
                    if (mInstance == null) {
                        mInstance = GlobalTimer()
                    }
                }
            }
            return mInstance!!
        }
    }

    fun init(context: Context) {
        this.mContext = context
    }
    fun start() {
        if (isStarting) return
        isStarting = true
        timer?.cancel()
        timer = null
        timer = Timer()
        // The task runs on the Timer's own background thread, so the response handling below is
        // not on the main thread unless the API call switches threads.
        timer!!.schedule(object : TimerTask() {
            override fun run() {
                requestGlobalCharge()
            }
        }, 0, INTERVAL_TIME.toLong())
    }

    /**
     * Errors are ignored, so a failed poll leaves both stored values unchanged and the next tick
     * retries.
     */
    fun requestGlobalCharge() {
        RetrofitHelper.getInstance()
                .getApi(ServerApi::class.java)
                .currentOrder
                .subscribe(Consumer<GlobalCharge> { newCharge ->
                    lastGCharge = globalCharge
                    // The order matters: the old value is shifted first so the analysis compares
                    // the previous response with the new one.
                    globalCharge = newCharge
                    analyseGlobalCharge()
                    isFirst = false
                }, Consumer<Throwable> { throwable -> })
    }

    fun stop() {
        if (!isStarting) return
        isStarting = false
        timer?.cancel()
        timer = null
    }

    private fun analyseGlobalCharge() {
        analyseDesktopStatus()
        analyseBoxStatus()
    }

    private fun analyseBoxStatus() {
        var action: String? = null
        val lastBox = lastGCharge?.box
        val currentBox = globalCharge?.box
        if (lastGCharge == null && globalCharge == null) return
        if (lastBox != null && currentBox != null) {
            when {
                // This is checked before the equality test, so NEED_PAY is broadcast again on
                // every poll while the order stays in that state.
                currentBox.action == DeviceInfo.BOX_ORDER_NEED_PAY_ORDER -> action=PowerConstant.ACTION_BOX_NEED_PAY
                // For example, WAIT_OPEN followed by WAIT_OPEN returns here and sends nothing.
                lastBox.action == currentBox.action -> return
                currentBox.action == DeviceInfo.BOX_ORDER_WAIT_OPEN -> action=PowerConstant.ACTION_BOX_WAIT_OPEN
                currentBox.action == DeviceInfo.BOX_ORDER_WAIT_TAKE -> action=PowerConstant.ACTION_BOX_WAIT_PICK
                currentBox.action == DeviceInfo.BOX_ORDER_NEED_PAY_ORDER -> action=PowerConstant.ACTION_BOX_NEED_PAY
                else -> {
                }
            }
        } else if (lastBox == null && currentBox != null) {
            // A newly appearing box order is reported only if it is already IN_USE.
            if (currentBox.action == DeviceInfo.BOX_ORDER_IN_USE) {
                // 用户租借成功
                action = PowerConstant.ACTION_BOX_SUCCESS_LOAN
            }
        } else if (currentBox == null && lastBox != null) {
            // A box order that disappears is reported as a return.
            action = PowerConstant.ACTION_BOX_SUCCESS_RETURN
        }
        if (mContext != null && !TextUtils.isEmpty(action)) {
            val localBroadcastManager = LocalBroadcastManager.getInstance(mContext!!)
            localBroadcastManager.sendBroadcast(Intent(action))
        }
        if (!isFirst) return
        if (globalCharge!!.box != null) {
            if (globalCharge!!.box!!.action == DeviceInfo.BOX_ORDER_WAIT_TAKE) {
                AppManager.getInstance().finishActivityUtil("MapActivity")
                val leaseInfoMap = globalCharge!!.box
                if (leaseInfoMap != null) {
                    ModuleManager.getInstance().payModule?.gotoLeaseStatus(leaseInfoMap.boxNo,leaseInfoMap.slot)
                }
            } else if (globalCharge!!.box!!.action == DeviceInfo.BOX_ORDER_WAIT_OPEN) {
                AppManager.getInstance().finishActivityUtil("MapActivity")
                if (globalCharge != null) {
                    ModuleManager.getInstance().payModule!!.gotoLeaseAndUnlock(globalCharge!!)
                }
            }
        }
    }

    private fun analyseDesktopStatus() {
        if (lastGCharge == null && globalCharge == null) return
        val lastDesktop = lastGCharge?.desktop
        val currentDesktop = globalCharge?.desktop
        var status: String? = null
        // Desktop changes are only reported when one of the two desktop orders is missing
        if (lastDesktop != null && currentDesktop != null) {
            // A desktop order present in both responses sends nothing, even if its contents
            // changed.
            return
        } else if (lastDesktop == null && currentDesktop != null) {
            status = PowerConstant.ACTION_DESKTOP_START
        } else if (currentDesktop == null && lastDesktop != null) {
            status = PowerConstant.ACTION_DESKTOP_END
        }
        if (mContext != null && !TextUtils.isEmpty(status)) {
            val localBroadcastManager = LocalBroadcastManager.getInstance(mContext!!)
            localBroadcastManager.sendBroadcast(Intent(status))
        }
    }

}
