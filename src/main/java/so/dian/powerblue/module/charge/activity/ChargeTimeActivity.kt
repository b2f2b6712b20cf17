/*
 * Shows the current charging session, either a battery rental or a desktop charger, chosen by the
 * "type" intent extra. onCreate stores the type in the view model, registers the LiveData
 * observers, then asks the view model for the matching data. When that data arrives, the observer
 * inflates a member or non-member layout into flBottom and wires its buttons. The desktop path
 * runs a one-second timer that counts down the remaining time and closes back to MapActivity when
 * it reaches zero. onDestroy cancels that timer.
 */
package so.dian.powerblue.module.charge.activity

import android.app.Activity
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.text.style.StrikethroughSpan
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import com.javalong.richtext.RichText
import com.javalong.richtext.TextSpanOperation

import java.util.Timer

import kotlin.concurrent.timer

import so.dian.common.utils.DateUtils
import so.dian.common.utils.ProgressDlgUtils
import so.dian.framework.AppManager
import so.dian.framework.activity.ToolbarActivity
import so.dian.framework.module.ModuleManager
import so.dian.framework.user.UserManager
import so.dian.framework.view.IconTextView
import so.dian.powerblue.R
import so.dian.powerblue.dialog.ConfirmDialog
import so.dian.powerblue.module.charge.viewmodel.ChargeTimeViewModel

class ChargeTimeActivity : ToolbarActivity() {
    /**
     * Set only by initDesktopView; it runs on a background thread until cancelled in onDestroy or
     * by the next value's initDesktopView.
     */
    private var chargeTimer: Timer? = null
    /**
     * Assigned in onCreate before observeData, because the observers and click handlers all read
     * from it.
     */
    lateinit var viewModel: ChargeTimeViewModel
    lateinit var dlgUtil: ProgressDlgUtils

