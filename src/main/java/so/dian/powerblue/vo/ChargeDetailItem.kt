package so.dian.powerblue.vo

class ChargeDetailItem {
    //    名称
    var name: String = ""
    //    显示顺序
    var order: Int = 0
    //    金额
    var value: String = ""
    //    标示符
    var red: Boolean = false
}
