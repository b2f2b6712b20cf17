/*
 * Drives the deposit flow: rechargeDeposit fetches the charge price, doRechargeDeposit places a
 * deposit order with the chosen pay way, and loanPower requests a power bank. Each posts its
 * result into its own LiveData, while the pay way and order response state come from PayViewModel.
 */
package so.dian.powerblue.module.pay.viewmodel

import android.app.Application
import android.arch.lifecycle.MutableLiveData

import com.javalong.rr.api.RetrofitHelper
import com.javalong.rr.lib.HttpError

import so.dian.powerblue.api.PayApi
import so.dian.powerblue.constant.PayConstant
import so.dian.powerblue.vo.BoxLoan
import so.dian.powerblue.vo.ChargeInfo

class DepositViewModel(application: Application) : PayViewModel(application) {

    var chargeInfoLiveData: MutableLiveData<ChargeInfo> = MutableLiveData()
    var boxLoanLiveData: MutableLiveData<BoxLoan> = MutableLiveData()
    var errorLiveData: MutableLiveData<String> = MutableLiveData()

    init {
        // The screen offers Alipay and WeChat only and shows WeChat checked until one is tapped
        paywayLiveData.value = PayConstant.PAY_TYPE_WE_CHAT_APP
    }

    /**
     * 获取押金充值的价格信息
     */
    fun rechargeDeposit() {
        // A failed price fetch posts nothing to errorLiveData; only HttpError reaches
        // checkGlobalError, and other failures are dropped.
        RetrofitHelper.getInstance().getApi(PayApi::class.java)
                .rechargeDeposit()
                .subscribe(
                        {
                            chargeInfoLiveData.value = it
                        },
                        {
                            if (it is HttpError) {
                                checkGlobalError(it)
                            }
                        })
    }


    /**
     * 充值押金支付接口
     */
    fun doRechargeDeposit() {
        // Relies on paywayLiveData being non-null, which the init block ensures unless a caller
        // later sets it to null.
        RetrofitHelper.getInstance().getApi(PayApi::class.java).doRechargeDeposit(paywayLiveData.value!!).subscribe(
                {
                    orderRespLiveData.value = it
                },
                {
                    if (it is HttpError) {
                        checkGlobalError(it)
                    }
                    // Any failure, HTTP or not, posts its message, which may be null.
                    errorLiveData.value = it.message
                })

    }


    /**
     * 租借充电宝
     */
    fun loanPower(powerbankNo: String) {
        // Results go to boxLoanLiveData, separate from orderRespLiveData, so observers of the
        // deposit order are not triggered by a loan.
        RetrofitHelper.getInstance().getApi(PayApi::class.java)
                .loanPower(powerbankNo, "p")
                .subscribe(
                        {
                            boxLoanLiveData.value = it
                        },
                        {
                            if (it is HttpError) {
                                checkGlobalError(it)
                            }
                            errorLiveData.value = it.message
                        })
    }

}
