/*
 * Carries a charging session's server, start, end and gap times with its device number, status,
 * type and secret. It passes between Android components as a Parcelable, so the Parcel constructor
 * must read fields in the same order that writeToParcel writes them.
 */
package so.dian.powerblue.vo

import android.os.Parcel
import android.os.Parcelable

class ChargeTime : Parcelable {
    /**
     * 当前服务器时间
     */
    var currentTime: Long = 0
    /**
     * 开始时间
     */
    var startTime: Long = 0
    /**
     * 结束时间
     */
    var endTime: Long = 0
    /*** 设备离线间隔来维持状态  */
    var gapTime: Long = 0
    /**
     * 扫描充电宝编码
     */
    var deviceNo: String = ""
    /**
     * 充电宝状态
     */
    var status: Int = 0
    /**
     * 充电设备类型
     */
    var deviceType: Int = 0

    // 硬件设备秘钥
    var secret: String? = null

    constructor() {}

    /**
     * Reads four longs, then number, status, type and secret. Any change here must match
     * writeToParcel, or values land in the wrong fields.
     */
    constructor(`in`: Parcel) {
        currentTime = `in`.readLong()
        startTime = `in`.readLong()
        endTime = `in`.readLong()
        gapTime = `in`.readLong()
        deviceNo = `in`.readString()
        status = `in`.readInt()
        deviceType = `in`.readInt()
        secret = `in`.readString()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(currentTime)
        dest.writeLong(startTime)
        dest.writeLong(endTime)
        dest.writeLong(gapTime)
        dest.writeString(deviceNo)
        dest.writeInt(status)
        dest.writeInt(deviceType)
        dest.writeString(secret)
    }

    /**
     * 转换为设备信息
     */
    fun convertToDeviceInfo(): DeviceInfo {
        // Copies only type and device number; times, status and secret are dropped.
        val deviceInfo = DeviceInfo()
        deviceInfo.deviceType = deviceType
        deviceInfo.deviceNo = deviceNo
        return deviceInfo
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ChargeTime> = object : Parcelable.Creator<ChargeTime> {
            override fun createFromParcel(`in`: Parcel): ChargeTime {
                return ChargeTime(`in`)
            }

            override fun newArray(size: Int): Array<ChargeTime?> {
                return arrayOfNulls(size)
            }
        }
    }
}
