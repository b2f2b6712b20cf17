/*
 * Shows a charging session screen. It takes an optional DeviceInfo from the launching intent and
 * either renders it at once or asks OldChargeViewModel for the charge time, rendering when
 * chargeTimeLiveData emits. Once a session exists, a ChargingTimer built with this activity's
 * handler is started, and each MSG_UPDATE_TIME message on that handler calls renderTime.
 * renderTime reads leftTime and totalTime from the view model to update the countdown, the percent
 * circle and the buttons. The time views live inside one of two ViewStubs chosen by deviceType, so
 * renderSpecialView must run before renderTime touches them.
 */
package so.dian.powerblue.module.charge.activity

import android.app.Activity
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.content.LocalBroadcastManager
import android.text.TextUtils
import android.view.View
import android.view.ViewStub
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.bumptech.glide.Glide

import qiu.niorgai.StatusBarCompat

import so.dian.common.utils.AppUtils
import so.dian.common.utils.DateUtils
import so.dian.common.utils.StausBarUtils
import so.dian.framework.activity.BaseActivity
import so.dian.framework.module.ModuleManager
import so.dian.framework.view.IconTextView
import so.dian.powerblue.R
import so.dian.powerblue.constant.PowerConstant
import so.dian.powerblue.module.charge.other.ChargingTimer
import so.dian.powerblue.module.charge.view.ChargingBackgroundView
import so.dian.powerblue.module.charge.view.CirclePercentView
import so.dian.powerblue.module.charge.view.DesktopPwdView
import so.dian.powerblue.module.charge.viewmodel.OldChargeViewModel
import so.dian.powerblue.vo.ChargeTime
import so.dian.powerblue.vo.DeviceInfo

class OldChargingActivity : BaseActivity() {

    /**
     * Created in onCreate and started only once a session is known; ended in onDestroy.
     */
    private var mChargingTimer: ChargingTimer? = null
    /**
     * These three text views point into whichever ViewStub renderSpecialView inflated. They stay
     * null until then, and renderTime dereferences them with !!.
     */
    private var tvLeftTime: TextView? = null
    private var tvLeftTimeLabel: TextView? = null
    private var tvChargeFinish: TextView? = null
    private var viewModel: OldChargeViewModel? = null

