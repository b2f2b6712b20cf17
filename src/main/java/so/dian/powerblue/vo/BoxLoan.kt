package so.dian.powerblue.vo

/**
 * 设备借取
 */
class BoxLoan {
    /**
     * 重新租借行为
     */
    var action: Int = 0
    //    仓号
    var slot: Int = 0
    //    剩余充电时间
    var leftSecond: Int = 0
    //    订单编号
    var orderNo: String? = null
}
