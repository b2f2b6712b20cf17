/*
 * Fetches the user's wallet through PayApi's userWallet call and publishes it as DepositInfo in
 * depositInfoLiveData. On failure the LiveData keeps its old value, and only an HttpError is
 * handed to checkGlobalError.
 */
package so.dian.powerblue.module.pay.viewmodel

import android.app.Application
import android.arch.lifecycle.MutableLiveData

import com.javalong.rr.api.RetrofitHelper
import com.javalong.rr.lib.HttpError

import so.dian.powerblue.api.PayApi
import so.dian.powerblue.app.BaseViewModel
import so.dian.powerblue.vo.DepositInfo

class WalletViewModel(application: Application) : BaseViewModel(application) {
    var depositInfoLiveData: MutableLiveData<DepositInfo> = MutableLiveData()

    fun getWalletData() {
        RetrofitHelper.getInstance()
            .getApi(PayApi::class.java)
            .userWallet()
            .subscribe({
                depositInfoLiveData.value = it
            }, {
                if (it is HttpError) {
                    checkGlobalError(it)
                }
            })
    }
}
