/*
 * Handles the account flows for Alipay login URL retrieval, SMS code sending and phone binding.
 * Each method makes one server call and reports through its own LiveData. Failures of the login
 * URL and bind calls go to errorLiveData, while SMS results, including failure, all go to
 * sendSmsResultLiveData as display text.
 */
package so.dian.powerblue.module.user.viewmodel

import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import android.arch.lifecycle.MutableLiveData

import com.alibaba.fastjson.JSONObject
import com.javalong.rr.api.RetrofitHelper

import so.dian.framework.api.CommonApi
import so.dian.powerblue.api.ServerApi

class UserViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * 支付宝登录地址
     */
    val alipayLoginUrlLiveData = MutableLiveData<String>()
    /**
     * 发送短信结果
     */
    val sendSmsResultLiveData = MutableLiveData<String>()
    /**
     * 绑定结果
     */
    val bindResultLiveData = MutableLiveData<String>()
    /**
     * 错误信息
     */
    val errorLiveData = MutableLiveData<String>()


    /**
     * 获取阿里登录地址
     */
    fun getAliLoginUrl() {
        // On failure errorLiveData receives the throwable's message directly, which is null when
        // it has none; no fallback text is used.
        RetrofitHelper
                .getInstance()
                .getApi(CommonApi::class.java)
                .getAlipayLoginUrl()
                .subscribe(
                        { alipayLoginUrlLiveData.value = it },
                        { errorLiveData.value = it.message }
                )
    }


    /**
     * 绑定手机号
     */
    fun bindPhone(phone: String, code: String) {
        // The API takes the code before the phone. On success the phone passed in is published,
        // not the server response.
        RetrofitHelper
                .getInstance()
                .getApi(ServerApi::class.java)
                .checkAndUpdateMobile(code, phone)
                .subscribe(
                        { bindResultLiveData.value = phone },
                        { errorLiveData.value = it.message }
                )
    }

    /**
     * 发送短信
     */
    fun sendSmsToken(phone: String) {
        RetrofitHelper
                .getInstance()
                .getApi(ServerApi::class.java)
                .sendSmsToken(phone)
                .subscribe({

                    // The response string is parsed as JSON and its hasBinded flag decides the
                    // message: for example, {"hasBinded":true} posts the already-bound text and
                    // false posts the sent-successfully text.
                    val hasBinded = JSONObject.parseObject(it).getBoolean("hasBinded")
                    if (hasBinded)
                        sendSmsResultLiveData.value = "该手机号已绑定"
                    else
                        sendSmsResultLiveData.value = "验证码发送成功"
                }, {
                    // Any failure is reported as display text on sendSmsResultLiveData rather than
                    // on errorLiveData.
                    sendSmsResultLiveData.value = "验证码发送失败"
                })
    }
}
