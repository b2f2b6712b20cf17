/*
 * Loads the questionnaire options and submits the ones chosen, publishing results through three
 * LiveData fields. Each request sends success to its own LiveData, and sends failure to
 * errorLiveData with a fixed fallback text when the error has no message.
 */
package so.dian.powerblue.module.user.viewmodel

import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import android.arch.lifecycle.MutableLiveData

import com.alibaba.fastjson.JSONObject
import com.javalong.rr.api.RetrofitHelper

import so.dian.powerblue.api.ServerApi
import so.dian.powerblue.vo.FeedbackText

class QuestionnaireViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * 错误信息
     */
    var errorLiveData: MutableLiveData<String>? = MutableLiveData()
    /**
     * 反馈列表
     */
    var questionnaireListLiveData: MutableLiveData<List<FeedbackText>>? = MutableLiveData()
    /**
     * 提交结果
     */
    var submitLiveData: MutableLiveData<JSONObject>? = MutableLiveData()


    /**
     * 请求反馈意见列表
     */
    fun requestQuestionnaireList() {
        RetrofitHelper
                .getInstance()
                .getApi(ServerApi::class.java)
                .questionnaire()
                .subscribe(
                        { questionnaireListLiveData?.value = it },
                        { errorLiveData?.value = if (it?.message != null) it.message!! else "服务器异常" }
                )
    }

    /**
     * 提交反馈意见
     */
    fun submit(deviceNo: String, comment: String, ids: ArrayList<String>) {
        // The selected ids are forwarded unchanged; an empty list is sent as-is.
        RetrofitHelper
                .getInstance()
                .getApi(ServerApi::class.java)
                .submitQuestionnaire(deviceNo, comment, ids)
                .subscribe(
                        { submitLiveData?.value = it },
                        { errorLiveData?.value = if (it?.message != null) it.message!! else "提交失败，请重试" }
                )
    }
}
