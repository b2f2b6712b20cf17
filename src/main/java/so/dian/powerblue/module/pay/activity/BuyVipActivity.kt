/*
 * Shows a screen for buying or renewing a membership, with purchase options in one list, member
 * rights in a grid, and the user's member info. Tapping the buy button opens a pay dialog once
 * options exist. The pay method chosen there, the selected option's modelId and the entry
 * reference passed to start all go to vm.buyVip, and the returned order launches Alipay or WeChat.
 * PaymentViewModel's pay status callback then hides the progress dialog and, on success, reloads
 * the member info. Options and rights are observed once, while member info is observed again on
 * every refresh.
 */
package so.dian.powerblue.module.pay.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import org.jetbrains.anko.dip

import so.dian.common.utils.ProgressDlgUtils
import so.dian.framework.activity.ToolbarActivity
import so.dian.framework.alibaba.AliPayUtil
import so.dian.framework.wechat.WxManager
import so.dian.powerblue.R
import so.dian.powerblue.constant.PayConstant
import so.dian.powerblue.module.pay.viewmodel.BuyVipViewModel
import so.dian.powerblue.module.pay.viewmodel.PaymentViewModel
import so.dian.powerblue.repository.network.observeOnce
import so.dian.powerblue.utils.Contexts
import so.dian.powerblue.vo.MemberBuyOption
import so.dian.powerblue.vo.MemberInfo
import so.dian.powerblue.vo.MemberRights
import so.dian.powerblue.widget.GridDecoration
import so.dian.powerblue.widget.ext.setOnItemClickListener

class BuyVipActivity : ToolbarActivity() {

    /**
     * Holds the current selection: showBuyDialog reads selectedItem from it, so the options list's
     * click listener must keep selectedPosition in step.
     */
    private val buyVipOptionAdapter = VipBuyOptionAdapter()
    private val vipRightsAdapter = VipRightsAdapter()
    /**
     * One shared instance, so a progress dialog shown in one callback can be hidden from another,
     * such as the pay status observer.
     */
    private val mDlgUtil: ProgressDlgUtils by lazy { ProgressDlgUtils(this) }

    private val vm: BuyVipViewModel by lazy { ViewModelProviders.of(this).get(BuyVipViewModel::class.java) }

    private val payVm: PaymentViewModel by lazy { ViewModelProviders.of(this).get(PaymentViewModel::class.java) }

