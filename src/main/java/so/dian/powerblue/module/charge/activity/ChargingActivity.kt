/*
 * Shows a running power-bank rental order and polls for updates while it is on screen. onResume
 * starts the wave animation, stops GlobalTimer and schedules a Timer that asks ChargingViewModel
 * for the order every 3 seconds; onPause undoes all three. Each order posted to
 * boxChargingOrderLiveData is either routed elsewhere or drawn as used time, cost and an alert
 * row. A lock failure goes to the return flow and a payment-due order goes to the pay screen. The
 * button handlers read boxNo and orderNo back from that same LiveData, so a tap before the first
 * order has arrived does nothing.
 */
package so.dian.powerblue.module.charge.activity

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import java.util.Timer
import java.util.TimerTask

import qiu.niorgai.StatusBarCompat

import so.dian.common.utils.StausBarUtils
import so.dian.framework.activity.ToolbarActivity
import so.dian.framework.module.ModuleManager
import so.dian.powerblue.R
import so.dian.powerblue.constant.PowerConstant
import so.dian.powerblue.module.charge.other.WaveHelper
import so.dian.powerblue.module.charge.view.WaveView
import so.dian.powerblue.module.charge.viewmodel.ChargingViewModel
import so.dian.powerblue.module.home.timer.GlobalTimer
import so.dian.powerblue.vo.BoxChargingOrder
import so.dian.powerblue.vo.DeviceInfo

class ChargingActivity : ToolbarActivity() {
    /**
     * Created in initView, so onResume and onPause depend on onCreate having run first.
     */
    private var waveHelper: WaveHelper? = null
    private var viewModel: ChargingViewModel? = null
    /**
     * Non-null only while polling is active. onResume checks it so a second resume never schedules
     * a second timer, and onPause cancels and clears it.
     */
    private var monitorTimer: Timer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        StausBarUtils.StatusBarLightMode(this, false)
        StatusBarCompat.translucentStatusBar(this, true)

