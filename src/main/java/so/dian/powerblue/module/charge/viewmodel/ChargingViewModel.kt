/*
 * Fetches the current box charging order into a nullable LiveData. It extends AndroidViewModel
 * directly rather than BaseViewModel, and its empty error consumer discards every failure, so
 * observers see only successes.
 */
package so.dian.powerblue.module.charge.viewmodel

import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import android.arch.lifecycle.MutableLiveData

import com.javalong.rr.api.RetrofitHelper

import io.reactivex.functions.Consumer

import so.dian.powerblue.api.ServerApi
import so.dian.powerblue.vo.BoxChargingOrder

class ChargingViewModel(application: Application) : AndroidViewModel(application) {
    var boxChargingOrderLiveData: MutableLiveData<BoxChargingOrder>? = MutableLiveData()
    fun requestBoxOrder() {
        RetrofitHelper.getInstance().getApi(ServerApi::class.java)
                .boxOrder().subscribe(object : Consumer<BoxChargingOrder> {
                    override fun accept(boxChargingOrder: BoxChargingOrder) {
                        // The safe call skips the update if the field has been set to null.
                        boxChargingOrderLiveData?.value = boxChargingOrder
                    }
                }, Consumer<Throwable> { })
    }

}
