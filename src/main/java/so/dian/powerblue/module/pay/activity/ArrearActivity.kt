/*
 * Shows the arrears owed for a box bill and lets the user repay them with Alipay or WeChat, then
 * sends them on to a lease. The activity only renders state and forwards clicks: ArrearViewModel
 * loads the bill, keeps the chosen pay type, creates the order and reports success or errors
 * through LiveData that observeData binds to the views. A repayment flows from the OK handler
 * (payOk) to doRepayment, then to the order observer, which opens the chosen payment app. A
 * success result then reaches paySuccessAndBorrow. The progress dialog is shown before each step
 * and hidden by the order, error or payment result observers.
 */
package so.dian.powerblue.module.pay.activity

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView

import so.dian.common.utils.ProgressDlgUtils
import so.dian.framework.activity.ToolbarActivity
import so.dian.framework.alibaba.AliPayUtil
import so.dian.framework.module.ModuleManager
import so.dian.framework.view.IconTextView
import so.dian.framework.wechat.WxManager
import so.dian.powerblue.R
import so.dian.powerblue.constant.PayConstant
import so.dian.powerblue.module.pay.viewmodel.ArrearViewModel
import so.dian.powerblue.vo.BoxBillResult
import so.dian.powerblue.vo.DeviceInfo
import so.dian.powerblue.vo.OrderResp

class ArrearActivity: ToolbarActivity(),View.OnClickListener{

