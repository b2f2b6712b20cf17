/*
 * Submits a non-return report for a box order and exposes either the server's JSON reply or a
 * fixed failure message through two separate LiveData fields.
 */
package so.dian.powerblue.module.charge.viewmodel

import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import android.arch.lifecycle.MutableLiveData

import com.alibaba.fastjson.JSONObject
import com.javalong.rr.api.RetrofitHelper

import io.reactivex.functions.Consumer

import so.dian.powerblue.api.ServerApi

class NotBorrowViewModel(application: Application) : AndroidViewModel(application) {
    var type: Int? = null
    var submitLiveData: MutableLiveData<JSONObject>? = MutableLiveData()
    var errorLiveData: MutableLiveData<String>? = MutableLiveData()
    /**
     * All arguments are forwarded unchanged to submitUnreturn; pic is the only nullable one, so a
     * report can be sent without a picture. Every failure yields the same fixed text, and the
     * throwable is discarded.
     */
    fun submit(boxNo: String, comment: String, id: Int, mobile: String, orderNo: String,
               pic: String?) {
        RetrofitHelper.getInstance().getApi(ServerApi::class.java)
                .submitUnreturn(boxNo, comment, id, mobile, orderNo, pic).subscribe(
                        object : Consumer<JSONObject> {
                            override fun accept(jsonObject: JSONObject) {
                                submitLiveData?.value = jsonObject
                            }
                        }, object : Consumer<Throwable> {
                    override fun accept(throwable: Throwable) {
                        errorLiveData?.value = "提交失败"
                    }
                })
    }
}
