package so.dian.powerblue.vo

import java.io.Serializable

/**
 * 账单信息
 */
class BoxBill : Serializable {
    //    花费金额
    var cost: String? = null
    //    钱包余额
    var walletAmount: String? = null
    //    补偿金额
    var compensation: String? = null
    //    遗失金额
    var loseAmount: String = ""
    //    仓号
    var slot: Int = 0
    //    借出店铺
    var loanShopName: String? = null
    //    借出时间
    var loanTime: String? = null
    //    使用时长
    var usedTime: Long = 0
    //    订单编号
    var orderNo: String? = null
    //    借出信息
    var loanInfo: LoanInfo? = null
    //    当前支付价格
    var payAmount: String = ""
    //    当前原始价格
    var originalAmount: String = ""
    //    会员价格
    var memberPrice: String = ""
    //    优惠券张数
    var useCouponNum: Int = 0
    //    是否为会员
    var isMember: Boolean = false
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
    //    设备箱号
    var boxNo: String? = null
}
