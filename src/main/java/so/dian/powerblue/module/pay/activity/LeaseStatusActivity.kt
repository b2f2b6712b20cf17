/*
 * Shows the countdown screen after a slot unlocks and watches whether the user takes the power
 * bank. A one-second Timer polls the lease status through the view model and posts countdown text
 * to the main thread. The box-loan observer ends the wait once an order number comes back. A
 * countdown reaching zero also ends it. Both endings cancel the timer, close the activity named
 * "MapActivity" and open either the lease-error screen or the charging screen. The timer must be
 * started in onCreate before observeData, since the observer cancels it.
 */
package so.dian.powerblue.module.pay.activity

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.View
import android.view.ViewTreeObserver

import java.util.Timer
import java.util.TimerTask

import kotlinx.android.synthetic.main.activity_lease_status.*

import so.dian.framework.AppManager
import so.dian.framework.activity.ToolbarActivity
import so.dian.framework.module.ModuleManager
import so.dian.powerblue.R
import so.dian.powerblue.module.pay.dialog.LeaseDialog
import so.dian.powerblue.module.pay.dialog.LeaseProgressDialog
import so.dian.powerblue.module.pay.viewmodel.LeaseStatusViewModel
import so.dian.powerblue.vo.BoxLoan
import so.dian.powerblue.vo.DeviceInfo

class LeaseStatusActivity : ToolbarActivity() {
  var leaseDialog: LeaseDialog? = null
  var progressDialog: LeaseProgressDialog? = null
  /**
   * Shared by the polling task, the observer, the dialog and onDestroy; each of them stops the
   * countdown by cancelling it.
   */
  private var timer: Timer? = null

  private var boxNo:String?=null
  /**
   * Seconds elapsed since the timer started, incremented once per tick on the timer thread.
   */
  private var count: Int = 0
    private var handler: Handler? = null

  var leaseStatusViewModel: LeaseStatusViewModel? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_lease_status)
    leaseStatusViewModel = ViewModelProviders.of(this).get(LeaseStatusViewModel::class.java)
    handler = Handler()
    startIntervalRequest()
    startAnimation()
    observeData()

    leaseStatusViewModel!!.getPromotionTips()
  }

  private fun observeData() {
    val tipsLiveData = leaseStatusViewModel!!.tipsLiveData
    tipsLiveData.observe(this, object : Observer<List<String>> {
      override fun onChanged(list: List<String>?) {
        autoText.showTips(list)
      }
    })

    leaseStatusViewModel!!.boxLoanLiveData.observe(this, object :Observer<BoxLoan>{
      override fun onChanged(boxLoan: BoxLoan?) {
        // The first status update replaces the default of 150 with the server's leftSecond. After
        // that the check matches only if leftSecond was 150.
        if (waitMaxTime == 150) {
          waitMaxTime = boxLoan!!.leftSecond
        }
        // A non-empty orderNo means the wait is over. A cancel action leads to the error screen,
        // and any other action leads to the charging screen.
        if (boxLoan != null && !TextUtils.isEmpty(boxLoan.orderNo)) {
          timer!!.cancel()
          AppManager.instance.finishActivityUtil("MapActivity")
          if(boxLoan.action == DeviceInfo.BOX_ORDER_CANCEL){
            ModuleManager.instance.payModule!!.gotoLeaseError(0)
          }else{
             ModuleManager.instance.powerModule!!.gotoBatteryCharging(0.0,0.0)
          }
        }
      }
    })
  }

  private fun startAnimation() {
    val slot = intent.getIntExtra("slot", 0)
    boxNo = intent.getStringExtra("boxNo")
    tvSlot.text = "充电宝已从${slot + 1}号口解锁"
    // The animation needs measured view sizes, so it starts from the layout listener, which runs
    // on every global layout pass.
    boxSlotView!!.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
      override fun onGlobalLayout() {
        boxSlotView!!.startAnim(slot)
      }
    })
  }

  private fun startIntervalRequest() {
    timer = Timer()
    timer!!.schedule(object : TimerTask() {
      override fun run() {
        var isNoBoxReturn = 0
        // The flag is 1 only on the tick where count equals the limit. For example, with a limit
        // of 150, tick 150 sends 1; that tick always polls, whatever the limit.
        if (waitMaxTime - count == 0) {
          isNoBoxReturn = 1
        }
        // Polls on ticks 0, 3, 6 and so on, so roughly every three seconds, and on the final tick.
        if((count%3==0 || isNoBoxReturn==1) && boxNo !=null){
          leaseStatusViewModel?.waitTake(boxNo!!,isNoBoxReturn)
        }
        // TimerTask runs off the main thread, so view updates and navigation are posted to the
        // Handler created in onCreate.
        handler!!.post(object : Runnable {
          override fun run() {
            tvTime.text = "(" + (waitMaxTime - count) + "秒)后将自动上锁，请及时取走充电宝"
            if (waitMaxTime - count < 0) {
              timer!!.cancel()
              AppManager.instance.finishActivityUtil("MapActivity")
              ModuleManager.instance.payModule!!.gotoLeaseError(0)
            }
          }
        })
        count++
      }
    }, 0, 1000)
  }

  override fun onDestroy() {
    super.onDestroy()
    timer?.cancel()
    // Drops posted countdown runnables so none of them touch views after destruction.
    handler?.removeCallbacksAndMessages(null)
    progressDialog?.dettach()
  }

  override fun onBackPressed() {
    // Back is blocked, and the user only gets a toast.
    toast("请取走充电宝")
  }

  fun notBorrow(view: View) {
    // Created once and reused on later taps. Confirming stops both the timer and any pending
    // countdown updates.
    if (leaseDialog == null) {
       leaseDialog = LeaseDialog(this)
       leaseDialog!!.setOnButtonClickListener(object:LeaseDialog.OnButtonClickListener{
        override fun okClick() {
          timer!!.cancel()
          handler!!.removeCallbacksAndMessages(null)
        }

        override fun cancelClick() {

        }
      })
     }
    leaseDialog!!.show()

  }

  private var waitMaxTime = 150

  companion object {
    const val ROUTE_PATH = "lease_status"
  }

}
