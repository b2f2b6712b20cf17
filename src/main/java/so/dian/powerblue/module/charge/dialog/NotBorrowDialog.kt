/*
 * Shows a progress dialog that ticks once a second on a Timer thread after show(). Each tick posts
 * a progress update to the UI through a Handler, and every third tick polls ServerApi.waitLock.
 * The poll result decides when the dialog closes itself and what type it reports to the
 * OnCommitListener: 0 when the server returns DeviceInfo.BOX_ORDER_CANCEL, and 1 once the count
 * reaches 15 without that action. show() and dismiss() both cancel the previous timer and clear
 * pending posts, so a repeated show() leaves a single tick loop running.
 */
package so.dian.powerblue.module.charge.dialog

import android.content.Context
import android.os.Handler
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.widget.ProgressBar
import android.widget.TextView

import com.javalong.rr.api.RetrofitHelper

import io.reactivex.functions.Consumer

import java.util.Timer
import java.util.TimerTask

import so.dian.powerblue.R
import so.dian.powerblue.api.ServerApi
import so.dian.powerblue.vo.BoxLoan
import so.dian.powerblue.vo.DeviceInfo

class NotBorrowDialog(context: Context
) : AlertDialog(context, R.style.ConfirmDialogStyle) {

    protected var tvProgress: TextView? = null
    protected var pbWrite: ProgressBar? = null

    private var onCommitListener: OnCommitListener? = null

    private var handler: Handler? = null
    private var timer: Timer? = null
    /**
     * Ticks run so far; it sets both the percentage and the poll schedule.
     */
    private var count: Int = 0

    interface OnCommitListener {
        fun onCommit(type: Int)
    }

    init {
        init()
    }

    private fun init() {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_not_borrow, null)
        tvProgress = view.findViewById(R.id.tvProgress)
        pbWrite = view.findViewById(R.id.pbWrite)

        setView(view)
    }

    override fun show() {
        super.show()
        if (handler != null) {
            handler!!.removeCallbacksAndMessages(null)
        }
        if (timer != null) {
            timer!!.cancel()
        }
        // Created on the thread that calls show(), so posted Runnables run on that thread's Looper
        // and not on the timer thread.
        handler = Handler()
        timer = Timer()
        timer!!.schedule(object : TimerTask() {
            override fun run() {
                renderView()
            }
        }, 0, 1000L)
    }

    private fun renderView() {
        handler!!.post(object : Runnable {
            override fun run() {
                // Twenty ticks map to 100%, so count 5 gives 25; the clamp holds the bar at 100
                // after tick 20.
                var progress = (count / 20.0 * 100).toInt()
                if (progress > 100) {
                    progress = 100
                }
                if (tvProgress != null) {
                    tvProgress!!.text = "提交中 $progress%"
                }
                if (pbWrite != null) {
                    pbWrite!!.progress = progress
                }
            }
        })

        // Polls on ticks 0, 3, 6 and so on; from tick 15 onward the request argument becomes 1.
        if (count % 3 == 0) {
            val serverApi = RetrofitHelper.getInstance().getApi(ServerApi::class.java)
            serverApi.waitLock(if (count >= 15) 1 else 0)
                .subscribe(object : Consumer<BoxLoan> {
                    public override fun accept(data: BoxLoan?) {
                        if (data != null && data.action == DeviceInfo.BOX_ORDER_CANCEL) {
                            dismiss()
                            submitException(0)
                        } else if (count >= 15) {
                            dismiss()
                            submitException(1)
                        }
                    }
                }, Consumer<Throwable> { })
        }
        count++
    }

    private fun submitException(type: Int) {
        if (onCommitListener != null) {
            onCommitListener!!.onCommit(type)
        }
    }

    override fun dismiss() {
        super.dismiss()
        if (timer != null) {
            timer!!.cancel()
        }
        if (handler != null) {
            handler!!.removeCallbacksAndMessages(null)
        }
    }

    fun setOnCommitListener(onCommitListener: OnCommitListener) {
        this.onCommitListener = onCommitListener
    }
}
