package so.dian.powerblue.module.pay.activity

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.text.TextUtils
import android.view.View

import com.javalong.richtext.RichText

import kotlinx.android.synthetic.main.activity_lease_return.*

import so.dian.framework.AppManager
import so.dian.framework.activity.ToolbarActivity
import so.dian.framework.module.IPayModule
import so.dian.framework.module.ModuleManager
import so.dian.powerblue.R
import so.dian.powerblue.dialog.MemberPrivilegeDialog
import so.dian.powerblue.module.pay.viewmodel.LeaseReturnViewModel
import so.dian.powerblue.utils.TimeUtils
import so.dian.powerblue.vo.BoxBillResult

/**
 * Shows the bill after a box is returned. onCreate gets the view model, subscribes to its bill
 * LiveData, then reads the order number and asks the view model to validate the payment, and each
 * bill it posts fills the price, time and member views.
 */
class LeaseReturnActivity : ToolbarActivity(), View.OnClickListener {
    companion object {
        val ROUTE_PATH = "lease_return"
    }

    /**
     * Assigned in onCreate before observeData and initView use it, so reading it earlier throws.
     */
    lateinit var leaseReturnViewModel:LeaseReturnViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lease_return)
        // ViewModelProviders ties the instance to this activity, so it survives configuration
        // changes.
        leaseReturnViewModel = ViewModelProviders.of(this).get(LeaseReturnViewModel::class.java)
        // Subscribing before initView calls validatePay means no posted bill is missed, and
        // LiveData redelivers the latest bill after recreation.
        observeData()
        initView()
    }

    private fun observeData() {
        leaseReturnViewModel.boxBillResultLiveData.observe(this, Observer<BoxBillResult> {
            if (it != null) {
                tvNeedPrice.text = "已支付 "+it.payAmount+"元";
                tvDepositPrice.text = it.depositAmount+"元"
                tvWalletPrice.text = it.walletAmount+"元"
                tvUseTime.text = TimeUtils.getDHM(it.usedTime)
                // The member panel appears only when memberModelId is 3; any other value hides it.
                if (it.memberModelId == 3) {
                    rlMember.visibility = View.VISIBLE
                    var memberPriceText: String = "${it.memberPrice} 元/月"
                    if (!TextUtils.isEmpty(memberPriceText)) {
                        // memberPriceText always ends in the unit text, so its length always
                        // exceeds 3; for memberPrice 9.9, it is "9.9 元/月" (length 7) and the
                        // smaller font covers indices 4 to 7, the "元/月" part.
                        if (memberPriceText.length > 3) {
                            // smaller font for the trailing unit text
                            RichText.Builder(applicationContext)
                                    .fontSize(memberPriceText.length - 3, memberPriceText.length, resources.getDimension(R.dimen.y10).toInt())
                                    .text(memberPriceText)
                                    .build(tvMemberPrice)
                        }
                    }
                    tvMemberDesc.text = it.memberModelDesc
                    tvMemberFreeCard.text = it.memberModelCardFree

                    // Each new bill sets these listeners again, replacing the earlier ones.
                    llMember.setOnClickListener {
                        MemberPrivilegeDialog.Builder(this, getSupportFragmentManager())
                                .build()
                                .show(supportFragmentManager, "member_privilege")
                    }
                    tvPurchase.setOnClickListener {
                        BuyVipActivity.start(this, "1004")
                    }
                } else {
                    rlMember.visibility = View.GONE
                }
            }
        })
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.tvReturn -> AppManager.getInstance().finishActivityUtil("MapActivity")
            R.id.tvDeposit -> {
                AppManager.getInstance().finishActivityUtil("MapActivity")
                val payModule: IPayModule? = ModuleManager.getInstance().getPayModule()
                // The !! throws NullPointerException when getPayModule returns null.
                payModule!!.gotoReturnDeposit()
            }
        }
    }

    private fun initView() {
        val orderNo = intent.getStringExtra("orderNo")
        // With a missing or empty orderNo, no bill is requested and the two button listeners below
        // are never set.
        if (TextUtils.isEmpty(orderNo)) {
            AppManager.getInstance().finishActivityUtil("MapActivity");
            return;
        }
        leaseReturnViewModel.validatePay(orderNo)
        tvReturn.setOnClickListener(this)
        tvDeposit.setOnClickListener(this)
    }
}
