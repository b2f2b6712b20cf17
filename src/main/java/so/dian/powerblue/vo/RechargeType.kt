/*
 * Serializable recharge option with its code, amount and activity tips.
 */
package so.dian.powerblue.vo

import java.io.Serializable

class RechargeType : Serializable {
    var rechargeCode: String? = null
    var rechargeAmount: String? = null
    var actCode: String? = null
    var actTips: String? = null
    /**
     * Transient, so the selection is lost on Java deserialization.
     */
    @Transient
    var select: Boolean = false
}
