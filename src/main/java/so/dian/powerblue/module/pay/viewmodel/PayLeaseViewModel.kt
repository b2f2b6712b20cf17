/*
 * Drives a lease payment. boxBill loads the bill into boxBillLiveData, and payBoxOrder and
 * getPayAmountWithCoupon both read its orderNo, so they do nothing until that load has succeeded.
 * Each request posts its result to a LiveData field. Every failure sends its message to
 * errorLiveData, after any HttpError is first passed to checkGlobalError. getUsedTime and getTips
 * format the loaded bill for display.
 */
package so.dian.powerblue.module.pay.viewmodel

import android.app.Application
import android.arch.lifecycle.MutableLiveData

import com.javalong.rr.api.RetrofitHelper
import com.javalong.rr.lib.HttpError

import io.reactivex.functions.Consumer

import so.dian.powerblue.api.PayApi
import so.dian.powerblue.utils.TimeUtils
import so.dian.powerblue.vo.BoxBill
import so.dian.powerblue.vo.CouponAmount
import so.dian.powerblue.vo.OrderResp

class PayLeaseViewModel(application: Application) : PayViewModel(application) {
    /**
     * When true, payBoxOrder adds memberModelId "3" to the request map.
     */
    var checkMember = false
    var errorLiveData = MutableLiveData<String>()
    var boxBillLiveData = MutableLiveData<BoxBill>()

    var couponAmountLiveData = MutableLiveData<CouponAmount>()

    fun boxBill() {
        RetrofitHelper
            .getInstance()
            .getApi(PayApi::class.java)
            .boxBill()
            .subscribe(Consumer {
                boxBillLiveData.value = it
            }, Consumer {
                if (it is HttpError) {
                    checkGlobalError(it)
                }
                // This runs for every failure, HttpError or not, so errorLiveData observers see
                // each one; the message may be null.
                errorLiveData.value = it.message
            })
    }

    fun payBoxOrder(couponCaseId: String? = null) {
        val orderNo = boxBillLiveData.value?.orderNo
        orderNo ?: return
        // The payway integer is sent as its decimal text; it starts as
        // PayConstant.PAY_TYPE_XIAODIAN from the base class init.
        val map = mutableMapOf(
            "payway" to paywayLiveData.value!!.toString(),
            "orderNo" to orderNo
        )
        if (checkMember) {
            map["memberModelId"] = "3"
        }
        // A null coupon id leaves the key out of the map entirely.
        couponCaseId?.let {
            map["couponCaseId"] = it
        }
        RetrofitHelper
            .getInstance()
            .getApi(PayApi::class.java)
            .payBoxOrder(map)
            .subscribe(Consumer {
                // The response goes to orderRespLiveData, which is declared in the base class.
                orderRespLiveData.value = it
            }, Consumer {
                if (it is HttpError) {
                    checkGlobalError(it)
                }
                errorLiveData.value = it.message
            })
    }

    fun getPayAmountWithCoupon(couponCaseId: String) {
        val orderNo = boxBillLiveData.value?.orderNo
        orderNo ?: return
        RetrofitHelper
            .getInstance()
            .getApi(PayApi::class.java)
            .getAmountWithCoupon(orderNo, couponCaseId, paywayLiveData.value!!.toString())
            .subscribe(Consumer {
                couponAmountLiveData.value = it
            }, Consumer {
                if (it is HttpError) {
                    checkGlobalError(it)
                }
                errorLiveData.value = it.message
            })
    }

    fun getUsedTime(): String {
        // Before the bill has loaded, this returns a fixed zero-minute text instead of formatting.
        val boxBill = boxBillLiveData.value ?: return "0分钟"
        return TimeUtils.getDHM(boxBill.usedTime)
    }

    fun getTips(): String {
        val list = boxBillLiveData.value?.loanInfo?.tips
        list ?: return ""

        val sb = StringBuilder()
        // Joins tips one per line. For tips [a, b], the builder holds "a\nb\n", and the trailing
        // newline is then removed, giving "a\nb".
        list.forEach {
            sb.append(it).append("\n")
        }
        // An empty tips list leaves the builder empty, so this guard skips deleteCharAt, which
        // would otherwise be called with index -1.
        if (sb.isNotEmpty()) {
            sb.deleteCharAt(sb.length - 1)
        }
        return sb.toString()
    }
}
