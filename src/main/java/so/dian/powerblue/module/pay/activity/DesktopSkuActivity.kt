/*
 * Shows a shop's device screen with SKU options, a membership toggle, a coupon picker and pay-way
 * choices, then creates an order and hands payment to Alipay or WeChat. onCreate puts the
 * DeviceInfo intent extra into the view model's deviceInfoLiveData, and the observer registered in
 * observeData renders the whole screen from it. A coupon chosen in CouponListActivity comes back
 * through onActivityResult into selectCouponLiveData, which renderCoupon displays. onOkClick
 * collects the selected SKU and pay way and calls getPayOrderBySku. The view model answers through
 * orderRespLiveData, which launches payment, through errorLiveData, which shows a toast, and
 * through paySuccessLiveData, whose DesktopSkuObserver opens the pay result (or, for Bluetooth
 * devices, the BLE connect screen) and closes the activity.
 */
package so.dian.powerblue.module.pay.activity

import android.animation.ValueAnimator
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.javalong.richtext.RichText

import so.dian.common.utils.ProgressDlgUtils
import so.dian.framework.activity.ToolbarActivity
import so.dian.framework.alibaba.AliPayUtil
import so.dian.framework.ble.BluetoothManager
import so.dian.framework.map.location.LocationManager
import so.dian.framework.module.ModuleManager
import so.dian.framework.wechat.WxManager
import so.dian.powerblue.R
import so.dian.powerblue.constant.PayConstant
import so.dian.powerblue.dialog.MemberPrivilegeDialog
import so.dian.powerblue.module.pay.view.PayWayLayout
import so.dian.powerblue.module.pay.view.UserAgreementCheckView
import so.dian.powerblue.module.pay.viewmodel.DesktopSkuViewModel
import so.dian.powerblue.vo.CouponInfo
import so.dian.powerblue.vo.DeviceInfo
import so.dian.powerblue.vo.OrderResp
import so.dian.powerblue.vo.SkuInfo

/**
 * The selection state is not kept in the views. It lives in the selected flags of the SkuInfo
 * objects held by deviceInfoLiveData, and every renderItem call reads those flags.
 */
class DesktopSkuActivity : ToolbarActivity() {
    /**
     * Cached from each DeviceInfo update and passed to the coupon list so it can filter coupons
     * for this device.
     */
    private var mDeviceNo: String? = null
    /**
     * Read by getCouponCountText. It falls back to 0 when the device info or useCouponNum is null.
     */
    private var mValidCouponCount: Int = 0

    lateinit var desktopSkuViewModel: DesktopSkuViewModel
    /**
     * Index i holds the inflated view for sku[i]. The SKU click handler relies on this pairing to
     * map a tapped view back to its SkuInfo.
     */
    var skuViewList = ArrayList<View>()

    companion object {
        const val ROUTE_PATH: String = "desktop_sku"
        // The only request code that onActivityResult acts on.
        const val SELECT_COUPON_REQUEST_CODE = 100

        const val TAG = "DesktopSkuActivity"
    }

