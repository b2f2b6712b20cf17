package so.dian.powerblue.constant

// 订单状态描述
object OrderStatus {
    const val Ing = 2 // 进行中
    const val UnPay = 3 // 待支付
    const val Payed = 4 // 已结算
    const val Pause = 99
    const val Refund = 5 // 退款成功
    const val DesktopPayed = 2 // 订单结束(页面停止计费)
    const val DesktopRefund = 3 // 订单待支付

}
