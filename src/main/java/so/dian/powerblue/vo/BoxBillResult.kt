package so.dian.powerblue.vo

import java.io.Serializable

/**
 * 账单结果参数
 */
class BoxBillResult : Serializable {
    //    押金金额
    var depositAmount: String? = null
    //    钱包余额
    var walletAmount: String? = null
    //    状态
    var status: Int = 0
    //    支付金额
    var payAmount: String? = null
    //    使用时长
    var usedTime: Long = 0
    //    会员价格
    var memberPrice: String = ""
    //    会员卡优惠余额
    var memberModelCardFree: String = ""
    //    当前会员扣费金额
    var memberPayAmount: String = ""
    //    会员优惠信息
    var memberModelFree: String = ""
    //    会员支付描述
    var memberModelDesc: String = ""
    //    当前会员类型
    var memberModelId: Int = 0

}
