/*
 * Shows the price, promotion and shop details of a device passed in the launching intent, and
 * starts an Alipay or WeChat payment for it. The intent's "deviceInfo" extra goes into the view
 * model's deviceInfoLiveData, whose observer draws the screen through initView. A pay-button tap
 * records the chosen pay type in paywayLiveData and asks the view model for an order. The order or
 * error observers read that stored pay type to pick which payment app to open. A true
 * paySuccessLiveData value opens the result screen and closes this one, and one progress dialog
 * covers each wait from tap to response.
 */
package so.dian.powerblue.module.pay.activity

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.graphics.Paint
import android.os.Bundle
import android.text.TextUtils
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
import so.dian.powerblue.module.pay.viewmodel.PayChargeViewModel
import so.dian.powerblue.vo.DeviceInfo

class PayChargeActivity : ToolbarActivity() {
    companion object {
        val ROUTE_PATH = "pay_charge"
    }

    /**
     * Obtained through ViewModelProviders, so the same instance and its LiveData values survive
     * configuration changes of this activity.
     */
    var payChargeViewModel: PayChargeViewModel? = null

    private var mDlgUtil: ProgressDlgUtils? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pay_charge)
        setToolbar(R.id.topToolBar)
        payChargeViewModel = ViewModelProviders.of(this).get(PayChargeViewModel::class.java)
        // The cast fails with an exception if the intent has no serializable DeviceInfo under this
        // key.
        val deviceInfo = this.intent.extras.getSerializable("deviceInfo") as DeviceInfo
        this.payChargeViewModel!!.run {
            // Set before the observers are registered; LiveData delivers the current value to an
            // observer once the activity is started, so initView still runs with this device.
            deviceInfoLiveData.value = deviceInfo
            // An order already handed to a payment app before a recreation is not opened again.
            if (savedInstanceState != null) orderRespLiveData.value = null
        }
        observeData()

        // Created after observeData, but observers are not called until the activity is started,
        // after onCreate returns, so mDlgUtil is set before any callback uses it.
        mDlgUtil = ProgressDlgUtils(this)

        val iconTextView = findViewById<IconTextView>(R.id.iconInfo)
        iconTextView.setOnClickListener {
            ModuleManager.instance.getPowerModule()!!.gotoUserAgreement()
        }
        val llWxPay = findViewById<LinearLayout>(R.id.btnWxPay)
        llWxPay.setOnClickListener {
            createOrder(PayConstant.PAY_TYPE_WE_CHAT_APP)

        }
        val llAliPay = findViewById<LinearLayout>(R.id.btnAliPay)
        llAliPay.setOnClickListener {
            createOrder(PayConstant.PAY_TYPE_ALI_PAY_APP)
        }
    }

    /**
     * Every observer is bound to this activity's lifecycle, so callbacks stop after it is
     * destroyed.
     */
    private fun observeData() {
        payChargeViewModel!!.deviceInfoLiveData.observe(this, Observer {
            initView(it!!)
        })

        // A null error message falls back to a fixed English text.
        payChargeViewModel!!.errorLiveData.observe(this, Observer {
            mDlgUtil!!.hideProgressDialog()
            toast(it ?: "createOrder failed")
        })

        payChargeViewModel!!.orderRespLiveData.observe(this, Observer {
            mDlgUtil!!.hideProgressDialog()
            if (it != null) {
                // The pay type stored by createOrder at tap time picks the SDK, so a response is
                // routed to the app the user chose; a type matching neither constant opens
                // nothing.
                if (payChargeViewModel!!.paywayLiveData.value as Int? == PayConstant.PAY_TYPE_ALI_PAY_APP) {
                    // The dialog is shown again while the external payment app launches, and is
                    // hidden by the payment result observer or onDestroy.
                    mDlgUtil!!.showProgressDialog("正在打开支付宝")
                    val aliPay = AliPayUtil(this)
                    aliPay.pay(this, it.alipayUrl!!)
                } else if (payChargeViewModel!!.paywayLiveData.value as Int? == PayConstant.PAY_TYPE_WE_CHAT_APP) {
                    mDlgUtil!!.showProgressDialog("正在打开微信")
                    WxManager.getInstance().pay(it.payMap!!)
                }
            }
        })

        payChargeViewModel!!.paySuccessLiveData.observe(this, Observer {
            // Only an explicit true counts as success; false and null both show the failure toast
            // and keep the screen open.
            if (it != null && it == true) {
                mDlgUtil!!.hideProgressDialog()
                ModuleManager.instance.getPayModule()!!
                        .gotoPayResult(payChargeViewModel!!.deviceInfoLiveData.value!!.deviceNo!!)
                finish()
            } else {
                mDlgUtil!!.hideProgressDialog()
                toast("支付失败")
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // The dialog is also dismissed here so it is not left attached to a destroyed activity; a
        // recreation keeps the view model, and with it the payment result it waits for.
        if (!isChangingConfigurations) payChargeViewModel!!.dettachFromActivity()
        mDlgUtil!!.hideProgressDialog()
    }

    /**
     * Prices and promotion come from the first SKU when the list is non-empty, otherwise from the
     * device-level fields; shop and device details always come from the device.
     */
    private fun initView(deviceInfo: DeviceInfo) {
        if (deviceInfo.sku != null && !(deviceInfo.sku?.isEmpty())!!) {
            val normalSku = deviceInfo.sku!![0]
            val tvPrice = findViewById<TextView>(R.id.tvPrice)
            tvPrice.text = normalSku.price.toString()
            // The promotion row is hidden only when both the icon and promotion price are empty;
            // otherwise the main price is replaced by the promotion price and the regular price is
            // shown struck through.
            if (TextUtils.isEmpty(normalSku.promotionIcon) && TextUtils.isEmpty(normalSku.promotionPrice)) {
                val llPromotion = findViewById<LinearLayout>(R.id.llPromotion)
                llPromotion.visibility = View.GONE
                val tvTips = findViewById<TextView>(R.id.tvPromotionTips)
                tvTips.visibility = View.GONE
            } else {
                val llPromotion = findViewById<LinearLayout>(R.id.llPromotion)
                llPromotion.visibility = View.VISIBLE
                val tvTips = findViewById<TextView>(R.id.tvPromotionTips)
                tvTips.visibility = View.VISIBLE
                val tvPrice = findViewById<TextView>(R.id.tvPrice)
                tvPrice.text = normalSku.promotionPrice
                Glide.with(this)
                        .load(normalSku.promotionIcon)
                        .into(findViewById<ImageView>(R.id.imagePromotion)!!)
                // A price equal to the 免费 literal is shown as is; any other value gets a yuan
                // sign, so "3" becomes "¥3".
                if ("免费" == normalSku.price) {
                    findViewById<TextView>(R.id.tvOriginPrice).text = normalSku.price
                } else {
                    findViewById<TextView>(R.id.tvOriginPrice).text = "¥" + normalSku.price
                }
                findViewById<TextView>(R.id.tvOriginPrice).paint.flags = Paint.STRIKE_THRU_TEXT_FLAG
                findViewById<TextView>(R.id.tvPromotionTips).text = normalSku.promotionTips
            }
        } else {
            val tvPrice = findViewById<TextView>(R.id.tvPrice)
            tvPrice.text = deviceInfo.price.toString()
            if (TextUtils.isEmpty(deviceInfo.promotionIcon) && TextUtils.isEmpty(deviceInfo.promotionPrice)) {
                val llPromotion = findViewById<LinearLayout>(R.id.llPromotion)
                llPromotion.visibility = View.GONE
                val tvTips = findViewById<TextView>(R.id.tvPromotionTips)
                tvTips.visibility = View.GONE
            } else {
                val llPromotion = findViewById<LinearLayout>(R.id.llPromotion)
                llPromotion.visibility = View.VISIBLE
                val tvTips = findViewById<TextView>(R.id.tvPromotionTips)
                tvTips.visibility = View.VISIBLE
                val tvPrice = findViewById<TextView>(R.id.tvPrice)
                tvPrice.text = deviceInfo.promotionPrice
                Glide.with(this)
                        .load(deviceInfo.promotionIcon)
                        .into(findViewById<ImageView>(R.id.imagePromotion)!!)
                if ("免费" == deviceInfo.price) {
                    findViewById<TextView>(R.id.tvOriginPrice).text = deviceInfo.price
                } else {
                    findViewById<TextView>(R.id.tvOriginPrice).text = "¥" + deviceInfo.price
                }
                findViewById<TextView>(R.id.tvOriginPrice).paint.flags = Paint.STRIKE_THRU_TEXT_FLAG
                findViewById<TextView>(R.id.tvPromotionTips).text = deviceInfo.promotionTips

            }
        }
        findViewById<TextView>(R.id.tvShopTitle).text = deviceInfo.shopName
        findViewById<TextView>(R.id.tvShopAddress).text = deviceInfo.shopAddress
        Glide.with(this)
                .load(deviceInfo.shopPic)
                .into(findViewById<ImageView>(R.id.ivShop))
        Glide.with(this)
                .load(deviceInfo.devicePic)
                .into(findViewById<ImageView>(R.id.imageShopDevice))
        if (!TextUtils.isEmpty(deviceInfo.time)) {
            // A leading "1" is dropped, so a time of "1h" shows "/ h" while "2h" shows "/ 2h"; an
            // empty time leaves the label unchanged.
            if (deviceInfo.time!!.startsWith("1")) {
                findViewById<TextView>(R.id.tvOrderType).text = "/ " + deviceInfo.time!!.substring(1)
            } else {
                findViewById<TextView>(R.id.tvOrderType).text = "/ " + deviceInfo.time
            }
        }
    }

    private fun createOrder(payway: Int) {
        // The pay type must be stored before the order request, because the order observer reads
        // it to pick the payment app.
        payChargeViewModel!!.paywayLiveData.value = payway
        mDlgUtil!!.showProgressDialog("进行中")
        payChargeViewModel!!.getPayOrder()
    }
}
