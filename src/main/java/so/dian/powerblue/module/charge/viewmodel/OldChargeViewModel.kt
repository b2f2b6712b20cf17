/*
 * Holds the charging timer state for one charge: requestLeftTime fetches a ChargeTime from the
 * server and stores it in chargeTimeLiveData, or stores a message in errorLiveData if the call
 * fails. The getters work out elapsed, remaining and total milliseconds and the device fields.
 * They read deviceInfo when it is set and fall back to the fetched ChargeTime otherwise; with
 * neither, they return a default.
 */
package so.dian.powerblue.module.charge.viewmodel

import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import android.arch.lifecycle.MutableLiveData

import com.javalong.rr.api.RetrofitHelper

import io.reactivex.functions.Consumer

import so.dian.powerblue.api.ServerApi
import so.dian.powerblue.vo.ChargeTime
import so.dian.powerblue.vo.DeviceInfo

class OldChargeViewModel(application: Application) : AndroidViewModel(application) {
    var chargeTimeLiveData:MutableLiveData<ChargeTime>? = MutableLiveData()
    var errorLiveData:MutableLiveData<String>? = MutableLiveData()
    var deviceInfo:DeviceInfo? = null//本次充值传进来的设备信息

    /**
     * 已用时间
     */
    val usedTime:Long get(){
        if (deviceInfo == null && chargeTimeLiveData?.value == null) return 0

        return if (deviceInfo!=null){
            // Elapsed time is now minus start plus gapTime; with start 1,000, now 61,000 and gap
            // 5,000 the result is 65,000.
            System.currentTimeMillis() - deviceInfo!!.startTime + deviceInfo!!.gapTime
        }else if (chargeTimeLiveData!=null){
            System.currentTimeMillis() - chargeTimeLiveData?.value!!.startTime + chargeTimeLiveData?.value!!.gapTime
        }else 0
    }

    /**
     * 剩余时间
     */
    val leftTime:Long get(){
        if (deviceInfo == null && chargeTimeLiveData?.value == null) return 0
        return if (deviceInfo != null) {
            // Remaining time is end minus now minus gapTime; with end 121,000, now 61,000 and gap
            // 5,000 the result is 55,000, and it goes negative once the end has passed.
            deviceInfo!!.endTime - System.currentTimeMillis() - deviceInfo!!.gapTime
        } else if (chargeTimeLiveData != null) {
            chargeTimeLiveData?.value!!.endTime - System.currentTimeMillis() - chargeTimeLiveData?.value!!.gapTime
        } else 0
    }

    /**
     * 总时间
     */
    val totalTime:Long get(){
        if (deviceInfo == null && chargeTimeLiveData?.value == null) return 0
        return if (deviceInfo != null) {
            deviceInfo!!.endTime - deviceInfo!!.startTime
        } else if (chargeTimeLiveData != null) {
            chargeTimeLiveData?.value!!.endTime - chargeTimeLiveData?.value!!.startTime
        } else 0
    }

    val deviceNo:String get(){
        // Returns the string "0" as the placeholder until a device record or server value exists.
        if (deviceInfo == null && chargeTimeLiveData?.value == null) return "0"
        var deviceNo:String? = ""
        if (deviceInfo != null) {
            deviceNo = deviceInfo!!.deviceNo
        } else if (chargeTimeLiveData != null) {
            deviceNo = chargeTimeLiveData?.value!!.deviceNo
        }
        return deviceNo!!
    }

    val deviceType:Int get(){
        var type = if (deviceInfo==null){
            // -1 marks that no device type is known from either source.
            if (chargeTimeLiveData?.value==null) -1
            else chargeTimeLiveData?.value!!.deviceType
        } else deviceInfo!!.deviceType
        return type
    }

    val owner:Int get(){
        // Without deviceInfo the owner stays OWNER_MINE; the fetched ChargeTime is never consulted
        // for it.
        var owner = DeviceInfo.OWNER_MINE
        if (deviceInfo!=null){
            owner = deviceInfo!!.owner
        }
        return owner
    }

    fun requestLeftTime(){
        RetrofitHelper.getInstance().getApi(ServerApi::class.java).leftTime()
                .subscribe(Consumer {
                    // Replacing the value changes what every getter above reads from then on.
                    chargeTimeLiveData?.value = it
                },Consumer {
                    // A throwable without a message gets a fixed fallback text.
                    errorLiveData?.value = it?.message?:"服务器异常"
                })
    }
}
