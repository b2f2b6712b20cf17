/*
 * Shows the bill for a box lease and lets the user choose a pay way, a coupon and a member option
 * before paying. onCreate registers observers on PayLeaseViewModel's LiveData and then asks it for
 * the bill; each observer redraws part of the screen. Clicks never touch the views directly: they
 * write the pay way into the view model, whose observer redraws the check icons, or they call
 * payBoxOrder. The order response then opens Alipay, opens WeChat or goes to the lease-return
 * screen. The box number, the chosen coupon id and the last coupon amount are kept in fields so
 * later clicks and checkbox toggles can reuse them.
 */
package so.dian.powerblue.module.pay.activity

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.AbsoluteSizeSpan
import android.text.style.StrikethroughSpan
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.javalong.richtext.RichText
import com.javalong.richtext.TextSpanOperation

import so.dian.common.utils.ProgressDlgUtils
import so.dian.framework.activity.ToolbarActivity
import so.dian.framework.alibaba.AliPayUtil
import so.dian.framework.module.ModuleManager
import so.dian.framework.user.UserManager
import so.dian.framework.view.IconTextView
import so.dian.framework.wechat.WxManager
import so.dian.powerblue.R
import so.dian.powerblue.constant.PayConstant
import so.dian.powerblue.dialog.MemberPrivilegeDialog
import so.dian.powerblue.module.pay.viewmodel.PayLeaseViewModel
import so.dian.powerblue.view.shadow.ShadowLayout
import so.dian.powerblue.vo.CouponAmount
import so.dian.powerblue.vo.CouponInfo

class PayLeaseActivity : ToolbarActivity(), View.OnClickListener {

    companion object {
        const val ROUTE_PATH = "pay_lease"

        /**
         * Passed to startActivityForResult for the coupon list and matched again in
         * onActivityResult; any other request code is ignored there.
         */
        private const val REQUEST_CODE_SELECT_COUPON = 0x65
    }

    /**
     * Stays null until a coupon is picked, and is set back to null if a later coupon result
     * carries no coupon info. It is passed as is to payBoxOrder, so null means paying without a
     * coupon.
     */
    private var mCouponCaseId: String? = null
    /**
     * Filled from the bill and handed to the coupon list; it is still null if the coupon label is
     * tapped before the bill arrives.
     */
    private var mBoxNo: String? = null
    /**
     * Last coupon-adjusted amounts, kept so toggling the member checkbox can redraw the price
     * without a new request.
     */
    private var mCouponAmount: CouponAmount? = null

    private lateinit var payLeaseViewModel: PayLeaseViewModel

