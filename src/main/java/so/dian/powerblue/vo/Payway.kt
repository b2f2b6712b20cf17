package so.dian.powerblue.vo

import java.io.Serializable

class Payway : Serializable {
    /**
     * 1:微信支付 2: 支付宝 3：小店无押金大额欠款    4：余额支付   商户只需要可以直接使用的支付方式，并根据优先级进行排序下发，不需要下发支付上是否可用的流程
     */
    var payway = 0

    /**
     * 文案
     */
    var name = ""

    /**
     * icon地址
     */
    var icon = ""

    /**
     * 是否选中
     */
    var select = false

    /**
     * 钱包余额
     */
    var walletAmount: String = ""

    /**
     * 优惠类型icon标识
     */
    var promotionIcon: String = ""
}