    companion object {
        const val ROUTE_PATH = "charge_time"
        /**
         * Values of the "type" extra; any value other than BATTERY takes the desktop path.
         */
        const val BATTERY = 1
        const val DESKTOP = 2
        val REPORT_ERROR_REQUEST_CODE = 100
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_charge_time)
        dlgUtil = ProgressDlgUtils(this)
        viewModel = ViewModelProviders.of(this).get(ChargeTimeViewModel::class.java)
        // A missing extra defaults to BATTERY.
        viewModel.type = intent.getIntExtra("type", BATTERY)
        // Observers are registered before the requests, so the first result posted by the view
        // model reaches a view initializer.
        observeData()
        if (viewModel.type == BATTERY) {
            viewModel.requestBoxOrder()
        } else {
            viewModel.requestLeftTime()
        }
    }

    private fun observeData() {
        viewModel.chargeTimeLiveData.observe(this, Observer {
            initDesktopView()
        })
        viewModel.boxChargingOrderLiveData.observe(this,
            Observer {
                initBatteryView()
            })
        // A completed lose request hides the progress dialog opened in cancelClick and returns to
        // MapActivity.
        viewModel.loseRequestLiveData.observe(this,
            Observer {
                dlgUtil.hideProgressDialog()
                AppManager.getInstance().finishActivityUtil("MapActivity")
            })
    }

    /**
     * The empty override swallows Back, so the screen is left only through the home icon, the
     * timer, a lost-battery result or a report-error result.
     */
    override fun onBackPressed() {

    }

    private fun initBatteryView() {
        // Members get a layout with an extra tvOldPrice field, which is filled further down under
        // the same isMember check.
        val layoutId = if (UserManager.getInstance().userInfo.isMember) {
            R.layout.view_arclayout_member_battery
        } else {
            R.layout.view_arclayout_battery
        }
        // The layout replaces the children of flBottom, so the findViewById calls below only
        // resolve after this line.
        LayoutInflater.from(this).inflate(layoutId, findViewById<FrameLayout>(R.id.flBottom).apply { removeAllViews() })
        findViewById<View>(R.id.icHome).setOnClickListener {
            AppManager.getInstance().finishActivityUtil("MapActivity")
        }

        val chargingOrder = viewModel.boxChargingOrderLiveData.value
        if (chargingOrder != null) {
            setUseDay(findViewById(R.id.tvUseDay), chargingOrder.usedTime)
            findViewById<TextView>(R.id.tvPrice).text = chargingOrder.cost
            findViewById<View>(R.id.icError).setOnClickListener {
                val powerInterface =
                    ModuleManager.getInstance().powerModule
                // The last argument picks the scan action: 2 here, 1 for return and 0 for pick
                // below.
                powerInterface?.gotoScanCode(
                    chargingOrder.boxNo!!,
                    chargingOrder.orderNo!!,
                    2
                )
            }
            if (UserManager.getInstance().userInfo.isMember) {
                val builder =
                    RichText.Builder(this).text("${chargingOrder.price}元")
                // The strikethrough spans the whole text, from index 0 to its length. For a price
                // of "10", that covers all three characters of "10元".
                builder.addTextSpanOperation(
                    TextSpanOperation(
                        0, ("${chargingOrder.price}元").length, StrikethroughSpan()
                    )
                )
                builder.build(findViewById(R.id.tvOldPrice))
            }
        }
        // The tips are joined with no separator and captured once. A later update to the LiveData
        // does not change what the rules dialog shows.
        val sbAlert = StringBuilder()
        chargingOrder?.loanInfo?.getJSONArray("tips")?.forEach {
            sbAlert.append(it.toString())
        }
        findViewById<View>(R.id.llRuleClick).setOnClickListener {
            AlertDialog.Builder(this).setTitle("充电规则").setMessage(sbAlert).create().show()
        }
        findViewById<View>(R.id.llBatteryReturn).setOnClickListener {
            // These handlers read the LiveData value again at click time rather than using the
            // chargingOrder captured above.
            viewModel.boxChargingOrderLiveData.value?.let { chargingOrder ->
                val powerInterface =
                    ModuleManager.getInstance().powerModule
                powerInterface?.gotoScanCode(
                    chargingOrder.boxNo,
                    chargingOrder.orderNo,
                    1
                )
            }

        }
        findViewById<View>(R.id.llBatteryPick).setOnClickListener {
            viewModel.boxChargingOrderLiveData.value?.let { chargingOrder ->
                val powerInterface =
                    ModuleManager.getInstance().powerModule
                powerInterface?.gotoScanCode(
                    chargingOrder.boxNo,
                    chargingOrder.orderNo,
                    0
                )
            }
        }
        findViewById<View>(R.id.llBatteryLost).setOnClickListener {
            val dialog =
                ConfirmDialog(
                    this,
                    "确认丢失",
                    "确认后将结束本次订单\n并扣除99元",
                    "确认",
                    "取消"
                )
            dialog.setOnButtonClickListener(object : ConfirmDialog.OnButtonClickListener {
                override fun okClick() {
                }

                override fun cancelClick() {
                    // The progress dialog stays up until loseRequestLiveData emits.
                    dlgUtil.showProgressDialog("请稍候...")
                    viewModel.requestBoxLose()
                }

            })
            dialog.show()
        }
        // One listener, shared by ivHuge and tvHuge, flips llBottom and vLine between VISIBLE and
        // GONE and swaps the toggle icon to match.
        val toggleClick = View.OnClickListener {
            if (findViewById<LinearLayout>(R.id.llBottom).visibility == View.GONE) {
                findViewById<LinearLayout>(R.id.llBottom).visibility = View.VISIBLE
                findViewById<IconTextView>(R.id.icToggle).text = resources.getString(R.string.ic_common_expand)
                findViewById<View>(R.id.vLine).visibility = View.VISIBLE
            } else {
                findViewById<LinearLayout>(R.id.llBottom).visibility = View.GONE
                findViewById<IconTextView>(R.id.icToggle).text = resources.getString(R.string.ic_common_collapse)
                findViewById<View>(R.id.vLine).visibility = View.GONE
            }
        }
        findViewById<View>(R.id.ivHuge).setOnClickListener(toggleClick)
        findViewById<View>(R.id.tvHuge).setOnClickListener(toggleClick)
    }

    /**
     * 设置具体时间
     * @param time 单位为秒
     */
    private fun setUseDay(tv: TextView, time: Long) {
        // time is in seconds. For example, 90061 passes the 86400 check and gives day 1 and hour
        // 90061/3600 % 24 = 1, so "1天1小时". The value 3725 falls below it and gives hour 1 and
        // minute 62 % 60 = 2.
        if (time >= 1 * 24 * 60 * 60) {
            val day = time / 24 / 60 / 60
            val hour = time / 60 / 60 % 24
            tv.text = "${day}天${hour}小时"
        } else {
            val hour = time / 60 / 60 % 24
            val minute = time / 60 % 60
            tv.text = "${hour}小时${minute}分钟"
        }
    }

    private fun initDesktopView() {
        val layoutId = if (UserManager.getInstance().userInfo.isMember) {
            R.layout.view_arclayout_member_desktop
        } else {
            R.layout.view_arclayout_desktop
        }
        LayoutInflater.from(this).inflate(layoutId, findViewById<FrameLayout>(R.id.flBottom).apply { removeAllViews() })
        findViewById<View>(R.id.icError).setOnClickListener {
            viewModel.chargeTimeLiveData.value?.let { chargingOrder ->
                val powerInterface =
                    ModuleManager.getInstance().powerModule
                // The report screen is started for a result with REPORT_ERROR_REQUEST_CODE, and
                // onActivityResult handles the reply.
                powerInterface?.gotoReportError(
                    chargingOrder.deviceType,
                    chargingOrder.deviceNo,
                    REPORT_ERROR_REQUEST_CODE,
                    this@ChargeTimeActivity
                )
            }
        }
        viewModel.chargeTimeLiveData.value?.let {
            // i starts at -1, so the first tick counts 0 elapsed seconds and shows the full
            // remaining time.
            var i = -1
            chargeTimer?.cancel()
            chargeTimer = timer(period = 1000) {
                i++
                val costTime = (it.endTime - it.currentTime) / 1000
                val lastTime = costTime - i
                // At zero or below the screen is left, but the timer is cancelled only in
                // onDestroy or by the next value.
                if (lastTime <= 0) {
                    AppManager.getInstance().finishActivityUtil("MapActivity")
                } else {
                    // The timer body runs off the main thread, so text updates are posted to the
                    // UI thread.
                    runOnUiThread {
                        if (lastTime > 60 * 60) {
                            findViewById<TextView>(R.id.tvLastTime).text =
                                DateUtils.time2HourString(lastTime)
                        } else {
                            findViewById<TextView>(R.id.tvLastTime).text =
                                DateUtils.time2MinuteString(lastTime)
                        }

                    }
                }
            }
        }
        findViewById<View>(R.id.icHome).setOnClickListener {
            AppManager.getInstance().finishActivityUtil("MapActivity")
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result for REPORT_ERROR_REQUEST_CODE closes this screen; other results leave
        // it open.
        if (requestCode == REPORT_ERROR_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops further ticks from calling findViewById or finishActivityUtil after the
        // activity is gone. Setting the field to null lets a second call do nothing.
        chargeTimer?.cancel()
        chargeTimer = null
    }
}
