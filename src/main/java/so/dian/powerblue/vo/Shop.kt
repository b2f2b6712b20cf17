/*
 * Models a shop for map and list screens and passes it between Android components as a Parcelable.
 * The Parcel constructor and writeToParcel handle the same eight fields in the same order. The
 * nested Detail is written through its own writeToParcel and read back with its class loader.
 * clone, equals and hashCode cover that same subset, so two shops that differ only in business
 * hours, device type, counts, table support or phone compare equal.
 */
package so.dian.powerblue.vo

import android.os.Parcel
import android.os.Parcelable

class Shop : Parcelable{
    /**
     * bizTime through mobile are never written to or read from the parcel, so a shop rebuilt by
     * CREATOR holds their defaults.
     */
    var bizTime: String? = null
    var shopDeviceType: Int = 0
    var returnNum: Int = 0
    var borrowNum: Int = 0
    var tableSupport: Boolean = false
    var mobile: String? = null

    var address: String? = null
    var detail: Detail? = null
    var distance: Double = 0.toDouble()
    var id: String? = null
    var latitude: Double = 0.toDouble()
    var longitude: Double = 0.toDouble()
    var shopName: String? = null
    var picUrl : String? = null

    constructor() : super() {}

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; reordering either side shifts
     * every later value into the wrong field.
     */
    constructor(`in`: Parcel) : super() {
        this.id = `in`.readString()
        this.address = `in`.readString()
        this.detail = `in`.readParcelable(Detail::class.java.classLoader)
        this.distance = `in`.readDouble()
        this.latitude = `in`.readDouble()
        this.longitude = `in`.readDouble()
        this.shopName = `in`.readString()
        this.picUrl = `in`.readString()
    }

    /**
     * Deep-copies detail through Detail.clone, so the copy's counts can change on their own;
     * detail must be non-null or the !! throws.
     */
    @Throws(CloneNotSupportedException::class)
    protected fun clone(): Shop {
        val o = Shop()
        o.address = address
        o.detail = detail!!.clone()
        o.distance = distance
        o.id = id
        o.latitude = latitude
        o.longitude = longitude
        o.shopName = shopName
        o.picUrl = picUrl
        return o
    }

    /**
     * Compares id, address, detail, name and picture with null-aware equality, then the three
     * doubles by their raw bits, so NaN matches NaN but 0.0 and -0.0 differ.
     */
    override fun equals(that: Any?): Boolean {
        if (this === that)
            return true
        if (that !is Shop)
            return false

        return (objEquals(this.id, that.id)
                && objEquals(this.address, that.address)
                && objEquals(this.detail, that.detail)
                && objEquals(this.shopName, that.shopName)
                && objEquals(this.picUrl, that.picUrl)
                && java.lang.Double.doubleToLongBits(this.distance) == java.lang.Double
                .doubleToLongBits(that.distance)
                && java.lang.Double.doubleToLongBits(this.latitude) == java.lang.Double
                .doubleToLongBits(that.latitude)
                && java.lang.Double.doubleToLongBits(this.longitude) == java.lang.Double
                .doubleToLongBits(that.longitude))
    }

    /**
     * True when both are null, or when the first is non-null and equals the second.
     */
    private fun objEquals(obj1: Any?, obj2: Any?): Boolean {
        return (obj1==null&&obj2==null)||((obj1!=null)&&obj1==obj2)
    }

    /**
     * Folds in the same fields that equals checks, starting at 17 and multiplying by 37 at each
     * step; a null adds 0 and each double adds its high 32 bits xor its low 32 bits.
     */
    override fun hashCode(): Int {
        var result = 17
        result = 37 * result + (id?.hashCode() ?: 0)
        result = 37 * result + (address?.hashCode() ?: 0)
        result = 37 * result + (detail?.hashCode() ?: 0)
        result = 37 * result + (shopName?.hashCode() ?: 0)
        result = 37 * result + (picUrl?.hashCode() ?: 0)
        var f = java.lang.Double.doubleToLongBits(this.distance)
        result = 37 * result + (f xor (f ushr 32)).toInt()
        f = java.lang.Double.doubleToLongBits(this.latitude)
        result = 37 * result + (f xor (f ushr 32)).toInt()
        f = java.lang.Double.doubleToLongBits(this.longitude)
        result = 37 * result + (f xor (f ushr 32)).toInt()
        return result
    }

    /**
     * This write order is the contract the Parcel constructor reads back, one field at a time.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(this.id)
        dest.writeString(this.address)
        dest.writeParcelable(this.detail, flags)
        dest.writeDouble(this.distance)
        dest.writeDouble(this.latitude)
        dest.writeDouble(this.longitude)
        dest.writeString(this.shopName)
        dest.writeString(this.picUrl)
    }

    /**
     * Available and total counts, parceled as two ints with available first.
     */
    class Detail : Parcelable {
        var available: Int = 0
        var total: Int = 0

        constructor() : super() {}

        constructor(`in`: Parcel) : super() {
            this.available = `in`.readInt()
            this.total = `in`.readInt()
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(this.available)
            dest.writeInt(this.total)
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * Copies both counts into a new Detail, so nothing is shared with the original.
         */
        @Throws(CloneNotSupportedException::class)
        fun clone(): Detail {
            val o = Detail()
            o.available = available
            o.total = total
            return o
        }

        override fun equals(that: Any?): Boolean {
            if (this === that)
                return true
            if (that !is Detail)
                return false
            return this.available == that.available && this.total == that.total
        }

        /**
         * For available 3 and total 5: 37*17+3 = 632, then 37*632+5 = 23389.
         */
        override fun hashCode(): Int {
            var result = 17
            result = 37 * result + this.available
            result = 37 * result + this.total
            return result
        }

        companion object {

            /**
             * Rebuilds a Detail from its two ints; newArray returns a null-filled array of the
             * requested size.
             */
            @JvmField
            val CREATOR: Parcelable.Creator<Detail> = object : Parcelable.Creator<Detail> {
                override fun createFromParcel(`in`: Parcel): Detail {
                    return Detail(`in`)
                }

                override fun newArray(size: Int): Array<Detail?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    companion object {

        /**
         * Rebuilds a Shop by reading the parcel; newArray returns a null-filled array of the
         * requested size.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<Shop> = object : Parcelable.Creator<Shop> {
            override fun createFromParcel(`in`: Parcel): Shop {
                return Shop(`in`)
            }

            override fun newArray(size: Int): Array<Shop?> {
                return arrayOfNulls(size)
            }
        }
    }

}