    /**
     * Read from the launching intent in onCreate; when absent, buyVip receives an empty string
     * instead.
     */
    private var entryRef: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_buy_vip)
        setToolbar(R.id.toolbar)
        entryRef = intent?.getStringExtra(KEY_REF)

        findViewById<RecyclerView>(R.id.buyVipOptionList).run {
            adapter = buyVipOptionAdapter
            // Nested scrolling is off so this list moves with the surrounding layout rather than
            // scrolling on its own.
            isNestedScrollingEnabled = false
            setOnItemClickListener { _, position, _ ->
                buyVipOptionAdapter.selectedPosition = position
            }
        }
        findViewById<RecyclerView>(R.id.vipRightsList).run {
            adapter = vipRightsAdapter
            isNestedScrollingEnabled = false
        }
        findViewById<RecyclerView>(R.id.vipRightsList).addItemDecoration(GridDecoration {
            spanCount = 2
            decorationSize = dip(2)
            drawableId = R.color.white
        })
        // Null values are ignored, so an empty result leaves the options list untouched and the
        // buy button hidden.
        vm.getVipBuyOptions().observeOnce(this) {
            if (it != null) {
                updateBuyOptions(it)
            }
        }

        vm.getVipRights().observeOnce(this) {
            if (it != null) {
                updateRights(it)
            }
        }
        // Fires when a payment returns. The dialog opened before launching Alipay or WeChat is
        // hidden whatever the result, and only a status of true reloads the member info.
        payVm.registerPayStatusCallback().observe(this, Observer {
            mDlgUtil.hideProgressDialog()
            if (it == true) {
                refreshPage()
            }
        })
        refreshPage()
    }

    private fun refreshPage() {
        // Registers an observer on vipInfo with this activity as owner each time it is called;
        // non-null member info is handed to updateMemberInfo.
        vm.getVipInfo().observe(this, Observer {
            if (it != null) {
                updateMemberInfo(it)
            }
        })
    }

    private fun showBuyDialog() {
        Contexts.showPayDialog(this) {
            mDlgUtil.showProgressDialog("请稍后...")
            // The selected option's modelId and the value the pay dialog hands back are both sent
            // as strings, together with the entry reference.
            vm.buyVip(buyVipOptionAdapter.selectedItem.modelId.toString(), it.toString(), entryRef.orEmpty())
                    .observe(this@BuyVipActivity, Observer {
                        mDlgUtil.hideProgressDialog()
                        // A null response or a zero-pay order launches no payment app, and a pay
                        // type matching neither branch also does nothing beyond hiding the dialog.
                        if (it != null && !it.isZeropay) {
                            if (it.payType == PayConstant.PAY_TYPE_ALI_PAY_APP) {
                                mDlgUtil.showProgressDialog("正在打开支付宝")
                                val payUtil = AliPayUtil(this@BuyVipActivity)
                                payUtil.pay(this@BuyVipActivity, it.alipayUrl)

                            } else if (it.payType == PayConstant.PAY_TYPE_WE_CHAT_APP) {
                                mDlgUtil.showProgressDialog("正在打开微信")
                                // payMap is asserted non-null for the WeChat type, so a WeChat
                                // order without it throws here.
                                WxManager.getInstance().pay(it.payMap!!)

                            }
                        }
                    })
        }
    }

    @SuppressLint("SetTextI18n")
    private fun updateMemberInfo(memberInfo: MemberInfo) {
        findViewById<TextView>(R.id.userName).run {
            text = memberInfo.nick
            append("\nID：${memberInfo.userId}")
        }

        // These views are only ever made visible in this method; the expiry tip formats days into
        // the string resource.
        if (memberInfo.hasMonthMember) {
            findViewById<ImageView>(R.id.labelVip).visibility = View.VISIBLE
            findViewById<TextView>(R.id.expiredDate).run {
                visibility = View.VISIBLE
                text = memberInfo.scope
            }
            findViewById<TextView>(R.id.tipsExpire).run {
                visibility = View.VISIBLE
                text = getString(R.string.tips_vip_expire_date, memberInfo.days.toString())
            }
        }
        findViewById<ImageView>(R.id.userAvatar).let {
            Glide.with(it).load(memberInfo.picUrl).apply(RequestOptions.circleCropTransform()).into(it)
        }
        // With auto-renewal on, the button is disabled and this branch sets no click listener.
        // Otherwise the label shows renew or open depending on hasMonthMember.
        if (memberInfo.hasRenewal) {
            findViewById<TextView>(R.id.tipsAlreadyRenew).visibility = View.VISIBLE
            findViewById<TextView>(R.id.buy).run {
                text = "已开通自动续费"
                isEnabled = false
            }
        } else {
            findViewById<TextView>(R.id.buy).run {
                isEnabled = true
                text = if (memberInfo.hasMonthMember) getString(R.string.renewNow) else getString(R.string.openNow)
                setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        // Needed because showBuyDialog reads selectedItem, and there is nothing to
                        // read until updateBuyOptions has filled the adapter.
                        if (buyVipOptionAdapter.itemCount > 0) {
                            showBuyDialog()
                        }
                    }

                })
            }
        }
    }

    private fun updateBuyOptions(options: List<MemberBuyOption>) {
        buyVipOptionAdapter.replaceAll(options)
        // The buy button appears only once at least one option has arrived; an empty list leaves
        // it as the layout set it.
        if (buyVipOptionAdapter.itemCount > 0) {
            findViewById<TextView>(R.id.buy).run {
                visibility = View.VISIBLE
            }
        }
    }

    private fun updateRights(rights: List<MemberRights>) {
        vipRightsAdapter.replaceAll(rights)
    }

    override fun onDestroy() {
        super.onDestroy()

    }

    companion object {
        private const val KEY_REF = "so.dian.powerblue.extra.ref"
        fun start(context: Context, entryRef: String) {
            context.startActivity(Intent(context, BuyVipActivity::class.java).apply {
                // A context that is not an activity has no task to start into, so
                // FLAG_ACTIVITY_NEW_TASK is required for startActivity.
                if (context !is Activity) {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                putExtra(KEY_REF, entryRef)
            })
        }
    }

}
