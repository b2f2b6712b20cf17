/*
 * Shows a user's wallet, deposit and refundable amounts, lets them pick one refund reason, and
 * submits the deposit return through ReturnDepositViewModel. onCreate creates the view model,
 * registers the observers in observeData and then starts the fetch with getReturnDeposit. When
 * deposit info arrives, the amounts are filled in and renderViews builds the reason rows. Choosing
 * a row writes that reason's code into the view model's selectCode, which onReturnDepositClick
 * checks before calling doReturnDeposit. The result observer hides the progress dialog, then
 * either opens the success page with the return amount or shows a failure toast.
 */
package so.dian.powerblue.module.pay.activity

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import kotlinx.android.synthetic.main.activity_return_deposit.*

import so.dian.common.utils.ProgressDlgUtils
import so.dian.framework.activity.ToolbarActivity
import so.dian.framework.module.ModuleManager
import so.dian.framework.view.IconTextView
import so.dian.powerblue.R
import so.dian.powerblue.module.pay.viewmodel.ReturnDepositViewModel
import so.dian.powerblue.vo.DepositInfo

class ReturnDepositActivity : ToolbarActivity() {

    var returnDepositViewModel: ReturnDepositViewModel? = null

    /**
     * Holds each reason row's check icon in the same order as depositInfo.reasons, so a position
     * in this list is also a position in the reasons list for selectIndex and selectCode.
     */
    val checkViewList = ArrayList<TextView>()
    lateinit var dlgUtils: ProgressDlgUtils

    companion object {
        val ROUTE_PATH = "return_deposit"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_return_deposit)
        setToolbar(R.id.toolbar)
        dlgUtils = ProgressDlgUtils(this)
        returnDepositViewModel = ViewModelProviders.of(this).get(ReturnDepositViewModel::class.java)
        observeData()

        returnDepositViewModel!!.getReturnDeposit()

        // Shifts the alert text upward by the y26 dimension.
        tvAlert.translationY = -resources.getDimension(R.dimen.y26)
    }

    private fun observeData() {
        returnDepositViewModel!!.depositInfoLiveData.observe(this, Observer { depositInfo ->
            tvWallet.text = "${depositInfo!!.walletAmount}元"
            tvDeposit.text = "${depositInfo.depositAmount}元"
            tvReturn.text = "${depositInfo.returnAmount}元"
            renderViews(llReasons, depositInfo)
        })

        returnDepositViewModel!!.returnResultLiveData.observe(this, Observer {
            dlgUtils.hideProgressDialog()
            // A null result is ignored after the dialog is hidden; true leads to the success page
            // and false to a toast.
            if (it != null) {
                if (it) {
                    // Success is not forwarded until deposit info has loaded, because the success
                    // page is given its return amount.
                    if (returnDepositViewModel!!.depositInfoLiveData.value == null) return@Observer
                    ModuleManager.instance.payModule?.gotoReturnDepositSuccess(
                            returnDepositViewModel!!.depositInfoLiveData.value?.returnAmount
                                    ?: "")
                } else {
                    toast("退款失败，请重试")
                }
            }
        })
    }

    fun renderViews(ll_reasons: LinearLayout, depositInfo: DepositInfo?) {
        // When reasons are null or empty, no rows are built and selectCode is not set here, so a
        // later submit is stopped by the empty-code check.
        if (depositInfo == null || depositInfo.reasons == null || depositInfo.reasons!!.size == 0) return
        val reasonList = depositInfo.reasons
        // Clearing the rows and icons first makes the indexes of a new render start at 0.
        ll_reasons.removeAllViews()
        checkViewList.clear()
        for (info in depositInfo.reasons!!) {
            val view = LayoutInflater.from(ll_reasons.context).inflate(R.layout.item_deposit_reason, ll_reasons, false)
            checkViewList.add(view.findViewById<IconTextView>(R.id.icCheck))
            // The icon was just appended, so this is its list position; for example, the third
            // reason gets index 2, and the click listener keeps that value.
            val index = checkViewList.indexOf(view.findViewById<IconTextView>(R.id.icCheck))
            view.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    selectIndex(index)
                    returnDepositViewModel!!.selectCode = reasonList!![index].code
                }
            })
            ll_reasons.addView(view)
            // A divider follows every row, so three reasons add six children, and the final
            // divider is removed after the loop.
            addHorizontalLine(ll_reasons)
            view.findViewById<TextView>(R.id.tvReason).text = info.reasonDesc
            view.findViewById<TextView>(R.id.tvReason).tag = info.code
        }
        // The first reason is preselected, so selectCode is filled without a tap.
        selectIndex(0)
        returnDepositViewModel!!.selectCode = reasonList!![0].code
        // Drop the divider added after the last reason
        ll_reasons.removeViewAt(ll_reasons.childCount - 1)

    }

    /**
     * Marks only the icon at index with the solid-check glyph and highlight color, and resets
     * every other icon to the radio glyph; an index outside the list leaves every icon unmarked.
     */
    private fun selectIndex(index: Int) {
        for (i in 0 until checkViewList.size) {
            if (i == index) {
                checkViewList[i].text = resources.getString(R.string.ic_common_solid_right)
                checkViewList[i].setTextColor(Color.parseColor("#26C541"))
            } else {
                checkViewList[i].text = resources.getString(R.string.icon_radio)
                checkViewList[i].setTextColor(Color.parseColor("#DCDCDC"))
            }
        }
    }

    fun onReturnDepositClick(view: View) {
        if (TextUtils.isEmpty(returnDepositViewModel?.selectCode)) {
            toast("请选择原因")
            return
        }
        // If the deposit info reports isHasOrder, the user is sent to the deposit error page and
        // nothing is submitted.
        if (returnDepositViewModel?.depositInfoLiveData?.value != null && returnDepositViewModel?.depositInfoLiveData?.value!!.isHasOrder) {
            ModuleManager.instance.payModule?.gotoDepositError()
            return
        }
        returnDepositViewModel?.doReturnDeposit()
        // The dialog stays up until returnResultLiveData emits and its observer hides it.
        dlgUtils.showProgressDialog("请稍后～")
    }

    private fun addHorizontalLine(ll_reasons: LinearLayout) {
        val view = View(ll_reasons.context)
        view.setBackgroundColor(Color.parseColor("#E7E7E7"))
        // The divider is one pixel tall, spans the full width and is indented on the left by the
        // x12 dimension.
        val layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1)
        layoutParams.leftMargin = ll_reasons.resources.getDimension(R.dimen.x12).toInt()
        ll_reasons.addView(view, layoutParams)
    }

    fun onBackClick(view: View) {
        finish()
    }
}
