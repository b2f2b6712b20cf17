/*
 * Loads a list of non-return reasons and submits a non-return report, with both calls sharing
 * errorLiveData. The submit path matches NotBorrowViewModel's: the arguments go straight to
 * submitUnreturn, and the JSON reply lands in submitLiveData. The two calls post different fixed
 * error strings, which is the only way an observer can tell a failed submit from a failed reason
 * load.
 */
package so.dian.powerblue.module.charge.viewmodel

import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import android.arch.lifecycle.MutableLiveData

import com.alibaba.fastjson.JSONObject
import com.javalong.rr.api.RetrofitHelper

import io.reactivex.functions.Consumer

import so.dian.powerblue.api.ServerApi
import so.dian.powerblue.vo.NotReturnItem

class NotReturnViewModel(application: Application) : AndroidViewModel(application) {
    var type: Int? = null
    var submitLiveData: MutableLiveData<JSONObject> = MutableLiveData()
    var errorLiveData: MutableLiveData<String> = MutableLiveData()
    var notReturnsLiveData: MutableLiveData<List<NotReturnItem>> = MutableLiveData()

    fun submit(boxNo: String, comment: String, id: Int, mobile: String, orderNo: String,
               pic: String?) {
        RetrofitHelper.getInstance().getApi(ServerApi::class.java)
                .submitUnreturn(boxNo, comment, id, mobile, orderNo, pic).subscribe(
                        object : Consumer<JSONObject> {
                            override fun accept(jsonObject: JSONObject) {
                                submitLiveData.value = jsonObject
                            }
                        }, object : Consumer<Throwable> {
                    // Any throwable maps to the same fixed text; the cause is not kept.
                    override fun accept(throwable: Throwable) {
                        errorLiveData.value = "提交失败"
                    }
                })
    }

    /**
     * Each successful call replaces notReturnsLiveData with the whole list from the server; an
     * empty list is published as it is, not treated as an error.
     */
    fun requestUnReturnReasons() {
        RetrofitHelper.getInstance().getApi(ServerApi::class.java)
                .unreturn().filter { true }.subscribe(
                        object : Consumer<List<NotReturnItem>> {
                            override fun accept(inputList: List<NotReturnItem>) {
                                notReturnsLiveData.value = inputList
                            }
                        }, object : Consumer<Throwable> {
                    override fun accept(throwable: Throwable) {
                        errorLiveData.value = "请求失败"
                    }
                })
    }
}
