/*
 * Loads deposit info and submits a deposit return through PayApi, reporting results via LiveData.
 * The screen sets selectCode before calling doReturnDeposit, which posts true on success and false
 * on any failure.
 */
package so.dian.powerblue.module.pay.viewmodel

import android.app.Application
import android.arch.lifecycle.MutableLiveData

import com.javalong.rr.api.RetrofitHelper
import com.javalong.rr.lib.HttpError

import so.dian.powerblue.api.PayApi
import so.dian.powerblue.app.BaseViewModel
import so.dian.powerblue.vo.DepositInfo

class ReturnDepositViewModel(application: Application) : BaseViewModel(application) {

    val depositInfoLiveData: MutableLiveData<DepositInfo> = MutableLiveData()

    val returnResultLiveData: MutableLiveData<Boolean> = MutableLiveData()

    var selectCode: String? = null

    /**
     * Errors are swallowed, so depositInfoLiveData simply keeps its previous value.
     */
    fun getReturnDeposit() {
        RetrofitHelper.getInstance()
            .getApi(PayApi::class.java)
            .getReturnDeposit()
            .subscribe({
                depositInfoLiveData.value = it
            },
                {}
            )
    }

    fun doReturnDeposit() {
        RetrofitHelper.getInstance()
                .getApi(PayApi::class.java)
                .doReturnDeposit(selectCode!!)
                .subscribe({
                    returnResultLiveData.value = true
                }, {
                    // An HttpError goes to checkGlobalError first, and false is posted for every
                    // error type.
                    if (it is HttpError)
                        checkGlobalError(it)
                    returnResultLiveData.value = false
                })
    }

}
