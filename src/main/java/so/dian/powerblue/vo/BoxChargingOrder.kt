/*
 * Serializable record of an order for a device that is still charging, holding cost, slot, shops,
 * times, price and loan data, with every string defaulting to empty. convertToDeviceInfo copies
 * the action, box number and slot into a new DeviceInfo.
 */
package so.dian.powerblue.vo

import com.alibaba.fastjson.JSONObject

import java.io.Serializable

/**
 * 在充设备订单信息
 *
 */
class BoxChargingOrder : Serializable {
    //    充电收费
    var cost: String = ""

    //    补偿收费
    var compensation: String = ""

    //    价格
    var price: String = ""

    //    仓位编号
    var slot: Int = 0

    //    借取店铺
    var loanShopName: String = ""

    //    借取时间
    var loanTime: String = ""

    //    归还店铺
    var returnShopName: String = ""

    //    订单编号
    var orderNo: String = ""

    //    使用时长
    var usedTime: Long = 0
    //    错误状态
    var hasException: Boolean = false
    //    价格信息
    var priceInfo: PriceInfo? = null
    //    轮训行为
    var action: Int = 0

    //    设备编号
    var boxNo: String = ""
    // 借出信息
    var loanInfo: JSONObject? = null
    // 建议充值类型
    var type: String = ""
    /**
     * 转化为设备信息
     */
    fun convertToDeviceInfo(): DeviceInfo {
        // A fresh instance on every call, so no state is shared with this order.
        val deviceInfo = DeviceInfo()
        deviceInfo.action = action
        deviceInfo.deviceNo = boxNo
        deviceInfo.slot = slot
        return deviceInfo

    }

}
