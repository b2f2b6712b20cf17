/*
 * An immutable pair of a success flag and a nullable order id.
 */
package so.dian.framework.activity

internal class PayResult(val success: Boolean, val orderId: String?)
