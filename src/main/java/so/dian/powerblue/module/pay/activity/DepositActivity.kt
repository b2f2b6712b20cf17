/*
 * Runs the deposit top-up screen and the borrow step that follows a successful payment. On
 * creation it loads the recharge amount through DepositViewModel, then reacts to that view model's
 * LiveData for the chosen pay method, the created order, payment success, errors and box loans.
 * The user picks Alipay or WeChat with paywayClick, and payOk starts order creation. The order
 * observer then opens the matching payment SDK. After payment succeeds, the intent's boxNo decides
 * whether to close, loan a battery or unlock a power bank. One ProgressDlgUtils is shared: each
 * action that shows it relies on a later observer to hide it.
 */
package so.dian.powerblue.module.pay.activity

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import so.dian.common.utils.ProgressDlgUtils
import so.dian.framework.AppManager
import so.dian.framework.activity.ToolbarActivity
import so.dian.framework.alibaba.AliPayUtil
import so.dian.framework.map.location.LocationManager
import so.dian.framework.module.ModuleManager
import so.dian.framework.view.IconTextView
import so.dian.framework.wechat.WxManager
import so.dian.powerblue.R
import so.dian.powerblue.constant.PayConstant
import so.dian.powerblue.module.pay.dialog.BorrowErrorDialog
import so.dian.powerblue.module.pay.dialog.LeaseProgressDialog
import so.dian.powerblue.module.pay.viewmodel.DepositViewModel
import so.dian.powerblue.vo.BoxLoan
import so.dian.powerblue.vo.ChargeInfo
import so.dian.powerblue.vo.OrderResp

/**
 *
 * @description: 押金充值界面
 *             </br>
 */
class DepositActivity :ToolbarActivity(){
    /**
     * Route key for this screen; it can be read from outside but only set inside the companion.
     */
    companion object{
        var ROUTE_PATH = "deposit"
            private set
    }


    lateinit var depositViewModel:DepositViewModel

