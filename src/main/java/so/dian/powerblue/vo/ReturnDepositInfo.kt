/*
 * Holds the return, deposit and wallet amounts as nullable strings.
 */
package so.dian.powerblue.vo

class ReturnDepositInfo {
    var returnAmount: String? = null
    var depositAmount: String? = null
    var walletAmount: String? = null
}
