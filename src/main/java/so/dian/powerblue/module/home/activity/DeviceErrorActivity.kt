/*
 * Shows an error screen whose alert text, message, toolbar title and image are chosen by the
 * DeviceError passed in the intent. Only the QUEUE case is live: it shows a disabled reloan button
 * and starts a one-second Timer. Each tick counts `count` down, draws it as mm:ss on the UI thread
 * through a Handler, and calls requestUserLock to have the view model poll the lock. The view
 * model's waitLockLiveData answers back: an unlock sets `count` to 0 and enables reloan, otherwise
 * the first reply seeds `count` from leftSecond. onDestroy stops the timer and drops pending
 * posts.
 */
package so.dian.powerblue.module.home.activity

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v4.content.LocalBroadcastManager
import android.view.View

import com.alibaba.fastjson.JSONObject
import com.bumptech.glide.Glide

import java.util.Timer
import java.util.TimerTask

import kotlinx.android.synthetic.main.activity_device_error.*

import so.dian.framework.AppManager
import so.dian.framework.activity.ToolbarActivity
import so.dian.powerblue.R
import so.dian.powerblue.constant.DeviceError
import so.dian.powerblue.constant.PowerConstant
import so.dian.powerblue.module.home.viewmodel.DeviceErrorViewModel

class DeviceErrorActivity : ToolbarActivity(), View.OnClickListener {
    /**
     * Both buttons call AppManager.finishActivityUtil with "MapActivity"; reloan also sends
     * ACTION_BOX_RELOAN through LocalBroadcastManager, so only receivers in this process hear it.
     */
    override fun onClick(view: View) {
        if (view.id == R.id.btBack) {
            AppManager.getInstance().finishActivityUtil("MapActivity")
        }else if(view.id == R.id.btReloan){
            AppManager.getInstance().finishActivityUtil("MapActivity")
            LocalBroadcastManager.getInstance(this).sendBroadcast(Intent(PowerConstant.ACTION_BOX_RELOAN))
        }
    }

    private var viewModel: DeviceErrorViewModel? = null
    private var errorType: DeviceError? = null
    internal var timer: Timer? = null
    internal var handler: Handler? = null
    /**
     * -1 means the remaining seconds are not known yet, a positive value is seconds left, and 0
     * means the countdown is over; the wait is over once an unlock enables reloan.
     */
    internal var count = -1

