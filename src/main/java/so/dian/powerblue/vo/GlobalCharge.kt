/*
 * Serializable pairing of power bank charges with desktop screen charges.
 */
package so.dian.powerblue.vo

import java.io.Serializable

class GlobalCharge : Serializable {
    /**
     * 充电宝收费
     */
    var box: BoxChargingOrder? = null
    /**
     * 桌面大屏收费
     */
    var desktop: ChargeTime? = null
}
