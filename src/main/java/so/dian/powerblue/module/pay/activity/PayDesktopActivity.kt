/*
 * Lets the user pick a payment method for a device and starts the payment. onCreate reads a
 * DeviceInfo from the intent and pushes it into PayDesktopViewModel. All screen updates come from
 * the view model's LiveData observers set up in observeData. Device info renders the shop and
 * price, the payway drives the check icons, and the order response opens the matching payment app.
 * A payment success opens the pay-result screen and closes this one. Clicks only write the payway
 * or ask the view model for an order, so the view model holds all the shared state.
 */
package so.dian.powerblue.module.pay.activity

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide

import so.dian.common.utils.ProgressDlgUtils
import so.dian.framework.activity.ToolbarActivity
import so.dian.framework.alibaba.AliPayUtil
import so.dian.framework.module.ModuleManager
import so.dian.framework.view.IconTextView
import so.dian.framework.wechat.WxManager
import so.dian.powerblue.R
import so.dian.powerblue.constant.PayConstant
import so.dian.powerblue.module.pay.viewmodel.PayDesktopViewModel
import so.dian.powerblue.vo.DeviceInfo
import so.dian.powerblue.vo.OrderResp

class PayDesktopActivity : ToolbarActivity(), View.OnClickListener {


    companion object {
        const val ROUTE_PATH = "pay_desktop"
    }

    /**
     * Progress dialog shown while an order is requested or a payment app opens; the result
     * observers hide it.
     */
    private var mDlgUtil: ProgressDlgUtils? = null
    var payDesktopViewModel: PayDesktopViewModel? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        super.setContentView(R.layout.activity_pay_desktop)
        setToolbar(R.id.tvToolbarTitle)
        payDesktopViewModel = ViewModelProviders.of(this).get(PayDesktopViewModel::class.java)
        mDlgUtil = ProgressDlgUtils(this)

        // Observers are attached before the device info is set, so the value set below reaches
        // renderView once the activity is started.
        observeData()
        initView()

        // The extra must be present: the cast is to a non-null DeviceInfo, so a missing extra
        // throws here.
        val deviceInfo = intent.getSerializableExtra("deviceInfo") as DeviceInfo

