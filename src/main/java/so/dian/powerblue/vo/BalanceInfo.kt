/*
 * Mutable record of one balance entry: an integer type code that defaults to zero, plus nullable
 * strings for title, amount, times, mark and wallet amount.
 */
package so.dian.powerblue.vo

class BalanceInfo {

    /**
     * 充值方式
     */
    var balanceType: Int = 0

    /**
     * 标题
     */
    var balanceTitle: String? = null
    /**
     * 充值余额
     */
    var balanceAmount: String? = null

    /**
     * 添加时间
     */
    var balanceTime: String? = null
    /**
     * 标签
     */
    var balanceMark: String? = null

    /**
     * 支付时间
     */
    var payTime: String? = null

    /**
     * 钱包余额
     */
    var walletAmount: String? = null

}
