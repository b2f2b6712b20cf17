/*
 * Lets the user enter a coupon code and redeem it through ExchangeCouponViewModel. A click shows a
 * progress dialog and calls exchangeCoupon. Two LiveData observers hide the dialog again, whether
 * a result or an error arrives. A true result finishes the screen, false leaves it open, and error
 * text is shown as a toast.
 */
package so.dian.powerblue.module.pay.activity

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import kotlinx.android.synthetic.main.activity_exchange_coupon.*
import so.dian.common.utils.ProgressDlgUtils
import so.dian.framework.activity.ToolbarActivity
import so.dian.powerblue.R
import so.dian.powerblue.module.pay.viewmodel.ExchangeCouponViewModel

class ExchangeCouponActivity : ToolbarActivity() {

    companion object {
        val ROUTE_PATH = "exchange_coupon"

    }

    lateinit var viewModel: ExchangeCouponViewModel
    lateinit var progressDlgUtils: ProgressDlgUtils

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_exchange_coupon)
        setToolbar(R.id.toolbar)
        // The provider is scoped to this activity, so the same view model and its pending LiveData
        // values survive configuration changes.
        viewModel = ViewModelProviders.of(this).get(ExchangeCouponViewModel::class.java)
        progressDlgUtils = ProgressDlgUtils(this)
        // This must follow the two assignments above, because both lateinit fields are read inside
        // the observers.
        observeData()
        initView()

    }

    private fun observeData() {
        viewModel.resultLiveData.observe(this, Observer {
            // The dialog is hidden before the null check, so even a null emission dismisses it.
            progressDlgUtils.hideProgressDialog()
            if (it == null) {
                return@Observer
            }
            if (it) {
                finish()
            }
        })

        viewModel.errorLiveData.observe(this, Observer {
            progressDlgUtils.hideProgressDialog()
            if (it == null) {
                return@Observer
            }
            toast(it)
        })

    }

    private fun initView() {
        tvGet.setOnClickListener {
            progressDlgUtils.showProgressDialog("请稍后...")
            // The raw text is passed on with no trimming or empty check here.
            viewModel.exchangeCoupon(etCoupon.text.toString())
        }
    }
}
