/*
 * Holds two amounts as strings, both null until assigned.
 */
package so.dian.powerblue.vo

class CouponAmount {
    var payAmount: String? = null
    var memberPayAmount: String? = null
}
