package so.dian.framework.bean

class ProductTypeInfo {
    var productTypeName: String? = null
    var subProductInfo: List<ProductInfo>? = null
}
