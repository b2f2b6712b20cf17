/*
 * Holds a charge's cost and usage line lists, which may be null, along with the member flag, order
 * number and amounts.
 */
package so.dian.powerblue.vo

/**
 * 充电扣费明细对象
 */
class ChargeDetail {
    //    消费账单
    var cost: List<ChargeDetailItem>? = null
    //    使用明细
    var usage: List<ChargeDetailItem>? = null

    //    是否为会员
    var isMember: Boolean = false

    var status: Int = 0

    // 订单编号
    var orderNo: String = ""

    // 当前支付金额
    var payAmount: String = ""

    // 当前订单金额
    var orderAmount: String = ""
}
