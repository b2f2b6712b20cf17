/*
 * Redeems a coupon code and reports success as true in resultLiveData. resultLiveData is never set
 * to false, so failures show only through errorLiveData.
 */
package so.dian.powerblue.module.pay.viewmodel

import android.app.Application
import android.arch.lifecycle.MutableLiveData

import com.javalong.rr.api.RetrofitHelper
import com.javalong.rr.lib.HttpError

import so.dian.powerblue.api.PayApi
import so.dian.powerblue.app.BaseViewModel

class ExchangeCouponViewModel(application: Application):BaseViewModel(application){

    val resultLiveData = MutableLiveData<Boolean>()
    val errorLiveData = MutableLiveData<String>()

    fun exchangeCoupon(redeemCode:String){
        RetrofitHelper.getInstance().getApi(PayApi::class.java)
                .exchangeCoupon(redeemCode)
                .subscribe({
                    resultLiveData.value = true
                },{
                    // HttpError messages are shown as given; any other failure gets a fixed
                    // fallback text.
                    if (it is HttpError){
                        errorLiveData.value = it.message
                    }else{
                        errorLiveData.value = "兑换失败"
                    }
                })
    }
}
