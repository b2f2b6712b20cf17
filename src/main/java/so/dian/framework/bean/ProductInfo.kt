/*
 * Serializable record describing one device product, with a type code, the type's text, a name and
 * a mac.
 */
package so.dian.framework.bean

import java.io.Serializable

/**
 *         Description: 设备名字
 */

class ProductInfo : Serializable {

    var productId: String? = null
    var type: Int = 0
    var typeText: String? = null
    var productName: String? = null

    var mac: String? = null


    /**
     * Null fields print inside their quotes, for example productId='null'.
     */
    override fun toString(): String {
        return "ProductInfo{" +
                "productId='" + productId + '\''.toString() +
                ", type=" + type +
                ", typeText='" + typeText + '\''.toString() +
                ", productName='" + productName + '\''.toString() +
                ", mac='" + mac + '\''.toString() +
                '}'.toString()
    }
}
