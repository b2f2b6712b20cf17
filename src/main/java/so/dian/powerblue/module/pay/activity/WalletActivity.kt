/*
 * Shows the wallet screen: the balance and the deposit state, with buttons that lead to recharge,
 * help, the balance history and the deposit. onCreate gets the WalletViewModel, subscribes to its
 * depositInfoLiveData so that each new DepositInfo fills tvWallet and tvDeposit, and wires the
 * clicks to the pay and power modules. onResume asks the view model to reload, so the data is
 * fetched again every time the screen comes to the front. The deposit click reads the latest
 * LiveData value to decide where to go.
 */
package so.dian.powerblue.module.pay.activity

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import kotlinx.android.synthetic.main.activity_wallet.*
import so.dian.framework.activity.ToolbarActivity
import so.dian.framework.module.ModuleManager
import so.dian.powerblue.R
import so.dian.powerblue.module.pay.viewmodel.WalletViewModel
import so.dian.powerblue.vo.DepositInfo

class WalletActivity : ToolbarActivity() {

    companion object {
        private const val ROUTE_PATH = "wallet"

        /**
         * Gives outside callers the private ROUTE_PATH constant.
         */
        fun getROUTE_PATH(): String {
            return ROUTE_PATH
        }
    }

    /**
     * Set in onCreate. Any access before that throws.
     */
    lateinit var walletViewModel: WalletViewModel

    override fun onResume() {
        super.onResume()
        // onResume always runs after onCreate, so the view model is ready here. This also covers
        // the first display.
        walletViewModel.getWalletData()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wallet)
        setToolbar(R.id.toolBar)
        // ViewModelProviders scopes the instance to this activity, so it survives configuration
        // changes.
        walletViewModel = ViewModelProviders.of(this).get(WalletViewModel::class.java)
        observeData()
        tvRecharge.setOnClickListener {
            ModuleManager.getInstance().payModule!!.gotoRecharge()
        }
        tvHelp.setOnClickListener {
            ModuleManager.getInstance().powerModule!!.gotoHelp()
        }
        llBalance.setOnClickListener {
            ModuleManager.getInstance().payModule!!.gotoBalanceList()
        }
        llDeposit.setOnClickListener {
            // No deposit paid yet: go pay one, otherwise offer to return it
            if (walletViewModel.depositInfoLiveData.value == null ||
                    TextUtils.isEmpty(walletViewModel.depositInfoLiveData.value!!.depositAmount) ||
                    walletViewModel.depositInfoLiveData.value!!.depositAmount.equals("0")){
                // This branch is taken when the data has not loaded yet (value is null), when the
                // amount is empty, or when it is exactly "0". A value such as "0.00" is not equal
                // to "0", so it goes to the return branch.
                ModuleManager.getInstance().payModule!!.gotoDeposit(null, false)
            } else {
                ModuleManager.getInstance().payModule!!.gotoReturnDeposit()
            }
        }

    }

    private fun observeData() {
        walletViewModel.depositInfoLiveData.observe(this, Observer<DepositInfo> {
            // This assumes the LiveData never emits null.
            tvWallet.text = "${it!!.walletAmount}"
            // This uses the same exact "0" string test as the deposit click handler, so the color
            // and the label agree with where the click leads.
            tvDeposit.setTextColor(Color.parseColor(
                    if (it.depositAmount.equals("0"))
                        "#FF5E45"
                    else
                        "#1C1C20"
                    ))
            tvDeposit.text = if (it.depositAmount.equals("0")) "未交押金"
            else "${it.depositAmount}元"
        })
    }


}
