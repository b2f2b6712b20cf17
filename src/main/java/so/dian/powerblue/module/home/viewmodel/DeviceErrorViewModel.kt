/*
 * Asks the server to wait until the user locks the given device, and hands the returned JSON
 * object to observers of waitLockLiveData.
 */
package so.dian.powerblue.module.home.viewmodel

import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import android.arch.lifecycle.MutableLiveData
import com.alibaba.fastjson.JSONObject
import com.javalong.rr.api.RetrofitHelper
import so.dian.powerblue.api.ServerApi

class DeviceErrorViewModel(application: Application) : AndroidViewModel(application) {
    var waitLockLiveData: MutableLiveData<JSONObject>? = MutableLiveData()


    /**
     * A failed request is ignored, so waitLockLiveData keeps its previous value.
     */
    fun waitUserLock(deviceNo: String) {
        RetrofitHelper.getInstance().getApi(ServerApi::class.java)
            .waitUserLock(deviceNo)
            .subscribe({waitLockLiveData?.value = it}, {})
    }
}
