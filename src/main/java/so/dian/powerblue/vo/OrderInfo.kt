package so.dian.powerblue.vo

class OrderInfo {
    //orderStatus 订单状态，0：未租借（待支付），1：已租借，2：已归还，3：已失效

    var orderNo = ""//订单号
    var status = 0 //订单状态
    var payTime = "" //支付时间
    var orderAmount = 0.0 //订单金额
    var loanTime = "" //租借时间
    var loanAddress = "" //租借地址
}