    private lateinit var mDlgUtil: ProgressDlgUtils

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pay_lease)

        // ViewModelProviders ties the view model to this activity, so it and its LiveData values
        // can outlast a configuration change.
        payLeaseViewModel = ViewModelProviders.of(this).get(PayLeaseViewModel::class.java)

        // LiveData only delivers values once the activity is started, which is after onCreate
        // returns, so the observers can rely on mDlgUtil even though it is created further down.
        observeData()

        initView()

        mDlgUtil = ProgressDlgUtils(this)

        // The bill is requested last, after the listeners and the dialog helper exist.
        this.payLeaseViewModel.boxBill()
    }

    @SuppressLint("SetTextI18n")
    private fun observeData() {

        this.payLeaseViewModel.paySuccessLiveData.observe(this, Observer {
            this.mDlgUtil.hideProgressDialog()
            // A null or false value only hides the dialog. On success the order number is read
            // from orderRespLiveData, which must already hold a response or the !! throws.
            if (it != null && it == true) {
                ModuleManager.getInstance().payModule!!.gotoLeaseRturn(this.payLeaseViewModel.orderRespLiveData.value!!.orderNo!!)
            }
        })

        this.payLeaseViewModel.orderRespLiveData.observe(this, Observer {
            mDlgUtil.hideProgressDialog()
            val resp = it!!
            // A zero-pay order skips the payment apps and goes straight to the return screen,
            // without finishing this activity.
            if (resp.isZeropay) {
                ModuleManager.getInstance().payModule!!.gotoLeaseRturn(resp.orderNo!!)
            } else {
                if (this.payLeaseViewModel.paywayLiveData.value != null
                    && this.payLeaseViewModel.paywayLiveData.value == PayConstant.PAY_TYPE_ALI_PAY_APP
                ) {
                    // The progress dialog stays up while the payment app opens; paySuccessLiveData
                    // or errorLiveData hides it later.
                    this.mDlgUtil.showProgressDialog("正在打开支付宝")
                    AliPayUtil(this).pay(this, resp.alipayUrl!!)
                } else if (this.payLeaseViewModel.paywayLiveData.value != null
                    && this.payLeaseViewModel.paywayLiveData.value == PayConstant.PAY_TYPE_WE_CHAT_APP
                ) {
                    this.mDlgUtil.showProgressDialog("正在打开微信")
                    WxManager.getInstance().pay(resp.payMap!!)
                } else {
                    ModuleManager.getInstance().payModule!!.gotoLeaseRturn(resp.orderNo!!)
                    finish()
                }
            }
        })

        this.payLeaseViewModel.errorLiveData.observe(this, Observer {
            mDlgUtil.hideProgressDialog()
            // A null error message falls back to a fixed text, so a toast is always shown.
            toast(it ?: "createOrder failed")
        })

        this.payLeaseViewModel.paywayLiveData.observe(this, Observer {
            // Each pay-way change, including ones made in onClick, redraws all three check icons.
            this.setCheckStatus(it)
        })

        this.payLeaseViewModel.couponAmountLiveData.observe(this, Observer {
            mCouponAmount = it
            // Reads the member checkbox's current state so the coupon price matches the option
            // already chosen.
            updatePayAmount(it, this.findViewById<CheckBox>(R.id.cbMember).isChecked)
        })

        this.payLeaseViewModel.boxBillLiveData.observe(this, Observer {
            // A missing bill or an empty pay amount leaves the screen as it is. In that case
            // mBoxNo is not updated either.
            if (it == null || TextUtils.isEmpty(it.payAmount)) {
                return@Observer
            }

            mBoxNo = it.boxNo

            val total: String = "总计：${it.payAmount}元"
            var mTotalSpannable: SpannableString = SpannableString(total)

            mTotalSpannable.setSpan(
                AbsoluteSizeSpan(resources.getDimension(R.dimen.y14).toInt())
                , 0
                , 3
                , Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )

            mTotalSpannable.setSpan(
                AbsoluteSizeSpan(resources.getDimension(R.dimen.y26).toInt())
                , 3
                , 3 + it.payAmount!!.length
                , Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )

            mTotalSpannable.setSpan(
                AbsoluteSizeSpan(resources.getDimension(R.dimen.y14).toInt())
                , 3 + it.payAmount!!.length
                , 4 + it.payAmount!!.length
                , Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )

            //金额明细
            this.findViewById<TextView>(R.id.tvOriginPrice).text = "${it.cost}元"

            // An empty loseAmount falls back to the compensation figure, so exactly one of the two
            // is shown.
            if (it.loseAmount.isEmpty()) {
                this.findViewById<TextView>(R.id.tvCompensate).text = "${it.compensation}元"
            } else {
                this.findViewById<TextView>(R.id.tvCompensate).text = "${it.loseAmount}元"
            }

            this.findViewById<TextView>(R.id.tvLeaseTime).text = it.loanTime
            this.findViewById<TextView>(R.id.tvUseTime).text = this.payLeaseViewModel.getUsedTime()

            this.findViewById<TextView>(R.id.tvLeaseAddress).text = it.loanShopName

            this.findViewById<TextView>(R.id.tvWalletAmount).text = "（${it.walletAmount}元）"

            this.findViewById<TextView>(R.id.tvOrderNo).text = it.orderNo

            this.findViewById<TextView>(R.id.tvMoneyRule).text = this.payLeaseViewModel.getTips()

            // With zero usable coupons the label keeps whatever text it already has.
            if (it.useCouponNum > 0) {
                this.findViewById<TextView>(R.id.tvCoupon).text = "${it.useCouponNum}张可用"
            }


            // Only bills whose memberModelId equals 3 show the member row and its divider. Any
            // other value hides both, so the member checkbox cannot be reached.
            if (it.memberModelId == 3) {

                this.findViewById<RelativeLayout>(R.id.rlMember).visibility = View.VISIBLE
                this.findViewById<View>(R.id.vLine).visibility = View.VISIBLE

                val mPrice: String = "${it.memberPrice} 元/月"
                if (!TextUtils.isEmpty(mPrice)) {
                    // The suffix after the price is always four characters, so the length test
                    // passes for any memberPrice. The last three characters get the smaller y10
                    // size; for example "9.9 元/月" has length 7, so characters 4 to 7 shrink.
                    if (mPrice.length > 3) {
                        RichText.Builder(this.applicationContext)
                            .fontSize(
                                mPrice.length - 3,
                                mPrice.length,
                                this.resources.getDimension(R.dimen.y10).toInt()
                            )
                            .text(mPrice)
                            .build(this.findViewById<TextView>(R.id.tvMemberPrice))
                    }
                }

                this.findViewById<TextView>(R.id.tvMemberDesc).text = it.memberModelDesc

                this.findViewById<TextView>(R.id.tvMemberFreeCard).text =
                    it.memberModelCardFree
                // The span from 0 to 1 covers only the leading "¥", which is drawn at y14 while
                // the amount keeps the view's own size.
                RichText.Builder(this.applicationContext)
                    .fontSize(
                        0,
                        1,
                        this.resources.getDimension(R.dimen.y14).toInt()
                    )
                    .text("¥" + it.memberPayAmount)
                    .build(this.findViewById<TextView>(R.id.tvPrice))

                this.findViewById<TextView>(R.id.tvPriceFlag).text = it.memberModelFree
            } else {
                this.findViewById<RelativeLayout>(R.id.rlMember).visibility = View.GONE
                this.findViewById<View>(R.id.vLine).visibility = View.GONE
            }

            //合计
            if (UserManager.getInstance().userInfo.isMember) {// 如果是会员
                this.findViewById<ShadowLayout>(R.id.slCard).visibility = View.VISIBLE
                this.findViewById<TextView>(R.id.tvPayAmount).visibility = View.GONE
                this.findViewById<TextView>(R.id.tvMPrice).text = it.payAmount.toString()
                // The strike-through span runs from 0 to the full length of the text, so the unit
                // character is crossed out too.
                RichText.Builder(this)
                    .text("${it.originalAmount}元")
                    .addTextSpanOperation(
                        TextSpanOperation(
                            0,
                            ("${it.originalAmount}元").length,
                            StrikethroughSpan()
                        )
                    )
                    .build(this.findViewById<TextView>(R.id.tvMOriginPrice))

            } else {// 如果不是会员
                this.findViewById<ShadowLayout>(R.id.slCard).visibility = View.GONE
                this.findViewById<TextView>(R.id.tvPayAmount).visibility = View.VISIBLE
                // Only the final character, the unit, is drawn at y14. For "8元", length 2, the
                // span is 1 to 2.
                val payAmountText = "${it.payAmount}元"
                RichText.Builder(this)
                    .text(payAmountText)
                    .fontSize(payAmountText.length - 1, payAmountText.length, resources.getDimension(R.dimen.y14).toInt())
                    .build(this.findViewById<TextView>(R.id.tvPayAmount))
            }

        })

    }

    /**
     * A null amount changes nothing. Both price views are written whichever one is visible, so
     * switching between member and non-member layouts later still shows the current figure.
     */
    private fun updatePayAmount(amount: CouponAmount?, isChecked: Boolean) {
        if (amount != null) {
            if (isChecked) {
                this.findViewById<TextView>(R.id.tvPayAmount).text = amount.memberPayAmount
                this.findViewById<TextView>(R.id.tvMPrice).text = amount.memberPayAmount
            } else {
                this.findViewById<TextView>(R.id.tvPayAmount).text = amount.payAmount
                this.findViewById<TextView>(R.id.tvMPrice).text = amount.payAmount
            }
        }
    }

    /**
     * The three pay-way rows only set the LiveData value and leave the redraw to the observer. The
     * confirm button pays, and the coupon label opens the coupon picker.
     */
    override fun onClick(view: View) {
        if (view.id == R.id.llMyBag) {
            this.payLeaseViewModel.paywayLiveData.value = PayConstant.PAY_TYPE_XIAODIAN
        } else if (view.id == R.id.llAlipay) {
            this.payLeaseViewModel.paywayLiveData.value = PayConstant.PAY_TYPE_ALI_PAY_APP
        } else if (view.id == R.id.llWechat) {
            this.payLeaseViewModel.paywayLiveData.value = PayConstant.PAY_TYPE_WE_CHAT_APP
        } else if (view.id == R.id.tvOk) {
            // Paying before the bill has loaded would send an order for an unknown box, so it is
            // refused with a toast.
            if (this.payLeaseViewModel.boxBillLiveData.value == null) {
                this.toast("获取订单失败，请重试")
                return
            }
            // The dialog shown here is hidden by whichever order, success or error observer fires
            // next.
            this.mDlgUtil.showProgressDialog("进行中")
            this.payLeaseViewModel.payBoxOrder(mCouponCaseId)
        } else if (view.id == R.id.tvPay) {
            this.payLeaseViewModel.payBoxOrder(mCouponCaseId)
        } else if (view.id == R.id.tvCoupon) {
            // The picker's result comes back in onActivityResult under REQUEST_CODE_SELECT_COUPON.
            startActivityForResult(CouponListActivity.getSelectCouponIntent(this, mBoxNo), REQUEST_CODE_SELECT_COUPON)
        }
    }

    /**
     * Each branch marks one icon active in one colour and resets the other two to the radio icon
     * in the inactive colour. A null or unknown pay way leaves all icons unchanged.
     */
    private fun setCheckStatus(payway: Int?) {
        if (payway != null && payway == PayConstant.PAY_TYPE_XIAODIAN) {

            this.findViewById<IconTextView>(R.id.icMybagCheck)
                .setText(R.string.icon_checkbox_active)
            this.findViewById<IconTextView>(R.id.icMybagCheck)
                .setTextColor(Color.parseColor("#26C541"))

            this.findViewById<IconTextView>(R.id.icAliCheck)
                .setText(R.string.icon_radio)
            this.findViewById<IconTextView>(R.id.icAliCheck)
                .setTextColor(Color.parseColor("#DCDCDC"))

            this.findViewById<IconTextView>(R.id.icWechatCheck)
                .setText(R.string.icon_radio)
            this.findViewById<IconTextView>(R.id.icWechatCheck)
                .setTextColor(Color.parseColor("#DCDCDC"))
        } else if (payway != null && payway == PayConstant.PAY_TYPE_ALI_PAY_APP) {
            this.findViewById<IconTextView>(R.id.icAliCheck)
                .setText(R.string.icon_checkbox_active)
            this.findViewById<IconTextView>(R.id.icAliCheck)
                .setTextColor(Color.parseColor("#26C541"))

            this.findViewById<IconTextView>(R.id.icMybagCheck)
                .setText(R.string.icon_radio)
            this.findViewById<IconTextView>(R.id.icMybagCheck)
                .setTextColor(Color.parseColor("#DCDCDC"))

            this.findViewById<IconTextView>(R.id.icWechatCheck)
                .setText(R.string.icon_radio)
            this.findViewById<IconTextView>(R.id.icWechatCheck)
                .setTextColor(Color.parseColor("#DCDCDC"))
        } else if (payway != null && payway == PayConstant.PAY_TYPE_WE_CHAT_APP) {
            this.findViewById<IconTextView>(R.id.icWechatCheck)
                .setText(R.string.icon_checkbox_active)
            this.findViewById<IconTextView>(R.id.icWechatCheck)
                .setTextColor(Color.parseColor("#26C541"))

            this.findViewById<IconTextView>(R.id.icAliCheck)
                .setText(R.string.icon_radio)
            this.findViewById<IconTextView>(R.id.icAliCheck)
                .setTextColor(Color.parseColor("#DCDCDC"))

            this.findViewById<IconTextView>(R.id.icMybagCheck)
                .setText(R.string.icon_radio)
            this.findViewById<IconTextView>(R.id.icMybagCheck)
                .setTextColor(Color.parseColor("#DCDCDC"))
        }

    }

    private fun initView() {
        this.findViewById<TextView>(R.id.tvCoupon).setOnClickListener(this)
        this.findViewById<LinearLayout>(R.id.llMyBag).setOnClickListener(this)
        this.findViewById<LinearLayout>(R.id.llAlipay).setOnClickListener(this)
        this.findViewById<LinearLayout>(R.id.llWechat).setOnClickListener(this)
        // The confirm button shares the activity's onClick with the pay-way rows and the coupon
        // label.
        this.findViewById<TextView>(R.id.tvOk).setOnClickListener(this@PayLeaseActivity)
        this.findViewById<LinearLayout>(R.id.llMember).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                // The dialog is built and shown each time the row is tapped, under the same
                // fragment tag.
                MemberPrivilegeDialog.Builder(this@PayLeaseActivity,this@PayLeaseActivity.supportFragmentManager).build().show(this@PayLeaseActivity.supportFragmentManager,"member_privilege")
            }
        })

        this.findViewById<CheckBox>(R.id.cbMember)
            .setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(button: CompoundButton?, isChecked: Boolean) {
                    // The view model is told first so a later payBoxOrder reflects the choice. The
                    // pay bar and the price text are then redrawn locally from the cached bill and
                    // coupon amount.
                    this@PayLeaseActivity.payLeaseViewModel.checkMember = isChecked
                    renderPayBar(isChecked)
                    updatePayAmount(mCouponAmount, isChecked)
                }
            })
    }

    /**
     * Checking the member option shrinks the confirm button from the x343 width to the x143 width
     * over 200 ms to make room for the member price. Unchecking it runs the animation in reverse
     * and hides the price labels.
     */
    private fun renderPayBar(showMPrice: Boolean) {
        val okWidthMax: Int = resources.getDimension(R.dimen.x343).toInt()
        val okWidthMin: Int = resources.getDimension(R.dimen.x143).toInt()

        if (showMPrice) {
            this.findViewById<TextView>(R.id.tvPrice).visibility = View.VISIBLE
            this.findViewById<TextView>(R.id.tvPriceFlag).visibility = View.VISIBLE

            ValueAnimator.ofInt(okWidthMax, okWidthMin).setDuration(200)
                .apply {
                    addUpdateListener {
                        // Changing layoutParams alone does not resize the view; the requestLayout
                        // call on the next line makes each animated width take effect.
                        this@PayLeaseActivity.findViewById<TextView>(R.id.tvOk).layoutParams.width =
                            it.animatedValue as Int
                        this@PayLeaseActivity.findViewById<TextView>(R.id.tvOk).requestLayout()

                    }
                }
                .start()

            RichText.Builder(this.applicationContext)
                .fontSize(
                    0,
                    1,
                    resources.getDimension(R.dimen.y14).toInt()
                )
                .text("¥" + this.payLeaseViewModel.boxBillLiveData.value?.memberPrice)
                .build(this.findViewById<TextView>(R.id.tvPrice))

        } else {

            this.findViewById<TextView>(R.id.tvPrice).visibility = View.GONE
            this.findViewById<TextView>(R.id.tvPriceFlag).visibility = View.GONE

            ValueAnimator.ofInt(okWidthMin, okWidthMax).setDuration(200)
                .apply {

                    addUpdateListener {
                        this@PayLeaseActivity.findViewById<TextView>(R.id.tvOk).layoutParams.width =
                            it.animatedValue as Int
                        this@PayLeaseActivity.findViewById<TextView>(R.id.tvOk).requestLayout()
                    }

                }
                .start()

            RichText.Builder(this.applicationContext)
                .fontSize(
                    0,
                    1,
                    resources.getDimension(R.dimen.y14).toInt()
                )
                .text("¥" + this.payLeaseViewModel.boxBillLiveData.value?.payAmount)
                .build(this.findViewById<TextView>(R.id.tvPrice))

        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Hiding the dialog here keeps it from outliving the activity's window if a payment is
        // still in progress.
        this.mDlgUtil.hideProgressDialog()
        if (!isChangingConfigurations) this.payLeaseViewModel.dettachFromActivity()
    }

    // Back navigation is disabled on this screen
    override fun onBackPressed() {
    }

    @SuppressLint("SetTextI18n")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A cancelled or empty result carries no data and is ignored before the request code is
        // checked.
        if (data == null) return
        if (requestCode == REQUEST_CODE_SELECT_COUPON && resultCode == Activity.RESULT_OK) {
            val bundle = data.extras
            // The safe cast yields null when the extra is missing or of another type.
            // mCouponCaseId is then cleared, while the coupon label keeps its earlier text.
            val info = bundle?.getSerializable("couponInfo") as? CouponInfo
            mCouponCaseId = info?.couponCaseId
            if (null != mCouponCaseId) {
                // The coupon-adjusted price is fetched by the view model; its result reaches the
                // screen through the couponAmountLiveData observer.
                payLeaseViewModel.getPayAmountWithCoupon(mCouponCaseId!!)
                //可用优惠券修改
                findViewById<TextView>(R.id.tvCoupon).text = "-${info!!.amount}元"
                // The label switches to red to show the discount now applied, replacing the
                // "usable count" text set from the bill.
                findViewById<TextView>(R.id.tvCoupon)
                    .setTextColor(resources.getColor(R.color.red))
            }
        }
    }
}
