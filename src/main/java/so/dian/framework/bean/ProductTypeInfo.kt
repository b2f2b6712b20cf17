/*
 * Names a product type and lists its sub-products.
 */
package so.dian.framework.bean

import java.io.Serializable

class ProductTypeInfo : Serializable {
    var productTypeName: String? = null
    var subProductInfo: List<ProductInfo>? = null
}
