/*
 * A mutable holder for an order id, a PayMap and a URL string.
 */
package so.dian.framework.activity

import so.dian.framework.wechat.PayMap

internal class PayParams {
    var orderId: String? = ""
    var paySign: PayMap? = null
    var alipayUrl: String? = ""
}
