/*
 * Serializable deposit record: amounts and trade number are nullable strings, reasons a nullable
 * ReasonInfo list.
 */
package so.dian.powerblue.vo

import java.io.Serializable

//押金信息
class DepositInfo : Serializable {

    var walletAmount: String? = null //钱包余额
    var depositAmount: String? = null //租借押金
    var returnAmount: String? = null //退还金额
    var tradeNo: String? = null  //交易号
    var reasons: List<ReasonInfo>? = null  //退租信息
    var isHasOrder: Boolean = false
}
