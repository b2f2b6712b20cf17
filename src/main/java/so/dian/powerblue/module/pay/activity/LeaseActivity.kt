/*
 * Shows the rental offer for one device passed in through the intent, lets the user buy a
 * membership and starts a borrow. onCreate registers the LiveData observers, then posts the
 * DeviceInfo into the LeaseViewModel, so every render goes through the deviceInfoLiveData observer
 * into renderView. The membership purchase runs in the ViewModel: an order response opens Alipay
 * or WeChat according to paywayLiveData, and a success flag triggers a refresh of the device info.
 * The borrow button either hands off to the deposit flow and finishes this screen, or opens an
 * unlock progress dialog that can be retried after a failure.
 */
package so.dian.powerblue.module.pay.activity

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.text.TextUtils
import android.text.style.StrikethroughSpan
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.javalong.richtext.RichText
import com.javalong.richtext.TextSpanOperation
import so.dian.common.utils.ProgressDlgUtils
import so.dian.framework.AppManager
import so.dian.framework.activity.ToolbarActivity
import so.dian.framework.alibaba.AliPayUtil
import so.dian.framework.module.ModuleManager
import so.dian.framework.user.UserManager
import so.dian.framework.view.IconTextView
import so.dian.framework.wechat.WxManager
import so.dian.powerblue.R
import so.dian.powerblue.constant.PayConstant
import so.dian.powerblue.dialog.MemberPrivilegeDialog
import so.dian.powerblue.module.pay.dialog.BorrowErrorDialog
import so.dian.powerblue.module.pay.dialog.LeaseProgressDialog
import so.dian.powerblue.module.pay.view.UserAgreementCheckView
import so.dian.powerblue.module.pay.viewmodel.LeaseViewModel
import so.dian.powerblue.view.shadow.ShadowLayout
import so.dian.powerblue.vo.DeviceInfo

/**
 * The activity is its own click listener for the borrow and wallet buttons, so onClick dispatches
 * on the view id.
 */
class LeaseActivity : ToolbarActivity(), View.OnClickListener {
    lateinit var viewModel: LeaseViewModel
    /**
     * Shared progress dialog: it is shown before each asynchronous step and hidden by the
     * observers or by onDestroy.
     */
    private lateinit var mDlgUtil: ProgressDlgUtils