    companion object {
        val ROUTE_PATH = "open_box_error"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_error)
        setToolbar(R.id.toolbar)
        // ViewModelProviders scopes the view model to this activity, so it is kept across
        // configuration changes.
        viewModel = ViewModelProviders.of(this).get(DeviceErrorViewModel::class.java)
        initView()
        observerData()
    }

    private fun observerData() {
        viewModel?.waitLockLiveData?.observe(this,
                Observer<JSONObject> {
                    // Replies are ignored once isFinish is set or when the payload is null.
                    if(!isFinish() && it != null){
                        try {
                            // fastjson's getBooleanValue gives false for a missing key, so a reply
                            // without "unlock" counts as still locked.
                            if(it.getBooleanValue("unlock")){
                                count = 0
                                btReloan.isEnabled = true
                                tvReloan.setBackgroundResource(R.drawable.bg_26c541_r24)
                            }else {
                                // Only the first locked reply seeds the countdown; later replies
                                // leave it alone so the running count is not reset, e.g.
                                // leftSecond 125 gives count 125, shown as 02:05.
                                if(count == -1){
                                    count = it.getInteger("leftSecond")!!
                                }
                            }
                        } catch (e: Exception) {
                            // A failed read, such as a missing leftSecond hitting the non-null
                            // assertion, is printed and leaves count unchanged.
                            e.printStackTrace()
                        }
                    }
                }
        )
    }

    private fun startTimer(){
        // Created on the main thread, so blocks posted from the timer thread run where the views
        // may be touched.
        handler = Handler()
        tvTime.visibility = View.VISIBLE

        // Any earlier timer is cancelled so only one schedule ticks at a time.
        if(timer != null){
            timer!!.cancel()
            timer = null
        }

        timer = Timer()

        // Counts down the queue time each second and polls the lock state every third second
        timer!!.schedule(object : TimerTask() {
            override fun run() {
                // Once the server has reported the unlock (count 0, reloan enabled) the label
                // shows 00:00 and the timer stops, which also ends polling; a countdown that ran
                // out first shows 00:00 and keeps polling.
                if(count == 0 && btReloan.isEnabled && timer != null){
                    handler!!.post {
                        tvTime.setText("00:00")
                    }
                    timer!!.cancel()
                }else {
                    handler!!.post {
                        if(count >= 0){
                            // Worked case: count 65 gives min 1 and sec 5, so the padded branch
                            // shows 01:05; count 130 gives 02:10.
                            val min = count / 60
                            val sec = count % 60
                            if(sec < 10){
                                tvTime.setText("0" + min + ":0" + sec)
                            }else {
                                tvTime.setText("0" + min + ":" + sec)
                            }
                        }

                        // Polls every third second, and on every tick while count is still -1 or
                        // already 0, so the first reply and the unlock are fetched as soon as
                        // possible.
                        if(count%3 == 0 || count == -1){
                            requestUserLock()
                        }
                    }

                    // One decrement per tick; an unknown count of -1 is never decremented.
                    if(count > 0){
                        count--
                    }
                }

            }
        }, 0, 1000)
    }

    internal fun requestUserLock(){
        // The device number comes from the "deviceNo" intent extra and is passed as is to
        // waitUserLock.
        val deviceNo = intent.getStringExtra("deviceNo")
        if(viewModel != null){
            viewModel!!.waitUserLock(deviceNo)
        }
    }

    private fun initView(){
        btBack.setOnClickListener(this)
        btReloan.setOnClickListener(this)
        // The "deviceError" extra picks which set of texts and image is shown.
        errorType = intent.getSerializableExtra("deviceError") as DeviceError
        if (errorType != null) {
            when (errorType) {
                DeviceError.OFFLINE->{
                    tvAlert.text = "这台设备不在线"
                    tvMsg.text = "请联系店员检查设备是否插电"
                    mToolbar?.title = "提示"
                    Glide.with(this).load(R.mipmap.box_error_nonet).into(ivLogo)
                }
                DeviceError.NOAVALIBLE->{
                    tvAlert.text = "没有可用充电宝"
                    tvMsg.text = "充电宝可能电量过低\n请稍后再试"
                    mToolbar?.title = "提示"
                    Glide.with(this).load(R.mipmap.box_error_nodevice).into(ivLogo)
                }
                // The reloan button stays disabled until the observer sees an unlock.
                DeviceError.QUEUE->{
                    btReloan.visibility = View.VISIBLE
                    btReloan.isEnabled = false
                    tvAlert.text = "正在排队使用中"
                    tvMsg.text = "请等待倒计时结束后再租借"
                    mToolbar?.title = "设备被使用"
                    Glide.with(this).load(R.mipmap.box_error_queue).into(ivLogo)
                    startTimer()
                }
                DeviceError.LOWPOWER->{
                    tvAlert.text = "呀，电仔没能量了～\n请提醒店员给设备充电"
                    // LOWPOWER puts its whole message in the alert and leaves the second line
                    // empty.
                    tvMsg.text = ""
                    mToolbar?.title = "提示"
                    Glide.with(this).load(R.mipmap.error_low_power).into(ivLogo)
                }
                DeviceError.QRCODE->{
                    tvAlert.text = "二维码不对哦"
                    tvMsg.text = "请扫示例设备上的二维码进行充电"
                    mToolbar?.title = "提示"
                    Glide.with(this).load(R.mipmap.error_qrcode).into(ivLogo)
                }

                DeviceError.FAILOPEN -> {
                    tvAlert.text = "哎呀，打开失败了"
                    tvMsg.text = "费用已按原路退回到您的账户"
                    mToolbar?.title = "提示"
                    Glide.with(this).load(R.mipmap.error_fail_open).into(ivLogo)
                }

                DeviceError.NOACTIVE -> {
                    tvAlert.text = "该设备未激活"
                    tvMsg.text = "请换台设备试试"
                    mToolbar?.title = "提示"
                    Glide.with(this).load(R.mipmap.error_noactive).into(ivLogo)
                }

                DeviceError.UPDATE -> {
                    tvAlert.text = "设备升级中..."
                    tvMsg.text = "请换台设备试试"
                    mToolbar?.title = "提示"
                    Glide.with(this).load(R.mipmap.error_update).into(ivLogo)
                }

                DeviceError.OTHER -> {
                    tvAlert.text = "哎呀，出错了～"
                    tvMsg.text = "请重新扫码或者换台设备试试"
                    mToolbar?.title = "提示"
                    Glide.with(this).load(R.mipmap.error_other).into(ivLogo)
                }
                DeviceError.NODEVICE -> {
                    tvAlert.text = "设备不存在"
                    tvMsg.text = "请换台设备试试"
                    mToolbar?.title = "提示"
                    Glide.with(this).load(R.mipmap.error_other).into(ivLogo)
                }
                else -> {
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The timer is cancelled and every pending callback removed (a null token removes all), so
        // no posted block touches views after the activity is destroyed.
        if(timer != null){
            timer!!.cancel()
            timer = null
        }
        if(handler != null){
            handler!!.removeCallbacksAndMessages(null)
        }

    }
}
