/*
 * Loads the user's outstanding bill and places a repayment order through PayApi, and publishes
 * each result or error message through LiveData for the screen to observe. getBoxBill fills
 * boxBillResultLiveData. doRepayment sends the pay type held in paywayLiveData and puts the order
 * response into orderRespLiveData from PayViewModel.
 */
package so.dian.powerblue.module.pay.viewmodel

import android.app.Application
import android.arch.lifecycle.MutableLiveData

import com.javalong.rr.api.RetrofitHelper
import com.javalong.rr.lib.HttpError

import so.dian.powerblue.api.PayApi
import so.dian.powerblue.constant.PayConstant
import so.dian.powerblue.vo.BoxBillResult
import so.dian.powerblue.vo.OrderResp

class ArrearViewModel(application: Application) : PayViewModel(application) {

    var boxBillResultLiveData=MutableLiveData<BoxBillResult>()
    var errorLiveData=MutableLiveData<String>()

    init {
        // The screen offers Alipay and WeChat only and shows WeChat checked until one is tapped
        paywayLiveData.value = PayConstant.PAY_TYPE_WE_CHAT_APP
    }
    fun getBoxBill(){
        RetrofitHelper.getInstance().getApi(PayApi::class.java).repayment().subscribe(
            {
                boxBillResultLiveData.value=it
            },
            {
                errorLiveData.value=it.message
            }
        )
    }

    //下单
    fun doRepayment(){
        // paywayLiveData must hold a value here or the !! throws; init supplies a default so this
        // holds until something sets it to null.
        RetrofitHelper.getInstance().getApi(PayApi::class.java).doRepayment(paywayLiveData.value!!).subscribe(
            {
                orderRespLiveData.value = it
            },
            {
                // HTTP failures also go to checkGlobalError before the message is shown; other
                // errors only set errorLiveData.
                if(it is HttpError){
                    checkGlobalError(it)
                }
                errorLiveData.value=it.message
            }
        )
    }

}
