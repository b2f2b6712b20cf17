/*
 * Fetches one order's detail from the server API and publishes it through a LiveData for an
 * observer to render.
 */
package so.dian.powerblue.module.charge.viewmodel

import android.app.Application
import android.arch.lifecycle.MutableLiveData

import com.javalong.rr.api.RetrofitHelper
import com.javalong.rr.lib.HttpError

import io.reactivex.functions.Consumer

import so.dian.powerblue.api.ServerApi
import so.dian.powerblue.app.BaseViewModel
import so.dian.powerblue.vo.ChargeDetail

class ChargeDetailViewModel(application: Application) : BaseViewModel(application) {

    val chargeDetailLiveData: MutableLiveData<ChargeDetail> = MutableLiveData()

    /**
     * Each call sends a new request keyed by type and orderNo; a success replaces the LiveData
     * value, so observers see whichever response arrives last.
     */
    fun requestOrderDetail(type: Int, orderNo: String) {
        RetrofitHelper.getInstance().getApi(ServerApi::class.java)
                .getOrderDetail(type, orderNo).subscribe(object : Consumer<ChargeDetail> {
                    override fun accept(chargeDetail: ChargeDetail) {
                        chargeDetailLiveData.value = chargeDetail
                    }
                }, object : Consumer<Throwable> {
                    override fun accept(throwable: Throwable) {
                        // Only HttpError failures reach the base class's checkGlobalError; any
                        // other throwable is dropped, and chargeDetailLiveData keeps its previous
                        // value.
                        if (throwable is HttpError) {
                            checkGlobalError(throwable)
                        }
                    }
                })
    }

}
