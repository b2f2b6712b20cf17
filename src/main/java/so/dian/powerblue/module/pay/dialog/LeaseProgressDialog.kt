/*
 * Runs a non-cancelable dialog that requests a lease for a box and then polls every two seconds
 * until the box unlocks or polling gives up. A successful lease response starts the slot animation
 * and schedules a repeating task on the shared Timer. Each tick sends an unlock query, posts a
 * progress update through the Handler and increments count. A returned order number closes the
 * dialog, finishes the current activity and opens the lease status screen. A failed final query
 * notifies the listener instead.
 */
package so.dian.powerblue.module.pay.dialog

import android.content.Context
import android.os.Handler
import android.support.v7.app.AlertDialog
import android.text.TextUtils
import android.view.LayoutInflater
import com.javalong.rr.api.RetrofitHelper
import java.util.Timer
import java.util.TimerTask
import kotlinx.android.synthetic.main.pay_dialog_lease_progress.*
import so.dian.framework.AppManager
import so.dian.framework.module.ModuleManager
import so.dian.powerblue.R
import so.dian.powerblue.api.PayApi
import so.dian.powerblue.module.pay.view.BoxSlotView

class LeaseProgressDialog(context: Context) : AlertDialog(context, R.style.ConfirmDialogStyle) {

    private var handler : Handler? = null
    private var timer : Timer? = null
    private var boxSlotView : BoxSlotView? = null

    /**
     * Polling ticks run so far; it sets both the final-query flag and the displayed percentage.
     */
    private var count : Int = 0

    private var onUnlockFaliedListener : OnUnlockFaliedListener? = null

    companion object {
        /**
         * Tick count at which the query is marked final; at 2000 ms per tick that is about 60
         * seconds of polling.
         */
        private var MAX_RETRY_COUNT = 30
    }

    init {
        init()
    }


    private fun init() {
        val contentView = LayoutInflater.from(context).inflate(R.layout.pay_dialog_lease_progress, null)
        setView(contentView)
        setCancelable(false)
        timer = Timer()
        // Created here, so posted runnables run on the Looper of the thread that builds the
        // dialog.
        handler = Handler()
        boxSlotView = contentView.findViewById(R.id.boxSlotView)

        //显示促销
        RetrofitHelper.getInstance().getApi(PayApi::class.java).promotionTips()
                .subscribe({
                    // A failed promotion request is ignored and does not affect the lease flow.
                    autoText.showTips(it)
                })
                {

                }

    }

    fun show(boxNo : String) {
        super.show()

        //发起租借
        RetrofitHelper.getInstance().getApi(PayApi::class.java).loan(boxNo, "b")
                .subscribe({

                    if (it != null) {
                        boxSlotView!!.startAnim(it.slot)
                    }

                    // 每2秒轮询一次解锁结果
                    timer!!.schedule(object : TimerTask() {
                        override fun run() {

                            // For example, count 29 gives 0 and count 30 gives 1, which tells the
                            // server this is the last query.
                            val lastQuery: Int = if (count >= MAX_RETRY_COUNT) 1 else 0

                            RetrofitHelper.getInstance().getApi(PayApi::class.java).waitUnlock(boxNo, lastQuery)
                                    .subscribe({
                                        // A non-empty order number means the unlock succeeded.
                                        if (null != it && !TextUtils.isEmpty(it.orderNo)) {
                                            //结束等待
                                            timer?.cancel()
                                            // Drops queued progress updates so none run after the
                                            // dialog closes.
                                            handler!!.removeCallbacksAndMessages(null)

                                            dismiss()

                                            AppManager.getInstance().currentActivity!!.finish()
                                            //前往租借中的界面
                                            ModuleManager.getInstance().payModule!!.gotoLeaseStatus(boxNo, it.slot)

                                        } else {
                                            // Only a final query counts as a failure, and an
                                            // earlier empty result just waits for the next tick.
                                            if (lastQuery == 1 && timer != null) {
                                                // 获取租借信息失败
                                                onUnlockFaliedListener?.onUnlockFailed()
                                                timer!!.cancel()
                                                handler!!.removeCallbacksAndMessages(null)
                                                dismiss()
                                            }
                                        }

                                    }, {
                                        // Network errors are handled the same way, so they end the
                                        // dialog only on the final query.
                                        if (lastQuery == 1 && timer != null) {
                                            onUnlockFaliedListener?.onUnlockFailed()
                                            timer!!.cancel()
                                            handler!!.removeCallbacksAndMessages(null)
                                            dismiss()
                                        }
                                    })

                            // The TimerTask runs on the Timer's background thread, so view updates
                            // are posted to the Handler's thread.
                            handler!!.post {
                                // For example, count 15 gives 15 × 3.33, which is 50. Count 31
                                // gives 103, which the check below clamps to 100.
                                var progress :Int = (count * (100f / MAX_RETRY_COUNT.toFloat())).toInt()


                                if (progress > 100) {
                                    progress = 100
                                }
                                pbWrite!!.progress = progress
                                tvProgress!!.text = "解锁中 $progress%"

                            }



                            count++
                        }
                    }, 0, 2000)

                }, {
                    // If the lease request itself fails, no polling is scheduled and the listener
                    // is told at once.
                    dismiss()

                    onUnlockFaliedListener?.onUnlockFailed()

                })


    }

    /**
     * Stops polling and pending progress posts without dismissing the dialog.
     */
    fun dettach() {
        handler?.removeCallbacksAndMessages(null)
        timer?.cancel()
    }

    fun setOnUnlockFaliedListener(onUnlockFaliedListener : OnUnlockFaliedListener) {
        this.onUnlockFaliedListener = onUnlockFaliedListener
    }

    interface OnUnlockFaliedListener {
        fun onUnlockFailed()
    }
}