        payDesktopViewModel!!.deviceInfoLiveData.value = deviceInfo
        // An order already handed to a payment app before a recreation is not opened again.
        if (savedInstanceState != null) payDesktopViewModel!!.orderRespLiveData.value = null
    }

    private fun observeData() {
        payDesktopViewModel!!.deviceInfoLiveData.observe(this,
                Observer<DeviceInfo> { t ->
                    this@PayDesktopActivity.renderView(t!!)
                }
        )

        payDesktopViewModel!!.errorLiveData.observe(this,
                Observer<String> { t ->
                    mDlgUtil!!.hideProgressDialog()
                    // Falls back to a fixed message when the view model posts a null error.
                    this@PayDesktopActivity.toast(t ?: "createOrder failed")
                }
        )

        payDesktopViewModel!!.orderRespLiveData.observe(this,
                Observer<OrderResp> { t ->
                    mDlgUtil!!.hideProgressDialog()
                    // Chooses the channel from the current payway: Alipay uses alipayUrl and
                    // WeChat uses payMap. The wallet option is paid by the server with the order,
                    // so it counts as paid at once. For example, PAY_TYPE_WE_CHAT_APP shows a
                    // progress message and hands payMap to WxManager.
                    if (t != null) {
                        if (payDesktopViewModel!!.paywayLiveData.value != PayConstant.PAY_TYPE_ALI_PAY_APP) {
                            if (payDesktopViewModel!!.paywayLiveData.value != null && payDesktopViewModel!!.paywayLiveData.value == PayConstant.PAY_TYPE_WE_CHAT_APP) {
                                mDlgUtil!!.showProgressDialog("正在打开微信")
                                WxManager.getInstance().pay(t!!.payMap!!)
                            } else {
                                payDesktopViewModel!!.paySuccessLiveData.value = true
                            }
                        } else {
                            mDlgUtil!!.showProgressDialog("正在打开支付宝")
                            AliPayUtil(this@PayDesktopActivity).pay(this@PayDesktopActivity, t!!.alipayUrl!!)
                        }
                    }
                }
        )

        payDesktopViewModel!!.paySuccessLiveData.observe(this,
                Observer<Boolean> { t ->
                    if (t != null && t!!) {
                        mDlgUtil!!.hideProgressDialog()
                        // Needs the device info and its deviceNo still set in the view model; the
                        // result screen is opened for that device number.
                        ModuleManager.getInstance().getPayModule()!!.gotoPayResult(payDesktopViewModel!!.deviceInfoLiveData.value!!.deviceNo!!)
                        this@PayDesktopActivity.finish()
                    } else {
                        mDlgUtil!!.hideProgressDialog()
                        toast("支付失败")
                    }
                }
        )

        // Each payway change redraws all three check icons.
        payDesktopViewModel!!.paywayLiveData.observe(this,
                Observer<Int> { t -> this@PayDesktopActivity.selectPayway(t!!) }
        )

    }

    /**
     * Fills the shop and price section; the discount line is always hidden and the pay price is
     * the same value as the list price.
     */
    private fun renderView(deviceInfo: DeviceInfo) {
        findViewById<TextView>(R.id.tvShopAddress).setText(deviceInfo.shopAddress)
        findViewById<TextView>(R.id.tvShopTitle).setText(deviceInfo.shopName)
        Glide.with(this).load(deviceInfo.shopPic).into(findViewById<ImageView>(R.id.ivShop))
        findViewById<TextView>(R.id.tvPrice).text = deviceInfo.price
        findViewById<TextView>(R.id.tvDiscount).visibility = View.GONE
        findViewById<TextView>(R.id.tvPayPrice).text = deviceInfo.price
        // Wallet balance is shown in parentheses with a unit suffix.
        findViewById<TextView>(R.id.tvWallet).text = "(" + deviceInfo.walletAmount + "元)"
    }

    /**
     * The payment-method rows only store the choice in paywayLiveData; the pay button requests an
     * order with whatever payway is set at that moment.
     */
    override fun onClick(view: View) {
        if (view.id == R.id.llMyBag) {
            payDesktopViewModel!!.paywayLiveData.value = PayConstant.PAY_TYPE_XIAODIAN
        } else if (view.id == R.id.llAlipay) {
            payDesktopViewModel!!.paywayLiveData.value = PayConstant.PAY_TYPE_ALI_PAY_APP
        } else if (view.id == R.id.llWechat) {
            payDesktopViewModel!!.paywayLiveData.value = PayConstant.PAY_TYPE_WE_CHAT_APP
        } else if (view.id == R.id.tvPay) {
            createOrder()
        }
    }

    /**
     * Marks the chosen row with the active icon and colour and resets the other two to the plain
     * radio icon and inactive colour; an unknown payway changes nothing.
     */
    private fun selectPayway(payway: Int) {
        if (payway == PayConstant.PAY_TYPE_XIAODIAN) {
            findViewById<IconTextView>(R.id.icMybagCheck).setText(resources.getString(R.string.icon_checkbox_active))
            findViewById<IconTextView>(R.id.icMybagCheck).setTextColor(Color.parseColor("#26C541"))
            findViewById<IconTextView>(R.id.icAliCheck).setText(resources.getString(R.string.icon_radio))
            findViewById<IconTextView>(R.id.icAliCheck).setTextColor(Color.parseColor("#DCDCDC"))
            findViewById<IconTextView>(R.id.icWechatCheck).setText(resources.getString(R.string.icon_radio))
            findViewById<IconTextView>(R.id.icWechatCheck).setTextColor(Color.parseColor("#DCDCDC"))
        } else if (payway == PayConstant.PAY_TYPE_ALI_PAY_APP) {
            findViewById<IconTextView>(R.id.icAliCheck).setText(resources.getString(R.string.icon_checkbox_active))
            findViewById<IconTextView>(R.id.icAliCheck).setTextColor(Color.parseColor("#26C541"))
            findViewById<IconTextView>(R.id.icMybagCheck).setText(resources.getString(R.string.icon_radio))
            findViewById<IconTextView>(R.id.icMybagCheck).setTextColor(Color.parseColor("#DCDCDC"))
            findViewById<IconTextView>(R.id.icWechatCheck).setText(resources.getString(R.string.icon_radio))
            findViewById<IconTextView>(R.id.icWechatCheck).setTextColor(Color.parseColor("#DCDCDC"))
        } else if (payway == PayConstant.PAY_TYPE_WE_CHAT_APP) {
            findViewById<IconTextView>(R.id.icWechatCheck).setText(resources.getString(R.string.icon_checkbox_active))
            findViewById<IconTextView>(R.id.icWechatCheck).setTextColor(Color.parseColor("#26C541"))
            findViewById<IconTextView>(R.id.icMybagCheck).setText(resources.getString(R.string.icon_radio))
            findViewById<IconTextView>(R.id.icMybagCheck).setTextColor(Color.parseColor("#DCDCDC"))
            findViewById<IconTextView>(R.id.icAliCheck).setText(resources.getString(R.string.icon_radio))
            findViewById<IconTextView>(R.id.icAliCheck).setTextColor(Color.parseColor("#DCDCDC"))
        }
    }

    private fun initView() {
        findViewById<LinearLayout>(R.id.llMyBag).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.llAlipay).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.llWechat).setOnClickListener(this)
        findViewById<TextView>(R.id.tvPay).setOnClickListener(this)
    }

    /**
     * The dialog is shown before the request so that the error or order observer can hide it.
     */
    private fun createOrder() {
        mDlgUtil!!.showProgressDialog("进行中")
        this.payDesktopViewModel!!.getPayOrder()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Hides any dialog still showing when the activity is destroyed.
        mDlgUtil!!.hideProgressDialog()
    }
}
