/*
 * Turns a scanned URL into a device-state request. It publishes either the device info or, for
 * HTTP errors, the server's response message.
 */
package so.dian.powerblue.module.home.viewmodel

import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import android.arch.lifecycle.MutableLiveData
import com.javalong.rr.api.RetrofitHelper
import com.javalong.rr.lib.HttpError
import com.javalong.rr.lib.ResponseMessageBean
import so.dian.powerblue.api.ServerApi
import so.dian.powerblue.vo.DeviceInfo

class ScanViewModel(application: Application) : AndroidViewModel(application) {

    var deviceInfoLiveData: MutableLiveData<DeviceInfo>? = MutableLiveData()

    var errorLiveData: MutableLiveData<ResponseMessageBean>? = MutableLiveData()

    fun requestDeviceInfo(scanUrl: String){

        // For "a/bc/12": fromTag is "a/bc", start is 2, deviceNo is "12" and type is "b".
        val fromTag = scanUrl.substringBeforeLast("/")
        val start = fromTag.lastIndexOf('/') + 1
        //设备编号
        val deviceNo = scanUrl.substring(scanUrl.lastIndexOf("/") + 1)

        //倒数第二段路径的首字符
        val type = scanUrl.substring(start, start + 1)


        // The full URL is sent along with the parts cut from it.
        RetrofitHelper.getInstance().getApi(ServerApi::class.java)
                .getDeviceState(scanUrl, deviceNo, type)
                .subscribe({deviceInfoLiveData?.value = it}
                        ,{throwable ->
                    if(throwable is HttpError) {
                        // Only an HttpError reaches errorLiveData; other failures are dropped.
                        errorLiveData?.value = throwable.response
                    }
                })
    }
}