        setContentView(R.layout.activity_charging)
        // The ViewModel is scoped to this activity, so it and its last posted order survive a
        // configuration change.
        viewModel = ViewModelProviders.of(this).get(ChargingViewModel::class.java)
        initView()
        observerData()
    }

    private fun observerData() {
        viewModel?.boxChargingOrderLiveData?.observe(this, Observer {
            // A failed box lock sends the user to the return-charge flow with the order's box and
            // order numbers and skips all rendering below.
            if (it?.action == DeviceInfo.BOX_LOCK_FAILURE) {
                ModuleManager.getInstance().powerModule?.let { module ->
                    module.gotoReturnCharge(it.boxNo!!, it.orderNo!!, true)
                }
                return@Observer
            }

            // Both formatters treat usedTime as seconds: tvDay gets days and hours, and tvTime
            // gets the leftover minutes.
            setUseDay(findViewById(R.id.tvDay), it?.usedTime!!)
            setUseMinute(findViewById(R.id.tvTime), it.usedTime!!)
            setNeedNotBorrow(findViewById(R.id.tvNotBorrow), it.type!!)

            findViewById<TextView>(R.id.tvMoney).text = it.cost
            // The alert row follows the latest order: it is shown while hasException is true and
            // hidden again once it is false.
            findViewById<LinearLayout>(R.id.llAlert).visibility = if (it.hasException) View.VISIBLE else View.GONE

            // The screen is drawn first, and then a payment-due order stops polling and hands over
            // to the pay module.
            if (it.action == DeviceInfo.BOX_ORDER_NEED_PAY_ORDER) {
                needToPay()
            }
        })
    }

    fun onCloseClick(view: View) {
        finish()
    }

    fun onOfficePhoneClick(view: View) {
        val intent = Intent(Intent.ACTION_DIAL)
        val data = Uri.parse("tel:" + "0000-00000000")
        intent.data = data
        startActivity(intent)
    }

    fun onHowReturnClick(view: View) {
        ModuleManager.getInstance().powerModule?.openToolWeb(PowerConstant.WEB_BASE_URL + "common/giveback", "如何归还充电宝", true)
    }

    /**
     * The three scan buttons differ only in the last argument to gotoScanCode: 0 here, 1 in
     * onNotReturn and 2 in onReturnClick.
     */
    fun onNotBorrow(view: View) {
        if (viewModel?.boxChargingOrderLiveData?.value == null) return
        ModuleManager.getInstance().powerModule?.run {
            this.gotoScanCode(
                    viewModel?.boxChargingOrderLiveData?.value?.boxNo!!,
                    viewModel?.boxChargingOrderLiveData?.value?.orderNo!!,
                    0)
        }
    }

    fun onNotReturn(view: View) {
        if (viewModel?.boxChargingOrderLiveData?.value == null) return
        ModuleManager.getInstance().powerModule?.run {
            this.gotoScanCode(
                    viewModel?.boxChargingOrderLiveData?.value?.boxNo!!,
                    viewModel?.boxChargingOrderLiveData?.value?.orderNo!!,
                    1)
        }
    }

    fun onReturnClick(view: View) {
        if (viewModel?.boxChargingOrderLiveData?.value == null) return
        ModuleManager.getInstance().powerModule?.run {
            this.gotoScanCode(
                    viewModel?.boxChargingOrderLiveData?.value?.boxNo!!,
                    viewModel?.boxChargingOrderLiveData?.value?.orderNo!!,
                    2)
        }
    }

    override fun onResume() {
        super.onResume()
        waveHelper!!.start()
        // GlobalTimer is paused while this screen polls on its own, and onPause restarts it.
        GlobalTimer.getInstance().stop()

        if (monitorTimer == null) {
            monitorTimer = Timer()
            // The task runs on the Timer's own background thread, first at once and then every
            // 3000 ms, so requestBoxOrder is called off the main thread.
            monitorTimer?.schedule(object : TimerTask() {
                override fun run() {
                    viewModel?.requestBoxOrder()
                }

            }, 0, 3000)
        }
    }

    override fun onPause() {
        super.onPause()
        waveHelper!!.cancel()
        GlobalTimer.getInstance().start()

        // Cancelling and nulling the timer lets the next onResume build a fresh one, because a
        // cancelled java.util.Timer cannot be scheduled again.
        if (monitorTimer != null) {
            monitorTimer!!.cancel()
            monitorTimer = null
        }
    }

    /**
     * Stops polling before finishing so no further order requests are scheduled, and then opens
     * the lease payment screen.
     */
    private fun needToPay() {
        if (monitorTimer != null) {
            monitorTimer!!.cancel()

            finish()
            ModuleManager.getInstance().payModule?.let {
                it.gotoPayLease()
            }
        }
    }

    private fun initView() {
        waveHelper = WaveHelper(findViewById<WaveView>(R.id.waveView))
        findViewById<WaveView>(R.id.waveView).shapeType = WaveView.ShapeType.SQUARE
    }

    /**
     * Example: 90061 s is at least 86400, so day = 1, hour = 90061 / 3600 % 24 = 1, and the text
     * is "1天1小时".
     */
    private fun setUseDay(tv: TextView, usedTime: Long) {
        when {
            usedTime >= 60 * 60 * 24 -> {
                tv.visibility = View.VISIBLE
                val day = usedTime / 60 / 60 / 24
                val hour = usedTime / 60 / 60 % 24
                tv.text = "${day}天${hour}小时"
            }
            // Between one hour and one day only whole hours are shown; for example, 3700 s gives
            // hour 1 and the text "1小时".
            usedTime >= 60 * 60 -> {
                tv.visibility = View.VISIBLE
                val hour = usedTime / 60 / 60 % 24
                val minute = usedTime / 60 % 60
                tv.text = "${hour}小时"
            }
            else -> {
                // Under one hour the day field is hidden, and tvTime still carries the minutes.
                tv.visibility = View.GONE
                val minute = usedTime / 60 % 60
                tv.text = "${minute}小时"
            }
        }
    }

    /**
     * Shows only the minutes within the current hour; for example, 3700 s is 61 min, which shows
     * as 1.
     */
    private fun setUseMinute(tv: TextView, usedTime: Long) {
        tv.text = "${usedTime / 60 % 60}"
    }

    /**
     * Hides the not-borrowed entry only for type "p". Any other type leaves the visibility as the
     * layout set it.
     */
    private fun setNeedNotBorrow(tv: TextView, type: String) {
        if ("p" == type) {
            tv.visibility = View.GONE
        }
    }

    companion object {

        /**
         * Route name for this screen.
         */
        val ROUTE_PATH = "charging"
    }
}
