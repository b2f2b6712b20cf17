/*
 * Fetches promotion tips and the box loan status from PayApi and publishes each result or failure
 * message to its own LiveData for an observing screen. Each method gets the API from
 * RetrofitHelper on every call and subscribes directly. Both methods write to errorLiveData, so
 * the latest failure from either one replaces the earlier value.
 */
package so.dian.powerblue.module.pay.viewmodel

import android.app.Application
import android.arch.lifecycle.MutableLiveData

import com.javalong.rr.api.RetrofitHelper
import com.javalong.rr.lib.HttpError

import io.reactivex.functions.Consumer

import so.dian.powerblue.api.PayApi
import so.dian.powerblue.app.BaseViewModel
import so.dian.powerblue.vo.BoxLoan

class LeaseStatusViewModel(application: Application) : BaseViewModel(application) {

    var boxLoanLiveData = MutableLiveData<BoxLoan>()
    var errorLiveData = MutableLiveData<String>()
    var tipsLiveData = MutableLiveData<List<String>>()


    fun getPromotionTips() {
        val payApi = RetrofitHelper.getInstance().getApi(PayApi::class.java)
        payApi
            .promotionTips()
            .subscribe(
                Consumer {
                    tipsLiveData.value = it
                },
                Consumer {
                    // The throwable's message can be null, so observers may receive a null error
                    // here.
                    errorLiveData.value = it.message
                }
            )
    }


    fun waitTake(boxNo: String, isFinal: Int) {
        val payApi = RetrofitHelper.getInstance().getApi(PayApi::class.java)
        payApi
            .waitTake(boxNo, isFinal)
            .subscribe(
                Consumer {
                    boxLoanLiveData.value = it
                },
                Consumer {
                    // Only waitTake passes an HttpError to checkGlobalError; a getPromotionTips
                    // failure goes straight to errorLiveData.
                    if (it is  HttpError) {
                        checkGlobalError(it)
                    }
                    errorLiveData.value = it.message
                }
            )
    }

}
