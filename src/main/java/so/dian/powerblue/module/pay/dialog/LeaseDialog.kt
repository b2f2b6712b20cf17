/*
 * Confirms a rental, then polls the server once a second while a countdown runs. OK swaps the
 * first step for a loading step and starts a Timer whose background thread calls waitLock on each
 * tick. UI changes are posted to a Handler created in init. waitTime is the shared countdown: each
 * tick posts its display and decrement, and waitLock reads it to mark the last request and decide
 * when to stop. A cancel answer shows a third step and, after two seconds, opens the return
 * screen. An ended countdown opens the charging screen instead.
 */
package so.dian.powerblue.module.pay.dialog

import android.content.Context
import android.os.Handler
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.javalong.rr.api.RetrofitHelper
import java.util.Timer
import java.util.TimerTask
import so.dian.framework.AppManager
import so.dian.framework.map.location.LocationManager
import so.dian.framework.module.ModuleManager
import so.dian.powerblue.R
import so.dian.powerblue.api.PayApi
import so.dian.powerblue.vo.BoxLoan
import so.dian.powerblue.vo.DeviceInfo

/**
 * borrow dialog
 */
class LeaseDialog(context: Context) : AlertDialog(context, R.style.ConfirmDialogStyle), View.OnClickListener {

    private var onButtonClickListener: OnButtonClickListener? = null
    lateinit var rootView: View
    internal var timer: Timer? = null
    /**
     * Seconds left. Ticks keep polling while it is above -1, and it only drops when the posted
     * display update runs on the handler's thread.
     */
    internal var waitTime = 15
    /**
     * Built in init on the constructing thread, so posted runnables run on that thread's looper.
     */
    internal var handler: Handler? = null

    init {
        init()
    }

    private fun init() {
        rootView = LayoutInflater.from(context).inflate(R.layout.pay_dialog_lease, null)
        setView(rootView)
        setCancelable(false)
        rootView.findViewById<TextView>(R.id.tvPayLeaseCancel).setOnClickListener(this)
        rootView.findViewById<TextView>(R.id.tvPayLeaseOk).setOnClickListener(this)
        handler = Handler()
    }

    override fun onClick(v: View) {
        when {
            v.id == R.id.tvPayLeaseCancel -> {
                dismiss()
                onButtonClickListener?.cancelClick()
            }
            // OK leaves the dialog open; it stays up through the wait and is closed from
            // waitLock's callbacks.
            v.id == R.id.tvPayLeaseOk -> {
                startTimer()
                onButtonClickListener?.okClick()
            }
        }
    }

    private fun startTimer() {
        Glide.with(context)
                .load(R.drawable.loading)
                .into(rootView.findViewById<ImageView>(R.id.ivLoading))
        rootView.findViewById<LinearLayout>(R.id.llStep1).visibility = View.GONE
        rootView.findViewById<RelativeLayout>(R.id.rlStep2).visibility = View.VISIBLE
        timer = Timer()
        // The first tick fires after one second and then every second on the Timer's own thread,
        // which is why view work goes through handler.
        timer!!.schedule(object : TimerTask() {
            override fun run() {
                if (waitTime > -1) {
                    handler!!.post(object : Runnable {
                        override fun run() {
                            findViewById<TextView>(R.id.tvTime)!!.text = "倒计时（${waitTime}s）"
                            waitTime--
                        }
                    })
                    // A request goes out on every tick, whether or not the posted decrement has
                    // run yet.
                    waitLock()
                }
            }
        }, 1000, 1000)
    }

    internal fun waitLock() {
        // The argument is 1 only when waitTime is exactly 0, which flags the last poll; otherwise
        // it is 0.
        RetrofitHelper.getInstance().getApi(PayApi::class.java).waitLock(if (waitTime == 0) 1 else 0)
                .subscribe({ lease: BoxLoan? ->
                    if (lease != null && lease.action == DeviceInfo.BOX_ORDER_CANCEL) {
                        // Polling stops at once; the third step shows now, and the dialog closes
                        // two seconds later.
                        timer?.cancel()
                        handler!!.post(object : Runnable {
                            override fun run() {
                                rootView.findViewById<RelativeLayout>(R.id.rlStep2).visibility = View.GONE
                                rootView.findViewById<RelativeLayout>(R.id.rlStep3).visibility = View.VISIBLE
                            }
                        })
                        handler!!.postDelayed(object : Runnable {
                            override fun run() {
                                dismiss()
                                timer?.cancel()
                                handler!!.removeCallbacksAndMessages(null)
                                if (lease.action == DeviceInfo.BOX_ORDER_CANCEL) {
                                    ModuleManager.instance.powerModule!!.gotoReturnCommit(0)
                                }
                            }
                        }, 2000)
                        return@subscribe
                    }

                    // This is reached only for an answer that is not a cancel. Once the countdown
                    // is over, polling and pending posts stop, the map activity is finished, and
                    // charging opens at the current location.
                    if (waitTime <= 0) {
                        timer?.cancel()
                        handler!!.removeCallbacksAndMessages(null)
                        val latitude = LocationManager.instance.locationInfo!!.latitude
                        val longitude = LocationManager.instance.locationInfo!!.longitude

                        AppManager.instance.finishActivityUtil("MapActivity")
                        ModuleManager.instance.powerModule!!.gotoBatteryCharging(latitude, longitude)
                    }

                }, {
                    // A failed final check ends the wait as an answer without a cancel does.
                    if (waitTime <= 0) {
                        timer?.cancel()
                        handler!!.removeCallbacksAndMessages(null)
                        AppManager.instance.finishActivityUtil("MapActivity")
                        ModuleManager.instance.powerModule!!.gotoBatteryCharging(LocationManager.instance.locationInfo!!.latitude, LocationManager.instance.locationInfo!!.longitude)
                    }
                })
    }

    /**
     * Optional; without it, the buttons still change the dialog but report nothing.
     */
    fun setOnButtonClickListener(onButtonClickListener: OnButtonClickListener) {
        this.onButtonClickListener = onButtonClickListener
    }

    interface OnButtonClickListener {
        fun cancelClick()

        fun okClick()
    }
}
