/*
 * Serializable SKU option carrying price and promotion texts; every string field starts empty
 * rather than null.
 */
package so.dian.powerblue.vo

import java.io.Serializable

class SkuInfo : Serializable {

    var skuId: Int = 0
    var select: Int = 0
    /**
     * Transient, unlike the integer select above, so it comes back false after Java
     * deserialization.
     */
    @Transient
    var selected: Boolean = false
    var name: String= ""
    var enable: Int = 0
    var description: String= ""
    var price: String= ""
    var promotionPrice: String= ""
    var promotionId: String= ""
    var promotionIcon: String= ""
    var promotionTips: String= ""

}
