/*
 * One stock item, identified by deviceNo. It links the item to its product and its product type.
 * Equality and hashing both use deviceNo only.
 */
package so.dian.framework.bean

import android.text.TextUtils

import java.io.Serializable

class ProductStock : Serializable {

    var deviceNo: String? = null
    var productInfo: ProductInfo? = null
    var productTypeInfo: ProductTypeInfo? = null

    /**
     * Null when the type info or its sub-product list is missing. Otherwise it holds the names in
     * list order, for example two sub-products named A and null give [A, null].
     */
    val subNameArray: Array<String?>?
        get() {
            if (productTypeInfo == null) return null
            if (productTypeInfo!!.subProductInfo == null) return null
            return nameArray(productTypeInfo!!.subProductInfo!!)
        }

    /**
     * 把lists转化为名字集合
     *
     */
    private fun nameArray(list: List<ProductInfo>): Array<String?> {
        val stringArrayList = arrayOfNulls<String>(list.size)
        for (i in list.indices) {
            stringArrayList[i] = list[i].productName
        }
        return stringArrayList
    }

    override fun equals(obj: Any?): Boolean {

        if (obj !is ProductStock) return false

        // A stock with a null or empty deviceNo is unequal to every object.
        if (TextUtils.isEmpty(deviceNo)) return false

        val stock = obj as ProductStock?
        return deviceNo == stock!!.deviceNo
    }

    override fun hashCode(): Int {
        // Uses the same deviceNo as equals, and a null deviceNo hashes to 0.
        return deviceNo?.hashCode() ?: 0
    }

    /**
     * Prints a single-quoted JSON-like text, and a missing productInfo shows as null.
     */
    override fun toString(): String {
        return "{" +
                "'productName':'" + this.productInfo?.productName + "'," +
                "'productId':'" + this.productInfo?.productId + "'," +
                "'deviceNo':'" + this.deviceNo + "'" +
                "}"
    }
}