    lateinit var mDlgUtil: ProgressDlgUtils

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_deposit)
        setToolbar(R.id.toolbar)
        // Assigned before observeData, because every observer is registered on this view model's
        // LiveData.
        depositViewModel = ViewModelProviders.of(this).get(DepositViewModel::class.java)
        // An order already handed to a payment app before a recreation is not opened again.
        if (savedInstanceState != null) depositViewModel.orderRespLiveData.value = null
        mDlgUtil = ProgressDlgUtils(this)
        observeData()
        initView()
        // Requests the charge info that fills tvCharge through chargeInfoLiveData.
        depositViewModel.rechargeDeposit()
    }

    private fun observeData() {
        depositViewModel.paywayLiveData.observe(this, object :Observer<Int>{
            override fun onChanged(payway: Int?) {
                // A null value or any value other than Alipay checks WeChat, so WeChat is the
                // default shown before a choice is made.
                if (payway == null || payway != PayConstant.PAY_TYPE_ALI_PAY_APP) {
                    selectPayway(findViewById<IconTextView>(R.id.icWechatCheck))
                    unSelectPayway(findViewById<IconTextView>(R.id.icAliCheck))
                } else {
                    selectPayway(findViewById<IconTextView>(R.id.icAliCheck))
                    unSelectPayway(findViewById<IconTextView>(R.id.icWechatCheck))
                }
            }
        })
        depositViewModel.paySuccessLiveData.observe(this, object :Observer<Boolean>{
            override fun onChanged(b: Boolean?) {
                mDlgUtil.hideProgressDialog()
                if (b!=null && b){
                    paySuccessAndBorrow()
                }
            }
        })
        depositViewModel.errorLiveData.observe(this, object :Observer<String>{
            override fun onChanged(message: String?) {
                mDlgUtil.hideProgressDialog()
                toast(message ?: "createOrder failed")
            }
        })
        depositViewModel.chargeInfoLiveData.observe(this, object :Observer<ChargeInfo>{
            override fun onChanged(chargeInfo: ChargeInfo?) {
                // Shows the amount of the first recharge type only; a null info or list leaves the
                // text null.
                findViewById<TextView>(R.id.tvCharge).text = chargeInfo?.rechargeTypes?.get(0)?.rechargeAmount
            }
        })
        depositViewModel.orderRespLiveData.observe(this, object :Observer<OrderResp>{
            override fun onChanged(orderResp: OrderResp?) {
                mDlgUtil.hideProgressDialog()
                if (orderResp == null){
                    return
                }
                // The pay method is read when the order arrives, not when payOk was pressed, so
                // the current selection decides the SDK.
                if (depositViewModel.paywayLiveData.value != null && depositViewModel.paywayLiveData.value == PayConstant.PAY_TYPE_ALI_PAY_APP) {
                    mDlgUtil.showProgressDialog("正在打开支付宝")
                    val aliPayUtil = AliPayUtil(this@DepositActivity)
                    aliPayUtil.pay(this@DepositActivity,orderResp.alipayUrl!!)
                } else if (depositViewModel.paywayLiveData.value != null && depositViewModel.paywayLiveData.value == PayConstant.PAY_TYPE_WE_CHAT_APP) {
                    mDlgUtil.showProgressDialog("正在打开微信")
                    val payMap = orderResp.payMap
                    WxManager.getInstance().pay(payMap!!)
                }
            }
        })
        depositViewModel.boxLoanLiveData.observe(this,object :Observer<BoxLoan>{
            override fun onChanged(t: BoxLoan?) {
                mDlgUtil.hideProgressDialog()
                // Calls finishActivityUtil with "MapActivity", then opens battery charging at the
                // last known location from LocationManager.
                AppManager.getInstance().finishActivityUtil("MapActivity")
                val lat = LocationManager.getInstance().locationInfo!!.latitude
                val lon = LocationManager.getInstance().locationInfo!!.longitude
                ModuleManager.getInstance().powerModule!!.gotoBatteryCharging(lat,lon)
            }
        })
    }

    /**
     * Only the two check icons change the method; the resulting LiveData change redraws both icons
     * through the paywayLiveData observer.
     */
    fun paywayClick(view: View){
        if (view.id == R.id.icAliCheck){
            depositViewModel.paywayLiveData.value = PayConstant.PAY_TYPE_ALI_PAY_APP
        } else if(view.id == R.id.icWechatCheck){
            depositViewModel.paywayLiveData.value = PayConstant.PAY_TYPE_WE_CHAT_APP
        }
    }


    /**
     * The progress dialog stays up until the success, error or order observer hides it.
     */
    fun payOk(view: View){
        mDlgUtil.showProgressDialog("进行中")
        depositViewModel.doRechargeDeposit()
    }

    private fun initView(){
        mDlgUtil = ProgressDlgUtils(this)
    }

    /**
     * 选中支付
     */
    private fun selectPayway(tv: TextView) {
        tv.text = resources.getString(R.string.icon_checkbox_active)
        tv.setTextColor(Color.parseColor("#26C541"))
    }

    /**
     * 未选中支付
     */
    private fun unSelectPayway(tv: TextView) {
        tv.text = resources.getString(R.string.icon_radio)
        tv.setTextColor(Color.parseColor("#DCDCDC"))
    }

    /**
     * Without a boxNo extra, a successful payment just closes the screen with no borrow.
     */
    private fun paySuccessAndBorrow(){
        val boxNo = intent.getStringExtra("boxNo")
        if (TextUtils.isEmpty(boxNo)){
            finish()
            return
        }
        waitUnlock(boxNo)
    }

    /**
     * isBatteryLoan defaults to false, so a missing extra takes the power-bank unlock path.
     */
    private fun waitUnlock(boxNo:String){
        val isBatteryLoan = intent.getBooleanExtra("isBatteryLoan", false)
        if (isBatteryLoan){
            //借电池
            mDlgUtil.showProgressDialog("请稍候...")
            // The result arrives through boxLoanLiveData, whose observer hides this dialog.
            depositViewModel.loanPower(boxNo)
        }else{
            //借充电宝
            val dialog = LeaseProgressDialog(this)
            dialog.setOnUnlockFaliedListener(object : LeaseProgressDialog.OnUnlockFaliedListener{
                override fun onUnlockFailed() {
                    val errDialog = BorrowErrorDialog(this@DepositActivity, BorrowErrorDialog.ErrorType.OPEN_ERROR)
                    errDialog.setOnBorrowErrorListener(object : BorrowErrorDialog.OnBorrowErrorListener{
                        override fun onOk() {
                            // Retry calls waitUnlock again with the same boxNo, which builds and
                            // shows a new LeaseProgressDialog.
                            waitUnlock(boxNo)
                        }

                        override fun onCancel() {
                            AppManager.getInstance().finishActivityUtil("MapActivity")
                        }
                    })
                    errDialog.show()
                }
            })
            dialog.show(boxNo)
        }

    }

    /**
     * Hides any progress dialog still showing when the activity is torn down.
     */
    override fun onDestroy() {
        super.onDestroy()
        mDlgUtil.hideProgressDialog()
    }
}