    companion object {
        const val ROUTE_PATH = "lease"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lease)
        setToolbar(R.id.toolbar)
        // Scoped to this activity, so the ViewModel and its LiveData values outlive a
        // configuration change.
        viewModel = ViewModelProviders.of(this).get(LeaseViewModel::class.java)
        mDlgUtil = ProgressDlgUtils(this)
        // Observers are attached before the first value is set, so posting deviceInfo below is
        // what drives the first renderView call.
        observeData()
        // The screen cannot render without a device, so a missing extra closes it at once.
        val deviceInfo = intent.extras.getSerializable("deviceInfo") as DeviceInfo?
        if (deviceInfo == null) {
            finish()
            return
        }
        viewModel.deviceInfoLiveData.value = deviceInfo
        // Defaults to true, which sends the borrow button to the deposit flow unless the caller
        // says otherwise.
        viewModel.needDeposit = intent.getBooleanExtra("needDeposit", true)
        // Opened by gotoLeaseAndUnlock: the box waits to open, so the unlock starts without a tap.
        if (intent.getBooleanExtra("unlock", false)) {
            waitUnlock()
        }
    }

    private fun observeData() {
        viewModel.deviceInfoLiveData.observe(this, Observer { deviceInfo->
            deviceInfo?.apply {
                renderView(this)
            }
        })
        viewModel.paySuccessLiveData.observe(this, Observer { success->
            if (success == null || !success) {
                mDlgUtil.hideProgressDialog()
            } else {
                mDlgUtil.hideProgressDialog()
                viewModel.refreshDeviceInfo()
            }
        })
        viewModel.orderRespLiveData.observe(this, Observer { orderResp->
            mDlgUtil.hideProgressDialog()
            // A zero-pay order needs no payment app, so the spinner is cleared and nothing else
            // happens.
            if (orderResp!!.isZeropay) {
                return@Observer
            }
            // The payment app is chosen by the payway stored in the ViewModel, not by anything
            // carried in the response.
            if (viewModel.paywayLiveData.value == PayConstant.PAY_TYPE_ALI_PAY_APP) {
                mDlgUtil.showProgressDialog("正在打开支付宝")
                AliPayUtil(this).pay(this, orderResp.alipayUrl!!)
            } else if (viewModel.paywayLiveData.value == PayConstant.PAY_TYPE_WE_CHAT_APP) {
                mDlgUtil.showProgressDialog("正在打开微信")
                WxManager.instance.pay(orderResp.payMap!!)
            }
        })
        viewModel.errorLiveData.observe(this, Observer {
            mDlgUtil.hideProgressDialog()
            // Falls back to a fixed message when the error LiveData carries null.
            toast(it ?: "createOrder failed")
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Hides any open progress dialog so it does not outlive the activity.
        mDlgUtil.hideProgressDialog()
    }

    private fun renderView(deviceInfo: DeviceInfo) {
        // One listener is shared by both shop icons; an empty shopId or a null powerModule makes a
        // tap do nothing.
        val goShopListener = View.OnClickListener {
            val shopId = deviceInfo.shopId
            if (!TextUtils.isEmpty(shopId)) {
                ModuleManager.instance.powerModule?.apply {
                    gotoShopDetail(shopId!!, UserManager.instance.userLat, UserManager.instance.userLon)
                }
            }
        }
        findViewById<IconTextView>(R.id.icShop).setOnClickListener(goShopListener)
        findViewById<IconTextView>(R.id.icMShop).setOnClickListener(goShopListener)
        // 商铺信息
        Glide.with(this).load(deviceInfo.shopPic).into(findViewById<ImageView>(R.id.ivShop))
        // 会员信息
        findViewById<TextView>(R.id.tvMemberPrice).apply {
            text = "${deviceInfo.memberPrice}元购买"
        }
        findViewById<TextView>(R.id.tvMemberDesc).apply {
            text = deviceInfo.memberModelCardFree
        }
        // Only this memberModelId shows the member block and wires its click handlers; any other
        // value hides it.
        if (deviceInfo.memberModelId == 3) {
            findViewById<LinearLayout>(R.id.llMember).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    MemberPrivilegeDialog.Builder(this@LeaseActivity, supportFragmentManager)
                            .build()
                            .show(supportFragmentManager, "member_privilege")
                }
            })
            findViewById<TextView>(R.id.tvMemberPrice).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    AlertDialog.Builder(this@LeaseActivity)
                            .setTitle("选择支付方式")
                            .setItems(arrayOf("微信", "支付宝"),
                                    object : DialogInterface.OnClickListener {
                                        // The tapped index is passed straight through, so 0 means
                                        // the first item (微信) and 1 the second (支付宝); reordering
                                        // the array changes what purchaseMember receives.
                                        override fun onClick(di: DialogInterface, index: Int) {
                                            mDlgUtil.showProgressDialog("请稍后...")
                                            viewModel.purchaseMember(index)
                                        }
                                    })
                            .setNegativeButton("取消", null)
                            .create()
                            .show()
                }
            })
            findViewById<RelativeLayout>(R.id.rlMember).visibility = View.VISIBLE
        } else {
            findViewById<RelativeLayout>(R.id.rlMember).visibility = View.GONE
        }
        // 用户协议
        findViewById<IconTextView>(R.id.iconInfo).setOnClickListener {
            ModuleManager.instance.powerModule!!.gotoUserAgreement()
        }
        // 按钮
        findViewById<TextView>(R.id.tvBorrow).setOnClickListener(this)
        findViewById<TextView>(R.id.tvMybag).setOnClickListener(this)
        // The button label follows needDeposit, matching the branch onClick takes.
        if (viewModel.needDeposit) {
            findViewById<TextView>(R.id.tvBorrow).text = "充押金租借"
        } else {
            findViewById<TextView>(R.id.tvBorrow).text = "立即租借"
        }
        // Without loanInfo rendering stops here, so neither price card is filled or toggled and
        // both keep their layout state.
        deviceInfo.loanInfo ?: return
        if (deviceInfo.isMember) {
            findViewById<ShadowLayout>(R.id.slContent).visibility = View.GONE
            findViewById<ShadowLayout>(R.id.slMemberContent).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvMTitle).text = deviceInfo.shopName
            // With a currentPrice of 2.0 the text is "¥2.0 /小时" (9 chars), so the smaller grey
            // styling covers indices 6 to 9, the "/小时" suffix.
            val textPrice = "¥${deviceInfo.loanInfo?.currentPrice} /小时"
            RichText.Builder(this)
                    .fontSize(textPrice.length - 3, textPrice.length, resources.getDimension(R.dimen.y14).toInt())
                    .foreColor(textPrice.length - 3, textPrice.length, Color.parseColor("#909090"))
                    .text(textPrice)
                    .addTextSpanOperation(TextSpanOperation(0, 2, StrikethroughSpan()))
                    .build(findViewById<TextView>(R.id.tvMPrice))
            findViewById<TextView>(R.id.tvMPriceFree).text = deviceInfo.freeTimeTitle
            findViewById<TextView>(R.id.tvMAlert).text = deviceInfo.rates
        } else {
            findViewById<ShadowLayout>(R.id.slContent).visibility = View.VISIBLE
            findViewById<ShadowLayout>(R.id.slMemberContent).visibility = View.GONE
            findViewById<TextView>(R.id.tvTitle).text = deviceInfo.shopName
            // Same price string as the member branch, but with no strikethrough.
            val textPrice = "¥${deviceInfo.loanInfo?.currentPrice} /小时"
            RichText.Builder(this)
                    .fontSize(textPrice.length - 3, textPrice.length, resources.getDimension(R.dimen.y14).toInt())
                    .foreColor(textPrice.length - 3, textPrice.length, Color.parseColor("#909090"))
                    .text(textPrice)
                    .build(findViewById<TextView>(R.id.tvPrice))
        }
    }

    override fun onClick(v: View) {
        if (v.id == R.id.tvBorrow) {
            // Borrowing is blocked until the user agreement box is checked.
            if (!findViewById<UserAgreementCheckView>(R.id.userAgreeView).checked) {
                toast(R.string.alert_uncheck_pay_protocol)
                return
            }
            // The deposit flow takes over the borrow, so this screen finishes after handing it the
            // device number.
            if (viewModel.needDeposit) {
                val deviceNo = viewModel.deviceInfoLiveData.value?.deviceNo
                ModuleManager.instance.payModule!!.gotoDeposit(deviceNo, false)
                finish()
            } else {
                waitUnlock()
            }
        } else if (v.id == R.id.tvMybag) {
            ModuleManager.instance.payModule!!.gotoWallet()
        }
    }

    /**
     * Every call builds a new progress dialog; a failed unlock opens an error dialog whose OK
     * calls this method again, so retries repeat until success or cancel.
     */
    internal fun waitUnlock() {
        val progressDialog = LeaseProgressDialog(this@LeaseActivity)
        progressDialog.setOnUnlockFaliedListener(object : LeaseProgressDialog.OnUnlockFaliedListener {
            override fun onUnlockFailed() {
                val dialog = BorrowErrorDialog(this@LeaseActivity, BorrowErrorDialog.ErrorType.OPEN_ERROR)
                dialog.setOnBorrowErrorListener(object : BorrowErrorDialog.OnBorrowErrorListener {
                    override fun onCancel() {
                        // Cancelling passes the name "MapActivity" to
                        // AppManager.finishActivityUtil instead of only closing this screen.
                        AppManager.instance.finishActivityUtil("MapActivity")
                    }
                    override fun onOk() {
                        waitUnlock()
                    }
                })
                dialog.show()
            }

        })
        val deviceNo = viewModel.deviceInfoLiveData.value?.deviceNo
        // An empty device number shows no dialog, so the user gets no unlock feedback.
        if (!TextUtils.isEmpty(deviceNo)) {
            progressDialog.show(deviceNo!!)
        }
    }
}