    /**
     * Runs on the main thread and is handed to the timer. onDestroy clears its queue and then sets
     * it to null.
     */
    private var mHandler: Handler? = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)

            // Any other message code is ignored.
            if (msg.what == ChargingTimer.MSG_UPDATE_TIME) {
                renderTime()
            }
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        StausBarUtils.StatusBarLightMode(this, false)
        StatusBarCompat.translucentStatusBar(this, true)
        setContentView(R.layout.activity_old_charging)

        viewModel = ViewModelProviders.of(this).get(OldChargeViewModel::class.java)

        val extras = intent.extras

        // extras!! throws if the activity was started without extras. A missing deviceInfo entry
        // leaves it null, which makes requestLeftTime fetch the data instead.
        viewModel?.deviceInfo = extras!!.getSerializable("deviceInfo") as DeviceInfo?

        mChargingTimer = ChargingTimer(activity, mHandler)

        // initViews ends with requestLeftTime, so deviceInfo must already be set on the view model
        // here.
        initViews()

        observerData()
    }

    private fun observerData() {
        viewModel?.chargeTimeLiveData?.observe(this, Observer<ChargeTime> {

            // The stubs inflate once; a later value (the kept one after a rotation, then the new
            // fetch) keeps those views.
            if (tvChargeFinish == null) renderSpecialView()

            // A zero currentTime leaves gapTime untouched. Otherwise it stores the reported time
            // minus the device clock, e.g. 1000500 reported against 1000000 local gives 500.
            if (it!!.currentTime != 0L) {
                it.gapTime = it.currentTime - System.currentTimeMillis()
            }

            // The no-charge text is shown only when startTime is 0 and also equals
            // STATUS_AVAILABLE. Every other case starts the timer and the background animation.
            if (it.startTime == 0L && it.startTime == (DeviceInfo.STATUS_AVAILABLE).toLong()) {
                tvChargeFinish!!.text = "无充电信息"
            } else {
                mChargingTimer!!.start()
                findViewById<ChargingBackgroundView>(R.id.chargingBgView).initAnim()
                // Adds thirty animation items, indexes 0 through 29, right away; requestLeftTime
                // adds them after a one-second delay instead.
                for (index in 0..29) {
                    findViewById<ChargingBackgroundView>(R.id.chargingBgView).addAnim()
                }
            }

        })

        viewModel?.errorLiveData?.observe(this, Observer<String> {
            // it!! throws on a null error message.
            toast(it!!)
        })

    }

    private fun initViews() {
        // Closes this screen and broadcasts ACTION_SCAN_QR_CODE through the local broadcast
        // manager, so only receivers inside this app get it.
        findViewById<TextView>(R.id.tvContinueChargeBtn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()

                /// appview 发送扫码消息
                val instance = LocalBroadcastManager.getInstance(activity)
                val intent = Intent(PowerConstant.ACTION_SCAN_QR_CODE)
                instance.sendBroadcast(intent)
            }

        })

        // Moves the content below the translucent status bar set up in onCreate.
        findViewById<RelativeLayout>(R.id.layoutChargingContent).setPadding(0, AppUtils.getStatusBarHeight(this@OldChargingActivity), 0, 0)


        findViewById<TextView>(R.id.tvChargingException).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val usedTime = viewModel?.usedTime!!
                // A usedTime below 1 or above 299999 opens the dialer with CALL_URI. Values from 1
                // to 299999 open the error report screen, whose result comes back to
                // onActivityResult under REQUEST_CODE_REPORT_ERROR.
                if (1 > usedTime || usedTime > 299999) {
                    val intent = Intent(Intent.ACTION_DIAL)
                    intent.data = Uri.parse(PowerConstant.CALL_URI)
                    startActivity(intent)
                } else {
                    val powerModule = ModuleManager.instance.powerModule
                    // Without a powerModule the tap does nothing.
                    if (powerModule != null) {
                        powerModule.gotoReportError(viewModel?.deviceType!!,
                                viewModel?.deviceNo!!,
                                REQUEST_CODE_REPORT_ERROR,
                                activity
                        )
                    }
                }
            }
        })

        findViewById<RelativeLayout>(R.id.layoutQuestionnaireBtn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val powerModule = ModuleManager.instance.powerModule
                if (powerModule != null) {
                    powerModule.gotoMarketSurvey(viewModel?.deviceNo!!)
                }
            }
        })
        findViewById<IconTextView>(R.id.tvChargingClose).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })

        // Every view that depends on the session state starts hidden; renderTime shows the right
        // ones on each tick.
        findViewById<LinearLayout>(R.id.layoutUserInfo).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.tvChargingException).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.tvContinueChargeBtn).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.imageSplash).visibility = View.INVISIBLE

        requestLeftTime()
    }

    /**
     * Type 15 inflates vsStyle2 and fills the desktop password view from the secret in
     * chargeTimeLiveData, if it holds one. Any other type
     * inflates vsStyle1. Both layouts supply the same three text views, which are reset to a
     * loading state.
     */
    private fun renderSpecialView() {
        var specialView: View

        if (viewModel != null && viewModel?.deviceType == 15) {
            specialView = findViewById<ViewStub>(R.id.vsStyle2).inflate()
            findViewById<DesktopPwdView>(R.id.deskPwdView).setShowPwd(viewModel?.chargeTimeLiveData!!.value?.secret ?: "")
        } else {
            specialView = findViewById<ViewStub>(R.id.vsStyle1).inflate()
        }

        tvLeftTime = specialView.findViewById<TextView>(R.id.tvLeftTime)
        tvLeftTimeLabel = specialView.findViewById<TextView>(R.id.tvLeftTimeLabel)
        tvChargeFinish = specialView.findViewById<TextView>(R.id.tvChargeFinish)

        tvLeftTime!!.visibility = View.GONE
        tvLeftTimeLabel!!.visibility = View.GONE
        tvChargeFinish!!.visibility = View.VISIBLE
        tvChargeFinish!!.text = "加载中..."
    }

    override fun onDestroy() {
        super.onDestroy()
        mChargingTimer!!.end()
        // Removes pending timer messages and the delayed addAnim runnable, so neither runs after
        // the activity is gone.
        mHandler!!.removeCallbacksAndMessages(null)
        mHandler = null
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A successful error report closes the charging screen as well.
        if (requestCode == REQUEST_CODE_REPORT_ERROR && resultCode == Activity.RESULT_OK) {
            finish()
        }
    }


    /**
     * Redraws the countdown on every timer tick. The early returns cover three cases: no charge
     * data at all, a device record with the no-charge start value, and fetched data with a zero
     * startTime. After those checks, it switches between the charging and finished layouts.
     */
    private fun renderTime() {
        if (viewModel?.deviceInfo != null &&
                viewModel?.deviceInfo!!.startTime == 0L &&
                viewModel?.deviceInfo!!.startTime == (DeviceInfo.STATUS_AVAILABLE).toLong()) {
            tvChargeFinish!!.text = "无充电信息"
            return
        }

        // With neither a device record nor a fetched value there is nothing to draw yet.
        if (viewModel?.deviceInfo == null && viewModel?.chargeTimeLiveData?.value == null) {
            return
        }

        if (viewModel?.deviceInfo == null  && viewModel?.chargeTimeLiveData!!.value!!.startTime == 0L) {
            return
        }

        val timeLength = viewModel?.leftTime!!.toLong()
        val totalTime = viewModel?.totalTime!!
        // Negative leftTime is clamped to 0 only for the percent; the branch below still tests the
        // raw value.
        val curTime: Long = if (timeLength < 0) 0 else timeLength
        // Gives the percent of time used. For example, totalTime 3600000 and leftTime 900000 give
        // 100 * 2700000 / 3600000 = 75. A totalTime of 0 or less gives 0 instead of dividing by
        // it.
        val percent = if (totalTime > 0) (100 * (totalTime - curTime) / totalTime).toInt() else 0

        if (timeLength > 0) {
            // The value is divided by 1000 before it is formatted.
            tvLeftTime!!.text = DateUtils.time2HourString(timeLength / 1000)
            findViewById<TextView>(R.id.tvChargingException).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvContinueChargeBtn).visibility = View.INVISIBLE
            findViewById<ImageView>(R.id.imageSplash).visibility = View.VISIBLE
            tvLeftTime!!.visibility = View.VISIBLE
            // Only OWNER_MINE gets the plain remaining-time label; any other owner gets the
            // free-time label.
            if (viewModel?.owner != null && viewModel?.owner == DeviceInfo.OWNER_MINE) {
                tvLeftTimeLabel!!.text = "剩余充电时间"
            } else {
                tvLeftTimeLabel!!.text = "剩余免费充电时间"
            }
            tvLeftTimeLabel!!.visibility = View.VISIBLE
            tvChargeFinish!!.visibility = View.GONE
        } else {
            // With no time left, the screen switches to the finished state: the continue button is
            // shown, the exception link is hidden and the background animation stops.
            findViewById<TextView>(R.id.tvChargingException).visibility = View.INVISIBLE
            findViewById<TextView>(R.id.tvContinueChargeBtn).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.imageSplash).visibility = View.INVISIBLE
            tvLeftTime!!.visibility = View.GONE
            tvLeftTimeLabel!!.visibility = View.GONE
            tvChargeFinish!!.text = "充电已结束"
            tvChargeFinish!!.visibility = View.VISIBLE
            findViewById<ChargingBackgroundView>(R.id.chargingBgView).stopAnim()
        }

        // 用户信息
        val payUser = viewModel?.deviceInfo?.payUser
        // A payer with an avatar URL shows the user block and hides the exception link, overriding
        // the visibility set above.
        if (payUser != null && !TextUtils.isEmpty(payUser.picUrl)) {
            findViewById<LinearLayout>(R.id.layoutUserInfo).visibility = View.VISIBLE
            Glide.with(this).load(payUser.picUrl).into(findViewById<ImageView>(R.id.imageUserAvatar))
            findViewById<TextView>(R.id.tvUserInfo).text = "已付过款"

            findViewById<TextView>(R.id.tvChargingException).visibility = View.INVISIBLE
        } else {
            findViewById<LinearLayout>(R.id.layoutUserInfo).visibility = View.INVISIBLE
            findViewById<ImageView>(R.id.imageUserAvatar).setImageURI(null)
            findViewById<TextView>(R.id.tvChargingException).visibility = View.VISIBLE
        }

        // Type 15 layouts are not given a percent or charge hint here, so these views are only
        // updated for other types.
        if (viewModel == null || viewModel?.deviceType != 15) {
            findViewById<CirclePercentView>(R.id.circleView).updatePercent(percent)

            if (timeLength > 0) {
                findViewById<LinearLayout>(R.id.layoutChargeHint).visibility = View.VISIBLE
            } else {
                findViewById<LinearLayout>(R.id.layoutChargeHint).visibility = View.GONE
            }
        }
    }

    /**
     * With no device record, the view model fetches the data and the chargeTimeLiveData observer
     * does the rendering. Otherwise the record is rendered here without a request.
     */
    private fun requestLeftTime() {
        if (viewModel?.deviceInfo == null) {
            viewModel?.requestLeftTime()
        } else {
            /// 如果有设备数据了就不请求远程的数据了
            renderSpecialView()

            if (viewModel!!.deviceInfo!!.startTime == 0L && viewModel!!.deviceInfo!!.startTime == (DeviceInfo.STATUS_AVAILABLE).toLong()) {
                tvChargeFinish!!.text = "无充电信息"
            } else {
                mChargingTimer!!.start()
                findViewById<ChargingBackgroundView>(R.id.chargingBgView).initAnim()
                // The extra animation items are added one second later through the handler;
                // onDestroy removes this runnable if it is still pending.
                mHandler!!.postDelayed(object : Runnable {
                    override fun run() {
                        for (index in 0..29) {
                            findViewById<ChargingBackgroundView>(R.id.chargingBgView).addAnim()
                        }
                    }
                }, 1000)
            }
        }
    }

    companion object {

        var ROUTE_PATH = "old_charging"
        private val TAG = "OldChargingActivity"

        /**
         * Matched in onActivityResult to recognise the result of the error report screen.
         */
        var REQUEST_CODE_REPORT_ERROR = 1000
    }
}
