/*
 * Fetches the bill for a lease order by its order number and posts it to boxBillResultLiveData, or
 * posts the error message to errorLiveData on failure.
 */
package so.dian.powerblue.module.pay.viewmodel

import android.app.Application
import android.arch.lifecycle.MutableLiveData

import com.javalong.rr.api.RetrofitHelper
import com.javalong.rr.lib.HttpError

import so.dian.powerblue.api.PayApi
import so.dian.powerblue.app.BaseViewModel
import so.dian.powerblue.vo.BoxBillResult

class LeaseReturnViewModel(application: Application) : BaseViewModel(application) {


    var boxBillResultLiveData: MutableLiveData<BoxBillResult> = MutableLiveData()

    var errorLiveData: MutableLiveData<String> = MutableLiveData()

    /**
     * 检查费用
     */
    fun validatePay(orderNo: String) {
        RetrofitHelper.getInstance().getApi(PayApi::class.java)
                .validatePay(orderNo)
                .subscribe({
                    boxBillResultLiveData.value = it
                }, {
                    // HttpError is first handed to the shared global handler, yet every failure
                    // still posts its message, which may be null.
                    if (it is HttpError) {
                        checkGlobalError(it)
                    }

                    errorLiveData.value = it.message
                })
    }


}