    /**
     * Shown while an order is created or a payment app opens. It is hidden on a response, on an
     * error and in onDestroy.
     */
    lateinit var mDlgUtil: ProgressDlgUtils

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_desktop_sku)

        desktopSkuViewModel = ViewModelProviders.of(this)
                .get(DesktopSkuViewModel::class.java)
        observeData()

        // The caller must supply a DeviceInfo under "deviceInfo", because the non-null cast throws
        // when the extra is absent.
        val deviceInfo = intent.getSerializableExtra("deviceInfo") as DeviceInfo
        // Set before initView, because initView reads this value directly for tvPriceFlag.
        // LiveData delivers it to the observers only once the activity is started, and by then
        // mDlgUtil is initialised.
        desktopSkuViewModel.deviceInfoLiveData.value = deviceInfo

        this.mDlgUtil = ProgressDlgUtils(this)
        initView()
    }

    private fun initView() {
        findViewById<RelativeLayout>(R.id.rlShopDetail).setOnClickListener {
            if (desktopSkuViewModel.deviceInfoLiveData.value == null) {
                return@setOnClickListener
            }

            // Needs a shop id and a current location fix, because every value is unwrapped with
            // !!.
            ModuleManager.getInstance().powerModule!!.gotoShopDetail(
                    desktopSkuViewModel.deviceInfoLiveData.value!!.shopId!!,
                    LocationManager.getInstance().locationInfo!!.latitude,
                    LocationManager.getInstance().locationInfo!!.longitude
            )
        }

        findViewById<LinearLayout>(R.id.llMember).setOnClickListener {
            val memberPrivilegeDialog = MemberPrivilegeDialog.Builder(this, supportFragmentManager).build()
            memberPrivilegeDialog.show(supportFragmentManager, "member_privilege")
        }

        findViewById<LinearLayout>(R.id.llCoupon).setOnClickListener {
            // Passes the id of the currently chosen coupon so the list can mark it, or an empty
            // string when none is chosen.
            val intent = CouponListActivity.getSelectCouponIntent(
                    this,
                    mDeviceNo,
                    if (desktopSkuViewModel.selectCouponLiveData.value == null) {
                        ""
                    } else {
                        desktopSkuViewModel.selectCouponLiveData.value!!.id
                    })
            startActivityForResult(intent, SELECT_COUPON_REQUEST_CODE)
        }

        // Stores the choice in the view model and re-renders the price bar to match it.
        findViewById<CheckBox>(R.id.cbMember).setOnCheckedChangeListener { buttonView, isChecked ->
            desktopSkuViewModel.checkMember = isChecked
            renderPayBar(isChecked)
        }

        findViewById<TextView>(R.id.tvPriceFlag).text = desktopSkuViewModel.deviceInfoLiveData.value?.memberModelFree
    }

    /**
     * Checked shows the member price and flag and shrinks tvOk from the x343 width to the x143
     * width over 200 ms. Unchecked hides them, widens tvOk back and writes memberPayAmount into
     * tvPrice instead.
     */
    private fun renderPayBar(isChecked: Boolean) {
        val okWidthMax = resources.getDimension(R.dimen.x343).toInt()
        val okWidthMin = resources.getDimension(R.dimen.x143).toInt()
        if (isChecked) {
            findViewById<TextView>(R.id.tvPrice).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvPriceFlag).visibility = View.VISIBLE

            val valueAnimator = ValueAnimator.ofInt(okWidthMax, okWidthMin)
                    .setDuration(200)
            // Each animation frame writes the interpolated pixel width into tvOk's layout params,
            // and requestLayout applies it.
            valueAnimator.addUpdateListener {
                val lp = findViewById<TextView>(R.id.tvOk).layoutParams
                lp.width = it.animatedValue as Int
                findViewById<TextView>(R.id.tvOk).requestLayout()
            }
            valueAnimator.start()

            // fontSize(0, 1, …) resizes only the first character, the "¥" prefix, to the y14
            // dimension.
            RichText.Builder(applicationContext)
                    .fontSize(0, 1, resources.getDimension(R.dimen.y14).toInt())
                    .text("¥" + desktopSkuViewModel.deviceInfoLiveData.value?.memberPrice)
                    .build(findViewById(R.id.tvPrice))
        } else {
            findViewById<TextView>(R.id.tvPrice).visibility = View.GONE
            findViewById<TextView>(R.id.tvPriceFlag).visibility = View.GONE


            val valueAnimator = ValueAnimator.ofInt(okWidthMin, okWidthMax)
                    .setDuration(200)
            valueAnimator.addUpdateListener {
                val lp = findViewById<TextView>(R.id.tvOk).layoutParams
                lp.width = it.animatedValue as Int
                findViewById<TextView>(R.id.tvOk).requestLayout()
            }
            valueAnimator.start()

            RichText.Builder(applicationContext)
                    .fontSize(0, 1, resources.getDimension(R.dimen.y14).toInt())
                    .text("¥" + desktopSkuViewModel.deviceInfoLiveData.value?.memberPayAmount)
                    .build(findViewById(R.id.tvPrice))
        }
    }

    /**
     * Finishes the activity only on true. A null or false value leaves the screen open.
     */
    private class PaySuccessObserver(val activity: DesktopSkuActivity) : Observer<Boolean> {
        override fun onChanged(t: Boolean?) {
            if (t != true) {
                return
            }

            activity.finish()
        }
    }

    private fun observeData() {
        desktopSkuViewModel.deviceInfoLiveData
                .observe(this, Observer<DeviceInfo> { deviceInfo ->
                    this.mDeviceNo = deviceInfo?.deviceNo
                    this.mValidCouponCount = deviceInfo?.useCouponNum ?: 0

                    // By the time this observer runs, the LiveData value already equals
                    // deviceInfo, so getOpenAlertVisibility sees the new device.
                    findViewById<TextView>(R.id.tvAlert).visibility = getOpenAlertVisibility()

                    Glide.with(this)
                            .load(deviceInfo?.shopPic)
                            .apply(RequestOptions.circleCropTransform())
                            .into(findViewById(R.id.ivShop))

                    findViewById<TextView>(R.id.tvShopName).text = deviceInfo?.shopName

                    setSkuData(findViewById<LinearLayout>(R.id.llSku), deviceInfo?.sku)

                    findViewById<PayWayLayout>(R.id.payWayLayout).renderPaywayView(deviceInfo?.payways)

                    // For an amount of "9.9" the text is "9.9 元/月", which is 7 characters long.
                    // The font range 4..7 then covers "元/月", which is drawn at the y10 size.
                    val memberPriceStr = "${deviceInfo?.memberPayAmount} 元/月"

                    if (!TextUtils.isEmpty(memberPriceStr)) {
                        if (memberPriceStr.length > 3) {
                            RichText.Builder(applicationContext)
                                    .fontSize(memberPriceStr.length - 3, memberPriceStr.length,
                                            resources.getDimension(R.dimen.y10).toInt())
                                    .text(memberPriceStr)
                                    .build(findViewById(R.id.tvMemberPrice))
                        }
                    }

                    // The membership row appears only for memberModelId 3.
                    if (deviceInfo != null && deviceInfo.memberModelId == 3) {
                        findViewById<RelativeLayout>(R.id.rlMember).visibility = View.VISIBLE
                    } else {
                        findViewById<RelativeLayout>(R.id.rlMember).visibility = View.GONE
                    }

                    // Members see neither the coupon row nor the pay-way picker.
                    if (deviceInfo != null && deviceInfo.isMember) {
                        findViewById<LinearLayout>(R.id.llCoupon).visibility = View.GONE
                        findViewById<PayWayLayout>(R.id.payWayLayout).visibility = View.GONE
                    } else {
                        findViewById<LinearLayout>(R.id.llCoupon).visibility = View.VISIBLE
                        findViewById<PayWayLayout>(R.id.payWayLayout).visibility = View.VISIBLE
                    }

                    findViewById<TextView>(R.id.tvMemberDesc).text = deviceInfo?.memberModelDesc
                    findViewById<TextView>(R.id.tvMemberFreeCard).text = deviceInfo?.memberModelCardFree

                    // Each device update resets the coupon row to the available-count text.
                    findViewById<TextView>(R.id.tvCoupon).text = getCouponCountText()
                })

        desktopSkuViewModel.orderRespLiveData
                .observe(this, Observer<OrderResp> { orderResp ->
                    mDlgUtil.hideProgressDialog()
                    // A null response only hides the progress dialog.
                    if (orderResp == null) {
                        return@Observer
                    }

                    // onOkClick returns early without a selected pay way, so any order that was
                    // requested has one.
                    val payway = findViewById<PayWayLayout>(R.id.payWayLayout)
                            .selectedPayway!!.payway

                    // The progress dialog stays up while the payment app opens. The result arrives
                    // later through paySuccessLiveData.
                    if (payway == PayConstant.PAY_TYPE_ALI_PAY_APP) {
                        mDlgUtil.showProgressDialog("正在打开支付宝")

                        val aliPayUtil = AliPayUtil(this)
                        aliPayUtil.pay(this, orderResp.alipayUrl!!)
                    } else if (payway == PayConstant.PAY_TYPE_WE_CHAT_APP) {
                        mDlgUtil.showProgressDialog("正在打开微信")
                        WxManager.getInstance().pay(orderResp.payMap!!)
                    } else {
                        // neither Alipay nor WeChat: no payment app to open, report success directly
                        desktopSkuViewModel.paySuccessLiveData.value = true
                    }
                })

        desktopSkuViewModel.paySuccessLiveData.observe(this, DesktopSkuObserver(this))

        // Hides the progress dialog and shows the view model's message, or a fixed fallback
        // message when that is null.
        desktopSkuViewModel.errorLiveData.observe(this, Observer<String> { t ->
            mDlgUtil.hideProgressDialog()

            toast(t ?: "createOrder failed")
        })

        desktopSkuViewModel.selectCouponLiveData
                .observe(this, Observer<CouponInfo> {
                    renderCoupon(it)
                })
    }

    /**
     * With no coupon, shows the count of usable coupons. With a coupon, shows its deduction amount
     * in the highlight colour.
     */
    private fun renderCoupon(couponInfo: CouponInfo?) {
        if (couponInfo == null) {
            findViewById<TextView>(R.id.tvCoupon).setTextColor(Color.parseColor("#BDBDBD"))
            findViewById<TextView>(R.id.tvCoupon).text = getCouponCountText()
        } else {
            findViewById<TextView>(R.id.tvCoupon).setTextColor(Color.parseColor("#FF7646"))
            findViewById<TextView>(R.id.tvCoupon).text = "抵扣${couponInfo.amount}元"
        }
    }

    /**
     * For a count of 2 this returns "2张可用". For 0 or a negative count it returns the "no coupon"
     * text.
     */
    private fun getCouponCountText(): String? {
        return if (mValidCouponCount > 0) {
            "${mValidCouponCount}张可用"
        } else {
            "无优惠券可用"
        }
    }

    /**
     * Detaches the view model, unless a recreation keeps it and the payment result it waits for,
     * and hides the dialog so that a pending payment dialog does not outlive the activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (!isChangingConfigurations) desktopSkuViewModel.dettachFromActivity()
        mDlgUtil.hideProgressDialog()
    }

    /**
     * Returns silently without a pay way or device info, and with a toast if the user agreement is
     * unchecked. Otherwise it shows progress and requests an order. The reply arrives through
     * orderRespLiveData or errorLiveData.
     */
    fun onOkClick(view: View) {
        val payway = findViewById<PayWayLayout>(R.id.payWayLayout).selectedPayway
        if (payway == null) {
            return
        }

        if (desktopSkuViewModel.deviceInfoLiveData.value == null) {
            return
        }

        val isCheckedUserAgreement = findViewById<UserAgreementCheckView>(R.id.userAgreeView).checked
        if (!isCheckedUserAgreement) {
            toast(R.string.alert_uncheck_pay_protocol)
            return
        }

        mDlgUtil.showProgressDialog("进行中")

        // If no SKU is marked selected, the request goes out with skuId 0 and an empty
        // promotionId. If several are marked, the last one in the list wins.
        var skuId = 0
        var promotionId = ""
        desktopSkuViewModel.deviceInfoLiveData.value!!.sku!!.forEach {
            if (it.selected) {
                skuId = it.skuId
                promotionId = it.promotionId
            }
        }

        desktopSkuViewModel.getPayOrderBySku(skuId, payway.payway, promotionId)
    }

    /**
     * Only devices of type 16 or 19 can show the alert. Every other device, and a missing device
     * info, gets GONE.
     */
    private fun getOpenAlertVisibility(): Int {
        if (desktopSkuViewModel.deviceInfoLiveData.value != null
                && (desktopSkuViewModel.deviceInfoLiveData.value!!.deviceType == 16
                        || desktopSkuViewModel.deviceInfoLiveData.value!!.deviceType == 19)) {

            // the alert is shown only while bluetooth is switched off
            return if (BluetoothManager.getInstance().bleManager.isBlueEnable) {
                View.GONE
            } else {
                View.VISIBLE
            }
        } else {
            return View.GONE
        }
    }

    /**
     * Inflates one item per SKU and marks the first one selected. Returns without changes for a
     * null or empty list.
     */
    private fun setSkuData(ll_sku: LinearLayout, skuList: List<SkuInfo>?) {
        if (skuList == null || skuList.isEmpty()) {
            return
        }

        // The negative margins pull the container up by y30 and every item after the first up by
        // y32, so the items overlap their neighbours.
        val marginTopLabel = resources.getDimension(R.dimen.y30)
        (ll_sku.layoutParams as ViewGroup.MarginLayoutParams).topMargin = -marginTopLabel.toInt()
        for (i in 0 until skuList.size) {
            val sku = skuList[i]
            // Inflating against ll_sku without attaching gives the item margin layout params from
            // its parent, which the cast below relies on.
            val item = LayoutInflater.from(this).inflate(R.layout.item_desktop_sku, ll_sku, false)

            // This sets the flag on the shared SkuInfo object, so onOkClick finds a default
            // selection without any tap.
            if (i == 0) {
                sku.selected = true
            }

            renderItem(item, sku)
            findViewById<LinearLayout>(R.id.llSku).addView(item)

            if (i != 0) {
                (item.layoutParams as ViewGroup.MarginLayoutParams).topMargin = -resources.getDimension(R.dimen.y32).toInt()
            }

            skuViewList.add(item)
            // Marks only the tapped item's SkuInfo as selected and then re-renders every item. For
            // three items, tapping the second gives false, true, false.
            item.setOnClickListener { clickedView ->
                (0 until skuViewList.size).forEach { index ->
                    desktopSkuViewModel.deviceInfoLiveData
                            .value!!.sku!![index].selected = clickedView == skuViewList[index]
                }
                (0 until skuViewList.size).forEach {
                    renderItem(skuViewList[it], desktopSkuViewModel.deviceInfoLiveData.value!!.sku!![it])
                }
            }
        }
    }

    /**
     * Styles one SKU view from its SkuInfo. The selected state drives the text colours and the
     * background drawable.
     */
    private fun renderItem(item: View, sku: SkuInfo) {
        item.findViewById<TextView>(R.id.tvSkuName).text = sku.name

        item.findViewById<TextView>(R.id.tvSkuName).setTextColor(
                if (sku.selected) Color.WHITE
                else Color.parseColor("#c4c4c4"))

        item.findViewById<ImageView>(R.id.ivPromotionSku).visibility =
                if (TextUtils.isEmpty(sku.promotionIcon)) {
                    View.GONE
                } else {
                    View.VISIBLE
                }
        if (!TextUtils.isEmpty(sku.promotionIcon)) {
            Glide.with(this).load(sku.promotionIcon)
                    .into(item.findViewById(R.id.ivPromotionSku))
        }

        // Uses the promotion price when one is present. For price "10" and promotionPrice "8", the
        // real price reads "¥8" and a struck-through "¥10" is shown beside it.
        val realPrice = if (TextUtils.isEmpty(sku.promotionPrice)) {
            sku.price
        } else {
            sku.promotionPrice
        }

        item.findViewById<TextView>(R.id.tvSkuPriceReal).text = "¥" + realPrice
        item.findViewById<TextView>(R.id.tvSkuPriceReal)
                .setTextColor(
                        if (sku.selected) Color.WHITE
                        else Color.parseColor("#c4c4c4"))

        item.findViewById<TextView>(R.id.tvSkuAlert).text = sku.description
        item.findViewById<TextView>(R.id.tvSkuAlert).setTextColor(
                if (sku.selected) Color.WHITE
                else Color.parseColor("#c4c4c4"))

        item.findViewById<TextView>(R.id.tvSkuPriceDel).paint.flags =
                Paint.STRIKE_THRU_TEXT_FLAG
        item.findViewById<TextView>(R.id.tvSkuPriceDel).text = "¥" + sku.price

        // The struck original price appears only when a promotion price exists.
        item.findViewById<TextView>(R.id.tvSkuPriceDel).visibility =
                if (TextUtils.isEmpty(sku.promotionPrice)) {
                    View.GONE
                } else {
                    View.VISIBLE
                }
        item.findViewById<TextView>(R.id.tvSkuPriceDel).setTextColor(
                if (!sku.selected) Color.parseColor("#c4c4c4")
                else Color.WHITE)

        if (sku.selected) {
            item.findViewById<RelativeLayout>(R.id.rlPayway)
                    .setBackgroundResource(R.drawable.bg_26c541_r7_btn)
        } else {
            item.findViewById<RelativeLayout>(R.id.rlPayway)
                    .setBackgroundResource(R.drawable.bg_ffffff_r7)
        }
    }

    /**
     * Accepts only a successful result for the coupon request. A missing couponInfo extra becomes
     * null, which renderCoupon shows as no coupon chosen.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == RESULT_OK && requestCode == SELECT_COUPON_REQUEST_CODE) {
            desktopSkuViewModel.selectCouponLiveData.value =
                    data?.getSerializableExtra("couponInfo") as CouponInfo?
        }
    }
}
