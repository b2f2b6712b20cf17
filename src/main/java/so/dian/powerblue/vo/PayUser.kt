/*
 * Parcelable holder for the promoting user's avatar URL at payment time.
 */
package so.dian.powerblue.vo

import android.os.Parcel
import android.os.Parcelable

class PayUser : Parcelable { // 支付时的推广用户
    var picUrl: String? = null // 推广用户的头像url

    /**
     * Reads the one string that writeToParcel writes; the two must stay in step.
     */
    constructor(parcel: Parcel) {
        picUrl = parcel.readString()
    }

    constructor()

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(picUrl)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PayUser> = object : Parcelable.Creator<PayUser> {
            override fun createFromParcel(parcel: Parcel): PayUser {
                return PayUser(parcel)
            }

            override fun newArray(size: Int): Array<PayUser?> {
                return arrayOfNulls(size)
            }
        }
    }


}