    var arrearViewModel: ArrearViewModel?=null
    var mDlgUtil: ProgressDlgUtils? = null
    companion object {
        val ROUTE_PATH = "arrear"
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_arrear)
        setToolbar(R.id.toolbar)
        // ViewModelProviders scopes the view model to this activity, so it survives configuration
        // changes; observers are registered before getBoxBill so the first result has a receiver.
        arrearViewModel= ViewModelProviders.of(this).get(ArrearViewModel::class.java)
        // An order already handed to a payment app before a recreation is not opened again.
        if (savedInstanceState != null) arrearViewModel!!.orderRespLiveData.value = null
        observeData()
        initView()
        arrearViewModel!!.getBoxBill()
    }


    private fun observeData(){
        // Any LiveData emission with a null bill or null walletAmount leaves both price views
        // unchanged.
        arrearViewModel!!.boxBillResultLiveData.observe(this,object : Observer<BoxBillResult>{
            override fun onChanged(t: BoxBillResult?) {
                var walletAmount = t?.walletAmount ?: return
                findViewById<TextView>(R.id.tvWalletPrice).text = walletAmount
                if(walletAmount.isNotEmpty()) {
                    // Shows walletAmount minus its first character; the isNotEmpty check keeps
                    // substring(1) from throwing on an empty string.
                    findViewById<TextView>(R.id.tvPrice).text = walletAmount.substring(1)
                }
            }
        })

        arrearViewModel!!.orderRespLiveData.observe(this,object : Observer<OrderResp>{
            override fun onChanged(t: OrderResp?) {
                // The dialog is hidden before the null check, so a failed order still clears the
                // "进行中" dialog started by payOk.
                mDlgUtil!!.hideProgressDialog()
                t ?: return

                // If the pay type is neither Alipay nor WeChat, no payment app is opened.
                if(arrearViewModel!!.paywayLiveData.value==PayConstant.PAY_TYPE_ALI_PAY_APP) {
                    mDlgUtil!!.showProgressDialog("正在打开支付宝")
                    AliPayUtil(this@ArrearActivity).pay(this@ArrearActivity,t.alipayUrl!!)
                }else if(arrearViewModel!!.paywayLiveData.value==PayConstant.PAY_TYPE_WE_CHAT_APP) {
                    mDlgUtil!!.showProgressDialog("正在打开微信")
                    WxManager.getInstance().pay(t.payMap!!)
                }
            }
        })

        arrearViewModel!!.paywayLiveData.observe(this,object : Observer<Int>{
            override fun onChanged(t: Int?) {
                // Any value other than the Alipay constant, null included, marks WeChat as
                // selected, so exactly one icon is always checked.
                if(t==PayConstant.PAY_TYPE_ALI_PAY_APP){
                    selectPayway(findViewById(R.id.icAliCheck))
                    unSelectPayway(findViewById(R.id.icWechatCheck))
                }else{
                    selectPayway(findViewById(R.id.icWechatCheck))
                    unSelectPayway(findViewById(R.id.icAliCheck))
                }
            }
        })

        arrearViewModel!!.paySuccessLiveData.observe(this,object : Observer<Boolean>{
            override fun onChanged(t: Boolean?) {
                // Null counts as failure, so only an explicit true starts the lease; either way the
                // dialog shown while the payment app opened goes.
                mDlgUtil!!.hideProgressDialog()
                if(t==true){
                    paySuccessAndBorrow()
                }else{
                    toast("支付失败")
                }
            }
        })

        arrearViewModel!!.errorLiveData.observe(this,object : Observer<String>{
            override fun onChanged(t: String?) {
                mDlgUtil!!.hideProgressDialog()
                // Falls back to a fixed message when the error text is null.
                toast(t?:"createOrder failed")
            }
        })
    }

    private fun initView(){
        // Observers above use mDlgUtil with !!; LiveData only delivers once the activity is
        // started, by which time this has run.
        mDlgUtil= ProgressDlgUtils(this)
        (findViewById<TextView>(R.id.tvReturn)).setOnClickListener(this)
        (findViewById<IconTextView>(R.id.iconInfo)).setOnClickListener(this)
        (findViewById<IconTextView>(R.id.iconWallectInfo)).setOnClickListener(this)
        (findViewById<LinearLayout>(R.id.llAlipay)).setOnClickListener(this)
        (findViewById<LinearLayout>(R.id.llWechat)).setOnClickListener(this)
        (findViewById<TextView>(R.id.tvOk)).setOnClickListener(this)
    }

    private fun selectPayway(tv: TextView){
        tv.text = resources.getString(R.string.icon_checkbox_active)
        tv.setTextColor(Color.parseColor("#26C541"))
    }
    private fun unSelectPayway(tv: TextView){
        tv.text = resources.getString(R.string.icon_radio)
        tv.setTextColor(Color.parseColor("#DCDCDC"))
    }

    override fun onClick(view: View) {
        if (view.id == R.id.tvReturn) {
            if(!findViewById<CheckBox>(R.id.checkbox).isChecked){
                toast("请同意《充值说明》")
                return
            }
        }else if(view.id==R.id.iconInfo){
            ModuleManager.getInstance().powerModule!!.gotoUserAgreement()
        }else if(view.id==R.id.iconWallectInfo){
            ModuleManager.getInstance().powerModule!!.gotoUserAgreement()
        }else if (view.id==R.id.llAlipay){
            // Setting the value triggers the pay-type observer, which redraws both check icons.
            arrearViewModel!!.paywayLiveData.value = PayConstant.PAY_TYPE_ALI_PAY_APP
        }else if (view.id==R.id.llWechat){
            arrearViewModel!!.paywayLiveData.value = PayConstant.PAY_TYPE_WE_CHAT_APP
        }else if(view.id==R.id.tvOk){
            payOk()
        }
    }

    private fun payOk(){
        // The agreement checkbox must be ticked before any order is created; otherwise only a
        // toast is shown.
        if(!findViewById<CheckBox>(R.id.checkbox).isChecked){
            toast(R.string.alert_uncheck_pay_protocol)
            return
        }
        // This dialog is hidden by the order or error observer once doRepayment answers.
        mDlgUtil!!.showProgressDialog("进行中")
        arrearViewModel!!.doRepayment()
    }

    /**
     * 支付成功直接跳转兑电页面
     */
    private fun paySuccessAndBorrow(){
        // The activity must be started with a DeviceInfo under "deviceInfo"; a missing extra makes
        // this cast fail.
        val deviceInfo = intent.getSerializableExtra("deviceInfo") as DeviceInfo
        // Type "b" passes the whole DeviceInfo, type "p" passes only its deviceNo, and any other
        // type does nothing.
        if (deviceInfo.type =="b"){
            ModuleManager.getInstance().payModule!!.gotoLease(deviceInfo, false)
        }else if(deviceInfo.type=="p"){
            ModuleManager.getInstance().payModule?.gotoLease(deviceInfo.deviceNo!!, false)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaches the view model and hides the dialog so neither outlives this activity's window;
        // a recreation keeps the view model, and with it the payment result it waits for.
        if (!isChangingConfigurations) arrearViewModel!!.dettachFromActivity()
        mDlgUtil!!.hideProgressDialog()
    }


}
