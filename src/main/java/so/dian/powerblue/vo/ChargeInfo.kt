package so.dian.powerblue.vo

import java.io.Serializable

/**
 * 充值信息
 */
class ChargeInfo : Serializable {
    //    支付方式
    var payways: List<Payway>? = null
    //    充值类型信息
    var rechargeTypes: List<RechargeType>? = null
}
